/*
 * Marks the task done once, on some tick, the player stands where every given part holds: the
 * level's dimension, the biome at the player's block, and a structure piece around that block.
 * Progress is 0 or 1, and tick never lowers it. The codec rejects a task with no parts at all, and
 * describe names the most specific part that is given.
 */
package dev.pellatec.embersquesting.quest.tasks;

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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/**
 * Be somewhere: in a dimension, a biome ({@code #tag} allowed) or a structure ({@code #tag}
 * allowed). Every given part must hold at once; once reached the task stays done.
 */
public record LocationTask(Optional<ResourceKey<Level>> dimension, Optional<String> biome,
                           Optional<String> structure) implements Task {
    public static final MapCodec<LocationTask> CODEC = RecordCodecBuilder.<LocationTask>mapCodec(i -> i.group(
            ResourceKey.codec(Registries.DIMENSION).optionalFieldOf("dimension").forGetter(LocationTask::dimension),
            Names.REF.optionalFieldOf("biome").forGetter(LocationTask::biome),
            Names.REF.optionalFieldOf("structure").forGetter(LocationTask::structure)
    ).apply(i, LocationTask::new)).validate(task -> task.dimension.isEmpty() && task.biome.isEmpty()
            && task.structure.isEmpty()
            ? DataResult.error(() -> "Location task needs a dimension, a biome or a structure")
            : DataResult.success(task));

    @Override
    public TaskType<?> type() {
        return Tasks.LOCATION;
    }

    @Override
    public long target() {
        return 1;
    }

    @Override
    public long tick(ServerPlayer player, long current) {
        ServerLevel level = player.level();
        BlockPos pos = player.blockPosition();
        // A part left out counts as met. Because && stops at the first failing part, the structure
        // lookup runs only after the dimension and biome have passed.
        boolean here = dimension.map(level.dimension()::equals).orElse(true)
                && biome.map(ref -> Names.matcher(Registries.BIOME, ref).test(level.getBiome(pos))).orElse(true)
                && structure.map(ref -> inStructure(level, pos, ref)).orElse(true);
        return here ? 1 : current;
    }

    /** Whether {@code pos} lies in a piece of a structure that {@code ref} (id or {@code #tag}) names. */
    public static boolean inStructure(ServerLevel level, BlockPos pos, String ref) {
        // Asks the level's structure manager for a structure with a piece at pos, among those the
        // matcher for ref accepts; isValid tells whether one was found.
        return level.structureManager()
                .getStructureWithPieceAt(pos, Names.matcher(Registries.STRUCTURE, ref))
                .isValid();
    }

    @Override
    public ItemStack icon() {
        return new ItemStack(Items.COMPASS);
    }

    @Override
    public Component describe() {
        // Checks structure first, then biome, then dimension. dimension.get() is reached only when
        // both others are absent, and validation forbids that together with an absent dimension.
        Component where = structure.map(ref -> Names.named("structure", ref))
                .or(() -> biome.map(ref -> Names.named("biome", ref)))
                .orElseGet(() -> Names.named("dimension", dimension.get().identifier().toString()));
        return Component.translatable("embersquesting.task.location", where);
    }
}
