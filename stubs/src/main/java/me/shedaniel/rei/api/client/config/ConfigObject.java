// Stand-in for REI's client config: the player's favorites.
package me.shedaniel.rei.api.client.config;

import java.util.ArrayList;
import java.util.List;

import me.shedaniel.rei.api.client.favorites.FavoriteEntry;

public final class ConfigObject {
    private static final ConfigObject INSTANCE = new ConfigObject();

    private final List<FavoriteEntry> favorites = new ArrayList<>();

    private ConfigObject() {
    }

    public static ConfigObject getInstance() {
        return INSTANCE;
    }

    /**
     * This list starts empty and is never filled here, unlike REI's favorites saved in its config.
     */
    public List<FavoriteEntry> getFavoriteEntries() {
        return favorites;
    }
}
