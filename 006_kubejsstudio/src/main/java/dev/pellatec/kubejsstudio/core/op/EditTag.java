/*
 * Describes one tag change as an Operation: a registry path, a tag id, and either a full
 * replacement or lists of entries to add and remove. The lists are copied once at construction.
 * validate() then checks each part and reports each bad entry as its own message. summary()
 * condenses the edit into a short line that shows the counts of added and removed entries.
 */
package dev.pellatec.kubejsstudio.core.op;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Edit a registry tag, e.g. the tool tiers (minecraft:needs_diamond_tool) or
 * what a tool can mine (minecraft:mineable/pickaxe). {@code replace} rewrites
 * the whole file; otherwise {@code adds}/{@code removes} are surgical.
 * The registry comes from the tag path (data/ns/tags/<registry>/...), never
 * from a guess — modded tag dirs are nested (tags/items/minecraft/...).
 */
public final class EditTag implements Operation {
    private static final Pattern TAG_ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");
    /**
     * An optional leading '#' lets an entry name another tag instead of a single object. Otherwise
     * it has the same namespace:path shape as TAG_ID.
     */
    private static final Pattern ENTRY = Pattern.compile("#?[a-z0-9_.-]+:[a-z0-9_./-]+");
    /** Registry dirs can nest (tags/<registry>/...), e.g. modded tags/items/minecraft/. */
    private static final Pattern REGISTRY = Pattern.compile("[a-z0-9_.-]+(?:/[a-z0-9_.-]+)*");

    private final String registry;
    private final String tagId;
    private final List<String> adds;
    private final List<String> removes;
    private final boolean replace;
    /**
     * This field is not final, so setBackend can move the edit to another backend. The registry
     * and the entry lists stay fixed.
     */
    private Backend backend;

    public EditTag(String registry, String tagId, List<String> adds, List<String> removes,
            boolean replace, Backend backend) {
        this.registry = registry;
        this.tagId = tagId;
        // List.copyOf gives an unmodifiable copy, so later changes to the caller's lists cannot
        // alter the edit. It throws NullPointerException when a list or any element is null.
        this.adds = List.copyOf(adds);
        this.removes = List.copyOf(removes);
        this.replace = replace;
        this.backend = backend;
    }

    public String registry() { return registry; }
    public String tagId() { return tagId; }
    public List<String> adds() { return adds; }
    public List<String> removes() { return removes; }
    public boolean replace() { return replace; }

    @Override public Backend backend() { return backend; }
    @Override public void setBackend(Backend b) { this.backend = b; }
    @Override public Set<Backend> supportedBackends() {
        return EnumSet.of(Backend.DATAPACK, Backend.KUBEJS);
    }

    @Override public List<String> validate() {
        List<String> errs = new ArrayList<>();
        if (registry == null || !REGISTRY.matcher(registry).matches()) {
            errs.add("Tag registry is invalid: " + registry);
        }
        if (tagId == null || !TAG_ID.matcher(tagId).matches()) {
            errs.add("Tag id is invalid: " + tagId);
        }
        // A replace with both lists empty is accepted, because it rewrites the file as a whole.
        // Without replace, at least one add or remove is required.
        if (adds.isEmpty() && removes.isEmpty() && !replace) {
            errs.add("Tag edit has no changes");
        }
        // Each invalid string produces its own message. For example, adds ["Stone", "x"] give two
        // "Invalid entry" errors, and the remaining checks still run.
        for (String s : adds) if (!ENTRY.matcher(s).matches()) errs.add("Invalid entry: " + s);
        for (String s : removes) if (!ENTRY.matcher(s).matches()) errs.add("Invalid entry: " + s);
        return errs;
    }

    @Override public String summary() {
        // For example, registry "blocks", tag "minecraft:needs_diamond_tool", replace on and two
        // adds render "Tag blocks minecraft:needs_diamond_tool (replace) +2". The removal part is
        // left out when that list is empty.
        StringBuilder b = new StringBuilder("Tag ").append(registry).append(" ").append(tagId);
        if (replace) b.append(" (replace)");
        if (!adds.isEmpty()) b.append(" +").append(adds.size());
        if (!removes.isEmpty()) b.append(" -").append(removes.size());
        return b.toString();
    }
}
