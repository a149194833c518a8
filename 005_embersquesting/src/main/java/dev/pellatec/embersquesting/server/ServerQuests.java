package dev.pellatec.embersquesting.server;

import com.google.common.hash.Hashing;

import dev.pellatec.embersquesting.Constants;
import dev.pellatec.embersquesting.data.QuestLoader;
import dev.pellatec.embersquesting.data.QuestValidator;
import dev.pellatec.embersquesting.edit.Editors;
import dev.pellatec.embersquesting.edit.Templates;
import dev.pellatec.embersquesting.net.S2CProgressPayload;
import dev.pellatec.embersquesting.net.S2CQuestBookPayload;
import dev.pellatec.embersquesting.platform.NetworkHelper;
import dev.pellatec.embersquesting.platform.PlatformHelper;
import dev.pellatec.embersquesting.progress.OwnerProgress;
import dev.pellatec.embersquesting.progress.ProgressLookup;
import dev.pellatec.embersquesting.progress.ProgressStore;
import dev.pellatec.embersquesting.progress.Progression;
import dev.pellatec.embersquesting.progress.QuestProgress;
import dev.pellatec.embersquesting.progress.QuestState;
import dev.pellatec.embersquesting.progress.ReloadRules;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;
import dev.pellatec.embersquesting.quest.Visibility;
import dev.pellatec.embersquesting.reward.RewardTable;
import dev.pellatec.embersquesting.reward.TableReward;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.permissions.Permissions;

import org.jetbrains.annotations.Nullable;

/**
 * The loaded quest book plus the per-player view management. Every quest carries its own
 * visibility, its reveal rule decides when it starts to appear, and each player gets a
 * book whose shape matches their progress.
 */
public final class ServerQuests {

    /**
     * Replaced as a whole by load and check, never edited in place. It is QuestBook.EMPTY until
     * the first load and again after clear.
     */
    private static QuestBook book = QuestBook.EMPTY;
    /**
     * Labels from the last load, handed to QuestLoader.relabel so world problems carry the same
     * labels as load problems.
     */
    private static Map<String, String> labels = Map.of();

    /**
     * What each player was last shown, so a change in their view can be noticed and resynced.
     */
    private static final Map<UUID, Shape> lastVisible = new HashMap<>();
    /** When the book last loaded, in milliseconds since the epoch. */
    private static long reloaded;

    /**
     * What a player is shown: the quests kept, the quests withheld entirely, the quests sent
     * in redacted form, and the quests kept but stripped of their text.
     *
     * @param withheld  Quest ids removed from the book.
     * @param redacted  Quest ids sent in their redacted form.
     * @param muted     Quest ids whose place stays but whose text is withheld.
     */
    private record Shape(Set<String> quests, Set<String> withheld, Set<String> redacted, Set<String> muted) {

        /**
         * Sorts every quest by its reveal rule, its visibility and the given progress.
         */
        static Shape of(QuestBook book, ProgressLookup lookup) {
            // A quest may land in both muted and redacted. In that case mask sends the redacted
            // form.
            var withheld = new HashSet<String>();
            var redacted = new HashSet<String>();
            var muted = new HashSet<String>();
            for (var quest : book.quests().values()) {
                var progress = lookup.forQuest(quest).get(quest.id());
                // A quest still waiting on its reveal rule is withheld outright and skips the
                // visibility checks below.
                if (ServerQuests.waiting(quest, progress)) {
                    withheld.add(quest.id());
                    continue;
                }
                if (quest.reveal().hideText() && !done(progress)) {
                    // Its place stays; its text is withheld until it is done.
                    muted.add(quest.id());
                }
                // A hidden quest waits for its unlock; a redacted one shows its place all along.
                if (quest.visibility() != Visibility.FULL
                        && Progression.state(book, lookup, quest, null) == QuestState.LOCKED) {
                    // Hidden and locked goes to withheld, so it is also dropped from quests below.
                    // Redacted and locked stays in the book.
                    var pile = quest.visibility() == Visibility.HIDDEN ? withheld : redacted;
                    pile.add(quest.id());
                }
            }
            // Copied so that removing withheld ids leaves the book's own key set untouched.
            var quests = new HashSet<>(book.quests().keySet());
            quests.removeAll(withheld);
            // resyncIfChanged compares these sets, so only a change in which quest falls where
            // triggers a resend.
            return new Shape(quests, withheld, redacted, muted);
        }

        /** The editor's shape: everything present, nothing withheld. */
        static Shape full(QuestBook book) {
            return new Shape(book.quests().keySet(), Set.of(), Set.of(), Set.of());
        }
    }

    private ServerQuests() {}

    public static QuestBook book() {
        return book;
    }

    /**
     * Loads the book, checks it against this world and returns it.
     */
    public static QuestBook reload(MinecraftServer server, ResourceManager resources) {
        // Stamped before loading, so it marks when the reload began.
        reloaded = System.currentTimeMillis();
        // load already syncs every player, before check below adds the world problems to the book.
        load(server, resources);
        check(server);
        return book;
    }

    /** When the book last loaded. */
    static long reloaded() {
        return reloaded;
    }

    /**
     * Checks the loaded book against what exists in this world, keeping the structural
     * problems from the load.
     */
    public static void check(MinecraftServer server) {
        // Starts from the book's current problems, so the structural ones from load are kept
        // beside the world ones.
        var problems = new ArrayList<>(book.problems());
        problems.addAll(QuestLoader.relabel(QuestValidator.world(book, server.registryAccess(),
                        server.getAdvancements().getAllAdvancements().stream()
                                .map(AdvancementHolder::id)
                                .collect(Collectors.toSet()),
                        reloadable(server, Registries.LOOT_TABLE),
                        reloadable(server, Registries.PREDICATE),
                        server.levelKeys().stream()
                                .map(ResourceKey::identifier)
                                .collect(Collectors.toSet()),
                        server.getRecipeManager().getRecipes().stream()
                                .map(recipe -> recipe.id().identifier())
                                .collect(Collectors.toSet()),
                        PlatformHelper.getInstance().isModLoaded("kubejs")),
                labels));
        book = new QuestBook(book.chapters(), book.quests(), book.aliases(),
                List.copyOf(problems), book.books(), book.tables());
        problems.forEach(problem -> Constants.LOGGER.warn("Quest problem: {}", problem));
        Constants.LOGGER.info("Loaded {} quests in {} chapters, {} problems",
                book.quests().size(), book.chapters().size(), book.problems().size());
    }

    private static Set<Identifier> reloadable(MinecraftServer server,
                                              ResourceKey<? extends Registry<?>> registry) {
        // Throws if the server has no such reloadable registry.
        return server.reloadableRegistries().lookup().lookupOrThrow(registry)
                .listElementIds().map(ResourceKey::identifier).collect(Collectors.toSet());
    }

    /** Tells a gamemaster that the loaded book has problems, with a link to validate it. */
    public static void warn(ServerPlayer player) {
        // Only players with gamemaster permission are told, and only when there is at least one
        // problem.
        if (!book.problems().isEmpty() && player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)) {
            var hint = Component.translatable("embersquesting.command.reload.hint")
                    .withStyle(style -> style
                            .withColor(ChatFormatting.YELLOW)
                            .withUnderlined(true)
                            .withClickEvent(new ClickEvent.RunCommand("/eq validate")));
            player.sendSystemMessage(Component.translatable(
                    "embersquesting.problems.notice", book.problems().size(), hint));
        }
    }

    /** The reply a reload or a validation gives, with the problems link beside the count. */
    public static Component summary(QuestBook book) {
        if (book.problems().isEmpty()) {
            return Component.translatable("embersquesting.command.reload", book.quests().size());
        }
        var hint = Component.translatable("embersquesting.command.reload.hint")
                .withStyle(style -> style
                        .withUnderlined(true)
                        .withClickEvent(new ClickEvent.RunCommand("/eq validate")));
        return Component.translatable("embersquesting.command.reload.problems",
                book.quests().size(), book.problems().size(), hint);
    }

    public static void load(MinecraftServer server, ResourceManager resources) {
        var configured = PlatformHelper.getInstance().getConfigDir();
        var loaded = QuestLoader.loadLabeled(configured, resources);
        book = loaded.book();
        labels = loaded.labels();
        var store = ProgressStore.get(server);
        // Runs against the newly loaded book before any player is synced, so the first sync
        // already reflects the adjusted progress.
        ReloadRules.apply(store, book);
        store.drainDirty();
        // Templates load before sendTemplates, so editors receive the new set.
        Templates.load(configured);
        sendTemplates(server);
        syncAll(server);
    }

    public static void sendTemplates(MinecraftServer server) {
        var payload = Templates.payload();
        for (var player : server.getPlayerList().getPlayers()) {
            // Only editors receive templates.
            if (Editors.isEditor(player)) {
                NetworkHelper.getInstance().sendToPlayer(player, payload);
            }
        }
    }

    public static void syncAll(MinecraftServer server) {
        for (var player : server.getPlayerList().getPlayers()) {
            sync(player);
        }
    }

    /**
     * The book as this player may see it: hidden quests removed, and redacted or muted
     * quests reduced. Editors always receive the full book.
     */
    public static QuestBook visibleBook(ServerPlayer player) {
        if (Editors.isEditor(player)) {
            return book;
        }
        return visibleBook(book, Owners.lookup(ProgressStore.get(player.level().getServer()), player));
    }

    /**
     * Convenience overload for callers that already have an {@link OwnerProgress} in hand.
     */
    public static QuestBook visibleBook(QuestBook book, OwnerProgress progress) {
        return visibleBook(book, ProgressLookup.of(progress));
    }

    /** Masks the book to the view the lookup gives. */
    public static QuestBook visibleBook(QuestBook book, ProgressLookup lookup) {
        return mask(book, Shape.of(book, lookup));
    }

    /** Which quests this book shows to this view. */
    static Set<String> shown(QuestBook book, ProgressLookup lookup) {
        return Shape.of(book, lookup).quests();
    }

    private static QuestBook mask(QuestBook book, Shape shape) {
        var withheld = shape.withheld();
        var redacted = shape.redacted();
        var muted = shape.muted();
        // Rewrites dependency references. Aliases that point at redacted quests are not sent, so
        // references to those quests must use the canonical id to still match.
        UnaryOperator<String> mask = ref -> {
            // A reference that names no quest in the book passes through unchanged.
            var id = book.canonical(ref);
            if (id == null) {
                return ref;
            }
            // The token is the first 8 hex digits of the SHA-1 of the canonical id. Every edge
            // into the same withheld quest gets the same token on every sync.
            if (withheld.contains(id)) {
                // A stable anonymous id, so the edge stays without naming the quest.
                return "hidden/" + Hashing.sha1()
                        .hashString(id, StandardCharsets.UTF_8)
                        .toString().substring(0, 8);
            }
            // An edge into a redacted quest resolves to its canonical id.
            return redacted.contains(id) ? id : ref;
        };

        // Insertion order follows the book's own quest order.
        var quests = new LinkedHashMap<String, Quest>();
        for (var quest : book.quests().values()) {
            if (withheld.contains(quest.id())) {
                continue;
            }
            // Redacted or muted quests are sent in their reduced form.
            var shown = redacted.contains(quest.id())
                    ? quest.redacted()
                    : muted.contains(quest.id())
                    ? quest.withoutText()
                    : quest;
            // Dependencies come from the unmasked quest and are rewritten by the mask operator
            // above.
            quests.put(quest.id(), shown.withDeps(quest.deps().map(mask)));
        }

        // Aliases only for kept quests, and none that would name a redacted one.
        var aliases = new LinkedHashMap<String, String>();
        book.aliases().forEach((alias, target) -> {
            if (quests.containsKey(target) && !redacted.contains(target)) {
                aliases.put(alias, target);
            }
        });

        // Only the tables a kept quest draws from are sent.
        var tables = new LinkedHashMap<String, RewardTable>();
        // Walks the quests as sent, so the rewards checked are those of the reduced forms. A table
        // id not in the book is skipped, and a table used twice is sent once.
        for (var quest : quests.values()) {
            for (var reward : quest.rewards()) {
                if (reward.base() instanceof TableReward table
                        && book.tables().get(table.table()) instanceof RewardTable found) {
                    tables.put(found.id(), found);
                }
            }
        }
        // Chapters, books and the problem list go to every player unchanged.
        return new QuestBook(book.chapters(), quests, aliases, book.problems(), book.books(), tables);
    }

    /**
     * Whether a quest is still withheld: it asks for so many finished tasks before it may
     * be seen, and the player has not finished that many yet.
     */
    static boolean waiting(Quest quest, @Nullable QuestProgress progress) {
        // Zero or below means no reveal rule. A quest already done is never withheld.
        var needed = quest.reveal().untilTasks();
        if (needed <= 0 || done(progress)) {
            return false;
        }
        var finished = 0;
        // Bounded by both lengths, so progress saved for a different task count neither overruns
        // nor counts missing tasks. Null progress counts zero finished. Example: untilTasks 2 with
        // progress [5, 0, 3] against targets [5, 4, 3] finishes two tasks, so the quest shows.
        for (var i = 0; progress != null && i < Math.min(progress.tasks.length, quest.tasks().size()); i++) {
            if (progress.tasks[i] >= quest.tasks().get(i).target()) {
                finished++;
            }
        }
        return finished < needed;
    }

    /** Whether the player has finished this quest, now or in an earlier completion. */
    private static boolean done(@Nullable QuestProgress progress) {
        // A past completion counts even when completed is cleared, so a repeated quest stays
        // revealed.
        return progress != null && (progress.completed || progress.completions > 0);
    }

    private static Shape shape(ServerPlayer player, ProgressLookup lookup) {
        return Editors.isEditor(player) ? Shape.full(book) : Shape.of(book, lookup);
    }

    /** Sends the book masked to this player's view, then their progress. */
    public static void sync(ServerPlayer player) {
        var network = NetworkHelper.getInstance();
        var lookup = Owners.lookup(ProgressStore.get(player.level().getServer()), player);
        var shape = shape(player, lookup);
        // Recorded before sending, so resyncIfChanged compares against this shape.
        lastVisible.put(player.getUUID(), shape);

        // An editor is sent the whole book.
        var shown = Editors.isEditor(player) ? book : mask(book, shape);
        network.sendToPlayer(player, new S2CQuestBookPayload(shown));

        var entries = new ArrayList<S2CProgressPayload.Entry>();
        // Progress goes only for quests in the sent book, so progress on withheld quests never
        // reaches the client. Each entry is a copy.
        for (var quest : shown.quests().values()) {
            var progress = lookup.forQuest(quest).get(quest.id());
            if (progress != null) {
                entries.add(new S2CProgressPayload.Entry(quest.id(), progress.copy()));
            }
        }
        var stages = Set.copyOf(lookup.stages());
        Stages.synced(player, stages);
        network.sendToPlayer(player, new S2CProgressPayload(true, entries, stages));
        EmergencyItems.sync(player);
    }

    /** Re-syncs if the visible shape changed since the last send to this player. */
    public static void resyncIfChanged(ServerPlayer player) {
        var lookup = Owners.lookup(ProgressStore.get(player.level().getServer()), player);
        // With no record yet for this player, the comparison fails and a full sync follows.
        if (!shape(player, lookup).equals(lastVisible.get(player.getUUID()))) {
            sync(player);
        }
    }

    /** The quests the player was last shown. */
    static Set<String> shown(ServerPlayer player) {
        var shape = lastVisible.get(player.getUUID());
        // Empty until the player's first sync.
        return shape == null ? Set.of() : shape.quests();
    }

    public static void forget(UUID player) {
        // Drops every per-player record kept for this UUID across the server classes.
        lastVisible.remove(player);
        Stages.forget(player);
        Editors.forget(player);
        ClickActionRunner.forget(player);
        Locator.forget(player);
        EmergencyItems.forget(player);
        QuestWatch.stop(player);
    }

    public static void clear() {
        QuestWatch.stop();
        book = QuestBook.EMPTY;
        labels = Map.of();
        // With the records gone, the next resyncIfChanged for any player sends a full sync.
        lastVisible.clear();
        Editors.clear();
        Locator.clear();
    }
}
