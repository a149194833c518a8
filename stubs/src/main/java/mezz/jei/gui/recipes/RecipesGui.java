// Stand-in for JEI's recipe view: a screen with one recipe's layout and the buttons the plugins' factories make for it; a button shows its tooltip as its text and, hovered, as its tooltip.
package mezz.jei.gui.recipes;

import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;

import java.util.List;
import java.util.stream.Collectors;

import mezz.jei.api.gui.buttons.IIconButtonController;
import mezz.jei.api.recipe.advanced.IRecipeButtonControllerFactory;
import mezz.jei.common.gui.JeiTooltip;
import mezz.jei.gui.input.UserInput;
import mezz.jei.library.gui.ButtonState;
import mezz.jei.library.gui.RecipeLayout;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.world.item.crafting.RecipeHolder;

/**
 * Extends a LowDragLib UI screen and shows a single recipe, where JEI's RecipesGui is its own
 * screen paging through recipe categories.
 */
public class RecipesGui extends ModularUIScreen {

    public RecipesGui(RecipeHolder<?> recipe, List<IRecipeButtonControllerFactory> factories) {
        super(ModularUI.of(UI.of(layout(recipe, factories))), Component.literal(recipe.id().identifier().toString()));
    }

    private static UIElement layout(RecipeHolder<?> recipe, List<IRecipeButtonControllerFactory> factories) {
        UIElement root = new UIElement();
        root.addChild(new Label().setText(recipe.id().identifier().toString(), false));
        RecipeLayout<RecipeHolder<?>> layout = new RecipeLayout<>(recipe);
        for (IRecipeButtonControllerFactory factory : factories) {
            IIconButtonController controller = factory.createButtonController(layout);
            if (controller == null) {
                continue;
            }
            ButtonState state = new ButtonState();
            controller.initState(state);
            // Only initState is called here, so a button hidden at this point stays out and
            // updateState never runs.
            if (!state.isVisible()) {
                continue;
            }
            JeiTooltip tooltip = new JeiTooltip();
            controller.getTooltips(tooltip);
            // The tooltip becomes the button text because ButtonState drops the icon passed to
            // setIcon, which JEI would draw instead.
            String text = tooltip.getLines().stream().map(FormattedText::getString).collect(Collectors.joining(" "));
            Component[] lines = tooltip.getLines().stream().map(l -> Component.literal(l.getString()))
                    .toArray(Component[]::new);
            Button button = new Button().setText(text, false).setOnClick(e -> controller.onPress(new UserInput(false)));
            button.style(s -> s.tooltips(lines));
            root.addChild(button);
        }
        return root;
    }
}
