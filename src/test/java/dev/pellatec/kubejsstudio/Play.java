package dev.pellatec.kubejsstudio;

import dev.pellatec.kubejsstudio.client.Workspace;
import dev.pellatec.kubejsstudio.core.op.Backend;
import dev.pellatec.kubejsstudio.core.op.Operation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.main.Main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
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

    /** Writes {@code text} to the file at {@code path} under {@code gameDir}, making its folders. */
    public static Path write(Path gameDir, String path, String text) throws IOException {
        Path file = gameDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
        return file;
    }

    /** Presses Escape until no screen is open, five times at most; whether none is open then. */
    public static boolean closeScreens() {
        for (int i = 0; i < 5 && !in("screen").contains("no screen open"); i++) in("key escape");
        return in("screen").contains("no screen open");
    }

    /** Opens the Files tab with {@code kubejs/server_scripts/main.js} in the editor and the caret at its end. */
    public static void openScript() {
        in("/kubejsstudio files", "click kubejs", "click server_scripts", "click main.js", "click ContentView");
    }

    /** Left-clicks a slot of the open recipe form and picks the entry with that label in the picker. */
    public static void pick(int slot, String label) {
        in("click Slot[" + slot + "]", "click " + label, "click Done");
    }

    /** Picks the output backend in the open form's selector. */
    public static void backend(Backend b) {
        if (!in("screen").contains("Selector '" + b.name() + "'")) {
            in("click " + (b == Backend.KUBEJS ? "DATAPACK" : "KUBEJS"), "click Output: " + b.label);
        }
        assertHas(in("screen"), "Selector '" + b.name() + "'");
    }

    /** The one operation queued, which is of {@code type}. */
    public static <T extends Operation> T onlyPending(Class<T> type) {
        List<Operation> pending = Workspace.INSTANCE.pending();
        assertEquals(1, pending.size(), "pending: " + pending);
        return assertInstanceOf(type, pending.get(0));
    }

    private Play() {
    }
}
