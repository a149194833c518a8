// Stand-in for Minecraft's placed structure: which structure, and whether there is one.
package net.minecraft.world.level.levelgen.structure;

import org.jetbrains.annotations.Nullable;

public record StructureStart(@Nullable Structure structure) {
    public static final StructureStart INVALID_START = new StructureStart(null);

    public boolean isValid() {
        return structure != null;
    }
}
