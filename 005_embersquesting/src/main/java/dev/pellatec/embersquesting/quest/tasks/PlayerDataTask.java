/*
 * On each tick, tests the player's persistent data against a dotted path and an optional value,
 * and sets progress to 1 once the test passes. Progress is never set back, because a failing tick
 * returns the stored value.
 */
package dev.pellatec.embersquesting.quest.tasks;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.quest.Task;
import dev.pellatec.embersquesting.quest.TaskType;
import dev.pellatec.embersquesting.quest.Tasks;
import dev.pellatec.embersquesting.quest.conditions.PlayerDataCondition;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * A value in the player's persistent data, set by scripts or commands: the entry at the dotted
 * {@code path} exists, or equals {@code value} when one is given.
 */
public record PlayerDataTask(String path, Optional<String> value) implements Task {
    /**
     * path is required; value has no default, so a missing field decodes as empty.
     */
    public static final MapCodec<PlayerDataTask> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.fieldOf("path").forGetter(PlayerDataTask::path),
            Codec.STRING.optionalFieldOf("value").forGetter(PlayerDataTask::value)
    ).apply(i, PlayerDataTask::new));

    @Override
    public TaskType<?> type() {
        return Tasks.PLAYER_DATA;
    }

    @Override
    public long target() {
        return 1;
    }

    @Override
    public long tick(ServerPlayer player, long current) {
        return PlayerDataCondition.test(player.getPersistentData(), path, value) ? 1 : current;
    }

    @Override
    public ItemStack icon() {
        return new ItemStack(Items.WRITABLE_BOOK);
    }

    @Override
    public Component describe() {
        // Only the path is shown to the player, even when a value is required.
        return Component.translatable("embersquesting.task.player_data", path);
    }
}
