package dev.pellatec.embersquesting.quest;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/**
 * How a world-style chapter marks its quests in the world view: nothing, a beacon beam, a block,
 * or particles. {@code block} is a block state for the block marker, {@code particle} a particle
 * id for the particle marker.
 */
public record Marker(Type type, String block, String particle) {
    public static final Marker NONE = new Marker(Type.NONE, "", "");

    /** The object form with every field. */
    public static final Codec<Marker> FULL = RecordCodecBuilder.create(instance -> instance.group(
            Type.CODEC.optionalFieldOf("type", Type.NONE).forGetter(Marker::type),
            Codec.STRING.optionalFieldOf("block", "").forGetter(Marker::block),
            Codec.STRING.optionalFieldOf("particle", "").forGetter(Marker::particle)
    ).apply(instance, Marker::new));

    /** A marker is the bare type name when it has nothing else, the object form otherwise. */
    public static final Codec<Marker> CODEC = Codec.either(Type.CODEC, FULL).xmap(
            either -> either.map(type -> new Marker(type, "", ""), marker -> marker),
            marker -> marker.block.isEmpty() && marker.particle.isEmpty() ? Either.left(marker.type) : Either.right(marker));

    /** The kind of mark. */
    public enum Type implements StringRepresentable {
        NONE,
        BEACON,
        BLOCK,
        PARTICLES;

        public static final Codec<Type> CODEC = StringRepresentable.fromEnum(Type::values);

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
