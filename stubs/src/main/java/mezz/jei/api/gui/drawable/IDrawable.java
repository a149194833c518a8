// Stand-in for JEI's drawable: something JEI draws.
package mezz.jei.api.gui.drawable;

public interface IDrawable {
}
