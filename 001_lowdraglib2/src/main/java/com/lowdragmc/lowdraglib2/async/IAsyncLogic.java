package com.lowdragmc.lowdraglib2.async;

/**
 * Work run on a level's async thread once per period.
 */
@FunctionalInterface
public interface IAsyncLogic {
    void asyncTick(long periodID);
}
