package dev.pellatec.embersquesting.client;

import com.google.gson.JsonElement;
import com.lowdragmc.lowdraglib2.utils.XmlUtils;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.Constants;
import dev.pellatec.embersquesting.client.ui.TemplatePart;

import java.io.IOException;
import java.io.Reader;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.StringRepresentable;

import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Screen styles: how the quest screen lays a chapter out and draws its lines. A style is a
 * {@code quest_styles/<name>.json} file in any resource pack; quests, chapters and books name
 * one in their {@code style}, the nearest naming a known style winning. A style may give the
 * screen its own element tree (an XML template with the parts' containers) and templates for
 * the repeated parts (SNBT element trees, see {@link TemplatePart}).
 */
public final class QuestStyles {
    private static final FileToIdConverter FILES = FileToIdConverter.json("quest_styles");
    /** The style used when nothing names a known one. */
    private static final String DEFAULT = "default";

    private static Map<String, Style> styles = Map.of();

    private QuestStyles() {
    }

    /** How a chapter is shown. */
    public enum Layout implements StringRepresentable {
        /** Quests as nodes on a map, joined by their dependency lines. */
        MAP,
        /** Quests as rows of a list. */
        LIST,
        /** A map drawn as a world: the chapter's biome gives it its sky. */
        WORLD;

        public static final Codec<Layout> CODEC = StringRepresentable.fromEnum(Layout::values);

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** Which ends of a line carry an arrowhead. */
    public enum Arrows implements StringRepresentable {
        BOTH, END, NONE;

        public static final Codec<Arrows> CODEC = StringRepresentable.fromEnum(Arrows::values);

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** A dash pattern in screen pixels: {@code on} drawn, {@code off} left out; no dashes when on is 0. */
    public record Dash(float on, float off) {
        public static final Dash PLAIN = new Dash(4, 3);
        public static final Dash SOLID = new Dash(0, 0);
        public static final Codec<Dash> CODEC = Codec.FLOAT.listOf(2, 2)
                .xmap(list -> new Dash(list.get(0), list.get(1)), dash -> List.of(dash.on, dash.off));
    }

    /**
     * How a dependency line is drawn. Colours are per state of the edge; a null field leaves the
     * map's default. A texture draws the line as a ribbon, scrolling at {@code speed} pixels a
     * second along active edges ({@code backward} against the edge's direction).
     */
    public record LineStyle(@Nullable Integer locked, @Nullable Integer active, @Nullable Integer complete,
                            @Nullable Float width, @Nullable Arrows arrows, @Nullable Identifier texture,
                            float speed, boolean backward, @Nullable Dash dash) {
        public static final LineStyle NONE = new LineStyle(null, null, null, null, null, null, 0, false, null);
        private static final Codec<Integer> COLOR = Codec.STRING.comapFlatMap(LineStyle::color,
                rgb -> String.format(Locale.ROOT, "#%08x", rgb));
        public static final Codec<LineStyle> CODEC = RecordCodecBuilder.create(i -> i.group(
                COLOR.optionalFieldOf("locked").forGetter(s -> Optional.ofNullable(s.locked)),
                COLOR.optionalFieldOf("active").forGetter(s -> Optional.ofNullable(s.active)),
                COLOR.optionalFieldOf("complete").forGetter(s -> Optional.ofNullable(s.complete)),
                Codec.FLOAT.optionalFieldOf("width").forGetter(s -> Optional.ofNullable(s.width)),
                Arrows.CODEC.optionalFieldOf("arrows").forGetter(s -> Optional.ofNullable(s.arrows)),
                Identifier.CODEC.optionalFieldOf("texture").forGetter(s -> Optional.ofNullable(s.texture)),
                Codec.FLOAT.optionalFieldOf("speed", 0f).forGetter(LineStyle::speed),
                Codec.BOOL.optionalFieldOf("backward", false).forGetter(LineStyle::backward),
                Dash.CODEC.optionalFieldOf("dash").forGetter(s -> Optional.ofNullable(s.dash))
        ).apply(i, (locked, active, complete, width, arrows, texture, speed, backward, dash) -> new LineStyle(
                locked.orElse(null), active.orElse(null), complete.orElse(null), width.orElse(null),
                arrows.orElse(null), texture.orElse(null), speed, backward, dash.orElse(null))));

        /** {@code #rrggbb} (opaque) or {@code #aarrggbb}. */
        private static DataResult<Integer> color(String text) {
            String hex = text.startsWith("#") ? text.substring(1) : text;
            if (hex.length() != 6 && hex.length() != 8 || !hex.chars().allMatch(c -> Character.digit(c, 16) >= 0)) {
                return DataResult.error(() -> "Not a colour: " + text);
            }
            int argb = (int) Long.parseLong(hex, 16);
            return DataResult.success(hex.length() == 6 ? 0xFF000000 | argb : argb);
        }

        /** This style with the unset fields taken from {@code base}. */
        LineStyle over(LineStyle base) {
            return new LineStyle(locked != null ? locked : base.locked, active != null ? active : base.active,
                    complete != null ? complete : base.complete, width != null ? width : base.width,
                    arrows != null ? arrows : base.arrows, texture != null ? texture : base.texture,
                    texture != null ? speed : base.speed, texture != null ? backward : base.backward,
                    dash != null ? dash : base.dash);
        }
    }

    /**
     * The screen's own element tree: an XML template (its elements with an id hold the screen's
     * parts, see {@code QuestScreen}) and the part templates. {@code ids} are the element ids
     * the template held when it was loaded.
     */
    public record Screen(Optional<Identifier> template, Set<String> ids, Map<TemplatePart, CompoundTag> parts) {
        public static final Screen NONE = new Screen(Optional.empty(), Set.of(), Map.of());
    }

    /** One style: its layout, its screen, its default line and named lines, and whether lines are dotted. */
    public record Style(Layout layout, Screen screen, LineStyle line, Map<String, LineStyle> lines,
                        boolean dotted) {
        public static final Style DEFAULT = new Style(Layout.MAP, Screen.NONE, LineStyle.NONE, Map.of(), false);
    }

    /** A style file as written. */
    private record File(Layout layout, LineStyle line, Map<String, LineStyle> lines, boolean dotted,
                        Optional<Identifier> template, Map<String, String> parts) {
        static final Codec<File> CODEC = RecordCodecBuilder.create(i -> i.group(
                Layout.CODEC.optionalFieldOf("layout", Layout.MAP).forGetter(File::layout),
                LineStyle.CODEC.optionalFieldOf("line", LineStyle.NONE).forGetter(File::line),
                Codec.unboundedMap(Codec.STRING, LineStyle.CODEC).optionalFieldOf("lines", Map.of()).forGetter(File::lines),
                Codec.BOOL.optionalFieldOf("dotted", false).forGetter(File::dotted),
                Identifier.CODEC.optionalFieldOf("template").forGetter(File::template),
                Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("parts", Map.of()).forGetter(File::parts)
        ).apply(i, File::new));
    }

    /** The known style names: this mod's by bare name, others by full id. */
    public static Collection<String> names() {
        return styles.keySet();
    }

    /** The style of the nearest of quest, chapter and book that names a known one, else the default. */
    public static Style style(String quest, String chapter, String book) {
        for (String name : List.of(quest, chapter, book)) {
            Style style = name.isEmpty() ? null : styles.get(name);
            if (style != null) return style;
        }
        return styles.getOrDefault(DEFAULT, Style.DEFAULT);
    }

    /** The style's line called {@code name} over its default line; its default line for no or an unknown name. */
    public static LineStyle line(Style style, @Nullable String name) {
        LineStyle named = name == null ? null : style.lines().get(name);
        return named == null ? style.line() : named.over(style.line());
    }

    /** Reads every style file; one that cannot be read is left out and logged. */
    public static void reload(ResourceManager manager) {
        Map<String, Style> loaded = new LinkedHashMap<>();
        for (Map.Entry<Identifier, Resource> entry : FILES.listMatchingResources(manager).entrySet()) {
            Identifier id = FILES.fileToId(entry.getKey());
            String name = id.getNamespace().equals("embersquesting") ? id.getPath() : id.toString();
            try (Reader reader = entry.getValue().openAsReader()) {
                JsonElement json = GsonHelper.parse(reader);
                File file = File.CODEC.parse(JsonOps.INSTANCE, json).getOrThrow(IllegalArgumentException::new);
                loaded.put(name, new Style(file.layout(), screen(file), file.line(), file.lines(), file.dotted()));
            } catch (IOException | RuntimeException e) {
                Constants.LOGGER.warn("Could not read quest style {}: {}", entry.getKey(), e.getMessage());
            }
        }
        styles = loaded;
    }

    private static Screen screen(File file) {
        Map<TemplatePart, CompoundTag> parts = new EnumMap<>(TemplatePart.class);
        for (TemplatePart part : TemplatePart.values()) {
            String snbt = file.parts().get(part.key());
            if (snbt == null) continue;
            try {
                parts.put(part, TagParser.parseCompoundFully(snbt));
            } catch (CommandSyntaxException e) {
                throw new IllegalArgumentException("part " + part.key() + ": " + e.getMessage());
            }
        }
        Set<String> ids = file.template().map(QuestStyles::ids).orElse(Set.of());
        return new Screen(file.template(), ids, parts);
    }

    /** The element ids a template holds; none when it cannot be read. */
    public static Set<String> ids(Identifier template) {
        Document document = XmlUtils.loadXml(template);
        if (document == null) return Set.of();
        Set<String> ids = new LinkedHashSet<>();
        NodeList all = document.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            if (all.item(i) instanceof Element element && element.hasAttribute("id")) ids.add(element.getAttribute("id"));
        }
        return ids;
    }
}
