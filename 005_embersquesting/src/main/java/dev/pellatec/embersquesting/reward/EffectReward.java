/*
 * Defines a reward that puts a mob effect on the player, looked up by id in the built-in effect
 * registry at the moment it is given. The codec defaults to 30 seconds at amplifier 0 and bounds
 * seconds to 1 to 1,000,000 and amplifier to 0 to 255.
 */
package dev.pellatec.embersquesting.reward;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.Constants;
import dev.pellatec.embersquesting.quest.tasks.Names;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Puts an effect on the player for {@code seconds}, at {@code amplifier} (0 is level I). */
public record EffectReward(Identifier effect, int seconds, int amplifier) implements Reward {
    public static final MapCodec<EffectReward> CODEC = RecordCodecBuilder.mapCodec(instance -> instance
            .group(
                    Identifier.CODEC.fieldOf("effect").forGetter(EffectReward::effect),
                    Codec.intRange(1, 1_000_000).optionalFieldOf("seconds", 30).forGetter(EffectReward::seconds),
                    Codec.intRange(0, 255).optionalFieldOf("amplifier", 0).forGetter(EffectReward::amplifier))
            .apply(instance, EffectReward::new));

    @Override
    public RewardType<?> type() {
        return Rewards.EFFECT;
    }

    @Override
    public void give(ServerPlayer player) {
        // Seconds become ticks at 20 per second, so the default 30 gives 600 ticks. An id missing
        // from the registry gives nothing and only logs a warning.
        BuiltInRegistries.MOB_EFFECT.get(effect).ifPresentOrElse(
                holder -> player.addEffect(new MobEffectInstance(holder, seconds * 20, amplifier)),
                () -> Constants.LOGGER.warn("Unknown reward effect: {}", effect));
    }

    @Override
    public Component describe() {
        // The description shows the effect's name and the duration in seconds, not ticks.
        return Component.translatable("embersquesting.reward.effect", Names.named("effect", effect.toString()), seconds);
    }

    @Override
    public ItemStack icon() {
        return new ItemStack(Items.POTION);
    }
}
