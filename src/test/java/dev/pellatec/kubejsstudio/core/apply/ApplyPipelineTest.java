/*
 * Boots the game with only KubeJS and hands ApplyPipeline a generated file whose relative path
 * climbs out of the kubejs folder. Apply must throw IOException and write nothing outside.
 */
package dev.pellatec.kubejsstudio.core.apply;

import dev.pellatec.kubejsstudio.core.op.Backend;
import dev.pellatec.kubejsstudio.core.serializer.GeneratedFile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** Apply writes only inside the game directory's kubejs folder. */
class ApplyPipelineTest {
    @TempDir static Path gameDir;

    @BeforeAll
    static void boot() {
        Main.boot(gameDir, "--mods", "kubejs");
    }

    @Test
    void aPathOutsideTheKubejsFolderIsRefused() {
        // From gameDir/kubejs, the path "../outside.json" resolves to gameDir/outside.json.
        GeneratedFile escape = new GeneratedFile(Backend.DATAPACK, "../outside.json", "{}");
        assertThrows(IOException.class, () -> ApplyPipeline.apply(null, List.of(escape)));
        // This is the exact file the escaping path would have created.
        assertFalse(Files.exists(gameDir.resolve("outside.json")));
    }
}
