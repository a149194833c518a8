// Stand-in for the node graph toolkit's view preferences.
package com.lowdragmc.lowdraglib2.nodegraphtookit.gui;

import java.nio.file.Path;

public final class GraphPreferences {
    private GraphPreferences() {
    }

    public static void useFile(Path file) {
    }
}
