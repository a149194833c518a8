/*
 * Checks a player's advancement progress. The codec reads a required advancement id and an
 * optional criterion name, and test passes both to AdvancementTask.done, so this condition and the
 * advancement task judge progress by the same rule.
 */
package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.quest.tasks.AdvancementTask;

import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/** Passes once the player has the advancement, or only its criterion when one is named. */
public record AdvancementCondition(Identifier advancement, Optional<String> criterion) implements Condition {
  public static final MapCodec<AdvancementCondition> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
          Identifier.CODEC.fieldOf("advancement").forGetter(AdvancementCondition::advancement),
          Codec.STRING.optionalFieldOf("criterion").forGetter(AdvancementCondition::criterion))
      .apply(instance, AdvancementCondition::new));

  @Override
  public ConditionType<?> type() {
    return Conditions.ADVANCEMENT;
  }

  @Override
  public boolean test(ServerPlayer player) {
    // The Optional is passed through unchanged, so a change to how tasks judge advancements also
    // changes this condition.
    return AdvancementTask.done(player, this.advancement, this.criterion);
  }
}
