/*
 * Holds an entity display payload: an entity string, an NBT string, a height, a scale, yaw and
 * pitch, and a spin flag, decoded by the map codec that Contents registers under "entity".
 */
package dev.pellatec.embersquesting.quest.content;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public record EntityContent(String entity, String nbt, int height, float scale, float yaw, float pitch,
                            boolean spin) implements Content {
    /**
     * Only "entity" is required, so {"entity": "x"} decodes to nbt "", height 64, scale 0, yaw
     * 200, pitch 0 and spin false. A negative height or scale fails decoding rather than being
     * clamped.
     */
    public static final MapCodec<EntityContent> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.STRING.fieldOf("entity").forGetter(EntityContent::entity),
            Codec.STRING.optionalFieldOf("nbt", "").forGetter(EntityContent::nbt),
            Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("height", 64).forGetter(EntityContent::height),
            Codec.floatRange(0, Float.MAX_VALUE).optionalFieldOf("scale", 0F).forGetter(EntityContent::scale),
            Codec.FLOAT.optionalFieldOf("yaw", 200F).forGetter(EntityContent::yaw),
            Codec.FLOAT.optionalFieldOf("pitch", 0F).forGetter(EntityContent::pitch),
            Codec.BOOL.optionalFieldOf("spin", false).forGetter(EntityContent::spin)
    ).apply(instance, EntityContent::new));

    @Override
    public ContentType<?> type() {
        return Contents.ENTITY;
    }
}
