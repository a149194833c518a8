package com.lowdragmc.lowdraglib2.utils;

/**
 * A span of work ended by closing it; closing throws nothing checked, so it fits try-with-resources plainly.
 */
@FunctionalInterface
public interface Scope extends AutoCloseable {
    @Override
    void close();
}
