// Stand-in for JEI's recipe layout button state: keeps the visibility its controller sets.
package mezz.jei.library.gui;

import mezz.jei.api.gui.buttons.IButtonState;
import mezz.jei.api.gui.drawable.IDrawable;

public class ButtonState implements IButtonState {
    private boolean visible = true;

    @Override
    public void setIcon(IDrawable icon) {
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }
}
