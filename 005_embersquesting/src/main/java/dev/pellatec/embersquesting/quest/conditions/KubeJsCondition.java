package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.function.BiPredicate;

import net.minecraft.server.level.ServerPlayer;

/**
 * Passes while a KubeJS script says so: the script registers a check under {@code id}. Without
 * KubeJS, or with no check for the id, it fails.
 */
public record KubeJsCondition(String id) implements Condition {
  public static final MapCodec<KubeJsCondition> CODEC = Codec.STRING.fieldOf("id")
      .xmap(KubeJsCondition::new, KubeJsCondition::id);

  /** Asks the scripts about one id for one player; answers no until the KubeJS binding sets it. */
  public static BiPredicate<ServerPlayer, String> scripts = (player, id) -> false;

  @Override
  public ConditionType<?> type() {
    return Conditions.KUBEJS;
  }

  @Override
  public boolean test(ServerPlayer player) {
    return scripts.test(player, this.id);
  }
}
