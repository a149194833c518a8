package dev.pellatec.embersquesting.client.editor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.ui.QuestScreen;
import dev.pellatec.embersquesting.edit.EditOp;
import dev.pellatec.embersquesting.quest.Book;

import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;

/**
 * A book's settings as one page: how it is listed, its quest book item, its chapter groups and its
 * emergency items. Saved as the book's {@code book.json}.
 */
public final class BookEditor extends JsonPage {
    private final String id;
    private final UIElement groups = new UIElement().addClass("eq_form_entries");

    public BookEditor(Book book) {
        super(Component.translatable("embersquesting.editor.book_settings"),
                Book.CODEC.encodeStart(JsonOps.INSTANCE, book).getOrThrow().getAsJsonObject());
        this.id = id(book);
        // The groups are a map by id in the file; the page lists them, each with its id as a field.
        JsonArray list = new JsonArray();
        if (json.get("groups") instanceof JsonObject map) {
            map.entrySet().forEach(e -> {
                JsonObject group = e.getValue().getAsJsonObject().deepCopy();
                group.addProperty("id", e.getKey());
                list.add(group);
            });
        }
        json.add("groups", list);
        JsonObject item = child(json, "item");
        form.addChildren(JsonForm.build(json, EditorSchema.BOOK),
                section("embersquesting.editor.section.book_item"), JsonForm.build(item, EditorSchema.BOOK_ITEM),
                JsonForm.build(child(item, "spawn"), EditorSchema.BOOK_SPAWN),
                section("embersquesting.editor.section.groups"), groups,
                section("embersquesting.editor.section.emergency"),
                JsonForm.build(child(json, "emergency"), EditorSchema.BOOK_EMERGENCY));
        fill(list);
        settle();
    }

    /**
     * The book's id: the book on screen when these are its settings (books without a book.json
     * share the default ones), else the key the client's book holds it under, else the book on screen.
     */
    private static String id(Book book) {
        if (ClientQuests.book().book(QuestScreen.book()).equals(book)) {
            return QuestScreen.book();
        }
        return ClientQuests.book().books().entrySet().stream().filter(e -> e.getValue().equals(book))
                .map(Map.Entry::getKey).findFirst().orElseGet(QuestScreen::book);
    }

    private void fill(JsonArray list) {
        groups.clearAllChildren();
        for (int i = 0; i < list.size(); i++) {
            int index = i;
            UIElement entry = new UIElement().addClass("eq_form_entry");
            entry.addChildren(JsonForm.build(list.get(i).getAsJsonObject(), EditorSchema.BOOK_GROUP),
                    JsonForm.glyph("x", "embersquesting.editor.remove_entry", () -> {
                        list.remove(index);
                        fill(list);
                    }));
            groups.addChild(entry);
        }
        groups.addChild(JsonForm.glyph("+", "embersquesting.editor.add_group", () -> {
            list.add(new JsonObject());
            fill(list);
        }));
    }

    @Override
    protected DataResult<List<EditOp>> edits() {
        JsonObject copy = json.deepCopy();
        JsonObject map = new JsonObject();
        for (JsonElement element : copy.getAsJsonArray("groups")) {
            JsonObject group = element.getAsJsonObject();
            String key = QuestEditor.string(group, "id");
            if (key.isEmpty()) {
                return DataResult.error(() -> Component.translatable("embersquesting.editor.group_needs_id").getString());
            }
            group.remove("id");
            map.add(key, group);
        }
        copy.add("groups", map);
        JsonObject item = copy.getAsJsonObject("item");
        prune(item, "spawn");
        prune(copy, "item");
        prune(copy, "emergency");
        return Book.CODEC.parse(JsonOps.INSTANCE, copy).map(book -> List.of(new EditOp.PutBook(id, book)));
    }
}
