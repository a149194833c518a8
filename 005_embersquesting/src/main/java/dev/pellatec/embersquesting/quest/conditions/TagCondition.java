package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import net.minecraft.server.level.ServerPlayer;

/** Passes while the player carries the entity tag (as given by {@code /tag}). */
public record TagCondition(String tag) implements Condition {
  public static final MapCodec<TagCondition> CODEC = Codec.STRING.fieldOf("tag")
      .xmap(TagCondition::new, TagCondition::tag);

  @Override
  public ConditionType<?> type() {
    return Conditions.TAG;
  }

  @Override
  public boolean test(ServerPlayer player) {
    return player.getTags().contains(this.tag);
  }
}
