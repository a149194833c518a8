package dev.pellatec.embersquesting.client.editor;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.texture.ItemStackTexture;
import com.lowdragmc.lowdraglib2.utils.search.IResultHandler;
import com.mojang.serialization.JsonOps;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.ui.Description;
import dev.pellatec.embersquesting.client.ui.QuestNode;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.text.ItemRef;
import dev.pellatec.embersquesting.reward.RewardTable;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Util;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.Level;

/**
 * Searching and display of the ids a {@link RefField.Kind} refers to, on the client.
 */
public final class Refs {

    private Refs() {
    }

    /**
     * Most results {@link #search} emits.
     */
    private static final int LIMIT = 500;

    /**
     * Advancement id to title, snapshotted from the client's advancement tree.
     */
    private static volatile Map<String, String> advancements = Map.of();

    // ---- search -------------------------------------------------------

    /**
     * Emits the ids whose id or shown name contains {@code query}, case-insensitively, up to
     * {@link #LIMIT}.
     */
    public static void search(RefField.Kind kind, String query, IResultHandler<String> out) {
        // Only the needle is lower-cased; ids are matched as they are.
        String needle = query.trim().toLowerCase(Locale.ROOT);
        Stream<String> ids = switch (kind) {
            // Items come in registry order; the other key lists are sorted. Tags always come after
            // plain ids. With an empty query the limit can therefore cut off all the tags.
            case ITEM -> items();
            case ITEM_OR_TAG -> Stream.concat(items(), tags(BuiltInRegistries.ITEM));
            case ENTITY -> keys(BuiltInRegistries.ENTITY_TYPE);
            case ENTITY_OR_TAG -> Stream.concat(keys(BuiltInRegistries.ENTITY_TYPE),
                    tags(BuiltInRegistries.ENTITY_TYPE));
            // Stays empty until snapshotAdvancements has run. The snapshot map keeps its keys
            // sorted.
            case ADVANCEMENT -> advancements.keySet().stream();
            case QUEST -> ClientQuests.book().quests().keySet().stream().sorted();
            // Without a connection there is nothing to list.
            case DIMENSION -> connection().map(c -> c.levels().stream()
                    .map(k -> k.identifier().toString()).sorted()).orElseGet(Stream::empty);
            case BIOME -> connection().map(c -> c.registryAccess().lookupOrThrow(Registries.BIOME))
                    .map(r -> Stream.concat(keys(r), tags(r))).orElseGet(Stream::empty);
            // No client-side list of these; offer the ids the quests already use.
            case STRUCTURE -> used("structure").stream();
            case LOOT_TABLE -> used("table").stream();
            case TABLE -> ClientQuests.book().tables().keySet().stream().sorted();
        };
        // Matches the id or the shown name; advancements by their snapshotted title.
        ids.filter(id -> needle.isEmpty() || id.contains(needle)
                || text(kind, id).toLowerCase(Locale.ROOT).contains(needle))
                .limit(LIMIT).forEach(out::acceptResult);
    }

    // ---- display ------------------------------------------------------

    /**
     * The item stack shown as the icon of {@code id}, or empty when there is none.
     */
    public static ItemStack icon(RefField.Kind kind, String id) {
        // Quest and table ids are looked up in the book before any id parsing.
        if (kind == RefField.Kind.QUEST) {
            Quest quest = ClientQuests.book().quests().get(id);
            return quest == null ? ItemStack.EMPTY : QuestNode.icon(quest);
        }
        if (kind == RefField.Kind.TABLE) {
            RewardTable table = ClientQuests.book().tables().get(id);
            return table == null ? ItemStack.EMPTY
                    : table.stack(Minecraft.getInstance().level.registryAccess());
        }
        boolean tag = id.startsWith("#");
        // A plain item id may carry components; ItemRef builds the stack from the whole form.
        if (!tag && !id.isEmpty()
                && (kind == RefField.Kind.ITEM || kind == RefField.Kind.ITEM_OR_TAG)) {
            return ItemRef.parse(id, 1).stack(Minecraft.getInstance().level.registryAccess());
        }
        Identifier rl = Identifier.tryParse(tag ? id.substring(1) : id);
        if (id.isEmpty() || rl == null) return ItemStack.EMPTY;
        return switch (kind) {
            // Only tags and unparseable ids reach here, because plain item ids returned above. A
            // tag shows its first member.
            case ITEM, ITEM_OR_TAG -> first(BuiltInRegistries.ITEM, rl).map(ItemStack::new).orElse(ItemStack.EMPTY);
            // A plain id looks up the entity itself; a tag uses its first member.
            case ENTITY, ENTITY_OR_TAG -> (tag ? first(BuiltInRegistries.ENTITY_TYPE, rl)
                    : BuiltInRegistries.ENTITY_TYPE.getOptional(rl))
                    // The spawn egg, or an iron sword for entities without one.
                    .flatMap(SpawnEggItem::byId).map(ItemStack::new)
                    .orElseGet(() -> new ItemStack(Items.IRON_SWORD));
            case ADVANCEMENT -> advancement(rl).flatMap(h -> h.value().display())
                    .map(DisplayInfo::getIcon).map(ItemStackTemplate::create).orElse(ItemStack.EMPTY);
            // No icon for these kinds.
            case QUEST, STRUCTURE, LOOT_TABLE, TABLE -> ItemStack.EMPTY;
            // Only the nether and the end have their own icons; every other dimension shows grass.
            case DIMENSION -> new ItemStack(rl.equals(Level.NETHER.identifier()) ? Items.NETHERRACK
                    : rl.equals(Level.END.identifier()) ? Items.END_PORTAL_FRAME : Items.GRASS_BLOCK);
            case BIOME -> new ItemStack(Items.GRASS_BLOCK);
        };
    }

    /**
     * The icon as a texture; quests and declared textures draw their own.
     */
    public static IGuiTexture texture(RefField.Kind kind, String id) {
        if (kind == RefField.Kind.QUEST) {
            Quest quest = ClientQuests.book().quests().get(id);
            return quest == null ? IGuiTexture.EMPTY : QuestNode.texture(quest);
        }
        // A declared texture wins over the kind's item icon.
        return QuestNode.isTexture(id) ? QuestNode.texture(id) : new ItemStackTexture(icon(kind, id));
    }

    /**
     * The display name of {@code id}, or the raw id when nothing better is known. A quest's
     * title is followed by its chapter.
     */
    public static Component name(RefField.Kind kind, String id) {
        if (kind == RefField.Kind.QUEST) {
            Quest quest = ClientQuests.book().quests().get(id);
            return quest == null ? Component.literal(id)
                    : Description.legacy(quest.title()).copy()
                        .append(Component.literal(" " + quest.chapter()).withStyle(ChatFormatting.GRAY));
        }
        if (kind == RefField.Kind.TABLE) {
            RewardTable table = ClientQuests.book().tables().get(id);
            return table == null || table.title().isEmpty() ? Component.literal(id)
                    : Description.legacy(table.title());
        }
        // Tags of any kind.
        if (id.startsWith("#")) return Component.translatable("embersquesting.editor.ref.tag", id);
        Component fallback = Component.literal(id);
        // Items take the hover name of their stack.
        if (kind == RefField.Kind.ITEM || kind == RefField.Kind.ITEM_OR_TAG) {
            // Items with no stack fall back to the raw id.
            ItemStack stack = icon(kind, id);
            return stack.isEmpty() ? fallback : stack.getHoverName();
        }
        Identifier rl = Identifier.tryParse(id);
        if (id.isEmpty() || rl == null) return fallback;
        return switch (kind) {
            case ENTITY, ENTITY_OR_TAG -> BuiltInRegistries.ENTITY_TYPE.getOptional(rl)
                    .map(EntityType::getDescription).orElse(fallback);
            case ADVANCEMENT -> advancement(rl).flatMap(h -> h.value().display())
                    .map(DisplayInfo::getTitle).orElse(fallback);
            // The key follows the description-id form, e.g. minecraft:plains gives
            // "biome.minecraft.plains". The raw id is shown when that key has no translation.
            case BIOME -> Component.translatableWithFallback(
                    Util.makeDescriptionId("biome", rl), id);
            // Listed only to keep the switch exhaustive; item kinds returned above.
            case ITEM, ITEM_OR_TAG, QUEST, DIMENSION, STRUCTURE, LOOT_TABLE, TABLE -> fallback;
        };
    }

    /**
     * Every item but air, as stacks, in registry order.
     */
    public static List<ItemStack> itemSnapshot() {
        return BuiltInRegistries.ITEM.stream().filter(i -> i != Items.AIR).map(ItemStack::new).toList();
    }

    /**
     * A kind's tags, in display form, or empty.
     */
    public static List<String> tagSnapshot(RefField.Kind kind) {
        return switch (kind) {
            case ITEM_OR_TAG -> tags(BuiltInRegistries.ITEM).toList();
            case ENTITY_OR_TAG -> tags(BuiltInRegistries.ENTITY_TYPE).toList();
            case BIOME -> connection().map(c -> tags(c.registryAccess().lookupOrThrow(Registries.BIOME)).toList())
                    .orElseGet(List::of);
            default -> List.of();
        };
    }

    /**
     * Whether {@code s} could name one of {@code kind}'s things: an existing quest or table, or
     * else a namespaced id, with a leading {@code #} for kinds that take tags. Empty is valid in
     * every kind.
     */
    public static boolean valid(RefField.Kind kind, String s) {
        // Empty is accepted before any kind rule applies.
        if (s.isEmpty()) return true;
        if (kind == RefField.Kind.QUEST) return ClientQuests.book().quests().containsKey(s);
        if (kind == RefField.Kind.TABLE) return ClientQuests.book().tables().containsKey(s);
        // Plain ENTITY and ITEM take no tags, so a leading # makes them fail the namespace test.
        boolean tags = kind == RefField.Kind.ITEM_OR_TAG || kind == RefField.Kind.ENTITY_OR_TAG
                || kind == RefField.Kind.BIOME || kind == RefField.Kind.STRUCTURE;
        // Item kinds are checked by their bare item id.
        String id = tags && s.startsWith("#") ? s.substring(1)
                : (kind == RefField.Kind.ITEM || kind == RefField.Kind.ITEM_OR_TAG) ? ItemRef.id(s) : s;
        // An explicit namespace is required: "minecraft:stone" passes, while "stone" and ":stone"
        // fail. This holds even though tryParse would accept a bare path.
        return id.indexOf(':') > 0 && Identifier.tryParse(id) != null;
    }

    /**
     * Whether {@code id} currently exists in {@code kind}. Kinds that cannot be checked here
     * count as known when valid.
     */
    public static boolean known(RefField.Kind kind, String id) {
        if (!valid(kind, id)) return false;
        boolean tag = id.startsWith("#");
        // Item ids are looked up without their components.
        Identifier rl = Identifier.parse(tag ? id.substring(1) : ItemRef.id(id));
        // A declared texture is known if its resource exists.
        if (QuestNode.isTexture(id)) {
            // This check comes before the kind switch, so a texture id counts as known only if its
            // resource exists.
            return Minecraft.getInstance().getResourceManager().getResource(rl).isPresent();
        }
        return switch (kind) {
            case ITEM, ITEM_OR_TAG -> tag ? BuiltInRegistries.ITEM
                    .get(TagKey.create(Registries.ITEM, rl)).isPresent()
                    : BuiltInRegistries.ITEM.containsKey(rl);
            case ENTITY, ENTITY_OR_TAG -> tag ? BuiltInRegistries.ENTITY_TYPE
                    .get(TagKey.create(Registries.ENTITY_TYPE, rl)).isPresent()
                    : BuiltInRegistries.ENTITY_TYPE.containsKey(rl);
            // With no connection, dimensions and biomes cannot be checked, so they count as known.
            case DIMENSION -> connection().map(c -> c.levels().stream()
                    .anyMatch(k -> k.identifier().equals(rl))).orElse(true);
            case BIOME -> connection().map(c -> c.registryAccess().lookupOrThrow(Registries.BIOME))
                    .map(r -> tag ? r.get(TagKey.create(Registries.BIOME, rl)).isPresent()
                            : r.containsKey(rl)).orElse(true);
            // Quests and tables were already checked by valid; the rest have no list to check here.
            case ADVANCEMENT, QUEST, STRUCTURE, LOOT_TABLE, TABLE -> true;
        };
    }

    /**
     * Every primitive value under {@code key} in any quest's encoded form, sorted.
     */
    private static Set<String> used(String key) {
        // The sorted set also drops duplicate values used by several quests.
        Set<String> out = new TreeSet<>();
        // A quest whose encoding fails contributes nothing.
        ClientQuests.book().quests().values().forEach(q -> Quest.CODEC.encodeStart(JsonOps.INSTANCE, q)
                .result().ifPresent(json -> collect(json, key, out)));
        return out;
    }

    private static void collect(JsonElement json, String key, Set<String> out) {
        if (json.isJsonArray()) {
            json.getAsJsonArray().forEach(e -> collect(e, key, out));
        } else if (json instanceof JsonObject obj) {
            obj.entrySet().forEach(e -> {
                // A matching key with an object or array value is searched further, not collected.
                if (e.getKey().equals(key) && e.getValue().isJsonPrimitive())
                    out.add(e.getValue().getAsString());
                else collect(e.getValue(), key, out);
            });
        }
    }

    // ---- enumeration --------------------------------------------------

    private static Stream<String> items() {
        // Air is not an item.
        return BuiltInRegistries.ITEM.stream().filter(i -> i != Items.AIR)
                .map(i -> BuiltInRegistries.ITEM.getKey(i).toString());
    }

    private static Stream<String> keys(Registry<?> registry) {
        return registry.keySet().stream().map(Identifier::toString).sorted();
    }

    private static Stream<String> tags(Registry<?> registry) {
        // Tag ids get a leading '#', e.g. "#minecraft:logs", the same form valid and known expect.
        return registry.listTagIds().map(t -> "#" + t.location()).sorted();
    }

    /**
     * Snapshots id to title for every advancement with a display in the client's tree.
     */
    static void snapshotAdvancements() {
        // The map is built locally and assigned in one write, so searches never see it half
        // filled. Its sorted keys give the search its alphabetical order.
        Map<String, String> names = new TreeMap<>();
        // Only nodes with a display are kept. With no connection the snapshot is empty.
        connection().ifPresent(c -> c.getAdvancements().getTree().nodes()
                .forEach(n -> n.holder().value().display().ifPresent(d ->
                        names.put(n.holder().id().toString(), d.getTitle().getString()))));
        advancements = names;
    }

    private static String text(RefField.Kind kind, String id) {
        // Only advancements use the snapshotted title. Every other kind builds its display name
        // for each candidate.
        return kind == RefField.Kind.ADVANCEMENT ? advancements.getOrDefault(id, id) : name(kind, id).getString();
    }

    // ---- helpers ------------------------------------------------------

    /**
     * The first member of the tag {@code rl}, if any.
     */
    private static <T> Optional<T> first(Registry<T> registry, Identifier rl) {
        // The first member follows the tag's own order. A missing or empty tag gives empty.
        return registry.get(TagKey.create(registry.key(), rl)).flatMap(set -> set.stream().findFirst())
                .map(Holder::value);
    }

    private static Optional<AdvancementHolder> advancement(Identifier rl) {
        // Optional.map turns an unknown advancement's null into empty.
        return connection().map(c -> c.getAdvancements().get(rl));
    }

    private static Optional<ClientPacketListener> connection() {
        return Optional.ofNullable(Minecraft.getInstance().getConnection());
    }
}
