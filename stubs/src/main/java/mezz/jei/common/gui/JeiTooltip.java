// Stand-in for JEI's tooltip: keeps the lines added to it.
package mezz.jei.common.gui;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.gui.builder.ITooltipBuilder;

import net.minecraft.network.chat.FormattedText;

public class JeiTooltip implements ITooltipBuilder {
    private final List<FormattedText> lines = new ArrayList<>();

    @Override
    public void add(FormattedText line) {
        lines.add(line);
    }

    public List<FormattedText> getLines() {
        return List.copyOf(lines);
    }
}
