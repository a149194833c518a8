// Stand-in for JEI's screen properties: the screen's type.
package mezz.jei.api.gui.handlers;

public interface IGuiProperties {
}
