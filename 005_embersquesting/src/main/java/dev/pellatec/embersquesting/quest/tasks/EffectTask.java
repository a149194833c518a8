/*
 * Checks on each tick whether the player has a given status effect at or above an amplifier, and
 * marks the task done once it does. Progress is only 0 or 1: tick returns 1 while the effect holds
 * and otherwise hands back the stored value, so a finished task stays finished after the effect
 * wears off.
 */
package dev.pellatec.embersquesting.quest.tasks;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.quest.Task;
import dev.pellatec.embersquesting.quest.TaskType;
import dev.pellatec.embersquesting.quest.Tasks;
import dev.pellatec.embersquesting.quest.conditions.EffectCondition;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Have an effect running, at least at {@code amplifier} (0 is level I). */
public record EffectTask(Identifier effect, int amplifier) implements Task {
    /**
     * The amplifier is optional and limited to 0..255; left out it is 0, the lowest level.
     */
    public static final MapCodec<EffectTask> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Identifier.CODEC.fieldOf("effect").forGetter(EffectTask::effect),
            Codec.intRange(0, 255).optionalFieldOf("amplifier", 0).forGetter(EffectTask::amplifier)
    ).apply(i, EffectTask::new));

    @Override
    public TaskType<?> type() {
        return Tasks.EFFECT;
    }

    @Override
    public long target() {
        return 1;
    }

    @Override
    public long tick(ServerPlayer player, long current) {
        // The amplifier is always passed as present, so the condition always gets a minimum level
        // to check.
        return EffectCondition.has(player, effect, Optional.of(amplifier)) ? 1 : current;
    }

    @Override
    public ItemStack icon() {
        return new ItemStack(Items.POTION);
    }

    @Override
    public Component describe() {
        return Component.translatable("embersquesting.task.effect", Names.named("effect", effect.toString()));
    }
}
