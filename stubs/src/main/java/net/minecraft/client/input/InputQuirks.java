// Stand-in for the game's platform input quirks: whether the client runs on macOS, where Command takes Control's part.
package net.minecraft.client.input;

import java.util.Locale;

public final class InputQuirks {
    public static final boolean ON_OSX = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");

    private InputQuirks() {
    }
}
