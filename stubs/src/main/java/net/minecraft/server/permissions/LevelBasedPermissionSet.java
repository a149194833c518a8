// Stand-in for the game's permission set of an operator level: it holds every command level up to its own.
package net.minecraft.server.permissions;

public record LevelBasedPermissionSet(int level) implements PermissionSet {
    @Override
    public boolean hasPermission(Permission permission) {
        return permission instanceof Permission.HasCommandLevel needed && needed.level() <= level;
    }
}
