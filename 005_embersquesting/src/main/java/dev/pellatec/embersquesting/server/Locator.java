package dev.pellatec.embersquesting.server;

import com.mojang.datafixers.util.Either;
import com.mojang.datafixers.util.Pair;

import dev.pellatec.embersquesting.net.S2CGlowPayload;
import dev.pellatec.embersquesting.net.S2CLocateResultPayload;
import dev.pellatec.embersquesting.net.S2CLocateResultPayload.Status;
import dev.pellatec.embersquesting.platform.NetworkHelper;
import dev.pellatec.embersquesting.platform.PlatformHelper;
import dev.pellatec.embersquesting.progress.ProgressStore;
import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.Decoration;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;
import dev.pellatec.embersquesting.quest.Scope;
import dev.pellatec.embersquesting.quest.content.Content;
import dev.pellatec.embersquesting.quest.content.LocateContent;
import dev.pellatec.embersquesting.quest.content.LocateContent.Glow;
import dev.pellatec.embersquesting.quest.content.LocateContent.Kind;
import dev.pellatec.embersquesting.quest.content.LocateContent.Target;
import dev.pellatec.embersquesting.quest.tasks.Names;
import dev.pellatec.embersquesting.quest.text.Markup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.QuartPos;
import net.minecraft.core.Registry;
import net.minecraft.core.SectionPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkLevel;
import net.minecraft.server.level.ChunkResult;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.LodestoneTracker;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureCheckResult;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * Resolves locate clicks on quest and chapter pages. Results are cached per player, keyed by
 * locate key, dimension and 8x8-chunk cell. A new hit can give a lodestone compass once per key
 * and can make nearby entities glow.
 * <p>
 * POI and entity targets are searched immediately. Biome and structure targets run as jobs spread
 * over ticks, sharing a per-tick time budget and a cap on chunk loads in flight.
 */
public final class Locator {

    private Locator() {}

    /**
     * Per-slot cooldown between accepted locates, in milliseconds.
     */
    static final long COOLDOWN = 30_000L;
    /**
     * Lifetime of a cached locate hit, in milliseconds.
     */
    static final long CACHE = 300_000L;
    /**
     * Cap on chunk loads in flight across all running searches.
     */
    static final int IN_FLIGHT = 32;
    /**
     * Per-tick time, in nanoseconds, shared by all running searches.
     */
    private static final long BUDGET = 4_000_000L;
    /**
     * Time of the last accepted locate per player and slot.
     */
    private static final Map<UUID, Map<String, Long>> lastRun = new HashMap<>();
    /**
     * Time of the last locate request per player, for the general request rate limit.
     */
    private static final Map<UUID, Long> requests = new HashMap<>();
    /**
     * Latest locate results per player, keyed by {@link #at}.
     */
    private static final Map<UUID, Map<String, Result>> cache = new HashMap<>();
    /**
     * in-flight searches per player by slot key ({@code questId|key}), in start order
     */
    private static final Map<UUID, Map<String, Job>> jobs = new LinkedHashMap<>();
    /**
     * Round-robin cursor over [[#jobs]] for tick budget sharing.
     */
    private static int turn;
    /**
     * Persistent-data key listing the locate keys a compass was already given for.
     */
    static final String GIFTED = "embersquesting:located_compasses";
    /**
     * Ticket keeping chunks loaded while structure searches read them.
     */
    public static final TicketType TICKET = new TicketType(0, 2);

    /**
     * A located page: its owner id, scope and locate content.
     */
    record Found(String owner, Scope scope, LocateContent content) {
    }

    /**
     * A located position, or none after a failed search. Hits on entities carry the entity so
     * cache hits can follow it.
     */
    record Result(long at, Optional<GlobalPos> pos, String name, @Nullable UUID entity) {
    }

    /**
     * One in-flight search slot with what is needed to send its result.
     */
    private record Job(String questId, String key, String at, Found found,
                       ServerLevel level, String prefix,
                       Search<? extends Pair<BlockPos, ? extends Holder<?>>> search) {
    }

    /**
     * Handles a locate click: reports the policy state, answers from cache, or starts a search
     * for the clicking player. Always sends exactly one result for that player.
     */
    public static void run(ServerPlayer player, String questId, String key) {
        long now = Util.getMillis();
        Map<String, Long> last = lastRun.computeIfAbsent(player.getUUID(), ignored -> new HashMap<>());
        String slot = slot(questId, key);
        // This slot already has a search running.
        if (jobs.getOrDefault(player.getUUID(), Map.of()).containsKey(slot)) {
            reply(player, questId, key, Status.SEARCHING, left(last.get(slot), now));
            return;
        }
        // General per-player request rate limit, separate from the per-slot cooldown.
        if (!ClickActionRunner.cooled(requests, player.getUUID(), now)) {
            reply(player, questId, key, Status.COOLDOWN, 1);
            return;
        }
        // The page is looked up in the player's visible book, but unlock state is checked against
        // the full book. A missing page or locked owner is rejected before any cooldown is
        // recorded.
        Found found = find(ServerQuests.visibleBook(player), questId, key);
        if (found == null || !ClickActionRunner.unlocked(ServerQuests.book(),
                Owners.lookup(ProgressStore.get(player.level().getServer()), player), found.owner())) {
            reply(player, questId, key, Status.REJECTED, 0);
            return;
        }
        // Passing records the slot's time, so a cache hit also starts the 30 s cooldown.
        if (!cooled(last, slot, now)) {
            reply(player, questId, key, Status.COOLDOWN, left(last.get(slot), now));
            return;
        }
        // Cache entries are keyed by locate key, not quest id, so pages sharing a key share cached
        // hits within the same cell.
        String at = at(key, player.level().dimension(), player.blockPosition());
        Result cached = cache.computeIfAbsent(player.getUUID(), ignored -> new HashMap<>()).get(at);
        LocateContent content = found.content();
        Kind kind = content.target().kind();
        ServerLevel level = player.level();
        if (fresh(cached, now)) {
            // Cache hits are sent as fresh, so they never give a compass.
            send(player, questId, key, at, found, follow(player.level().getServer(), cached), true);
        } else if (kind == Kind.STRUCTURE || kind == Kind.BIOME) {
            // Biome and structure targets search the chunk generator as a job run over ticks.
            boolean structure = kind == Kind.STRUCTURE;
            Search<? extends Pair<BlockPos, ? extends Holder<?>>> search = structure
                    ? structures(level, content.target(), player.blockPosition(), content.radius())
                    : biomes(level, content.target(), player.blockPosition(), content.radius());
            jobs.computeIfAbsent(player.getUUID(), ignored -> new LinkedHashMap<>())
                    .put(slot, new Job(questId, key, at, found, level,
                            structure ? "structure" : "biome", search));
            // left(now, now) reports the full cooldown: (30000 + 999) / 1000 = 30 seconds.
            reply(player, questId, key, Status.SEARCHING, left(now, now));
        } else {
            // POI and entity searches answer immediately.
            send(player, questId, key, at, found, search(player, content, now), false);
        }
    }

    /**
     * Drives in-flight searches against the shared per-tick budget, starting with a different
     * player each tick and capping chunk loads in flight across all searches. Searches in levels
     * that are gone end with no hit; finished searches of offline players send nothing.
     */
    public static void tick(MinecraftServer server) {
        long now = Util.getMillis();
        // Once every 20 ticks, expired slot cooldowns are pruned, and then players with none left.
        if (server.getTickCount() % 20 == 0) {
            lastRun.values().forEach(last -> last.values().removeIf(t -> now - t >= COOLDOWN));
            lastRun.values().removeIf(Map::isEmpty);
        }
        if (jobs.isEmpty()) {
            return;
        }
        long end = System.nanoTime() + BUDGET;
        int total = 0;
        for (Map<String, Job> pending : jobs.values()) {
            for (Job job : pending.values()) {
                total += job.search().inFlight();
            }
        }
        List<UUID> order = new ArrayList<>(jobs.keySet());
        // floorMod keeps the start index in range even after turn wraps past Integer.MAX_VALUE.
        // Advancing it each tick rotates which player is served first.
        int first = Math.floorMod(turn++, order.size());
        // Deadline checks subtract before comparing, so they stay correct if nanoTime wraps.
        // Players not reached before the budget runs out wait for the next tick.
        for (int i = 0; i < order.size() && System.nanoTime() - end < 0; i++) {
            UUID id = order.get((first + i) % order.size());
            Map<String, Job> pending = jobs.get(id);
            Iterator<Map.Entry<String, Job>> it = pending.entrySet().iterator();
            while (it.hasNext() && System.nanoTime() - end < 0) {
                Job job = it.next().getValue();
                int before = job.search().inFlight();
                // The search's level is no longer loaded: cancel and finish without a hit.
                boolean gone = server.getLevel(job.level().dimension()) != job.level();
                if (gone) {
                    job.search().cancel();
                }
                // The cap given to this job is its own loads plus whatever remains of the shared
                // IN_FLIGHT. With total 30 and before 5 the job may hold 5 + 2 = 7; once total
                // reaches 32 it may hold only the 5 it has, so it starts no new loads.
                boolean finished = gone || job.search().run(System::nanoTime, end,
                        before + Math.max(0, Locator.IN_FLIGHT - total));
                // Keep the shared count current so later jobs this tick see loads this job started
                // or finished.
                total += job.search().inFlight() - before;
                if (!finished) {
                    continue;
                }
                // The job leaves the map before its result is sent. An offline owner's result is
                // discarded and never cached.
                it.remove();
                ServerPlayer player = server.getPlayerList().getPlayer(id);
                if (player != null) {
                    @Nullable Pair<BlockPos, ? extends Holder<?>> hit = gone ? null : job.search().result();
                    // Results from jobs carry no entity, so later cache hits return the stored
                    // position unchanged.
                    Result result = new Result(Util.getMillis(),
                            Optional.ofNullable(hit).map(h -> GlobalPos.of(job.level().dimension(), h.getFirst())),
                            hit == null ? "" : name(job.prefix(), hit.getSecond()), null);
                    send(player, job.questId(), job.key(), job.at(), job.found(), result, false);
                }
            }
            // This removes from jobs while iterating the order copy, not the map's keys.
            if (pending.isEmpty()) {
                jobs.remove(id);
            }
        }
    }

    /**
     * Drops a player's cache and request time and cancels their searches.
     */
    public static void forget(UUID player) {
        // Slot cooldowns are kept here and expire through the pruning in tick.
        cache.remove(player);
        requests.remove(player);
        Map<String, Job> dropped = jobs.remove(player);
        if (dropped != null) {
            dropped.values().forEach(job -> job.search().cancel());
        }
    }

    /**
     * Drops all state and cancels every search.
     */
    public static void clear() {
        jobs.values().forEach(pending -> pending.values().forEach(job -> job.search().cancel()));
        jobs.clear();
        cache.clear();
        lastRun.clear();
        requests.clear();
    }

    /**
     * Sends a status result for this slot without caching it.
     */
    private static void reply(ServerPlayer player, String questId, String key, Status status, int seconds) {
        NetworkHelper.getInstance().sendToPlayer(player,
                new S2CLocateResultPayload(questId, key, status, seconds, Optional.empty(), ""));
    }

    /**
     * Caches the result and sends it to the player. On a hit, a new search result gives the
     * compass (once per key) if the page asks for one, and the page's glow is applied.
     */
    private static void send(ServerPlayer player, String questId, String key, String at, Found found,
                             Result result, boolean fresh) {
        long now = Util.getMillis();
        Map<String, Result> cached = cache.computeIfAbsent(player.getUUID(), ignored -> new HashMap<>());
        // Every send prunes expired entries and misses, keeping the per-player cache bounded by
        // recent hits.
        cached.values().removeIf(entry -> !fresh(entry, now));
        cached.put(at, result);
        Status status = result.pos().isPresent() ? Status.FOUND : Status.NOTHING;
        // Seconds are those left on this slot's cooldown, recorded when run accepted the click.
        int seconds = left(lastRun.getOrDefault(player.getUUID(), Map.of()).get(slot(questId, key)), now);
        NetworkHelper.getInstance().sendToPlayer(player, new S2CLocateResultPayload(questId, key, status,
                seconds, result.pos(), result.name()));
        if (result.pos().isEmpty()) {
            return;
        }
        LocateContent content = found.content();
        // Cache hits never give a compass; new results give one per key at most.
        if (!fresh && content.outputs().compass()
                && gift(PlatformHelper.getInstance().persistentData(player), key)) {
            give(player, result.pos().get(), content.label().isEmpty() ? result.name()
                    : Markup.plain(content.label()));
        }
        // Glow applies on cache hits as well as new results.
        content.outputs().glow().ifPresent(glow -> glow(player, found, result, glow));
    }

    /**
     * Finds the locate content with the key in the quest's description, or else in the
     * decorations of its chapter (or of the chapter named by {@code questId}).
     */
    @Nullable
    static Found find(QuestBook book, String questId, String key) {
        Quest quest = book.quests().get(questId);
        // With no quest of that id, questId is read as a chapter id. With no chapter, the scope
        // defaults to SOLO.
        Chapter chapter = book.chapters().get(quest != null ? quest.chapter() : questId);
        Scope scope = chapter == null ? Scope.SOLO : chapter.scope();
        if (quest != null) {
            for (Either<String, Content> line : quest.description()) {
                // The first matching description line wins, and the description is searched before
                // decorations.
                if (line.right().orElse(null) instanceof LocateContent locate && locate.key().equals(key)) {
                    return new Found(quest.id(), scope, locate);
                }
            }
        }
        if (chapter != null) {
            for (Decoration decoration : chapter.decorations()) {
                if (decoration.content() instanceof LocateContent locate && locate.key().equals(key)) {
                    return new Found(chapter.id(), scope, locate);
                }
            }
        }
        return null;
    }

    /**
     * Records the key in the player's gift list; false when the compass already exists.
     */
    static boolean gift(CompoundTag data, String key) {
        ListTag keys = data.getListOrEmpty(GIFTED);
        StringTag tag = StringTag.valueOf(key);
        if (keys.contains(tag)) {
            return false;
        }
        keys.add(tag);
        // Put the list back, since getListOrEmpty may have returned a new list not yet stored in
        // data.
        data.put(GIFTED, keys);
        return true;
    }

    static Set<String> gifted(CompoundTag data) {
        // Entries that are not string tags are skipped.
        return data.getListOrEmpty(GIFTED).stream().flatMap(tag -> tag.asString().stream()).collect(Collectors.toSet());
    }

    private static String slot(String questId, String key) {
        return questId + "|" + key;
    }

    /**
     * Per-slot cooldown check; records {@code now} when it passes.
     */
    static boolean cooled(Map<String, Long> last, String key, long now) {
        Long previous = last.get(key);
        // Exactly COOLDOWN milliseconds after the previous run counts as cooled.
        if (previous != null && now - previous < COOLDOWN) {
            return false;
        }
        last.put(key, now);
        return true;
    }

    static int left(@Nullable Long last, long now) {
        // Seconds left, rounded up. Right after acceptance, (30000 + 999) / 1000 = 30; with 500 ms
        // left it gives 1. A null time or an expired cooldown gives 0.
        return last == null ? 0 : (int) Math.max(0, (last + COOLDOWN - now + 999) / 1000);
    }

    /**
     * Cache key: locate key, dimension, and the eight-by-eight chunk cell holding the position.
     */
    static String at(String key, ResourceKey<Level> dimension, BlockPos pos) {
        // Two shifts map blocks to 128-block cells: x = 130 gives section 8, cell 1; x = -1 gives
        // section -1, cell -1. Arithmetic shifts floor negative coordinates.
        return key + "|" + dimension.identifier() + "|"
                + (SectionPos.blockToSectionCoord(pos.getX()) >> 3) + ","
                + (SectionPos.blockToSectionCoord(pos.getZ()) >> 3);
    }

    /**
     * A result within its lifetime that carries a hit; misses never answer later clicks.
     */
    static boolean fresh(@Nullable Result result, long now) {
        // Misses stay in the map until pruned but are never returned, so a failed search is
        // retried on the next click.
        return result != null && result.pos().isPresent() && now - result.at() < CACHE;
    }

    /**
     * Re-resolves an entity hit to the entity's current position. Unloaded or dead targets keep
     * the last known position.
     */
    private static Result follow(MinecraftServer server, Result result) {
        if (result.entity() == null) {
            return result;
        }
        // orElseThrow holds because only fresh results, which always carry a position, reach
        // follow. The entity is looked up in the hit's dimension.
        ServerLevel level = server.getLevel(result.pos().orElseThrow().dimension());
        Entity entity = level == null ? null : level.getEntity(result.entity());
        // The original timestamp is kept, so following an entity does not extend the cache
        // lifetime.
        return entity == null || !entity.isAlive() ? result
                : new Result(result.at(), Optional.of(GlobalPos.of(level.dimension(), entity.blockPosition())),
                result.name(), result.entity());
    }

    private static Result search(ServerPlayer player, LocateContent content, long now) {
        ServerLevel level = player.level();
        BlockPos origin = player.blockPosition();
        Target target = content.target();
        int radius = content.radius();
        BlockPos pos = null;
        String name = "";
        UUID entity = null;
        switch (target.kind()) {
            case POI -> {
                Optional<Pair<Holder<PoiType>, BlockPos>> hit = level.getPoiManager().findClosestWithType(
                        matches(target, Registries.POINT_OF_INTEREST_TYPE), origin, radius,
                        PoiManager.Occupancy.ANY);
                if (hit.isPresent()) {
                    pos = hit.get().getSecond();
                    name = hit.get().getFirst().unwrapKey().map(key -> Names.humanize(key.identifier().toString())).orElse("");
                }
            }
            case ENTITY -> {
                // The box is inflated by radius, then filtered to a sphere. The cast to double
                // keeps radius * radius from overflowing int. The clicking player is excluded and
                // the nearest match wins.
                Entity found = level.getEntities((Entity) null, new AABB(origin).inflate(radius),
                        hit -> hit != player && hit.isAlive() && is(target, hit)
                                && hit.distanceToSqr(player) <= (double) radius * radius).stream()
                        .min(Comparator.comparingDouble(hit -> hit.distanceToSqr(player)))
                        .orElse(null);
                if (found != null) {
                    pos = found.blockPosition();
                    name = found.getName().getString();
                    entity = found.getUUID();
                }
            }
            // Other kinds produce no position, which is sent as NOTHING.
            default -> {
            }
        }
        return new Result(now, Optional.ofNullable(pos).map(at -> GlobalPos.of(level.dimension(), at)),
                name, entity);
    }

    /**
     * Biome search: samples the generator's noise biome for the biomes the target matches,
     * at heights spreading out from the origin's.
     */
    private static BiomeSearch<Holder<Biome>> biomes(ServerLevel level, Target target,
                                                     BlockPos origin, int radius) {
        BiomeSource source = level.getChunkSource().getGenerator().getBiomeSource();
        Climate.Sampler sampler = level.getChunkSource().randomState().sampler();
        Set<Holder<Biome>> wanted = source.possibleBiomes().stream().filter(matches(target, Registries.BIOME))
                .collect(Collectors.toUnmodifiableSet());
        // No wanted biome can generate: sample no heights at all.
        int[] heights = wanted.isEmpty() ? new int[0]
                : Mth.outFromOrigin(origin.getY(), level.getMinY() + 1, level.getMaxY() + 1, 64).toArray();
        return new BiomeSearch<>(origin, radius, 32, heights,
                (x, y, z) -> {
                    // Noise biomes are sampled at quarter-block resolution, so block coordinates
                    // are converted with QuartPos. Unwanted biomes return null.
                    Holder<Biome> biome = source.getNoiseBiome(QuartPos.fromBlock(x), QuartPos.fromBlock(y),
                            QuartPos.fromBlock(z), sampler);
                    return wanted.contains(biome) ? biome : null;
                });
    }

    /**
     * Structure search: concentric-ring placements check their ring positions nearest first,
     * random-spread placements are walked by spacing around the origin's chunk.
     */
    private static StructureSearch<Pair<BlockPos, Holder<Structure>>> structures(
            ServerLevel level, Target target, BlockPos origin, int radius) {
        Registry<Structure> registry = level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
        // An unknown tag or id gives an empty set, so there are no placements and the search has
        // nothing to check.
        Optional<HolderSet<Structure>> set = target.tag()
                ? registry.get(TagKey.create(Registries.STRUCTURE, target.id())).map(s -> (HolderSet<Structure>) s)
                : registry.get(ResourceKey.create(Registries.STRUCTURE, target.id()))
                        .map(h -> (HolderSet<Structure>) HolderSet.direct(h));
        ChunkGeneratorStructureState state = level.getChunkSource().getGeneratorState();
        // Grouping by placement checks each placement once for every structure sharing it.
        // Insertion order keeps the check order stable.
        Map<StructurePlacement, Set<Holder<Structure>>> placements = new LinkedHashMap<>();
        set.ifPresent(s -> s.forEach(holder -> state.getPlacementsForStructure(holder)
                .forEach(placement -> placements.computeIfAbsent(placement,
                        ignored -> new LinkedHashSet<>()).add(holder))));
        StructureManager manager = level.structureManager();
        List<List<Supplier<StructureSearch.Pending<Pair<BlockPos, Holder<Structure>>>>>> fixed =
                new ArrayList<>();
        List<RandomSpreadStructurePlacement> spreads = new ArrayList<>();
        List<Set<Holder<Structure>>> spreadSets = new ArrayList<>();
        placements.forEach((placement, holders) -> {
            if (placement instanceof ConcentricRingsStructurePlacement rings) {
                List<ChunkPos> positions = state.getRingPositionsFor(rings);
                // Ring positions are tried nearest first, measured from each chunk's centre at a
                // fixed y of 32. A placement with no ring positions contributes no candidates.
                fixed.add(positions == null ? List.of() : positions.stream()
                        .sorted(Comparator.comparingDouble(p -> new BlockPos(
                                SectionPos.sectionToBlockCoord(p.x(), 8), 32,
                                SectionPos.sectionToBlockCoord(p.z(), 8)).distSqr(origin)))
                        .<Supplier<StructureSearch.Pending<Pair<BlockPos, Holder<Structure>>>>>map(
                                p -> () -> start(level, manager, holders, placement, p))
                        .toList());
            } else if (placement instanceof RandomSpreadStructurePlacement spread) {
                spreads.add(spread);
                spreadSets.add(holders);
            }
        });
        // Random-spread candidates are resolved through the level seed, one potential structure
        // chunk per grid cell at index i.
        long seed = state.getLevelSeed();
        return new StructureSearch<>(fixed,
                spreads.stream().mapToInt(RandomSpreadStructurePlacement::spacing).toArray(),
                SectionPos.blockToSectionCoord(origin.getX()), SectionPos.blockToSectionCoord(origin.getZ()),
                radius,
                (i, x, z) -> start(level, manager, spreadSets.get(i),
                        spreads.get(i), spreads.get(i).getPotentialStructureChunk(seed, x, z)),
                hit -> origin.distSqr(hit.getFirst()));
    }

    /**
     * Checks one placement chunk for the structures. What the structure check can't decide is
     * read after loading the chunk to structure starts.
     */
    private static StructureSearch.Pending<Pair<BlockPos, Holder<Structure>>> start(
            ServerLevel level, StructureManager manager, Set<Holder<Structure>> holders,
            StructurePlacement placement, ChunkPos chunk) {
        List<Holder<Structure>> unknown = new ArrayList<>();
        for (Holder<Structure> holder : holders) {
            StructureCheckResult check = manager.checkStructurePresence(chunk, holder.value(), placement, false);
            // A confirmed start counts only when no earlier structure was undecided. This keeps
            // the set's order as priority: an undecided earlier structure must be checked after a
            // load first.
            if (check == StructureCheckResult.START_PRESENT && unknown.isEmpty()) {
                // A confirmed start with no earlier undecided structure wins without a chunk load.
                return StructureSearch.Pending.of(Pair.of(placement.getLocatePos(chunk), holder));
            }
            // Structures known to be absent are skipped. If all are absent, no chunk is loaded.
            if (check != StructureCheckResult.START_NOT_PRESENT) {
                unknown.add(holder);
            }
        }
        // With an empty unknown list this placement chunk is a miss. Otherwise undecided
        // structures are read in order after loading, and the first valid start wins.
        return unknown.isEmpty() ? StructureSearch.Pending.of(null)
                : new Load(level, chunk, access -> {
                    for (Holder<Structure> holder : unknown) {
                        StructureStart start = manager.getStartForStructure(
                                SectionPos.bottomOf(access), holder.value(), access);
                        if (start != null && start.isValid()) {
                            return Pair.of(placement.getLocatePos(start.getChunkPos()), holder);
                        }
                    }
                    return null;
                });
    }

    /**
     * One chunk load to structure starts, holding a ticket until it is dropped or read.
     */
    private static final class Load implements StructureSearch.Pending<Pair<BlockPos, Holder<Structure>>> {
        private final ServerLevel level;
        private final ChunkPos pos;
        private final Function<ChunkAccess, Pair<BlockPos, Holder<Structure>>> read;
        /**
         * The chunk, completing once it has reached structure starts.
         */
        private final CompletableFuture<ChunkResult<ChunkAccess>> chunk;
        private boolean ticket = true;

        /**
         * Loads holding a ticket per (level, chunk): the first adds the ticket, the last removes it.
         */
        private static final Map<Pair<ServerLevel, ChunkPos>, Integer> held = new HashMap<>();

        Load(ServerLevel level, ChunkPos pos,
             Function<ChunkAccess, Pair<BlockPos, Holder<Structure>>> read) {
            this.level = level;
            this.pos = pos;
            this.read = read;
            ServerChunkCache source = level.getChunkSource();
            // The ticket is shared per (level, chunk) across all searches. Only the first load
            // adds it and only the last drop removes it, so one search's drop never unloads a
            // chunk another search still reads.
            if (held.merge(Pair.of(level, pos), 1, Integer::sum) == 1) {
                source.addTicketWithRadius(TICKET, pos, distance());
            }
            // The chunk is requested from a background thread.
            this.chunk = CompletableFuture
                    .supplyAsync(() -> source.getChunkFuture(pos.x(), pos.z(),
                            ChunkStatus.STRUCTURE_STARTS, true), Util.backgroundExecutor())
                    .thenCompose(future -> future);
        }

        /**
         * The same value must be used to add and remove the ticket, or the removal will not match
         * the one added.
         */
        private static int distance() {
            return ChunkLevel.byStatus(FullChunkStatus.FULL) - ChunkLevel.byStatus(ChunkStatus.STRUCTURE_STARTS);
        }

        @Override
        public boolean ready() {
            return chunk.isDone();
        }

        @Override
        @Nullable
        public Pair<BlockPos, Holder<Structure>> get() {
            // The ticket is released before reading. A failed or absent chunk reads as no hit, not
            // as an error.
            drop();
            ChunkAccess access = chunk.handle((result, failure) ->
                    failure == null ? result.orElse(null) : null).join();
            return access == null ? null : read.apply(access);
        }

        @Override
        public void drop() {
            // Drop is idempotent, so each Load decrements the shared count at most once even if
            // both get and drop run.
            if (!ticket) {
                return;
            }
            ticket = false;
            // compute returns null when the count was 1, which removes the entry; only then is the
            // ticket removed.
            if (held.compute(Pair.of(level, pos), (ignored, count) -> count == 1 ? null : count - 1) == null) {
                level.getChunkSource().removeTicketWithRadius(TICKET, pos, distance());
            }
        }
    }

    private static <T> Predicate<Holder<T>> matches(Target target, ResourceKey<? extends Registry<T>> registry) {
        if (target.tag()) {
            TagKey<T> tag = TagKey.create(registry, target.id());
            return holder -> holder.is(tag);
        }
        return holder -> holder.is(target.id());
    }

    /**
     * Matches an entity against the target's entity type id or entity type tag.
     */
    private static boolean is(Target target, Entity entity) {
        return target.tag() ? entity.is(TagKey.create(Registries.ENTITY_TYPE, target.id()))
                : EntityType.getKey(entity.getType()).equals(target.id());
    }

    private static String name(String prefix, Holder<?> holder) {
        // A holder without a registry key gives an empty name.
        return holder.unwrapKey().map(key -> Names.named(prefix, key.identifier().toString()).getString()).orElse("");
    }

    /**
     * Gives a named compass tracking the position, dropping it when the inventory is full.
     */
    private static void give(ServerPlayer player, GlobalPos pos, String name) {
        ItemStack stack = new ItemStack(Items.COMPASS);
        // tracked is false, so the compass keeps pointing at the position with no lodestone there.
        stack.set(DataComponents.LODESTONE_TRACKER, new LodestoneTracker(Optional.of(pos), false));
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        if (!player.getInventory().add(stack)) {
            // When the inventory is full, the stack is dropped at the player.
            player.drop(stack, false);
        }
    }

    /**
     * Makes entities around the hit glow for a while: matching entities for entity targets,
     * otherwise living non-player entities.
     */
    private static void glow(ServerPlayer player, Found found, Result result, Glow glow) {
        ServerLevel level = player.level().getServer().getLevel(result.pos().get().dimension());
        if (level == null) {
            return;
        }
        Target target = found.content().target();
        BlockPos pos = result.pos().get().pos();
        // The radius is squared once and compared against squared distances from the hit block's
        // centre.
        double range = (double) glow.radius() * glow.radius();
        List<Integer> ids = level.getEntities((Entity) null, new AABB(pos).inflate(glow.radius()),
                hit -> hit.isAlive() && hit.distanceToSqr(pos.getCenter()) <= range
                        && (target.kind() == Kind.ENTITY ? is(target, hit)
                        : hit instanceof LivingEntity && !(hit instanceof Player))).stream()
                .map(Entity::getId).toList();
        if (ids.isEmpty()) {
            return;
        }
        // Team chapters send the glow to online team members in the same level; solo ones to
        // the player alone.
        Collection<UUID> members = found.scope() == Scope.TEAM
                ? TeamProviders.current().members(Owners.of(player, Scope.TEAM))
                : List.of(player.getUUID());
        // The glow duration is converted from seconds to ticks at 20 per tick-second.
        S2CGlowPayload payload = new S2CGlowPayload(ids, glow.seconds() * 20);
        for (UUID id : members) {
            ServerPlayer member = player.level().getServer().getPlayerList().getPlayer(id);
            // Only online members in the hit's level receive the glow, since the entity ids refer
            // to that level.
            if (member != null && member.level() == level) {
                NetworkHelper.getInstance().sendToPlayer(member, payload);
            }
        }
    }
}
