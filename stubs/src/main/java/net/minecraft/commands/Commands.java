// Stand-in for Minecraft's server command set: the dispatcher with the built-in commands (reload, give, kill, summon, damage,
// advancement, time, effect, xp, tp, execute in, say), and prefixed command runs.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.commands.AdvancementCommands;
import net.minecraft.server.commands.DamageCommand;
import net.minecraft.server.commands.EffectCommands;
import net.minecraft.server.commands.ExecuteCommand;
import net.minecraft.server.commands.ExperienceCommand;
import net.minecraft.server.commands.GameModeCommand;
import net.minecraft.server.commands.GiveCommand;
import net.minecraft.server.commands.KillCommand;
import net.minecraft.server.commands.ReloadCommand;
import net.minecraft.server.commands.SayCommand;
import net.minecraft.server.commands.SummonCommand;
import net.minecraft.server.commands.TeleportCommand;
import net.minecraft.server.commands.TimeCommand;

public class Commands {
    public static final int LEVEL_GAMEMASTERS = 2;

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /**
     * Unlike Minecraft, whose constructor takes the command environment and a build context and
     * registers many more commands, this stub always registers only these thirteen.
     */
    public Commands() {
        ReloadCommand.register(dispatcher);
        AdvancementCommands.register(dispatcher);
        DamageCommand.register(dispatcher);
        EffectCommands.register(dispatcher);
        ExecuteCommand.register(dispatcher);
        ExperienceCommand.register(dispatcher);
        GameModeCommand.register(dispatcher);
        GiveCommand.register(dispatcher);
        KillCommand.register(dispatcher);
        SayCommand.register(dispatcher);
        SummonCommand.register(dispatcher);
        TeleportCommand.register(dispatcher);
        TimeCommand.register(dispatcher);
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /** Runs {@code command} (a leading '/' is dropped); errors go to the source as failure messages. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String text = command.startsWith("/") ? command.substring(1) : command;
        performCommand(dispatcher.parse(text, source), text);
    }

    public void performCommand(ParseResults<CommandSourceStack> parse, String command) {
        CommandSourceStack source = parse.getContext().getSource();
        try {
            dispatcher.execute(parse);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getRawMessage().getString()));
            String context = e.getContext();
            if (context != null) {
                source.sendFailure(Component.literal(context).withStyle(ChatFormatting.GRAY));
            }
        } catch (RuntimeException e) {
            // Minecraft sends one failure line with the exception's message as hover text; this
            // stub sends the message as a second plain failure line.
            source.sendFailure(Component.translatable("command.failed"));
            source.sendFailure(Component.literal(String.valueOf(e.getMessage())));
        }
    }
}
