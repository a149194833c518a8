// Stand-in for Minecraft's server: data (tags, recipes, loot tables) read from the classpath and data packs, commands, one player in a flat level.
package net.minecraft.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.tags.TagLoader;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.storage.WorldData;
import net.minecraft.world.scores.Scoreboard;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;

public class MinecraftServer implements CommandSource {
    private final Path serverDirectory;
    private final RegistryAccess registryAccess;
    private final Commands commands = new Commands();
    private final PlayerList playerList = new PlayerList(this);
    private final ServerLevel overworld;
    private final RecipeManager recipeManager = new RecipeManager();
    private final ReloadableServerRegistries.Holder reloadableRegistries = new ReloadableServerRegistries.Holder();
    private final ConcurrentLinkedQueue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();
    private final List<Component> output = new ArrayList<>();
    private Thread serverThread = Thread.currentThread();
    private final List<Path> dataPacks = new ArrayList<>();
    private ResourceManager resourceManager;

    public MinecraftServer(Path serverDirectory) {
        this.serverDirectory = serverDirectory;
        List<Registry<?>> registries = new ArrayList<>();
        BuiltInRegistries.REGISTRY.forEach(registries::add);
        this.registryAccess = new RegistryAccess.ImmutableRegistryAccess(registries);
        this.overworld = new ServerLevel(this);
        // Mods add their data packs here, so the first load reads them.
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(this));
        loadData();
    }

    /** The stand-in world's saved settings: its name. */
    public WorldData getWorldData() {
        return () -> "Flat World";
    }

    /** Adds the one player of the stand-in world. */
    public ServerPlayer addPlayer(UUID uuid, String name) {
        ServerPlayer player = new ServerPlayer(this, overworld, uuid, name);
        playerList.addPlayer(player);
        return player;
    }

    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final Scoreboard scoreboard = new Scoreboard();

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public ReloadableResources getServerResources() {
        return new ReloadableResources(resourceManager, new ReloadableServerResources(recipeManager, commands));
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public ReloadableServerRegistries.Holder reloadableRegistries() {
        return reloadableRegistries;
    }

    public Commands getCommands() {
        return commands;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerLevel overworld() {
        return overworld;
    }

    /** Re-reads every data file: tags first (recipes and loot tables refer to them), then recipes and loot tables. */
    public synchronized void reloadData() {
        loadData();
        onDataReloaded();
    }

    /**
     * Adds a pack folder (one holding {@code data/<namespace>/…}) read on top of the classpath at the next reload,
     * as a mod's virtual data pack is.
     */
    public void addDataPack(Path packRoot) {
        dataPacks.add(packRoot);
    }

    private void loadData() {
        List<Path> packs = new ArrayList<>();
        Path worldPacks = serverDirectory.resolve("datapacks");
        if (Files.isDirectory(worldPacks)) {
            try (Stream<Path> list = Files.list(worldPacks)) {
                list.filter(Files::isDirectory).sorted().forEach(packs::add);
            } catch (IOException e) {
                System.err.println("Couldn't list data packs in " + worldPacks + ": " + e);
            }
        }
        packs.addAll(dataPacks);
        resourceManager = new MultiPackResourceManager("data", packs);
        TagLoader.loadAndBindAll(resourceManager, registryAccess);
        recipeManager.reload(resourceManager, registryAccess);
        reloadableRegistries.reload(resourceManager, registryAccess);
    }

    /** Called after each data reload; a subclass tells its clients here. */
    protected void onDataReloaded() {
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, overworld, 4, "Server", Component.literal("Server"), this, null);
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    /** Runs {@code task} now on the server thread, or queues it for {@link #runAllTasks()} from any other thread. */
    public void execute(Runnable task) {
        if (isSameThread()) {
            task.run();
        } else {
            pendingTasks.add(task);
        }
    }

    public void runAllTasks() {
        Runnable task;
        while ((task = pendingTasks.poll()) != null) {
            task.run();
        }
    }

    /** Command output sent to the server itself; also printed. */
    @Override
    public void sendSystemMessage(Component message) {
        synchronized (output) {
            output.add(message);
        }
        System.out.println("[Server] " + message.getString());
    }

    @Override
    public boolean acceptsSuccess() {
        return true;
    }

    @Override
    public boolean acceptsFailure() {
        return true;
    }

    @Override
    public boolean shouldInformAdmins() {
        return false;
    }

    /** The data the server loaded: its resource manager and the managers built from it. */
    public record ReloadableResources(ResourceManager resourceManager, ReloadableServerResources managers) {
    }
}
