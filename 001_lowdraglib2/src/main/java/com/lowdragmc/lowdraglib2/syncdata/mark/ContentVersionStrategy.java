/*
 * Marks a value by the content version it reports when the mark is taken; it counts as changed
 * once that version differs, whatever else in it changed.
 */
package com.lowdragmc.lowdraglib2.syncdata.mark;

import com.lowdragmc.lowdraglib2.syncdata.IContentVersion;

import org.jetbrains.annotations.NotNull;

/**
 * Marks values that count their own changes by their content version.
 */
final class ContentVersionStrategy implements IMarkStrategy<IContentVersion, Long> {
    @Override
    public boolean test(Class<?> type) {
        // Claims IContentVersion and every class or interface that extends it.
        return IContentVersion.class.isAssignableFrom(type);
    }

    @Override
    @NotNull
    public Long obtainManagedMark(@NotNull IContentVersion value) {
        return value.getContentVersion();
    }

    @Override
    public boolean areDifferent(@NotNull Long managedMark, @NotNull IContentVersion value) {
        return managedMark != value.getContentVersion();
    }
}
