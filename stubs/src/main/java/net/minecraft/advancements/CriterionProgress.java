// Stand-in for Minecraft's progress on one criterion of an advancement.
package net.minecraft.advancements;

public class CriterionProgress {
    private boolean done;

    public boolean isDone() {
        return done;
    }

    public void grant() {
        done = true;
    }

    public void revoke() {
        done = false;
    }
}
