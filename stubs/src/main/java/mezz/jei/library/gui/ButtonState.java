// Stand-in for JEI's recipe layout button state: keeps the icon and visibility its controller sets.
package mezz.jei.library.gui;

import mezz.jei.api.gui.buttons.IButtonState;
import mezz.jei.api.gui.drawable.IDrawable;

import org.jetbrains.annotations.Nullable;

public class ButtonState implements IButtonState {
    @Nullable
    private IDrawable icon;
    private boolean visible = true;

    @Override
    public void setIcon(IDrawable icon) {
        this.icon = icon;
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }
}
