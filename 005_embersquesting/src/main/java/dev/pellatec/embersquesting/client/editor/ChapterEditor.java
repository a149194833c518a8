package dev.pellatec.embersquesting.client.editor;

import com.google.gson.JsonObject;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.ui.Description;
import dev.pellatec.embersquesting.client.ui.QuestScreen;
import dev.pellatec.embersquesting.edit.EditOp;
import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.QuestBook;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * A chapter's settings as one page, for an existing chapter or a new one. A new chapter may start
 * from a saved chapter template, whose quests are placed into it under fresh ids when it is saved.
 * A new chapter's id is the one typed, else one made from its title.
 */
public final class ChapterEditor extends JsonPage {
    /** The chapter being edited; null for a new one. */
    @Nullable
    private final Chapter chapter;
    /** The template a new chapter copies its quests from; null for none. */
    @Nullable
    private final Chapter template;
    private final TextField id = JsonForm.text("", "[a-z0-9_]*");
    /** The id a new chapter is saved under, chosen by the last {@link #edits()}. */
    private String saving = "";

    /** Edits {@code chapter}, or starts a new chapter when it is null. */
    public ChapterEditor(@Nullable Chapter chapter) {
        this(chapter, null, chapter == null ? null : encode(chapter));
    }

    /**
     * A new chapter filled in from {@code template}, its quests copied on save; with
     * {@code fromTemplate} false, the chapter itself is edited.
     */
    public ChapterEditor(Chapter template, boolean fromTemplate) {
        this(fromTemplate ? null : template, fromTemplate ? template : null, encode(template));
    }

    private ChapterEditor(@Nullable Chapter chapter, @Nullable Chapter template, @Nullable JsonObject json) {
        super(chapter == null
                ? Component.translatable("embersquesting.editor.new_chapter")
                : Component.translatable("embersquesting.editor.edit_chapter_named", Description.legacy(chapter.title())),
                json == null ? new JsonObject() : json);
        this.chapter = chapter;
        this.template = template;
        idRow(id, "eq_chapter_id", chapter == null ? null : chapter.id());
        if (template != null) {
            Label from = new Label();
            from.addClass("eq_hint");
            from.setText(Component.translatable("embersquesting.editor.from_template_named", template.id(),
                    ClientTemplates.chapters().chapterQuests(template.id()).size()));
            form.addChild(from);
        }
        form.addChildren(JsonForm.build(this.json, EditorSchema.CHAPTER.stream()
                        .filter(f -> !f.key().equals("defaults")).toList()),
                section("embersquesting.editor.section.defaults"),
                JsonForm.build(child(this.json, "defaults"), EditorSchema.CHAPTER_DEFAULTS));
        settle();
    }

    /** A new chapter drawn in the world style {@code style}. */
    public static ChapterEditor world(String style) {
        ChapterEditor editor = new ChapterEditor(null);
        editor.json.addProperty("style", style);
        editor.settle();
        return editor;
    }

    private static JsonObject encode(Chapter chapter) {
        return Chapter.CODEC.encodeStart(JsonOps.INSTANCE, chapter).getOrThrow().getAsJsonObject();
    }

    @Override
    protected DataResult<List<EditOp>> edits() {
        JsonObject copy = json.deepCopy();
        prune(copy, "defaults");
        DataResult<Chapter> parsed = Chapter.CODEC.parse(JsonOps.INSTANCE, copy);
        if (parsed.error().isPresent()) return parsed.map(c -> List.of());
        QuestBook book = ClientQuests.book();
        if (chapter != null) {
            saving = chapter.id();
            return DataResult.success(List.of(new EditOp.PutChapter(parsed.getOrThrow().at(chapter.id(), chapter.book()))));
        }
        return newId(id, "chapter", book.chapters()::containsKey).map(chosen -> {
            saving = chosen;
            List<EditOp> ops = new ArrayList<>();
            ops.add(new EditOp.PutChapter(parsed.getOrThrow().at(saving, QuestScreen.book())));
            if (template != null) {
                ops.addAll(EditorClipboard.place(book, template.id(),
                        ClientTemplates.chapters().chapterQuests(template.id()), saving, 0, 0));
            }
            return ops;
        });
    }
}
