package dev.pellatec.embersquesting.neoforge;

import dev.pellatec.embersquesting.item.QuestBookItem;
import dev.pellatec.embersquesting.platform.PlatformHelper;
import dev.pellatec.embersquesting.quest.Book;
import dev.pellatec.embersquesting.server.ServerQuests;

import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Hands out quest books as the books' settings ask: once when a player first meets the book,
 * and again after a death that cost them the book when it is given on respawn or kept on death.
 */
final class QuestBooks {
    /** Persistent-data key listing the books a player was given on joining. */
    static final String GIVEN = "embersquesting:given_books";

    private QuestBooks() {
    }

    static void joined(ServerPlayer player) {
        CompoundTag data = PlatformHelper.getInstance().persistentData(player);
        ListTag given = data.getListOrEmpty(GIVEN);
        for (Map.Entry<String, Book> entry : ServerQuests.book().books().entrySet()) {
            StringTag id = StringTag.valueOf(entry.getKey());
            if (entry.getValue().item().spawn().give() && !given.contains(id)) {
                give(player, entry.getKey(), entry.getValue());
                given.add(id);
            }
        }
        data.put(GIVEN, given);
    }

    static void respawned(ServerPlayer player) {
        for (Map.Entry<String, Book> entry : ServerQuests.book().books().entrySet()) {
            Book.BookItem item = entry.getValue().item();
            if ((item.spawn().respawn() || item.soulbound()) && !holds(player, entry.getKey())) {
                give(player, entry.getKey(), entry.getValue());
            }
        }
    }

    private static boolean holds(ServerPlayer player, String book) {
        QuestBookItem item = NeoForgeItems.QUEST_BOOK.get();
        var inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.is(item) && item.book(stack).equals(book)) {
                return true;
            }
        }
        return false;
    }

    private static void give(ServerPlayer player, String id, Book book) {
        ItemStack stack = NeoForgeItems.QUEST_BOOK.get().stack(id, book);
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
    }
}
