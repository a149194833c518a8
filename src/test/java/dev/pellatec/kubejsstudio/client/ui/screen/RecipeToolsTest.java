/*
 * Drives the Recipes tab's helper tools in the running game and checks what each shows or queues:
 * the KubeJS schema wizard, bulk removal with its live preview, the conflict finder, usages, and
 * giving or capturing an item stack. Before boot, a world data pack adds a recipe that conflicts
 * with minecraft:stone, which the conflict finder test relies on. Before each test the queue is
 * emptied and the editor is reset to a blank shaped recipe, because the tab keeps its editor
 * between openings. After each test, escape must close the screen.
 */
package dev.pellatec.kubejsstudio.client.ui.screen;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.pellatec.kubejsstudio.Play;
import dev.pellatec.kubejsstudio.client.Workspace;
import dev.pellatec.kubejsstudio.core.op.BulkRemoveRecipes;
import dev.pellatec.kubejsstudio.core.op.RecipeJson;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static dev.pellatec.kubejsstudio.Play.assertHas;
import static dev.pellatec.kubejsstudio.Play.closeScreens;
import static dev.pellatec.kubejsstudio.Play.in;
import static dev.pellatec.kubejsstudio.Play.onlyPending;
import static dev.pellatec.kubejsstudio.Play.pick;
import static dev.pellatec.kubejsstudio.Play.write;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Recipes tab's tools, driven through the started game: schema wizard, bulk remove, conflicts, usages, Held and Give. */
class RecipeToolsTest {
    @TempDir static Path gameDir;
    static Main game;

    /** A world data pack with a second smelting of cobblestone: the same type and input as minecraft:stone. */
    @BeforeAll
    static void boot() throws Exception {
        // Written before Play.boot, so the pack is already there when the world is loaded.
        write(gameDir, "datapacks/extra/data/extra/recipe/smooth_stone_from_cobblestone.json", """
                {"type": "minecraft:smelting", "ingredient": "minecraft:cobblestone", "result": {"id": "minecraft:smooth_stone"}}""");
        game = Play.boot(gameDir, "--mods", "kubejs,jei");
    }

    @BeforeEach
    void openRecipes() {
        Workspace.INSTANCE.removeAll(Workspace.INSTANCE.pending());
        assertHas(in("/kubejsstudio recipes"), "'Recipes'");
        // The tab keeps its editor between openings: start each job from a blank shaped recipe.
        in("click Arrow", "click Shaped", "click New");
    }

    @AfterEach
    void close() {
        assertTrue(closeScreens(), "escape does not close the screen:\n" + in("screen"));
    }

    @Test
    void schemaWizardBuildsAKubeJsSchemaRecipe() {
        // KubeJS's own schema is offered as a wizard; other mods' forms only come with those mods.
        String menu = in("click Arrow", "screen");
        // Only kubejs and jei are loaded, so the menu offers the KubeJS schema wizard but none of
        // the other mods' forms.
        assertHas(menu, "Label 'kubejs / shaped'");
        assertFalse(menu.contains("Farmer's Delight") || menu.contains("Create Pressing"), menu);
        in("click kubejs / shaped");
        // The wizard builds its form from the schema: the chosen type plus one field per schema
        // key, here pattern and key.
        assertHas(in("screen"), "Type:  kubejs:shaped", "Label 'pattern'", "Label 'key'");
        // No name and no result: queueing is refused with the reason.
        assertHas(in("click Queue", "screen"), "Recipe has problems", "Recipe name is not set");
        // Edit leaves the problems dialog and returns to the form without queueing.
        in("click Edit");
        // In this wizard slot 0 is the result, which later appears in the JSON's result.
        pick(0, "Diamond");
        // TextField[1] is the recipe name and TextField[2] the pattern; key is left blank.
        in("click TextField[1]", "type gem", "click TextField[2]", "type DD");
        in("click Queue");
        RecipeJson op = onlyPending(RecipeJson.class);
        assertEquals("kubejsstudio:gem", op.targetId());
        JsonObject json = JsonParser.parseString(op.json()).getAsJsonObject();
        assertEquals("kubejs:shaped", json.get("type").getAsString());
        assertTrue(json.get("result").toString().contains("minecraft:diamond"), json.toString());
        assertEquals("DD", json.get("pattern").getAsString());
        assertFalse(json.has("key"), "a blank field is left out");
    }

    @Test
    void bulkRemoveQueuesEveryRecipeTheFilterMatches() throws InterruptedException {
        // TextField[6] is the bulk dialog's filter; it matches recipes by their output item id
        // here.
        in("click Bulk", "click TextField[6]", "type minecraft:iron_ingot");
        // The preview follows the typing after a short pause.
        Thread.sleep(100);
        // Two recipes make iron ingots from iron ore, one by blasting and one by smelting, so both
        // match.
        assertHas(in("tick", "screen"), "2 of 13 recipes match", "Label 'minecraft:iron_ingot_from_blasting_iron_ore'");
        in("click Queue");
        BulkRemoveRecipes op = onlyPending(BulkRemoveRecipes.class);
        // The queued ids come in sorted order, blasting before smelting.
        assertEquals(List.of("minecraft:iron_ingot_from_blasting_iron_ore", "minecraft:iron_ingot_from_smelting_iron_ore"), op.ids());
        assertHas(in("screen"), "Queued");
    }

    @Test
    void bulkRemoveRefusesABadRegex() throws InterruptedException {
        // Switch[3] turns the filter into a regular expression; "(stick" has an unclosed group and
        // cannot be compiled.
        in("click Bulk", "click Switch[3]", "click TextField[7]", "type (stick");
        Thread.sleep(100);
        assertHas(in("tick", "screen"), "Bulk remove recipes");
        // With an invalid pattern the dialog shows no match count at all, not "0 recipes match".
        assertFalse(in("screen").contains("recipes match"));
        in("click Queue");
        assertTrue(Workspace.INSTANCE.pending().isEmpty());
        // Cancel closes the bulk dialog so the shared teardown starts from the Recipes tab.
        in("click Cancel");
    }

    @Test
    void conflictFinderGroupsSameInputRecipesAndJumpsToOne() {
        // The finder fills its list over several game ticks, so five are run before reading the
        // screen.
        in("click Conflicts", "tick 5");
        // The data pack recipe and minecraft:stone are listed together because both smelt
        // cobblestone.
        assertHas(in("screen"), "Label 'extra:smooth_stone_from_cobblestone'", "Label 'minecraft:stone'");
        // Clicking a listed recipe opens it in the editor as an override.
        assertHas(in("click extra:smooth_stone_from_cobblestone", "screen"), "Overriding extra:smooth_stone_from_cobblestone");
    }

    @Test
    void usagesListRecipesTagsAndLootAndOpenEach() {
        // Oak Log is chosen in the item picker; the usage search also needs ticks to finish.
        in("click Usages", "click Oak Log", "click Done", "tick 5");
        assertHas(in("screen"), "1 recipes, 1 tags, 1 loot tables", "Label 'minecraft:oak_planks'");
        assertHas(in("click minecraft:oak_planks", "screen"), "Overriding minecraft:oak_planks");
        in("click Usages", "click Oak Log", "click Done", "tick 5");
        // A tag entry opens the Tags tab instead of the recipe editor; the tag's other members,
        // such as birch logs, show there.
        assertHas(in("click #minecraft:logs"), "screen opened: StudioScreen 'Tags'");
        assertHas(in("screen"), "minecraft:birch_log");
        // Escape leaves the Tags tab, so the Recipes tab is reopened before the loot table entry
        // is tried.
        in("key escape", "/kubejsstudio recipes", "click Usages", "click Oak Log", "click Done", "tick 5");
        assertHas(in("click minecraft:blocks/oak_log"), "screen opened: StudioScreen 'Loot'");
    }

    @Test
    void giveHandsTheResultToThePlayerAndHeldCapturesIt() {
        // The integrated server's first and only player receives items from Give.
        ServerPlayer player = Minecraft.getInstance().getSingleplayerServer().getPlayerList().getPlayers().get(0);
        // An empty inventory makes both the empty-hand message and the later slot 0 check
        // dependable.
        player.getInventory().clearContent();
        assertHas(in("click Held", "screen"), "Hold an item first");
        // Give has nothing to hand over until the recipe has a result.
        in("click Give");
        assertTrue(player.getInventory().isEmpty());

        // Slot 9 is the shaped grid's result; slots 0 to 8 are the crafting grid.
        pick(9, "Diamond");
        // Select-all replaces the empty {} component object with one that forces the enchantment
        // glint.
        in("click Data", "click Edit JSON", "click {}", "key ctrl+a", "type {\"minecraft:enchantment_glint_override\": true}");
        // The two Saves close the JSON editor and the data dialog; TextField[3] is the result
        // count, whose last character is replaced by 3.
        in("click Save", "click Save", "click TextField[3]", "key end", "key backspace", "type 3");
        assertHas(in("click Give", "screen"), "Gave minecraft:diamond");
        // The cleared inventory takes the given stack in its first slot.
        ItemStack given = player.getInventory().getItem(0);
        assertEquals(Items.DIAMOND, given.getItem());
        assertEquals(3, given.getCount());
        assertEquals(Boolean.TRUE, given.get(DataComponents.ENCHANTMENT_GLINT_OVERRIDE));

        // New clears the editor, so the following capture proves Held reads id, count and
        // components from the player.
        in("click New");
        assertHas(in("click Held", "screen"), "Captured minecraft:diamond + components", "TextField 'diamond'", "TextField '3'");
        pick(0, "Stick");
        in("click Queue");
        RecipeJson op = onlyPending(RecipeJson.class);
        // The captured stack's count and components are carried into the queued recipe's result
        // JSON.
        JsonObject result = JsonParser.parseString(op.json()).getAsJsonObject().getAsJsonObject("result");
        assertEquals("minecraft:diamond", result.get("id").getAsString());
        assertEquals(3, result.get("count").getAsInt());
        assertTrue(result.getAsJsonObject("components").get("minecraft:enchantment_glint_override").getAsBoolean());
    }
}
