// Stand-in for Minecraft's structure lookups of a level: the flat world of the stand-in has structures only where placed.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class StructureManager {
    private record Placed(Holder<Structure> structure, BlockPos from, BlockPos to) {
        boolean contains(BlockPos pos) {
            return pos.getX() >= from.getX() && pos.getX() <= to.getX() && pos.getY() >= from.getY()
                    && pos.getY() <= to.getY() && pos.getZ() >= from.getZ() && pos.getZ() <= to.getZ();
        }
    }

    private final List<Placed> placed = new ArrayList<>();

    public void place(Holder<Structure> structure, BlockPos from, BlockPos to) {
        placed.add(new Placed(structure, from, to));
    }

    public StructureStart getStructureWithPieceAt(BlockPos pos, Predicate<Holder<Structure>> predicate) {
        return placed.stream().filter(p -> p.contains(pos) && predicate.test(p.structure)).findFirst()
                .map(p -> new StructureStart(p.structure.value())).orElse(StructureStart.INVALID_START);
    }
}
