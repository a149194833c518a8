// Stand-in for KubeJS's basic item builder.
package dev.latvian.mods.kubejs.item;

import dev.latvian.mods.kubejs.registry.BuilderBase;

import net.minecraft.resources.Identifier;

public class ItemBuilder extends BuilderBase {
    public ItemBuilder(Identifier id) {
        super(id);
    }
}
