package dev.pellatec.embersquesting.client;

import java.util.List;

import me.shedaniel.rei.api.client.config.ConfigObject;
import me.shedaniel.rei.api.client.view.ViewSearchBuilder;
import me.shedaniel.rei.api.common.util.EntryStacks;

import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

/**
 * The recipe viewer's lookups for item icons: the recipes of a stack and its uses, and the
 * player's favorite stacks. The viewer is REI; with none loaded nothing is offered.
 */
public final class RecipeLookup {
    private RecipeLookup() {
    }

    /** Whether a recipe viewer is there to ask. */
    public static boolean present() {
        return ModList.get().isLoaded("roughlyenoughitems");
    }

    /** Shows how the stack is made. */
    public static void recipes(ItemStack stack) {
        if (present() && !stack.isEmpty()) ViewSearchBuilder.builder().addRecipesFor(EntryStacks.of(stack)).open();
    }

    /** Shows what the stack is used in. */
    public static void uses(ItemStack stack) {
        if (present() && !stack.isEmpty()) ViewSearchBuilder.builder().addUsagesFor(EntryStacks.of(stack)).open();
    }

    /** The item stacks the player starred in the viewer; none without one. */
    public static List<ItemStack> favorites() {
        if (!present()) return List.of();
        return ConfigObject.getInstance().getFavoriteEntries().stream()
                .map(entry -> entry.getEntryStack().getValue())
                .filter(value -> value instanceof ItemStack)
                .map(value -> ((ItemStack) value).copy())
                .toList();
    }
}
