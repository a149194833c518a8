package dev.pellatec.embersquesting.reward;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.quest.text.ItemRef;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;

/**
 * A named random-reward pool. Quests reference it through {@link TableReward}, which resolves
 * to the table's {@link #random} pool as a {@link TableReward.Mode#RANDOM random},
 * {@link TableReward.Mode#CHOICE choice} or {@link TableReward.Mode#ALL all} reward.
 * {@link #title} and {@link #icon} are optional display data.
 */
public record RewardTable(String id, String title, String icon, RandomReward random) {
    /**
     * RandomReward.CODEC is a map codec, so options, rolls and empty sit inline beside id, title
     * and icon. Its validation applies to tables too.
     */
    public static final Codec<RewardTable> CODEC = RecordCodecBuilder.create(instance -> instance
            .group(
                    Codec.STRING.fieldOf("id").forGetter(RewardTable::id),
                    Codec.STRING.optionalFieldOf("title", "").forGetter(RewardTable::title),
                    Codec.STRING.optionalFieldOf("icon", "").forGetter(RewardTable::icon),
                    RandomReward.CODEC.forGetter(RewardTable::random))
            .apply(instance, RewardTable::new));

    /** The drop pool flattened to its rewards (the random behavior itself is not mirrored) */
    public List<Reward> entries() {
        // Rolls, weights and empty weight are dropped here, so "all" mode grants each option
        // exactly once.
        return random.options().stream().map(RandomReward.Option::reward).toList();
    }

    /** Every entry as a single {@link TableReward.Mode#CHOICE choice} */
    public ChoiceReward choice() {
        return new ChoiceReward(entries());
    }

    /** The {@link #icon} stack, else the random pool's icon */
    public ItemStack stack(HolderLookup.Provider registries) {
        // The icon string is parsed as a single item. If it is blank or unresolvable, the first
        // option's icon is used.
        ItemStack stack = icon.isEmpty() ? ItemStack.EMPTY : ItemRef.parse(icon, 1).stack(registries);
        return stack.isEmpty() ? random.icon() : stack;
    }
}
