/*
 * Writes a small quest book of four chapters as JSON under the config directory, boots one game
 * into a class-wide temporary directory and opens the editor. The tests then drive the UI through
 * scripted input lines and check both the files written and the book the client holds. All tests
 * share one game and one set of files, so edits made by one test stay visible to the tests that
 * run after it. After each test every open editor page is popped, so no test starts inside
 * another's page.
 */
package dev.pellatec.embersquesting.client.editor;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.ui.QuestScreen;
import dev.pellatec.embersquesting.quest.content.LabelContent;
import dev.pellatec.kubejsstudio.Play;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static dev.pellatec.kubejsstudio.Play.assertHas;
import static dev.pellatec.kubejsstudio.Play.in;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The editor's jobs on chapters, decorations, routes, templates, the book and reward tables, from the start. */
class ChapterEditorJobsTest {
    @TempDir
    static Path gameDir;

    static Path config() {
        return gameDir.resolve("config/embersquesting");
    }

    /**
     * Paths are relative to the main book's folder, so "routes/b.json" is quest b of the routes
     * chapter.
     */
    static void write(String path, String json) throws IOException {
        Path file = config().resolve("main").resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, json);
    }

    /**
     * Unlike write, this path is relative to the config folder itself, so book files take a main/
     * prefix, while templates and reward tables are read from beside it.
     */
    static JsonObject read(String path) throws IOException {
        return JsonParser.parseString(Files.readString(config().resolve(path))).getAsJsonObject();
    }

    @BeforeAll
    static void start() throws IOException {
        write("decor/chapter.json", "{\"title\": \"Decor\", \"order\": 0}");
        write("decor/d1.json", "{\"title\": \"D1\"}");
        write("routes/chapter.json", "{\"title\": \"Routes\", \"order\": 1}");
        write("routes/a.json", "{\"title\": \"A\"}");
        // b depends on a, which gives the routes chapter the dependency line between them that the
        // pin test double-clicks.
        write("routes/b.json", "{\"title\": \"B\", \"x\": 3, \"deps\": {\"all\": [\"a\"]}}");
        write("kit/chapter.json", "{\"title\": \"Kit\", \"order\": 2}");
        write("kit/k1.json", "{\"title\": \"K1\"}");
        // k2 names k1 by its bare local id; the template test expects that name to point into the
        // copied chapter as kit_two/k1.
        write("kit/k2.json", "{\"title\": \"K2\", \"x\": 2, \"deps\": {\"all\": [\"k1\"]}}");
        write("plain/chapter.json", "{\"title\": \"Plain\", \"order\": 3}");
        write("plain/chest.json", "{\"title\": \"Chest\"}");
        // The Studio binds K too; this player has given it another key.
        Files.writeString(gameDir.resolve("options.txt"), "key_key.kubejsstudio.open:key.keyboard.unknown\n");
        Play.boot(gameDir);
        // Every test below starts from the screen that this key press and click leave open.
        in("key K", "click eq_edit");
    }

    @AfterEach
    void closePages() {
        // layers() is null when no quest screen is open; popping the top page until none is left
        // closes whatever a test left open, including a page a failed assertion interrupted.
        EditorLayers layers = QuestScreen.layers();
        while (layers != null && !layers.empty()) layers.top().pop();
    }

    @Test
    void aDecorationIsAddedAndEdited() throws IOException {
        // The label text is stored as content.text of the first entry in the chapter's decorations
        // array.
        in("click Decor", "rclick eq_map", "click Add decoration", "click Label", "click TextField[0]", "type Welcome",
                "click Done");
        assertEquals("Welcome", read("main/decor/chapter.json").getAsJsonArray("decorations").get(0).getAsJsonObject()
                .getAsJsonObject("content").get("text").getAsString());
        in("rclick Welcome", "click Edit", "click TextField[0]", "type Home", "click Done");
        // Typing appends to the field's existing text, so Welcome plus Home gives WelcomeHome in
        // the client's book.
        assertEquals("WelcomeHome", ClientQuests.book().chapters().get("decor").decorations().getFirst().content() instanceof
                LabelContent label ? label.text() : "");
    }

    @Test
    void theContentEditorShowsTheCodecErrorInItsFooter() {
        // The label's scale must lie within 0.25 to 8; "19" stays on the page with the reason below.
        String out = in("click Decor", "rclick eq_map", "click Add decoration", "click Label", "click TextField[1]",
                "type 9", "click Done", "screen");
        // The field already holds 1, so typing 9 gives 19, above the 8.0 limit; ContentEditor in
        // the screen dump shows that Done left the page open.
        assertHas(out, "Value 19.0 outside of range [0.25:8.0]", "ContentEditor");
    }

    @Test
    void aDoubleClickOnADependencyLinePinsARoute() throws IOException {
        // Nothing is laid out in the stand-in, so both nodes, and the line between them, sit at the node's middle.
        in("click Routes", "dclick DependencyLines 13 13");
        // The route is stored on the dependent quest b, keyed by the quest it comes from, and the
        // double click becomes its first point.
        JsonObject pin = read("main/routes/b.json").getAsJsonObject("routes").getAsJsonObject("routes/a")
                .getAsJsonArray("points").get(0).getAsJsonObject();
        // The stored x is the click's 13 divided by 32, which is 0.40625.
        assertEquals(13 / 32f, pin.get("x").getAsFloat());
        assertEquals(1, ClientQuests.book().quest("routes/b").routes().get("routes/a").points().size());
    }

    @Test
    void aNewChapterIsMadeEmptyOrFromASavedChapterTemplate() throws IOException {
        in("click Routes", "click eq_new_chapter", "click eq_chapter_id", "type epilogue", "click TextField[1]",
                "type Epilogue", "click Save");
        // The id typed names the new folder, so the chapter file lands at
        // main/epilogue/chapter.json.
        assertEquals("Epilogue", read("main/epilogue/chapter.json").get("title").getAsString());

        in("rclick Kit", "click Save chapter template", "click eq_template_save");
        // The chapter template keeps each quest as its own file under templates/chapters/kit; k2
        // is checked because it carries the dependency.
        assertTrue(Files.exists(config().resolve("templates/chapters/kit/k2.json")));
        // The copy's title starts as the template's.
        in("click eq_new_chapter", "click kit (Kit)", "click eq_chapter_id", "type kit_two", "click TextField[1]",
                "type Two", "click Save");
        // Two is appended to the template's title Kit, giving KitTwo.
        assertEquals("KitTwo", read("main/kit_two/chapter.json").get("title").getAsString());
        // The bare dependency k1 now names the quest in the new chapter, not the one in kit.
        assertEquals(List.of("kit_two/k1"), ClientQuests.book().quest("kit_two/k2").deps().all());
    }

    @Test
    void aQuestSavedAsATemplateIsPlacedFromTheCanvasMenu() throws IOException {
        in("click Kit", "rclick QuestNode[0]", "click Save template", "click eq_template_save");
        // The quest template file is named after the quest's local id, k1.
        assertEquals("K1", read("templates/quests/k1.json").get("title").getAsString());
        in("rclick eq_map", "click From template", "click k1 (K1)");
        // The id kit/k1 is already taken, so the placed copy gets the suffix _2.
        assertNotNull(ClientQuests.book().quest("kit/k1_2"));
        assertEquals("K1", read("main/kit/k1_2.json").get("title").getAsString());
    }

    @Test
    void theBookAndChapterEditorsSaveTheirFiles() throws IOException {
        in("click Plain", "rclick eq_map", "click Book settings", "click TextField[0]", "type Quest Log", "click Save");
        assertEquals("Quest Log", read("main/book.json").get("title").getAsString());
        // The title is written to main/book.json and also shows in the book the client holds.
        assertEquals("Quest Log", ClientQuests.book().book("main").title());

        in("click Decor", "rclick Plain", "click Edit chapter", "click TextField[0]", "type Room", "click Save");
        // Typing appends, so Plain plus Room gives PlainRoom.
        assertEquals("PlainRoom", read("main/plain/chapter.json").get("title").getAsString());
    }

    @Test
    void aNewRewardTableIsSavedFromTheRewardsTableField() throws IOException {
        in("click Plain", "rclick QuestNode[0]", "click Edit", "click eq_add_rewards", "click eq_type_table", "click +");
        in("click eq_table_id", "type loot", "click +", "click eq_type_xp", "click TextField", "type 3", "click Save");
        // The table is written under reward_tables with the id typed, before the quest itself is
        // saved.
        JsonObject table = read("reward_tables/loot.json");
        assertEquals(3, table.getAsJsonArray("options").get(0).getAsJsonObject().get("weight").getAsInt());
        in("click Save");
        // Saving the quest writes a reward that names the table by its id.
        assertEquals("loot", read("main/plain/chest.json").getAsJsonArray("rewards").get(0).getAsJsonObject()
                .get("table").getAsString());
    }
}
