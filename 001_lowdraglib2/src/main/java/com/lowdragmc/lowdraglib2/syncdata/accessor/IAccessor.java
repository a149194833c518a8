package com.lowdragmc.lowdraglib2.syncdata.accessor;

import com.mojang.serialization.DynamicOps;

import net.minecraft.network.RegistryFriendlyByteBuf;

import org.jetbrains.annotations.Nullable;

/**
 * How a managed value of one kind is marked for changes, encoded for saving and the first sync, and streamed for
 * sync updates. Decoding and reading are given the current value, so values changed in place are written into it.
 * Values are never null here; {@link Accessors} wraps what may be null.
 */
public interface IAccessor<T> extends IMarkFunction<T, Object> {
    /** The value's data; {@code sync} picks the synced rather than the saved fields of nested managed values. */
    <D> D encode(DynamicOps<D> ops, T value, boolean sync);

    /** The value the data describes, written into {@code current} where values change in place; throws on bad data. */
    <D> T decode(DynamicOps<D> ops, D data, @Nullable T current, boolean sync);

    void write(RegistryFriendlyByteBuf buf, T value);

    T read(RegistryFriendlyByteBuf buf, @Nullable T current);
}
