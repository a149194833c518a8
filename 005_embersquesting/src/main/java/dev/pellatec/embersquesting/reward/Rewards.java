/*
 * Keeps a name-to-type registry of reward kinds and builds the codecs that decode rewards from
 * data. TYPE_CODEC turns the "type" string into a registered RewardType, MAP_CODEC dispatches to
 * that type's own codec, and CODEC reads the auto and claim_all flags around it before handing all
 * three to FlaggedReward.of. The static constants register the built-in types while the class
 * initializes, and choosing and inClaimAll read the decoded flags to decide how a quest's rewards
 * may be claimed.
 */
package dev.pellatec.embersquesting.reward;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public final class Rewards {
    /**
     * Declared before the register constants because static fields initialize in textual order;
     * the insertion-ordered map keeps types in registration order.
     */
    private static final Map<String, RewardType<?>> TYPES = new LinkedHashMap<>();
    private static final Codec<RewardType<?>> TYPE_CODEC = Codec.STRING.comapFlatMap(
            name -> {
                // Names are resolved at decode time, so an unknown type becomes a decode error
                // rather than an exception.
                RewardType<?> type = TYPES.get(name);
                return type == null ? DataResult.error(() -> "Unknown reward type: " + name) : DataResult.success(type);
            },
            RewardType::name);
    public static final MapCodec<Reward> MAP_CODEC = TYPE_CODEC.dispatchMap("type", Reward::type, RewardType::codec);
    /**
     * Example: {type: "item", item: ..., auto: "claim"} decodes to an ItemReward wrapped as
     * FlaggedReward(CLAIM, true); with both flags at their defaults the bare ItemReward comes
     * back.
     */
    public static final Codec<Reward> CODEC = RecordCodecBuilder.<Reward>mapCodec(instance -> instance
            .group(
                    MAP_CODEC.forGetter(Reward::base),
                    Reward.Auto.CODEC.optionalFieldOf("auto", Reward.Auto.MANUAL).forGetter(Reward::auto),
                    Codec.BOOL.optionalFieldOf("claim_all", true).forGetter(Reward::claimAll))
            .apply(instance, FlaggedReward::of))
            .codec();

    public static final RewardType<ItemReward> ITEM = register("item", ItemReward.CODEC);
    public static final RewardType<LootTableReward> LOOT_TABLE = register("loot_table", LootTableReward.CODEC);
    public static final RewardType<CommandReward> COMMAND = register("command", CommandReward.CODEC);
    public static final RewardType<XpReward> XP = register("xp", XpReward.CODEC);
    public static final RewardType<StageReward> STAGE = register("stage", StageReward.CODEC);
    public static final RewardType<ChoiceReward> CHOICE = register("choice", ChoiceReward.CODEC);
    public static final RewardType<RandomReward> RANDOM = register("random", RandomReward.CODEC);
    public static final RewardType<CustomReward> CUSTOM = register("custom", CustomReward.CODEC);
    public static final RewardType<EffectReward> EFFECT = register("effect", EffectReward.CODEC);
    public static final RewardType<AttributeReward> ATTRIBUTE = register("attribute", AttributeReward.CODEC);
    public static final RewardType<TableReward> TABLE = register("table", TableReward.CODEC);

    private Rewards() {
    }

    @Nullable
    public static RewardType<?> type(String name) {
        return TYPES.get(name);
    }

    /** Whether the reward needs the player to pick: bare choice rewards and tables in choice mode */
    public static boolean choosing(Reward reward) {
        // Checks base() so a flag wrapper is judged by the reward inside it.
        return reward.base() instanceof ChoiceReward
                || reward.base() instanceof TableReward table && table.mode() == TableReward.Mode.CHOICE;
    }

    /** Whether the whole list can be claimed at once: choosing rewards never can; manual rewards need their {@code claim_all} flag */
    public static boolean inClaimAll(List<Reward> rewards) {
        // An empty list passes, since allMatch is true on no elements.
        return rewards.stream()
                .allMatch(reward -> !choosing(reward) && (reward.auto() != Reward.Auto.MANUAL || reward.claimAll()));
    }

    public static <T extends Reward> RewardType<T> register(String name, MapCodec<T> codec) {
        RewardType<T> type = new RewardType<>(name, codec);
        // A repeated name throws, leaving the first registration in place.
        if (TYPES.putIfAbsent(name, type) != null) {
            throw new IllegalStateException("Reward type already registered: " + name);
        }
        return type;
    }
}
