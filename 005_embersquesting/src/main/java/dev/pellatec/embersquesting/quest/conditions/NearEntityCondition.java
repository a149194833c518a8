/*
 * Counts living entities of a matching type around the player and passes once enough are found.
 * Candidates come from a box that extends radius blocks on every side. They are then filtered by
 * squared distance, liveness, type match via Names, and not being the player.
 */
package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.quest.tasks.Names;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.entity.EntityTypeTest;

/**
 * Passes while at least {@code count} living entities matching {@code entity} ({@code #tag}
 * form supported) stand within {@code radius} blocks of the player. Wrap in {@code not} to
 * forbid instead.
 */
public record NearEntityCondition(String entity, int radius, int count)
    implements Condition {
  /**
   * Matches any Entity class, so only the predicate narrows the search.
   */
  private static final EntityTypeTest<Entity, Entity> ANY = EntityTypeTest.forClass(Entity.class);

  public static final MapCodec<NearEntityCondition> CODEC =
      RecordCodecBuilder.mapCodec(instance -> instance.group(
              Names.REF.fieldOf("entity").forGetter(NearEntityCondition::entity),
              Codec.intRange(1, 64).optionalFieldOf("radius", 8)
                  .forGetter(NearEntityCondition::radius),
              Codec.intRange(1, 256).optionalFieldOf("count", 1)
                  .forGetter(NearEntityCondition::count))
          .apply(instance, NearEntityCondition::new));

  @Override
  public ConditionType<?> type() {
    return Conditions.NEAR_ENTITY;
  }

  @Override
  public boolean test(ServerPlayer player) {
    Predicate<Holder<EntityType<?>>> kind =
        Names.matcher(Registries.ENTITY_TYPE, this.entity);
    // Comparing squared distances avoids a square root; a radius of 8 gives 64.
    double reach = (double) this.radius * this.radius;
    List<Entity> found = new ArrayList<>(this.count);
    // The max-results argument stops the scan once count matches are collected, since more would
    // not change the outcome. The box's corners lie beyond the radius, and the distance check
    // trims them.
    player.level().getEntities(ANY, player.getBoundingBox().inflate(this.radius),
        e -> e != player && e.isAlive() && e.distanceToSqr(player) <= reach
            && kind.test(e.getType().builtInRegistryHolder()),
        found, this.count);
    return found.size() >= this.count;
  }
}
