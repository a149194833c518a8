package dev.pellatec.embersquesting.client.ui;

import dev.pellatec.embersquesting.progress.QuestState;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * The quest log's filter over the compact list: the status chips that are on and the searched
 * text. The log holds the quests a player can act on or has acted on; locked and unknown quests
 * have no log status and never show while a filter is active.
 */
public final class LogFilter {
    /** The log statuses in chip order; each has the class {@code eq_log_status_<status>}. */
    public static final List<String> STATUSES = List.of("available", "active", "claimable", "done", "failed");

    private final Set<String> statuses;
    private final String text;

    /** {@code statuses} are the chips that are on (none on keeps every status); {@code text} is searched for in titles. */
    public LogFilter(Set<String> statuses, String text) {
        this.statuses = Set.copyOf(statuses);
        this.text = text.strip().toLowerCase(Locale.ROOT);
    }

    /** The log status of a quest in {@code state}, or null for quests the log does not hold. */
    @Nullable
    public static String status(QuestState state, boolean unknown) {
        if (unknown) return null;
        return switch (state) {
            case LOCKED -> null;
            case AVAILABLE -> "available";
            case IN_PROGRESS -> "active";
            case COMPLETED -> "claimable";
            case CLAIMED -> "done";
            case FAILED -> "failed";
        };
    }

    /** Whether the filter keeps a quest with this title and state. */
    public boolean test(String title, QuestState state, boolean unknown) {
        String status = status(state, unknown);
        if (status == null || !statuses.isEmpty() && !statuses.contains(status)) return false;
        return text.isEmpty() || title.toLowerCase(Locale.ROOT).contains(text);
    }
}
