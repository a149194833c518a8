// Stand-in for the game's loaded advancement: its id and the advancement.
package net.minecraft.advancements;

import java.util.List;

import net.minecraft.resources.Identifier;

public record AdvancementHolder(Identifier id, Advancement value) {
    /** The names of the advancement's criteria. */
    public List<String> criteria() {
        return value.criteria();
    }
}
