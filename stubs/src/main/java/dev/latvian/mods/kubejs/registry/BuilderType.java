// Stand-in for KubeJS's builder type: a type id a create call may name, and the builder class it makes.
package dev.latvian.mods.kubejs.registry;

import net.minecraft.resources.Identifier;

public record BuilderType(Identifier type, Class<? extends BuilderBase> builderClass) {
}
