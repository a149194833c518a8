/*
 * Opens a modal SNBT editor seeded with the given text. On Save, the edited text is checked with
 * Snbt.error; only when it passes does the dialog close and hand the text to onSave. A failed
 * check leaves the message in the status label and keeps the dialog open. The dialog's size is
 * read from and written back to Prefs.
 */
package dev.pellatec.kubejsstudio.client.ui.kit;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;

import dev.pellatec.kubejsstudio.client.Prefs;
import dev.pellatec.kubejsstudio.client.ui.StudioUi;
import dev.vfyjxf.taffy.style.FlexDirection;

import java.util.function.Consumer;

/** Modal editor for an inline SNBT blob. */
public final class SnbtEditDialog {

	public static void show(UIElement host, String title, String snbt, Consumer<String> onSave) {
		var dialog = new Dialog();
		dialog.setTitle(title);
		StudioDialogs.darkenBackground(dialog);
		StudioDialogs.style(dialog);

		var column = new UIElement().layout(l -> {
			l.flex(1);
			l.widthPercent(100);
			l.flexDirection(FlexDirection.COLUMN);
			l.gapAll(4);
		});

		var editor = new StudioEditor();
		editor.setLanguage(StudioLanguages.SNBT);
		// Null or blank input starts as "{}"; the -1 limit keeps trailing empty lines, so "a\n"
		// becomes two lines.
		editor.setValue((snbt == null || snbt.isBlank() ? "{}" : snbt).split("\n", -1));
		editor.layout(l -> l.flex(1).widthPercent(100));
		editor.addClass("json-editor");

		var status = new Label().setText("");
		status.addClass("diff-del");
		status.textStyle(s -> s.textWrap(TextWrap.WRAP).adaptiveHeight(true));

		var hint = new Label().setText("SNBT keeps typed tags: 5b, 5s, 5L, 5f, 5d, [I;1,2]", false);
		hint.addClass("muted");
		hint.textStyle(s -> s.textWrap(TextWrap.WRAP).adaptiveHeight(true));

		column.addChildren(editor, hint, status);
		dialog.addContent(column);

		dialog.addButton(new Button().setText("Cancel").setOnClick(e -> dialog.close()));
		dialog.addButton(new Button().setText("Save").setOnClick(e -> {
			String text = String.join("\n", editor.getValue()).strip();
			String err = Snbt.error(text);
			if (err != null) {
				status.setText(err, false);
				return;
			}
			dialog.close();
			// Close before the callback runs; a stripped text that is empty and passes the check
			// is saved as "{}".
			onSave.accept(text.isEmpty() ? "{}" : text);
		}).addClass("primary-button"));

		// Each resize writes the new width and height into Prefs and saves them, so the next
		// opening reuses that size.
		DialogResizer.attach(dialog, 320, 200,
				Math.round(StudioUi.viewWidth() * 0.6f),
				Math.round(StudioUi.viewHeight() * 0.55f),
				Prefs.jsonEditW, Prefs.jsonEditH,
				wh -> {
					Prefs.jsonEditW = wh[0];
					Prefs.jsonEditH = wh[1];
					Prefs.save();
				});

		dialog.show(host);
	}

	private SnbtEditDialog() {
	}
}
