/*
 * Plays a booted client and integrated server through Play's text commands to check quest flows
 * that end in a wait. These are a failure with a retry cooldown, a failure with no retry, a repeat
 * cooldown, the locate button's cooldown and the emergency items cooldown. The quest files are
 * written once before boot, and all tests share one world. JUnit therefore runs them in @Order,
 * and later tests rely on earlier state, such as the first test's death feeding the stat task.
 */
package dev.pellatec.embersquesting.server;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.progress.QuestState;
import dev.pellatec.kubejsstudio.Play;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import static dev.pellatec.kubejsstudio.Play.assertHas;
import static dev.pellatec.kubejsstudio.Play.in;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/** Jobs that end in a wait, from the start: failures and their retries, repeats, locate and emergency items. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class QuestCooldownJobsTest {
    @TempDir
    static Path gameDir;

    @BeforeAll
    static void boot() throws IOException {
        // Written before boot so the game reads this key binding for kubejsstudio's open key on
        // start.
        Files.writeString(gameDir.resolve("options.txt"), "key_key.kubejsstudio.open:key.keyboard.unknown\n");
        // One checkmark task shared by most quests, so they differ only in their fail, repeat or
        // locate settings.
        String checkmark = "\"tasks\": [{\"type\": \"checkmark\"}]";
        // book.json gives three bread from the emergency button on a 60 second cooldown. brave
        // fails on death with a 60 s retry, vow fails on death with no retry, and timed fails
        // after 1 s with a 2 s retry. daily repeats 1 s after its claim, tough counts deaths, and
        // seek offers a biome locate with a compass.
        Map<String, String> files = Map.of(
                "book.json", "{\"emergency\": {\"items\": [{\"item\": \"minecraft:bread\", \"count\": 3}], \"cooldown\": 60}}",
                "jobs/chapter.json", "{\"title\": \"Jobs\"}",
                "jobs/brave.json", "{\"title\": \"Brave\", \"accept\": true, " + checkmark + ", \"fail\": {\"on\": [{\"type\": \"death\"}],"
                        + " \"consequences\": [{\"type\": \"command\", \"command\": \"/say {player} failed {id}\"}], \"retry\": {\"seconds\": 60}},"
                        + " \"notify\": {\"fail\": \"chat\"}}",
                "jobs/vow.json", "{\"title\": \"Vow\", \"accept\": true, " + checkmark + ", \"fail\": {\"on\": [{\"type\": \"death\"}],"
                        + " \"consequences\": [{\"type\": \"command\", \"command\": \"/say {player} broke {id}\"}], \"retry\": {\"mode\": \"never\"}}}",
                "jobs/timed.json", "{\"title\": \"Timed\", \"accept\": true, " + checkmark + ", \"fail\": {\"on\": [{\"type\": \"timer\", \"seconds\": 1}],"
                        + " \"retry\": {\"seconds\": 2}}}",
                "jobs/daily.json", "{\"title\": \"Daily\", " + checkmark + ", \"repeat\": {\"cooldown\": 1}, \"rewards\": [{\"type\": \"xp\", \"points\": 5}]}",
                "jobs/tough.json", "{\"title\": \"Tough\", \"tasks\": [{\"type\": \"stat\", \"stat\": \"minecraft:deaths\", \"min\": 1}]}",
                "jobs/seek.json", "{\"title\": \"Seek\", " + checkmark + ", \"description\": [{\"type\": \"locate\", \"kind\": \"biome\","
                        + " \"ref\": \"minecraft:plains\", \"compass\": true}]}");
        // Files go under config/embersquesting/main, so quest ids are the chapter folder and file
        // name, such as jobs/brave.
        for (var file : files.entrySet()) {
            Path path = gameDir.resolve("config/embersquesting/main").resolve(file.getKey());
            Files.createDirectories(path.getParent());
            Files.writeString(path, file.getValue());
        }
        Play.boot(gameDir);
        // Opens the quest screen whose entries the tests click.
        in("key K");
    }

    /**
     * Reads the client's copy of the inventory outside equipment slots, so an item counts only
     * once it has reached the client.
     */
    private static List<ItemStack> held(Item item) {
        return Minecraft.getInstance().player.getInventory().getNonEquipmentItems().stream().filter(stack -> stack.is(item)).toList();
    }

    @Test
    @Order(1)
    void dyingFailsAQuestWithItsConsequencesAndARetryCooldown() {
        // Accepting starts the quest, so its death trigger applies to the kill that follows.
        in("click jobs/brave", "click Accept");
        String died = in("/kill @s", "tick");
        // The consequence command's {player} and {id} are filled in before the /say runs.
        assertHas(died, "[chat] [Player] Player failed jobs/brave");
        // The chat notice comes once, from the server.
        assertEquals(1, died.split("Quest failed: Brave", -1).length - 1, died);
        assertEquals(QuestState.FAILED, ClientQuests.state("jobs/brave"));
        // The death counts in the player's statistics, which a stat task reads.
        assertArrayEquals(new long[] {1}, ClientQuests.progress().get("jobs/tough").tasks);
        // '1m' is the 60 second retry, read right after the failure.
        assertHas(in("click jobs/brave", "screen"), "'Failed'", "'Can be retried in 1m'");
    }

    @Test
    @Order(2)
    void aTimerFailsAQuestThatComesBackAfterItsRetryCooldown() {
        // At 20 ticks a second, 25 ticks are 1.25 s of game time, past the 1 s timer.
        in("click jobs/timed", "click Accept", "tick 25");
        assertHas(in("hud"), "'Quest failed'", "'Timed'");
        // The panel shows the 2 s retry wait.
        assertHas(in("click jobs/timed", "screen"), "'Failed'", "'Can be retried in 2s'");
        // Forty more ticks are 2 s, which runs out the retry, so the quest offers Accept again.
        assertHas(in("tick 40", "screen"), "'Accept to start'", "#eq_accept 'Accept'");
    }

    @Test
    @Order(3)
    void abandoningAQuestThatCanFailFailsItForGood() {
        // The consequence only shows after the second Abandon click below, so walking back takes
        // two clicks.
        in("click jobs/vow", "click Accept", "click Abandon");
        assertHas(in("click Abandon"), "[chat] [Player] Player broke jobs/vow");
        // With retry mode never, the failure is final.
        assertHas(in("screen"), "'Failed'", "'Cannot be retried'");
    }

    @Test
    @Order(4)
    void aRepeatableQuestComesBackAfterItsCooldown() throws InterruptedException {
        // Submit ticks the checkmark, and the claim then starts the 1 s repeat cooldown.
        in("click jobs/daily", "click Submit");
        assertHas(in("click Claim", "screen"), "'Repeats in 1s'", "'Rewards claimed'");
        // This cooldown is waited out in wall-clock time, 1.1 s against the 1 s repeat. A single
        // tick then lets the reset show.
        Thread.sleep(1100);
        // '0/1' shows the task reset for a new round.
        assertHas(in("tick", "screen"), "'0/1'", "Button 'Submit'");
    }

    @Test
    @Order(5)
    void locateFindsABiomeGivesItsCompassOnceAndWaitsOutItsCooldown() {
        in("click jobs/seek", "click Locate");
        String shown = in("screen");
        // Polls up to 50 times, 10 ticks each, because the search may take many ticks to finish.
        for (int i = 0; i < 50 && !shown.contains("is here at"); i++) shown = in("tick 10", "screen");
        // The button now counts down the locate cooldown of 30 s.
        assertHas(shown, "'Plains is here at 0, -60, 0'", "Button 'Wait 30 seconds'");
        assertEquals("Plains", held(Items.COMPASS).getFirst().getHoverName().getString());
        // The button waits out the cooldown: a click sends nothing, so no second search and no second compass.
        assertFalse(in("click Wait 30 seconds", "tick 20", "screen").contains("Searching"));
        // Still one compass in the inventory.
        assertEquals(1, held(Items.COMPASS).size());
    }

    @Test
    @Order(6)
    void emergencyItemsAreGivenThenWaitOutTheirCooldown() {
        in("click Emergency items", "tick");
        // Three bread, as book.json sets.
        assertEquals(3, held(Items.BREAD).getFirst().getCount());
        // The button label carries the 60 s cooldown.
        assertHas(in("screen"), "Button #eq_emergency 'Emergency items (60s)'");
        // Ten seconds of game time on, the server and the button count the same wait.
        assertHas(in("tick 200", "click eq_emergency", "tick"), "[overlay] Not yet: wait 50 seconds.");
        // Opening another quest redraws the panel, and the button shows the same 50 s left.
        assertHas(in("click jobs/seek", "screen"), "Button #eq_emergency 'Emergency items (50s)'");
        // The refused request added no bread.
        assertEquals(3, held(Items.BREAD).getFirst().getCount());
    }
}
