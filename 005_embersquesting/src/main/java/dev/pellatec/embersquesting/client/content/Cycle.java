package dev.pellatec.embersquesting.client.content;

import com.lowdragmc.lowdraglib2.gui.texture.ItemStackTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.event.HoverTooltips;

import dev.pellatec.embersquesting.client.RecipeLookup;
import dev.pellatec.embersquesting.client.inventory.QuestItems;
import dev.pellatec.embersquesting.client.ui.QuestScreen;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.text.ItemRef;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Util;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The item-slot cycle: a tag's variants take turns in the slot, one per second, all in sync.
 * The index is a pure function of the tick.
 */
public final class Cycle {
    /** Ticks per cycle step (one second). */
    public static final int TICKS = 20;

    private Cycle() {
    }

    /** The cycled index for a tick: `floor(tick / TICKS) mod size`, 0 for a single variant. */
    public static int index(long tick, int size) {
        // For size 3: tick 45 gives step 2 and index 2, tick 65 gives step 3 and index 0.
        // `floorMod` keeps negative ticks in range: tick -20 gives index 2.
        return size <= 1 ? 0 : Math.floorMod(tick / TICKS, size);
    }

    /** The variant showing now, or `EMPTY` when there are none. */
    public static ItemStack current(List<ItemStack> stacks) {
        // Wall-clock milliseconds divided by 50 make 20 steps per second, so every slot on screen
        // shows the same index whatever element draws it.
        return stacks.isEmpty() ? ItemStack.EMPTY : stacks.get(index(Util.getMillis() / 50, stacks.size()));
    }

    /**
     * The slot's variants: one item, or every member of a tag when the id starts with `#`;
     * empty when nothing resolves.
     */
    public static List<ItemStack> stacks(String id, int count) {
        if (!id.startsWith("#")) {
            ItemStack stack = ItemRef.parse(id, 1).stack(Minecraft.getInstance().level.registryAccess());
            // The count is applied to the one resolved stack; an unknown item gives an empty list.
            return stack.isEmpty() ? List.of() : List.of(stack.copyWithCount(count));
        }
        Identifier rl = Identifier.tryParse(id.substring(1));
        if (rl == null) {
            return List.of();
        }
        // An unknown tag gives an empty list; variants follow the tag's own iteration order.
        return BuiltInRegistries.ITEM.get(TagKey.create(Registries.ITEM, rl)).map(set -> set.stream()
                .map(item -> new ItemStack(item, count))
                .toList()).orElse(List.of());
    }

    /**
     * One slot: the cycling icon and its tooltip (the shown variant plus the note when set).
     * Shift-left-click opens another quest tied to the shown variant; with a recipe lookup
     * present, a left click shows its recipes and a right click its usages, and the slot gets
     * the `eq_lookup` class.
     */
    public static UIElement slot(List<ItemStack> stacks, int size, @Nullable Component note, @Nullable String questId) {
        UIElement slot = new UIElement().addClass("eq_content_slot");
        slot.layout(l -> l.width(size).height(size).flexShrink(0));
        var texture = new ItemStackTexture(current(stacks));
        slot.style(s -> s.backgroundTexture(texture));
        // An empty slot gets no tooltip or click handling.
        if (stacks.isEmpty()) return slot;
        if (stacks.size() > 1) {
            // Only a slot with several variants needs refreshing each tick.
            slot.addEventListener("tick", event -> texture.setItems(current(stacks)));
        }
        slot.addEventListener("hoverTooltips", event -> {
            ItemStack stack = current(stacks);
            List<Component> tip = new ArrayList<>(Screen.getTooltipFromItem(Minecraft.getInstance(), stack));
            if (note != null) {
                tip.add(note);
            }
            // Hint at the recipe lookup when one is present.
            if (RecipeLookup.present()) {
                tip.add(Component.translatable("embersquesting.ui.lookup_hint").withStyle(ChatFormatting.DARK_GRAY));
            }
            event.hoverTooltips = new HoverTooltips(
                    List.copyOf(tip),
                    null,
                    null,
                    null,
                    stack
            );
        });
        if (RecipeLookup.present()) slot.addClass("eq_lookup");
        slot.addEventListener("mouseDown", event -> {
            // Shift-left-click picks the first quest tied to the shown variant other than the
            // quest on display; with no such quest it falls through to the recipe lookup.
            Quest user = event.button == 0 && Minecraft.getInstance().hasShiftDown()
                    ? QuestItems.quests(current(stacks)).stream()
                            .filter(quest -> !quest.id().equals(questId))
                            .findFirst()
                            .orElse(null)
                    : null;
            if (user != null) {
                QuestScreen.select(user.id());
            } else if (RecipeLookup.present() && event.button == 0) {
                RecipeLookup.recipes(current(stacks));
            } else if (RecipeLookup.present() && event.button == 1) {
                RecipeLookup.uses(current(stacks));
            } else {
                // Clicks with nothing to do keep propagating to the parent elements.
                return;
            }
            event.stopPropagation();
        });
        return slot;
    }
}
