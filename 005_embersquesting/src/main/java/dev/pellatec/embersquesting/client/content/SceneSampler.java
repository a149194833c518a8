package dev.pellatec.embersquesting.client.content;

import dev.pellatec.embersquesting.quest.content.SceneContent;

import java.util.ArrayList;
import java.util.List;

/**
 * Timing of a scene's steps, shared by the scene view and the server's checks (so it touches no
 * client class): each step starts at its own {@code t} when it has one, else when the step before
 * it ends.
 */
public final class SceneSampler {
    private SceneSampler() {
    }

    /** The tick each step starts at, in step order. */
    public static List<Integer> stepStarts(List<SceneContent.Step> steps) {
        List<Integer> starts = new ArrayList<>(steps.size());
        int next = 0;
        for (SceneContent.Step step : steps) {
            int start = step.t().orElse(next);
            starts.add(start);
            next = start + step.ticks();
        }
        return starts;
    }
}
