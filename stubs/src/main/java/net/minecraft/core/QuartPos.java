// Stand-in for Minecraft's quarter position: the 4-block grid biomes are kept on.
package net.minecraft.core;

public final class QuartPos {
    private QuartPos() {
    }

    public static int fromBlock(int block) {
        return block >> 2;
    }
}
