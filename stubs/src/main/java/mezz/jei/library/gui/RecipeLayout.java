// Stand-in for JEI's laid-out recipe: the recipe a layout shows.
package mezz.jei.library.gui;

import mezz.jei.api.gui.IRecipeLayoutDrawable;

public record RecipeLayout<R>(R recipe) implements IRecipeLayoutDrawable<R> {
    @Override
    public R getRecipe() {
        return recipe;
    }
}
