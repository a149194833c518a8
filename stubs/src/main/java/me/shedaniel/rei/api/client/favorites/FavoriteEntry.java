// Stand-in for REI's favorite: one entry the player starred in REI's list.
package me.shedaniel.rei.api.client.favorites;

import me.shedaniel.rei.api.common.entry.EntryStack;

public final class FavoriteEntry {
    private final EntryStack<?> entry;

    public FavoriteEntry(EntryStack<?> entry) {
        this.entry = entry;
    }

    public EntryStack<?> getEntryStack() {
        return entry;
    }
}
