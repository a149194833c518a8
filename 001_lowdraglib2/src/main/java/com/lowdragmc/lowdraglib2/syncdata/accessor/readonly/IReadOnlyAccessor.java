package com.lowdragmc.lowdraglib2.syncdata.accessor.readonly;

import com.mojang.serialization.DynamicOps;

import net.minecraft.network.RegistryFriendlyByteBuf;

import org.jetbrains.annotations.NotNull;

/**
 * Reads and writes values that are never replaced, only changed in place: reading one gives its data, writing
 * data into one changes it.
 */
public interface IReadOnlyAccessor<T> {
    boolean test(Class<?> type);

    <D> D readReadOnlyValue(DynamicOps<D> ops, @NotNull T value);

    <D> void writeReadOnlyValue(DynamicOps<D> ops, T value, D payload);

    void readReadOnlyValueToStream(RegistryFriendlyByteBuf buffer, @NotNull T value);

    void writeReadOnlyValueFromStream(RegistryFriendlyByteBuf buffer, @NotNull T value);
}
