package dev.pellatec.embersquesting.client.editor;

import com.google.gson.JsonObject;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.mojang.serialization.DataResult;

import dev.pellatec.embersquesting.client.ui.Description;
import dev.pellatec.embersquesting.client.ui.Scrollers;
import dev.pellatec.embersquesting.edit.EditOp;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * A page that edits one JSON document in place through {@link JsonForm}s and saves it as one
 * batch of edits once it decodes. Until then Save stays on the page and the footer says what is
 * wrong.
 */
abstract class JsonPage extends Layer {
    protected final JsonObject json;
    protected final Label error = new Label();
    /** The page's fields, in a scroller. */
    protected final UIElement form = new UIElement().addClass("eq_form_column");
    /** The JSON text as last saved (or opened), for {@link #dirty()}. */
    private String saved;

    protected JsonPage(Component title, JsonObject json) {
        super("eq_layer_full", title);
        this.json = json;
        this.saved = json.toString();
        ScrollerView scroller = Scrollers.contain(new ScrollerView());
        scroller.addClass("eq_desc_view");
        scroller.addScrollViewChild(form);
        body.addChild(scroller);
        size(560);
        scroller.layout(l -> l.height(room(300, 160)));
        error.addClass("eq_form_error");
        error.layout(l -> l.flexGrow(1f).flexBasis(0));
        error.textStyle(s -> s.textWrap(TextWrap.HIDE));
        footer.addChildren(error, cancel(this::dirty), primary("embersquesting.editor.save", () -> {
            if (apply()) pop();
        }).setId("eq_save"));
    }

    /** The batch that saves the page, or why it cannot be made from the JSON as it is. */
    protected abstract DataResult<List<EditOp>> edits();

    /** Runs after the page's edits went out. */
    protected void saved() {
    }

    /** Takes the JSON as it is now as the unchanged state, once building the form has filled in its defaults. */
    protected void settle() {
        saved = json.toString();
    }

    public boolean dirty() {
        return !json.toString().equals(saved);
    }

    /** Sends the page's edits; false, with the reason in the footer, when they cannot go out. */
    public boolean apply() {
        DataResult<List<EditOp>> edits = edits();
        if (edits.error().isPresent()) {
            fail(Component.literal(edits.error().get().message()));
            return false;
        }
        if (!ClientEditor.send(edits.getOrThrow())) {
            fail(Component.translatable("embersquesting.editor.busy"));
            return false;
        }
        Description.fit(error, Component.empty(), error);
        saved();
        saved = json.toString();
        return true;
    }

    /** Shows why the page cannot be saved. */
    protected void fail(Component why) {
        Description.fit(error, why, error);
        flash(error);
    }

    @Override
    public void back() {
        leave(this::dirty);
    }

    /**
     * The id row: for something new, {@code field} takes its id (left empty, one is made from the
     * title); for something that has one, {@code existing} is shown.
     */
    protected void idRow(TextField field, String fieldId, @Nullable String existing) {
        if (existing == null) {
            field.setId(fieldId);
            field.textFieldStyle(s -> s.placeholder(Component.translatable("embersquesting.editor.id_from_title")));
            form.addChild(JsonForm.row(Component.translatable("embersquesting.editor.field.id"), field));
        } else {
            Label shown = new Label();
            shown.addClass("eq_hint");
            shown.setText(Component.literal(existing));
            form.addChild(shown);
        }
    }

    /** An id made from the page's title, its markup dropped, that {@code taken} does not hold. */
    protected String titleId(String kind, Predicate<String> taken) {
        return ClientEditor.uniqueId(Description.legacy(QuestEditor.string(json, "title")).getString(), kind, taken);
    }

    /** The id something new is saved under: the one typed in {@code field}, refused when taken, else one from the title. */
    protected DataResult<String> newId(TextField field, String kind, Predicate<String> taken) {
        String typed = field.getText();
        if (typed.isEmpty()) return DataResult.success(titleId(kind, taken));
        return taken.test(typed)
                ? DataResult.error(() -> Component.translatable("embersquesting.editor.id_taken", typed).getString())
                : DataResult.success(typed);
    }

    /** A titled rule between parts of the page. */
    static UIElement section(String key) {
        Label label = new Label();
        label.setText(Component.translatable(key));
        label.addClass("eq_section_title");
        UIElement head = new UIElement().addClass("eq_section_head");
        head.addChildren(label, new UIElement().addClass("eq_rule"));
        return head;
    }

    /** The object under {@code key}, added empty when missing or not an object. */
    static JsonObject child(JsonObject obj, String key) {
        if (obj.get(key) instanceof JsonObject child) return child;
        JsonObject child = new JsonObject();
        obj.add(key, child);
        return child;
    }

    /** Drops {@code key} when it holds an empty object, so untouched parts stay out of the file. */
    static void prune(JsonObject obj, String key) {
        if (obj.get(key) instanceof JsonObject child && child.isEmpty()) obj.remove(key);
    }
}
