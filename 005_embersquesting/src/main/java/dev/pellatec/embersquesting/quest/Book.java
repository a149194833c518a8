package dev.pellatec.embersquesting.quest;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.reward.ItemReward;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.util.StringRepresentable;

/**
 * Settings of one quest book, from its {@code book.json}: how it is listed, its look, the quest
 * book item, its chapter groups, its emergency items and when it opens by itself.
 *
 * @param tab       whether the book has a tab of its own in the book list
 * @param item      the quest book item of this book
 * @param inventory how inventories point at quests that want an item
 * @param defaults  quest defaults for every chapter of the book
 * @param groups    the chapter groups, by id
 * @param opens     when the book opens by itself
 */
public record Book(String title, String icon, int order, boolean tab, String style, BookItem item,
                   Inventory inventory, Defaults defaults, Map<String, Group> groups, Emergency emergency,
                   List<Rule> opens) {

    public static final Book DEFAULT = new Book("", "", 0, false, "", BookItem.DEFAULT, Inventory.DEFAULT,
            Defaults.NONE, Map.of(), Emergency.NONE, List.of());

    public static final Codec<Book> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.optionalFieldOf("title", "").forGetter(Book::title),
            Codec.STRING.optionalFieldOf("icon", "").forGetter(Book::icon),
            Codec.INT.optionalFieldOf("order", 0).forGetter(Book::order),
            Codec.BOOL.optionalFieldOf("tab", false).forGetter(Book::tab),
            Codec.STRING.optionalFieldOf("style", "").forGetter(Book::style),
            BookItem.CODEC.optionalFieldOf("item", BookItem.DEFAULT).forGetter(Book::item),
            Inventory.CODEC.optionalFieldOf("inventory", Inventory.DEFAULT).forGetter(Book::inventory),
            Defaults.CODEC.optionalFieldOf("defaults", Defaults.NONE).forGetter(Book::defaults),
            Codec.unboundedMap(Codec.STRING, Group.CODEC).optionalFieldOf("groups", Map.of()).forGetter(Book::groups),
            Emergency.CODEC.optionalFieldOf("emergency", Emergency.NONE).forGetter(Book::emergency),
            Rule.CODEC.listOf().optionalFieldOf("opens", List.of()).forGetter(Book::opens)
    ).apply(instance, Book::new));

    /** A chapter group of the sidebar. */
    public record Group(String title, String icon, Optional<Integer> order) {
        public static final Codec<Group> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.optionalFieldOf("title", "").forGetter(Group::title),
                Codec.STRING.optionalFieldOf("icon", "").forGetter(Group::icon),
                Codec.INT.optionalFieldOf("order").forGetter(Group::order)
        ).apply(instance, Group::new));
    }

    /**
     * The quest book item: its name and lore, its cover colour and tint (as {@code #rrggbb}), an
     * emblem on the cover, whether it glints, whether it is kept on death, and when it is given.
     */
    public record BookItem(String name, List<String> lore, String color, String tint, Optional<Emblem> emblem,
                           boolean glint, boolean soulbound, Spawn spawn) {
        public static final BookItem DEFAULT = new BookItem("", List.of(), "", "", Optional.empty(), false, false,
                Spawn.DEFAULT);

        public static final Codec<BookItem> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.optionalFieldOf("name", "").forGetter(BookItem::name),
                Codec.STRING.listOf().optionalFieldOf("lore", List.of()).forGetter(BookItem::lore),
                Codec.STRING.optionalFieldOf("color", "").forGetter(BookItem::color),
                Codec.STRING.optionalFieldOf("tint", "").forGetter(BookItem::tint),
                Emblem.CODEC.optionalFieldOf("emblem").forGetter(BookItem::emblem),
                Codec.BOOL.optionalFieldOf("glint", false).forGetter(BookItem::glint),
                Codec.BOOL.optionalFieldOf("soulbound", false).forGetter(BookItem::soulbound),
                Spawn.CODEC.optionalFieldOf("spawn", Spawn.DEFAULT).forGetter(BookItem::spawn)
        ).apply(instance, BookItem::new));
    }

    /** An icon drawn on the book's cover, tinted. */
    public record Emblem(String icon, int tint) {
        public static final Codec<Emblem> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("icon").forGetter(Emblem::icon),
                IconSpec.TINT.optionalFieldOf("tint", IconSpec.WHITE).forGetter(Emblem::tint)
        ).apply(instance, Emblem::new));
    }

    /** Whether a player gets the book on first joining, and again after dying without it. */
    public record Spawn(boolean give, boolean respawn) {
        public static final Spawn DEFAULT = new Spawn(false, false);

        public static final Codec<Spawn> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.BOOL.optionalFieldOf("give", false).forGetter(Spawn::give),
                Codec.BOOL.optionalFieldOf("respawn", false).forGetter(Spawn::respawn)
        ).apply(instance, Spawn::new));
    }

    /**
     * Whether item tooltips in inventories tell that a quest wants the item, and whether the open
     * key over such an item opens that quest.
     */
    public record Inventory(boolean tooltip, boolean key) {
        public static final Inventory DEFAULT = new Inventory(true, true);

        public static final Codec<Inventory> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.BOOL.optionalFieldOf("tooltip", true).forGetter(Inventory::tooltip),
                Codec.BOOL.optionalFieldOf("key", true).forGetter(Inventory::key)
        ).apply(instance, Inventory::new));
    }

    /** Items a player may ask for when stuck, at most once per {@code cooldown} seconds. */
    public record Emergency(List<ItemReward> items, int cooldown) {
        public static final Emergency NONE = new Emergency(List.of(), 300);

        public static final Codec<Emergency> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                ItemReward.CODEC.codec().listOf().optionalFieldOf("items", List.of()).forGetter(Emergency::items),
                Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("cooldown", NONE.cooldown).forGetter(Emergency::cooldown)
        ).apply(instance, Emergency::new));
    }

    /** The book opens by itself at {@code on}, on {@code chapter} (empty for the first one). */
    public record Rule(On on, String chapter) {
        public static final Codec<Rule> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                On.CODEC.fieldOf("on").forGetter(Rule::on),
                Codec.STRING.optionalFieldOf("chapter", "").forGetter(Rule::chapter)
        ).apply(instance, Rule::new));
    }

    /** When a book-open rule applies. */
    public enum On implements StringRepresentable {
        FIRST_JOIN,
        JOIN,
        RESPAWN;

        public static final Codec<On> CODEC = StringRepresentable.fromEnum(On::values);

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
