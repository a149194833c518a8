// Stand-in for JEI's advanced registration: helpers, and recipe layout button factories.
package mezz.jei.api.registration;

import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.advanced.IRecipeButtonControllerFactory;

public interface IAdvancedRegistration {
    IJeiHelpers getJeiHelpers();

    void addRecipeButtonFactory(IRecipeButtonControllerFactory factory);
}
