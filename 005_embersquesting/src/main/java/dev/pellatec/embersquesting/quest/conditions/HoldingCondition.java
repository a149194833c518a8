/*
 * Tests the items in the player's hands. The codec reads an item match inline and an optional
 * hand, and test checks the main hand first and then the off hand, skipping any hand the setting
 * leaves out.
 */
package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.quest.ItemMatch;

import java.util.Locale;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.StringRepresentable;

/** Passes while the player holds a matching item in the given hand ({@code any} by default). */
public record HoldingCondition(ItemMatch match, Hand hand) implements Condition {
  public static final MapCodec<HoldingCondition> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
          ItemMatch.MAP.forGetter(HoldingCondition::match),
          Hand.CODEC.optionalFieldOf("hand", Hand.ANY).forGetter(HoldingCondition::hand))
      .apply(instance, HoldingCondition::new));

  /** The hands looked in. */
  public enum Hand implements StringRepresentable {
    ANY,
    MAIN,
    OFF;

    public static final Codec<Hand> CODEC = StringRepresentable.fromEnum(Hand::values);

    @Override
    public String getSerializedName() {
      return this.name().toLowerCase(Locale.ROOT);
    }
  }

  @Override
  public ConditionType<?> type() {
    return Conditions.HOLDING;
  }

  @Override
  public boolean test(ServerPlayer player) {
    // The main hand is checked unless the setting is OFF; with OFF the match is never asked about
    // the main-hand item.
    boolean main = this.hand != Hand.OFF && this.match.matches(player.getMainHandItem(), player);
    // && binds tighter than ||, so the off hand is checked only when the main hand failed and the
    // setting is not MAIN; with ANY, either hand can pass.
    return main || this.hand != Hand.MAIN && this.match.matches(player.getOffhandItem(), player);
  }
}
