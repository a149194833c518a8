// Stand-in for Minecraft's particle types: the ones the data names, registered.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class ParticleTypes {
    public static final SimpleParticleType HAPPY_VILLAGER = register("happy_villager", new SimpleParticleType());
    /**
     * Takes no options here, unlike the game's dust type, which carries a colour and a scale.
     */
    public static final ParticleType DUST = register("dust", new ParticleType());

    private ParticleTypes() {
    }

    public static void bootstrap() {
    }

    private static <T extends ParticleType> T register(String name, T type) {
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, Identifier.withDefaultNamespace(name), type);
    }
}
