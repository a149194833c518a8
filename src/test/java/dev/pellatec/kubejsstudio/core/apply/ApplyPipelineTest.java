package dev.pellatec.kubejsstudio.core.apply;

import dev.pellatec.kubejsstudio.client.Workspace;
import dev.pellatec.kubejsstudio.core.op.AddRecipe;
import dev.pellatec.kubejsstudio.core.op.Backend;
import dev.pellatec.kubejsstudio.core.op.EditTag;
import dev.pellatec.kubejsstudio.core.serializer.GeneratedFile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The workspace's apply writes each backend's files under the game directory's kubejs folder. */
class ApplyPipelineTest {
    @TempDir static Path gameDir;

    @BeforeAll
    static void boot() {
        Main.boot(gameDir, "--mods", "kubejs");
    }

    @Test
    void applyWritesDatapackJsonAndKubeJsScripts() throws IOException {
        Workspace ws = Workspace.INSTANCE;
        ws.add(new AddRecipe(AddRecipe.Kind.SHAPELESS, new String[]{"minecraft:stone"}, "minecraft:cobblestone", 1,
                "kubejsstudio", "cobble", Backend.DATAPACK, "", ""));
        ws.add(new EditTag("item", "minecraft:logs", List.of("minecraft:stone"), List.of(), false, Backend.KUBEJS));
        Workspace.Result result = ws.apply();
        assertTrue(result.ok(), result.message());
        assertTrue(ws.pending().isEmpty());
        Path kubejs = gameDir.resolve("kubejs");
        assertTrue(Files.readString(kubejs.resolve("data/kubejsstudio/recipe/cobble.json"))
                .contains("\"minecraft:cobblestone\""));
        assertTrue(Files.readString(kubejs.resolve("server_scripts/kubejsstudio/tags/item.js"))
                .contains("event.add('minecraft:logs', 'minecraft:stone')"));
        assertEquals("Nothing to apply", ws.apply().message());
    }

    @Test
    void aPathOutsideTheKubejsFolderIsRefused() {
        GeneratedFile escape = new GeneratedFile(Backend.DATAPACK, "../outside.json", "{}");
        assertThrows(IOException.class, () -> ApplyPipeline.apply(null, List.of(escape)));
        assertFalse(Files.exists(gameDir.resolve("outside.json")));
    }
}
