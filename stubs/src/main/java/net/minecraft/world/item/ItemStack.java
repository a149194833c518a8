// Stand-in for Minecraft's item stack: an item, a count and the stack's components over the item's defaults.
package net.minecraft.world.item;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.component.PatchedDataComponentMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.entity.FuelValues;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

import org.jetbrains.annotations.Nullable;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0, null);

    /** {@code {"id": "minecraft:stone", "count": 2, "components": {…}}}; count and components are optional. */
    public static final MapCodec<ItemStack> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.lazyInitialized(() -> BuiltInRegistries.ITEM.holderByNameCodec()).validate(ItemStack::notAir).fieldOf("id").forGetter(ItemStack::getItemHolder),
            Codec.intRange(1, 99).fieldOf("count").orElse(1).forGetter(ItemStack::getCount),
            DataComponentPatch.CODEC.optionalFieldOf("components", DataComponentPatch.EMPTY).forGetter(ItemStack::getComponentsPatch)
    ).apply(i, ItemStack::new));
    public static final Codec<ItemStack> CODEC = MAP_CODEC.codec();
    /** As {@link #CODEC}, with the empty stack as an empty map. */
    public static final Codec<ItemStack> OPTIONAL_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<Pair<ItemStack, T>> decode(DynamicOps<T> ops, T input) {
            boolean empty = ops.getMapValues(input).result().map(entries -> entries.findAny().isEmpty()).orElse(false);
            return empty ? DataResult.success(Pair.of(EMPTY, input)) : CODEC.decode(ops, input);
        }

        @Override
        public <T> DataResult<T> encode(ItemStack input, DynamicOps<T> ops, T prefix) {
            return input.isEmpty() ? DataResult.success(ops.emptyMap()) : CODEC.encode(input, ops, prefix);
        }
    };

    @Nullable
    private final Item item;
    private int count;
    @Nullable
    private final PatchedDataComponentMap components;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this(item.asItem(), count, new PatchedDataComponentMap(item.asItem().components()));
    }

    public ItemStack(Holder<Item> item) {
        this(item.value(), 1);
    }

    public ItemStack(Holder<Item> item, int count) {
        this(item.value(), count);
    }

    public ItemStack(Holder<Item> item, int count, DataComponentPatch patch) {
        this(item.value(), count);
        applyComponents(patch);
    }

    private ItemStack(@Nullable Item item, int count, @Nullable PatchedDataComponentMap components) {
        this.item = item;
        this.count = count;
        this.components = components;
    }

    private static DataResult<Holder<Item>> notAir(Holder<Item> holder) {
        return holder.value() == Items.AIR ? DataResult.error(() -> "Item must not be minecraft:air") : DataResult.success(holder);
    }

    public boolean is(TagKey<Item> tag) {
        return !isEmpty() && getItemHolder().is(tag);
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item item) {
        return getItem() == item;
    }

    /** The registry holder of the stack's item. */
    public Holder<Item> typeHolder() {
        return getItemHolder();
    }

    public Holder<Item> getItemHolder() {
        return getItem().builtInRegistryHolder();
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) {
            this.count = count;
        }
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        setCount(count - amount);
    }

    public ItemStack copy() {
        return isEmpty() ? EMPTY : new ItemStack(item, count, components.copy());
    }

    public ItemStack copyWithCount(int newCount) {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = copy();
        copy.setCount(newCount);
        return copy;
    }

    public DataComponentMap getComponents() {
        return isEmpty() ? DataComponentMap.EMPTY : components;
    }

    public DataComponentPatch getComponentsPatch() {
        return isEmpty() ? DataComponentPatch.EMPTY : components.asPatch();
    }

    @Nullable
    public <T> T set(DataComponentType<T> type, @Nullable T value) {
        return isEmpty() ? null : components.set(type, value);
    }

    public void applyComponents(DataComponentPatch patch) {
        if (!isEmpty()) {
            components.applyPatch(patch);
        }
    }

    @Nullable
    public <T> T get(DataComponentType<? extends T> type) {
        return getComponents().get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T defaultValue) {
        return getComponents().getOrDefault(type, defaultValue);
    }

    public boolean has(DataComponentType<?> type) {
        return getComponents().has(type);
    }

    public int getMaxStackSize() {
        return getOrDefault(DataComponents.MAX_STACK_SIZE, 1);
    }

    public int getMaxDamage() {
        return getOrDefault(DataComponents.MAX_DAMAGE, 0);
    }

    public int getDamageValue() {
        return Math.max(0, Math.min(getOrDefault(DataComponents.DAMAGE, 0), getMaxDamage()));
    }

    public boolean isDamageableItem() {
        // Unlike the game, an unbreakable component does not stop a stack counting as damageable
        // here, so the durability line shows and isDamaged can be true.
        return has(DataComponents.MAX_DAMAGE) && has(DataComponents.DAMAGE);
    }

    public boolean isDamaged() {
        return isDamageableItem() && getDamageValue() > 0;
    }

    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        return custom != null ? custom : getItem().getName(this);
    }

    public ItemAttributeModifiers getAttributeModifiers() {
        return getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
    }

    public int getBurnTime(@Nullable RecipeType<?> recipeType, FuelValues fuelValues) {
        return fuelValues.burnDuration(this);
    }

    public Optional<TooltipComponent> getTooltipImage() {
        // Always empty here, while the game's stack asks its item, which is how bundles show their
        // contents.
        return Optional.empty();
    }

    /** Name, lore, attribute modifiers per slot, and with the advanced flag durability, id and component count. */
    public List<Component> getTooltipLines(Item.TooltipContext context, @Nullable Player player, TooltipFlag flag) {
        List<Component> lines = new ArrayList<>();
        MutableComponent name = Component.empty().append(getHoverName());
        if (has(DataComponents.CUSTOM_NAME)) {
            name.withStyle(ChatFormatting.ITALIC);
        }
        lines.add(name);
        for (Component line : getOrDefault(DataComponents.LORE, ItemLore.EMPTY).lines()) {
            lines.add(Component.empty().append(line).withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
        }
        for (EquipmentSlotGroup slot : EquipmentSlotGroup.values()) {
            List<ItemAttributeModifiers.Entry> entries = getAttributeModifiers().modifiers().stream().filter(e -> e.slot() == slot).toList();
            if (entries.isEmpty()) {
                continue;
            }
            lines.add(Component.empty());
            lines.add(Component.translatable("item.modifiers." + slot.getSerializedName()).withStyle(ChatFormatting.GRAY));
            for (ItemAttributeModifiers.Entry e : entries) {
                lines.add(modifierLine(e));
            }
        }
        if (flag.isAdvanced()) {
            if (isDamaged()) {
                lines.add(Component.translatable("item.durability", getMaxDamage() - getDamageValue(), getMaxDamage()));
            }
            lines.add(Component.literal(String.valueOf(BuiltInRegistries.ITEM.getKey(getItem()))).withStyle(ChatFormatting.DARK_GRAY));
            int size = getComponents().size();
            if (size > 0) {
                lines.add(Component.translatable("item.components", size).withStyle(ChatFormatting.DARK_GRAY));
            }
        }
        NeoForge.EVENT_BUS.post(new ItemTooltipEvent(this, player, lines, flag, context));
        return lines;
    }

    private static Component modifierLine(ItemAttributeModifiers.Entry e) {
        AttributeModifier m = e.modifier();
        Component attributeName = Component.translatable(e.attribute().value().getDescriptionId());
        // Fixed bases stand in for the game's, which adds the viewing player's own base attribute
        // value, and only when a player is given. For example, a base_attack_damage modifier with
        // amount 5 shows as an equals line of 6, as for a default player.
        double base = 0.0;
        // Only the id's path is compared, so a modifier with that path in any namespace gets the
        // base, while the game matches the full default-namespace id.
        if (e.attribute().equals(Attributes.ATTACK_DAMAGE) && m.id().getPath().equals("base_attack_damage")) {
            base = 1.0;
        } else if (e.attribute().equals(Attributes.ATTACK_SPEED) && m.id().getPath().equals("base_attack_speed")) {
            base = 4.0;
        }
        double amount = m.amount();
        if (m.operation() != AttributeModifier.Operation.ADD_VALUE) {
            amount *= 100.0;
        }
        int op = m.operation().ordinal();
        if (base != 0.0) {
            return Component.literal(" ").append(Component.translatable("attribute.modifier.equals." + op, format(amount + base), attributeName))
                    .withStyle(ChatFormatting.DARK_GREEN);
        }
        if (amount >= 0) {
            return Component.translatable("attribute.modifier.plus." + op, format(amount), attributeName).withStyle(ChatFormatting.BLUE);
        }
        return Component.translatable("attribute.modifier.take." + op, format(-amount), attributeName).withStyle(ChatFormatting.RED);
    }

    private static String format(double value) {
        // The game formats with the pattern #.## and rounds half to even. Here 1.999 is not whole,
        // rounds to 2.0 and prints "2.0" where the game shows "2", and 0.125 becomes 0.13 where
        // the game shows 0.12.
        return value == Math.floor(value) ? Long.toString((long) value) : Double.toString(Math.round(value * 100.0) / 100.0);
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem() && (a.isEmpty() && b.isEmpty() || a.getComponents().equals(b.getComponents()));
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
