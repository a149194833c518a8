package dev.pellatec.kubejsstudio.client.ui.kit;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.data.Vertical;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Menu;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;

import dev.pellatec.kubejsstudio.client.Hotkeys;
import dev.pellatec.kubejsstudio.client.Settings;
import dev.pellatec.kubejsstudio.client.Workspace;
import dev.pellatec.kubejsstudio.client.ui.StudioUi;
import dev.pellatec.kubejsstudio.client.ui.screen.CreateUi;
import dev.pellatec.kubejsstudio.client.ui.screen.FilesUi;
import dev.pellatec.kubejsstudio.client.ui.screen.LootUi;
import dev.pellatec.kubejsstudio.client.ui.screen.PropertiesUi;
import dev.pellatec.kubejsstudio.client.ui.screen.RecipesUi;
import dev.pellatec.kubejsstudio.client.ui.screen.TagsUi;
import dev.pellatec.kubejsstudio.client.ui.theme.StudioTheme;
import dev.vfyjxf.taffy.style.AlignContent;
import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;
import dev.vfyjxf.taffy.style.TaffyPosition;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The shared studio screen frame: a top tab bar shared by all screens. Every open screen wraps its
 * content with this tab bar and has the same structure.
 *
 * <p>Tab bodies keep their own header row (actions, mode switch, filters).
 */
public final class StudioFrame {

	/**
	 * TAB_IDS and TAB_LABELS are parallel arrays. The index is also what Prefs.tab stores, so
	 * reordering them changes which tab reopens.
	 */
	private static final String[] TAB_IDS = {"recipes", "tags", "loot", "properties", "create", "files"};
	private static final String[] TAB_LABELS = {"Recipes", "Tags", "Loot", "Properties", "Create", "Files"};

	/** A framed screen with no refresh hook. */
	public static Screen screen(String activeTab, UIElement content, String title) {
		return screen(activeTab, content, title, null);
	}

	/** A framed screen with a refresh hook {@code onDataReload}, registered with the session. */
	public static Screen screen(String activeTab, UIElement content, String title, Runnable onDataReload) {
		return screen(activeTab, content, title, onDataReload, null);
	}

	/**
	 * Like {@link #screen(String, UIElement, String, Runnable)}, plus {@code onClosed}, run when
	 * the screen is closed.
	 */
	public static Screen screen(String activeTab, UIElement content, String title, Runnable onDataReload,
			Runnable onClosed) {
		return screen(activeTab, content, title, onDataReload, onClosed, null, null);
	}

	/**
	 * Full-lifecycle overload. {@code onShow} and {@code onEvict} are handed to the session
	 * together with the refresh hook.
	 */
	public static Screen screen(String activeTab, UIElement content, String title, Runnable onDataReload,
			Runnable onClosed, Runnable onShow, Runnable onEvict) {
		// Saved before the screen is built, so openLast() returns here even if building fails
		// later.
		rememberTab(activeTab);

		var root = new UIElement().layout(l -> {
			l.flexDirection(FlexDirection.COLUMN);
			l.widthPercent(100);
			l.heightPercent(100);
		});

		// Tab bar + utility actions on the right (Inventory, Settings — modal dialogs, not tabs,
		// so they sit apart from the screen-swap tab group).
		var strip = new UIElement().layout(l -> {
			l.flexDirection(FlexDirection.ROW);
			l.alignItems(AlignItems.FLEX_END);
			l.minHeight(22);
			l.gapAll(4);
		});
		for (int i = 0; i < TAB_IDS.length; i++) {
			strip.addChild(tab(TAB_IDS[i], TAB_LABELS[i], activeTab));
		}

		var spacer = new UIElement().layout(l -> l.flex(1));
		var inventoryBtn = new Button().setText("Inventory");
		inventoryBtn.addClass("tab");
		// Dialogs are hosted on the UI root rather than the button, so they cover the whole
		// screen.
		inventoryBtn.setOnClick(e -> InventoryDialog.show(inventoryBtn.getModularUI().ui.rootElement));
		var settingsBtn = new Button().setText("Settings");
		settingsBtn.addClass("tab");
		settingsBtn.setOnClick(e -> SettingsDialog.show(settingsBtn.getModularUI().ui.rootElement,
				reopen(activeTab)));
		strip.addChild(spacer);
		strip.addChild(inventoryBtn);
		strip.addChild(settingsBtn);
		// Brand is absolutely positioned over the bar so it never widens the layout or
		// displaces the tab buttons.
		strip.addChild(brand());

		// Content fills the remaining height.
		content.layout(l -> l.flex(1));
		root.addChildren(strip, content);

		// Registered with the capture flag, so frame hotkeys are checked on the key's way down to
		// the focused element.
		root.addEventListener("keyDown", e -> onFrameKey(e, activeTab), true);

		// Self-reference so the close callback can identify this screen to the session.
		final Screen[] self = new Screen[1];
		Screen screen = StudioUi.screen(root, title, () -> {
			if (onClosed != null) onClosed.run();
			StudioSession.closed(activeTab, self[0]);
		});
		// Set before register, so a close callback can already identify this screen to the
		// session.
		self[0] = screen;
		StudioSession.register(activeTab, screen, onDataReload, onShow, onEvict);
		return screen;
	}

	/** Settings' reopen target: clear the session, then reopen the tab. */
	private static Runnable reopen(String activeTab) {
		// The session is cleared first, so reopening builds a fresh screen instead of reusing a
		// registered one.
		return () -> { StudioSession.clear(); openTab(activeTab); };
	}

	/** Brand mark over the tab strip: "KubeJS Studio" + subtitle. */
	private static UIElement brand() {
		var name = new Label();
		name.setText(Component.literal("KubeJS Studio"));
		name.addClass("accent");
		// Bold variant of the configured UI font, when available.
		var mark = Settings.boldFont(Settings.uiFont);
		name.textStyle(s -> {
			s.fontSize(StudioTheme.fontSize(10)).adaptiveWidth(true).adaptiveHeight(true)
					.textWrap(TextWrap.HIDE).textAlignVertical(Vertical.CENTER);
			if (mark != null) s.font(mark);
		});
		var by = new Label();
		by.setText(Component.literal("by ExampleAuthor"));
		by.addClass("muted");
		by.textStyle(s -> s.fontSize(StudioTheme.fontSize(7)).adaptiveWidth(true).adaptiveHeight(true)
				.textWrap(TextWrap.HIDE).textAlignVertical(Vertical.CENTER));

		// Centered over the full-width bar; hit-test off so Settings/Inventory keep clicks.
		var column = new UIElement().layout(l -> {
			l.positionType(TaffyPosition.ABSOLUTE);
			l.left(0);
			l.top(0);
			l.widthPercent(100);
			l.heightPercent(100);
			l.flexDirection(FlexDirection.COLUMN);
			l.alignItems(AlignItems.CENTER);
			l.justifyContent(AlignContent.CENTER);
		});
		column.setAllowHitTest(false);
		column.addChildren(name, by);
		return column;
	}

	private static Button tab(String id, String label, String activeTab) {
		var b = new Button().setText(label);
		boolean active = id.equals(activeTab);
		// The active tab gets "tab-active" and no click handler, so clicking it never rebuilds the
		// current screen.
		b.addClass(active ? "tab-active" : "tab");
		// Only inactive tabs switch screens on click.
		if (!active) {
			b.setOnClick(e -> openTab(id));
		}
		return b;
	}

	/** Whether the target sits inside a dialog, menu, dropdown, find bar or popup. */
	public static boolean underOverlay(UIElement target) {
		// Walks from the target up through its parents. A null target returns false.
		for (UIElement e = target; e != null; e = e.getParent()) {
			if (e instanceof Dialog || e instanceof Menu || e instanceof FilterDropdown
					|| e instanceof FindBar || e.hasClass("completion-popup")
					|| e.hasClass("__selector_dialog__")) {
				return true;
			}
		}
		return false;
	}

	/** Frame-wide hotkeys; ignored while the key target is inside an overlay. */
	private static void onFrameKey(UIEvent e, String activeTab) {
		// Keys typed inside a dialog, menu or popup are left for that overlay to handle.
		if (underOverlay(e.target)) return;
		if (Hotkeys.matches(e, "tabs.next")) {
			cycle(activeTab, 1);
			e.stopPropagation();
		} else if (Hotkeys.matches(e, "tabs.prev")) {
			cycle(activeTab, -1);
			e.stopPropagation();
		} else if (Hotkeys.matches(e, "global.openSettings")) {
			// With no modular UI nothing opens, but the key is still consumed.
			var mui = e.target.getModularUI();
			if (mui != null) SettingsDialog.show(mui.ui.rootElement, reopen(activeTab));
			e.stopPropagation();
		} else if (Hotkeys.matches(e, "global.showInventory")) {
			var mui = e.target.getModularUI();
			if (mui != null) InventoryDialog.show(mui.ui.rootElement);
			e.stopPropagation();
		} else if (Hotkeys.matches(e, "global.applyPending")) {
			// Start the apply flow only when changes are pending and the pending dock
			// isn't already applying.
			if (!Workspace.INSTANCE.pending().isEmpty() && !PendingDock.applyActive()) {
				var mui = e.target.getModularUI();
				if (mui != null) ApplyFlow.applyClicked(mui.ui.rootElement, () -> {});
			}
			// Consumed even when nothing was pending, so the key never reaches content below.
			e.stopPropagation();
		}
	}

	private static void cycle(String activeTab, int dir) {
		// An unknown activeTab counts as index 0, so the next tab is tags and the previous one is
		// files.
		int i = 0;
		for (int k = 0; k < TAB_IDS.length; k++) {
			if (TAB_IDS[k].equals(activeTab)) { i = k; break; }
		}
		// Adding the length keeps the index non-negative, because Java's % can return a negative
		// result. Example with 6 tabs: i = 0, dir = -1 gives (0 - 1 + 6) % 6 = 5, which is
		// "files".
		openTab(TAB_IDS[(i + dir + TAB_IDS.length) % TAB_IDS.length]);
	}

	/** Persist the reopen tab — only genuine changes hit disk. */
	static void rememberTab(String id) {
		// Loaded first so the comparison uses the stored value. An id not in TAB_IDS, or one
		// already stored, writes nothing.
		dev.pellatec.kubejsstudio.client.Prefs.load();
		for (int i = 0; i < TAB_IDS.length; i++) {
			if (TAB_IDS[i].equals(id) && dev.pellatec.kubejsstudio.client.Prefs.tab != i) {
				dev.pellatec.kubejsstudio.client.Prefs.tab = i;
				dev.pellatec.kubejsstudio.client.Prefs.save();
				return;
			}
		}
	}

	/** Reopen the last-active tab. Defaults to Recipes. */
	public static void openLast() {
		dev.pellatec.kubejsstudio.client.Prefs.load();
		int i = dev.pellatec.kubejsstudio.client.Prefs.tab;
		// A stored index outside 0..5 falls back to recipes.
		openTab(i >= 0 && i < TAB_IDS.length ? TAB_IDS[i] : TAB_IDS[0]);
	}

	private static void openTab(String id) {
		// An unknown id opens nothing.
		switch (id) {
			case "recipes" -> RecipesUi.open();
			case "tags" -> TagsUi.open();
			case "loot" -> LootUi.open();
			case "properties" -> PropertiesUi.open();
			case "create" -> CreateUi.open();
			case "files" -> FilesUi.open();
			default -> {
			}
		}
	}

	private StudioFrame() {
	}
}
