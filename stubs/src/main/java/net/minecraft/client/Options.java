// Stand-in for the game's client options: the values callers read.
package net.minecraft.client;

public class Options {

    public boolean advancedItemTooltips;
    private final OptionInstance<Boolean> improvedTransparency = new OptionInstance<>(false);

    public OptionInstance<Boolean> improvedTransparency() {
        return improvedTransparency;
    }
}
