/*
 * Wraps another task so that each progress call first checks a list of conditions against the
 * player and forwards to the inner task only when all of them pass. When a condition fails, the
 * current progress is returned unchanged. Type, target, hooks, description, icon and
 * submittability come straight from the inner task. The wrapper is therefore routed the same
 * events and shows the same text and icon as the task it wraps.
 */
package dev.pellatec.embersquesting.quest.tasks;

import dev.pellatec.embersquesting.quest.Task;
import dev.pellatec.embersquesting.quest.TaskType;
import dev.pellatec.embersquesting.quest.conditions.Condition;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** Decorator that gates the inner task: it only progresses while every condition holds. */
public record ConditionedTask(Task inner, List<Condition> conditions) implements Task {

    /** True while the progress conditions hold for the player. */
    public boolean test(ServerPlayer player) {
        // Stops at the first failing condition. An empty list passes, so the wrapper then behaves
        // exactly like the inner task.
        for (Condition condition : conditions) {
            if (!condition.test(player)) return false;
        }
        return true;
    }

    @Override
    public TaskType<?> type() {
        return inner.type();
    }

    @Override
    public long target() {
        return inner.target();
    }

    @Override
    public Set<Hook> hooks() {
        // The inner task's hooks are reported unchanged, so events keep arriving and the condition
        // check in each handler decides whether they count.
        return inner.hooks();
    }

    @Override
    public Component describe() {
        return inner.describe();
    }

    @Override
    public ItemStack icon() {
        return inner.icon();
    }

    @Override
    public long tick(ServerPlayer player, long current) {
        // Returning current rather than zero keeps progress already earned while the conditions
        // fail; it is frozen, not reset.
        return test(player) ? inner.tick(player, current) : current;
    }

    @Override
    public long onKill(ServerPlayer player, LivingEntity killed, boolean indirect, long current) {
        return test(player) ? inner.onKill(player, killed, indirect, current) : current;
    }

    @Override
    public long onAdvancement(ServerPlayer player, Identifier advancement, long current) {
        return test(player) ? inner.onAdvancement(player, advancement, current) : current;
    }

    @Override
    public long onUseBlock(ServerPlayer player, BlockPos pos, BlockState state, ItemStack held, long current) {
        return test(player) ? inner.onUseBlock(player, pos, state, held, current) : current;
    }

    @Override
    public long onUseEntity(ServerPlayer player, Entity target, ItemStack held, long current) {
        return test(player) ? inner.onUseEntity(player, target, held, current) : current;
    }

    @Override
    public boolean submittable() {
        return inner.submittable();
    }

    @Override
    public long submit(ServerPlayer player, long current) {
        // Submission is gated like the event handlers: with a failing condition the inner submit
        // is never called, so nothing is taken and progress stays at current.
        return test(player) ? inner.submit(player, current) : current;
    }
}
