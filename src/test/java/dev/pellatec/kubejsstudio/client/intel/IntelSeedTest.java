/*
 * Tests editor intelligence when only jei is in the mod list. The API search then serves the
 * curated seed index: seed entries such as ServerEvents.afterRecipes are found, harvested classes
 * such as ConsoleJS are absent, and no intel.json cache file is written. Reloading client scripts
 * reports that KubeJS is unavailable.
 */
package dev.pellatec.kubejsstudio.client.intel;

import dev.pellatec.kubejsstudio.Play;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static dev.pellatec.kubejsstudio.Play.assertHas;
import static dev.pellatec.kubejsstudio.Play.in;
import static dev.pellatec.kubejsstudio.Play.openScript;
import static dev.pellatec.kubejsstudio.Play.write;

import static org.junit.jupiter.api.Assertions.assertFalse;

/** Editor intelligence without KubeJS in the mod list: the index is the curated seed, nothing is harvested. */
class IntelSeedTest {
    @TempDir static Path gameDir;
    static Main game;

    @BeforeAll
    static void boot() throws IOException {
        write(gameDir, "kubejs/server_scripts/main.js", "// main\n");
        // KubeJS is left out of the mod list on purpose, so nothing can be harvested.
        game = Play.boot(gameDir, "--mods", "jei");
    }

    @Test
    void apiBrowserShowsTheSeedAndReloadNeedsKubeJs() {
        openScript();
        in("key enter");
        // Ctrl+P opens the API search, filtered here by typing.
        String api = in("key ctrl+p", "type afterRecipes", "screen");
        assertHas(api, "ServerEvents.afterRecipes");
        assertFalse(api.contains("ConsoleJS"));
        assertFalse(Files.exists(gameDir.resolve("kubejsstudio/intel.json")));
        // Escape closes the search; the reload menu is then opened from the dropdown.
        in("key escape", "click ▾", "click Reload client scripts");
        assertHas(game.input("screen"), "KubeJS client scripts unavailable");
    }
}
