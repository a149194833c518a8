/*
 * Registers the /eq command tree and carries out its actions against the server's loaded quest
 * book. Reload and import both end in ServerQuests.reload and report its summary, while validate
 * only reads the current book's problems. Import reads the FTB Quests folder under the config
 * directory with FtbqImport.read, then writes the converted files with FtbqImport.write. Only
 * after both succeed does it report their lines and reload, so a read or write failure returns
 * before anything is reloaded. Each handler returns a count as the command's result.
 */
package dev.pellatec.embersquesting.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import dev.pellatec.embersquesting.importer.FtbqImport;
import dev.pellatec.embersquesting.platform.PlatformHelper;
import dev.pellatec.embersquesting.quest.Problem;
import dev.pellatec.embersquesting.quest.QuestBook;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

/**
 * The {@code /eq} server command, for gamemasters: {@code reload} reloads the quest files and
 * answers with the summary, {@code validate} lists the loaded book's problems, {@code import}
 * ({@code import replace}) turns an FTB Quests folder into quest files and loads them.
 */
public final class QuestCommands {

    private QuestCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The permission check sits on the root literal, so every subcommand needs gamemaster
        // level. Plain import passes replace as false, and import replace passes true.
        dispatcher.register(Commands.literal("eq")
                .requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("reload").executes(QuestCommands::reload))
                .then(Commands.literal("validate").executes(QuestCommands::validate))
                .then(Commands.literal("import")
                        .executes(context -> importFtbq(context, false))
                        .then(Commands.literal("replace").executes(context -> importFtbq(context, true)))));
    }

    private static int reload(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        // The rebuilt book is taken from this call. Its summary goes out with logging on, so
        // operators see it too, and its quest count becomes the result.
        QuestBook book = ServerQuests.reload(source.getServer(), source.getServer().getServerResources().resourceManager());
        source.sendSuccess(() -> ServerQuests.summary(book), true);
        return book.quests().size();
    }

    private static int validate(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        QuestBook book = ServerQuests.book();
        // With no problems it answers with the quest count and returns 0. Otherwise it returns the
        // problem count, so three problems give a result of 3.
        if (book.problems().isEmpty()) {
            source.sendSuccess(() -> Component.translatable("embersquesting.command.validate.ok", book.quests().size()), false);
            return 0;
        }
        source.sendSuccess(() -> Component.translatable("embersquesting.command.validate", book.problems().size())
                .withStyle(ChatFormatting.YELLOW), false);
        for (Problem problem : book.problems()) {
            // Each problem prints on its own line: its file in gray, then its message in white.
            source.sendSuccess(() -> Component.literal(problem.file() + ": ").withStyle(ChatFormatting.GRAY)
                    .append(Component.literal(problem.message()).withStyle(ChatFormatting.WHITE)), false);
        }
        return book.problems().size();
    }

    /** Reads {@code config/ftbquests/quests}, writes it under the quest tree, then loads the result. */
    private static int importFtbq(CommandContext<CommandSourceStack> context, boolean replace) {
        CommandSourceStack source = context.getSource();
        Path config = PlatformHelper.getInstance().getConfigDir();
        Path folder = config.resolve("ftbquests/quests");
        // A missing folder ends the command as a failure with result 0, before anything is read or
        // written.
        if (!Files.isDirectory(folder)) {
            source.sendFailure(Component.translatable("embersquesting.command.import.missing", folder.toString()));
            return 0;
        }
        FtbqImport.Written written;
        try {
            FtbqImport.Result result = FtbqImport.read(folder);
            written = FtbqImport.write(config, result, replace);
            // The reader's report lines print only after write has returned, because a throw from
            // write jumps straight to the catch.
            result.report().forEach(line -> source.sendSuccess(() -> Component.literal(line).withStyle(ChatFormatting.GRAY), false));
        } catch (IOException | IllegalArgumentException e) {
            source.sendFailure(Component.translatable("embersquesting.command.import.failed", e.getMessage()));
            return 0;
        }
        written.lines().forEach(line -> source.sendSuccess(() -> Component.literal(line), false));
        // The totals are logged to operators as well; the per-line output above is not.
        source.sendSuccess(() -> Component.translatable("embersquesting.command.import",
                written.chapters(), written.quests(), written.skipped(), written.failed()), true);
        // Reloading picks up the files just written, so the imported quests become the live book.
        QuestBook book = ServerQuests.reload(source.getServer(), source.getServer().getServerResources().resourceManager());
        source.sendSuccess(() -> ServerQuests.summary(book), true);
        // The result counts quests written by the import, not quests in the reloaded book.
        return written.quests();
    }
}
