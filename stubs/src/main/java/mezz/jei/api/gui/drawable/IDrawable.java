// Stand-in for JEI's drawable: something of a fixed size that JEI draws.
package mezz.jei.api.gui.drawable;

public interface IDrawable {
    int getWidth();

    int getHeight();
}
