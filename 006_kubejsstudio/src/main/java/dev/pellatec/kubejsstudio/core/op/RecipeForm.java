package dev.pellatec.kubejsstudio.core.op;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

/**
 * A schema-driven recipe type: label, type id, slot layout, extra fields,
 * and how to build the recipe json.
 */
public interface RecipeForm {

    /**
     * Fluid slots have their own roles, separate from item input and output.
     */
    enum Role { INPUT, OUTPUT, FLUID_IN, FLUID_OUT }

    /** A landing slot — col/row place it in the form layout. */
    record Slot(Role role, String label, int col, int row) {}

    /** An extra template field. */
    record Field(String key, String label, Field.Kind kind, boolean optional) {
        /**
         * The value kind of an extra field. Slot contents are typed by Role instead.
         */
        public enum Kind { TEXT, INT, FLOAT, BOOL }
    }

    /** Result of parsing an existing recipe back into form fields. */
    record Parsed(List<String> slots, Map<String, String> fields) {}

    /**
     * A display name, not an id. typeId() is the id.
     */
    String label();         // "Crafting", "Extreme crafting"
    String typeId();        // full id, e.g. "minecraft:crafting_shaped"

    /** Namespace of the type id; the whole id when it has no ':'. */
    default String namespace() {
        // E.g. "create:pressing" gives "create", and "pressing" gives itself.
        String id = typeId();
        // Only the first ':' counts, so "a:b:c" gives "a".
        int c = id.indexOf(':');
        return c < 0 ? id : id.substring(0, c);
    }

    /** Landing slots in grid order. */
    List<Slot> slots();

    List<Field> fields();

    /** Build the editable json object. slotValues align with slots(). */
    String toJson(List<String> slotValues, Map<String, String> fieldValues);

    /**
     * Parse an EXISTING recipe json of this type back into form fields.
     * Default: returns null, parse unsupported.
     */
    default Parsed parse(JsonObject recipe) { return null; }

    /**
     * Render the form values as a KubeJS recipe script. Returns null (default)
     * when no KubeJS equivalent exists.
     */
    default String toKube(List<String> slotValues, Map<String, String> fieldValues) { return null; }
}
