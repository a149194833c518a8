package dev.pellatec.embersquesting.quest;

import com.google.common.hash.Hashing;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * What clicking a text span, button or decoration does: an {@code action} from {@link #ACTIONS}
 * with its {@code value}. A {@code once} action works a single time per player.
 */
public record ClickAction(String action, String value, boolean once) {
    /** Every action there is. */
    public static final List<String> ACTIONS = List.of("open_quest", "open_chapter", "open_book", "track_quest",
            "open_url", "run_command", "suggest_command", "copy");

    public static final Codec<ClickAction> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("action").forGetter(ClickAction::action),
            Codec.STRING.optionalFieldOf("value", "").forGetter(ClickAction::value),
            Codec.BOOL.optionalFieldOf("once", false).forGetter(ClickAction::once)
    ).apply(instance, ClickAction::new));

    public ClickAction(String action, String value) {
        this(action, value, false);
    }

    /**
     * A short id that the client and the server compute alike: the first 16 hex digits of the
     * SHA-256 of this action's JSON. A click names its action by this key.
     */
    public String key() {
        String json = CODEC.encodeStart(JsonOps.INSTANCE, this).getOrThrow().toString();
        return Hashing.sha256().hashString(json, StandardCharsets.UTF_8).toString().substring(0, 16);
    }

    /** The value as a full quest id: a bare name is taken to be in {@code chapter}. */
    public String quest(String chapter) {
        return value.contains("/") || chapter.isEmpty() ? value : chapter + "/" + value;
    }
}
