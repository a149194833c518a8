/*
 * Holds the built-in colour palettes and a list extended with user JSON palettes, and turns either
 * kind into a completed Palette for the UI. list() and select() each rescan the themes folder
 * first, replacing the shared static list with the built-ins followed by every custom file that
 * parses; builtin() looks only at the built-ins and does not scan. A custom file starts from a
 * copy of its base's colours and overrides keys given as hex strings. Before a Palette is built,
 * complete() fills derived roles, such as hover and pressed states, that the definition leaves
 * out. The selected id is kept in a static field that list() reads to flag the active entry.
 */
package dev.pellatec.kubejsstudio.client.ui.theme;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.pellatec.kubejsstudio.Platform;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Scans {@code config/kubejsstudio/themes/*.json} for custom palettes and holds the
 * built-in set. Custom JSON is {@code { "base": "<builtin id>", "name": "...",
 * "<colorKey>": "#AARRGGBB" }} — any omitted colour falls back to the base.
 */
public final class Palettes {

    /**
     * Raw palette definition: the colour map may lack derived roles, which are filled in only when
     * a Palette is built; light comes from the JSON or is inherited from the base definition.
     */
    private record Def(String id, String name, boolean light, Map<String, Integer> colors) {}

    /**
     * Row for a palette picker; selected is true for each entry whose id equals the current id
     * when list() ran, so a custom file sharing a built-in id gets flagged too.
     */
    public record Entry(String id, String name, boolean selected) {}

    /**
     * Index 0 must stay dark(): each fallback for an unknown id, in builtin(), select() and an
     * unknown base in custom JSON, uses BUILTIN.get(0).
     */
    private static final List<Def> BUILTIN = List.of(
            dark(), latte(), frappe(), macchiato(), mocha(),
            dracula(), everforest(), githubDark(), githubLight(), gruvbox(), kanagawa(),
            monokai(), nord(), oneDark(), rosePine(), solarizedDark(), solarizedLight(),
            tokyoNight());
    /**
     * Built-ins plus parsed custom files, replaced wholesale by scan(); until the first scan it
     * holds just the built-ins.
     */
    private static List<Def> all = BUILTIN;
    /**
     * Id of the active palette; it starts as dark, but nothing here applies a palette until
     * select() is called.
     */
    private static String current = "dark";

    /** Resolve a built-in palette by id (falls back to Studio Dark). */
    public static Palette builtin(String id) {
        // Never scans and ignores custom files: an id like catppuccin-mocha finds that Def, while
        // an unknown or custom id yields Studio Dark.
        Def d = BUILTIN.stream().filter(x -> x.id().equals(id)).findFirst().orElse(BUILTIN.get(0));
        // complete() works on a copy, so the stored built-in maps stay unchanged.
        return new Palette(complete(d.colors()));
    }

    /** Activate the palette with the given id from the scanned list and apply it. */
    public static void select(String id) {
        // Rescanning first means a file added or edited since the last list() is picked up by this
        // call.
        scan();
        // Built-ins precede customs in the list, so for a custom file named dark.json,
        // select("dark") still resolves to the built-in.
        Def d = all.stream().filter(x -> x.id().equals(id)).findFirst().orElse(BUILTIN.get(0));
        // Stores the resolved id, not the requested one: an unknown id leaves current as dark, so
        // list() then marks Studio Dark as selected.
        current = d.id();
        // The completed colour map is applied; the Def itself keeps its partial map for later
        // calls.
        Palette.setCurrent(new Palette(complete(d.colors())));
    }

    public static String currentId() {
        return current;
    }

    /** Re-scans the themes folder and returns the available palettes. */
    public static List<Entry> list() {
        // Each call rereads the folder, so the result reflects files edited while the game runs;
        // order is built-ins in declaration order, then custom files sorted by path.
        scan();
        List<Entry> out = new ArrayList<>(all.size());
        for (Def d : all)
            out.add(new Entry(d.id(), d.name(), d.id().equals(current)));
        return out;
    }

    // ------------------------------------------------------------------
    // Derived-role completion: any role missing from the base palette is filled
    // from a sensible existing role, so users can theme only the main colours.
    // ------------------------------------------------------------------

    private static Map<String, Integer> complete(Map<String, Integer> src) {
        // Copy so putIfAbsent never writes into a Def's own map, which is reused on every later
        // select().
        Map<String, Integer> c = new LinkedHashMap<>(src);
        // The main roles are only read with these defaults to feed the derivations below; a
        // missing main role is not itself inserted into the result.
        int accent = c.getOrDefault("accent", 0xFF5AA2FF);
        int windowBg = c.getOrDefault("windowBg", 0xFF2B2D35);
        // panelBg and insetBg fall back to windowBg, so a definition that sets only windowBg still
        // gets row and slot tints derived from that one colour.
        int panelBg = c.getOrDefault("panelBg", windowBg);
        int insetBg = c.getOrDefault("insetBg", windowBg);
        int edge = c.getOrDefault("edge", 0xFF3A3D47);
        int text = c.getOrDefault("text", 0xFFE8EAF0);
        int textDim = c.getOrDefault("textDim", 0xFF8B8F9A);
        int textMuted = c.getOrDefault("textMuted", 0xFF6B6F7A);
        int warn = c.getOrDefault("warn", 0xFFD9A94A);
        int error = c.getOrDefault("error", 0xFFFF6B6B);
        int success = c.getOrDefault("success", 0xFF98C379);
        // Interactive surfaces — every state a button/input needs, so the main theme
        // colours drive the whole inset look.
        int btn = c.getOrDefault("btn", 0xFF33363F);
        // Each derived role uses putIfAbsent, so a role the definition gives explicitly wins. With
        // the default btn 0xFF33363F and text 0xFFE8EAF0: red 51*0.88+232*0.12=72.72 truncates to
        // 0x48, likewise green 0x4B and blue 0x54, giving btnHover 0xFF484B54.
        c.putIfAbsent("btnHover", mix(btn, text, 0.12f));
        c.putIfAbsent("btnDown", mix(btn, 0xFF000000, 0.16f));
        // btnDisabled copies windowBg as is, keeping its alpha, whereas every mixed role comes out
        // opaque.
        c.putIfAbsent("btnDisabled", windowBg);
        // primary moves accent 28% toward the window background. For Catppuccin Mocha, accent
        // 0xFF89B4FA and windowBg 0xF0181825 give red 105, green 136, blue 190, so primary is
        // 0xFF6988BE with the window's 0xF0 alpha dropped.
        c.putIfAbsent("primary", mix(accent, windowBg, 0.28f));
        c.putIfAbsent("primaryHover", mix(accent, windowBg, 0.14f));
        c.putIfAbsent("primaryDown", mix(accent, 0xFF000000, 0.28f));
        c.putIfAbsent("onPrimary", mix(0xFFFFFFFF, accent, 0.10f));
        c.putIfAbsent("gutterBg", mix(insetBg, 0xFF000000, 0.15f));
        // Keeps the accent's RGB and swaps in a fixed alpha of 0x55: accent 0xFF89B4FA becomes
        // 0x5589B4FA.
        c.putIfAbsent("selection", (accent & 0x00FFFFFF) | 0x55000000);
        // Studio Dark sets changed and diffDel itself; the other built-ins omit both, so for them
        // these two are derived here.
        c.putIfAbsent("changed", mix(success, text, 0.30f));
        c.putIfAbsent("diffDel", error);
        // Slot / row structure and the per-state tints, all derived from the main surfaces.
        c.putIfAbsent("slotBg", mix(insetBg, 0xFF000000, 0.20f));
        c.putIfAbsent("slotEdge", mix(edge, text, 0.22f));
        c.putIfAbsent("rowHover", mix(panelBg, text, 0.06f));
        c.putIfAbsent("rowSel", mix(panelBg, accent, 0.18f));
        c.putIfAbsent("memberAddBg", mix(panelBg, success, 0.20f));
        c.putIfAbsent("memberRemoveBg", mix(panelBg, error, 0.20f));
        c.putIfAbsent("chipAddBg", mix(panelBg, accent, 0.22f));
        c.putIfAbsent("chipRemoveBg", mix(panelBg, error, 0.25f));
        c.putIfAbsent("badgeWarnBg", mix(panelBg, warn, 0.20f));
        c.putIfAbsent("badgeAccentBg", mix(panelBg, accent, 0.18f));
        // memberOverride lies 35% of the way from text toward textDim.
        c.putIfAbsent("memberOverride", mix(text, textDim, 0.35f));
        // Inline-editor syntax: fall back to the main text / comment colours.
        c.putIfAbsent("synText", text);
        c.putIfAbsent("synComment", textMuted);
        return c;
    }

    /**
     * Linear blend per channel: t=0 gives a's colour, t=1 gives b's, fractions truncate toward
     * zero through the int cast, and the alpha of both inputs is discarded in favour of opaque
     * 0xFF. Package-private, so other classes in this package can call it.
     */
    static int mix(int a, int b, float t) {
        int r = (int) (((a >> 16) & 0xFF) * (1 - t) + ((b >> 16) & 0xFF) * t);
        int g = (int) (((a >> 8) & 0xFF) * (1 - t) + ((b >> 8) & 0xFF) * t);
        int bl = (int) ((a & 0xFF) * (1 - t) + (b & 0xFF) * t);
        return 0xFF000000 | (r << 16) | (g << 8) | bl;
    }

    // ------------------------------------------------------------------
    // Scanning / parsing
    // ------------------------------------------------------------------

    private static void scan() {
        // Resolved under the directory Platform.configDir() returns, on every scan.
        Path dir = Platform.configDir().resolve("kubejsstudio").resolve("themes");
        try {
            // The example file is written only when the folder is missing, so an edited or deleted
            // example is never restored; any I/O error here is swallowed and scanning continues.
            if (!Files.isDirectory(dir)) {
                Files.createDirectories(dir);
                Files.writeString(dir.resolve("example.json"), example());
            }
        } catch (Exception ignored) {}

        // Built-ins are copied in first, so they precede custom entries and win findFirst lookups
        // on an equal id.
        List<Def> found = new ArrayList<>(BUILTIN);
        // If listing fails, found keeps just the built-ins; if it fails partway, the customs added
        // before the failure remain.
        try (Stream<Path> stream = Files.list(dir)) {
            // Only names ending in .json are read, and sorting by path gives a stable order, such
            // as a.json before b.json.
            stream.filter(p -> p.getFileName().toString().endsWith(".json"))
                    .sorted()
                    .forEach(p -> {
                        // A file that fails to parse yields null and is skipped without affecting
                        // the others.
                        Def d = parse(p);
                        if (d != null)
                            found.add(d);
                    });
        } catch (Exception ignored) {}
        // Replaces the previous list in one assignment rather than mutating it.
        all = found;
    }

    private static Def parse(Path file) {
        try {
            // A read error, bad JSON syntax, a non-object root or a bad value further down makes
            // the whole file yield null through the catch.
            JsonObject o = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            String fn = file.getFileName().toString();
            // Drops the five characters of .json, so nord-dim.json gets id nord-dim; scan() passes
            // only names with that suffix.
            String id = fn.substring(0, fn.length() - 5);
            // A missing base means dark; an unknown base id also ends at dark through the fallback
            // on the next line.
            String baseId = o.has("base") ? o.get("base").getAsString() : "dark";
            Def base = BUILTIN.stream().filter(x -> x.id().equals(baseId)).findFirst().orElse(BUILTIN.get(0));
            // Starts from the base's raw colours, not completed ones, so roles the base leaves out
            // are later derived from this file's own main colours.
            Map<String, Integer> colors = new LinkedHashMap<>(base.colors());
            for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                // Only string values count; the boolean light and any nested objects or arrays are
                // skipped.
                if (!e.getValue().isJsonPrimitive() || !e.getValue().getAsJsonPrimitive().isString())
                    continue;
                String v = e.getValue().getAsString();
                // Strings not starting with # are skipped, which keeps name and base out of the
                // colour map; any key with a # string is accepted, including keys no palette uses.
                if (!v.startsWith("#"))
                    continue;
                // hex() throws on an invalid digit, which discards the whole file through the
                // catch below.
                colors.put(e.getKey(), hex(v));
            }
            String name = o.has("name") ? o.get("name").getAsString() : id;
            // An explicit light value wins; otherwise the base's flag carries over, so a file
            // based on github-light is light unless it says false.
            boolean light = o.has("light") ? o.get("light").getAsBoolean() : base.light();
            return new Def(id, name, light, colors);
        } catch (Exception e) {
            return null;
        }
    }

    private static int hex(String s) {
        // Parsed as a long so eight-digit values with a high alpha such as FF fit before the cast.
        long v = Long.parseLong(s.substring(1), 16);
        // "#5AA2FF" gives 0xFF5AA2FF and "#805AA2FF" keeps alpha 0x80; a three-digit "#FFF" is not
        // expanded and gives 0xFF000FFF.
        if (s.length() <= 7)
            v |= 0xFF000000L; // #RRGGBB -> opaque
        // The cast keeps the low 32 bits, so 0x805AA2FF becomes a negative int with the same bit
        // pattern.
        return (int) v;
    }

    private static String example() {
        StringBuilder sb = new StringBuilder("{\n");
        // The header values are either a boolean or strings without a leading #, so parse() keeps
        // all three out of the colour map.
        sb.append("  \"name\": \"Example\",\n  \"light\": false,\n  \"base\": \"dark\",\n");
        // Every colour of the dark palette, written as #AARRGGBB.
        Map<String, Integer> c = dark().colors();
        int i = 0;
        for (Map.Entry<String, Integer> e : c.entrySet()) {
            // %08X writes all eight digits including alpha, so each value reads back exactly
            // through hex(): 0x553A6EA5 becomes "#553A6EA5".
            sb.append("  \"").append(e.getKey()).append("\": \"#").append(String.format("%08X", e.getValue())).append('"');
            i++;
            // A comma after every entry but the last keeps the output valid JSON.
            if (i < c.size())
                sb.append(',');
            sb.append('\n');
        }
        return sb.append("}\n").toString();
    }

    // ------------------------------------------------------------------
    // Built-in themes
    // ------------------------------------------------------------------

    private static Map<String, Integer> pal(Object... kv) {
        // LinkedHashMap keeps declaration order, which sets the key order of the generated example
        // file; a repeated key keeps its first position but takes the later value.
        Map<String, Integer> m = new LinkedHashMap<>();
        // Arguments alternate key, value; each key must be a String and each value an Integer, or
        // the casts throw.
        for (int i = 0; i < kv.length; i += 2)
            m.put((String) kv[i], (Integer) kv[i + 1]);
        return m;
    }

    private static Def dark() {
        // Studio Dark sets every role complete() can derive, so completing it adds no keys; it is
        // also the fallback target and the template for example.json. Its windowBg is fully
        // opaque, whereas the other built-ins use alpha 0xF0.
        return new Def("dark", "Studio Dark", false, pal(
                "windowBg", 0xFF2B2D35, "panelBg", 0xFF22242A, "insetBg", 0xFF1A1C21,
                "edge", 0xFF3A3D47, "accent", 0xFF5EE6C5, "text", 0xFFE8EAF0, "textDim", 0xFF8B8F9A,
                "textMuted", 0xFF6B6F7A, "warn", 0xFFD9A94A, "error", 0xFFFF6B6B,
                "success", 0xFF98C379, "diffDel", 0xFFE06C75, "changed", 0xFF7DDBA8,
                // Interactive surfaces — explicit so the main theme colours drive buttons/inputs.
                "btn", 0xFF33363F, "btnHover", 0xFF3F434E, "btnDown", 0xFF2C2F37,
                "btnDisabled", 0xFF2C2F36,
                "primary", 0xFF1F8A70, "primaryHover", 0xFF27A084, "primaryDown", 0xFF187A62,
                "onPrimary", 0xFFEAFFF8,
                "selection", 0x553A6EA5, "gutterBg", 0xFF16181D,
                // Slot / row structure.
                "slotBg", 0xFF14171E, "slotEdge", 0xFF4A5464, "rowHover", 0xFF2E313A,
                "rowSel", 0xFF2F3B46, "memberAddBg", 0xFF173226, "memberRemoveBg", 0xFF331F22,
                "chipAddBg", 0xFF1F3D36, "chipRemoveBg", 0xFF3D2326, "badgeWarnBg", 0xFF3D3423,
                "badgeAccentBg", 0xFF173832, "memberOverride", 0xFFC7CBD4,
                "synKey", 0xFF5AA2FF, "synStr", 0xFF9ECE6A, "synNum", 0xFFE0A35A,
                "synLit", 0xFFC586C0, "synPunct", 0xFF7B8494, "synText", 0xFFEAEDF2,
                "synComment", 0xFF5C6370, "synGlobal", 0xFF4EC9B0, "synLink", 0xFF4C9BE6));
    }

    private static Def mocha() {
        // Sets the main roles plus btn, btnHover, btnDisabled and gutterBg; btnDown, the primary
        // set, selection, changed, diffDel and the row and slot tints come from complete().
        // titleBg, cardBg and border are stored, but complete() does not read them.
        return new Def("catppuccin-mocha", "Catppuccin Mocha", false, pal(
                "windowBg", 0xF0181825, "titleBg", 0xFF11111B, "panelBg", 0xFF1E1E2E,
                "cardBg", 0xFF313244, "insetBg", 0xFF11111B, "border", 0xFF0B0B12,
                "edge", 0xFF45475A, "accent", 0xFF89B4FA, "text", 0xFFCDD6F4,
                "textDim", 0xFFA6ADC8, "textMuted", 0xFF6C7086, "error", 0xFFF38BA8,
                "success", 0xFFA6E3A1, "warn", 0xFFF9E2AF, "btn", 0xFF313244,
                "btnHover", 0xFF45475A, "btnDisabled", 0xFF1E1E2E, "gutterBg", 0xFF181825,
                "synKey", 0xFFCBA6F7, "synStr", 0xFFA6E3A1, "synNum", 0xFFFAB387,
                "synLit", 0xFFF2CDCD, "synPunct", 0xFF7F849C, "synText", 0xFFCDD6F4,
                "synComment", 0xFF6C7086, "synGlobal", 0xFF94E2D5, "synLink", 0xFF74C7EC));
    }

    private static Def latte() {
        // One of three built-ins flagged light; btnDown is still derived by moving btn 16% toward
        // black.
        return new Def("catppuccin-latte", "Catppuccin Latte", true, pal(
                "windowBg", 0xF0EFF1F5, "titleBg", 0xFFDCE0E8, "panelBg", 0xFFE6E9EF,
                "cardBg", 0xFFCCD0DA, "insetBg", 0xFFFAFBFF, "border", 0xFFACB0BE,
                "edge", 0xFFBCC0CC, "accent", 0xFF1E66F5, "text", 0xFF4C4F69,
                "textDim", 0xFF6C6F85, "textMuted", 0xFF9CA0B0, "error", 0xFFD20F39,
                "success", 0xFF40A02B, "warn", 0xFFDF8E1D, "btn", 0xFFCCD0DA,
                "btnHover", 0xFFBCC0CC, "btnDisabled", 0xFFE6E9EF, "gutterBg", 0xFFEFF1F5,
                "synKey", 0xFF8839EF, "synStr", 0xFF40A02B, "synNum", 0xFFFE640B,
                "synLit", 0xFFDD7878, "synPunct", 0xFF8C8FA1, "synText", 0xFF4C4F69,
                "synComment", 0xFF7C7F93, "synGlobal", 0xFF179299, "synLink", 0xFF209FB5));
    }

    private static Def frappe() {
        // Same key set as the other Catppuccin flavours, so complete() derives the same roles.
        return new Def("catppuccin-frappe", "Catppuccin Frappe", false, pal(
                "windowBg", 0xF0292C3C, "titleBg", 0xFF232634, "panelBg", 0xFF303446,
                "cardBg", 0xFF414559, "insetBg", 0xFF232634, "border", 0xFF1B1E2B,
                "edge", 0xFF51576D, "accent", 0xFF8CAAEE, "text", 0xFFC6D0F5,
                "textDim", 0xFFA5ADCE, "textMuted", 0xFF737994, "error", 0xFFE78284,
                "success", 0xFFA6D189, "warn", 0xFFE5C890, "btn", 0xFF414559,
                "btnHover", 0xFF51576D, "btnDisabled", 0xFF303446, "gutterBg", 0xFF292C3C,
                "synKey", 0xFFCA9EE6, "synStr", 0xFFA6D189, "synNum", 0xFFEF9F76,
                "synLit", 0xFFEEBEBE, "synPunct", 0xFF838BA7, "synText", 0xFFC6D0F5,
                "synComment", 0xFF737994, "synGlobal", 0xFF81C8BE, "synLink", 0xFF85C1DC));
    }

    private static Def macchiato() {
        return new Def("catppuccin-macchiato", "Catppuccin Macchiato", false, pal(
                "windowBg", 0xF01E2030, "titleBg", 0xFF181926, "panelBg", 0xFF24273A,
                "cardBg", 0xFF363A4F, "insetBg", 0xFF181926, "border", 0xFF111220,
                "edge", 0xFF494D64, "accent", 0xFF8AADF4, "text", 0xFFCAD3F5,
                "textDim", 0xFFA5ADCB, "textMuted", 0xFF6E738D, "error", 0xFFED8796,
                "success", 0xFFA6DA95, "warn", 0xFFEED49F, "btn", 0xFF363A4F,
                "btnHover", 0xFF494D64, "btnDisabled", 0xFF24273A, "gutterBg", 0xFF1E2030,
                "synKey", 0xFFC6A0F6, "synStr", 0xFFA6DA95, "synNum", 0xFFF5A97F,
                "synLit", 0xFFF0C6C6, "synPunct", 0xFF8087A2, "synText", 0xFFCAD3F5,
                "synComment", 0xFF6E738D, "synGlobal", 0xFF8BD5CA, "synLink", 0xFF7DC4E4));
    }

    private static Def dracula() {
        // No gutterBg is given, so complete() derives it from insetBg 0xFF191A21 moved 15% toward
        // black: 25, 26, 33 become 21, 22, 28, giving 0xFF15161C.
        return new Def("dracula", "Dracula", false, pal(
                "windowBg", 0xF0242631, "titleBg", 0xFF21222C, "panelBg", 0xFF282A36,
                "cardBg", 0xFF343746, "insetBg", 0xFF191A21, "border", 0xFF14151C,
                "edge", 0xFF424450, "accent", 0xFFBD93F9, "text", 0xFFF8F8F2,
                "textDim", 0xFF9EA8C7, "textMuted", 0xFF6272A4, "error", 0xFFFF5555,
                "success", 0xFF50FA7B, "warn", 0xFFF1FA8C, "btn", 0xFF343746,
                "btnHover", 0xFF424450, "btnDisabled", 0xFF282A36,
                "synKey", 0xFFFF79C6, "synStr", 0xFFF1FA8C, "synNum", 0xFFBD93F9,
                "synLit", 0xFFBD93F9, "synPunct", 0xFF9EA8C7, "synText", 0xFFF8F8F2,
                "synComment", 0xFF6272A4, "synGlobal", 0xFF8BE9FD, "synLink", 0xFF8BE9FD));
    }

    private static Def everforest() {
        // Carries onAccent, a key complete() neither reads nor derives, so it passes through to
        // the completed map unchanged.
        return new Def("everforest-dark", "Everforest Dark", false, pal(
                "windowBg", 0xF02D353B, "titleBg", 0xFF232A2E, "panelBg", 0xFF343F44,
                "cardBg", 0xFF3D484D, "insetBg", 0xFF232A2E, "border", 0xFF1A2023,
                "edge", 0xFF475258, "accent", 0xFFA7C080, "text", 0xFFD3C6AA,
                "textDim", 0xFF9DA9A0, "textMuted", 0xFF7A8478, "error", 0xFFE67E80,
                "success", 0xFFA7C080, "warn", 0xFFDBBC7F, "btn", 0xFF3D484D,
                "btnHover", 0xFF475258, "btnDisabled", 0xFF2D353B, "onAccent", 0xFF232A2E,
                "synKey", 0xFFE67E80, "synStr", 0xFFA7C080, "synNum", 0xFFD699B6,
                "synLit", 0xFFE69875, "synPunct", 0xFF939F91, "synText", 0xFFD3C6AA,
                "synComment", 0xFF859289, "synGlobal", 0xFF83C092, "synLink", 0xFF7FBBB3));
    }

    private static Def githubDark() {
        // insetBg equals titleBg here and gutterBg is omitted, so gutterBg comes out 15% darker
        // than that shared colour.
        return new Def("github-dark", "GitHub Dark", false, pal(
                "windowBg", 0xF00D1117, "titleBg", 0xFF010409, "panelBg", 0xFF161B22,
                "cardBg", 0xFF21262D, "insetBg", 0xFF010409, "border", 0xFF04070B,
                "edge", 0xFF30363D, "accent", 0xFF58A6FF, "text", 0xFFE6EDF3,
                "textDim", 0xFF8B949E, "textMuted", 0xFF6E7681, "error", 0xFFF85149,
                "success", 0xFF3FB950, "warn", 0xFFD29922, "btn", 0xFF21262D,
                "btnHover", 0xFF30363D, "btnDisabled", 0xFF161B22,
                "synKey", 0xFFFF7B72, "synStr", 0xFFA5D6FF, "synNum", 0xFF79C0FF,
                "synLit", 0xFF79C0FF, "synPunct", 0xFF8B949E, "synText", 0xFFC9D1D9,
                "synComment", 0xFF8B949E, "synGlobal", 0xFFD2A8FF, "synLink", 0xFF58A6FF));
    }

    private static Def githubLight() {
        // Light flag set; with accent 0xFF0969DA the derived selection is 0x550969DA.
        return new Def("github-light", "GitHub Light", true, pal(
                "windowBg", 0xF0FFFFFF, "titleBg", 0xFFF6F8FA, "panelBg", 0xFFF6F8FA,
                "cardBg", 0xFFEAEEF2, "insetBg", 0xFFFFFFFF, "border", 0xFFAFB8C1,
                "edge", 0xFFD0D7DE, "accent", 0xFF0969DA, "text", 0xFF1F2328,
                "textDim", 0xFF656D76, "textMuted", 0xFF8C959F, "error", 0xFFCF222E,
                "success", 0xFF1A7F37, "warn", 0xFF9A6700, "btn", 0xFFEAEEF2,
                "btnHover", 0xFFDDE3E9, "btnDisabled", 0xFFF6F8FA, "gutterBg", 0xFFF6F8FA,
                "synKey", 0xFFCF222E, "synStr", 0xFF0A3069, "synNum", 0xFF0550AE,
                "synLit", 0xFF0550AE, "synPunct", 0xFF57606A, "synText", 0xFF24292F,
                "synComment", 0xFF6E7781, "synGlobal", 0xFF8250DF, "synLink", 0xFF0969DA));
    }

    private static Def kanagawa() {
        return new Def("kanagawa", "Kanagawa", false, pal(
                "windowBg", 0xF01F1F28, "titleBg", 0xFF16161D, "panelBg", 0xFF2A2A37,
                "cardBg", 0xFF363646, "insetBg", 0xFF16161D, "border", 0xFF101015,
                "edge", 0xFF54546D, "accent", 0xFF7E9CD8, "text", 0xFFDCD7BA,
                "textDim", 0xFFC8C093, "textMuted", 0xFF727169, "error", 0xFFFF5D62,
                "success", 0xFF98BB6C, "warn", 0xFFE6C384, "btn", 0xFF363646,
                "btnHover", 0xFF54546D, "btnDisabled", 0xFF1F1F28, "synKey", 0xFF957FB8,
                "synStr", 0xFF98BB6C, "synNum", 0xFFD27E99, "synLit", 0xFFFFA066,
                "synPunct", 0xFF9CABCA, "synText", 0xFFDCD7BA, "synComment", 0xFF727169,
                "synGlobal", 0xFF7AA89F, "synLink", 0xFF7FB4CA));
    }

    private static Def monokai() {
        // Like Everforest and Gruvbox, sets onAccent, which complete() leaves untouched.
        return new Def("monokai", "Monokai", false, pal(
                "windowBg", 0xF0272822, "titleBg", 0xFF1E1F1C, "panelBg", 0xFF2D2E27,
                "cardBg", 0xFF3E3D32, "insetBg", 0xFF1E1F1C, "border", 0xFF161711,
                "edge", 0xFF49483E, "accent", 0xFFFD971F, "text", 0xFFF8F8F2,
                "textDim", 0xFFBDBDB3, "textMuted", 0xFF75715E, "error", 0xFFF92672,
                "success", 0xFFA6E22E, "warn", 0xFFE6DB74, "btn", 0xFF3E3D32,
                "btnHover", 0xFF49483E, "btnDisabled", 0xFF272822, "onAccent", 0xFF1E1F1C,
                "synKey", 0xFFF92672, "synStr", 0xFFE6DB74, "synNum", 0xFFAE81FF,
                "synLit", 0xFFAE81FF, "synPunct", 0xFF9C9C93, "synText", 0xFFF8F8F2,
                "synComment", 0xFF75715E, "synGlobal", 0xFF66D9EF, "synLink", 0xFF66D9EF));
    }

    private static Def rosePine() {
        // titleBg and panelBg share one value here.
        return new Def("rose-pine", "Rose Pine", false, pal(
                "windowBg", 0xF0191724, "titleBg", 0xFF1F1D2E, "panelBg", 0xFF1F1D2E,
                "cardBg", 0xFF26233A, "insetBg", 0xFF15131E, "border", 0xFF0F0D16,
                "edge", 0xFF403D52, "accent", 0xFFC4A7E7, "text", 0xFFE0DEF4,
                "textDim", 0xFF908CAA, "textMuted", 0xFF6E6A86, "error", 0xFFEB6F92,
                "success", 0xFF9CCFD8, "warn", 0xFFF6C177, "btn", 0xFF26233A,
                "btnHover", 0xFF403D52, "btnDisabled", 0xFF1F1D2E, "synKey", 0xFF31748F,
                "synStr", 0xFFF6C177, "synNum", 0xFFEBBCBA, "synLit", 0xFFEBBCBA,
                "synPunct", 0xFF908CAA, "synText", 0xFFE0DEF4, "synComment", 0xFF6E6A86,
                "synGlobal", 0xFF9CCFD8, "synLink", 0xFFC4A7E7));
    }

    private static Def solarizedDark() {
        return new Def("solarized-dark", "Solarized Dark", false, pal(
                "windowBg", 0xF0002B36, "titleBg", 0xFF00212B, "panelBg", 0xFF073642,
                "cardBg", 0xFF0F4654, "insetBg", 0xFF00212B, "border", 0xFF001820,
                "edge", 0xFF33555E, "accent", 0xFF268BD2, "text", 0xFF93A1A1,
                "textDim", 0xFF839496, "textMuted", 0xFF586E75, "error", 0xFFDC322F,
                "success", 0xFF859900, "warn", 0xFFB58900, "btn", 0xFF073642,
                "btnHover", 0xFF0F4654, "btnDisabled", 0xFF002B36, "synKey", 0xFF859900,
                "synStr", 0xFF2AA198, "synNum", 0xFFD33682, "synLit", 0xFFCB4B16,
                "synPunct", 0xFF657B83, "synText", 0xFF93A1A1, "synComment", 0xFF586E75,
                "synGlobal", 0xFF268BD2, "synLink", 0xFF6C71C4));
    }

    private static Def solarizedLight() {
        // Light flag set, and gutterBg is explicit, unlike Solarized Dark, where it is derived
        // from insetBg.
        return new Def("solarized-light", "Solarized Light", true, pal(
                "windowBg", 0xF0FDF6E3, "titleBg", 0xFFEEE8D5, "panelBg", 0xFFEEE8D5,
                "cardBg", 0xFFE3DCC9, "insetBg", 0xFFFFFCF0, "border", 0xFFC5BEA8,
                "edge", 0xFFD3CCB4, "accent", 0xFF268BD2, "text", 0xFF586E75,
                "textDim", 0xFF657B83, "textMuted", 0xFF93A1A1, "error", 0xFFDC322F,
                "success", 0xFF859900, "warn", 0xFFB58900, "btn", 0xFFE6E0CD,
                "btnHover", 0xFFD8D1BC, "btnDisabled", 0xFFEEE8D5, "gutterBg", 0xFFF7F0DD,
                "synKey", 0xFF859900, "synStr", 0xFF2AA198, "synNum", 0xFFD33682,
                "synLit", 0xFFCB4B16, "synPunct", 0xFF839496, "synText", 0xFF586E75,
                "synComment", 0xFF93A1A1, "synGlobal", 0xFF268BD2, "synLink", 0xFF6C71C4));
    }

    private static Def tokyoNight() {
        return new Def("tokyo-night", "Tokyo Night", false, pal(
                "windowBg", 0xF01A1B26, "titleBg", 0xFF16161E, "panelBg", 0xFF1E2030,
                "cardBg", 0xFF292E42, "insetBg", 0xFF16161E, "border", 0xFF101018,
                "edge", 0xFF414868, "accent", 0xFF7AA2F7, "text", 0xFFC0CAF5,
                "textDim", 0xFFA9B1D6, "textMuted", 0xFF565F89, "error", 0xFFF7768E,
                "success", 0xFF9ECE6A, "warn", 0xFFE0AF68, "btn", 0xFF292E42,
                "btnHover", 0xFF3B4261, "btnDisabled", 0xFF1A1B26, "synKey", 0xFFBB9AF7,
                "synStr", 0xFF9ECE6A, "synNum", 0xFFFF9E64, "synLit", 0xFFFF9E64,
                "synPunct", 0xFF737AA2, "synText", 0xFFC0CAF5, "synComment", 0xFF565F89,
                "synGlobal", 0xFF7DCFFF, "synLink", 0xFF2AC3DE));
    }

    private static Def nord() {
        return new Def("nord", "Nord", false, pal(
                "windowBg", 0xF02E3440, "titleBg", 0xFF272C36, "panelBg", 0xFF3B4252,
                "cardBg", 0xFF434C5E, "insetBg", 0xFF242933, "border", 0xFF1C212B,
                "edge", 0xFF4C566A, "accent", 0xFF88C0D0, "text", 0xFFECEFF4,
                "textDim", 0xFFD8DEE9, "textMuted", 0xFF616E88, "error", 0xFFBF616A,
                "success", 0xFFA3BE8C, "warn", 0xFFEBCB8B, "btn", 0xFF3B4252,
                "btnHover", 0xFF434C5E, "btnDisabled", 0xFF2E3440, "synKey", 0xFF81A1C1,
                "synStr", 0xFFA3BE8C, "synNum", 0xFFB48EAD, "synLit", 0xFFD08770,
                "synPunct", 0xFF7B88A1, "synText", 0xFFD8DEE9, "synComment", 0xFF616E88,
                "synGlobal", 0xFF8FBCBB, "synLink", 0xFF5E81AC));
    }

    private static Def gruvbox() {
        // Sets onAccent and leaves gutterBg to be derived from insetBg.
        return new Def("gruvbox-dark", "Gruvbox Dark", false, pal(
                "windowBg", 0xF0282828, "titleBg", 0xFF1D2021, "panelBg", 0xFF32302F,
                "cardBg", 0xFF3C3836, "insetBg", 0xFF1D2021, "border", 0xFF141617,
                "edge", 0xFF504945, "accent", 0xFFFE8019, "text", 0xFFEBDBB2,
                "textDim", 0xFFBDAE93, "textMuted", 0xFF928374, "error", 0xFFFB4934,
                "success", 0xFFB8BB26, "warn", 0xFFFABD2F, "btn", 0xFF3C3836,
                "btnHover", 0xFF504945, "btnDisabled", 0xFF282828, "onAccent", 0xFF1D2021,
                "synKey", 0xFFFB4934, "synStr", 0xFFB8BB26, "synNum", 0xFFD3869B,
                "synLit", 0xFFFE8019, "synPunct", 0xFFA89984, "synText", 0xFFEBDBB2,
                "synComment", 0xFF928374, "synGlobal", 0xFF8EC07C, "synLink", 0xFF83A598));
    }

    private static Def oneDark() {
        // No gutterBg, changed or diffDel, so complete() derives them; diffDel becomes the error
        // colour 0xFFE06C75.
        return new Def("one-dark", "One Dark", false, pal(
                "windowBg", 0xF0282C34, "titleBg", 0xFF21252B, "panelBg", 0xFF2C313A,
                "cardBg", 0xFF333842, "insetBg", 0xFF21252B, "border", 0xFF181B20,
                "edge", 0xFF3E4451, "accent", 0xFF61AFEF, "text", 0xFFD7DAE0,
                "textDim", 0xFFABB2BF, "textMuted", 0xFF5C6370, "error", 0xFFE06C75,
                "success", 0xFF98C379, "warn", 0xFFE5C07B, "btn", 0xFF333842,
                "btnHover", 0xFF3E4451, "btnDisabled", 0xFF282C34, "synKey", 0xFFC678DD,
                "synStr", 0xFF98C379, "synNum", 0xFFD19A66, "synLit", 0xFF56B6C2,
                "synPunct", 0xFF848B98, "synText", 0xFFABB2BF, "synComment", 0xFF5C6370,
                "synGlobal", 0xFF56B6C2, "synLink", 0xFF61AFEF));
    }

    /**
     * Static holder only; no instances.
     */
    private Palettes() {}
}
