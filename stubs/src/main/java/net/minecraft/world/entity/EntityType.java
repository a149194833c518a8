// Stand-in for Minecraft's entity type: a registered kind of entity with its description.
package net.minecraft.world.entity;

import java.util.function.BiFunction;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class EntityType<T extends Entity> {
    public static final EntityType<Entity> PIG = register("pig");
    public static final EntityType<Player> PLAYER = register("player");
    public static final EntityType<Entity> ZOMBIE = register("zombie");

    private final String descriptionId;
    @Nullable
    private final BiFunction<EntityType<T>, Level, T> factory;

    public EntityType(String descriptionId) {
        this(descriptionId, null);
    }

    public EntityType(String descriptionId, @Nullable BiFunction<EntityType<T>, Level, T> factory) {
        this.descriptionId = descriptionId;
        this.factory = factory;
    }

    /** A new entity of this type in {@code level}, or null for a type that cannot be made so. */
    @Nullable
    public T create(Level level, EntitySpawnReason reason) {
        return factory == null ? null : factory.apply(this, level);
    }

    public static void bootstrap() {
    }

    private static <T extends Entity> EntityType<T> register(String name) {
        Identifier id = Identifier.withDefaultNamespace(name);
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, id, new EntityType<T>(id.toLanguageKey("entity")));
    }

    public Component getDescription() {
        return Component.translatable(descriptionId);
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(this));
    }
}
