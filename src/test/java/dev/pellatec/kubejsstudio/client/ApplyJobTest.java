/*
 * Tests the pending dock's Apply flow on one game booted per class through Play, with all tests
 * sharing the static Workspace.INSTANCE queue and the temp game dir. Each test queues operations,
 * opens a Studio tab, and clicks Apply once to reach the review dialog. It then clicks Apply again
 * to write, clicks Back to leave without writing, or meets a read failure. Test order is not
 * fixed, so each test must leave the queue empty and its screen closed for the next one.
 */
package dev.pellatec.kubejsstudio.client;

import dev.pellatec.kubejsstudio.Play;
import dev.pellatec.kubejsstudio.core.introspect.GameState;
import dev.pellatec.kubejsstudio.core.op.AddRecipe;
import dev.pellatec.kubejsstudio.core.op.Backend;
import dev.pellatec.kubejsstudio.core.op.EditTag;
import dev.pellatec.kubejsstudio.core.op.SetAppearance;
import dev.pellatec.kubejsstudio.core.op.SetProperty;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static dev.pellatec.kubejsstudio.Play.assertHas;
import static dev.pellatec.kubejsstudio.Play.write;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The pending dock's Apply: review, then datapack JSON, KubeJS scripts and assets written under the game dir, then a reload. */
class ApplyJobTest {
    /**
     * Static, so every test in the class sees the same directory, and files one test writes stay
     * visible to the others.
     */
    @TempDir static Path gameDir;
    static Main game;
    /**
     * Compared byte for byte with the .bak file after Apply, so any change here must keep it
     * identical to what the backup is expected to hold.
     */
    static final String OLD_RECIPE = """
            {"type": "minecraft:crafting_shapeless", "ingredients": ["minecraft:oak_planks"], "result": {"id": "minecraft:stick", "count": 1}}""";

    @BeforeAll
    static void boot() throws IOException {
        // Written before the boot so the server loads this recipe at start; writing it later would
        // need a reload before the first assertion.
        write(gameDir, "kubejs/data/kubejsstudio/recipe/twig.json", OLD_RECIPE);
        game = Play.boot(gameDir, "--mods", "kubejs,jei");
    }

    @Test
    void applyReviewsWritesBacksUpAndReloads() throws IOException {
        // the old datapack file in kubejs/ is a data pack the server loaded at start
        assertHas(GameState.recipeJsonById("kubejsstudio:twig"), "\"count\": 1");
        // A four-cell grid with planks in cells 0 and 3 and null for the empty cells.
        String[] grid = {"minecraft:oak_planks", null, null, "minecraft:oak_planks"};
        // Same namespace and id as the file written at boot, with the DATAPACK backend, so Apply
        // must replace twig.json and back up the old one; the count 4 lets the asserts tell new
        // from old.
        Workspace.INSTANCE.add(new AddRecipe(AddRecipe.Kind.SHAPED, grid, "minecraft:stick", 4,
                "kubejsstudio", "twig", Backend.DATAPACK, "", "misc"));
        // KUBEJS backend, so this tag edit lands in a script under server_scripts rather than in
        // data/.
        Workspace.INSTANCE.add(new EditTag("item", "kubejsstudio:sticks", List.of("minecraft:stick"), List.of(),
                false, Backend.KUBEJS));
        // An appearance change, written under kubejs/assets, which the walk below looks for by the
        // name "Twig".
        Workspace.INSTANCE.add(new SetAppearance(SetProperty.Kind.ITEM, "minecraft:stick", "item.minecraft.stick",
                "Twig", ""));

        game.input("/kubejsstudio tags");
        game.input("click Apply");
        // The review shows the old file's content as removed lines starting with "- ", so the
        // first 30 characters of the stripped old recipe must appear.
        assertHas(game.input("screen"), "Review changes", "data/kubejsstudio/recipe/twig.json", "- " + OLD_RECIPE.strip().substring(0, 30), "kubejsstudio:sticks");
        // The output of this click is kept because the reload message is printed here.
        String out = game.input("click Apply");

        assertTrue(Workspace.INSTANCE.pending().isEmpty());
        Path kubejs = gameDir.resolve("kubejs");
        assertHas(Files.readString(kubejs.resolve("data/kubejsstudio/recipe/twig.json")), "crafting_shaped", "\"count\": 4");
        assertEquals(OLD_RECIPE, Files.readString(kubejs.resolve("data/kubejsstudio/recipe/twig.json.bak")));
        // The script's file name is not asserted, so any regular file under server_scripts naming
        // the tag counts.
        try (var scripts = Files.walk(kubejs.resolve("server_scripts"))) {
            assertTrue(scripts.filter(Files::isRegularFile).anyMatch(p -> read(p).contains("kubejsstudio:sticks")));
        }
        try (var assets = Files.walk(kubejs.resolve("assets"))) {
            assertTrue(assets.filter(Files::isRegularFile).anyMatch(p -> read(p).contains("Twig")));
        }
        // the reload ran and the server now serves the new datapack recipe
        assertHas(out, "Reload");
        assertHas(GameState.recipeJsonById("kubejsstudio:twig"), "\"count\": 4");
        game.input("key escape");
    }

    @Test
    void aLangFileThatIsNotJsonIsKeptAndNothingIsApplied() throws IOException {
        // A lang file cut off after a trailing comma, so it cannot be parsed as JSON.
        String broken = "{\"item.minecraft.coal\": \"Coal\",";
        Path lang = write(gameDir, "kubejs/assets/minecraft/lang/en_us.json", broken);
        Workspace.INSTANCE.add(new SetAppearance(SetProperty.Kind.ITEM, "minecraft:apple", "item.minecraft.apple",
                "Pome", ""));
        game.input("/kubejsstudio tags");
        game.input("click Apply");
        // The read failure stops the whole Apply: the lang file keeps its broken text and the
        // operation stays queued.
        assertHas(game.input("screen"), "Read failed");
        assertEquals(broken, Files.readString(lang));
        assertEquals(1, Workspace.INSTANCE.pending().size());
        // Clean-up so later tests find an empty queue and no broken lang file.
        Workspace.INSTANCE.removeAll(List.copyOf(Workspace.INSTANCE.pending()));
        Files.delete(lang);
        // Dismisses the failure dialog before Escape closes the screen.
        game.input("click OK");
        game.input("key escape");
    }

    /**
     * Wraps IOException in RuntimeException so the read can run inside the anyMatch lambdas, whose
     * predicate cannot throw checked exceptions.
     */
    private static String read(Path p) {
        try {
            return Files.readString(p);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    void backWritesNothingAndEachOpTakesTheOtherBackend() throws IOException {
        // The first test put the recipe in a datapack and the tag in a script; here each takes the
        // other backend, a KubeJS recipe and a datapack tag.
        Workspace.INSTANCE.add(new AddRecipe(AddRecipe.Kind.SHAPELESS, new String[] {"minecraft:stick"}, "minecraft:torch", 2,
                "kubejsstudio", "lamp", Backend.KUBEJS, "", "misc"));
        Workspace.INSTANCE.add(new EditTag("item", "kubejsstudio:rods", List.of("minecraft:stick"), List.of(), false,
                Backend.DATAPACK));
        game.input("/kubejsstudio tags");
        game.input("click Apply");
        // Back leaves the review without writing: both operations stay queued and the tag file
        // does not exist yet.
        game.input("click Back");
        assertEquals(2, Workspace.INSTANCE.pending().size());
        Path tag = gameDir.resolve("kubejs/data/kubejsstudio/tags/item/rods.json");
        assertFalse(Files.exists(tag));

        game.input("click Apply");
        game.input("click Apply");
        // KubeJS recipes go to a fixed script, kubejsstudio/recipes.js under server_scripts.
        assertHas(Files.readString(gameDir.resolve("kubejs/server_scripts/kubejsstudio/recipes.js")), "kubejsstudio:lamp");
        assertHas(Files.readString(tag), "minecraft:stick");
        // The server now knows the tag, which shows the post-Apply reload took in the new datapack
        // file.
        assertEquals(List.of("minecraft:stick"), GameState.tagMemberIds("item", "kubejsstudio:rods"));
        // with the queue empty the dock's Apply only tells so
        game.input("click Apply");
        assertHas(game.input("screen"), "Nothing to apply");
        game.input("click OK");
        game.input("key escape");
    }
}
