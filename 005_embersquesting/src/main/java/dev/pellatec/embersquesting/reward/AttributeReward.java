/*
 * Applies a reward as an attribute modifier on the player, keyed by quest and attribute so that
 * each quest holds at most one modifier per attribute. Permanent modifiers are simply added. Timed
 * ones are added as transient and recorded, with their end in game ticks, in a compound kept in
 * the player's persistent data. expire reads that same compound on each call, removes the
 * modifiers whose end has passed and drops their records, so a timed modifier is taken off by it
 * only if give wrote its record.
 */
package dev.pellatec.embersquesting.reward;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.Constants;
import dev.pellatec.embersquesting.platform.PlatformHelper;
import dev.pellatec.embersquesting.quest.tasks.Names;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Changes one of the player's attributes by {@code amount}, applied by {@code operation}: for good,
 * or for {@code seconds} when that is above 0. Given again by the same quest, it replaces itself.
 */
public record AttributeReward(Identifier attribute, double amount, AttributeModifier.Operation operation,
                              int seconds) implements Reward {
    /** Where timed modifiers are remembered in the player's saved data, with the game time they end at. */
    private static final String TIMED = "embersquesting:timed_attributes";

    /**
     * operation defaults to ADD_VALUE; seconds may not be negative and defaults to 0, which means
     * permanent.
     */
    public static final MapCodec<AttributeReward> CODEC = RecordCodecBuilder.mapCodec(instance -> instance
            .group(
                    Identifier.CODEC.fieldOf("attribute").forGetter(AttributeReward::attribute),
                    Codec.DOUBLE.fieldOf("amount").forGetter(AttributeReward::amount),
                    AttributeModifier.Operation.CODEC.optionalFieldOf("operation", AttributeModifier.Operation.ADD_VALUE)
                            .forGetter(AttributeReward::operation),
                    Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("seconds", 0).forGetter(AttributeReward::seconds))
            .apply(instance, AttributeReward::new));

    @Override
    public RewardType<?> type() {
        return Rewards.ATTRIBUTE;
    }

    @Override
    public void give(ServerPlayer player) {
        // Without a quest, the modifier id path uses none in the quest's place.
        give(player, "");
    }

    @Override
    public void give(ServerPlayer player, String quest) {
        // An id not in the registry, or an attribute the player has no instance of, only logs a
        // warning and gives nothing.
        Holder<Attribute> holder = BuiltInRegistries.ATTRIBUTE.get(attribute).orElse(null);
        AttributeInstance instance = holder == null ? null : player.getAttribute(holder);
        if (instance == null) {
            Constants.LOGGER.warn("Unknown or unusable reward attribute: {}", attribute);
            return;
        }
        // One modifier per quest and attribute, so giving the reward again replaces it.
        Identifier id = Identifier.fromNamespaceAndPath(Constants.MOD_ID,
                "reward/" + (quest.isEmpty() ? "none" : quest) + "/" + attribute.getPath());
        // Removing first clears any modifier from an earlier giving, so the new one can take the
        // same id.
        instance.removeModifier(id);
        AttributeModifier modifier = new AttributeModifier(id, amount, operation);
        if (seconds <= 0) {
            instance.addPermanentModifier(modifier);
            return;
        }
        instance.addTransientModifier(modifier);
        CompoundTag entry = new CompoundTag();
        entry.putString("attribute", attribute.toString());
        // Seconds become game ticks at 20 per second, so 30 seconds given at game time 1000 end at
        // 1600. Storing under the modifier id replaces any earlier record for it.
        entry.putLong("until", player.level().getGameTime() + seconds * 20L);
        timed(player).put(id.toString(), entry);
    }

    /**
     * Takes off the player's timed modifiers whose time is up. Run on every player tick; transient
     * modifiers also end when the player leaves.
     */
    public static void expire(ServerPlayer player) {
        CompoundTag timed = timed(player);
        long now = player.level().getGameTime();
        // Iterating a copy of the keys lets entries be removed inside the loop.
        for (String key : List.copyOf(timed.keySet())) {
            CompoundTag entry = timed.getCompoundOrEmpty(key);
            // An entry with no until reads as 0, so it ends at once.
            if (entry.getLongOr("until", 0) > now) {
                continue;
            }
            Identifier attribute = Identifier.tryParse(entry.getStringOr("attribute", ""));
            Identifier id = Identifier.tryParse(key);
            if (attribute != null && id != null) {
                BuiltInRegistries.ATTRIBUTE.get(attribute).map(player::getAttribute)
                        .ifPresent(instance -> instance.removeModifier(id));
            }
            // The record is removed even when its ids no longer parse, so a bad entry is not
            // revisited on every tick.
            timed.remove(key);
        }
    }

    private static CompoundTag timed(ServerPlayer player) {
        CompoundTag data = PlatformHelper.getInstance().persistentData(player);
        // The returned compound is the one held in the data, so callers' changes to it land there.
        // A missing or non-compound entry is replaced by a new empty one.
        if (data.get(TIMED) instanceof CompoundTag timed) {
            return timed;
        }
        CompoundTag timed = new CompoundTag();
        data.put(TIMED, timed);
        return timed;
    }

    @Override
    public Component describe() {
        return Component.translatable("embersquesting.reward.attribute", Names.named("attribute", attribute.toString()),
                amount);
    }

    @Override
    public ItemStack icon() {
        return new ItemStack(Items.GOLDEN_APPLE);
    }
}
