/*
 * Sets progress to 1 on the first tick that the player has the named stage, as Stages reports it,
 * or, with team set, that anyone on the player's team has it. Later ticks keep the 1 even if the
 * stage is lost.
 */
package dev.pellatec.embersquesting.quest.tasks;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.quest.Task;
import dev.pellatec.embersquesting.quest.TaskType;
import dev.pellatec.embersquesting.quest.Tasks;
import dev.pellatec.embersquesting.server.Stages;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Reach a game stage: the player has it, or with {@code team} anyone on their team has it. */
public record StageTask(String stage, boolean team) implements Task {
    /**
     * team defaults to false, so by default only the player's own stages count.
     */
    public static final MapCodec<StageTask> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.fieldOf("stage").forGetter(StageTask::stage),
            Codec.BOOL.optionalFieldOf("team", false).forGetter(StageTask::team)
    ).apply(i, StageTask::new));

    @Override
    public TaskType<?> type() {
        return Tasks.STAGE;
    }

    @Override
    public long target() {
        return 1;
    }

    @Override
    public long tick(ServerPlayer player, long current) {
        // Returning current rather than 0 is what keeps a reached stage done.
        return Stages.has(player, stage, team) ? 1 : current;
    }

    @Override
    public ItemStack icon() {
        return new ItemStack(Items.NAME_TAG);
    }

    @Override
    public Component describe() {
        return Component.translatable("embersquesting.task.stage", stage);
    }
}
