/*
 * Edits one loot-table entry JSON object in a dialog by changing that same object in place. open
 * wraps a scrolling body in a dialog, and rebuild fills the body from the entry's current type: a
 * type selector, the catalog spec's doc and field rows, weight and quality for singleton types,
 * then a conditions rule list and, for singletons only, a functions list. A type switch (retype)
 * or a raw JSON edit (editRaw) first changes entry, then calls rebuild and then onChange. Every
 * field row and rule list is built from the same entry and onChange, so each rebuild binds fresh
 * rows to the updated object.
 */
package dev.pellatec.kubejsstudio.client.ui.screen;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement;
import com.lowdragmc.lowdraglib2.gui.ui.utils.UIElementProvider;

import dev.pellatec.kubejsstudio.client.Prefs;
import dev.pellatec.kubejsstudio.client.ui.StudioUi;
import dev.pellatec.kubejsstudio.client.ui.kit.DialogResizer;
import dev.pellatec.kubejsstudio.client.ui.kit.JsonEditDialog;
import dev.pellatec.kubejsstudio.client.ui.kit.StudioDialogs;
import dev.pellatec.kubejsstudio.core.loot.LootArg;
import dev.pellatec.kubejsstudio.core.loot.LootCatalog;
import dev.pellatec.kubejsstudio.core.loot.LootSpec;
import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * The focused "Edit drop" dialog for one loot entry: a Type selector, the
 * selected type's fields, and - for entries that take them - the conditions and
 * functions rules.
 *
 * <p>
 * The entry is edited in place; conditions/functions write straight into
 * {@code entry.conditions} / {@code entry.functions} through
 * {@link LootRules}.
 */
final class LootEntryDialog {

	/**
	 * Fixed pixel width of the label column, shared by the Type row and every field row so their
	 * labels line up.
	 */
	private static final int LABEL_W = 66;

	/**
	 * Weight and quality are not part of any spec's args; rebuild appends these two rows only for
	 * singleton types.
	 */
	private static final LootArg WEIGHT = LootArg.integer("weight", "Weight",
			"relative chance inside the pool, default 1");
	private static final LootArg QUALITY = LootArg.integer("quality", "Quality",
			"shifts weight by the player's luck");

	private final UIElement host;
	private final JsonObject entry;
	private final Runnable onChange;
	/**
	 * Created once per dialog and reused: rebuild clears and refills it, so the dialog's content
	 * element never changes.
	 */
	private final ScrollerView body = new ScrollerView();

	private LootEntryDialog(UIElement host, JsonObject entry, Runnable onChange) {
		this.host = host;
		this.entry = entry;
		// A null callback becomes a no-op, so later onChange.run() calls need no null check.
		this.onChange = onChange == null ? () -> {
		} : onChange;
	}

	static void show(UIElement host, JsonObject entry, Runnable onChange) {
		new LootEntryDialog(host, entry, onChange).open();
	}

	private void open() {
		Dialog dialog = new Dialog();
		dialog.setTitle("Edit drop");
		StudioDialogs.darkenBackground(dialog);
		StudioDialogs.style(dialog);

		body.layout(l -> l.flex(1).widthPercent(100));
		body.viewContainer.layout(l -> l.gapAll(2));
		body.addClass("list-inset");
		rebuild();

		dialog.addContent(body);
		dialog.addButton(new Button().setText("Edit JSON").setOnClick(e -> editRaw()));
		dialog.addButton(new Button().setText("Done").setOnClick(e -> dialog.close()).addClass("primary-button"));
		// The callback stores the new width and height in Prefs and saves them, so the next dialog
		// opens at the same size.
		DialogResizer.attach(dialog, 300, 220,
				Math.round(StudioUi.viewWidth() * 0.6f), Math.round(StudioUi.viewHeight() * 0.7f),
				Prefs.lootEditW, Prefs.lootEditH, wh -> {
					Prefs.lootEditW = wh[0];
					Prefs.lootEditH = wh[1];
					Prefs.save();
				});
		dialog.show(host);
	}

	/** Rebuild the whole body: type row, the type's fields, then the rules. */
	private void rebuild() {
		body.clearAllScrollViewChildren();
		LootSpec spec = LootCatalog.entryType(LootDoc.typeOf(entry));
		// A missing spec also counts as singleton, but rebuild returns before using the flag in
		// that case.
		boolean singleton = spec == null || spec.group().equals("Singleton");

		body.addScrollViewChild(typeRow(spec));
		// With an unknown type, only the selector and a note are shown, so the entry can still be
		// retyped or fixed through Edit JSON.
		if (spec == null) {
			body.addScrollViewChild(note("Unknown entry type, use Edit JSON"));
			return;
		}
		if (!spec.doc().isEmpty()) {
			body.addScrollViewChild(note(spec.doc()));
		}
		for (LootArg arg : spec.args()) {
			body.addScrollViewChild(LootFields.row(host, entry, arg, LABEL_W, onChange));
		}
		if (singleton) {
			body.addScrollViewChild(LootFields.row(host, entry, WEIGHT, LABEL_W, onChange));
			body.addScrollViewChild(LootFields.row(host, entry, QUALITY, LABEL_W, onChange));
		}

		body.addScrollViewChild(divider());
		// Conditions appear for every known type, but functions only for singletons, which matches
		// retype removing "functions" when moving to a composite.
		body.addScrollViewChild(new LootRules(host, "Conditions", entry, "conditions", "condition",
				LootCatalog.conditions(), false, onChange));
		if (singleton) {
			body.addScrollViewChild(divider());
			body.addScrollViewChild(new LootRules(host, "Functions", entry, "functions", "function",
					LootCatalog.functions(), false, onChange));
		}
	}

	/** The Type selector. Switching type keeps shared fields and drops the rest. */
	private UIElement typeRow(LootSpec current) {
		UIElement row = new UIElement().layout(l -> {
			l.flexDirection(FlexDirection.ROW);
			l.alignItems(AlignItems.CENTER);
			l.widthPercent(100);
			l.gapAll(4);
			l.paddingLeft(6);
		});
		TextElement label = new Label().setText("Type");
		label.addClass("muted");
		label.layout(l -> l.width(LABEL_W).flexShrink(0));

		List<String> types = new ArrayList<>();
		for (LootSpec s : LootCatalog.entryTypes()) types.add(s.type());
		Selector<String> sel = new Selector<>();
		sel.setCandidateUIProvider(UIElementProvider.text(t -> {
			LootSpec spec = LootCatalog.entryType(t);
			return Component.literal(spec == null ? String.valueOf(t) : spec.label());
		}));
		sel.setCandidates(types);
		sel.setValue(current == null ? types.get(0) : current.type(), false);
		sel.layout(l -> l.flexGrow(1).flexShrink(1));
		// current is captured when the row is built; since each retype rebuilds the body with a
		// new row, from is always the type that was on screen.
		sel.setOnValueChanged(t -> retype(current, LootCatalog.entryType(t)));
		row.addChildren(label, sel);
		return row;
	}

	/**
	 * Move to a new entry type: keep fields the new type shares and drop the rest.
	 * Composite types lose weight, quality and functions and get a children array;
	 * other types lose children.
	 */
	private void retype(LootSpec from, LootSpec to) {
		// A null target or the same type does nothing. If from is null, no fields are pruned and
		// only the type and group keys change.
		if (to == null || (from != null && from.type().equals(to.type()))) return;
		if (from != null) {
			for (LootArg arg : from.args()) {
				// For example, switching from a type with key "name" to one without it removes
				// "name", while keys both types share keep their values.
				if (to.arg(arg.key()) == null) entry.remove(arg.key());
			}
		}
		entry.addProperty("type", to.type());
		if (to.group().equals("Composite")) {
			entry.remove("weight");
			entry.remove("quality");
			entry.remove("functions");
			LootDoc.array(entry, "children");
		} else {
			entry.remove("children");
		}
		// The body is rebuilt before listeners are told, so it already shows the new type's fields
		// when onChange runs.
		rebuild();
		onChange.run();
	}

	private void editRaw() {
		JsonEditDialog.show(host, "Edit drop", entry.toString(), text -> {
			var parsed = JsonParser.parseString(text);
			// Parsed JSON that is not an object is ignored, and entry stays as it was.
			if (!parsed.isJsonObject()) return;
			// Replace in place so every row bound to this object sees the new fields.
			for (String k : new ArrayList<>(entry.keySet())) entry.remove(k);
			// After clearing, entry holds exactly the parsed keys and values.
			for (var e : parsed.getAsJsonObject().entrySet()) entry.add(e.getKey(), e.getValue());
			rebuild();
			onChange.run();
		});
	}

	/**
	 * A wrapping label with adaptive height, so a long spec doc grows the row instead of being cut
	 * off.
	 */
	private static UIElement note(String text) {
		Label l = new Label();
		l.setText(text, false);
		l.addClass("muted");
		l.textStyle(s -> s.textWrap(TextWrap.WRAP).adaptiveHeight(true));
		l.layout(lo -> lo.widthPercent(100).paddingLeft(6));
		return l;
	}

	private static UIElement divider() {
		return new UIElement().layout(l -> l.widthPercent(100).height(1).marginVertical(2)).addClass("divider");
	}
}
