package dev.pellatec.embersquesting.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.Constants;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;

import org.jetbrains.annotations.Nullable;

/**
 * The player's own settings of the quest screens, kept in {@code config/embersquesting/client.json},
 * and what the player has done in the current world's book: the quests opened, the collapsed
 * chapter groups and the one-time links used, kept per world under
 * {@code config/embersquesting/seen/<world>.json}.
 *
 * @param tracker the HUD's list of pinned quests
 * @param debug   the screen inspector
 * @param theme   the quest theme in use
 * @param sidebar the sidebar style picked, or empty for the theme's own
 * @param alerts  the toasts
 * @param map     how the quest map draws
 * @param ids     whether quest ids are shown
 */
public record ClientSettings(Tracker tracker, Debug debug, String theme, String sidebar, Alerts alerts,
                             MapView map, boolean ids) {

    /**
     * The HUD tracker: where it sits ({@code corner} of the screen, offset by {@code x} and
     * {@code y}), its size and backing, how many quests it lists and whether with progress bars;
     * with {@code autoPin} accepting or starting a quest pins it, with {@code autoUnpin} a
     * finished quest drops off.
     */
    public record Tracker(boolean enabled, String corner, int x, int y, float scale, boolean background, int max,
                          boolean bars, boolean autoPin, boolean autoUnpin) {
        public static final Tracker DEFAULT = new Tracker(true, "top_right", 4, 4, 1f, true, 5, true, true, true);
        public static final Codec<Tracker> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.BOOL.optionalFieldOf("enabled", DEFAULT.enabled).forGetter(Tracker::enabled),
                Codec.STRING.optionalFieldOf("corner", DEFAULT.corner).forGetter(Tracker::corner),
                Codec.INT.optionalFieldOf("x", DEFAULT.x).forGetter(Tracker::x),
                Codec.INT.optionalFieldOf("y", DEFAULT.y).forGetter(Tracker::y),
                Codec.FLOAT.optionalFieldOf("scale", DEFAULT.scale).forGetter(Tracker::scale),
                Codec.BOOL.optionalFieldOf("background", DEFAULT.background).forGetter(Tracker::background),
                Codec.INT.optionalFieldOf("max", DEFAULT.max).forGetter(Tracker::max),
                Codec.BOOL.optionalFieldOf("bars", DEFAULT.bars).forGetter(Tracker::bars),
                Codec.BOOL.optionalFieldOf("auto_pin", DEFAULT.autoPin).forGetter(Tracker::autoPin),
                Codec.BOOL.optionalFieldOf("auto_unpin", DEFAULT.autoUnpin).forGetter(Tracker::autoUnpin)
        ).apply(i, Tracker::new));
    }

    /** The screen inspector: outlines and names the element under the mouse. */
    public record Debug(boolean enabled) {
        public static final Codec<Debug> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.BOOL.optionalFieldOf("enabled", false).forGetter(Debug::enabled)
        ).apply(i, Debug::new));

        public Debug withEnabled(boolean on) {
            return new Debug(on);
        }
    }

    /** Toasts: how many ticks each stays. */
    public record Alerts(int ticks) {
        public static final Alerts DEFAULT = new Alerts(100);
        public static final Codec<Alerts> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.intRange(1, 72000).optionalFieldOf("ticks", DEFAULT.ticks).forGetter(Alerts::ticks)
        ).apply(i, Alerts::new));
    }

    /**
     * The quest map: which dependency lines show ({@code all}, {@code focus} for those of the
     * hovered or selected quest only, {@code none}), whether claimed quests are dimmed, and
     * whether lines get soft edges.
     */
    public record MapView(String lines, boolean dimClaimed, boolean smooth) {
        public static final MapView DEFAULT = new MapView("all", true, true);
        public static final Codec<MapView> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.validate(lines -> List.of("all", "focus", "none").contains(lines)
                        ? DataResult.success(lines)
                        : DataResult.error(() -> "lines must be all, focus or none"))
                        .optionalFieldOf("lines", DEFAULT.lines).forGetter(MapView::lines),
                Codec.BOOL.optionalFieldOf("dim_claimed", DEFAULT.dimClaimed).forGetter(MapView::dimClaimed),
                Codec.BOOL.optionalFieldOf("smooth", DEFAULT.smooth).forGetter(MapView::smooth)
        ).apply(i, MapView::new));
    }

    public static final ClientSettings DEFAULT = new ClientSettings(Tracker.DEFAULT, new Debug(false), "modern", "",
            Alerts.DEFAULT, MapView.DEFAULT, false);

    public static final Codec<ClientSettings> CODEC = RecordCodecBuilder.create(i -> i.group(
            Tracker.CODEC.optionalFieldOf("tracker", Tracker.DEFAULT).forGetter(ClientSettings::tracker),
            Debug.CODEC.optionalFieldOf("debug", DEFAULT.debug).forGetter(ClientSettings::debug),
            Codec.STRING.optionalFieldOf("theme", DEFAULT.theme).forGetter(ClientSettings::theme),
            Codec.STRING.optionalFieldOf("sidebar", DEFAULT.sidebar).forGetter(ClientSettings::sidebar),
            Alerts.CODEC.optionalFieldOf("alerts", Alerts.DEFAULT).forGetter(ClientSettings::alerts),
            MapView.CODEC.optionalFieldOf("map", MapView.DEFAULT).forGetter(ClientSettings::map),
            Codec.BOOL.optionalFieldOf("ids", DEFAULT.ids).forGetter(ClientSettings::ids)
    ).apply(i, ClientSettings::new));

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    @Nullable
    private static ClientSettings current;
    @Nullable
    private static Memory memory;

    public ClientSettings withTracker(Tracker value) {
        return new ClientSettings(value, debug, theme, sidebar, alerts, map, ids);
    }

    public ClientSettings withDebug(Debug value) {
        return new ClientSettings(tracker, value, theme, sidebar, alerts, map, ids);
    }

    public ClientSettings withTheme(String value) {
        return new ClientSettings(tracker, debug, value, sidebar, alerts, map, ids);
    }

    /** The settings, read from the file on first use; a missing or broken file gives the defaults. */
    public static ClientSettings get() {
        if (current == null) {
            current = read(file()).flatMap(json -> CODEC.parse(JsonOps.INSTANCE, json)
                    .ifError(error -> Constants.LOGGER.warn("Quest client settings {}: {}", file(), error.message()))
                    .result()).orElse(DEFAULT);
        }
        return current;
    }

    /** Replaces the settings and writes them out. */
    public static void set(ClientSettings settings) {
        current = settings;
        CODEC.encodeStart(JsonOps.INSTANCE, settings).result().ifPresent(json -> write(file(), json));
    }

    /** Which quests the player has opened in this world. */
    public static Predicate<String> seen() {
        Set<String> seen = memory().seen;
        return seen::contains;
    }

    /** Marks a quest opened. */
    public static void markSeen(String questId) {
        Memory m = memory();
        if (m.seen.add(questId)) m.save();
    }

    /** Whether a chapter group of a book is folded up in the sidebar. */
    public static boolean collapsed(String book, String group) {
        return memory().collapsed.contains(book + "/" + group);
    }

    /** Folds a group that is {@code open}, unfolds one that is not. */
    public static void collapse(String book, String group, boolean open) {
        Memory m = memory();
        boolean changed = open ? m.collapsed.add(book + "/" + group) : m.collapsed.remove(book + "/" + group);
        if (changed) m.save();
    }

    /** Uses up a one-time link: true the first time for this world, false ever after. */
    public static boolean use(String onceKey) {
        Memory m = memory();
        if (!m.used.add(onceKey)) return false;
        m.save();
        return true;
    }

    /** Drops the world's record, as on leaving it; the next world reads its own. */
    public static void forgetWorld() {
        memory = null;
    }

    private static Memory memory() {
        String world = ClientPins.worldKey();
        if (memory == null || !memory.world.equals(world)) memory = Memory.load(world);
        return memory;
    }

    private static Path file() {
        return config().resolve("client.json");
    }

    static Path config() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("config/embersquesting");
    }

    static Optional<JsonElement> read(Path file) {
        if (!Files.exists(file)) return Optional.empty();
        try {
            return Optional.of(JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)));
        } catch (IOException | RuntimeException e) {
            Constants.LOGGER.warn("Could not read {}: {}", file, e.getMessage());
            return Optional.empty();
        }
    }

    static void write(Path file, JsonElement json) {
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(json), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Constants.LOGGER.warn("Could not write {}: {}", file, e.getMessage());
        }
    }

    /** One world's record of quests opened, groups folded and one-time links used. */
    private record Memory(String world, Set<String> seen, Set<String> collapsed, Set<String> used) {
        private static final Codec<Set<String>> SET = Codec.STRING.listOf().xmap(LinkedHashSet::new, List::copyOf);
        private static final Codec<Memory> CODEC = RecordCodecBuilder.create(i -> i.group(
                SET.optionalFieldOf("seen", Set.of()).forGetter(Memory::seen),
                SET.optionalFieldOf("collapsed", Set.of()).forGetter(Memory::collapsed),
                SET.optionalFieldOf("used", Set.of()).forGetter(Memory::used)
        ).apply(i, (seen, collapsed, used) -> new Memory("", seen, collapsed, used)));

        static Memory load(String world) {
            Memory read = ClientSettings.read(path(world)).flatMap(json -> CODEC.parse(JsonOps.INSTANCE, json).result())
                    .orElse(null);
            return new Memory(world, new LinkedHashSet<>(read == null ? Set.of() : read.seen),
                    new LinkedHashSet<>(read == null ? Set.of() : read.collapsed),
                    new LinkedHashSet<>(read == null ? Set.of() : read.used));
        }

        void save() {
            CODEC.encodeStart(JsonOps.INSTANCE, this).result().ifPresent(json -> ClientSettings.write(path(world), json));
        }

        private static Path path(String world) {
            return config().resolve("seen").resolve(world + ".json");
        }
    }
}
