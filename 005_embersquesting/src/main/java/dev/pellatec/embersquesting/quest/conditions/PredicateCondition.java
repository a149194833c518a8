/*
 * Tests a data-pack loot predicate against a player. Each call looks the predicate up by key in
 * the server's reloadable registries. It then builds a selector loot context with the player as
 * the acting entity and their position as the origin, and returns the predicate's answer. A key
 * that does not resolve gives false instead of an error.
 */
package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/** Passes while a data-pack predicate holds for the player at their position. An unknown predicate fails. */
public record PredicateCondition(ResourceKey<LootItemCondition> predicate) implements Condition {
  /**
   * The codec reads one "predicate" field holding a key in the predicate registry. The key is only
   * resolved when tested, so decoding does not check that the predicate exists.
   */
  public static final MapCodec<PredicateCondition> CODEC = ResourceKey.codec(Registries.PREDICATE)
      .fieldOf("predicate")
      .xmap(PredicateCondition::new, PredicateCondition::predicate);

  @Override
  public ConditionType<?> type() {
    return Conditions.PREDICATE;
  }

  @Override
  public boolean test(ServerPlayer player) {
    ServerLevel level = player.level();
    // Resolving on every call means the test always uses the registry's current contents. An empty
    // lookup falls through to orElse(false).
    return level.getServer().reloadableRegistries().lookup().get(this.predicate).map(holder -> {
      // The SELECTOR parameter set is built from exactly the two parameters supplied here: this
      // entity and origin.
      LootParams params = new LootParams.Builder(level)
          .withParameter(LootContextParams.THIS_ENTITY, player)
          .withParameter(LootContextParams.ORIGIN, player.position())
          .create(LootContextParamSets.SELECTOR);
      return holder.value().test(new LootContext.Builder(params).create(Optional.empty()));
    }).orElse(false);
  }
}
