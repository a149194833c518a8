// Stand-in for JEI's mod class: loads the JEI plugins when the player joins; the client command /jei recipe <id> shows a recipe's layout.
package mezz.jei.neoforge;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Optional;

import mezz.jei.gui.recipes.RecipesGui;
import mezz.jei.library.load.PluginLoader;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.common.NeoForge;

@Mod("jei")
public final class JustEnoughItems {

    public JustEnoughItems() {
        NeoForge.EVENT_BUS.addListener(JustEnoughItems::onLoggingIn);
        NeoForge.EVENT_BUS.addListener(JustEnoughItems::onRegisterClientCommands);
    }

    /**
     * Plugins load on each login here; JEI waits until the server has sent recipes and tags.
     */
    private static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        PluginLoader.load();
    }

    private static void onRegisterClientCommands(RegisterClientCommandsEvent event) {
        // JEI has no such command; it opens its recipe view from key presses over an item.
        event.getDispatcher().register(Commands.literal("jei").then(Commands.literal("recipe")
                .then(Commands.argument("id", StringArgumentType.greedyString()).executes(ctx -> {
                    String name = StringArgumentType.getString(ctx, "id");
                    Identifier id = Identifier.tryParse(name);
                    Optional<RecipeHolder<?>> recipe = id == null ? Optional.empty()
                            : Minecraft.getInstance().getSingleplayerServer().getRecipeManager()
                                    .byKey(ResourceKey.create(Registries.RECIPE, id));
                    if (recipe.isEmpty()) {
                        ctx.getSource().sendFailure(Component.literal("No recipe " + name));
                        return 0;
                    }
                    Minecraft.getInstance().setScreen(new RecipesGui(recipe.get(), PluginLoader.getRecipeButtonFactories()));
                    return 1;
                }))));
    }
}
