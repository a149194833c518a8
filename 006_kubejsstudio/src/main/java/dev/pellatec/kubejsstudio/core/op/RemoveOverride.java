/*
 * Describes one undo step, which either resets an overridden recipe, tag, loot table or property
 * to normal or deletes an item, block or fluid registry entry. The kind, target id and registry
 * are fixed at construction, while the backend can be swapped through setBackend as long as it
 * stays within the two supported backends. Callers check validate() for an empty list before
 * acting, and summary() gives the one-line text for the change.
 */
package dev.pellatec.kubejsstudio.core.op;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * An operation that drops an earlier override of a recipe, tag, loot table or property and
 * returns the target to normal, or deletes a registry entry.
 */
public final class RemoveOverride implements Operation {

    public enum Kind { RECIPE, TAG, LOOT, PROPERTY, REGISTRY }

    /**
     * A namespace of lowercase letters, digits, '_', '.' or '-', then a colon, then a path that
     * may also hold '/'. For example, "minecraft:iron_ingot" matches, while "iron_ingot" (no
     * colon) and "Minecraft:x" (uppercase) do not.
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");

    private final Kind kind;
    private final String targetId;
    /** The registry of a TAG, PROPERTY or REGISTRY target ({@code item}, {@code block}, ...). */
    private final String registry;
    private Backend backend;

    public RemoveOverride(Kind kind, String targetId, String registry, Backend backend) {
        this.kind = kind;
        this.targetId = targetId;
        this.registry = registry;
        this.backend = backend;
    }

    public Kind kind() { return kind; }
    public String targetId() { return targetId; }
    public String registry() { return registry; }

    @Override
    public Backend backend() { return backend; }

    @Override
    public void setBackend(Backend backend) { this.backend = backend; }

    @Override
    public Set<Backend> supportedBackends() {
        return EnumSet.of(Backend.DATAPACK, Backend.KUBEJS);
    }

    @Override
    public List<String> validate() {
        List<String> errs = new ArrayList<>();
        // Errors are collected rather than thrown, so one call reports every problem. A null id is
        // reported as "Id is invalid: null".
        if (targetId == null || !ID.matcher(targetId).matches()) errs.add("Id is invalid: " + targetId);
        if (kind == Kind.TAG && (registry == null || registry.isBlank()))
            errs.add("Tag registry is missing");
        // RECIPE and LOOT ignore the registry entirely. A null registry fails here and in the
        // REGISTRY check, because the equals calls are made on the literals.
        if (kind == Kind.PROPERTY && !"item".equals(registry) && !"block".equals(registry))
            errs.add("Property kind must be item or block");
        if (kind == Kind.REGISTRY && !"item".equals(registry) && !"block".equals(registry) && !"fluid".equals(registry))
            errs.add("Registry must be item, block or fluid");
        return errs;
    }

    @Override
    public String summary() {
        // REGISTRY returns early with "Delete", for example "Delete block mymod:ore", while all
        // other kinds read "Reset ... to normal".
        if (kind == Kind.REGISTRY) return "Delete " + registry + " " + targetId;
        String noun = switch (kind) {
            case RECIPE -> "recipe";
            case TAG -> "tag";
            case LOOT -> "loot";
            case PROPERTY -> "property";
            // This arm is still needed so that the switch expression covers every constant of
            // Kind.
            case REGISTRY -> "registry";
        };
        return "Reset " + noun + " " + targetId + " to normal";
    }
}
