// Stand-in for the game client: the open screen, window, font, world, player, connection and task queue.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

import org.jetbrains.annotations.Nullable;

public class Minecraft {

    private static Minecraft instance;

    public final File gameDirectory;
    public final Font font = new Font();
    public final Options options = new Options();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final Gui gui = new Gui();
    public final GameRenderer gameRenderer;
    private final SoundManager soundManager = new SoundManager();
    @Nullable
    public Screen screen;
    @Nullable
    public ClientLevel level;
    @Nullable
    public LocalPlayer player;
    private final Window window = new Window(1708, 960, 2f);
    private final TextureManager textureManager = new TextureManager();
    private ResourceManager resourceManager = new MultiPackResourceManager("assets");
    private final ToastManager toastManager = new ToastManager();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final PackRepository resourcePackRepository;
    private final List<ResourceManagerReloadListener> reloadListeners = new ArrayList<>();
    private final Thread gameThread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    @Nullable
    private ClientPacketListener connection;
    @Nullable
    private IntegratedServer singleplayerServer;
    private boolean shiftDown;
    private boolean controlDown;
    private boolean altDown;

    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        this.resourcePackRepository = new PackRepository(getResourcePackDirectory());
        instance = this;
        RenderSystem.initRenderThread();
        this.gameRenderer = new GameRenderer(window);
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public void setScreen(@Nullable Screen next) {
        Screen old = screen;
        if (old != null) {
            old.removed();
            System.out.println("screen closed: " + old.getClass().getSimpleName());
        }
        screen = next;
        if (next != null) {
            next.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
            System.out.println("screen opened: " + next.getClass().getSimpleName() + " '" + next.getTitle().getString() + "'");
        }
    }

    public Window getWindow() {
        return window;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    /** The client's resources: the assets/ folders of the classpath. */
    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    /** The folder the player's resource packs are in: {@code resourcepacks/} of the game directory. */
    public Path getResourcePackDirectory() {
        return gameDirectory.toPath().resolve("resourcepacks");
    }

    public PackRepository getResourcePackRepository() {
        return resourcePackRepository;
    }

    /** Runs {@code listener} on every resource reload from now on. */
    public void registerReloadListener(ResourceManagerReloadListener listener) {
        reloadListeners.add(listener);
    }

    /** Reloads the client's resources: the classpath's assets with the selected packs on top, then the reload listeners. */
    public void reloadResourcePacks() {
        resourceManager = new MultiPackResourceManager("assets", resourcePackRepository.getSelectedFolders());
        for (ResourceManagerReloadListener listener : List.copyOf(reloadListeners)) {
            listener.onResourceManagerReload(resourceManager);
        }
    }

    public ToastManager getToastManager() {
        return toastManager;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    /** Whether the caller runs on the game's thread. */
    public boolean isSameThread() {
        return Thread.currentThread() == gameThread;
    }

    /** Queues a task for the client thread; it runs on the next tick. */
    public void schedule(Runnable task) {
        execute(task);
    }

    @Nullable
    public ClientPacketListener getConnection() {
        return connection;
    }

    @Nullable
    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    /** The multiplayer server the client is on; none, as the stand-in game plays singleplayer only. */
    @Nullable
    public ServerData getCurrentServer() {
        return null;
    }

    /** Joins the world: the start sets the server, the connection, the level and the player. */
    public void joinWorld(IntegratedServer server, ClientPacketListener connection, ClientLevel level, LocalPlayer player) {
        this.singleplayerServer = server;
        this.connection = connection;
        this.level = level;
        this.player = player;
    }

    /** Queues a task for the client thread; queued tasks run on the next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the tasks queued so far (ones they queue wait for the next tick); the start calls this once a tick. */
    public void runTasks() {
        for (int n = tasks.size(); n > 0; n--) {
            tasks.remove().run();
        }
    }

    /** Whether the game is paused: never, as the stand-in game has no pause menu. */
    public boolean isPaused() {
        return false;
    }

    public boolean hasShiftDown() {
        return shiftDown;
    }

    public boolean hasControlDown() {
        return controlDown;
    }

    public boolean hasAltDown() {
        return altDown;
    }

    /** Sets the modifier keys held; the start holds them for the length of one key line. */
    public void setModifiers(boolean shift, boolean control, boolean alt) {
        this.shiftDown = shift;
        this.controlDown = control;
        this.altDown = alt;
    }
}
