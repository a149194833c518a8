/*
 * Describes an edit to an existing item or block: a map of property fields to raw string values,
 * plus an optional list of attribute modifiers, whose null value means untouched. The backend
 * starts as KUBEJS, which is the only one listed as supported. validate() checks the id, each
 * modifier and each value against its field's kind and type, and returns every error it finds.
 * summary() counts the changes for display.
 */
package dev.pellatec.kubejsstudio.core.op;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Edits properties on an existing item or block.
 */
public final class SetProperty implements Operation {

    public enum Kind { ITEM, BLOCK }

    private static final Pattern ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");

    private final Kind kind;
    private final String targetId;
    private final Map<PropertyField, String> changes;
    /** Attribute modifiers. Null when left untouched. */
    private final List<AttributeMod> attributes;
    private Backend backend = Backend.KUBEJS;

    public SetProperty(Kind kind, String targetId, Map<PropertyField, String> changes) {
        this(kind, targetId, changes, null);
    }

    public SetProperty(Kind kind, String targetId, Map<PropertyField, String> changes,
                       List<AttributeMod> attributes) {
        this.kind = kind;
        this.targetId = targetId;
        // Copying into an EnumMap keeps later edits by the caller out of this object and iterates
        // fields in PropertyField declaration order. The changes argument must not be null.
        this.changes = new EnumMap<>(PropertyField.class);
        this.changes.putAll(changes);
        this.attributes = attributes == null ? null : List.copyOf(attributes);
    }

    public Kind kind() { return kind; }
    public String targetId() { return targetId; }
    /**
     * Returns the internal map itself, so writes through it alter this operation.
     */
    public Map<PropertyField, String> changes() { return changes; }
    /** Null when the attribute modifiers were left untouched. */
    public List<AttributeMod> attributes() { return attributes; }

    @Override
    public Set<Backend> supportedBackends() {
        return EnumSet.of(Backend.KUBEJS);
    }

    @Override
    public Backend backend() { return backend; }

    @Override
    public void setBackend(Backend backend) { this.backend = backend; }

    @Override
    public List<String> validate() {
        List<String> errs = new ArrayList<>();
        if (targetId == null || !ID.matcher(targetId).matches()) errs.add("Id is invalid: " + targetId);
        // An empty attribute list counts as touched, so an operation that only clears modifiers
        // still passes.
        if (changes.isEmpty() && attributes == null) errs.add("No properties changed");
        // The amount must be plain decimal, so "-2" and "2.5" pass while ".5" and "1e3" fail.
        if (attributes != null) for (AttributeMod a : attributes) {
            // Only the first problem of each modifier is reported.
            if (a.attribute() == null || !ID.matcher(a.attribute()).matches())
                errs.add("Attribute is invalid: " + a.attribute());
            else if (a.id() == null || a.id().isBlank()) errs.add("Modifier id is missing for " + a.attribute());
            else if (a.amount() == null || !a.amount().matches("-?\\d+(\\.\\d+)?"))
                errs.add(a.attribute() + " amount must be a number");
            else if (a.operation() == null || a.operation().isBlank())
                errs.add("Operation is missing for " + a.attribute());
        }
        for (Map.Entry<PropertyField, String> e : changes.entrySet()) {
            // A field of the wrong kind is still type-checked below, so one entry can add two
            // errors.
            if (e.getKey().kind != kind) errs.add("Field " + e.getKey().label + " is not valid for " + kind);
            String v = e.getValue();
            switch (e.getKey().type) {
                case INT, INT_METHOD -> {
                    // The break leaves the switch, so the burn-time check only parses a value
                    // already known to be digits.
                    if (!v.matches("-?\\d+")) { errs.add(e.getKey().label + " must be a whole number"); break; }
                    // Burn time has to be positive.
                    if (e.getKey() == PropertyField.BURN_TIME && Integer.parseInt(v) < 1)
                        errs.add("Burn time must be at least 1 tick");
                }
                case FLOAT -> {
                    if (!v.matches("-?\\d+(\\.\\d+)?")) errs.add(e.getKey().label + " must be a number");
                }
                // Only the exact lowercase words pass, so "True" and "1" are rejected.
                case BOOL, FLAG_METHOD -> { if (!v.equals("true") && !v.equals("false")) errs.add(e.getKey().label + " must be true or false"); }
                // Food is given as 'nutrition, saturation'.
                case FOOD -> { if (!v.matches("\\d+,\\s*\\d+(\\.\\d+)?")) errs.add("Food must be 'nutrition, saturation'"); }
            }
        }
        return errs;
    }

    @Override
    public String summary() {
        String noun = kind == Kind.BLOCK ? "Block" : "Item";
        // The attribute list adds one, whatever its length. For example, 2 changes plus attributes
        // on an item gives "Item mymod:sword (3 properties)", and 1 change alone gives "(1
        // property)".
        int n = changes.size() + (attributes == null ? 0 : 1);
        return noun + " " + targetId + " (" + n + (n == 1 ? " property)" : " properties)");
    }
}
