// Stand-in for the game's advancement tree: its nodes by id.
package net.minecraft.advancements;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

public class AdvancementTree {
    /**
     * Nothing adds to this map, so get gives null and nodes() stays empty, unlike Minecraft's
     * tree.
     */
    private final Map<Identifier, AdvancementNode> nodes = new LinkedHashMap<>();

    @Nullable
    public AdvancementNode get(Identifier id) {
        return nodes.get(id);
    }

    public Collection<AdvancementNode> nodes() {
        return nodes.values();
    }
}
