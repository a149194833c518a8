/*
 * Plain unit checks with no game boot, on the rules behind the quest screens. LogFilter decides
 * which quests the log lists, Badges.unread decides the unread dot, ClickActions.broken resolves a
 * link against a hand-built QuestBook, and LinePath lays out a dependency line through its pins.
 * Each test builds its own inputs, so they share no state.
 */
package dev.pellatec.embersquesting.client.ui;

import dev.pellatec.embersquesting.client.inventory.Badges;
import dev.pellatec.embersquesting.progress.QuestState;
import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.ClickAction;
import dev.pellatec.embersquesting.quest.Dependencies;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;
import dev.pellatec.embersquesting.quest.Route;
import dev.pellatec.embersquesting.quest.Scope;
import dev.pellatec.embersquesting.quest.Visibility;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules the quest screens rest on: the log's filter, unread marks, dead links and the shape of a line. */
class ClientRulesTest {

    @Test
    void theLogKeepsQuestsOfTheChosenStatusesWhoseTitleHasTheText() {
        // The padded text " wood " still matches "Gather Wood" and "Wooden Tools", so the search
        // is trimmed and ignores case. The active chip keeps IN_PROGRESS, and claimable keeps
        // COMPLETED.
        LogFilter active = new LogFilter(Set.of("active", "claimable"), " wood ");
        assertTrue(active.test("Gather Wood", QuestState.IN_PROGRESS, false));
        assertTrue(active.test("Wooden Tools", QuestState.COMPLETED, false));
        assertFalse(active.test("Gather Wood", QuestState.AVAILABLE, false));
        assertFalse(active.test("Gather Stone", QuestState.IN_PROGRESS, false));
        // No chip on keeps every status the log holds; locked and unknown quests are never in it.
        LogFilter any = new LogFilter(Set.of(), "");
        assertTrue(any.test("Anything", QuestState.FAILED, false));
        assertFalse(any.test("Anything", QuestState.LOCKED, false));
        assertFalse(any.test("Anything", QuestState.IN_PROGRESS, true));
    }

    @Test
    void aQuestIsUnreadUntilSeenWhileThereIsSomethingToDo() {
        // A quest shows as unread only when it has not been seen and its state is available, in
        // progress or completed.
        for (QuestState state : List.of(QuestState.AVAILABLE, QuestState.IN_PROGRESS, QuestState.COMPLETED)) {
            assertTrue(Badges.unread(state, false), state.name());
            assertFalse(Badges.unread(state, true), state.name());
        }
        // These three states are never unread, even when unseen.
        for (QuestState state : List.of(QuestState.LOCKED, QuestState.FAILED, QuestState.CLAIMED)) {
            assertFalse(Badges.unread(state, false), state.name());
        }
    }

    @Test
    void aLinkToSomethingGoneIsBrokenAndTheRestAreNot() {
        // The quest lists intro/old_start in the position the book below maps to it, so the old id
        // still points at intro/start.
        Quest start = new Quest("intro/start", "intro", "Start", List.of(), "", 0, 0, Dependencies.EMPTY,
                List.of("intro/old_start"), List.of(), List.of(), Visibility.FULL, false, Optional.empty());
        QuestBook book = new QuestBook(Map.of("intro", new Chapter("intro", "Intro", "", 0, Scope.SOLO, List.of(), "", "main", "")),
                Map.of(start.id(), start), Map.of("intro/old_start", start.id()), List.of(), Map.of(), Map.of());
        // A bare ref like "start" is resolved within the chapter given as the second argument. An
        // old id resolves through the book's map, and "gone" resolves to nothing.
        assertFalse(ClickActions.broken(book, "intro", new ClickAction("open_quest", "start")));
        assertFalse(ClickActions.broken(book, "intro", new ClickAction("open_quest", "intro/old_start")));
        assertTrue(ClickActions.broken(book, "intro", new ClickAction("open_quest", "gone")));
        assertFalse(ClickActions.broken(book, "", new ClickAction("open_chapter", "intro")));
        assertTrue(ClickActions.broken(book, "", new ClickAction("open_chapter", "outro")));
        // This book has no book called other, so that link counts as broken. A copy link has no
        // target to lose and is never broken.
        assertTrue(ClickActions.broken(book, "", new ClickAction("open_book", "other")));
        assertFalse(ClickActions.broken(book, "", new ClickAction("copy", "text")));
    }

    @Test
    void aLineLeavesItsNodesAtTheirEdgeAndAPinGoesBetweenItsNeighbours() {
        // From (0, 0) to (100, 0) through a pin at grid (1, 1), i.e. (32, 32).
        LinePath path = LinePath.of(0, 0, 100, 0, List.of(new Route.Point(1, 1)), 0, 0, 32);
        assertEquals(3, path.size());
        // First segment: hypot(32, 32) ≈ 45.25. Second segment: hypot(68, 32) ≈ 75.15. Total ≈
        // 120.4.
        float first = (float) Math.hypot(32, 32);
        // With a node radius of 10, the line leaves the start node 10 along the path and enters
        // the end node at 120.4 − 10 ≈ 110.4.
        assertEquals(10, path.exit(0, 0, 10, false), 1e-3);
        assertEquals(first + Math.hypot(68, 32) - 10, path.exit(100, 0, 10, true), 1e-3);
        float[] probe = new float[4];
        // Halfway along the first segment, about 22.6, the sampled point is (16, 16), the midpoint
        // between (0, 0) and (32, 32).
        path.sample(first / 2, probe);
        assertEquals(16, probe[0], 1e-3);
        assertEquals(16, probe[1], 1e-3);
        // A pin inserted on the first segment goes before the existing pin, on the second after it.
        assertEquals(0, path.insertIndex(0));
        assertEquals(1, path.insertIndex(1));
        // The point (90, 5) lies close to the second segment, from the pin to (100, 0), so the
        // nearest match has index 1.
        assertEquals(1, path.nearest(90, 5).index());
    }
}
