// Stand-in for Minecraft's snowball.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Extends Entity directly, not the game's throwable item projectile.
 */
public class Snowball extends Entity {

    public Snowball(EntityType<? extends Snowball> type, Level level, UUID uuid) {
        super(type, level, uuid);
    }
}
