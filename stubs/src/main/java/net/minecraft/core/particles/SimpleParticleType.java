// Stand-in for Minecraft's particle type that takes no options.
package net.minecraft.core.particles;

public class SimpleParticleType extends ParticleType {
}
