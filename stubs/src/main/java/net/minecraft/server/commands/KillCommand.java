// Stand-in for Minecraft's /kill: kills entities outright (the source itself with no target).
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public final class KillCommand {
    private KillCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // With no entity behind the source, List.of throws a NullPointerException here, whereas
        // vanilla reports that an entity is required.
        dispatcher.register(Commands.literal("kill").requires(s -> s.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(ctx -> kill(ctx.getSource(), List.of(ctx.getSource().getEntity())))
                .then(Commands.argument("targets", EntityArgument.entities())
                        .executes(ctx -> kill(ctx.getSource(), EntityArgument.getEntities(ctx, "targets")))));
    }

    private static int kill(CommandSourceStack source, Collection<? extends Entity> targets) throws CommandSyntaxException {
        for (Entity entity : targets) {
            entity.kill((ServerLevel) entity.level());
        }
        source.sendSuccess(() -> targets.size() == 1
                ? Component.translatable("commands.kill.success.single", targets.iterator().next().getDisplayName())
                : Component.translatable("commands.kill.success.multiple", targets.size()), true);
        return targets.size();
    }
}
