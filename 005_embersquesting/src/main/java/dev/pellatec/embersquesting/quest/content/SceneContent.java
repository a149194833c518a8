/*
 * Models a scene payload: string layers with a string-to-string key or a structure string,
 * entities to place, a list of timed steps, and camera and display settings. Each step holds its
 * own placements, removals, spawns, caption, transforms, camera move and puppet actions, each read
 * by a nested codec. Decoding runs FIELDS over sixteen fields and builds the record through
 * createScene with worldPreview false. CODEC then reads world_preview from the same object and
 * swaps it in with withWorldPreview.
 */
package dev.pellatec.embersquesting.quest.content;

import com.mojang.datafixers.util.Either;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.phys.Vec3;

public record SceneContent(List<List<String>> layers, Map<String, String> key,
                           String structure, List<SceneEntity> entities, List<Step> steps, boolean loop,
                           int height, float yaw, float pitch, float zoom, boolean ortho, boolean interactive,
                           Slice slice, boolean tick, boolean materials, Optional<SceneAnimation> timeline,
                           boolean worldPreview) implements Content {

    /**
     * RecordCodecBuilder.group accepts at most sixteen fields, so every component but worldPreview
     * is read here and the seventeenth is handled by CODEC. Every field is optional: an empty
     * object gives no layers or entities, loop true, height 170, yaw -135, pitch 25, zoom 0, slice
     * OFF, and tick, materials and interactive true.
     */
    private static final MapCodec<SceneContent> FIELDS = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.listOf().listOf().optionalFieldOf("layers", List.of()).forGetter(SceneContent::layers),
            Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("key", Map.of()).forGetter(SceneContent::key),
            Codec.STRING.optionalFieldOf("structure", "").forGetter(SceneContent::structure),
            SceneEntity.CODEC.listOf().optionalFieldOf("entities", List.of()).forGetter(SceneContent::entities),
            Step.CODEC.listOf().optionalFieldOf("steps", List.of()).forGetter(SceneContent::steps),
            Codec.BOOL.optionalFieldOf("loop", true).forGetter(SceneContent::loop),
            Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("height", 170).forGetter(SceneContent::height),
            Codec.FLOAT.optionalFieldOf("yaw", -135F).forGetter(SceneContent::yaw),
            Codec.FLOAT.optionalFieldOf("pitch", 25F).forGetter(SceneContent::pitch),
            Codec.floatRange(0, Float.MAX_VALUE).optionalFieldOf("zoom", 0F).forGetter(SceneContent::zoom),
            Codec.BOOL.optionalFieldOf("ortho", false).forGetter(SceneContent::ortho),
            Codec.BOOL.optionalFieldOf("interactive", true).forGetter(SceneContent::interactive),
            Slice.CODEC.optionalFieldOf("slice", Slice.OFF).forGetter(SceneContent::slice),
            Codec.BOOL.optionalFieldOf("tick", true).forGetter(SceneContent::tick),
            Codec.BOOL.optionalFieldOf("materials", true).forGetter(SceneContent::materials),
            SceneAnimation.CODEC.optionalFieldOf("timeline").forGetter(SceneContent::timeline)
    ).apply(i, SceneContent::createScene));
    /**
     * mapPair reads both codecs from the same JSON object, so world_preview sits next to the other
     * fields; encoding splits the record back into itself and its flag.
     */
    public static final MapCodec<SceneContent> CODEC = Codec.mapPair(FIELDS,
                    Codec.BOOL.optionalFieldOf("world_preview", false))
            .xmap(pair -> pair.getFirst().withWorldPreview(pair.getSecond()),
                    scene -> Pair.of(scene, scene.worldPreview()));

    /**
     * Copies every other component unchanged and replaces only worldPreview.
     */
    public SceneContent withWorldPreview(boolean on) {
        return new SceneContent(layers, key, structure, entities, steps, loop, height, yaw, pitch, zoom, ortho,
                interactive, slice, tick, materials, timeline, on);
    }

    @Override
    public ContentType<?> type() {
        return Contents.SCENE;
    }

    public enum Slice implements StringRepresentable {
        OFF,
        UPTO,
        ONLY;

        private static final Codec<Slice> NAMED = StringRepresentable.fromEnum(Slice::values);
        /**
         * Accepts a boolean or a name: true decodes to UPTO, false to OFF and "only" to ONLY.
         * Encoding always writes the name, so true comes back out as "upto".
         */
        public static final Codec<Slice> CODEC = Codec.either(Codec.BOOL, NAMED)
                .xmap(either -> either.map(on -> on ? Slice.UPTO : OFF, slice -> slice), Either::right);

        @Override
        public String getSerializedName() {
            return this.name().toLowerCase(Locale.ROOT);
        }
    }

    public record Place(BlockPos pos, String block) {
        /**
         * Both pos and block are required; BlockPos.CODEC reads a position as an array of three
         * integers.
         */
        public static final Codec<Place> CODEC = RecordCodecBuilder.create(i -> i.group(
                BlockPos.CODEC.fieldOf("pos").forGetter(Place::pos),
                Codec.STRING.fieldOf("block").forGetter(Place::block)
        ).apply(i, Place::new));
    }

    public record SceneEntity(String entity, Vec3 pos, String nbt, float yaw) {
        /**
         * Entity and pos are required; nbt defaults to "" and yaw to 0.
         */
        public static final Codec<SceneEntity> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("entity").forGetter(SceneEntity::entity),
                Vec3.CODEC.fieldOf("pos").forGetter(SceneEntity::pos),
                Codec.STRING.optionalFieldOf("nbt", "").forGetter(SceneEntity::nbt),
                Codec.FLOAT.optionalFieldOf("yaw", 0F).forGetter(SceneEntity::yaw)
        ).apply(i, SceneEntity::new));
    }

    public record Transform(Vec3 at, String from, String to, Identifier particles, Optional<Identifier> sound) {
        /**
         * Default particle id used when a Transform omits "particles", resolved in the minecraft
         * namespace.
         */
        public static final Identifier SPARKLE = Identifier.withDefaultNamespace("happy_villager");
        /**
         * Only at and to are required; from defaults to "" and sound stays empty when absent.
         */
        public static final Codec<Transform> CODEC = RecordCodecBuilder.create(i -> i.group(
                Vec3.CODEC.fieldOf("at").forGetter(Transform::at),
                Codec.STRING.optionalFieldOf("from", "").forGetter(Transform::from),
                Codec.STRING.fieldOf("to").forGetter(Transform::to),
                Identifier.CODEC.optionalFieldOf("particles", SPARKLE).forGetter(Transform::particles),
                Identifier.CODEC.optionalFieldOf("sound").forGetter(Transform::sound)
        ).apply(i, Transform::new));
    }

    public record Camera(float yaw, float pitch, float zoom, Optional<Vec3> center, int ticks) {
        /**
         * Yaw and pitch are required; zoom defaults to 0 and must not be negative, ticks defaults
         * to 20, and center stays empty when omitted.
         */
        public static final Codec<Camera> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.FLOAT.fieldOf("yaw").forGetter(Camera::yaw),
                Codec.FLOAT.fieldOf("pitch").forGetter(Camera::pitch),
                Codec.floatRange(0, Float.MAX_VALUE).optionalFieldOf("zoom", 0F).forGetter(Camera::zoom),
                Vec3.CODEC.optionalFieldOf("center").forGetter(Camera::center),
                Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("ticks", 20).forGetter(Camera::ticks)
        ).apply(i, Camera::new));
    }

    public record Puppet(Action action, String item, Optional<Vec3> to, int ticks,
                         Optional<SceneAnimation.Prompt> prompt) {
        /**
         * Only action is required; item defaults to "", ticks to 0, and to and prompt stay empty
         * when omitted.
         */
        public static final Codec<Puppet> CODEC = RecordCodecBuilder.create(i -> i.group(
                Action.CODEC.fieldOf("action").forGetter(Puppet::action),
                Codec.STRING.optionalFieldOf("item", "").forGetter(Puppet::item),
                Vec3.CODEC.optionalFieldOf("to").forGetter(Puppet::to),
                Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("ticks", 0).forGetter(Puppet::ticks),
                SceneAnimation.Prompt.CODEC.optionalFieldOf("prompt").forGetter(Puppet::prompt)
        ).apply(i, Puppet::new));

        public enum Action implements StringRepresentable {
            APPEAR,
            HOLD,
            SWING,
            DROP,
            MOVE,
            LOOK,
            VANISH;

            /**
             * Matches lowercase names such as "appear" or "vanish".
             */
            public static final Codec<Action> CODEC = StringRepresentable.fromEnum(Action::values);

            @Override
            public String getSerializedName() {
                return this.name().toLowerCase(Locale.ROOT);
            }
        }
    }

    public record Step(int ticks, List<Place> place, List<BlockPos> remove, List<SceneEntity> spawn,
                       String caption, List<Transform> transform,
                       Optional<Camera> camera, List<Puppet> puppet, Optional<Integer> t) {
        /**
         * Every field is optional, so {} decodes to a 20-tick step with no changes. When t is
         * present it must lie in 0 to 72000, or decoding fails.
         */
        public static final Codec<Step> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("ticks", 20).forGetter(Step::ticks),
                Place.CODEC.listOf().optionalFieldOf("place", List.of()).forGetter(Step::place),
                BlockPos.CODEC.listOf().optionalFieldOf("remove", List.of()).forGetter(Step::remove),
                SceneEntity.CODEC.listOf().optionalFieldOf("spawn", List.of()).forGetter(Step::spawn),
                Codec.STRING.optionalFieldOf("caption", "").forGetter(Step::caption),
                Transform.CODEC.listOf().optionalFieldOf("transform", List.of()).forGetter(Step::transform),
                Camera.CODEC.optionalFieldOf("camera").forGetter(Step::camera),
                Puppet.CODEC.listOf().optionalFieldOf("puppet", List.of()).forGetter(Step::puppet),
                Codec.intRange(0, 72000).optionalFieldOf("t").forGetter(Step::t)
        ).apply(i, Step::new));
    }

    /**
     * Unboxes the codec's values into the canonical constructor and fixes worldPreview at false;
     * CODEC then replaces it with the decoded world_preview flag.
     */
    private static SceneContent createScene(List<List<String>> layers, Map<String, String> key,
        String structure, List<SceneEntity> entities, List<Step> steps, Boolean loop,
        Integer height, Float yaw, Float pitch, Float zoom, Boolean ortho, Boolean interactive,
        Slice slice, Boolean tick, Boolean materials, Optional<SceneAnimation> timeline) {
        return new SceneContent(layers, key, structure, entities, steps, loop, height, yaw, pitch,
                zoom, ortho, interactive, slice, tick, materials, timeline, false);
    }
}
