// Stand-in for KubeJS's server script manager: server scripts plus the recipe schema storage; the current one is made on first use.
package dev.latvian.mods.kubejs.server;

import dev.latvian.mods.kubejs.recipe.schema.RecipeSchemaStorage;
import dev.latvian.mods.kubejs.script.ScriptManager;
import dev.latvian.mods.kubejs.script.ScriptType;

public class ServerScriptManager extends ScriptManager {
    private static ServerScriptManager staticInstance;

    static {
        new ServerScriptManager().reload();
    }

    public final RecipeSchemaStorage recipeSchemaStorage = new RecipeSchemaStorage();

    /** The newest manager becomes the current one. */
    public ServerScriptManager() {
        super(ScriptType.SERVER);
        staticInstance = this;
    }

    @Override
    public void reload() {
        recipeSchemaStorage.reload();
        super.reload();
    }
}
