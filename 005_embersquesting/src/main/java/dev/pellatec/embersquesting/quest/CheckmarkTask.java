/*
 * A one-step task that players tick off by hand. Its target is 1, it lists only the submit hook,
 * and it can be submitted. Its submit returns 1 whatever the current progress is.
 */
package dev.pellatec.embersquesting.quest;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** A task the player ticks off by hand with the submit button. */
public record CheckmarkTask() implements Task {
    @Override
    public TaskType<?> type() {
        return Tasks.CHECKMARK;
    }

    @Override
    public long target() {
        return 1;
    }

    @Override
    public Set<Hook> hooks() {
        return EnumSet.of(Hook.SUBMIT);
    }

    @Override
    public ItemStack icon() {
        return new ItemStack(Items.PAPER);
    }

    @Override
    public boolean submittable() {
        return true;
    }

    @Override
    public long submit(ServerPlayer player, long current) {
        // The player and the current value are ignored, so each submit gives 1, which equals the
        // target.
        return 1;
    }
}
