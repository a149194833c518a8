// Stand-in for Minecraft's dimension definition.
package net.minecraft.world.level.dimension;

public class LevelStem {
}
