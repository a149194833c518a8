package dev.pellatec.kubejsstudio.client.ui.kit;

import com.lowdragmc.lowdraglib2.gui.texture.ItemStackTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;

import dev.pellatec.kubejsstudio.client.Settings;
import dev.pellatec.kubejsstudio.client.intel.ArgKind;
import dev.pellatec.kubejsstudio.client.intel.ClassIndex;
import dev.pellatec.kubejsstudio.client.intel.CompletionEngine;
import dev.pellatec.kubejsstudio.client.intel.ComponentSyntax;
import dev.pellatec.kubejsstudio.client.intel.Diagnostics;
import dev.pellatec.kubejsstudio.client.intel.EtaSyntax;
import dev.pellatec.kubejsstudio.client.intel.IntelStore;
import dev.pellatec.kubejsstudio.client.intel.Query;
import dev.pellatec.kubejsstudio.client.intel.ScriptContext;
import dev.pellatec.kubejsstudio.client.intel.SymbolIndex;
import dev.pellatec.kubejsstudio.compat.eta.Eta;
import dev.pellatec.kubejsstudio.core.introspect.GameState;
import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;
import dev.vfyjxf.taffy.style.TaffyPosition;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

/**
 * Autocomplete popup for the {@link StudioEditor}, rendered as its own element above the editor.
 *
 * <p>Context is resolved {@linkplain #modeFor per file type}: JSON files get recipe keys and
 * registry ids chosen by the property being edited, KubeJS scripts get member completions and ids
 * for string arguments, TOML-like files get literals, and anything else gets no completion.
 * String-value completions use the last {@code "key":} before the string as context, so values
 * follow their property (e.g. {@code "ingredients": [{"item": "|"}]} still suggests items).</p>
 */
public final class CompletionPopup {
    /** Which completion source fits the file the editor holds. */
    public enum Mode { JSON, KUBEJS, TOML, PLAIN }

    /** @param args call arguments inserted after the name on accept; empty for plain values. */
    private record Sugg(String insert, String detail, String doc, String args, String iconReg, boolean iconTags) {}

    private static final Set<String> JS_KEYWORDS = Set.of("const", "let", "var", "function", "return",
            "if", "else", "for", "while", "new", "true", "false", "null");
    private static final Set<String> JS_GLOBALS = Set.of("event", "ServerEvents", "Item", "Ingredient", "Block",
            "Fluid");
    private static final List<String> KUBE_API = List.of("ServerEvents.recipes", "event.shaped",
            "event.shapeless", "event.smelting", "event.blasting", "event.smoking", "event.campfireCooking",
            "event.stonecutting", "event.smithing", "event.custom", "event.remove", "Item.of", "Ingredient.of");
    private static final List<String> JSON_LITERALS = List.of("true", "false", "null");
    private static final List<String> TOML_LITERALS = List.of("true", "false");
    private static final List<String> RECIPE_KEYS = List.of("type", "category", "group", "ingredients",
            "ingredient", "result", "pattern", "key", "count", "experience", "cookingtime", "base", "addition",
            "template", "show_notification", "conditions");
    private static final List<String> INGREDIENT_KEYS = List.of("item", "tag", "count");
    private static final List<String> RESULT_KEYS = List.of("item", "id", "count", "components", "nbt");
    private static final List<String> CATEGORIES = List.of("building", "redstone", "equipment", "misc", "food",
            "blocks");
    private static final List<String> FILTER_KEYS = List.of("id", "type", "group", "mod", "input", "output", "or",
            "not");
    private static final Pattern TAGS_CALL = Pattern.compile("\\.tags\\(\\s*['\"]([a-z0-9_./:-]+)['\"]");
    private static final Pattern COUNT_PREFIX = Pattern.compile("^\\d+x\\s+");

    private final UIElement anchor;
    private StudioEditor editor;
    private Mode mode = Mode.PLAIN;

    private final List<Sugg> items = new ArrayList<>();
    private int sel;
    /**
     * This is the column where the accepted text starts. Every suggestion path sets it before
     * adding items.
     */
    private int replaceCol;
    /**
     * This is the index of the first visible row. Only completionRows rows starting here are
     * built.
     */
    private int winStart;
    private boolean open;
    /** Re-entrancy guard: accepting writes the same doc text listeners fire on. */
    private boolean accepting;
    private UIElement popup;

    public CompletionPopup(UIElement anchor) {
        this.anchor = anchor;
    }

    /**
     * Bind to an editor with the completion mode for the file being edited.
     * {@code null} {@link Mode} disables completion outright.
     */
    public void attach(StudioEditor editor, Mode mode) {
        this.editor = editor;
        // A null mode is stored as PLAIN, so every later recompute closes without suggesting.
        this.mode = mode == null ? Mode.PLAIN : mode;
        // Suggestions left from a previous editor are dropped.
        close();
    }

    public static Mode modeFor(Path p) {
        var name = p.getFileName().toString().toLowerCase(java.util.Locale.ROOT);
        if (name.endsWith(".json") || name.endsWith(".mcmeta") || name.endsWith(".json5")) return Mode.JSON;
        if (name.endsWith(".js") || name.endsWith(".ts") || name.endsWith(".zs")) return Mode.KUBEJS;
        if (name.endsWith(".toml") || name.endsWith(".ini") || name.endsWith(".cfg")
                || name.endsWith(".properties")) return Mode.TOML;
        return Mode.PLAIN; // anything else: no completion
    }

    public boolean isOpen() { return open; }

    // ===== hooks from StudioEditor =====

    /** Text changed: refilter if open; otherwise pop when autocomplete is on. */
    public void onDocChanged() {
        if (accepting || editor == null) return;
        recompute(false);
    }

    /** Explicit completion request. */
    public void trigger() {
        if (editor == null) return;
        recompute(true);
    }

    /**
     * Keys while the popup is open.
     * @return true if the event was consumed.
     */
    public boolean handleKey(int key, int modifiers) {
        if (!open) return false;
        // A key with a modifier closes the popup and is left unconsumed, so the editor still
        // handles it.
        if (modifiers != 0) { close(); return false; } // Ctrl/Alt/Shift chords act on the buffer
        switch (key) {
            case GLFW.GLFW_KEY_DOWN -> { move(1); return true; }
            case GLFW.GLFW_KEY_UP -> { move(-1); return true; }
            case GLFW.GLFW_KEY_TAB, GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> { accept(); return true; }
            case GLFW.GLFW_KEY_ESCAPE -> { close(); return true; }
            // Any other key closes the popup and passes through to the editor. If autocomplete is
            // on, the resulting text change can reopen it.
            default -> { close(); return false; }
        }
    }

    /** Closes the popup on a mouse press outside it. */
    public void onGlobalMouseDown(UIEvent e) {
        if (!open || popup == null) return;
        float x = e.x, y = e.y;
        float px = popup.getContentX(), py = popup.getContentY();
        float pw = popup.getContentWidth(), ph = popup.getContentHeight();
        // A press on the popup's edge counts as inside it.
        if (x < px || x > px + pw || y < py || y > py + ph) close();
    }

    public void close() {
        open = false;
        if (popup != null && popup.getParent() != null) popup.getParent().removeChild(popup);
        popup = null;
        items.clear();
    }

    private void move(int dir) {
        if (items.isEmpty()) return;
        // Adding the size keeps the modulo non-negative when moving up. With 5 items, (0 - 1 + 5)
        // % 5 = 4, so the selection wraps to the last row.
        sel = (sel + dir + items.size()) % items.size();
        if (sel < winStart) winStart = sel;
        // The visible window scrolls just enough to keep the selection in view. With 8 rows,
        // selecting index 9 sets winStart to 2.
        if (sel >= winStart + Settings.completionRows) winStart = sel - Settings.completionRows + 1;
        rebuild();
    }

    // ===== context resolution =====

    private void recompute(boolean explicit) {
        // An automatic recompute runs only when autocomplete is on or the popup is already open.
        // An open popup keeps refiltering as the user types even with autocomplete off.
        if (!explicit && !Settings.autocomplete && !open) return;
        items.clear();
        if (editor == null || mode == Mode.PLAIN) { close(); return; }
        String line = editor.lineText(editor.getCursorLine());
        int col = editor.getCursorCol();

        // KubeJS script header comments are completed before string and identifier contexts.
        if (mode == Mode.KUBEJS && suggestHeader(line, col)) {
            // A header line never falls through to string or identifier completion, even when it
            // yields no suggestions.
            if (items.isEmpty()) { close(); return; }
            sel = 0; winStart = 0; openAt();
            return;
        }

        int qstart = stringSpan(line, col);
        if (qstart >= 0) {
            suggestInString(line, qstart, col, explicit);
        } else if (mode == Mode.KUBEJS) {
            suggestKube(line, col, explicit);
        } else {
            suggestIdentifier(line, col);
        }
        if (items.isEmpty()) { close(); return; }
        sel = 0; winStart = 0;
        openAt();
    }

    /** KubeJS outside a string: the member engine over the whole file, params included. */
    private void suggestKube(String line, int col, boolean explicit) {
        // The caret offset is measured in getText and then mapped with intelOffset. Only the
        // mapped offset is used against intelText.
        int off = editor.intelOffset(caretOffset(editor.getText(), editor.getCursorLine(), col));
        String text = editor.intelText();
        var index = IntelStore.get().index();
        var q = ScriptContext.analyze(text, off, index);
        if (q.kind() == Query.Kind.NONE) { suggestIdentifier(line, col); return; }
        // Without a typed prefix, only member access or an explicit trigger opens the popup.
        if (!explicit && q.prefix().isEmpty() && q.kind() != Query.Kind.MEMBERS) return;
        var hits = CompletionEngine.suggest(q, index, text, off);
        if (hits.isEmpty()) { suggestIdentifier(line, col); return; }
        replaceCol = col - q.prefix().length();
        for (var s : hits) items.add(new Sugg(s.insert(), s.detail(), s.doc(), s.args(), null, false));
    }

    // Script header lines: one matcher for a key being typed after `//`, one for a value being typed
    // after `requires:` / `ignored:` (earlier comma-separated values included, so `requires: alpha, be|`
    // completes the last one).

    private static final java.util.regex.Pattern HEADER_KEY =
            java.util.regex.Pattern.compile("^\\s*//\\s*([a-z]*)$");
    /**
     * In `// requires: alpha, be`, group 1 is `requires` and group 2 is `be`. Earlier
     * comma-separated values are consumed and are not replaced.
     */
    private static final java.util.regex.Pattern HEADER_VALUE =
            java.util.regex.Pattern.compile("^\\s*//\\s*(requires|ignored)\\s*:\\s*(?:[\\w-]+\\s*,\\s*)*([\\w-]*)$");

    /**
     * Header completion inside the leading header zone: header keys while typing a key, installed
     * mod ids for a {@code requires} value and {@code true}/{@code false} for an {@code ignored} value.
     * Returns false when the caret is not on a header key or value.
     */
    private boolean suggestHeader(String line, int col) {
        // Only the text before the caret is matched. Both patterns end in `$`, so the caret must
        // sit at the end of the key or value being typed.
        String head = line.substring(0, col);
        var k = HEADER_KEY.matcher(head);
        var v = HEADER_VALUE.matcher(head);
        boolean onKey = k.matches();
        if (!onKey && !v.matches()) return false;
        // The split limit of -1 keeps trailing empty lines, so the line count matches the editor's
        // lines.
        if (editor.getCursorLine() >= Diagnostics.headerZoneEnd(editor.getText().split("\n", -1))) return false;
        if (onKey) {
            String prefix = k.group(1);
            replaceCol = col - prefix.length(); // replace the typed part of the key
            for (String key : Diagnostics.HEADER_KEYS) {
                if (key.startsWith(prefix)) items.add(new Sugg(key + ": ", "script header", "", "", null, false));
            }
        } else {
            String prefix = v.group(2); // the segment typed since the comma, if any
            replaceCol = col - prefix.length();
            var source = v.group(1).equals("requires")
                    ? dev.pellatec.kubejsstudio.core.introspect.GameState.modIds()
                    : List.of("true", "false");
            for (String s : filter(source, prefix, "")) {
                items.add(new Sugg(s, "", "", "", null, false));
            }
        }
        return true;
    }

    // ===== .js / .ts / .zs =====

    private void suggestIdentifier(String line, int col) {
        int start = col;
        while (start > 0) {
            char ch = line.charAt(start - 1);
            // Dots count as part of the token, so `event.sh` matches `event.shaped`, and the whole
            // dotted token is replaced.
            if (Character.isLetterOrDigit(ch) || ch == '.' || ch == '_') start--;
            else break;
        }
        String token = line.substring(start, col);
        // Tokens shorter than two characters produce no suggestions, so a single typed letter
        // never opens the popup.
        if (token.length() < 2) return;
        String q = token.toLowerCase(java.util.Locale.ROOT);
        replaceCol = start;
        for (String w : identifierPool()) {
            if (w.toLowerCase(java.util.Locale.ROOT).startsWith(q)) {
                items.add(new Sugg(w, "", "", "", null, false));
            }
        }
    }

    /** Bare identifiers offered outside strings for the current mode. */
    private List<String> identifierPool() {
        return switch (mode) {
            case JSON -> JSON_LITERALS;
            case TOML -> TOML_LITERALS;
            case KUBEJS -> {
                var l = new ArrayList<String>(KUBE_API);
                l.addAll(JS_GLOBALS);
                l.addAll(JS_KEYWORDS);
                yield l;
            }
            default -> List.of();
        };
    }

    // ===== .json =====

    /**
     * Completion inside a string literal: object keys, Eta markup, component ids, or registry ids
     * chosen by the property key, the enclosing call or the script argument slot.
     */
    private void suggestInString(String line, int qstart, int col, boolean explicit) {
        String content = line.substring(qstart, col);
        String text = editor.getText();
        int off = caretOffset(text, editor.getCursorLine(), col);
        // `off - content.length()` is the string's content start in the full text, so the key is
        // read from just before the opening quote.
        String key = keyBefore(text, off - content.length());
        int opener = parentOpen(text, off);
        String parent = opener < 0 ? null : keyForOpener(text, opener, text.charAt(opener));
        boolean ingredient = ingredientContext(parent) || keyChildContext(text, opener, parent);
        if (isKeyString(text, off - content.length(), opener)) {
            suggestKeys(content, parent, ingredient, explicit, filterCall(text, opener));
            return;
        }

        // Eta markup: parameter names of the tag being typed, then tag names.
        int param = Eta.loaded() ? EtaSyntax.paramStart(content) : -1;
        // Parameter names are tried before tag names. A tag with no known parameters falls through
        // to tag-name completion.
        if (param >= 0) {
            var names = Eta.params(EtaSyntax.tagBeingTyped(content));
            if (!names.isEmpty()) {
                replaceCol = qstart + param;
                for (String p : filter(names, content.substring(param), "")) {
                    items.add(new Sugg(p + "=", "", "", "", null, false));
                }
                return;
            }
        }
        int tag = Eta.loaded() ? EtaSyntax.fragmentStart(content) : -1;
        if (tag >= 0) {
            replaceCol = qstart + tag;
            for (String name : filter(List.copyOf(Eta.tagNames()), content.substring(tag), "")) {
                items.add(new Sugg(name, "", "", "", null, false));
            }
            return;
        }
        int comp = ComponentSyntax.fragmentStart(content);
        if (comp >= 0) {
            replaceCol = qstart + comp;
            for (String id : filter(GameState.elementIds("data_component_type"), content.substring(comp), "")) {
                items.add(new Sugg(id, "", "", "", null, false));
            }
            return;
        }

        String call = mode == Mode.KUBEJS ? enclosingCall(line, qstart) : null;
        ScriptContext.Slot slot = null;
        // The argument slot is only resolved when the string lacks either a property key or a
        // parent key.
        if (mode == Mode.KUBEJS && (key == null || parent == null)) {
            String it = editor.intelText();
            SymbolIndex idx = IntelStore.get().index();
            slot = ScriptContext.argSlot(it, editor.intelOffset(off - content.length()), idx,
                    ScriptContext.heads(it, idx));
        }
        ArgKind kind = slot == null ? null : slot.kind();
        boolean fluidSlot = kind == ArgKind.FLUID_IN || kind == ArgKind.FLUID_OUT;
        // Inside the `.tags(...)` call itself the string names a registry, so no enclosing tag
        // registry is looked up there.
        String tagReg = mode == Mode.KUBEJS && !"tags".equals(call) ? enclosingTagRegistry(col) : null;
        boolean tagMethod = tagReg != null && call != null
                && (call.equals("add") || call.equals("remove") || call.equals("removeAll") || call.equals("addAll"));

        // Pattern and group values are free text, and this check runs before every branch below.
        if ("pattern".equals(key) || "group".equals(key)) return; // free text
        List<String> source;
        String prefix = "";
        String iconReg = null;
        boolean iconTags = false;
        // The branches are tried in order and the first match wins. For example, a `#` prefix
        // picks tags before any key or call context is consulted.
        if (mode == Mode.KUBEJS && ("loadClass".equals(call) || "tryLoadClass".equals(call))) {
            if (!explicit && content.isEmpty()) return;
            source = ClassIndex.names();
        } else if (content.startsWith("#")) {
            source = fluidSlot ? GameState.tagIds("fluid")
                    : kind == ArgKind.BLOCK ? GameState.tagIds("block")
                    : tagMethod ? GameState.tagIds(tagReg) : GameState.itemTagIds();
            prefix = "#";
            // The `#` is removed for matching and then added back in front of each suggestion
            // through the prefix argument.
            content = content.substring(1);
            iconReg = fluidSlot ? "fluid" : kind == ArgKind.BLOCK ? "block" : tagMethod ? tagReg : "item";
            iconTags = true;
        } else if (content.startsWith("@") && (mode == Mode.KUBEJS || ingredient)) {
            source = GameState.modIds();
            prefix = "@";
            content = content.substring(1);
        } else if ("tags".equals(call)) {
            source = GameState.tagRegistries();
        } else if (tagMethod) {
            // Inside a tags event: the first argument names a tag, later ones name entries.
            iconTags = firstCallArg(line, qstart);
            // In a tags event the first argument names a tag and any later argument names a
            // registry entry.
            source = iconTags ? GameState.tagIds(tagReg) : GameState.elementIds(tagReg);
            iconReg = tagReg;
        } else if (kind == ArgKind.ITEM_IN || kind == ArgKind.ITEM_OUT) {
            // Keep a typed `2x ` count in front of the suggested id.
            var cm = COUNT_PREFIX.matcher(content);
            // For `2x minec`, the prefix becomes `2x ` and matching uses `minec`, so accepting
            // keeps the count in front of the id.
            if (cm.find()) {
                prefix = cm.group();
                content = content.substring(cm.end());
            }
            source = GameState.itemIds();
            iconReg = "item";
        } else if (kind == ArgKind.BLOCK) {
            source = GameState.elementIds("block");
            iconReg = "block";
        } else if (fluidSlot) {
            source = GameState.elementIds("fluid");
            iconReg = "fluid";
        } else if ("registry".equals(call) && firstCallArg(line, qstart)) {
            source = GameState.builderRegistries();
        } else if (slot != null && slot.registry() != null) {
            source = GameState.builderTypes(slot.registry());
        } else if ("tag".equals(key)) {
            source = GameState.itemTagIds();
            iconReg = "item";
            iconTags = true;
        } else if ("mod".equals(key) || "mod".equals(call)) {
            source = GameState.modIds();
        } else if ("loot_table".equals(key)
                || "name".equals(key) && "minecraft:loot_table".equals(siblingType(text, opener))
                || key == null && call != null && call.toLowerCase(Locale.ROOT).contains("loottable")) {
            source = GameState.lootTableIds();
        } else if ("type".equals(key)) {
            // A `type` inside a result or ingredient object gets no recipe types.
            if ("result".equals(parent) || ingredient) return;
            source = GameState.recipeTypeIds();
        } else if ("category".equals(key)) {
            source = CATEGORIES;
        } else if ("translate".equals(key) || "translate".equals(call) || "translatable".equals(call)) {
            source = GameState.langKeys();
        } else if ("block".equals(key)) {
            source = GameState.elementIds("block");
            iconReg = "block";
        } else if ("fluid".equals(key)) {
            source = GameState.elementIds("fluid");
            iconReg = "fluid";
        } else if (mode == Mode.KUBEJS && ("id".equals(call)
                || "id".equals(key) && !"result".equals(parent) && !"output".equals(parent))) {
            source = GameState.recipeIds();
        } else if ("item".equals(key) || "id".equals(key) || "ingredient".equals(key)
                || "base".equals(key) || "addition".equals(key) || "template".equals(key)
                || "output".equals(key) || "input".equals(key) || "result".equals(key)) {
            source = GameState.itemIds();
            iconReg = "item";
        } else {
            // Loose strings in scripts default to item ids.
            if (mode != Mode.KUBEJS) return;
            if (!explicit && content.isEmpty()) return;
            source = GameState.itemIds();
            iconReg = "item";
        }
        // The replacement covers the whole string content up to the caret, so the re-added `#`,
        // `@` or count prefix is written back.
        replaceCol = qstart;
        for (String v : filter(source, content, prefix)) {
            items.add(new Sugg(v, "", "", "", iconReg, iconTags));
        }
    }

    /** Object keys: component ids, filter keys in remove/replace calls, or recipe/result/ingredient keys. */
    private void suggestKeys(String content, String parent, boolean ingredient, boolean explicit, boolean filterCall) {
        if (!explicit && content.isEmpty()) return;
        replaceCol = editor.getCursorCol() - content.length();
        if ("components".equals(parent)) {
            for (String id : filter(GameState.elementIds("data_component_type"), content, "")) {
                items.add(new Sugg(id, "", "", "", null, false));
            }
            return;
        }
        // Filter keys are offered only at the top level of a remove or replace argument, or inside
        // `not` and `or`. Any other unknown parent gets no keys.
        List<String> source = filterCall && (parent == null || "not".equals(parent) || "or".equals(parent))
                ? FILTER_KEYS
                : parent == null ? RECIPE_KEYS
                : "result".equals(parent) ? RESULT_KEYS : ingredient ? INGREDIENT_KEYS : List.of();
        for (String key : filter(source, content, "")) {
            items.add(new Sugg(key, "", "", "", null, false));
        }
    }

    /** Whether the nearest enclosing call argument is of remove / replaceInput / replaceOutput. */
    private static boolean filterCall(String text, int opener) {
        // The scan walks outward through the enclosing brackets. The first bracket directly
        // preceded by `(` decides the result from the call name in front of it. For
        // `event.remove({"|` the name is `remove`.
        for (int at = opener; at >= 0; at = parentOpen(text, at)) {
            int i = at - 1;
            while (i >= 0 && Character.isWhitespace(text.charAt(i))) i--;
            if (i >= 0 && text.charAt(i) == '(') {
                int e = i;
                while (i > 0 && isIdentChar(text.charAt(i - 1))) i--;
                String name = text.substring(i, e);
                return name.equals("remove") || name.equals("replaceInput") || name.equals("replaceOutput");
            }
        }
        return false;
    }

    /** Prefix matches first, then substring matches, at most 60, each with {@code prefix} in front. */
    private static List<String> filter(List<String> source, String content, String prefix) {
        String q = content.toLowerCase(Locale.ROOT);
        var starts = new ArrayList<String>();
        var contains = new ArrayList<String>();
        for (String s : source) {
            String low = s.toLowerCase(Locale.ROOT);
            if (low.startsWith(q)) starts.add(prefix + s);
            else if (low.contains(q)) contains.add(prefix + s);
            // Scanning stops at 60 prefix matches. The total is then capped at 60 with prefix
            // matches first, so 50 prefix and 30 substring matches give 50 + 10.
            if (starts.size() >= 60) break;
        }
        starts.addAll(contains);
        return starts.size() > 60 ? starts.subList(0, 60) : starts;
    }

    /**
     * Content start of the string literal still open at {@code upTo} on this line, or -1.
     * Single quotes only open strings in KubeJS and TOML.
     */
    private int stringSpan(String line, int upTo) {
        int qstart = -1;
        char quote = 0;
        for (int i = 0; i < upTo; i++) {
            char ch = line.charAt(i);
            // A character right after a backslash is skipped, so `\"` does not open or close a
            // string.
            if (ch == '\\') {
                i++;
                continue;
            }
            // `&&` binds tighter than `||`. A double quote always opens a string, while a single
            // quote opens one only in KubeJS and TOML.
            if (quote == 0 && (ch == '"' || ch == '\'' && (mode == Mode.KUBEJS || mode == Mode.TOML))) {
                quote = ch;
                qstart = i + 1;
            } else if (ch == quote) {
                quote = 0;
                qstart = -1;
            }
        }
        // The return value is the column after the quote, which is where the replaced content
        // starts.
        return quote == 0 ? -1 : qstart;
    }

    /** Offset in {@code text} of the given line and column. */
    private int caretOffset(String text, int line, int col) {
        int off = 0, seen = 0;
        // Only the first `line` newlines are counted. The column is added to the start offset of
        // that line.
        for (int i = 0; i < text.length() && seen < line; i++) {
            if (text.charAt(i) == '\n') { seen++; off = i + 1; }
        }
        return off + col;
    }

    /** A string directly after {@code {} or {@code ,} inside an object is a key. */
    private static boolean isKeyString(String text, int qstart, int opener) {
        // `qstart - 1` is the opening quote, so the text checked is everything before that quote
        // with trailing whitespace removed.
        String before = text.substring(0, Math.max(0, qstart - 1)).stripTrailing();
        return opener >= 0 && text.charAt(opener) == '{' && !before.isEmpty()
                && (before.endsWith("{") || before.endsWith(","));
    }

    private static boolean ingredientContext(String key) {
        return "ingredients".equals(key) || "ingredient".equals(key) || "base".equals(key) || "addition".equals(key)
                || "template".equals(key) || "key".equals(key);
    }

    /** An object nested one level inside a shaped recipe's {@code key} map. */
    private static boolean keyChildContext(String text, int opener, String parent) {
        return !"key".equals(parent) && opener >= 0 && "key".equals(parentKey(text, opener));
    }

    private static String parentKey(String text, int caret) {
        int opener = parentOpen(text, caret);
        return opener < 0 ? null : keyForOpener(text, opener, text.charAt(opener));
    }

    /** Index of the innermost unclosed bracket before {@code caret}, skipping strings; -1 at top level. */
    private static int parentOpen(String text, int caret) {
        int start = stringStart(text, caret);
        var closers = new ArrayList<Character>();
        // When the caret sits inside a string, scanning starts before that string's opening quote.
        // Otherwise that quote would be read as the end of a literal to skip over.
        for (int i = start < 0 ? caret - 1 : start - 1; i >= 0; i--) {
            char c = text.charAt(i);
            if (c == '"' || c == '\'') {
                // The scan jumps to the literal's opening quote, and the loop's decrement then
                // continues before it. A result of -1 ends the scan.
                i = stringStartBefore(text, i, c); // jump over the whole literal
            } else if (c == '}' || c == ']' || c == ')') {
                closers.add(c);
            } else if (c == '{' || c == '[' || c == '(') {
                char close = c == '{' ? '}' : c == '[' ? ']' : ')';
                // A closer that does not match this opener, or no pending closer at all, makes
                // this bracket the innermost unclosed one.
                if (closers.isEmpty() || closers.get(closers.size() - 1) != close) return i;
                closers.remove(closers.size() - 1);
            }
        }
        return -1;
    }

    /** Index of the opening quote of the string still open at {@code end}, or -1. */
    private static int stringStart(String text, int end) {
        char quote = 0;
        int start = -1;
        for (int i = 0; i < end; i++) {
            char c = text.charAt(i);
            if (escaped(text, i)) continue;
            if (quote == 0 && (c == '"' || c == '\'')) {
                quote = c;
                start = i;
            } else if (c == quote) {
                quote = 0;
                start = -1;
            }
        }
        return quote == 0 ? -1 : start;
    }

    private static int stringStartBefore(String text, int end, char quote) {
        for (int i = end - 1; i >= 0; i--) {
            if (text.charAt(i) == quote && !escaped(text, i)) return i;
        }
        return -1;
    }

    /** Odd number of backslashes right before {@code pos}. */
    private static boolean escaped(String text, int pos) {
        int slashes = 0;
        for (int i = pos - 1; i >= 0 && text.charAt(i) == '\\'; i--) slashes++;
        return (slashes & 1) != 0;
    }

    /** The key whose value the bracket at {@code open} starts; an object in an array takes the array's key. */
    private static String keyForOpener(String text, int open, char c) {
        int keyOpen = open;
        if (c == '{') {
            while (keyOpen > 0 && Character.isWhitespace(text.charAt(keyOpen - 1))) keyOpen--;
            // An object inside an array takes the array's key, so both `"x": {` and `"x": [{`
            // resolve to `x`, as do later objects such as `"x": [{...}, {`.
            if (keyOpen > 0 && text.charAt(keyOpen - 1) == '[') keyOpen--;
            else if (keyOpen > 0 && text.charAt(keyOpen - 1) == ',') {
                int arr = parentOpen(text, open);
                if (arr >= 0 && text.charAt(arr) == '[') keyOpen = arr;
            }
        }
        // The bracket position is treated as if a quote stood there, so keyBefore reads the text
        // just before it. In `"ingredients": [ {`, the brace steps back to the `[` and the key is
        // `ingredients`.
        return keyBefore(text.substring(0, keyOpen) + "\"", keyOpen + 1);
    }

    private static final Pattern SIBLING_TYPE = Pattern.compile("\"type\"\\s*:\\s*\"([^\"]+)\"");

    /** The {@code "type"} value found in the block starting at {@code open}, or {@code null}. */
    private static String siblingType(String text, int open) {
        if (open < 0) return null;
        int depth = 0;
        for (int i = open; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '{' || c == '[') {
                depth++;
            } else if ((c == '}' || c == ']') && --depth == 0) {
                // The first `"type"` anywhere in the block is returned, including one inside a
                // nested object.
                Matcher m = SIBLING_TYPE.matcher(text.substring(open, i));
                return m.find() ? m.group(1) : null;
            }
        }
        return null;
    }

    /** Registry path of the {@code .tags('…', …)} callback body the caret is in, or {@code null}. */
    private String enclosingTagRegistry(int col) {
        String text = editor.getText();
        int off = caretOffset(text, editor.getCursorLine(), col);
        Matcher m = TAGS_CALL.matcher(text);
        String reg = null;
        // Only `.tags(` matches that start before the caret are checked. A later match whose body
        // contains the caret overrides an earlier one, so the last enclosing callback wins.
        while (m.find() && m.start() < off) {
            int brace = text.indexOf('{', m.end());
            // The body is the first `{` after the match. The caret counts as inside up to and
            // including the closing brace, or up to the end of the text when the brace is
            // unclosed.
            if (brace >= 0 && brace < off && off <= matchBrace(text, brace)) reg = m.group(1);
        }
        if (reg == null) return null;
        int c = reg.indexOf(':');
        // The namespace is dropped, so `minecraft:item` gives `item`. A registry with no colon is
        // returned as is.
        return c >= 0 ? reg.substring(c + 1) : reg;
    }

    /** Index of the brace closing the one at {@code open}, or the text length when unclosed. */
    private static int matchBrace(String text, int open) {
        int depth = 0;
        for (int i = open; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '{') depth++;
            else if (c == '}' && --depth == 0) return i;
        }
        return text.length();
    }

    /** The string is the first argument: only {@code (} and whitespace precede its quote. */
    private static boolean firstCallArg(String line, int qstart) {
        return line.substring(0, Math.max(0, qstart - 1)).stripTrailing().endsWith("(");
    }

    /**
     * The call enclosing the string (the identifier right before the innermost unmatched {@code (}
     * scanning back from the quote), {@code null} when a bracket or brace opens first.
     */
    private static String enclosingCall(String line, int qstart) {
        int depth = 0;
        // The scan starts at `qstart - 2`, skipping the opening quote. Closers seen on the way
        // raise the depth, so finished inner calls are passed over.
        for (int i = qstart - 2; i >= 0; i--) {
            char c = line.charAt(i);
            if (c == ')' || c == ']' || c == '}') depth++;
            else if (c == '[' || c == '{') { if (depth == 0) return null; depth--; }
            else if (c == '(') {
                if (depth > 0) { depth--; continue; }
                int e = i, s = i;
                while (s > 0 && isIdentChar(line.charAt(s - 1))) s--;
                // A `(` with no identifier before it gives an empty name rather than null.
                return s < e ? line.substring(s, e) : "";
            }
        }
        return null;
    }

    private static String keyBefore(String line, int qstart) {
        String before = line.substring(0, Math.max(0, qstart - 1)).stripTrailing();
        if (!before.endsWith(":")) return null; // array element or no key context
        String b = before.substring(0, before.length() - 1).stripTrailing();
        if (b.endsWith("\"")) {
            // The search starts at `length - 2` so it skips the key's closing quote.
            int s = b.lastIndexOf('"', b.length() - 2);
            return s < 0 ? null : b.substring(s + 1, b.length() - 1);
        }
        // An unquoted key such as `item:` in a script object is read as a run of letters, digits
        // and underscores.
        int s = b.length();
        while (s > 0 && (Character.isLetterOrDigit(b.charAt(s - 1)) || b.charAt(s - 1) == '_')) s--;
        return s == b.length() ? null : b.substring(s);
    }

    private static boolean isIdentChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$';
    }

    // ===== acceptance =====

    private void accept() {
        if (sel < 0 || sel >= items.size()) { close(); return; }
        var s = items.get(sel);
        String insert = s.insert, detail = s.detail, args = s.args;
        // Suggestions with an icon registry are plain ids and never receive call syntax.
        boolean kube = mode == Mode.KUBEJS && s.iconReg == null;
        String line = editor.lineText(editor.getCursorLine());
        int col = editor.getCursorCol();
        // Never append call syntax when `(` already follows the caret.
        boolean beforeParen = col < line.length() && line.charAt(col) == '(';
        // A detail containing `(event:` marks a method that takes an event callback.
        boolean isEvent = kube && detail.contains("(event:");
        // Event methods get a callback body inserted whole; caret lands inside the empty body.
        if (isEvent && !beforeParen) {
            String indent = leadingWs(line);
            String target = detail.contains("(target: String")
                    ? "'target', " : "";
            String body = insert + "(" + target + "event => {\n" + indent + "  \n" + indent + "})";
            // With a two-space indent the body is `x(event => {\n    \n  })`, so the caret index
            // is the first newline plus one, plus 2 for the indent, plus 2 for the inner step.
            // That puts it on the blank line inside the braces.
            int caretIdx = body.indexOf('\n') + 1 + indent.length() + 2; // after `event => {\n  `
            applyAccept(col, body, caretIdx);
            return;
        }
        String ins = insert;
        int caretIdx = -1;
        if (kube && !beforeParen) {
            if (args.isEmpty() && detail.startsWith(insert + "(")) {
                // No argument template: a no-arg signature inserts `()`, anything else empty parens
                // with the caret inside.
                args = detail.startsWith(insert + "()") ? "()" : null;
            }
            if (args == null) { ins = insert + "()"; caretIdx = insert.length() + 1; } // parens, caret inside
            else if (!args.isEmpty()) {
                ins = insert + args;
                // Caret rests in the first argument, past its opening quote, bracket or brace.
                if (!args.equals("()")) {
                    caretIdx = insert.length() + 1;
                    // The args string starts with `(`, so index 1 is the first character of the
                    // first argument. For insert `of` and args `('')`, the caret index is 2 + 1 +
                    // 1 = 4, between the quotes.
                    char c0 = args.charAt(1);
                    if (c0 == '\'' || c0 == '[' || c0 == '{') caretIdx++;
                }
            }
        }
        applyAccept(col, ins, caretIdx);
    }

    /** Splice an accepted insert over [replaceCol, toCol] of the caret's line, caret at line+offset. */
    private void applyAccept(int toCol, String insert, int caretIdx) {
        // The replaceRange call fires the editor's change listeners. While this flag is set,
        // onDocChanged returns at once, so the accept does not refilter and reopen the popup over
        // its own insert.
        accepting = true;
        int baseLine = editor.getCursorLine();
        editor.replaceRange(replaceCol, toCol, insert);
        if (caretIdx >= 0) {
            String pre = insert.substring(0, caretIdx);
            int nl = 0, last = -1;
            for (int i = 0; i < pre.length(); i++) if (pre.charAt(i) == '\n') { nl++; last = i; }
            // A single-line insert keeps the caret on the same line, at replaceCol plus caretIdx.
            // Otherwise the caret moves down one line per newline, and its column is the count of
            // characters after the last newline. For example, `x(event => {\n    ` gives one line
            // down, column 4.
            if (nl == 0) editor.moveCaret(baseLine, replaceCol + caretIdx);
            else editor.moveCaret(baseLine + nl, pre.length() - last - 1);
        }
        accepting = false;
        close();
    }

    private static String leadingWs(String s) {
        int i = 0;
        while (i < s.length() && s.charAt(i) == ' ') i++;
        return s.substring(0, i);
    }

    // ===== rendering =====

    private static final int DOC_MAX_H = 49; // cap on the doc text height
    private static final int GAP = 4; // space between the caret line and the popup

    private void openAt() {
        var mui = anchor.getModularUI();
        if (mui == null) { open = false; return; }
        var host = mui.ui.rootElement;
        int cx = editor.caretScreenX();
        int caretTop = editor.caretScreenY();
        int lh = Math.round(editor.lineHeight());
        // Open above the caret when it would run off the bottom.
        boolean hasDoc = !items.get(0).detail.isEmpty() || !items.get(0).doc.isEmpty();
        // With 5 items, 8 rows and a doc, the estimate is 5 * 14 + 49 + 30 = 149.
        int estHeight = Math.min(items.size(), Settings.completionRows) * ROW_H
                + (hasDoc ? DOC_MAX_H + 30 : 10);
        // The popup flips above the caret only if it also fits above it.
        boolean above = caretTop + lh + GAP + estHeight > mui.getScreenHeight()
                && caretTop - estHeight - GAP > 0;
        // Start at the caret, shifted left only as far as needed to stay on screen.
        int width = popupWidth();
        float maxLeft = mui.getScreenWidth() - width - 2 - host.getContentX();
        // Coordinates are relative to the root element. The left edge is clamped between 0 and the
        // last position that keeps the popup on screen, and 0 wins when the popup is wider than
        // the screen.
        float left = Math.max(0f, Math.min(cx - host.getContentX(), maxLeft));
        float top = (above ? caretTop - estHeight - GAP : caretTop + lh + GAP) - host.getContentY();

        if (popup != null && popup.getParent() != null) popup.getParent().removeChild(popup);
        popup = new UIElement();
        popup.addClass("completion-popup");
        popup.setOverflowVisible(false); // clip rows to the popup bounds
        popup.getStyle().zIndex(300);
        popup.layout(l -> {
            l.positionType(TaffyPosition.ABSOLUTE);
            l.flexDirection(FlexDirection.COLUMN);
            l.width(width);
            l.left(left);
            l.top(top);
        });
        host.addChild(popup);
        open = true;
        rebuild();
    }

    private int popupWidth() {
        var f = Minecraft.getInstance().font;
        boolean icons = false;
        int content = 0;
        for (var s : items) {
            icons |= s.iconReg != null;
            int nw = f.width(s.insert);
            if (!s.detail.isEmpty()) nw += 12 + f.width(s.detail); // detail plus the space before it
            content = Math.max(content, nw);
        }
        int w = content + 14 + (icons ? 16 : 0); // row padding and gaps, plus the icon cell
        // The width is clamped between 140 and 340 pixels, and longer text is cut off by the rows.
        return Math.max(140, Math.min(w, 340));
    }

    private void rebuild() {
        if (popup == null) return;
        // The child list is copied first, because children are removed while iterating.
        for (var c : new ArrayList<>(popup.getChildren())) popup.removeChild(c);
        int end = Math.min(items.size(), winStart + Settings.completionRows);
        for (int i = winStart; i < end; i++) popup.addChild(row(i));
        var s = items.get(sel);
        if (!s.detail.isEmpty() || !s.doc.isEmpty()) popup.addChild(docBox(s));
    }

    private static final int ROW_H = 14; // fits the 12px icon

    private UIElement row(int i) {
        var s = items.get(i);
        boolean selected = i == sel;
        var el = new UIElement().layout(l -> {
            l.flexDirection(FlexDirection.ROW);
            l.alignItems(AlignItems.CENTER);
            l.widthPercent(100);
            l.height(ROW_H);
            l.gapAll(4);
            l.paddingLeft(3);
            l.paddingRight(3);
        }).addClass(selected ? "id-row-sel" : "id-row");
        if (s.iconReg != null) {
            var stacks = iconFor(s);
            if (stacks.length > 0) {
                var icon = new UIElement().layout(l -> { l.width(12); l.height(12); l.flexShrink(0); })
                                          .style(st -> st.backgroundTexture(new ItemStackTexture(stacks)));
                el.addChild(icon);
            }
        }
        // Name and detail start at their text width and shrink to fit the row.
        var f = Minecraft.getInstance().font;
        var name = new Label().setText(s.insert, false);
        name.addClass(selected ? "id-selected" : "muted");
        name.textStyle(st -> st.textWrap(TextWrap.HIDE));
        name.layout(l -> { l.width(f.width(s.insert)); l.minWidth(40); l.flexGrow(1); l.flexShrink(1); });
        el.addChild(name);
        if (!s.detail.isEmpty()) {
            var detail = new Label().setText(s.detail, false);
            detail.addClass("member-override");
            detail.textStyle(st -> st.textWrap(TextWrap.HIDE));
            detail.layout(l -> { l.width(f.width(s.detail)); l.minWidth(0); l.flexShrink(1); });
            el.addChild(detail);
        }
        el.addEventListener("mouseDown", ev -> {
            // Each row captures its own index, and only the left button selects and accepts.
            if (ev.button == 0) { sel = i; accept(); }
        });
        return el;
    }

    private UIElement docBox(Sugg s) {
        var box = new UIElement().layout(l -> {
            l.flexDirection(FlexDirection.COLUMN);
            l.widthPercent(100);
            l.gapAll(1);
            l.paddingLeft(3);
            l.paddingRight(3);
            l.paddingTop(2);
        }).addClass("completion-doc");
        if (!s.detail.isEmpty()) {
            var head = new Label().setText(s.detail, false);
            head.addClass("accent");
            // Long signatures wrap instead of widening the popup.
            head.textStyle(st -> st.textWrap(TextWrap.WRAP).adaptiveHeight(true));
            head.layout(l -> l.widthPercent(100));
            box.addChild(head);
        }
        if (!s.doc.isEmpty()) {
            var doc = new Label().setText(s.doc, false);
            doc.addClass("muted");
            doc.textStyle(st -> st.textWrap(TextWrap.WRAP).adaptiveHeight(true));
            // Cap the height; longer docs are clipped.
            doc.layout(l -> { l.widthPercent(100); l.maxHeight(DOC_MAX_H); });
            doc.setOverflowVisible(false);
            box.addChild(doc);
        }
        return box;
    }

    private static final ItemStack[] EMPTY_ICONS = {};

    private static ItemStack[] iconFor(Sugg s) {
        String bare = s.insert.startsWith("#") ? s.insert.substring(1) : s.insert;
        // Ids written with `#` or flagged as tags show up to 8 tag member stacks.
        if (s.insert.startsWith("#") || s.iconTags) {
            var l = dev.pellatec.kubejsstudio.core.introspect.GameState.tagStacks(s.iconReg, bare);
            if (l.isEmpty()) return EMPTY_ICONS;
            int n = Math.min(l.size(), 8);
            return l.subList(0, n).toArray(ItemStack[]::new);
        }
        var st = dev.pellatec.kubejsstudio.core.introspect.GameState.iconFor(s.iconReg, bare);
        return st.isEmpty() ? EMPTY_ICONS : new ItemStack[]{st};
    }

}
