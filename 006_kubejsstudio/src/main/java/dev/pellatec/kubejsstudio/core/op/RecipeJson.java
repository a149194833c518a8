package dev.pellatec.kubejsstudio.core.op;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Add or override a structured recipe from a complete recipe JSON object (format {@code {"type":
 * "...", ...}}); {@code json} is the full object; {@code override} false = add new, true = replace
 * an existing recipe of the same id. Backend DATAPACK or KUBEJS.
 */
public final class RecipeJson implements Operation {
    /**
     * Ids are namespace:path. Only the path may contain '/', and uppercase is rejected, so
     * "minecraft:oak_planks" matches and "Minecraft:Oak" does not.
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");

    private final String targetId;
    private final String json;
    private final boolean override;
    private final String label;
    private Backend backend;

    public RecipeJson(String targetId, String json, boolean override, String label, Backend backend) {
        this.targetId = targetId;
        this.json = json;
        this.override = override;
        this.label = label;
        this.backend = backend;
    }

    public String targetId() { return targetId; }

    /** The complete recipe JSON object. */
    public String json() { return json; }

    public boolean override() { return override; }

    @Override public Backend backend() { return backend; }
    @Override public void setBackend(Backend backend) { this.backend = backend; }

    @Override
    public Set<Backend> supportedBackends() { return EnumSet.of(Backend.DATAPACK, Backend.KUBEJS); }

    @Override
    public List<String> validate() {
        List<String> errs = new ArrayList<>();
        // A bad id does not return early, so JSON problems are reported alongside it.
        if (targetId == null || !ID.matcher(targetId).matches()) errs.add("Recipe id is invalid: " + targetId);
        // Blank text returns at once, so the user sees one clear message instead of a parser error
        // as well.
        if (json == null || json.isBlank()) {
            errs.add("Recipe JSON is empty");
            return errs;
        }
        // Gson reports malformed text as a RuntimeException, so it is caught here and turned into
        // an error message.
        try {
            JsonElement e = JsonParser.parseString(json);
            if (!e.isJsonObject()) errs.add("Recipe JSON must be an object");
            else if (!e.getAsJsonObject().has("type")) errs.add("Recipe JSON needs a \"type\"");
        } catch (RuntimeException ex) {
            errs.add("Invalid JSON: " + ex.getMessage());
        }
        return errs;
    }

    @Override public String summary() { return (override ? "Override " : "Add ") + label; }
}
