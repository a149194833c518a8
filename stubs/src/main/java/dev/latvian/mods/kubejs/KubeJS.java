// Stand-in for KubeJS's mod class: its version, the startup and client script managers (loaded on first use), and a server script reload on each recipe load.
package dev.latvian.mods.kubejs;

import dev.latvian.mods.kubejs.recipe.RecipesKubeEvent;
import dev.latvian.mods.kubejs.script.ScriptManager;
import dev.latvian.mods.kubejs.script.ScriptType;
import dev.latvian.mods.kubejs.server.ServerScriptManager;

import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ModifyRecipeJsonsEvent;

@Mod(KubeJS.MOD_ID)
public final class KubeJS {
    public static final String MOD_ID = "kubejs";
    /** The version the mod list gives KubeJS, empty when it is not in the list. */
    public static final String VERSION = ModList.get().getModContainerById(MOD_ID)
            .map(c -> c.getModInfo().getVersion().toString()).orElse("");

    private static final ScriptManager STARTUP_SCRIPT_MANAGER = load(ScriptType.STARTUP);
    private static final ScriptManager CLIENT_SCRIPT_MANAGER = load(ScriptType.CLIENT);

    public KubeJS() {
        NeoForge.EVENT_BUS.addListener(KubeJS::onRecipeJsons);
    }

    public static ScriptManager getStartupScriptManager() {
        return STARTUP_SCRIPT_MANAGER;
    }

    public static ScriptManager getClientScriptManager() {
        return CLIENT_SCRIPT_MANAGER;
    }

    private static ScriptManager load(ScriptType type) {
        ScriptManager manager = new ScriptManager(type);
        manager.reload();
        return manager;
    }

    /** Server data (re)load: a new server script manager loads the server scripts, then the recipe changes apply. */
    private static void onRecipeJsons(ModifyRecipeJsonsEvent event) {
        new ServerScriptManager().reload();
        new RecipesKubeEvent().applyChanges(event.getRecipeJsons());
    }
}
