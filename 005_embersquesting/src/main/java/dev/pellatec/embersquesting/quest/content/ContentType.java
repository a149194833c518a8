package dev.pellatec.embersquesting.quest.content;

import com.mojang.serialization.MapCodec;

/** A registered kind of content: its {@code type} name and the codec of its fields. */
public record ContentType<T extends Content>(String name, MapCodec<T> codec) {
}
