/*
 * Adds an edit button to JEI recipe layouts. register() cuts an 11×11 icon from the top-left of
 * Studio's edit texture and gives JEI a factory. JEI asks the factory about each layout, and it
 * returns a button only for RecipeHolder recipes whose id the server's recipe manager knows. Each
 * button hides itself and turns down presses unless the local player is in creative mode; a real
 * press opens the recipe editor for that id.
 */
package dev.pellatec.kubejsstudio.compat.jei;

import dev.pellatec.kubejsstudio.compat.StudioRecipeEdit;

import mezz.jei.api.gui.IRecipeLayoutDrawable;
import mezz.jei.api.gui.builder.ITooltipBuilder;
import mezz.jei.api.gui.buttons.IButtonState;
import mezz.jei.api.gui.buttons.IIconButtonController;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.inputs.IJeiUserInput;
import mezz.jei.api.recipe.advanced.IRecipeButtonControllerFactory;
import mezz.jei.api.registration.IAdvancedRegistration;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.crafting.RecipeHolder;

import org.jetbrains.annotations.Nullable;

final class EditButtons {
    /**
     * Width and height in pixels of the region cut from the texture, measured from origin 0,0.
     */
    private static final int ICON_SIZE = 11;

    static void register(IAdvancedRegistration registration) {
        IDrawable icon = registration.getJeiHelpers().getGuiHelper()
                .createDrawable(StudioRecipeEdit.ICON, 0, 0, ICON_SIZE, ICON_SIZE);
        registration.addRecipeButtonFactory(new Factory(icon));
    }

    private record Factory(IDrawable icon) implements IRecipeButtonControllerFactory {
        @Override
        public @Nullable <T> IIconButtonController createButtonController(IRecipeLayoutDrawable<T> layout) {
            // only recipe holders known to the server's recipe manager get a button
            if (layout.getRecipe() instanceof RecipeHolder<?> holder) {
                // Returning null means JEI shows no button for this layout; recipes that are not
                // holders reach the same null below.
                if (!StudioRecipeEdit.editable(holder.id().identifier())) return null;
                return new EditButton(icon, holder.id().identifier());
            }
            return null;
        }
    }

    private record EditButton(IDrawable icon, Identifier id) implements IIconButtonController {
        @Override
        public boolean onPress(IJeiUserInput input) {
            // A press from a non-creative player is reported as not handled, which matches the
            // hidden state set by updateState.
            if (!StudioRecipeEdit.creative()) return false;
            // act only on a real press, not a simulated one
            if (!input.isSimulate()) StudioRecipeEdit.open(id);
            // A creative player's press is reported as handled whether it was simulated or real.
            return true;
        }

        @Override
        public void initState(IButtonState state) {
            state.setIcon(icon);
            // Visibility is set at once, so a new button starts hidden for non-creative players.
            updateState(state);
        }

        @Override
        public void updateState(IButtonState state) {
            // visible to creative players only
            state.setVisible(StudioRecipeEdit.creative());
        }

        @Override
        public void getTooltips(ITooltipBuilder tooltip) {
            tooltip.add(StudioRecipeEdit.TOOLTIP);
        }
    }

    private EditButtons() {}
}
