// Stand-in for Minecraft's /say: tells every player a message from the source.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

public final class SayCommand {
    private SayCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The message is plain text, so unlike vanilla's message argument, entity selectors in it
        // are not turned into names.
        dispatcher.register(Commands.literal("say").requires(s -> s.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("message", StringArgumentType.greedyString()).executes(ctx -> {
                    Component name = ctx.getSource().getEntity() != null ? ctx.getSource().getEntity().getDisplayName()
                            : Component.literal("Server");
                    Component line = Component.translatable("chat.type.announcement", name,
                            StringArgumentType.getString(ctx, "message"));
                    ctx.getSource().getServer().getPlayerList().getPlayers().forEach(player -> player.sendSystemMessage(line));
                    return 1;
                })));
    }
}
