/*
 * Shared helpers for the recipe-viewer edit button. Holds the button's icon and tooltip, checks
 * whether a recipe id resolves in the running server's recipe manager, checks whether the local
 * player is in creative mode, and opens Studio's recipe editor for an id.
 */
package dev.pellatec.kubejsstudio.compat;

import dev.pellatec.kubejsstudio.client.ui.screen.RecipesUi;
import dev.pellatec.kubejsstudio.core.introspect.GameState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;

public final class StudioRecipeEdit {
    public static final Identifier ICON = Identifier.fromNamespaceAndPath("kubejsstudio", "textures/gui/edit_button.png");
    public static final Component TOOLTIP = Component.translatable("kubejsstudio.compat.edit_recipe");

    /** Whether the recipe exists in the integrated server's recipe manager. */
    public static boolean editable(Identifier id) {
        // A null id or a null server gives false before any lookup; otherwise the id is wrapped as
        // a RECIPE ResourceKey for byKey.
        MinecraftServer server = GameState.server();
        return id != null && server != null
                && server.getRecipeManager().byKey(ResourceKey.create(Registries.RECIPE, id)).isPresent();
    }

    public static boolean creative() {
        LocalPlayer player = Minecraft.getInstance().player;
        // False when there is no local player, for example when no world is loaded.
        return player != null && player.isCreative();
    }

    public static void open(Identifier id) {
        // close any open container before switching to the recipe editor
        LocalPlayer player = Minecraft.getInstance().player;
        // containerMenu is inventoryMenu when only the player's own inventory is active, and that
        // case is left open.
        if (player != null && player.containerMenu != player.inventoryMenu) {
            player.closeContainer();
        }
        // id must be non-null, since toString is called on it; the editor gets the namespace:path
        // string.
        RecipesUi.open(id.toString());
    }

    private StudioRecipeEdit() {}
}
