package com.lowdragmc.lowdraglib2.syncdata.accessor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tells whether a value has changed since it was marked: a mark is taken of the value, and later compared with it.
 */
public interface IMarkFunction<T, M> {
    @NotNull
    M obtainManagedMark(@NotNull T value);

    boolean areDifferent(@NotNull M managedMark, @NotNull T value);

    /** A new mark when the value differs from the mark, else null. */
    @Nullable
    default M updateMark(@NotNull M managedMark, @NotNull T value) {
        return areDifferent(managedMark, value) ? obtainManagedMark(value) : null;
    }
}
