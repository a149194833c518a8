// Stand-in for LDLib2's scenario options: settle time, whether a world is needed and the GUI scale.
package com.lowdragmc.lowdraglib2.uitest;

public class ScenarioOptions {
    long defaultSettleMs;
    boolean requiresWorld;
    int guiScale;

    public ScenarioOptions defaultSettleMs(long ms) {
        this.defaultSettleMs = ms;
        return this;
    }

    public ScenarioOptions tags(String... tags) {
        return this;
    }

    public ScenarioOptions requiresWorld(boolean requiresWorld) {
        this.requiresWorld = requiresWorld;
        return this;
    }

    public ScenarioOptions guiScale(int guiScale) {
        this.guiScale = guiScale;
        return this;
    }
}
