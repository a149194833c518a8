/*
 * Builds and drives a client screen that edits one loot table as a mutable Gson tree, then queues
 * the result as a single EditLoot in the shared Workspace. Picking a table calls loadTable, which
 * chooses a JSON source, parses it into doc, flattens it into rows with rebuildRows and renders
 * them with showRows. Nearly every action mutates doc or the struck and added sets and then
 * repeats that rebuild-and-show pair. Text fields write straight into the JSON objects they were
 * built from, so doc always holds the live edit. Queue copies doc without struck entries and
 * replaces any earlier pending edit of the same table.
 */
package dev.pellatec.kubejsstudio.client.ui.screen;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.lowdragmc.lowdraglib2.gui.texture.ItemStackTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;
import com.lowdragmc.lowdraglib2.gui.ui.utils.UIElementProvider;
import com.lowdragmc.lowdraglib2.gui.util.TreeBuilder;

import dev.pellatec.kubejsstudio.client.Hotkeys;
import dev.pellatec.kubejsstudio.client.Prefs;
import dev.pellatec.kubejsstudio.client.Settings;
import dev.pellatec.kubejsstudio.client.Workspace;
import dev.pellatec.kubejsstudio.client.ui.kit.ApplyFlow;
import dev.pellatec.kubejsstudio.client.ui.kit.BrowserList;
import dev.pellatec.kubejsstudio.client.ui.kit.CollapsibleSplit;
import dev.pellatec.kubejsstudio.client.ui.kit.EntryPicker;
import dev.pellatec.kubejsstudio.client.ui.kit.JsonEditDialog;
import dev.pellatec.kubejsstudio.client.ui.kit.PendingDock;
import dev.pellatec.kubejsstudio.client.ui.kit.StudioFrame;
import dev.pellatec.kubejsstudio.client.ui.kit.StudioMenu;
import dev.pellatec.kubejsstudio.client.ui.kit.StudioSession;
import dev.pellatec.kubejsstudio.core.apply.ApplyPipeline;
import dev.pellatec.kubejsstudio.core.introspect.GameState;
import dev.pellatec.kubejsstudio.core.loot.LootCatalog;
import dev.pellatec.kubejsstudio.core.loot.LootSpec;
import dev.pellatec.kubejsstudio.core.op.Backend;
import dev.pellatec.kubejsstudio.core.op.EditLoot;
import dev.pellatec.kubejsstudio.core.op.Operation;
import dev.pellatec.kubejsstudio.core.op.RemoveOverride;
import dev.vfyjxf.taffy.style.AlignContent;
import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;

/**
 * Edits an existing loot table or creates a new one: a browser of tables on
 * one side, and on the other a row per pool header and per entry, with each
 * drop's count and weight.
 *
 * Struck and added marks key the loaded JSON by identity, and a reload
 * discards them. The entry that was just added is remembered separately so
 * its count field can take the caret while rows rebuild around it. Queue
 * sends the whole table as one edit.
 */
public final class LootUi {

	/**
	 * Width of every Count, Weight, rolls and bonus cell; colHead uses the same width so the
	 * headings line up over those cells.
	 */
	private static final int CELL_W = 44;
	/**
	 * Width of the narrow clickable cells at the end of a row, such as the "..." and "x" labels.
	 */
	private static final int X_W = 14;
	/**
	 * Extra left padding per nesting level of composite children; an entry at depth 2 starts at 2
	 * + 2 * 10 = 22 pixels.
	 */
	private static final int INDENT = 10;

	/**
	 * Category keys for the Type selector that are not folder names; the leading NUL character
	 * keeps them from matching any folder taken from a resource id, and categoryName turns them
	 * into readable labels.
	 */
	private static final String ALL = "\0all";
	private static final String OTHER = "\0other";

	/**
	 * One line of the drop list, with either pool or entry set. container is the JsonArray that
	 * holds that object, so removing or duplicating acts on the right list; depth drives the
	 * indent, spec is the catalog entry for the entry's type (null for pool rows and for unknown
	 * types), and display is the label computed by describe.
	 */
	private record Row(JsonObject pool, JsonObject entry, JsonArray container, int depth, LootSpec spec, String display) {
	}

	private final BrowserList browser;
	private final Selector<String> typeSel = new Selector<>();
	private final PendingDock dock;
	private UIElement root;
	private final Label headerLabel = new Label();
	private final Label countsLabel = new Label();
	private final Label statusLabel = new Label();
	private final Selector<Backend> outputSel = new Selector<>();
	private final ScrollerView dropList = new ScrollerView();
	private final UIElement colHeader;
	private final UIElement emptyPane;
	private final Button resetBtn;
	private final List<Row> rows = new ArrayList<>();
	/**
	 * Loaded entries marked for removal. Identity keys are needed because Gson objects compare by
	 * content, so a duplicated drop and its source would otherwise count as one entry.
	 */
	private final Set<JsonObject> struck = Collections.newSetFromMap(new IdentityHashMap<>());
	/**
	 * Entries created in this session, by picking or duplicating; removing one deletes it from its
	 * array instead of striking it.
	 */
	private final Set<JsonObject> added = Collections.newSetFromMap(new IdentityHashMap<>());
	/**
	 * The table being edited; null until the first load. Every later loadTable replaces it with a
	 * fresh parse.
	 */
	private JsonObject doc;
	/**
	 * Set by addDrop so the next showRows can give that entry's count field the caret; showRows
	 * clears it after each pass whether or not the row was found.
	 */
	private JsonObject focusEntry;
	/**
	 * The count field found for focusEntry during the current showRows pass; it is focused only
	 * after all rows are attached.
	 */
	private TextField focusField;
	/**
	 * Empty until a table is picked; queue, Reset, the counts line and the placeholder all check
	 * isBlank before acting on a table.
	 */
	private String tableId = "";
	private String category = ALL;
	private Backend backend = Backend.DATAPACK;
	/**
	 * Ids that the last apply wrote overrides for; drives the browser's managed flag and whether
	 * Reset is enabled.
	 */
	private Set<String> managed = Set.of();

	private LootUi(String openTable) {
		Prefs.load();
		// Output defaults to KubeJS only when the setting asks for it and the workspace reports
		// that backend as available; otherwise it stays on datapack.
		if (Settings.kubejs && Workspace.INSTANCE.backendAvailable(Backend.KUBEJS)) backend = Backend.KUBEJS;
		// The browser reports a selection to onSelect and its own reset action to resetOverride,
		// the same path as the Reset button.
		browser = new BrowserList(this::onSelect, this::resetOverride);

		UIElement browserPanel = new UIElement().layout(l -> {
			l.flex(1);
			l.flexDirection(FlexDirection.COLUMN);
			l.gapAll(4);
		}).addClass("panel");
		UIElement typeRow = new UIElement().layout(l -> {
			l.flexDirection(FlexDirection.ROW);
			l.alignItems(AlignItems.CENTER);
			l.gapAll(4);
		});
		TextElement typeLabel = new Label().setText("Type");
		typeLabel.addClass("muted");
		typeLabel.textStyle(s -> s.adaptiveWidth(true));
		// Candidates are raw category keys, rendered through categoryName; a null candidate shows
		// as empty text.
		typeSel.setCandidateUIProvider(UIElementProvider.text(s -> Component.literal(s == null ? "" : categoryName(s))));
		typeSel.setOnValueChanged(this::onCategoryPicked);
		typeSel.layout(l -> l.flexGrow(1));
		typeRow.addChildren(typeLabel, typeSel);
		browserPanel.addChildren(typeRow, browser);

		// The dock's apply button runs the shared apply flow, then afterApply re-reads managed
		// ids, the browser and the open table.
		dock = new PendingDock(() -> ApplyFlow.applyClicked(root, this::afterApply));

		headerLabel.setText("Select a loot table");
		headerLabel.addClass("muted");
		headerLabel.textStyle(s -> s.adaptiveWidth(true));
		headerLabel.layout(l -> l.flexShrink(0));
		countsLabel.addClass("muted");
		countsLabel.textStyle(s -> s.adaptiveWidth(true).textWrap(TextWrap.HIDE));
		countsLabel.layout(l -> l.flexShrink(1));
		// Hidden until a table is loaded; refreshCounts shows it again.
		countsLabel.setDisplay(false);
		outputSel.setCandidateUIProvider(UIElementProvider.text(b -> Component.literal(b == null ? "" : "Output: " + b.label)));
		outputSel.setOnValueChanged(this::onBackendPicked);
		outputSel.style(s -> s.tooltips("Switch output between datapack JSON and a KubeJS script"));
		outputSel.layout(l -> l.width(140).flexShrink(0));
		outputSel.setCandidates(List.of(Backend.DATAPACK, Backend.KUBEJS));
		outputSel.setValue(backend, false);
		UIElement spacer = new UIElement().layout(l -> l.flexGrow(1));
		UIElement header = new UIElement().layout(l -> {
			l.flexDirection(FlexDirection.ROW);
			l.alignItems(AlignItems.CENTER);
			l.gapAll(8);
		});
		header.addChildren(headerLabel, countsLabel, spacer, outputSel);

		statusLabel.setText("Pick a table from the list, then click a Count or Weight cell, or ... for conditions and functions");
		statusLabel.addClass("muted");
		statusLabel.textStyle(s -> s.textWrap(TextWrap.HIDE));
		statusLabel.layout(l -> {
			l.widthPercent(100);
			l.flexShrink(0);
		});

		colHeader = new UIElement().layout(l -> {
			l.flexDirection(FlexDirection.ROW);
			l.alignItems(AlignItems.CENTER);
			l.widthPercent(100);
			l.gapAll(4);
			l.paddingLeft(2);
		});
		UIElement colSpacer = new UIElement().layout(l -> l.flexGrow(1));
		// A spacer pushes the two headings right, and two empty X_W blocks stand in for the "..."
		// and "x" cells so the headings sit above Count and Weight.
		colHeader.addChildren(colSpacer, colHead("Count"), colHead("Weight"),
				new UIElement().layout(l -> {
					l.width(X_W);
					l.flexShrink(0);
				}),
				new UIElement().layout(l -> {
					l.width(X_W);
					l.flexShrink(0);
				}));
		colHeader.setDisplay(false);

		dropList.layout(l -> {
			l.flex(1);
			l.widthPercent(100);
		});
		dropList.addClass("list-inset");
		dropList.setDisplay(false);

		// emptyPane and dropList swap visibility in showRows depending on whether a table is
		// selected.
		emptyPane = placeholder("Select a loot table");

		Button addBtn = new Button().setText("+ Add drop").setOnClick(e -> openPicker(null));
		addBtn.style(s -> s.tooltips("Pick an item to add as a drop"));
		Button addPoolBtn = new Button().setText("+ Pool").setOnClick(e -> addPool());
		addPoolBtn.style(s -> s.tooltips("Add another pool, every pool rolls independently"));
		Button tableBtn = new Button().setText("Table...").setOnClick(e -> openTableSettings());
		tableBtn.style(s -> s.tooltips("Context type, random sequence and table-wide functions"));
		Button emptyBtn = new Button().setText("Empty").setOnClick(e -> emptyTable());
		emptyBtn.style(s -> s.tooltips("Clear all pools (the table drops nothing)"));
		// Starts disabled; updateResetBtn enables it only for a selected table that has a managed
		// override.
		resetBtn = new Button().setText("Reset").setOnClick(e -> resetOverride(tableId));
		resetBtn.style(s -> s.tooltips("Queue restoring the original (removes KubeJS Studio's override)"));
		resetBtn.setActive(false);
		// loadTable prefers a queued edit, so Revert after Queue brings back the queued state, not
		// the live table.
		Button revertBtn = new Button().setText("Revert").setOnClick(e -> loadTable(tableId));
		revertBtn.style(s -> s.tooltips("Discard edits and reload the last applied state"));
		Button queueBtn = new Button().setText("Queue").setOnClick(e -> queue());
		queueBtn.addClass("primary-button");
		queueBtn.style(s -> s.tooltips("Add this loot table edit to the pending changes list below" + Hotkeys.hint("screen.queue")));
		UIElement actionSpacer = new UIElement().layout(l -> l.flexGrow(1));
		UIElement actions = new UIElement().layout(l -> {
			l.flexDirection(FlexDirection.ROW);
			l.alignItems(AlignItems.CENTER);
			l.gapAll(6);
		});
		actions.addChildren(addBtn, addPoolBtn, tableBtn, emptyBtn, actionSpacer, resetBtn, revertBtn, queueBtn);

		UIElement form = new UIElement().layout(l -> {
			l.flexDirection(FlexDirection.COLUMN);
			l.gapAll(6);
		}).addClass("panel");
		form.addChildren(header, divider(), statusLabel, colHeader, dropList, emptyPane, divider(), actions);

		// Collapsible browser/form split; the browser width is remembered in prefs.
		float percent = Math.max(12, Math.min(45, Prefs.sideListW * 100f / 600f));
		UIElement split = CollapsibleSplit.horizontal(browserPanel, form, percent, 12,
				Prefs.sideListCollapsed,
				p -> {
					// A zero or negative percent means the side list was collapsed; the old width
					// is kept then, so expanding restores it. Otherwise the percent goes back to
					// pixels, 25 giving 150.
					Prefs.sideListCollapsed = p <= 0;
					if (p > 0) Prefs.sideListW = Math.round(p * 600f / 100f);
					Prefs.save();
				});

		UIElement dockSplit = CollapsibleSplit.verticalDock(split, dock, Prefs::save);
		dockSplit.layout(l -> l.flexGrow(1).widthPercent(100));

		root = new UIElement().layout(l -> {
			l.flexDirection(FlexDirection.COLUMN);
			l.gapAll(5);
			l.widthPercent(100);
			l.heightPercent(100);
		});
		root.addChildren(dockSplit);
		// Shortcut handling in the capture phase.
		root.addEventListener("keyDown", this::onKey, true);

		// The browser is filled before a selection is restored; an explicit table id takes
		// precedence over the saved search and selection.
		refreshBrowser();
		if (openTable != null && !openTable.isEmpty()) {
			browser.setSearch(openTable);
			browser.selectEntry(openTable);
		} else {
			if (!Prefs.lootSearch.isEmpty()) browser.setSearch(Prefs.lootSearch);
			if (!Prefs.lootSelected.isEmpty()) browser.selectEntry(Prefs.lootSelected);
		}
	}

	private void onKey(UIEvent e) {
		// Keys whose target lies under an overlay are left alone, so an open dialog keeps its own
		// keys.
		if (StudioFrame.underOverlay(e.target)) return;
		if (Hotkeys.matches(e, "screen.focusSearch")) {
			CollapsibleSplit.reveal(browser);
			browser.focusSearch();
			// Matched shortcuts stop propagation so focused children do not also react to the key.
			e.stopPropagation();
		} else if (Hotkeys.matches(e, "screen.queue")) {
			queue();
			e.stopPropagation();
		}
	}

	public static void open() {
		open(null);
	}

	public static void open(String openTable) {
		if (openTable == null) {
			// Without a table, an existing cached loot session is shown if there is one; naming a
			// table evicts that cache so a fresh screen opens on it.
			if (StudioSession.show("loot")) return;
		} else {
			StudioSession.evict("loot");
		}
		LootUi ui = new LootUi(openTable);
		// The frame calls onDataReload after data reloads and saveSession to persist the search
		// and selection.
		Minecraft.getInstance().setScreen(StudioFrame.screen("loot", ui.root, "Loot", ui::onDataReload, ui::saveSession));
	}

	/**
	 * Opens the loot tab already showing a queued edit; queuing again
	 * replaces that edit rather than adding a second one.
	 */
	public static void edit(EditLoot op) {
		StudioSession.evict("loot");
		LootUi ui = new LootUi(op.tableId());
		Minecraft.getInstance().setScreen(StudioFrame.screen("loot", ui.root, "Loot", ui::onDataReload, ui::saveSession));
		// Runs after the screen is set, so the op's backend and table replace whatever the
		// constructor restored.
		ui.seed(op);
	}

	private void seed(EditLoot op) {
		// The tab switches to the op's backend so a later Queue writes to the same output.
		backend = op.backend();
		outputSel.setValue(backend, false);
		browser.setSearch(op.tableId());
		browser.selectEntry(op.tableId());
		// Loads only if the selection did not already load this table; loadTable prefers pending
		// edits, so the queued JSON is what appears.
		if (!op.tableId().equals(tableId)) loadTable(op.tableId());
	}

	private void saveSession() {
		Prefs.lootSearch = browser.search();
		Prefs.lootSelected = tableId;
		Prefs.save();
	}

	private void refreshBrowser() {
		// Managed ids are recomputed first so each entry's managed flag and the Reset button are
		// current.
		managed = managedFor();
		List<String> ids = GameState.lootTableIds();
		rebuildCategories(ids);
		List<BrowserList.Entry> entries = new ArrayList<>();
		for (String id : ids) {
			// With a category chosen, ids in other folders are skipped; All keeps every id.
			if (!category.equals(ALL) && !category.equals(categoryOf(id))) continue;
			int c = id.indexOf(':');
			// Ids without a colon are listed under the minecraft namespace.
			String ns = c < 0 ? "minecraft" : id.substring(0, c);
			entries.add(new BrowserList.Entry(id, id, ns, tableIcon(id), managed.contains(id)));
		}
		browser.setEntries(entries);
		updateResetBtn();
	}

	private void rebuildCategories(List<String> ids) {
		// The TreeSet sorts folder names; All always leads and Other is added last, only if some
		// id has no folder.
		Set<String> found = new TreeSet<>();
		boolean other = false;
		for (String id : ids) {
			String c = categoryOf(id);
			if (c.equals(OTHER)) other = true;
			else found.add(c);
		}
		List<String> candidates = new ArrayList<>();
		candidates.add(ALL);
		candidates.addAll(found);
		if (other) candidates.add(OTHER);
		// A category that no longer exists after a reload falls back to All.
		if (!candidates.contains(category)) category = ALL;
		typeSel.setCandidates(candidates);
		typeSel.setValue(category, false);
	}

	private void onCategoryPicked(String c) {
		// Ignores null and re-picking the current category, which would only rebuild the same
		// list.
		if (c == null || c.equals(category)) return;
		category = c;
		refreshBrowser();
	}

	/** "minecraft:chests/spawn_bonus_chest" -> "chests"; ids without a folder bucket as Other. */
	private static String categoryOf(String id) {
		// "minecraft:gameplay/fishing/fish" gives "gameplay"; "minecraft:empty" has no slash and
		// gives Other, and a path starting with "/" also gives Other.
		int c = id.indexOf(':');
		String path = c < 0 ? id : id.substring(c + 1);
		int slash = path.indexOf('/');
		return slash <= 0 ? OTHER : path.substring(0, slash);
	}

	private static String categoryName(String c) {
		if (c.equals(ALL)) return "All";
		if (c.equals(OTHER)) return "Other";
		// Capitalises the folder and turns underscores into spaces, so "block_drops" shows as
		// "Block drops"; categoryOf only returns non-empty folders, so charAt(0) exists.
		return Character.toUpperCase(c.charAt(0)) + c.substring(1).replace('_', ' ');
	}

	private static Set<String> managedFor() {
		MinecraftServer s = GameState.server();
		// Without a running server there are no managed ids, so nothing is flagged and Reset stays
		// disabled.
		return s == null ? Set.of() : ApplyPipeline.managedLootTableIds(s);
	}

	/**
	 * The block or entity a {@code blocks/} or {@code entities/} table belongs
	 * to, shown as its row icon; other tables get no icon.
	 */
	private static ItemStack tableIcon(String id) {
		int c = id.indexOf(':');
		String ns = c < 0 ? "minecraft" : id.substring(0, c);
		String path = c < 0 ? id : id.substring(c + 1);
		// "minecraft:blocks/stone" looks up the block "minecraft:stone";
		// "minecraft:entities/zombie" looks up the entity type "minecraft:zombie".
		if (path.startsWith("blocks/")) return GameState.iconFor("block", ns + ":" + path.substring("blocks/".length()));
		if (path.startsWith("entities/")) return GameState.iconFor("entity_type", ns + ":" + path.substring("entities/".length()));
		return ItemStack.EMPTY;
	}

	/** Refreshes the browser and re-reads the selected table after a data reload. */
	private void onDataReload() {
		// Unlike afterApply, this leaves the pending dock alone, since a data reload does not
		// change the queue.
		managed = managedFor();
		refreshBrowser();
		if (!tableId.isBlank()) loadTable(tableId);
		updateResetBtn();
	}

	private void afterApply() {
		managed = managedFor();
		refreshBrowser();
		dock.refresh();
		if (!tableId.isBlank()) loadTable(tableId);
		updateResetBtn();
	}

	private void onSelect(String id) {
		// Empty or null selections, such as a cleared list, leave the current table open.
		if (id == null || id.isEmpty()) return;
		managed = managedFor();
		loadTable(id);
		// Persisted at once so the selection survives the screen closing.
		saveSession();
	}

	private void loadTable(String id) {
		if (id == null || id.isBlank()) return;
		tableId = id;
		// The marks refer to objects of the previous doc; the new parse creates new objects, so
		// old marks would never match again.
		struck.clear();
		added.clear();
		focusEntry = null;
		// A queued edit wins, then the override the apply left on disk,
		// then the live table.
		String pending = pendingLootJson(id);
		// Each lower-priority source is read only when every higher one came back null.
		String managedJson = pending == null ? managedLootJson(id) : null;
		String live = pending == null && managedJson == null ? GameState.lootTableJson(id) : null;
		String j = pending != null ? pending : managedJson != null ? managedJson : live;
		// With no source at all the tab starts a fresh table, and the status reads "New table".
		doc = j != null ? JsonParser.parseString(j).getAsJsonObject() : LootDoc.freshTable();
		headerLabel.setText(id).removeClass("muted");
		rebuildRows();
		showRows();
		updateResetBtn();
		// The number counts only item entries with a name, so it can be lower than the entry total
		// in the counts line.
		int n = itemRowCount();
		if (pending != null) setStatus("Loaded queued edit, " + n + " drops", "accent");
		else if (managedJson != null) setStatus("Loaded your override, " + n + " drops", "value-changed");
		else setStatus(live != null ? n + " drops loaded" : "New table", live != null ? "muted" : "accent");
	}

	private String pendingLootJson(String id) {
		List<Operation> ops = Workspace.INSTANCE.pending();
		// Scans newest first so the most recent queued edit of the id wins if several exist.
		for (int i = ops.size() - 1; i >= 0; i--) {
			if (ops.get(i) instanceof EditLoot el && el.tableId().equals(id)) return el.json();
		}
		return null;
	}

	/** Reads what the last apply wrote, datapack file or script entry, preferring this tab's backend. */
	private String managedLootJson(String id) {
		MinecraftServer s = GameState.server();
		int c = id.indexOf(':');
		// An id without a namespace has no override path, and without a server there is nothing
		// applied to read.
		if (s == null || c < 0) return null;
		String ns = id.substring(0, c);
		String path = id.substring(c + 1);
		// For "minecraft:blocks/stone" this reads minecraft/loot_table/blocks/stone.json under the
		// data root, and the script marker is "minecraft:loot_table/blocks/stone".
		Path dp = ApplyPipeline.dataRoot().resolve(ns + "/loot_table/" + path + ".json");
		Path kp = ApplyPipeline.kubejsRoot().resolve("server_scripts/kubejsstudio/loot_tables.js");
		String marker = ns + ":loot_table/" + path;
		// The current backend's output is tried first and the other as a fallback, so an override
		// written before switching output is still found.
		if (backend == Backend.KUBEJS) {
			String j = lootFromScript(kp, marker);
			return j != null ? j : readJsonFile(dp);
		}
		String j = readJsonFile(dp);
		return j != null ? j : lootFromScript(kp, marker);
	}

	private static String readJsonFile(Path p) {
		// A missing or unreadable file yields null, letting the caller fall through to the next
		// source.
		if (!Files.isRegularFile(p)) return null;
		try {
			return Files.readString(p);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Pulls the object of an {@code event.json('...', {...})} call back out of
	 * the script, so the editor reloads the JSON and not the script text.
	 */
	private static String lootFromScript(Path p, String marker) {
		if (!Files.isRegularFile(p)) return null;
		try {
			String body = Files.readString(p);
			// The marker is quoted so its colon and slashes match literally; only a single-quoted
			// first argument matches, and the first such call in the script is used.
			Matcher m = Pattern.compile("event\\.json\\(\\s*'" + Pattern.quote(marker) + "'").matcher(body);
			// The object is taken to start at the first brace after the matched call.
			int brace = m.find() ? body.indexOf('{', m.end()) : -1;
			if (brace < 0) return null;
			// Lenient reading so script-style syntax still parses; only the
			// first value is read, the rest of the script is ignored.
			JsonReader reader = new JsonReader(new StringReader(body.substring(brace)));
			reader.setLenient(true);
			// Re-serialising through toString turns lenient script syntax into strict JSON for the
			// editor.
			return JsonParser.parseReader(reader).toString();
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	private void rebuildRows() {
		// Pools are numbered from 1 in array order, counting only object elements; for [obj, 5,
		// obj] the rows read Pool 1 and Pool 2.
		rows.clear();
		JsonArray pools = LootDoc.arrayOrNull(doc, "pools");
		if (pools == null) return;
		int index = 1;
		for (JsonElement pe : pools) {
			if (!pe.isJsonObject()) continue;
			JsonObject pool = pe.getAsJsonObject();
			rows.add(new Row(pool, null, pools, 0, null, "Pool " + index++));
			// A pool's entries start at depth 0, the same indent as the pool row itself.
			collectEntries(LootDoc.arrayOrNull(pool, "entries"), 0);
		}
	}

	private void collectEntries(JsonArray entries, int depth) {
		if (entries == null) return;
		for (JsonElement ee : entries) {
			if (!ee.isJsonObject()) continue;
			JsonObject entry = ee.getAsJsonObject();
			LootSpec spec = LootCatalog.entryType(LootDoc.typeOf(entry));
			rows.add(new Row(null, entry, entries, depth, spec, describe(entry, spec)));
			// Only entries whose catalog spec is in the Composite group list their children;
			// children of an unknown type are not shown.
			if (spec != null && spec.group().equals("Composite")) {
				collectEntries(LootDoc.arrayOrNull(entry, "children"), depth + 1);
			}
		}
	}

	private static boolean isItemEntry(JsonObject entry) {
		return LootDoc.typeOf(entry).equals("minecraft:item") && entry.has("name");
	}

	private static String describe(JsonObject entry, LootSpec spec) {
		String type = LootDoc.typeOf(entry);
		// Unknown types fall back to the short form of the type id, or "entry" when that is empty.
		String label = spec != null ? spec.label() : (LootDoc.shortId(type).isEmpty() ? "entry" : LootDoc.shortId(type));
		String ref = "";
		if (entry.has("name") && entry.get("name").isJsonPrimitive()) {
			String n = entry.get("name").getAsString();
			// Tag-type entries show their name with a leading "#"; a composite with three children
			// shows "label: 3 children".
			ref = type.endsWith("tag") ? "#" + n : n;
		} else if (entry.has("value") && entry.get("value").isJsonPrimitive()) {
			ref = entry.get("value").getAsString();
		} else if (entry.has("value")) {
			ref = "inline";
		} else if (entry.has("children") && entry.get("children").isJsonArray()) {
			ref = entry.getAsJsonArray("children").size() + " children";
		}
		// Item rows lead with their icon instead of the type prefix.
		if (isItemEntry(entry)) return ref;
		return ref.isEmpty() ? label : label + ": " + ref;
	}

	private void showRows() {
		// Builds every row element anew from rows; field values live in the JSON, so nothing typed
		// is lost by rebuilding.
		boolean none = tableId.isBlank();
		dropList.setDisplay(!none);
		emptyPane.setDisplay(none);
		dropList.clearAllScrollViewChildren();
		// entryRow sets focusField while the rows are built, so it is cleared first to drop a
		// field from a previous pass.
		focusField = null;
		for (Row r : rows) {
			dropList.addScrollViewChild(r.pool != null ? poolRow(r) : entryRow(r));
		}
		// The column header only shows over the drop list, not the placeholder.
		colHeader.setDisplay(!none);
		refreshCounts();
		// Focus waits until every row is attached to the list.
		if (focusField != null) {
			focusField.focus();
			focusField = null;
		}
		// Cleared even when no row matched, so a later rebuild does not grab the caret.
		focusEntry = null;
	}

	private UIElement poolRow(Row r) {
		UIElement row = new UIElement().layout(l -> {
			l.flexDirection(FlexDirection.ROW);
			l.alignItems(AlignItems.CENTER);
			l.widthPercent(100);
			l.height(16);
			l.gapAll(4);
			l.paddingLeft(2);
		}).addClass("member-row");
		Label label = new Label();
		label.setText(r.display, false);
		label.addClass("accent");
		label.textStyle(s -> s.adaptiveWidth(true));
		label.layout(l -> l.flexShrink(0));
		row.addChild(label);
		row.addChild(iconLabel("+", "Add a drop to this pool", X_W, () -> openPicker(r.pool)));
		// A pool with two conditions and one function shows "when 2 · apply 1"; with neither the
		// badge is empty.
		int conds = LootDoc.sizeOf(r.pool, "conditions");
		int fns = LootDoc.sizeOf(r.pool, "functions");
		Label badge = new Label();
		badge.setText(conds + fns == 0 ? "" : "when " + conds + " · apply " + fns, false);
		badge.addClass("muted");
		badge.textStyle(s -> s.textWrap(TextWrap.HIDE));
		badge.layout(l -> {
			l.flexGrow(1);
			l.flexShrink(1);
			l.paddingLeft(4);
		});
		row.addChild(badge);
		row.addChild(poolNumField(r.pool, "rolls", "rolls", "How many entries this pool picks per roll"));
		row.addChild(poolNumField(r.pool, "bonus_rolls", "bonus", "Extra rolls per point of luck"));
		row.addChild(iconLabel("...", "Pool conditions and functions", X_W,
				() -> LootSettingsDialog.pool(root, r.pool, this::afterEdit)));
		// Pools are removed immediately; unlike entries they have no strike state.
		row.addChild(iconLabel("x", "Remove this pool", X_W, () -> removePool(r)));
		return row;
	}

	/** Text that does not parse as a number removes the key from the pool. */
	private TextField poolNumField(JsonObject pool, String key, String placeholder, String tooltip) {
		TextField tf = new TextField();
		tf.setAnyString();
		tf.setText(LootDoc.numToText(pool.get(key)), false);
		tf.textFieldStyle(s -> s.placeholder(Component.literal(placeholder)));
		tf.style(s -> s.tooltips(tooltip));
		tf.layout(l -> {
			l.width(CELL_W);
			l.flexShrink(0);
		});
		// Each keystroke writes into the pool object at once; when numFromText gives null the key
		// is removed until the text parses again.
		tf.setTextResponder(v -> {
			JsonElement e = LootDoc.numFromText(v);
			if (e == null) pool.remove(key);
			else pool.add(key, e);
		});
		return tf;
	}

	private UIElement entryRow(Row r) {
		// Struck and added marks change only the row's styling here; entries keep their place in
		// the JSON until queue filters them.
		boolean isStruck = struck.contains(r.entry);
		boolean isAdded = added.contains(r.entry);
		// Unknown entry types (null spec) count as singletons, so they still get count and weight
		// cells.
		boolean singleton = r.spec == null || r.spec.group().equals("Singleton");
		UIElement row = new UIElement().layout(l -> {
			l.flexDirection(FlexDirection.ROW);
			l.alignItems(AlignItems.CENTER);
			l.widthPercent(100);
			l.height(16);
			l.gapAll(4);
			l.paddingLeft(2 + r.depth * INDENT);
		}).addClass("member-row");
		// If both marks were present the added style wins.
		if (isAdded) row.addClass("member-add");
		else if (isStruck) row.addClass("member-remove");
		UIElement icon = new UIElement().layout(l -> {
			l.width(14);
			l.height(14);
			l.flexShrink(0);
		});
		// Only named minecraft:item entries get an item icon; every other row shows the empty icon
		// style.
		ItemStack stack = isItemEntry(r.entry) ? GameState.iconFor("item", r.entry.get("name").getAsString()) : ItemStack.EMPTY;
		if (!stack.isEmpty()) icon.style(s -> s.backgroundTexture(new ItemStackTexture(stack)));
		else icon.addClass("member-icon-empty");
		row.addChild(icon);
		Label label = new Label();
		label.setText(isStruck ? Component.literal(r.display).withStyle(ChatFormatting.STRIKETHROUGH) : Component.literal(r.display));
		label.addClass(isStruck ? "diff-del" : (isAdded ? "id-override" : "muted"));
		label.textStyle(s -> s.textWrap(TextWrap.HIDE));
		label.layout(l -> {
			l.flexGrow(1);
			l.flexShrink(1);
		});
		label.style(s -> s.tooltips(Component.literal(ruleSummary(r.entry))));
		// A left click on the label opens the same menu that button 1 opens anywhere on the row.
		label.addEventListener("mouseDown", ev -> {
			if (ev.button == 0) openItemMenu(r, ev.x, ev.y);
		});
		row.addChild(label);
		if (singleton) {
			TextField count = new TextField();
			count.setAnyString();
			count.setText(LootDoc.countStr(r.entry), false);
			// The value is written into the entry on every keystroke and the header counts line is
			// refreshed afterwards.
			count.setTextResponder(v -> {
				LootDoc.applyCount(r.entry, v == null ? "" : v);
				refreshCounts();
			});
			count.layout(l -> {
				l.width(CELL_W);
				l.flexShrink(0);
			});
			row.addChild(count);
			// Remembers the count field of the entry just added so showRows can focus it.
			if (r.entry == focusEntry) focusField = count;
			TextField weight = new TextField();
			weight.setAnyString();
			weight.setText(Integer.toString(LootDoc.weightOf(r.entry)), false);
			// Weight changes are written straight into the entry; nothing else on screen depends
			// on them, so no refresh follows.
			weight.setTextResponder(v -> LootDoc.applyWeight(r.entry, v == null ? "" : v));
			weight.layout(l -> {
				l.width(CELL_W);
				l.flexShrink(0);
			});
			row.addChild(weight);
		} else {
			// Non-singleton entries take children instead of count and weight.
			row.addChild(new UIElement().layout(l -> {
				l.width(CELL_W);
				l.flexShrink(0);
			}));
			row.addChild(iconLabel("+", "Add a child entry", CELL_W, () -> openChildPicker(r.entry)));
		}
		row.addChild(iconLabel("...", "Type, conditions and functions", X_W,
				() -> LootEntryDialog.show(root, r.entry, this::afterEdit)));
		// Strikes or restores a loaded drop, or removes one added here.
		TextElement cross = new Label().setText("x");
		cross.addClass(isStruck ? "diff-del" : "member-x");
		cross.textStyle(s -> s.adaptiveWidth(true));
		cross.layout(l -> {
			l.width(X_W);
			l.flexShrink(0);
		});
		cross.addEventListener("mouseDown", ev -> {
			if (ev.button == 0) removeOrStrike(r);
		});
		row.addChild(cross);
		row.addEventListener("mouseDown", ev -> {
			if (ev.button == 1) openItemMenu(r, ev.x, ev.y);
		});
		return row;
	}

	/** A clickable text label used as a small row button. */
	private static UIElement iconLabel(String text, String tooltip, int width, Runnable onClick) {
		TextElement l = new Label().setText(text);
		l.addClass("member-x");
		l.textStyle(s -> s.textAlignHorizontal(Horizontal.CENTER));
		l.layout(lo -> {
			lo.width(width);
			lo.flexShrink(0);
		});
		l.style(s -> s.tooltips(tooltip));
		l.addEventListener("mouseDown", ev -> {
			if (ev.button == 0) onClick.run();
		});
		return l;
	}

	/**
	 * Two conditions and one function give two lines such as "when A, B" and "apply C"; trim drops
	 * the final newline.
	 */
	private static String ruleSummary(JsonObject entry) {
		int conds = LootDoc.sizeOf(entry, "conditions");
		int fns = LootDoc.sizeOf(entry, "functions");
		if (conds + fns == 0) return "no conditions or functions";
		StringBuilder b = new StringBuilder();
		appendRules(b, entry, "conditions", "condition", "when ");
		appendRules(b, entry, "functions", "function", "apply ");
		return b.toString().trim();
	}

	private static void appendRules(StringBuilder b, JsonObject entry, String key, String ruleKey, String prefix) {
		JsonArray arr = LootDoc.arrayOrNull(entry, key);
		if (arr == null || arr.isEmpty()) return;
		b.append(prefix);
		for (int i = 0; i < arr.size(); i++) {
			JsonElement e = arr.get(i);
			if (!e.isJsonObject()) continue;
			// A rule object without its type key shows "?".
			String type = e.getAsJsonObject().has(ruleKey) ? e.getAsJsonObject().get(ruleKey).getAsString() : "?";
			LootSpec spec = ruleKey.equals("condition") ? LootCatalog.condition(type) : LootCatalog.function(type);
			if (i > 0) b.append(", ");
			// Catalog labels are used when known, otherwise the short form of the type id.
			b.append(spec != null ? spec.label() : LootDoc.shortId(type));
		}
		b.append('\n');
	}

	private void openItemMenu(Row r, float x, float y) {
		// Restore is offered only for struck loaded entries; added entries always offer Remove,
		// which deletes them.
		boolean restorable = struck.contains(r.entry) && !added.contains(r.entry);
		TreeBuilder.Menu menu = TreeBuilder.Menu.start();
		menu.leaf(Component.literal("Edit drop"), () -> LootEntryDialog.show(root, r.entry, this::afterEdit));
		menu.leaf(Component.literal("Edit JSON"), () -> editEntryJson(r.entry));
		menu.leaf(Component.literal("Duplicate"), () -> duplicateDrop(r));
		menu.leaf(Component.literal(restorable ? "Restore" : "Remove"), () -> removeOrStrike(r));
		StudioMenu.show(root, x, y, menu);
	}

	/** Rebuilds every row, since an edit can change an entry's type and children. */
	private void afterEdit() {
		rebuildRows();
		showRows();
		setStatus("Updated drop", "value-changed");
	}

	/** The escape hatch for anything the dialogs do not expose, parsed into the same entry object. */
	private void editEntryJson(JsonObject entry) {
		JsonEditDialog.show(root, "Edit drop", entry.toString(), text -> {
			try {
				// Parsing happens before any key is removed, so invalid text or a non-object
				// leaves the entry untouched.
				JsonObject parsed = JsonParser.parseString(text).getAsJsonObject();
				// Keys are replaced in place instead of swapping the object, so the row, its
				// container and the identity marks still point at the same entry.
				for (String k : new ArrayList<>(entry.keySet())) entry.remove(k);
				for (Map.Entry<String, JsonElement> e : parsed.entrySet()) entry.add(e.getKey(), e.getValue());
				rebuildRows();
				showRows();
				setStatus("Updated drop", "value-changed");
			} catch (RuntimeException ex) {
				setStatus("Drop JSON is not valid", "diff-del");
			}
		});
	}

	/** Appends beside the original and marks it added, so removing it deletes it outright. */
	private void duplicateDrop(Row r) {
		// The deep copy is a distinct object, so the identity sets tell it apart from the original
		// even with equal contents.
		JsonObject copy = r.entry.deepCopy();
		// The copy goes to the end of the container, not directly after the original.
		r.container.add(copy);
		added.add(copy);
		rebuildRows();
		showRows();
		setStatus("Duplicated " + r.display, "value-changed");
	}

	/**
	 * Toggles the strike on loaded entries; entries added here are removed
	 * from their array instead.
	 */
	private void removeOrStrike(Row r) {
		// Added entries leave their array outright and lose any strike; loaded entries just toggle
		// the strike.
		if (added.remove(r.entry)) {
			removeSame(r.container, r.entry);
			struck.remove(r.entry);
		} else if (!struck.remove(r.entry)) {
			struck.add(r.entry);
		}
		rebuildRows();
		showRows();
	}

	private static void removeSame(JsonArray arr, JsonElement el) {
		// Matches by identity, searching from the end, so among equal-content copies only that
		// exact object is removed.
		for (int i = arr.size() - 1; i >= 0; i--) {
			if (arr.get(i) == el) {
				arr.remove(i);
				return;
			}
		}
	}

	private void removePool(Row r) {
		removeSame(r.container, r.pool);
		rebuildRows();
		showRows();
		setStatus("Removed " + r.display, "value-changed");
	}

	/**
	 * New pools start with one roll and no entries.
	 */
	private void addPool() {
		if (doc == null) doc = LootDoc.freshTable();
		JsonObject pool = new JsonObject();
		pool.addProperty("rolls", 1);
		pool.add("entries", new JsonArray());
		LootDoc.array(doc, "pools").add(pool);
		rebuildRows();
		showRows();
		setStatus("Added a pool", "value-changed");
	}

	private void openTableSettings() {
		if (doc == null) {
			setStatus("Pick a table first", "diff-del");
			return;
		}
		LootSettingsDialog.table(root, doc, () -> setStatus("Updated table settings", "value-changed"));
	}

	private void openPicker(JsonObject pool) {
		if (doc == null) {
			setStatus("Pick a table first", "diff-del");
			return;
		}
		// Without a target pool the drop goes to the first pool, which is created if the table has
		// none.
		JsonArray target = pool != null ? LootDoc.array(pool, "entries") : firstPoolEntries();
		EntryPicker.show(root, "item", false, item -> addDrop(target, item));
	}

	private void openChildPicker(JsonObject parent) {
		EntryPicker.show(root, "item", false, item -> addDrop(LootDoc.array(parent, "children"), item));
	}

	/** Adds a picked item as an entry marked added; tags are ignored. */
	private void addDrop(JsonArray entries, String item) {
		// Ignores blank picks, tag picks starting with "#", and the case where no table is loaded.
		if (item == null || item.isBlank() || item.startsWith("#") || doc == null) return;
		JsonObject entry = new JsonObject();
		entry.addProperty("type", "minecraft:item");
		entry.addProperty("name", item);
		entries.add(entry);
		added.add(entry);
		// The new entry's count field takes the caret after the rebuild below.
		focusEntry = entry;
		rebuildRows();
		showRows();
		setStatus("Added " + item, "value-changed");
	}

	/** A drop needs a pool; a table without one gets one created. */
	private JsonArray firstPoolEntries() {
		JsonArray pools = LootDoc.array(doc, "pools");
		if (pools.isEmpty()) {
			JsonObject pool = new JsonObject();
			pool.addProperty("rolls", 1);
			pool.add("entries", new JsonArray());
			pools.add(pool);
		}
		// Assumes the first pool element is an object.
		return LootDoc.array(pools.get(0).getAsJsonObject(), "entries");
	}

	/** Clears all pools at once; Revert reloads the table. */
	private void emptyTable() {
		if (doc == null) doc = LootDoc.freshTable();
		// The old entries are gone, so their marks and the focus target are dropped with them.
		doc.add("pools", new JsonArray());
		struck.clear();
		added.clear();
		focusEntry = null;
		rebuildRows();
		showRows();
		setStatus("Emptied, add drops then Queue (empty = drops nothing)", "accent");
	}

	/**
	 * An order-preserving copy of the document without the struck entries,
	 * leaving the edited document itself untouched.
	 */
	private JsonObject effectiveDoc() {
		// Keys are copied in doc's order except pools, which is added after the loop and so ends
		// up as the last key.
		JsonObject eff = new JsonObject();
		for (Map.Entry<String, JsonElement> e : doc.entrySet()) {
			if (!e.getKey().equals("pools")) eff.add(e.getKey(), e.getValue().deepCopy());
		}
		JsonArray poolsOut = new JsonArray();
		JsonArray pools = LootDoc.arrayOrNull(doc, "pools");
		if (pools != null) for (JsonElement pe : pools) {
			// Non-object pool elements are copied through unchanged.
			if (!pe.isJsonObject()) {
				poolsOut.add(pe.deepCopy());
				continue;
			}
			JsonObject pool = pe.getAsJsonObject();
			JsonObject poolOut = new JsonObject();
			for (Map.Entry<String, JsonElement> pk : pool.entrySet()) {
				if (!pk.getKey().equals("entries")) poolOut.add(pk.getKey(), pk.getValue().deepCopy());
			}
			poolOut.add("entries", keptEntries(LootDoc.arrayOrNull(pool, "entries")));
			poolsOut.add(poolOut);
		}
		eff.add("pools", poolsOut);
		return eff;
	}

	private JsonArray keptEntries(JsonArray entries) {
		JsonArray out = new JsonArray();
		if (entries == null) return out;
		for (JsonElement ee : entries) {
			if (!ee.isJsonObject()) {
				out.add(ee.deepCopy());
				continue;
			}
			JsonObject entry = ee.getAsJsonObject();
			// A struck entry is skipped before its children are read, so its whole subtree leaves
			// the output.
			if (struck.contains(entry)) continue;
			JsonArray children = LootDoc.arrayOrNull(entry, "children");
			JsonObject copy = new JsonObject();
			for (Map.Entry<String, JsonElement> e : entry.entrySet()) {
				// Children are filtered only when they form an array; any other children value is
				// copied as is.
				if (children != null && e.getKey().equals("children")) continue;
				copy.add(e.getKey(), e.getValue().deepCopy());
			}
			if (children != null) copy.add("children", keptEntries(children));
			out.add(copy);
		}
		return out;
	}

	/** Queues the whole document; a second edit to the same table replaces the first. */
	private void queue() {
		if (tableId.isBlank() || doc == null) {
			setStatus("Pick a loot table first", "diff-del");
			return;
		}
		JsonObject eff = effectiveDoc();
		// The item count is taken from the filtered copy, so struck drops are not counted.
		EditLoot op = new EditLoot(tableId, eff.toString(), LootDoc.countItems(eff), backend);
		// Only the first validation error is shown, and nothing is queued.
		List<String> errs = op.validate();
		if (!errs.isEmpty()) {
			setStatus(errs.get(0), "diff-del");
			return;
		}
		// Earlier edits of this table are collected and removed, so only one EditLoot per table
		// stays pending and the new one goes to the end.
		List<Operation> stale = new ArrayList<>();
		for (Operation o : Workspace.INSTANCE.pending()) {
			if (o instanceof EditLoot el && el.tableId().equals(tableId)) stale.add(o);
		}
		Workspace.INSTANCE.removeAll(stale);
		Workspace.INSTANCE.add(op);
		setStatus("Queued: " + op.summary(), "value-changed");
		dock.refresh();
	}

	private void resetOverride(String id) {
		if (id == null || id.isBlank()) {
			setStatus("Pick a table first", "diff-del");
			return;
		}
		// Queued regardless of any pending EditLoot for the same table; both stay in the list.
		RemoveOverride op = new RemoveOverride(RemoveOverride.Kind.LOOT, id, "", backend);
		List<String> errs = op.validate();
		if (!errs.isEmpty()) {
			setStatus(errs.get(0), "diff-del");
			return;
		}
		Workspace.INSTANCE.add(op);
		setStatus("Queued: " + op.summary(), "value-changed");
		dock.refresh();
	}

	private void onBackendPicked(Backend b) {
		if (b == null) return;
		backend = b;
		// Persisted in Settings so the next tab opens with this output; the table on screen is not
		// reloaded.
		Settings.kubejs = b == Backend.KUBEJS;
		Settings.save();
	}

	/**
	 * Five entry rows with one added and two struck loaded entries give "3 entries · +1 · -2".
	 */
	private void refreshCounts() {
		countsLabel.setDisplay(!tableId.isBlank());
		if (tableId.isBlank()) {
			countsLabel.setText("");
			return;
		}
		int drops = 0, add = 0, rem = 0;
		for (Row r : rows) {
			if (r.pool != null) continue;
			boolean s = struck.contains(r.entry);
			boolean a = added.contains(r.entry);
			if (!s) drops++;
			if (a) add++;
			if (s && !a) rem++;
		}
		countsLabel.setText(drops + " entries · +" + add + " · -" + rem, false);
	}

	private int itemRowCount() {
		int n = 0;
		for (Row r : rows) {
			if (r.entry != null && isItemEntry(r.entry)) n++;
		}
		return n;
	}

	private void updateResetBtn() {
		// Enabled only while a table is open and the last apply left an override for it.
		resetBtn.setActive(!tableId.isBlank() && managed.contains(tableId));
	}

	private void setStatus(String s, String clazz) {
		// Every status class is removed before the new one is added, so colours do not stack.
		statusLabel.removeClasses("muted", "accent", "diff-del", "value-changed");
		statusLabel.addClass(clazz);
		statusLabel.setText(s, false);
	}

	/** Centered over the number cells below it. */
	private static UIElement colHead(String text) {
		TextElement l = new Label().setText(text);
		l.addClass("muted");
		l.textStyle(s -> s.textAlignHorizontal(Horizontal.CENTER));
		l.layout(lo -> {
			lo.width(CELL_W);
			lo.flexShrink(0);
		});
		return l;
	}

	private static UIElement divider() {
		return new UIElement().layout(l -> l.widthPercent(100).height(1)).addClass("divider");
	}

	/**
	 * A centred, wrapping muted message filling the list area; used in place of the drop list
	 * while no table is selected.
	 */
	private static UIElement placeholder(String msg) {
		UIElement box = new UIElement().layout(l -> {
			l.flex(1);
			l.widthPercent(100);
			l.alignItems(AlignItems.CENTER);
			l.justifyContent(AlignContent.CENTER);
		}).addClass("list-inset");
		TextElement label = new Label().setText(msg);
		label.addClass("muted");
		label.layout(l -> l.widthPercent(100));
		label.textStyle(s -> s.textWrap(TextWrap.WRAP).adaptiveHeight(true).textAlignHorizontal(Horizontal.CENTER));
		box.addChild(label);
		return box;
	}
}
