// Stand-in for the game's permission set: the permissions a player holds.
package net.minecraft.server.permissions;

public interface PermissionSet {
    boolean hasPermission(Permission permission);
}
