// Stand-in for Minecraft's /execute, as far as {@code execute in <dimension> run <command>}: runs a command in another level.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;

public final class ExecuteCommand {
    private static final DynamicCommandExceptionType UNKNOWN = new DynamicCommandExceptionType(
            id -> new LiteralMessage("Unknown dimension: " + id));

    private ExecuteCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("execute").requires(s -> s.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("in").then(Commands.argument("dimension", IdentifierArgument.id())
                        .then(Commands.literal("run").then(Commands.argument("command", StringArgumentType.greedyString())
                                .executes(ctx -> {
                                    Identifier id = IdentifierArgument.getId(ctx, "dimension");
                                    ServerLevel level = ctx.getSource().getServer()
                                            .getLevel(ResourceKey.create(Registries.DIMENSION, id));
                                    if (level == null) {
                                        throw UNKNOWN.createWithContext(new StringReader(id.toString()), id);
                                    }
                                    // The command text is parsed and run again through the
                                    // dispatcher with the level swapped, where Minecraft redirects
                                    // into its command tree.
                                    return dispatcher.execute(StringArgumentType.getString(ctx, "command"),
                                            ctx.getSource().withLevel(level));
                                }))))));
    }
}
