// Stand-in for JEI's GUI helper: makes drawables that keep their texture region.
package mezz.jei.library.helpers;

import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.library.gui.DrawableResource;

import net.minecraft.resources.Identifier;

public class GuiHelper implements IGuiHelper {
    @Override
    public IDrawable createDrawable(Identifier texture, int u, int v, int width, int height) {
        return new DrawableResource(texture, u, v, width, height);
    }
}
