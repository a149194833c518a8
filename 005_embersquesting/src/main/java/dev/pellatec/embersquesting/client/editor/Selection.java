package dev.pellatec.embersquesting.client.editor;

import dev.pellatec.embersquesting.quest.Decoration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * What the author has selected on the map: quests by id and decorations by value, in the order
 * they were picked. Drags, copies and deletes act on all of it.
 */
public final class Selection {
    private final Set<String> ids = new LinkedHashSet<>();
    /** Decorations are records, so equal ones count as one entry. */
    private final List<Decoration> decorations = new ArrayList<>();

    public boolean none() {
        return ids.isEmpty() && decorations.isEmpty();
    }

    public Set<String> ids() {
        return Collections.unmodifiableSet(ids);
    }

    public List<Decoration> decorations() {
        return Collections.unmodifiableList(decorations);
    }

    public boolean contains(String id) {
        return ids.contains(id);
    }

    public boolean has(Decoration decoration) {
        return decorations.contains(decoration);
    }

    /** Only this quest. */
    public void select(String id) {
        clear();
        ids.add(id);
    }

    /** Only these quests. */
    public void select(Collection<String> quests) {
        clear();
        ids.addAll(quests);
    }

    /** Only this decoration. */
    public void select(Decoration decoration) {
        clear();
        decorations.add(decoration);
    }

    /** Adds the quest, or drops it when it is already in. */
    public void toggle(String id) {
        if (!ids.remove(id)) ids.add(id);
    }

    /** Adds the decoration, or drops it when it is already in. */
    public void toggle(Decoration decoration) {
        if (!decorations.remove(decoration)) decorations.add(decoration);
    }

    /** Follows a decoration that was edited or moved to its new value. */
    public void moved(Decoration from, Decoration to) {
        int index = decorations.indexOf(from);
        if (index >= 0) decorations.set(index, to);
    }

    public void clear() {
        ids.clear();
        decorations.clear();
    }
}
