// Stand-in for Minecraft's /xp: adds experience points or levels to players, or tells a player's.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class ExperienceCommand {
    private ExperienceCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Only xp is registered, without Minecraft's experience name and its set subcommand.
        dispatcher.register(Commands.literal("xp").requires(s -> s.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("add").then(Commands.argument("targets", EntityArgument.players())
                        .then(Commands.argument("amount", IntegerArgumentType.integer())
                                .executes(ctx -> add(ctx.getSource(), EntityArgument.getPlayers(ctx, "targets"),
                                        IntegerArgumentType.getInteger(ctx, "amount"), false))
                                .then(Commands.literal("points").executes(ctx -> add(ctx.getSource(),
                                        EntityArgument.getPlayers(ctx, "targets"), IntegerArgumentType.getInteger(ctx, "amount"), false)))
                                .then(Commands.literal("levels").executes(ctx -> add(ctx.getSource(),
                                        EntityArgument.getPlayers(ctx, "targets"), IntegerArgumentType.getInteger(ctx, "amount"), true))))))
                .then(Commands.literal("query").then(Commands.argument("target", EntityArgument.players())
                        .then(Commands.literal("points").executes(ctx -> query(ctx.getSource(),
                                EntityArgument.getPlayers(ctx, "target").iterator().next(), false)))
                        .then(Commands.literal("levels").executes(ctx -> query(ctx.getSource(),
                                EntityArgument.getPlayers(ctx, "target").iterator().next(), true))))));
    }

    private static int add(CommandSourceStack source, Collection<ServerPlayer> targets, int amount, boolean levels)
            throws CommandSyntaxException {
        for (ServerPlayer player : targets) {
            if (levels) {
                player.giveExperienceLevels(amount);
            } else {
                player.giveExperiencePoints(amount);
            }
        }
        // Always the single-target key with the first target, where Minecraft has a key for
        // several.
        source.sendSuccess(() -> Component.translatable("commands.experience.add." + (levels ? "levels" : "points")
                + ".success.single", amount, targets.iterator().next().getDisplayName()), true);
        return targets.size();
    }

    private static int query(CommandSourceStack source, ServerPlayer player, boolean levels) {
        // Points read totalExperience here, while Minecraft's points query reports only the points
        // within the current level.
        int value = levels ? player.experienceLevel : player.totalExperience;
        source.sendSuccess(() -> Component.translatable("commands.experience.query." + (levels ? "levels" : "points"),
                player.getDisplayName(), value), false);
        return value;
    }
}
