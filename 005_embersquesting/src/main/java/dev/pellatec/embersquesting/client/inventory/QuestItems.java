package dev.pellatec.embersquesting.client.inventory;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.EqKeys;
import dev.pellatec.embersquesting.client.ui.Description;
import dev.pellatec.embersquesting.client.ui.QuestScreen;
import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.Quest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Finds quests that want a given item, adds a tooltip hint for them,
 * and opens one when the open key is pressed over an inventory slot.
 */
public final class QuestItems {

    /**
     * Keyed by item, not stack: the first stack of an item decides the hit list for all stacks of
     * that item until the cache is cleared.
     */
    private static final Map<Item, List<Quest>> CACHE = new HashMap<>();
    private static final Map<Item, Integer> CYCLED = new HashMap<>();

    static {
        // Any change to the client quest data drops the cached hits, so they never outlive the
        // book or states they came from. CYCLED is not cleared here.
        ClientQuests.addListener(CACHE::clear);
    }

    private QuestItems() {
    }

    /**
     * The quests wanting this stack, cached per item.
     * Empty stack, no hit.
     */
    public static List<Quest> quests(ItemStack stack) {
        if (stack.isEmpty()) return List.of();
        List<Quest> hits = CACHE.get(stack.getItem());
        if (hits == null) {
            hits = QuestItemLookup.matching(
                    ClientQuests.book().quests().values(), ClientQuests::state, match -> match.accepts(stack));
            CACHE.put(stack.getItem(), hits);
        }
        return hits;
    }

    public static void clear() {
        CACHE.clear();
        CYCLED.clear();
    }

    /**
     * Say the stack wants something from one of your quests,
     * naming the open key when it is bound.
     */
    public static void tooltip(ItemStack stack, List<Component> lines) {
        // The tooltip can be built off the client thread, and CACHE is a plain HashMap, so other
        // threads get no hint.
        if (!Minecraft.getInstance().isSameThread()) return;
        List<Quest> hits = quests(stack);
        if (hits.isEmpty()) return;

        String name = Description.legacy(hits.getFirst().title()).getString();
        Component hint = EqKeys.OPEN.isUnbound()
                ? Component.translatable("embersquesting.tooltip.quest_item", name)
                : Component.translatable("embersquesting.tooltip.quest_item.key", name, EqKeys.OPEN.getTranslatedKeyMessage());
        lines.add(hint.withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC));
        if (hits.size() > 1)
            lines.add(Component.translatable("embersquesting.tooltip.quest_item.more", hits.size() - 1)
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC));
    }

    /** Open a quest for the stack under this screen's cursor. */
    public static boolean keyPressed(Screen screen) {
        if (!(screen instanceof AbstractContainerScreen<?> container)) return false;
        // Returning false lets the key reach the edit box.
        if (typing(screen)) return false;

        Slot slot = container.getSlotUnderMouse();
        if (slot == null || !slot.hasItem()) return false;

        ItemStack stack = slot.getItem();
        List<Quest> hits = quests(stack);
        if (hits.isEmpty()) return false;

        // Shift cycles through the matching quests for this item.
        int choice = Minecraft.getInstance().hasShiftDown()
                ? (CYCLED.getOrDefault(stack.getItem(), -1) + 1) % hits.size()
                : 0;
        // The stored pick lets the next Shift press move on. With 3 hits and 2 stored, the next
        // Shift press wraps to 0. A plain press stores 0, so Shift then goes to the second quest.
        // The modulo also keeps a stale pick in range if the list shrank.
        CYCLED.put(stack.getItem(), choice);
        open(hits.get(choice));
        return true;
    }

    /** An edit box that can take input gets the key instead. */
    private static boolean typing(Screen screen) {
        return screen.children().stream().anyMatch(child -> child instanceof EditBox box && box.canConsumeInput());
    }

    private static void open(Quest quest) {
        Chapter chapter = ClientQuests.book().chapters().get(quest.chapter());
        Minecraft.getInstance().setScreen(null);
        // A quest whose chapter is not in the book still opens the screen and is still selected.
        if (chapter == null) QuestScreen.open();
        else QuestScreen.open(chapter.book(), chapter.id());
        QuestScreen.select(quest.id());
    }
}
