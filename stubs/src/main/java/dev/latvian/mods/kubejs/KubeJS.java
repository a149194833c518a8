// Stand-in for KubeJS's mod class: its version, the script managers, the kubejs folder as a data pack, its reload command and a server script reload on each recipe load.
package dev.latvian.mods.kubejs;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.latvian.mods.kubejs.recipe.RecipesKubeEvent;
import dev.latvian.mods.kubejs.script.ScriptManager;
import dev.latvian.mods.kubejs.script.ScriptType;
import dev.latvian.mods.kubejs.server.ServerScriptManager;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ModifyRecipeJsonsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;

@Mod(KubeJS.MOD_ID)
public final class KubeJS {
    public static final String MOD_ID = "kubejs";

    static {
        // Without kubejs in the mod list its jar is not there: the class cannot be loaded.
        if (!ModList.get().isLoaded(MOD_ID)) {
            throw new NoClassDefFoundError("dev/latvian/mods/kubejs/KubeJS: kubejs is not installed");
        }
    }

    /** The version the mod list gives KubeJS, empty when it is not in the list. */
    public static final String VERSION = ModList.get().getModContainerById(MOD_ID)
            .map(c -> c.getModInfo().getVersion().toString()).orElse("");

    private static final ScriptManager STARTUP_SCRIPT_MANAGER = load(ScriptType.STARTUP);
    private static final ScriptManager CLIENT_SCRIPT_MANAGER = load(ScriptType.CLIENT);

    public KubeJS() {
        NeoForge.EVENT_BUS.addListener(KubeJS::onRecipeJsons);
        NeoForge.EVENT_BUS.addListener(KubeJS::onServerAboutToStart);
        NeoForge.EVENT_BUS.addListener(KubeJS::onRegisterCommands);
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

    /** The kubejs folder holds {@code data/<namespace>/…}: the server reads it as a data pack. */
    private static void onServerAboutToStart(ServerAboutToStartEvent event) {
        event.getServer().addDataPack(FMLPaths.GAMEDIR.get().resolve(MOD_ID));
    }

    /** {@code /kubejs reload <type>-scripts} reads that type's scripts again. */
    private static void onRegisterCommands(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> reload = Commands.literal("reload");
        for (ScriptType type : ScriptType.values()) {
            reload.then(Commands.literal(type.name + "-scripts").executes(ctx -> {
                switch (type) {
                    case STARTUP -> STARTUP_SCRIPT_MANAGER.reload();
                    case SERVER -> new ServerScriptManager().reload();
                    case CLIENT -> CLIENT_SCRIPT_MANAGER.reload();
                }
                ctx.getSource().sendSuccess(() -> Component.literal("Reloaded " + type.folder()), false);
                return 1;
            }));
        }
        event.getDispatcher().register(Commands.literal(MOD_ID)
                .requires(s -> s.hasPermission(Commands.LEVEL_GAMEMASTERS)).then(reload));
    }
}
