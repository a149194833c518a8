/*
 * Boots one game into a temporary directory before any test runs and keeps it in a static field,
 * so both tests use the same started client. One test runs the gametest command and checks its
 * printed summary. The other looks up a test registry and checks that the two annotated nested
 * classes were registered in it.
 */
package com.lowdragmc.lowdraglib2;

import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegister;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient;

import java.nio.file.Path;
import java.util.regex.Pattern;

import net.minecraft.client.main.Main;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The library's game tests, run from the start's {@code gametest} line, and its annotated registrations. */
class GameTestsTest {
    private static Main game;

    @BeforeAll
    static void boot(@TempDir Path gameDir) {
        game = Main.boot(gameDir);
    }

    @Test
    void everyGameTestPassesAndNoBenchmarkRunsWithoutItsProperty() {
        String out = game.input("gametest");
        assertFalse(out.contains(": FAILED"), out);
        // The summary must read exactly 34 of 34 passed, so adding or removing a game test means
        // changing this pattern. The brackets are escaped because an unescaped [gametest] would be
        // a character class.
        assertTrue(Pattern.compile("\\[gametest] 34 game tests: 34 passed, 0 failed").matcher(out).find(), out);
        // No output line may name a sync_bench_ test here; the benchmark is checked on its own by
        // the class that sets its property.
        assertFalse(out.contains("sync_bench_"), out);
    }

    @Test
    void annotatedClassesAreRegisteredOnTheirSide() {
        // The root registry's getValue returns the registry named ldlib2:test_probe, the one both
        // probe annotations name.
        var probes = BuiltInRegistries.REGISTRY.getValue(Identifier.parse("ldlib2:test_probe"));
        assertInstanceOf(CommonProbe.class, probes.getValue(LDLib2.id("common")));
        // The start is a client, so client-only classes are registered too.
        assertInstanceOf(ClientProbe.class, probes.getValue(LDLib2.id("client")));
    }

    /**
     * The name, group and registry here must match the LDLib2.id("common") lookup in the test
     * above, or that assertion fails.
     */
    @LDLRegister(name = "common", group = "ldlib2", registry = "ldlib2:test_probe", environment = RegistrationEnvironment.DEV_ONLY)
    public static final class CommonProbe {
    }

    @LDLRegisterClient(name = "client", group = "ldlib2", registry = "ldlib2:test_probe")
    public static final class ClientProbe {
    }
}
