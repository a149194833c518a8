// Stand-in for the node graph toolkit's layout algorithms, named by translation key.
package com.lowdragmc.lowdraglib2.nodegraphtookit.gui.layout;

public enum GraphLayoutAlgorithm {
    LAYERED("graph.auto_layout.layered");

    private final String translationKey;

    GraphLayoutAlgorithm(String translationKey) {
        this.translationKey = translationKey;
    }

    public String getTranslationKey() {
        return translationKey;
    }
}
