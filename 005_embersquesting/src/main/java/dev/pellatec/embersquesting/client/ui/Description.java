package dev.pellatec.embersquesting.client.ui;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement;
import com.mojang.datafixers.util.Either;
import com.mojang.serialization.JsonOps;

import dev.pellatec.embersquesting.quest.content.Content;
import dev.pellatec.embersquesting.quest.text.Markup;
import dev.pellatec.embersquesting.quest.text.Span;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

/**
 * Authored text as the screens show it: titles and lines in the description markup (§ codes and
 * {@code [label](action:value)} links), paragraphs of a description, and labels sized to their text.
 */
public final class Description {
    /** Shown where text is cut short. */
    private static final String ELLIPSIS = "…";

    private Description() {
    }

    /** A title or name: its § codes applied, link targets dropped (the label stays). */
    public static MutableComponent legacy(String text) {
        MutableComponent out = Component.empty();
        for (Span span : Markup.parse(text, true)) {
            out.append(Component.literal(span.text()).withStyle(span.style()));
        }
        return out;
    }

    /**
     * One authored line: a JSON text component when it is one (read with the world's registries,
     * as chat reads it), else markup, its links underlined.
     */
    public static Component line(String text, RegistryAccess registries) {
        Optional<Component> json = json(text, registries);
        if (json.isPresent()) return json.get();
        MutableComponent out = Component.empty();
        for (Span span : Markup.parse(text, true)) {
            Style style = span.click() == null ? span.style() : span.style().withUnderlined(true);
            out.append(Component.literal(span.text()).withStyle(style));
        }
        return out;
    }

    /** The line as a JSON text component, when it starts like one and reads as one. */
    private static Optional<Component> json(String text, RegistryAccess registries) {
        String trimmed = text.strip();
        if (!trimmed.startsWith("{") && !trimmed.startsWith("[\"") && !trimmed.startsWith("[{")) return Optional.empty();
        try {
            JsonElement json = JsonParser.parseString(trimmed);
            return ComponentSerialization.CODEC.parse(registries.createSerializationContext(JsonOps.INSTANCE), json).result();
        } catch (RuntimeException e) {
            // Text that merely starts like JSON is markup.
            return Optional.empty();
        }
    }

    /**
     * Sets a one-line label, cut with an ellipsis to the width of {@code within} when it does not
     * fit; a cut label carries the whole text as its tooltip. Before layout (no width yet) the
     * text is set whole.
     */
    public static void fit(TextElement label, Component text, UIElement within) {
        label.textStyle(style -> style.textWrap(TextWrap.HIDE));
        float room = within.getContentWidth();
        var font = Minecraft.getInstance().font;
        if (room <= 0 || font.width(text) <= room) {
            label.setText(text);
            label.style(style -> style.tooltips(new Component[0]));
            return;
        }
        int keep = text.getString().length();
        Component cut = text;
        while (keep > 0 && font.width(cut) > room) {
            cut = Component.empty().append(clip(text, --keep));
        }
        label.setText(cut);
        label.style(style -> style.tooltips(text));
    }

    /** Sets a label that takes the width its text needs, on one line. */
    public static void natural(TextElement label, Component text) {
        label.setText(text);
        label.textStyle(style -> style.textWrap(TextWrap.HIDE).adaptiveWidth(true).adaptiveHeight(true));
    }

    /** As {@link #natural(TextElement, Component)}, wrapping instead once the text is wider than {@code within}. */
    public static void natural(TextElement label, Component text, UIElement within) {
        natural(label, text);
        float room = within.getContentWidth();
        if (room > 0 && Minecraft.getInstance().font.width(text) > room) {
            label.textStyle(style -> style.textWrap(TextWrap.WRAP).adaptiveWidth(false));
            label.layout(layout -> layout.maxWidth(room));
        }
    }

    /**
     * Text in a label's tone: uncoloured runs take {@code color}, coloured ones are drawn halfway
     * towards it, so authored colours still show but sit in the label's palette. A label without a
     * colour (-1) leaves the text as it is.
     */
    public static Component tone(Component text, int color) {
        if (color == -1) return text;
        int rgb = color & 0xFFFFFF;
        MutableComponent out = Component.empty();
        text.visit((style, part) -> {
            TextColor own = style.getColor();
            int mixed = own == null ? rgb : mix(own.getValue(), rgb);
            out.append(Component.literal(part).withStyle(style.withColor(mixed)));
            return Optional.empty();
        }, Style.EMPTY);
        return out;
    }

    private static int mix(int a, int b) {
        int r = (((a >> 16) & 0xFF) + ((b >> 16) & 0xFF)) / 2;
        int g = (((a >> 8) & 0xFF) + ((b >> 8) & 0xFF)) / 2;
        int bl = ((a & 0xFF) + (b & 0xFF)) / 2;
        return r << 16 | g << 8 | bl;
    }

    /** The first {@code max} characters of the text, styles kept, with an ellipsis when anything was cut. */
    public static Component clip(Component text, int max) {
        if (text.getString().length() <= max) return text;
        MutableComponent out = Component.empty();
        int[] left = {Math.max(0, max)};
        text.visit((style, part) -> {
            if (left[0] <= 0) return Optional.of(Boolean.TRUE);
            String kept = part.length() <= left[0] ? part : part.substring(0, left[0]);
            left[0] -= kept.length();
            out.append(Component.literal(kept).withStyle(style));
            return Optional.empty();
        }, Style.EMPTY);
        return out.append(Component.literal(ELLIPSIS).withStyle(ChatFormatting.GRAY));
    }

    /**
     * A description as blocks: runs of text lines make paragraphs, split at blank lines, and each
     * content block stands alone.
     */
    public static List<Either<List<Component>, Content>> blocks(List<Either<String, Content>> lines, RegistryAccess registries) {
        List<Either<List<Component>, Content>> blocks = new ArrayList<>();
        List<Component> paragraph = new ArrayList<>();
        for (Either<String, Content> line : lines) {
            Optional<Content> content = line.right();
            if (content.isPresent()) {
                flush(blocks, paragraph);
                blocks.add(Either.right(content.get()));
            } else if (line.left().orElse("").isBlank()) {
                flush(blocks, paragraph);
            } else {
                paragraph.add(line(line.left().orElseThrow(), registries));
            }
        }
        flush(blocks, paragraph);
        return blocks;
    }

    private static void flush(List<Either<List<Component>, Content>> blocks, List<Component> paragraph) {
        if (!paragraph.isEmpty()) {
            blocks.add(Either.left(List.copyOf(paragraph)));
            paragraph.clear();
        }
    }

    /**
     * {@link #blocks} with each paragraph as spans, its lines joined by line breaks and its links
     * kept, for {@link RichText}.
     */
    public static List<Either<List<Span>, Content>> rich(List<Either<String, Content>> lines, RegistryAccess registries) {
        List<Either<List<Span>, Content>> rich = new ArrayList<>();
        List<Span> spans = new ArrayList<>();
        for (Either<String, Content> line : lines) {
            Optional<Content> content = line.right();
            String text = line.left().orElse("");
            if (content.isPresent() || text.isBlank()) {
                if (!spans.isEmpty()) {
                    rich.add(Either.left(List.copyOf(spans)));
                    spans.clear();
                }
                content.ifPresent(block -> rich.add(Either.right(block)));
                continue;
            }
            if (!spans.isEmpty()) spans.add(Span.plain("\n"));
            spans.addAll(json(text, registries).map(Description::spans).orElseGet(() -> Markup.parse(text, true)));
        }
        if (!spans.isEmpty()) rich.add(Either.left(List.copyOf(spans)));
        return rich;
    }

    /** A component's styled runs as spans, with no click actions. */
    public static List<Span> spans(Component text) {
        List<Span> spans = new ArrayList<>();
        text.visit((style, part) -> {
            if (!part.isEmpty()) spans.add(new Span(part, style, null));
            return Optional.empty();
        }, Style.EMPTY);
        return spans;
    }
}
