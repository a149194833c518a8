// Stand-in for Minecraft's effects: the ones the data names, registered.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * Only two of the game's effects exist here, registered when the class loads.
 */
public final class MobEffects {
    public static final Holder<MobEffect> REGENERATION = register("regeneration");
    public static final Holder<MobEffect> NIGHT_VISION = register("night_vision");

    private MobEffects() {
    }

    public static void bootstrap() {
    }

    private static Holder<MobEffect> register(String name) {
        return Registry.registerForHolder(BuiltInRegistries.MOB_EFFECT, Identifier.withDefaultNamespace(name), new MobEffect());
    }
}
