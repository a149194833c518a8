// Stand-in for JEI's icon button controller: press handling, state and tooltip of a layout button.
package mezz.jei.api.gui.buttons;

import mezz.jei.api.gui.builder.ITooltipBuilder;
import mezz.jei.api.gui.inputs.IJeiUserInput;

public interface IIconButtonController {
    boolean onPress(IJeiUserInput input);

    default void initState(IButtonState state) {
    }

    default void updateState(IButtonState state) {
    }

    default void getTooltips(ITooltipBuilder tooltip) {
    }
}
