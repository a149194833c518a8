/*
 * Describes creating one item, block or fluid, with an optional type, field values keyed by
 * CreateField, and tags to attach. Only the KubeJS backend is supported, and it is the default.
 * validate checks the id, the type against CreateField.types for the kind, and each tag. For each
 * field value it checks that the field fits the kind and type and that the value matches the
 * field's format. registryOf and scriptFile map a kind to its registry name and script file.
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
 * Create one item, block, or fluid.
 */
public final class CreateEntry implements Operation {

    public enum Kind { ITEM, BLOCK, FLUID }

    private static final Pattern ID = Pattern
            .compile("[a-z0-9_.-]+:[a-z0-9_./-]+");
    private static final Pattern PATH = Pattern
            .compile("[a-z0-9_./-]+");

    private final Kind kind;
    private final String id;
    private final String type;
    private final Map<CreateField, String> values;
    private final List<String> tags;
    private Backend backend = Backend.KUBEJS;

    public CreateEntry(Kind kind, String id, String type,
                        Map<CreateField, String> values, List<String> tags) {
        this.kind = kind;
        this.id = id;
        this.type = type;
        // The caller's map is copied into an EnumMap, so later changes to that map do not reach
        // this entry. Iteration follows CreateField declaration order.
        this.values = new EnumMap<>(CreateField.class);
        this.values.putAll(values);
        this.tags = List.copyOf(tags);
    }

    public Kind kind() { return kind; }
    public String id() { return id; }
    public String type() { return type; }
    public Map<CreateField, String> values() { return values; }
    public List<String> tags() { return tags; }

    /** item, block, or fluid. */
    public String registry() { return registryOf(kind); }

    /** One script file per registry. */
    public static String scriptFile(String registry) {
        // "item" gives "items.js", so all items share one script.
        return registry + "s.js";
    }

    public static String registryOf(Kind kind) {
        return switch (kind) {
            case ITEM -> "item";
            case BLOCK -> "block";
            case FLUID -> "fluid";
        };
    }

    @Override public Set<Backend> supportedBackends() { return EnumSet.of(Backend.KUBEJS); }
    @Override public Backend backend() { return backend; }
    @Override public void setBackend(Backend backend) { this.backend = backend; }

    @Override public List<String> validate() {
        List<String> errs = new ArrayList<>();
        if (id == null || !ID.matcher(id).matches()) {
            errs.add("Id is invalid: " + id);
        } else if (id.startsWith("minecraft:")) {
            errs.add("Pick your own namespace, minecraft is taken by vanilla");
        }
        // An empty type means none was chosen and skips this check.
        if (!type.isEmpty() && !CreateField.types(kind).contains(type)) {
            errs.add("Unknown type: " + type);
        }
        for (String t : tags) {
            if (!ID.matcher(t).matches()) errs.add("Invalid tag: " + t);
        }
        for (var e : values.entrySet()) {
            CreateField f = e.getKey();
            String v = e.getValue();
            // The fit check and the format check run independently, so one field can add two
            // messages.
            if (f.kind != kind) {
                errs.add("Field " + f.label + " is not valid for " + kind);
            } else if (!f.appliesTo(type)) {
                errs.add("Field " + f.label + " is not valid for type " + type);
            }
            switch (f.type) {
                // INT accepts "-3" but not "3.0". FLOAT accepts "1.5" and "2" but not ".5", "1."
                // or exponents.
                case INT -> { if (!v.matches("-?\\d+")) errs.add(f.label + " must be a whole number"); }
                case FLOAT -> { if (!v.matches("-?\\d+(\\.\\d+)?")) errs.add(f.label + " must be a number"); }
                // Only the exact lowercase words pass, so "True" is rejected.
                case BOOL, FLAG -> { if (!(v.equals("true") || v.equals("false"))) errs.add(f.label + " must be true or false"); }
                case CHOICE -> { if (!f.choices.contains(v)) errs.add(f.label + " is not one of the listed values"); }
                case ID -> { if (!ID.matcher(v).matches()) errs.add(f.label + " must be a namespaced id"); }
                // Either a namespaced id or a bare path such as "item/ruby" is accepted.
                case TEXTURE, MODEL -> { if (!(ID.matcher(v).matches() || PATH.matcher(v).matches())) errs.add(f.label + " must be a resource path"); }
                default -> { }
            }
        }
        return errs;
    }

    @Override public String summary() {
        // An empty type leaves off the part in parentheses, giving for example "New item
        // mymod:ruby".
        return "New " + registry() + " " + id + (type.isEmpty() ? "" : " (" + type + ")");
    }
}
