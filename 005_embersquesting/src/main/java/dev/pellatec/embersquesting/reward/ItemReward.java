package dev.pellatec.embersquesting.reward;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.Constants;

import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Grants items by item id, optionally with data components (enchantments, a custom
 * name, potion contents, lore, ...). {@code item} names the base item; {@code components}
 * holds a component map that is parsed through {@link ItemStack#CODEC}.
 *
 * <p>Giving splits counts that exceed the item's max stack size across multiple stacks.</p>
 */
public record ItemReward(Identifier item, int count, Optional<CompoundTag> components) implements Reward {
    /**
     * The count is at least 1 and defaults to 1. The components are kept as a tag and only parsed
     * when the reward is given.
     */
    public static final MapCodec<ItemReward> CODEC = RecordCodecBuilder.mapCodec(instance -> instance
            .group(
                    Identifier.CODEC.fieldOf("item").forGetter(ItemReward::item),
                    Codec.intRange(1, Integer.MAX_VALUE).optionalFieldOf("count", 1).forGetter(ItemReward::count),
                    TagParser.FLATTENED_CODEC.optionalFieldOf("components").forGetter(ItemReward::components))
            .apply(instance, ItemReward::new));

    /** A reward without components. */
    public ItemReward(Identifier item, int count) {
        this(item, count, Optional.empty());
    }

    @Override
    public RewardType<?> type() {
        return Rewards.ITEM;
    }

    @Override
    public void give(ServerPlayer player) {
        ItemStack stack = stack(player.registryAccess());
        // Only an unknown item id ends up here. Components that fail to parse fall back to the
        // bare item instead.
        if (stack.isEmpty()) {
            Constants.LOGGER.warn("Unknown reward item: {}", item);
            return;
        }
        for (int left = count; left > 0;) {
            // This uses the max stack size of the stack with components applied, since components
            // can change it. For example, a count of 100 with a max of 64 gives stacks of 64 and
            // 36.
            int n = Math.min(left, stack.getMaxStackSize());
            left -= n;
            // Each stack is a fresh copy, so the template stack is never mutated.
            player.getInventory().placeItemBackInInventory(stack.copyWithCount(n));
        }
    }

    /** The item with its components applied, falling back to the bare item if they don't parse */
    private ItemStack stack(HolderLookup.Provider registries) {
        ItemStack base = icon();
        if (base.isEmpty() || components.isEmpty()) {
            return base;
        }
        // This builds the id/count/components shape that ItemStack.CODEC reads. The count of 1 is
        // a placeholder because give sets the real count through copyWithCount.
        CompoundTag tag = new CompoundTag();
        tag.putString("id", item.toString());
        tag.putInt("count", 1);
        tag.put("components", components.get());
        // The registry-aware context lets registry-backed components resolve. Any parse error
        // is logged and yields the bare item.
        var result = ItemStack.CODEC.parse(registries.createSerializationContext(NbtOps.INSTANCE), tag);
        result.error().ifPresent(e -> Constants.LOGGER.warn("Invalid components for reward item {}: {}", item, e.message()));
        return result.result().orElse(base);
    }

    @Override
    public Component describe() {
        ItemStack icon = icon();
        // An unknown item is shown as its raw id.
        return Component.translatable(
                "embersquesting.reward.item",
                count,
                icon.isEmpty() ? Component.literal(item.toString()) : icon.getHoverName());
    }

    @Override
    public ItemStack icon() {
        return BuiltInRegistries.ITEM.getOptional(item)
                .map(ItemStack::new)
                .orElse(ItemStack.EMPTY);
    }
}
