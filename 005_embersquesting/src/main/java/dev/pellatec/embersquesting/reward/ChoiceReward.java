package dev.pellatec.embersquesting.reward;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * The player picks one of the options when claiming. Giving it without a pick gives nothing:
 * a claim pays the picked option in its place.
 */
public record ChoiceReward(List<Reward> options) implements Reward {
    public static final MapCodec<ChoiceReward> CODEC = Codec.lazyInitialized(() -> Rewards.MAP_CODEC.codec())
            .listOf()
            .validate(options -> options.isEmpty()
                    ? DataResult.error(() -> "Choice reward needs at least one option")
                    : DataResult.success(options))
            .fieldOf("options")
            .xmap(ChoiceReward::new, ChoiceReward::options);

    @Override
    public RewardType<?> type() {
        return Rewards.CHOICE;
    }

    @Override
    public void give(ServerPlayer player) {
        // Nothing was picked, so nothing is given.
    }

    @Override
    public Component describe() {
        return Component.translatable("embersquesting.reward.choice", options.size());
    }

    @Override
    public ItemStack icon() {
        return options.isEmpty() ? ItemStack.EMPTY : options.getFirst().icon();
    }
}
