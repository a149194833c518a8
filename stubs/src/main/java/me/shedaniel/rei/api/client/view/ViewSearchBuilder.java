// Stand-in for REI's recipe view request: the entries whose recipes and usages to show; open() shows REI's recipe screen.
package me.shedaniel.rei.api.client.view;

import java.util.ArrayList;
import java.util.List;

import me.shedaniel.rei.api.common.entry.EntryStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class ViewSearchBuilder {
    private final List<EntryStack<?>> recipesFor = new ArrayList<>();
    private final List<EntryStack<?>> usagesFor = new ArrayList<>();

    private ViewSearchBuilder() {
    }

    public static ViewSearchBuilder builder() {
        return new ViewSearchBuilder();
    }

    public ViewSearchBuilder addRecipesFor(EntryStack<?> stack) {
        recipesFor.add(stack);
        return this;
    }

    public ViewSearchBuilder addUsagesFor(EntryStack<?> stack) {
        usagesFor.add(stack);
        return this;
    }

    /** Opens REI's recipe screen on the request; false when it asks for nothing. */
    public boolean open() {
        if (recipesFor.isEmpty() && usagesFor.isEmpty()) {
            return false;
        }
        boolean recipes = !recipesFor.isEmpty();
        Object value = (recipes ? recipesFor : usagesFor).getFirst().getValue();
        Component name = value instanceof ItemStack stack ? stack.getHoverName() : Component.literal(String.valueOf(value));
        Minecraft.getInstance().setScreen(new Screen(Component.literal((recipes ? "Recipes for " : "Usages of ") + name.getString())) {
        });
        return true;
    }
}
