// Stand-in for JEI's advanced registration: keeps the button factories plugins register.
package mezz.jei.library.load.registration;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.advanced.IRecipeButtonControllerFactory;
import mezz.jei.api.registration.IAdvancedRegistration;

/**
 * Keeps only recipe button factories; JEI's AdvancedRegistration also takes recipe manager plugins
 * and category decorators.
 */
public class AdvancedRegistration implements IAdvancedRegistration {
    private final IJeiHelpers jeiHelpers;
    private final List<IRecipeButtonControllerFactory> recipeButtonFactories = new ArrayList<>();

    public AdvancedRegistration(IJeiHelpers jeiHelpers) {
        this.jeiHelpers = jeiHelpers;
    }

    @Override
    public IJeiHelpers getJeiHelpers() {
        return jeiHelpers;
    }

    @Override
    public void addRecipeButtonFactory(IRecipeButtonControllerFactory factory) {
        recipeButtonFactories.add(factory);
    }

    public List<IRecipeButtonControllerFactory> getRecipeButtonFactories() {
        return List.copyOf(recipeButtonFactories);
    }
}
