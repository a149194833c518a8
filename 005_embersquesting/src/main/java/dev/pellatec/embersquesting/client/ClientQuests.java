package dev.pellatec.embersquesting.client;

import dev.pellatec.embersquesting.net.C2SAbandonPayload;
import dev.pellatec.embersquesting.net.C2SAcceptPayload;
import dev.pellatec.embersquesting.net.C2SClaimAllPayload;
import dev.pellatec.embersquesting.net.C2SClaimPayload;
import dev.pellatec.embersquesting.net.C2SEmergencyPayload;
import dev.pellatec.embersquesting.net.C2SSubmitTaskPayload;
import dev.pellatec.embersquesting.net.S2CEditResultPayload;
import dev.pellatec.embersquesting.net.S2CProgressPayload;
import dev.pellatec.embersquesting.net.S2CQuestBookPayload;
import dev.pellatec.embersquesting.net.S2CRefusalPayload;
import dev.pellatec.embersquesting.net.S2CStagesPayload;
import dev.pellatec.embersquesting.platform.NetworkHelper;
import dev.pellatec.embersquesting.progress.OwnerProgress;
import dev.pellatec.embersquesting.progress.ProgressLookup;
import dev.pellatec.embersquesting.progress.Progression;
import dev.pellatec.embersquesting.progress.QuestState;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The client's copy of what the server sent: the book as this player may see it, their
 * progress on each quest shown (from whichever owner holds it), and their stages. The quest
 * actions go to the server from here; listeners hear of every change.
 */
public final class ClientQuests {
    private static QuestBook book = QuestBook.EMPTY;
    private static OwnerProgress progress = new OwnerProgress();
    private static Set<String> stages = Set.of();
    @Nullable
    private static S2CEditResultPayload lastEdit;
    private static final List<Runnable> listeners = new ArrayList<>();

    private ClientQuests() {
    }

    public static void accept(S2CQuestBookPayload payload) {
        book = payload.book();
        changed();
    }

    /** A full payload replaces every record; a delta replaces those it carries. */
    public static void accept(S2CProgressPayload payload) {
        if (payload.full()) {
            progress = new OwnerProgress();
        }
        payload.entries().forEach(entry -> progress.put(entry.questId(), entry.progress()));
        stages = Set.copyOf(payload.stages());
        changed();
    }

    public static void accept(S2CStagesPayload payload) {
        stages = Set.copyOf(payload.stages());
        changed();
    }

    /** The outcome of this client's last edit batch; a failure is shown to the player. */
    public static void accept(S2CEditResultPayload payload) {
        lastEdit = payload;
        if (!payload.ok()) {
            message(Component.translatable("embersquesting.editor.failed", payload.message()).withStyle(ChatFormatting.RED));
        } else if (!payload.message().isEmpty()) {
            message(Component.literal(payload.message()).withStyle(ChatFormatting.GOLD));
        }
        changed();
    }

    /** Shows why the server refused an action, above the hotbar. */
    public static void accept(S2CRefusalPayload payload) {
        message(Component.translatable("embersquesting.refusal." + payload.key(), payload.args().toArray())
                .withStyle(ChatFormatting.RED));
    }

    public static void accept(String questId) {
        NetworkHelper.getInstance().sendToServer(new C2SAcceptPayload(questId));
    }

    public static void abandon(String questId) {
        NetworkHelper.getInstance().sendToServer(new C2SAbandonPayload(questId));
    }

    public static void submit(String questId, int taskIndex) {
        NetworkHelper.getInstance().sendToServer(new C2SSubmitTaskPayload(questId, taskIndex));
    }

    /** {@code choice} is the picked option of a choice reward, -1 for none. */
    public static void claim(String questId, int choice) {
        NetworkHelper.getInstance().sendToServer(new C2SClaimPayload(questId, choice));
    }

    public static void claimAll() {
        NetworkHelper.getInstance().sendToServer(new C2SClaimAllPayload());
    }

    /** Asks for a book's emergency items. */
    public static void emergency(String book) {
        NetworkHelper.getInstance().sendToServer(new C2SEmergencyPayload(book));
    }

    public static QuestBook book() {
        return book;
    }

    public static OwnerProgress progress() {
        return progress;
    }

    /** The last edit batch's outcome, null before the first. */
    @Nullable
    public static S2CEditResultPayload lastEdit() {
        return lastEdit;
    }

    /** The player's state for a quest; a quest the client does not have reads as locked. */
    public static QuestState state(String id) {
        Quest quest = book.quest(id);
        if (quest == null) {
            return QuestState.LOCKED;
        }
        return Progression.state(book, lookup(), quest, player());
    }

    public static void addListener(Runnable listener) {
        listeners.add(listener);
    }

    /** Forgets everything, as on leaving the world. */
    public static void clear() {
        book = QuestBook.EMPTY;
        progress = new OwnerProgress();
        stages = Set.of();
        lastEdit = null;
        changed();
    }

    private static ProgressLookup lookup() {
        OwnerProgress current = progress;
        Set<String> held = stages;
        return new ProgressLookup() {
            @Override
            public OwnerProgress forQuest(Quest quest) {
                return current;
            }

            @Override
            public Set<String> stages() {
                return held;
            }
        };
    }

    @Nullable
    private static UUID player() {
        var player = Minecraft.getInstance().player;
        return player == null ? null : player.getUUID();
    }

    private static void message(Component text) {
        var player = Minecraft.getInstance().player;
        if (player != null) {
            player.displayClientMessage(text, true);
        }
    }

    static void changed() {
        List.copyOf(listeners).forEach(Runnable::run);
    }
}
