// Stand-in for the client's copy of the advancements the server sent.
package net.minecraft.client.multiplayer;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementNode;
import net.minecraft.advancements.AdvancementTree;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * Holds an advancement tree that no server packet fills here; get only reads it.
 */
public class ClientAdvancements {
    private final AdvancementTree tree = new AdvancementTree();

    public AdvancementTree getTree() {
        return tree;
    }

    @Nullable
    public AdvancementHolder get(Identifier id) {
        AdvancementNode node = tree.get(id);
        return node == null ? null : node.holder();
    }
}
