package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import net.minecraft.server.level.ServerPlayer;

/**
 * Passes under open sky ({@code sky} true, the default) or when sealed off from it
 * ({@code sky} false) — a direct can-see-sky probe at the player's block, ignoring time of
 * day so a cave at noon still reads as underground.
 */
public record SkyCondition(boolean sky) implements Condition {
  /**
   * A bare {"type":"sky"} means sky = true, so the condition passes under open sky.
   */
  public static final MapCodec<SkyCondition> CODEC = Codec.BOOL
      .optionalFieldOf("sky", true)
      .xmap(SkyCondition::new, SkyCondition::sky);

  @Override
  public ConditionType<?> type() {
    return Conditions.SKY;
  }

  @Override
  public boolean test(ServerPlayer player) {
    // The probe result is compared with the flag, so sky = false passes exactly when the block
    // cannot see the sky.
    return player.level().canSeeSky(player.blockPosition()) == this.sky;
  }
}
