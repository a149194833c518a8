package dev.pellatec.embersquesting.server;

import dev.pellatec.embersquesting.net.S2COpenBookPayload;
import dev.pellatec.embersquesting.platform.NetworkHelper;
import dev.pellatec.embersquesting.platform.PlatformHelper;
import dev.pellatec.embersquesting.quest.Book;

import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

/**
 * Opens a player's quest screen from the server: on request, and by the books' own rules on
 * joining (the first time, or every time) and on respawning. At most one book opens at a time.
 */
public final class BookOpeners {
    /** Persistent-data key set once the player has joined before. */
    static final String JOINED = "embersquesting:joined";

    private BookOpeners() {
    }

    /** False when the book is unknown; an unknown or empty chapter opens the book where the player left it. */
    public static boolean open(ServerPlayer player, String book, String chapter) {
        if (!ServerQuests.book().books().containsKey(book)) {
            return false;
        }
        var known = ServerQuests.visibleBook(player).chapters().get(chapter);
        String target = known != null && known.book().equals(book) ? chapter : "";
        NetworkHelper.getInstance().sendToPlayer(player, new S2COpenBookPayload(book, target));
        return true;
    }

    public static void joined(ServerPlayer player) {
        CompoundTag data = PlatformHelper.getInstance().persistentData(player);
        boolean first = !data.getBooleanOr(JOINED, false);
        data.putBoolean(JOINED, true);
        apply(player, rule -> rule == Book.On.JOIN || first && rule == Book.On.FIRST_JOIN);
    }

    public static void respawned(ServerPlayer player) {
        apply(player, rule -> rule == Book.On.RESPAWN);
    }

    private static void apply(ServerPlayer player, Predicate<Book.On> when) {
        for (Map.Entry<String, Book> entry : ServerQuests.book().books().entrySet()) {
            for (Book.Rule rule : entry.getValue().opens()) {
                if (when.test(rule.on()) && open(player, entry.getKey(), rule.chapter())) {
                    return;
                }
            }
        }
    }
}
