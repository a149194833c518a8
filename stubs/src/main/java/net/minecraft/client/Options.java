// Stand-in for the game's client options: the values callers read.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.packs.repository.PackRepository;

public class Options {

    public boolean advancedItemTooltips;
    public List<String> resourcePacks = new ArrayList<>();
    private final OptionInstance<Boolean> chatLinks = new OptionInstance<>(true);
    private final OptionInstance<Boolean> chatLinksPrompt = new OptionInstance<>(true);

    public OptionInstance<Boolean> chatLinks() {
        return chatLinks;
    }

    public OptionInstance<Boolean> chatLinksPrompt() {
        return chatLinksPrompt;
    }

    /** Takes the repository's selection as the chosen packs and reloads the resources when it changed. */
    public void updateResourcePacks(PackRepository packs) {
        List<String> selected = new ArrayList<>(packs.getSelectedIds());
        if (!selected.equals(resourcePacks)) {
            resourcePacks = selected;
            Minecraft.getInstance().reloadResourcePacks();
        }
    }
}
