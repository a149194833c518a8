package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ExtraCodecs;

/**
 * Alternation — passes when AT LEAST ONE child condition passes.
 *
 * <pre>{@code
 * { "type": "any", "conditions": [
 *     {"type": "weather", "weather": "thunder"},
 *     {"type": "sky", "sky": false}
 * ]}
 * }</pre>
 */
public record AnyCondition(List<Condition> conditions) implements Condition {
  /**
   * An empty array fails to parse, so "any" never has zero children, which would make it always
   * fail. The lazy reference breaks the initialization cycle with Conditions.CODEC.
   */
  public static final MapCodec<AnyCondition> CODEC = ExtraCodecs.nonEmptyList(
          Codec.lazyInitialized(() -> Conditions.CODEC).listOf())
      .fieldOf("conditions")
      .xmap(AnyCondition::new, AnyCondition::conditions);

  @Override
  public ConditionType<?> type() {
    return Conditions.ANY;
  }

  @Override
  public boolean test(ServerPlayer player) {
    // Returns on the first passing child and skips the rest.
    for (Condition condition : this.conditions) {
      if (condition.test(player)) {
        return true;
      }
    }
    return false;
  }
}
