package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.platform.PlatformHelper;
import dev.pellatec.embersquesting.quest.ItemMatch;

import net.minecraft.server.level.ServerPlayer;

import top.theillusivec4.curios.api.CuriosApi;

/**
 * Passes while a matching item sits in one of the player's Curios slots, of the named slot type
 * when {@code slot} is given. Fails whenever Curios is not installed.
 */
public record CuriosCondition(ItemMatch match, String slot) implements Condition {
  public static final MapCodec<CuriosCondition> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
          ItemMatch.MAP.forGetter(CuriosCondition::match),
          Codec.STRING.optionalFieldOf("slot", "").forGetter(CuriosCondition::slot))
      .apply(instance, CuriosCondition::new));

  @Override
  public ConditionType<?> type() {
    return Conditions.CURIOS;
  }

  @Override
  public boolean test(ServerPlayer player) {
    // Curios' classes are only touched once the mod is known to be there.
    if (!PlatformHelper.getInstance().isModLoaded("curios")) {
      return false;
    }
    return CuriosApi.getCuriosInventory(player)
        .map(inventory -> inventory.findCurios(stack -> this.match.matches(stack, player)).stream()
            .anyMatch(found -> this.slot.isEmpty() || found.slotContext().identifier().equals(this.slot)))
        .orElse(false);
  }
}
