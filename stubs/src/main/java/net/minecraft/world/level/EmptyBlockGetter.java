// Stand-in for Minecraft's empty block view.
package net.minecraft.world.level;

public enum EmptyBlockGetter implements BlockGetter {
    INSTANCE;
}
