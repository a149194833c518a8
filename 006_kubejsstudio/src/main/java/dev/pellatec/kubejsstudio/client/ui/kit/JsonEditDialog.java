/*
 * Opens a modal JSON editor that pretty-prints the incoming text when it parses, then wires a JSON
 * completion popup and a hover helper into the editor. On Save, the edited lines are joined,
 * checked by parsing, and passed to the callback only if they parse. A capture-phase mouse
 * listener is added to the host when the dialog is built and removed in the close handler, so
 * those two steps must stay paired. The dialog's size is bounded by the view and stored in Prefs.
 */
package dev.pellatec.kubejsstudio.client.ui.kit;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEventListener;

import dev.pellatec.kubejsstudio.client.Prefs;
import dev.pellatec.kubejsstudio.client.ui.StudioUi;
import dev.vfyjxf.taffy.style.FlexDirection;

import java.util.function.Consumer;

/** A resizable dialog holding a syntax-highlighted JSON editor; Save only accepts text that parses as JSON. */
public final class JsonEditDialog {

    /**
     * Used only by pretty(); serializeNulls keeps members whose value is null when the text is
     * reformatted, so no keys are dropped.
     */
    private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().serializeNulls().create();

    public static void show(UIElement host, String title, String json, Consumer<String> onSave) {
        Dialog dialog = new Dialog();
        dialog.setTitle(title);
        StudioDialogs.darkenBackground(dialog);
        StudioDialogs.style(dialog);

        UIElement column = new UIElement()
                .layout(l -> {
                    l.flex(1);
                    l.widthPercent(100);
                    l.flexDirection(FlexDirection.COLUMN);
                    l.gapAll(4f);
                });
        StudioEditor editor = new StudioEditor();
        editor.setLanguage(StudioLanguages.JSON);
        // The -1 limit keeps trailing empty lines: "a\n" becomes ["a", ""], which joins back to
        // "a\n" on save.
        editor.setValue(pretty(json).split("\n", -1));
        editor.layout(l -> {
            l.flex(1);
            l.widthPercent(100);
        });
        editor.addClass("json-editor");
        CompletionPopup completion = new CompletionPopup(host);
        completion.attach(editor, CompletionPopup.Mode.JSON);
        // Completion sees each document change and gets first look at key presses, so it can
        // consume keys while it is open.
        editor.setOnChanged(completion::onDocChanged);
        editor.setKeyInterceptor(completion::handleKey);
        new EditorHover(editor).mode(CompletionPopup.Mode.JSON).popupOpen(completion::isOpen);
        // capture-phase so the completion popup closes before the click lands anywhere else
        UIEventListener listener = completion::onGlobalMouseDown;
        // The listener is kept in a variable so the close handler removes the same object that was
        // added here.
        host.addEventListener("mouseDown", listener, true);
        dialog.setOnClose(() -> {
            completion.close();
            host.removeEventListener("mouseDown", listener, true);
        });

        // Empty until a Save attempt fails to parse, and then it shows the parser's message.
        TextElement status = new Label().setText("");
        status.addClass("diff-del");
        status.textStyle(s -> s.textWrap(TextWrap.WRAP).adaptiveHeight(true));
        column.addChildren(editor, status);
        dialog.addContent(column);

        dialog.addButton(new Button().setText("Cancel").setOnClick(e -> dialog.close()));
        dialog.addButton(new Button().setText("Save")
                .setOnClick(e -> {
                    String text = String.join("\n", editor.getValue());
                    try {
                        // This parse only validates the text and its result is discarded, so the
                        // callback receives the user's text exactly as typed.
                        JsonParser.parseString(text);
                    } catch (RuntimeException ex) {
                        // Gson reports parse failures as runtime exceptions; a generic message
                        // covers exceptions that carry none.
                        status.setText(ex.getMessage() == null ? "invalid JSON" : ex.getMessage(), false);
                        return;
                    }
                    // The dialog closes before the callback runs, so its close handler has already
                    // detached the completion listener.
                    dialog.close();
                    onSave.accept(text);
                })
                .addClass("primary-button"));
        // The minimum size is 320x240 and the maximum is 75% by 70% of the view, for example at
        // most 750x560 in a 1000x800 view. The starting size comes from Prefs, and each resize
        // writes and saves the new width and height.
        DialogResizer.attach(dialog, 320, 240,
                Math.round(StudioUi.viewWidth() * 0.75f), Math.round(StudioUi.viewHeight() * 0.7f),
                Prefs.jsonEditW, Prefs.jsonEditH, wh -> {
                    Prefs.jsonEditW = wh[0];
                    Prefs.jsonEditH = wh[1];
                    Prefs.save();
                });
        dialog.show(host);
    }

    /**
     * Returns the input unchanged when it does not parse, so malformed JSON still opens for
     * editing instead of failing.
     */
    private static String pretty(String json) {
        try {
            JsonElement el = JsonParser.parseString(json);
            return PRETTY.toJson(el);
        } catch (RuntimeException e) {
            return json;
        }
    }

    private JsonEditDialog() {
    }
}
