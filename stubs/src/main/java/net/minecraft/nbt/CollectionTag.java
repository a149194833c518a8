// Stand-in for Minecraft's collection NBT tags: lists and arrays.
package net.minecraft.nbt;

public interface CollectionTag extends Tag {
    int size();

    default boolean isEmpty() {
        return size() == 0;
    }
}
