// Stand-in for JEI's texture-region drawable: the texture and the region it shows.
package mezz.jei.library.gui;

import mezz.jei.api.gui.drawable.IDrawable;

import net.minecraft.resources.Identifier;

public record DrawableResource(Identifier texture, int u, int v, int width, int height) implements IDrawable {
}
