/*
 * Boots the game on a small quest tree with two planted faults. It checks what the player is told
 * at login, through /eq validate and through /eq reload, then imports an FTB Quests folder with
 * /eq import. Tests run in @Order on one shared world. The third test rewrites next.json to clear
 * its faults, so the import's reload counts intro's two quests along with the two imported.
 */
package dev.pellatec.embersquesting.server;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.reward.TableReward;
import dev.pellatec.kubejsstudio.Play;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import static dev.pellatec.kubejsstudio.Play.assertHas;
import static dev.pellatec.kubejsstudio.Play.in;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/** The quest files' jobs from the start: a tree under the game directory loads, reloads, validates and imports. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class QuestFilesJobsTest {
    @TempDir
    static Path gameDir;
    /** What the game printed while it started, the login's chat among it. */
    private static final ByteArrayOutputStream started = new ByteArrayOutputStream();

    /**
     * Paths are relative to config under the game folder, and missing folders are created.
     */
    private static void write(String path, String text) throws IOException {
        Path file = gameDir.resolve("config").resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    @BeforeAll
    static void boot() throws IOException {
        write("embersquesting/main/intro/chapter.json", "{\"title\": \"Intro\"}");
        write("embersquesting/main/intro/start.json", "{\"title\": \"Start\", \"tasks\": [{\"type\": \"checkmark\"}]}");
        // next holds both faults: the unknown dependency nowhere and the misspelled field
        // sequentail.
        write("embersquesting/main/intro/next.json", "{\"title\": \"Next\", \"deps\": {\"all\": [\"start\", \"nowhere\"]},"
                + " \"sequentail\": true, \"tasks\": [{\"type\": \"checkmark\"}]}");
        PrintStream out = System.out;
        // A tee on System.out copies each byte to the old stream and the buffer, so the login chat
        // printed during boot can be read later; autoflush is on.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                out.write(b);
                started.write(b);
            }
        }, true, StandardCharsets.UTF_8));
        Play.boot(gameDir);
    }

    @Test
    @Order(1)
    void theTreeLoadsAndTheLoginTellsOfItsProblems() {
        // Two problems, those planted in next.json.
        assertHas(started.toString(StandardCharsets.UTF_8), "[chat] The quest book has 2 problems. [show problems]");
        // Both quests load despite the faults.
        assertEquals(Set.of("intro/start", "intro/next"), ClientQuests.book().quests().keySet());
    }

    @Test
    @Order(2)
    void validateNamesTheUnknownDependencyAndTheMisspelledField() {
        // Dependencies are reported with their chapter, so nowhere appears as intro/nowhere.
        assertHas(in("/eq validate"), "[chat] 2 problems:",
                "[chat] embersquesting/main/intro/next.json: Unknown field sequentail (did you mean sequential?)",
                "[chat] embersquesting/main/intro/next.json: Unknown dependency intro/nowhere");
    }

    @Test
    @Order(3)
    void reloadAnswersWithTheSummary() throws IOException {
        assertHas(in("/eq reload"), "[chat] Quests reloaded: 2 quests, 2 problems [show problems]");
        // The corrected file drops both faults, so the next reload reports no problems.
        write("embersquesting/main/intro/next.json", "{\"title\": \"Next\", \"deps\": {\"all\": [\"start\"]},"
                + " \"sequential\": true, \"tasks\": [{\"type\": \"checkmark\"}]}");
        String out = in("/eq reload");
        assertHas(out, "[chat] Quests reloaded: 2 quests.");
        assertFalse(out.contains("problems"), out);
    }

    @Test
    @Order(4)
    void anFtbQuestsFolderIsImportedAndLoads() throws IOException {
        // data.snbt holds the imported folder's settings.
        write("ftbquests/quests/data.snbt", "{\n\tdefault_consume_items: false\n}\n");
        // The second quest's title comes from the lang file, the first one's reward from a reward table.
        write("ftbquests/quests/lang/en_us.snbt", "{\n\tquest.00000000000000A2.title: \"Slay\"\n}\n");
        // A reward table with two entries, one of weight 3.
        write("ftbquests/quests/reward_tables/loot.snbt", """
                {
                	id: "00000000000000F1"
                	rewards: [
                		{ item: "minecraft:apple", weight: 3.0f }
                		{ item: "minecraft:bread" }
                	]
                }
                """);
        // Stone has a title, an item task and a random reward, and the second quest names stone by
        // its source id as a dependency. Each task's count or value becomes its target.
        write("ftbquests/quests/chapters/mining.snbt", """
                {
                	id: "00000000000000C1"
                	title: "Mining"
                	quests: [
                		{ id: "00000000000000A1", title: "Stone", tasks: [{ type: "item", item: "minecraft:cobblestone", count: 8L }],
                		  rewards: [{ type: "random", table_id: 241L }] }
                		{ id: "00000000000000A2", x: 2.0d, dependencies: ["00000000000000A1"],
                		  tasks: [{ type: "kill", entity: "minecraft:zombie", value: 3L }] }
                	]
                }
                """);
        // Unbalanced brackets make this chapter unreadable, and the import skips it and goes on.
        write("ftbquests/quests/chapters/broken.snbt", "{ id: \"00000000000000C2\" quests: [ }");
        // The new ids come out as chapter and quest name, mining/stone, and the import ends by
        // reloading the book.
        assertHas(in("/eq import"), "[chat] chapters/broken.snbt: skipped", "[chat] mining/stone (00000000000000A1): imported",
                "[chat] Imported 1 chapters with 2 quests (0 skipped, 0 failed).", "[chat] Quests reloaded: 4 quests.");
        Quest stone = ClientQuests.book().quest("mining/stone");
        Quest slay = ClientQuests.book().quest("mining/slay");
        // The source-id dependency becomes the new id.
        assertEquals(List.of("mining/stone"), slay.deps().all());
        assertEquals(8, stone.tasks().getFirst().target());
        assertEquals(3, slay.tasks().getFirst().target());
        // base() unwraps the first reward to the TableReward underneath.
        TableReward table = (TableReward) stone.rewards().getFirst().base();
        // The referenced table keeps both its entries.
        assertEquals(2, ClientQuests.book().tables().get(table.table()).entries().size());
    }
}
