/*
 * Drives the Properties and Create tabs of the running game and checks which operations each
 * action queues, what applying writes, and what Reset or Delete queues afterwards. The game is
 * booted once, so each test first empties the queue and clears StudioSession, and must leave no
 * screen open. retype edits a field by clicking it by its current text and backspacing over that
 * text. apply pushes the queue through both Apply buttons and asserts nothing is left.
 */
package dev.pellatec.kubejsstudio.client.ui.screen;

import dev.pellatec.kubejsstudio.Play;
import dev.pellatec.kubejsstudio.client.Workspace;
import dev.pellatec.kubejsstudio.client.ui.kit.StudioSession;
import dev.pellatec.kubejsstudio.core.op.CreateEntry;
import dev.pellatec.kubejsstudio.core.op.CreateField;
import dev.pellatec.kubejsstudio.core.op.Operation;
import dev.pellatec.kubejsstudio.core.op.PropertyField;
import dev.pellatec.kubejsstudio.core.op.RemoveOverride;
import dev.pellatec.kubejsstudio.core.op.SetAppearance;
import dev.pellatec.kubejsstudio.core.op.SetProperty;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static dev.pellatec.kubejsstudio.Play.assertHas;
import static dev.pellatec.kubejsstudio.Play.closeScreens;
import static dev.pellatec.kubejsstudio.Play.in;
import static dev.pellatec.kubejsstudio.Play.onlyPending;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Properties and Create tabs' jobs, driven through the started game: edit, queue, apply, reset or delete. */
class PropertiesCreateJobsTest {
    /**
     * Shared by all tests; the applied scripts read in later checks are written under this
     * directory.
     */
    @TempDir static Path gameDir;
    static Main game;

    @BeforeAll
    static void boot() {
        game = Play.boot(gameDir, "--mods", "kubejs,jei");
    }

    @BeforeEach
    void fresh() {
        // removeAll is handed a copy, so it never walks the same pending list it is shrinking.
        Workspace.INSTANCE.removeAll(List.copyOf(Workspace.INSTANCE.pending()));
        // StudioSession is cleared as well, so edits made in one test's tab do not carry into the
        // next.
        StudioSession.clear();
    }

    @AfterEach
    void close() {
        assertTrue(closeScreens(), "a screen is still open:\n" + in("screen"));
    }

    /** Clicks a text field and replaces its text (the caret sits at its end). */
    private static void retype(String field, int length, String text) {
        // The field is found by the text it shows, so the caller names the old value, e.g. "Stone"
        // or "64".
        in("click " + field);
        for (int i = 0; i < length; i++) in("key backspace");
        in("type " + text);
    }

    /** Applies the queue through the dock's Apply and the review dialog's Apply. */
    private static void apply() {
        in("click Apply", "click Apply");
        // An empty queue after applying shows every queued operation was consumed; the message
        // lists any that remained.
        assertTrue(Workspace.INSTANCE.pending().isEmpty(), "apply left " + Workspace.INSTANCE.pending());
    }

    @Test
    void nameTextureTooltipAndAPropertyAreQueued() {
        in("/kubejsstudio properties", "click Items", "click Stone");
        retype("Stone", 5, "Pebble");
        // The "..." button opens a texture picker; Done confirms minecraft:item/diamond as the
        // texture.
        in("click ...", "click minecraft:item/diamond", "click Done");
        // The tooltip is written in a separate dialog and kept by its Save.
        in("click Edit...", "click RawWrapField", "type Smooth and grey", "click Save");
        retype("64", 2, "16");
        // The name, texture and tooltip make one SetAppearance and the stack size one SetProperty,
        // hence two changes.
        assertHas(in("click Queue", "screen"), "Queued 2 change(s)");
        List<Operation> pending = Workspace.INSTANCE.pending();
        // The order matters: the appearance change is queued before the property change.
        SetAppearance look = assertInstanceOf(SetAppearance.class, pending.get(0));
        assertEquals("minecraft:stone", look.targetId());
        assertEquals("Pebble", look.name());
        assertEquals("minecraft:item/diamond", look.texture());
        assertEquals("Smooth and grey", look.tooltip().get(0).text());
        SetProperty prop = assertInstanceOf(SetProperty.class, pending.get(1));
        // Only the changed field appears in the map; fields left as they were are not included.
        assertEquals(Map.of(PropertyField.MAX_STACK_SIZE, "16"), prop.changes());
    }

    @Test
    void aBadValueQueuesNothingAndResetQueuesRemovingTheAppliedOverride() throws Exception {
        in("/kubejsstudio properties", "click Items", "click Stick");
        // Queueing an untouched item is refused with a message instead of queueing an empty
        // change.
        assertHas(in("click Queue", "screen"), "No changes to queue");
        retype("64", 2, "-");
        // "-" is not a whole number, so validation fails and the queue stays empty.
        assertHas(in("click Queue", "screen"), "Max stack size must be a whole number");
        assertTrue(Workspace.INSTANCE.pending().isEmpty());
        retype("-", 1, "8");
        in("click Queue");
        // Applying writes the override into a KubeJS startup script, which is read back next.
        apply();
        assertTrue(Files.readString(gameDir.resolve("kubejs/startup_scripts/kubejsstudio/item_properties.js"))
                .contains("minecraft:stick"));

        // Reset on an item with an applied override queues the override's removal instead of
        // editing values.
        in("click Reset");
        RemoveOverride op = assertInstanceOf(RemoveOverride.class, Workspace.INSTANCE.pending().get(0));
        assertEquals(RemoveOverride.Kind.PROPERTY, op.kind());
        assertEquals("minecraft:stick", op.targetId());
    }

    @Test
    void aBadValueLeavesTheEditQueuedBeforeIt() {
        in("/kubejsstudio properties", "click Items", "click Coal");
        retype("64", 2, "16");
        in("click Queue");
        // The queued 16 is replaced by "-", two characters, so a later failing Queue is tested
        // against an earlier good one.
        retype("16", 2, "-");
        assertHas(in("click Queue", "screen"), "Max stack size must be a whole number");
        // The failed Queue neither drops nor changes the edit queued before it.
        assertEquals(Map.of(PropertyField.MAX_STACK_SIZE, "16"), onlyPending(SetProperty.class).changes());
    }

    @Test
    void newItemAndBlockAreQueuedAndDeletingAPendingOneDropsIt() {
        in("/kubejsstudio create", "click Items", "click New");
        // Queueing without an id path is refused with the reason.
        assertHas(in("click Queue", "screen"), "Give it a namespace and a name first");
        // TextField[1] is the id's namespace ('kubejs'), [2] its path, [3] the display name.
        in("click TextField[2]", "type ruby", "click TextField[3]", "type Ruby", "click Queue");
        // Only the path is filled for the block; the namespace keeps its default.
        in("click Blocks", "click TextField[2]", "type ruby_block", "click Queue");
        List<Operation> pending = Workspace.INSTANCE.pending();
        assertEquals(2, pending.size());
        // Each Create entry is queued separately, in the order queued: the item first, then the
        // block.
        CreateEntry item = assertInstanceOf(CreateEntry.class, pending.get(0));
        assertEquals(CreateEntry.Kind.ITEM, item.kind());
        assertEquals("kubejs:ruby", item.id());
        // The display name typed in TextField[3] becomes ITEM_NAME; the empty values are not
        // stored.
        assertEquals(Map.of(CreateField.ITEM_NAME, "Ruby"), item.values());
        CreateEntry block = assertInstanceOf(CreateEntry.class, pending.get(1));
        assertEquals(CreateEntry.Kind.BLOCK, block.kind());
        assertEquals("kubejs:ruby_block", block.id());

        // Delete acts on the entry shown, the still-pending block, so it is dropped from the queue
        // rather than a removal being queued.
        in("click Delete");
        assertEquals(List.of(item), Workspace.INSTANCE.pending());
    }

    @Test
    void deletingAnAppliedItemQueuesRemovingItFromTheScript() throws Exception {
        // Only the path is set, so the id becomes kubejs:sapphire with the default namespace.
        in("/kubejsstudio create", "click Items", "click New", "click TextField[2]", "type sapphire", "click Queue");
        apply();
        Path script = gameDir.resolve("kubejs/startup_scripts/kubejsstudio/items.js");
        assertTrue(Files.readString(script).contains("event.create('kubejs:sapphire')"));

        // Once the item is applied, Delete queues a REGISTRY removal naming the item registry
        // instead of dropping a pending op.
        in("click Delete");
        RemoveOverride op = assertInstanceOf(RemoveOverride.class, Workspace.INSTANCE.pending().get(0));
        assertEquals(RemoveOverride.Kind.REGISTRY, op.kind());
        assertEquals("kubejs:sapphire", op.targetId());
        assertEquals("item", op.registry());
    }
}
