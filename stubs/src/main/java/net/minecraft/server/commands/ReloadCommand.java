// Stand-in for Minecraft's /reload command: re-reads the server's data (tags, recipes, loot tables).
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

public final class ReloadCommand {
    private ReloadCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("reload").requires(s -> s.hasPermission(Commands.LEVEL_GAMEMASTERS)).executes(ctx -> {
            CommandSourceStack source = ctx.getSource();
            source.sendSuccess(() -> Component.translatable("commands.reload.success"), true);
            // Reloads at once here; Minecraft reloads the selected packs asynchronously.
            source.getServer().reloadData();
            return 0;
        }));
    }
}
