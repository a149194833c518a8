package dev.pellatec.embersquesting.server;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The locate search over structure placements: nearest hit, ring by ring, with a cap on chunk loads waiting. */
class StructureSearchTest {

    /** A candidate waiting on its chunk until it is let go. */
    private static final class Load implements StructureSearch.Pending<Integer> {
        final Integer hit;
        boolean loaded;
        boolean dropped;

        Load(Integer hit) {
            this.hit = hit;
        }

        @Override
        public boolean ready() {
            return loaded;
        }

        @Override
        public Integer get() {
            dropped = true;
            return hit;
        }

        @Override
        public void drop() {
            dropped = true;
        }
    }

    @Test
    void theNearestHitWinsAndLoadsWaitWithinTheCap() {
        List<Load> loads = new ArrayList<>();
        // A fixed placement whose first position is empty and whose second is 100 away.
        List<Supplier<StructureSearch.Pending<Integer>>> ring = List.of(() -> StructureSearch.Pending.of(null),
                () -> StructureSearch.Pending.of(100));
        // On the grid (spacing 2 around chunk 0, 0), cells on ring 1 need a load; the one at x = 2 holds a start 4 away,
        // and a start on ring 2 would be nearer still but is never reached.
        StructureSearch<Integer> search = new StructureSearch<>(List.of(ring), new int[] {2}, 0, 0, 5,
                (index, x, z) -> {
                    if (Math.max(Math.abs(x), Math.abs(z)) == 4) {
                        return StructureSearch.Pending.of(1);
                    }
                    if (x == 0 && z == 0) {
                        return StructureSearch.Pending.of(null);
                    }
                    Load load = new Load(x == 2 && z == 0 ? 4 : null);
                    loads.add(load);
                    return load;
                },
                hit -> hit);

        assertFalse(search.run(System::nanoTime, System.nanoTime() + 1_000_000_000L, 3));
        assertEquals(3, search.inFlight());
        loads.forEach(load -> load.loaded = true);
        while (!search.run(System::nanoTime, System.nanoTime() + 1_000_000_000L, 3)) {
            loads.forEach(load -> load.loaded = true);
        }
        assertEquals(4, search.result());
        assertEquals(8, loads.size());
        assertTrue(loads.stream().allMatch(load -> load.dropped));
    }

    @Test
    void eachGridPlacementWalksOnToItsOwnFirstHit() {
        // The wide placement (spacing 4) has a start 16 away on ring 1; the narrow one (spacing 1) has none until
        // ring 2, where a start lies 2 away.
        StructureSearch<Integer> search = new StructureSearch<>(List.of(), new int[] {4, 1}, 0, 0, 5,
                (index, x, z) -> StructureSearch.Pending.of(index == 0 && x == 4 && z == 0 ? Integer.valueOf(16)
                        : index == 1 && x == 2 && z == 0 ? 2 : null),
                hit -> hit);
        assertTrue(search.run(System::nanoTime, System.nanoTime() + 1_000_000_000L, 32));
        assertEquals(2, search.result());
    }

    @Test
    void aCancelledSearchDropsItsLoadsAndFindsNothing() {
        List<Load> loads = new ArrayList<>();
        StructureSearch<Integer> search = new StructureSearch<>(List.of(), new int[] {1}, 0, 0, 2,
                (index, x, z) -> {
                    Load load = new Load(7);
                    loads.add(load);
                    return load;
                },
                hit -> hit);
        assertFalse(search.run(System::nanoTime, System.nanoTime() + 1_000_000_000L, 32));
        search.cancel();
        assertEquals(0, search.inFlight());
        assertTrue(loads.stream().allMatch(load -> load.dropped));
        assertNull(search.result());
    }
}
