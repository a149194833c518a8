/*
 * Drives the booted game through Play's text commands to check that the Tags and Loot tabs queue
 * the right operations. The game boots once per class into a temporary directory with KubeJS and
 * JEI. Before each test the pending queue is emptied and the Studio session cleared, and after
 * each test every screen must have closed. Each test then reads the queued operation back through
 * onlyPending and checks its fields.
 */
package dev.pellatec.kubejsstudio.client.ui.screen;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.pellatec.kubejsstudio.Play;
import dev.pellatec.kubejsstudio.client.Workspace;
import dev.pellatec.kubejsstudio.client.ui.kit.StudioSession;
import dev.pellatec.kubejsstudio.core.op.Backend;
import dev.pellatec.kubejsstudio.core.op.EditLoot;
import dev.pellatec.kubejsstudio.core.op.EditTag;
import dev.pellatec.kubejsstudio.core.op.RemoveOverride;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static dev.pellatec.kubejsstudio.Play.assertHas;
import static dev.pellatec.kubejsstudio.Play.backend;
import static dev.pellatec.kubejsstudio.Play.closeScreens;
import static dev.pellatec.kubejsstudio.Play.in;
import static dev.pellatec.kubejsstudio.Play.onlyPending;
import static dev.pellatec.kubejsstudio.Play.write;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Tags and Loot tabs' jobs, driven through the started game: edit members or drops, queue, reset. */
class TagsLootJobsTest {
    /**
     * Static because the game boots only once per class, so every test shares it. Files that
     * override() writes here stay for the later tests too.
     */
    @TempDir static Path gameDir;
    static Main game;

    @BeforeAll
    static void boot() {
        // JEI is loaded alongside KubeJS, so its item views take part in the booted game.
        game = Play.boot(gameDir, "--mods", "kubejs,jei");
    }

    @BeforeEach
    void fresh() {
        // The pending list is copied first, so removeAll is not handed the same live list that it
        // is changing.
        Workspace.INSTANCE.removeAll(List.copyOf(Workspace.INSTANCE.pending()));
        StudioSession.clear();
    }

    @AfterEach
    void close() {
        // The message carries a dump of the current screen, so a failure shows what was left open.
        assertTrue(closeScreens(), "a screen is still open:\n" + in("screen"));
    }

    private static void override(String path, String json) throws IOException {
        // A path such as tags/item/coals.json lands as kubejs/data/minecraft/tags/item/coals.json,
        // giving minecraft:coals an override the Tags tab can reset.
        write(gameDir, "kubejs/data/minecraft/" + path, json);
    }

    @Test
    void tagMembersAddedAndRemovedAreQueuedInEachBackend() {
        // JUnit runs @BeforeEach and @AfterEach once per method, so the loop calls fresh() and
        // close() itself for each backend.
        for (Backend b : Backend.values()) {
            fresh();
            in("/kubejsstudio tags", "click #minecraft:logs");
            backend(b);
            // The last row's x strikes minecraft:oak_log; the picker then adds Stone.
            assertHas(in("click x", "click + Add entry", "click Stone", "click Done", "click Queue", "screen"),
                    "Queued: Tag item minecraft:logs +1 -1");
            // The one struck entry and the one picked entry show up as the "+1 -1" in the message
            // and as the single-element adds and removes lists.
            EditTag op = onlyPending(EditTag.class);
            assertEquals(List.of("minecraft:stone"), op.adds());
            assertEquals(List.of("minecraft:oak_log"), op.removes());
            assertEquals(b, op.backend());
            close();
        }
    }

    @Test
    void newTagIsQueuedOnceItsIdIsValid() {
        in("/kubejsstudio tags");
        // A new tag with no id yet is refused before anything else is checked.
        assertHas(in("click + New tag", "click Queue", "screen"), "Pick or type a tag first");
        in("click TextField", "type Bad Tag", "key enter", "click + Add entry", "click Diamond", "click Done");
        // The typed id "Bad Tag" is rejected even with an entry added, and nothing reaches the
        // queue.
        assertHas(in("click Queue", "screen"), "Tag id is invalid: Bad Tag");
        assertTrue(Workspace.INSTANCE.pending().isEmpty());
        // The second attempt starts a fresh new tag with a namespaced id, and the same Diamond
        // entry is accepted.
        in("click + New tag", "click TextField", "type kubejsstudio:gems", "key enter", "click + Add entry", "click Diamond", "click Done");
        assertHas(in("click Queue", "screen"), "Queued: Tag item kubejsstudio:gems +1");
        EditTag op = onlyPending(EditTag.class);
        assertEquals("kubejsstudio:gems", op.tagId());
        assertEquals(List.of("minecraft:diamond"), op.adds());
    }

    @Test
    void resetAndAnEditThatNetsOutQueueRemovingTheOverride() throws IOException {
        in("/kubejsstudio tags", "click #minecraft:planks");
        // An untouched vanilla tag has nothing to queue.
        assertHas(in("click Queue", "screen"), "Tag edit has no changes");
        in("click Reset");
        assertTrue(Workspace.INSTANCE.pending().isEmpty(), "Reset is off for a tag without an override");
        close();

        override("tags/item/coals.json", "{\"values\": [\"minecraft:stone\"]}");
        in("/kubejsstudio tags", "click #minecraft:coals");
        // Dropping the override's only entry (the last row) leaves nothing of it: queued as a reset.
        in("click x", "click Queue");
        // The edit nets out to an empty override, so it is queued as a RemoveOverride rather than
        // as an EditTag.
        assertEquals(RemoveOverride.Kind.TAG, onlyPending(RemoveOverride.class).kind());

        // The queue is emptied so that the RemoveOverride queued by Reset is the only pending one
        // for onlyPending.
        Workspace.INSTANCE.removeAll(List.copyOf(Workspace.INSTANCE.pending()));
        assertHas(in("click Reset", "screen"), "Queued: Reset tag minecraft:coals");
        RemoveOverride reset = onlyPending(RemoveOverride.class);
        assertEquals(RemoveOverride.Kind.TAG, reset.kind());
        assertEquals("minecraft:coals", reset.targetId());
        // The registry "item" comes from the tags/item folder of the override written above.
        assertEquals("item", reset.registry());
    }

    @Test
    void lootDropAndPoolAreQueuedAsTheTableJsonInEachBackend() {
        for (Backend b : Backend.values()) {
            fresh();
            in("/kubejsstudio loot", "click minecraft:blocks/stone");
            backend(b);
            // Diamond is added after stone's existing cobblestone drop, which gives "2 drops", and
            // "+ Pool" appends a second pool with no entries.
            in("click + Add drop", "click Diamond", "click Done", "click + Pool");
            assertHas(in("click Queue", "screen"), "Queued: Loot minecraft:blocks/stone (2 drops)");
            EditLoot op = onlyPending(EditLoot.class);
            assertEquals(b, op.backend());
            // op.json() holds the whole table, so the pools and their entries are read back from
            // it.
            JsonArray pools = JsonParser.parseString(op.json()).getAsJsonObject().getAsJsonArray("pools");
            assertEquals(2, pools.size());
            JsonArray drops = pools.get(0).getAsJsonObject().getAsJsonArray("entries");
            assertEquals("minecraft:cobblestone", drops.get(0).getAsJsonObject().get("name").getAsString());
            assertEquals("minecraft:diamond", drops.get(1).getAsJsonObject().get("name").getAsString());
            assertEquals(0, pools.get(1).getAsJsonObject().getAsJsonArray("entries").size());
            close();
        }
    }

    @Test
    void lootDropEditedInItsDialogAndAsJsonReplacesTheQueuedTable() {
        in("/kubejsstudio loot");
        // TextField[6] is the dialog's Weight field (after the list's search and the row's four cells).
        in("click minecraft:blocks/stone", "click minecraft:cobblestone", "click Edit drop",
                "click TextField[6]", "type 5", "click Done", "click Queue");
        // The weight typed into the dialog lands on the first entry of the first pool, which
        // drop() reads.
        assertEquals(5, drop(onlyPending(EditLoot.class)).get("weight").getAsInt());

        in("click minecraft:cobblestone", "click Edit JSON", "click StudioEditor", "key ctrl+a", "type {oops");
        // Saving invalid JSON keeps the dialog open, so its label and Save button are still on
        // screen.
        assertHas(in("click Save", "screen"), "Label 'Edit drop'", "Button 'Save'");
        // Saving valid JSON replaces the entry as a whole, so the weight set earlier is gone from
        // the queued table.
        in("click StudioEditor", "key ctrl+a", "type {\"type\":\"minecraft:item\",\"name\":\"minecraft:gold_ingot\"}",
                "click Save", "click Queue");
        JsonObject drop = drop(onlyPending(EditLoot.class));
        assertEquals("minecraft:gold_ingot", drop.get("name").getAsString());
        assertFalse(drop.has("weight"));
    }

    @Test
    void lootResetQueuesRemovingTheOverride() throws IOException {
        // Any override file is enough to enable Reset; an empty pools array is the smallest one.
        override("loot_table/blocks/oak_log.json", "{\"pools\": []}");
        in("/kubejsstudio loot", "click minecraft:blocks/oak_log");
        assertHas(in("click Reset", "screen"), "Queued: ");
        RemoveOverride op = onlyPending(RemoveOverride.class);
        assertEquals(RemoveOverride.Kind.LOOT, op.kind());
        assertEquals("minecraft:blocks/oak_log", op.targetId());
    }

    /**
     * Reads the first entry of the first pool; Gson throws if either array is empty.
     */
    private static JsonObject drop(EditLoot op) {
        return JsonParser.parseString(op.json()).getAsJsonObject().getAsJsonArray("pools").get(0).getAsJsonObject()
                .getAsJsonArray("entries").get(0).getAsJsonObject();
    }
}
