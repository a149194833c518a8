/*
 * Boots one game on a small quest book and checks the engine's jobs end to end. It covers locked
 * acceptance, progress from game events, item, xp, command, table and choice rewards, inbox
 * claiming, once-only links, hidden quests, the QuestApi calls and consuming xp. Tests share one
 * world and run in @Order; several lean on earlier ones, such as Submit in the hidden-quest test
 * acting on start, opened just before.
 */
package dev.pellatec.embersquesting.server;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.kubejsstudio.Play;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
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
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The quest engine's jobs from the start: acceptance, progress from game events, hand-ins, rewards, reveals, links and the API. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class QuestEngineJobsTest {
    /**
     * Static, so the single boot and all tests share one folder.
     */
    @TempDir
    static Path gameDir;

    @BeforeAll
    static void boot() throws IOException {
        Files.writeString(gameDir.resolve("options.txt"), "key_key.kubejsstudio.open:key.keyboard.unknown\n");
        // start has a once-only gift link, and gated needs start and must be accepted. secret
        // stays hidden until start is done. gather mixes item, kill and advancement tasks with
        // item, xp and command rewards. pay consumes cobblestone for a choice, and lucky pays from
        // the loot table, weighted 3 to 1. first_ore counts a custom id twice.
        Map<String, String> files = Map.of(
                "main/jobs/chapter.json", "{\"title\": \"Jobs\"}",
                "main/jobs/start.json", "{\"title\": \"Start\", \"tasks\": [{\"type\": \"checkmark\"}],"
                        + " \"description\": [\"[a gift](run_command:/give {player} gold_ingot|once)\"]}",
                "main/jobs/gated.json", "{\"title\": \"Gated\", \"deps\": {\"all\": [\"start\"]}, \"accept\": true, \"tasks\": [{\"type\": \"checkmark\"}]}",
                "main/jobs/secret.json", "{\"title\": \"Secret\", \"visibility\": \"hidden\", \"deps\": {\"all\": [\"start\"]}, \"tasks\": [{\"type\": \"checkmark\"}]}",
                "main/jobs/gather.json", """
                        {"title": "Gather", "tasks": [{"type": "item", "item": "minecraft:oak_log", "count": 4},
                         {"type": "kill", "entity": "minecraft:zombie"}, {"type": "advancement", "advancement": "minecraft:story/mine_stone"}],
                         "rewards": [{"type": "item", "item": "minecraft:stick", "count": 2}, {"type": "xp", "levels": 2},
                         {"type": "command", "command": "/say {player} finished {id}"}]}""",
                "main/jobs/pay.json", """
                        {"title": "Pay", "tasks": [{"type": "item", "item": "minecraft:cobblestone", "count": 3, "mode": "consume"}],
                         "rewards": [{"type": "choice", "options": [{"type": "item", "item": "minecraft:apple"}, {"type": "item", "item": "minecraft:bread"}]}]}""",
                "main/jobs/lucky.json", "{\"title\": \"Lucky\", \"tasks\": [{\"type\": \"checkmark\"}], \"rewards\": [{\"type\": \"table\", \"table\": \"loot\"}]}",
                "reward_tables/loot.json", "{\"id\": \"loot\", \"options\": [{\"type\": \"item\", \"item\": \"minecraft:diamond\", \"weight\": 3},"
                        + " {\"type\": \"item\", \"item\": \"minecraft:emerald\"}]}",
                "main/mining/chapter.json", "{\"title\": \"Mining\"}",
                "main/mining/first_ore.json", "{\"title\": \"First Ore\", \"tasks\": [{\"type\": \"custom\", \"id\": \"mymod:ores\", \"count\": 2}]}");
        // Keys include the main book folder, and text blocks have their line breaks turned into
        // spaces before writing.
        for (var file : files.entrySet()) {
            Path path = gameDir.resolve("config/embersquesting").resolve(file.getKey());
            Files.createDirectories(path.getParent());
            Files.writeString(path, file.getValue().replace("\n", " "));
        }
        // Written on its own because Map.of takes at most ten pairs and the map above already
        // holds ten.
        Files.writeString(gameDir.resolve("config/embersquesting/main/jobs/spend.json"),
                "{\"title\": \"Spend\", \"tasks\": [{\"type\": \"xp\", \"points\": 30, \"mode\": \"consume\"}]}");
        Play.boot(gameDir);
        in("key K");
    }

    /**
     * Sums counts over all matching stacks outside equipment slots, as seen on the client.
     */
    private static int count(Item item) {
        return Minecraft.getInstance().player.getInventory().getNonEquipmentItems().stream()
                .filter(stack -> stack.is(item)).mapToInt(ItemStack::getCount).sum();
    }

    @Test
    @Order(1)
    void aLockedQuestRefusesToBeAccepted() {
        // The panel offers no Accept on a locked quest; a client that sends one anyway is told why.
        assertFalse(in("click jobs/gated", "screen").contains("Accept"));
        // Sends the accept straight through the client API, bypassing the panel.
        ClientQuests.accept("jobs/gated");
        // The next tick brings the server's refusal back as an overlay message.
        assertHas(in("tick"), "[overlay] The quest is locked: its requirements are not done yet.");
    }

    @Test
    @Order(2)
    void itemKillAndAdvancementTasksProgressFromGameEvents() {
        // Four logs, a zombie killed with 100 player damage and a granted advancement feed
        // gather's three tasks.
        in("/give @s oak_log 4", "/summon zombie", "/damage @e[type=zombie,limit=1] 100 minecraft:player_attack by @s",
                "/advancement grant @s only minecraft:story/mine_stone");
        // Counts follow task order: 4 logs of 4, one kill, one advancement.
        assertArrayEquals(new long[] {4, 1, 1}, ClientQuests.progress().get("jobs/gather").tasks);
        assertHas(in("click jobs/gather", "screen"), "'Ready to claim'", "'4/4'");
    }

    @Test
    @Order(3)
    void claimingPaysTheItemXpAndCommandRewards() {
        // The command reward's placeholders are filled with the player name and quest id.
        assertHas(in("click Claim"), "[chat] [Player] Player finished jobs/gather");
        assertEquals(2, count(Items.STICK));
        // The xp reward gave two levels.
        assertHas(in("/xp query @s levels"), "[chat] Player has 2 experience levels");
    }

    @Test
    @Order(4)
    void aConsumeTaskTakesTheItemsHandedIn() {
        // Five cobblestone given, three taken by Submit, leaves two.
        in("/give @s cobblestone 5", "click jobs/pay");
        assertHas(in("click Submit", "screen"), "'3/3'", "'Choose one'");
        assertEquals(2, count(Items.COBBLESTONE));
    }

    @Test
    @Order(5)
    void claimAllPaysTheRandomTableAndAChoiceWaitsForItsPick() {
        // Submit completes lucky's checkmark, making it the second quest in the inbox after pay.
        in("click jobs/lucky", "click Submit");
        assertHas(in("click Inbox (2)", "screen"), "Dialog", "'Lucky'", "'Ready'");
        // Claim all pays lucky but leaves pay, whose choice still waits, so the inbox drops to
        // one.
        assertHas(in("click Claim all", "screen"), "[chat] Claimed the rewards of 1 quests.", "'Rewards claimed'",
                "#eq_inbox 'Inbox (1)'");
        // The table pays one entry, so the sum is 1 whichever was drawn.
        assertEquals(1, count(Items.DIAMOND) + count(Items.EMERALD));
        // Escape closes the dialog, and K reopens the book to pick pay's reward.
        in("key escape", "key K", "click jobs/pay");
        // Picking bread, the second option, pays only that one.
        assertHas(in("click 1x Bread", "click Claim", "screen"), "'Rewards claimed'");
        assertEquals(1, count(Items.BREAD));
        assertEquals(0, count(Items.APPLE));
    }

    @Test
    @Order(6)
    void aRunCommandLinkMarkedOnceRunsOnce() throws InterruptedException {
        // The link runs /give marked |once.
        in("click jobs/start", "click a gift");
        // Past the half second a player waits between two commands.
        Thread.sleep(600);
        in("click a gift");
        // The second click, past the command wait, gave nothing more.
        assertEquals(1, count(Items.GOLD_INGOT));
    }

    @Test
    @Order(7)
    void aHiddenQuestShowsOnceItsDependencyIsDone() {
        // A hidden quest is absent from the client's book until revealed.
        assertNull(ClientQuests.book().quest("jobs/secret"));
        // Submit goes to start, still open from the previous test; completing it reveals secret on
        // the map.
        assertHas(in("click Submit", "screen"), "QuestNode #jobs/secret");
    }

    @Test
    @Order(8)
    void anotherModDrivesQuestsThroughTheApi() {
        // Closes the book first, so the screen QuestApi.open brings up shows on the next tick.
        in("key escape");
        // The single player of the integrated server.
        ServerPlayer player = Minecraft.getInstance().getSingleplayerServer().getPlayerList().getPlayers().getFirst();
        // The README's example: credit the custom task, then open the book once the quest is done.
        QuestApi.progress(player, "mymod:ores", 1);
        // One credit of the two needed.
        assertFalse(QuestApi.isCompleted(player, "mining/first_ore"));
        QuestApi.progress(player, "mymod:ores", 1);
        assertTrue(QuestApi.isCompleted(player, "mining/first_ore"));
        // Opens the book by its folder name, main.
        assertTrue(QuestApi.open(player, "main"));
        assertHas(in("tick"), "screen opened: QuestScreen");
        // Returns 1 for mining's one quest, which is available again afterwards.
        assertEquals(1, QuestApi.resetChapter(player, "mining"));
        assertEquals("available", QuestApi.state(player, "mining/first_ore"));
        // complete fills the task to its target of 2, read back after a tick.
        assertTrue(QuestApi.complete(player, "mining/first_ore"));
        in("tick");
        assertArrayEquals(new long[] {2}, ClientQuests.progress().get("mining/first_ore").tasks);
    }

    @Test
    @Order(9)
    void anXpPointsTaskTakesOnlyThePointsLeftAfterLevelsAreSpent() {
        // 30 points make three levels (7 + 9 + 11 = 27) plus 3 points, and taking 4 levels leaves
        // those 3 points.
        in("/xp add @s 30 points", "/xp add @s -4 levels");
        // Submits task 0 through the client API, and the task takes the 3 points.
        ClientQuests.submit("jobs/spend", 0);
        in("tick");
        assertArrayEquals(new long[] {3}, ClientQuests.progress().get("jobs/spend").tasks);
    }
}
