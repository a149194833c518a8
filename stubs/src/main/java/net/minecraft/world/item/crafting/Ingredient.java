// Stand-in for Minecraft's ingredient: an item tag, or a list of items, that a recipe slot accepts.
package net.minecraft.world.item.crafting;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.display.SlotDisplay;

import org.jetbrains.annotations.Nullable;

public final class Ingredient {
    /** {@code {"item": id}} as {@code id}, {@code {"tag": id}} as {@code #id}. */
    private static final Codec<String> OBJECT = Codec.either(Codec.STRING.fieldOf("item").codec(),
            Codec.STRING.fieldOf("tag").codec()).xmap(e -> e.map(item -> item, tag -> "#" + tag),
            s -> s.startsWith("#") ? Either.right(s.substring(1)) : Either.left(s));
    /**
     * Each id can also be written as an {"item": id} or {"tag": id} object. The game's current
     * ingredient codec reads only a "#tag" string, an id string or a list of ids.
     */
    private static final Codec<String> ENTRY = Codec.either(Codec.STRING, OBJECT).xmap(e -> e.map(s -> s, s -> s), Either::left);
    private static final Codec<Holder<Item>> ITEM = ENTRY.comapFlatMap(Ingredient::readItem,
            h -> String.valueOf(h.unwrapKey().orElseThrow().identifier()));
    /**
     * {@code "#minecraft:logs"}, {@code "minecraft:stick"}, {@code ["minecraft:coal", "minecraft:charcoal"]}; each
     * id also as {@code {"item": id}} or {@code {"tag": id}}.
     */
    public static final Codec<Ingredient> CODEC = Codec.either(ENTRY, ITEM.listOf()).comapFlatMap(Ingredient::read, Ingredient::write);

    @Nullable
    private final TagKey<Item> tag;
    private final List<Holder<Item>> items;

    private Ingredient(@Nullable TagKey<Item> tag, List<Holder<Item>> items) {
        this.tag = tag;
        this.items = items;
    }

    public static Ingredient of(TagKey<Item> tag) {
        return new Ingredient(tag, List.of());
    }

    private static DataResult<Holder<Item>> readItem(String text) {
        Identifier id = Identifier.tryParse(text);
        if (id == null) {
            return DataResult.error(() -> "Not a valid item id: " + text);
        }
        return BuiltInRegistries.ITEM.get(id).filter(h -> h.value() != Items.AIR)
                .map(h -> DataResult.success((Holder<Item>) h))
                .orElseGet(() -> DataResult.error(() -> "Unknown item: " + text));
    }

    private static DataResult<Ingredient> read(Either<String, List<Holder<Item>>> either) {
        return either.map(text -> {
            if (text.startsWith("#")) {
                Identifier id = Identifier.tryParse(text.substring(1));
                return id == null ? DataResult.error(() -> "Not a valid tag id: " + text) : DataResult.success(of(TagKey.create(Registries.ITEM, id)));
            }
            return readItem(text).map(h -> new Ingredient(null, List.of(h)));
        }, list -> list.isEmpty() ? DataResult.error(() -> "Item array cannot be empty") : DataResult.success(new Ingredient(null, List.copyOf(list))));
    }

    private static Either<String, List<Holder<Item>>> write(Ingredient ingredient) {
        if (ingredient.tag != null) {
            return Either.left("#" + ingredient.tag.location());
        }
        if (ingredient.items.size() == 1) {
            return Either.left(String.valueOf(ingredient.items.get(0).unwrapKey().orElseThrow().identifier()));
        }
        return Either.right(ingredient.items);
    }

    /** The accepted items: the tag's current members, or the listed items. */
    public Stream<Holder<Item>> items() {
        if (tag != null) {
            List<Holder<Item>> members = new ArrayList<>();
            BuiltInRegistries.ITEM.getTagOrEmpty(tag).forEach(members::add);
            return members.stream();
        }
        return items.stream();
    }

    public SlotDisplay display() {
        if (tag != null) {
            return new SlotDisplay.TagSlotDisplay(tag);
        }
        List<SlotDisplay> slots = items.stream().map(h -> (SlotDisplay) new SlotDisplay.ItemSlotDisplay(h)).toList();
        return slots.size() == 1 ? slots.get(0) : new SlotDisplay.Composite(slots);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Ingredient i && Objects.equals(tag, i.tag) && items.equals(i.items);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tag, items);
    }

    @Override
    public String toString() {
        return "Ingredient" + write(this).map(s -> s, l -> l.toString());
    }
}
