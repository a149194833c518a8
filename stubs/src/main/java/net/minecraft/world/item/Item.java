// Stand-in for Minecraft's item: a registered kind of item with its default components.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.DamageResistant;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

public class Item implements ItemLike {
    static final Map<Block, Item> BY_BLOCK = new HashMap<>();

    private final DataComponentMap components;
    private final String descriptionId;

    public Item(Properties properties) {
        if (properties.id == null) {
            throw new IllegalStateException("Item id not set");
        }
        this.descriptionId = properties.descriptionId != null ? properties.descriptionId
                : properties.id.identifier().toLanguageKey("item");
        // Unlike the game, nothing here rejects an item that has damage and a stack size above 1,
        // so a stacksTo call after durability is kept.
        this.components = properties.components.set(DataComponents.ITEM_NAME, Component.translatable(descriptionId)).build();
    }

    public static Item byBlock(Block block) {
        Items.bootstrap();
        Item item = BY_BLOCK.get(block);
        return item != null ? item : Items.AIR;
    }

    public String getDescriptionId() {
        return descriptionId;
    }

    public Component getName() {
        return components.getOrDefault(DataComponents.ITEM_NAME, Component.translatable(descriptionId));
    }

    public Component getName(ItemStack stack) {
        return stack.getComponents().getOrDefault(DataComponents.ITEM_NAME, getName());
    }

    public DataComponentMap components() {
        return components;
    }

    /** Using the item in the air; by default nothing happens. */
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /** Using the item on a block; by default nothing happens. */
    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    public Holder.Reference<Item> builtInRegistryHolder() {
        // Looks up the registry on each call and throws if the item is unregistered, while the
        // game's item keeps its own holder from construction.
        return BuiltInRegistries.ITEM.get(BuiltInRegistries.ITEM.getKey(this))
                .orElseThrow(() -> new IllegalStateException("Unregistered item " + descriptionId));
    }

    @Override
    public Item asItem() {
        return this;
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.ITEM.getKey(this));
    }

    public static class Properties {
        /**
         * These are fewer defaults than the game's, which also gives every item enchantments, a
         * repair cost and a rarity.
         */
        private final DataComponentMap.Builder components = DataComponentMap.builder()
                .set(DataComponents.MAX_STACK_SIZE, 64)
                .set(DataComponents.LORE, ItemLore.EMPTY)
                .set(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
        @Nullable
        private ResourceKey<Item> id;
        @Nullable
        private String descriptionId;
        private boolean blockPrefix;

        public Properties setId(ResourceKey<Item> key) {
            this.id = key;
            if (blockPrefix) {
                this.descriptionId = key.identifier().toLanguageKey("block");
            }
            return this;
        }

        public Properties useBlockDescriptionPrefix() {
            this.blockPrefix = true;
            if (id != null) {
                this.descriptionId = id.identifier().toLanguageKey("block");
            }
            return this;
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.set(type, value);
            return this;
        }

        public Properties stacksTo(int size) {
            return component(DataComponents.MAX_STACK_SIZE, size);
        }

        public Properties durability(int maxDamage) {
            component(DataComponents.MAX_DAMAGE, maxDamage);
            component(DataComponents.MAX_STACK_SIZE, 1);
            return component(DataComponents.DAMAGE, 0);
        }

        /**
         * Sets only the food component, while the game also adds the consumable component that
         * makes eating possible.
         */
        public Properties food(FoodProperties food) {
            return component(DataComponents.FOOD, food);
        }

        public Properties fireResistant() {
            return component(DataComponents.DAMAGE_RESISTANT, DamageResistant.of(DamageTypeTags.IS_FIRE));
        }

        public Properties attributes(ItemAttributeModifiers modifiers) {
            return component(DataComponents.ATTRIBUTE_MODIFIERS, modifiers);
        }
    }

    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {
        };

        static TooltipContext of(@Nullable Level level) {
            return level == null ? EMPTY : new TooltipContext() {
            };
        }
    }
}
