package dev.pellatec.embersquesting.item;

import dev.pellatec.embersquesting.quest.Book;
import dev.pellatec.embersquesting.quest.QuestBook;
import dev.pellatec.embersquesting.quest.text.Markup;
import dev.pellatec.embersquesting.server.BookOpeners;

import java.util.List;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * The quest book: using it opens the quest screen on the book its {@code embersquesting:book}
 * component names, the main book when it names none. The server opens it, so a book the player
 * may not see stays shut.
 */
public class QuestBookItem extends Item {
    private final DeferredHolder<DataComponentType<?>, DataComponentType<String>> bookComponent;

    public QuestBookItem(Item.Properties properties,
                         DeferredHolder<DataComponentType<?>, DataComponentType<String>> bookComponent) {
        super(properties);
        this.bookComponent = bookComponent;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (player instanceof ServerPlayer server) {
            String book = player.getItemInHand(hand).getOrDefault(bookComponent.get(), QuestBook.MAIN);
            return BookOpeners.open(server, book, "") ? InteractionResult.SUCCESS : InteractionResult.FAIL;
        }
        return InteractionResult.SUCCESS;
    }

    /** The book of a quest-book stack. */
    public String book(ItemStack stack) {
        return stack.getOrDefault(bookComponent.get(), QuestBook.MAIN);
    }

    /** A stack of this item for a book, named, described and glinting as the book's settings say. */
    public ItemStack stack(String id, Book book) {
        ItemStack stack = new ItemStack(this);
        stack.set(bookComponent.get(), id);
        Book.BookItem settings = book.item();
        String name = settings.name().isEmpty() ? book.title() : settings.name();
        if (!name.isEmpty()) {
            stack.set(DataComponents.CUSTOM_NAME, Component.literal(Markup.plain(name)));
        }
        if (!settings.lore().isEmpty()) {
            List<Component> lines = settings.lore().stream().<Component>map(line -> Component.literal(Markup.plain(line))).toList();
            stack.set(DataComponents.LORE, new ItemLore(lines));
        }
        if (settings.glint()) {
            stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        }
        return stack;
    }
}
