package dev.pellatec.embersquesting.server;

import dev.pellatec.embersquesting.net.S2CRefusalPayload;
import dev.pellatec.embersquesting.platform.NetworkHelper;
import dev.pellatec.embersquesting.progress.QuestProgress;
import dev.pellatec.embersquesting.progress.QuestState;
import dev.pellatec.embersquesting.quest.Quest;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Why the server refused a player's quest action, told back to them as a translation key
 * under {@code embersquesting.refusal.} with its arguments. The constants are compared by
 * identity.
 */
public record Refusal(String key, List<String> args) {
    /** The quest is unknown or not shown to the player. */
    public static final Refusal NOT_VISIBLE = new Refusal("not_visible");
    /** Only the team's leader may do this. */
    public static final Refusal NOT_OWNER = new Refusal("not_owner");
    /** The quest changed under the click; the client's view was stale. */
    public static final Refusal STATE_CHANGED = new Refusal("state_changed");
    /** Only an operator may do this. */
    public static final Refusal ADMIN_ONLY = new Refusal("admin_only");
    /** A sequential quest's earlier task is still open. */
    public static final Refusal LOCKED = new Refusal("task_locked");
    /** A choice reward waits for its pick. */
    public static final Refusal CHOOSE = new Refusal("choose");
    /** The quest's prerequisites are not done. */
    public static final Refusal QUEST_LOCKED = new Refusal("locked");
    /** The quest starts by itself and takes no accepting. */
    public static final Refusal NO_ACCEPT = new Refusal("no_accept");
    /** The quest must be accepted first. */
    public static final Refusal NOT_ACCEPTED = new Refusal("not_accepted");
    public static final Refusal IN_PROGRESS = new Refusal("in_progress");
    public static final Refusal FAILED = new Refusal("failed");
    public static final Refusal COMPLETED = new Refusal("completed");
    public static final Refusal CLAIMED = new Refusal("claimed");
    /** Nothing to claim right now. */
    public static final Refusal NOTHING = new Refusal("nothing");

    private Refusal(String key) {
        this(key, List.of());
    }

    /** The refusal for acting on a quest in this state, whatever the action was. */
    public static Refusal of(QuestState state) {
        return switch (state) {
            case LOCKED -> QUEST_LOCKED;
            case AVAILABLE -> NOT_ACCEPTED;
            case IN_PROGRESS -> IN_PROGRESS;
            case FAILED -> FAILED;
            case COMPLETED -> COMPLETED;
            case CLAIMED -> CLAIMED;
        };
    }

    /**
     * The refusal for this player acting on a quest in this state: a quest they are not shown
     * reads as unknown, and an available quest that takes no accepting says it starts by itself.
     */
    public static Refusal of(ServerPlayer player, Quest quest, QuestState state) {
        if (ServerQuests.visibleBook(player).quest(quest.id()) == null) {
            return NOT_VISIBLE;
        }
        return state == QuestState.AVAILABLE && !quest.accept() ? NO_ACCEPT : of(state);
    }

    /** A quest still withheld by its reveal rule is refused as unknown, except to editors. */
    @Nullable
    public static Refusal secret(Quest quest, @Nullable QuestProgress progress, boolean isEditor) {
        return !isEditor && ServerQuests.waiting(quest, progress) ? NOT_VISIBLE : null;
    }

    /** A cooldown is running: the refusal tells the seconds left. */
    public static Refusal cooldown(int seconds) {
        return new Refusal("cooldown", List.of(Integer.toString(seconds)));
    }

    /** Tells the player why, when there is a refusal. */
    public static void tell(ServerPlayer player, @Nullable Refusal refusal) {
        if (refusal != null) {
            refusal.tell(player);
        }
    }

    public void tell(ServerPlayer player) {
        NetworkHelper.getInstance().sendToPlayer(player, new S2CRefusalPayload(key, args));
    }
}
