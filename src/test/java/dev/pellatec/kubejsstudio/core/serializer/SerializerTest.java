/*
 * Checks the text and path of each operation type in both backends. Operations are built directly.
 * DatapackSerializer.serialize turns one operation into one GeneratedFile. The kube helper runs
 * KubeJsAssembler against a temporary kubejs root and expects exactly one file back. The assembler
 * also reads scripts already under that root, as the escaped-backslash test shows. Several tests
 * switch one operation's backend with setBackend and render it again.
 */
package dev.pellatec.kubejsstudio.core.serializer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.pellatec.kubejsstudio.core.op.AddRecipe;
import dev.pellatec.kubejsstudio.core.op.Backend;
import dev.pellatec.kubejsstudio.core.op.EditLoot;
import dev.pellatec.kubejsstudio.core.op.EditTag;
import dev.pellatec.kubejsstudio.core.op.Operation;
import dev.pellatec.kubejsstudio.core.op.RemoveRecipe;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The two output backends render each operation to its file path and text. */
class SerializerTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own serializer.
     */
    private final DatapackSerializer datapack = new DatapackSerializer();
    /**
     * A fresh, empty folder per test; only the backslash test writes an existing script into it
     * before assembling.
     */
    @TempDir Path kubejs;

    /**
     * The grid is read row by row in threes: iron_ingot is met first and gets A, stick gets B, and
     * blank cells become spaces. That gives the pattern ["AAA", " B "], and the namespace and name
     * give the id kubejsstudio:pick.
     */
    private static AddRecipe shaped(Backend backend) {
        // A pickaxe-like grid: the blank bottom row is trimmed, equal cells share a symbol.
        String[] grid = {"minecraft:iron_ingot", "minecraft:iron_ingot", "minecraft:iron_ingot",
                "", "minecraft:stick", "", "", "", ""};
        return new AddRecipe(AddRecipe.Kind.SHAPED, grid, "minecraft:iron_pickaxe", 2,
                "kubejsstudio", "pick", backend, "", "");
    }

    /**
     * Fails unless the single operation assembles into exactly one file.
     */
    private static GeneratedFile kube(Path root, Operation op) {
        List<GeneratedFile> files = KubeJsAssembler.assemble(root, List.of(op));
        assertEquals(1, files.size());
        return files.get(0);
    }

    @Test
    void shapedRecipeAsDatapackJson() {
        GeneratedFile f = datapack.serialize(shaped(Backend.DATAPACK));
        assertEquals("data/kubejsstudio/recipe/pick.json", f.path());
        JsonObject o = JsonParser.parseString(f.content()).getAsJsonObject();
        assertEquals("minecraft:crafting_shaped", o.get("type").getAsString());
        assertEquals("[\"AAA\",\" B \"]", o.get("pattern").toString());
        assertEquals("{\"A\":{\"item\":\"minecraft:iron_ingot\"},\"B\":{\"item\":\"minecraft:stick\"}}",
                o.get("key").toString());
        assertEquals("{\"id\":\"minecraft:iron_pickaxe\",\"count\":2}", o.get("result").toString());
    }

    @Test
    void shapedRecipeAsKubeJsScript() {
        GeneratedFile f = kube(kubejs, shaped(Backend.KUBEJS));
        assertEquals(Backend.KUBEJS, f.backend());
        // Recipe operations go into one shared recipes.js under server_scripts/kubejsstudio.
        assertEquals("server_scripts/kubejsstudio/recipes.js", f.path());
        assertTrue(f.content().contains("ServerEvents.recipes(event => {\n"), f.content());
        assertTrue(f.content().contains("event.shaped(Item.of('minecraft:iron_pickaxe', 2), ['AAA', ' B '], "
                + "{ 'A': 'minecraft:iron_ingot', 'B': 'minecraft:stick' }).id('kubejsstudio:pick')"), f.content());
    }

    @Test
    void tagEditInBothBackends() {
        // Adds and removes are kept apart, so the datapack file has them in "values" and "remove"
        // and the script has them as event.add and event.remove.
        EditTag tag = new EditTag("item", "minecraft:logs", List.of("minecraft:stone"), List.of("minecraft:oak_log"),
                false, Backend.DATAPACK);
        GeneratedFile json = datapack.serialize(tag);
        assertEquals("data/minecraft/tags/item/logs.json", json.path());
        assertEquals("{\"values\":[\"minecraft:stone\"],\"remove\":[\"minecraft:oak_log\"]}",
                JsonParser.parseString(json.content()).toString());

        tag.setBackend(Backend.KUBEJS);
        GeneratedFile js = kube(kubejs, tag);
        // KubeJS tag edits are grouped per registry, here in tags/item.js.
        assertEquals("server_scripts/kubejsstudio/tags/item.js", js.path());
        assertTrue(js.content().contains("ServerEvents.tags('item', event => {"), js.content());
        assertTrue(js.content().contains("event.add('minecraft:logs', 'minecraft:stone')"), js.content());
        assertTrue(js.content().contains("event.remove('minecraft:logs', 'minecraft:oak_log')"), js.content());
    }

    @Test
    void lootEditInBothBackends() {
        String table = "{\"type\":\"minecraft:block\",\"pools\":[]}";
        EditLoot loot = new EditLoot("minecraft:blocks/stone", table, 0, Backend.DATAPACK);
        GeneratedFile json = datapack.serialize(loot);
        assertEquals("data/minecraft/loot_table/blocks/stone.json", json.path());
        // The parsed JSON trees are compared, so the table only has to match in content, not in
        // spacing.
        assertEquals(JsonParser.parseString(table), JsonParser.parseString(json.content()));

        loot.setBackend(Backend.KUBEJS);
        GeneratedFile js = kube(kubejs, loot);
        assertEquals("server_scripts/kubejsstudio/loot_tables.js", js.path());
        assertTrue(js.content().contains("ServerEvents.generateData('after_mods', event => {"), js.content());
        // The generated id puts loot_table/ in front of the table's path.
        assertTrue(js.content().contains("event.json('minecraft:loot_table/blocks/stone'"), js.content());
    }

    @Test
    void removeRecipeInBothBackends() {
        RemoveRecipe remove = new RemoveRecipe("minecraft:furnace", Backend.DATAPACK);
        GeneratedFile json = datapack.serialize(remove);
        assertEquals("data/minecraft/recipe/furnace.json", json.path());
        JsonObject o = JsonParser.parseString(json.content()).getAsJsonObject();
        // The removal is a file at the recipe's own path whose first condition is neoforge:false.
        assertEquals("neoforge:false",
                o.getAsJsonArray("neoforge:conditions").get(0).getAsJsonObject().get("type").getAsString());

        remove.setBackend(Backend.KUBEJS);
        GeneratedFile js = kube(kubejs, remove);
        assertEquals("server_scripts/kubejsstudio/recipes.js", js.path());
        assertTrue(js.content().contains("event.remove({ id: 'minecraft:furnace' })"), js.content());
    }

    @Test
    void statementsAfterAStringEndingInAnEscapedBackslashAreKept() throws IOException {
        Path recipes = kubejs.resolve("server_scripts/kubejsstudio/recipes.js");
        Files.createDirectories(recipes.getParent());
        // In the script, the Java text 'a\\\\' reads as 'a\\', a string that ends in an escaped
        // backslash. A scanner that took \' as an escaped quote would run past the closing quote
        // and lose the lines after it.
        Files.writeString(recipes, "ServerEvents.recipes(event => {\n    event.remove({ output: 'a\\\\' })\n"
                + "    event.remove({ id: 'minecraft:stone' })\n})\n");
        String js = kube(kubejs, new RemoveRecipe("minecraft:furnace", Backend.KUBEJS)).content();
        // The expected order is: the existing id removal for stone, then the new furnace removal,
        // then the output removal.
        assertTrue(js.endsWith("ServerEvents.recipes(event => {\n    event.remove({ id: 'minecraft:stone' })\n"
                + "    event.remove({ id: 'minecraft:furnace' })\n    event.remove({ output: 'a\\\\' })\n})\n"), js);
    }

    @Test
    void shapelessSkipsBlankCellsAndDatapackOnlyTakesItsOps() {
        // The blank and null cells are skipped, "#" marks a tag, and "|" joins alternatives into a
        // nested array, as the expected ingredients show.
        AddRecipe shapeless = new AddRecipe(AddRecipe.Kind.SHAPELESS, new String[]{"", "#minecraft:logs", null,
                "minecraft:stick|minecraft:bamboo"}, "minecraft:torch", 1, "kubejsstudio", "torch",
                Backend.DATAPACK, "", "");
        JsonObject o = JsonParser.parseString(datapack.serialize(shapeless).content()).getAsJsonObject();
        assertEquals("[{\"tag\":\"minecraft:logs\"},[{\"item\":\"minecraft:stick\"},{\"item\":\"minecraft:bamboo\"}]]",
                o.get("ingredients").toString());
        assertTrue(datapack.supports(shapeless));
        // A KubeScript operation is not taken by the datapack serializer.
        assertFalse(datapack.supports(new dev.pellatec.kubejsstudio.core.op.KubeScript("kubejsstudio:x", "x", false, "", Backend.KUBEJS)));
    }
}
