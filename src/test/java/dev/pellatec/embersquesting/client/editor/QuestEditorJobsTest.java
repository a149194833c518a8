/*
 * Drives the quest editor in one booted game client with scripted input, then checks both the JSON
 * files under the quest tree and the client's loaded book. start() gives each test a chapter
 * folder of its own, moves the Studio's open key off K, boots the game and opens the editor from
 * the book screen. All tests share that game and folder, so closePages pops whatever editor pages
 * a test left open before the next test runs. Each test sends input through Play.in, then reads
 * the result back with read() and ClientQuests.book().
 */
package dev.pellatec.embersquesting.client.editor;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.ui.QuestScreen;
import dev.pellatec.embersquesting.edit.Editors;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.kubejsstudio.Play;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static dev.pellatec.kubejsstudio.Play.assertHas;
import static dev.pellatec.kubejsstudio.Play.in;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The quest editor's jobs on the map, from the start, as a player with editor rights does them. */
class QuestEditorJobsTest {
    @TempDir
    static Path gameDir;

    /**
     * Root of the quest tree. write and read both resolve against it, so "intro/start.json" means
     * config/embersquesting/main/intro/start.json.
     */
    static Path tree() {
        return gameDir.resolve("config/embersquesting/main");
    }

    /**
     * Creates any missing chapter folder before writing, and replaces a file that is already
     * there.
     */
    static void write(String path, String json) throws IOException {
        Path file = tree().resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, json);
    }

    /**
     * Throws if the file is missing or does not hold a JSON object, so a save that never happened
     * fails the test here.
     */
    static JsonObject read(String path) throws IOException {
        return JsonParser.parseString(Files.readString(tree().resolve(path))).getAsJsonObject();
    }

    @BeforeAll
    static void start() throws IOException {
        // Each chapter gets a chapter.json with its own order value, followed by its quests. A
        // quest without x or y is read by the editor as 0, which the undo test relies on.
        write("intro/chapter.json", "{\"title\": \"Intro\", \"order\": 0}");
        write("intro/start.json", "{\"title\": \"Start\", \"tasks\": [{\"type\": \"checkmark\"}]}");
        write("yard/chapter.json", "{\"title\": \"Drag Yard\", \"order\": 1}");
        write("yard/crate.json", "{\"title\": \"Crate\", \"x\": 1, \"y\": 1}");
        write("links/chapter.json", "{\"title\": \"Links\", \"order\": 2}");
        write("links/first.json", "{\"title\": \"First\"}");
        write("links/second.json", "{\"title\": \"Second\", \"x\": 2}");
        write("copies/chapter.json", "{\"title\": \"Copies\", \"order\": 3}");
        write("copies/p.json", "{\"title\": \"P\"}");
        write("copies/q.json", "{\"title\": \"Q\", \"x\": 2, \"deps\": {\"all\": [\"p\"]}}");
        write("bin/chapter.json", "{\"title\": \"Bin\", \"order\": 4}");
        write("bin/old.json", "{\"title\": \"Old\"}");
        write("bin/older.json", "{\"title\": \"Older\", \"x\": 2}");
        write("steps/chapter.json", "{\"title\": \"Undo Yard\", \"order\": 5}");
        write("steps/box.json", "{\"title\": \"Box\"}");
        // The Studio binds K too; this player has given it another key.
        Files.writeString(gameDir.resolve("options.txt"), "key_key.kubejsstudio.open:key.keyboard.unknown\n");
        // The game boots only after every file and the options are written, so the first load
        // already sees the whole tree.
        Play.boot(gameDir);
        // Enters editor mode by opening the book with K and clicking the edit button. If the
        // screen does not open, @BeforeAll fails and no test runs.
        assertHas(in("key K", "click eq_edit"), "screen opened: QuestScreen");
    }

    /** Pages left open by a test are closed, so the next one starts on the map. */
    @AfterEach
    void closePages() {
        // layers() can be null when no quest screen exists. Otherwise the top page is popped until
        // the stack is empty.
        EditorLayers layers = QuestScreen.layers();
        while (layers != null && !layers.empty()) layers.top().pop();
    }

    /**
     * The integrated server's only player, which is the one the client plays as.
     */
    static ServerPlayer player() {
        return Minecraft.getInstance().getSingleplayerServer().getPlayerList().getPlayers().getFirst();
    }

    @Test
    void editorModeTurnsOnFromTheBook() {
        // Both sides must agree: the client is in editor mode, and the server counts the player as
        // an editor.
        assertTrue(ClientEditor.active());
        assertTrue(Editors.isEditor(player()));
        assertHas(in("screen"), "Button #eq_new_chapter 'New chapter'");
    }

    @Test
    void aQuestMadeOnTheCanvasIsSavedWithItsTaskAndReward() throws IOException {
        in("click Intro", "rclick eq_map", "click New quest here", "click TextField[0]", "type Gather Wood");
        // The task: its type from the type picker, its item and count from the item picker.
        in("click eq_add_tasks", "click eq_type_item", "type oak_log", "tick", "click ItemSlot[0]",
                "click TextField", "key backspace", "type 16", "click Use item");
        // Ctrl+S writes the quest to disk, and the assertions below read that file.
        in("click eq_add_rewards", "click eq_type_xp", "click TextField", "type 100", "click Quest", "key ctrl+s");

        JsonObject saved = read("intro/gather_wood.json");
        assertEquals("Gather Wood", saved.get("title").getAsString());
        // The expected value is compared as compact JSON text, so key order counts as well: type,
        // then item, then count.
        assertEquals("{\"type\":\"item\",\"item\":\"minecraft:oak_log\",\"count\":16}", saved.getAsJsonArray("tasks").get(0).toString());
        assertEquals("{\"type\":\"xp\",\"points\":100}", saved.getAsJsonArray("rewards").get(0).toString());
        // The quest has to reach the client's book too, not only the file.
        Quest held = ClientQuests.book().quest("intro/gather_wood");
        assertNotNull(held);
        assertEquals(1, held.tasks().size());
    }

    @Test
    void aDraggedQuestMovesByWholeCells() throws IOException {
        // A drag of 64 by 32 pixels moves Crate from (1, 1) to (3, 2). With 32-pixel cells that is
        // 64/32 = 2 cells on x and 32/32 = 1 cell on y.
        in("click Drag Yard", "drag QuestNode[0] 64 32");
        JsonObject moved = read("yard/crate.json");
        assertEquals(3, moved.get("x").getAsInt());
        assertEquals(2, moved.get("y").getAsInt());
        assertEquals(3, ClientQuests.book().quest("yard/crate").x());
    }

    @Test
    void aRequirementIsDrawnFromTheSelectedQuest() throws IOException {
        // With First selected, right-clicking Second offers "Require First". The ref is written
        // into Second's deps.all as the full id links/first.
        in("click Links", "click QuestNode[0]", "rclick QuestNode[1]", "click Require First");
        assertEquals("[\"links/first\"]", read("links/second.json").getAsJsonObject("deps").getAsJsonArray("all").toString());
        assertEquals(List.of("links/first"), ClientQuests.book().quest("links/second").deps().all());
        // Requiring it back makes a cycle: the save goes through, and its reload summary tells of the problem.
        assertHas(in("click QuestNode[1]", "rclick QuestNode[0]", "click Require Second"),
                "[overlay] Quests reloaded: ", " problems [show problems]");
        // Takes back the cycle-making requirement, so the Links chapter ends with only the first
        // link.
        in("key ctrl+z");
    }

    @Test
    void aCopyPastesUnderNewIdsWithItsDependenciesRemapped() throws IOException {
        // Ctrl+A selects both quests in Copies, and Ctrl+C puts them on the clipboard as JSON that
        // starts with the embersquesting marker.
        in("click Copies", "key ctrl+a", "key ctrl+c");
        assertTrue(Minecraft.getInstance().keyboardHandler.getClipboard().startsWith("{\"embersquesting\":1"));
        in("key ctrl+v");
        // p and q already exist, so the pasted copies get p_2 and q_2, and q_2's dependency is
        // rewritten to point at p_2 instead of p.
        assertEquals(List.of("copies/p_2"), ClientQuests.book().quest("copies/q_2").deps().all());
        assertEquals("Q", read("copies/q_2.json").get("title").getAsString());
        assertTrue(Files.exists(tree().resolve("copies/p_2.json")));
    }

    @Test
    void deletingSeveralQuestsAsksFirst() {
        // Both quests are selected, so the dialog counts 2. The files stay on disk until the
        // dialog is confirmed.
        assertHas(in("click Bin", "key ctrl+a", "key delete", "screen"), "Delete the 2 selected things?");
        assertTrue(Files.exists(tree().resolve("bin/old.json")));
        in("click Delete");
        assertFalse(Files.exists(tree().resolve("bin/old.json")));
        assertFalse(Files.exists(tree().resolve("bin/older.json")));
        assertNull(ClientQuests.book().quest("bin/old"));
    }

    @Test
    void undoTakesTheLastEditBackAndRedoPutsItAgain() throws IOException {
        // A 32-pixel drag is one cell, which moves Box from x 0 to x 1.
        in("click Undo Yard", "drag QuestNode[0] 32 0");
        assertEquals(1, read("steps/box.json").get("x").getAsInt());
        in("key ctrl+z");
        assertEquals(0, ClientQuests.book().quest("steps/box").x());
        // After undo the model reads x as 0, and the file drops the x key instead of writing 0.
        assertFalse(read("steps/box.json").has("x"));
        in("key ctrl+y");
        assertEquals(1, read("steps/box.json").get("x").getAsInt());
        assertEquals(1, ClientQuests.book().quest("steps/box").x());
    }
}
