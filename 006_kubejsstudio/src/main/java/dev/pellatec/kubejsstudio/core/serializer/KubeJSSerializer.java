package dev.pellatec.kubejsstudio.core.serializer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

import dev.pellatec.kubejsstudio.core.op.AddRecipe;
import dev.pellatec.kubejsstudio.core.op.AttributeMod;
import dev.pellatec.kubejsstudio.core.op.BulkRemoveRecipes;
import dev.pellatec.kubejsstudio.core.op.CreateEntry;
import dev.pellatec.kubejsstudio.core.op.CreateField;
import dev.pellatec.kubejsstudio.core.op.EditLoot;
import dev.pellatec.kubejsstudio.core.op.EditTag;
import dev.pellatec.kubejsstudio.core.op.KubeScript;
import dev.pellatec.kubejsstudio.core.op.Operation;
import dev.pellatec.kubejsstudio.core.op.PropertyField;
import dev.pellatec.kubejsstudio.core.op.RecipeFilter;
import dev.pellatec.kubejsstudio.core.op.RecipeJson;
import dev.pellatec.kubejsstudio.core.op.RemoveOverride;
import dev.pellatec.kubejsstudio.core.op.RemoveRecipe;
import dev.pellatec.kubejsstudio.core.op.SetAppearance;
import dev.pellatec.kubejsstudio.core.op.SetProperty;
import dev.pellatec.kubejsstudio.core.op.ShapedPattern;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns an {@link Operation} into a KubeJS script statement. Recipe JSON is <strong>not</strong>
 * validated here.
 *
 * <p>Recipe and loot JSON is embedded verbatim in the raw-JSON form
 * {@code event.json('<ns>:recipe/<path>', {…})}.
 */
public final class KubeJSSerializer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** The id an operation targets. */
    public static String idOf(Operation op) {
        // This pattern switch has no default, so adding a new Operation type stops it compiling
        // until a case is added here.
        return switch (op) {
            case RecipeJson r -> r.targetId();
            case RemoveRecipe r -> r.targetId();
            case BulkRemoveRecipes r -> r.targetId();
            case KubeScript k -> k.targetId();
            case AddRecipe r -> r.recipeId();
            case EditTag t -> t.tagId();
            case EditLoot l -> l.tableId();
            case RemoveOverride r -> r.targetId();
            case SetProperty p -> p.targetId();
            case SetAppearance a -> a.targetId();
            case CreateEntry c -> c.id();
        };
    }

    /** The namespace of an operation's id ({@code minecraft} if unnamespaced). */
    public static String namespaceOf(Operation op) {
        String id = idOf(op);
        int i = id.indexOf(':');
        // For example, "create:gear" gives "create" and "stone" gives "minecraft". An id starting
        // with ':' gives an empty namespace.
        return i < 0 ? "minecraft" : id.substring(0, i);
    }

    /**
     * The bare script statement (no event wrapper). {@code event.json} for data-gen ops,
     * the stripped script body for a {@code KubeScript}, or an {@code event.modify} statement for
     * {@link SetProperty} (fed into {@link #wrapModification}).
     */
    public static String statement(Operation op) {
        return switch (op) {
            case RemoveRecipe r -> "event.remove({ id: '" + r.targetId() + "' })";
            case BulkRemoveRecipes b -> RecipeFilter.removeStatement(b.terms(), b.ids());
            case RecipeJson r -> recipeStatement(r);
            case AddRecipe r -> addRecipe(r);
            case KubeScript k -> k.body().strip();
            case EditTag t -> tagStatements(t);
            case EditLoot l -> lootStatement(l);
            case RemoveOverride r -> throw new IllegalStateException(
                    "RemoveOverride is applied by deleting files, not serialized: " + r.targetId());
            case SetProperty p -> "event.modify('" + p.targetId() + "', m => { "
                    + propertyBody(p) + " })";
            case SetAppearance a -> throw new IllegalStateException(
                    "SetAppearance is applied by writing assets, not serialized: " + a.targetId());
            case CreateEntry c -> createEntry(c);
        };
    }

    /**
     * Wrap a bare statement (from {@link #statement}) in the {@code ServerEvents.recipes} boilerplate.
     * Four-space indentation, a trailing newline, no tabs.
     */
    public static String wrap(String body) {
        StringBuilder sb = new StringBuilder("ServerEvents.recipes(event => {\n");
        // The limit of -1 keeps interior empty lines, so "a\n\nb" becomes three indented lines.
        // The strip above means there are no leading or trailing empty lines.
        for (String line : body.strip().split("\n", -1)) {
            sb.append("    ").append(line).append("\n");
        }
        sb.append("})\n");
        return sb.toString();
    }

    /** Wrap bare tag statements in the {@code ServerEvents.tags} boilerplate. */
    public static String wrapTags(String registry, String body) {
        StringBuilder sb = new StringBuilder("ServerEvents.tags('" + registry + "', event => {\n");
        for (String line : body.strip().split("\n", -1)) {
            sb.append("    ").append(line).append("\n");
        }
        sb.append("})\n");
        return sb.toString();
    }

    /** Wrap a bare {@code event.json(...)} statement in the {@code ServerEvents.generateData} boilerplate. */
    public static String wrapGenerateData(String body) {
        StringBuilder sb = new StringBuilder("ServerEvents.generateData('after_mods', event => {\n");
        for (String line : body.strip().split("\n", -1)) {
            sb.append("    ").append(line).append("\n");
        }
        sb.append("})\n");
        return sb.toString();
    }

    /** Wrap an {@code event.create(...)} call in the {@code StartupEvents.registry(...)} boilerplate. */
    public static String wrapRegistry(String registry, String body) {
        StringBuilder sb = new StringBuilder("StartupEvents.registry('" + registry + "', event => {\n");
        for (String line : body.strip().split("\n", -1)) {
            sb.append("    ").append(line).append("\n");
        }
        sb.append("})\n");
        return sb.toString();
    }

    /** Wrap an {@code event.modify(...)} statement in the {@code <eventClass>.modification} boilerplate. */
    public static String wrapModification(String eventClass, String body) {
        StringBuilder sb = new StringBuilder(eventClass + ".modification(event => {\n");
        for (String line : body.strip().split("\n", -1)) {
            sb.append("    ").append(line).append("\n");
        }
        sb.append("})\n");
        return sb.toString();
    }

    /** The {@code event.create(id, type)} call chain for a new registry entry. */
    private static String createEntry(CreateEntry c) {
        StringBuilder b = new StringBuilder("event.create('").append(c.id()).append("'");
        if (!c.type().isEmpty()) b.append(", '").append(c.type()).append("'");
        b.append(")");
        // Ungrouped calls chain directly; grouped calls go inside one builder callback per group.
        Map<String, StringBuilder> groups = new LinkedHashMap<>();
        for (var e : c.values().entrySet()) {
            CreateField f = e.getKey();
            String call = emitCall(f, e.getValue());
            if (f.group.isEmpty()) {
                b.append(call);
            } else {
                // A group key is created even when the call is "", so empty groups must be skipped
                // below.
                groups.computeIfAbsent(f.group, k -> new StringBuilder()).append(call);
            }
        }
        for (var group : groups.entrySet()) {
            if (group.getValue().length() == 0) continue;
            // This is never empty, because ungrouped fields never reach this map. For example,
            // group "food" with ".hunger(4)" gives ".food(f => f.hunger(4))".
            String param = group.getKey().substring(0, 1); // first letter of the group name
            b.append(".").append(group.getKey()).append("(").append(param).append(" => ").append(param)
                    .append(group.getValue()).append(")");
        }
        for (String tag : c.tags()) b.append(".tag('").append(tag).append("')");
        return b.toString();
    }

    /** One {@code .js(...)} call for a field, or "" when blank, default, or a false flag. */
    private static String emitCall(CreateField f, String value) {
        // A value equal to the field's default is left out, so the script only states overrides.
        if (value.isBlank() || value.equals(f.def)) return ""; // blank or default value emits nothing
        return switch (f.type) {
            case STRING, ID, TEXTURE, MODEL, CHOICE -> "." + f.js + "('" + esc(value) + "')";
            case TEXT -> { // `|`-separated lines → one .js('line') each
                StringBuilder b = new StringBuilder();
                // For example, "a||b" gives ".js('a').js('b')". Blank segments are dropped and
                // each line is stripped.
                for (String line : value.split("\\|")) {
                    if (!line.isBlank()) b.append(".").append(f.js).append("('").append(esc(line.strip())).append("')");
                }
                yield b.toString();
            }
            // These values go in unquoted and unescaped, so the raw text must already be a valid
            // JS literal.
            case INT, FLOAT, BOOL -> "." + f.js + "(" + value + ")";
            // Any value other than exactly "true" emits nothing.
            case FLAG -> value.equals("true") ? "." + f.js + "()" : ""; // only emit the true side
        };
    }

    /** The accumulated property writes, each a raw KubeJS {@code m.*} statement, joined by {@code ;}. */
    private static String propertyBody(SetProperty sp) {
        StringBuilder b = new StringBuilder();
        for (var e : sp.changes().entrySet()) {
            if (b.length() > 0) b.append("; ");
            b.append("m.").append(emitField(e.getKey(), e.getValue()));
        }
        // A null attribute list leaves modifiers alone; otherwise the existing ones are wiped first so the
        // list replaces rather than appends (an empty list clears them).
        List<AttributeMod> mods = sp.attributes();
        if (mods == null) return b.toString();
        if (b.length() > 0) b.append("; ");
        // This wipe must come before the adds so the list replaces the existing modifiers. With an
        // empty list, only the wipe is emitted.
        b.append("m.setAttributeModifiersWithTooltip([])");
        for (AttributeMod a : mods) {
            b.append("; m.addAttributeModifier('").append(a.attribute())
                    .append("', { id: '").append(a.id())
                    .append("', amount: ").append(a.amount())
                    .append(", operation: '").append(a.operation()).append("' }, '")
                    .append(a.slot() == null || a.slot().isEmpty() ? "any" : a.slot()).append("')");
        }
        return b.toString();
    }

    /** One {@code m.} statement for a field + raw value, shaped by the field's type. */
    static String emitField(PropertyField f, String raw) {
        return switch (f.type) {
            case INT, FLOAT, BOOL -> f.js + " = " + raw;
            case INT_METHOD -> f.js + "(" + raw + ")";
            case FLAG_METHOD -> f.js + "()";
            case FOOD -> { // value is two comma-separated numbers
                // The raw value needs at least two comma-separated parts, such as "4, 0.3", which
                // gives "(4, 0.3)". Parts after the second are ignored.
                String[] p = raw.split(",");
                yield f.js + "(" + p[0].trim() + ", " + p[1].trim() + ")";
            }
            case CHOICE -> throw new IllegalStateException(
                    "Tag-routed field is not serialized via SetProperty: " + f);
            case ASSET_NAME, ASSET_TEXTURE, ASSET_TOOLTIP -> throw new IllegalStateException(
                    "Asset field is not serialized via SetProperty: " + f);
        };
    }

    /** The full preview script for an operation: its statement wrapped in the matching event boilerplate. */
    public static String preview(Operation op) {
        // RemoveOverride and SetAppearance fall through to wrap(statement(op)), where statement
        // throws.
        if (op instanceof EditTag t) return wrapTags(t.registry(), statement(op));
        if (op instanceof EditLoot || op instanceof RecipeJson) return wrapGenerateData(statement(op));
        if (op instanceof SetProperty p) {
            return wrapModification(p.kind() == SetProperty.Kind.BLOCK ? "BlockEvents" : "ItemEvents", statement(op) + "\n");
        }
        if (op instanceof CreateEntry c) return wrapRegistry(c.registry(), statement(op));
        if (op instanceof KubeScript) return KubeJsAssembler.wrapScript(statement(op));
        return wrap(statement(op));
    }

    // ── data-gen: raw recipe JSON embedded verbatim ──

    private static String recipeStatement(RecipeJson r) {
        int i = r.targetId().indexOf(':');
        // This requires a non-empty namespace and path, so ":x", "x:" and "x" are rejected. For
        // example, "create:gear" becomes "create:recipe/gear".
        if (i < 1 || i == r.targetId().length() - 1) {
            throw new IllegalArgumentException("Invalid recipe id: " + r.targetId());
        }
        String ns = r.targetId().substring(0, i);
        String path = r.targetId().substring(i + 1);
        // Parsing and re-serializing compacts the JSON onto one line, which keeps wrap's line
        // splitting intact. Malformed JSON throws a Gson parse exception here.
        return "event.json('" + ns + ":recipe/" + path + "', "
                + GSON.toJson(JsonParser.parseString(r.json())) + ")";
    }

    // ── data-gen: loot table raw JSON, verbatim ──

    private static String lootStatement(EditLoot l) {
        // Unlike recipeStatement, the table id is not validated; an unnamespaced id uses minecraft.
        int i = l.tableId().indexOf(':');
        String ns = i < 0 ? "minecraft" : l.tableId().substring(0, i);
        String path = l.tableId().substring(i + 1);
        return "event.json('" + ns + ":loot_table/" + path + "', "
                + GSON.toJson(JsonParser.parseString(l.json())) + ")";
    }

    // ── tags: event.add (additions) / event.remove (removals), replace = removeAll first ──

    private static String tagStatements(EditTag t) {
        StringBuilder b = new StringBuilder();
        // removeAll is emitted first so a replace leaves only the adds below in the tag.
        if (t.replace()) b.append("event.removeAll('").append(t.tagId()).append("')\n");
        if (!t.adds().isEmpty()) {
            b.append("event.add('").append(t.tagId()).append("', ").append(quoteList(t.adds())).append(")\n");
        }
        if (!t.removes().isEmpty()) {
            b.append("event.remove('").append(t.tagId()).append("', ").append(quoteList(t.removes())).append(")\n");
        }
        // The strip drops the final newline. If there is no replace, add or remove, the result is
        // "".
        return b.toString().strip();
    }

    private static String quoteList(List<String> ids) {
        StringBuilder b = new StringBuilder();
        for (String s : ids) {
            if (b.length() > 0) b.append(", ");
            b.append("'").append(s).append("'");
        }
        return b.toString();
    }

    // ── structured recipe → KubeJS helper statement ──

    private static String addRecipe(AddRecipe r) {
        // A count of 1 or less is written as a bare quoted id with no Item.of.
        String out = r.count() > 1 ? "Item.of('" + r.result() + "', " + r.count() + ")" : "'" + r.result() + "'";
        if (r.kind() == AddRecipe.Kind.SHAPELESS) {
            StringBuilder ings = new StringBuilder();
            for (String s : r.grid()) {
                // Empty grid cells are skipped, so a shapeless recipe lists only filled cells in
                // grid order.
                if (s == null || s.isBlank()) continue;
                if (ings.length() > 0) ings.append(", ");
                ings.append(ing(s));
            }
            return "event.shapeless(" + out + ", [" + ings + "])" + tail(r);
        }
        ShapedPattern sp = ShapedPattern.of(r.grid());
        StringBuilder pat = new StringBuilder();
        for (String row : sp.pattern()) {
            if (pat.length() > 0) pat.append(", ");
            pat.append("'").append(row).append("'");
        }
        StringBuilder key = new StringBuilder();
        for (var e : sp.key().entrySet()) {
            if (key.length() > 0) key.append(", ");
            key.append("'").append(e.getKey()).append("': ").append(ing(e.getValue()));
        }
        return "event.shaped(" + out + ", [" + pat + "], { " + key + " })" + tail(r);
    }

    /** A cell/ingredient token: passes a JSON block through verbatim, otherwise quotes an id, or {@code |}-joins alternatives into an array. */
    private static String ing(String s) {
        // Text starting with { or [ is passed through unchanged as JSON.
        if (s.startsWith("{") || s.startsWith("[")) return s; // already a JSON block
        if (!s.contains("|")) return "'" + s + "'";
        StringBuilder b = new StringBuilder("[");
        boolean first = true;
        // For example, "a||b" gives ['a', 'b'], because blank alternatives are skipped.
        for (String part : s.split("\\|")) {
            if (part.isBlank()) continue;
            if (!first) b.append(", ");
            b.append("'").append(part).append("'");
            first = false;
        }
        return b.append("]").toString();
    }

    private static String tail(AddRecipe r) {
        StringBuilder t = new StringBuilder();
        // The group is only added when non-blank. The id is always appended.
        if (r.group() != null && !r.group().isBlank()) t.append(".group('").append(esc(r.group())).append("')");
        return t.append(".id('").append(r.recipeId()).append("')").toString();
    }

    private static String esc(String s) {
        // Backslashes are doubled first. Otherwise the backslash added before each quote would
        // itself be doubled.
        return s.replace("\\", "\\\\").replace("'", "\\'");
    }

    private KubeJSSerializer() {}
}
