// Stand-in for JEI's laid-out recipe: gives the recipe it shows.
package mezz.jei.api.gui;

public interface IRecipeLayoutDrawable<R> {
    R getRecipe();
}
