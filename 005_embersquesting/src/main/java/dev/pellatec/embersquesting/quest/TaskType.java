package dev.pellatec.embersquesting.quest;

import com.mojang.serialization.MapCodec;

/**
 * A registered kind of task: the {@code type} name it is written under and the codec of its fields.
 */
public record TaskType<T extends Task>(String name, MapCodec<T> codec) {
}
