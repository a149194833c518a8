package dev.pellatec.embersquesting.server;

import java.util.ArrayDeque;
import java.util.BitSet;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.LongSupplier;
import java.util.function.Supplier;
import java.util.function.ToDoubleFunction;

import org.jetbrains.annotations.Nullable;

/**
 * Finds the nearest structure start the way the game's locate does: placements with fixed
 * positions are tried nearest first, each stopping at its first hit; grid placements are walked
 * ring by ring of their cells around the origin chunk, each stopping after its first ring with a
 * hit. The nearest of all hits wins. Candidates that need a chunk load are kept in flight and
 * read once loaded.
 */
public final class StructureSearch<T> implements Search<T> {

    /** One candidate: known at once, or waiting on a chunk load. */
    public interface Pending<T> {
        boolean ready();

        /** The hit, if any; only asked once {@link #ready()}. Releases what the candidate holds. */
        @Nullable
        T get();

        /** Releases what the candidate holds without reading it. */
        void drop();

        static <T> Pending<T> of(@Nullable T value) {
            return new Pending<>() {
                @Override
                public boolean ready() {
                    return true;
                }

                @Override
                @Nullable
                public T get() {
                    return value;
                }

                @Override
                public void drop() {
                }
            };
        }
    }

    /** Makes the candidate of grid placement {@code index} for the cell at chunk ({@code x}, {@code z}). */
    @FunctionalInterface
    public interface Cells<T> {
        Pending<T> at(int index, int x, int z);
    }

    private final List<List<Supplier<Pending<T>>>> fixed;
    private final int[] spacings;
    private final int originX;
    private final int originZ;
    private final int radius;
    private final Cells<T> cells;
    private final ToDoubleFunction<T> distance;

    /** The fixed placement being tried, its next position, and its candidate in flight. */
    private int fixedIndex;
    private int fixedPosition;
    @Nullable
    private Pending<T> fixedPending;
    /**
     * The grid ring being walked: candidates not started yet, as placement index and cell x, z,
     * and those started and unread, with their placement index.
     */
    private int ring;
    @Nullable
    private Deque<int[]> ringQueue;
    private final Map<Pending<T>, Integer> ringPending = new LinkedHashMap<>();
    /** The grid placements that have a hit, and so are walked no farther. */
    private final BitSet found = new BitSet();
    private boolean done;
    @Nullable
    private T best;
    private double bestDistance = Double.MAX_VALUE;

    public StructureSearch(List<List<Supplier<Pending<T>>>> fixed, int[] spacings, int originChunkX, int originChunkZ,
                           int radius, Cells<T> cells, ToDoubleFunction<T> distance) {
        this.fixed = fixed;
        this.spacings = spacings;
        this.originX = originChunkX;
        this.originZ = originChunkZ;
        this.radius = radius;
        this.cells = cells;
        this.distance = distance;
    }

    @Override
    public int inFlight() {
        return (fixedPending == null ? 0 : 1) + ringPending.size();
    }

    @Override
    public void cancel() {
        if (fixedPending != null) {
            fixedPending.drop();
            fixedPending = null;
        }
        ringPending.keySet().forEach(Pending::drop);
        ringPending.clear();
        ringQueue = null;
        best = null;
        done = true;
    }

    @Override
    public boolean run(LongSupplier clock, long deadlineNanos, int maxInFlight) {
        while (!done && clock.getAsLong() - deadlineNanos < 0) {
            boolean moved = fixedIndex < fixed.size() ? fixedStep(maxInFlight) : ringStep(maxInFlight);
            // Nothing could move: every candidate left is waiting on its chunk.
            if (!moved) {
                break;
            }
        }
        return done;
    }

    /** Tries the next position of the current fixed placement; false while it waits on a load. */
    private boolean fixedStep(int maxInFlight) {
        List<Supplier<Pending<T>>> positions = fixed.get(fixedIndex);
        if (fixedPending == null) {
            if (fixedPosition >= positions.size()) {
                nextFixed();
                return true;
            }
            if (inFlight() >= maxInFlight) {
                return false;
            }
            fixedPending = positions.get(fixedPosition++).get();
        }
        if (!fixedPending.ready()) {
            return false;
        }
        T hit = fixedPending.get();
        fixedPending = null;
        // The positions are ordered nearest first, so the first hit is this placement's answer.
        if (hit != null) {
            offer(hit);
            nextFixed();
        }
        return true;
    }

    private void nextFixed() {
        fixedIndex++;
        fixedPosition = 0;
    }

    /** Starts and reads the current grid ring's candidates; false while they wait on loads. */
    private boolean ringStep(int maxInFlight) {
        if (ringQueue == null) {
            if (ring > radius || found.cardinality() == spacings.length) {
                done = true;
                return true;
            }
            ringQueue = ringCells(ring);
        }
        boolean moved = false;
        while (!ringQueue.isEmpty() && inFlight() < maxInFlight) {
            int[] cell = ringQueue.poll();
            Pending<T> started = cells.at(cell[0], cell[1], cell[2]);
            // Candidates known at once are read here and never count as in flight.
            if (started.ready()) {
                read(started, cell[0]);
            } else {
                ringPending.put(started, cell[0]);
            }
            moved = true;
        }
        for (Iterator<Map.Entry<Pending<T>, Integer>> it = ringPending.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Pending<T>, Integer> pending = it.next();
            if (pending.getKey().ready()) {
                it.remove();
                read(pending.getKey(), pending.getValue());
                moved = true;
            }
        }
        if (ringQueue.isEmpty() && ringPending.isEmpty()) {
            // A placement with a hit on this ring is walked no farther: its later rings can only be
            // farther.
            ring++;
            ringQueue = null;
            return true;
        }
        return moved;
    }

    private void read(Pending<T> pending, int placement) {
        T hit = pending.get();
        if (hit != null) {
            found.set(placement);
            offer(hit);
        }
    }

    /**
     * The cells on ring {@code r} of every grid placement without a hit, {@code spacing} chunks
     * apart around the origin chunk.
     */
    private Deque<int[]> ringCells(int r) {
        Deque<int[]> queue = new ArrayDeque<>();
        for (int index = 0; index < spacings.length; index++) {
            if (found.get(index)) {
                continue;
            }
            int spacing = spacings[index];
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.abs(dx) != r && Math.abs(dz) != r) {
                        continue;
                    }
                    int x = originX + spacing * dx;
                    int z = originZ + spacing * dz;
                    queue.add(new int[] {index, x, z});
                }
            }
        }
        return queue;
    }

    private void offer(T hit) {
        double d = distance.applyAsDouble(hit);
        if (d < bestDistance) {
            bestDistance = d;
            best = hit;
        }
    }

    @Override
    @Nullable
    public T result() {
        return done ? best : null;
    }
}
