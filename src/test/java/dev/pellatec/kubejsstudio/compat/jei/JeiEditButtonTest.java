package dev.pellatec.kubejsstudio.compat.jei;

import dev.pellatec.kubejsstudio.Play;
import dev.pellatec.kubejsstudio.compat.StudioRecipeEdit;

import java.nio.file.Path;

import net.minecraft.client.main.Main;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static dev.pellatec.kubejsstudio.Play.assertHas;
import static dev.pellatec.kubejsstudio.Play.in;

import static org.junit.jupiter.api.Assertions.assertFalse;

/** JEI loads StudioJeiPlugin; its edit button on a recipe layout opens the Recipes tab on that recipe. */
class JeiEditButtonTest {
    @TempDir static Path gameDir;
    static Main game;

    @BeforeAll
    static void boot() {
        game = Play.boot(gameDir, "--mods", "kubejs,jei");
    }

    @Test
    void editButtonOpensTheRecipesTabOnThatRecipe() {
        assertHas(game.input("/jei recipe minecraft:stick"), "screen opened: RecipesGui 'minecraft:stick'");
        assertHas(game.input("screen"), "Button 'Edit in Studio'");
        assertHas(game.input("click Edit in Studio"), "screen opened: StudioScreen 'Recipes'");
        assertHas(game.input("screen"), "Editing shaped override for minecraft:stick", "TextField 'sticks'");
        game.input("key escape");
    }

    @Test
    void onlyCreativePlayersAndRecipesTheServerKnowsGetAButton() {
        assertHas(in("/gamemode survival"), "Set own game mode to Survival");
        assertFalse(in("/jei recipe minecraft:stick", "screen").contains("Edit in Studio"));
        in("key escape", "/gamemode creative");
        // JEI's view here opens only recipes the server has, so the rule for others is asked of the Studio directly
        assertFalse(StudioRecipeEdit.editable(Identifier.parse("test:unknown")));
    }
}
