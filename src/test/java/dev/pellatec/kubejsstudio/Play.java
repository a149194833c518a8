package dev.pellatec.kubejsstudio;

import java.nio.file.Path;

import net.minecraft.client.main.Main;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Test support: starts the game for a test class and plays input lines on it as a player would. */
public final class Play {
    private static Main game;

    /** Starts the game in {@code gameDir}; once per JVM, so once per test class. */
    public static Main boot(Path gameDir, String... args) {
        game = Main.boot(gameDir, args);
        return game;
    }

    /** Plays the lines in order and returns everything the game printed. */
    public static String in(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(game.input(line));
        return out.toString();
    }

    public static void assertHas(String out, String... parts) {
        for (String p : parts) assertTrue(out.contains(p), "missing '" + p + "' in:\n" + out);
    }

    private Play() {
    }
}
