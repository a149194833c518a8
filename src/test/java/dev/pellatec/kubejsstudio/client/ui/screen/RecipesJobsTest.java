/*
 * Drives the Recipes tab's main jobs in the running game: searching the list, overriding an
 * existing recipe, building a shaped recipe, queueing raw JSON or KubeJS text, disabling,
 * resetting an applied override, and the problems dialog shown before a bad recipe is queued.
 * Autocomplete is switched off in the settings file before boot. Before each test the queue is
 * emptied, the tab is opened and New gives a blank recipe. Most jobs are repeated for every
 * Backend value, and the queue is cleared after each pass so onlyPending sees one operation.
 * assertDocked checks the dock's count, backend chip and summary for the queued op.
 */
package dev.pellatec.kubejsstudio.client.ui.screen;

import dev.pellatec.kubejsstudio.Play;
import dev.pellatec.kubejsstudio.client.Workspace;
import dev.pellatec.kubejsstudio.core.op.AddRecipe;
import dev.pellatec.kubejsstudio.core.op.Backend;
import dev.pellatec.kubejsstudio.core.op.KubeScript;
import dev.pellatec.kubejsstudio.core.op.Operation;
import dev.pellatec.kubejsstudio.core.op.RecipeJson;
import dev.pellatec.kubejsstudio.core.op.RemoveOverride;
import dev.pellatec.kubejsstudio.core.op.RemoveRecipe;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import static dev.pellatec.kubejsstudio.Play.pick;
import static dev.pellatec.kubejsstudio.Play.write;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Recipes tab's jobs, driven through the started game: search, override, build, custom text, disable, reset. */
class RecipesJobsTest {
    @TempDir static Path gameDir;
    static Main game;

    /** Completion popups are turned off in the player's settings, so typed text stays as typed. */
    @BeforeAll
    static void boot() throws IOException {
        // Written before boot so the setting is read when the mod starts.
        write(gameDir, "config/kubejsstudio/settings.json", "{\"autocomplete\": false}");
        game = Play.boot(gameDir, "--mods", "kubejs,jei");
    }

    @BeforeEach
    void openRecipes() {
        Workspace.INSTANCE.removeAll(Workspace.INSTANCE.pending());
        assertHas(in("/kubejsstudio recipes"), "'Recipes'");
        in("click New");
    }

    @AfterEach
    void close() {
        // Unlike the other screen tests this does not assert that escape closed the screen.
        closeScreens();
    }

    /** Picks the recipe type in the form's type menu. */
    private static void recipeType(String label) {
        // The type button's label includes the current type, e.g. "Type: Shaped", so it is read
        // from the screen dump before it can be clicked.
        Matcher current = Pattern.compile("Button '(Type: [^']*)'").matcher(in("screen"));
        assertTrue(current.find(), "no type button");
        in("click " + current.group(1), "click " + label);
    }

    /** Deletes the typed search text from the focused search field. */
    private static void clearSearch(String typed) {
        // One backspace per typed character empties the field again, since the caret sits at the
        // end of the typed text.
        for (int i = 0; i < typed.length(); i++) in("key backspace");
    }

    /** Replaces the whole text of the recipe editor. */
    private static void editorText(String text) {
        // ctrl+a selects the editor's whole text, so the typed text replaces it instead of being
        // inserted.
        in("click StudioEditor", "key ctrl+a", "type " + text);
    }

    /** The dock lists the queued op with its backend chip. */
    private static void assertDocked(Operation op) {
        assertHas(in("screen"), "Label '1 pending'", "Label '" + op.backend().label + "'", "Label '" + op.summary() + "'");
    }

    @Test
    void searchFiltersRowsByTextModTypeAndOutput() {
        in("click TextField[0]");
        // "@minecraft" filters by namespace and "type:smelting" by recipe type; together they
        // leave 2 of the 12 recipes.
        String out = in("type @minecraft type:smelting", "screen");
        assertHas(out, "Recipes (2/12)", "Label 'minecraft:iron_ingot_from_smelting_iron_ore'", "Label 'minecraft:stone'");
        // The blasting iron recipe is excluded because its type is blasting, although its
        // namespace matches.
        assertFalse(out.contains("Label 'minecraft:iron_ingot_from_blasting_iron_ore'"), out);
        clearSearch("@minecraft type:smelting");
        // "out:" matches the result item, which only minecraft:stick has.
        assertHas(in("type out:stick", "screen"), "Recipes (1/12)", "Label 'minecraft:stick'");
        clearSearch("out:stick");
        // Create is not loaded, so a filter for its namespace matches nothing.
        assertHas(in("type @create", "screen"), "Recipes (0/12)");
        clearSearch("@create");
        assertHas(in("type torch", "screen"), "Recipes (1/12)", "Label 'minecraft:torch'");
        clearSearch("torch");
        // With the field empty again, all 12 recipes are listed.
        assertHas(in("screen"), "Recipes (12/12)");
    }

    @Test
    void overrideChangesAnIngredientAndQueuesInEachBackend() {
        for (Backend b : Backend.values()) {
            backend(b);
            // in echoes what it clicked; this proves the row label, not some other widget, was
            // hit.
            assertHas(in("click minecraft:stick"), "click Label 'minecraft:stick'");
            assertHas(in("screen"), "Overriding minecraft:stick");
            pick(0, "Birch Planks");
            in("click Queue");
            RecipeJson op = onlyPending(RecipeJson.class);
            assertEquals("minecraft:stick", op.targetId());
            // A recipe opened from the list queues as an override of its existing id.
            assertTrue(op.override());
            assertEquals(b, op.backend());
            assertTrue(op.json().contains("minecraft:birch_planks"), op.json());
            assertDocked(op);
            Workspace.INSTANCE.removeAll(Workspace.INSTANCE.pending());
        }
    }

    @Test
    void theTabsKeysWorkAfterAClickInItsList() {
        // ctrl+enter queues the recipe only if the tab still takes keys after a click has moved
        // focus into its list.
        in("click minecraft:stick", "key ctrl+enter");
        assertEquals("minecraft:stick", onlyPending(RecipeJson.class).targetId());
    }

    @Test
    void newShapedRecipeFromTheVisualEditor() {
        for (Backend b : Backend.values()) {
            backend(b);
            recipeType("Shaped");
            in("click TextField[1]", "type cobble_furnace");
            pick(0, "Cobblestone");
            // Slots 0 and 4 are the top-left and centre cells of the grid; slot 9 is the result.
            pick(4, "Cobblestone");
            pick(9, "Furnace");
            in("click Queue");
            AddRecipe op = onlyPending(AddRecipe.class);
            assertEquals(AddRecipe.Kind.SHAPED, op.kind());
            assertEquals("kubejsstudio:cobble_furnace", op.recipeId());
            // grid() is indexed like the slots, so index 4 holds the centre ingredient.
            assertEquals("minecraft:cobblestone", op.grid()[0]);
            assertEquals("minecraft:cobblestone", op.grid()[4]);
            assertEquals("minecraft:furnace", op.result());
            assertEquals(b, op.backend());
            assertDocked(op);
            Workspace.INSTANCE.removeAll(Workspace.INSTANCE.pending());
        }
    }

    @Test
    void rawJsonRecipeQueuesAsDatapackJson() {
        backend(Backend.DATAPACK);
        recipeType("Custom");
        String json = "{\"type\": \"minecraft:crafting_shapeless\", \"ingredients\": [{\"item\": \"minecraft:dirt\"}],"
                + " \"result\": {\"id\": \"minecraft:stick\", \"count\": 2}}";
        editorText(json);
        in("click TextField[1]", "type dirt_sticks");
        in("click Queue");
        RecipeJson op = onlyPending(RecipeJson.class);
        assertEquals("kubejsstudio:dirt_sticks", op.targetId());
        // A custom recipe under a new name is not an override.
        assertFalse(op.override());
        // The JSON is queued exactly as typed, with spacing and key order unchanged.
        assertEquals(json, op.json());
        assertDocked(op);
    }

    @Test
    void customTextQueuesAsKubeScript() {
        backend(Backend.KUBEJS);
        recipeType("Custom");
        String script = "event.shapeless('minecraft:stick', ['minecraft:dirt']).id('kubejsstudio:dirt_stick')";
        editorText(script);
        // No name is typed: the target id comes from the .id(...) call inside the script.
        in("click Queue");
        KubeScript op = onlyPending(KubeScript.class);
        assertEquals("kubejsstudio:dirt_stick", op.targetId());
        assertEquals(script, op.body());
        assertDocked(op);
    }

    @Test
    void duplicatingAQueuedScriptOverrideKeepsItsScript() {
        String script = "event.shapeless('minecraft:bread', ['minecraft:wheat']).id('minecraft:bread')";
        // The op is built directly and queued without the editor, to test opening a queued
        // KubeScript override from the dock.
        KubeScript op = new KubeScript("minecraft:bread", script, true, "minecraft:bread", Backend.KUBEJS);
        Workspace.INSTANCE.add(op);
        // The dock lists the op by its summary; clicking it loads the op into the editor.
        in("/kubejsstudio recipes", "click " + op.summary());
        // The copy keeps the script text rather than being rebuilt from a recipe.
        assertHas(in("click Duplicate", "screen"), "Cloned bread as a new recipe", "event.shapeless(");
    }

    @Test
    void disableQueuesRemoveRecipeInEachBackend() {
        for (Backend b : Backend.values()) {
            backend(b);
            in("click minecraft:torch", "click Disable");
            RemoveRecipe op = onlyPending(RemoveRecipe.class);
            assertEquals("minecraft:torch", op.targetId());
            assertEquals(b, op.backend());
            assertDocked(op);
            Workspace.INSTANCE.removeAll(Workspace.INSTANCE.pending());
        }
        // The dock's chip flips the queued op's backend, and its x drops it from the queue.
        in("click minecraft:torch", "click Disable", "click " + Backend.KUBEJS.label);
        // The chip showed the KUBEJS label; clicking it switched the queued op to DATAPACK.
        assertEquals(Backend.DATAPACK, onlyPending(Operation.class).backend());
        // The dock's x removes the op, and the dock then reports no pending changes.
        assertHas(in("click x", "screen"), "Label 'no pending changes'");
        assertTrue(Workspace.INSTANCE.pending().isEmpty());
    }

    @Test
    void resetAfterAnAppliedOverrideQueuesRemoveOverrideAndDeletesTheFile() {
        backend(Backend.DATAPACK);
        // A datapack override of minecraft:bread is written to this file when applied.
        Path file = gameDir.resolve("kubejs/data/minecraft/recipe/bread.json");
        in("click minecraft:bread");
        assertHas(in("screen"), "Button 'Reset'");
        in("click Reset");
        // With nothing applied yet, Reset has no override to remove and queues nothing.
        assertTrue(Workspace.INSTANCE.pending().isEmpty(), "Reset queued before any override was applied");
        pick(0, "Apple");
        // Apple replaces the first ingredient, and the two Apply clicks write the override file.
        in("click Queue", "click Apply", "click Apply");
        assertTrue(Files.isRegularFile(file), "no override file " + file);
        assertTrue(Workspace.INSTANCE.pending().isEmpty());

        in("click minecraft:bread", "click Reset");
        RemoveOverride op = onlyPending(RemoveOverride.class);
        assertEquals(RemoveOverride.Kind.RECIPE, op.kind());
        assertEquals("minecraft:bread", op.targetId());
        assertDocked(op);
        // Applying the RemoveOverride deletes the file written earlier.
        in("click Apply", "click Apply");
        assertFalse(Files.exists(file), "override file left after reset: " + file);
    }

    @Test
    void aRecipeFailingDiagnosticsAsksBeforeQueueing() {
        backend(Backend.DATAPACK);
        recipeType("Custom");
        editorText("{\"type\": \"minecraft:nope\", \"result\": {\"id\": \"minecraft:stick\"}}");
        in("click TextField[1]", "type nope");
        // minecraft:nope is not a registered recipe type, so the problems dialog lists it and
        // offers to queue anyway.
        assertHas(in("click Queue", "screen"), "Recipe has problems", "Unknown recipe type: minecraft:nope",
                "Button 'Queue anyway'");
        assertTrue(Workspace.INSTANCE.pending().isEmpty());
        // Queue anyway skips the check and queues the recipe as it is.
        in("click Queue anyway");
        assertEquals("kubejsstudio:nope", onlyPending(RecipeJson.class).targetId());

        // An override edited into a broken one offers Revert, which reloads the recipe's own JSON.
        Workspace.INSTANCE.removeAll(Workspace.INSTANCE.pending());
        in("click minecraft:stick");
        editorText("{\"type\": \"minecraft:nope\"}");
        assertHas(in("click Queue", "screen"), "Unknown recipe type: minecraft:nope", "Button 'Revert'");
        String out = in("click Revert", "screen");
        // After Revert the editor holds the stick recipe's own shaped JSON and no problems are
        // shown.
        assertHas(out, "Overriding minecraft:stick", "minecraft:crafting_shaped");
        assertFalse(out.contains("Recipe has problems"), out);
        assertTrue(Workspace.INSTANCE.pending().isEmpty());

        // A KubeJS script is checked by the editor's own diagnostics; Edit goes back without queueing.
        backend(Backend.KUBEJS);
        recipeType("Custom");
        // The unclosed bracket makes a syntax error, and minecraft:nope is an unknown item; both
        // are reported.
        editorText("event.shapeless('minecraft:stick', ['minecraft:nope').id('kubejsstudio:bad')");
        assertHas(in("click Queue", "screen"), "Unknown item id: minecraft:nope", "syntax error", "Button 'Queue anyway'");
        assertFalse(in("click Edit", "screen").contains("Recipe has problems"));
        assertTrue(Workspace.INSTANCE.pending().isEmpty());
    }

    @Test
    void anEmptyResultBlocksQueue() {
        backend(Backend.KUBEJS);
        recipeType("Shaped");
        pick(0, "Cobblestone");
        in("click TextField[1]", "type no_result");
        String out = in("click Queue", "screen");
        // A missing result is reported with only Edit offered: no Queue anyway, so it cannot be
        // forced.
        assertHas(out, "Label 'Result item is not set'", "Recipe has problems", "Button 'Edit'");
        assertFalse(out.contains("Queue anyway"), out);
        assertTrue(Workspace.INSTANCE.pending().isEmpty());
        // Edit closes the dialog before teardown closes the screens.
        in("click Edit");
    }
}
