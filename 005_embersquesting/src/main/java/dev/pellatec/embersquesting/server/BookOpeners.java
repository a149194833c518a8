package dev.pellatec.embersquesting.server;

import dev.pellatec.embersquesting.net.S2COpenBookPayload;
import dev.pellatec.embersquesting.platform.NetworkHelper;

import net.minecraft.server.level.ServerPlayer;

/** Opens a player's quest screen from the server: on a book, and on one of its chapters when named. */
public final class BookOpeners {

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
}
