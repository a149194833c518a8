/*
 * Merges queued KubeJS operations into the generated script files, keyed by id, and returns the
 * new contents as GeneratedFile values without writing them. assemble sorts each operation into a
 * bucket by its type. Each bucket's builder re-reads the file it owns through statements(), which
 * takes the first callee(...) body, splits it with JsFormat and trims each statement with
 * chainPrefix. The builder keys those statements with a regex into a LinkedHashMap, overwrites
 * matching ids with freshly serialized ones, and wraps the result through KubeJSSerializer. The
 * remove* methods reuse the same parsers but write or delete the file directly. tooltipScripts is
 * a separate path that builds a server script and, when needed, a client script.
 */
package dev.pellatec.kubejsstudio.core.serializer;

import dev.pellatec.kubejsstudio.core.op.Backend;
import dev.pellatec.kubejsstudio.core.op.BulkRemoveRecipes;
import dev.pellatec.kubejsstudio.core.op.EditLoot;
import dev.pellatec.kubejsstudio.core.op.EditTag;
import dev.pellatec.kubejsstudio.core.op.KubeScript;
import dev.pellatec.kubejsstudio.core.op.Operation;
import dev.pellatec.kubejsstudio.core.op.TooltipLine;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns all queued KubeJS ops into the generated scripts. Recipes share recipes.js, tag edits get
 * one tags/&lt;registry&gt;.js per registry, loot edits share loot_tables.js, property and registry
 * additions go to startup scripts, and custom scripts share kubejsstudio.js. Existing generated
 * scripts are parsed and merged by id.
 */
public final class KubeJsAssembler {
    /**
     * Server-side files live under this path relative to the kubejs root; property and
     * registry-addition files use STARTUP_DIR instead.
     */
    private static final String DIR = "server_scripts/kubejsstudio";
    private static final String STARTUP_DIR = "startup_scripts/kubejsstudio";
    /**
     * The order is relied on: index 0 is the server tooltip script and index 1 is the client
     * script that tooltipScripts fills.
     */
    public static final java.util.List<String> TOOLTIP_FILES = java.util.List.of(DIR + "/tooltips.js", "client_scripts/kubejsstudio/tooltips.js");
    public static final String TOOLTIP_EVENT = "ItemEvents.modifyTooltips";

    public static final String TOOLTIP_HEADER = "// kubejsstudio item tooltips; edit in Studio since this file is regenerated from the appearance manifest\n";

    public static final String TOOLTIP_HINT = "Takes effect after /reload; Above attributes and Line number anchors also need F3+T";
    public static final String TOOLTIP_WHEN = "applies on /reload";

    /**
     * Tooltip edits are grouped per item: items that need placement get a dynamic tooltip resolved by
     * the client script's <code>place</code> helper; items with only End lines use
     * <code>event.add</code>; the rest become index inserts in the server script.
     */
    public static Map<String, String> tooltipScripts(Map<String, java.util.List<TooltipLine>> items) {
        // With no items, no tooltip file is produced at all. Otherwise the server file is always
        // produced.
        if (items.isEmpty()) {
            return Map.of();
        }
        StringBuilder server = new StringBuilder();
        StringBuilder client = new StringBuilder();
        for (Map.Entry<String, java.util.List<TooltipLine>> e : items.entrySet()) {
            String id = e.getKey();
            java.util.List<TooltipLine> lines = e.getValue();
            // The three cases are tested in this order, so an item that needs placement takes the
            // dynamic route even if all its lines are End lines.
            if (AppearanceAssets.needsPlace(lines)) {
                // The server marks the item with the dynamic key 'kubejsstudio/<id>' and the
                // client registers a handler under the identical key; the two strings must stay in
                // step.
                server.append("    event.modify('").append(id).append("', text => text.dynamic('kubejsstudio/").append(id).append("'))\n");
                client.append("ItemEvents.dynamicTooltips('kubejsstudio/").append(id).append("', event => place(event.lines, ")
                        .append(AppearanceAssets.planJs(lines)).append(", ").append(AppearanceAssets.endJs(lines)).append("))\n");
            } else if (AppearanceAssets.endOnly(lines)) {
                server.append("    event.add('").append(id).append("', ")
                        .append(AppearanceAssets.arrayJs(AppearanceAssets.anchorExprs(lines, TooltipLine.Anchor.END))).append(")\n");
            } else {
                // Index inserts against the tooltip's line list: TOP lines go in at index 0 and
                // push the item name down.
                java.util.List<String> top = AppearanceAssets.anchorExprs(lines, TooltipLine.Anchor.TOP);
                java.util.List<String> name = AppearanceAssets.anchorExprs(lines, TooltipLine.Anchor.NAME);
                java.util.List<String> end = AppearanceAssets.anchorExprs(lines, TooltipLine.Anchor.END);
                java.util.List<String> stmts = new ArrayList<>();
                if (!top.isEmpty()) {
                    stmts.add("text.insert(0, " + AppearanceAssets.arrayJs(top) + ")");
                }
                if (!name.isEmpty()) {
                    // After the TOP lines are inserted, the name sits at index top.size(), so NAME
                    // lines go just after it. For example, 2 top lines put the name at 2 and the
                    // NAME lines at 3.
                    stmts.add("text.insert(" + (1 + top.size()) + ", " + AppearanceAssets.arrayJs(name) + ")");
                }
                if (!end.isEmpty()) {
                    stmts.add("text.add(" + AppearanceAssets.arrayJs(end) + ")");
                }
                // All statements for one item share a single arrow body, joined with "; ".
                server.append("    event.modify('").append(id).append("', text => { ").append(String.join("; ", stmts)).append(" })\n");
            }
        }
        Map<String, String> out = new LinkedHashMap<>();
        out.put(TOOLTIP_FILES.get(0),
                TOOLTIP_HEADER + TOOLTIP_EVENT + "(event => {\n" + server + "})\n");
        // The client file exists only when at least one item took the placement route, and it
        // prepends the place helper that those handlers call.
        if (client.length() > 0) {
            // In place(), the anchor 'at' is the first line whose contents carry a translation key
            // starting with 'item.modifiers.', moved back one when the previous line is blank;
            // with no such line it is the end. Negative plan indices resolve to that anchor, and
            // every index is clamped to the line count. Groups are inserted from the highest index
            // down, so earlier inserts don't shift later targets. Within a group, lines are added
            // in reverse at the same index so they end up in plan order. End lines are appended
            // last.
            out.put(TOOLTIP_FILES.get(1), TOOLTIP_HEADER
                    + "function place(lines, plan, end) {\n"
                    + "    let at = lines.size()\n"
                    + "    for (let i = 0; i < lines.size(); i++) {\n"
                    + "        let c = lines.get(i).getContents()\n"
                    + "        if (c.getKey && String(c.getKey()).startsWith('item.modifiers.')) {\n"
                    + "            at = i > 0 && String(lines.get(i - 1).getString()) == '' ? i - 1 : i\n"
                    + "            break\n"
                    + "        }\n"
                    + "    }\n"
                    + "    let resolved = plan.map(p => [Math.min(p[0] < 0 ? at : p[0], lines.size()), p[1]])\n"
                    + "    let idxs = []\n"
                    + "    for (let p of resolved) if (idxs.indexOf(p[0]) < 0) idxs.push(p[0])\n"
                    + "    idxs.sort((a, b) => b - a)\n"
                    + "    for (let i of idxs) {\n"
                    + "        let group = []\n"
                    + "        for (let p of resolved) if (p[0] == i) group = group.concat(p[1])\n"
                    + "        for (let j = group.length - 1; j >= 0; j--) lines.add(i, group[j])\n"
                    + "    }\n"
                    + "    end.forEach(l => lines.add(l))\n"
                    + "}\n" + client);
        }
        return out;
    }

    // Matches either a .id('...') call or an id: '...' property.
    private static final Pattern ID =
            Pattern.compile("\\.id\\(\\s*[\"']([^\"']+)[\"']\\s*\\)|id:\\s*[\"']([^\"']+)[\"']");
    /**
     * This and the patterns below each capture the first string argument of one call shape; that
     * argument becomes the merge key for its file.
     */
    private static final Pattern MODIFY = Pattern.compile("event\\.modify\\(\\s*[\"']([^\"']+)[\"']");
    private static final Pattern TAG_LINE =
            Pattern.compile("event\\.(?:add|remove|removeAll)\\(\\s*[\"']([^\"']+)[\"']");
    private static final Pattern LOOT_LINE = Pattern.compile("event\\.json\\(\\s*[\"']([^\"']+)[\"']");
    private static final Pattern CREATE_LINE = Pattern.compile("event\\.create\\(\\s*[\"']([^\"']+)[\"']");

    /**
     * Equals the first line that header("custom: " + id) produces, which is how parseScripts finds
     * block boundaries in kubejsstudio.js.
     */
    private static final String CUSTOM_MARK = "// kubejsstudio custom: ";
    private static final String LOOT_HEADER =
            "// kubejsstudio loot tables; re-apply merges by table id\n";
    private static final String PROP_HEADER =
            "// kubejsstudio item/block properties; re-apply merges by id\n";

    /**
     * Files touched by one apply: recipes.js, kubejsstudio.js (script and bulk-removal ops merged), one
     * tags/&lt;registry&gt;.js per registry, loot_tables.js, the property files, the registry files
     * and the appearance assets. Each file is merged by id with its existing contents.
     */
    public static List<GeneratedFile> assemble(Path kubejsRoot, List<Operation> ops) {
        // Property and registry-addition files resolve against kubejsRoot with STARTUP_DIR instead
        // of this directory.
        Path scriptsDir = kubejsRoot.resolve(DIR);
        List<GeneratedFile> out = new ArrayList<>();
        List<Operation> recipeOps = new ArrayList<>();
        List<Operation> scripts = new ArrayList<>();
        // TreeMap keeps the per-registry files in sorted registry order, so the output list is the
        // same for the same input.
        Map<String, List<EditTag>> tagsByRegistry = new TreeMap<>();
        List<EditLoot> lootEdits = new ArrayList<>();
        List<dev.pellatec.kubejsstudio.core.op.SetProperty> itemProps = new ArrayList<>();
        List<dev.pellatec.kubejsstudio.core.op.SetProperty> blockProps = new ArrayList<>();
        Map<String, List<dev.pellatec.kubejsstudio.core.op.CreateEntry>> creates = new TreeMap<>();
        List<dev.pellatec.kubejsstudio.core.op.SetAppearance> appearances = new ArrayList<>();
        // The first matching branch wins, and any type not tested here falls through to recipeOps
        // and ends up in recipes.js.
        for (Operation op : ops) {
            if (op instanceof dev.pellatec.kubejsstudio.core.op.SetAppearance sa) {
                appearances.add(sa);
            } else if (op instanceof dev.pellatec.kubejsstudio.core.op.CreateEntry ce) {
                creates.computeIfAbsent(ce.registry(), k -> new ArrayList<>()).add(ce);
            } else if (op instanceof KubeScript || op instanceof BulkRemoveRecipes) {
                scripts.add(op);
            } else if (op instanceof EditTag et) {
                tagsByRegistry.computeIfAbsent(et.registry(), k -> new ArrayList<>()).add(et);
            } else if (op instanceof EditLoot el) {
                lootEdits.add(el);
            } else if (op instanceof dev.pellatec.kubejsstudio.core.op.SetProperty sp) {
                (sp.kind() == dev.pellatec.kubejsstudio.core.op.SetProperty.Kind.BLOCK ? blockProps : itemProps).add(sp);
            } else {
                recipeOps.add(op);
            }
        }
        // A file is produced only for a non-empty bucket, so existing files of the other kinds are
        // left untouched by this apply.
        if (!recipeOps.isEmpty()) {
            out.add(recipeFile(scriptsDir, recipeOps));
        }
        if (!scripts.isEmpty()) {
            out.add(scriptFile(scriptsDir, scripts));
        }
        for (Map.Entry<String, List<EditTag>> e : tagsByRegistry.entrySet()) {
            out.add(tagFile(scriptsDir, e.getKey(), e.getValue()));
        }
        if (!lootEdits.isEmpty()) {
            out.add(lootFile(scriptsDir, lootEdits));
        }
        if (!itemProps.isEmpty()) {
            out.add(propertyFile(kubejsRoot, "item_properties.js", "ItemEvents", itemProps));
        }
        if (!blockProps.isEmpty()) {
            out.add(propertyFile(kubejsRoot, "block_properties.js", "BlockEvents", blockProps));
        }
        for (Map.Entry<String, List<dev.pellatec.kubejsstudio.core.op.CreateEntry>> e : creates.entrySet()) {
            // Each registry gets its own startup file, named by CreateEntry.scriptFile.
            out.add(createFile(kubejsRoot, dev.pellatec.kubejsstudio.core.op.CreateEntry.scriptFile(e.getKey()), e.getKey(),
                    e.getValue()));
        }
        if (!appearances.isEmpty()) {
            out.addAll(AppearanceAssets.generate(kubejsRoot, appearances));
        }
        return out;
    }

    private static GeneratedFile createFile(Path kubejsRoot, String fileName, String registry,
                                            List<dev.pellatec.kubejsstudio.core.op.CreateEntry> ops) {
        // Existing entries are parsed first so their order survives. A new op with a known id
        // replaces that entry in place, and an unknown id is appended at the end.
        Path file = kubejsRoot.resolve(STARTUP_DIR).resolve(fileName);
        Map<String, String> lines = new LinkedHashMap<>();
        parseCreate(file, lines);
        for (dev.pellatec.kubejsstudio.core.op.CreateEntry ce : ops) {
            lines.put(ce.id(), KubeJSSerializer.statement(ce));
        }
        return new GeneratedFile(Backend.KUBEJS, STARTUP_DIR + "/" + fileName,
                CREATE_HEADER + KubeJSSerializer.wrapRegistry(registry, joinBlocks(lines)));
    }

    /**
     * Statements in which no event.create('...') is found get no key and are therefore lost when
     * the file is rewritten.
     */
    private static void parseCreate(Path file, Map<String, String> lines) {
        for (String st : statements(file, "StartupEvents.registry")) {
            Matcher m = CREATE_LINE.matcher(st);
            if (m.find()) {
                lines.put(m.group(1), st);
            }
        }
    }

    /**
     * Returns false when the id is absent or when writing or deleting fails. Removing the last
     * entry deletes the file instead of writing an empty wrapper. A read failure surfaces as
     * UncheckedIOException from statements().
     */
    public static boolean removeCreated(Path kubejsRoot, String registry, String id) {
        String fileName = dev.pellatec.kubejsstudio.core.op.CreateEntry.scriptFile(registry);
        Path file = kubejsRoot.resolve(STARTUP_DIR).resolve(fileName);
        Map<String, String> lines = new LinkedHashMap<>();
        parseCreate(file, lines);
        if (lines.remove(id) == null) {
            return false;
        }
        try {
            if (lines.isEmpty()) {
                Files.deleteIfExists(file);
            } else {
                Files.writeString(file,
                        CREATE_HEADER + KubeJSSerializer.wrapRegistry(registry, joinBlocks(lines)));
            }
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    private static GeneratedFile propertyFile(Path kubejsRoot, String fileName, String eventClass,
                                              List<dev.pellatec.kubejsstudio.core.op.SetProperty> ops) {
        // Entries are keyed by targetId, which must equal the first event.modify argument for
        // later parses to find them again.
        Path file = kubejsRoot.resolve(STARTUP_DIR).resolve(fileName);
        Map<String, String> lines = new LinkedHashMap<>();
        parseModify(file, eventClass, lines);
        for (dev.pellatec.kubejsstudio.core.op.SetProperty sp : ops) {
            lines.put(sp.targetId(), KubeJSSerializer.statement(sp));
        }
        return new GeneratedFile(Backend.KUBEJS, STARTUP_DIR + "/" + fileName,
                PROP_HEADER + KubeJSSerializer.wrapModification(eventClass, joinBlocks(lines)));
    }

    /**
     * The callee is built as eventClass + ".modification", for example "ItemEvents.modification"
     * for item properties.
     */
    private static void parseModify(Path file, String eventClass, Map<String, String> lines) {
        for (String st : statements(file, eventClass + ".modification")) {
            Matcher m = MODIFY.matcher(st);
            if (m.find()) {
                lines.put(m.group(1), st);
            }
        }
    }

    /**
     * Returns null when recipes.js is missing or the id is absent. The value may hold several
     * statements joined by newlines when they share an id.
     */
    public static String recipeStatement(Path kubejsRoot, String id) {
        Path file = kubejsRoot.resolve(DIR).resolve("recipes.js");
        if (!Files.isRegularFile(file)) {
            return null;
        }
        Map<String, String> lines = new LinkedHashMap<>();
        parseExisting(file, lines, new ArrayList<>());
        return lines.get(id);
    }

    /**
     * Returns null when no block has this id; otherwise returns the body with its marker comment
     * and event wrapper removed.
     */
    public static String customScript(Path kubejsRoot, String id) {
        Map<String, String> blocks = new LinkedHashMap<>();
        parseScripts(kubejsRoot.resolve(DIR).resolve("kubejsstudio.js"), blocks);
        String block = blocks.get(id);
        return block == null ? null : unwrapEvent(block);
    }

    /** Pure body of a wrapped custom block, comment and wrapper stripped so edits don't re-wrap themselves. */
    private static String unwrapEvent(String block) {
        // The -1 limit keeps trailing empty strings, which the trailing-blank loop below then
        // trims.
        List<String> lines = new ArrayList<>(List.of(block.split("\n", -1)));
        while (!lines.isEmpty() && (lines.get(0).startsWith("//") || lines.get(0).isBlank())) {
            lines.remove(0);
        }
        while (!lines.isEmpty() && lines.get(lines.size() - 1).isBlank()) {
            lines.remove(lines.size() - 1);
        }
        // Unwrapping happens only when the first remaining line ends with "=> {" and the last is
        // exactly "})". Inner lines lose one 4-space indent, so "    event.x()" becomes
        // "event.x()". Any other shape returns the original block, comment included.
        if (lines.size() >= 2 && lines.get(0).endsWith("=> {") && lines.get(lines.size() - 1).equals("})")) {
            StringBuilder out = new StringBuilder();
            for (String line : lines.subList(1, lines.size() - 1)) {
                out.append(line.startsWith("    ") ? line.substring(4) : line).append("\n");
            }
            return out.toString();
        }
        return block;
    }

    /** Re-read the generated recipes.js and drop one id; returns whether anything changed. */
    public static boolean removeRecipe(Path kubejsRoot, String id) {
        Path file = kubejsRoot.resolve(DIR).resolve("recipes.js");
        // Files.delete is used below because the file was just confirmed to exist.
        if (!Files.isRegularFile(file)) {
            return false;
        }
        Map<String, String> lines = new LinkedHashMap<>();
        List<String> extras = new ArrayList<>();
        parseExisting(file, lines, extras);
        if (lines.remove(id) == null) {
            return false;
        }
        try {
            // Statements without an id keep the file alive even after the last identified recipe
            // is removed.
            if (lines.isEmpty() && extras.isEmpty()) {
                Files.delete(file);
            } else {
                Files.writeString(file, renderRecipes(lines, extras));
            }
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * The caller passes the full file path and the event class, for example "ItemEvents", that
     * wraps its body.
     */
    public static boolean removeProperty(Path file, String eventClass, String id) {
        Map<String, String> lines = new LinkedHashMap<>();
        parseModify(file, eventClass, lines);
        if (lines.remove(id) == null) {
            return false;
        }
        try {
            if (lines.isEmpty()) {
                Files.deleteIfExists(file);
            } else {
                Files.writeString(file, PROP_HEADER + KubeJSSerializer.wrapModification(eventClass, joinBlocks(lines)));
            }
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    private static GeneratedFile recipeFile(Path scriptsDir, List<Operation> ops) {
        Map<String, String> lines = new LinkedHashMap<>();
        List<String> extras = new ArrayList<>();
        parseExisting(scriptsDir.resolve("recipes.js"), lines, extras);
        for (Operation op : ops) {
            // A new op replaces everything previously merged under its id, including any
            // event.remove lines collected there.
            lines.put(KubeJSSerializer.idOf(op), KubeJSSerializer.statement(op));
        }
        return new GeneratedFile(Backend.KUBEJS, DIR + "/recipes.js",
                renderRecipes(lines, extras));
    }

    /**
     * Anything starting with <code>event.json()</code> is data generation;
     * everything else belongs in ServerEvents.recipes.
     */
    static String wrapScript(String body) {
        // The strip only affects this test; the body is passed to the wrapper unstripped.
        return body.strip().startsWith("event.json(")
                ? KubeJSSerializer.wrapGenerateData(body)
                : KubeJSSerializer.wrap(body);
    }

    /** Data-generation and recipe-event statements must not share one ServerEvents block. */
    private static String renderRecipes(Map<String, String> lines, List<String> extras) {
        // Merged values are split per line so each line is routed on its own. event.json lines go
        // to the generateData block, which is written first, and all other lines go to the recipes
        // block.
        StringBuilder data = new StringBuilder();
        StringBuilder events = new StringBuilder();
        for (String value : lines.values()) {
            for (String line : value.split("\n")) {
                (line.startsWith("event.json(") ? data : events).append(line).append("\n");
            }
        }
        // Unidentified statements are routed by their first line only; they are not split.
        for (String line : extras) {
            (line.startsWith("event.json(") ? data : events).append(line).append("\n");
        }
        StringBuilder out = new StringBuilder(header("recipes; re-apply merges by recipe id"));
        if (data.length() > 0) {
            out.append(KubeJSSerializer.wrapGenerateData(data.toString()));
        }
        if (events.length() > 0) {
            out.append(KubeJSSerializer.wrap(events.toString()));
        }
        return out.toString();
    }

    /** Custom scripts merge by id like recipes. */
    private static GeneratedFile scriptFile(Path scriptsDir, List<Operation> ops) {
        Map<String, String> blocks = new LinkedHashMap<>();
        parseScripts(scriptsDir.resolve("kubejsstudio.js"), blocks);
        for (Operation op : ops) {
            String id = KubeJSSerializer.idOf(op);
            // Each block starts with the marker line that parseScripts later uses to split the
            // file back into blocks, and an existing id is replaced in its original position.
            blocks.put(id, header("custom: " + id)
                    + wrapScript(KubeJSSerializer.statement(op)));
        }
        StringBuilder sb = new StringBuilder();
        // Blocks are concatenated directly with no separator between them.
        for (String b : blocks.values()) {
            sb.append(b);
        }
        return new GeneratedFile(Backend.KUBEJS, DIR + "/kubejsstudio.js", sb.toString());
    }

    private static void parseScripts(Path file, Map<String, String> blocks) {
        // A missing file leaves blocks empty. A read error is rethrown unchecked, so no partial
        // result is used for a rewrite.
        if (!Files.isRegularFile(file)) {
            return;
        }
        try {
            String id = null;
            StringBuilder cur = null;
            for (String line : Files.readAllLines(file)) {
                // A block runs from its marker line up to the next marker or the end of the file.
                // Lines before the first marker have no block and are dropped when the file is
                // rewritten.
                if (line.startsWith(CUSTOM_MARK)) {
                    if (id != null) {
                        blocks.put(id, cur.toString());
                    }
                    id = line.substring(CUSTOM_MARK.length()).strip();
                    cur = new StringBuilder();
                    cur.append(line).append("\n");
                } else if (cur != null) {
                    cur.append(line).append("\n");
                }
            }
            if (id != null) {
                blocks.put(id, cur.toString());
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    private static GeneratedFile tagFile(Path scriptsDir, String registry, List<EditTag> ops) {
        Map<String, String> lines = new LinkedHashMap<>();
        // The tag file name is derived from the registry, matching the path removeTag reads.
        parseTagFile(scriptsDir.resolve("tags/" + registry + ".js"), lines);
        for (EditTag et : ops) {
            // A new op replaces all statements merged under that tag id, whether they were add,
            // remove or removeAll.
            lines.put(et.tagId(), KubeJSSerializer.statement(et));
        }
        return new GeneratedFile(Backend.KUBEJS, DIR + "/tags/" + registry + ".js",
                tagHeader(registry) + KubeJSSerializer.wrapTags(registry, joinBlocks(lines)));
    }

    private static GeneratedFile lootFile(Path scriptsDir, List<EditLoot> ops) {
        Map<String, String> lines = new LinkedHashMap<>();
        parseLootFile(scriptsDir.resolve("loot_tables.js"), lines);
        for (EditLoot el : ops) {
            // Entries are keyed by tableId, which must equal what lootTableId derives from the
            // event.json path for later merges to line up.
            lines.put(el.tableId(), KubeJSSerializer.statement(el));
        }
        return new GeneratedFile(Backend.KUBEJS, DIR + "/loot_tables.js",
                LOOT_HEADER + KubeJSSerializer.wrapGenerateData(joinBlocks(lines)));
    }

    /** Re-read the generated tags/&lt;registry&gt;.js and drop one tag id; returns whether anything changed. */
    public static boolean removeTag(Path kubejsRoot, String registry, String tagId) {
        Path file = kubejsRoot.resolve(DIR).resolve("tags/" + registry + ".js");
        Map<String, String> lines = new LinkedHashMap<>();
        parseTagFile(file, lines);
        if (lines.remove(tagId) == null) {
            return false;
        }
        try {
            // Removing the last tag deletes the file rather than leaving an empty
            // ServerEvents.tags wrapper.
            if (lines.isEmpty()) {
                Files.deleteIfExists(file);
            } else {
                Files.writeString(file, tagHeader(registry) + KubeJSSerializer.wrapTags(registry, joinBlocks(lines)));
            }
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /** Re-read the generated loot_tables.js and drop one table id; returns whether anything changed. */
    public static boolean removeLoot(Path kubejsRoot, String tableId) {
        Path file = kubejsRoot.resolve(DIR).resolve("loot_tables.js");
        Map<String, String> lines = new LinkedHashMap<>();
        parseLootFile(file, lines);
        if (lines.remove(tableId) == null) {
            return false;
        }
        try {
            if (lines.isEmpty()) {
                // Removing the last table deletes the file rather than leaving an empty
                // generateData wrapper.
                Files.deleteIfExists(file);
            } else {
                Files.writeString(file,
                        LOOT_HEADER + KubeJSSerializer.wrapGenerateData(joinBlocks(lines)));
            }
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    private static void parseTagFile(Path file, Map<String, String> lines) {
        for (String st : statements(file, "ServerEvents.tags")) {
            Matcher m = TAG_LINE.matcher(st);
            if (!m.find()) {
                continue;
            }
            // Several statements for one tag, such as an add and a remove, are joined with a
            // newline under the same key so they stay together.
            lines.merge(m.group(1), st, (a, b) -> a + "\n" + b);
        }
    }

    /**
     * Only event.json calls whose path is ns:loot_table/... are kept; other data paths in the same
     * block are dropped on rewrite.
     */
    private static void parseLootFile(Path file, Map<String, String> lines) {
        for (String st : statements(file, "ServerEvents.generateData")) {
            Matcher m = LOOT_LINE.matcher(st);
            if (!m.find()) {
                continue;
            }
            String id = lootTableId(m.group(1));
            if (id != null) {
                lines.put(id, st);
            }
        }
    }

    /**
     * Example: "minecraft:loot_table/blocks/stone" becomes "minecraft:blocks/stone". A path with
     * no colon or without the loot_table/ prefix yields null. No ".json" suffix is stripped here,
     * unlike in recipeDataId.
     */
    private static String lootTableId(String arg) {
        int c = arg.indexOf(':');
        if (c < 0) {
            return null;
        }
        String rest = arg.substring(c + 1);
        return rest.startsWith("loot_table/")
                ? arg.substring(0, c) + ":" + rest.substring("loot_table/".length())
                : null;
    }

    /**
     * Each value is followed by a newline, in map insertion order.
     */
    private static String joinBlocks(Map<String, String> lines) {
        StringBuilder body = new StringBuilder();
        for (String block : lines.values()) {
            body.append(block).append("\n");
        }
        return body.toString();
    }

    private static String tagHeader(String registry) {
        return header(registry + " tags; re-apply merges by tag id");
    }

    /**
     * Used by both createFile and removeCreated, so both write the same header.
     */
    private static final String CREATE_HEADER = header("registry additions; re-apply merges by id");

    /**
     * Pull statements from the ServerEvents.generateData and ServerEvents.recipes blocks into the
     * merge map by id and collect unidentifiable ones verbatim.
     */
    private static void parseExisting(Path file, Map<String, String> lines, List<String> extras) {
        // Data statements are read first, so for an id present in both blocks its event.json lines
        // come before its recipe-event lines in the merged value.
        for (String st : statements(file, "ServerEvents.generateData")) {
            String id = extractId(st);
            if (id != null) {
                lines.merge(id, st, (a, b) -> a + "\n" + b);
            } else {
                extras.add(st);
            }
        }
        for (String st : statements(file, "ServerEvents.recipes")) {
            // Legacy event.custom recipes are converted before keying, so they merge under the
            // same id as their event.json form.
            st = migrateCustom(st);
            String id = extractId(st);
            if (id != null) {
                lines.merge(id, st, (a, b) -> a + "\n" + b);
            } else {
                extras.add(st);
            }
        }
        // The cleanup runs after both blocks are merged, because a remove and its event.json
        // replacement can come from different blocks.
        lines.replaceAll((id, value) -> dropShadowedRemoves(value));
    }

    /**
     * Rewrites <code>event.custom(...).id('ns:path')</code> statements into native data calls
     * (<code>ns:path</code> becomes <code>ns:recipe/path</code>); the <code>.id('...')</code> is
     * dropped in the new form. Other shapes pass through untouched.
     */
    private static String migrateCustom(String st) {
        // Example: "event.custom({a:1}).id('mod:foo')" becomes "event.json('mod:recipe/foo',
        // {a:1})". Only the .id(...) form counts, not an id: property, and anything chained after
        // the custom call is dropped.
        if (!st.startsWith("event.custom(")) {
            return st;
        }
        // This is the index of the '(' immediately after "event.custom", which matchParen needs as
        // its start.
        int open = "event.custom".length();
        int close = JsFormat.matchParen(st, open);
        if (close < 0) {
            return st;
        }
        Matcher m = ID.matcher(st.substring(close + 1));
        if (!m.find() || m.group(1) == null) {
            return st;
        }
        String id = m.group(1);
        int c = id.indexOf(':');
        // Both the namespace and the path must be non-empty; "mod:" or ":foo" is left unchanged.
        if (c < 1 || c == id.length() - 1) {
            return st;
        }
        return "event.json('" + id.substring(0, c) + ":recipe/" + id.substring(c + 1) + "', "
                + st.substring(open + 1, close) + ")";
    }

    /**
     * When the statements merged under one id contain an <code>event.json</code> registration,
     * the <code>event.remove</code> lines for that id are dropped.
     */
    private static String dropShadowedRemoves(String value) {
        // Nothing changes unless the value contains both a registration and a removal.
        if (!value.contains("event.json(") || !value.contains("event.remove(")) {
            return value;
        }
        StringBuilder kept = new StringBuilder();
        for (String line : value.split("\n")) {
            // Kept lines are rejoined with newlines and no trailing newline; only lines starting
            // with event.remove( are dropped.
            if (!line.startsWith("event.remove(")) {
                if (kept.length() > 0) {
                    kept.append("\n");
                }
                kept.append(line);
            }
        }
        return kept.toString();
    }

    /**
     * Explicit migration: re-render recipes.js from its parsed statements when it still contains
     * <code>event.custom(</code> calls; returns null when nothing would change.
     */
    public static GeneratedFile migrateLegacyRecipes(Path kubejsRoot) {
        Path file = kubejsRoot.resolve(DIR).resolve("recipes.js");
        String src;
        try {
            // A missing or unreadable file means there is nothing to migrate, so null is returned
            // instead of throwing.
            if (!Files.isRegularFile(file)) {
                return null;
            }
            src = Files.readString(file);
        } catch (IOException ex) {
            return null;
        }
        if (!src.contains("event.custom(")) {
            return null;
        }
        Map<String, String> lines = new LinkedHashMap<>();
        List<String> extras = new ArrayList<>();
        // The file is parsed a second time through statements(), which compacts the source before
        // splitting it.
        parseExisting(file, lines, extras);
        String rendered = renderRecipes(lines, extras);
        // Comparing against the raw source avoids returning a file whose rewrite would be
        // identical.
        return rendered.equals(src) ? null
                : new GeneratedFile(Backend.KUBEJS, DIR + "/recipes.js", rendered);
    }

    /** Top-level <code>event.*</code> statement prefixes inside the body of the first <code>callee(...)</code> call. */
    public static List<String> statements(Path file, String callee) {
        // A missing file yields an empty list, while a read failure is rethrown unchecked. Only
        // the first matching call in the file is examined.
        if (!Files.isRegularFile(file)) {
            return List.of();
        }
        String src;
        try {
            src = Files.readString(file);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        String compact = JsFormat.compactJs(src);
        // Quoting makes the dots in callees such as "ServerEvents.recipes" literal.
        Matcher call = Pattern.compile(Pattern.quote(callee) + "\\s*\\(").matcher(compact);
        if (!call.find()) {
            return List.of();
        }
        // The match ends just past the '(', so stepping back one gives the index matchParen needs.
        int open = call.end() - 1;
        int close = JsFormat.matchParen(compact, open);
        // Without a matching ')', everything after '(' is taken as the argument.
        String arg = (close < 0 ? compact.substring(open + 1) : compact.substring(open + 1, close)).strip();
        int brace = arg.indexOf('{');
        if (brace < 0) {
            return List.of();
        }
        // The body lies between the first '{' and a final '}' if one is present.
        String body = arg.endsWith("}") ? arg.substring(brace + 1, arg.length() - 1) : arg.substring(brace + 1);
        List<String> out = new ArrayList<>();
        for (String seg : JsFormat.splitTopLevel(body)) {
            String st = seg.strip();
            // Segments that don't start with "event.", such as local declarations, are skipped.
            if (!st.startsWith("event.")) {
                continue;
            }
            String chain = chainPrefix(st);
            if (chain != null) {
                out.add(chain);
            }
        }
        return out;
    }

    /**
     * Prefix of an <code>event.</code> chain statement, advancing one member or one matched call at a
     * time and stopping at anything else (an optional trailing semicolon is kept).
     */
    private static String chainPrefix(String s) {
        // Example: "event.remove({id:'a'}) foo" reads "event", then ".remove", then the matched
        // "(...)", and stops at "foo", returning "event.remove({id:'a'})".
        int i = 0;
        int n = s.length();
        while (i < n && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_')) {
            i++;
        }
        int end = i;
        while (true) {
            int j = end;
            // Spaces are skipped only to look ahead; they become part of the result only when a
            // '.' or '(' follows them.
            while (j < n && s.charAt(j) == ' ') {
                j++;
            }
            if (j < n && s.charAt(j) == '.') {
                j++;
                int nameStart = j;
                while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_')) {
                    j++;
                }
                if (j != nameStart) {
                    end = j;
                    continue;
                }
            } else if (j < n && s.charAt(j) == '(') {
                int close = JsFormat.matchParen(s, j);
                if (close >= 0) {
                    end = close + 1;
                    continue;
                }
            } else if (j < n && s.charAt(j) == ';') {
                end = j + 1;
            }
            break;
        }
        // An empty prefix, or one ending in a bare '.', yields null, and the statement is then
        // skipped.
        return end > 0 && s.charAt(end - 1) != '.' ? s.substring(0, end) : null;
    }

    /** Recipe id a statement edits, however it was written. */
    private static String extractId(String line) {
        Matcher data = LOOT_LINE.matcher(line);
        // When an event.json call is present, its path alone decides the id, and a non-recipe path
        // returns null without falling back to ID.
        if (data.find()) {
            return recipeDataId(data.group(1));
        }
        Matcher m = ID.matcher(line);
        if (!m.find()) {
            return null;
        }
        // Group 1 is set for the .id(...) form, otherwise group 2 holds the id: property value.
        return m.group(1) != null ? m.group(1) : m.group(2);
    }

    /** Recipe id behind an <code>event.json()</code> path: <code>ns:recipe/path[.json]</code>. */
    public static String recipeDataId(String arg) {
        // Example: "mod:recipe/tools/axe.json" becomes "mod:tools/axe". A path with no colon or
        // without the recipe/ prefix yields null.
        int c = arg.indexOf(':');
        if (c < 0) {
            return null;
        }
        String rest = arg.substring(c + 1);
        if (!rest.startsWith("recipe/")) {
            return null;
        }
        rest = rest.substring("recipe/".length());
        if (rest.endsWith(".json")) {
            rest = rest.substring(0, rest.length() - 5);
        }
        return arg.substring(0, c) + ":" + rest;
    }

    private static String header(String what) {
        // Every header is one comment line ending in a newline, which is what lets parseScripts
        // match CUSTOM_MARK at the start of a line.
        return "// kubejsstudio " + what + "\n";
    }

    /**
     * The class has only static members, so it cannot be instantiated.
     */
    private KubeJsAssembler() {
    }
}
