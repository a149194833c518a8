package dev.pellatec.embersquesting.quest.content;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.scene.Interp;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.phys.Vec3;

/**
 * A scene's timeline: keyframes at tick {@code t} for the camera, the puppet player and its
 * actions, the visible layer, single blocks appearing and captions, plus how the scene's blocks
 * build up ({@code reveal}, {@code stagger}). Paths between keyframes follow their {@link Interp}.
 */
public record SceneAnimation(List<CameraKey> camera, List<PuppetKey> puppet, List<PuppetAction> action,
                             List<LayerKey> layer, List<BlockKey> block, List<Caption> caption,
                             Optional<Reveal> reveal, Optional<Stagger> stagger) {

    private static final Codec<Integer> TICK = Codec.intRange(0, 72000);

    public static final Codec<SceneAnimation> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            CameraKey.CODEC.listOf().optionalFieldOf("camera", List.of()).forGetter(SceneAnimation::camera),
            PuppetKey.CODEC.listOf().optionalFieldOf("puppet", List.of()).forGetter(SceneAnimation::puppet),
            PuppetAction.CODEC.listOf().optionalFieldOf("action", List.of()).forGetter(SceneAnimation::action),
            LayerKey.CODEC.listOf().optionalFieldOf("layer", List.of()).forGetter(SceneAnimation::layer),
            BlockKey.CODEC.listOf().optionalFieldOf("block", List.of()).forGetter(SceneAnimation::block),
            Caption.CODEC.listOf().optionalFieldOf("caption", List.of()).forGetter(SceneAnimation::caption),
            Reveal.CODEC.optionalFieldOf("reveal").forGetter(SceneAnimation::reveal),
            Stagger.CODEC.optionalFieldOf("stagger").forGetter(SceneAnimation::stagger)
    ).apply(instance, SceneAnimation::new));

    /** A prompt drawn beside the puppet while it acts, showing the input a player would use. */
    public enum Prompt implements StringRepresentable {
        LEFT_CLICK,
        RIGHT_CLICK,
        SNEAK_RIGHT_CLICK,
        DROP;

        public static final Codec<Prompt> CODEC = StringRepresentable.fromEnum(Prompt::values);

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** Where the camera looks at tick {@code t}; unset values keep the scene's own. */
    public record CameraKey(int t, Optional<Float> yaw, Optional<Float> pitch, Optional<Float> zoom,
                            Optional<Vec3> center, Optional<Interp> path) {
        public static final Codec<CameraKey> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                TICK.fieldOf("t").forGetter(CameraKey::t),
                Codec.FLOAT.optionalFieldOf("yaw").forGetter(CameraKey::yaw),
                Codec.FLOAT.optionalFieldOf("pitch").forGetter(CameraKey::pitch),
                Codec.floatRange(0, Float.MAX_VALUE).optionalFieldOf("zoom").forGetter(CameraKey::zoom),
                Vec3.CODEC.optionalFieldOf("center").forGetter(CameraKey::center),
                Interp.CODEC.optionalFieldOf("path").forGetter(CameraKey::path)
        ).apply(instance, CameraKey::new));
    }

    /** Where the puppet stands and looks at tick {@code t}, and what it holds. */
    public record PuppetKey(int t, Vec3 pos, float yaw, float pitch, String item, boolean crouch,
                            Optional<Interp> path) {
        public static final Codec<PuppetKey> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                TICK.fieldOf("t").forGetter(PuppetKey::t),
                Vec3.CODEC.fieldOf("pos").forGetter(PuppetKey::pos),
                Codec.FLOAT.optionalFieldOf("yaw", 0f).forGetter(PuppetKey::yaw),
                Codec.FLOAT.optionalFieldOf("pitch", 0f).forGetter(PuppetKey::pitch),
                Codec.STRING.optionalFieldOf("item", "").forGetter(PuppetKey::item),
                Codec.BOOL.optionalFieldOf("crouch", false).forGetter(PuppetKey::crouch),
                Interp.CODEC.optionalFieldOf("path").forGetter(PuppetKey::path)
        ).apply(instance, PuppetKey::new));
    }

    /** Something the puppet does at tick {@code t}, with the item it uses. */
    public record PuppetAction(int t, Action action, String item, Optional<Prompt> prompt) {
        public static final Codec<PuppetAction> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                TICK.fieldOf("t").forGetter(PuppetAction::t),
                Action.CODEC.fieldOf("action").forGetter(PuppetAction::action),
                Codec.STRING.optionalFieldOf("item", "").forGetter(PuppetAction::item),
                Prompt.CODEC.optionalFieldOf("prompt").forGetter(PuppetAction::prompt)
        ).apply(instance, PuppetAction::new));

        /** What the puppet does. */
        public enum Action implements StringRepresentable {
            SWING,
            USE,
            DROP,
            JUMP;

            public static final Codec<Action> CODEC = StringRepresentable.fromEnum(Action::values);

            @Override
            public String getSerializedName() {
                return name().toLowerCase(Locale.ROOT);
            }
        }
    }

    /** From tick {@code t} the scene shows its layers up to {@code y}. */
    public record LayerKey(int t, int y) {
        public static final Codec<LayerKey> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                TICK.fieldOf("t").forGetter(LayerKey::t),
                Codec.INT.fieldOf("y").forGetter(LayerKey::y)
        ).apply(instance, LayerKey::new));
    }

    /** The block at {@code pos} appears at tick {@code t}. */
    public record BlockKey(int t, BlockPos pos) {
        public static final Codec<BlockKey> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                TICK.fieldOf("t").forGetter(BlockKey::t),
                BlockPos.CODEC.fieldOf("pos").forGetter(BlockKey::pos)
        ).apply(instance, BlockKey::new));
    }

    /** A caption shown from tick {@code t} until {@code until} (0: to the next one), at a point or below the scene. */
    public record Caption(int t, int until, String text, Optional<Vec3> at) {
        public static final Codec<Caption> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                TICK.fieldOf("t").forGetter(Caption::t),
                TICK.optionalFieldOf("until", 0).forGetter(Caption::until),
                Codec.STRING.fieldOf("text").forGetter(Caption::text),
                Vec3.CODEC.optionalFieldOf("at").forGetter(Caption::at)
        ).apply(instance, Caption::new));
    }

    /** Each block falls into place over {@code length} ticks from {@code drop} blocks above. */
    public record Reveal(int length, float drop) {
        public static final Codec<Reveal> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.intRange(1, 1200).optionalFieldOf("length", 10).forGetter(Reveal::length),
                Codec.floatRange(0, 64).optionalFieldOf("drop", 1f).forGetter(Reveal::drop)
        ).apply(instance, Reveal::new));
    }

    /** The blocks appear one layer or one block at a time, from {@code start}, {@code every} ticks apart. */
    public record Stagger(String by, int start, int every) {
        public static final Codec<Stagger> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.validate(by -> by.equals("layer") || by.equals("block")
                        ? DataResult.success(by)
                        : DataResult.error(() -> "Stagger by must be layer or block: " + by))
                        .optionalFieldOf("by", "layer").forGetter(Stagger::by),
                TICK.optionalFieldOf("start", 0).forGetter(Stagger::start),
                Codec.intRange(1, 1200).optionalFieldOf("every", 5).forGetter(Stagger::every)
        ).apply(instance, Stagger::new));
    }
}
