// Stand-in for Minecraft's /advancement: grants or revokes one advancement (all its criteria, or one) for players.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

import java.util.Collection;
import java.util.List;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

public final class AdvancementCommands {
    private static final DynamicCommandExceptionType UNKNOWN = new DynamicCommandExceptionType(
            id -> new LiteralMessage("Unknown advancement: " + id));

    private AdvancementCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("advancement").requires(s -> s.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(action("grant", true))
                .then(action("revoke", false)));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> action(String name, boolean grant) {
        // Only the only mode exists; Minecraft's everything, from, through and until modes are
        // absent.
        return Commands.literal(name).then(Commands.argument("targets", EntityArgument.players())
                .then(Commands.literal("only").then(Commands.argument("advancement", IdentifierArgument.id())
                        .executes(ctx -> perform(ctx.getSource(), EntityArgument.getPlayers(ctx, "targets"), grant,
                                IdentifierArgument.getId(ctx, "advancement"), null))
                        .then(Commands.argument("criterion", StringArgumentType.greedyString())
                                .executes(ctx -> perform(ctx.getSource(), EntityArgument.getPlayers(ctx, "targets"), grant,
                                        IdentifierArgument.getId(ctx, "advancement"),
                                        StringArgumentType.getString(ctx, "criterion")))))));
    }

    private static int perform(CommandSourceStack source, Collection<ServerPlayer> targets, boolean grant, Identifier id,
                               @Nullable String criterion) throws CommandSyntaxException {
        AdvancementHolder advancement = source.getServer().getAdvancements().get(id);
        if (advancement == null) {
            throw UNKNOWN.createWithContext(new StringReader(id.toString()), id);
        }
        // An unknown criterion is passed on unchecked, where Minecraft rejects it.
        List<String> criteria = criterion == null ? advancement.value().criteria() : List.of(criterion);
        int changed = 0;
        for (ServerPlayer player : targets) {
            for (String name : criteria) {
                boolean done = grant ? player.getAdvancements().award(advancement, name)
                        : player.getAdvancements().revoke(advancement, name);
                changed += done ? 1 : 0;
            }
        }
        // Unlike Minecraft, the one-to-one success key and the first target are always used, and
        // nothing fails when no criterion changed.
        Component player = targets.iterator().next().getDisplayName();
        source.sendSuccess(() -> Component.translatable("commands.advancement." + (grant ? "grant" : "revoke")
                + ".one.to.one.success", id.toString(), player), true);
        return changed;
    }
}
