// Stand-in for LDLib2's player UI menus: opens the menu UI registered under an id for a player; the toolkit's own menu UIs are not here.
package com.lowdragmc.lowdraglib2.gui.factory;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public final class PlayerUIMenuType {
    private PlayerUIMenuType() {
    }

    public static void openUI(ServerPlayer player, Identifier id) {
        throw new IllegalArgumentException("no player UI menu is registered as " + id);
    }
}
