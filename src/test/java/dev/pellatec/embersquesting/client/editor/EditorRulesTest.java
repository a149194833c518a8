package dev.pellatec.embersquesting.client.editor;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import dev.pellatec.embersquesting.edit.EditOp;
import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;
import dev.pellatec.embersquesting.quest.Scope;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.Bootstrap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The rules the editor's jobs rest on: pasting a clip, and finding the first entry that does not decode. */
class EditorRulesTest {
    @BeforeAll
    static void registries() {
        Bootstrap.bootStrap();
    }

    private static Quest quest(String json) {
        return Quest.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(json)).getOrThrow();
    }

    private static QuestBook book(Quest... quests) {
        Map<String, Quest> byId = new LinkedHashMap<>();
        for (Quest q : quests) byId.put(q.id(), q);
        Map<String, Chapter> chapters = new LinkedHashMap<>();
        for (String id : List.of("c1", "c2")) {
            chapters.put(id, new Chapter(id, id, "", 0, Scope.SOLO, List.of(), "", "main", ""));
        }
        return new QuestBook(chapters, byId, Map.of(), List.of(), Map.of(), Map.of());
    }

    private static List<Quest> placed(List<EditOp> ops) {
        return ops.stream().map(op -> ((EditOp.PutQuest) op).quest()).toList();
    }

    @Test
    void pasteGivesNewIdsAndRemapsTheDependenciesInsideTheClip() {
        Quest a = quest("{\"id\":\"c1/a\",\"chapter\":\"c1\",\"title\":\"A\",\"x\":3,\"y\":2}");
        Quest b = quest("{\"id\":\"c1/b\",\"chapter\":\"c1\",\"title\":\"B\",\"x\":5,\"y\":2,"
                + "\"deps\":{\"all\":[\"a\",\"c1/outside\"]}}");
        Quest outside = quest("{\"id\":\"c1/outside\",\"chapter\":\"c1\",\"title\":\"O\"}");
        QuestBook book = book(a, b, outside);
        String clip = EditorClipboard.copy(book, List.of("c1/a", "c1/b"));

        // Into another chapter: the local names are free there, the top-left lands on the cell.
        List<Quest> first = placed(EditorClipboard.paste(book, clip, "c2", 10, 7));
        assertEquals(List.of("c2/a", "c2/b"), first.stream().map(Quest::id).toList());
        assertEquals(List.of(10, 12), first.stream().map(Quest::x).toList());
        assertEquals(List.of(7, 7), first.stream().map(Quest::y).toList());
        // The bare ref follows its quest into the copy; the one outside the clip still names the original.
        assertEquals(List.of("c2/a", "c1/outside"), first.get(1).deps().all());

        // Pasting the same clip again where the copies now stand takes the next free names.
        List<Quest> second = placed(EditorClipboard.paste(book(a, b, outside, first.get(0), first.get(1)), clip, "c2", 0, 0));
        assertEquals(List.of("c2/a_2", "c2/b_2"), second.stream().map(Quest::id).toList());
        assertEquals(List.of("c2/a_2", "c1/outside"), second.get(1).deps().all());

        // Text that is not a clip pastes nothing.
        assertEquals(List.of(), EditorClipboard.paste(book, "{\"quests\":[]}", "c2", 0, 0));
        assertEquals(List.of(), EditorClipboard.paste(book, "not json {", "c2", 0, 0));
    }

    @Test
    void theEntryListReportsTheFirstEntryThatDoesNotDecode() {
        JsonObject quest = JsonParser.parseString("{\"tasks\":[{\"type\":\"checkmark\"},"
                + "{\"type\":\"item\",\"count\":2},{\"type\":\"no_such_task\"}],"
                + "\"rewards\":[{\"type\":\"xp\",\"levels\":3}]}").getAsJsonObject();
        assertEquals(1, EntryList.invalid(quest, "tasks", EditorSchema.TASKS));
        assertEquals(-1, EntryList.invalid(quest, "rewards", EditorSchema.REWARDS));
        // A key that holds no list has nothing to report.
        assertEquals(-1, EntryList.invalid(quest, "on", EditorSchema.TRIGGERS));
    }
}
