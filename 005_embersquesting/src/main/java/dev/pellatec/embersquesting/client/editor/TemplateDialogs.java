package dev.pellatec.embersquesting.client.editor;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.edit.EditOp;
import dev.pellatec.embersquesting.edit.Templates;
import dev.pellatec.embersquesting.net.C2SSaveTemplatePayload;
import dev.pellatec.embersquesting.platform.NetworkHelper;
import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

/**
 * The dialogs that save a quest or a chapter as a named template on the server. A template is
 * stored under its name: the quest (or the chapter's quests) take ids under that name, so the
 * template reads back as what it was saved from.
 */
public final class TemplateDialogs {
    private TemplateDialogs() {
    }

    /** Asks for a name and saves {@code quest} as a quest template. */
    public static void saveQuest(ModularUI ui, Quest quest) {
        ask(ui, "embersquesting.editor.save_template", Templates.name(quest), name -> NetworkHelper.getInstance()
                .sendToServer(new C2SSaveTemplatePayload(name, Optional.empty(),
                        List.of(renamed(quest, quest.chapter() + "/" + name)))));
    }

    /** Asks for a name and saves {@code chapter} with its quests as a chapter template. */
    public static void saveChapter(ModularUI ui, Chapter chapter) {
        ask(ui, "embersquesting.editor.save_chapter_template", chapter.id(), name -> {
            // The quests keep their own names: the template is a book of its own, so nothing
            // in the live book can clash with them.
            List<Quest> quests = EditorClipboard.place(QuestBook.EMPTY, chapter.id(),
                            ClientQuests.book().chapterQuests(chapter.id()), name, 0, 0)
                    .stream().map(op -> ((EditOp.PutQuest) op).quest()).toList();
            NetworkHelper.getInstance().sendToServer(new C2SSaveTemplatePayload(name, Optional.of(chapter.at(name, "")),
                    quests));
        });
    }

    /** The quest under another id; it keeps everything else. */
    private static Quest renamed(Quest q, String id) {
        return new Quest(id, q.chapter(), q.title(), q.description(), q.icon(), q.x(), q.y(), q.deps(), q.aliases(),
                q.tasks(), q.rewards(), q.visibility(), q.optional(), q.repeat(), q.style(), q.accept(), q.abandon(),
                q.fail(), q.notices(), q.tooltip(), q.icons(), q.routes(), q.shape(), q.sequential(), q.reveal(),
                q.layout());
    }

    /** A dialog with a name field; Save hands a non-empty name on. Names are file names. */
    private static void ask(ModularUI ui, String titleKey, String suggested, Consumer<String> onName) {
        Dialog dialog = new Dialog();
        dialog.setTitle(Component.translatable(titleKey).getString());
        dialog.addClass("eq_dialog");
        TextField name = JsonForm.text(ClientEditor.uniqueId(suggested, "template", s -> false), "[a-z0-9_.-]*");
        name.setId("eq_template_name");
        dialog.addContent(JsonForm.row(Component.translatable("embersquesting.editor.field.name"), name));
        dialog.addButton(JsonForm.button("embersquesting.editor.cancel", dialog::close));
        dialog.addButton(JsonForm.button("embersquesting.editor.save", () -> {
            if (name.getText().isEmpty()) return;
            dialog.close();
            onName.accept(name.getText());
        }).setId("eq_template_save"));
        dialog.show(ui);
    }
}
