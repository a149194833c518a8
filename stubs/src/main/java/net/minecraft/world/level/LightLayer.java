// Stand-in for Minecraft's light channels.
package net.minecraft.world.level;

public enum LightLayer {
    SKY,
    BLOCK
}
