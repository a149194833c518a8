/*
 * Wraps another accessor so its values may be null, and keeps null out of every call to the inner
 * accessor. A private sentinel object stands for null as a mark, so marks stay non-null. Each
 * method checks for null or the sentinel first and otherwise delegates to the inner accessor.
 */
package com.lowdragmc.lowdraglib2.syncdata.accessor;

import com.mojang.serialization.DynamicOps;

import net.minecraft.network.RegistryFriendlyByteBuf;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Lets another accessor's values be null: null is the format's empty value when encoded and a false flag when
 * streamed, and a change to or from null counts as a change.
 */
final class NullableAccessor<T> implements IAccessor<T> {
    /**
     * Compared by identity. It is private, so no inner accessor can return this object as a mark.
     */
    private static final Object NULL_MARK = new Object();

    private final IAccessor<T> inner;

    NullableAccessor(IAccessor<T> inner) {
        this.inner = inner;
    }

    @Override
    @NotNull
    public Object obtainManagedMark(@Nullable T value) {
        return value == null ? NULL_MARK : inner.obtainManagedMark(value);
    }

    @Override
    public boolean areDifferent(@NotNull Object managedMark, @Nullable T value) {
        if (value == null) {
            return managedMark != NULL_MARK;
        }
        // Going from null to a value counts as a change, and the sentinel is never passed to the
        // inner accessor.
        return managedMark == NULL_MARK || inner.areDifferent(managedMark, value);
    }

    @Override
    @Nullable
    public Object updateMark(@NotNull Object managedMark, @Nullable T value) {
        if (value == null) {
            // Null here means no change; going from a real mark to null yields the sentinel as the
            // new mark.
            return managedMark == NULL_MARK ? null : NULL_MARK;
        }
        // After a null mark, a fresh inner mark is taken, since the inner updateMark would be
        // handed the sentinel.
        return managedMark == NULL_MARK ? inner.obtainManagedMark(value) : inner.updateMark(managedMark, value);
    }

    @Override
    public <D> D encode(DynamicOps<D> ops, @Nullable T value, boolean sync) {
        return value == null ? ops.empty() : inner.encode(ops, value, sync);
    }

    @Override
    @Nullable
    public <D> T decode(DynamicOps<D> ops, D data, @Nullable T current, boolean sync) {
        // Any data equal to the format's empty value decodes as null, including an inner value
        // that itself encodes as empty.
        return ops.empty().equals(data) ? null : inner.decode(ops, data, current, sync);
    }

    @Override
    public void write(RegistryFriendlyByteBuf buf, @Nullable T value) {
        // The boolean flag comes first, and the inner bytes follow only when it is true.
        buf.writeBoolean(value != null);
        if (value != null) {
            inner.write(buf, value);
        }
    }

    @Override
    @Nullable
    public T read(RegistryFriendlyByteBuf buf, @Nullable T current) {
        // On a false flag nothing more is read, and current is dropped in favour of null.
        return buf.readBoolean() ? inner.read(buf, current) : null;
    }
}
