/*
 * Keeps the UUIDs of players in editor mode in one static set; QuestEditor.mode switches it after
 * its permission check, and the editor's handlers look a player up here before acting.
 */
package dev.pellatec.embersquesting.edit;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** The players in editor mode: they see the whole book and may change it. */
public final class Editors {
    private static final Set<UUID> EDITORS = new HashSet<>();

    private Editors() {
    }

    public static boolean isEditor(ServerPlayer player) {
        return EDITORS.contains(player.getUUID());
    }

    /**
     * Adding a present UUID or removing an absent one changes nothing, so repeated toggles are
     * harmless.
     */
    static void set(UUID player, boolean enabled) {
        if (enabled) {
            EDITORS.add(player);
        } else {
            EDITORS.remove(player);
        }
    }

    public static void forget(UUID player) {
        EDITORS.remove(player);
    }

    public static void clear() {
        EDITORS.clear();
    }
}
