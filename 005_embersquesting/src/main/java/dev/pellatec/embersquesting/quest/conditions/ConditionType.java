package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.MapCodec;

/** A registered kind of condition: its {@code type} name and the codec of its fields. */
public record ConditionType<T extends Condition>(String name, MapCodec<T> codec) {
}
