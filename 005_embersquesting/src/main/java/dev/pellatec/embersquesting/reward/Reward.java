package dev.pellatec.embersquesting.reward;

import com.mojang.serialization.Codec;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.ItemStack;

/**
 * Something granted when a quest completes. The {@link #auto} flag decides whether it is
 * granted at completion or waits to be claimed, and {@link #claimAll} whether a manual reward
 * may be claimed together with the others.
 */
public interface Reward {
    /** How a reward pays out when the quest completes. */
    enum Auto implements StringRepresentable {
        /** Grant only when the player claims it */
        MANUAL,
        /** Grant on completion and list it in the completion message */
        CLAIM,
        /** Grant on completion without comment */
        SILENT;

        /**
         * The serialized names are lowercase: "manual", "claim" and "silent".
         */
        public static final Codec<Auto> CODEC = StringRepresentable.fromEnum(Auto::values);

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    RewardType<?> type();

    void give(ServerPlayer player);

    /** Gives the reward for the given quest; defaults to {@link #give(ServerPlayer)} */
    default void give(ServerPlayer player, String quest) {
        // Implementations that pass the quest on to inner rewards must override this overload
        // themselves.
        give(player);
    }

    default Component describe() {
        // The key is built from the type name, for example "embersquesting.reward.xp" for the xp
        // type.
        return Component.translatable("embersquesting.reward." + type().name());
    }

    /** Display icon; empty when there is none */
    default ItemStack icon() {
        return ItemStack.EMPTY;
    }

    /** Payout policy when the quest completes */
    default Auto auto() {
        // This equals the codec default, so FlaggedReward.of leaves such rewards unwrapped.
        return Auto.MANUAL;
    }

    /** When {@code auto} is MANUAL: whether the reward may be claimed together with the others */
    default boolean claimAll() {
        return true;
    }

    /** Undecorated reward behind any policy flags */
    default Reward base() {
        return this;
    }
}
