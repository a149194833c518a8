/*
 * Keeps the client's view of locate searches, keyed by quest id and task key joined with "#".
 * accept applies a server answer: it sets the cooldown end, updates the pending-wait and refused
 * sets, and for FOUND or NOTHING it stores the answer and writes every stored result to a
 * per-world JSON file. sent marks a request as pending before any answer arrives. Views query
 * searching, rejected, cooldown, get and found, watch version to know when to redraw, and use text
 * and hud to format a result relative to the player. results() opens the file for the current
 * world on first use, and clear drops all state so that the next access opens it again.
 */
package dev.pellatec.embersquesting.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.pellatec.embersquesting.Constants;
import dev.pellatec.embersquesting.net.S2CLocateResultPayload;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Util;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class LocateResults {
    /** How long to wait for an answer to a search, in milliseconds. */
    static final long TIMEOUT = 60_000L;

    /**
     * An empty position means the search finished without finding anything; text then shows the
     * "none" message.
     */
    public record Result(Optional<GlobalPos> pos, String name) {}

    /** Until when a task may not be located again, per quest and task. */
    private static final Map<String, Long> until = new HashMap<>();
    /** Until when this client is still waiting for an answer, per task (SEARCHING). */
    private static final Map<String, Long> waiting = new HashMap<>();
    /** Tasks the server refused. */
    private static final Set<String> rejected = new HashSet<>();
    /** The last answer per quest and task, kept in a file per world. */
    private static Map<String, Result> results = new LinkedHashMap<>();

    /**
     * Null until results() first opens the world's file, and set back to null by clear.
     */
    private static @Nullable Path file;
    /** Counts every change so that views can tell when to refresh. */
    private static int version;

    private LocateResults() {}

    public static void accept(S2CLocateResultPayload payload) {
        String id = id(payload.questId(), payload.key());
        long now = Util.getMillis();
        // Every status sets the cooldown, for example seconds 30 at now gives now + 30000 ms.
        until.put(id, now + payload.seconds() * 1000L);
        switch (payload.status()) {
            // A SEARCHING answer starts a fresh 60 s wait, even when sent already started one.
            case SEARCHING -> waiting.put(id, now + TIMEOUT);
            case COOLDOWN -> waiting.remove(id);
            case REJECTED -> {
                waiting.remove(id);
                rejected.add(id);
            }
            case FOUND, NOTHING -> {
                waiting.remove(id);
                rejected.remove(id);
                // results() opens the world's file if needed before the put, then the whole map is
                // written back.
                results().put(id, new Result(payload.pos(), payload.name()));
                if (file != null) save(file, results);
            }
        }
        version++;
    }

    public static @Nullable Result get(String questId, String key) {
        return results().get(id(questId, key));
    }

    /** All found results of a quest. */
    public static List<Result> found(String questId) {
        List<Result> list = new ArrayList<>();
        results().forEach((id, result) -> {
            // Matching on questId plus "#" keeps quest "q1" from picking up entries of "q10".
            // Results without a position are skipped.
            if (id.startsWith(questId + "#") && result.pos().isPresent()) list.add(result);
        });
        return list;
    }

    public static int version() {
        return version;
    }

    /** Marks the request as sent, until the answer or the timeout comes. */
    public static void sent(String questId, String key) {
        waiting.put(id(questId, key), Util.getMillis() + TIMEOUT);
        version++;
    }

    public static boolean searching(String questId, String key) {
        Long end = waiting.get(id(questId, key));
        // An expired wait reads as not searching even though its entry stays in the map.
        return end != null && end > Util.getMillis();
    }

    public static boolean rejected(String questId, String key) {
        return rejected.contains(id(questId, key));
    }

    /** Remaining wait time in seconds (0 when ready). */
    public static long cooldown(String questId, String key) {
        return remaining(until.get(id(questId, key)), Util.getMillis());
    }

    static long remaining(@Nullable Long end, long now) {
        // Rounds up: 1500 ms left gives (1500 + 999) / 1000 = 2, 1 ms gives 1, and a past end is
        // clamped to 0.
        return end == null ? 0L : Math.max(0L, (end - now + 999L) / 1000L);
    }

    /** Euclidean horizontal distance in blocks. */
    static int distance(GlobalPos target, Vec3 from) {
        // Adding 0.5 measures to the block's centre. Height is ignored.
        double dx = target.pos().getX() + 0.5 - from.x;
        double dz = target.pos().getZ() + 0.5 - from.z;
        // dx 3 and dz 4 give 5 blocks.
        return (int) Math.round(Math.sqrt(dx * dx + dz * dz));
    }

    public static Component text(Result result, boolean coords, Player player) {
        return text(result, coords, player.level().dimension(), player.position());
    }

    /** Text of a result. Coordinates-mode shows the position, the other mode only the
     * distance. Without a position it says that nothing was found. */
    static Component text(Result result, boolean coords, ResourceKey<Level> dimension, Vec3 from) {
        if (result.pos().isEmpty()) return Component.translatable("embersquesting.locate.none");
        GlobalPos pos = result.pos().get();
        BlockPos at = pos.pos();
        boolean here = pos.dimension().equals(dimension);
        // The last translation argument is the rounded distance in the same dimension, and
        // otherwise the target dimension's identifier.
        Object where = here ? distance(pos, from) : pos.dimension().identifier().toString();
        return coords
                ? Component.translatable(here ? "embersquesting.locate.found" : "embersquesting.locate.found_away",
                result.name(), at.getX(), at.getY(), at.getZ(), where)
                : Component.translatable(
                        here ? "embersquesting.locate.found_near" : "embersquesting.locate.found_near_away",
                        result.name(), where);
    }

    public static Component hud(Result result, Player player) {
        return hud(result, player.level().dimension(), player.position());
    }

    /** A HUD line shows the distance; in another dimension only the dimension. */
    static Component hud(Result result, ResourceKey<Level> dimension, Vec3 from) {
        // Callers must pass a result that has a position; an empty one throws
        // NoSuchElementException.
        GlobalPos pos = result.pos().orElseThrow();
        return pos.dimension().equals(dimension)
                ? Component.translatable("embersquesting.hud.locate", result.name(), distance(pos, from))
                : Component.translatable("embersquesting.hud.locate_away", result.name(),
                        pos.dimension().identifier().toString());
    }

    private static String id(String questId, String key) {
        return questId + "#" + key;
    }

    private static Map<String, Result> results() {
        // The file lives at config/embersquesting/locate/<worldKey>.json under the game directory,
        // so each world keeps its own results.
        if (file == null) open(Minecraft.getInstance().gameDirectory.toPath()
                .resolve("config/embersquesting/locate").resolve(ClientPins.worldKey() + ".json"));
        return results;
    }

    static void open(Path target) {
        file = target;
        // Replaces the in-memory map with the file's contents and bumps version so that views
        // reload.
        results = load(target);
        version++;
    }

    public static void clear() {
        // With file null, the next results() call opens the file for whatever world key is then
        // current.
        file = null;
        results = new LinkedHashMap<>();
        until.clear();
        waiting.clear();
        rejected.clear();
        version++;
    }

    static Map<String, Result> load(Path target) {
        Map<String, Result> loaded = new LinkedHashMap<>();
        // A missing file simply means no results yet.
        if (!Files.exists(target)) return loaded;
        try {
            for (Map.Entry<String, JsonElement> entry : JsonParser.parseString(Files.readString(target))
                    .getAsJsonObject().entrySet()) {
                JsonObject json = entry.getValue().getAsJsonObject();
                // Entries without a dimension load as "nothing found", matching save, which writes
                // coordinates only for present positions.
                Optional<GlobalPos> pos = json.has("dimension")
                        ? Optional.of(GlobalPos.of(
                                ResourceKey.create(Registries.DIMENSION, Identifier.parse(json.get("dimension").getAsString())),
                                new BlockPos(json.get("x").getAsInt(), json.get("y").getAsInt(), json.get("z").getAsInt())))
                        : Optional.empty();
                loaded.put(entry.getKey(), new Result(pos, json.get("name").getAsString()));
            }
        } catch (IOException | RuntimeException e) {
            Constants.LOGGER.warn("Could not read locate results from {}", target, e);
        }
        return loaded;
    }

    static void save(Path target, Map<String, Result> entries) {
        JsonObject root = new JsonObject();
        entries.forEach((id, result) -> {
            JsonObject json = new JsonObject();
            json.addProperty("name", result.name());
            result.pos().ifPresent(pos -> {
                json.addProperty("dimension", pos.dimension().identifier().toString());
                json.addProperty("x", pos.pos().getX());
                json.addProperty("y", pos.pos().getY());
                json.addProperty("z", pos.pos().getZ());
            });
            root.add(id, json);
        });
        try {
            // A failed write is only logged, and the in-memory results stay as they are.
            Files.createDirectories(target.getParent());
            Files.writeString(target, root.toString());
        } catch (IOException e) {
            Constants.LOGGER.warn("Could not save locate results to {}", target, e);
        }
    }
}
