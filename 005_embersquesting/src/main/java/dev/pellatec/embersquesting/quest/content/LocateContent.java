/*
 * Describes a locate payload: a target kind and an id or tag reference, a search radius, a label
 * and a set of output switches. The codec flattens Target and Outputs into the same JSON object as
 * radius and label, so kind, ref, coords, glow and the rest sit side by side. The compact
 * constructor clamps every radius through the target's Kind, and key() hashes the resulting JSON
 * encoding.
 */
package dev.pellatec.embersquesting.quest.content;

import com.google.common.hash.Hashing;
import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.util.StringRepresentable;

public record LocateContent(Target target, int radius,
                            String label, Outputs outputs) implements Content {
    public static final MapCodec<LocateContent> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Target.CODEC.forGetter(LocateContent::target),
            Codec.INT.optionalFieldOf("radius", 0).forGetter(LocateContent::radius),
            Codec.STRING.optionalFieldOf("label", "").forGetter(LocateContent::label),
            Outputs.CODEC.forGetter(LocateContent::outputs)
    ).apply(i, LocateContent::new));

    /**
     * This runs for decoded and hand-built records alike; with a STRUCTURE target, radius 0
     * becomes 32 and radius 500 becomes 100.
     */
    public LocateContent {
        radius = target.kind().clamp(radius);
    }

    /**
     * The zero radius passed here is replaced by the kind's fallback in the compact constructor.
     */
    public LocateContent(Target target) {
        this(target, 0, "", Outputs.DEFAULT);
    }

    public enum Kind implements StringRepresentable {
        STRUCTURE(32, 100),
        BIOME(1024, 6400),
        POI(256, 256),
        ENTITY(64, 64);

        public static final Codec<Kind> CODEC = StringRepresentable.fromEnum(Kind::values);
        public final int fallback;
        public final int max;

        Kind(int fallback, int max) {
            this.fallback = fallback;
            this.max = max;
        }

        /**
         * Zero or negative selects the fallback, and anything else is capped at max: for BIOME, -5
         * gives 1024, 2000 stays 2000 and 9000 gives 6400.
         */
        public int clamp(int radius) {
            return radius <= 0 ? fallback : Math.min(radius, max);
        }

        @Override
        public String getSerializedName() {
            return this.name().toLowerCase(Locale.ROOT);
        }
    }

    public record Target(Kind kind, String ref) {
        /**
         * Accepts the string only if what follows an optional leading '#' reads as an Identifier,
         * and keeps the original string, prefix included, on success.
         */
        private static final Codec<String> REF = Codec.STRING.validate(s -> Identifier.read(s.startsWith("#") ? s.substring(1) : s).map(ignored -> s));
        public static final MapCodec<Target> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Kind.CODEC.fieldOf("kind").forGetter(Target::kind),
                REF.fieldOf("ref").forGetter(Target::ref)
        ).apply(i, Target::new));

        public boolean tag() {
            return ref.startsWith("#");
        }

        /**
         * Strips the '#' of a tag reference before parsing; refs that came through the codec were
         * already checked by REF.
         */
        public Identifier id() {
            return Identifier.parse(tag() ? ref.substring(1) : ref);
        }
    }

    public record Glow(int radius, int seconds) {
        public static final Glow DEFAULT = new Glow(32, 15);

        /**
         * Caps radius at 128 and seconds at 600 with no lower bound here; the codec's POSITIVE_INT
         * fields reject values below 1 before they reach this constructor.
         */
        public Glow {
            radius = Math.min(radius, 128);
            seconds = Math.min(seconds, 600);
        }
    }

    public record Outputs(boolean coords, boolean compass, boolean waypoint,
                          boolean removeOnComplete, Optional<Glow> glow) {
        public static final Outputs DEFAULT = new Outputs(true, false, false, true, Optional.empty());
        /**
         * Glow is stored as a flag plus two numbers: decoding with glow false drops glow_radius
         * and glow_seconds, and encoding an empty glow writes false with the DEFAULT values 32 and
         * 15. Decoding glow true with glow_radius 500 yields Glow(128, 15).
         */
        public static final MapCodec<Outputs> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.BOOL.optionalFieldOf("coords", true).forGetter(Outputs::coords),
                Codec.BOOL.optionalFieldOf("compass", false).forGetter(Outputs::compass),
                Codec.BOOL.optionalFieldOf("waypoint", false).forGetter(Outputs::waypoint),
                Codec.BOOL.optionalFieldOf("remove_on_complete", true).forGetter(Outputs::removeOnComplete),
                Codec.BOOL.optionalFieldOf("glow", false).forGetter(outputs -> outputs.glow.isPresent()),
                ExtraCodecs.POSITIVE_INT.optionalFieldOf("glow_radius", Glow.DEFAULT.radius())
                        .forGetter(outputs -> outputs.glow.orElse(Glow.DEFAULT).radius()),
                ExtraCodecs.POSITIVE_INT.optionalFieldOf("glow_seconds", Glow.DEFAULT.seconds())
                        .forGetter(outputs -> outputs.glow.orElse(Glow.DEFAULT).seconds())
        ).apply(i, Outputs::createOutputs));

        private static Outputs createOutputs(Boolean coords, Boolean compass, Boolean waypoint,
                                             Boolean removeOnComplete, Boolean glow, Integer glowRadius, Integer glowSeconds) {
            return new Outputs(coords, compass, waypoint, removeOnComplete,
                    glow ? Optional.of(new Glow(glowRadius, glowSeconds)) : Optional.empty());
        }
    }

    /** Short stable id: the first 16 hex chars of the SHA-256 of this content's JSON encoding. */
    public String key() {
        // getOrThrow throws if encoding fails. The JSON carries the already clamped radius and
        // only this record's own fields, not the "type" key that Contents adds.
        String json = CODEC.codec().encodeStart(JsonOps.INSTANCE, this).getOrThrow().toString();
        return Hashing.sha256().hashString(json, StandardCharsets.UTF_8).toString().substring(0, 16);
    }

    @Override
    public ContentType<?> type() {
        return Contents.LOCATE;
    }
}
