// Stand-in for LDLib2's UI scenario: options and the steps the runner plays.
package com.lowdragmc.lowdraglib2.uitest;

public interface UIScenario {
    void configure(ScenarioOptions options);

    void define(ScenarioBuilder builder);
}
