package dev.pellatec.embersquesting.client.ui;

import dev.pellatec.embersquesting.quest.Dependencies;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The quest map's dependency graph: which lines there are, how they look, and whose ancestors light up. */
public final class MapMath {
    private MapMath() {
    }

    /** Which list of a quest's dependencies an edge comes from. */
    public enum Link { ALL, ANY, MIN, EXCLUSIVE }

    /** An edge from the required quest to the quest that requires it. */
    public record Dep(String from, String to, Link link) {
    }

    /** The colour family of a line. */
    public enum Tone { PENDING, DONE, WARNING }

    /** How an edge is drawn before any style of the screen applies. */
    public record LineStyle(Tone tone, boolean dashed) {
    }

    /**
     * The edges between the given quests, by canonical id: each dependency whose quest is also
     * among them, once per pair and list.
     */
    public static List<Dep> deps(QuestBook book, List<Quest> quests) {
        Set<String> shown = new HashSet<>();
        quests.forEach(quest -> shown.add(quest.id()));
        Set<Dep> deps = new LinkedHashSet<>();
        for (Quest quest : quests) {
            Dependencies d = quest.deps();
            add(deps, book, shown, d.all(), quest.id(), Link.ALL);
            add(deps, book, shown, d.any(), quest.id(), Link.ANY);
            add(deps, book, shown, d.min(), quest.id(), Link.MIN);
            add(deps, book, shown, d.exclusive(), quest.id(), Link.EXCLUSIVE);
        }
        return List.copyOf(deps);
    }

    private static void add(Set<Dep> deps, QuestBook book, Set<String> shown, List<String> refs, String to, Link link) {
        for (String ref : refs) {
            String from = book.canonical(ref);
            if (from != null && shown.contains(from) && !from.equals(to)) deps.add(new Dep(from, to, link));
        }
    }

    /** Each quest's required quests along the edges that unlock it; exclusive edges block and are left out. */
    public static Map<String, List<String>> parents(List<Dep> deps) {
        Map<String, List<String>> parents = new LinkedHashMap<>();
        for (Dep dep : deps) {
            if (dep.link() != Link.EXCLUSIVE) parents.computeIfAbsent(dep.to(), k -> new ArrayList<>()).add(dep.from());
        }
        return parents;
    }

    /** The focused quests and everything they are unlocked through, transitively. */
    public static Set<String> ancestors(Map<String, List<String>> parents, Set<String> focus) {
        Set<String> seen = new HashSet<>(focus);
        Deque<String> open = new ArrayDeque<>(focus);
        while (!open.isEmpty()) {
            for (String parent : parents.getOrDefault(open.poll(), List.of())) {
                if (seen.add(parent)) open.add(parent);
            }
        }
        return seen;
    }

    /**
     * An exclusive edge warns; any other is done once its required quest is. Edges of the "one
     * of" lists are dashed, as each is only one way in.
     */
    public static LineStyle style(Link link, boolean ready) {
        if (link == Link.EXCLUSIVE) return new LineStyle(Tone.WARNING, true);
        return new LineStyle(ready ? Tone.DONE : Tone.PENDING, link != Link.ALL);
    }

    /**
     * An arrowhead's length in graph units: {@code size} screen pixels at the baseline stroke of
     * three quarters of a pixel, growing with the square root of a thicker stroke.
     */
    public static float arrow(float stroke, float unit, float size) {
        return size * (float) Math.sqrt(stroke * unit / 0.75f);
    }
}
