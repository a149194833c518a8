package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ExtraCodecs;

/**
 * Passes when EVERY child condition passes. Nest it under {@code not} to get "not all of
 * them", and combine with {@code any} to build larger boolean expressions.
 */
public record AllCondition(List<Condition> conditions) implements Condition {
  /**
   * nonEmptyList rejects an empty "conditions" array at parse time. The lazy reference breaks a
   * class-initialization cycle, because Conditions.CODEC in turn needs this codec.
   */
  public static final MapCodec<AllCondition> CODEC = ExtraCodecs.nonEmptyList(
          Codec.lazyInitialized(() -> Conditions.CODEC).listOf())
      .fieldOf("conditions")
      .xmap(AllCondition::new, AllCondition::conditions);

  @Override
  public ConditionType<?> type() {
    return Conditions.ALL;
  }

  @Override
  public boolean test(ServerPlayer player) {
    // Stops at the first failing child, so the children after it are not evaluated.
    for (Condition condition : this.conditions) {
      if (!condition.test(player)) {
        return false;
      }
    }
    return true;
  }
}
