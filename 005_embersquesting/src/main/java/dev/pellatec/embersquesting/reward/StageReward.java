/*
 * Defines a reward that grants or removes a game stage through Stages.set, for the player or, with
 * team, for their team. The codec defaults both team and remove to false, so an entry with only a
 * stage grants it to the player alone.
 */
package dev.pellatec.embersquesting.reward;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.server.Stages;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Grants a game stage, or takes it with {@code remove}; with {@code team}, for the player's whole team. */
public record StageReward(String stage, boolean team, boolean remove) implements Reward {
    public static final MapCodec<StageReward> CODEC = RecordCodecBuilder.mapCodec(instance -> instance
            .group(
                    Codec.STRING.fieldOf("stage").forGetter(StageReward::stage),
                    Codec.BOOL.optionalFieldOf("team", false).forGetter(StageReward::team),
                    Codec.BOOL.optionalFieldOf("remove", false).forGetter(StageReward::remove))
            .apply(instance, StageReward::new));

    @Override
    public RewardType<?> type() {
        return Rewards.STAGE;
    }

    @Override
    public void give(ServerPlayer player) {
        // The flag passed is the inverse of remove: a default entry (remove false) passes true,
        // and remove true passes false.
        Stages.set(player, stage, team, !remove);
    }

    @Override
    public Component describe() {
        // Removal uses its own translation key; both keys take the raw stage name as their
        // argument.
        return Component.translatable(remove ? "embersquesting.reward.stage.remove" : "embersquesting.reward.stage", stage);
    }

    @Override
    public ItemStack icon() {
        return new ItemStack(Items.NAME_TAG);
    }
}
