package dev.pellatec.embersquesting.client.editor;

import dev.pellatec.embersquesting.edit.EditOp;
import dev.pellatec.embersquesting.edit.Templates;
import dev.pellatec.embersquesting.net.S2CTemplatesPayload;
import dev.pellatec.embersquesting.quest.Dependencies;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;

import java.util.List;
import java.util.Map;

/** The templates the server sent this editor, and turning a quest template into a new quest. */
public final class ClientTemplates {
    private static List<Quest> quests = List.of();
    private static QuestBook chapters = QuestBook.EMPTY;

    private ClientTemplates() {
    }

    public static void accept(S2CTemplatesPayload payload) {
        quests = List.copyOf(payload.quests());
        chapters = payload.chapters();
    }

    public static List<Quest> quests() {
        return quests;
    }

    /** The chapter templates, with their quests, as a book of their own. */
    public static QuestBook chapters() {
        return chapters;
    }

    /**
     * The edit that places a copy of the template in {@code chapter} at the cell ({@code x},
     * {@code y}), under a fresh id named after the template. The copy needs nothing and routes
     * nothing: the template's links meant quests of another book.
     */
    public static List<EditOp> useQuest(QuestBook book, Quest template, String chapter, int x, int y) {
        String base = chapter + "/" + Templates.name(template);
        String id = base;
        for (int n = 2; book.quest(id) != null; n++) {
            id = base + "_" + n;
        }
        Quest copy = new Quest(id, chapter, template.title(), template.description(), template.icon(), x, y,
                Dependencies.EMPTY, List.of(), template.tasks(), template.rewards(), template.visibility(),
                template.optional(), template.repeat(), template.style(), template.accept(), template.abandon(),
                template.fail(), template.notices(), template.tooltip(), template.icons(), Map.of(), template.shape(),
                template.sequential(), template.reveal(), template.layout());
        return List.of(new EditOp.PutQuest(copy));
    }
}
