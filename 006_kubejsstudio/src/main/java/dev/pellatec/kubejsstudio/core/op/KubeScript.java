/*
 * Carries a raw KubeJS script body for one recipe id, as an Operation that only the KubeJS backend
 * accepts. validate() checks the id shape and requires a non-blank body. summary() combines the
 * override flag with the label.
 */
package dev.pellatec.kubejsstudio.core.op;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/** KubeJS backend, anything the forms can't express. Keyed by a recipe id. */
public final class KubeScript implements Operation {
    private static final Pattern ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");

    private final String targetId;     // the recipe id, e.g. ns:path
    private final String body;         // the script body
    /**
     * In this class the flag only selects the word in summary(); it is also exposed through
     * override().
     */
    private final boolean override;
    /**
     * The label is not validated, so a null label shows as "Add null" or "Override null".
     */
    private final String label;        // shown in the summary
    private Backend backend;

    public KubeScript(String targetId, String body, boolean override, String label, Backend backend) {
        this.targetId = targetId;
        this.body = body;
        this.override = override;
        this.label = label;
        this.backend = backend;
    }

    public String targetId() { return targetId; }
    public String body() { return body; }
    public boolean override() { return override; }

    @Override public Backend backend() { return backend; }
    @Override public void setBackend(Backend b) { this.backend = b; }
    /**
     * Unlike the loot and tag edits, this operation offers no DATAPACK option.
     */
    @Override public Set<Backend> supportedBackends() { return EnumSet.of(Backend.KUBEJS); }

    @Override public List<String> validate() {
        List<String> errs = new ArrayList<>();
        if (targetId == null || !ID.matcher(targetId).matches()) {
            errs.add("Recipe id is invalid: " + targetId);
        }
        // isBlank also rejects bodies that contain only whitespace or newlines.
        if (body == null || body.isBlank()) errs.add("Script is empty");
        return errs;
    }

    @Override public String summary() {
        // For example, override true with label "Furnace" gives "Override Furnace", and false
        // gives "Add Furnace".
        return (override ? "Override " : "Add ") + label;
    }
}
