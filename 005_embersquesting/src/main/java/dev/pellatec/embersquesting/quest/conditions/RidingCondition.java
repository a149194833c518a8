/*
 * Checks the player's current vehicle and, when an entity reference (a name or #tag) is given,
 * matches the vehicle's entity type against it through Names.matcher.
 */
package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.MapCodec;

import dev.pellatec.embersquesting.quest.tasks.Names;

import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Passes while the player rides something, of the named kind ({@code #tag} allowed) when given. */
public record RidingCondition(Optional<String> entity) implements Condition {
  /**
   * The "entity" field is optional. When it is absent, the condition holds for any vehicle.
   */
  public static final MapCodec<RidingCondition> CODEC = Names.REF.optionalFieldOf("entity")
      .xmap(RidingCondition::new, RidingCondition::entity);

  @Override
  public ConditionType<?> type() {
    return Conditions.RIDING;
  }

  @Override
  public boolean test(ServerPlayer player) {
    Entity vehicle = player.getVehicle();
    // The null check runs first, so a player on foot fails without building a matcher. An empty
    // entity maps to true, so a player in a boat passes when no entity is named.
    return vehicle != null && this.entity
        .map(ref -> Names.matcher(Registries.ENTITY_TYPE, ref).test(vehicle.getType().builtInRegistryHolder()))
        .orElse(true);
  }
}
