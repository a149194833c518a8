/*
 * Runs a single live theme editor that docks beside the quest screen and edits a copy of one
 * file-backed palette. Each row edit writes into both the edited palette and the shown values and
 * marks them pending; the dock's tick listener then applies the edited palette as one batch. The
 * shared static current instance is created by open, re-anchored to a fresh root by rebuilt, and
 * cleared by done, discard or a deferred check after removed. Done writes the palette to the theme
 * file, revert restores the file's values, and discard closes the dock and reapplies the loaded
 * palette.
 */
package dev.pellatec.embersquesting.client.ui;

import com.lowdragmc.lowdraglib2.gui.texture.SDFRectTexture;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ColorSelector;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.style.StyleOrigin;

import dev.pellatec.embersquesting.client.ThemePalettes;
import dev.pellatec.embersquesting.client.editor.JsonForm;
import dev.vfyjxf.taffy.style.TaffyDimension;
import dev.vfyjxf.taffy.style.TaffyPosition;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector4f;

/**
 * The live theme editor — docked to the right edge of the open quest screen.
 *
 * <p>Edits are held until the dock's {@code tick} event and applied there.
 *
 * <p>One dock at a time; it survives rebuilds (re-anchors to the fresh root),
 * and is discarded once the quest screen closes.
 */
public final class ThemeDock {

    /** Token groups in display order. */
    private static final List<String> GROUPS = List.of(
        "surfaces", "lines", "text", "accent", "status", "map", "nodes",
        "dependency", "other");

    /**
     * Maps the part of a token before its first underscore to its group, as group() reads it. For
     * example "node_border" has head "node" and goes to "nodes", while "radius_panel" has an
     * unmapped head and falls back to "other".
     */
    private static final Map<String, String> PREFIXES = Map.ofEntries(
        Map.entry("bg", "surfaces"), Map.entry("panel", "surfaces"),
        Map.entry("raised", "surfaces"), Map.entry("field", "surfaces"),
        Map.entry("shade", "surfaces"),
        Map.entry("border", "lines"), Map.entry("divider", "lines"),
        Map.entry("text", "text"), Map.entry("accent", "accent"),
        Map.entry("success", "status"), Map.entry("danger", "status"),
        Map.entry("warning", "status"),
        Map.entry("grid", "map"), Map.entry("map", "map"),
        Map.entry("node", "nodes"), Map.entry("line", "dependency"));

    /** Prefixes dropped from row labels. */
    private static final List<String> SHORTENED = List.of(
        "node_", "text_", "line_", "grid_", "accent_", "raised_", "danger_",
        "radius_");

    /**
     * Also reserved as right padding on the root together with GAP, 200 + 4 = 204, so other
     * content does not sit under the absolutely placed dock.
     */
    private static final int WIDTH = 200;
    private static final int GAP = 4;

    /** The one open dock; a new request replaces it. */
    private static @Nullable ThemeDock current;

    /** The palette as loaded from the theme file. */
    private final ThemePalettes.Palette loaded;
    /** Tokens shown as rows, with their current values. */
    private final Map<String, String> shown;
    /** The palette being edited, written out on save. */
    private final Map<String, String> palette;
    /** Row refreshers keyed by token, run after outside changes. */
    private final Map<String, Runnable> refreshers = new HashMap<>();

    /**
     * Both are null while detached; scroller is read by attach to carry the scroll position across
     * a re-anchor.
     */
    private @Nullable UIElement panel;
    private @Nullable ScrollerView scroller;
    /**
     * dirty means edits not yet applied to the live theme and is cleared by flush; unsaved means
     * edits not yet written or reverted, and rebuilt folds it back into dirty so the next tick
     * reapplies the edits.
     */
    private boolean dirty;
    private boolean unsaved;

    /**
     * Both maps are insertion-ordered copies: shown fixes row order inside each group, and palette
     * fixes key order in the written JSON.
     */
    private ThemeDock(ThemePalettes.Palette loaded, Map<String, String> shown) {
        this.loaded = loaded;
        this.shown = new LinkedHashMap<>(shown);
        this.palette = new LinkedHashMap<>(loaded.palette());
    }

    /** Docks the editor for an editable theme, opening the quest screen if needed. */
    public static void open(String themeId) {
        Minecraft mc = Minecraft.getInstance();
        ThemePalettes.Palette theme = ThemePalettes.get(themeId);
        // Only themes backed by a file can be edited; otherwise the player is pointed to the
        // command that makes a new theme.
        if (theme == null || theme.file() == null) {
            if (mc.player != null) {
                mc.player.sendSystemMessage(Component.translatable(
                    "embersquesting.theme.edit.not_editable", themeId,
                    "/eq theme new"));
            }
            return;
        }
        // An older dock is discarded first, which drops its unsaved edits and reapplies its loaded
        // theme before the new one is built.
        if (current != null) current.discard();
        if (QuestScreen.current() == null) QuestScreen.open();
        QuestScreen screen = QuestScreen.current();
        // Opening the screen may still leave no current screen, in which case no dock is created.
        if (screen != null) {
            // Rows take their values from ThemePalettes.palette(themeId), while the edited map
            // starts from the file's own palette.
            current = new ThemeDock(theme, ThemePalettes.palette(themeId));
            current.attach(screen.modularUI);
        }
    }

    public static @Nullable ThemeDock current() {
        return current;
    }

    /** Whether the dock sits on the live quest screen. */
    public static boolean attached() {
        QuestScreen screen = QuestScreen.current();
        // The dock counts as attached only if its panel belongs to the very ModularUI the current
        // screen holds.
        return current != null && current.panel != null && screen != null
            && screen.modularUI == current.panel.getModularUI();
    }

    /** The UI rebuilt under us — re-anchor to the fresh root, values intact. */
    static void rebuilt(ModularUI ui) {
        if (current != null) {
            current.dirty |= current.unsaved;
            current.attach(ui);
        }
    }

    /** The screen closed — discard the dock unless a quest screen is open again. */
    static void removed() {
        Minecraft mc = Minecraft.getInstance();
        // The check is deferred through schedule, so a screen that closes and a quest screen that
        // opens again before the task runs keep the dock.
        mc.schedule(() -> {
            if (current != null && QuestScreen.current() == null) current.discard();
        });
    }

    // ---- state ----

    /** Sets one token and refreshes its row. */
    public void set(String token, String value) {
        // Unlike the text responders, which call put directly, set also reruns the row's
        // refresher, so a colour chosen in the picker shows up in that row's chip and hex field.
        put(token, value);
        Runnable refresh = refreshers.get(token);
        if (refresh != null) refresh.run();
    }

    /** Save to the source file and close. */
    public void done() {
        // Flushing first makes the live theme match what is written to the file.
        flush();
        try {
            Files.writeString(loaded.file(), ThemePalettes.json(edited()),
                StandardCharsets.UTF_8);
        } catch (IOException e) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player != null) {
                mc.player.sendSystemMessage(Component.translatable(
                    "embersquesting.theme.dock.save_failed",
                    loaded.file().toString(), String.valueOf(e.getMessage())));
            }
            // On a failed write the dock stays open, with edits and flags intact, so the save can
            // be retried.
            return;
        }
        // Unlike discard, the loaded palette is not reapplied here, so the saved edits stay live.
        current = null;
        detach();
    }

    /** Back to what the file says. */
    public void revert() {
        // Restores the file's palette, applies it and reloads the shown values; every row
        // refresher then pushes those values back into its control.
        palette.clear();
        palette.putAll(loaded.palette());
        dirty = false;
        unsaved = false;
        ThemePalettes.apply(loaded);
        shown.clear();
        shown.putAll(ThemePalettes.palette(ThemePalettes.id(loaded.id())));
        refreshers.values().forEach(Runnable::run);
    }

    /** Closes the dock without saving and restores the loaded theme. */
    public void discard() {
        current = null;
        detach();
        dirty = false;
        ThemePalettes.apply(loaded);
    }

    // ---- apply path ----

    private void put(String token, String value) {
        palette.put(token, value);
        shown.put(token, value);
        dirty = true;
        unsaved = true;
    }

    /**
     * Takes a snapshot: the palette is copied into an unmodifiable map, so later edits do not
     * change a palette already applied; every other field comes from the loaded theme.
     */
    private ThemePalettes.Palette edited() {
        return new ThemePalettes.Palette(
            loaded.id(), loaded.name(), loaded.base(),
            Collections.unmodifiableMap(new LinkedHashMap<>(palette)),
            loaded.sheets(), loaded.sidebar(), loaded.file(), loaded.schema());
    }

    /**
     * Called on every dock tick and before saving, so many keystrokes within one tick lead to a
     * single apply.
     */
    private void flush() {
        if (dirty) {
            dirty = false;
            ThemePalettes.apply(edited());
        }
    }

    // ---- panel ----

    private void detach() {
        // Undoes what attach added to the parent: the inline right padding and the panel itself.
        if (panel != null && panel.getParent() != null) {
            panel.getParent().lss("padding-right", null, StyleOrigin.INLINE);
            panel.getParent().removeChild(panel);
        }
        panel = null;
        scroller = null;
        // Refreshers point at controls of the old panel, so they are dropped and rebuilt by the
        // rows of the next attach.
        refreshers.clear();
    }

    private void attach(ModularUI ui) {
        // The scroll position is read before detach nulls scroller and is restored after the new
        // view is added.
        float scroll = scroller == null ? 0f
            : scroller.verticalScroller.getNormalizedValue();
        detach();
        UIElement dock = new UIElement().addClass("eq_layer")
            .addClass("eq_theme_dock");
        dock.setId("eq_theme_dock");
        // right-anchored, full height
        dock.layout(l -> {
            l.positionType(TaffyPosition.ABSOLUTE);
            l.right(0f);
            l.top(0f);
            l.heightPercent(100f);
            l.width(WIDTH);
        });
        dock.style(s -> s.zIndex(1));
        // Keeps pointer input on the dock from passing on to the screen elements beneath it.
        dock.stopInteractionEventsPropagation();
        // pending edits are applied on tick
        dock.addEventListener("tick", e -> flush());

        Label title = new Label();
        title.addClass("eq_layer_title");
        Description.fit(title,
            ThemePalettes.displayName(ThemePalettes.id(loaded.id())), title);
        Label base = QuestHud.label("eq_hint", Component.empty());
        base.addClass("eq_theme_dock_base");
        Description.fit(base, Component.translatable(
            "embersquesting.theme.dock.base", loaded.base()), base);
        UIElement inner = new UIElement().addClass("eq_head_inner");
        inner.addChildren(title, base);
        UIElement head = new UIElement().addClass("eq_layer_head");
        head.addChild(inner);

        // Groups are pre-filled in GROUPS order, so sections follow that order whatever the token
        // order is. Each PREFIXES value and the "other" fallback are in GROUPS, so the lookup
        // below never misses.
        Map<String, List<String>> groups = new LinkedHashMap<>();
        GROUPS.forEach(g -> groups.put(g, new ArrayList<>()));
        for (String token : shown.keySet()) groups.get(group(token)).add(token);

        UIElement rows = new UIElement().addClass("eq_settings_rows");
        groups.forEach((group, tokens) -> {
            // Groups with no tokens get no section header.
            if (tokens.isEmpty()) return;
            UIElement section = new UIElement().addClass("eq_section_head");
            section.addChildren(
                QuestHud.label("eq_section_title", Component.translatable(
                    "embersquesting.theme.group." + group)),
                new UIElement().addClass("eq_rule"));
            rows.addChild(section);
            tokens.forEach(t -> rows.addChild(row(ui, t)));
        });
        ScrollerView view = Scrollers.contain(new ScrollerView());
        view.addClass("eq_column");
        view.addClass("eq_theme_dock_list");
        view.addScrollViewChild(rows);
        scroller = view;

        UIElement body = new UIElement().addClass("__dialog_content-container__")
            .addClass("eq_theme_dock_body");
        body.addChild(view);

        Button revert = JsonForm.button("embersquesting.theme.dock.revert",
            this::revert);
        Button close = JsonForm.button("embersquesting.theme.dock.close",
            this::discard);
        Button done = JsonForm.button("embersquesting.theme.dock.done",
            this::done);
        done.addClass("__confirm-button__");
        done.setId("eq_theme_dock_done");
        UIElement foot = new UIElement().addClass("__dialog_button-container__")
            .addClass("eq_theme_dock_foot");
        foot.addChildren(revert, close, done);

        dock.addChildren(head, body, foot);
        ui.ui.rootElement.lss("padding-right", WIDTH + GAP, StyleOrigin.INLINE);
        ui.ui.rootElement.addChild(dock);
        view.verticalScroller.setNormalizedValue(scroll);
        panel = dock;
    }

    /**
     * Picks the control from the current value's form: a NUMBER match gets a numeric field, else a
     * COLOR match gets a swatch and hex field, and anything else gets free text.
     */
    private UIElement row(ModularUI ui, String token) {
        Label label = QuestHud.label("eq_setting_label", Component.empty());
        Description.fit(label,
            Component.literal(brief(token).replace('_', ' ')), new UIElement());
        // full token in the tooltip, since the label may be shortened
        label.style(s -> s.tooltips(Component.literal(token)));

        UIElement slot = new UIElement().addClass("eq_setting_control");
        String value = shown.get(token);
        if (ThemePalettes.NUMBER.matcher(value).matches()) {
            TextField number = new TextField();
            // A decimal point picks a float field, so "1.5" gets a float field and "4" an integer
            // field, both limited to 0 to 64.
            if (value.contains(".")) {
                number.setNumbersOnlyFloat(0f, 64f);
            } else {
                number.setNumbersOnlyInt(0, 64);
            }
            number.setText(value, false);
            number.addClass("eq_theme_number");
            number.setTextResponder(s -> {
                // Text equal to the shown value, such as a refresher writing the value back, is
                // ignored, so it never marks the dock dirty.
                if (ThemePalettes.NUMBER.matcher(s).matches()
                    && !s.equals(shown.get(token))) {
                    put(token, s);
                }
            });
            refreshers.put(token, () -> number.setText(shown.get(token), false));
            slot.addChild(number);
        } else if (ThemePalettes.COLOR.matcher(value).matches()) {
            Button swatch = new Button().noText();
            swatch.addClass("eq_icon_btn");
            swatch.addClass("eq_theme_swatch");
            UIElement chip = new UIElement().addClass("eq_theme_chip");
            chip.setAllowHitTest(false);
            swatch.addChild(chip);
            swatch.setOnClick(e -> pick(ui, token));
            // The field's pattern allows an optional # and up to eight hex digits while typing;
            // partial input stays in the field but is only recorded once it forms a full COLOR.
            TextField hex = JsonForm.text(shown.get(token),
                "#?[0-9a-fA-F]{0,8}");
            hex.addClass("eq_theme_hex");
            hex.setTextResponder(s -> {
                // A missing # is added, so "ff8800" becomes "#ff8800". The comparison ignores case
                // and the stored form is lowercase, so typing "#FF8800" over "#ff8800" changes
                // nothing.
                String full = s.startsWith("#") ? s : "#" + s;
                if (ThemePalettes.COLOR.matcher(full).matches()
                    && !full.equalsIgnoreCase(shown.get(token))) {
                    put(token, full.toLowerCase(Locale.ROOT));
                    // The chip is repainted here because put, unlike set, runs no refresher.
                    paint(chip, token);
                }
            });
            refreshers.put(token, () -> {
                paint(chip, token);
                hex.setText(shown.get(token), false);
            });
            paint(chip, token);
            slot.addChildren(swatch, hex);
        } else {
            TextField text = JsonForm.text(value, ".*");
            text.addClass("eq_theme_text");
            text.setTextResponder(s -> {
                if (!s.equals(shown.get(token))) put(token, s);
            });
            refreshers.put(token, () -> text.setText(shown.get(token), false));
            slot.addChild(text);
        }
        UIElement row = new UIElement().addClass("eq_setting")
            .addClass("eq_theme_row");
        row.setId("eq_theme_" + token);
        row.style(s -> s.tooltips(Component.literal(token)));
        row.addChildren(label, slot);
        return row;
    }

    /**
     * A fresh rounded texture is built from the current shown value on each call, and the chip's
     * tooltip shows that value.
     */
    private void paint(UIElement chip, String token) {
        SDFRectTexture fill = new SDFRectTexture();
        fill.setColor(argb(shown.get(token)));
        fill.setRadius(new Vector4f(2f));
        chip.style(s -> s.backgroundTexture(fill)
            .tooltips(Component.literal(shown.get(token))));
    }

    /**
     * The compact picker: LDLib's own {@link ColorSelector} inside a dialog.
     * Every colour change is recorded as it happens.
     */
    private void pick(ModularUI ui, String token) {
        // Each selector change goes through set, so the edit is recorded and the row refreshes at
        // once; the done button only closes the dialog and undoes nothing.
        Dialog dialog = new Dialog();
        dialog.addClass("eq_theme_picker");
        dialog.setTitle(Component.translatable(
            "embersquesting.theme.dock.pick", token.replace('_', ' ')).getString());
        dialog.setClickOutsideClose(true);
        dialog.width(TaffyDimension.length(170));
        ColorSelector selector = new ColorSelector();
        selector.layout(l -> {
            l.widthPercent(100);
            l.paddingAll(4f);
        });
        selector.setColor(argb(shown.get(token)), false);
        selector.setOnColorChangeListener(c -> set(token, hex(c)));
        dialog.addContent(selector);
        Button done = JsonForm.button("embersquesting.theme.dock.done",
            dialog::close);
        done.addClass("__confirm-button__");
        dialog.addButton(done);
        dialog.show(ui);
    }

    // ---- helpers ----

    /** Drops a known prefix from a token, if anything is left after it. */
    private static String brief(String token) {
        for (String prefix : SHORTENED) {
            if (token.startsWith(prefix) && token.length() > prefix.length()) {
                return token.substring(prefix.length());
            }
        }
        return token;
    }

    /**
     * Only the text before the first underscore counts, so "text_muted" gives head "text" and a
     * token with no underscore is looked up whole.
     */
    private static String group(String token) {
        int split = token.indexOf('_');
        String head = split < 0 ? token : token.substring(0, split);
        return PREFIXES.getOrDefault(head, "other");
    }

    /**
     * Expects a leading '#' and then hex digits. Six digits gain an opaque alpha, so "#ff8800"
     * gives 0xFFFF8800, while eight digits are read as ARGB. parseUnsignedInt accepts values above
     * Integer.MAX_VALUE, such as "ffffffff".
     */
    static int argb(String hex) {
        String digits = hex.substring(1);
        int value = Integer.parseUnsignedInt(digits, 16);
        return digits.length() == 6 ? 0xFF000000 | value : value;
    }

    /**
     * This is the inverse of argb: opaque colours are written as six digits and all others as
     * eight, so 0xFFFF8800 gives "#ff8800" and 0x80FF8800 gives "#80ff8800".
     */
    static String hex(int argb) {
        return argb >>> 24 == 0xFF
            ? String.format(Locale.ROOT, "#%06x", argb & 0xFFFFFF)
            : String.format(Locale.ROOT, "#%08x", argb);
    }
}
