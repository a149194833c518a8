// Stand-in for JEI's plugin interface: a plugin id and the advanced registration step.
package mezz.jei.api;

import mezz.jei.api.registration.IAdvancedRegistration;

import net.minecraft.resources.Identifier;

public interface IModPlugin {
    Identifier getPluginUid();

    default void registerAdvanced(IAdvancedRegistration registration) {
    }
}
