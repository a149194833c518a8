/*
 * Holds one loot-table replacement as an Operation: a namespaced table id, the JSON text, and a
 * drop count that this class reads only in summary(). validate() gathers every problem into a list
 * instead of stopping at the first one. The backend can be changed later, while the other fields
 * are final.
 */
package dev.pellatec.kubejsstudio.core.op;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/** Replace a loot table with given JSON. */
public final class EditLoot implements Operation {
    /**
     * Requires exactly one ':' between a lowercase namespace and a path; only the path may contain
     * '/', so uppercase letters or a second ':' fail.
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");

    private final String tableId;   // e.g. minecraft:blocks/diamond_ore
    private final String json;
    private final int dropCount;
    private Backend backend;

    public EditLoot(String tableId, String json, int dropCount, Backend backend) {
        this.tableId = tableId;
        this.json = json;
        this.dropCount = dropCount;
        this.backend = backend;
    }

    public String tableId() { return tableId; }
    public String json() { return json; }

    @Override public Backend backend() { return backend; }
    @Override public void setBackend(Backend b) { this.backend = b; }
    @Override public Set<Backend> supportedBackends() { return EnumSet.of(Backend.DATAPACK, Backend.KUBEJS); }

    @Override public List<String> validate() {
        List<String> errs = new ArrayList<>();
        // Null is tested before matching, so a null id still yields a message that ends in "null".
        if (tableId == null || !ID.matcher(tableId).matches()) {
            errs.add("Loot table id is invalid: " + tableId);
        }
        if (json == null || json.isBlank()) errs.add("Loot table is empty");
        return errs;
    }

    @Override public String summary() {
        // For example, dropCount 1 gives "(1 drop)", while 0 or 3 give "(0 drops)" or "(3 drops)".
        return "Loot " + tableId + " (" + dropCount + (dropCount == 1 ? " drop)" : " drops)");
    }
}
