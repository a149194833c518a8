package com.lowdragmc.lowdraglib2.core.mixins.accessor;

import com.mojang.serialization.DynamicOps;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads the format a delegating format hands its work to, so a format that only wraps NBT can take NBT as it is.
 */
@Mixin(targets = "com.mojang.serialization.DelegatingOps", remap = false)
public interface DelegatingOpsAccessor<T> {
    @Accessor("delegate")
    DynamicOps<T> getDelegate();
}
