// Stand-in for Minecraft's /time: sets, adds to or tells the time of day of every level.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

public final class TimeCommand {
    private TimeCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Vanilla's add puts the amount onto each level's own time. This stub instead sets every
        // level to the source level's time plus the amount, and it takes plain ticks rather than
        // vanilla's day, second and tick units.
        dispatcher.register(Commands.literal("time").requires(s -> s.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("set")
                        .then(Commands.literal("day").executes(ctx -> set(ctx.getSource(), 1000)))
                        .then(Commands.literal("noon").executes(ctx -> set(ctx.getSource(), 6000)))
                        .then(Commands.literal("night").executes(ctx -> set(ctx.getSource(), 13000)))
                        .then(Commands.literal("midnight").executes(ctx -> set(ctx.getSource(), 18000)))
                        .then(Commands.argument("time", IntegerArgumentType.integer(0))
                                .executes(ctx -> set(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "time")))))
                .then(Commands.literal("add").then(Commands.argument("time", IntegerArgumentType.integer(0))
                        .executes(ctx -> set(ctx.getSource(), ctx.getSource().getLevel().getDayTime()
                                + IntegerArgumentType.getInteger(ctx, "time")))))
                .then(Commands.literal("query")
                        .then(Commands.literal("daytime").executes(ctx -> query(ctx.getSource(),
                                ctx.getSource().getLevel().getDayTime() % 24000)))
                        .then(Commands.literal("gametime").executes(ctx -> query(ctx.getSource(),
                                ctx.getSource().getLevel().getGameTime())))
                        .then(Commands.literal("day").executes(ctx -> query(ctx.getSource(),
                                ctx.getSource().getLevel().getDayTime() / 24000)))));
    }

    private static int set(CommandSourceStack source, long time) {
        for (ServerLevel level : source.getServer().getAllLevels()) {
            level.setDayTime(time);
        }
        source.sendSuccess(() -> Component.translatable("commands.time.set", time), true);
        return (int) (time % 24000);
    }

    private static int query(CommandSourceStack source, long value) {
        source.sendSuccess(() -> Component.translatable("commands.time.query", value), false);
        return (int) value;
    }
}
