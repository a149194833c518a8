package dev.pellatec.embersquesting.reward;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * A reward with a payout policy ({@code auto}) and a {@code claim_all} flag. Decode-time
 * wrapper: every reward goes through {@link Rewards#CODEC}, and only those with non-default
 * flags get wrapped.
 */
public record FlaggedReward(Reward base, Reward.Auto auto, boolean claimAll) implements Reward {
    /** Wraps the decoded reward in its flags, or returns it bare for choosing rewards and default flags. */
    public static Reward of(Reward base, Auto auto, boolean claimAll) {
        // Choosing rewards are never wrapped, so any auto or claim_all flags on them are dropped.
        // MANUAL with claimAll true matches the interface defaults, so the bare reward behaves the
        // same.
        return Rewards.choosing(base) || auto == Auto.MANUAL && claimAll
                ? base
                : new FlaggedReward(base, auto, claimAll);
    }

    @Override
    public RewardType<?> type() {
        return base.type();
    }

    @Override
    public void give(ServerPlayer player) {
        base.give(player);
    }

    /**
     * This overload must forward itself. The default would call give(player) and lose the quest.
     */
    @Override
    public void give(ServerPlayer player, String quest) {
        base.give(player, quest);
    }

    @Override
    public Component describe() {
        return base.describe();
    }

    @Override
    public ItemStack icon() {
        return base.icon();
    }
}
