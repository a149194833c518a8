// Stand-in for the game's saved world settings: the world's name.
package net.minecraft.world.level.storage;

public interface WorldData {
    String getLevelName();
}
