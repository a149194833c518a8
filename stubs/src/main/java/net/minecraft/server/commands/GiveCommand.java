// Stand-in for Minecraft's /give: puts items into players' inventories, dropping what does not fit.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.item.ItemArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class GiveCommand {
    private GiveCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("give").requires(s -> s.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("targets", EntityArgument.players())
                        .then(Commands.argument("item", ItemArgument.item())
                                .executes(ctx -> give(ctx.getSource(), ItemArgument.getItem(ctx, "item"),
                                        EntityArgument.getPlayers(ctx, "targets"), 1))
                                .then(Commands.argument("count", IntegerArgumentType.integer(1))
                                        .executes(ctx -> give(ctx.getSource(), ItemArgument.getItem(ctx, "item"),
                                                EntityArgument.getPlayers(ctx, "targets"),
                                                IntegerArgumentType.getInteger(ctx, "count")))))));
    }

    /**
     * Vanilla refuses a count above 100 stacks of the item, but this stub has no upper limit.
     * Items that fit go straight into the inventory, without vanilla's pickup sound and animation.
     */
    private static int give(CommandSourceStack source, Item item, Collection<ServerPlayer> targets, int count)
            throws CommandSyntaxException {
        for (ServerPlayer player : targets) {
            for (int left = count; left > 0; ) {
                ItemStack stack = new ItemStack(item, Math.min(left, new ItemStack(item).getMaxStackSize()));
                left -= stack.getCount();
                ItemStack rest = stack.copy();
                if (!player.getInventory().add(rest)) {
                    player.drop(rest, false);
                }
            }
        }
        Component name = new ItemStack(item).getHoverName();
        source.sendSuccess(() -> targets.size() == 1
                ? Component.translatable("commands.give.success.single", count, name, targets.iterator().next().getDisplayName())
                : Component.translatable("commands.give.success.multiple", count, name, targets.size()), true);
        return targets.size();
    }
}
