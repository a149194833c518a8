/*
 * Checks that recipe-type forms for other mods build and queue the right recipe JSON once those
 * mods are loaded. The game is booted once for the class, so the queue and the open tab carry over
 * between tests. Each test therefore starts by emptying the queue and opening the Recipes tab, and
 * must leave a screen that escape can close. fillAndQueue only drives the form. queueForm also
 * reads back the single queued RecipeJson and clears the queue again, so each call's onlyPending
 * sees just its own operation.
 */
package dev.pellatec.kubejsstudio.client.ui.screen;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.pellatec.kubejsstudio.Play;
import dev.pellatec.kubejsstudio.client.Workspace;
import dev.pellatec.kubejsstudio.core.op.Backend;
import dev.pellatec.kubejsstudio.core.op.RecipeJson;

import java.nio.file.Path;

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

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Recipes tab's forms for other mods' recipe types, with those mods present: each builds and queues its recipe. */
class ModFormsTest {
    /**
     * Static because one booted game serves every test in the class; all tests share the same game
     * directory.
     */
    @TempDir static Path gameDir;
    static Main game;

    @BeforeAll
    static void boot() {
        // Loads the mods whose forms are tested; without them those forms are not offered
        // (RecipeToolsTest boots with only kubejs and jei and finds no Farmer's Delight or Create
        // Pressing entries).
        game = Play.boot(gameDir, "--mods", "kubejs,jei,create,farmersdelight,ars_nouveau,mekanism");
    }

    @BeforeEach
    void openRecipes() {
        // Operations left by an earlier test would break the later onlyPending checks, so the
        // queue is emptied first.
        Workspace.INSTANCE.removeAll(Workspace.INSTANCE.pending());
        assertHas(in("/kubejsstudio recipes"), "'Recipes'");
    }

    @AfterEach
    void close() {
        // The screen dump goes into the failure message, so a failing close shows what was still
        // open.
        assertTrue(closeScreens(), "escape does not close the screen:\n" + in("screen"));
    }

    /** Picks a form from the type menu, fills one input and the output, names it and queues it. */
    private static void fillAndQueue(String menuItem, int inSlot, int outSlot, String name, Backend backend) {
        // The Arrow opens the recipe-type menu; menuItem must match the form's label exactly.
        in("click Arrow", "click " + menuItem);
        // The backend is set before the form is filled, so the queued op carries it; queueForm
        // checks this.
        backend(backend);
        // TextField[1] is the recipe name; the queued id becomes "kubejsstudio:" plus this text,
        // e.g. pork_pot gives kubejsstudio:pork_pot.
        in("click TextField[1]", "type " + name);
        // Slot numbers differ per form: the output is slot 7 for Farmer's Delight Cooking, 9 for
        // Ars Nouveau Imbuement and 1 for Create Pressing and Mekanism Crushing.
        pick(inSlot, "Porkchop");
        pick(outSlot, "Cooked Porkchop");
        in("click Queue");
    }

    /** As {@link #fillAndQueue}, then checks the one operation queued and returns its JSON. */
    private static JsonObject queueForm(String menuItem, int inSlot, int outSlot, String name, Backend backend) {
        fillAndQueue(menuItem, inSlot, outSlot, name, backend);
        RecipeJson op = onlyPending(RecipeJson.class);
        assertEquals("kubejsstudio:" + name, op.targetId());
        assertEquals(backend, op.backend());
        // Clearing here keeps the next queueForm call from finding two pending operations.
        Workspace.INSTANCE.removeAll(Workspace.INSTANCE.pending());
        return JsonParser.parseString(op.json()).getAsJsonObject();
    }

    @Test
    void modFormsQueueTheirRecipeTypes() {
        JsonObject fd = queueForm("Farmer's Delight Cooking", 0, 7, "pork_pot", Backend.KUBEJS);
        // Farmer's Delight puts the result under result.id, so that exact path is checked; the
        // other forms are checked only by a substring of the JSON.
        assertEquals("farmersdelight:cooking", fd.get("type").getAsString());
        assertEquals("minecraft:cooked_porkchop", fd.getAsJsonObject("result").get("id").getAsString());

        JsonObject ars = queueForm("Ars Nouveau Imbuement", 0, 9, "pork_imbue", Backend.DATAPACK);
        assertEquals("ars_nouveau:imbuement", ars.get("type").getAsString());
        assertTrue(ars.toString().contains("minecraft:porkchop"), ars.toString());

        JsonObject mek = queueForm("Mekanism Crushing", 0, 1, "pork_crush", Backend.KUBEJS);
        assertEquals("mekanism:crushing", mek.get("type").getAsString());
        assertTrue(mek.toString().contains("minecraft:cooked_porkchop"), mek.toString());

        JsonObject create = queueForm("Create Pressing", 0, 1, "pork_press", Backend.DATAPACK);
        assertEquals("create:pressing", create.get("type").getAsString());
        assertTrue(create.toString().contains("minecraft:porkchop"), create.toString());
    }

    @Test
    void appliedRecipesOfTheModsTypesLoadIntoTheRecipesTab() {
        // fillAndQueue skips the read-back and clearing, so all four recipes stay queued and are
        // applied together.
        fillAndQueue("Create Pressing", 0, 1, "applied_press", Backend.DATAPACK);
        fillAndQueue("Farmer's Delight Cooking", 0, 7, "applied_pot", Backend.DATAPACK);
        fillAndQueue("Ars Nouveau Imbuement", 0, 9, "applied_imbue", Backend.DATAPACK);
        fillAndQueue("Mekanism Crushing", 0, 1, "applied_crush", Backend.DATAPACK);
        // The first Apply is the dock's button and the second the review dialog's; the reload
        // message shows the applied files are being loaded.
        assertHas(in("click Apply", "click Apply"), "Reloading!");
        // Typing "applied_" in the list's search field narrows the rows to the four recipes just
        // applied.
        String shown = in("click TextField", "type applied_", "screen");
        // loaded, not flagged as failing to load ("! id")
        assertHas(shown, "Label 'kubejsstudio:applied_press'", "Label 'kubejsstudio:applied_pot'",
                "Label 'kubejsstudio:applied_imbue'", "Label 'kubejsstudio:applied_crush'");
        // Opening an applied row shows it is recognised as an override of its own mod type, not as
        // a generic recipe.
        assertHas(in("click kubejsstudio:applied_press", "screen"),
                "Editing create pressing override for kubejsstudio:applied_press");
        // The tab keeps its editor between openings, so it is left on a new recipe with the KubeJS
        // backend before the screen is closed.
        in("click New");
        backend(Backend.KUBEJS);
    }
}
