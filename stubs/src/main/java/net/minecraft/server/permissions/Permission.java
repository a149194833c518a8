// Stand-in for the game's permission: something a permission set may grant.
package net.minecraft.server.permissions;

public interface Permission {
    /** The permission held by every set at or above an operator level (0 to 4). */
    record HasCommandLevel(int level) implements Permission {
    }
}
