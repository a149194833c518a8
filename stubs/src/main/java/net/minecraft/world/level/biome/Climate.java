// Stand-in for Minecraft's climate: the noise a biome source samples; the stand-in's sources need none of its values.
package net.minecraft.world.level.biome;

public final class Climate {
    private Climate() {
    }

    public record Sampler() {
    }
}
