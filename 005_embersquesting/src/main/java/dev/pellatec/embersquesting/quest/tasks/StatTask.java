/*
 * Completes when a player statistic reaches a minimum. Each tick reads the stat's current value
 * through StatCondition.value and reports it capped at min, which is also the target. The codec
 * requires both the stat id and a min of at least 1, and the icon is always a book.
 */
package dev.pellatec.embersquesting.quest.tasks;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.quest.Task;
import dev.pellatec.embersquesting.quest.TaskType;
import dev.pellatec.embersquesting.quest.Tasks;
import dev.pellatec.embersquesting.quest.conditions.StatCondition;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public record StatTask(Identifier stat, int min) implements Task {

    public static final MapCodec<StatTask> CODEC = RecordCodecBuilder.mapCodec(i ->
            i.group(
                    Identifier.CODEC.fieldOf("stat").forGetter(StatTask::stat),
                    Codec.intRange(1, Integer.MAX_VALUE).fieldOf("min").forGetter(StatTask::min)
            ).apply(i, StatTask::new));

    @Override
    public TaskType<?> type() {
        return Tasks.STAT;
    }

    @Override
    public ItemStack icon() {
        return new ItemStack(Items.BOOK);
    }

    @Override
    public long target() {
        return min;
    }

    @Override
    public Set<Hook> hooks() {
        return EnumSet.of(Hook.TICK);
    }

    @Override
    public long tick(ServerPlayer player, long current) {
        // Progress is recomputed from the stat every tick and ignores current. With min 20, a stat
        // of 35 reports 20 and a stat of 7 reports 7.
        return Math.min(StatCondition.value(player, stat), min);
    }

    @Override
    public Component describe() {
        // Looks up a stat.<namespace>.<path> translation, with slashes turned into dots, and falls
        // back to the humanized id. For example, minecraft:walk_one_cm tries
        // stat.minecraft.walk_one_cm, else "Walk One Cm".
        Component name = Component.translatableWithFallback(
                "stat." + stat.getNamespace() + "." + stat.getPath().replace('/', '.'),
                Names.humanize(stat.toString()));
        return Component.translatable("embersquesting.task.stat", min, name);
    }
}
