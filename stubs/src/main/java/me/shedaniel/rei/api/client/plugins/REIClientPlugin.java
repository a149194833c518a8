// Stand-in for REI's client plugin: the registration hooks REI calls on each plugin it finds.
package me.shedaniel.rei.api.client.plugins;

import me.shedaniel.rei.api.client.registry.screen.ExclusionZones;
import me.shedaniel.rei.api.client.registry.screen.ScreenRegistry;

public interface REIClientPlugin {
    default void registerScreens(ScreenRegistry registry) {
    }

    default void registerExclusionZones(ExclusionZones zones) {
    }
}
