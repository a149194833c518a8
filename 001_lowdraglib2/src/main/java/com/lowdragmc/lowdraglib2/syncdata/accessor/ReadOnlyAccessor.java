package com.lowdragmc.lowdraglib2.syncdata.accessor;

import com.lowdragmc.lowdraglib2.syncdata.accessor.readonly.IReadOnlyAccessor;
import com.mojang.serialization.DynamicOps;

import net.minecraft.network.RegistryFriendlyByteBuf;

import org.jetbrains.annotations.Nullable;

/**
 * Fits a read-only accessor, and its mark function, to fields: data is written into the current value, or into a
 * new one made through its class's no-argument constructor where there is none yet, as in a growing list.
 */
record ReadOnlyAccessor<T>(Class<?> type, IReadOnlyAccessor<T> accessor, IMarkFunction<T, Object> marks)
        implements MarkedAccessor<T> {
    @Override
    public <D> D encode(DynamicOps<D> ops, T value, boolean sync) {
        return accessor.readReadOnlyValue(ops, value);
    }

    @Override
    public <D> T decode(DynamicOps<D> ops, D data, @Nullable T current, boolean sync) {
        T target = current != null ? current : create();
        accessor.writeReadOnlyValue(ops, target, data);
        return target;
    }

    @Override
    public void write(RegistryFriendlyByteBuf buf, T value) {
        accessor.readReadOnlyValueToStream(buf, value);
    }

    @Override
    public T read(RegistryFriendlyByteBuf buf, @Nullable T current) {
        T target = current != null ? current : create();
        accessor.writeReadOnlyValueFromStream(buf, target);
        return target;
    }

    @SuppressWarnings("unchecked")
    private T create() {
        try {
            var constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return (T) constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot make a new " + type.getName() + " to read into", e);
        }
    }
}
