package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.MapCodec;

import dev.pellatec.embersquesting.quest.tasks.LocationTask;
import dev.pellatec.embersquesting.quest.tasks.Names;

import net.minecraft.server.level.ServerPlayer;

/**
 * Passes while the player stands inside the named structure, reusing
 * {@link LocationTask}'s structure probe so one name means one thing in both places.
 */
public record StructureCondition(String structure) implements Condition {
  /**
   * Uses the same Names.REF reference syntax as the other name fields.
   */
  public static final MapCodec<StructureCondition> CODEC = Names.REF.fieldOf("structure")
      .xmap(StructureCondition::new, StructureCondition::structure);

  @Override
  public ConditionType<?> type() {
    return Conditions.STRUCTURE;
  }

  @Override
  public boolean test(ServerPlayer player) {
    // Uses the block position, so the result depends on the block the player stands in.
    return LocationTask.inStructure(player.level(), player.blockPosition(),
        this.structure);
  }
}
