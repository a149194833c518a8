package dev.pellatec.embersquesting.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.lowdragmc.lowdraglib2.gui.holder.IModularUIHolder;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.style.Stylesheet;
import com.lowdragmc.lowdraglib2.gui.ui.style.StylesheetManager;

import dev.pellatec.embersquesting.Constants;
import dev.pellatec.embersquesting.client.tools.ScreenFiles;
import dev.pellatec.embersquesting.client.tools.ScreenTools;
import dev.pellatec.embersquesting.client.ui.QuestHud;
import dev.pellatec.embersquesting.client.ui.QuestScreen;
import dev.pellatec.embersquesting.client.ui.QuestWindow;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.GsonHelper;

import org.jetbrains.annotations.Nullable;

/**
 * Client side view of the live quest themes. A theme is a {@code lss/themes/*.json} file in any
 * resource pack - palette values, the base whose recipe it uses, and a sidebar style. Its base is
 * a template from {@code theme_templates} in this mod or a theme file to inherit: bases form a
 * chain (theme - theme - template), each layer's palette overriding the layer below and the
 * nearest sidebar along the chain winning. Each theme gets its own presentation sheet, composed
 * of the template's recipe, the sidebar style, then extra .lss sheets left to right, and styled
 * coloring changes live as the sheet is rewritten. The name shown in menus is the theme file's
 * "name", or a translation when left blank.
 */
public final class ThemePalettes {
    private static final FileToIdConverter FILES = FileToIdConverter.json("lss/themes");
    private static final FileToIdConverter SIDEBARS = new FileToIdConverter("sidebar_styles", ".lss");
    /**
     * The sidebar style used when neither the player's nor the theme's pick exists.
     */
    public static final Identifier DEFAULT_SIDEBAR =
            Identifier.fromNamespaceAndPath("embersquesting", "advancement");
    /**
     * Group 1 is the name, group 2 the optional alpha after "@". A token never spans a line or
     * contains ")".
     */
    private static final Pattern TOKEN = Pattern.compile("\\$\\(([^)@\\n]*)(?:@([^)\\n]*))?\\)");
    /**
     * A palette colour: "#" and six hex digits, optionally preceded by a two-digit alpha. The
     * group holds the six rgb digits.
     */
    public static final Pattern COLOR = Pattern.compile("#(?:[0-9a-fA-F]{2})?([0-9a-fA-F]{6})");
    private static final Pattern ALPHA = Pattern.compile("[0-9a-fA-F]{2}");
    /**
     * A plain number value, written to the theme file as a json number.
     */
    public static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Magenta drawn when a token has no value anywhere up the base chain.
     */
    private static final String MISSING = "#ff00ff";
    /**
     * The most theme layers one base chain may hold.
     */
    private static final int DEPTH = 8;

    /**
     * The themes merged from every pack, by id, in load order.
     */
    private static Map<Identifier, Palette> themes = Map.of();
    /**
     * The pack each theme file came from, by id.
     */
    private static Map<Identifier, String> sources = Map.of();
    /**
     * Sidebar style files by id, every "sidebar_styles" sheet in any pack, built-in ones first.
     */
    private static Map<Identifier, Identifier> sidebars = Map.of();
    /**
     * Template names from this mod's "theme_templates" resources, sorted - usable as a theme base.
     */
    private static List<String> templates = List.of();
    /** Presentation sheet per theme file, rewritten in place as values change. */
    private static final Map<Identifier, Stylesheet> sheets = new HashMap<>();
    /** Keys of the warnings already logged since the last reload. */
    private static final Set<String> warned = new HashSet<>();

    public record Palette(Identifier id, String name, String base, Map<String, String> palette, List<Identifier> sheets,
            String sidebar, @Nullable Path file, @Nullable String schema) {
        @Nullable
        public Path file() {
            return file;
        }

        @Nullable
        public String schema() {
            return schema;
        }
    }

    /**
     * Only static members; no instances.
     */
    private ThemePalettes() {
    }

    /**
     * Replaces each {@code $(name)} or {@code $(name@alpha)} token with its palette value; an
     * alpha is put in front of a colour's rgb. Tokens without a usable value are reported to
     * {@code missing} and drawn magenta.
     */
    public static String render(String sheet, Map<String, String> palette, Consumer<String> missing) {
        Matcher token = TOKEN.matcher(sheet);
        StringBuilder out = new StringBuilder();
        while (token.find()) {
            String name = token.group(1);
            String alpha = token.group(2);
            String value = palette.get(name);
            if (value != null && alpha != null) {
                // An alpha on the token applies it to the colour: "#aarrggbb". Only a palette
                // colour with a two-digit alpha takes one; anything else counts as missing.
                Matcher hex = COLOR.matcher(value);
                // The token's alpha replaces any alpha the colour already has. For example,
                // "#80112233" with "@ff" gives "#ff112233". An alpha that is not exactly two hex
                // digits makes the token count as missing.
                value = hex.matches() && ALPHA.matcher(alpha).matches()
                        ? ("#" + alpha + hex.group(1)).toLowerCase(Locale.ROOT)
                        : null;
            }
            if (value == null) {
                missing.accept(name);
                value = MISSING;
            }
            // quoteReplacement keeps a "$" or "\" in a value from being read as a group reference.
            token.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        token.appendTail(out);
        return out.toString();
    }

    /**
     * The token names a template uses, in first-appearance order.
     */
    static List<String> scan(String sheet) {
        // Repeated tokens are kept once, at their first position.
        Set<String> names = new LinkedHashSet<>();
        Matcher token = TOKEN.matcher(sheet);
        while (token.find()) {
            names.add(token.group(1));
        }
        return List.copyOf(names);
    }

    static Palette parse(Identifier id, JsonObject json, @Nullable Path file) {
        Map<String, String> palette = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry
                : GsonHelper.getAsJsonObject(json, "palette", new JsonObject()).entrySet()) {
            // Values are read as strings, so numbers come back in their textual form.
            palette.put(entry.getKey(), entry.getValue().getAsString());
        }
        List<Identifier> sheets = new ArrayList<>();
        JsonArray extra = GsonHelper.getAsJsonArray(json, "sheets", new JsonArray());
        for (JsonElement sheet : extra) {
            sheets.add(Identifier.parse(sheet.getAsString()));
        }
        // Defaults: no name, base "modern", no sidebar, no schema.
        return new Palette(id, GsonHelper.getAsString(json, "name", ""),
                GsonHelper.getAsString(json, "base", "modern"),
                Collections.unmodifiableMap(palette), List.copyOf(sheets),
                GsonHelper.getAsString(json, "sidebar", ""), file,
                GsonHelper.getAsString(json, "$schema", null));
    }

    /**
     * Serialises a theme as its file's json text.
     */
    public static String json(Palette theme) {
        JsonObject json = new JsonObject();
        if (theme.schema() != null) {
            json.addProperty("$schema", theme.schema());
        }
        // An empty name is left out and parses back as "".
        if (!theme.name().isEmpty()) {
            json.addProperty("name", theme.name());
        }
        json.addProperty("base", theme.base());
        JsonObject palette = new JsonObject();
        // Plain number values are written as json numbers, everything else as strings.
        theme.palette().forEach((key, value) -> palette.add(key, NUMBER.matcher(value).matches()
                ? new JsonPrimitive(new BigDecimal(value))
                : new JsonPrimitive(value)));
        json.add("palette", palette);
        if (!theme.sidebar().isEmpty()) {
            json.addProperty("sidebar", theme.sidebar());
        }
        if (!theme.sheets().isEmpty()) {
            JsonArray extra = new JsonArray();
            theme.sheets().forEach(sheet -> extra.add(sheet.toString()));
            json.add("sheets", extra);
        }
        // The trailing newline ends the file with a line break.
        return GSON.toJson(json) + "\n";
    }

    /**
     * What a theme means once its base chain is folded: the template it reaches, the merged
     * palette, the chain of theme ids from the theme down, and the nearest sidebar.
     */
    record Resolved(String template, Map<String, String> palette, List<Identifier> chain, String sidebar) {
    }

    /**
     * Folds a theme over its base chain: a theme base pulls its own below, a colon-less base that
     * is not a loaded theme is the template, anything else is an error; palette values from the
     * bottom up, the nearest layer's sidebar. Null once the chain is broken, with the reason sent
     * to {@code problem}.
     */
    @Nullable
    static Resolved resolve(Identifier id, Map<Identifier, Palette> themes, Consumer<String> problem) {
        List<Palette> chain = new ArrayList<>();
        Palette at = themes.get(id);
        while (true) {
            if (at == null) {
                problem.accept("it is not loaded");
                return null;
            }
            Palette layer = at;
            // The loop check runs before the depth check, so a loop is reported as a loop even in
            // a long chain.
            if (chain.stream().anyMatch(existing -> existing.id().equals(layer.id()))) {
                problem.accept("its base chain loops back to " + layer.id());
                return null;
            }
            // Checked before the add, so a chain holds at most DEPTH (8) layers; a ninth layer
            // fails.
            if (chain.size() == DEPTH) {
                problem.accept("its base chain is deeper than " + DEPTH);
                return null;
            }
            chain.add(at);
            String base = at.base();
            // A colon-less base names a theme of this mod if one is loaded, else a template;
            // a "ns:path" base is a theme id, never a template.
            Identifier resource = base.indexOf(':') < 0
                    ? Identifier.tryBuild("embersquesting", base)
                    : Identifier.tryParse(base);
            // A bare base that names this very theme counts as a template, not a loop. For
            // example, theme embersquesting:modern with base "modern" reaches the "modern"
            // template. A bare base that is not a valid path also falls through as a template
            // name.
            if (base.indexOf(':') < 0
                    && (resource == null || resource.equals(at.id()) || !themes.containsKey(resource))) {
                String template = base;
                Map<String, String> palette = new LinkedHashMap<>();
                // Goes bottom layer first, so each nearer layer's putAll wins. For example, if A
                // has base B, A sets accent "#111111" and B sets accent "#222222", the merged
                // accent is "#111111".
                for (Palette layered : chain.reversed()) {
                    palette.putAll(layered.palette());
                }
                // The first non-empty sidebar walking down from the theme itself, so the nearest
                // layer wins.
                String sidebar = chain.stream().map(Palette::sidebar)
                        .filter(style -> !style.isEmpty()).findFirst().orElse("");
                return new Resolved(template, palette, chain.stream().map(Palette::id).toList(), sidebar);
            }
            // A "ns:path" base, or a bare base that does not name a valid theme, must be a loaded
            // theme; a template can only be reached through a bare name.
            if (resource == null || !themes.containsKey(resource)) {
                problem.accept("its base " + base + " is not a loaded theme");
                return null;
            }
            at = themes.get(resource);
        }
    }

    /**
     * Rebuilds all themes and registers their presentation sheets - run on reload. A theme whose
     * template is missing, or one derived from a broken theme, is left out and warned once about.
     */
    public static void reload(ResourceManager manager) {
        List<Path> packs = ScreenTools.packs();
        Map<Identifier, Palette> loaded = new LinkedHashMap<>();
        Map<Identifier, String> sourced = new HashMap<>();
        for (Map.Entry<Identifier, Resource> entry : FILES.listMatchingResources(manager).entrySet()) {
            Identifier id = FILES.fileToId(entry.getKey());
            try (Reader reader = entry.getValue().openAsReader()) {
                loaded.put(id, parse(id, GsonHelper.parse(reader), ScreenFiles.find(packs, entry.getKey())));
                sourced.put(id, entry.getValue().sourcePackId());
            } catch (IOException | RuntimeException e) {
                Constants.LOGGER.warn("Could not read quest theme {}: {}", entry.getKey(), e.getMessage());
            }
        }
        themes = loaded;
        sources = sourced;
        sidebars = scanSidebars(manager);
        templates = manager.listResources("theme_templates", file -> file.getPath().endsWith(".lss")).keySet().stream()
                .filter(file -> file.getNamespace().equals("embersquesting"))
                .map(file -> file.getPath().substring("theme_templates/".length(),
                        file.getPath().length() - ".lss".length()))
                .sorted()
                .toList();
        // Cleared before any render, so this reload reads fresh sheet texts.
        texts.clear();
        // Cleared so that each problem is warned about once again after a reload.
        warned.clear();
        // Themes that are no longer loaded lose their presentation sheets.
        for (Identifier id : List.copyOf(sheets.keySet())) {
            if (!loaded.containsKey(id)) {
                drop(id);
            }
        }
        // Every loaded theme is rendered first and the open screens are restyled once at the end.
        loaded.keySet().forEach(id -> render(manager, id));
        restyle();
    }

    /**
     * Scans every "sidebar_styles" sheet, this mod's own before foreign ones, each group sorted
     * by id.
     */
    static Map<Identifier, Identifier> scanSidebars(ResourceManager manager) {
        Map<Identifier, Identifier> found = new LinkedHashMap<>();
        SIDEBARS.listMatchingResources(manager).keySet().stream()
                .map(file -> Map.entry(SIDEBARS.fileToId(file), file))
                .sorted(Comparator.comparing(
                        (Map.Entry<Identifier, Identifier> entry) -> !entry.getKey().getNamespace().equals("embersquesting"))
                        .thenComparing(entry -> entry.getKey().toString()))
                .forEach(entry -> found.put(entry.getKey(), entry.getValue()));
        return found;
    }

    /**
     * The style actually drawn: the player's setting, then the theme's pick, then the
     * advancement default - the first one that exists. Each non-empty candidate missing from the
     * given set is reported, so the caller can warn.
     */
    static Identifier pickSidebar(String player, String theme, Set<Identifier> styles, Consumer<String> missing) {
        // The player's setting is tried before the theme's pick. A candidate that is invalid or
        // not in styles is reported before the next one is tried.
        for (String candidate : List.of(player, theme)) {
            if (candidate.isEmpty()) {
                continue;
            }
            Identifier id = key(candidate);
            if (id != null && styles.contains(id)) {
                return id;
            }
            missing.accept(candidate);
        }
        return DEFAULT_SIDEBAR;
    }

    /**
     * Re-renders every theme's presentation sheet and pushes it live.
     */
    public static void rerender() {
        ResourceManager manager = Minecraft.getInstance().getResourceManager();
        themes.keySet().forEach(id -> render(manager, id));
        restyle();
        QuestHud.reload();
    }

    /**
     * The sidebar style ids, built-in sheets first.
     */
    public static List<String> sidebarIds() {
        return sidebars.keySet().stream().map(Identifier::toString).toList();
    }

    /**
     * A sidebar style's name - its translation, falling back to the raw id.
     */
    public static Component sidebarName(String id) {
        Identifier key = key(id);
        return key == null ? Component.literal(id)
                : Component.translatableWithFallback(key.getNamespace() + ".sidebar." + key.getPath(), id);
    }

    /**
     * Whether a theme draws a sidebar - it is loaded and its chain resolves to a sidebar style.
     */
    public static boolean hasSidebar(String theme) {
        Identifier id = key(theme);
        // The problem consumer is empty, so this query never logs.
        Resolved resolved = id == null || !themes.containsKey(id) ? null : resolve(id, themes, problem -> {});
        return resolved != null && !resolved.sidebar().isEmpty();
    }

    /**
     * Makes a theme known and renders the presentation sheets it affects, without a resource
     * reload.
     */
    public static void apply(Palette theme) {
        // Copy-on-write: a new map is assigned so that current() sees a different instance and
        // rebuilds its palette.
        Map<Identifier, Palette> next = new LinkedHashMap<>(themes);
        next.put(theme.id(), theme);
        themes = next;
        // A chain without the changed theme renders the same, so only chains containing it and
        // broken ones are rendered again.
        ResourceManager manager = Minecraft.getInstance().getResourceManager();
        for (Identifier id : next.keySet()) {
            Resolved resolved = resolve(id, next, problem -> {});
            // A chain that failed before may resolve now that this theme exists or changed, so
            // broken chains are rendered again too.
            if (resolved == null || resolved.chain().contains(theme.id())) {
                render(manager, id);
            }
        }
        restyle();
        QuestHud.reload();
    }

    /**
     * Schedules a full style reload for the open screen's ui, and for a popped-out quest screen
     * when it has a ui of its own - a freshly rendered presentation sheet does not reach open
     * screens on its own.
     */
    private static void restyle() {
        var minecraft = Minecraft.getInstance();
        ModularUI ui = ui(minecraft.screen);
        if (ui != null) {
            ui.getStyleEngine().scheduleFullReload();
        }
        QuestScreen popped = QuestWindow.screen();
        // Reference comparison, so a popped-out screen that is itself the open screen is not
        // reloaded twice.
        if (popped != null && popped.modularUI != ui) {
            popped.modularUI.getStyleEngine().scheduleFullReload();
        }
    }

    /**
     * The lowdraglib ui a screen is drawing, if any: the screen itself, its container menu, or
     * one of its direct children.
     */
    @Nullable
    private static ModularUI ui(@Nullable Screen screen) {
        if (screen == null) {
            return null;
        }
        // Checked in order: the screen, then its container menu, then the first child holding a
        // ui.
        if (screen instanceof IModularUIHolder holder && holder.hasModularUI()) {
            return holder.getModularUI();
        }
        if (screen instanceof AbstractContainerScreen<?> container
                && container.getMenu() instanceof IModularUIHolder menuHolder
                && menuHolder.hasModularUI()) {
            return menuHolder.getModularUI();
        }
        for (GuiEventListener child : screen.children()) {
            if (child instanceof IModularUIHolder holder && holder.hasModularUI()) {
                return holder.getModularUI();
            }
        }
        return null;
    }

    /**
     * Composes a theme's presentation sheet - template recipe, sidebar style, extra sheets, in
     * that order, later layers overriding earlier ones - and registers it. A theme that does not
     * resolve or whose template is missing loses its sheet.
     */
    private static void render(ResourceManager manager, Identifier id) {
        Resolved resolved = resolve(id, themes, problem -> warn(id + " skipped", "Quest theme {} is skipped, {}", id, problem));
        // Null when the template name does not form a valid path, which is then treated as a
        // missing template.
        Identifier file = resolved == null ? null
                : Identifier.tryBuild("embersquesting", "theme_templates/" + resolved.template() + ".lss");
        // Template text comes from the per-reload cache.
        String template = file == null ? null : text(manager, file);
        if (resolved == null || template == null) {
            if (resolved != null) {
                warn(id + " template", "Quest theme {} is skipped, template {} not found", id, resolved.template());
            }
            drop(id);
            return;
        }
        Set<String> missing = new LinkedHashSet<>();
        // Extra sheets come only from the theme being rendered, not from its bases. themes.get(id)
        // is non-null here because resolve succeeded.
        List<String> layered = layers(template, resolved, ClientSettings.get().sidebar(), sidebars,
                themes.get(id).sheets(), sheetFile -> text(manager, sheetFile), missing::add,
                problem -> warn(problem, "{}", problem));
        if (!missing.isEmpty()) {
            warn(id + " tokens", "Quest theme {} has no value for {}, using " + MISSING, id, String.join(", ", missing));
        }
        // Later layers override earlier ones.
        Stylesheet sheet = Stylesheet.parse(layered.getFirst());
        layered.subList(1, layered.size()).forEach(layer -> sheet.merge(Stylesheet.parse(layer)));
        // Each theme keeps one sheet instance; later renders refill it in place.
        Identifier location = location(id);
        Stylesheet live = sheets.get(id);
        if (live == null) {
            sheet.setName(location.getPath());
            sheets.put(id, sheet);
            live = sheet;
        } else {
            live.clear();
            live.merge(sheet);
        }
        StylesheetManager.INSTANCE.registerBuiltinStylesheet(location, live);
    }

    /**
     * The sheet layers of one render, bottom up - the rendered template, at most one rendered
     * sidebar style, then the shared sheets. A style or shared sheet that cannot be read is
     * reported through {@code problem} and skipped.
     */
    static List<String> layers(String template, Resolved resolved, String playerSidebar, Map<Identifier, Identifier> styles,
            List<Identifier> shared, Function<Identifier, String> text,
            Consumer<String> missing, Consumer<String> problem) {
        List<String> out = new ArrayList<>();
        out.add(render(template, resolved.palette(), missing));
        if (!resolved.sidebar().isEmpty()) {
            Identifier style = pickSidebar(playerSidebar, resolved.sidebar(), styles.keySet(),
                    picked -> problem.accept("Sidebar style " + picked + " not found, falling back"));
            // pickSidebar may return DEFAULT_SIDEBAR even when no such style is loaded, so its
            // presence is checked again.
            String sidebar = styles.containsKey(style) ? text.apply(styles.get(style)) : null;
            if (sidebar == null) {
                problem.accept("Sidebar style " + style + " not found, skipped");
            } else {
                out.add(render(sidebar, resolved.palette(), missing));
            }
        }
        for (Identifier sheet : shared) {
            String layer = text.apply(sheet);
            if (layer == null) {
                // The first chain entry is the theme being rendered.
                problem.accept("Quest theme " + resolved.chain().getFirst() + " sheet " + sheet + " not found, skipped");
                continue;
            }
            // Shared sheets join as they are, without token rendering.
            out.add(layer);
        }
        return out;
    }

    /**
     * Unregisters a theme's presentation sheet, whatever the reason it is gone.
     */
    private static void drop(Identifier id) {
        // Unregisters only when a sheet was held, so dropping an unknown id does nothing.
        if (sheets.remove(id) != null) {
            StylesheetManager.INSTANCE.unregisterBuiltinStylesheet(location(id));
        }
    }

    /**
     * Where a theme's presentation sheet lives.
     */
    private static Identifier location(Identifier id) {
        // For example, embersquesting:dark is registered at embersquesting:lss/themes/dark.lss.
        return id.withPath(path -> "lss/themes/" + path + ".lss");
    }

    /**
     * Reads a sheet's text, cached until the next reload; null when missing or unreadable.
     */
    @Nullable
    private static String text(ResourceManager manager, Identifier path) {
        // A null result stores no mapping in a HashMap. So missing or unreadable files are looked
        // up again on every call; only texts that were read are cached.
        return texts.computeIfAbsent(path, file -> manager.getResource(file).map(resource -> {
            try (BufferedReader reader = resource.openAsReader()) {
                // Lines are joined with "\n", so any line endings read the same, with no final
                // newline.
                return reader.lines().collect(Collectors.joining("\n"));
            } catch (IOException e) {
                Constants.LOGGER.warn("Could not read quest theme file {}: {}", file, e.getMessage());
                return null;
            }
        }).orElse(null));
    }

    /** Sheet texts by resource path, cleared on every reload. */
    private static final Map<Identifier, String> texts = new HashMap<>();

    /**
     * Logs a warning once per key until the next reload.
     */
    private static void warn(String key, String message, Object... args) {
        // add returns false for a key already seen since the last reload.
        if (warned.add(key)) {
            Constants.LOGGER.warn(message, args);
        }
    }

    @Nullable
    private static Identifier key(String theme) {
        // A bare name goes into this mod's namespace: "dark" becomes embersquesting:dark. A
        // "ns:path" form is parsed as written. The result is null when the id is invalid.
        return theme.indexOf(':') < 0 ? Identifier.tryBuild("embersquesting", theme) : Identifier.tryParse(theme);
    }

    /**
     * A theme's saved id: the bare name for this mod's own, the full one for foreign themes.
     */
    public static String id(Identifier theme) {
        // The inverse of key. embersquesting:dark saves as "dark"; pack:dark stays "pack:dark".
        return theme.getNamespace().equals("embersquesting") ? theme.getPath() : theme.toString();
    }

    /**
     * All rendered theme ids: built-ins first sorted by name, then foreign themes sorted.
     */
    public static List<String> ids() {
        List<String> builtIn = new ArrayList<>();
        List<String> foreign = new ArrayList<>();
        // Only themes that currently have a sheet are listed, so loaded themes that failed to
        // render are excluded.
        for (Identifier id : sheets.keySet()) {
            (id.getNamespace().equals("embersquesting") ? builtIn : foreign).add(id(id));
        }
        Collections.sort(builtIn);
        Collections.sort(foreign);
        builtIn.addAll(foreign);
        return builtIn;
    }

    /**
     * All base ids - every template, plus every theme itself: templates first, then themes, so a
     * layered look can be made by basing on a theme.
     */
    public static List<String> bases() {
        // Ordered set: a theme named like a template keeps the template's place.
        Set<String> merged = new LinkedHashSet<>(templates);
        merged.addAll(ids());
        return List.copyOf(merged);
    }

    /**
     * A theme's shown name - its own "name" field, else a translation, else its id.
     */
    public static Component displayName(@Nullable String theme) {
        if (theme == null) {
            return Component.empty();
        }
        Palette found = get(theme);
        if (found != null && !found.name().isEmpty()) {
            return Component.literal(found.name());
        }
        Identifier id = key(theme);
        // The translation key uses only the path, so "pack:dark" and "dark" share
        // embersquesting.theme.dark. The raw string is the fallback.
        return Component.translatableWithFallback("embersquesting.theme." + (id == null ? theme : id.getPath()), theme);
    }

    @Nullable
    public static Palette get(String theme) {
        Identifier id = key(theme);
        return id == null ? null : themes.get(id);
    }

    /**
     * The pack a theme file was read from, or null.
     */
    @Nullable
    public static String source(String theme) {
        Identifier id = key(theme);
        return id == null ? null : sources.get(id);
    }

    /**
     * The template's token names - empty when the template is missing.
     */
    public static List<String> tokens(String base) {
        // A theme base scans the template its chain reaches; anything else is taken as a template name.
        Identifier id = key(base);
        // A base that is not a loaded theme is used directly as a template name. A "ns:path" base
        // is not a valid path for tryBuild, so it yields no tokens.
        Resolved resolved = id == null || !themes.containsKey(id) ? null : resolve(id, themes, problem -> {});
        Identifier file = Identifier.tryBuild("embersquesting",
                "theme_templates/" + (resolved == null ? base : resolved.template()) + ".lss");
        String sheet = file == null ? null : text(Minecraft.getInstance().getResourceManager(), file);
        return sheet == null ? List.of() : scan(sheet);
    }

    /**
     * The rgb colour of one palette token for the active theme, or the fallback.
     */
    public static int token(String name, int fallback) {
        return color(current().get(name), fallback);
    }

    /**
     * Parses a palette hex colour (6 or 8 digits) to its rgb value; falls back when it is not a
     * colour or unset.
     */
    public static int color(@Nullable String hex, int fallback) {
        Matcher matcher = hex == null ? null : COLOR.matcher(hex);
        // Only the rgb part is kept. For example, "#80ff8800" gives 0xff8800 and the alpha is
        // dropped.
        return matcher == null || !matcher.matches() ? fallback : Integer.parseInt(matcher.group(1), 16);
    }

    /**
     * The active theme's resolved palette, rebuilt only when the setting or the loaded themes
     * change; a theme that does not resolve falls back to the modern one.
     */
    private static @Nullable String currentTheme;
    private static Map<Identifier, Palette> currentThemes = Map.of();
    private static Map<String, String> currentPalette = Map.of();

    public static Map<String, String> current() {
        String selected = ClientSettings.get().theme();
        // Compares the map by identity, not by content. This works because reload and apply always
        // assign a new map to themes and never change the old one. Mutating themes in place would
        // leave a stale cached palette here.
        if (!selected.equals(currentTheme) || themes != currentThemes) {
            Identifier key = key(selected);
            Resolved resolved = key == null ? null : resolve(key, themes, problem -> {});
            if (resolved == null) {
                // Falls back to embersquesting:modern; if that fails too, the palette is empty and
                // token() returns its fallback.
                resolved = resolve(Identifier.fromNamespaceAndPath("embersquesting", "modern"), themes, problem -> {});
            }
            currentPalette = resolved == null ? Map.of() : resolved.palette();
            currentTheme = selected;
            currentThemes = themes;
        }
        return currentPalette;
    }

    /**
     * A base's resolved palette: the values of the template's tokens first, in template order,
     * then the keys only the theme or its bases add.
     */
    public static Map<String, String> palette(String base) {
        Identifier key = key(base);
        Resolved resolved = key == null || !themes.containsKey(key) ? null : resolve(key, themes, problem -> {});
        Map<String, String> palette = resolved == null ? Map.of() : resolved.palette();
        Map<String, String> ordered = new LinkedHashMap<>();
        // Template tokens the palette has no value for are skipped, not added as blanks.
        for (String token : tokens(base)) {
            if (palette.containsKey(token)) {
                ordered.put(token, palette.get(token));
            }
        }
        // putIfAbsent keeps the template order and appends keys the template does not use.
        palette.forEach(ordered::putIfAbsent);
        return ordered;
    }
}
