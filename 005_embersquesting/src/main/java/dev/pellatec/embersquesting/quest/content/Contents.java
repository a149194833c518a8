package dev.pellatec.embersquesting.quest.content;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/** Type-safe registry and codec for {@link Content} payloads. */
public final class Contents {

    /**
     * TYPES must stay declared above the register(...) fields below. Static fields initialize in
     * textual order, so if it moved below them, register would run while TYPES is still null.
     */
    private static final Map<String, ContentType<?>> TYPES = new LinkedHashMap<>();

    private static final Codec<ContentType<?>> TYPE_CODEC = Codec.STRING.comapFlatMap(
            name -> {
                // Names are looked up at decode time, so any type registered before decoding
                // resolves. An unknown name becomes a DataResult error rather than an exception.
                ContentType<?> type = TYPES.get(name);
                return type == null
                        ? DataResult.error(() -> "Unknown content type: " + name)
                        : DataResult.success(type);
            },
            ContentType::name
    );

    /** Maps a content record ↔ {@code {"type": "<name>", ...payload fields}}. */
    public static final MapCodec<Content> MAP_CODEC =
            TYPE_CODEC.dispatchMap("type", Content::type, ContentType::codec);

    /**
     * Payload fields sit beside "type" in the same object, e.g. {"type": "divider", "style":
     * "dots"}.
     */
    public static final Codec<Content> CODEC = MAP_CODEC.codec();

    /** A single content line: a plain string or an inline payload object. */
    public static final Codec<Either<String, Content>> LINE =
            Codec.either(Codec.STRING, CODEC);

    // ── Built-in content kinds ──────────────────────────────────────────────

    public static final ContentType<ImageContent> IMAGE = register("image", ImageContent.CODEC);
    public static final ContentType<ItemContent> ITEM = register("item", ItemContent.CODEC);
    public static final ContentType<EntityContent> ENTITY = register("entity", EntityContent.CODEC);
    public static final ContentType<LabelContent> LABEL = register("label", LabelContent.CODEC);
    public static final ContentType<SceneContent> SCENE = register("scene", SceneContent.CODEC);
    public static final ContentType<UiContent> UI = register("ui", UiContent.CODEC);
    public static final ContentType<ScriptContent> SCRIPT = register("script", ScriptContent.CODEC);
    public static final ContentType<DividerContent> DIVIDER = register("divider", DividerContent.CODEC);
    public static final ContentType<ButtonContent> BUTTON = register("button", ButtonContent.CODEC);
    public static final ContentType<LocateContent> LOCATE = register("locate", LocateContent.CODEC);
    public static final ContentType<RecipeContent> RECIPE = register("recipe", RecipeContent.CODEC);

    private Contents() {
    }

    /** Returns the registered content type for the given name, or {@code null} if unknown. */
    public static @Nullable ContentType<?> type(String name) {
        return TYPES.get(name);
    }

    /** Registers a new content type. Fails if the name is already taken. */
    public static <T extends Content> ContentType<T> register(String name, MapCodec<T> codec) {
        ContentType<T> type = new ContentType<>(name, codec);
        // putIfAbsent keeps the first registration. A second register with the same name throws
        // and leaves the existing type in place.
        if (TYPES.putIfAbsent(name, type) != null) {
            throw new IllegalStateException("Content type already registered: " + name);
        }
        return type;
    }
}
