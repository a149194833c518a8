// Stand-in for Minecraft's entity types that are made through a factory.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;

public final class EntityTypes {
    public static final EntityType<Snowball> SNOWBALL = Registry.register(BuiltInRegistries.ENTITY_TYPE,
            Identifier.withDefaultNamespace("snowball"), new EntityType<>("entity.minecraft.snowball",
                    (type, level) -> new Snowball(type, level, UUID.randomUUID())));

    private EntityTypes() {
    }
}
