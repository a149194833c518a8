/*
 * Defines a reward that runs a configured command for the player. The command text loses one
 * leading slash and has its placeholders filled with the player and quest id. It then runs through
 * the server's command dispatcher from a source built on the player, with the chosen permission
 * level and, when silent, with output suppressed. The codec reads command, permission and silent,
 * with permission limited to 0 to 4 and defaulting to 2.
 */
package dev.pellatec.embersquesting.reward;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.server.Placeholders;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Runs a command as the player, at {@code permission} level (2 by default), with the
 * placeholders filled in. {@code silent} keeps its output out of the player's chat.
 */
public record CommandReward(String command, int permission, boolean silent) implements Reward {
    /**
     * Decoding fails for a permission outside 0 to 4, so decoded data reaches the switch below
     * only with those five values.
     */
    public static final MapCodec<CommandReward> CODEC = RecordCodecBuilder.mapCodec(instance -> instance
            .group(
                    Codec.STRING.fieldOf("command").forGetter(CommandReward::command),
                    Codec.intRange(0, 4).optionalFieldOf("permission", 2).forGetter(CommandReward::permission),
                    Codec.BOOL.optionalFieldOf("silent", false).forGetter(CommandReward::silent))
            .apply(instance, CommandReward::new));

    @Override
    public RewardType<?> type() {
        return Rewards.COMMAND;
    }

    @Override
    public void give(ServerPlayer player) {
        // Without a quest, {id} is replaced by an empty string.
        give(player, "");
    }

    @Override
    public void give(ServerPlayer player, String quest) {
        // A leading slash is optional in the data, as in a command block.
        String text = Placeholders.apply(command.startsWith("/") ? command.substring(1) : command, player, quest);
        CommandSourceStack source = player.createCommandSourceStack()
                .withPermission(switch (permission) {
                    case 0 -> LevelBasedPermissionSet.ALL;
                    case 1 -> LevelBasedPermissionSet.MODERATOR;
                    case 2 -> LevelBasedPermissionSet.GAMEMASTER;
                    case 3 -> LevelBasedPermissionSet.ADMIN;
                    default -> LevelBasedPermissionSet.OWNER;
                });
        // The suppressed copy replaces the source, so the command's feedback is never sent to the
        // player.
        if (silent) {
            source = source.withSuppressedOutput();
        }
        player.level().getServer().getCommands().performPrefixedCommand(source, text);
    }

    @Override
    public Component describe() {
        return Component.translatable("embersquesting.reward.command");
    }

    @Override
    public ItemStack icon() {
        return new ItemStack(Items.COMMAND_BLOCK);
    }
}
