package dev.pellatec.kubejsstudio.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.pellatec.kubejsstudio.KubeJSStudio;
import dev.pellatec.kubejsstudio.client.intel.Problems;
import dev.pellatec.kubejsstudio.client.ui.KitGallery;
import dev.pellatec.kubejsstudio.client.ui.kit.SlotGrid;
import dev.pellatec.kubejsstudio.client.ui.kit.StudioEditor;
import dev.pellatec.kubejsstudio.client.ui.kit.StudioFrame;
import dev.pellatec.kubejsstudio.client.ui.kit.StudioSession;
import dev.pellatec.kubejsstudio.client.ui.screen.CreateUi;
import dev.pellatec.kubejsstudio.client.ui.screen.FilesUi;
import dev.pellatec.kubejsstudio.client.ui.screen.LootUi;
import dev.pellatec.kubejsstudio.client.ui.screen.PropertiesUi;
import dev.pellatec.kubejsstudio.client.ui.screen.RecipesUi;
import dev.pellatec.kubejsstudio.client.ui.screen.TagsUi;
import dev.pellatec.kubejsstudio.core.introspect.GameState;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.Commands;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RecipesReceivedEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.TagsUpdatedEvent;

import org.lwjgl.glfw.GLFW;

/** Client-side wiring: the keybinds, the {@code /kubejsstudio} command and
 *  the data-reload hooks. */
public final class KubeJSStudioClient {

    /**
     * This category must be registered with the event alongside the key mappings that refer to it.
     */
    private static final KeyMapping.Category CATEGORY =
            new KeyMapping.Category(Identifier.fromNamespaceAndPath(KubeJSStudio.MODID, "studio"));

    // The open key defaults to K; per-tab keys ship unbound (the GLFW
    // "unknown key" sentinel) for the player to bind as needed.
    public static final KeyMapping OPEN_KEY = new KeyMapping(
            "key.kubejsstudio.open", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_K, CATEGORY);
    public static final KeyMapping RECIPES_KEY = tab("key.kubejsstudio.recipes");
    public static final KeyMapping TAGS_KEY = tab("key.kubejsstudio.tags");
    public static final KeyMapping LOOT_KEY = tab("key.kubejsstudio.loot");
    public static final KeyMapping PROPERTIES_KEY = tab("key.kubejsstudio.properties");
    public static final KeyMapping CREATE_KEY = tab("key.kubejsstudio.create");
    public static final KeyMapping FILES_KEY = tab("key.kubejsstudio.files");

    /** A per-tab key, unbound by default, under the Studio category. */
    private static KeyMapping tab(String id) {
        return new KeyMapping(id, InputConstants.Type.KEYSYM, InputConstants.UNKNOWN.getValue(), CATEGORY);
    }
    // Open requests from the command/keybinds, deferred to a tick with no
    // screen open (the chat screen closes after a command runs).
    private static boolean openMain;
    private static boolean openRecipes;
    private static boolean openProperties;
    private static boolean openCreate;
    private static boolean openTags;
    private static boolean openLoot;
    private static boolean openFiles;

    public static void init(IEventBus modBus) {
        // Key mappings register on the mod bus. The tick, reload, command and logout hooks go on
        // the game bus.
        modBus.addListener(KubeJSStudioClient::registerKeys);
        NeoForge.EVENT_BUS.addListener(KubeJSStudioClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(KubeJSStudioClient::onRecipesUpdated);
        NeoForge.EVENT_BUS.addListener(KubeJSStudioClient::onTagsUpdated);
        NeoForge.EVENT_BUS.addListener(KubeJSStudioClient::registerCommands);
        // Per-session editor state must not leak into the next world/server.
        NeoForge.EVENT_BUS.addListener(KubeJSStudioClient::onLoggedOut);
    }

    private static void registerKeys(RegisterKeyMappingsEvent event) {
        event.registerCategory(CATEGORY);
        event.register(OPEN_KEY);
        event.register(RECIPES_KEY);
        event.register(TAGS_KEY);
        event.register(LOOT_KEY);
        event.register(PROPERTIES_KEY);
        event.register(CREATE_KEY);
        event.register(FILES_KEY);
    }

    private static void registerCommands(RegisterClientCommandsEvent event) {
        event.getDispatcher().register(
                Commands.literal("kubejsstudio").executes(ctx -> { openMain = true; return 1; })
                        .then(Commands.literal("recipes").executes(ctx -> { openRecipes = true; return 1; }))
                        .then(Commands.literal("properties").executes(ctx -> { openProperties = true; return 1; }))
                        .then(Commands.literal("create").executes(ctx -> { openCreate = true; return 1; }))
                        .then(Commands.literal("tags").executes(ctx -> { openTags = true; return 1; }))
                        .then(Commands.literal("loot").executes(ctx -> { openLoot = true; return 1; }))
                        .then(Commands.literal("files").executes(ctx -> { openFiles = true; return 1; })));
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // The deferred Problems rescan rides the client tick.
        Problems.tick();
        // Quiet autosave of the Files editor; runs even with no screen open.
        FilesUi.autosaveTick();
        // Let the chat screen (and any open Studio tab / dialog) close before
        // opening another screen; the flags open it on a later tick.
        while (RECIPES_KEY.consumeClick()) openRecipes = true;
        while (TAGS_KEY.consumeClick()) openTags = true;
        while (LOOT_KEY.consumeClick()) openLoot = true;
        while (PROPERTIES_KEY.consumeClick()) openProperties = true;
        while (CREATE_KEY.consumeClick()) openCreate = true;
        while (FILES_KEY.consumeClick()) openFiles = true;
        // Each flag stays set until a tick where no screen is open.
        if (openMain && mc.screen == null) {
            openMain = false;
            // Reopens the last tab.
            StudioFrame.openLast();
        }
        if (openRecipes && mc.screen == null) {
            openRecipes = false;
            RecipesUi.open();
        }
        if (openProperties && mc.screen == null) {
            openProperties = false;
            PropertiesUi.open();
        }
        if (openCreate && mc.screen == null) {
            openCreate = false;
            CreateUi.open();
        }
        if (openTags && mc.screen == null) {
            openTags = false;
            TagsUi.open();
        }
        if (openLoot && mc.screen == null) {
            openLoot = false;
            LootUi.open();
        }
        if (openFiles && mc.screen == null) {
            openFiles = false;
            FilesUi.open();
        }
        // Presses made while a screen is open are still drained here and dropped, so they do not
        // fire later when the screen closes.
        while (OPEN_KEY.consumeClick()) {
            if (mc.screen == null) {
                // Shift with the open key opens the Style Kit Gallery; the plain key the panel.
                if (mc.hasShiftDown()) mc.setScreen(KitGallery.screen());
                else StudioFrame.openLast();
            }
        }
    }

    /** Fresh recipes reached the client; rebuild the caches built from them. */
    private static void onRecipesUpdated(RecipesReceivedEvent event) {
        // Recipe and tag updates both funnel into dataReloaded. A reload that sends both runs the
        // rebuild twice.
        dataReloaded();
    }

    /** Drop session-bound editor state on session end. */
    private static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        StudioSession.clear();
    }

    private static void onTagsUpdated(TagsUpdatedEvent.ClientPacketReceived event) {
        dataReloaded();
    }

    private static void dataReloaded() {
        Minecraft mc = Minecraft.getInstance();
        // mc.execute runs the rebuild on the client thread, where the caches and the open screen
        // are used.
        mc.execute(() -> {
            GameState.invalidate();
            Problems.refresh();
            StudioEditor.dataReloaded();
            StudioSession.dataReloaded();
            SlotGrid.dataReloaded();
            // An open Studio screen rebuilds in place against the fresh data.
            Screen s = mc.screen;
            // The trailing dot limits this to screens from this mod's client packages. Other mods'
            // screens and vanilla screens are left untouched.
            if (s != null && s.getClass().getPackageName()
                    .startsWith("dev.pellatec.kubejsstudio.client.")) {
                // Resizing to the current GUI-scaled size rebuilds the screen in place without
                // closing it.
                s.resize(mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
            }
        });
    }

    private KubeJSStudioClient() {
    }
}
