// Stand-in for LDLib2's multiplayer scenario options: the clients it plays with, by name, and its tags.
package com.lowdragmc.lowdraglib2.uitest.mp;

import java.util.List;

public class MPScenarioOptions {
    List<String> clients = List.of("A");
    List<String> tags = List.of();

    public MPScenarioOptions clients(String... clients) {
        this.clients = List.of(clients);
        return this;
    }

    public MPScenarioOptions tags(String... tags) {
        this.tags = List.of(tags);
        return this;
    }
}
