package dev.pellatec.embersquesting.server;

import java.util.function.LongSupplier;

import org.jetbrains.annotations.Nullable;

/**
 * A search that runs a little at a time: each call works until a deadline and reports whether
 * it has finished. Chunk loads it is waiting on count as in flight.
 */
public interface Search<T> {

    /** Chunk loads started and not yet read. */
    int inFlight();

    /** Stops the search and releases everything it holds; it then finds nothing. */
    void cancel();

    /**
     * Works until {@code clock} passes {@code deadlineNanos}, keeping at most {@code maxInFlight}
     * loads going. True once the search has finished.
     */
    boolean run(LongSupplier clock, long deadlineNanos, int maxInFlight);

    /** The hit, once finished; null when there is none. */
    @Nullable
    T result();
}
