package dev.pellatec.embersquesting.server;

import com.mojang.datafixers.util.Pair;

import java.util.function.LongSupplier;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/**
 * Finds the nearest column around an origin where a sampler answers, walking square rings
 * {@code step} blocks apart out to {@code radius} blocks and trying each of the given heights
 * per column. The nearest hit of the first ring with any hit wins.
 */
public final class BiomeSearch<T> implements Search<Pair<BlockPos, T>> {

    /** Answers what is at a block position, or null where nothing wanted is. */
    @FunctionalInterface
    public interface Sampler<T> {
        @Nullable
        T sample(int x, int y, int z);
    }

    private final BlockPos origin;
    private final int step;
    private final int rings;
    private final int[] heights;
    private final Sampler<T> sampler;
    /** The ring being walked and the next cell on it, in ring-local order. */
    private int ring;
    private int cell;
    private boolean done;
    @Nullable
    private Pair<BlockPos, T> best;
    private long bestDistance = Long.MAX_VALUE;

    public BiomeSearch(BlockPos origin, int radius, int step, int[] heights, Sampler<T> sampler) {
        this.origin = origin;
        this.step = step;
        this.rings = radius / step;
        this.heights = heights;
        this.sampler = sampler;
        // Without heights no column can be sampled, so there is nothing to walk.
        this.done = heights.length == 0;
    }

    @Override
    public int inFlight() {
        return 0;
    }

    @Override
    public void cancel() {
        done = true;
        best = null;
    }

    @Override
    public boolean run(LongSupplier clock, long deadlineNanos, int maxInFlight) {
        while (!done && clock.getAsLong() - deadlineNanos < 0) {
            // A ring of side 2r+1 has 8r cells (one for r = 0); cells are numbered along its edges.
            int size = ring == 0 ? 1 : 8 * ring;
            if (cell >= size) {
                // A hit ends the search at the ring it was found on; otherwise move outwards.
                if (best != null || ring >= rings) {
                    done = true;
                    break;
                }
                ring++;
                cell = 0;
                continue;
            }
            int[] offset = offset(ring, cell++);
            int x = origin.getX() + offset[0] * step;
            int z = origin.getZ() + offset[1] * step;
            for (int y : heights) {
                T hit = sampler.sample(x, y, z);
                if (hit != null) {
                    long dx = x - origin.getX();
                    long dz = z - origin.getZ();
                    long distance = dx * dx + dz * dz;
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        best = Pair.of(new BlockPos(x, y, z), hit);
                    }
                    break;
                }
            }
        }
        return done;
    }

    /** The cell offset of index {@code i} on ring {@code r}: top edge, right edge, bottom edge, left edge. */
    static int[] offset(int r, int i) {
        if (r == 0) {
            return new int[] {0, 0};
        }
        int side = 2 * r;
        int edge = i / side;
        int along = i % side;
        return switch (edge) {
            case 0 -> new int[] {-r + along, -r};
            case 1 -> new int[] {r, -r + along};
            case 2 -> new int[] {r - along, r};
            default -> new int[] {-r, r - along};
        };
    }

    @Override
    @Nullable
    public Pair<BlockPos, T> result() {
        return done ? best : null;
    }
}
