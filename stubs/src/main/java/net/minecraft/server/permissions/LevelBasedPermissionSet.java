// Stand-in for the game's permission sets by operator level: each holds every command level up to its own.
package net.minecraft.server.permissions;

public enum LevelBasedPermissionSet implements PermissionSet {
    ALL(0),
    MODERATOR(1),
    GAMEMASTER(2),
    ADMIN(3),
    OWNER(4);

    private final int level;

    LevelBasedPermissionSet(int level) {
        this.level = level;
    }

    public int level() {
        return level;
    }

    @Override
    public boolean hasPermission(Permission permission) {
        return permission instanceof Permission.HasCommandLevel needed && needed.level() <= level;
    }
}
