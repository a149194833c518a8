// Stand-in for Minecraft's structure rotation.
package net.minecraft.world.level.block;

public enum Rotation {
    NONE
}
