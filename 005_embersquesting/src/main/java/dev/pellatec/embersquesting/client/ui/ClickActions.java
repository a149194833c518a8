package dev.pellatec.embersquesting.client.ui;

import dev.pellatec.embersquesting.Constants;
import dev.pellatec.embersquesting.client.ClientPins;
import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.ClientSettings;
import dev.pellatec.embersquesting.net.C2SClickActionPayload;
import dev.pellatec.embersquesting.platform.NetworkHelper;
import dev.pellatec.embersquesting.quest.ClickAction;
import dev.pellatec.embersquesting.quest.QuestBook;

import java.net.URI;
import java.net.URISyntaxException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.StringUtil;
import net.minecraft.util.Util;

/** Turns a description's click into something the player can see happen. */
public final class ClickActions {

    private ClickActions() {}

    /**
     * Whether clicking this would do nothing — its target has gone missing, so
     * {@link #run} swallows the click.
     */
    public static boolean broken(QuestBook book, String chapter, ClickAction click) {
        return switch (click.action()) {
            case "open_quest", "track_quest" -> book.canonical(click.quest(chapter)) == null;
            // Only these four actions can have a missing target. Every other action counts as
            // never broken.
            case "open_chapter" -> !book.chapters().containsKey(click.value());
            case "open_book" -> !book.books().containsKey(click.value());
            default -> false;
        };
    }

    /** Toast id for the copy confirmation. */
    private static final SystemToast.SystemToastId COPIED = new SystemToast.SystemToastId();

    /**
     * Runs a click action. {@code questId}/{@code chapterId} are the quest and
     * chapter the description appears in — the quest keys {@code once}
     * persistence and the chapter gives quest references their context.
     */
    public static void run(String questId, String chapterId, ClickAction click) {
        // A dead target swallows the click.
        if (broken(ClientQuests.book(), chapterId, click)) return;
        // The broken check runs first so a dead target never uses up a once click. run_command
        // skips the client-side once record entirely.
        boolean server = click.action().equals("run_command");
        // Once-use is keyed per quest as questId#key, so the same click key in two quests is
        // tracked separately.
        if (click.once() && !server && !ClientSettings.use(questId + "#" + click.key())) return;

        Minecraft mc = Minecraft.getInstance();
        String value = click.value();
        switch (click.action()) {
            case "open_quest" -> {
                // Resolve to the book's canonical quest id.
                String id = ClientQuests.book().canonical(click.quest(chapterId));
                if (id != null) QuestScreen.select(id);
            }
            case "open_chapter" -> QuestScreen.selectChapter(value);
            case "open_book" -> QuestScreen.open(value, "");
            case "track_quest" -> {
                String id = ClientQuests.book().canonical(click.quest(chapterId));
                if (id != null) ClientPins.add(id);
            }
            case "open_url" -> url(mc, value);
            // Only the quest and the action key go to the server.
            case "run_command" -> NetworkHelper.getInstance()
                    .sendToServer(new C2SClickActionPayload(questId, click.key()));
            // The text is filtered through filterText before it is placed in the chat box.
            case "suggest_command" -> mc.setScreen(new ChatScreen(StringUtil.filterText(value), false));
            case "copy" -> {
                mc.keyboardHandler.setClipboard(value);
                SystemToast.addOrUpdate(mc.getToastManager(), COPIED,
                        Component.translatable("embersquesting.ui.copied"), Component.literal(value));
            }
            default -> {}
        }
    }

    /**
     * Mirrors vanilla chat: honour the {@code chatLinks} option and show
     * {@link ConfirmLinkScreen} when {@code chatLinksPrompt} asks for it.
     */
    private static void url(Minecraft mc, String value) {
        if (!mc.options.chatLinks().get()) return;
        URI uri;
        try {
            // An invalid URI is logged and the click does nothing.
            uri = Util.parseAndValidateUntrustedUri(value);
        } catch (URISyntaxException exception) {
            Constants.LOGGER.error("Can't open url {}", value, exception);
            return;
        }
        if (!mc.options.chatLinksPrompt().get()) {
            Util.getPlatform().openUri(uri);
            return;
        }
        // Return to the current screen once the prompt is answered.
        Screen back = mc.screen;
        mc.setScreen(new ConfirmLinkScreen(open -> {
            if (open) Util.getPlatform().openUri(uri);
            mc.setScreen(back);
        }, value, false));
    }
}
