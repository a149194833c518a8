// Stand-in for JEI's screen properties.
package mezz.jei.api.gui.handlers;

public interface IGuiProperties {
}
