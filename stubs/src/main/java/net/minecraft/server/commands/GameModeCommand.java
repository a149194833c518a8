// Stand-in for Minecraft's /gamemode: sets the game mode of the players named, or of the player running it.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Collection;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

public final class GameModeCommand {
    private GameModeCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> command = Commands.literal("gamemode")
                .requires(s -> s.hasPermission(Commands.LEVEL_GAMEMASTERS));
        for (GameType mode : GameType.values()) {
            // Without a target, a non-player source gets 0 here, where Minecraft fails asking for
            // a player.
            command.then(Commands.literal(mode.getSerializedName())
                    .executes(ctx -> ctx.getSource().getEntity() instanceof ServerPlayer self
                            ? set(ctx.getSource(), List.of(self), mode) : 0)
                    .then(Commands.argument("target", EntityArgument.players())
                            .executes(ctx -> set(ctx.getSource(), EntityArgument.getPlayers(ctx, "target"), mode))));
        }
        dispatcher.register(command);
    }

    /** Sets the mode of each target that is in another; how many changed. */
    private static int set(CommandSourceStack source, Collection<ServerPlayer> targets, GameType mode) {
        int changed = 0;
        for (ServerPlayer player : targets) {
            if (player.gameMode.changeGameModeForPlayer(mode)) {
                changed++;
                Component name = mode.getShortDisplayName();
                // Unlike Minecraft, a player changed by someone else is not told of it.
                source.sendSuccess(() -> source.getEntity() == player
                        ? Component.translatable("commands.gamemode.success.self", name)
                        : Component.translatable("commands.gamemode.success.other", player.getDisplayName(), name), true);
            }
        }
        return changed;
    }
}
