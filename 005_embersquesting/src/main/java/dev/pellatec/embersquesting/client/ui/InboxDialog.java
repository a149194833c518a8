/*
 * Lists the quests whose client state is COMPLETED and lets the player act on them. unclaimed
 * filters the book's quests by ClientQuests.state and sorts them, and dialog turns that list into
 * one row per quest, with an icon, a title and a note. Clicking a row closes the dialog and passes
 * the quest id to onSelect. The claim-all button closes the dialog and calls
 * ClientQuests.claimAll. All of these handlers capture the same Dialog instance.
 */
package dev.pellatec.embersquesting.client.ui;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.progress.QuestState;
import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;
import dev.pellatec.embersquesting.reward.Rewards;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

/**
 * The inbox: every completed quest whose rewards wait to be claimed, and a button that claims all
 * those that need no choice. A row opens its quest, where a choice can be made.
 */
public final class InboxDialog {
    private InboxDialog() {
    }

    /** Completed, unclaimed quests of the book, in chapter order, then by position. */
    public static Collection<Quest> unclaimed(QuestBook book) {
        // Quests are sorted by chapter order, then by y, then by x, so quests in one chapter read
        // top to bottom and then left to right.
        return book.quests().values().stream()
                .filter(quest -> ClientQuests.state(quest.id()) == QuestState.COMPLETED)
                .sorted(Comparator.comparingInt((Quest quest) -> order(book, quest))
                        .thenComparingInt(Quest::y).thenComparingInt(Quest::x))
                .toList();
    }

    private static int order(QuestBook book, Quest quest) {
        Chapter chapter = book.chapters().get(quest.chapter());
        // A quest whose chapter is not in the book gets Integer.MAX_VALUE. It therefore sorts
        // after every quest that has a chapter; for example, orders 0 and 3 come first and the
        // orphan comes last.
        return chapter == null ? Integer.MAX_VALUE : chapter.order();
    }

    /** Whether claiming the quest needs a pick among its rewards first. */
    public static boolean hasChoice(Quest quest) {
        return quest.rewards().stream().anyMatch(Rewards::choosing);
    }

    /** The inbox as a dialog; picking a row closes it and hands the quest's id on. */
    public static Dialog dialog(QuestBook book, Consumer<String> onSelect) {
        Dialog dialog = new Dialog();
        dialog.setTitle(Component.translatable("embersquesting.ui.inbox.title").getString());
        dialog.addClass("eq_inbox");
        // One snapshot feeds both the rows and the claim-all button's active state, so the two
        // always agree.
        List<Quest> waiting = List.copyOf(unclaimed(book));
        ScrollerView list = Scrollers.contain(new ScrollerView());
        list.addClass("eq_inbox_list");
        // With nothing waiting, one label takes the place of the rows, and the claim-all button
        // stays inactive because anyMatch on an empty stream is false.
        if (waiting.isEmpty()) {
            Label empty = new Label();
            empty.setText(Component.translatable("embersquesting.ui.inbox.empty"));
            list.addScrollViewChild(empty.addClass("eq_inbox_empty"));
        }
        for (Quest quest : waiting) {
            UIElement row = new UIElement().addClass("eq_inbox_row");
            IGuiTexture icon = QuestNode.texture(quest);
            row.addChild(new UIElement().addClass("eq_inbox_icon").style(style -> style.backgroundTexture(icon)));
            Label title = new Label();
            title.setText(Description.legacy(quest.title()));
            row.addChild(title.addClass("eq_inbox_title"));
            boolean choice = hasChoice(quest);
            Label note = new Label();
            // A reward choice takes precedence over everything else. Otherwise the note is "ready"
            // when Rewards.inClaimAll accepts the rewards, and "manual" when it does not.
            note.setText(Component.translatable(choice ? "embersquesting.ui.inbox.choose"
                    : Rewards.inClaimAll(quest.rewards()) ? "embersquesting.ui.inbox.ready" : "embersquesting.ui.inbox.manual"));
            row.addChild(note.addClass("eq_inbox_note"));
            // The dialog closes before the id is handed on, so onSelect runs with the inbox
            // already gone.
            ScreenParts.onClick(row, () -> {
                dialog.close();
                onSelect.accept(quest.id());
            });
            list.addScrollViewChild(row);
        }
        dialog.addContent(list);
        Button all = new Button();
        all.setText(Component.translatable("embersquesting.ui.inbox.claim_all"));
        all.addClass("__confirm-button__");
        // The button is enabled only when at least one waiting quest would be covered by
        // claim-all.
        all.setActive(waiting.stream().anyMatch(quest -> Rewards.inClaimAll(quest.rewards())));
        all.setOnClick(event -> {
            // The dialog closes before claiming, so its snapshot rows are never shown after the
            // claim.
            dialog.close();
            ClientQuests.claimAll();
        });
        Button close = new Button();
        close.setText(Component.translatable("embersquesting.ui.close"));
        close.setOnClick(event -> dialog.close());
        dialog.addButton(close.addClass("eq_inbox_close"));
        dialog.addButton(all.addClass("eq_inbox_claim_all"));
        dialog.setClickOutsideClose(true);
        return dialog;
    }
}
