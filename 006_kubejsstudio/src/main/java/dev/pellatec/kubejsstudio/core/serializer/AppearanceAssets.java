package dev.pellatec.kubejsstudio.core.serializer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.pellatec.kubejsstudio.client.files.LangKeys;
import dev.pellatec.kubejsstudio.core.op.Backend;
import dev.pellatec.kubejsstudio.core.op.SetAppearance;
import dev.pellatec.kubejsstudio.core.op.SetProperty;
import dev.pellatec.kubejsstudio.core.op.TooltipLine;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Emits the per-item appearance (name, texture and tooltip) as assets: language strings in
 * {@code lang/en_us.json}, item and block models, and KubeJS tooltip scripts. Edits regenerate the
 * manifest, language files and tooltip scripts from the shared {@code kubejsstudio/appearance.json},
 * so multiple items accumulate instead of overwriting.
 */
public final class AppearanceAssets {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Resolved against the kubejs root. Every lang entry, model and tooltip script that generate
     * emits is rebuilt from this one file.
     */
    private static final String MANIFEST = "kubejsstudio/appearance.json";

    /**
     * JS helper that inserts each planned group of lines at its index (-1 meaning before the
     * attribute modifiers, or the end when there are none), then appends the end lines.
     */
    static final String PLACE_FN = """
            function place(lines, plan, end) {
                let at = lines.size()
                for (let i = 0; i < lines.size(); i++) {
                    let c = lines.get(i).getContents()
                    if (c.getKey && String(c.getKey()).startsWith('item.modifiers.')) {
                        at = i > 0 && String(lines.get(i - 1).getString()) == '' ? i - 1 : i
                        break
                    }
                }
                let resolved = plan.map(p => [Math.min(p[0] < 0 ? at : p[0], lines.size()), p[1]])
                let idxs = []
                for (let p of resolved) if (idxs.indexOf(p[0]) < 0) idxs.push(p[0])
                idxs.sort((a, b) => b - a)
                for (let i of idxs) {
                    let group = []
                    for (let p of resolved) if (p[0] == i) group = group.concat(p[1])
                    for (let j = group.length - 1; j >= 0; j--) lines.add(i, group[j])
                }
                end.forEach(l => lines.add(l))
            }
            """;

    /**
     * Writes the manifest entry for each operation and regenerates every derived file from the
     * merged manifest.
     */
    public static List<GeneratedFile> generate(Path kubejsRoot, List<SetAppearance> ops) {
        // A missing manifest reads as an empty object, so the first edit starts a fresh manifest.
        JsonObject manifest = readManifest(kubejsRoot);
        for (SetAppearance op : ops) {
            JsonObject reg = section(manifest, registryOf(op.kind()));
            // The existing entry is reused, so fields this operation leaves blank keep their
            // earlier values.
            JsonObject entry = reg.has(op.targetId()) ? reg.getAsJsonObject(op.targetId()) : new JsonObject();
            // The key and the name are always written together. The lang pass below reads "key"
            // whenever "name" is present.
            if (!op.name().isBlank()) {
                entry.addProperty("key", op.translationKey());
                entry.addProperty("name", op.name());
            }
            if (!op.texture().isBlank()) {
                entry.addProperty("texture", op.texture());
            }
            // null leaves an existing tooltip untouched; an empty list clears it.
            putTooltip(entry, op.tooltip());
            // An entry with no fields left is dropped rather than kept as {}.
            if (entry.size() == 0) {
                reg.remove(op.targetId());
            } else {
                reg.add(op.targetId(), entry);
            }
        }
        // section() creates registry objects on demand. Without this step an untouched "block" or
        // "item" would be written as an empty object.
        for (String r : List.of("item", "block")) {
            if (manifest.has(r) && manifest.getAsJsonObject(r).size() == 0) {
                manifest.remove(r);
            }
        }

        List<GeneratedFile> out = new ArrayList<>();
        // The merged manifest is always the first generated file.
        out.add(file(MANIFEST, manifest));

        // Merge names into each namespace's language file, preserving unrelated translations.
        TreeMap<String, JsonObject> langByNamespace = new TreeMap<>();
        for (String registry : List.of("item", "block")) {
            JsonObject reg = section(manifest, registry);
            for (String id : reg.keySet()) {
                JsonObject entry = reg.getAsJsonObject(id);
                if (entry.has("name")) {
                    String ns = namespaceOf(id);
                    // Each namespace's lang file is read from disk once, and all its names are
                    // added on top. Existing translations for other keys survive.
                    langByNamespace.computeIfAbsent(ns, n -> read(kubejsRoot.resolve(langAsset(n))))
                            .addProperty(entry.get("key").getAsString(), entry.get("name").getAsString());
                }
                if (entry.has("texture")) {
                    // Models are emitted for every textured entry in the manifest, not only those
                    // in ops.
                    out.addAll(models(registry, id, entry.get("texture").getAsString()));
                }
            }
        }
        langByNamespace.forEach((ns, lang) -> out.add(file(langAsset(ns), lang)));

        // Scripts are built from every item that has a tooltip, not just the edited ones.
        Map<String, String> scripts = KubeJsAssembler.tooltipScripts(tooltipItems(manifest));
        // Only the fixed set of tooltip files is considered. One that is no longer needed but
        // exists on disk is overwritten with a comment, so stale tooltips stop applying. One that
        // never existed is not created.
        for (String path : KubeJsAssembler.TOOLTIP_FILES) {
            String content = scripts.get(path);
            if (content != null) {
                out.add(new GeneratedFile(Backend.KUBEJS, path, content));
            } else if (Files.isRegularFile(kubejsRoot.resolve(path))) {
                out.add(new GeneratedFile(Backend.KUBEJS, path,
                        "// kubejsstudio item tooltips; edit in Studio since this file is regenerated"
                                + " from the appearance manifest\n"));
            }
        }
        return out;
    }

    /** Sets {@code tooltip} from the lines, or clears it when there are none. No-op for a null list. */
    private static void putTooltip(JsonObject entry, List<TooltipLine> lines) {
        if (lines == null) {
            return;
        }
        if (lines.isEmpty()) {
            entry.remove("tooltip");
            return;
        }
        JsonArray arr = new JsonArray();
        for (TooltipLine line : lines) {
            arr.add(line.toJson());
        }
        entry.add("tooltip", arr);
    }

    /**
     * The items that carry a tooltip, as parsed lines, for the KubeJS script emitter. Blocks are
     * excluded.
     */
    private static LinkedHashMap<String, List<TooltipLine>> tooltipItems(JsonObject manifest) {
        // Insertion order follows the manifest's key order, so script output order does too.
        LinkedHashMap<String, List<TooltipLine>> items = new LinkedHashMap<>();
        if (!manifest.has("item")) {
            return items;
        }
        JsonObject reg = manifest.getAsJsonObject("item");
        for (String id : reg.keySet()) {
            JsonObject entry = reg.getAsJsonObject(id);
            if (entry.has("tooltip")) {
                items.put(id, parseTooltip(entry));
            }
        }
        return items;
    }

    /**
     * Expects "tooltip" to be an array of objects. Any other shape makes the Gson accessors throw.
     */
    private static List<TooltipLine> parseTooltip(JsonObject entry) {
        List<TooltipLine> lines = new ArrayList<>();
        for (JsonElement el : entry.getAsJsonArray("tooltip")) {
            lines.add(TooltipLine.fromJson(el.getAsJsonObject()));
        }
        return lines;
    }

    /** Whether any line is anchored at the attributes or at a line index, so {@code place} is needed. */
    static boolean needsPlace(List<TooltipLine> lines) {
        for (TooltipLine line : lines) {
            // TOP, NAME and END lines on their own return false.
            if (line.at() == TooltipLine.Anchor.ATTRIBUTES || line.at() == TooltipLine.Anchor.LINE) {
                return true;
            }
        }
        return false;
    }

    /** Whether every line sits at the end. */
    static boolean endOnly(List<TooltipLine> lines) {
        // An empty list counts as end-only.
        for (TooltipLine line : lines) {
            if (line.at() != TooltipLine.Anchor.END) {
                return false;
            }
        }
        return true;
    }

    /** JS expressions (string literals or translatables) for every line at the given anchor, in order. */
    static List<String> anchorExprs(List<TooltipLine> lines, TooltipLine.Anchor at) {
        List<String> out = new ArrayList<>();
        for (TooltipLine line : lines) {
            if (line.at() == at) {
                // Bare string literals rather than Text.of components. Lang keys still become
                // Text.translate.
                out.add(expr(line.text(), false));
            }
        }
        return out;
    }

    /** A JS array literal of the given element expressions. */
    static String arrayJs(List<String> exprs) {
        return "[" + String.join(", ", exprs) + "]";
    }

    /**
     * A JS array of {@code [index, [components]]} groups for the {@code place} call: every
     * {@code TOP} line at head 0, every {@code NAME} line at head 1, every {@code ATTRIBUTES} line
     * at head -1, and each {@code LINE} line at its own 0-based index, in order.
     */
    static String planJs(List<TooltipLine> lines) {
        // Groups are keyed by index in first-seen order: 0, 1, -1, then LINE indices. A LINE line
        // with index 0 joins the TOP group after the TOP lines. For example, TOP "a", LINE 0 "b",
        // ATTRIBUTES "c" gives [[0, [Text.of('a'), Text.of('b')]], [-1, [Text.of('c')]]].
        LinkedHashMap<Integer, List<String>> groups = new LinkedHashMap<>();
        for (TooltipLine.Anchor head : List.of(
                TooltipLine.Anchor.TOP, TooltipLine.Anchor.NAME, TooltipLine.Anchor.ATTRIBUTES)) {
            int idx = head == TooltipLine.Anchor.TOP ? 0 : head == TooltipLine.Anchor.NAME ? 1 : -1;
            for (TooltipLine line : lines) {
                if (line.at() == head) {
                    groups.computeIfAbsent(idx, k -> new ArrayList<>()).add(expr(line.text(), true));
                }
            }
        }
        for (TooltipLine line : lines) {
            if (line.at() == TooltipLine.Anchor.LINE) {
                groups.computeIfAbsent(line.line(), k -> new ArrayList<>()).add(expr(line.text(), true));
            }
        }
        List<String> parts = new ArrayList<>();
        // Group order in the array does not matter. place resolves every index against the
        // unmodified tooltip, clamps it to its size, and inserts from the highest index down. A
        // LINE index of 3 therefore still means before the original fourth line, even when TOP
        // lines are also added.
        groups.forEach((index, exprs) -> parts.add("[" + index + ", " + arrayJs(exprs) + "]"));
        return arrayJs(parts);
    }

    /** A JS array of the {@code END}-anchored component expressions, in order. */
    static String endJs(List<TooltipLine> lines) {
        List<String> out = new ArrayList<>();
        for (TooltipLine line : lines) {
            if (line.at() == TooltipLine.Anchor.END) {
                out.add(expr(line.text(), true));
            }
        }
        return arrayJs(out);
    }

    /** A JS component expression: a translatable when the text is a lang key, else a literal. */
    private static String expr(String text, boolean component) {
        // Text matching the lang-key pattern is embedded as is, without escaping.
        if (LangKeys.LANG_KEY.matcher(text).matches()) {
            return "Text.translate('" + text + "')";
        }
        String literal = "'" + escape(text) + "'";
        // With component false the bare quoted string is returned.
        return component ? "Text.of(" + literal + ")" : literal;
    }

    /** Escapes backslashes, single quotes, carriage returns and newlines for a single-quoted string. */
    private static String escape(String value) {
        // Backslashes are escaped first so the backslashes added for quotes are not doubled. A
        // carriage return is dropped, so CRLF becomes a single \n. For example, a'b\ becomes
        // 'a\'b\\'.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "")
                .replace("\n", "\\n");
    }

    public static Set<String> managedIds(Path kubejsRoot, SetProperty.Kind kind) {
        // A fresh copy in manifest order. The empty section that section() may add lives only on
        // this freshly read object and is never written.
        return new LinkedHashSet<>(section(shownManifest(kubejsRoot), registryOf(kind)).keySet());
    }

    /** Returns {@code [name, textureId, encodedTooltip]}, empty strings when nothing is set. */
    public static String[] current(Path kubejsRoot, SetProperty.Kind kind, String id) {
        JsonObject reg = section(shownManifest(kubejsRoot), registryOf(kind));
        if (!reg.has(id)) {
            // Always three non-null strings, so callers can index without checks.
            return new String[] {"", "", ""};
        }
        JsonObject e = reg.getAsJsonObject(id);
        return new String[] {
                e.has("name") ? e.get("name").getAsString() : "",
                e.has("texture") ? e.get("texture").getAsString() : "",
                e.has("tooltip") ? TooltipLine.encode(parseTooltip(e)) : ""};
    }

    private static JsonObject readManifest(Path kubejsRoot) {
        return read(kubejsRoot.resolve(MANIFEST));
    }

    /** The manifest as shown: one that cannot be read shows as empty, while writers read it through readManifest. */
    private static JsonObject shownManifest(Path kubejsRoot) {
        try {
            return readManifest(kubejsRoot);
        } catch (UncheckedIOException ex) {
            return new JsonObject();
        }
    }

    /**
     * Removes the managed appearance for {@code id}: its manifest entry, its model files, its
     * language key, and its tooltip from the regenerated tooltip scripts. Returns whether anything
     * was present to remove.
     */
    public static boolean remove(Path kubejsRoot, SetProperty.Kind kind, String id) throws IOException {
        // Unlike generate, this writes and deletes files directly.
        Path manifestPath = kubejsRoot.resolve(MANIFEST);
        JsonObject manifest = readManifest(kubejsRoot);
        String registry = registryOf(kind);
        JsonObject reg = section(manifest, registry);
        if (!reg.has(id)) {
            return false;
        }
        // Taken out of the in-memory manifest first, so the tooltip regeneration below no longer
        // sees it.
        JsonObject entry = reg.remove(id).getAsJsonObject();

        // Its model files, for a textured appearance.
        if (entry.has("texture")) {
            // Paths come from the registry and id alone. The texture value only signals that
            // models were generated.
            for (String rel : modelPaths(registry, id)) {
                Files.deleteIfExists(kubejsRoot.resolve(rel));
            }
        }

        // The name lang key, dropping the language file if it empties.
        if (entry.has("key")) {
            Path lang = kubejsRoot.resolve(langAsset(namespaceOf(id)));
            JsonObject langJson = read(lang);
            langJson.remove(entry.get("key").getAsString());
            if (langJson.size() == 0) {
                Files.deleteIfExists(lang);
            } else {
                write(lang, langJson);
            }
        }

        // An emptied registry section is dropped.
        if (reg.size() == 0) {
            manifest.remove(registry);
        }

        // Regenerate the tooltip scripts without it, deleting those no longer needed.
        if (entry.has("tooltip")) {
            // Only needed when the removed entry had a tooltip. Unlike generate, scripts that are
            // no longer needed are deleted, not replaced with a comment.
            Map<String, String> scripts = KubeJsAssembler.tooltipScripts(tooltipItems(manifest));
            for (String rel : KubeJsAssembler.TOOLTIP_FILES) {
                Path p = kubejsRoot.resolve(rel);
                String content = scripts.get(rel);
                if (content == null) {
                    Files.deleteIfExists(p);
                } else {
                    Files.createDirectories(p.getParent());
                    Files.writeString(p, content);
                }
            }
        }

        if (manifest.size() == 0) {
            Files.deleteIfExists(manifestPath);
        } else {
            write(manifestPath, manifest);
        }
        return true;
    }

    // Blocks get the blockstate, the block model and the item model; items (and any other
    // registry) get just the item model.
    private static List<String> modelPaths(String registry, String id) {
        // An id without a colon uses the minecraft namespace. For example, "stone" gives
        // assets/minecraft/models/item/stone.json.
        String ns = namespaceOf(id);
        String path = pathOf(id);
        String itemModel = "assets/" + ns + "/models/item/" + path + ".json";
        if (!registry.equals("block")) {
            return List.of(itemModel);
        }
        // models() relies on this order: blockstate at 0, block model at 1, item model at 2.
        return List.of(
                "assets/" + ns + "/blockstates/" + path + ".json",
                "assets/" + ns + "/models/block/" + path + ".json",
                itemModel);
    }

    private static List<GeneratedFile> models(String registry, String id, String texture) {
        List<String> paths = modelPaths(registry, id);
        if (!registry.equals("block")) {
            // A flat item sprite, with the texture in layer0.
            return List.of(file(paths.get(0), model("minecraft:item/generated", "layer0", texture)));
        }
        String blockModel = namespaceOf(id) + ":block/" + pathOf(id);

        JsonObject variant = new JsonObject();
        variant.addProperty("model", blockModel);
        JsonObject variants = new JsonObject();
        // The single "" variant covers a block with no state properties.
        variants.add("", variant);
        JsonObject blockstate = new JsonObject();
        blockstate.add("variants", variants);

        JsonObject itemModel = new JsonObject();
        // The block's item renders its block model.
        itemModel.addProperty("parent", blockModel);

        return List.of(
                file(paths.get(0), blockstate),
                file(paths.get(1), model("minecraft:block/cube_all", "all", texture)),
                file(paths.get(2), itemModel));
    }

    private static JsonObject model(String parent, String slot, String texture) {
        JsonObject textures = new JsonObject();
        textures.addProperty(slot, texture);
        JsonObject model = new JsonObject();
        model.addProperty("parent", parent);
        model.add("textures", textures);
        return model;
    }

    private static JsonObject section(JsonObject manifest, String registry) {
        // Mutates the given manifest. Callers that write it back remove empty sections first.
        if (!manifest.has(registry)) {
            manifest.add(registry, new JsonObject());
        }
        return manifest.getAsJsonObject(registry);
    }

    private static String langAsset(String namespace) {
        return "assets/" + namespace + "/lang/en_us.json";
    }

    private static JsonObject read(Path file) {
        // A missing file yields an empty object. An I/O failure, malformed JSON or a non-object
        // root throws, so an existing file is never treated as empty.
        if (!Files.isRegularFile(file)) {
            return new JsonObject();
        }
        try {
            return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        } catch (RuntimeException ex) {
            throw new UncheckedIOException(new IOException(file + " is not a JSON object", ex));
        }
    }

    private static void write(Path file, JsonObject json) throws IOException {
        Files.createDirectories(file.getParent());
        // Trailing newline, matching file().
        Files.writeString(file, GSON.toJson(json) + "\n");
    }

    private static GeneratedFile file(String path, JsonObject json) {
        return new GeneratedFile(Backend.KUBEJS, path, GSON.toJson(json) + "\n");
    }

    private static String registryOf(SetProperty.Kind kind) {
        // Every kind other than BLOCK maps to the item registry.
        return kind == SetProperty.Kind.BLOCK ? "block" : "item";
    }

    private static String namespaceOf(String id) {
        // Splits at the first colon: "mymod:ruby" gives "mymod", and "stone" gives "minecraft".
        int colon = id.indexOf(':');
        return colon < 0 ? "minecraft" : id.substring(0, colon);
    }

    private static String pathOf(String id) {
        // Splits at the first colon: "mymod:ruby" gives "ruby", and "stone" gives "stone".
        int colon = id.indexOf(':');
        return colon < 0 ? id : id.substring(colon + 1);
    }

    private AppearanceAssets() {
    }
}
