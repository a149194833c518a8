// Stand-in for JEI's button state: the icon and visibility a button controller sets.
package mezz.jei.api.gui.buttons;

import mezz.jei.api.gui.drawable.IDrawable;

public interface IButtonState {
    void setIcon(IDrawable icon);

    void setVisible(boolean visible);
}
