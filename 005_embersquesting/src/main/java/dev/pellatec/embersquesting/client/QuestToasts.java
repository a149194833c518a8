package dev.pellatec.embersquesting.client;

import dev.pellatec.embersquesting.client.ui.Description;
import dev.pellatec.embersquesting.client.ui.QuestNode;
import dev.pellatec.embersquesting.client.ui.Toasts;
import dev.pellatec.embersquesting.progress.QuestState;
import dev.pellatec.embersquesting.quest.Notify;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/**
 * What the player hears and is shown: the click of the quest screens, and a toast (when each
 * quest's {@code notify} asks for one) when one of their quests unlocks, completes or fails.
 * The first book of a world sets the baseline, so joining announces nothing.
 */
public final class QuestToasts {
    /** Each quest's state when the client's quests last changed; empty until a book arrived. */
    private static final Map<String, QuestState> last = new HashMap<>();
    private static QuestBook seenBook = QuestBook.EMPTY;


    private QuestToasts() {
    }

    /** The click of a pressed control. */
    public static void click() {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
    }

    /** Announces the quests whose state changed since the last change; the client calls it on every change. */
    public static void changed() {
        QuestBook book = ClientQuests.book();
        boolean baseline = seenBook == QuestBook.EMPTY || book == QuestBook.EMPTY;
        seenBook = book;
        Map<String, QuestState> now = new HashMap<>();
        for (Quest quest : book.quests().values()) {
            QuestState state = ClientQuests.state(quest.id());
            now.put(quest.id(), state);
            QuestState before = last.get(quest.id());
            if (baseline || before == null || before == state) continue;
            if (before == QuestState.LOCKED && (state == QuestState.AVAILABLE || state == QuestState.IN_PROGRESS)) {
                tell(quest, quest.notices().unlock(), "embersquesting.toast.unlocked");
            } else if ((state == QuestState.COMPLETED || state == QuestState.CLAIMED)
                    && (before == QuestState.AVAILABLE || before == QuestState.IN_PROGRESS)) {
                tell(quest, quest.notices().complete(), "embersquesting.toast.completed");
            } else if (state == QuestState.FAILED && before != QuestState.FAILED) {
                tell(quest, quest.notices().fail(), "embersquesting.toast.failed");
            }
        }
        last.clear();
        last.putAll(now);
    }

    private static void tell(Quest quest, Notify.Mode mode, String key) {
        Component title = Component.translatable(key);
        Component name = Description.legacy(quest.title());
        switch (mode) {
            case TOAST -> Toasts.push(title, name, QuestNode.icon(quest));
            // The chat line comes from the server (QuestEvents), which names the paid rewards and tells the sharers.
            case CHAT, NONE -> {
            }
        }
    }
}
