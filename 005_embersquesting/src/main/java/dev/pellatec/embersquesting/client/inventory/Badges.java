package dev.pellatec.embersquesting.client.inventory;

import dev.pellatec.embersquesting.progress.QuestState;

/** When a quest counts as news for the unread markers. */
public final class Badges {
    private Badges() {
    }

    /**
     * A quest is unread when the player has not opened it since it became something to act on:
     * available, underway or waiting to be claimed. Locked, failed and claimed quests never are.
     */
    public static boolean unread(QuestState state, boolean seen) {
        return !seen && (state == QuestState.AVAILABLE || state == QuestState.IN_PROGRESS
                || state == QuestState.COMPLETED);
    }
}
