// Stand-in for Minecraft's block: a registered kind of block with its properties and one default state.
package net.minecraft.world.level.block;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * One BlockState per block here; in Minecraft a block with properties, like a slab, has several.
 */
public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_ALL = 3;

    private final BlockState defaultState;
    private final String descriptionId;

    public Block(Properties properties) {
        super(properties);
        if (properties.id() == null) {
            throw new IllegalStateException("Block id not set");
        }
        this.descriptionId = properties.id().identifier().toLanguageKey("block");
        this.defaultState = new BlockState(this);
    }

    public Properties properties() {
        return properties;
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public float getExplosionResistance() {
        return properties.explosionResistance();
    }

    public float getFriction() {
        return properties.friction();
    }

    public String getDescriptionId() {
        return descriptionId;
    }

    public MutableComponent getName() {
        return Component.translatable(descriptionId);
    }

    /**
     * Throws for an unregistered block, unlike Minecraft's, which carries its own holder from
     * construction.
     */
    public Holder.Reference<Block> builtInRegistryHolder() {
        return BuiltInRegistries.BLOCK.get(BuiltInRegistries.BLOCK.getKey(this))
                .orElseThrow(() -> new IllegalStateException("Unregistered block " + descriptionId));
    }

    @Override
    public Item asItem() {
        return Item.byBlock(this);
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.BLOCK.getKey(this));
    }
}
