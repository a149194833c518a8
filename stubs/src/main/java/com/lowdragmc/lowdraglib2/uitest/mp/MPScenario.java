// Stand-in for LDLib2's multiplayer scenario: its options and the steps the runner plays on the server and its clients.
package com.lowdragmc.lowdraglib2.uitest.mp;

public interface MPScenario {
    void configure(MPScenarioOptions options);

    void define(MPScenarioBuilder builder);
}
