// Stand-in for Minecraft's item list: the modest vanilla set the stand-in game registers.
package net.minecraft.world.item;

import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    public static final Item AIR = registerBlock(Blocks.AIR);
    public static final Item STONE = registerBlock(Blocks.STONE);
    public static final Item COBBLESTONE = registerBlock(Blocks.COBBLESTONE);
    public static final Item SMOOTH_STONE = registerBlock(Blocks.SMOOTH_STONE);
    public static final Item STONE_BRICKS = registerBlock(Blocks.STONE_BRICKS);
    public static final Item DIRT = registerBlock(Blocks.DIRT);
    public static final Item OAK_PLANKS = registerBlock(Blocks.OAK_PLANKS);
    public static final Item BIRCH_PLANKS = registerBlock(Blocks.BIRCH_PLANKS);
    public static final Item OAK_LOG = registerBlock(Blocks.OAK_LOG);
    public static final Item BIRCH_LOG = registerBlock(Blocks.BIRCH_LOG);
    public static final Item IRON_ORE = registerBlock(Blocks.IRON_ORE);
    public static final Item DIAMOND_ORE = registerBlock(Blocks.DIAMOND_ORE);
    public static final Item IRON_BLOCK = registerBlock(Blocks.IRON_BLOCK);
    public static final Item ICE = registerBlock(Blocks.ICE);
    public static final Item CRAFTING_TABLE = registerBlock(Blocks.CRAFTING_TABLE);
    public static final Item FURNACE = registerBlock(Blocks.FURNACE);
    public static final Item CHEST = registerBlock(Blocks.CHEST);
    public static final Item TORCH = registerBlock(Blocks.TORCH);
    public static final Item STICK = register("stick", new Item.Properties());
    public static final Item LEAD = register("lead", new Item.Properties());
    public static final Item COAL = register("coal", new Item.Properties());
    public static final Item CHARCOAL = register("charcoal", new Item.Properties());
    public static final Item IRON_INGOT = register("iron_ingot", new Item.Properties());
    public static final Item RAW_IRON = register("raw_iron", new Item.Properties());
    public static final Item GOLD_INGOT = register("gold_ingot", new Item.Properties());
    public static final Item COPPER_INGOT = register("copper_ingot", new Item.Properties());
    public static final Item REDSTONE = register("redstone", new Item.Properties());
    public static final Item EMERALD = register("emerald", new Item.Properties());
    public static final Item LAPIS_LAZULI = register("lapis_lazuli", new Item.Properties());
    public static final Item QUARTZ = register("quartz", new Item.Properties());
    public static final Item DIAMOND = register("diamond", new Item.Properties());
    public static final Item NETHERITE_INGOT = register("netherite_ingot", new Item.Properties().fireResistant());
    public static final Item NETHERITE_UPGRADE_SMITHING_TEMPLATE = register("netherite_upgrade_smithing_template", new Item.Properties());
    public static final Item WHEAT = register("wheat", new Item.Properties());
    public static final Item BREAD = register("bread", new Item.Properties().food(new FoodProperties.Builder().nutrition(5).saturationModifier(0.6F).build()));
    public static final Item APPLE = register("apple", new Item.Properties().food(new FoodProperties.Builder().nutrition(4).saturationModifier(0.3F).build()));
    public static final Item PORKCHOP = register("porkchop", new Item.Properties().food(new FoodProperties.Builder().nutrition(3).saturationModifier(0.3F).build()));
    public static final Item COOKED_PORKCHOP = register("cooked_porkchop", new Item.Properties().food(new FoodProperties.Builder().nutrition(8).saturationModifier(0.8F).build()));
    public static final Item ROTTEN_FLESH = register("rotten_flesh", new Item.Properties().food(new FoodProperties.Builder().nutrition(4).saturationModifier(0.1F).build()));
    public static final Item IRON_SWORD = register("iron_sword", sword(250, 5.0, -2.4));
    public static final Item DIAMOND_SWORD = register("diamond_sword", sword(1561, 6.0, -2.4));
    public static final Item NETHERITE_SWORD = register("netherite_sword", sword(2031, 7.0, -2.4).fireResistant());
    /**
     * Built with the sword helper, so this pickaxe gets only durability and the two attribute
     * modifiers, whereas the game's tools also carry a tool component that sets their mining speed
     * per block.
     */
    public static final Item IRON_PICKAXE = register("iron_pickaxe", sword(250, 3.0, -2.8));
    public static final Item BUCKET = register("bucket", new Item.Properties().stacksTo(16));
    /**
     * A plain item here, so it cannot place water and leaves nothing behind in crafting, unlike
     * the game's water bucket, which does both and leaves an empty bucket.
     */
    public static final Item WATER_BUCKET = register("water_bucket", new Item.Properties().stacksTo(1));
    public static final Item LAVA_BUCKET = register("lava_bucket", new Item.Properties().stacksTo(1));
    public static final Item PIG_SPAWN_EGG = registerEgg("pig_spawn_egg", EntityType.PIG);
    public static final Item ZOMBIE_SPAWN_EGG = registerEgg("zombie_spawn_egg", EntityType.ZOMBIE);
    public static final Item BARREL = registerBlock(Blocks.BARREL);
    public static final Item BARRIER = registerBlock(Blocks.BARRIER);
    public static final Item BONE_MEAL = register("bone_meal", new Item.Properties());
    public static final Item BOOK = register("book", new Item.Properties());
    public static final Item BUNDLE = register("bundle", new Item.Properties().stacksTo(1));
    public static final Item CHAIN_COMMAND_BLOCK = registerBlock(Blocks.CHAIN_COMMAND_BLOCK);
    public static final Item CLOCK = register("clock", new Item.Properties());
    public static final Item COMMAND_BLOCK = registerBlock(Blocks.COMMAND_BLOCK);
    public static final Item COMPARATOR = registerBlock(Blocks.COMPARATOR);
    public static final Item COMPASS = register("compass", new Item.Properties());
    public static final Item COOKED_BEEF = register("cooked_beef", new Item.Properties().food(new FoodProperties.Builder().nutrition(8).saturationModifier(0.8F).build()));
    public static final Item ENDER_CHEST = registerBlock(Blocks.ENDER_CHEST);
    public static final Item ENDER_EYE = register("ender_eye", new Item.Properties());
    public static final Item END_PORTAL_FRAME = registerBlock(Blocks.END_PORTAL_FRAME);
    public static final Item EXPERIENCE_BOTTLE = register("experience_bottle", new Item.Properties());
    public static final Item FEATHER = register("feather", new Item.Properties());
    public static final Item FILLED_MAP = register("filled_map", new Item.Properties());
    public static final Item GLASS = registerBlock(Blocks.GLASS);
    public static final Item GLISTERING_MELON_SLICE = register("glistering_melon_slice", new Item.Properties());
    public static final Item GLOWSTONE = registerBlock(Blocks.GLOWSTONE);
    /**
     * Only food values here, whereas the game's golden apple can be eaten even when the player is
     * not hungry and grants status effects.
     */
    public static final Item GOLDEN_APPLE = register("golden_apple", new Item.Properties().food(new FoodProperties.Builder().nutrition(4).saturationModifier(1.2F).build()));
    public static final Item GOLD_NUGGET = register("gold_nugget", new Item.Properties());
    public static final Item GRASS_BLOCK = registerBlock(Blocks.GRASS_BLOCK);
    public static final Item IRON_CHAIN = registerBlock(Blocks.IRON_CHAIN);
    /**
     * Only durability here, whereas the game's armor pieces also carry armor attributes and the
     * slot they are worn in.
     */
    public static final Item IRON_CHESTPLATE = register("iron_chestplate", new Item.Properties().durability(240));
    public static final Item KNOWLEDGE_BOOK = register("knowledge_book", new Item.Properties().stacksTo(1));
    public static final Item LADDER = registerBlock(Blocks.LADDER);
    public static final Item LEATHER_BOOTS = register("leather_boots", new Item.Properties().durability(65));
    public static final Item LIGHTNING_ROD = registerBlock(Blocks.LIGHTNING_ROD);
    public static final Item NAME_TAG = register("name_tag", new Item.Properties());
    public static final Item NETHERRACK = registerBlock(Blocks.NETHERRACK);
    public static final Item OAK_SAPLING = registerBlock(Blocks.OAK_SAPLING);
    public static final Item OAK_SIGN = registerBlock(Blocks.OAK_SIGN);
    public static final Item OBSIDIAN = registerBlock(Blocks.OBSIDIAN);
    public static final Item PAPER = register("paper", new Item.Properties());
    public static final Item POTION = register("potion", new Item.Properties().stacksTo(1));
    public static final Item REPEATER = registerBlock(Blocks.REPEATER);
    public static final Item SADDLE = register("saddle", new Item.Properties().stacksTo(1));
    public static final Item SHEARS = register("shears", new Item.Properties().durability(238));
    public static final Item SKELETON_SKULL = registerBlock(Blocks.SKELETON_SKULL);
    public static final Item SPYGLASS = register("spyglass", new Item.Properties().stacksTo(1));
    public static final Item SUNFLOWER = registerBlock(Blocks.SUNFLOWER);
    public static final Item WHITE_BANNER = registerBlock(Blocks.WHITE_BANNER);
    public static final Item WRITABLE_BOOK = register("writable_book", new Item.Properties().stacksTo(1));
    public static final Item ZOMBIE_HEAD = registerBlock(Blocks.ZOMBIE_HEAD);

    private Items() {
    }

    public static void bootstrap() {
    }

    private static Item.Properties sword(int durability, double attackDamage, double attackSpeed) {
        return new Item.Properties().durability(durability).attributes(ItemAttributeModifiers.builder()
                .add(Attributes.ATTACK_DAMAGE, new AttributeModifier(Identifier.withDefaultNamespace("base_attack_damage"), attackDamage,
                        AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
                .add(Attributes.ATTACK_SPEED, new AttributeModifier(Identifier.withDefaultNamespace("base_attack_speed"), attackSpeed,
                        AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
                .build());
    }

    private static Item registerBlock(Block block) {
        Identifier id = BuiltInRegistries.BLOCK.getKey(block);
        // Every block becomes a plain BlockItem here, whereas the game gives several of these
        // blocks their own item classes, such as signs, torches, banners, heads and the tall
        // sunflower.
        return register(id, p -> new BlockItem(block, p), new Item.Properties().useBlockDescriptionPrefix());
    }

    private static Item registerEgg(String name, EntityType<?> type) {
        return register(Identifier.withDefaultNamespace(name), p -> new SpawnEggItem(type, p), new Item.Properties());
    }

    private static Item register(String name, Item.Properties properties) {
        return register(Identifier.withDefaultNamespace(name), Item::new, properties);
    }

    private static Item register(Identifier id, Function<Item.Properties, Item> factory, Item.Properties properties) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, id);
        return Registry.register(BuiltInRegistries.ITEM, key, factory.apply(properties.setId(key)));
    }
}
