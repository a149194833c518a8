/*
 * Maps each State constant to one player flag read at test time. The codec stores a constant by
 * its lowercase name, so IN_WATER is written as "in_water".
 */
package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.Locale;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.StringRepresentable;

/** Passes while the player is in a state of movement or body: sneaking, swimming, gliding, … */
public record StateCondition(State state) implements Condition {
  public static final MapCodec<StateCondition> CODEC = State.CODEC.fieldOf("state")
      .xmap(StateCondition::new, StateCondition::state);

  /** A state the player can be in. */
  public enum State implements StringRepresentable {
    SNEAKING,
    SPRINTING,
    SWIMMING,
    GLIDING,
    FLYING,
    IN_WATER,
    ON_FIRE,
    SLEEPING;

    /**
     * fromEnum decodes by getSerializedName, so renaming a constant changes the string that data
     * files must use.
     */
    public static final Codec<State> CODEC = StringRepresentable.fromEnum(State::values);

    @Override
    public String getSerializedName() {
      return this.name().toLowerCase(Locale.ROOT);
    }
  }

  @Override
  public ConditionType<?> type() {
    return Conditions.STATE;
  }

  @Override
  public boolean test(ServerPlayer player) {
    // The switch covers every State constant and has no default. Adding a constant without a case
    // therefore fails to compile.
    return switch (this.state) {
      case SNEAKING -> player.isShiftKeyDown();
      case SPRINTING -> player.isSprinting();
      case SWIMMING -> player.isSwimming();
      case GLIDING -> player.isFallFlying();
      // FLYING reads the ability-granted flight flag. Elytra flight is a separate state, GLIDING,
      // which reads isFallFlying.
      case FLYING -> player.getAbilities().flying;
      case IN_WATER -> player.isInWater();
      case ON_FIRE -> player.isOnFire();
      case SLEEPING -> player.isSleeping();
    };
  }
}
