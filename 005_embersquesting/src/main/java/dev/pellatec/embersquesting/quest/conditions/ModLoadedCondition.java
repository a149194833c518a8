/*
 * Ignores the player and passes while the mod named under mod is installed, asking the platform
 * helper on each test.
 */
package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import dev.pellatec.embersquesting.platform.PlatformHelper;

import net.minecraft.server.level.ServerPlayer;

/** Passes while the named mod is installed. */
public record ModLoadedCondition(String mod) implements Condition {
  public static final MapCodec<ModLoadedCondition> CODEC = Codec.STRING.fieldOf("mod")
      .xmap(ModLoadedCondition::new, ModLoadedCondition::mod);

  @Override
  public ConditionType<?> type() {
    return Conditions.MOD_LOADED;
  }

  @Override
  public boolean test(ServerPlayer player) {
    // The player argument is unused, so every player gets the same answer and it depends only on
    // the installed mods.
    return PlatformHelper.getInstance().isModLoaded(this.mod);
  }
}
