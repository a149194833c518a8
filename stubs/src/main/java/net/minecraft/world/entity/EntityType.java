// Stand-in for Minecraft's entity type: a registered kind of entity with its description.
package net.minecraft.world.entity;

import java.util.Optional;
import java.util.UUID;
import java.util.function.BiFunction;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;

import org.jetbrains.annotations.Nullable;

public class EntityType<T extends Entity> {
    public static final EntityType<Entity> PIG = register("pig", 0.9F, 0.9F);
    public static final EntityType<Player> PLAYER = register("player");
    public static final EntityType<Entity> ZOMBIE = register("zombie", 0.6F, 1.95F);

    private final String descriptionId;
    @Nullable
    private final BiFunction<EntityType<T>, Level, T> factory;
    private float width = 0.6F;
    private float height = 1.8F;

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
        // Null for every type registered without a factory, pig and zombie among them, which the
        // game does make; the reason is ignored.
        return factory == null ? null : factory.apply(this, level);
    }

    public static void bootstrap() {
    }

    private static <T extends Entity> EntityType<T> register(String name) {
        Identifier id = Identifier.withDefaultNamespace(name);
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, id, new EntityType<T>(id.toLanguageKey("entity")));
    }

    private static <T extends Entity> EntityType<T> register(String name, float width, float height) {
        EntityType<T> type = register(name);
        type.width = width;
        type.height = height;
        return type;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    /**
     * The entity that saved data describes: the type its {@code id} names, as a mob; empty for an unknown id and
     * for players, which are never made from data.
     */
    public static Optional<Entity> create(ValueInput input, Level level, EntitySpawnReason reason) {
        Optional<EntityType<?>> type = input.getString("id").map(Identifier::tryParse)
                .flatMap(BuiltInRegistries.ENTITY_TYPE::getOptional);
        if (type.isEmpty() || type.get() == PLAYER) {
            return Optional.empty();
        }
        // Always a Mob with a random UUID, whatever the type, with none of the saved data loaded;
        // the game builds the type's own entity and loads the data into it.
        return Optional.of(new Mob(type.get(), level, UUID.randomUUID()));
    }

    public static Identifier getKey(EntityType<?> type) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(type);
    }

    public Holder.Reference<EntityType<?>> builtInRegistryHolder() {
        return BuiltInRegistries.ENTITY_TYPE.get(BuiltInRegistries.ENTITY_TYPE.getKey(this)).orElseThrow();
    }

    public boolean is(TagKey<EntityType<?>> tag) {
        return builtInRegistryHolder().is(tag);
    }

    public Component getDescription() {
        return Component.translatable(descriptionId);
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(this));
    }
}
