/*
 * Defines a reward that gives experience as whole levels, as raw points, or both. Each defaults to
 * 0, and the codec rejects negative values.
 */
package dev.pellatec.embersquesting.reward;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Gives experience: {@code levels} levels and {@code points} points. */
public record XpReward(int levels, int points) implements Reward {
    public static final MapCodec<XpReward> CODEC = RecordCodecBuilder.mapCodec(instance -> instance
            .group(
                    Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("levels", 0).forGetter(XpReward::levels),
                    Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("points", 0).forGetter(XpReward::points))
            .apply(instance, XpReward::new));

    @Override
    public RewardType<?> type() {
        return Rewards.XP;
    }

    @Override
    public void give(ServerPlayer player) {
        // Points are given before levels, and a zero amount skips its call entirely.
        if (points > 0) {
            player.giveExperiencePoints(points);
        }
        if (levels > 0) {
            player.giveExperienceLevels(levels);
        }
    }

    @Override
    public Component describe() {
        // Only nonzero parts are named: levels 3 with points 0 picks the levels text, and levels 0
        // with points 50 picks the points text. With both zero, the points text is used with 0.
        if (levels > 0 && points > 0) {
            return Component.translatable("embersquesting.reward.xp.both", levels, points);
        }
        return levels > 0
                ? Component.translatable("embersquesting.reward.xp.levels", levels)
                : Component.translatable("embersquesting.reward.xp", points);
    }

    @Override
    public ItemStack icon() {
        return new ItemStack(Items.EXPERIENCE_BOTTLE);
    }
}
