package dev.pellatec.embersquesting.reward;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

/**
 * Grants one or more rewards drawn from a weighted pool: every roll picks one of the
 * {@link Option}s with probability weight/{@link #total total}, and the chosen reward is given
 * at once. {@link #empty} weight pads the pool with nothing, so a roll may grant nothing.
 *
 * <p>Options cannot hold choice, random or table rewards.</p>
 */
public record RandomReward(List<Option> options, int rolls, int empty) implements Reward {
    /** One weighted outcome: {@link #reward} is picked for a roll with a chance proportional to its {@link #weight} */
    public record Option(Reward reward, int weight) {
        /**
         * RandomReward and Rewards reference each other's codecs, so Rewards.MAP_CODEC is read on
         * first use rather than at class initialization. Options use MAP_CODEC, so they carry no
         * auto or claim_all flags.
         */
        static final Codec<Option> CODEC = Codec.lazyInitialized(() -> RecordCodecBuilder.create(instance -> instance
                .group(
                        Rewards.MAP_CODEC.forGetter(Option::reward),
                        ExtraCodecs.POSITIVE_INT.optionalFieldOf("weight", 1).forGetter(Option::weight))
                .apply(instance, Option::new)));
    }

    public static final MapCodec<RandomReward> CODEC = RecordCodecBuilder.<RandomReward>mapCodec(instance -> instance
            .group(
                    Option.CODEC.listOf().fieldOf("options").forGetter(RandomReward::options),
                    ExtraCodecs.POSITIVE_INT.optionalFieldOf("rolls", 1).forGetter(RandomReward::rolls),
                    ExtraCodecs.NON_NEGATIVE_INT.optionalFieldOf("empty", 0).forGetter(RandomReward::empty))
            .apply(instance, RandomReward::new))
            .validate(random -> {
                if (random.options.isEmpty()) {
                    return DataResult.error(() -> "Random reward needs at least one option");
                }
                // Only the option's own reward is checked. Flags cannot wrap it because options
                // are decoded without them.
                if (random.options.stream().anyMatch(option ->
                        option.reward instanceof ChoiceReward
                                || option.reward instanceof RandomReward
                                || option.reward instanceof TableReward)) {
                    return DataResult.error(() -> "Random rewards cannot hold choice, random or table rewards");
                }
                // The sum is taken as a long so that overflow is caught here. total() sums as an
                // int and relies on this check; for example, two weights of Integer.MAX_VALUE are
                // rejected.
                return random.options.stream().mapToLong(Option::weight).sum() + random.empty > Integer.MAX_VALUE
                        ? DataResult.error(() -> "Random reward weights add up to more than " + Integer.MAX_VALUE)
                        : DataResult.success(random);
            });

    @Override
    public RewardType<?> type() {
        return Rewards.RANDOM;
    }

    public int total() {
        return options.stream().mapToInt(Option::weight).sum() + empty;
    }

    /** Probability of {@code weight} out of {@code total} as a display string ("<1%" for tiny odds, 100% only for a certain pick) */
    public static String percent(int weight, int total) {
        // The division is done in double, so weight * 100 cannot overflow. For example, 1 of 3
        // gives "33%", while 199 of 200 rounds to 100 but is capped to "99%".
        double value = weight * 100.0 / total;
        return value < 1 ? "<1%" : Math.min(Math.round(value), weight == total ? 100 : 99) + "%";
    }

    /** Weighted pick for one roll; -1 for an empty roll */
    int pick(RandomSource random) {
        // The roll falls in [0, total). Options take slices in list order and the empty weight is
        // the tail. With weights 3 and 1 and an empty weight of 2, rolls 0-2 pick option 0, roll 3
        // picks option 1, and rolls 4-5 give -1.
        int roll = random.nextInt(total());
        for (int i = 0; i < options.size(); i++) {
            roll -= options.get(i).weight;
            if (roll < 0) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void give(ServerPlayer player) {
        give(player, "");
    }

    @Override
    public void give(ServerPlayer player, String quest) {
        // Rolls are independent, so the same option can be granted more than once.
        for (int i = 0; i < rolls; i++) {
            int picked = pick(player.getRandom());
            if (picked >= 0) {
                options.get(picked).reward.give(player, quest);
            }
        }
    }

    @Override
    public Component describe() {
        return rolls == 1
                ? Component.translatable("embersquesting.reward.random")
                : Component.translatable("embersquesting.reward.random.many", rolls);
    }

    @Override
    public ItemStack icon() {
        // Decoding guarantees at least one option. The icon always comes from the first option.
        return options.getFirst().reward.icon();
    }
}
