// Stand-in for Minecraft's NBT tag: one value of the binary tag format, printed as SNBT.
package net.minecraft.nbt;

import java.util.Optional;

public interface Tag {
    Tag copy();

    /** The text of a string tag; empty for any other tag. */
    default Optional<String> asString() {
        return this instanceof StringTag string ? Optional.of(string.value()) : Optional.empty();
    }

    /** The SNBT text of this tag. */
    @Override
    String toString();
}
