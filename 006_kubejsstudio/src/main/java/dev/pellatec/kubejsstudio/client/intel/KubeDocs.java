/*
 * Attaches hand-written KubeJS documentation to a SymbolIndex and can also build a starter index
 * from built-in tables. Documentation lives in immutable static maps: full member signatures and
 * member docs keyed by "OwnerSimpleName.member", event docs keyed by "Group.method", type docs
 * keyed by simple type name, and recipe docs keyed by recipe-type id. apply walks every type of an
 * index and replaces it with the result of decorate, which merges those maps into the type's
 * members and type doc. seed parses the SEED_EVENTS rows and SEED_GLOBALS names into types,
 * globals and event metadata, then runs apply on the new index so the curated docs are attached
 * before it is returned.
 */
package dev.pellatec.kubejsstudio.client.intel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Curated KubeJS documentation layered onto a {@link SymbolIndex}: what an event
 * means, when it fires, which side, and how a builder should behave. Docs are
 * matched by owner simple name + member name and only fill members and types
 * that have no doc yet; {@link #MEMBER_SIGS} entries replace the matching member.
 */
public final class KubeDocs {

    /** Build a METHOD member from compact "name: type" parameter pairs. */
    private static SymbolIndex.Member m(String name, String doc, boolean varargs, String... params) {
        // Parameters keep the order they are given in, which is the order the curated signature
        // shows them.
        List<SymbolIndex.Param> ps = new ArrayList<>();
        for (String p : params) {
            // The split is at the first colon only, so "key: {letter: Ingredient}" gives the name
            // "key" and the type "{letter: Ingredient}". A pair with no colon gives -1 here, and
            // the substring call below then throws, which would abort class initialization because
            // MEMBER_SIGS is built from this method.
            int i = p.indexOf(':');
            // Only the type is stripped, so "output: ItemStack" becomes name "output" and type
            // "ItemStack". Pairs must be written with no space before the colon, or the name keeps
            // it.
            ps.add(new SymbolIndex.Param(p.substring(0, i), p.substring(i + 1).strip()));
        }
        // Every curated signature is declared to return KubeRecipe, so it fits the KubeRecipe
        // builder methods documented in MEMBER_DOCS for chaining.
        return new SymbolIndex.Member(name, SymbolIndex.Kind.METHOD, ps, "KubeRecipe", doc, varargs);
    }

    /** Curated doc for a recipe-type id, or null. */
    public static String recipeDoc(String id) {
        // The id is the full "namespace:path" recipe type, e.g. "create:mixing". An id with no
        // curated entry returns null.
        return RECIPE_DOCS.get(id);
    }

    /** Full signature for "OwnerSimpleName.method" -> {@link #m} entries, replacing the matching member. */
    private static final Map<String, SymbolIndex.Member> MEMBER_SIGS = Map.ofEntries(
        sig("RecipesKubeEvent", m("shaped",
            "Add a shaped recipe. Pattern rows up to 3x3; key maps letters to ingredients. Chain .id('ns:name')",
            true, "output: ItemStack", "pattern: String[]", "key: {letter: Ingredient}")),
        sig("RecipesKubeEvent", m("shapeless",
            "Add a shapeless recipe with up to 9 inputs. Chain .id('ns:name')",
            true, "output: ItemStack", "inputs: Ingredient[]")),
        sig("RecipesKubeEvent", m("smelting",
            "Add a furnace recipe. Chain .xp(f) and .cookingTime(ticks)",
            true, "output: ItemStack", "input: Ingredient")),
        sig("RecipesKubeEvent", m("blasting",
            "Add a blast furnace recipe. Chain .xp(f) and .cookingTime(ticks)",
            true, "output: ItemStack", "input: Ingredient")),
        sig("RecipesKubeEvent", m("smoking",
            "Add a smoker recipe. Chain .xp(f) and .cookingTime(ticks)",
            true, "output: ItemStack", "input: Ingredient")),
        sig("RecipesKubeEvent", m("campfireCooking",
            "Add a campfire recipe. Chain .xp(f) and .cookingTime(ticks)",
            true, "output: ItemStack", "input: Ingredient")),
        sig("RecipesKubeEvent", m("stonecutting",
            "Add a stonecutter recipe",
            true, "output: ItemStack", "input: Ingredient")),
        sig("RecipesKubeEvent", m("smithing",
            "Add a smithing table upgrade recipe (minecraft:smithing_transform)",
            true, "output: ItemStack", "template: Ingredient", "base: Ingredient", "addition: Ingredient")),
        sig("RecipesKubeEvent", m("smithingTrim",
            "Add an armor trim recipe (minecraft:smithing_trim)",
            true, "template: Ingredient", "base: Ingredient", "addition: Ingredient")));

    /**
     * Keys are built the same way seed builds its event keys (group, ".", method), so a row
     * "ServerEvents|tags|..." in SEED_EVENTS matches "ServerEvents.tags" here. decorate reads this
     * map only for types flagged as groups, and eventDoc reads it directly. Map.ofEntries rejects
     * duplicate keys, so a repeated key would make class initialization fail.
     */
    private static final Map<String, String> EVENT_DOCS = Map.ofEntries(
        Map.entry("StartupEvents.init", "Runs when startup scripts first load, before content is registered"),
        Map.entry("StartupEvents.postInit", "Runs after all registries and mods have finished loading"),
        Map.entry("StartupEvents.registry", "Register new content; target is the registry, e.g. 'item', 'block'. event.create(name, type?)"),
        Map.entry("StartupEvents.modifyCreativeTab", "Add or remove entries of a creative tab; target is the tab id"),
        Map.entry("ServerEvents.recipes", "Add, remove or modify recipes. Re-runs on /reload"),
        Map.entry("ServerEvents.afterRecipes", "Runs after all recipes are loaded; inspect or remove final recipes"),
        Map.entry("ServerEvents.tags", "Add or remove tag entries; target is the registry: 'item', 'block', 'fluid', 'entity_type', ..."),
        Map.entry("ServerEvents.generateData", "Generate data files into the virtual pack; target stage: 'before_mods', 'after_mods' or 'last'"),
        Map.entry("ServerEvents.registry", "Register datapack-registry content; target is the registry"),
        Map.entry("ServerEvents.loaded", "Server has started"),
        Map.entry("ServerEvents.unloaded", "Server is stopping"),
        Map.entry("ServerEvents.tick", "Every server tick (20/s)"),
        Map.entry("ServerEvents.commandRegistry", "Register custom commands with Brigadier"),
        Map.entry("ServerEvents.command", "Fired for every executed command; cancellable"),
        Map.entry("ServerEvents.basicCommand", "Register a simple custom command: /kubejs custom_command <name>"),
        Map.entry("ServerEvents.basicPublicCommand", "Like basicCommand, but usable by all players"),
        Map.entry("ServerEvents.compostableRecipes", "Add or remove composter values: event.add(item, chance)"),
        Map.entry("ServerEvents.specialRecipeSerializers", "Enable or disable special crafting recipes (e.g. firework rockets)"),
        Map.entry("ServerEvents.modifyRecipeResult", "Modify crafting results live; target selects the recipe"),
        Map.entry("ServerEvents.modifyRecipeIngredient", "Modify crafting ingredients live; target selects the recipe"),
        Map.entry("ServerEvents.recipeSchemaRegistry", "Register custom recipe schemas for event.recipes.<mod>.<type>"),
        Map.entry("ServerEvents.recipeMappingRegistry", "Register short names for recipe types"),
        Map.entry("ItemEvents.modification", "Change properties of existing items. Startup script; needs a game restart"),
        Map.entry("ItemEvents.rightClicked", "Player right clicks with an item without targeting anything"),
        Map.entry("ItemEvents.firstRightClicked", "First tick a right click is held with an item"),
        Map.entry("ItemEvents.firstLeftClicked", "First tick a left click is held with an item"),
        Map.entry("ItemEvents.canPickUp", "Checks if a player may pick up an item; cancel to prevent pickup"),
        Map.entry("ItemEvents.pickedUp", "Player picked up an item"),
        Map.entry("ItemEvents.dropped", "Player drops an item; cancellable"),
        Map.entry("ItemEvents.entityInteracted", "Player right clicks an entity with an item"),
        Map.entry("ItemEvents.crafted", "Player crafts an item"),
        Map.entry("ItemEvents.smelted", "Player takes a smelted item from a furnace"),
        Map.entry("ItemEvents.foodEaten", "An entity eats food"),
        Map.entry("ItemEvents.destroyed", "An item is destroyed (e.g. burns in lava)"),
        Map.entry("ItemEvents.modifyTooltips", "Add or change item tooltips"),
        Map.entry("ItemEvents.dynamicTooltips", "Per-stack dynamic tooltips; client scripts"),
        Map.entry("ItemEvents.modelProperties", "Register custom item model properties (startup)"),
        Map.entry("ItemEvents.toolTierRegistry", "Register custom tool tiers (startup)"),
        Map.entry("BlockEvents.modification", "Change properties of existing blocks. Startup script; needs a game restart"),
        Map.entry("BlockEvents.rightClicked", "Player right clicks a block; cancellable"),
        Map.entry("BlockEvents.leftClicked", "Player left clicks a block; cancellable"),
        Map.entry("BlockEvents.placed", "A block is placed; cancellable"),
        Map.entry("BlockEvents.broken", "A block is destroyed by a player; cancellable"),
        Map.entry("BlockEvents.drops", "Modify dropped items and xp from a block"),
        Map.entry("BlockEvents.farmlandTrampled", "An entity tramples farmland; cancellable"),
        Map.entry("BlockEvents.randomTick", "A block receives a random tick; target block required"),
        Map.entry("BlockEvents.blockEntityTick", "A KubeJS block entity ticks; target block required"),
        Map.entry("BlockEvents.detectorChanged", "A KubeJS detector block changes power state"),
        Map.entry("BlockEvents.detectorPowered", "A KubeJS detector block becomes powered"),
        Map.entry("BlockEvents.detectorUnpowered", "A KubeJS detector block becomes unpowered"),
        Map.entry("BlockEvents.startedFalling", "A falling block starts to fall"),
        Map.entry("BlockEvents.stoppedFalling", "A falling block lands"),
        Map.entry("BlockEvents.picked", "Player middle-clicks a block"),
        Map.entry("EntityEvents.death", "A living entity dies; cancel and set hp > 0 to prevent"),
        Map.entry("EntityEvents.beforeHurt", "Before an entity is hurt; cancellable"),
        Map.entry("EntityEvents.afterHurt", "After an entity is hurt"),
        Map.entry("EntityEvents.checkSpawn", "Before a spawner/worldgen entity spawns; cancel to deny"),
        Map.entry("EntityEvents.spawned", "An entity is added to the world (also on load)"),
        Map.entry("EntityEvents.drops", "Modify a living entity's death drops"),
        Map.entry("PlayerEvents.loggedIn", "Player joins the server"),
        Map.entry("PlayerEvents.loggedOut", "Player leaves the server"),
        Map.entry("PlayerEvents.cloned", "Player entity is cloned (death or end return)"),
        Map.entry("PlayerEvents.respawned", "Player respawns"),
        Map.entry("PlayerEvents.tick", "Every player tick"),
        Map.entry("PlayerEvents.chat", "A chat message is received; cancellable"),
        Map.entry("PlayerEvents.decorateChat", "Style a chat message before it is sent"),
        Map.entry("PlayerEvents.advancement", "Player earns an advancement; target is the advancement id"),
        Map.entry("PlayerEvents.inventoryOpened", "Player opens a container"),
        Map.entry("PlayerEvents.inventoryClosed", "Player closes a container"),
        Map.entry("PlayerEvents.inventoryChanged", "Player inventory content changes; target filters the item"),
        Map.entry("PlayerEvents.chestOpened", "Player opens a chest"),
        Map.entry("PlayerEvents.chestClosed", "Player closes a chest"),
        Map.entry("PlayerEvents.stageAdded", "A game stage is added to a player"),
        Map.entry("PlayerEvents.stageRemoved", "A game stage is removed from a player"),
        Map.entry("LevelEvents.loaded", "A dimension loads; target filters the dimension"),
        Map.entry("LevelEvents.saved", "A dimension is saved"),
        Map.entry("LevelEvents.unloaded", "A dimension unloads"),
        Map.entry("LevelEvents.tick", "Every level tick"),
        Map.entry("LevelEvents.beforeExplosion", "Right before an explosion; cancellable"),
        Map.entry("LevelEvents.afterExplosion", "Right after an explosion"),
        Map.entry("NetworkEvents.dataReceived", "Custom network data received; target channel required"),
        Map.entry("ClientEvents.generateAssets", "Generate asset files (models, textures, lang); target stage required"),
        Map.entry("ClientEvents.lang", "Add or modify translations; target locale, e.g. 'en_us'"),
        Map.entry("ClientEvents.loggedIn", "Local player logs in"),
        Map.entry("ClientEvents.loggedOut", "Local player logs out"),
        Map.entry("ClientEvents.tick", "Every client tick"),
        Map.entry("ClientEvents.leftDebugInfo", "Modify left side of the F3 debug overlay"),
        Map.entry("ClientEvents.rightDebugInfo", "Modify right side of the F3 debug overlay"),
        Map.entry("ClientEvents.highlight", "Customize block/entity highlight rendering"),
        Map.entry("ClientEvents.atlasSpriteRegistry", "Register extra atlas sprites; target atlas id"),
        Map.entry("ClientEvents.particleProviderRegistry", "Register particle providers"),
        Map.entry("ClientEvents.blockEntityRendererRegistry", "Register block entity renderers (startup)"),
        Map.entry("ClientEvents.entityRendererRegistry", "Register entity renderers (startup)"),
        Map.entry("ClientEvents.menuScreenRegistry", "Register menu screens (startup)"),
        Map.entry("KeyBindEvents.registry", "Register custom keybinds (startup)"),
        Map.entry("KeyBindEvents.pressed", "A registered keybind is pressed; target key required"),
        Map.entry("KeyBindEvents.released", "A registered keybind is released"),
        Map.entry("KeyBindEvents.tick", "Every tick while a registered keybind is held"),
        Map.entry("RecipeViewerEvents.addEntries", "Add entries to JEI/REI/EMI; target 'item' or 'fluid'"),
        Map.entry("RecipeViewerEvents.removeEntries", "Hide entries from the recipe viewer"),
        Map.entry("RecipeViewerEvents.removeEntriesCompletely", "Remove entries and their pages entirely"),
        Map.entry("RecipeViewerEvents.groupEntries", "Group entries under one entry"),
        Map.entry("RecipeViewerEvents.addInformation", "Add information pages to entries"),
        Map.entry("RecipeViewerEvents.registerSubtypes", "Register component-based subtypes"),
        Map.entry("RecipeViewerEvents.removeCategories", "Remove whole recipe categories"),
        Map.entry("RecipeViewerEvents.removeRecipes", "Hide recipes from the recipe viewer"));

    /**
     * Curated builder/API member docs ("OwnerSimpleName.member" keys), applied to
     * non-group types the way {@link #EVENT_DOCS} is applied to event groups.
     */
    private static final Map<String, String> MEMBER_DOCS = Map.ofEntries(
        Map.entry("RecipesKubeEvent.remove", "Remove recipes matching a filter: {output:, input:, mod:, type:, id:, group:, not:, or:}. Array = OR, '*' = everything, regex ok"),
        Map.entry("RecipesKubeEvent.custom", "Add a recipe from raw JSON, exactly as a datapack file. 1.21.1 results use {id:, count:} object form"),
        Map.entry("RecipesKubeEvent.replaceInput", "Replace an ingredient in every recipe matching the filter"),
        Map.entry("RecipesKubeEvent.replaceOutput", "Replace an output in every recipe matching the filter"),
        Map.entry("RecipesKubeEvent.stage", "Set a stage on matching recipes (requires a stages mod)"),
        Map.entry("RecipesKubeEvent.findRecipes", "Collect all recipes matching the filter"),
        Map.entry("RecipesKubeEvent.findRecipeIds", "Collect ids of all recipes matching the filter"),
        Map.entry("RecipesKubeEvent.countRecipes", "Count recipes matching the filter"),
        Map.entry("RecipesKubeEvent.containsRecipe", "True if any recipe matches the filter"),
        Map.entry("RecipesKubeEvent.forEachRecipe", "Run a callback for every recipe matching the filter"),
        Map.entry("RecipesKubeEvent.recipes", "Recipe builders by namespace: event.recipes.minecraft.smelting(...), event.recipes.<mod>.<type>(...)"),
        Map.entry("RecipesKubeEvent.getRecipes", "Recipe builders by namespace: event.recipes.minecraft.smelting(...), event.recipes.<mod>.<type>(...)"),
        Map.entry("TagKubeEvent.add", "Add values to a tag (created if missing). Values: 'mod:id', '#other_tag', '@modnamespace', regex"),
        Map.entry("TagKubeEvent.remove", "Remove values from a tag. Same value forms as add"),
        Map.entry("TagKubeEvent.removeAll", "Remove every entry from a tag"),
        Map.entry("TagKubeEvent.removeAllTagsFrom", "Remove the given values from all tags"),
        Map.entry("TagKubeEvent.get", "Get a tag wrapper (created if missing): .add(...), .remove(...), .getObjectIds()"),
        Map.entry("KubeDataGenerator.json", "Write a JSON data file, e.g. event.json('ns:loot_table/blocks/x', {...})"),
        Map.entry("KubeDataGenerator.text", "Write a plain text data file"),
        Map.entry("KubeAssetGenerator.json", "Write a JSON asset file, e.g. models or blockstates"),
        // Chainable builder methods on KubeRecipe.
        Map.entry("KubeRecipe.id", "Set the recipe id, e.g. .id('mypack:my_recipe')"),
        Map.entry("KubeRecipe.group", "Set the recipe book group"),
        Map.entry("KubeRecipe.stage", "Gate this recipe behind a stage (requires a stages mod)"),
        Map.entry("KubeRecipe.merge", "Merge extra JSON into the recipe"),
        // ConsoleJS — KubeJS logger.
        Map.entry("ConsoleJS.log", "Log a message to the KubeJS log (logs/kubejs/<type>.log)"),
        Map.entry("ConsoleJS.info", "Log an info message"),
        Map.entry("ConsoleJS.warn", "Log a warning; shows in /kubejs errors"),
        Map.entry("ConsoleJS.error", "Log an error; shows in /kubejs errors"),
        Map.entry("ConsoleJS.debug", "Log a debug message (needs console.debugEnabled = true)"),
        // Item modification builder.
        Map.entry("ItemModifications.maxStackSize", "Max stack size, 1-99"),
        Map.entry("ItemModifications.maxDamage", "Max durability; 0 = unbreakable-style"),
        Map.entry("ItemModifications.burnTime", "Furnace fuel burn time in ticks (200 = 1 item)"),
        Map.entry("ItemModifications.fireResistant", "Make the item survive fire and lava (enable only)"),
        Map.entry("ItemModifications.rarity", "'common', 'uncommon', 'rare' or 'epic'"),
        Map.entry("ItemModifications.craftingRemainder", "Item left in the grid after crafting (like empty buckets)"),
        Map.entry("ItemModifications.food", "Set food stats: setFood(nutrition, saturation) or modifyFood(f => ...)"),
        Map.entry("ItemModifications.tier", "Modify tool tier: uses, speed, attackDamageBonus, enchantmentValue, repairIngredient"),
        // Block modification builder.
        Map.entry("BlockModifications.destroySpeed", "Mining speed; higher = slower to break"),
        Map.entry("BlockModifications.lightEmission", "Light level 0-15"),
        Map.entry("BlockModifications.requiresTool", "Whether the correct tool is required for drops"),
        Map.entry("BlockModifications.friction", "Slipperiness, default 0.6 (ice is 0.98)"),
        Map.entry("BlockModifications.explosionResistance", "Blast resistance"),
        Map.entry("BlockModifications.hasCollision", "Whether the block has a collision box"));

    /** Descriptive docs for the TYPES themselves — what a group/class is and how to use it. */
    private static final Map<String, String> TYPE_DOCS = Map.ofEntries(
        Map.entry("StartupEvents", "Startup events; scripts in kubejs/startup_scripts (loaded once at game start)"),
        Map.entry("ServerEvents", "Server events; scripts in kubejs/server_scripts (reload with /reload)"),
        Map.entry("ClientEvents", "Client events; scripts in kubejs/client_scripts"),
        Map.entry("ItemEvents", "Item events; interaction events run server & client, modification runs at startup"),
        Map.entry("BlockEvents", "Block events; interaction events run server & client, modification runs at startup"),
        Map.entry("EntityEvents", "Living entity events (server & client scripts)"),
        Map.entry("PlayerEvents", "Player events (mostly server scripts)"),
        Map.entry("LevelEvents", "Dimension/level events"),
        Map.entry("NetworkEvents", "Custom network packet events"),
        Map.entry("KeyBindEvents", "Custom keybind events (client)"),
        Map.entry("RecipeViewerEvents", "JEI/REI/EMI integration events"),
        Map.entry("ConsoleJS", "KubeJS logger; writes to logs/kubejs/<script type>.log"),
        Map.entry("RecipesKubeEvent", "Recipe event: add with event.shaped/smelting/recipes.<mod>.<type>, remove with event.remove(filter)"),
        Map.entry("TagKubeEvent", "Tag event for one registry; add/remove entries of tags"),
        Map.entry("KubeDataGenerator", "Virtual datapack generator; write files with event.json(id, content)"),
        Map.entry("KubeAssetGenerator", "Virtual resource pack generator; write models, textures, lang files"));

    /** Curated doc per recipe-type id. */
    private static final Map<String, String> RECIPE_DOCS = Map.ofEntries(
        Map.entry("create:mixing", "Mechanical Mixer + Basin. Items and fluids on both sides; chain .heated() or .superheated()"),
        Map.entry("create:compacting", "Mechanical Press + Basin. Items and fluids on both sides; chain .heated() or .superheated()"),
        Map.entry("create:crushing", "Crushing Wheels. Outputs take Item.of(id).withChance(f); chain .processingTime(t)"),
        Map.entry("create:milling", "Millstone. Outputs take Item.of(id).withChance(f); chain .processingTime(t)"),
        Map.entry("create:cutting", "Mechanical Saw; chain .processingTime(t)"),
        Map.entry("create:pressing", "Mechanical Press on a belt or depot"),
        Map.entry("create:deploying", "Deployer; input is [processed item, held item]; chain .keepHeldItem()"),
        Map.entry("create:item_application", "Right-click the base block with the item: [base, applied item]"),
        Map.entry("create:filling", "Spout; input is [item, Fluid.of(id, mb)]"),
        Map.entry("create:emptying", "Item Drain; output is [item, Fluid.of(id, mb)]"),
        Map.entry("create:splashing", "Encased Fan behind water. Outputs take .withChance(f)"),
        Map.entry("create:haunting", "Encased Fan behind soul fire. Outputs take .withChance(f)"),
        Map.entry("create:sandpaper_polishing", "Use any #create:sandpaper item on the input"),
        Map.entry("create:sequenced_assembly", "Multi-step assembly; sequence of pressing/deploying/cutting/filling steps, chain .transitionalItem(item).loops(n)"),
        Map.entry("create:mechanical_crafting", "Mechanical Crafters; shaped pattern up to 9x9"));

    /** Key a full signature as "OwnerSimpleName.method". */
    private static Map.Entry<String, SymbolIndex.Member> sig(String type, SymbolIndex.Member member) {
        // The key is taken from the member's own name, so it can never disagree with the member it
        // maps to. For example, the shaped member under "RecipesKubeEvent" is stored as
        // "RecipesKubeEvent.shaped".
        return Map.entry(type + "." + member.name(), member);
    }

    /** Apply curated docs to every type of the index; event groups get event docs. */
    public static void apply(SymbolIndex idx) {
        // Copying into a LinkedHashMap keeps the index's existing type order and avoids writing
        // into the original map. Only values are changed during the loop, so setValue on the
        // entries does not disturb the iteration.
        Map<String, SymbolIndex.Type> types = new LinkedHashMap<>(idx.types);
        // Computed once before the loop. Membership decides whether a type's members are looked up
        // in EVENT_DOCS or in MEMBER_DOCS.
        Set<String> groups = idx.groupNames();
        for (var entry : types.entrySet()) {
            // decorate returns the same instance when it adds nothing, so types without curated
            // docs are carried over unchanged.
            entry.setValue(decorate(entry.getValue(), groups.contains(entry.getKey())));
        }
        // The whole map is swapped in at once, after every type has been decorated.
        idx.types = types;
    }

    /**
     * Apply curated docs to one type (members + type doc). Returns the same
     * instance when nothing was added or replaced.
     */
    public static SymbolIndex.Type decorate(SymbolIndex.Type t, boolean group) {
        // out is rebuilt in the original member order. A curated signature takes the place of the
        // first overload it replaces.
        List<SymbolIndex.Member> out = new ArrayList<>(t.members().size());
        // Holds the names of members already replaced by a curated signature. Later overloads with
        // the same name are dropped instead of being added again.
        Set<String> replaced = new HashSet<>();
        // Set only when a member or the type doc actually changes. It decides whether a new Type
        // is built or the input is returned as is.
        boolean changed = false;
        for (SymbolIndex.Member m : t.members()) {
            // The owner part is the type's simple name. All three member maps use this
            // "Owner.member" form, so a type only picks up entries written under exactly its own
            // name.
            String key = t.name() + "." + m.name();
            // Curated signatures are checked first and regardless of the group flag. They win even
            // over a member that already has a doc.
            var full = MEMBER_SIGS.get(key);
            // For example, two "shaped" overloads on RecipesKubeEvent: the first adds the curated
            // member and records "shaped", the second only marks the type as changed. The result
            // holds a single shaped entry.
            if (full != null) {
                // overloads collapse into the single curated signature
                if (replaced.add(m.name())) out.add(full);
                // Changed is set even for the skipped overloads, because dropping them alone
                // alters the member list.
                changed = true;
                // Skips the doc lookup below, since the curated member already carries its own
                // doc.
                continue;
            }
            // Event groups read EVENT_DOCS and every other type reads MEMBER_DOCS. A key present
            // only in the other map is ignored for this type.
            String doc = group ? EVENT_DOCS.get(key) : MEMBER_DOCS.get(key);
            // Curated text only fills a gap. An existing non-empty doc from the index is kept, and
            // only null or empty docs are replaced.
            if (doc != null && (m.doc() == null || m.doc().isEmpty())) {
                // withDoc yields the member carrying the curated text, and the list gets that
                // value in the member's usual place.
                out.add(m.withDoc(doc));
                changed = true;
            } else {
                // Members with no curated text, or with their own doc, pass through untouched.
                out.add(m);
            }
        }
        // The type doc follows the same rule as member docs: curated text is used only when the
        // current doc is null or empty.
        String typeDoc = t.doc();
        String curated = TYPE_DOCS.get(t.name());
        if ((typeDoc == null || typeDoc.isEmpty()) && curated != null) {
            typeDoc = curated;
            changed = true;
        }
        // The rebuilt type keeps the name and className and takes the new doc and member list.
        // Returning t when nothing changed lets callers detect "no curation" by identity.
        return changed ? new SymbolIndex.Type(t.name(), typeDoc, out, t.className()) : t;
    }

    /** Curated doc for one event, or null. */
    public static String eventDoc(String group, String method) {
        // Uses the same "Group.method" key as seed and decorate. It returns null when the pair has
        // no curated doc.
        return EVENT_DOCS.get(group + "." + method);
    }

    /**
     * Seed events. Format: {@code group|method|side|target} where side is
     * {@code startup|server|client|server+client} and target is
     * {@code required}, {@code optional} or empty.
     */
    private static final String[] SEED_EVENTS = {
        "StartupEvents|init|startup|", "StartupEvents|postInit|startup|",
        "StartupEvents|registry|startup|required",
        "StartupEvents|modifyCreativeTab|startup|required",
        "ServerEvents|recipes|server|", "ServerEvents|afterRecipes|server|",
        "ServerEvents|tags|server|required", "ServerEvents|generateData|server|required",
        "ServerEvents|registry|server|required", "ServerEvents|loaded|server|",
        "ServerEvents|unloaded|server|", "ServerEvents|tick|server|",
        "ServerEvents|commandRegistry|server|", "ServerEvents|command|server|optional",
        "ServerEvents|basicCommand|server|required", "ServerEvents|basicPublicCommand|server|required",
        "ServerEvents|compostableRecipes|server|", "ServerEvents|specialRecipeSerializers|server|",
        "ServerEvents|modifyRecipeResult|server|required", "ServerEvents|modifyRecipeIngredient|server|required",
        "ServerEvents|recipeSchemaRegistry|server|", "ServerEvents|recipeMappingRegistry|server|",
        "ItemEvents|modification|startup|",
        "ItemEvents|toolTierRegistry|startup|", "ItemEvents|modelProperties|startup|",
        "ItemEvents|rightClicked|server+client|optional", "ItemEvents|canPickUp|server+client|optional",
        "ItemEvents|pickedUp|server+client|optional", "ItemEvents|dropped|server+client|optional",
        "ItemEvents|entityInteracted|server+client|optional", "ItemEvents|crafted|server+client|optional",
        "ItemEvents|smelted|server+client|optional", "ItemEvents|foodEaten|server+client|optional",
        "ItemEvents|firstRightClicked|server+client|optional", "ItemEvents|firstLeftClicked|server+client|optional",
        "ItemEvents|destroyed|server+client|optional", "ItemEvents|modifyTooltips|server+client|",
        "ItemEvents|dynamicTooltips|client|required",
        "BlockEvents|modification|startup|", "BlockEvents|rightClicked|server+client|optional",
        "BlockEvents|leftClicked|server+client|optional", "BlockEvents|placed|server+client|optional",
        "BlockEvents|broken|server+client|optional", "BlockEvents|drops|server|optional",
        "BlockEvents|farmlandTrampled|server+client|optional", "BlockEvents|randomTick|server|required",
        "BlockEvents|blockEntityTick|server+client|required",
        "BlockEvents|detectorChanged|server+client|optional",
        "BlockEvents|detectorPowered|server+client|optional",
        "BlockEvents|detectorUnpowered|server+client|optional",
        "BlockEvents|startedFalling|server+client|optional",
        "BlockEvents|stoppedFalling|server+client|optional", "BlockEvents|picked|server+client|optional",
        "EntityEvents|death|server+client|optional", "EntityEvents|beforeHurt|server+client|optional",
        "EntityEvents|afterHurt|server+client|optional", "EntityEvents|checkSpawn|server+client|optional",
        "EntityEvents|spawned|server+client|optional", "EntityEvents|drops|server+client|optional",
        "PlayerEvents|loggedIn|server|", "PlayerEvents|loggedOut|server|",
        "PlayerEvents|cloned|server|", "PlayerEvents|respawned|server|",
        "PlayerEvents|tick|server+client|", "PlayerEvents|chat|server|",
        "PlayerEvents|decorateChat|server|", "PlayerEvents|advancement|server|optional",
        "PlayerEvents|inventoryOpened|server+client|optional",
        "PlayerEvents|inventoryClosed|server+client|optional",
        "PlayerEvents|inventoryChanged|server+client|optional",
        "PlayerEvents|chestOpened|server+client|optional",
        "PlayerEvents|chestClosed|server+client|optional",
        "PlayerEvents|stageAdded|server+client|optional", "PlayerEvents|stageRemoved|server+client|optional",
        "LevelEvents|loaded|server|optional", "LevelEvents|saved|server|optional",
        "LevelEvents|unloaded|server|optional", "LevelEvents|tick|server+client|optional",
        "LevelEvents|beforeExplosion|server+client|optional", "LevelEvents|afterExplosion|server+client|optional",
        "NetworkEvents|dataReceived|server+client|required",
        "ClientEvents|generateAssets|client|required", "ClientEvents|lang|client|required",
        "ClientEvents|loggedIn|client|", "ClientEvents|loggedOut|client|", "ClientEvents|tick|client|",
        "ClientEvents|leftDebugInfo|client|", "ClientEvents|rightDebugInfo|client|",
        "ClientEvents|highlight|client|", "ClientEvents|atlasSpriteRegistry|client|required",
        "ClientEvents|particleProviderRegistry|client|", "ClientEvents|blockEntityRendererRegistry|startup|",
        "ClientEvents|entityRendererRegistry|startup|", "ClientEvents|menuScreenRegistry|startup|",
        "KeyBindEvents|registry|startup|", "KeyBindEvents|pressed|client|required",
        "KeyBindEvents|released|client|required", "KeyBindEvents|tick|client|required",
        "RecipeViewerEvents|addEntries|server+client|required",
        "RecipeViewerEvents|removeEntries|server+client|required",
        "RecipeViewerEvents|removeEntriesCompletely|server+client|required",
        "RecipeViewerEvents|groupEntries|server+client|required",
        "RecipeViewerEvents|addInformation|server+client|required",
        "RecipeViewerEvents|registerSubtypes|server+client|required",
        "RecipeViewerEvents|removeCategories|server+client|",
        "RecipeViewerEvents|removeRecipes|server+client|"
    };

    /**
     * Every name becomes a global mapped to itself, with no type created for it here. Event group
     * names are added to the globals separately in seed.
     */
    private static final String[] SEED_GLOBALS = {
        "console", "Item", "Ingredient", "Block", "Fluid", "Text", "Component", "Utils",
        "Platform", "Java", "JsonIO", "NBT", "Color", "UUID", "Registry", "KMath",
        "StringUtils", "global", "Blocks", "Items", "SizedIngredient", "DataMap",
        "NativeEvents", "EntitySelector", "Direction", "Facing", "AABB", "BlockPos",
        "DamageSource", "Notification", "Stats", "Duration", "JavaMath"
    };

    /** A curated {@link SymbolIndex} built from the seed events and globals. */
    public static SymbolIndex seed() {
        // Builds a fresh index instead of touching any existing one. All maps are LinkedHashMaps
        // so types, globals and events keep the order of the seed tables.
        SymbolIndex idx = new SymbolIndex();
        Map<String, SymbolIndex.Type> types = new LinkedHashMap<>();
        Map<String, String> globals = new LinkedHashMap<>();
        // Maps each "Group.method" key to the event class name. Every seeded event gets
        // "KubeEvent".
        Map<String, String> events = new LinkedHashMap<>();
        // Keeps the side and target columns joined as "side|target". For example,
        // "ServerEvents|tags|server|required" stores "server|required" under "ServerEvents.tags",
        // and "StartupEvents|init|startup|" stores "startup|".
        Map<String, String> eventMeta = new LinkedHashMap<>();

        // Collects each group's methods before any Type is built. Groups keep the order in which
        // they first appear in SEED_EVENTS.
        Map<String, List<SymbolIndex.Member>> groupMembers = new LinkedHashMap<>();
        for (String row : SEED_EVENTS) {
            // The -1 limit keeps trailing empty strings. "StartupEvents|init|startup|" therefore
            // splits into four parts with p[3] empty; without it only three parts come back, and
            // reading p[3] would throw.
            String[] p = row.split("\\|", -1);
            // Key format shared with EVENT_DOCS, so the later apply call can find each event's
            // curated doc.
            String key = p[0] + "." + p[1];
            events.put(key, "KubeEvent");
            eventMeta.put(key, p[2] + "|" + p[3]);
            // Each seeded event becomes a method that optionally takes a target string, followed
            // by a handler.
            List<SymbolIndex.Param> params = new ArrayList<>();
            // An empty target column means the event takes no target, so only the handler
            // parameter is added.
            if (!p[3].isEmpty()) {
                // "required" gives the name "target". Any other non-empty value, such as
                // "optional", gives "target?", marking the argument as omittable.
                params.add(new SymbolIndex.Param(p[3].equals("required") ? "target" : "target?", "String"));
            }
            // The handler is always the last parameter. For example,
            // "ServerEvents|tags|server|required" becomes tags(target: String, handler: (event) =>
            // void).
            params.add(new SymbolIndex.Param("handler", "(event) => void"));
            // The member is created with an empty doc, so decorate can later fill it from
            // EVENT_DOCS if apply treats this type as a group.
            groupMembers.computeIfAbsent(p[0], k -> new ArrayList<>()).add(
                    new SymbolIndex.Member(p[1], SymbolIndex.Kind.METHOD, params, "void", ""));
        }
        for (var e : groupMembers.entrySet()) {
            // Sorting by name gives each group's members in alphabetical order, independent of
            // their order in SEED_EVENTS. The sort is stable, so rows with equal names would keep
            // their relative order.
            e.getValue().sort(Comparator.comparing(SymbolIndex.Member::name));
            // Every seeded group gets its TYPE_DOCS entry as type doc, or this non-empty placeholder
            // when there is none. decorate fills type docs only when they are null or empty, so the
            // curated doc is set here directly.
            types.put(e.getKey(), new SymbolIndex.Type(e.getKey(),
                    TYPE_DOCS.getOrDefault(e.getKey(), "KubeJS event group"), e.getValue()));
            // the group itself is also a global
            globals.put(e.getKey(), e.getKey());
        }
        // Runs after the group loop. putIfAbsent keeps any entry already present, so a seed global
        // never overwrites a group registered above.
        for (String g : SEED_GLOBALS) {
            // The value equals the key, matching how group globals are stored.
            globals.putIfAbsent(g, g);
        }

        // All four maps are assigned before apply runs, because apply reads idx.types and the
        // group names from this index.
        idx.types = types;
        idx.globals = globals;
        idx.events = events;
        idx.eventMeta = eventMeta;
        // Fills member docs and any remaining empty type docs. Signatures from MEMBER_SIGS also
        // apply to any seeded type whose name matches an owner there.
        apply(idx);
        // The same index instance is returned, now carrying the curated docs.
        return idx;
    }

    /**
     * All members are static, so the private constructor keeps the class from being instantiated.
     */
    private KubeDocs() {}
}
