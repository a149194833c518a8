/*
 * Boots one game with a two-chapter quest tree and walks the quest book as a player would. The
 * tests run in a fixed order, and each continues from the screen and progress the one before left.
 * Test 6 submits and claims First Steps, which unlocks Gather Wood for test 7's link. Test 8
 * accepts and abandons Explore, test 9 accepts it again and locates its village, and test 10
 * tracks that village on the HUD. dotted reads the unread mark from a text print of the screen.
 */
package dev.pellatec.embersquesting.client.ui;

import dev.pellatec.kubejsstudio.Play;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import static dev.pellatec.kubejsstudio.Play.assertHas;
import static dev.pellatec.kubejsstudio.Play.in;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The quest book's jobs as a player does them: open it, read quests, act on them, follow them on the HUD. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class QuestBookJobsTest {
    @TempDir
    static Path gameDir;

    @BeforeAll
    static void boot() throws IOException {
        // The Studio's open key is K too; the player takes it off K, and binds the unbound tracker and debug keys.
        Files.writeString(gameDir.resolve("options.txt"), """
                key_key.kubejsstudio.open:key.keyboard.unknown
                key_key.embersquesting.tracker:key.keyboard.f7
                key_key.embersquesting.debug:key.keyboard.f8
                """);
        // Map.of accepts at most ten pairs, and this tree uses eight.
        Map<String, String> files = Map.of(
                "book.json", "{\"title\": \"Journal\", \"item\": {\"spawn\": {\"give\": true}}}",
                "intro/chapter.json", "{\"title\": \"Getting Started\", \"order\": 0}",
                "intro/start.json", """
                        {"title": "First Steps", "x": 0, "y": 0, "tasks": [{"type": "checkmark"}],
                         "rewards": [{"type": "xp", "points": 10}], "description": ["Read [the next quest](open_quest:gather),
                         [copy this](copy:hello) or [reload](run_command:/eq reload).", "", "A [lost link](open_quest:nowhere)."]}""",
                "intro/gather.json", """
                        {"title": "Gather Wood", "x": 2, "y": 0, "deps": {"all": ["start"]}, "accept": true,
                         "tasks": [{"type": "checkmark"}], "rewards": [{"type": "choice", "options": [
                         {"type": "item", "item": "minecraft:stick", "count": 2}, {"type": "xp", "levels": 1}]}]}""",
                "intro/explore.json", """
                        {"title": "Explore", "x": 0, "y": 2, "accept": true, "tasks": [{"type": "checkmark"}],
                         "description": [{"type": "locate", "kind": "structure", "ref": "minecraft:village_plains"}]}""",
                "later/chapter.json", "{\"title\": \"Later On\", \"order\": 1}",
                "later/far.json", "{\"title\": \"Far Away\", \"deps\": {\"all\": [\"intro/gather\"]}, \"tasks\": [{\"type\": \"checkmark\"}]}",
                "later/logs.json", """
                        {"title": "Logs", "x": 2, "tasks": [{"type": "item", "item": "minecraft:oak_log", "count": 4}],
                         "description": [{"type": "item", "items": ["minecraft:oak_log"]}]}""");
        // Every file lands under config/embersquesting/main, keyed by its path within the tree.
        for (var file : files.entrySet()) {
            Path path = gameDir.resolve("config/embersquesting/main").resolve(file.getKey());
            Files.createDirectories(path.getParent());
            // Newlines from the text blocks become spaces. A raw newline inside a JSON string, as
            // in the split description of start, would make the file invalid.
            Files.writeString(path, file.getValue().replace("\n", " "));
        }
        Play.boot(gameDir);
    }

    /** Whether the node of a quest carries an unread dot in a screen print. */
    private static boolean dotted(String screen, String quest) {
        // Relies on the screen print placing a node's first child on the line after the node. The
        // loop stops one line early because the last line has no next line to check. A missing
        // node throws instead of reading as undotted.
        String[] lines = screen.split("\n");
        for (int i = 0; i + 1 < lines.length; i++) {
            if (lines[i].endsWith("QuestNode #" + quest)) return lines[i + 1].trim().equals("UnreadDot");
        }
        throw new AssertionError("no node " + quest + " in:\n" + screen);
    }

    @Test
    @Order(1)
    void theOpenKeyOpensTheBookOnItsFirstChapter() {
        // K toggles the book: the first press opens it, and the second at the end closes it.
        assertHas(in("key K"), "screen opened: QuestScreen 'Quests'");
        assertHas(in("screen"), "Button 'Getting Started'", "Button 'Later On'", "QuestNode #intro/start", "DependencyLines");
        assertHas(in("key K"), "screen closed: QuestScreen");
    }

    @Test
    @Order(2)
    void theQuestBookItemOpensItsBook() {
        // book.json gives the book item on spawn, and using it opens the book, titled from that
        // file.
        assertHas(in("use"), "screen opened: QuestScreen 'Quests'");
        assertHas(in("screen"), "#eq_book_title 'Journal'");
    }

    @Test
    @Order(3)
    void pickingAChapterShowsItsQuestsAndALockedQuestItsRequirements() {
        assertHas(in("click Later On", "screen"), "#eq_chapter_title 'Later On'", "QuestNode #later/far");
        // Far Away depends on Gather Wood, which no one has done yet, so the requirement shows 0
        // of 1 met.
        assertHas(in("click later/far", "screen"), "#eq_panel_title 'Far Away'", "'Requires'", "'Gather Wood'", "'0/1'");
    }

    @Test
    @Order(4)
    void anItemAQuestWantsSaysSoInItsTooltip() {
        in("click later/logs");
        // The slot holds the oak log from the Logs description, and its tooltip names the quest
        // that wants it along with the open key.
        assertHas(in("hover .eq_content_slot"), "tooltip at ", ": 'Oak Log' / 'A quest wants this: Logs (press K)'");
        // Goes back to the first chapter, so the next test finds intro/start on the map.
        in("click Getting Started");
    }

    @Test
    @Order(5)
    void aNodeShowsItsQuestInTheTooltipAndThePanelWhichMarksItRead() {
        // The node is dotted before its panel is first opened, and the dot goes away once the
        // panel has been shown.
        assertTrue(dotted(in("screen"), "intro/start"));
        assertHas(in("hover intro/start"), "tooltip at ", ": 'First Steps' / 'Available' / ", " / ' • Check this off' / ");
        String panel = in("click intro/start", "screen");
        assertHas(panel, "#eq_panel_title 'First Steps'", "'Check this off'", "'0/1'", "Button 'Submit'", "'10 experience'");
        assertFalse(dotted(panel, "intro/start"));
    }

    @Test
    @Order(6)
    void submitAndClaimGoToTheServerAndTheReplyUpdatesThePanel() {
        // Submitting checks off the only task, so the quest is ready to claim. Gather Wood, which
        // depends only on start, now shows as unlocked on the HUD.
        assertHas(in("click Submit", "screen"), "'Ready to claim'", "'1/1'", "#eq_claim 'Claim'");
        assertHas(in("hud"), "'Quest complete'", "'First Steps'", "'Quest unlocked'", "'Gather Wood'");
        assertHas(in("click Claim", "screen"), "'Rewards claimed'", "#eq_claim 'Claimed'");
    }

    @Test
    @Order(7)
    void descriptionLinksCopyRunACommandOpenAQuestAndABrokenOneDoesNothing() {
        assertHas(in("click copy this"), "[toast] Copied to the clipboard: hello");
        assertHas(in("click reload"), "[chat] Quests reloaded");
        // The link to nowhere resolves to nothing. Clicking it leaves the panel on First Steps and
        // must not print an error.
        String lost = in("click lost link", "screen");
        assertFalse(lost.contains("error"), lost);
        assertHas(lost, "#eq_panel_title 'First Steps'");
        assertHas(in("click the next quest", "screen"), "#eq_panel_title 'Gather Wood'");
    }

    @Test
    @Order(8)
    void abandoningAsksFirst() {
        // Explore is set to accept, so it has to be accepted before Submit and Abandon appear.
        assertHas(in("click intro/explore", "click Accept", "screen"), "Button 'Submit'", "#eq_abandon 'Abandon'");
        // The first Abandon only opens the confirm dialog, and the second one in the dialog
        // confirms it, which puts the quest back to needing acceptance.
        assertHas(in("click Abandon", "screen"), "Dialog", "'Abandon Explore? Its progress is lost.'");
        assertHas(in("click Abandon", "screen"), "'Accept to start'", "#eq_accept 'Accept'");
    }

    @Test
    @Order(9)
    void locateShowsItsResult() {
        // Accepting again also pins Explore, which the HUD test after this one relies on.
        in("click Accept", "click Locate");
        // The search runs a few milliseconds a server tick.
        String shown = in("screen");
        // Polls at most 50 times, 10 ticks each, so the search has up to 500 ticks to report a
        // result.
        for (int i = 0; i < 50 && !shown.contains("found at"); i++) shown = in("tick 10", "screen");
        assertHas(shown, "found at", "blocks away");
    }

    @Test
    @Order(10)
    void aPinnedQuestShowsInTheHudTrackerWithItsLocatedPlace() {
        // Accepting pinned it; the tracker key hides the tracker and shows it again.
        assertHas(in("hud"), "HUD QuestHud", "#eq_tracker", "'Explore'", "'• Check this off'", "Village Plains: ");
        // The distance is from where the player is now.
        assertHas(in("/tp @s 16 -60 300", "tick", "hud"), "'Village Plains: 101'");
        // Closes the open screen before the tracker key is pressed.
        in("key escape");
        assertHas(in("key f7"), "[overlay] Quest tracker hidden");
        assertFalse(in("hud").contains("'Explore'"));
        assertHas(in("key f7"), "[overlay] Quest tracker shown");
    }

    @Test
    @Order(11)
    void theCompactListFiltersByStatus() {
        // With no status chip on, the list holds the claimed, the accepted and the unlocked quest.
        assertHas(in("key K", "click List", "screen"), "#eq_log_filter", "'First Steps'", "'Explore'", "'Gather Wood'");
        String done = in("click Done", "screen");
        // The Done chip keeps the claimed First Steps and drops Explore, which is only accepted.
        assertHas(done, "#eq_log_done 'on'", "'First Steps'");
        assertFalse(done.contains("'Explore'"), done);
        assertHas(in("click eq_log_search", "type zzz", "screen"), "'No quests match'");
        in("click Map");
    }

    @Test
    @Order(12)
    void theInspectorOutlinesTheElementUnderTheMouse() {
        // Escape closes the list screen, and F8, bound in options, turns the debug view on.
        assertHas(in("key escape", "key f8"), "[overlay] Quest debug view on");
        in("key K", "hover intro/start");
        // The node carries the claimed class because First Steps was claimed in test 6.
        assertHas(in("screen"), "[drawn] #intro/start", "[drawn] <QuestNode> 26 x 26", "[drawn] .eq_node .eq_claimed");
    }
}
