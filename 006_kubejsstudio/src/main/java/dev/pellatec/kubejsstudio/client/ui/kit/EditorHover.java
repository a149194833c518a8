/*
 * Draws two read-only popups over the editor's text area: a hover tooltip that appears once the
 * mouse has rested on the same target for a delay, and a one-line signature box for the call whose
 * parentheses enclose the caret. The constructor registers a per-frame painter plus key, mouse and
 * focus listeners, and the fluent setters pick the mode, the completion-popup check and the marker
 * provider. For hovers, a target key restarts the delay when the pointer moves to a new token.
 * Then hoverInfo picks the first matching source (marker, link, string literal, identifier) and
 * may fill the icon, swatch and preview fields that drawHover reads right after. Namespaced-id
 * lookups are cached, so they are not repeated on every frame while the mouse stays on one id.
 */
package dev.pellatec.kubejsstudio.client.ui.kit;

import com.lowdragmc.lowdraglib2.client.font.LDFonts;
import com.lowdragmc.lowdraglib2.gui.texture.SDFRectTexture;
import com.lowdragmc.lowdraglib2.gui.ui.data.Cursor;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;

import dev.pellatec.kubejsstudio.client.Settings;
import dev.pellatec.kubejsstudio.client.files.LangKeys;
import dev.pellatec.kubejsstudio.client.intel.Diagnostics;
import dev.pellatec.kubejsstudio.client.intel.EtaSyntax;
import dev.pellatec.kubejsstudio.client.intel.IntelStore;
import dev.pellatec.kubejsstudio.client.intel.KubeSchemas;
import dev.pellatec.kubejsstudio.client.intel.Query;
import dev.pellatec.kubejsstudio.client.intel.ScriptContext;
import dev.pellatec.kubejsstudio.client.intel.SymbolIndex;
import dev.pellatec.kubejsstudio.client.ui.theme.Palette;
import dev.pellatec.kubejsstudio.compat.eta.Eta;
import dev.pellatec.kubejsstudio.core.introspect.GameState;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.Style;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

import org.lwjgl.glfw.GLFW;

/**
 * Editor overlay painters, attached to a {@link StudioEditor} via {@code addOverlayPainter}:
 * the delayed hover tooltip (symbol docs, color swatches, item icons) and the signature-help
 * popup while typing inside a call's parens. All read-only popups drawn over the editor's text
 * area; they are not drawn while the completion popup is open.
 */
public final class EditorHover {
    /** Hover docs for a few JavaScript keywords. */
    private static final java.util.Map<String, String> KEYWORD_DOC = java.util.Map.of(
            "const", "Block-scoped constant binding",
            "let", "Block-scoped variable",
            "var", "Function-scoped variable",
            "function", "Function declaration",
            "return", "Return a value from the enclosing function",
            "if", "Conditional branch",
            "for", "Loop statement",
            "while", "Loop while a condition holds",
            "new", "Construct a new instance");

    /** Docs for common KubeJS globals and helpers. */
    private static final java.util.Map<String, String[]> BUILTIN_HOVER = java.util.Map.ofEntries(
            // Keyed by the text ending at the word ("console.log", or a bare global like "Item").
            java.util.Map.entry("console", new String[]{"console", "KubeJS logger; writes to the game log and console"}),
            java.util.Map.entry("console.log", new String[]{"console.log(...args)", "Print a message to the log"}),
            java.util.Map.entry("console.info", new String[]{"console.info(...args)", "Print an info message to the log"}),
            java.util.Map.entry("console.warn", new String[]{"console.warn(...args)", "Print a warning to the log"}),
            java.util.Map.entry("console.error", new String[]{"console.error(...args)", "Print an error to the log"}),
            java.util.Map.entry("console.debug", new String[]{"console.debug(...args)", "Print a debug message (needs debug logging enabled)"}),
            java.util.Map.entry("Item", new String[]{"Item", "Item helpers - Item.of(id), Item.getList(), ..."}),
            java.util.Map.entry("Item.of", new String[]{"Item.of(id: string, count?: number)", "Create an ItemStack from an item id, with optional count and NBT"}),
            java.util.Map.entry("Ingredient", new String[]{"Ingredient", "Ingredient helpers - Ingredient.of(id | #tag)"}),
            java.util.Map.entry("Ingredient.of", new String[]{"Ingredient.of(id: string)", "Create an ingredient from an item id, #tag, or another ingredient"}),
            java.util.Map.entry("Block", new String[]{"Block", "Block helpers and lookups"}),
            java.util.Map.entry("Fluid", new String[]{"Fluid", "Fluid helpers - Fluid.of(id, amount?)"}),
            java.util.Map.entry("Utils", new String[]{"Utils", "KubeJS utility helpers (ids, text, random, ...)"}),
            java.util.Map.entry("Platform", new String[]{"Platform", "Loader/platform info - isForge, isFabric, mods, isLoaded(id)"}),
            java.util.Map.entry("JsonIO", new String[]{"JsonIO", "Read and write JSON files"}),
            java.util.Map.entry("global", new String[]{"global", "Object shared and persisted across KubeJS script scopes"}),
            java.util.Map.entry("event.add", new String[]{"event.add(tag: string, ...entries: string)", "Add items/ids to a tag"}),
            java.util.Map.entry("event.remove", new String[]{"event.remove(...)", "Remove entries from a tag, or remove recipes matching a filter"}),
            java.util.Map.entry("event.shaped", new String[]{"event.shaped(output, pattern: string[], keys: object)", "Define a shaped crafting recipe"}),
            java.util.Map.entry("event.shapeless", new String[]{"event.shapeless(output, inputs: array)", "Define a shapeless crafting recipe"}),
            java.util.Map.entry("event.smelting", new String[]{"event.smelting(output, input)", "Define a smelting (furnace) recipe"}),
            java.util.Map.entry("event.custom", new String[]{"event.custom(json: object)", "Define a recipe from a raw JSON object"}),
            java.util.Map.entry("event.recipes", new String[]{"event.recipes", "Recipe registry accessors, e.g. event.recipes.minecraft.crafting_shaped(...)"}));

    /**
     * Matches a stack string of digits, the letter x, whitespace and an id; for "4x
     * minecraft:stone", group 1 is "4" and group 2 is "minecraft:stone". Without whitespace after
     * the x it does not match.
     */
    private static final java.util.regex.Pattern COUNT_ID = java.util.regex.Pattern.compile("^(\\d+)x\\s+(.+)$");
    /**
     * Needs a "#" or "0x" prefix and exactly 3, 6 or 8 hex digits, so "#abcd" or "#12345" are not
     * treated as colors.
     */
    private static final java.util.regex.Pattern HEX_COLOR = java.util.regex.Pattern.compile(
            "^(#|0x)([0-9a-fA-F]{6}|[0-9a-fA-F]{8}|[0-9a-fA-F]{3})$");

    /** Docs for KubeJS script header comments ({@code // priority: 0} etc.), shown when hovering
     *  the header keyword. */
    private static final java.util.Map<String, String> HEADER_DOC = java.util.Map.of(
            "priority", "Script load order within its folder; higher runs first (default 0)",
            "requires", "Load this script only when every listed mod id is present",
            "packmode", "Load this script only when the pack mode matches (/kubejs packmode)",
            "ignored", "Skip loading this script when true");
    /**
     * The whole line must be a line comment whose first word is one of the header keys followed by
     * a colon. A header word hovered anywhere else falls through to the other word lookups.
     */
    private static final java.util.regex.Pattern HEADER_LINE = java.util.regex.Pattern.compile(
            "^\\s*//\\s*(priority|requires|packmode|ignored)\\s*:.*$");

    /** Registries checked, in order, to label an otherwise unknown namespaced id. */
    private static final String[][] KIND_REGISTRIES = {
        {"Effect", "mob_effect"}, {"Enchantment", "enchantment"}, {"Potion", "potion"},
        {"Attribute", "attribute"}, {"Particle", "particle_type"},
        {"Block entity", "block_entity_type"}, {"Biome", "worldgen/biome"},
        {"Structure", "worldgen/structure"}, {"Profession", "villager_profession"}};

    /**
     * Owner of the text, caret, focus and text-area geometry that every lookup and paint step
     * reads.
     */
    private final StudioEditor editor;
    /**
     * Only KUBEJS enables the coercion, header, recipe, symbol, builtin and keyword hovers and
     * signature help; PLAIN keeps markers, links, colors, ids and lang keys.
     */
    private CompletionPopup.Mode mode = CompletionPopup.Mode.PLAIN;
    /**
     * Polled on every draw; the default reports no popup, so both overlays may draw until a real
     * check is supplied.
     */
    private java.util.function.BooleanSupplier popupOpen = () -> false;
    /**
     * Left null, hovers show no diagnostics and target keys never use markers.
     */
    private MarkerSource markerSource;

    // Hover bubble state. The target key (word/string/marker identity) lets intra-target mouse
    // wiggles keep the delay running while a new target restarts it.
    private String hoverTarget;
    /**
     * Time from Util.getMillis at which the current hoverTarget was first seen; the tooltip waits
     * for Settings.hoverDelayMs from here.
     */
    private long hoverStart;

    // Signature-help: armed by typing, drawn only while a call's parens are open at the caret.
    private boolean sigArmed;

    // GameState id hover data, cached per identifier.
    private String idKey = "";
    /**
     * Each list belongs to idKey and is only replaced by cacheId when the hovered id or its known
     * flag changes.
     */
    private java.util.List<String> idTags = java.util.List.of();
    private java.util.List<net.minecraft.world.item.ItemStack> idStacks = java.util.List.of();
    private java.util.List<String> idMembers = java.util.List.of();
    /**
     * Set only for ids GameState cannot describe; null when no registry or dump claims the id
     * either.
     */
    private String idKind;
    private boolean idKnown;

    // Per-frame stash for the overlay painter (set by hover info resolution).
    private java.util.List<net.minecraft.world.item.ItemStack> hoverStacks = java.util.List.of();
    /**
     * ARGB fill for the swatch; any parsed color gets an opaque top byte, so it never equals 0,
     * which here means no swatch.
     */
    private int hoverColor;
    /**
     * Raw string content for the markup preview row; null hides the row.
     */
    private String hoverMarkup;

    /**
     * Signature help is armed by typed characters, Ctrl+Space, Backspace and Delete, and disarmed
     * by Escape, a mouse press or losing focus. drawSignature also disarms it when no signature is
     * found.
     */
    public EditorHover(StudioEditor editor) {
        this.editor = editor;
        editor.addOverlayPainter(this::draw);
        editor.addEventListener("charTyped", e -> sigArmed = true);
        editor.addEventListener("keyDown", e -> {
            if (e.keyCode == GLFW.GLFW_KEY_ESCAPE) sigArmed = false;
            else if (e.keyCode == GLFW.GLFW_KEY_SPACE && (e.modifiers & GLFW.GLFW_MOD_CONTROL) != 0) sigArmed = true;
            else if (e.keyCode == GLFW.GLFW_KEY_BACKSPACE || e.keyCode == GLFW.GLFW_KEY_DELETE) sigArmed = true;
        });
        editor.addEventListener("mouseDown", e -> sigArmed = false);
        editor.addEventListener("blur", e -> sigArmed = false);
    }

    /**
     * Null falls back to PLAIN, so the field is never null.
     */
    public EditorHover mode(CompletionPopup.Mode mode) { this.mode = mode == null ? CompletionPopup.Mode.PLAIN : mode; return this; }
    public EditorHover popupOpen(java.util.function.BooleanSupplier popupOpen) { this.popupOpen = popupOpen; return this; }
    public EditorHover markerSource(MarkerSource markerSource) { this.markerSource = markerSource; return this; }

    /**
     * Called by the editor on every frame; the settings are read each time, so toggling them takes
     * effect on the next frame.
     */
    private void draw(GUIContext ctx) {
        if (popupOpen.getAsBoolean()) return; // the completion popup takes precedence
        if (Settings.hoverDocs) drawHover(ctx);
        if (Settings.signatureHelp) drawSignature(ctx);
    }

    /**
     * Runs every frame: check the pointer is over text, key the target, wait out the delay,
     * resolve the lines, then size, place and paint the box.
     */
    private void drawHover(GUIContext ctx) {
        var mui = editor.getModularUI();
        if (mui == null) return;
        // Pointer coordinates are truncated to whole pixels before hit testing and placement.
        int mx = (int) mui.getLastMouseX(), my = (int) mui.getLastMouseY();
        // Clearing the target when the pointer leaves the text means that re-entering, even onto
        // the same word, starts the delay again.
        if (!editor.isSelfOrChildHover() || !editor.textHit(mx, my)) {
            hoverTarget = null;
            return;
        }
        int left = Math.round(editor.textLeft()), top = Math.round(editor.textTop());
        int w = Math.round(editor.textWidth()), hgt = Math.round(editor.textHeight());
        Cursor c = editor.getCursorUnderMouse(mx, my);

        String target = targetKey(c.line(), c.col());
        if (target == null) {
            hoverTarget = null;
            return;
        }
        // A new target restarts the timer and paints nothing on this frame.
        if (!target.equals(hoverTarget)) {
            hoverTarget = target;
            hoverStart = Util.getMillis();
            return;
        }
        // With a 500 ms delay, the box first appears on the first frame at least 500 ms after the
        // target was first seen, and is redrawn on each frame after that.
        if (Util.getMillis() - hoverStart < Settings.hoverDelayMs) return;

        // Reset before resolving, because hoverInfo sets these fields only in the branch that
        // matches; otherwise an old swatch or icon could carry over to another target.
        hoverStacks = java.util.List.of();
        hoverColor = 0;
        hoverMarkup = null;
        java.util.List<Component> tips = hoverInfo(c.line(), c.col());
        if (tips == null || tips.isEmpty()) return;

        // Render the tips in the editor's text font.
        var textFont = editor.getTextAreaStyle().font();
        // Each tip is copied and restyled so it renders in the editor's own text font instead of
        // the default font.
        tips = tips.stream()
                .map(tip -> tip.copy().withStyle(style ->
                        style.withFont(new FontDescription.Resource(textFont))))
                .toList();

        // Word-wrap to the box width, at most 10 lines.
        var f = com.lowdragmc.lowdraglib2.client.font.LDFonts.font();
        // A single item icon reserves 18 px to the left of the text and a color swatch 14 px;
        // several stacks go in a bottom row 18 px tall instead.
        int iconPad = hoverStacks.size() == 1 ? 18 : hoverColor != 0 ? 14 : 0;
        int iconRow = hoverStacks.size() > 1 ? 18 : 0;
        int natural = 0;
        for (Component t : tips) natural = Math.max(natural, f.width(t));
        // Width is the widest line plus 14 px padding and any icon gap, capped at 340 px and at
        // the text-area width less 8. For example, a 200 px line with one icon in a 300 px area
        // gives 232.
        int boxW = Math.min(natural + 14 + iconPad, Math.min(340, w - 8));
        java.util.List<net.minecraft.util.FormattedCharSequence> shown = new java.util.ArrayList<>();
        for (Component t : tips) {
            // One tip may wrap into several lines and pass 10, so the list is trimmed again after
            // the loop.
            if (shown.size() >= 10) break;
            shown.addAll(f.split(t, boxW - 12 - iconPad));
        }
        if (shown.size() > 10) shown = shown.subList(0, 10);
        // One extra pixel of spacing between wrapped lines.
        int lh = f.lineHeight + 1;
        // The icon row shows at most 8 stacks; any further stacks are not drawn.
        int nIcons = Math.min(8, hoverStacks.size());
        // Height is the lines plus 7 px padding plus the icon row; with 3 lines and a 10 px line
        // height that is 37, or 55 with a row of icons.
        int boxH = shown.size() * lh + 7 + iconRow;
        // Keeps at least 24 px so a lone 16 px item icon fits with margins.
        if (hoverStacks.size() == 1) boxH = Math.max(boxH, 24);
        // Widens the box to fit the icons; 8 icons need 8*18+12 = 156 px.
        if (iconRow > 0) boxW = Math.max(boxW, nIcons * 18 + 12);
        // The markup preview uses the game's own font so its formatting renders as in-game text.
        var vanilla = net.minecraft.client.Minecraft.getInstance().font;
        Component preview = hoverMarkup == null ? null : Component.literal(hoverMarkup);
        int previewRow = preview == null ? 0 : vanilla.lineHeight + 3;
        if (preview != null) {
            // Widens for the preview, but never beyond the text-area width less 8; longer previews
            // are clipped by the scissor below.
            boxW = Math.max(boxW, Math.min(vanilla.width(preview) + 14, w - 8));
            boxH += previewRow;
        }

        // Above and right of the pointer, clamped inside the text area.
        int bx = Mth.clamp(mx + 8, left, left + w - boxW);
        // Near the top, the clamp pins the box to the text top, where it can cover the pointer.
        int by = Mth.clamp(my - boxH - 4, top, top + hgt - boxH);

        GuiGraphicsExtractor g = ctx.graphics;
        Palette pal = Palette.current();
        // Rounded panel with a 1 px accent border; text and icons are painted over it.
        ctx.drawTexture(SDFRectTexture.of(pal.panelBg()).setRadius(3f).setStroke(1f).setBorderColor(pal.accent()),
                bx, by, boxW, boxH);
        // Text is shifted right by iconPad, so it starts after the single icon or swatch.
        for (int i = 0; i < shown.size(); i++)
            LDFonts.drawText(ctx, f, shown.get(i),
                    bx + 6 + iconPad, by + 4 + i * lh, pal.textDim(), Settings.editorTextShadow);
        if (hoverStacks.size() == 1) {
            // The lone icon is centered vertically against the box's left edge.
            g.item(hoverStacks.get(0), bx + 4, by + (boxH - 16) / 2);
        } else if (iconRow > 0) {
            for (int i = 0; i < nIcons; i++)
                g.item(hoverStacks.get(i), bx + 6 + i * 18, by + boxH - 20);
        }
        if (hoverColor != 0) {
            // A 10x10 swatch, centered vertically, with an outline in the palette's edge color.
            int sy = by + (boxH - 10) / 2;
            g.fill(bx + 6, sy, bx + 16, sy + 10, hoverColor);
            g.outline(bx + 6, sy, 10, 10, pal.edge());
        }
        if (preview != null) {
            // The preview row sits at the bottom, under a 1 px separator drawn 2 px above it, and
            // is scissored to the box's inner width.
            int py = by + boxH - previewRow;
            g.fill(bx + 5, py - 2, bx + boxW - 5, py - 1, pal.edge());
            g.enableScissor(bx + 5, py, bx + boxW - 5, py + vanilla.lineHeight);
            LDFonts.drawText(ctx, vanilla, preview, bx + 6, py, pal.text(), false);
            g.disableScissor();
        }
    }

    /** Hover lines for the text at (li, col), or null when nothing is known there. */
    private java.util.List<Component> hoverInfo(int li, int col) {
        // The first source that yields lines wins: diagnostic marker, link, then string-literal
        // checks, then in KUBEJS mode word checks. A string that matches no string check still
        // falls through to the word checks for the identifier under the mouse.
        String[] lines = editor.getValue();
        if (li < 0 || li >= lines.length) return null;
        String line = lines[li];
        if (markerSource != null) {
            Diagnostics.Marker mk = markerSource.at(li, col);
            if (mk != null) return markerTips(mk);
        }
        String url = StudioEditor.urlAt(line, col);
        if (url != null) return List.of(head(url), body("Ctrl+Click to open"));
        String str = stringContentAt(line, col);
        if (str != null) {
            // The preview needs the Eta mod loaded, the preview setting set to "hover" and markup
            // in the string. It only records the text; drawHover paints it.
            if (Eta.loaded() && "hover".equals(Settings.etaPreview) && EtaSyntax.hasMarkup(str)) {
                hoverMarkup = str;
                return List.of(head("Embers Text preview"));
            }
            if (mode == CompletionPopup.Mode.KUBEJS) {
                // Shorthand tokens such as "*" or "4x id" are tried before colors and ids.
                String[] coerce = coercionHover(str);
                if (coerce != null) return lines(coerce);
            }
            Integer rgb = parseColor(str);
            if (rgb != null) {
                // Forces an opaque alpha: "#f00" parses to 0xff0000 and is stored as 0xffff0000.
                hoverColor = 0xff000000 | rgb.intValue();
                return List.of(head(str), body("Color"));
            }
            // Only strings with a colon after the first character are tried as ids, for example
            // "minecraft:stone" or "#minecraft:logs".
            if (str.indexOf(':') > 0) {
                java.util.List<Component> id = idHover(str);
                if (id != null) return id;
            }
            // A key with a known translation shows that translation in quotes under the key.
            if (LangKeys.LANG_KEY.matcher(str).matches()) {
                String tr = GameState.translate(str);
                if (tr != null) return List.of(head(str), body("\"" + tr + "\""));
            }
        }
        if (mode == CompletionPopup.Mode.KUBEJS) {
            String word = wordAt(line, col);
            if (!word.isEmpty()) {
                // The word checks run in this order: header keyword, recipes chain, member on a
                // resolved type, identifier type, built-in table, keyword. For example,
                // "console.log" reaches the built-in table only when the member lookup finds
                // nothing.
                int ws = wordStart(line, col);
                java.util.regex.Matcher hm = HEADER_LINE.matcher(line);
                // Shows a header doc only for the key word itself on a header line such as "//
                // priority: 0".
                if (hm.matches() && HEADER_DOC.containsKey(word))
                    return List.of(head("// " + word + ":"), body(HEADER_DOC.get(word)));
                String[] chain = recipesChainHover(line, ws, word);
                if (chain != null) return lines(chain);
                String[] sym = lookupHover(lines, li, ws, word);
                if (sym != null) return lines(sym);
                String[] self = identifierHover(lines, li, ws, word);
                if (self != null) return lines(self);
                String[] builtin = builtinHover(line, ws, word);
                if (builtin != null) return lines(builtin);
                String kw = KEYWORD_DOC.get(word);
                if (kw != null) return List.of(head(word), body(kw));
            }
        }
        return null;
    }

    /** Identity of the hovered target so the hover delay survives sub-pixel mouse wiggle. */
    private String targetKey(int li, int col) {
        String[] lines = editor.getValue();
        if (li < 0 || li >= lines.length) return null;
        if (markerSource != null) {
            Diagnostics.Marker mk = markerSource.at(li, col);
            if (mk != null) return "m" + li + ":" + mk.col() + ":" + mk.len();
        }
        String line = lines[li];
        int[] url = StudioEditor.urlSpanAt(line, col);
        if (url != null) return "u" + li + ":" + url[0];
        int[] str = stringSpanAt(line, col);
        if (str != null) return "s" + li + ":" + str[0];
        // The word span reaches from its start to the first non-identifier character after col;
        // when col touches no identifier there is no target.
        int s = wordStart(line, col), e = col;
        while (e < line.length() && isIdentChar(line.charAt(e))) e++;
        return s < e ? "w" + li + ":" + s : null;
    }

    private static List<Component> markerTips(Diagnostics.Marker mk) {
        // Any severity other than ERROR is labelled as a warning.
        boolean err = mk.severity() == Diagnostics.Severity.ERROR;
        Palette p = Palette.current();
        return List.of(
                Component.literal(err ? "Error" : "Warning").withStyle(Style.EMPTY.withColor(err ? p.error() : p.warn())),
                Component.literal(mk.message()).withStyle(Style.EMPTY.withColor(p.textDim())));
    }

    /** Hover for a namespaced id: an item card with its tags, a {@code #tag}'s members, or the
     *  registry kind the id belongs to. Lookups are cached per id. */
    private List<Component> idHover(String str) {
        // A non-null description marks the id as known. The cache is updated before its lists are
        // read below.
        String[] d = GameState.describeId(str);
        cacheId(str, d != null);
        if (d != null) {
            // The cached stacks become this frame's icons.
            hoverStacks = idStacks;
            if (str.startsWith("#")) {
                java.util.List<Component> out = new java.util.ArrayList<>();
                out.add(head("Tag: " + str));
                if (!idMembers.isEmpty()) {
                    out.add(body(idMembers.size() + (idMembers.size() == 1 ? " member" : " members")));
                    // Lists at most three members and counts the rest; 5 members give "5 members",
                    // three names and "+2 more".
                    int n = Math.min(3, idMembers.size());
                    for (int i = 0; i < n; i++) out.add(body(idMembers.get(i)));
                    if (idMembers.size() > n) out.add(body("+" + (idMembers.size() - n) + " more"));
                }
                return out;
            }
            // The first description line becomes the heading; the item's tags follow on one line,
            // separated by two spaces.
            java.util.List<Component> out = lines(d);
            if (!idTags.isEmpty()) out.add(body(String.join("  ", idTags)));
            return out;
        }
        // An unknown id gets a kind label such as "Recipe: ns:name", or null so that hoverInfo
        // goes on to the lang-key check.
        return idKind == null ? null : List.of(head(idKind + ": " + str));
    }

    /**
     * drawHover resolves hovers on every frame, so the GameState lookups run only when the id or
     * its known flag differs from the cached one.
     */
    private void cacheId(String id, boolean known) {
        if (id.equals(idKey) && known == idKnown) return;
        idKey = id;
        idKnown = known;
        if (known) {
            boolean tag = id.startsWith("#");
            // Tags are looked up only for plain ids; tag ids get member lists instead.
            idTags = tag ? java.util.List.of() : GameState.tagsOfItem(id);
            idStacks = GameState.stacksForId(id);
            idMembers = tag ? tagMembers(id) : java.util.List.of();
            idKind = null;
        } else {
            idTags = java.util.List.of();
            idStacks = java.util.List.of();
            idMembers = java.util.List.of();
            idKind = classifyKind(id);
        }
    }

    /** Members of a {@code #tag}, tried across the item/block/fluid/entity registries. */
    private static java.util.List<String> tagMembers(String tagId) {
        // The leading "#" is stripped, and the first registry with any members wins, in the order
        // item, block, fluid, entity type.
        String bare = tagId.startsWith("#") ? tagId.substring(1) : tagId;
        for (String reg : new String[]{"item", "block", "fluid", "entity_type"}) {
            java.util.List<String> m = GameState.tagMemberIds(reg, bare);
            if (!m.isEmpty()) return m;
        }
        return java.util.List.of();
    }

    /** Classify a bare identifier by which registry/dump knows it. */
    private static String classifyKind(String id) {
        // Recipes, loot tables and recipe types are checked first, then KIND_REGISTRIES in its
        // order; the first match gives the label.
        if (GameState.recipeIds().contains(id)) return "Recipe";
        if (GameState.lootTableIds().contains(id)) return "Loot table";
        if (GameState.recipeTypeIds().contains(id)) return "Recipe type";
        for (String[] e : KIND_REGISTRIES)
            if (GameState.idInRegistry(e[1], id)) return e[0];
        return null;
    }

    /** Member after a dot: its signatures (up to 3), doc and event meta, looked up on the
     *  receiver's resolved type. */
    private String[] lookupHover(String[] lines, int li, int ws, String word) {
        String line = lines[li];
        // Applies only to a word directly after a dot.
        if (ws == 0 || line.charAt(ws - 1) != '.') return null;
        IntelStore store = IntelStore.get();
        SymbolIndex index = store.index();
        // The dot's position in the document is mapped by intelOffset, and the text is analyzed
        // just after the dot, which yields the receiver's type when the query is a member query.
        int dot = editor.intelOffset(offsetOf(lines, li, ws - 1));
        Query q = ScriptContext.analyze(editor.intelText(), dot + 1, index);
        if (q.kind() != Query.Kind.MEMBERS || q.typeName() == null) return null;
        var hits = new java.util.ArrayList<SymbolIndex.Member>();
        for (SymbolIndex.Member m : store.members(q.typeName()))
            if (m.name().equals(word)) hits.add(m);
        if (hits.isEmpty()) return null;
        // Members with a doc sort first, so the doc shown below comes from a documented overload
        // when there is one. The sort is stable, so ties keep the index's order.
        hits.sort((a, b) -> Boolean.compare(a.doc() == null || a.doc().isEmpty(),
                b.doc() == null || b.doc().isEmpty()));
        java.util.List<String> out = new java.util.ArrayList<>();
        // Shows up to three signatures; five overloads give three signatures and "+2 more
        // overloads".
        for (int i = 0; i < Math.min(3, hits.size()); i++) out.add(hits.get(i).signature());
        if (hits.size() > 3) out.add("+" + (hits.size() - 3) + " more overloads");
        String doc = hits.get(0).doc();
        if (doc != null && !doc.isEmpty()) out.add(doc);
        String meta = metaLine(index, q.typeName(), word);
        if (meta != null) out.add(meta);
        return out.toArray(String[]::new);
    }

    /** Which scripts may register a KubeJS event and whether it takes a target, from the
     *  index's event meta. */
    private static String metaLine(SymbolIndex index, String type, String member) {
        // Meta is looked up under "Type.member" and holds "sides|target"; a value without a bar
        // yields nothing.
        String meta = index.eventMeta.get(type + "." + member);
        if (meta == null) return null;
        int bar = meta.indexOf('|');
        if (bar < 0) return null;
        String sides = meta.substring(0, bar), target = meta.substring(bar + 1);
        StringBuilder b = new StringBuilder();
        if (!sides.isEmpty()) {
            // "server+client|required" becomes "Server and client scripts; target argument
            // required"; "startup|" becomes "Startup scripts (restart to apply)".
            b.append(Character.toUpperCase(sides.charAt(0))).append(sides.substring(1).replace("+", " and "))
                    .append(" scripts");
            if (sides.equals("startup")) b.append(" (restart to apply)");
        }
        // The target clause starts with a capital letter when no sides text came before it.
        if (target.equals("required")) b.append(b.isEmpty() ? "T" : "; t").append("arget argument required");
        else if (target.equals("optional")) b.append(b.isEmpty() ? "O" : "; o").append("ptional target filter");
        return b.isEmpty() ? null : b.toString();
    }

    /** Non-member identifier: a variable's inferred type (name + declared doc comment). */
    private String[] identifierHover(String[] lines, int li, int ws, String word) {
        IntelStore store = IntelStore.get();
        SymbolIndex index = store.index();
        // The word's start offset is mapped like in lookupHover, and resolveWord infers the
        // identifier's type at that point.
        int off = editor.intelOffset(offsetOf(lines, li, ws));
        String type = ScriptContext.resolveWord(editor.intelText(), off, word, index);
        if (type == null) return null;
        SymbolIndex.Type t = store.type(type);
        // The heading is "name: Type"; the type's doc is added as a second line when it has one.
        String head = word + ": " + type;
        String doc = t == null ? null : t.doc();
        return doc != null && !doc.isEmpty() ? new String[]{head, doc} : new String[]{head};
    }

    /** Hover for the words of an {@code event.recipes.<ns>.<type>} chain: a namespace summary,
     *  or the recipe type's signature. */
    private String[] recipesChainHover(String line, int ws, String word) {
        if (ws < 1 || line.charAt(ws - 1) != '.') return null;
        // e1 is the dot before the word and s1 the start of the segment before it.
        int e1 = ws - 1, s1 = wordStart(line, e1);
        String seg1 = line.substring(s1, e1);
        // Hovering the namespace in "event.recipes.<ns>" summarizes it, using the first schema as
        // an example.
        if (seg1.equals("recipes")) {
            java.util.List<KubeSchemas.Schema> in = KubeSchemas.inNamespace(word);
            if (!in.isEmpty())
                return new String[]{"Recipe namespace: " + word,
                        in.size() + " recipe types, e.g. event.recipes." + word + "." + in.get(0).path() + "(...)"};
            // No schemas for this namespace; count the recipe schema ids the game reports instead.
            int n = 0; String sample = null;
            // Fallback: counts the schema ids starting with "ns:" and uses the first one's path as
            // the example; "create:mixing" gives "mixing".
            for (String id : GameState.recipeSchemaIds())
                if (id.startsWith(word + ":")) { n++; if (sample == null) sample = id.substring(word.length() + 1); }
            if (n == 0) return null;
            return new String[]{"Recipe namespace: " + word,
                    n + " recipe types, e.g. event.recipes." + word + "." + sample + "(...)"};
        }
        // For "event.recipes.minecraft.smelting" with the mouse on "smelting", seg1 is "minecraft"
        // and the segment before it must be "recipes".
        if (s1 < 1 || line.charAt(s1 - 1) != '.') return null;
        int e2 = s1 - 1, s2 = wordStart(line, e2);
        if (!line.substring(s2, e2).equals("recipes")) return null;

        // Schemas are keyed "namespace:type".
        KubeSchemas.Schema s = KubeSchemas.all().get(seg1 + ":" + word);
        if (s != null)
            return new String[]{s.signature(),
                    "Recipe type " + seg1 + ":" + word + "; also accepts one json object",
                    "Returns a KubeRecipe; chain .id('ns:name')"};
        // Not a known schema, but a recipe schema id the game reports.
        if (GameState.recipeSchemaIds().contains(seg1 + ":" + word))
            return new String[]{"event.recipes." + seg1 + "." + word + "(...)",
                    "Recipe type " + seg1 + ":" + word};
        return null;
    }

    /** Hover doc for KubeJS globals/helpers. */
    private String[] builtinHover(String line, int ws, String word) {
        // With an identifier right before the dot the key becomes "receiver.word", such as
        // "console.log". Only that one receiver is used, so "a.event.add" looks up "event.add".
        // With no identifier before the dot, the bare word is the key.
        String key = word;
        if (ws > 0 && line.charAt(ws - 1) == '.') {
            int rs = ws - 1;
            while (rs > 0 && isIdentChar(line.charAt(rs - 1))) rs--;
            if (rs < ws - 1) key = line.substring(rs, ws - 1) + "." + word;
        }
        return BUILTIN_HOVER.get(key);
    }

    /** Doc for special quoted tokens: KubeJS ingredient shorthands and stack strings. */
    private static String[] coercionHover(String s) {
        // Checked in order; the "@" and "%" forms need at least one character after the prefix,
        // and the regex form needs one between the slashes.
        if (s.equals("*")) return new String[]{"'*'", "Ingredient wildcard: matches every item"};
        if (s.equals("-")) return new String[]{"'-'", "Empty ingredient / air"};
        if (s.length() > 1 && s.startsWith("@"))
            return new String[]{"'" + s + "'", "Every item from the mod namespace '" + s.substring(1) + "'"};
        if (s.length() > 1 && s.startsWith("%"))
            return new String[]{"'" + s + "'", "Every item in the creative tab '" + s.substring(1) + "'"};
        if (s.length() > 2 && s.startsWith("/") && s.endsWith("/"))
            return new String[]{"Regex ingredient", "Matches item ids against " + s};
        java.util.regex.Matcher m = COUNT_ID.matcher(s);
        if (m.matches()) {
            // When the id is known, its first description line replaces the raw id in the heading.
            String[] d = GameState.describeId(m.group(2));
            return new String[]{m.group(1) + "x " + (d != null ? d[0] : m.group(2)),
                    "Item stack string: '<count>x <item id>'"};
        }
        return null;
    }

    /** Parse a quoted hex color token (# or 0x prefix; 3, 6 or 8 digits) as RGB, or null when
     *  not one. The 3-digit form is expanded; the 8-digit form drops its leading byte. */
    private static Integer parseColor(String s) {
        // "#abc" expands to "aabbcc", which is 0xaabbcc; "0x80ff8800" keeps "ff8800".
        java.util.regex.Matcher m = HEX_COLOR.matcher(s);
        if (!m.matches()) return null;
        String hex = m.group(2);
        if (hex.length() == 3) {
            StringBuilder b = new StringBuilder(6);
            for (char c : hex.toCharArray()) b.append(c).append(c);
            hex = b.toString();
        }
        if (hex.length() == 8) hex = hex.substring(2);
        // Parsed as a long, then narrowed to int; at most six digits remain, so the value fits.
        return (int) Long.parseLong(hex, 16);
    }

    /** [start,end) of the ' or " string literal under col on this line (content between the
     *  quotes, escapes honoured). */
    private static int[] stringSpanAt(String line, int col) {
        // Scans from the line start so that earlier quotes pair up correctly; only ' and " delimit
        // strings here.
        for (int i = 0; i < line.length(); ) {
            char c = line.charAt(i);
            if (c != '"' && c != '\'') {
                i++;
                continue;
            }
            // j walks to the matching quote, skipping the character after each backslash.
            int start = i + 1, j = start;
            while (j < line.length() && line.charAt(j) != c) {
                if (line.charAt(j) == '\\') j++;
                j++;
            }
            // The opening quote itself is excluded and the closing quote's column is included. For
            // x = "ab" the quotes are at 4 and 7, so cols 5 to 7 give [5,7). An unterminated
            // string runs to the line end, clamped to the line length.
            if (col > i && col <= j) return new int[]{start, Math.min(j, line.length())};
            // Scanning resumes after the closing quote, so the next literal on the line is tried.
            i = j + 1;
        }
        return null;
    }

    /** The content of the quoted string under col on this line, or null. */
    private static String stringContentAt(String line, int col) {
        int[] s = stringSpanAt(line, col);
        return s == null ? null : line.substring(s[0], s[1]);
    }

    // ---------------------------------------------------------------- signature help

    /** Draws the signature of the method whose call parens enclose the caret, above the caret. */
    private void drawSignature(GUIContext ctx) {
        // Needs KUBEJS mode, no completion popup, editor focus and an arming event since the last
        // disarm.
        if (mode != CompletionPopup.Mode.KUBEJS || popupOpen.getAsBoolean()
                || !editor.isFocused() || !sigArmed) return;
        String sig = signatureAtCaret();
        if (sig == null) {
            // Disarming stops the backward scan from running on every frame until the next key
            // event arms it again.
            sigArmed = false;
            return;
        }
        var f = com.lowdragmc.lowdraglib2.client.font.LDFonts.font();
        int lh = f.lineHeight + 1;
        int left = Math.round(editor.textLeft()), top = Math.round(editor.getContentY());
        int w = Math.round(editor.textWidth());
        int boxW = Math.min(f.width(sig) + 12, w - 8);
        // Starts 4 px left of the caret, clamped so the box stays inside the text area.
        int bx = Mth.clamp(editor.caretScreenX() - 4, left, left + w - boxW);
        // Placed one line above the caret, or just below the caret's line when there is no room
        // above the content top.
        int by = editor.caretScreenY() - lh - 2;
        if (by < top) by = editor.caretScreenY() + lh; // no room above: drop below the line
        int boxH = lh + 2;
        Palette pal = Palette.current();
        ctx.drawTexture(SDFRectTexture.of(pal.panelBg()).setRadius(3f).setStroke(1f).setBorderColor(pal.accent()),
                bx, by, boxW, boxH);
        // The signature is cut to fit the box width rather than wrapped.
        LDFonts.drawText(ctx, f, f.plainSubstrByWidth(sig, boxW - 8), bx + 4, by + 2, pal.text(), Settings.editorTextShadow);
    }

    /** Walk back (up to 40 lines) from the caret to the nearest enclosing open paren; when it
     *  follows {@code <object>.<method>}, return the signature of that method on the object's
     *  resolved type. Null when the walk leaves an enclosing brace block first. */
    private String signatureAtCaret() {
        String[] lines = editor.getValue();
        int cr = editor.getCursorLine(), cc = editor.getCursorCol();
        // depth counts ')' still waiting for a '(' and braces counts '}' still waiting for a '{';
        // scanned limits the walk to 40 rows.
        int depth = 0, braces = 0, openRow = -1, open = -1, scanned = 0;
        scan:
        for (int row = cr; row >= 0 && scanned < 40; row--, scanned++) {
            String s = lines[row];
            // On the caret row the scan starts just left of the caret; earlier rows are scanned
            // from their end.
            for (int i = (row == cr ? cc : s.length()) - 1; i >= 0; i--) {
                char ch = s.charAt(i);
                if (ch == ')') depth++;
                else if (ch == '}') braces++;
                else if (ch == '{') { if (braces == 0) return null; braces--; } // left the enclosing call
                else if (ch == '(') {
                    // The first '(' with no pending ')' is the enclosing call's open paren.
                    if (depth == 0) { openRow = row; open = i; break scan; }
                    depth--;
                }
            }
        }
        // No open paren was found, or it is at column 0 with no room for a method name before it.
        if (open <= 0) return null;
        String line = lines[openRow];
        // Method call: <object>.<method>( — the type resolves from the receiver before the dot.
        int nameEnd = open, nameStart = wordStart(line, nameEnd);
        // Needs a name right before the paren and a dot before the name: "event.shaped(" gives
        // "shaped", while a bare "foo(" gives nothing.
        if (nameStart == nameEnd || nameStart == 0 || line.charAt(nameStart - 1) != '.') return null;
        String name = line.substring(nameStart, nameEnd);
        // The receiver is resolved the same way as in lookupHover, by analyzing the text just
        // after the dot.
        int dot = editor.intelOffset(offsetOf(lines, openRow, nameStart - 1));
        Query q = ScriptContext.analyze(editor.intelText(), dot + 1, IntelStore.get().index());
        if (q.kind() != Query.Kind.MEMBERS || q.typeName() == null) return null;
        // Returns the first method of that name, so only one overload's signature is shown.
        for (SymbolIndex.Member m : IntelStore.get().members(q.typeName()))
            if (m.name().equals(name) && m.kind() == SymbolIndex.Kind.METHOD) return m.signature();
        return null;
    }

    // ---------------------------------------------------------------- small helpers

    private static List<Component> lines(String[] text) {
        // The first string becomes the bright heading; the rest are dimmed body lines.
        List<Component> out = new java.util.ArrayList<>(text.length);
        for (int i = 0; i < text.length; i++) out.add(i == 0 ? head(text[i]) : body(text[i]));
        return out;
    }

    private static Component head(String s) {
        return Component.literal(s).withStyle(Style.EMPTY.withColor(Palette.current().text()));
    }

    private static Component body(String s) {
        return Component.literal(s).withStyle(Style.EMPTY.withColor(Palette.current().textDim()));
    }

    private static int offsetOf(String[] lines, int li, int col) {
        int off = 0;
        for (int i = 0; i < li; i++) off += lines[i].length() + 1;
        return off + col;
    }

    private static boolean isIdentChar(char c) {
        // Letters and digits under Character rules (not just ASCII), plus '_' and '$'.
        return Character.isLetterOrDigit(c) || c == '_' || c == '$';
    }

    /**
     * Walks left from col while identifier characters precede it; returns col when none do.
     */
    private static int wordStart(String line, int col) {
        int s = col;
        while (s > 0 && isIdentChar(line.charAt(s - 1))) s--;
        return s;
    }

    /**
     * The word reaches left and right of col; it is empty when col touches no identifier
     * character.
     */
    private static String wordAt(String line, int col) {
        int s = wordStart(line, col), e = col;
        while (e < line.length() && isIdentChar(line.charAt(e))) e++;
        return s < e ? line.substring(s, e) : "";
    }

    /** Source of diagnostic markers for hover (one method so callers can bridge any provider). */
    public interface MarkerSource {
        /**
         * Returns the marker that covers the given line and column, or null when there is none.
         */
        Diagnostics.Marker at(int line, int col);
    }
}
