/*
 * Negates a single nested condition.
 */
package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import net.minecraft.server.level.ServerPlayer;

/** Inverts its single child condition. */
public record NotCondition(Condition condition) implements Condition {
  /**
   * Conditions.CODEC is fetched lazily because it and this codec refer to each other across
   * classes. Building this codec therefore never depends on that field being set yet.
   */
  public static final MapCodec<NotCondition> CODEC = Codec.lazyInitialized(() -> Conditions.CODEC)
      .fieldOf("condition")
      .xmap(NotCondition::new, NotCondition::condition);

  @Override
  public ConditionType<?> type() {
    return Conditions.NOT;
  }

  @Override
  public boolean test(ServerPlayer player) {
    return !this.condition.test(player);
  }
}
