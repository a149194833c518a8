/*
 * Wires the mod's client code into NeoForge's two event buses. On the mod bus it registers the key
 * mappings, the HUD layer and a resource reload listener, and it subscribes four client handlers
 * to ClientQuests changes. On the game bus it polls keys each client tick and lets the open key
 * act on inventory slots. It also feeds tooltips and received recipes to their helpers, clears
 * per-world client state on logout, and registers the client-only /eq theme commands.
 */
package dev.pellatec.embersquesting.neoforge;

import com.mojang.brigadier.arguments.StringArgumentType;

import dev.pellatec.embersquesting.client.ClientPins;
import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.ClientSettings;
import dev.pellatec.embersquesting.client.EqKeys;
import dev.pellatec.embersquesting.client.LocateResults;
import dev.pellatec.embersquesting.client.QuestStyles;
import dev.pellatec.embersquesting.client.QuestToasts;
import dev.pellatec.embersquesting.client.ThemePalettes;
import dev.pellatec.embersquesting.client.Waypoints;
import dev.pellatec.embersquesting.client.content.RecipeView;
import dev.pellatec.embersquesting.client.editor.ClientEditor;
import dev.pellatec.embersquesting.client.image.Images;
import dev.pellatec.embersquesting.client.inventory.QuestItems;
import dev.pellatec.embersquesting.client.tools.ThemeTools;
import dev.pellatec.embersquesting.client.ui.QuestHud;
import dev.pellatec.embersquesting.client.ui.QuestScreen;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.Commands;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RecipesReceivedEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/**
 * The mod's client side on NeoForge: its keys, its HUD layer, its resources, and the game's
 * client events the quest screens answer. The mod class calls {@link #register} on a client.
 */
public final class NeoForgeClient {
    /**
     * Every key the mod registers, in the order they are registered.
     */
    private static final List<KeyMapping> KEYS = List.of(EqKeys.OPEN, EqKeys.TRACKER, EqKeys.DEBUG, EqKeys.LAYER_UP,
            EqKeys.LAYER_DOWN, EqKeys.PREVIEW_LEFT, EqKeys.PREVIEW_RIGHT, EqKeys.PREVIEW_MISSING);

    private NeoForgeClient() {
    }

    public static void register(IEventBus modBus) {
        // The category is registered before the keys that belong to it.
        modBus.addListener((RegisterKeyMappingsEvent event) -> {
            event.registerCategory(EqKeys.CATEGORY);
            KEYS.forEach(event::register);
        });
        // Drawn above every other GUI layer, under the id embersquesting:hud.
        modBus.addListener((RegisterGuiLayersEvent event) ->
                event.registerAboveAll(Identifier.fromNamespaceAndPath("embersquesting", "hud"), QuestHud.INSTANCE));
        // Runs on each client resource reload: styles and palettes are read again from the new
        // resources, then Images, QuestItems and the HUD are reset, so nothing built from the old
        // resources is reused.
        modBus.addListener((AddClientReloadListenersEvent event) -> event.addListener(
                Identifier.fromNamespaceAndPath("embersquesting", "screens"), (ResourceManagerReloadListener) resources -> {
                    QuestStyles.reload(resources);
                    ThemePalettes.reload(resources);
                    Images.invalidate();
                    QuestItems.clear();
                    QuestHud.reload();
                }));

        // ClientQuests calls each of these when the client's quest data changes.
        ClientQuests.addListener(QuestScreen::changed);
        ClientQuests.addListener(ClientPins::changed);
        ClientQuests.addListener(QuestToasts::changed);
        ClientQuests.addListener(Waypoints::changed);

        IEventBus game = NeoForge.EVENT_BUS;
        // Fires after each client tick.
        game.addListener((ClientTickEvent.Post event) -> tick());
        // Pre runs before the screen handles the key, and cancelling stops the screen from also
        // acting on it.
        game.addListener((ScreenEvent.KeyPressed.Pre event) -> {
            // The open key over a slot opens a quest that wants the stack there.
            if (EqKeys.OPEN.matches(event.getKeyEvent()) && QuestItems.keyPressed(event.getScreen())) {
                event.setCanceled(true);
            }
        });
        // Lets QuestItems add lines to the tooltip list of any item.
        game.addListener((ItemTooltipEvent event) -> QuestItems.tooltip(event.getItemStack(), event.getToolTip()));
        game.addListener((RecipesReceivedEvent event) -> RecipeView.recipes(event.getRecipeMap()));
        // Leaving a world drops the client state kept for it, so the next world starts empty.
        game.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> {
            LocateResults.clear();
            ClientQuests.clear();
            ClientEditor.clear();
            ClientSettings.forgetWorld();
            QuestItems.clear();
        });
        // Client-side /eq theme command with new, edit and list; for new, id is a single word and
        // base takes the rest of the line, so base may contain spaces, as may the id for edit.
        game.addListener((RegisterClientCommandsEvent event) -> event.getDispatcher().register(Commands.literal("eq")
                .then(Commands.literal("theme")
                        .then(Commands.literal("new")
                                .then(Commands.argument("id", StringArgumentType.word())
                                        .then(Commands.argument("base", StringArgumentType.greedyString())
                                                .executes(context -> ThemeTools.create(context.getSource(),
                                                        StringArgumentType.getString(context, "id"),
                                                        StringArgumentType.getString(context, "base"))))))
                        .then(Commands.literal("edit")
                                .then(Commands.argument("id", StringArgumentType.greedyString())
                                        .executes(context -> ThemeTools.edit(context.getSource(),
                                                StringArgumentType.getString(context, "id")))))
                        .then(Commands.literal("list")
                                .executes(context -> ThemeTools.list(context.getSource()))))));
    }

    /** The keys pressed since the last tick, then the HUD's tick. */
    private static void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        // Nothing to do outside a world, as on the title screen.
        if (minecraft.player == null) return;
        // The open key opens the quest screen only when no other screen is showing.
        if (EqKeys.tapped(EqKeys.OPEN) && minecraft.screen == null) QuestScreen.open();
        if (EqKeys.tapped(EqKeys.TRACKER)) EqKeys.toggleTracker();
        if (EqKeys.tapped(EqKeys.DEBUG)) EqKeys.toggleDebug();
        QuestHud.INSTANCE.tick();
    }
}
