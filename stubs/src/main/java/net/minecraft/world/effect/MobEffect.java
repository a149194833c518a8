// Stand-in for the game's status effect: its name.
package net.minecraft.world.effect;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

public class MobEffect {

    public Component getDisplayName() {
        return Component.translatable(Util.makeDescriptionId("effect", BuiltInRegistries.MOB_EFFECT.getKey(this)));
    }
}
