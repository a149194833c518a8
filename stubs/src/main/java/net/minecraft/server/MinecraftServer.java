// Stand-in for Minecraft's server: data (tags, recipes, loot tables, advancements) read from the classpath and data packs,
// commands, one player in flat levels (overworld, nether, end), ticks.
package net.minecraft.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.tags.TagLoader;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.storage.WorldData;
import net.minecraft.world.scores.Scoreboard;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddServerReloadListenersEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

public class MinecraftServer implements CommandSource {
    private final Path serverDirectory;
    private final RegistryAccess registryAccess;
    private final Commands commands = new Commands();
    private final PlayerList playerList = new PlayerList(this);
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final Scoreboard scoreboard = new Scoreboard();
    private final ServerTickRateManager tickRateManager = new ServerTickRateManager();
    private int tickCount;
    private final RecipeManager recipeManager = new RecipeManager();
    private final ReloadableServerRegistries.Holder reloadableRegistries = new ReloadableServerRegistries.Holder();
    private final ConcurrentLinkedQueue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();
    private final List<Component> output = new ArrayList<>();
    private Thread serverThread = Thread.currentThread();
    private final List<Path> dataPacks = new ArrayList<>();
    private ResourceManager resourceManager;

    /** The seed every level's structures are placed by. */
    private static final long SEED = 8_675_309L;

    public MinecraftServer(Path serverDirectory) {
        this.serverDirectory = serverDirectory;
        List<Registry<?>> registries = new ArrayList<>();
        BuiltInRegistries.REGISTRY.forEach(registries::add);
        Registry<Biome> biomes = biomes();
        Registry<Structure> structures = structures();
        registries.add(biomes);
        registries.add(structures);
        this.registryAccess = new RegistryAccess.ImmutableRegistryAccess(registries);
        level(Level.OVERWORLD, biomes, "plains", List.of(
                new ChunkGenerator.StructureSet(List.of(structure(structures, "village_plains"), structure(structures, "village_desert")),
                        new RandomSpreadStructurePlacement(34, 8, 10387312)),
                new ChunkGenerator.StructureSet(List.of(structure(structures, "stronghold")),
                        new ConcentricRingsStructurePlacement(80, 3))));
        level(Level.NETHER, biomes, "nether_wastes", List.of(
                new ChunkGenerator.StructureSet(List.of(structure(structures, "fortress")),
                        new RandomSpreadStructurePlacement(27, 4, 30084232))));
        level(Level.END, biomes, "the_end", List.of());
        // Mods add their data packs here, so the first load reads them.
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(this));
        loadData();
    }

    /** The stand-in world's saved settings: its name. */
    public WorldData getWorldData() {
        return () -> "Flat World";
    }

    /** The biomes the stand-in's levels may have. */
    private static Registry<Biome> biomes() {
        Registry<Biome> biomes = new Registry<>(Registries.BIOME);
        biomes.add(Identifier.withDefaultNamespace("plains"), new Biome(Biome.Precipitation.RAIN, 0.8F));
        biomes.add(Identifier.withDefaultNamespace("desert"), new Biome(Biome.Precipitation.NONE, 2.0F));
        biomes.add(Identifier.withDefaultNamespace("snowy_plains"), new Biome(Biome.Precipitation.RAIN, 0.0F));
        biomes.add(Identifier.withDefaultNamespace("nether_wastes"), new Biome(Biome.Precipitation.NONE, 2.0F));
        biomes.add(Identifier.withDefaultNamespace("the_end"), new Biome(Biome.Precipitation.NONE, 0.5F));
        return biomes;
    }

    /** The structures the stand-in's levels may have, with the biomes each may start in. */
    private static Registry<Structure> structures() {
        Registry<Structure> structures = new Registry<>(Registries.STRUCTURE);
        structures.add(Identifier.withDefaultNamespace("village_plains"), new Structure(Set.of(Identifier.withDefaultNamespace("plains"))));
        structures.add(Identifier.withDefaultNamespace("village_desert"), new Structure(Set.of(Identifier.withDefaultNamespace("desert"))));
        structures.add(Identifier.withDefaultNamespace("stronghold"), new Structure(Set.of(Identifier.withDefaultNamespace("plains"),
                Identifier.withDefaultNamespace("desert"), Identifier.withDefaultNamespace("snowy_plains"))));
        structures.add(Identifier.withDefaultNamespace("fortress"), new Structure(Set.of(Identifier.withDefaultNamespace("nether_wastes"))));
        return structures;
    }

    private static Holder<Structure> structure(Registry<Structure> structures, String name) {
        return structures.get(Identifier.withDefaultNamespace(name)).orElseThrow();
    }

    /** A flat level of one biome, placing the structure sets. */
    private void level(ResourceKey<Level> key, Registry<Biome> biomes, String biome, List<ChunkGenerator.StructureSet> sets) {
        BiomeSource source = new BiomeSource(biomes.get(Identifier.withDefaultNamespace(biome)).orElseThrow());
        levels.put(key, new ServerLevel(this, key, new ChunkGenerator(source, sets), SEED));
    }

    /** Adds the one player of the stand-in world, standing on the overworld's ground at its centre. */
    public ServerPlayer addPlayer(UUID uuid, String name) {
        ServerPlayer player = new ServerPlayer(this, overworld(), uuid, name);
        player.setPos(0.5, ServerLevel.SURFACE + 1, 0.5);
        overworld().addFreshEntity(player);
        playerList.addPlayer(player);
        return player;
    }

    @Nullable
    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public Set<ResourceKey<Level>> levelKeys() {
        return levels.keySet();
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public int getTickCount() {
        return tickCount;
    }

    /**
     * One server tick: the tick count goes up, queued tasks run, every level ticks (its chunk map then sends what
     * changed), dead players respawn (as with immediate respawn), and NeoForge hears the server and player tick events
     * around it all.
     */
    public void tickServer() {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        tickCount++;
        runAllTasks();
        levels.values().forEach(ServerLevel::tick);
        for (ServerPlayer player : List.copyOf(playerList.getPlayers())) {
            if (player.isDeadOrDying()) {
                player.respawn();
            }
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(player));
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    /** Stops the server once its players have left; NeoForge hears of it. */
    public void stopServer() {
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
    }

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

    public ServerTickRateManager tickRateManager() {
        return tickRateManager;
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
        return levels.get(Level.OVERWORLD);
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
        advancements.reload(resourceManager);
        AddServerReloadListenersEvent listeners = NeoForge.EVENT_BUS.post(new AddServerReloadListenersEvent());
        listeners.getListeners().values().forEach(listener -> listener.reload(resourceManager));
    }

    /** Called after each data reload; a subclass tells its clients here. */
    protected void onDataReloaded() {
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, overworld(), 4, "Server", Component.literal("Server"), this, null);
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

    /** Whether the server runs: from its start until the game quits. */
    public boolean isRunning() {
        return true;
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

    /** The data the server loaded: its resource manager and the managers built from it. */
    public record ReloadableResources(ResourceManager resourceManager, ReloadableServerResources managers) {
    }
}
