/*
 * Completes when the player's block position lies in an area: a sphere of radius around pos, a box
 * between from and to, or both at once, optionally limited to one dimension. The codec rejects
 * data with neither a pos nor both corners. tick calls inside with the player's current dimension
 * and block position. It returns 1 on entry and otherwise keeps the current progress, so leaving
 * the area does not undo completion.
 */
package dev.pellatec.embersquesting.quest.tasks;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.quest.Task;
import dev.pellatec.embersquesting.quest.TaskType;
import dev.pellatec.embersquesting.quest.Tasks;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/**
 * Reach a place: within {@code radius} blocks of {@code pos}, or inside the box from {@code from}
 * to {@code to} (both corners included), optionally in one dimension.
 */
public record CoordinatesTask(Optional<ResourceKey<Level>> dimension, Optional<BlockPos> pos, int radius,
                              Optional<BlockPos> from, Optional<BlockPos> to) implements Task {
    /**
     * validate treats a lone from or a lone to as no box. Data with only from and no pos fails to
     * decode.
     */
    public static final MapCodec<CoordinatesTask> CODEC = RecordCodecBuilder.<CoordinatesTask>mapCodec(i -> i.group(
            ResourceKey.codec(Registries.DIMENSION).optionalFieldOf("dimension").forGetter(CoordinatesTask::dimension),
            BlockPos.CODEC.optionalFieldOf("pos").forGetter(CoordinatesTask::pos),
            Codec.intRange(0, 4096).optionalFieldOf("radius", 0).forGetter(CoordinatesTask::radius),
            BlockPos.CODEC.optionalFieldOf("from").forGetter(CoordinatesTask::from),
            BlockPos.CODEC.optionalFieldOf("to").forGetter(CoordinatesTask::to)
    ).apply(i, CoordinatesTask::new)).validate(task -> task.pos.isPresent()
            || task.from.isPresent() && task.to.isPresent()
            ? DataResult.success(task)
            : DataResult.error(() -> "Coordinates need a pos, or both from and to"));

    /** Whether a block position in a level lies in the area. */
    public boolean inside(ResourceKey<Level> level, BlockPos at) {
        // An absent dimension matches every level.
        if (dimension.isPresent() && !dimension.get().equals(level)) {
            return false;
        }
        // Squared distances are compared, so no square root is needed. With radius 3, an offset of
        // (2,2,1) gives 4+4+1 = 9, which is not above 9, so it passes. With radius 0, only the pos
        // block itself passes.
        if (pos.isPresent() && at.distSqr(pos.get()) > (double) radius * radius) {
            return false;
        }
        // Taking the min and max on each axis lets the corners be given in either order, and both
        // ends are inclusive. For example, from (5,70,5) to (0,60,0) accepts x values 0 through 5.
        if (from.isPresent() && to.isPresent()) {
            BlockPos a = from.get();
            BlockPos b = to.get();
            return at.getX() >= Math.min(a.getX(), b.getX()) && at.getX() <= Math.max(a.getX(), b.getX())
                    && at.getY() >= Math.min(a.getY(), b.getY()) && at.getY() <= Math.max(a.getY(), b.getY())
                    && at.getZ() >= Math.min(a.getZ(), b.getZ()) && at.getZ() <= Math.max(a.getZ(), b.getZ());
        }
        // When pos and a box are both set, this line is reached only after the radius check has
        // passed, so the player must satisfy both.
        return true;
    }

    @Override
    public TaskType<?> type() {
        return Tasks.COORDINATES;
    }

    @Override
    public long target() {
        return 1;
    }

    @Override
    public long tick(ServerPlayer player, long current) {
        return inside(player.level().dimension(), player.blockPosition()) ? 1 : current;
    }

    @Override
    public ItemStack icon() {
        return new ItemStack(Items.FILLED_MAP);
    }

    @Override
    public Component describe() {
        // The text shows pos, or else the from corner. Validation ensures one of them exists, so
        // ZERO is only a fallback.
        BlockPos at = pos.or(() -> from).orElse(BlockPos.ZERO);
        return Component.translatable("embersquesting.task.coordinates", at.getX(), at.getY(), at.getZ());
    }
}
