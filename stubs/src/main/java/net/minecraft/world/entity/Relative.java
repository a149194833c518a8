// Stand-in for the game's relative-movement flags of a teleport; callers pass none.
package net.minecraft.world.entity;

public enum Relative {
}
