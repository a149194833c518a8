// Stand-in for JEI's recipe button factory: makes a button controller for a recipe layout, or none.
package mezz.jei.api.recipe.advanced;

import mezz.jei.api.gui.IRecipeLayoutDrawable;
import mezz.jei.api.gui.buttons.IIconButtonController;

import org.jetbrains.annotations.Nullable;

public interface IRecipeButtonControllerFactory {
    @Nullable
    <T> IIconButtonController createButtonController(IRecipeLayoutDrawable<T> recipeLayout);
}
