// Stand-in for Minecraft's built-in registries: one Registry per kind, each filled with the built-in entries on its first read.
package net.minecraft.core.registries;

import java.util.function.Consumer;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.stats.Stats;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.BlockEntityTypes;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public final class BuiltInRegistries {
    public static final Registry<Registry<?>> REGISTRY =
            new Registry<>(ResourceKey.createRegistryKey(Registries.ROOT_REGISTRY_NAME));
    public static final Registry<SoundEvent> SOUND_EVENT = create(Registries.SOUND_EVENT, null, SoundEvents::bootstrap);
    public static final Registry<Fluid> FLUID = create(Registries.FLUID, "empty", Fluids::bootstrap);
    public static final Registry<Block> BLOCK = create(Registries.BLOCK, "air", Blocks::bootstrap);
    public static final Registry<EntityType<?>> ENTITY_TYPE = create(Registries.ENTITY_TYPE, "pig", EntityType::bootstrap);
    public static final Registry<Item> ITEM = create(Registries.ITEM, "air", Items::bootstrap);
    public static final Registry<MobEffect> MOB_EFFECT = create(Registries.MOB_EFFECT, null, MobEffects::bootstrap);
    public static final Registry<ParticleType> PARTICLE_TYPE = create(Registries.PARTICLE_TYPE, null, ParticleTypes::bootstrap);
    public static final Registry<Identifier> CUSTOM_STAT = create(Registries.CUSTOM_STAT, null, Stats::bootstrap);
    public static final Registry<Attribute> ATTRIBUTE = create(Registries.ATTRIBUTE, null, Attributes::bootstrap);
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = create(Registries.DATA_COMPONENT_TYPE, null, DataComponents::bootstrap);
    public static final Registry<RecipeType<?>> RECIPE_TYPE = create(Registries.RECIPE_TYPE, null, RecipeType::bootstrap);
    public static final Registry<PoiType> POINT_OF_INTEREST_TYPE = create(Registries.POINT_OF_INTEREST_TYPE, null, PoiTypes::bootstrap);
    public static final Registry<RecipeSerializer<?>> RECIPE_SERIALIZER = create(Registries.RECIPE_SERIALIZER, null, RecipeSerializer::bootstrap);
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = create(Registries.BLOCK_ENTITY_TYPE, null, BlockEntityTypes::bootstrap);
    /**
     * No bootstrap is given, so this registry starts empty, whereas the game fills its test
     * functions with its built-in ones.
     */
    public static final Registry<Consumer<GameTestHelper>> TEST_FUNCTION = create(Registries.TEST_FUNCTION, null, null);

    private BuiltInRegistries() {
    }

    /** A registry whose first read runs {@code bootstrap}, the class that registers its built-in entries. */
    private static <T> Registry<T> create(ResourceKey<Registry<T>> key, String defaultPath, Runnable bootstrap) {
        Registry<T> registry = new Registry<>(key, defaultPath == null ? null : Identifier.withDefaultNamespace(defaultPath), bootstrap);
        Registry.register(REGISTRY, key.identifier(), registry);
        return registry;
    }
}
