/*
 * Checks the player's equipment. The codec reads an item match inline and an optional slot name,
 * and each Slot constant holds the vanilla equipment slots it covers. test asks the match about
 * the item in each of those slots and passes on the first match.
 */
package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.quest.ItemMatch;

import java.util.List;
import java.util.Locale;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.EquipmentSlot;

/** Passes while a matching item is worn or held in the given equipment slot ({@code any} by default). */
public record EquippedCondition(ItemMatch match, Slot slot) implements Condition {
  public static final MapCodec<EquippedCondition> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
          ItemMatch.MAP.forGetter(EquippedCondition::match),
          Slot.CODEC.optionalFieldOf("slot", Slot.ANY).forGetter(EquippedCondition::slot))
      .apply(instance, EquippedCondition::new));

  /** The equipment slots looked in. */
  public enum Slot implements StringRepresentable {
    /**
     * ANY takes every value of EquipmentSlot, not just the six slots named by the constants below.
     */
    ANY(EquipmentSlot.values()),
    HEAD(EquipmentSlot.HEAD),
    CHEST(EquipmentSlot.CHEST),
    LEGS(EquipmentSlot.LEGS),
    FEET(EquipmentSlot.FEET),
    MAINHAND(EquipmentSlot.MAINHAND),
    OFFHAND(EquipmentSlot.OFFHAND);

    public static final Codec<Slot> CODEC = StringRepresentable.fromEnum(Slot::values);
    /**
     * List.of gives an unmodifiable list, so the enum constants' slot lists cannot be changed
     * after construction.
     */
    private final List<EquipmentSlot> slots;

    Slot(EquipmentSlot... slots) {
      this.slots = List.of(slots);
    }

    @Override
    public String getSerializedName() {
      return this.name().toLowerCase(Locale.ROOT);
    }
  }

  @Override
  public ConditionType<?> type() {
    return Conditions.EQUIPPED;
  }

  @Override
  public boolean test(ServerPlayer player) {
    // anyMatch stops at the first slot whose item matches; for ANY the slots are tried in
    // EquipmentSlot declaration order.
    return this.slot.slots.stream().anyMatch(each -> this.match.matches(player.getItemBySlot(each), player));
  }
}
