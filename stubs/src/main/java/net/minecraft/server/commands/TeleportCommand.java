// Stand-in for Minecraft's /tp: moves the source, or players, to a position in the source's level.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class TeleportCommand {
    private TeleportCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The cast needs a player behind the source, whereas vanilla's /tp moves any entity. Its
        // targets may also be any entities, not only players as here.
        dispatcher.register(Commands.literal("tp").requires(s -> s.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("location", Vec3Argument.vec3())
                        .executes(ctx -> teleport(ctx.getSource(), List.of((ServerPlayer) ctx.getSource().getEntity()),
                                Vec3Argument.getVec3(ctx, "location"))))
                .then(Commands.argument("targets", EntityArgument.players())
                        .then(Commands.argument("location", Vec3Argument.vec3())
                                .executes(ctx -> teleport(ctx.getSource(), EntityArgument.getPlayers(ctx, "targets"),
                                        Vec3Argument.getVec3(ctx, "location"))))));
    }

    private static int teleport(CommandSourceStack source, Collection<ServerPlayer> targets, Vec3 to) throws CommandSyntaxException {
        for (ServerPlayer player : targets) {
            player.teleportTo(source.getLevel(), to.x, to.y, to.z);
        }
        // Even with several targets, this names only the first, where vanilla switches to its
        // multiple-target message with the count.
        source.sendSuccess(() -> Component.translatable("commands.teleport.success.location.single",
                targets.iterator().next().getDisplayName(), String.format("%.2f", to.x), String.format("%.2f", to.y),
                String.format("%.2f", to.z)), true);
        return targets.size();
    }
}
