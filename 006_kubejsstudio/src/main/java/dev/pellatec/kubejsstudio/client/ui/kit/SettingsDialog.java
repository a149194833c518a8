/*
 * Builds and runs the studio's modal settings dialog: a search field and category sidebar on the
 * left, and a scrolling list of setting rows on the right. Every row is registered once into
 * per-category lists of heading and row records, and each row holds a supplier that builds its
 * control, plus an optional default check and reset. rebuildContent discards the controls and
 * rebuilds them from those records after many changes, so values and reset buttons stay in step.
 * Controls write directly into the static Settings fields and save; changes that need a restyle or
 * new layout only set needsReopen or needsRelayout, and onClosed acts on those after the dialog
 * closes. Keybind rows take a new chord through a keyDown listener on the host, which is removed
 * on every rebuild and on close.
 */
package dev.pellatec.kubejsstudio.client.ui.kit;

import com.google.gson.JsonParser;
import com.lowdragmc.lowdraglib2.client.LDLibClientConfig;
import com.lowdragmc.lowdraglib2.gui.texture.ColorRectTexture;
import com.lowdragmc.lowdraglib2.gui.texture.Icons;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Switch;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEventListener;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.IGUIContext;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.serialization.JsonOps;

import dev.pellatec.kubejsstudio.client.Hotkeys;
import dev.pellatec.kubejsstudio.client.Prefs;
import dev.pellatec.kubejsstudio.client.Settings;
import dev.pellatec.kubejsstudio.client.files.Snippets;
import dev.pellatec.kubejsstudio.client.ui.StudioUi;
import dev.pellatec.kubejsstudio.client.ui.UiScale;
import dev.pellatec.kubejsstudio.client.ui.screen.FilesUi;
import dev.pellatec.kubejsstudio.client.ui.theme.Palette;
import dev.pellatec.kubejsstudio.client.ui.theme.Palettes;
import dev.pellatec.kubejsstudio.client.ui.theme.StudioTheme;
import dev.pellatec.kubejsstudio.compat.Compat;
import dev.pellatec.kubejsstudio.core.op.Backend;
import dev.vfyjxf.taffy.style.AlignContent;
import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.font.providers.GlyphProviderDefinition;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.Mth;

/**
 * Each instance serves one showing of the dialog, since the constructor is private and show
 * creates a new one, so all the state fields below start fresh every time the dialog opens.
 */
public final class SettingsDialog {

    /**
     * The list is rebuilt from the resource manager on every call, and fontControl calls it on
     * each content rebuild, so fonts from packs loaded since the last call appear without any
     * caching. The first entry has an empty id, which fontControl matches against an empty saved
     * font and fontCandidate draws in the default face.
     */
    private static List<FontChoice> fontChoices() {
        var out = new ArrayList<FontChoice>();
        // The game's own font first.
        out.add(new FontChoice("Minecraft", "", true));

        // Every font a resource pack ships, found from its font definition json.
        // While LDLib draws text smoothly, a font without a vanilla glyph provider
        // is skipped, unless it is an Embers Text API font.
        var ids = new TreeMap<String, String>();
        // Read once per call, so the whole scan below applies the same filter even if the option
        // changes mid-scan.
        boolean ldlibDraws = LDLibClientConfig.isSmoothFont();
        // listResourceStacks groups every pack's copy of a font json under one location, so each
        // font id is visited once, with all its copies in the stack.
        Minecraft.getInstance().getResourceManager()
                .listResourceStacks("font", p -> p.getPath().endsWith(".json"))
                .forEach((rl, stack) -> {
            // Strips the "font/" prefix and the five characters of ".json": for example,
            // "font/jetbrains_mono.json" in namespace kubejsstudio gives name "jetbrains_mono" and
            // id "kubejsstudio:jetbrains_mono".
            String name = rl.getPath().substring("font/".length(), rl.getPath().length() - 5);
            if (name.startsWith("include/")) return; // partials included by other fonts
            String fullId = rl.getNamespace() + ":" + name;
            if (fullId.equals("minecraft:default")) return; // covered by the entry above
            // The font is dropped only when smooth drawing is on, none of its copies has a
            // provider the vanilla codec accepts, and its namespace is not the Embers Text API
            // one.
            if (ldlibDraws && !hasVanillaProvider(stack) && !isEtaFont(fullId)) return;
            String pretty = prettyFontName(name);
            // The TreeMap keeps display names sorted alphabetically. When a later font prettifies
            // to a name already taken, it is stored under that name plus its namespace in
            // parentheses, so both fonts stay listed.
            ids.put(ids.containsKey(pretty) ? pretty + " (" + rl.getNamespace() + ")" : pretty, fullId);
        });
        // Every font found in resources is marked available, in the map's sorted name order, after
        // the Minecraft entry.
        ids.forEach((name, id) -> out.add(new FontChoice(name, id, true)));

        // Embers Text API fonts, listed as unavailable while the api is missing.
        if (!Compat.EMBERS_TEXT) {
            // These ids are appended only while the api is missing, so the user can still see
            // them. The display name comes from the part after the colon, for example
            // "emberstextapi:cinzel" becomes "Cinzel".
            for (String id : ETA_FONTS) {
                out.add(new FontChoice(prettyFontName(id.substring(id.indexOf(':') + 1)), id, false));
            }
        }
        return out;
    }

    /** Embers Text API fonts, shown as unavailable when the api is not installed. */
    private static final List<String> ETA_FONTS = List.of(
            "emberstextapi:almendra", "emberstextapi:cardo", "emberstextapi:cinzel",
            "emberstextapi:metamorphous", "emberstextapi:norse");

    /**
     * Matches on the namespace prefix alone, so any id in that namespace counts, not only the ones
     * listed in ETA_FONTS.
     */
    private static boolean isEtaFont(String id) {
        return id.startsWith("emberstextapi:");
    }

    /** True when any provider of the definition parses as a vanilla glyph provider. */
    private static boolean hasVanillaProvider(List<Resource> stack) {
        // Checks each pack's copy in stack order and stops at the first provider entry that the
        // vanilla conditional glyph provider codec parses without error.
        for (Resource r : stack) {
            // try-with-resources closes each reader even when parsing throws partway through.
            try (var reader = r.openAsReader()) {
                // A root that is not an object, or a missing "providers" array, throws here; the
                // catch below swallows it and moves on to the next copy.
                for (var e : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("providers")) {
                    if (GlyphProviderDefinition.Conditional.CODEC.parse(JsonOps.INSTANCE, e).result().isPresent()) {
                        return true;
                    }
                }
            } catch (Exception ignored) {
                // unreadable or malformed; try the next
            }
        }
        // Reached for an empty stack, or when no copy had a parseable vanilla provider.
        return false;
    }

    /** "smooth_fonts" or "pack/name" to "Smooth Fonts" and "Pack Name". */
    private static String prettyFontName(String path) {
        // Slashes and underscores become spaces before splitting on single spaces. Doubled
        // separators yield empty pieces, which are skipped, so "pack//name" still gives "Pack
        // Name".
        StringBuilder sb = new StringBuilder();
        for (String w : path.replace('/', ' ').replace('_', ' ').split(" ")) {
            if (w.isEmpty()) continue;
            if (!sb.isEmpty()) sb.append(' ');
            // Only the first character is upper-cased and the rest is kept as written, so "myFont"
            // becomes "MyFont".
            sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return sb.toString();
    }

    /**
     * The element the dialog is shown over. It also receives the capture-phase keyDown listener
     * and is the parent for the confirm dialogs and the theme picker.
     */
    private final UIElement host;
    /**
     * Run by onClosed when a change needs the whole studio rebuilt. It is also handed to the theme
     * picker, which can trigger it itself.
     */
    private final Runnable reopen;
    private final Dialog dialog = new Dialog();
    /**
     * The right-hand scroller; rebuildContent clears it and refills it from items, so anything
     * added outside items disappears on the next rebuild.
     */
    private final ScrollerView content = new ScrollerView();
    private final UIElement sidebar = new UIElement();
    private final TextField search = new TextField();
    /**
     * The constructor fills one list per category, so items.get never returns null for a Category.
     * EnumMap keeps the categories in declaration order.
     */
    private final Map<Category, List<Item>> items = new EnumMap<Category, List<Item>>(Category.class);

    /** Keybind groups in display order, each rendered as a section. */
    private static final String[] KEYBIND_GROUPS = {"Global", "Tabs", "Editor", "Files", "Recipes"};

    /** Sidebar order. */
    private enum Category {
        /**
         * Declaration order sets both the sidebar order and the order in which search results are
         * grouped.
         */
        APPEARANCE("Appearance"),
        EDITOR("Editor"),
        INTELLIGENCE("Intelligence"),
        WORKFLOW("Workflow"),
        KEYBINDS("Keybinds");

        /**
         * Shown as the sidebar label, and used as the breadcrumb prefix on search results.
         */
        final String title;
        Category(String title) { this.title = title; }
    }

    /**
     * The category shown when the query is empty. Searching does not change it, so clearing the
     * search returns to the same category.
     */
    private Category selected = Category.APPEARANCE;
    /**
     * Always lower-cased and trimmed by the search responder; empty means the normal category
     * view, and anything else switches to filtered results.
     */
    private String query = "";
    /**
     * Set by changes that restyle everything: palette, fonts, font sizes, text shadows, split
     * mode, layout reset and full reset. When set, onClosed runs reopen and skips the relayout.
     */
    private boolean needsReopen;
    /**
     * Set by gui scale changes; onClosed acts on it only when needsReopen is not also set.
     */
    private boolean needsRelayout;

    private SettingsDialog(UIElement host, Runnable reopen) {
        this.host = host;
        this.reopen = reopen;
        // Every category needs its list before registerRows starts appending to it.
        for (Category c : Category.values()) items.put(c, new ArrayList<Item>());
    }

    /** Shows the settings dialog. */
    public static void show(UIElement host, Runnable reopen) {
        // Each call registers rows afresh on a new instance, so descriptions computed at
        // registration, such as the snippet chord or the Embers Text notes, are current as of this
        // opening.
        new SettingsDialog(host, reopen).open();
    }

    /**
     * registerRows must run before the first rebuildContent, because rebuildContent reads only the
     * registered items.
     */
    private void open() {
        registerRows();
        dialog.setTitle("Settings");
        StudioDialogs.darkenBackground(dialog);
        StudioDialogs.style(dialog);
        // Closing goes through dialog.close, so onClosed still runs its reopen or relayout
        // handling.
        Button close = new Button().setText("x").setOnClick(e -> dialog.close());
        close.layout(l -> l.width(16).height(16).paddingAll(0).flexShrink(0));
        // The flex-1 spacer takes the free width, which pushes the close button to the right end
        // of the title bar.
        dialog.titleBar.addChildren(new UIElement().layout(l -> l.flex(1)), close);

        // Left column: search on top, category list below.
        search.textFieldStyle(s -> s.placeholder(Component.literal("Search settings")));
        // Runs on each edit of the search text. A null text counts as empty. The sidebar is
        // rebuilt too, because its highlight is hidden whenever the query is not empty.
        search.setTextResponder(q -> {
            query = q == null ? "" : q.toLowerCase(Locale.ROOT).trim();
            rebuildSidebar();
            rebuildContent();
        });
        search.layout(l -> l.widthPercent(100).flexShrink(0));

        sidebar.layout(l -> {
            l.flexDirection(FlexDirection.COLUMN);
            l.flex(1);
            l.widthPercent(100);
            l.gapAll(1);
            l.paddingAll(2);
        });
        sidebar.addClass("list-inset");

        // A fixed 122-wide column that does not shrink, so the content scroller takes all of the
        // remaining width.
        UIElement leftCol = new UIElement().layout(l -> {
            l.flexDirection(FlexDirection.COLUMN);
            l.width(122);
            l.flexShrink(0);
            l.heightPercent(100);
            l.gapAll(4);
        });
        leftCol.addChildren(search, sidebar);

        content.layout(l -> l.flex(1).heightPercent(100));
        content.addClass("list-inset");

        dialog.contentContainer.layout(l -> {
            l.flex(1);
            l.flexDirection(FlexDirection.ROW);
            l.alignItems(AlignItems.STRETCH);
            l.justifyContent(AlignContent.FLEX_START);
            l.gapAll(6);
            l.paddingAll(6);
        });
        dialog.addContent(leftCol);
        dialog.addContent(content);

        // Asks for confirmation first. Only the confirm callback resets anything, so cancelling
        // leaves the settings untouched.
        dialog.addButton(new Button().setText("Reset defaults").setOnClick(e ->
                ConfirmDialog.show(host, "Reset settings", "Reset all settings to defaults?",
                        "Reset", () -> {
                            // Settings.reset restores all settings at once. The rows are not
                            // rebuilt, because the dialog closes and the studio reopens instead.
                            Settings.reset();
                            needsReopen = true;
                            // Closing fires onClosed, which sees needsReopen and runs reopen, so
                            // the studio comes back with the default settings applied.
                            dialog.close();
                        })));
        dialog.addButton(new Button().setText("Done").setOnClick(e -> dialog.close())
                .addClass("primary-button"));

        // onClosed runs however the dialog is closed, so the capture listener is always removed
        // and any pending reopen or relayout is applied.
        dialog.setOnClose(this::onClosed);
        // Each side is the view size minus 20, clamped between a minimum and a maximum. For
        // example, a 400 by 250 view gives 380 by 230, a 700 by 500 view gives 540 by 340, and a
        // 150-wide view still gets 200 wide.
        float width = Math.min(540, Math.max(200, StudioUi.viewWidth() - 20));
        float height = Math.min(340, Math.max(180, StudioUi.viewHeight() - 20));
        dialog.overlay.layout(l -> l.width(width).height(height));
        // Clicking outside does not dismiss the dialog, so a stray click cannot drop it.
        dialog.setClickOutsideClose(false);

        // The first fill shows the Appearance category, since that is the initial selection.
        rebuildSidebar();
        rebuildContent();
        dialog.show(host);
    }

    /** Registers every row once; the controls are built each time the content is rebuilt. */
    private void registerRows() {
        // ---- Appearance -------------------------------------------------
        // Reuses the panel-themes picker, reopening the dialog so it shows the
        // restyled controls in the newly selected palette.
        addSection(Category.APPEARANCE, "Display");
        // The default check treats "dark" as the default. The reset also reselects that palette
        // and saves it at once, before the row's undo button saves again.
        addRow(Category.APPEARANCE, "Theme", "Color palette for the studio",
                this::themeButton,
                () -> Settings.theme.equals("dark"),
                () -> {
                    Settings.theme = "dark";
                    Palettes.select(Settings.theme);
                    Settings.save();
                    needsReopen = true;
                });
        // Both the default check and the selector clamp the stored mode first, so an unrecognized
        // stored value is judged by whatever clampMode maps it to. The reset marks only a
        // relayout, not a reopen.
        addRow(Category.APPEARANCE, "GUI scale", "How the studio sizes itself against Minecraft's gui scale",
                this::scaleModeSelector,
                () -> UiScale.clampMode(Settings.guiScaleMode).equals("sync"),
                () -> { Settings.guiScaleMode = "sync"; needsRelayout = true; });
        // Indented under the GUI scale row. Its control, default check and reset all look at the
        // current mode, so the row changes when the mode changes.
        subRow(Category.APPEARANCE, "Scale value", "A fixed gui scale, or a multiplier of Minecraft's when custom",
                this::scaleValueControl, this::scaleValueIsDefault, this::resetScaleValue);
        // fontDesc is evaluated once here, at registration. The control reads Settings.uiFont on
        // every rebuild, and its reset saves and marks a reopen like a normal font pick.
        addRow(Category.APPEARANCE, "UI font", fontDesc(),
                () -> fontControl(Settings.uiFont, s -> Settings.uiFont = s),
                () -> Settings.uiFont.equals("kubejsstudio:jetbrains_mono"),
                () -> { Settings.uiFont = "kubejsstudio:jetbrains_mono"; Settings.save(); needsReopen = true; });
        // Steps by 1 between 6 and 14. The setter passes the value through Settings.clampSize as
        // well and marks a reopen, because text size affects the whole studio.
        intRow(Category.APPEARANCE, "Font size", "Text size everywhere outside the code editor", 6, 14, 1,
                () -> Settings.uiFontSize, v -> { Settings.uiFontSize = Settings.clampSize(v); needsReopen = true; },
                Settings.DEF_UI_FONT_SIZE);
        // The reset passes false through the same setter, so resetting also marks a reopen.
        boolRow(Category.APPEARANCE, "Text shadow", "Drop shadow under UI text",
                () -> Settings.textShadow, v -> { Settings.textShadow = v; needsReopen = true; }, false);
        addSection(Category.APPEARANCE, "Panels");
        // The default check clamps the stored mode, so an unrecognized value counts as default
        // only if clampSplitMode maps it to "snap".
        addRow(Category.APPEARANCE, "Resize behavior", "Snap a shrinking panel shut, or float the lower panel over the one above",
                this::splitModeSelector,
                () -> Settings.clampSplitMode(Settings.splitMode).equals("snap"),
                () -> { Settings.splitMode = "snap"; needsReopen = true; });
        // No default check or reset is given, so this row never shows an undo button.
        addRow(Category.APPEARANCE, "Reset layout", "Restore panels and dialogs to default sizes",
                this::resetLayoutButton);

        // ---- Editor -----------------------------------------------------
        addSection(Category.EDITOR, "Text");
        // Same pattern as the UI font row, but reads and writes the editor font.
        addRow(Category.EDITOR, "Editor font", fontDesc(),
                () -> fontControl(Settings.editorFont, s -> Settings.editorFont = s),
                () -> Settings.editorFont.equals("kubejsstudio:jetbrains_mono"),
                () -> { Settings.editorFont = "kubejsstudio:jetbrains_mono"; Settings.save(); needsReopen = true; });
        intRow(Category.EDITOR, "Font size", "Text size in the code editor", 6, 14, 1,
                () -> Settings.editorFontSize, v -> { Settings.editorFontSize = Settings.clampSize(v); needsReopen = true; },
                Settings.DEF_EDITOR_FONT_SIZE);
        boolRow(Category.EDITOR, "Text shadow", "Drop shadow under code text",
                () -> Settings.editorTextShadow, v -> { Settings.editorTextShadow = v; needsReopen = true; }, false);
        // This toggle, and the ones like it below, only writes its flag and saves; it marks
        // neither a reopen nor a relayout.
        boolRow(Category.EDITOR, "Line numbers", "Show line numbers in the gutter",
                () -> Settings.lineNumbers, v -> Settings.lineNumbers = v, true);
        boolRow(Category.EDITOR, "Word wrap", "Wrap long lines to the editor width instead of scrolling sideways",
                () -> Settings.wordWrap, v -> Settings.wordWrap = v, true);
        boolRow(Category.EDITOR, "Inline icons", "Show item icons next to recognized ids",
                () -> Settings.inlineIcons, v -> Settings.inlineIcons = v, true);
        boolRow(Category.EDITOR, "Current line highlight", "Tint the background of the caret's line",
                () -> Settings.currentLineHighlight, v -> Settings.currentLineHighlight = v, true);
        addSection(Category.EDITOR, "Behavior");
        boolRow(Category.EDITOR, "Auto-close brackets", "Insert the matching bracket or quote automatically",
                () -> Settings.autoCloseBrackets, v -> Settings.autoCloseBrackets = v, true);
        boolRow(Category.EDITOR, "Auto indent", "Match indentation on new lines and inside brackets",
                () -> Settings.autoIndent, v -> Settings.autoIndent = v, true);
        // With a range of 2 to 4 and a step of 2, the stepper only offers 2 or 4. From 4, pressing
        // + clamps back to 4, which equals the current value, so stepBy does nothing.
        intRow(Category.EDITOR, "Tab size", "Spaces inserted per indent level", 2, 4, 2,
                () -> Settings.tabSize, v -> Settings.tabSize = Settings.clampTabSize(v), Settings.DEF_TAB_SIZE);

        // ---- Intelligence -----------------------------------------------
        addSection(Category.INTELLIGENCE, "Completion");
        boolRow(Category.INTELLIGENCE, "Autocomplete", "Suggest completions while typing",
                () -> Settings.autocomplete, v -> Settings.autocomplete = v, true);
        // The maximum number of suggestions steps by 1 from 4 to 16, and the setter clamps it
        // again through clampCompletionRows.
        intRow(Category.INTELLIGENCE, "Completion rows", "Maximum suggestions shown at once", 4, 16, 1,
                () -> Settings.completionRows, v -> Settings.completionRows = Settings.clampCompletionRows(v),
                Settings.DEF_COMPLETION_ROWS);
        addSection(Category.INTELLIGENCE, "Hover");
        boolRow(Category.INTELLIGENCE, "Hover docs", "Show documentation when hovering symbols",
                () -> Settings.hoverDocs, v -> Settings.hoverDocs = v, true);
        boolRow(Category.INTELLIGENCE, "Signature help", "Show argument hints while inside a call",
                () -> Settings.signatureHelp, v -> Settings.signatureHelp = v, true);
        // Steps by 100 from 100 to 1000, so from 200, pressing - gives 100 and pressing - again is
        // a no-op.
        intRow(Category.INTELLIGENCE, "Hover delay", "Milliseconds before hover docs appear", 100, 1000, 100,
                () -> Settings.hoverDelayMs, v -> Settings.hoverDelayMs = Settings.clampHoverDelay(v),
                Settings.DEF_HOVER_DELAY_MS);
        // The description depends on whether Embers Text API is present at registration. The
        // default check and the selector both clamp the stored mode, and the reset writes "hover"
        // without marking a reopen.
        addRow(Category.INTELLIGENCE, "Embers Text preview", etaPreviewDesc(),
                this::etaPreviewSelector,
                () -> Settings.clampEtaPreview(Settings.etaPreview).equals("hover"),
                () -> Settings.etaPreview = "hover");
        addSection(Category.INTELLIGENCE, "Diagnostics");
        boolRow(Category.INTELLIGENCE, "Diagnostics", "Flag problems as you type",
                () -> Settings.diagnostics, v -> Settings.diagnostics = v, true);
        boolRow(Category.INTELLIGENCE, "Id warnings", "Flag unrecognized item and tag ids",
                () -> Settings.idWarnings, v -> Settings.idWarnings = v, true);
        boolRow(Category.INTELLIGENCE, "Strict analysis", "Flag unresolved references and unknown members",
                () -> Settings.strictAnalysis, v -> Settings.strictAnalysis = v, true);
        intRow(Category.INTELLIGENCE, "Diagnostics delay", "Milliseconds after typing before diagnostics rerun", 100, 1000, 50,
                () -> Settings.diagDelayMs, v -> Settings.diagDelayMs = Settings.clampDiagDelay(v),
                Settings.DEF_DIAG_DELAY_MS);

        // ---- Workflow ---------------------------------------------------
        addSection(Category.WORKFLOW, "Apply");
        // The default is the KubeJS backend, that is Settings.kubejs being true. The reset saves
        // immediately, and the row's undo button saves again.
        addRow(Category.WORKFLOW, "Default output", "Where applied changes are written",
                this::backendSelector,
                () -> Settings.kubejs, () -> { Settings.kubejs = true; Settings.save(); });
        boolRow(Category.WORKFLOW, "Review before apply", "Show a diff to confirm before writing changes",
                () -> Settings.reviewBeforeApply, v -> Settings.reviewBeforeApply = v, true);
        boolRow(Category.WORKFLOW, "Auto reload after apply", "Run /reload automatically after applying",
                () -> Settings.autoReloadAfterApply, v -> Settings.autoReloadAfterApply = v, true);
        boolRow(Category.WORKFLOW, "Backup before write", "Keep a .bak copy of files before overwriting or deleting them",
                () -> Settings.backupBeforeWrite, v -> Settings.backupBeforeWrite = v, true);
        addSection(Category.WORKFLOW, "Files");
        boolRow(Category.WORKFLOW, "Format on save", "Pretty-print the file before writing it",
                () -> Settings.formatOnSave, v -> Settings.formatOnSave = v, false);
        // The description is fixed at registration, so a chord rebound in the Keybinds category
        // shows here on the next opening.
        addRow(Category.WORKFLOW, "Snippets", snippetsDesc(), this::snippetsButton);
        boolRow(Category.WORKFLOW, "Preview tabs", "Reuse a single tab for files opened by single-click",
                () -> Settings.previewTabs, v -> Settings.previewTabs = v, true);
        boolRow(Category.WORKFLOW, "Restore session", "Reopen tabs and files on launch",
                () -> Settings.restoreSession, v -> Settings.restoreSession = v, true);
        boolRow(Category.WORKFLOW, "Keep workspace", "Keep tab state when closing the GUI, so reopening resumes where you left off",
                () -> Settings.keepWorkspace, v -> Settings.keepWorkspace = v, true);
        boolRow(Category.WORKFLOW, "Confirm discards", "Ask before dropping unsaved edits",
                () -> Settings.confirmDiscard, v -> Settings.confirmDiscard = v, true);

        // Keybind rows come last so the Keybinds category is filled after all the settings rows.
        registerKeybinds();
    }

    /** A row for every studio action's chord, grouped by its category. */
    private void registerKeybinds() {
        // Groups are the outer loop, so sections appear in KEYBIND_GROUPS order. An action whose
        // category is not one of these names gets no row.
        for (String group : KEYBIND_GROUPS) {
            // The heading is added lazily at the group's first action, so a group with no actions
            // produces no empty heading.
            boolean header = false;
            for (Hotkeys.Action a : Hotkeys.actions()) {
                if (!a.category().equals(group)) continue;
                if (!header) {
                    addSection(Category.KEYBINDS, group);
                    header = true;
                }
                // These rows have no default check or reset. chordControl adds its own reset
                // button based on the action's default chord.
                addRow(Category.KEYBINDS, a.label(), a.description(), () -> chordControl(a));
            }
        }
    }

    /**
     * The chord, override state and conflicts are read on every rebuild, so a rebind followed by
     * rebuildContent refreshes the colors, tooltip and reset button.
     */
    private UIElement chordControl(Hotkeys.Action a) {
        String chord = Hotkeys.chord(a.id());
        // An empty chord on an action whose default is not empty also counts as overridden, so
        // unbinding it offers a reset.
        boolean overridden = !chord.equals(a.defaultChord());
        List<String> conflicts = Hotkeys.conflicts(a.id());
        Palette p = Palette.current();

        UIElement wrap = new UIElement().layout(l -> {
            l.flexDirection(FlexDirection.ROW);
            l.alignItems(AlignItems.CENTER);
            l.gapAll(3);
            l.flexShrink(0);
        });
        // The reset button appears only for overridden chords, and its tooltip names the default,
        // or "Unbound" when the default is empty.
        if (overridden) {
            Button reset = new Button().noText().addPreIcon(Icons.REPLAY);
            reset.layout(l -> l.width(16).height(15).paddingAll(2));
            reset.style(s -> s.tooltips("Reset to default (" + defaultLabel(a) + ")"));
            reset.setOnClick(e -> {
                // Rebinds to the default and rebuilds, which removes this reset button because the
                // chord now equals its default.
                Hotkeys.bind(a.id(), a.defaultChord());
                rebuildContent();
            });
            wrap.addChild(reset);
        }
        Button btn = new Button();
        btn.layout(l -> l.width(130));
        // Keep the chord on one line inside the fixed-width button.
        btn.text.textStyle(s -> s.adaptiveWidth(false).textWrap(TextWrap.HIDE));
        btn.text.layout(l -> l.flex(1));
        // An empty chord is the unbound state, the same value that backspace or delete writes
        // during capture.
        if (chord.isEmpty()) {
            btn.setText("Unbound");
            btn.textStyle(s -> s.textColor(p.textDim()));
        } else {
            btn.setText(Hotkeys.label(chord));
            // Conflict takes priority over override: a chord that clashes shows the warn color
            // even when it was also customised; otherwise an override shows the accent color and a
            // default chord plain text.
            int color = !conflicts.isEmpty() ? p.warn() : overridden ? p.accent() : p.text();
            btn.textStyle(s -> s.textColor(color));
        }
        if (!conflicts.isEmpty()) {
            // Only the first conflicting action is named, even when several share the chord.
            btn.style(s -> s.tooltips("Also bound to " + Hotkeys.action(conflicts.get(0)).label()));
        }
        // The button itself is what beginCapture relabels while waiting for keys.
        btn.setOnClick(e -> beginCapture(a, btn));
        wrap.addChild(btn);
        return wrap;
    }

    /**
     * Used in the reset tooltip; an empty default chord reads "Unbound" rather than an empty
     * label.
     */
    private static String defaultLabel(Hotkeys.Action a) {
        return a.defaultChord().isEmpty() ? "Unbound" : Hotkeys.label(a.defaultChord());
    }

    // ---- key capture -------------------------------------------------------
    // A capture phase key listener takes the next chord and stops it from
    // propagating. Escape cancels, backspace or delete unbinds.

    private UIEventListener captureListener;
    /**
     * These two fields, and captureListener above them, are all set together in beginCapture and
     * all cleared together in removeCaptureListener, so captureAction is non-null exactly while
     * the listener is registered.
     */
    private Hotkeys.Action captureAction;
    private Button captureBtn;

    /**
     * Clicking any chord button while a capture is running cancels that capture and rebuilds,
     * which restores the labels, instead of starting a second capture.
     */
    private void beginCapture(Hotkeys.Action a, Button btn) {
        if (captureListener != null) {
            removeCaptureListener();
            rebuildContent();
            return;
        }
        captureAction = a;
        captureBtn = btn;
        btn.setText("Press keys\u2026");
        btn.textStyle(s -> s.textColor(Palette.current().warn()));
        // The listener is kept in a field so that removeEventListener can be given the same
        // reference later.
        captureListener = this::onCaptureKey;
        // The listener stays on the host until a chord is bound, escape is pressed, content is
        // rebuilt or the dialog closes.
        host.addEventListener("keyDown", captureListener, true);
    }

    /**
     * Handles each keyDown on the host while a capture is active and decides whether the key ends
     * it.
     */
    private void onCaptureKey(UIEvent e) {
        int key = e.keyCode;
        // Returns before stopPropagation, so a lone modifier press still reaches other listeners
        // and the capture keeps waiting for a non-modifier key.
        if (isModifier(key)) return; // wait for the full chord
        // From here on, every key is consumed, including reserved ones, so no other handler sees a
        // key pressed while capturing.
        e.stopPropagation();
        // Escape ends the capture without touching the binding; the rebuild shows the old chord
        // again.
        if (key == InputConstants.KEY_ESCAPE) {
            endCapture();
            return;
        }
        if (key == InputConstants.KEY_BACKSPACE || key == InputConstants.KEY_DELETE) {
            // Binding the empty chord unbinds the action, which chordControl then shows as
            // "Unbound".
            Hotkeys.bind(captureAction.id(), "");
            endCapture();
            return;
        }
        // The listener is left registered, so the next press is tried again; only the label
        // changes to say why nothing was bound.
        if (Hotkeys.reserved(key, e.modifiers)) {
            // Reserved chords cannot be bound; keep waiting for another.
            if (captureBtn != null) {
                captureBtn.setText("Reserved");
                captureBtn.textStyle(s -> s.textColor(Palette.current().warn()));
            }
            return;
        }
        // Combines the key and its modifiers into the stored chord string.
        String chord = Hotkeys.format(key, e.modifiers);
        // If no chord string can be formed, the capture just keeps waiting.
        if (chord.isEmpty()) return;
        Hotkeys.bind(captureAction.id(), chord);
        endCapture();
    }

    /**
     * The rebuild replaces the capturing button with a fresh one that shows the new chord, its
     * color and any conflict tooltip.
     */
    private void endCapture() {
        removeCaptureListener();
        rebuildContent();
    }

    /**
     * Does nothing to the host when no listener is registered, so rebuildContent and onClosed can
     * call it every time.
     */
    private void removeCaptureListener() {
        if (captureListener != null) {
            host.removeEventListener("keyDown", captureListener, true);
            captureListener = null;
        }
        captureAction = null;
        captureBtn = null;
    }

    /**
     * Left and right variants of shift, control, alt and the super key all count as modifiers.
     */
    private static boolean isModifier(int key) {
        return key == InputConstants.KEY_LSHIFT || key == InputConstants.KEY_RSHIFT
                || key == InputConstants.KEY_LCONTROL || key == InputConstants.KEY_RCONTROL
                || key == InputConstants.KEY_LALT || key == InputConstants.KEY_RALT
                || key == InputConstants.KEY_LWIN || key == InputConstants.KEY_RWIN;
    }

    private static String etaPreviewDesc() {
        return Compat.EMBERS_TEXT ? "How markup strings render: on hover, beside the line, or not at all"
                : "Install Embers Text API to preview markup strings";
    }

    /**
     * Any value other than "off" or "inline" displays as "On hover".
     */
    private static String etaPreviewName(String m) {
        if ("off".equals(m)) return "Off";
        return "inline".equals(m) ? "Inline" : "On hover";
    }

    /** Off, on hover or inline preview picker. */
    private Selector<String> etaPreviewSelector() {
        Selector<String> sel = new Selector<String>();
        sel.setCandidateUIProvider(c ->
                new Label().setText(etaPreviewName(c), false).textStyle(s -> s.textWrap(TextWrap.HIDE)));
        sel.setCandidates(List.of("off", "hover", "inline"));
        sel.setValue(Settings.clampEtaPreview(Settings.etaPreview), false);
        // Saves without rebuilding, so this row's reset button is only updated at the next
        // rebuild.
        sel.setOnValueChanged(m -> {
            Settings.etaPreview = m;
            Settings.save();
        });
        sel.layout(l -> l.width(120).flexShrink(0));
        return sel;
    }

    private static String fontDesc() {
        return Compat.EMBERS_TEXT ? "Typeface used to render text"
                : "Install Embers Text API for more fonts";
    }

    /**
     * The capture listener is removed first so it cannot outlive the dialog on the host.
     */
    private void onClosed() {
        removeCaptureListener();
        // Only one follow-up runs: a pending reopen covers any relayout, so the relayout runs only
        // when no reopen is pending.
        if (needsReopen) reopen.run();
        else if (needsRelayout) StudioUi.relayout();
    }

    // ---- declarative rows ------------------------------------------------
    // Each row carries a default check and a reset, so every modified setting
    // wears a reset affordance in both the full list and search.

    private record RowItem(String title, String desc, Supplier<UIElement> control,
                           BooleanSupplier isDefault, Runnable reset, boolean sub) implements Item {}
    /**
     * Headings exist only in the category view; search lists matching rows without their section
     * headings.
     */
    private record SectionItem(String title) implements Item {}
    /**
     * Sealed to these two records, so the instanceof checks in rebuildContent cover every kind of
     * item.
     */
    private sealed interface Item permits SectionItem, RowItem {}

    /**
     * Passing null for both the default check and the reset means buildRow never treats such a row
     * as modified.
     */
    void addRow(Category cat, String title, String desc, Supplier<UIElement> control) {
        addRow(cat, title, desc, control, null, null);
    }

    void addRow(Category cat, String title, String desc, Supplier<UIElement> control,
                BooleanSupplier isDefault, Runnable reset) {
        items.get(cat).add(new RowItem(title, desc, control, isDefault, reset, false));
    }

    /** An indented row shown under the row above it. */
    private void subRow(Category cat, String title, String desc, Supplier<UIElement> control,
                        BooleanSupplier isDefault, Runnable reset) {
        // Same as addRow except that sub is set, which indents the row in the category view.
        items.get(cat).add(new RowItem(title, desc, control, isDefault, reset, true));
    }

    /**
     * The getter is read when the control is built and again for the default check. The reset
     * sends def through the same setter, so side effects such as marking a reopen happen on reset
     * too; for example, resetting Text shadow marks a reopen.
     */
    private void boolRow(Category cat, String title, String desc,
                         BooleanSupplier get, Consumer<Boolean> set, boolean def) {
        addRow(cat, title, desc, () -> toggle(get.getAsBoolean(), set),
                () -> get.getAsBoolean() == def, () -> set.accept(def));
    }

    /**
     * The reset passes def to the same setter the stepper uses, so any clamping or reopen flag
     * inside that setter also applies to the reset.
     */
    private void intRow(Category cat, String title, String desc, int min, int max, int step,
                        IntSupplier get, IntConsumer set, int def) {
        addRow(cat, title, desc, () -> stepper(min, max, step, get, set),
                () -> get.getAsInt() == def, () -> set.accept(def));
    }

    /**
     * Headings are stored in order with the rows, so they render at the point where they were
     * registered.
     */
    void addSection(Category cat, String title) {
        items.get(cat).add(new SectionItem(title));
    }

    // ---- sidebar ---------------------------------------------------------

    private void rebuildSidebar() {
        // Rebuilt from scratch, so the highlight always reflects the current selection and query.
        sidebar.clearAllChildren();
        for (Category cat : Category.values()) {
            sidebar.addChild(sidebarRow(cat));
        }
    }

    private UIElement sidebarRow(Category cat) {
        // No row is highlighted while searching, because the results span every category.
        boolean sel = query.isEmpty() && cat == selected;
        UIElement row = new UIElement().layout(l -> {
            l.flexDirection(FlexDirection.ROW);
            l.alignItems(AlignItems.CENTER);
            l.widthPercent(100);
            l.height(18);
            l.paddingLeft(5);
        }).addClass(sel ? "id-row-sel" : "id-row");
        TextElement label = new Label().setText(cat.title);
        label.addClass(sel ? "id-selected" : "muted");
        label.textStyle(s -> s.textWrap(TextWrap.HIDE));
        label.layout(l -> l.flexGrow(1).flexShrink(1));
        row.addChild(label);
        // Only the left mouse button counts. Clicking the already selected category does nothing,
        // even while a search is active.
        row.addEventListener("mouseDown", e -> {
            if (e.button == 0 && cat != selected) {
                selected = cat;
                if (!query.isEmpty()) {
                    // Picking a category clears the filter and shows it whole.
                    search.setText("", true);
                }
                rebuildSidebar();
                rebuildContent();
            }
        });
        return row;
    }

    // ---- content ---------------------------------------------------------

    private void rebuildContent() {
        // The capture is dropped first, because the button it relabels is about to be thrown away.
        removeCaptureListener();
        content.clearAllScrollViewChildren();
        // Category view: headings and rows in registration order for the selected category only.
        if (query.isEmpty()) {
            for (Item it : items.get(selected)) {
                if (it instanceof SectionItem s) {
                    section(s.title());
                } else if (it instanceof RowItem r) {
                    content.addScrollViewChild(buildRow(null, r));
                }
            }
            if (selected == Category.KEYBINDS) keybindFootnote();
        } else {
            // Search view: every category in enum order, rows only, each with its category
            // breadcrumb.
            boolean any = false;
            for (Category cat : Category.values()) {
                for (Item it : items.get(cat)) {
                    if (it instanceof RowItem r && matches(r)) {
                        // The breadcrumb is the category title followed by a right-pointing angle
                        // quote, for example "Editor ›".
                        content.addScrollViewChild(buildRow(cat.title + " \u203A", r));
                        any = true;
                    }
                }
            }
            if (!any) {
                TextElement empty = new Label().setText("No settings match \"" + query + "\"", false);
                empty.addClass("muted");
                empty.textStyle(s -> s.textWrap(TextWrap.WRAP).adaptiveHeight(true));
                empty.layout(l -> l.widthPercent(100).paddingAll(6));
                content.addScrollViewChild(empty);
            }
        }
    }

    /**
     * A case-insensitive substring match on the title or description. The query is already
     * lower-cased and trimmed, so "delay" matches both "Hover delay" and "Diagnostics delay".
     */
    private boolean matches(RowItem r) {
        return r.title().toLowerCase(Locale.ROOT).contains(query)
                || (r.desc() != null && r.desc().toLowerCase(Locale.ROOT).contains(query));
    }

    /** Accent heading with a divider under it. */
    void section(String title) {
        TextElement label = new Label().setText(title);
        label.addClass("accent");
        label.textStyle(s -> s.textWrap(TextWrap.HIDE));
        label.layout(l -> {
            l.marginTop(6);
            l.marginBottom(1);
            l.widthPercent(100);
        });
        content.addScrollViewChild(label);
        // A one-pixel rule colored with the palette's edge color at build time, so a palette
        // change shows after the rebuild.
        UIElement divider = new UIElement()
                .layout(l -> {
                    l.widthPercent(100);
                    l.height(1);
                    l.marginBottom(2);
                })
                .style(s -> s.backgroundTexture(new ColorRectTexture(Palette.current().edge())));
        content.addScrollViewChild(divider);
    }

    /** A note pointing at the keys that are set in Minecraft's Controls menu. */
    private void keybindFootnote() {
        TextElement note = new Label().setText(
                "The open-studio key and direct-tab keys are set in Minecraft's Controls menu.");
        note.addClass("muted");
        note.textStyle(s -> s.fontSize(StudioTheme.fontSize(7)).textWrap(TextWrap.WRAP).adaptiveHeight(true));
        note.layout(l -> {
            l.widthPercent(100);
            l.paddingAll(4);
            l.marginTop(4);
        });
        content.addScrollViewChild(note);
    }

    /**
     * Adds directly to content without registering an item, so a row added this way disappears on
     * the next rebuild.
     */
    void row(String title, String description, UIElement control) {
        content.addScrollViewChild(buildRow(null, title, description, control, null));
    }

    private UIElement buildRow(String breadcrumb, RowItem r) {
        // A row counts as modified only when it has a default check and that check reports false;
        // only then is its reset passed on, which makes the undo button appear.
        boolean modified = r.isDefault() != null && !r.isDefault().getAsBoolean();
        // The control supplier is called here, so each rebuild gets fresh controls. Indentation
        // applies only without a breadcrumb, so sub-rows are flush in search results.
        return buildRow(breadcrumb, r.title(), r.desc(), r.control().get(),
                modified ? r.reset() : null, r.sub() && breadcrumb == null);
    }

    private UIElement buildRow(String breadcrumb, String title, String description,
                               UIElement control, Runnable reset) {
        return buildRow(breadcrumb, title, description, control, reset, false);
    }

    private UIElement buildRow(String breadcrumb, String title, String description,
                               UIElement control, Runnable reset, boolean sub) {
        UIElement row = new UIElement().layout(l -> {
            l.flexDirection(FlexDirection.ROW);
            l.alignItems(AlignItems.CENTER);
            l.widthPercent(100);
            l.minHeight(26);
            l.gapAll(6);
            // Sub-rows indent 14 instead of 4 to sit visibly under the row above them.
            l.paddingLeft(sub ? 14 : 4);
            l.paddingRight(4);
            l.paddingTop(3);
            l.paddingBottom(3);
        }).addClass("id-row");

        UIElement textCol = new UIElement().layout(l -> {
            l.flexDirection(FlexDirection.COLUMN);
            l.flexGrow(1);
            l.flexShrink(1);
            l.gapAll(1);
        });
        if (breadcrumb != null) {
            TextElement bc = new Label().setText(breadcrumb);
            bc.addClass("muted");
            bc.textStyle(s -> s.textWrap(TextWrap.HIDE).fontSize(StudioTheme.fontSize(6)));
            textCol.addChild(bc);
        }
        TextElement titleLabel = new Label().setText(title);
        titleLabel.textStyle(s -> s.textWrap(TextWrap.HIDE));
        textCol.addChild(titleLabel);
        // A null or empty description adds no second line, so the row stays one line high plus
        // padding.
        if (description != null && !description.isEmpty()) {
            TextElement desc = new Label().setText(description);
            desc.addClass("muted");
            desc.textStyle(s -> s.textWrap(TextWrap.HIDE).fontSize(StudioTheme.fontSize(7)));
            textCol.addChild(desc);
        }
        // The control keeps its width; the text column shrinks instead, and its labels hide
        // overflow rather than wrapping.
        control.layout(l -> l.flexShrink(0));
        row.addChild(textCol);
        // The undo button sits between the text and the control, and appears only when buildRow
        // was given a reset.
        if (reset != null) {
            Button undo = new Button().noText().addPreIcon(Icons.REPLAY);
            undo.layout(l -> l.width(16).height(15).paddingAll(2).flexShrink(0));
            undo.style(s -> s.tooltips("Reset to default"));
            undo.setOnClick(e -> {
                // The reset runs, then the value is saved, and the rebuild removes the undo button
                // because the row now reports its default.
                reset.run();
                Settings.save();
                rebuildContent();
            });
            row.addChild(undo);
        }
        row.addChild(control);
        return row;
    }

    // ---- controls --------------------------------------------------------

    private static String snippetsDesc() {
        // Names the current binding, or falls back to a generic phrase when the label comes back
        // empty.
        String chord = Hotkeys.label(Hotkeys.chord("editor.snippets"));
        return "Insert with " + (chord.isEmpty() ? "the snippet key" : chord) + "; stored in snippets.json";
    }

    /** Opens the snippets JSON in the Files tab. */
    private Button snippetsButton() {
        Button btn = new Button().setText("Edit");
        btn.layout(l -> l.width(120));
        btn.setOnClick(e -> {
            // Opening the file reloads the Files tab, so ask first while it has unsaved edits.
            Snippets.load();
            // Confirmation is asked only when the Files tab has unsaved edits; otherwise the
            // dialog closes and the file opens straight away.
            if (FilesUi.hasDirtyBuffers()) {
                ConfirmDialog.showDiscard(host, "Open snippets",
                        "Opening the snippets file reloads the Files tab. Unsaved edits are kept. Continue?",
                        "Continue", () -> {
                            // Both paths close the settings dialog before the file opens in the
                            // Files tab.
                            dialog.close();
                            FilesUi.openInFiles(Snippets.file());
                        });
                return;
            }
            dialog.close();
            FilesUi.openInFiles(Snippets.file());
        });
        return btn;
    }

    /**
     * The picker receives the reopen callback rather than this dialog, so applying a theme there
     * goes through reopen directly.
     */
    private Button themeButton() {
        Button btn = new Button().setText(currentThemeName());
        btn.layout(l -> l.width(120));
        btn.setOnClick(e -> ThemePicker.show(host, reopen));
        return btn;
    }

    /**
     * The name of the first entry flagged as selected, or the raw current id when no entry is
     * flagged.
     */
    private static String currentThemeName() {
        return Palettes.list().stream()
                .filter(Palettes.Entry::selected)
                .map(Palettes.Entry::name)
                .findFirst()
                .orElse(Palettes.currentId());
    }

    /** Font dropdown for the UI or editor font. */
    private UIElement fontControl(String current, Consumer<String> write) {
        // A fresh list each time, so adding the fallback entry below never leaks into a later
        // build.
        List<FontChoice> fonts = fontChoices();
        // Matched by id, so an empty saved font matches the Minecraft entry, whose id is empty.
        FontChoice selected = fonts.stream().filter(f -> f.id().equals(current)).findFirst().orElse(null);
        // A saved id that is not in the list is appended under its raw id. It counts as available
        // unless it is an Embers Text API font while the api is missing.
        if (selected == null && !current.isEmpty()) {
            // A saved font that is not on the list, e.g. an ETA font removed.
            selected = new FontChoice(current, current, !isEtaFont(current) || Compat.EMBERS_TEXT);
            fonts.add(selected);
        }
        Selector<FontChoice> sel = new Selector<FontChoice>();
        sel.setCandidateUIProvider(this::fontCandidate);
        sel.setCandidates(fonts);
        // Index 0 is always the Minecraft entry, so the fallback exists even when nothing else
        // matched.
        sel.setValue(selected == null ? fonts.get(0) : selected, false);
        sel.setOnValueChanged(f -> {
            // Nothing is written for an unavailable font, and the rebuild resets the dropdown to
            // the stored font.
            if (!f.available()) { // install Embers Text API to use it
                rebuildContent();
                return;
            }
            // write is the caller's setter for the UI or editor font. A new font needs a reopen to
            // apply everywhere.
            write.accept(f.id());
            Settings.save();
            needsReopen = true;
        });
        sel.layout(l -> l.width(120).flexShrink(0));
        return sel;
    }

    /** Popup row for a font, drawn in that font's own face. */
    private UIElement fontCandidate(FontChoice f) {
        // Three cases: unavailable fonts show a muted note, Embers Text API fonts are drawn by
        // hand, and any other font is shown in its own face through the label style.
        UIElement content;
        if (f != null && !f.available()) {
            // The api is absent, so name it rather than render in a face that cannot load.
            TextElement label = new Label().setText(f.name() + " - needs Embers Text API", false);
            label.addClass("muted");
            label.textStyle(s -> s.textWrap(TextWrap.HIDE));
            content = label;
        } else if (f != null && isEtaFont(f.id())) {
            // Embers Text API fonts go through the game's font renderer instead of a label font
            // style.
            content = etaFontPreview(f.name(), Identifier.parse(f.id()));
        } else {
            TextElement label = new Label().setText(f == null ? "" : f.name());
            // tryParse gives null for an id that cannot parse, and the empty Minecraft id is
            // skipped, so both fall back to the default face.
            Identifier rl = f == null || f.id().isEmpty() ? null : Identifier.tryParse(f.id());
            // The default font when there is no id or it does not parse.
            Identifier face = rl != null ? rl : FontDescription.DEFAULT.id();
            label.textStyle(s -> s.textWrap(TextWrap.HIDE).font(face));
            content = label;
        }
        return new UIElement().layout(l -> l.widthPercent(100).paddingLeft(2)).addChild(content);
    }

    /** Previews an Embers Text API font by drawing the name with the game's font renderer in that font. */
    private static UIElement etaFontPreview(String name, Identifier font) {
        UIElement el = new UIElement() {
            @Override
            public void drawBackgroundAdditional(IGUIContext context) {
                // Only a GUIContext carries the graphics used below; any other context draws
                // nothing.
                if (!(context instanceof GUIContext ctx)) return;
                // The name is drawn at the element's content origin, rounded to whole pixels, in
                // the palette's current text color.
                ctx.graphics.text(Minecraft.getInstance().font,
                        Component.literal(name).withStyle(s -> s.withFont(new FontDescription.Resource(font))),
                        Math.round(getContentX()), Math.round(getContentY()),
                        Palette.current().text(), false);
            }
        };
        // Hit testing is off, so this element does not take pointer hits itself.
        el.setAllowHitTest(false);
        // The text is drawn by hand, so pin the element to one line's height.
        el.layout(l -> l.widthPercent(100).height(Minecraft.getInstance().font.lineHeight));
        return el;
    }

    /**
     * Any mode other than "fixed" or "custom" displays as "Sync".
     */
    private static String scaleModeName(String mode) {
        if ("fixed".equals(mode)) return "Fixed";
        if ("custom".equals(mode)) return "Custom";
        return "Sync";
    }

    /** The gui scale mode selector; rebuilds the content so the value row matches the mode. */
    private Selector<String> scaleModeSelector() {
        Selector<String> sel = new Selector<String>();
        sel.setCandidateUIProvider(c ->
                new Label().setText(scaleModeName(c)).textStyle(s -> s.textWrap(TextWrap.HIDE)));
        sel.setCandidates(List.of("sync", "fixed", "custom"));
        sel.setValue(UiScale.clampMode(Settings.guiScaleMode), false);
        // The mode is saved at once. The rebuild then swaps the Scale value sub-row to the control
        // for the new mode.
        sel.setOnValueChanged(m -> {
            Settings.guiScaleMode = m;
            Settings.save();
            needsRelayout = true;
            rebuildContent();
        });
        sel.layout(l -> l.width(120).flexShrink(0));
        return sel;
    }

    /** Stepper for fixed mode, a multiplier picker for custom, a note for sync. */
    private UIElement scaleValueControl() {
        // The stored mode is clamped, so an unrecognized value shows whichever control clampMode
        // maps it to.
        String mode = UiScale.clampMode(Settings.guiScaleMode);
        if ("fixed".equals(mode)) {
            // The upper bound comes from StudioUi on each build, and the setter clamps against
            // that same bound.
            int max = StudioUi.maxFixed();
            return stepper(UiScale.MIN_FIXED, max, 1, () -> Settings.guiScaleFixed,
                    v -> {
                        Settings.guiScaleFixed = UiScale.clampFixed(v, max);
                        needsRelayout = true;
                    });
        }
        if ("custom".equals(mode)) {
            return customScaleSelector();
        }
        // Sync has no value to edit, so the sub-row shows a fixed note and scaleValueIsDefault
        // reports it as default.
        TextElement label = new Label().setText("Follows Minecraft");
        label.addClass("muted");
        label.textStyle(s -> s.textWrap(TextWrap.HIDE));
        label.layout(l -> l.width(120).flexShrink(0));
        return label;
    }

    /** Multiplier dropdown in 0.25 steps from 0.5, capped at the largest allowed. */
    private Selector<Float> customScaleSelector() {
        // Offers only the multipliers from MIN_CUSTOM up to the largest StudioUi allows.
        var values = new ArrayList<Float>();
        float max = StudioUi.maxCustom();
        // Each value is computed from an integer step count instead of being summed, so float
        // error does not build up. For example, with a minimum of 0.5, a step of 0.25 and a
        // maximum of 1.5, the list is 0.5, 0.75, 1, 1.25, 1.5; a maximum below the minimum gives
        // an empty list.
        for (int step = 0; UiScale.MIN_CUSTOM + step * UiScale.CUSTOM_STEP <= max; step++) {
            values.add(UiScale.MIN_CUSTOM + step * UiScale.CUSTOM_STEP);
        }
        Selector<Float> sel = new Selector<Float>();
        sel.setCandidateUIProvider(c ->
                new Label().setText(c == null ? "" : UiScale.format(c)).textStyle(s -> s.textWrap(TextWrap.HIDE)));
        sel.setCandidates(values);
        // The stored multiplier is clamped before it is shown, so an out-of-range saved value
        // selects a value the clamp allows.
        sel.setValue(UiScale.clampCustom(Settings.guiScaleCustom), false);
        sel.setOnValueChanged(v -> {
            Settings.guiScaleCustom = v;
            Settings.save();
            needsRelayout = true;
        });
        sel.layout(l -> l.width(120).flexShrink(0));
        return sel;
    }

    /**
     * Sync always counts as default, so it never shows an undo button. Fixed and custom compare
     * their own value exactly against its default.
     */
    private boolean scaleValueIsDefault() {
        String mode = UiScale.clampMode(Settings.guiScaleMode);
        if ("fixed".equals(mode)) return Settings.guiScaleFixed == Settings.DEF_GUI_SCALE_FIXED;
        if ("custom".equals(mode)) return Settings.guiScaleCustom == Settings.DEF_GUI_SCALE_CUSTOM;
        return true;
    }

    /**
     * Resets both the fixed and the custom value whatever the current mode is; the undo button
     * that calls this does the save.
     */
    private void resetScaleValue() {
        Settings.guiScaleFixed = Settings.DEF_GUI_SCALE_FIXED;
        Settings.guiScaleCustom = Settings.DEF_GUI_SCALE_CUSTOM;
        needsRelayout = true;
    }

    /**
     * Any mode other than "overlay" displays as "Snap".
     */
    private static String splitModeName(String mode) {
        return "overlay".equals(mode) ? "Overlay" : "Snap";
    }

    /** The panel resize mode selector; the studio reopens on close to apply it. */
    private Selector<String> splitModeSelector() {
        Selector<String> sel = new Selector<String>();
        sel.setCandidateUIProvider(c ->
                new Label().setText(splitModeName(c), false).textStyle(s -> s.textWrap(TextWrap.HIDE)));
        sel.setCandidates(List.of("snap", "overlay"));
        sel.setValue(Settings.clampSplitMode(Settings.splitMode), false);
        // The mode is saved at once, but it takes effect through the reopen on close. The rebuild
        // refreshes the row's reset button.
        sel.setOnValueChanged(m -> {
            Settings.splitMode = m;
            Settings.save();
            needsReopen = true;
            rebuildContent();
        });
        sel.layout(l -> l.width(120).flexShrink(0));
        return sel;
    }

    /**
     * Maps the boolean Settings.kubejs onto the two Backend choices in both directions.
     */
    private Selector<Backend> backendSelector() {
        Selector<Backend> sel = new Selector<Backend>();
        sel.setCandidateUIProvider(c ->
                new Label().setText(c == null ? "" : c.label).textStyle(s -> s.textWrap(TextWrap.HIDE)));
        sel.setCandidates(List.of(Backend.DATAPACK, Backend.KUBEJS));
        // true selects KUBEJS and false selects DATAPACK; a pick writes back whether KUBEJS was
        // chosen.
        sel.setValue(Settings.kubejs ? Backend.KUBEJS : Backend.DATAPACK, false);
        sel.setOnValueChanged(b -> {
            Settings.kubejs = (b == Backend.KUBEJS);
            Settings.save();
        });
        sel.layout(l -> l.width(120).flexShrink(0));
        return sel;
    }

    /** Resets every saved panel and dialog size to its default at once. */
    private Button resetLayoutButton() {
        // Writes fixed sizes into Prefs, expands all panels except favorites, saves, marks a
        // reopen and closes, so the studio comes back with the new layout.
        Button btn = new Button().setText("Reset");
        btn.layout(l -> l.width(120));
        btn.setOnClick(e -> {
            Prefs.filesExplorerW = 220;
            Prefs.recipesBrowserW = 200;
            Prefs.previewH = 150;
            Prefs.sideListW = 200;
            Prefs.pendingHeight = 120;
            Prefs.dropdownH = 180;
            Prefs.pickerH = 0; Prefs.pickerW = 0;
            Prefs.jsonEditH = 0; Prefs.jsonEditW = 0;
            Prefs.diffH = 0; Prefs.diffW = 0;
            Prefs.apiBrowserH = 0; Prefs.apiBrowserW = 0;
            Prefs.settingsH = 0; Prefs.settingsW = 0;
            // Collapsed panels go back to their default state too.
            Prefs.browserCollapsed = false;
            Prefs.pendingCollapsed = false;
            Prefs.sideListCollapsed = false;
            Prefs.filesExplorerCollapsed = false;
            Prefs.apiBrowserCollapsed = false;
            Prefs.previewCollapsed = false;
            // The one panel whose reset state is collapsed rather than expanded.
            Prefs.filesFavoritesCollapsed = true;
            Prefs.save();
            needsReopen = true;
            dialog.close();
        });
        return btn;
    }

    // ---- widgets ---------------------------------------------------------

    /** An integer stepper: [-] value [+], clamped to range. */
    UIElement stepper(int min, int max, int step, IntSupplier get, IntConsumer set) {
        // The value label reads the getter once here. stepBy updates it, and rebuilds the content,
        // after each change.
        UIElement wrap = new UIElement().layout(l -> {
            l.flexDirection(FlexDirection.ROW);
            l.alignItems(AlignItems.CENTER);
            l.gapAll(2);
            l.flexShrink(0);
        });
        Label value = new Label();
        value.setText(String.valueOf(get.getAsInt()));
        value.textStyle(s -> s.textAlignHorizontal(Horizontal.CENTER).textWrap(TextWrap.HIDE));
        value.layout(l -> l.width(28));
        // Minus passes the negated step, so both buttons share stepBy and its clamp.
        Button minus = new Button().setText("-")
                .setOnClick(e -> stepBy(value, get, set, min, max, -step));
        Button plus = new Button().setText("+")
                .setOnClick(e -> stepBy(value, get, set, min, max, step));
        minus.layout(l -> l.width(16));
        plus.layout(l -> l.width(16));
        wrap.addChildren(minus, value, plus);
        return wrap;
    }

    private void stepBy(Label value, IntSupplier get, IntConsumer set, int min, int max, int delta) {
        // The result is clamped to the range. At the limit, for example 14 with a maximum of 14
        // and a step of 1, next equals the current value and the method returns without saving or
        // rebuilding.
        int next = Mth.clamp(get.getAsInt() + delta, min, max);
        if (next == get.getAsInt()) return;
        set.accept(next);
        Settings.save();
        // The value is read back after the setter, so the label shows what was actually stored,
        // including any clamping the setter does.
        value.setText(String.valueOf(get.getAsInt()));
        // Rebuilt so the reset button matches the new value.
        rebuildContent();
    }

    /** A Switch that writes through the given consumer and saves. */
    Switch toggle(boolean initial, Consumer<Boolean> write) {
        // The initial state comes from the getter when the control is built.
        Switch sw = new Switch().setOn(initial, false);
        // Each flip writes, saves and rebuilds, so any row whose setter marks a reopen also has
        // the flag set before close.
        sw.registerValueListener(v -> {
            write.accept(v);
            Settings.save();
            // Rebuilt so the reset button matches the new value.
            rebuildContent();
        });
        return sw;
    }

    /** A font family, and whether it can render on this install. */
    private record FontChoice(String name, String id, boolean available) {}
}
