// Stand-in for the game's status effect: its name.
package net.minecraft.world.effect;

import net.minecraft.network.chat.Component;

public class MobEffect {
    private final String descriptionId;

    public MobEffect(String descriptionId) {
        this.descriptionId = descriptionId;
    }

    public Component getDisplayName() {
        return Component.translatable(descriptionId);
    }
}
