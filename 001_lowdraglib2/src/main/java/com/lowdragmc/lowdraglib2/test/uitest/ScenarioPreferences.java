package com.lowdragmc.lowdraglib2.test.uitest;

import com.lowdragmc.lowdraglib2.nodegraphtookit.gui.GraphPreferences;
import com.lowdragmc.lowdraglib2.uitest.TestContext;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Keeps a scenario's view preferences apart from the player's: the graph views it opens read and write a file of
 * the scenario's own beside its outputs, emptied before each run, so every run starts from the defaults.
 */
final class ScenarioPreferences {
    private ScenarioPreferences() {
    }

    static void isolate(TestContext ctx, String name) {
        Path file = ctx.outDir().resolve(name).resolve("preferences.json");
        try {
            Files.deleteIfExists(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        GraphPreferences.useFile(file);
    }
}
