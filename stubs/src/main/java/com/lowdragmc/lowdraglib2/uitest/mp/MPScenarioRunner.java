// Stand-in for LDLib2's multiplayer scenario runner: plays an MP scenario through the scenario runner on the start's integrated server, with the clients it asks for.
package com.lowdragmc.lowdraglib2.uitest.mp;

import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder;
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions;
import com.lowdragmc.lowdraglib2.uitest.UIScenario;

/**
 * The game's own client plays the scenario's first client; each further one is a client connected to the same
 * integrated server for the run, with its own player and level, and disconnected after the teardowns.
 */
public final class MPScenarioRunner implements UIScenario {
    private final MPScenario scenario;
    private final MPScenarioOptions options = new MPScenarioOptions();

    public MPScenarioRunner(MPScenario scenario) {
        this.scenario = scenario;
    }

    @Override
    public void configure(ScenarioOptions scenarioOptions) {
        scenario.configure(options);
        scenarioOptions.requiresWorld(true).tags(options.tags.toArray(String[]::new));
    }

    @Override
    public void define(ScenarioBuilder builder) {
        var mp = new MPScenarioBuilder(builder, options.clients);
        scenario.define(mp);
        mp.end();
    }
}
