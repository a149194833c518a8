// Stand-in for Minecraft's points of interest of a level: the blocks of a point-of-interest type placed in it.
package net.minecraft.world.entity.ai.village.poi;

import com.mojang.datafixers.util.Pair;

import java.util.Comparator;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

public class PoiManager {
    private final Map<BlockPos, Holder<PoiType>> points = new ConcurrentHashMap<>();

    public void add(BlockPos pos, Holder<PoiType> type) {
        points.put(pos, type);
    }

    /** The nearest point of a matching type within {@code radius} blocks. */
    public Optional<Pair<Holder<PoiType>, BlockPos>> findClosestWithType(Predicate<Holder<PoiType>> type, BlockPos origin,
                                                                       int radius, Occupancy occupancy) {
        double range = (double) radius * radius;
        return points.entrySet().stream()
                .filter(entry -> type.test(entry.getValue()) && entry.getKey().distSqr(origin) <= range)
                .min(Comparator.comparingDouble(entry -> entry.getKey().distSqr(origin)))
                .map(entry -> Pair.of(entry.getValue(), entry.getKey()));
    }

    public enum Occupancy {
        HAS_SPACE,
        IS_OCCUPIED,
        ANY
    }
}
