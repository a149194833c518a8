// Stand-in for JEI's screen helper: the properties of a screen JEI shows beside.
package mezz.jei.api.runtime;

import java.util.Optional;

import mezz.jei.api.gui.handlers.IGuiProperties;

import net.minecraft.client.gui.screens.Screen;

public interface IScreenHelper {
    Optional<IGuiProperties> getGuiProperties(Screen screen);
}
