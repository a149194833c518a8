// Stand-in for JEI's user input: whether a press is only simulated.
package mezz.jei.api.gui.inputs;

public interface IJeiUserInput {
    boolean isSimulate();
}
