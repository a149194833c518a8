// Stand-in for KubeJS's event group registry: the built-in groups (ServerEvents, ItemEvents, ...) and their handlers.
package dev.latvian.mods.kubejs.event;

import dev.latvian.mods.kubejs.block.BlockModificationKubeEvent;
import dev.latvian.mods.kubejs.generator.KubeDataGenerator;
import dev.latvian.mods.kubejs.item.DynamicItemTooltipsKubeEvent;
import dev.latvian.mods.kubejs.item.ItemModificationKubeEvent;
import dev.latvian.mods.kubejs.item.ModifyItemTooltipsKubeEvent;
import dev.latvian.mods.kubejs.recipe.RecipesKubeEvent;
import dev.latvian.mods.kubejs.registry.RegistryKubeEvent;
import dev.latvian.mods.kubejs.server.tag.TagKubeEvent;
import dev.latvian.mods.kubejs.util.Lazy;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.neoforged.fml.ModList;

public class EventGroups {
    static {
        // Without kubejs in the mod list its jar is not there: the class cannot be loaded.
        if (!ModList.get().isLoaded("kubejs")) {
            throw new NoClassDefFoundError("dev/latvian/mods/kubejs/event/EventGroups: kubejs is not installed");
        }
    }

    /**
     * This is built only from the fixed table below; in KubeJS the groups come from what each
     * loaded plugin registers, so groups added by other mods appear there and not here.
     */
    public static final Lazy<EventGroups> ALL = Lazy.of(EventGroups::builtIn);

    private final Map<String, EventGroup> map = new LinkedHashMap<>();

    public EventGroup register(EventGroup group) {
        map.put(group.name, group);
        return group;
    }

    public Map<String, EventGroup> map() {
        return map;
    }

    /**
     * The built-in handlers, one a row: group and handler, the script types it fires in, and the target a call names
     * first ({@code name}, {@code name?} where it may be left out, {@code -} for none).
     */
    private static final String[] HANDLERS = {
            "StartupEvents.init startup -", "StartupEvents.postInit startup -",
            "StartupEvents.registry startup registry", "StartupEvents.modifyCreativeTab startup target",
            "ServerEvents.recipes server -", "ServerEvents.afterRecipes server -",
            "ServerEvents.tags server registry", "ServerEvents.generateData server target",
            "ServerEvents.registry server registry", "ServerEvents.loaded server -", "ServerEvents.unloaded server -",
            "ServerEvents.tick server -", "ServerEvents.commandRegistry server -",
            "ServerEvents.command server target?", "ServerEvents.basicCommand server target",
            "ServerEvents.basicPublicCommand server target", "ServerEvents.compostableRecipes server -",
            "ServerEvents.specialRecipeSerializers server -", "ServerEvents.modifyRecipeResult server target",
            "ServerEvents.modifyRecipeIngredient server target", "ServerEvents.recipeSchemaRegistry server -",
            "ServerEvents.recipeMappingRegistry server -", "ItemEvents.modification startup -",
            "ItemEvents.toolTierRegistry startup -", "ItemEvents.modelProperties startup -",
            "ItemEvents.rightClicked server+client target?", "ItemEvents.canPickUp server+client target?",
            "ItemEvents.pickedUp server+client target?", "ItemEvents.dropped server+client target?",
            "ItemEvents.entityInteracted server+client target?", "ItemEvents.crafted server+client target?",
            "ItemEvents.smelted server+client target?", "ItemEvents.foodEaten server+client target?",
            "ItemEvents.firstRightClicked server+client target?", "ItemEvents.firstLeftClicked server+client target?",
            "ItemEvents.destroyed server+client target?", "ItemEvents.modifyTooltips server+client -",
            "ItemEvents.dynamicTooltips client target", "BlockEvents.modification startup -",
            "BlockEvents.rightClicked server+client target?", "BlockEvents.leftClicked server+client target?",
            "BlockEvents.placed server+client target?", "BlockEvents.broken server+client target?",
            "BlockEvents.drops server target?", "BlockEvents.farmlandTrampled server+client target?",
            "BlockEvents.randomTick server target", "BlockEvents.blockEntityTick server+client target",
            "BlockEvents.detectorChanged server+client target?", "BlockEvents.detectorPowered server+client target?",
            "BlockEvents.detectorUnpowered server+client target?", "BlockEvents.startedFalling server+client target?",
            "BlockEvents.stoppedFalling server+client target?", "BlockEvents.picked server+client target?",
            "EntityEvents.death server+client target?", "EntityEvents.beforeHurt server+client target?",
            "EntityEvents.afterHurt server+client target?", "EntityEvents.checkSpawn server+client target?",
            "EntityEvents.spawned server+client target?", "EntityEvents.drops server+client target?",
            "PlayerEvents.loggedIn server -", "PlayerEvents.loggedOut server -", "PlayerEvents.cloned server -",
            "PlayerEvents.respawned server -", "PlayerEvents.tick server+client -", "PlayerEvents.chat server -",
            "PlayerEvents.decorateChat server -", "PlayerEvents.advancement server target?",
            "PlayerEvents.inventoryOpened server+client target?",
            "PlayerEvents.inventoryClosed server+client target?",
            "PlayerEvents.inventoryChanged server+client target?", "PlayerEvents.chestOpened server+client target?",
            "PlayerEvents.chestClosed server+client target?", "PlayerEvents.stageAdded server+client target?",
            "PlayerEvents.stageRemoved server+client target?", "LevelEvents.loaded server target?",
            "LevelEvents.saved server target?", "LevelEvents.unloaded server target?",
            "LevelEvents.tick server+client target?", "LevelEvents.beforeExplosion server+client target?",
            "LevelEvents.afterExplosion server+client target?", "NetworkEvents.dataReceived server+client target",
            "ClientEvents.generateAssets client target", "ClientEvents.lang client target",
            "ClientEvents.loggedIn client -", "ClientEvents.loggedOut client -", "ClientEvents.tick client -",
            "ClientEvents.leftDebugInfo client -", "ClientEvents.rightDebugInfo client -",
            "ClientEvents.highlight client -", "ClientEvents.atlasSpriteRegistry client target",
            "ClientEvents.particleProviderRegistry client -", "ClientEvents.blockEntityRendererRegistry startup -",
            "ClientEvents.entityRendererRegistry startup -", "ClientEvents.menuScreenRegistry startup -",
            "KeyBindEvents.registry startup -", "KeyBindEvents.pressed client target",
            "KeyBindEvents.released client target", "KeyBindEvents.tick client target",
            "RecipeViewerEvents.addEntries server+client target",
            "RecipeViewerEvents.removeEntries server+client target",
            "RecipeViewerEvents.removeEntriesCompletely server+client target",
            "RecipeViewerEvents.groupEntries server+client target",
            "RecipeViewerEvents.addInformation server+client target",
            "RecipeViewerEvents.registerSubtypes server+client target",
            "RecipeViewerEvents.removeCategories server+client -", "RecipeViewerEvents.removeRecipes server+client -"
    };

    /** The handlers whose events carry what scripts call on them; every other handler's event is a plain KubeEvent. */
    private static final Map<String, Class<?>> EVENT_TYPES = Map.of(
            "ServerEvents.recipes", RecipesKubeEvent.class, "ServerEvents.tags", TagKubeEvent.class,
            "StartupEvents.registry", RegistryKubeEvent.class, "ServerEvents.generateData", KubeDataGenerator.class,
            "ItemEvents.modification", ItemModificationKubeEvent.class,
            "BlockEvents.modification", BlockModificationKubeEvent.class,
            "ItemEvents.modifyTooltips", ModifyItemTooltipsKubeEvent.class,
            "ItemEvents.dynamicTooltips", DynamicItemTooltipsKubeEvent.class);

    private static EventGroups builtIn() {
        EventGroups groups = new EventGroups();
        for (String row : HANDLERS) {
            String[] fields = row.split(" ");
            String[] name = fields[0].split("\\.");
            EventGroup group = groups.map.computeIfAbsent(name[0], EventGroup::new);
            List<String> sides = List.of(fields[1].split("\\+"));
            // Only the handlers in EVENT_TYPES get a specific class here; in KubeJS most handlers
            // have an event class of their own.
            Class<?> type = EVENT_TYPES.getOrDefault(fields[0], KubeEvent.class);
            EventHandler handler = group.add(name[1], t -> sides.contains(t.name), () -> type);
            if (fields[2].endsWith("?")) handler.target = fields[2].substring(0, fields[2].length() - 1);
            else if (!fields[2].equals("-")) handler.requiredTarget(fields[2]);
        }
        return groups;
    }
}
