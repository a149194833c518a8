package com.lowdragmc.lowdraglib2.syncdata.mark;

import com.lowdragmc.lowdraglib2.syncdata.accessor.IMarkFunction;

/**
 * A mark function for the classes it claims, registered with {@link MarkStrategies}.
 */
public interface IMarkStrategy<T, M> extends IMarkFunction<T, M> {
    boolean test(Class<?> type);
}
