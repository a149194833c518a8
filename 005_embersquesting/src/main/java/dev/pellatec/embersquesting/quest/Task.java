package dev.pellatec.embersquesting.quest;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A single completion goal for a quest.
 *
 * <p>Progress is event-driven: a task declares the hooks it reacts to (see {@link #hooks()}).
 * Each handler gets the accumulated progress and returns the new value.
 */
public interface Task {

    /** Event categories a task declares it cares about. */
    enum Hook { TICK, KILL, ADVANCEMENT, USE_BLOCK, USE_ENTITY, SUBMIT }

    /** The codec-dispatch handle for this task's serialized form. */
    TaskType<?> type();

    /** The value accumulated progress must reach for this task to be complete. */
    long target();

    /** Which event classes this task reacts to; the default opts into ticking only. */
    default Set<Hook> hooks() { return EnumSet.of(Hook.TICK); }

    /** What the quest card shows for this task. Default: generic text by type. */
    default Component describe() {
        // The key follows the type name. Example: type kill gives embersquesting.task.kill.
        return Component.translatable("embersquesting.task." + type().name());
    }

    /** Card icon; empty by default. */
    default ItemStack icon() {
        // Returns an empty stack, never null, so callers need no null check.
        return ItemStack.EMPTY;
    }

    /**
     * Called when a player is ticked. Returns the new accumulated progress; the default returns
     * it unchanged.
     */
    default long tick(ServerPlayer player, long current) {
        // Returning current leaves progress as it is. A ticking task that doesn't override this
        // never advances.
        return current;
    }

    /**
     * Called when a player kills an entity. {@code indirect} marks kills not made directly;
     * {@code current} is the accumulated progress, returned unchanged by default.
     */
    default long onKill(ServerPlayer player, LivingEntity killed, boolean indirect, long current) {
        // The handlers below follow the same rule: the return value becomes the new progress, so
        // returning current leaves it unchanged.
        return current;
    }

    /** Called when a player gains an advancement. */
    default long onAdvancement(ServerPlayer player, Identifier advancement, long current) {
        return current;
    }

    /** Called when a player uses an item on a block. */
    default long onUseBlock(ServerPlayer player, BlockPos pos, BlockState state, ItemStack held, long current) {
        return current;
    }

    /** Called when a player interacts with an entity while holding an item. */
    default long onUseEntity(ServerPlayer player, Entity entity, ItemStack held, long current) {
        return current;
    }

    /** Whether this task can be fed by the submit button. */
    default boolean submittable() {
        return false;
    }

    /** The submit button: {@code current} is returned unchanged by default. */
    default long submit(ServerPlayer player, long current) {
        return current;
    }
}
