package dev.pellatec.kubejsstudio.compat.jei;

import dev.pellatec.kubejsstudio.Play;

import java.nio.file.Path;
import java.util.List;

import mezz.jei.api.recipe.advanced.IRecipeButtonControllerFactory;
import mezz.jei.library.gui.RecipeLayout;
import mezz.jei.library.load.PluginLoader;

import net.minecraft.client.main.Main;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.crafting.RecipeHolder;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static dev.pellatec.kubejsstudio.Play.assertHas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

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
    void onlyRecipesTheServerKnowsGetAButton() {
        List<IRecipeButtonControllerFactory> factories = PluginLoader.getRecipeButtonFactories();
        assertEquals(1, factories.size());
        RecipeHolder<?> holder = new RecipeHolder<>(ResourceKey.create(Registries.RECIPE, Identifier.parse("test:unknown")), null);
        assertNull(factories.get(0).createButtonController(new RecipeLayout<>(holder)));
        assertNull(factories.get(0).createButtonController(new RecipeLayout<>("not a recipe holder")));
    }
}
