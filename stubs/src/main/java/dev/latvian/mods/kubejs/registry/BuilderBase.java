// Stand-in for KubeJS's registry object builder: what a script's create call makes, for one id.
package dev.latvian.mods.kubejs.registry;

import net.minecraft.resources.Identifier;

public abstract class BuilderBase {
    public final Identifier id;

    protected BuilderBase(Identifier id) {
        this.id = id;
    }
}
