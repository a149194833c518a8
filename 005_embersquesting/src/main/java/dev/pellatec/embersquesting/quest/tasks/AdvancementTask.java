/*
 * Completes a single-step task once the player has an advancement, or just one named criterion of
 * it. Progress is either 0 or 1. Both the per-tick check and the advancement hook call done, which
 * resolves the advancement on the server and reads the player's progress. When the check fails,
 * both return the current progress unchanged, so a task that reached 1 stays at 1.
 */
package dev.pellatec.embersquesting.quest.tasks;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.quest.Task;
import dev.pellatec.embersquesting.quest.TaskType;
import dev.pellatec.embersquesting.quest.Tasks;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.advancements.CriterionProgress;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Earn an advancement, or one criterion of it. Advancements earned before the quest count too,
 * since the task also checks on ticks.
 */
public record AdvancementTask(Identifier advancement, Optional<String> criterion) implements Task {
    /**
     * When criterion is absent, the whole advancement must be done.
     */
    public static final MapCodec<AdvancementTask> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Identifier.CODEC.fieldOf("advancement").forGetter(AdvancementTask::advancement),
            Codec.STRING.optionalFieldOf("criterion").forGetter(AdvancementTask::criterion)
    ).apply(i, AdvancementTask::new));

    @Override
    public TaskType<?> type() {
        return Tasks.ADVANCEMENT;
    }

    @Override
    public long target() {
        return 1;
    }

    @Override
    public Set<Hook> hooks() {
        // ADVANCEMENT reacts at the moment one is earned. TICK catches advancements the player
        // already had before the quest started.
        return EnumSet.of(Hook.ADVANCEMENT, Hook.TICK);
    }

    @Override
    public long tick(ServerPlayer player, long current) {
        return done(player, advancement, criterion) ? 1 : current;
    }

    @Override
    public long onAdvancement(ServerPlayer player, Identifier earned, long current) {
        // The id comparison runs first, so other advancements return at once. done is still called
        // because a named criterion must be finished too. For example, earning the advancement
        // while a required criterion "get_stone" is still open leaves progress unchanged.
        return earned.equals(advancement) && done(player, advancement, criterion) ? 1 : current;
    }

    /** Whether the player has the advancement, or only its criterion when one is named. */
    public static boolean done(ServerPlayer player, Identifier advancement, Optional<String> criterion) {
        AdvancementHolder holder = player.level().getServer().getAdvancements().get(advancement);
        // An advancement this world does not have is never done.
        if (holder == null) {
            return false;
        }
        // getOrStartProgress yields a fresh, unfinished progress for a player with no record
        // instead of null, so isDone is simply false.
        AdvancementProgress progress = player.getAdvancements().getOrStartProgress(holder);
        if (criterion.isEmpty()) {
            return progress.isDone();
        }
        // A criterion name the advancement does not define gives null, which counts as not done.
        CriterionProgress part = progress.getCriterion(criterion.get());
        return part != null && part.isDone();
    }

    @Override
    public ItemStack icon() {
        return new ItemStack(Items.KNOWLEDGE_BOOK);
    }

    @Override
    public Component describe() {
        // The description names only the advancement. A required criterion is not shown in the
        // text.
        return Component.translatable("embersquesting.task.advancement", Names.advancement(advancement));
    }
}
