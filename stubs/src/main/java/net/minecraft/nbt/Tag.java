// Stand-in for Minecraft's NBT tag: one value of the binary tag format, printed as SNBT.
package net.minecraft.nbt;

public interface Tag {
    Tag copy();

    /** The SNBT text of this tag. */
    @Override
    String toString();
}
