package dev.pellatec.embersquesting.client.compat;

import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;

/** A map mod that takes waypoints: the quest screens mark located places on its map. */
public interface MapCompat {
    /** The map mod's name, as the waypoint button names it. */
    Component name();

    /** Adds a named waypoint at {@code pos}. */
    void add(GlobalPos pos, String name);

    /** Takes the waypoint at {@code pos} off the map again. */
    void remove(GlobalPos pos);
}
