/*
 * Checks, without a running game, two engine rules: how TaskRunner.advance writes progress into an
 * owner's record, and whom QuestEngine lets abandon a quest or binds to a fail trigger. Each
 * progress test builds a one-quest book from JSON in a temporary config folder. It then drives
 * advance with a step function that computes each task's new count, and reads back the record's
 * task counts.
 */
package dev.pellatec.embersquesting.server;

import dev.pellatec.embersquesting.data.QuestLoader;
import dev.pellatec.embersquesting.progress.OwnerProgress;
import dev.pellatec.embersquesting.progress.ProgressLookup;
import dev.pellatec.embersquesting.quest.FailTrigger;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;
import dev.pellatec.embersquesting.quest.Scope;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.packs.resources.MultiPackResourceManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The engine's rules for where progress lands and who may walk back from a quest. */
class EngineRulesTest {
    /**
     * JUnit fills this instance field with a fresh folder for each test method, so every test's
     * chapter files start from nothing.
     */
    @TempDir
    Path config;

    /** A chapter with one quest of two custom tasks of three each, sequential or not. */
    private Quest quest(boolean sequential) throws IOException {
        // The quest's id is its chapter folder and file name under embersquesting/main, which is
        // why it is looked up as work/two.
        Path chapter = config.resolve("embersquesting/main/work");
        Files.createDirectories(chapter);
        Files.writeString(chapter.resolve("chapter.json"), "{\"title\": \"Work\"}");
        Files.writeString(chapter.resolve("two.json"), "{\"title\": \"Two\", \"sequential\": " + sequential + ", \"tasks\": ["
                + "{\"type\": \"custom\", \"id\": \"test:a\", \"count\": 3}, {\"type\": \"custom\", \"id\": \"test:b\", \"count\": 3}]}");
        // The book is kept in the field as well, because advance has to pass it to TaskRunner.
        QuestBook book = QuestLoader.loadLabeled(config, new MultiPackResourceManager("data")).book();
        this.book = book;
        return book.quest("work/two");
    }

    /**
     * Set by each call of quest(), so advance is only called after quest() has run.
     */
    private QuestBook book;

    /**
     * Runs one advance over just this quest, with the owner's record as the only lookup. Every
     * record asked about gets the same raiseOnly answer, which decides whether it is treated as
     * shared.
     */
    private long[] advance(Quest quest, OwnerProgress owner, boolean raiseOnly, TaskRunner.Step step) {
        TaskRunner.advance(book, List.of(quest), ProgressLookup.of(owner), ignored -> raiseOnly, step);
        return owner.get(quest.id()).tasks;
    }

    @Test
    void aSequentialQuestAdvancesOnlyItsOpenTask() throws IOException {
        Quest sequential = quest(true);
        OwnerProgress owner = new OwnerProgress();
        // From zero, the +1 lands only on the first task of the sequential quest, giving {1, 0}.
        assertArrayEquals(new long[] {1, 0}, advance(sequential, owner, false, (task, current) -> current + 1));
        // Once the first task is full, the second is the open one.
        assertArrayEquals(new long[] {3, 0}, advance(sequential, owner, false, (task, current) -> current + 5));
        // The +5 took the first task from 1 to 6, kept at its target of 3 with nothing spilling
        // over. Only now does the +1 go to the second task.
        assertArrayEquals(new long[] {3, 1}, advance(sequential, owner, false, (task, current) -> current + 1));

        // Calling quest again overwrites two.json with sequential false and reloads, so the field
        // now holds the new book.
        Quest parallel = quest(false);
        // Without sequence, both tasks take the +1 at once.
        assertArrayEquals(new long[] {1, 1}, advance(parallel, new OwnerProgress(), false, (task, current) -> current + 1));
    }

    @Test
    void sharedProgressIsOnlyRaised() throws IOException {
        Quest quest = quest(false);
        OwnerProgress shared = new OwnerProgress();
        // Both tasks of the shared record start at 2.
        advance(quest, shared, true, (task, current) -> 2);
        // A drop computed for a shared record is discarded, a rise still lands.
        assertArrayEquals(new long[] {2, 2}, advance(quest, shared, true, (task, current) -> task.target() == 3 ? 1 : 0));
        // A solo record takes whatever the step returns, so both tasks drop from 2 to 1.
        OwnerProgress solo = new OwnerProgress();
        advance(quest, solo, false, (task, current) -> 2);
        assertArrayEquals(new long[] {1, 1}, advance(quest, solo, false, (task, current) -> 1));
    }

    @Test
    void onlyTheLeaderOrAnOperatorMayWalkBackATeamQuest() {
        UUID leader = UUID.randomUUID();
        UUID member = UUID.randomUUID();
        // On a team quest the leader may abandon it, and another member only when the last
        // argument is true.
        assertTrue(QuestEngine.mayAbandon(Scope.TEAM, leader, leader, false));
        assertFalse(QuestEngine.mayAbandon(Scope.TEAM, member, leader, false));
        assertTrue(QuestEngine.mayAbandon(Scope.TEAM, member, leader, true));
        // A solo quest has no such gate, while a server quest is refused even to the leader when
        // the last argument is false.
        assertTrue(QuestEngine.mayAbandon(Scope.SOLO, member, leader, false));
        assertFalse(QuestEngine.mayAbandon(Scope.SERVER, leader, leader, false));
        // On a shared quest a member's death does not fail what another started; a timer fails it for all.
        FailTrigger death = new FailTrigger.Death();
        // Of these four cases, only a team death where the two players differ is not bound.
        assertFalse(QuestEngine.bound(death, Scope.TEAM, leader, member));
        assertTrue(QuestEngine.bound(death, Scope.TEAM, leader, leader));
        assertTrue(QuestEngine.bound(death, Scope.SOLO, leader, member));
        assertTrue(QuestEngine.bound(new FailTrigger.Timer(60), Scope.TEAM, leader, member));
    }
}
