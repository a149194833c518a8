// Stand-in for the game's biome: a kind of area of the world.
package net.minecraft.world.level.biome;

public class Biome {
}
