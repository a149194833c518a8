// Stand-in for Minecraft's entity class filter.
package net.minecraft.world.level.entity;

import org.jetbrains.annotations.Nullable;

/**
 * Lacks Minecraft's getBaseClass.
 */
public interface EntityTypeTest<B, T extends B> {
    @Nullable
    T tryCast(B entity);

    static <B, T extends B> EntityTypeTest<B, T> forClass(Class<T> type) {
        return entity -> type.isInstance(entity) ? type.cast(entity) : null;
    }
}
