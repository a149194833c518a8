// Stand-in for KubeJS's basic block builder.
package dev.latvian.mods.kubejs.block;

import dev.latvian.mods.kubejs.registry.BuilderBase;

import net.minecraft.resources.Identifier;

public class BlockBuilder extends BuilderBase {
    public BlockBuilder(Identifier id) {
        super(id);
    }
}
