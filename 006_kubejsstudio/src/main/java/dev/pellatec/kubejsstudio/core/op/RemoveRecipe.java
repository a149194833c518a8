/*
 * Describes deleting a recipe by id alone, for the datapack or KubeJS backend; the backend can be
 * switched after construction, and validation checks only the id's shape.
 */
package dev.pellatec.kubejsstudio.core.op;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/** Remove a recipe. Deletion needs only the id, not the contents. */
public final class RemoveRecipe implements Operation {
    /**
     * Lowercase namespace, colon, then path; only the path may contain slashes, so
     * "minecraft:smelting/iron" matches but "Minecraft:iron" does not.
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");

    private final String targetId;
    private Backend backend;

    public RemoveRecipe(String targetId, Backend backend) {
        this.targetId = targetId;
        this.backend = backend;
    }

    public String targetId() { return targetId; }

    @Override public Backend backend() { return backend; }
    @Override public void setBackend(Backend backend) { this.backend = backend; }

    @Override
    public Set<Backend> supportedBackends() { return EnumSet.of(Backend.DATAPACK, Backend.KUBEJS); }

    @Override
    public List<String> validate() {
        List<String> errs = new ArrayList<>();
        // A null id fails here too and is reported as "invalid: null".
        if (targetId == null || !ID.matcher(targetId).matches()) errs.add("Recipe id is invalid: " + targetId);
        return errs;
    }

    @Override public String summary() { return "Remove " + targetId; }
}
