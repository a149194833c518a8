package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;

/** Passes while an effect runs on the player, at least at {@code amplifier} (0 is level I) when given. */
public record EffectCondition(Identifier effect, Optional<Integer> amplifier) implements Condition {
  public static final MapCodec<EffectCondition> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
          Identifier.CODEC.fieldOf("effect").forGetter(EffectCondition::effect),
          Codec.intRange(0, 255).optionalFieldOf("amplifier").forGetter(EffectCondition::amplifier))
      .apply(instance, EffectCondition::new));

  @Override
  public ConditionType<?> type() {
    return Conditions.EFFECT;
  }

  @Override
  public boolean test(ServerPlayer player) {
    return has(player, this.effect, this.amplifier);
  }

  /** Whether the effect runs on the player at the amplifier or above; an unknown effect never does. */
  public static boolean has(ServerPlayer player, Identifier effect, Optional<Integer> amplifier) {
    return BuiltInRegistries.MOB_EFFECT.get(effect).map(holder -> {
      MobEffectInstance running = player.getEffect(holder);
      return running != null && running.getAmplifier() >= amplifier.orElse(0);
    }).orElse(false);
  }
}
