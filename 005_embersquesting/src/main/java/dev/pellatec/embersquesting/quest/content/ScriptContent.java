package dev.pellatec.embersquesting.quest.content;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.ExtraCodecs;

/**
 * A block that a client script builds: {@code id} names the builder, {@code data} is handed to
 * it as it is written.
 */
public record ScriptContent(String id, int height, JsonElement data) implements Content {
    public static final MapCodec<ScriptContent> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.STRING.fieldOf("id").forGetter(ScriptContent::id),
            Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("height", 0).forGetter(ScriptContent::height),
            ExtraCodecs.JSON.optionalFieldOf("data", new JsonObject()).forGetter(ScriptContent::data)
    ).apply(instance, ScriptContent::new));

    @Override
    public ContentType<?> type() {
        return Contents.SCRIPT;
    }
}
