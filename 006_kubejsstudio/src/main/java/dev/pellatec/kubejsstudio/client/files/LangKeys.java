package dev.pellatec.kubejsstudio.client.files;

import com.google.gson.JsonPrimitive;

import dev.pellatec.kubejsstudio.core.introspect.GameState;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * Lang files: what counts as a bare translation key, which namespace an
 * {@code assets/<ns>/lang/*.json} file belongs to, and the entries that namespace still lacks.
 */
public final class LangKeys {

    /**
     * A bare translation key such as {@code tooltip.xkjs.thing}: lowercase dot-separated segments,
     * at least two, the first starting with a letter. Quotes, spaces and backslashes never match,
     * so a matching text can be embedded in a script literal as it is.
     */
    public static final Pattern LANG_KEY = Pattern.compile("[a-z][a-z0-9_-]*(?:\\.[a-z0-9_-]+)+");

    /** Registries whose elements get a translation key from {@link GameState#descriptionId}. */
    private static final List<String> REGISTRIES =
            List.of("item", "block", "entity_type", "mob_effect", "enchantment", "attribute");

    /** The {@code <ns>} of an {@code assets/<ns>/lang/<lang>.json} file, or null for any other path. */
    public static String namespaceOf(Path file) {
        if (file == null || file.getFileName() == null) return null;
        if (!file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json")) return null;
        Path lang = file.getParent();
        if (lang == null || lang.getFileName() == null || !lang.getFileName().toString().equals("lang")) return null;
        Path ns = lang.getParent();
        if (ns == null || ns.getFileName() == null) return null;
        Path assets = ns.getParent();
        if (assets == null || assets.getFileName() == null || !assets.getFileName().toString().equals("assets")) {
            return null;
        }
        return ns.getFileName().toString();
    }

    /**
     * Ready-to-insert {@code "key": "Name"} lines, sorted by key and without trailing commas, for
     * every element of namespace {@code ns} whose translation key the game cannot translate. The
     * value is a name made from the id's path ({@code copper_gear} → {@code Copper Gear}).
     */
    public static List<String> missingEntries(String ns) {
        // Keyed by translation key: a block item shares its block's key, so it is listed once.
        Map<String, String> missing = new TreeMap<>();
        for (String reg : REGISTRIES) {
            for (String id : GameState.elementIds(reg)) {
                int colon = id.indexOf(':');
                if (colon < 0 || !id.substring(0, colon).equals(ns)) continue;
                String key = GameState.descriptionId(reg, id);
                if (key == null || GameState.translate(key) != null) continue;
                missing.putIfAbsent(key, title(id.substring(colon + 1)));
            }
        }
        List<String> out = new ArrayList<>(missing.size());
        for (Map.Entry<String, String> e : missing.entrySet()) {
            out.add(new JsonPrimitive(e.getKey()) + ": " + new JsonPrimitive(e.getValue()));
        }
        return out;
    }

    /** A display name from an id path: the last path segment, split on underscores, each word capitalised. */
    private static String title(String path) {
        String last = path.substring(path.lastIndexOf('/') + 1);
        StringBuilder b = new StringBuilder();
        for (String word : last.split("_")) {
            if (word.isEmpty()) continue;
            if (b.length() > 0) b.append(' ');
            b.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return b.toString();
    }

    private LangKeys() {
    }
}
