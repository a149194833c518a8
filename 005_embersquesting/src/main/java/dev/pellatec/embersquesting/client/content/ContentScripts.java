package dev.pellatec.embersquesting.client.content;

import com.google.gson.JsonElement;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

import dev.pellatec.embersquesting.Constants;
import dev.pellatec.embersquesting.quest.content.ScriptContent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

/**
 * The builders of {@code script} content blocks, by id. Another mod or a client script registers
 * a builder; a block names it and hands it its {@code data}.
 *
 * <pre>{@code ContentScripts.register("mymod:stats", (data, questId, root) -> root.addChild(new Label().setText("…")));}</pre>
 */
public final class ContentScripts {
    /** Fills a script block's element from its data. */
    @FunctionalInterface
    public interface Builder {
        void build(JsonElement data, @Nullable String questId, UIElement root);
    }

    private static final Map<String, Builder> BUILDERS = new ConcurrentHashMap<>();

    private ContentScripts() {
    }

    /** Registers the builder of blocks naming {@code id}, replacing an earlier one. */
    public static void register(String id, Builder builder) {
        BUILDERS.put(id, builder);
    }

    /**
     * Fills {@code root} with the block's builder; false when no builder has the id or the
     * builder failed, so the block shows as missing.
     */
    public static boolean build(ScriptContent content, @Nullable String questId, UIElement root) {
        Builder builder = BUILDERS.get(content.id());
        if (builder == null) return false;
        try {
            builder.build(content.data(), questId, root);
            return true;
        } catch (RuntimeException e) {
            Constants.LOGGER.warn("Script content {} failed: {}", content.id(), e.getMessage());
            root.clearAllChildren();
            return false;
        }
    }
}
