// Stand-in for Minecraft's progress of one player on one advancement.
package net.minecraft.advancements;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class AdvancementProgress {
    private final Map<String, CriterionProgress> criteria = new LinkedHashMap<>();

    public AdvancementProgress(List<String> names) {
        names.forEach(name -> criteria.put(name, new CriterionProgress()));
    }

    /**
     * Needs every criterion done; Minecraft checks requirement groups, where one done criterion
     * per group is enough.
     */
    public boolean isDone() {
        return !criteria.isEmpty() && criteria.values().stream().allMatch(CriterionProgress::isDone);
    }

    @Nullable
    public CriterionProgress getCriterion(String name) {
        return criteria.get(name);
    }

    public boolean revokeProgress(String name) {
        CriterionProgress progress = criteria.get(name);
        if (progress == null || !progress.isDone()) {
            return false;
        }
        progress.revoke();
        return true;
    }

    public boolean grantProgress(String name) {
        CriterionProgress progress = criteria.get(name);
        if (progress == null || progress.isDone()) {
            return false;
        }
        progress.grant();
        return true;
    }
}
