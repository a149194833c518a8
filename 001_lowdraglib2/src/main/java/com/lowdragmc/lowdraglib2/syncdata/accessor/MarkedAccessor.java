package com.lowdragmc.lowdraglib2.syncdata.accessor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** An accessor whose marks come from a mark function of their own rather than from how it encodes values. */
interface MarkedAccessor<T> extends IAccessor<T> {
    IMarkFunction<T, Object> marks();

    @Override
    @NotNull
    default Object obtainManagedMark(@NotNull T value) {
        return marks().obtainManagedMark(value);
    }

    @Override
    default boolean areDifferent(@NotNull Object managedMark, @NotNull T value) {
        return marks().areDifferent(managedMark, value);
    }

    @Override
    @Nullable
    default Object updateMark(@NotNull Object managedMark, @NotNull T value) {
        return marks().updateMark(managedMark, value);
    }
}
