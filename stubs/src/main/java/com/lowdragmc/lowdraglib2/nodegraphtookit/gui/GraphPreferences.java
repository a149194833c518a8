// Stand-in for the node graph toolkit's view preferences: the file they are kept in.
package com.lowdragmc.lowdraglib2.nodegraphtookit.gui;

import java.nio.file.Path;

import org.jetbrains.annotations.Nullable;

public final class GraphPreferences {
    @Nullable
    private static Path file;

    private GraphPreferences() {
    }

    /** Keeps the preferences in {@code file} from now on. */
    public static void useFile(Path file) {
        GraphPreferences.file = file;
    }
}
