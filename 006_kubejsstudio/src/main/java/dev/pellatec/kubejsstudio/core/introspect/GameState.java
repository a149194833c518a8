package dev.pellatec.kubejsstudio.core.introspect;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;

import dev.pellatec.kubejsstudio.Platform;
import dev.pellatec.kubejsstudio.client.intel.ArgKind;
import dev.pellatec.kubejsstudio.core.op.AttributeMod;
import dev.pellatec.kubejsstudio.core.op.PropertyField;
import dev.pellatec.kubejsstudio.core.op.SetProperty;
import dev.pellatec.kubejsstudio.core.serializer.FlatNames;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.locale.Language;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ReloadableServerRegistries;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Util;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * Live game data lookups (registry ids, tags, recipes, loot tables, translation keys), read from
 * the client's registries and the integrated server.
 */
public final class GameState {

    private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** The operation names an attribute modifier accepts. */
    public static final List<String> ATTRIBUTE_OPERATIONS =
            List.of("add_value", "add_multiplied_base", "add_multiplied_total");
    /** The equipment slot names an attribute modifier accepts. */
    public static final List<String> ATTRIBUTE_SLOTS =
            List.of("any", "mainhand", "offhand", "hand", "head", "chest", "legs", "feet", "armor", "body",
                    "saddle");

    /**
     * Lazily filled caches. itemIds, recipeTypeIds, recipeSerializerIds and recipeSchemaIds are
     * built once and never dropped by invalidate(), so they keep the first values read.
     */
    private static List<String> itemIds, tagIds, recipeTypeIds, recipeSerializerIds, recipeIds;
    private static Set<String> recipeSchemaIds;

    /**
     * Per-registry caches keyed by the registry path as the caller passed it. An unknown registry
     * is cached as an empty list until invalidate().
     */
    private static final Map<String, List<String>> regElementIds = new HashMap<>();
    private static final Map<String, List<String>> regTagIds = new HashMap<>();
    private static Map<String, Object> builderInfos;

    private static Set<String> allTagIds;
    private static List<String> modIds;
    private static List<String> langKeys;
    private static Language langSource;

    public static MinecraftServer server() {
        return Minecraft.getInstance().getSingleplayerServer();
    }

    /** Drop the cached recipe ids, tag ids, registry lists and builder info (call after reloads). */
    public static void invalidate() {
        recipeIds = null;
        tagIds = null;
        regElementIds.clear();
        regTagIds.clear();
        builderInfos = null;
        allTagIds = null;
        langKeys = null;
    }

    // ---- registry access ---------------------------------------------------------------------------

    /** Ids registered in the named registry ({@code entity_type}, {@code sound_event}, ...), sorted. */
    public static List<String> elementIds(String reg) {
        // computeIfAbsent also stores an empty result. A registry that is not yet synced when
        // first asked stays empty here until invalidate().
        return regElementIds.computeIfAbsent(reg, GameState::collectElementIds);
    }

    /** Tag keys defined in the named registry, as {@code minecraft:path} (never {@code #}). */
    public static List<String> tagIds(String reg) {
        return regTagIds.computeIfAbsent(reg, GameState::collectTagIds);
    }

    /**
     * True when {@code id} names a tag defined in <b>any</b> registry the world has loaded —
     * vanilla, a mod's custom registry, or one synced from the server. Tag vocabulary lives in the
     * registry the tag is <em>for</em> ({@code cookbook:staple} is a tag on items, not blocks), so
     * looking only at items/blocks misses mod-registry tags and wrongly reports them unknown.
     * Accepts with or without a leading {@code #}.
     */
    public static boolean anyTagExists(String id) {
        // Built once from every built-in registry plus every registry synced over the connection.
        // The set is kept until invalidate(), so tags loaded later are not seen before that.
        if (allTagIds == null) {
            Set<String> s = new HashSet<>();
            for (Registry<?> r : BuiltInRegistries.REGISTRY) r.listTagIds().forEach(t -> s.add(t.location().toString()));
            ClientPacketListener conn = Minecraft.getInstance().getConnection();
            // No connection (main menu) means only built-in registry tags are collected. That
            // smaller set is still cached.
            if (conn != null) {
                conn.registryAccess().registries().forEach(
                        e -> e.value().listTagIds().forEach(t -> s.add(t.location().toString())));
            }
            allTagIds = s;
        }
        // Only one leading '#' is stripped: "#minecraft:logs" and "minecraft:logs" both match,
        // "##minecraft:logs" does not.
        return allTagIds.contains(id.startsWith("#") ? id.substring(1) : id);
    }

    /**
     * Resolve {@code id} against items, blocks, entities, fluids, sounds, <b>plus any tag defined in
     * any registry</b> (vanilla, a mod's custom registry, a server-synced one) and describe it as
     * {@code [kind, id]} (a {@code #}-prefixed tag keeps its {@code #}), or {@code null} if it
     * resolves to nothing.
     */
    public static String[] describeId(String id) {
        String bare = id.startsWith("#") ? id.substring(1) : id;
        if (id.startsWith("#")) {
            // A tag, not an element. Tag vocabulary lives in whichever registry the tag is FOR — often
            // a custom one (`cookbook:staple` is a tag on items) that is neither item nor block, so we
            // must search every loaded registry, not just the element ones below.
            return anyTagExists(bare) ? new String[]{"Tag", id} : null;
        }
        // tryParse gives null for a malformed id, which is reported as "resolves to nothing".
        Identifier rl = Identifier.tryParse(bare);
        if (rl == null) return null;
        // Checked in order item, block, entity, fluid, sound. An id that is both an item and a
        // block (most placeable blocks) is described as an Item.
        if (BuiltInRegistries.ITEM.containsKey(rl)) {
            return new String[]{"Item: " + new ItemStack(BuiltInRegistries.ITEM.getValue(rl)).getHoverName().getString(), bare};
        }
        if (BuiltInRegistries.BLOCK.containsKey(rl)) {
            return new String[]{"Block: " + BuiltInRegistries.BLOCK.getValue(rl).getName().getString(), bare};
        }
        if (BuiltInRegistries.ENTITY_TYPE.containsKey(rl)) {
            return new String[]{"Entity: " + BuiltInRegistries.ENTITY_TYPE.getValue(rl).getDescription().getString(), bare};
        }
        if (BuiltInRegistries.FLUID.containsKey(rl)) return new String[]{"Fluid", bare};
        if (BuiltInRegistries.SOUND_EVENT.containsKey(rl)) return new String[]{"Sound", bare};
        // Not an element of the registries above — a bare tag id is still recognized.
        return anyTagExists(bare) ? new String[]{"Tag", bare} : null;
    }

    /** True when {@code id} is registered in the named registry. */
    public static boolean idInRegistry(String reg, String id) {
        Identifier rl = Identifier.tryParse(id);
        if (rl == null) return false;
        Registry<?> r = registryByPath(reg);
        return r != null && r.containsKey(rl);
    }

    /** {@link #classifyId(String, String, String, ArgKind)} without a port kind. */
    public static String classifyId(String id, String key, String call) {
        return classifyId(id, key, call, null);
    }

    /**
     * Graph self-check: an id that resolves to nothing is an error. Tags only check names; concrete
     * ids must exist in the expected registry. Which registry is expected comes from the port kind
     * ({@code portKind} — a component id wants a data-component id; an item slot wants an item id),
     * else from the enclosing {@code call} and {@code key}. Returns the message, or null when OK.
     */
    public static String classifyId(String id, String key, String call, ArgKind portKind) {
        // The text after the last '.', or the whole call when there is no dot: "event.create" →
        // "create", "stage" → "stage". expectedRegistry below gets the full call, not this.
        String method = call == null ? null : call.substring(call.lastIndexOf('.') + 1);
        // These take a caller-chosen creation id (the thing being registered / animated / stage-named),
        // not a game-element id — never check them against the loaded registries.
        if (method != null && (method.equals("id") || method.equals("json") || method.equals("group")
                || method.equals("create") || method.equals("stage") || method.equals("generateData")))
            return null;
        // Tags are checked by name alone across every registry, before any port-kind logic, so a
        // tag on a component port is accepted if it exists anywhere.
        if (id.startsWith("#")) return anyTagExists(id) ? null : "Unknown tag: " + id;
        if (portKind == ArgKind.COMPONENT) {
            // A component key/value id — validate against the live data-component vocabulary when that
            // registry exists. Only flag a clear miss; leave the rest tolerated.
            return registryByPath("data_component_type") != null && !idInRegistry("data_component_type", id)
                    ? "Unknown component id: " + id : null;
        }
        // Guarded because a switch on a null enum throws NullPointerException.
        String reg = portKind == null ? null : switch (portKind) {
            case ITEM_IN, ITEM_OUT -> "item";
            case FLUID_IN, FLUID_OUT -> "fluid";
            case BLOCK -> "block";
            default -> null;
        };
        if (reg == null) reg = expectedRegistry(key, call); // generic port → decide by enclosing call
        if (reg == null) return null; // unknown shape, leave unchecked
        // A concrete id that misses the expected registry is still accepted when a tag of that
        // name exists somewhere.
        if (idInRegistry(reg, id) || anyTagExists(id)) return null;
        return "Unknown " + regLabel(reg) + " id: " + id;
    }

    /** Which registry a concrete element {@code id} should resolve in, from its input {@code key} or enclosing {@code call}. */
    private static String expectedRegistry(String key, String call) {
        // Key names win over the call: a "block" key inside Item.of(...) is checked as a block.
        if (key != null) switch (key) {
            case "item", "ingredient", "base", "addition", "template" -> { return "item"; }
            case "block" -> { return "block"; }
            case "fluid" -> { return "fluid"; }
            case "sound" -> { return "sound_event"; }
            case "entity", "entity_type" -> { return "entity_type"; }
            default -> { }
        }
        if (call != null) switch (call) {
            case "Item.of", "Ingredient.of" -> { return "item"; }
            case "playSound", "startSound" -> { return "sound_event"; }
            default -> { }
        }
        return null;
    }

    // ---- builder vocabulary (read live from KubeJS) -----------------------------------------------
    // The builder types KubeJS registers per registry, read reflectively from
    // `BuilderTypeRegistryHandler.INFO`, so the studio needs no hardcoded copy and any mod's custom
    // builder shows up too.

    /** The builder type info KubeJS keeps per registry, keyed by registry path. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> builderInfos() {
        if (builderInfos != null) return builderInfos;
        Map<String, Object> out = new TreeMap<>();
        try {
            Class<?> h = Class.forName("dev.latvian.mods.kubejs.registry.BuilderTypeRegistryHandler");
            // Reflection chain: a static INFO field holding a lazy value whose get() yields a map
            // from ResourceKey to info objects exposing types().
            Object lazy = h.getField("INFO").get(null);
            Map<?, ?> map = (Map<?, ?>) lazy.getClass().getMethod("get").invoke(lazy);
            for (Map.Entry<?, ?> e : map.entrySet()) {
                ResourceKey<?> key = (ResourceKey<?>) e.getKey();
                List<?> types = (List<?>) e.getValue().getClass().getMethod("types").invoke(e.getValue());
                // Keyed by registry path without namespace. Two registries sharing a path collide
                // and the later entry replaces the earlier.
                if (!types.isEmpty()) out.put(key.identifier().getPath(), e.getValue()); // only registries with at least one type
            }
        } catch (Throwable ignored) {
            // KubeJS missing or changed shape — keep what was read so far
        }
        return builderInfos = out;
    }

    /** The registry paths KubeJS builds for ({@code entity}, {@code block}, {@code item}, …). */
    public static List<String> builderRegistries() {
        return new ArrayList<>(builderInfos().keySet());
    }

    /** The type ids a {@code reg.<type>(…)} call may use in the named KubeJS registry, sorted, with
     *  the {@code kubejs:} namespace folded (a {@code path} stands for {@code kubejs:path}); empty
     *  when KubeJS has no such registry. */
    public static List<String> builderTypes(String registry) {
        // strip() lets "minecraft:item" and "item" find the same entry.
        Object info = builderInfos().get(strip(registry));
        if (info == null) return List.of();
        List<String> out = new ArrayList<>();
        try {
            // Each type id is folded by typeId(): "kubejs:basic" lists as "basic", "create:foo"
            // stays "create:foo".
            for (Object t : (List<?>) info.getClass().getMethod("types").invoke(info)) { // List<BuilderType<?>>
                out.add(typeId((Identifier) t.getClass().getMethod("type").invoke(t)));
            }
        } catch (Throwable ignored) {
            // shape changed mid-walk: keep what was read so far
        }
        Collections.sort(out);
        return out;
    }

    /**
     * The FQN of the builder class a {@code registry}'s {@code reg.<type>()} call for {@code typeId}
     * constructs. Null when KubeJS has no such {@code type}/{@code registry}. A null {@code typeId}
     * resolves to the registry's <em>default</em> type.
     */
    public static String builderClass(String registry, String typeId) {
        Object info = builderInfos().get(strip(registry));
        if (info == null) return null;
        try {
            if (typeId == null) {
                // A null typeId asks for defaultType(). A registry without a default returns null.
                Object def = info.getClass().getMethod("defaultType").invoke(info);
                return def == null ? null : ((Class<?>) def.getClass().getMethod("builderClass").invoke(def)).getName();
            }
            // A bare path is read in the kubejs namespace: "basic" → "kubejs:basic". A malformed
            // id throws and lands in the catch as null.
            Identifier want = Identifier.parse(typeId.contains(":") ? typeId : "kubejs:" + typeId);
            Object byPath = null; // a bare path may match a non-kubejs type by path alone
            for (Object t : (List<?>) info.getClass().getMethod("types").invoke(info)) {
                Identifier id = (Identifier) t.getClass().getMethod("type").invoke(t);
                if (id.equals(want)) return ((Class<?>) t.getClass().getMethod("builderClass").invoke(t)).getName();
                // Path-only match is kept as a fallback and used only when no type matches
                // exactly. The first such type wins.
                if (byPath == null && !typeId.contains(":") && id.getPath().equals(want.getPath())) byPath = t;
            }
            return byPath == null ? null : ((Class<?>) byPath.getClass().getMethod("builderClass").invoke(byPath)).getName();
        } catch (Throwable ignored) {
            return null; // a shape we didn't expect
        }
    }

    /** A kubejs-default id prints bare ({@code path} == {@code kubejs:path}); other ids keep theirs. */
    private static String typeId(Identifier rl) {
        return rl.getNamespace().equals("kubejs") ? rl.getPath() : rl.toString();
    }

    /** Accept a {@code minecraft:}-prefixed registry id as well as the bare registry path. */
    private static String strip(String registry) {
        // "minecraft:" is 10 characters, so "minecraft:item" → "item". Other namespaces are left
        // unchanged.
        return registry.startsWith("minecraft:") ? registry.substring(10) : registry;
    }

    private static String regLabel(String reg) {
        return switch (reg) {
            case "sound_event" -> "sound";
            case "entity_type" -> "entity";
            default -> reg;
        };
    }

    private static List<String> collectElementIds(String reg) {
        Registry<?> r = registryByPath(reg);
        if (r == null) return List.of();
        List<String> out = new ArrayList<>();
        for (Object e : r) {
            Identifier id = ((Registry) r).getKey(e);
            // Air is never listed. The raw Registry cast is needed because getKey needs the
            // element type the wildcard hides.
            if (id != null && !id.toString().equals("minecraft:air")) out.add(id.toString());
        }
        out.sort(Comparator.naturalOrder());
        return out;
    }

    private static List<String> collectTagIds(String reg) {
        Registry<?> r = registryByPath(reg);
        if (r == null) return List.of();
        List<String> out = new ArrayList<>();
        // Tag ids are listed without '#'.
        r.listTagIds().forEach(t -> out.add(t.location().toString()));
        out.sort(Comparator.naturalOrder());
        return out;
    }

    /** All item ids, namespaced, sorted. */
    public static List<String> itemIds() {
        if (itemIds == null) {
            itemIds = BuiltInRegistries.ITEM.keySet().stream()
                    .map(Identifier::toString).sorted().toList();
        }
        return itemIds;
    }

    /** All item tag ids (without {@code #}), sorted. */
    public static List<String> itemTagIds() {
        if (tagIds == null) {
            tagIds = BuiltInRegistries.ITEM.listTagIds()
                    .map(t -> t.location().toString()).sorted().toList();
        }
        return tagIds;
    }

    // ---- generic registry entries + tags ----

    /** One registry element: its namespaced id and a representative stack (for an item icon). */
    public record Entry(String id, ItemStack icon) {}

    /** One tag: its id ({@code #}-prefixed) and up to a few member stacks for an icon row. */
    public record ItemTagOption(String id, List<ItemStack> icons) {}

    /** The registries that define tags — vanilla plus any the world has synced. */
    public static List<String> tagRegistries() {
        Set<String> set = new TreeSet<>();
        for (Registry<?> r : BuiltInRegistries.REGISTRY) {
            // Only registries that currently define at least one tag are listed.
            if (r.listTagIds().findAny().isPresent()) set.add(r.key().identifier().getPath());
        }
        // Synced registries live in the connection access, not BuiltInRegistries.REGISTRY.
        ClientPacketListener conn = Minecraft.getInstance().getConnection();
        if (conn != null) {
            // Synced entries are matched by path only, so a synced registry and a built-in one
            // with the same path show once in the TreeSet.
            conn.registryAccess().registries().forEach(e -> {
                if (e.value().listTagIds().findAny().isPresent()) set.add(e.key().identifier().getPath());
            });
        }
        return new ArrayList<>(set);
    }

    /** All entries of a registry ({@code "item"}, {@code "block"}, {@code "entity_type"}, ...), sorted, with icons. */
    public static List<Entry> entries(String reg) {
        Registry<?> r = registryByPath(reg);
        return r == null ? List.of() : entriesOf(r, reg);
    }

    /** All tags of a registry, sorted, each with up to eight representative member stacks for an icon row. */
    public static List<ItemTagOption> tagOptions(String reg) {
        Registry<?> r = registryByPath(reg);
        return r == null ? List.of() : tagOptionsOf(r, reg);
    }

    /** The namespaced ids in a registry tag, sorted; empty if the tag/registry is unknown. */
    public static List<String> tagMemberIds(String reg, String tagId) {
        Registry<?> r = registryByPath(reg);
        return r == null ? List.of() : memberIdsOf(r, tagId);
    }

    /** All stacks in a registry tag. */
    public static List<ItemStack> tagStacks(String reg, String tagId) {
        Registry<?> r = registryByPath(reg);
        return r == null ? List.of() : memberIconsOf(r, reg, tagId);
    }

    /** True when {@code tagId} names a live tag in {@code reg}. */
    public static boolean tagExists(String reg, String tagId) {
        Registry<?> r = registryByPath(reg);
        return r != null && tagPresent(r, tagId);
    }

    /** A representative stack for one id in a registry. */
    public static ItemStack iconFor(String reg, String id) {
        Registry<?> r = registryByPath(reg);
        return r == null ? ItemStack.EMPTY : elementIcon(r, reg, id);
    }

    /** Up to six tags ({@code #}-prefixed) an item id belongs to. */
    public static List<String> tagsOfItem(String id) {
        Identifier rl = Identifier.tryParse(id);
        if (rl == null) return List.of();
        // Sorted before the cut, so the six returned are the alphabetically first, not the most
        // relevant.
        return BuiltInRegistries.ITEM.get(rl)
                .map(h -> h.tags().map(t -> "#" + t.location()).sorted().limit(6).toList())
                .orElse(List.of());
    }

    /** Every tag an item id belongs to (without {@code #}), sorted. */
    public static List<String> tagsContaining(String id) {
        Identifier rl = Identifier.tryParse(id);
        if (rl == null) return List.of();
        return BuiltInRegistries.ITEM.get(rl)
                .map(h -> h.tags().map(t -> t.location().toString()).sorted().toList())
                .orElse(List.of());
    }

    /** Representative stacks for one ingredient id — one for an element, a member row for a tag. */
    public static List<ItemStack> stacksForId(String id) {
        String bare = id.startsWith("#") ? id.substring(1) : id;
        if (!id.startsWith("#")) {
            // Order decides which icon wins when an id exists in several registries. An element
            // with no icon form (an entity without a spawn egg) falls through to the next
            // registry.
            for (String reg : new String[]{"item", "block", "entity_type", "fluid"}) {
                ItemStack s = iconFor(reg, bare);
                if (!s.isEmpty()) return List.of(s);
            }
        }
        // Reached for '#' ids and for bare ids with no icon. Item tags are tried before block
        // tags.
        List<ItemStack> l = tagStacks("item", bare);
        if (l.isEmpty()) l = tagStacks("block", bare);
        // At most eight icons. copyOf detaches the result from the subList view of the longer
        // list.
        return l.size() > 8 ? List.copyOf(l.subList(0, 8)) : l;
    }

    /** Resolve a registry by path: the static {@code BuiltInRegistries} first, then a registry the
     *  current world synced from the server. */
    private static Registry<?> registryByPath(String path) {
        // Built-in registries are looked up in the minecraft namespace only. Any other registry is
        // found by path among those synced over the connection.
        Registry<?> r = BuiltInRegistries.REGISTRY.getValue(Identifier.withDefaultNamespace(path));
        if (r != null) return r;
        ClientPacketListener conn = Minecraft.getInstance().getConnection();
        // The first synced registry whose path matches is used. Without a connection only built-in
        // registries resolve.
        return conn == null ? null : conn.registryAccess().registries()
                .filter(e -> e.key().identifier().getPath().equals(path))
                .map(e -> e.value()).findFirst().orElse(null);
    }

    /** Entries of a live registry — typed helper captures the element type. */
    private static <T> List<Entry> entriesOf(Registry<T> r, String reg) {
        List<Entry> out = new ArrayList<>();
        for (T e : r) {
            Identifier id = r.getKey(e);
            // Air is skipped here as in collectElementIds, so entries() and elementIds() agree on
            // membership.
            if (id != null && !id.toString().equals("minecraft:air")) out.add(new Entry(id.toString(), iconOf(reg, e)));
        }
        out.sort(Comparator.comparing(Entry::id));
        return out;
    }

    private static <T> List<ItemTagOption> tagOptionsOf(Registry<T> r, String reg) {
        List<ItemTagOption> list = new ArrayList<>();
        r.listTagIds().forEach(key -> {
            // Empty icons are dropped before limit(8), so a tag gets up to eight real icons even
            // when some members have none. A tag with none gets an empty row.
            List<ItemStack> icons = r.get(key)
                    .map(set -> set.stream().map(h -> iconOf(reg, h.value())).filter(s -> !s.isEmpty())
                            .limit(8).toList())
                    .orElse(List.of());
            list.add(new ItemTagOption("#" + key.location(), icons));
        });
        list.sort(Comparator.comparing(ItemTagOption::id));
        return list;
    }

    private static <T> List<String> memberIdsOf(Registry<T> r, String tagId) {
        TagKey<T> key = tagKey(r, tagId);
        if (key == null) return List.of();
        // Members are deduplicated and sorted. An unresolved tag gives an empty list, never null.
        return r.get(key).map(set -> set.stream().map(h -> r.getKey(h.value()).toString()).distinct().sorted().toList()).orElse(List.of());
    }

    private static <T> List<ItemStack> memberIconsOf(Registry<T> r, String reg, String tagId) {
        TagKey<T> key = tagKey(r, tagId);
        if (key == null) return List.of();
        return r.get(key).map(set -> set.stream().map(h -> iconOf(reg, h.value())).filter(s -> !s.isEmpty()).toList()).orElse(List.of());
    }

    private static <T> boolean tagPresent(Registry<T> r, String tagId) {
        TagKey<T> key = tagKey(r, tagId);
        return key != null && r.get(key).isPresent();
    }

    private static <T> TagKey<T> tagKey(Registry<T> r, String tagId) {
        // A single leading '#' is optional. A malformed id yields null, which callers treat as "no
        // such tag".
        String path = tagId.startsWith("#") ? tagId.substring(1) : tagId;
        Identifier rl = Identifier.tryParse(path);
        return rl == null ? null : TagKey.create(r.key(), rl);
    }

    private static <T> ItemStack elementIcon(Registry<T> r, String reg, String id) {
        Identifier rl = Identifier.tryParse(id);
        return rl == null || !r.containsKey(rl) ? ItemStack.EMPTY : iconOf(reg, r.getValue(rl));
    }

    /** A representative item stack for one registry value, used for icons. */
    private static ItemStack iconOf(String reg, Object e) {
        return switch (reg) {
            case "item" -> new ItemStack((Item) e);
            case "block" -> new ItemStack(((Block) e).asItem());
            // Entities are shown by their spawn egg. Types without one give an empty stack, which
            // callers filter out or pass over.
            case "entity_type" -> SpawnEggItem.byId((EntityType<?>) e).map(ItemStack::new).orElse(ItemStack.EMPTY);
            case "fluid" -> new ItemStack(((Fluid) e).getBucket());
            default -> ItemStack.EMPTY;
        };
    }

    // ---- ingredient and property helpers ----

    /** True when an ingredient string's item id or tag resolves; JSON values are not checked here. */
    public static boolean ingredientResolves(String s) {
        // Anything starting with '{' or '[' is taken as JSON and passes without checking.
        if (s.startsWith("{") || s.startsWith("[")) return true; // JSON — not id-checkable here
        // Each '|' segment is checked on its own, and blank segments are skipped:
        // "minecraft:stone|#minecraft:logs" needs both to resolve, while "a||b" ignores the empty
        // middle.
        if (s.contains("|")) { // '|'-separated alternatives — every segment must resolve
            for (String part : s.split("\\|")) {
                if (!part.isBlank() && !ingredientResolves(part)) return false;
            }
            return true;
        }
        // '#' ids are checked only as item tags, unlike anyTagExists, which looks in every
        // registry.
        return s.startsWith("#") ? tagExists(s.substring(1)) : itemExists(s);
    }

    /** {@code item.<ns>.<path>} or {@code block.<ns>.<path>} — the element's description id.
     *  Routes by {@code kind} so a block property reads the block's key exactly as the item ones
     *  read the item's. */
    public static String translationKey(SetProperty.Kind kind, String id) {
        return kind == SetProperty.Kind.BLOCK ? blockOf(id).getDescriptionId()
                : itemOf(id).getDescriptionId();
    }

    /** Why attributes can't be edited for {@code id} — empty when they can; currently always empty. */
    public static String attributesUnsupported(String id) {
        return "";
    }

    /**
     * The attribute modifiers of a default stack of {@code id}: attribute, modifier id, amount,
     * operation and slot. Entries whose attribute has no registry key are skipped.
     */
    public static List<AttributeMod> readAttributes(String id) {
        List<AttributeMod> out = new ArrayList<>();
        // Read from a fresh default stack, so only the item's built-in modifiers appear, not those
        // of a stack in hand.
        for (ItemAttributeModifiers.Entry e : new ItemStack(itemOf(id)).getAttributeModifiers().modifiers()) {
            // Modifiers whose attribute holder has no registry key give "" and are skipped.
            String attribute = e.attribute().unwrapKey().map(k -> k.identifier().toString()).orElse("");
            if (attribute.isEmpty()) continue;
            out.add(new AttributeMod(attribute, e.modifier().id().toString(),
                    fmt((float) e.modifier().amount()), e.modifier().operation().getSerializedName(),
                    e.slot().getSerializedName()));
        }
        return out;
    }

    /**
     * A modifier id {@code kubejsstudio:<attribute path>}, suffixed {@code _2}, {@code _3}, … until
     * no entry of {@code existing} uses it.
     */
    public static String newModifierId(String id, String attribute, List<AttributeMod> existing) {
        // Base is the attribute path after the first ':'; an attribute without ':' is used whole.
        String base = "kubejsstudio:" + attribute.substring(attribute.indexOf(':') + 1);
        String next = base;
        // Example: existing ids kubejsstudio:armor and kubejsstudio:armor_2 give
        // kubejsstudio:armor_3. The plain base is tried first, and suffixes start at _2.
        for (int n = 2; taken(existing, next); n++) next = base + "_" + n;
        return next;
    }

    private static boolean taken(List<AttributeMod> existing, String id) {
        for (AttributeMod a : existing) if (id.equals(a.id())) return true;
        return false;
    }

    /**
     * The current value of one property of {@code id}'s item or block, as editor text in the field's
     * unit; {@code ""} when the field doesn't apply or can't be read.
     */
    public static String readProperty(SetProperty.Kind kind, String id, PropertyField f) {
        if (kind == SetProperty.Kind.ITEM) {
            ItemStack s = new ItemStack(itemOf(id));
            return switch (f) {
                case MAX_STACK_SIZE -> Integer.toString(s.getMaxStackSize());
                case MAX_DAMAGE -> Integer.toString(s.getMaxDamage());
                // True only when the damage-resistant component's tag is exactly the fire damage
                // tag. Resistance to any other tag reads "false".
                case FIRE_RESISTANT -> Boolean.toString(s.get(DataComponents.DAMAGE_RESISTANT) != null
                        && s.get(DataComponents.DAMAGE_RESISTANT).types().unwrapKey()
                                .filter(DamageTypeTags.IS_FIRE::equals).isPresent());
                case BURN_TIME -> {
                    ClientLevel level = Minecraft.getInstance().level;
                    // Burn time needs the client level's fuel values, so it reads "" outside a
                    // world. Negative results are clamped to 0.
                    yield level == null ? "" : Integer.toString(Math.max(0, s.getBurnTime(null, level.fuelValues())));
                }
                case FOOD -> { // nutrition,saturation — '' when the item isn't edible
                    FoodProperties fp = s.get(DataComponents.FOOD);
                    // Joined as "nutrition,saturation", e.g. "4,2.4".
                    yield fp == null ? "" : fp.nutrition() + "," + fp.saturation();
                }
                case DISPLAY_NAME -> s.getHoverName().getString();
                default -> "";    // a block field has no item form, so nothing to read back
            };
        }
        Block b = blockOf(id);
        var st = b.defaultBlockState();
        return switch (f) {
            // Destroy speed of the default state, read against an empty world at the origin since
            // no real position exists.
            case DESTROY_SPEED -> fmt(st.getDestroySpeed(EmptyBlockGetter.INSTANCE, BlockPos.ZERO));
            case EXPLOSION_RESISTANCE -> fmt(b.getExplosionResistance());
            case LIGHT_EMISSION -> Integer.toString(st.getLightEmission());
            case FRICTION -> fmt(b.getFriction());
            case REQUIRES_TOOL -> Boolean.toString(st.requiresCorrectToolForDrops());
            // Tags are tried in sorted id order, and the first one the block carries is returned.
            // A block in several tier or mineable tags reports only that first one.
            case MINING_TIER -> firstTag(st, miningTierTags());
            case MINEABLE_WITH -> firstTag(st, mineableTags());
            case BLOCK_DISPLAY_NAME -> b.getName().getString();
            default -> "";    // an item field has no block form, so nothing to read back
        };
    }

    private static TagKey<Block> blockTag(String id) {
        // parse throws on a malformed id. The ids here come from listTagIds, so they are
        // well-formed.
        return TagKey.create(Registries.BLOCK, Identifier.parse(id));
    }

    /** Block tags whose path starts with {@code mineable/}, sorted. */
    public static List<String> mineableTags() {
        return blockTags(p -> p.startsWith("mineable/"));
    }

    /** Block tags of the form {@code needs_<tier>_tool}, sorted. */
    public static List<String> miningTierTags() {
        return blockTags(p -> p.startsWith("needs_") && p.endsWith("_tool"));
    }

    private static List<String> blockTags(Predicate<String> path) {
        List<String> out = new ArrayList<>();
        BuiltInRegistries.BLOCK.listTagIds().forEach(t -> {
            if (path.test(t.location().getPath())) out.add(t.location().toString());
        });
        out.sort(Comparator.naturalOrder());
        return out;
    }

    /** The first of {@code tagIds} the block carries, or {@code ""}. */
    private static String firstTag(BlockState st, List<String> tagIds) {
        for (String id : tagIds) {
            if (st.is(blockTag(id))) return id;
        }
        return "";
    }

    static Item itemOf(String id) {
        // Identifier.parse throws on a malformed id, so callers pass ids already known to parse.
        return BuiltInRegistries.ITEM.getValue(Identifier.parse(id));
    }

    static Block blockOf(String id) {
        return BuiltInRegistries.BLOCK.getValue(Identifier.parse(id));
    }

    /** Whole values print bare so a live default reseeds as {@code 5}, not {@code 5.0}. */
    private static String fmt(float v) {
        // Whole values print without a fraction: 5.0 → "5", 0.6 → "0.6".
        return v == Math.floor(v) ? Integer.toString((int) v) : Float.toString(v);
    }

    /** Live recipe TYPE ids (namespaced). */
    public static List<String> recipeTypeIds() {
        if (recipeTypeIds == null) {
            recipeTypeIds = BuiltInRegistries.RECIPE_TYPE.keySet().stream()
                    .map(Identifier::toString).sorted().toList();
        }
        return recipeTypeIds;
    }

    /** Live recipe SERIALIZER ids (namespaced) — the built-in set plus any a mod registered. */
    public static List<String> recipeSerializerIds() {
        if (recipeSerializerIds == null) {
            recipeSerializerIds = BuiltInRegistries.RECIPE_SERIALIZER.keySet().stream()
                    .map(Identifier::toString).sorted().toList();
        }
        return recipeSerializerIds;
    }

    /** Every recipe <em>serializer</em> id plus every recipe <em>type</em> id. Built once. */
    public static Set<String> recipeSchemaIds() {
        // Serializer and type ids share one set. An id present in both registries appears once.
        if (recipeSchemaIds == null) {
            Set<String> s = new HashSet<>();
            BuiltInRegistries.RECIPE_SERIALIZER.keySet().forEach(k -> s.add(k.toString()));
            BuiltInRegistries.RECIPE_TYPE.keySet().forEach(k -> s.add(k.toString()));
            recipeSchemaIds = s;
        }
        return recipeSchemaIds;
    }

    /** A sample recipe JSON of the given serializer id, from a live recipe (server-only). */
    public static String sampleRecipeJsonOfType(String typeId) {
        MinecraftServer s = server();
        Identifier rl = Identifier.tryParse(typeId);
        if (s == null || rl == null) return null;
        var ser = BuiltInRegistries.RECIPE_SERIALIZER.getValue(rl);
        if (ser == null) return null;
        for (RecipeHolder<?> h : s.getRecipeManager().getRecipes()) {
            // Serializers are compared by identity. The first matching recipe in the manager's
            // iteration order is the sample.
            if (h.value().getSerializer() == ser) return recipeToJson(h);
        }
        return null;
    }

    /** Live recipe ids of the integrated server (namespaced), sorted. */
    public static List<String> recipeIds() {
        MinecraftServer s = server();
        // Without a server the empty list is returned but not cached, so the ids load on the first
        // call made inside a world.
        if (s == null) return List.of();
        if (recipeIds == null) {
            recipeIds = s.getRecipeManager().getRecipes().stream()
                    .map(h -> h.id().identifier().toString()).sorted().toList();
        }
        return recipeIds;
    }

    /**
     * A recipe's JSON, pretty-printed: the raw data {@link RawDataStore} kept for it, else the
     * recipe codec's encoding of the holder's value.
     */
    public static String recipeToJson(RecipeHolder<?> holder) {
        JsonElement e = recipeJsonOf(holder);
        return e == null ? null : PRETTY.toJson(e);
    }

    private static JsonElement recipeJsonOf(RecipeHolder<?> holder) {
        // JSON held by RawDataStore for this id is preferred over re-encoding, so a recipe is
        // shown as it was defined. The codec is the fallback.
        JsonElement kubeJS = RawDataStore.recipe(holder.id().identifier());
        if (kubeJS != null) return kubeJS;
        // Encoding errors give null, not an exception.
        return Recipe.CODEC.encodeStart(JsonOps.INSTANCE, holder.value()).result().orElse(null);
    }

    /** A recipe's JSON by id, or null if absent. */
    public static JsonElement recipeJsonElement(String id) {
        MinecraftServer s = server();
        Identifier rl = Identifier.tryParse(id);
        if (s == null || rl == null) return null;
        return s.getRecipeManager().byKey(ResourceKey.create(Registries.RECIPE, rl))
                .map(GameState::recipeJsonOf).orElse(null);
    }

    /** A recipe's JSON by id, pretty-printed, or null if absent. */
    public static String recipeJsonById(String id) {
        JsonElement e = recipeJsonElement(id);
        return e == null ? null : PRETTY.toJson(e);
    }

    // ---- recipes (vanilla RecipeManager holders) -----------------------------------------------

    /** All live recipes of the integrated server, sorted by id. Empty without a server. */
    public static List<RecipeHolder<?>> recipes() {
        MinecraftServer s = server();
        if (s == null) return List.of();
        // Copied and sorted on every call, not cached, so it always reflects the current recipe
        // manager.
        List<RecipeHolder<?>> list = new ArrayList<>(s.getRecipeManager().getRecipes());
        list.sort(Comparator.comparing(h -> h.id().identifier().toString()));
        return list;
    }

    // ---- loot tables (ReloadableServerRegistries) ----------------------------------------------
    // Loot tables are read from the integrated server's reloadable registries.

    /** All live loot-table ids of the integrated server, sorted. Empty without a server. */
    public static List<String> lootTableIds() {
        MinecraftServer s = server();
        // Loot table ids are read fresh on each call and not cached.
        if (s == null) return List.of(); // single-player menu, or not in a world
        return s.reloadableRegistries().lookup().lookupOrThrow(Registries.LOOT_TABLE)
                .listElementIds()
                .map(k -> k.identifier().toString())
                .sorted().toList();
    }

    // ---- explorer lists (loaded mods + i18n keys) ----

    /** Every loaded mod id. */
    public static List<String> modIds() {
        if (modIds == null) modIds = Platform.modIds();
        return modIds;
    }

    /** Every translation key the {@link Language} currently holds, sorted. Drops the cache when the
     *  active language instance changes (so a reload picks up new keys). */
    public static List<String> langKeys() {
        Language lang = Language.getInstance();
        // The language is compared by instance identity. A resource reload that installs a new
        // Language rebuilds the key list.
        if (langKeys == null || langSource != lang) {
            langSource = lang;
            langKeys = lang.getLanguageData().keySet().stream().sorted().toList();
        }
        return langKeys;
    }

    /** The translated text for {@code key}, or {@code null} if it has none. */
    public static String translate(String key) {
        Language l = Language.getInstance();
        // Checked with has() first so a missing key gives null instead of the key echoed back.
        return l.has(key) ? l.getOrDefault(key) : null;
    }

    /** The translation key the game builds for a registry element:
     *  <ul>
     *    <li>{@code item} / {@code block} — the element's own {@code getDescriptionId()};</li>
     *    <li>{@code entity_type}, {@code mob_effect}, {@code enchantment} —
     *        {@link Util#makeDescriptionId};</li>
     *    <li>{@code attribute} — {@code attribute.name.<path>}.</li>
     *  </ul>
     *  Returns {@code null} for any other registry or a non-id.
     */
    public static String descriptionId(String reg, String id) {
        Identifier rl = Identifier.tryParse(id);
        if (rl == null) return null;
        return switch (reg) {
            case "item" -> itemOf(id).getDescriptionId();
            case "block" -> blockOf(id).getDescriptionId();
            // Builds "<type>.<namespace>.<path>", e.g. minecraft:zombie →
            // "entity.minecraft.zombie".
            case "entity_type" -> Util.makeDescriptionId("entity", rl);
            case "mob_effect" -> Util.makeDescriptionId("effect", rl);
            case "enchantment" -> Util.makeDescriptionId("enchantment", rl);
            // The namespace is dropped: minecraft:generic.armor → "attribute.name.generic.armor".
            case "attribute" -> "attribute.name." + rl.getPath();
            default -> null; // no stable key
        };
    }

    /**
     * A loot table's JSON from the integrated server, or {@code null} when there is no server, the
     * id is bad, it resolves to {@link LootTable#EMPTY}, or it fails to encode. Encodes with the
     * serialization context of the reloadable registries' own lookup.
     */
    public static JsonElement lootTableJsonElement(String id) {
        MinecraftServer s = server();
        Identifier rl = Identifier.tryParse(id);
        if (s == null || rl == null) return null;
        ReloadableServerRegistries.Holder holder = s.reloadableRegistries();
        LootTable t = holder.getLootTable(ResourceKey.create(Registries.LOOT_TABLE, rl));
        // Compared by identity with LootTable.EMPTY, the value given for an id with nothing
        // loaded.
        if (t == LootTable.EMPTY) return null; // an id with nothing loaded
        // The serialization context comes from the reloadable registries' own lookup, so registry
        // references in the table encode against the same data the table was loaded with.
        var ops = holder.lookup().createSerializationContext(JsonOps.INSTANCE);
        return LootTable.DIRECT_CODEC.encodeStart(ops, t).result().orElse(null);
    }

    /** {@link #lootTableJsonElement} pretty-printed, or {@code null} (see there). */
    public static String lootTableJson(String id) {
        JsonElement e = lootTableJsonElement(id);
        return e == null ? null : PRETTY.toJson(e);
    }

    // ---- ingredient helpers --------------------------------------------------------------------

    /** Namespaced id of an item stack's item. */
    public static String idOf(ItemStack stack) {
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
    }

    /** True when {@code id} resolves to a registered item. */
    public static boolean itemExists(String id) {
        Identifier rl = Identifier.tryParse(id);
        return rl != null && BuiltInRegistries.ITEM.containsKey(rl);
    }

    /** True when {@code id} names a live item tag. */
    public static boolean tagExists(String id) {
        Identifier rl = Identifier.tryParse(id);
        return rl != null && BuiltInRegistries.ITEM.get(TagKey.create(Registries.ITEM, rl)).isPresent();
    }

    /** Decodes an item stack from {@code json} (after {@link FlatNames} normalization) under the
     *  server's registries; {@link ItemStack#EMPTY} when there is no server, no JSON, or it doesn't
     *  parse. */
    public static ItemStack stackFromJson(JsonElement json) {
        MinecraftServer s = server();
        if (s == null || json == null) return ItemStack.EMPTY;
        try {
            // Normalization must come before parsing, since the item codec only reads the typed
            // form.
            FlatNames.normalize(json); // structural flat → typed before the item codec sees it
            var ops = s.registryAccess().createSerializationContext(JsonOps.INSTANCE);
            return ItemStack.CODEC.parse(ops, json).result().orElse(ItemStack.EMPTY);
        } catch (RuntimeException ignored) {
            return ItemStack.EMPTY;
        }
    }

    private GameState() {}
}
