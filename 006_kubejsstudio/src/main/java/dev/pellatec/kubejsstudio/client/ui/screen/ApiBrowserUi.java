package dev.pellatec.kubejsstudio.client.ui.screen;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.elements.VirtualItemHeightMode;
import com.lowdragmc.lowdraglib2.gui.ui.elements.VirtualScrollerView;

import dev.pellatec.kubejsstudio.client.Prefs;
import dev.pellatec.kubejsstudio.client.intel.IntelStore;
import dev.pellatec.kubejsstudio.client.ui.StudioUi;
import dev.pellatec.kubejsstudio.client.ui.kit.DialogResizer;
import dev.pellatec.kubejsstudio.client.ui.kit.StudioDialogs;
import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * "Browse the API": a searchable list of every global, event and type member.
 */
public final class ApiBrowserUi {

	private ApiBrowserUi() {
	}

	/** Open the browser. The chosen entry's snippet is passed to {@code onInsert}. */
	public static void browse(UIElement host, Consumer<String> onInsert) {
		// Each call rebuilds the row list, so every type in the index is resolved again on every
		// open.
		open(host, "KubeJS API", buildAll(true), onInsert, false);
	}

	/**
	 * Open the same list as a quick-switcher palette: flat (no group rows), with the
	 * search field focused so you can type a global at once.
	 */
	public static void palette(UIElement host, Consumer<String> onInsert) {
		open(host, "Quick API search", buildAll(false), onInsert, true);
	}

	private static void open(UIElement host, String title, List<Row> all, Consumer<String> onInsert,
			boolean focusSearch) {
		Dialog dialog = new Dialog();
		dialog.setTitle(title);
		StudioDialogs.darkenBackground(dialog);
		StudioDialogs.style(dialog);

		UIElement column = new UIElement().layout(l -> {
			l.flex(1);
			l.widthPercent(100);
			l.flexDirection(FlexDirection.COLUMN);
			l.gapAll(4);
		});

		// Virtualized: only rows near the viewport are built, so the full KubeJS API
		// costs a constant number of children instead of materialising every row up
		// front. setItems filters + refreshes the viewport.
		var list = new VirtualScrollerView<Row>();
		// Estimated height 13 must match the fixed row height in row(). Overscan 39 px builds
		// three extra rows past each edge of the viewport.
		list.virtualScrollerViewStyle(s -> s.itemHeightMode(VirtualItemHeightMode.FIXED)
				.estimatedItemHeight(13f).overscanPixels(39f));
		list.setItemUIProvider(item -> row(item, onInsert, dialog));
		list.layout(l -> l.flex(1).widthPercent(100));
		list.addClass("list-inset");

		// The list can open at size 0, and with a fixed row height the viewport never
		// re-measures on its own. Nudge it whenever the viewport's height actually changes.
		var lastH = new float[]{-1};
		list.viewPort.addEventListener("layoutChanged", e -> {
			float h = list.viewPort.getContentHeight();
			// Zero heights are skipped, and so is a repeat of the last height, so ordinary layout
			// passes don't rebuild the visible rows.
			if (h > 0 && h != lastH[0]) {
				lastH[0] = h;
				list.refreshVisibleItems();
			}
		});

		var search = new TextField();
		search.textFieldStyle(s -> s.placeholder(Component.literal("search globals, events, types")));
		// Each keystroke filters the snapshot built once in buildAll. The index is never touched
		// here.
		search.setTextResponder(q -> list.setItems(filter(all, q)));
		search.layout(l -> l.widthPercent(100));

		// An empty query shows every row, headers included.
		list.setItems(filter(all, ""));

		column.addChildren(search, list);
		dialog.addContent(column);
		dialog.addButton(new Button().setText("Done").setOnClick(e -> dialog.close()).addClass("primary-button"));
		// Open at the remembered size, resizable and persisted.
		DialogResizer.attach(dialog, 360, 240, 460,
				Math.round(StudioUi.viewHeight() * 0.72f), Prefs.apiBrowserW, Prefs.apiBrowserH, wh -> {
					// Storing the new size here is what makes the next open start at the size the
					// user left.
					Prefs.apiBrowserW = wh[0];
					Prefs.apiBrowserH = wh[1];
					Prefs.save();
				});
		dialog.show(host);
		// Only the palette takes focus; browse leaves focus where it was.
		if (focusSearch) search.focus();
	}

	/**
	 * Case-insensitive substring match on a row's label and detail. Group headers are
	 * dropped so filtering never strands a header over a group with no visible members.
	 */
	private static List<Row> filter(List<Row> all, String query) {
		// A null query counts as empty. Locale.ROOT keeps case folding independent of the user's
		// locale.
		String q = query == null ? "" : query.toLowerCase(Locale.ROOT).trim();
		// Returns an unmodifiable copy, headers included.
		if (q.isEmpty()) return List.copyOf(all);
		List<Row> out = new ArrayList<>();
		for (Row r : all) {
			if (r.header) continue;
			// Labels carry two leading spaces when headers are on, but the query is trimmed. So "
			// foo" still matches "foo".
			if (r.label.toLowerCase(Locale.ROOT).contains(q) || r.detail.toLowerCase(Locale.ROOT).contains(q)) {
				out.add(r);
			}
		}
		return out;
	}

	/**
	 * One row, equal-height (so the virtual scroller measures reliably): the name takes
	 * the slack on its left (ellipsised first if space is short), the detail sits right
	 * after it at a measured pixel width, and the detail plus doc is the hover tooltip.
	 */
	private static UIElement row(Row r, Consumer<String> onInsert, Dialog dialog) {
		UIElement el = new UIElement().layout(l -> {
			l.flexDirection(FlexDirection.ROW);
			l.alignItems(AlignItems.CENTER);
			l.widthPercent(100);
			// Must equal the scroller's estimatedItemHeight, because FIXED mode never measures
			// rows.
			l.height(13f);
			l.gapAll(6f);
			l.paddingLeft(4);
			l.paddingRight(4);
		});
		if (!r.header) el.addClass("id-row");

		var label = new Label().setText(r.label, false);
		label.addClass(r.header ? "accent" : "muted");
		label.textStyle(s -> s.textWrap(TextWrap.HIDE));
		// Keeps at least 40 px of the name before the detail label squeezes it.
		label.layout(l -> l.flexGrow(1).flexShrink(1).minWidth(40));
		el.addChild(label);

		if (!r.header && !r.detail.isEmpty()) {
			var detail = new Label().setText(r.detail, false);
			detail.addClass("member-override"); // darker, ellipsis-friendly member-type role
			detail.textStyle(s -> s.textWrap(TextWrap.HIDE));
			// Measured with the game font so the detail is exactly as wide as its text. minWidth 0
			// and shrink 1 let it give up space first.
			int w = Minecraft.getInstance().font.width(r.detail);
			detail.layout(l -> l.width(w).minWidth(0).flexShrink(1));
			el.addChild(detail);
		}

		// Headers and the not-ready message have an empty insert. They get no tooltip and no
		// click.
		if (!r.header && !r.insert.isEmpty()) {
			// Detail and doc are joined by a newline, or either one alone if the other is empty.
			String tip = r.detail.isEmpty() ? r.doc : (r.doc.isEmpty() ? r.detail : r.detail + "\n" + r.doc);
			if (!tip.isEmpty()) el.style(s -> s.tooltips(Component.literal(tip)));
			el.addEventListener("mouseDown", ev -> {
				if (ev.button == 0) {
					onInsert.accept(r.insert);
					dialog.close();
				}
			});
		}
		return el;
	}

	/**
	 * Build the full row list, with group headers if asked. Every type is resolved, so
	 * this forces the whole index - call it once and filter the snapshot per keystroke
	 * rather than rebuilding/resolving per keystroke.
	 */
	private static List<Row> buildAll(boolean headers) {
		List<Row> all = new ArrayList<>();
		var store = IntelStore.get();
		if (!store.ready()) {
			// Flagged as a header so it can't be clicked and disappears on any non-empty query.
			all.add(new Row("Launch once with KubeJS to build the index", "", "", "", true));
			return all;
		}
		var idx = store.index();

		if (headers) all.add(new Row("Globals", "", "", "", true));
		// The TreeMap copy lists globals alphabetically by name.
		for (Map.Entry<String, String> e : new TreeMap<>(idx.globals).entrySet()) {
			String type = e.getValue();
			// The insert is the bare key, without the display indentation.
			all.add(new Row(headers ? "  " + e.getKey() : e.getKey(), e.getKey(), type, typeDoc(store, type), false));
		}

		if (headers) all.add(new Row("Events", "", "", "", true));
		for (String key : new TreeMap<>(idx.events).keySet()) {
			all.add(new Row(headers ? "  " + key : key, key, "event", "", false));
		}

		if (headers) all.add(new Row("Types", "", "", "", true));
		// This loop iterates a copy of the keys, so any change idx.type makes to classNames can't
		// disturb it. Every type is resolved before idx.types is read below.
		for (String n : new ArrayList<>(idx.classNames.keySet())) idx.type(n); // resolve every type
		for (var t : new TreeMap<>(idx.types).values()) {
			for (var m : t.members()) {
				// The label is qualified as Type.member, but only the member name is inserted.
				all.add(new Row(headers ? "  " + t.name() + "." + m.name() : t.name() + "." + m.name(),
						m.name(), m.signature(), m.doc() == null ? "" : m.doc(), false));
			}
		}
		return all;
	}

	/** The doc of a resolved global's type (shown as a global row's hover tooltip). */
	private static String typeDoc(IntelStore store, String typeName) {
		var t = store.type(typeName);
		return (t == null || t.doc() == null) ? "" : t.doc();
	}

	/**
	 * A browser row. {@code detail} is short and shown after the label; {@code doc}
	 * is the full untruncated text shown in the hover tooltip. Group headers carry
	 * {@code header=true}.
	 */
	private record Row(String label, String insert, String detail, String doc, boolean header) {
	}
}
