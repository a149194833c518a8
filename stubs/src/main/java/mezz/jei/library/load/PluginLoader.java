// Stand-in for JEI's plugin loading: constructs the @JeiPlugin classes found in the loader's scan data and runs their advanced registration.
package mezz.jei.library.load;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.recipe.advanced.IRecipeButtonControllerFactory;
import mezz.jei.library.helpers.GuiHelper;
import mezz.jei.library.helpers.JeiHelpers;
import mezz.jei.library.load.registration.AdvancedRegistration;

import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.language.ModFileScanData;

import org.objectweb.asm.Type;

public final class PluginLoader {
    private static List<IRecipeButtonControllerFactory> recipeButtonFactories = List.of();

    private PluginLoader() {
    }

    /**
     * Runs only the advanced registration step; JEI runs each of its registration steps for every
     * plugin in turn.
     */
    public static void load() {
        AdvancedRegistration registration = new AdvancedRegistration(new JeiHelpers(new GuiHelper()));
        for (IModPlugin plugin : plugins()) {
            plugin.registerAdvanced(registration);
        }
        recipeButtonFactories = registration.getRecipeButtonFactories();
    }

    public static List<IRecipeButtonControllerFactory> getRecipeButtonFactories() {
        return recipeButtonFactories;
    }

    private static List<IModPlugin> plugins() {
        Type marker = Type.getType(JeiPlugin.class);
        List<IModPlugin> plugins = new ArrayList<>();
        for (ModFileScanData data : ModList.get().getAllScanData()) {
            for (ModFileScanData.AnnotationData annotation : data.getAnnotations()) {
                if (!annotation.annotationType().equals(marker)) {
                    continue;
                }
                try {
                    Class<?> c = Class.forName(annotation.clazz().getClassName(), true, PluginLoader.class.getClassLoader());
                    plugins.add(c.asSubclass(IModPlugin.class).getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException | LinkageError e) {
                    System.out.println("JEI plugin " + annotation.clazz().getClassName() + " failed to load: " + e);
                }
            }
        }
        return plugins;
    }
}
