// Stand-in for JEI's user input: a press, real or only simulated.
package mezz.jei.gui.input;

import mezz.jei.api.gui.inputs.IJeiUserInput;

public class UserInput implements IJeiUserInput {
    private final boolean simulate;

    public UserInput(boolean simulate) {
        this.simulate = simulate;
    }

    @Override
    public boolean isSimulate() {
        return simulate;
    }
}
