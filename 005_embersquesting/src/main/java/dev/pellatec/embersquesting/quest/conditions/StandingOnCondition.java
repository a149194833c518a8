package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.MapCodec;

import dev.pellatec.embersquesting.quest.tasks.Names;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Passes while the player is on the ground standing on the named block — checked against the
 * block at {@code getOnPos}.
 */
public record StandingOnCondition(String block) implements Condition {
  public static final MapCodec<StandingOnCondition> CODEC = Names.REF.fieldOf("block")
      .xmap(StandingOnCondition::new, StandingOnCondition::block);

  @Override
  public ConditionType<?> type() {
    return Conditions.STANDING_ON;
  }

  @Override
  public boolean test(ServerPlayer player) {
    // A player who is jumping, falling or flying fails even while directly above the block.
    if (!player.onGround()) {
      return false;
    }
    BlockState on = player.level().getBlockState(player.getOnPos());
    // typeHolder compares the block itself and ignores its state properties. The name is resolved
    // again on every test.
    return Names.matcher(Registries.BLOCK, this.block).test(on.typeHolder());
  }
}
