/*
 * Measures the player's experience against a target of levels, or of points when levels is 0. In
 * DETECT mode, tick mirrors the current amount capped at the target, so progress can fall if the
 * player spends experience. In other modes, progress moves only through submit, which takes what
 * is still missing from the player and adds it. have and pointsForLevel turn the player's level
 * and progress bar into the amount being measured.
 */
package dev.pellatec.embersquesting.quest.tasks;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.quest.Task;
import dev.pellatec.embersquesting.quest.TaskType;
import dev.pellatec.embersquesting.quest.Tasks;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Experience: have {@code levels} levels (or {@code points} points when no levels are asked for),
 * or with {@code consume} hand them in with the submit button.
 */
public record XpTask(int levels, int points, ItemTask.Mode mode) implements Task {
    /**
     * Both fields default to 0 and may not be negative. Validation needs at least one of them
     * above 0, and levels wins when both are set.
     */
    public static final MapCodec<XpTask> CODEC = RecordCodecBuilder.<XpTask>mapCodec(i -> i.group(
            Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("levels", 0).forGetter(XpTask::levels),
            Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("points", 0).forGetter(XpTask::points),
            ItemTask.Mode.CODEC.optionalFieldOf("mode", ItemTask.Mode.DETECT).forGetter(XpTask::mode)
    ).apply(i, XpTask::new)).validate(task -> task.levels > 0 || task.points > 0
            ? DataResult.success(task)
            : DataResult.error(() -> "Xp task needs levels or points"));

    @Override
    public TaskType<?> type() {
        return Tasks.XP;
    }

    @Override
    public long target() {
        return levels > 0 ? levels : points;
    }

    @Override
    public Set<Hook> hooks() {
        return mode == ItemTask.Mode.DETECT ? EnumSet.of(Hook.TICK) : EnumSet.of(Hook.SUBMIT);
    }

    /** What the player has of what is asked: levels, or points. */
    private long have(ServerPlayer player) {
        if (levels > 0) {
            return player.experienceLevel;
        }
        // Total points are the points needed to reach the current level plus the filled part of
        // the bar. For example, level 5 at 0.5 progress with 20 needed for the next level gives 55
        // + 10 = 65.
        return pointsForLevel(player.experienceLevel)
                + Math.round(player.experienceProgress * player.getXpNeededForNextLevel());
    }

    /** Experience points needed to go from level 0 to the start of {@code level}. */
    private static long pointsForLevel(int level) {
        long l = level;
        // Uses three quadratic pieces: level 16 gives 256 + 96 = 352, level 17 gives (1445 − 1377
        // + 720) / 2 = 394, and level 32 gives (9216 − 10400 + 4440) / 2 = 1628.
        if (l <= 16) {
            return l * l + 6 * l;
        }
        if (l <= 31) {
            return (5 * l * l - 81 * l + 720) / 2;
        }
        return (9 * l * l - 325 * l + 4440) / 2;
    }

    @Override
    public long tick(ServerPlayer player, long current) {
        return mode == ItemTask.Mode.DETECT ? Math.min(have(player), target()) : current;
    }

    @Override
    public boolean submittable() {
        return mode == ItemTask.Mode.CONSUME;
    }

    @Override
    public long submit(ServerPlayer player, long current) {
        if (mode != ItemTask.Mode.CONSUME) {
            return current;
        }
        // Only what is still missing is taken, so repeated submits add up to the target.
        int take = (int) Math.min(have(player), target() - current);
        // With a target of 10 levels, 4 already handed in and 3 on the player, take is 3 and
        // progress becomes 7. With nothing on the player or nothing missing, take is 0 or less,
        // and neither the player nor progress changes.
        if (take <= 0) {
            return current;
        }
        if (levels > 0) {
            player.giveExperienceLevels(-take);
        } else {
            player.giveExperiencePoints(-take);
        }
        return current + take;
    }

    @Override
    public ItemStack icon() {
        return new ItemStack(Items.EXPERIENCE_BOTTLE);
    }

    @Override
    public Component describe() {
        String key = "embersquesting.task.xp." + (levels > 0 ? "levels" : "points");
        return Component.translatable(key, target());
    }
}
