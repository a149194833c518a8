package dev.pellatec.embersquesting.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import dev.pellatec.embersquesting.progress.QuestState;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.reward.Reward;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.server.IntegratedServer;

import org.jetbrains.annotations.Nullable;

/**
 * The quests the player pinned to the HUD tracker, in pin order, kept per world under
 * {@code config/embersquesting/pins/<world>.json}. With the tracker's auto options, a quest
 * that gets under way pins itself and a finished one drops off.
 */
public final class ClientPins {
    @Nullable
    private static String world;
    private static final Set<String> pins = new LinkedHashSet<>();
    /** Each quest's state when the client's quests last changed, to see what just started or finished. */
    private static final Map<String, QuestState> last = new HashMap<>();


    private ClientPins() {
    }

    public static void add(String questId) {
        load();
        if (pins.add(questId)) save();
    }

    public static boolean contains(String questId) {
        load();
        return pins.contains(questId);
    }

    public static void toggle(String questId) {
        load();
        if (!pins.remove(questId)) pins.add(questId);
        save();
    }

    /** The pinned quest ids, oldest pin first. */
    public static List<String> pinned() {
        load();
        return List.copyOf(pins);
    }

    /** A pin can always be taken off; a quest can be pinned while it is open and not yet done with. */
    public static boolean pinnable(Quest quest, @Nullable QuestState state, boolean pinned) {
        return pinned || state != null && state != QuestState.LOCKED && !finished(quest, state);
    }

    /** Nothing is left to do for the player: the quest is claimed, or complete with no reward to claim by hand. */
    public static boolean finished(Quest quest, @Nullable QuestState state) {
        return state == QuestState.CLAIMED || state == QuestState.COMPLETED
                && quest.rewards().stream().noneMatch(reward -> reward.auto() == Reward.Auto.MANUAL);
    }

    /** The current world's name for files: the singleplayer world's or the server's address, made file-safe. */
    public static String worldKey() {
        Minecraft minecraft = Minecraft.getInstance();
        IntegratedServer local = minecraft.getSingleplayerServer();
        ServerData remote = minecraft.getCurrentServer();
        String key = local != null ? "local_" + local.getWorldData().getLevelName()
                : remote != null ? "server_" + remote.ip : "none";
        return key.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
    }

    /** Pins quests that got under way and unpins finished ones, as the tracker settings ask; the client calls it on every change. */
    public static void changed() {
        ClientSettings.Tracker tracker = ClientSettings.get().tracker();
        Map<String, QuestState> now = new HashMap<>();
        boolean dirty = false;
        load();
        for (Quest quest : ClientQuests.book().quests().values()) {
            QuestState state = ClientQuests.state(quest.id());
            now.put(quest.id(), state);
            QuestState before = last.get(quest.id());
            if (before == null || before == state) continue;
            if (tracker.autoPin() && state == QuestState.IN_PROGRESS) dirty |= pins.add(quest.id());
            if (tracker.autoUnpin() && finished(quest, state)) dirty |= pins.remove(quest.id());
        }
        last.clear();
        last.putAll(now);
        if (dirty) save();
    }

    /** Reads the current world's pins when the world changed. */
    private static void load() {
        String key = worldKey();
        if (key.equals(world)) return;
        world = key;
        pins.clear();
        last.clear();
        ClientSettings.read(file(key)).filter(JsonElement::isJsonArray)
                .ifPresent(json -> json.getAsJsonArray().forEach(id -> pins.add(id.getAsString())));
    }

    private static void save() {
        if (world == null) return;
        JsonArray json = new JsonArray();
        new ArrayList<>(pins).forEach(json::add);
        ClientSettings.write(file(world), json);
    }

    private static Path file(String world) {
        return ClientSettings.config().resolve("pins").resolve(world + ".json");
    }
}
