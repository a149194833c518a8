package dev.pellatec.kubejsstudio.client.ui.kit;

import com.lowdragmc.lowdraglib2.client.font.LDFonts;
import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.texture.SDFRectTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.UIElementRenderer;
import com.lowdragmc.lowdraglib2.gui.ui.UIElementRendererRegistry;
import com.lowdragmc.lowdraglib2.gui.ui.data.Cursor;
import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollDisplay;
import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollerMode;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextArea;
import com.lowdragmc.lowdraglib2.gui.ui.elements.codeeditor.CodeEditor;
import com.lowdragmc.lowdraglib2.gui.ui.elements.codeeditor.StyledLine;
import com.lowdragmc.lowdraglib2.gui.ui.elements.codeeditor.StyledText;
import com.lowdragmc.lowdraglib2.gui.ui.elements.codeeditor.language.StyleManager;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.IGUIContext;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.UIElementClientRenderers;
import com.lowdragmc.lowdraglib2.gui.util.DrawerHelperClient;
import com.lowdragmc.lowdraglib2.utils.TextUtilities;

import dev.pellatec.kubejsstudio.client.Hotkeys;
import dev.pellatec.kubejsstudio.client.Settings;
import dev.pellatec.kubejsstudio.client.intel.Diagnostics;
import dev.pellatec.kubejsstudio.client.intel.EtaSyntax;
import dev.pellatec.kubejsstudio.client.intel.IntelStore;
import dev.pellatec.kubejsstudio.client.intel.KubeSchemas;
import dev.pellatec.kubejsstudio.client.intel.Problems;
import dev.pellatec.kubejsstudio.client.intel.RhinoSyntax;
import dev.pellatec.kubejsstudio.client.ui.theme.Palette;
import dev.pellatec.kubejsstudio.compat.eta.Eta;
import dev.pellatec.kubejsstudio.core.introspect.GameState;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

/**
 * A {@link CodeEditor} extended with smart editing (word navigation, word delete, auto-close,
 * auto-indent, tab indent/dedent, undo coalescing), soft wrap ({@link Settings#wordWrap})
 * and KubeJS intelligence - diagnostics squiggles, inline item icons on id literals,
 * hyperlinks and Eta tag previews.
 *
 * Wrapping is layout-based: a {@link WrapLayout} maps logical columns to visual rows, and
 * placement, hit tests, cursor moves and selection bands route through it while wrapping.
 */
public class StudioEditor extends CodeEditor {
    /**
     * Trailing punctuation is allowed in a match, so openLinkAt strips it before opening.
     */
    private static final Pattern URL = Pattern.compile("https?://[\\w./#?&=%~:+,;@!$*'()-]+");
    /**
     * Group 1 is a lowercase namespaced id with an optional leading '#', such as minecraft:stone
     * from "'minecraft:stone'". Ids with uppercase letters do not match.
     */
    private static final Pattern STR_ID = Pattern.compile("['\"](#?[a-z0-9_.-]+:[a-z0-9_./-]+)['\"]");
    private static final float ICON_SLOT = 12f; // layout advance reserved per icon, base px

    /** Icon anchor columns on one line and the items to cycle through under each. */
    private record IconDeco(int[] cols, List<List<ItemStack>> stacks) {
    }

    /** A half-open column range styled by the concatenated open Eta tags in {@code open}. */
    private record EtaSpan(int start, int end, String open) {
    }

    private static final IconDeco NO_ICONS = new IconDeco(new int[0], List.of());
    private static final Map<String, List<ItemStack>> idStacks = new HashMap<>();
    private static final Map<String, IconDeco> iconCache = new HashMap<>();
    private static int iconGen;

    /** Reload hook: drops cached item lookups and icon decorations. */
    public static void dataReloaded() {
        idStacks.clear();
        iconCache.clear();
        iconGen++;
    }

    private final List<Consumer<GUIContext>> overlayPainters = new ArrayList<>();
    private FindBar findBar;
    private CompletionPopup.Mode diagMode = CompletionPopup.Mode.PLAIN;
    private String scriptType;                  // "server_scripts" etc., passed to the diagnostics scan
    private Path sourcePath;                    // disk file - enables reload-report markers
    private int problemsGen = -1;
    // Snippet mode: snippetHead prefixes the text and "})" closes it. Diagnostics see
    // head + text + closer; markers unwrap back into editor coordinates.
    private String snippetHead;
    private List<Diagnostics.Marker> markers = List.of();
    private boolean diagDirty;
    private long diagAt;
    private float gutterPad = -1f;
    private boolean gutterLineNumbers;
    private boolean etaInline;

    /** Soft-wrap layout mapping logical lines to visual rows. */
    private final WrapLayout wrap = new WrapLayout();
    private boolean wrapDirty = true;
    private boolean wrapOn;
    private boolean wrapIcons;
    private float wrapWidth = -1f;
    private float wrapFontSize = -1f;
    private Identifier wrapFont;
    private float wrapScrollY;
    // Per-line glyph advances by column (scaled px, icon slots included), keyed by line
    // content. The previous generation is reused during a rebuild unless the metrics changed,
    // so only newly seen lines are measured.
    private Map<String, float[]> adv = new HashMap<>();
    private Map<String, float[]> advPrev = Map.of();
    private int advGen;

    private enum Edit {
        OTHER, TYPE, DELETE
    }

    // Undo coalescing. pending* is the edit in flight (set by the mutators below), run* is
    // the edit that ran last. A continuation of the same run skips its history snapshot, so
    // a word, a run of spaces or a run of deletions undoes as one unit.
    private Edit pending = Edit.OTHER;
    private Edit run = Edit.OTHER;
    private char pendingChar;
    private char runChar;
    private long editAt;
    private int editLine = -1;
    private int editCol = -1;

    static {
        UIElementClientRenderers.init();
        UIElementRendererRegistry.register(StudioEditor.class, new Renderer());
        UIElementRendererRegistry.register(TextArea.ContentView.class, new ContentRenderer());
    }

    public StudioEditor() {
        Palette p = Palette.current();
        setLanguage(StudioLanguages.JAVASCRIPT);
        // Token roles colored from the palette.
        setStyleManager(buildStyleManager());
        // No content-view background; the editor paints its own inset fill.
        contentView.style(s -> s.backgroundTexture(IGuiTexture.EMPTY));
        // Configured editor font, size and text shadow.
        Identifier editorFont = Settings.font(Settings.editorFont);
        getTextAreaStyle()
                .font(editorFont == null ? FontDescription.DEFAULT.id() : editorFont)
                .fontSize(Settings.clampSize(Settings.editorFontSize))
                .textShadow(Settings.editorTextShadow)
                .textColor(p.synText())
                .cursorColor(p.accent());
        // Middle-click paste, Ctrl+click links and marker-strip clicks.
        contentView.addEventListener("mouseDown", this::onContentMouseDown);
        savedSnapshot = getValue();
        updateGutter();
        registerValueListener(v -> {
            markDiagDirty();
            updateGutter();
            if (findBar != null) {
                findBar.onTextChanged();
            }
            if (onChanged != null) {
                onChanged.run();
            }
        });
    }

    /** Style manager mapping every token role to a palette color; the default is the general text color. */
    private static StyleManager buildStyleManager() {
        Palette p = Palette.current();
        StyleManager sm = new StyleManager();
        Map<String, Style> m = sm.getStyleMap();
        m.put("Keyword", Style.EMPTY.withColor(p.synKey()));
        m.put("Identifier", Style.EMPTY.withColor(p.synText()));
        m.put("String", Style.EMPTY.withColor(p.synStr()));
        m.put("TagString", Style.EMPTY.withColor(p.warn()));
        m.put("IdString", Style.EMPTY.withColor(p.synGlobal()));
        m.put("Global", Style.EMPTY.withColor(p.synGlobal()));
        m.put("CallTarget", Style.EMPTY.withColor(p.synGlobal()));
        m.put("Comment", Style.EMPTY.withColor(p.synComment()));
        // Header comments stand out.
        m.put("Header", Style.EMPTY.withColor(p.synGlobal()));
        m.put("Number", Style.EMPTY.withColor(p.synNum()));
        m.put("Operator", Style.EMPTY.withColor(p.synPunct()));
        // JSON roles.
        m.put("JsonKey", Style.EMPTY.withColor(p.synKey()));
        m.put("Literal", Style.EMPTY.withColor(p.synLit()));
        m.put("Punctuation", Style.EMPTY.withColor(p.synPunct()));
        // TOML sections and keys.
        m.put("TomlSection", Style.EMPTY.withColor(p.synKey()));
        m.put("TomlKey", Style.EMPTY.withColor(p.synKey()));
        // Log highlighting: timestamps and brackets dim, levels by severity, stack frames
        // muted, exceptions red.
        m.put("LogTimestamp", Style.EMPTY.withColor(p.textDim()));
        m.put("LogThreadBracket", Style.EMPTY.withColor(p.textDim()));
        m.put("LogLevelError", Style.EMPTY.withColor(p.error()));
        m.put("LogLevelWarn", Style.EMPTY.withColor(p.warn()));
        m.put("LogLevelDebug", Style.EMPTY.withColor(p.textMuted()));
        m.put("LogLevelInfo", Style.EMPTY.withColor(p.synText()));
        m.put("LogBracketGroup", Style.EMPTY.withColor(p.textDim()));
        m.put("LogStackAt", Style.EMPTY.withColor(p.textMuted()));
        m.put("LogMore", Style.EMPTY.withColor(p.textMuted()));
        m.put("LogCausedBy", Style.EMPTY.withColor(p.textMuted()));
        m.put("LogException", Style.EMPTY.withColor(p.error()));
        sm.setDefaultStyle(Style.EMPTY.withColor(p.synText()));
        return sm;
    }

    /** Inserts text at the caret, replacing any selection. */
    public void insertAtCaret(String text) {
        insertText(text);
    }

    /** Insert mod/item id. Inside a string literal bare, else quoted. */
    public void insertId(String id) {
        insertAtCaret(caretInString() ? id : "'" + id + "'");
    }

    /** Inserts text, indenting every new line with the current line's leading whitespace. */
    public void insertBlock(String text) {
        String line = lines.get(getCursorLine());
        int i = 0;
        // Tabs count as indentation here, unlike leadingWs, which counts spaces only.
        while (i < line.length() && (line.charAt(i) == ' ' || line.charAt(i) == '\t')) {
            i++;
        }
        insertAtCaret(text.replace("\n", "\n" + line.substring(0, i)));
    }

    /**
     * Inserts a snippet: every line after the first takes the start line's leading whitespace
     * (like {@link #insertBlock}), and the first {@code $0} - if present - is removed and the
     * caret lands there instead of at the end.
     */
    public void insertSnippet(String body) {
        int baseLine = hasSelection() ? selRange()[0] : getCursorLine();
        int baseCol = hasSelection() ? selRange()[1] : getCursorCol();
        String line = lines.get(baseLine);
        int i = 0;
        while (i < line.length() && (line.charAt(i) == ' ' || line.charAt(i) == '\t')) {
            i++;
        }
        String expanded = body.replace("\n", "\n" + line.substring(0, i));
        // Only the first "$0" is replaced. Any later one is inserted literally.
        int marker = expanded.indexOf("$0");
        if (marker < 0) {
            insertAtCaret(expanded);
            return;
        }
        String pre = expanded.substring(0, marker);
        insertAtCaret(pre + expanded.substring(marker + 2));
        // Caret where "$0" stood: rows advance past the inserted newlines.
        int nl = 0, last = -1;
        for (int k = 0; k < pre.length(); k++) {
            if (pre.charAt(k) == '\n') {
                nl++;
                last = k;
            }
        }
        // A caret on the first line is offset from the insert column. A later line measures from
        // its last newline. For a body "if (x) {\n$0\n}" on an indent of two spaces, pre is "if
        // (x) {\n  " and the caret lands two columns into the next line.
        if (nl == 0) {
            setCursor(baseLine, baseCol + pre.length());
        } else {
            setCursor(baseLine + nl, pre.length() - last - 1);
        }
    }

    /** Whole-document replace as one undo step; the saved snapshot is kept. */
    public void replaceText(String text) {
        pushHistory();
        // The -1 limit keeps trailing empty lines, so "a\n" stays two lines and round-trips
        // through getText.
        setValue(text.split("\n", -1), false);
        markDiagDirty();
        updateGutter();
        if (findBar != null) {
            findBar.onTextChanged();
        }
        if (onChanged != null) {
            onChanged.run();
        }
    }

    /** Whether the caret sits inside a quoted string on its line. */
    private boolean caretInString() {
        String line = lines.get(getCursorLine());
        int upTo = getCursorCol();
        char quote = 0;
        for (int i = 0; i < upTo; i++) {
            char ch = line.charAt(i);
            // A backslash escapes the character after it, so that one does not open or close a string.
            if (ch == '\\') {
                i++;
                continue;
            }
            // Inside an open string, the other quote kind is literal text.
            if (quote == 0 && (ch == '"' || ch == '\'')) {
                quote = ch;
            } else if (ch == quote) {
                quote = 0;
            }
        }
        return quote != 0;
    }

    /** Replaces a column range on the caret line. */
    public void replaceRange(int fromCol, int toCol, String insert) {
        int line = getCursorLine();
        setSelection(new Cursor(line, fromCol), new Cursor(line, toCol));
        insertText(insert);
    }

    /** Moves the caret. */
    public void moveCaret(int line, int col) {
        setCursor(line, col);
    }

    public String lineText(int line) {
        return lines.get(line);
    }

    public int lineCount() {
        return lines.size();
    }

    /** The identifier prefix before the caret, the filter for completion suggestions. */
    public String prefixAtCaret() {
        String line = lines.get(getCursorLine());
        int col = getCursorCol();
        int start = col;
        while (start > 0 && isWordChar(line.charAt(start - 1))) {
            start--;
        }
        return line.substring(start, col);
    }

    /** Caret screen position for anchoring overlays such as the completion popup. */
    public int caretScreenX() {
        return Math.round(screenX(getCursorLine(), getCursorCol()));
    }

    public int caretScreenY() {
        return Math.round(screenY(getCursorLine(), getCursorCol()));
    }

    /** Left edge of the text area. */
    public float textLeft() {
        return contentView.getContentX();
    }

    public float textWidth() {
        return contentView.getContentWidth();
    }

    /** Buffer contents at the last save, refreshed by {@link #markSaved()}. */
    private String[] savedSnapshot;

    public void markSaved() {
        savedSnapshot = getValue();
    }

    public boolean isDirty() {
        return !Arrays.deepEquals(getValue(), savedSnapshot);
    }

    public String getText() {
        return String.join("\n", getValue());
    }

    /** Replaces the buffer, resets the saved-snapshot, and refreshes listeners. */
    public void setText(String text) {
        pushHistory();
        setValue(text.split("\n", -1), false);
        savedSnapshot = getValue();
        markDiagDirty();
        updateGutter();
        if (findBar != null) {
            findBar.onTextChanged();
        }
        if (onChanged != null) {
            onChanged.run();
        }
    }

    /**
     * Like {@link #setText} but leaves the saved-snapshot untouched, so the restored text
     * stays dirty against the previous baseline.
     */
    public void restoreUnsaved(String text) {
        // setText overwrites the snapshot, so the old one is saved before and put back after.
        String[] saved = savedSnapshot;
        setText(text);
        savedSnapshot = saved;
    }

    /** Called after every text change. */
    private Runnable onChanged;

    public void setOnChanged(Runnable onChanged) {
        this.onChanged = onChanged;
    }

    /**
     * Tested first with keyCode and modifiers on every key press; returning true swallows
     * the key.
     */
    private BiPredicate<Integer, Integer> keyInterceptor;

    public void setKeyInterceptor(BiPredicate<Integer, Integer> keyInterceptor) {
        this.keyInterceptor = keyInterceptor;
    }

    /** One find match: a column range within a row. */
    public record Span(int row, int from, int to) {
    }

    public void openFind(boolean replace) {
        if (findBar == null) {
            findBar = new FindBar(this);
            addChild(findBar);
        }
        // Only a single-line selection seeds the search. A multi-line one opens the bar empty.
        String seed = hasSelection() && getSelStartLine() == getSelEndLine() ? selectedText() : null;
        findBar.open(replace, seed);
    }

    /** Tears the find bar down entirely and refocuses the editor. */
    public void closeFind() {
        if (findBar == null) {
            return;
        }
        // The bar is detached before removal so it stops reacting to the editor.
        findBar.detach();
        removeChild(findBar);
        findBar = null;
        focus();
    }

    /** Moves the caret to a span's end and selects the span. */
    public void revealSpan(Span span) {
        setCursor(span.row(), span.to());
        setSelection(new Cursor(span.row(), span.from()), new Cursor(span.row(), span.to()));
    }

    /**
     * Replaces every span with {@code text} in ONE undo step, bottom-up so earlier spans need
     * no offset adjustment.
     */
    public void replaceSpans(List<Span> spans, String text) {
        if (spans.isEmpty()) {
            return;
        }
        pushHistory();
        // Spans must come in document order without overlap. Replacing from the last one keeps the
        // columns of earlier spans on the same row valid.
        for (int i = spans.size() - 1; i >= 0; i--) {
            Span s = spans.get(i);
            String line = lines.get(s.row());
            lines.set(s.row(), line.substring(0, s.from()) + text + line.substring(s.to()));
        }
        // The last span is the furthest in the document, so the caret ends after the final
        // replacement.
        Span last = spans.get(spans.size() - 1);
        // Earlier replacements on the same row shift the last span's start column.
        int shift = 0;
        for (int i = 0; i < spans.size() - 1; i++) {
            Span s = spans.get(i);
            if (s.row() == last.row()) {
                shift += text.length() - (s.to() - s.from());
            }
        }
        setCursor(last.row(), last.from() + shift + text.length());
        collapseSelectionToCursor();
        // Raw line edits must be followed by this call. It also invalidates the wrap layout.
        onRawLinesUpdated();
    }

    /** Painters run on top of the editor's own overlay. */
    public void addOverlayPainter(Consumer<GUIContext> painter) {
        overlayPainters.add(painter);
    }

    public void removeOverlayPainter(Consumer<GUIContext> painter) {
        overlayPainters.remove(painter);
    }

    /** Diagnostics mode; {@code null} means PLAIN. */
    public void setDiagnosticsMode(CompletionPopup.Mode mode) {
        diagMode = mode == null ? CompletionPopup.Mode.PLAIN : mode;
        markDiagDirty();
    }

    /** Script type ("server_scripts" ...) the open file lives under, passed to the KUBEJS scan. */
    public void setScriptType(String scriptType) {
        this.scriptType = scriptType;
        markDiagDirty();
    }

    /** The on-disk file behind the buffer; its reported reload problems show as markers. */
    public void setSourcePath(Path path) {
        sourcePath = path;
        markDiagDirty();
    }

    /**
     * Treats the buffer as a snippet body: diagnostics see {@code head}, the text and a
     * closing {@code })}.
     */
    public void setSnippetHead(String head) {
        snippetHead = head;
        markDiagDirty();
    }

    /** The text diagnostics analyze: the buffer alone, or wrapped in the snippet head and closer. */
    public String intelText() {
        return snippetHead == null ? getText() : snippetHead + "\n" + getText() + "\n})";
    }

    /** Maps a buffer offset to the matching offset in {@link #intelText()}. */
    public int intelOffset(int offset) {
        // The +1 is the newline inserted after the head in intelText. With a 30-character head,
        // buffer offset 0 maps to 31.
        return snippetHead == null ? offset : offset + snippetHead.length() + 1;
    }

    /** The marker covering a position, or null. */
    public Diagnostics.Marker markerAt(int line, int col) {
        for (Diagnostics.Marker mk : markers) {
            // The range is half-open. A marker at column 4 with length 3 covers columns 4 to 6.
            if (mk.row() == line && col >= mk.col() && col < mk.col() + mk.len()) {
                return mk;
            }
        }
        return null;
    }

    /** Debounced recompute: edits mark dirty, paint recomputes after the delay. */
    private void markDiagDirty() {
        diagDirty = true;
        diagAt = Util.getMillis();
    }

    private void recomputeDiagnostics() {
        diagDirty = false;
        if (!Settings.diagnostics) {
            markers = List.of();
            return;
        }
        if (diagMode == CompletionPopup.Mode.KUBEJS) {
            String text = intelText();
            List<Diagnostics.Marker> syntax = RhinoSyntax.scan(text);
            List<Diagnostics.Marker> all = new ArrayList<>(syntax == null ? List.of() : syntax);
            Diagnostics.IdChecker ids = Settings.idWarnings ? GameState::classifyId : Diagnostics.NO_IDS;
            all.addAll(Diagnostics.scan(text, IntelStore.get().index(), ids, schemaArgs(),
                    syntax == null, scriptType, Settings.strictAnalysis));
            if (snippetHead != null) {
                // Unwrapping happens before problem markers are added, because problem markers are
                // already in buffer coordinates.
                all = unwrapMarkers(all);
            }
            all.addAll(problemMarkers());
            if (snippetHead == null) {
                // Header checks run on the raw buffer only. A snippet has no file header, so they
                // are skipped in snippet mode.
                all.addAll(Diagnostics.scanHeaders(getText().split("\n", -1), new HashSet<>(GameState.modIds())));
            }
            // Eta tag checks when Eta is loaded.
            if (Eta.loaded()) {
                all.addAll(Diagnostics.scanEta(getText(), Eta::known));
            }
            // Recorded here so drawContentView does not see a changed generation and schedule a
            // second recompute.
            problemsGen = Problems.generation();
            // Markers are sorted by row, then column, so markers.get(0) is the first problem in
            // the file. The strip click jumps there.
            all.sort((a, b) -> a.row() != b.row()
                    ? Integer.compare(a.row(), b.row())
                    : Integer.compare(a.col(), b.col()));
            markers = all;
        } else if (diagMode == CompletionPopup.Mode.JSON) {
            // JSON: parse errors plus id checks. getText, not intelText: json has no snippet head.
            Diagnostics.IdChecker ids = Settings.idWarnings ? GameState::classifyId : Diagnostics.NO_IDS;
            List<Diagnostics.Marker> json = new ArrayList<>(Diagnostics.scanJson(getText(), ids));
            if (Eta.loaded()) {
                json.addAll(Diagnostics.scanEta(getText(), Eta::known));
            }
            markers = json;
        } else if (diagMode == CompletionPopup.Mode.TOML) {
            markers = Diagnostics.scanToml(getText());
        } else {
            markers = List.of();
        }
    }

    /** Markers, recomputed first if stale. */
    public List<Diagnostics.Marker> currentMarkers() {
        if (diagDirty) {
            recomputeDiagnostics();
        }
        return markers;
    }

    /** Drops markers inside the snippet head, pins those past the end to the last line, and shifts the rest into buffer coords. */
    private List<Diagnostics.Marker> unwrapMarkers(List<Diagnostics.Marker> in) {
        // The rows to drop are the head's own lines plus the "\n" joining head and text. A
        // one-line head gives shift 1, so intel row 1 is buffer row 0.
        int shift = 1 + (int) snippetHead.chars().filter(c -> c == '\n').count();
        int last = lines.size() - 1;
        List<Diagnostics.Marker> out = new ArrayList<>(in.size());
        for (Diagnostics.Marker m : in) {
            int row = m.row() - shift;
            if (row < 0) {
                continue;
            }
            // Rows past the buffer can only come from the closing "})" line. They are pinned to
            // the last character of the last line with length 1, or column 0 on an empty line.
            if (row > last) {
                out.add(new Diagnostics.Marker(last, Math.max(0, lines.get(last).length() - 1),
                        1, m.severity(), m.message()));
                continue;
            }
            out.add(new Diagnostics.Marker(row, m.col(), m.len(), m.severity(), m.message()));
        }
        return out;
    }

    /** Reported reload problems for this file, each as a whole-line marker on its (clamped) line. */
    private List<Diagnostics.Marker> problemMarkers() {
        if (sourcePath == null) {
            return List.of();
        }
        List<Diagnostics.Marker> out = new ArrayList<>();
        int count = lineCount();
        if (count == 0) {
            return List.of();
        }
        for (Problems.Problem p : Problems.forFile(sourcePath)) {
            // Problem lines are 1-based and clamped into the buffer. Line 0 maps to row 0, and
            // line 500 in a 20-line file maps to row 19.
            int row = Math.min(Math.max(p.line() - 1, 0), count - 1);
            // Even an empty line gets a one-column marker so the squiggle and markerAt have
            // something to hit.
            int len = Math.max(1, lineText(row).length());
            out.add(new Diagnostics.Marker(row, 0, len, p.severity(),
                    "KubeJS " + p.scriptType() + ": " + p.message()));
        }
        return out;
    }

    /** Recipe schema ids with their accepted argument counts. */
    private static Map<String, Set<Integer>> schemaArgs() {
        Map<String, Set<Integer>> out = new HashMap<>();
        for (Map.Entry<String, KubeSchemas.Schema> e : KubeSchemas.all().entrySet()) {
            out.put(e.getKey(), e.getValue().argCounts());
        }
        // Schemas known only from the game state, without argument counts.
        for (String id : GameState.recipeSchemaIds()) {
            // putIfAbsent keeps argument counts already known from schemas.
            out.putIfAbsent(id, Set.of());
        }
        return out;
    }

    /** Sizes the left padding for the line-number gutter, or removes it when line numbers are off. */
    private void updateGutter() {
        gutterLineNumbers = Settings.lineNumbers;
        float pad;
        if (gutterLineNumbers) {
            String max = String.valueOf(Math.max(1, lines.size()));
            // The gutter is at least 16 px wide and fits the widest line number, plus 8 px inside
            // and 4 px outside. With 120 lines, "120" is measured.
            pad = Math.max(16f, LDFonts.font().width(max) * scale() + 8f) + 4f;
        } else {
            pad = 0f;
        }
        // The layout is only changed when the width actually differs, because this runs on every
        // text change.
        if (pad != gutterPad) {
            gutterPad = pad;
            contentView.layout(l -> l.paddingLeft(pad));
        }
    }

    // Soft wrap: the rebuild keys (on/width/font size/icon state/font/icon generation) make
    // ensureWrap a few field reads on a steady frame.

    private boolean wrapping() {
        return wrap != null && wrap.enabled();
    }

    private void ensureWrap() {
        if (wrap == null) {
            return; // super's constructor pass; the first real call has the fields set
        }
        boolean on = Settings.wordWrap;
        float w = contentView.getContentWidth();
        float fs = getTextAreaStyle().fontSize();
        boolean ic = Settings.inlineIcons;
        Identifier font = getTextAreaStyle().font();
        // The first call always rebuilds, because wrapFont starts null and never equals a real
        // font.
        if (!wrapDirty && on == wrapOn && w == wrapWidth && fs == wrapFontSize
                && ic == wrapIcons && font.equals(wrapFont) && advGen == iconGen) {
            return;
        }
        // A reload bumps iconGen, which changes icon anchors, so advances are remeasured even if
        // font and size are unchanged.
        boolean remeasure = fs != wrapFontSize || ic != wrapIcons || !font.equals(wrapFont)
                || advGen != iconGen;
        wrapDirty = false;
        wrapOn = on;
        wrapWidth = w;
        wrapFontSize = fs;
        wrapIcons = ic;
        wrapFont = font;
        advGen = iconGen;
        // A remeasure invalidates everything gathered at the old metrics; otherwise the
        // previous build's cached lines carry over.
        advPrev = remeasure ? Map.of() : adv;
        adv = new HashMap<>();
        wrap.rebuild(lines, on, w, this::charWidth);
        // Dropped again after the rebuild so the old generation is not held until the next one.
        advPrev = Map.of();
    }

    /** Advance of the glyph at column {@code col}, icon slot included. */
    private float charWidth(int line, int col) {
        // col must be below the line length. The advance array has one entry per character.
        return advances(lines.get(line))[col];
    }

    private float[] advances(String s) {
        float[] cached = adv.get(s);
        if (cached != null) {
            return cached;
        }
        cached = advPrev.get(s);
        if (cached == null) {
            cached = new float[s.length()];
            int[] cols = icons(s).cols();
            float slot = iconSlot();
            Font f = LDFonts.font();
            Identifier textFont = getTextAreaStyle().font();
            float sc = scale();
            int k = 0;
            for (int i = 0; i < cached.length; i++) {
                // Anchors ascend, so k only moves forward across the line.
                while (k < cols.length && cols[k] < i) {
                    k++;
                }
                float w = f.getSplitter().stringWidth(
                        TextUtilities.withFont(String.valueOf(s.charAt(i)), textFont)) * sc;
                // The icon slot is added to the advance of the anchor column itself, which is the
                // opening quote. For "'minecraft:stone'" at scale 1, column 0 advances by the
                // quote width plus 12 px.
                cached[i] = k < cols.length && cols[k] == i ? w + slot : w;
            }
        }
        adv.put(s, cached);
        return cached;
    }

    /** Any raw line edit invalidates the wrap layout. */
    @Override
    protected void onRawLinesUpdated() {
        wrapDirty = true;
        super.onRawLinesUpdated();
    }

    /** A new value invalidates the wrap layout and resets the wrapped scroll. */
    @Override
    public CodeEditor setValue(String[] value, boolean notify) {
        wrapDirty = true;
        wrapScrollY = 0f;
        return super.setValue(value, notify);
    }

    /** Flips and saves the word-wrap setting, then keeps the caret in view. */
    public void toggleWordWrap() {
        Settings.wordWrap = !Settings.wordWrap;
        Settings.save();
        wrapDirty = true;
        ensureWrap();
        ensureCursorVisible();
    }

    // Three coordinate spaces meet here: logical (line, col), visual (row) and screen
    // pixels (viewport origin + offset - scroll), the vocabulary FindBar and overlay
    // painters speak in.

    public int visualRowCount() {
        ensureWrap();
        return wrap.rowCount();
    }

    public int visualRow(int line, int col) {
        ensureWrap();
        return wrap.rowOf(Mth.clamp(line, 0, lines.size() - 1), col);
    }

    public int rowLine(int row) {
        ensureWrap();
        return wrap.rowLine(row);
    }

    public int rowStart(int row) {
        ensureWrap();
        return wrap.rowStart(row);
    }

    public int rowEnd(int row) {
        ensureWrap();
        return wrap.rowEnd(row);
    }

    /** Horizontal px of logical column {@code col} within {@code row}. */
    public float xInRow(int row, int col) {
        ensureWrap();
        String s = lines.get(wrap.rowLine(row));
        int from = wrap.rowStart(row);
        // The column is clamped into the row, so a column from another row measures at the row's
        // edge.
        int c = Mth.clamp(col, from, Math.min(wrap.rowEnd(row), s.length()));
        // suspendMarkup reports whether it actually suspended, so only that caller resumes. Nested
        // calls from the draw pass leave markup off until the outermost finally.
        boolean verbatim = Eta.suspendMarkup();
        try {
            return LDFonts.font().getSplitter().stringWidth(
                            TextUtilities.withFont(s.substring(from, c), getTextAreaStyle().font()))
                    * scale() + iconOffset(s, from, c);
        } finally {
            if (verbatim) {
                Eta.resumeMarkup();
            }
        }
    }

    /** Horizontal px of (line, col) within its visual row. */
    public float xForCol(int line, int col) {
        return xInRow(visualRow(line, col), col);
    }

    public float yForRow(int row) {
        return row * lineHeight();
    }

    public float screenX(int line, int col) {
        return contentView.getContentX() + xForCol(line, col) - getScrollX();
    }

    public float screenY(int line, int col) {
        return contentView.getContentY() + yForRow(visualRow(line, col)) - getScrollY();
    }

    public float screenXInRow(int row, int col) {
        return contentView.getContentX() + xInRow(row, col) - getScrollX();
    }

    public float screenYForRow(int row) {
        return contentView.getContentY() + yForRow(row) - getScrollY();
    }

    /** First and last visible row (visual rows while wrapping, lines otherwise). */
    private int[] visibleRows() {
        ensureWrap();
        float lh = lineHeight();
        int total = wrapping() ? wrap.rowCount() : lines.size();
        // The first visible row is floor(scroll / lineHeight). The last adds one extra row so
        // partly visible rows at both edges are drawn. With line height 10, scroll 25 and height
        // 100, rows 2 to 13 are drawn, clamped to the row count.
        int first = Mth.clamp((int) Math.floor(getScrollY() / lh), 0, Math.max(0, total - 1));
        int last = Mth.clamp(first + (int) Math.ceil(contentView.getContentHeight() / lh) + 1,
                0, Math.max(0, total - 1));
        return new int[]{first, last};
    }

    // Wrapped-mode scrolling: the editor keeps its own vertical offset (wrapScrollY) over the
    // visual rows, and horizontal scrolling is disabled while wrapping.

    /** Wrapped content height: all visual rows minus the last row's line spacing. */
    private float maxContentHeight() {
        // The last row gets no spacing below it. With 50 rows at line height 11 and spacing 2, the
        // height is 548.
        return Math.max(1, visualRowCount()) * lineHeight()
                - getTextAreaStyle().lineSpacing();
    }

    @Override
    public float getScrollX() {
        // While wrapping, the horizontal offset is always 0.
        return wrapping() ? 0f : super.getScrollX();
    }

    @Override
    public float getScrollY() {
        return wrapping() ? wrapScrollY : super.getScrollY();
    }

    @Override
    protected void onHorizontalScroll(float value) {
        if (!wrapping()) {
            super.onHorizontalScroll(value);
        }
    }

    @Override
    protected void onVerticalScroll(float value) {
        if (!wrapping()) {
            super.onVerticalScroll(value);
            return;
        }
        // The normalized scroller value, 0 to 1, maps onto the scrollable range. Content shorter
        // than the view always gives 0.
        wrapScrollY = Math.max(0f, (maxContentHeight() - contentView.getContentHeight()) * value);
    }

    @Override
    protected float horizontalClamp(float normalizedValue) {
        return wrapping() ? 0f : super.horizontalClamp(normalizedValue);
    }

    /** While wrapping, a scroll step moves between one font height and one row height. */
    @Override
    protected float verticalClamp(float normalizedValue) {
        if (!wrapping()) {
            return super.verticalClamp(normalizedValue);
        }
        float container = maxContentHeight() - contentView.getContentHeight();
        if (container <= 0f) {
            return 0f;
        }
        float fs = getTextAreaStyle().fontSize();
        // The step magnitude is kept between one font height and one row height, measured as
        // fractions of the scrollable range, and the sign of the input is kept. With font size 9,
        // spacing 2 and range 500, a step is 0.018 to 0.022.
        return Mth.clamp(Mth.abs(normalizedValue), fs / container,
                (fs + getTextAreaStyle().lineSpacing()) / container)
                * (normalizedValue > 0f ? 1 : -1);
    }

    /** While wrapping, the vertical scroller follows wrapScrollY and the horizontal one is hidden. */
    @Override
    protected void updateScrollers() {
        ensureWrap();
        if (!wrapping()) {
            super.updateScrollers();
            return;
        }
        float viewH = contentView.getContentHeight();
        float maxH = maxContentHeight();
        float left = maxH - viewH;
        // If the content fits, there is no range to divide by, so the scroller sits at 0.
        verticalScroller.setValue(left <= 0f ? 0f : Mth.clamp(wrapScrollY / left, 0f, 1f));
        horizontalScroller.setDisplay(false);
        ScrollerMode mode = getTextAreaStyle().viewMode();
        if (mode == ScrollerMode.VERTICAL || mode == ScrollerMode.BOTH) {
            float vp = Math.min(1f, viewH / maxH);
            // The bar size is given as a percentage. A view showing half the content gets a bar of
            // 50.
            verticalScroller.setScrollBarSize(vp * 100f);
            verticalScroller.setDisplay(
                    getTextAreaStyle().verticalScrollDisplay() == ScrollDisplay.AUTO
                            && vp < 1f
                            || getTextAreaStyle().verticalScrollDisplay() == ScrollDisplay.ALWAYS);
        } else {
            verticalScroller.setDisplay(false);
        }
    }

    /** While wrapping, scrolls so the caret's visual row is in view, clamped to the content. */
    @Override
    protected void ensureCursorVisible() {
        ensureWrap();
        if (!wrapping()) {
            super.ensureCursorVisible();
            return;
        }
        float height = contentView.getContentHeight();
        // Before the first layout there is no viewport height, and the scroll would be driven
        // negative.
        if (height == 0) return;
        float lh = lineHeight();
        float top = visualRow(getCursorLine(), getCursorCol()) * lh;
        // The caret bottom uses the font size, not the full line height, so the line spacing below
        // the last visible row may stay off screen.
        float bottom = top + getTextAreaStyle().fontSize();
        if (bottom - wrapScrollY > height) {
            wrapScrollY = bottom - height;
        } else if (top - wrapScrollY < 0f) {
            wrapScrollY = Math.max(top, 0f);
        }
        float total = Math.max(lh, wrap.rowCount() * lh);
        // The scroll is clamped to the row total. A NaN from an earlier division resets to the top
        // instead of spreading.
        wrapScrollY = Mth.clamp(Float.isNaN(wrapScrollY) ? 0f : wrapScrollY, 0f, Math.max(0f, total - height));
        updateScrollers();
    }

    // Editor mouse input: middle-click paste (primary selection), Ctrl+click links and the
    // marker strip's click-to-jump.

    private void onContentMouseDown(UIEvent event) {
        if (event.button == 2) {
            // An in-editor selection beats the system primary selection.
            String prim = hasSelection() ? selectedText() : null;
            Cursor c = getCursorUnderMouse(event.x, event.y);
            setCursor(c.line(), c.col());
            collapseSelectionToCursor();
            focus();
            if (prim == null || prim.isEmpty()) {
                prim = readSystemPrimary();
            }
            if (isEditable() && prim != null && !prim.isEmpty()) {
                // Carriage returns dropped
                insertText(prim.replace("\r", ""));
            }
            event.stopImmediatePropagation();
            return;
        }
        if (event.button != 0) {
            return;
        }
        if (event.isCtrlDown() && openLinkAt(event.x, event.y)) {
            event.stopImmediatePropagation();
            return;
        }
        if (stripVisible()) {
            float sy = stripY();
            // Clicks only count within the strip's one-line band.
            if (event.y >= sy && event.y < sy + lineHeight()) {
                Diagnostics.Marker m = markers.get(0);
                setCursor(m.row(), m.col());
                collapseSelectionToCursor();
                focus();
                event.stopImmediatePropagation();
            }
        }
    }

    /** Ctrl+click over a URL in code opens it. Returns true when a link handled the click. */
    private boolean openLinkAt(float mx, float my) {
        Cursor c = getCursorUnderMouse(mx, my);
        if (c.line() < 0 || c.line() >= lines.size()) return false;
        String line = lines.get(c.line());
        Matcher m = URL.matcher(line);
        while (m.find()) {
            // The end is inclusive, so a click just after the last character still counts as on
            // the link.
            if (c.col() >= m.start() && c.col() <= m.end()) {
                Util.getPlatform().openUri(
                        line.substring(m.start(), m.end()).replaceAll("[.,;:)'\"]+$", ""));
                return true;
            }
        }
        return false;
    }

    /** The {@code http(s)://} span under a column in a line. */
    static int[] urlSpanAt(String line, int col) {
        // A cheap substring check skips the regex for most lines.
        if (line.indexOf("http") < 0) {
            return null;
        }
        Matcher m = URL.matcher(line);
        while (m.find()) {
            if (col >= m.start() && col <= m.end()) {
                return new int[]{m.start(), m.end()};
            }
        }
        return null;
    }

    static String urlAt(String line, int col) {
        int[] s = urlSpanAt(line, col);
        return s == null ? null : line.substring(s[0], s[1]);
    }

    private String selectedText() {
        int aL = getSelStartLine(), aC = getSelStartCol();
        int bL = getSelEndLine(), bC = getSelEndCol();
        if (bL < aL || bL == aL && bC < aC) {
            int l = aL;
            int cc = aC;
            aL = bL;
            aC = bC;
            bL = l;
            bC = cc;
        }
        String s0 = lines.get(aL);
        if (aL == bL) {
            return s0.substring(Math.min(aC, s0.length()), Math.min(bC, s0.length()));
        }
        StringBuilder sb = new StringBuilder(s0.substring(Math.min(aC, s0.length())));
        for (int i = aL + 1; i < bL; i++) {
            sb.append('\n').append(lines.get(i));
        }
        String sn = lines.get(bL);
        return sb.append('\n').append(sn, 0, Math.min(bC, sn.length())).toString();
    }

    /** Linux primary selection via CLI tools, {@code null} when unsupported or empty. */
    private static String readSystemPrimary() {
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("linux")) {
            return null; // primary selection is read on Linux only
        }
        // wayland first, then the x11 tools
        String[][] cmds = {
                {"wl-paste", "--primary", "--no-newline"},
                {"xsel", "-o", "-p"},
                {"xclip", "-selection", "primary", "-o"}
        };
        for (String[] cmd : cmds) {
            try {
                Process p = new ProcessBuilder(cmd).redirectErrorStream(false).start();
                // A tool that hangs is killed after 250 ms so a middle-click blocks the calling
                // thread for at most that long per backend.
                if (!p.waitFor(250, TimeUnit.MILLISECONDS)) {
                    p.destroyForcibly();
                    continue;
                }
                // A non-zero exit, such as nothing selected or no display, falls through to the
                // next tool.
                if (p.exitValue() != 0) {
                    continue;
                }
                String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                if (!out.isEmpty()) {
                    return out;
                }
            } catch (Exception ignored) {
                // tool missing, try the next backend
            }
        }
        return null;
    }

    private float stripY() {
        return contentView.getContentY() + contentView.getContentHeight() - lineHeight();
    }

    /** Visible when there are markers and the text ends above the strip's row. */
    private boolean stripVisible() {
        if (markers.isEmpty()) {
            return false;
        }
        // The strip only shows when the text ends above the bottom row, so it never covers text.
        float contentBottom =
                contentView.getContentY()
                        + (visualRowCount() * lineHeight() - getScrollY());
        return contentBottom <= stripY();
    }

    /** Find keys, the key interceptor, the wrap hotkey and the editing keys run before the default handling. */
    @Override
    protected void onKeyDown(UIEvent event) {
        // Find keys run before the target check, so F3 and Ctrl+H work when the event was aimed at
        // a child such as the find bar's field.
        if (findKey(event)) {
            event.stopPropagation();
            return;
        }
        // Past this point, keys for child elements are left alone so editing shortcuts do not act
        // on the editor while a child has focus.
        if (event.target != this) {
            return;
        }
        if (keyInterceptor != null && keyInterceptor.test(event.keyCode, event.modifiers)) {
            event.stopPropagation();
            return;
        }
        if (Hotkeys.matches(event, "editor.toggleWrap")) {
            toggleWordWrap();
            event.stopPropagation();
            return;
        }
        if (isEditable() && handleEditingKey(event)) {
            event.stopPropagation();
            return;
        }
        super.onKeyDown(event);
    }

    /** Ctrl+H opens find/replace; F3 / Shift+F3 step to the next/previous match while the bar is open. */
    private boolean findKey(UIEvent event) {
        if ((event.modifiers & GLFW.GLFW_MOD_CONTROL) != 0 && event.keyCode == GLFW.GLFW_KEY_H) {
            openFind(true);
            return true;
        }
        if (event.keyCode == GLFW.GLFW_KEY_F3 && findBar != null) {
            if ((event.modifiers & GLFW.GLFW_MOD_SHIFT) != 0) {
                findBar.prev();
            } else {
                findBar.next();
            }
            return true;
        }
        return false;
    }

    /**
     * Editing keys handled before the default ones:
     * <ul>
     *   <li>Tab / Shift+Tab: indent/dedent a multi-line selection or the current line; plain Tab inserts spaces.</li>
     *   <li>Ctrl+Backspace / Ctrl+Delete: word deletion.</li>
     *   <li>Ctrl+Left / Ctrl+Right: word-wise caret moves.</li>
     * </ul>
     */
    private boolean handleEditingKey(UIEvent event) {
        boolean ctrl = (event.modifiers & GLFW.GLFW_MOD_CONTROL) != 0;
        boolean shift = (event.modifiers & GLFW.GLFW_MOD_SHIFT) != 0;
        switch (event.keyCode) {
            case GLFW.GLFW_KEY_TAB -> {
                if (multiLineSel()) {
                    if (shift) dedentSelection();
                    else indentSelection();
                } else if (shift) {
                    dedentLine();
                } else {
                    // Plain Tab inserts tabSize spaces and never a tab character.
                    insertText(" ".repeat(Settings.tabSize));
                }
                return true;
            }
            case GLFW.GLFW_KEY_BACKSPACE -> {
                if (ctrl) {
                    deleteWordLeft();
                    return true;
                }
                return false;
            }
            case GLFW.GLFW_KEY_DELETE -> {
                if (ctrl) {
                    deleteWordRight();
                    return true;
                }
                return false;
            }
            case GLFW.GLFW_KEY_RIGHT -> {
                if (ctrl) {
                    int[] t = wordRightTarget();
                    setCursor(t[0], t[1]);
                    updateSelectionAfterMove();
                    return true;
                }
                return false;
            }
            case GLFW.GLFW_KEY_LEFT -> {
                if (ctrl) {
                    int[] t = wordLeftTarget();
                    setCursor(t[0], t[1]);
                    updateSelectionAfterMove();
                    return true;
                }
                return false;
            }
            default -> {
                return false;
            }
        }
    }

    /** Auto-close brackets + quotes. Typing a closer the caret already sits on steps over it. */
    @Override
    protected void onCharTyped(UIEvent event) {
        if (!isEditable()) return;
        char c = event.codePoint;
        boolean bracket = c == '(' || c == ')' || c == '{' || c == '}'
                || c == '[' || c == ']' || c == '"' || c == '\'';
        // The plain-text language never auto-closes.
        if (bracket && Settings.autoCloseBrackets && getLanguage() != StudioLanguages.PLAIN) {
            int cr = getCursorLine();
            String line = lines.get(cr);
            int cc = getCursorCol();
            // A 0 at the end of a line never equals a typed closer, so there is nothing to step
            // over there.
            char next = cc < line.length() ? line.charAt(cc) : 0;
            // Step over a matching closer instead of inserting another.
            if (!hasSelection() && (c == '"' || c == '\'' || c == '}' || c == ']' || c == ')')
                    && next == c) {
                setCursor(cr, cc + 1);
                collapseSelectionToCursor();
                return;
            }
            String pair = pairFor(c);
            // Closers with nothing to step over, and single quotes outside JavaScript, fall back
            // to plain typing.
            if (pair == null) {
                super.onCharTyped(event);
                return;
            }
            // The snapshot is taken before the raw edit, because deleteSelectionRaw and lines.set
            // record no history of their own.
            pushHistory();
            deleteSelectionRaw();
            // Caret and line are re-read because deleting the selection moved the caret and may
            // have merged lines.
            cr = getCursorLine();
            line = lines.get(cr);
            cc = getCursorCol();
            lines.set(cr, line.substring(0, cc) + pair + line.substring(cc));
            setCursor(cr, cc + 1);
            collapseSelectionToCursor();
            onRawLinesUpdated();
            return;
        }
        super.onCharTyped(event);
    }

    /** Enter carries the line's leading spaces, plus one indent step after an opener (and lands between a bracket pair). */
    @Override
    protected void insertNewLine() {
        if (!Settings.autoIndent) {
            super.insertNewLine();
            return;
        }
        pushHistory();
        deleteSelectionRaw();
        int cr = getCursorLine();
        String line = lines.get(cr);
        int cc = getCursorCol();
        String head = line.substring(0, cc);
        String tail = line.substring(cc);
        String indent = leadingWs(head);
        // Trailing spaces after an opener are ignored, so "foo( " still counts as an opener.
        // leadingWs carries spaces only, so a tab indent is not copied.
        String trimmed = head.stripTrailing();
        boolean open = trimmed.endsWith("{") || trimmed.endsWith("[") || trimmed.endsWith("(");
        String step = " ".repeat(Settings.tabSize);
        // Only an opener directly matched by the next character splits into three lines. "f({|})"
        // becomes "f({", an indented empty line with the caret, and "})". closerFor's 0 never
        // matches a character.
        if (open && !tail.isEmpty() && tail.charAt(0) == closerFor(trimmed.charAt(trimmed.length() - 1))) {
            // <Enter> between a bracket pair: indented middle line + closer line.
            lines.set(cr, head);
            lines.add(cr + 1, indent + step);
            lines.add(cr + 2, indent + tail);
            setCursor(cr + 1, indent.length() + step.length());
        } else {
            if (open) {
                indent += step;
            }
            lines.set(cr, head);
            lines.add(cr + 1, indent + tail);
            setCursor(cr + 1, indent.length());
        }
        collapseSelectionToCursor();
        onRawLinesUpdated();
    }

    /** Deletes the selection (either direction, across lines) without pushing history. */
    private void deleteSelectionRaw() {
        if (!hasSelection()) {
            return;
        }
        int aL = getSelStartLine(), aC = getSelStartCol();
        int bL = getSelEndLine(), bC = getSelEndCol();
        if (bL < aL || bL == aL && bC < aC) {
            int l = aL;
            int cc = aC;
            aL = bL;
            aC = bC;
            bL = l;
            bC = cc;
        }
        String s0 = lines.get(aL);
        String s1 = lines.get(bL);
        aC = Math.min(aC, s0.length());
        bC = Math.min(bC, s1.length());
        String merged = s0.substring(0, aC) + s1.substring(bC);
        // Lines are removed bottom-up so the indices still to be removed stay valid.
        for (int i = bL; i > aL; i--) {
            lines.remove(i);
        }
        lines.set(aL, merged);
        setCursor(aL, aC);
        collapseSelectionToCursor();
    }

    private boolean multiLineSel() {
        return hasSelection() && getSelStartLine() != getSelEndLine();
    }

    private void indentSelection() {
        int[] s = selRange();
        int last = blockEnd(s);
        int n = Settings.tabSize;
        String step = " ".repeat(n);
        pushHistory();
        for (int li = s[0]; li <= last; li++) {
            lines.set(li, step + lines.get(li));
        }
        // The end column shifts only when its line was indented.
        setSelection(new Cursor(s[0], s[1] + n),
                new Cursor(s[2], s[2] <= last ? s[3] + n : s[3]));
        setCursor(s[2], s[2] <= last ? s[3] + n : s[3]);
        onRawLinesUpdated();
    }

    private void dedentSelection() {
        int[] s = selRange();
        int last = blockEnd(s);
        pushHistory();
        int headR = 0;
        int tailR = 0;
        for (int li = s[0]; li <= last; li++) {
            int r = removeIndent(li);
            // tailR stays 0 when the end line was excluded by blockEnd, so an end at column 0 is
            // not shifted.
            if (li == s[0]) headR = r;
            if (li == s[2]) tailR = r;
        }
        setSelection(new Cursor(s[0], Math.max(0, s[1] - headR)),
                new Cursor(s[2], Math.max(0, s[3] - tailR)));
        setCursor(s[2], Math.max(0, s[3] - tailR));
        onRawLinesUpdated();
    }

    private void dedentLine() {
        int cr = getCursorLine();
        pushHistory();
        int r = removeIndent(cr);
        setCursor(cr, Math.max(0, getCursorCol() - r));
        collapseSelectionToCursor();
        onRawLinesUpdated();
    }

    /** Strips up to one indent step of leading spaces, the removed count returned. */
    private int removeIndent(int li) {
        String s = lines.get(li);
        int max = Settings.tabSize;
        int r = 0;
        while (r < max && r < s.length() && s.charAt(r) == ' ') r++;
        if (r > 0) {
            lines.set(li, s.substring(r));
        }
        return r;
    }

    /** The selection normalized to {startLine, startCol, endLine, endCol}. */
    private int[] selRange() {
        int aL = getSelStartLine(), aC = getSelStartCol();
        int bL = getSelEndLine(), bC = getSelEndCol();
        if (bL < aL || bL == aL && bC < aC) {
            return new int[]{bL, bC, aL, aC};
        }
        return new int[]{aL, aC, bL, bC};
    }

    /**
     * The last line a block indent/dedent touches (inclusive): a selection ending at column 0
     * of a later line leaves that line out.
     */
    private static int blockEnd(int[] s) {
        // A selection from line 2 to column 0 of line 5 indents lines 2 to 4. A selection inside a
        // single line always touches that line.
        return s[3] == 0 && s[2] > s[0] ? s[2] - 1 : s[2];
    }

    private void deleteWordLeft() {
        if (hasSelection()) {
            deleteChars(-1);
            return;
        }
        int cr = getCursorLine(), cc = getCursorCol();
        if (cc == 0) {
            // At column 0 the plain backspace path handles the line join and its own undo
            // classification.
            deleteChars(-1); // joins with the previous line
            return;
        }
        String s = lines.get(cr);
        int i = wordLeftTarget()[1];
        pushHistory();
        lines.set(cr, s.substring(0, i) + s.substring(cc));
        setCursor(cr, i);
        collapseSelectionToCursor();
        onRawLinesUpdated();
    }

    private void deleteWordRight() {
        if (hasSelection()) {
            deleteChars(1);
            return;
        }
        int cr = getCursorLine(), cc = getCursorCol();
        String s = lines.get(cr);
        if (cc >= s.length()) {
            deleteChars(1); // joins with the next line
            return;
        }
        int i = wordRightTarget()[1];
        pushHistory();
        lines.set(cr, s.substring(0, cc) + s.substring(i));
        setCursor(cr, cc);
        collapseSelectionToCursor();
        onRawLinesUpdated();
    }

    // Edit classification for undo coalescing: a single non-newline character without a
    // selection counts as typing; deleteChars covers deletions.

    @Override
    protected void replaceSelectionWith(String text) {
        // Only a lone printable character with no selection counts as typing. Pastes, newlines,
        // multi-space tab inserts and replaced selections are OTHER and always snapshot.
        boolean typing = !hasSelection() && text.length() == 1
                && text.charAt(0) != '\n' && text.charAt(0) != '\r';
        pending = typing ? Edit.TYPE : Edit.OTHER;
        pendingChar = typing ? text.charAt(0) : 0;
        super.replaceSelectionWith(text);
        // pending is set before the super call and cleared only in endEdit, so any pushHistory
        // reached during this edit sees the edit kind and can skip its snapshot when coalesces()
        // holds.
        endEdit();
    }

    @Override
    protected void deleteChars(int dir) {
        // Deleting a selection counts as OTHER, so it never merges with a run of single-character
        // deletions.
        pending = hasSelection() ? Edit.OTHER : Edit.DELETE;
        pendingChar = 0;
        super.deleteChars(dir);
        endEdit();
    }

    /** Snapshot gate: a continuation of the current run skips its snapshot. */
    @Override
    public void pushHistory() {
        if (coalesces()) return;
        // Any snapshot that does go through ends the run. Indent, dedent, word delete and the
        // other raw edits are not followed by endEdit, so run stays OTHER, and the next keystroke
        // cannot merge into typing from before them.
        run = Edit.OTHER;
        super.pushHistory();
    }

    /** Maps "find" onto the find bar; undo/redo break the coalescing run. */
    @Override
    protected void onExecuteCommand(UIEvent event) {
        if ("find".equals(event.command)) {
            openFind(false);
            return;
        }
        if ("undo".equals(event.command) || "redo".equals(event.command)) {
            run = Edit.OTHER;
            // The caret position -1 can never match a real caret, so the first edit after undo or
            // redo always takes its own snapshot.
            editLine = -1;
            editCol = -1;
        }
        super.onExecuteCommand(event);
    }

    private void endEdit() {
        run = pending;
        runChar = pendingChar;
        editAt = Util.getMillis();
        editLine = getCursorLine();
        editCol = getCursorCol();
        pending = Edit.OTHER;
        pendingChar = 0;
    }

    /** Continuation rules: same edit kind, within 600 ms, caret where the last edit left it, and typing a space after a non-space starts a new run. */
    private boolean coalesces() {
        if (pending == Edit.OTHER || pending != run) return false;
        if (Util.getMillis() - editAt > BATCH_MS) return false;
        if (getCursorLine() != editLine || getCursorCol() != editCol) return false;
        // Typing a space after a non-space breaks the run, while further spaces or a letter after
        // a space continue it. Typing "foo bar" therefore undoes as "foo" and then " bar".
        return pending != Edit.TYPE || !isSpace(pendingChar) || isSpace(runChar);
    }

    // Targets are {line, col} pairs computed from the current caret: skip whitespace, then
    // a run of word characters or a run of punctuation.

    private int[] wordLeftTarget() {
        int cr = getCursorLine();
        int cc = getCursorCol();
        String s = lines.get(cr);
        // At column 0 the target is the end of the previous line. At the very start of the
        // document the caret stays put.
        if (cc == 0) return cr > 0 ? new int[]{cr - 1, lines.get(cr - 1).length()} : new int[]{cr, 0};
        int i = cc;
        while (i > 0 && isSpace(s.charAt(i - 1))) i--;
        if (i > 0 && isWord(s.charAt(i - 1))) {
            while (i > 0 && isWord(s.charAt(i - 1))) i--;
        } else {
            while (i > 0 && !isWord(s.charAt(i - 1)) && !isSpace(s.charAt(i - 1))) i--;
        }
        return new int[]{cr, i};
    }

    private int[] wordRightTarget() {
        int cr = getCursorLine();
        int cc = getCursorCol();
        String s = lines.get(cr);
        // At the end of a line the target is the start of the next line. At the end of the
        // document it stays at the line end.
        if (cc >= s.length()) return cr < lines.size() - 1 ? new int[]{cr + 1, 0} : new int[]{cr, s.length()};
        int i = cc;
        while (i < s.length() && isSpace(s.charAt(i))) i++;
        if (i < s.length() && isWord(s.charAt(i))) {
            while (i < s.length() && isWord(s.charAt(i))) i++;
        } else {
            while (i < s.length() && !isWord(s.charAt(i)) && !isSpace(s.charAt(i))) i++;
        }
        return new int[]{cr, i};
    }

    /** The auto-close pair for an opener, or null when none applies. Single quotes pair only in JavaScript. */
    private String pairFor(char c) {
        return switch (c) {
            case '(' -> "()";
            case '[' -> "[]";
            case '{' -> "{}";
            case '"' -> "\"\"";
            case '\'' -> getLanguage() == StudioLanguages.JAVASCRIPT ? "''" : null;
            default -> null;
        };
    }

    /** Matching closer for an opening bracket, used by the Enter-between-pairs rule. */
    private static char closerFor(char open) {
        return switch (open) {
            case '(' -> ')';
            case '[' -> ']';
            case '{' -> '}';
            default -> 0;
        };
    }

    private static String leadingWs(String s) {
        int i = 0;
        while (i < s.length() && s.charAt(i) == ' ') i++;
        return s.substring(0, i);
    }

    private static boolean isSpace(char c) {
        return c == ' ' || c == '\t';
    }

    private static boolean isWord(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    /**
     * Selection bands per visual row: rows before the last extend to the content width, the
     * last row ends at the selection end.
     */
    private void drawSelection(GUIContext ctx, float x, float y, int firstVisibleRow, int lastVisibleRow) {
        if (!isFocused() || !hasSelection()) {
            return;
        }
        int[] sel = selRange();
        int startRow = visualRow(sel[0], sel[1]);
        int endRow = visualRow(sel[2], sel[3]);
        float maxWidth = getContentWidth();
        for (int row = Math.max(startRow, firstVisibleRow); row <= Math.min(endRow, lastVisibleRow); row++) {
            int li = rowLine(row);
            String text = lines.get(li);
            int limit = Math.min(rowEnd(row), text.length());
            // Each end clamps into the row.
            int from = row == startRow ? sel[1] : rowStart(row);
            from = Mth.clamp(from, rowStart(row), limit);
            int to = row == endRow ? sel[3] : limit;
            to = Mth.clamp(to, rowStart(row), limit);
            // A selection ending at the start of a row draws nothing on that row.
            if (row == endRow && from == to) {
                continue; // empty band on the last row - nothing to draw
            }
            float minX = xInRow(row, from) - getScrollX();
            // Every row but the last is filled to the content width, so the selection of a line
            // break looks continuous.
            float maxX = row == endRow ? xInRow(row, to) - getScrollX() : maxWidth;
            DrawerHelperClient.drawSolidRect(ctx,
                    RenderPipelines.GUI_TEXT_HIGHLIGHT,
                    x + minX, y + yForRow(row) - getScrollY(),
                    maxX - minX, getTextAreaStyle().fontSize(),
                    Palette.current().selection());
        }
    }

    /** The editor owning a content view: the nearest TextArea ancestor, if it is a StudioEditor. */
    private static StudioEditor ownerOf(UIElement view) {
        UIElement e = view.getParent();
        while (e != null) {
            if (e instanceof TextArea area) {
                // The first TextArea up the tree decides. A plain text area nested inside a
                // StudioEditor keeps the stock drawing, and only the editor's own content view is
                // redirected.
                return area instanceof StudioEditor editor ? editor : null;
            }
            e = e.getParent();
        }
        return null;
    }

    /** Forwards the editor's background hooks. */
    private static final class Renderer implements UIElementRenderer<StudioEditor> {
        @Override
        public void drawBackgroundAdditional(StudioEditor editor, IGUIContext context) {
            // Only a GUIContext is drawn. Any other context is skipped.
            if ((Object) context instanceof GUIContext ctx) {
                editor.drawBackgroundAdditional(ctx);
            }
        }

        @Override
        public void drawBackgroundOverlay(StudioEditor editor, IGUIContext context) {
            if ((Object) context instanceof GUIContext ctx) {
                editor.drawBackgroundOverlay(ctx);
            }
        }
    }

    /**
     * Content-view renderer: content views owned by a StudioEditor are drawn by the editor,
     * all others fall back to the stock TextArea drawing.
     */
    private static final class ContentRenderer implements UIElementRenderer<TextArea.ContentView> {
        @Override
        public void drawBackgroundAdditional(TextArea.ContentView view, IGUIContext context) {
            if (!((Object) context instanceof GUIContext ctx)) return;
            StudioEditor editor = ownerOf(view);
            if (editor == null) {
                TextArea.TextAreaRenderer.drawContentViewElement(view, ctx);
                return;
            }
            editor.drawContentView(ctx);
        }
    }

    // Content drawing. Eta markup is suspended while text is measured and drawn, so tags
    // show literally; the inline preview is drawn afterwards with markup active.

    public void drawContentView(GUIContext ctx) {
        int gen = Problems.generation();
        if (problemsGen != gen) {
            problemsGen = gen;
            markDiagDirty(); // new reload problems: recompute after the delay
        }
        // Recompute once the debounce delay has passed.
        if (diagDirty && Util.getMillis() - diagAt >= Settings.diagDelayMs) {
            recomputeDiagnostics();
        }
        etaInline = Eta.loaded() && "inline".equals(Settings.etaPreview);
        // Measuring and drawing happen with markup suspended, and the finally resumes it even if
        // drawing throws. The inline preview then runs with markup active.
        boolean verbatim = Eta.suspendMarkup();
        try {
            ensureWrap();
            Font font = LDFonts.font();
            Identifier textFont = getTextAreaStyle().font();
            float s = scale();
            float x = contentView.getContentX();
            float y = contentView.getContentY();
            int[] vis = visibleRows();
            if (wrapping()) {
                drawRows(ctx, font, textFont, s, x, y, vis[0], vis[1], getStyledLines());
            } else {
                drawLines(ctx, font, textFont, s, x, y, vis[0], vis[1]);
            }
            drawSelection(ctx, x, y, vis[0], vis[1]);
            drawCursor(ctx, x, y);
            drawIcons(ctx);
            drawLinks(ctx);
            drawEtaTags(ctx);
            drawSquiggles(ctx);
        } finally {
            if (verbatim) {
                Eta.resumeMarkup();
            }
        }
        if (etaInline) {
            drawEtaInline(ctx);
        }
    }

    /** Draws each Eta-styled span with its open tags prefixed, through the vanilla font so the markup applies. */
    private void drawEtaInline(GUIContext ctx) {
        Font vanilla = Minecraft.getInstance().font;
        Identifier textFont = getTextAreaStyle().font();
        boolean shadow = getTextAreaStyle().textShadow();
        float s = scale();
        float x = contentView.getContentX();
        float y = contentView.getContentY();
        int[] vis = visibleRows();
        int color = Palette.current().synStr();
        for (int row = vis[0]; row <= vis[1]; row++) {
            int li = rowLine(row);
            String line = lines.get(li);
            List<EtaSpan> spans = etaSpans(line);
            if (spans.isEmpty()) {
                continue;
            }
            int rs = rowStart(row);
            int re = Math.min(rowEnd(row), line.length());
            for (EtaSpan sp : spans) {
                int a = Math.max(sp.start(), rs);
                int b = Math.min(sp.end(), re);
                if (b <= a) {
                    continue;
                }
                Component seg = TextUtilities.withFont(sp.open() + line.substring(a, b), textFont);
                ctx.pose.pushPose();
                ctx.pose.translate(
                        Math.round(x + xInRow(row, a) - getScrollX()),
                        Math.round(y + yForRow(row) - getScrollY()));
                ctx.pose.scale(s, s);
                LDFonts.drawText(ctx, vanilla, seg, 0, 0, color, shadow);
                ctx.pose.popPose();
            }
        }
    }

    /** Literal text ranges covered by open known Eta tags; self-closing and unknown tags are ignored. */
    private List<EtaSpan> etaSpans(String line) {
        if (!etaInline || line.indexOf('<') < 0) {
            return List.of();
        }
        List<EtaSpan> out = new ArrayList<>();
        for (int[] span : Diagnostics.literalSpans(line)) {
            String lit = line.substring(span[0], span[1]);
            List<String> open = new ArrayList<>();
            int p = 0;
            for (EtaSyntax.Tag t : EtaSyntax.tags(lit)) {
                // Text between tags becomes a span only while some known tag is open. Its prefix
                // is every open tag joined. For "<a>x<b>y</b></a>", "x" gets "<a>" and "y" gets
                // "<a><b>".
                if (t.start() > p && !open.isEmpty()) {
                    out.add(new EtaSpan(span[0] + p, span[0] + t.start(), String.join("", open)));
                }
                // The position moves past every tag, unknown ones included, so tag text itself
                // never falls inside a span.
                p = t.start() + t.len();
                if (t.selfClosing() || !Eta.known(t.name())) {
                    continue;
                }
                if (!t.closing()) {
                    open.add(lit.substring(t.start(), p));
                } else if (!open.isEmpty()) {
                    // A closing tag pops the innermost open tag whatever its name. A stray closer
                    // with nothing open is ignored.
                    open.remove(open.size() - 1);
                }
            }
            if (p < lit.length() && !open.isEmpty()) {
                out.add(new EtaSpan(span[0] + p, span[1], String.join("", open)));
            }
        }
        return out;
    }

    // Column helpers against a line's span list - spans come ascending and disjoint.

    private static boolean etaStyled(List<EtaSpan> spans, int col) {
        for (EtaSpan s : spans) {
            if (col >= s.start() && col < s.end()) {
                return true;
            }
        }
        return false;
    }

    /** The end of the styled/unstyled band containing {@code col}, capped at {@code limit}. */
    private static int etaBreak(List<EtaSpan> spans, int col, int limit) {
        for (EtaSpan s : spans) {
            if (col < s.start()) {
                return Math.min(limit, s.start());
            }
            if (col < s.end()) {
                return Math.min(limit, s.end());
            }
        }
        return limit;
    }

    /** Recolors known Eta tags inside string literals. */
    private void drawEtaTags(GUIContext ctx) {
        Font f = LDFonts.font();
        Identifier textFont = getTextAreaStyle().font();
        float s = scale();
        float x = contentView.getContentX();
        float y = contentView.getContentY();
        int[] vis = visibleRows();
        int tint = Palette.current().synGlobal();
        for (int row = vis[0]; row <= vis[1]; row++) {
            int li = rowLine(row);
            String line = lines.get(li);
            if (line.indexOf('<') < 0) {
                continue;
            }
            int rs = rowStart(row);
            int re = Math.min(rowEnd(row), line.length());
            for (int[] span : Diagnostics.literalSpans(line)) {
                for (EtaSyntax.Tag t : EtaSyntax.tags(line.substring(span[0], span[1]))) {
                    if (!Eta.known(t.name())) {
                        continue;
                    }
                    int a = Math.max(span[0] + t.start(), rs);
                    int b = Math.min(span[0] + t.start() + t.len(), re);
                    if (b <= a) {
                        continue;
                    }
                    Component seg = TextUtilities.withFont(line.substring(a, b), textFont);
                    ctx.pose.pushPose();
                    ctx.pose.translate(
                            Math.round(x + xInRow(row, a) - getScrollX()),
                            Math.round(y + yForRow(row) - getScrollY()));
                    ctx.pose.scale(s, s);
                    LDFonts.drawText(ctx, f, seg, 0, 0, tint, false);
                    ctx.pose.popPose();
                }
            }
        }
    }

    /** drawLines' wrapped twin: draws each visual row's column range of the styled line. */
    private void drawRows(GUIContext ctx, Font font, Identifier textFont, float scale,
                          float x, float y, int firstRow, int lastRow, List<StyledLine> styled) {
        boolean shadow = getTextAreaStyle().textShadow();
        for (int row = firstRow; row <= lastRow; row++) {
            int li = rowLine(row);
            // Rows whose line has no styled line yet are skipped.
            if (li >= styled.size()) {
                continue;
            }
            String line = lines.get(li);
            int from = rowStart(row);
            int to = Math.min(rowEnd(row), line.length());
            int[] anchors = icons(line).cols();
            List<EtaSpan> spans = etaSpans(line);
            float slot = iconSlot();
            float rowY = y + yForRow(row) - getScrollY();
            float drawX = x;
            int col = 0;
            int k = 0;
            for (StyledText seg : styled.get(li).text()) {
                String str = seg.text();
                int segStart = col;
                col += str.length();
                // The styled segment is clipped to this row's column range. Segments entirely in
                // other rows are skipped.
                int a = Math.max(from, segStart);
                int b = Math.min(to, col);
                if (b <= a) {
                    continue;
                }
                for (int p = a; p < b; ) {
                    while (k < anchors.length && anchors[k] < p) {
                        k++;
                    }
                    if (k < anchors.length && anchors[k] == p) {
                        drawX += slot;
                        k++;
                    }
                    int run = p + 1;
                    // Each run extends until the next icon anchor, whose slot must be added before
                    // that glyph is drawn.
                    while (run < b && (k >= anchors.length || anchors[k] != run)) {
                        run++;
                    }
                    // Runs are split at Eta span borders so one call never mixes styled and
                    // unstyled text.
                    run = etaBreak(spans, p, run); // split at Eta span borders
                    MutableComponent comp = Component.literal(str.substring(p - segStart, run - segStart))
                            .withStyle((UnaryOperator<Style>) st -> st.withFont(new FontDescription.Resource(textFont)))
                            .withStyle(seg.style());
                    // Eta-styled runs are not drawn here, because drawEtaInline draws them with
                    // markup active. Their advance is still added so the following text stays in
                    // place.
                    if (!etaStyled(spans, p)) {
                        ctx.pose.pushPose();
                        ctx.pose.translate(drawX, rowY);
                        ctx.pose.scale(scale, scale);
                        LDFonts.drawText(ctx, font, comp, 0, 0, -1, shadow);
                        ctx.pose.popPose();
                    }
                    drawX += font.getSplitter().stringWidth(comp) * scale;
                    p = run;
                }
            }
        }
        // An empty buffer, either no styled lines or one empty line, shows the placeholder.
        if (styled.isEmpty() || styled.size() == 1 && styled.get(0).text().isEmpty()) {
            drawPlaceHolder(ctx, font, scale, x, y);
        }
    }

    /** URL hyperlinks in visible lines: link-colored redraw plus a 1 px underline. */
    private void drawLinks(GUIContext ctx) {
        Font f = LDFonts.font();
        Identifier textFont = getTextAreaStyle().font();
        float s = scale();
        float x = contentView.getContentX();
        float y = contentView.getContentY();
        int[] vis = visibleRows();
        GuiGraphicsExtractor g = ctx.graphics;
        int link = Palette.current().synLink();
        for (int row = vis[0]; row <= vis[1]; row++) {
            int li = rowLine(row);
            String line = lines.get(li);
            if (line.indexOf("http") < 0) {
                continue;
            }
            int rs = rowStart(row);
            int re = Math.min(rowEnd(row), line.length());
            Matcher m = URL.matcher(line);
            while (m.find()) {
                int a = Math.max(m.start(), rs);
                int b = Math.min(m.end(), re);
                if (b <= a) {
                    continue;
                }
                Component seg = TextUtilities.withFont(line.substring(a, b), textFont);
                int lx = Math.round(x + xInRow(row, a) - getScrollX());
                int ly = Math.round(y + yForRow(row) - getScrollY());
                ctx.pose.pushPose();
                ctx.pose.translate(lx, ly);
                ctx.pose.scale(s, s);
                LDFonts.drawText(ctx, f, seg, 0, 0, link, false);
                ctx.pose.popPose();
                int uy = Math.round(ly + getTextAreaStyle().fontSize());
                g.fill(lx, uy - 1, Math.round(lx + f.getSplitter().stringWidth(seg) * s), uy, link);
            }
        }
    }

    /** 1 px underline under each marker span in the visible window: error color or warning color. */
    private void drawSquiggles(GUIContext ctx) {
        if (markers.isEmpty()) {
            return;
        }
        float x = contentView.getContentX();
        float y = contentView.getContentY();
        int[] vis = visibleRows();
        GuiGraphicsExtractor g = ctx.graphics;
        Palette p = Palette.current();
        for (Diagnostics.Marker mk : markers) {
            int li = mk.row();
            if (li < 0 || li >= lines.size()) {
                continue;
            }
            String line = lines.get(li);
            // Markers from an older text may point past the line. Their ends are clamped, and
            // empty results are skipped.
            int a = Mth.clamp(mk.col(), 0, line.length());
            int b = Mth.clamp(mk.col() + mk.len(), 0, line.length());
            if (b <= a) {
                continue;
            }
            // A marker may span several visual rows, and each row's part is underlined on its own.
            int r0 = visualRow(li, a);
            int r1 = visualRow(li, b);
            for (int row = r0; row <= r1; row++) {
                if (row < vis[0] || row > vis[1]) {
                    continue;
                }
                int from = Math.max(a, rowStart(row));
                int to = Math.min(b, Math.min(rowEnd(row), line.length()));
                if (to <= from) {
                    continue;
                }
                int x0 = Math.round(x + xInRow(row, from) - getScrollX());
                int x1 = Math.round(x + xInRow(row, to) - getScrollX());
                int uy = Math.round(y + yForRow(row) - getScrollY() + getTextAreaStyle().fontSize());
                g.fill(x0, uy, x1, uy + 1,
                        mk.severity() == Diagnostics.Severity.ERROR ? p.error() : p.warn());
            }
        }
    }

    /** Whether a point lies over actual text, not empty space past a row's end or below the last row. */
    public boolean textHit(double mouseX, double mouseY) {
        float left = contentView.getContentX();
        float top = contentView.getContentY();
        if (mouseX < left || mouseX >= left + contentView.getContentWidth()) return false;
        if (mouseY < top || mouseY >= top + contentView.getContentHeight()) return false;
        // The 2 px offset must match getCursorUnderMouse, so a hit test and a click resolve to the
        // same row.
        float relY = (float) (mouseY - top + getScrollY()) - 2;
        float relX = (float) (mouseX - left + getScrollX());
        if (relY < 0 || relX < 0) return false;
        int row = (int) Math.floor(relY / lineHeight());
        if (row >= visualRowCount()) return false;
        // Text counts as hit up to the end of the row, so a click past the row end misses even
        // when the row is visible.
        return relX <= xInRow(row, rowEnd(row));
    }

    public float textTop() {
        return contentView.getContentY();
    }

    public float textHeight() {
        return contentView.getContentHeight();
    }

    // Inline icons for id string literals: each id that resolves to item stacks gets an icon
    // slot reserved before its opening quote.

    private boolean iconsEnabled() {
        return Settings.inlineIcons
                && (getLanguage() == StudioLanguages.JAVASCRIPT
                || getLanguage() == StudioLanguages.JSON);
    }

    private IconDeco icons(String line) {
        if (!iconsEnabled() || line.indexOf(':') < 0) {
            return NO_ICONS;
        }
        // Both caches are bounded by clearing them outright once they pass the limit, so a long
        // session re-resolves instead of growing.
        if (iconCache.size() > 1024) {
            iconCache.clear();
        }
        return iconCache.computeIfAbsent(line, l -> {
            List<Integer> cols = new ArrayList<>();
            List<List<ItemStack>> stacks = new ArrayList<>();
            Matcher m = STR_ID.matcher(l);
            while (m.find()) {
                List<ItemStack> st = stacksFor(m.group(1));
                if (st.isEmpty()) {
                    continue;
                }
                // The anchor is the opening quote's column, so the icon slot sits just before the
                // string.
                cols.add(m.start());
                stacks.add(st);
            }
            if (cols.isEmpty()) {
                return NO_ICONS;
            }
            int[] cs = new int[cols.size()];
            for (int i = 0; i < cs.length; i++) {
                cs[i] = cols.get(i);
            }
            return new IconDeco(cs, stacks);
        });
    }

    /** Item lookups are cached per id - the reload hook clears this with the rest. */
    private List<ItemStack> stacksFor(String id) {
        if (idStacks.size() > 2048) {
            idStacks.clear();
        }
        return idStacks.computeIfAbsent(id, GameState::stacksForId);
    }

    private float iconSlot() {
        return ICON_SLOT * scale();
    }

    /** Total icon slot width for anchors from {@code from} up to and including {@code col}. */
    private float iconOffset(String line, int from, int col) {
        int[] cols = icons(line).cols();
        if (cols.length == 0) {
            return 0f;
        }
        float slot = iconSlot();
        float off = 0f;
        for (int a : cols) {
            if (a >= from) {
                // Anchors ascend, so the scan stops at the first one past the column. An anchor
                // equal to the column is counted, because its slot sits before that glyph. With
                // anchors [4,20], from 0 and column 4, this gives one slot.
                if (a > col) {
                    break;
                }
                off += slot;
            }
        }
        return off;
    }

    private static final long BATCH_MS = 600L;

    /** The stack to show: the only one, or one of several switching every 900 ms. */
    private static ItemStack cycled(List<ItemStack> stacks) {
        if (stacks.size() == 1) {
            return stacks.get(0);
        }
        // Several stacks rotate on a 900 ms clock shared by all icons. With 3 stacks at 2000 ms,
        // index 2000/900 % 3 = 2 is shown.
        return stacks.get((int) (Util.getMillis() / 900L % stacks.size()));
    }

    private void drawIcons(GUIContext ctx) {
        if (!iconsEnabled()) {
            return;
        }
        float s = scale();
        float slot = iconSlot();
        float x = contentView.getContentX();
        float y = contentView.getContentY();
        int[] vis = visibleRows();
        GuiGraphicsExtractor g = ctx.graphics;
        for (int row = vis[0]; row <= vis[1]; row++) {
            int li = rowLine(row);
            String line = lines.get(li);
            IconDeco d = icons(line);
            if (d.cols().length == 0) {
                continue;
            }
            int rs = rowStart(row);
            int re = rowEnd(row);
            float rowY = y + yForRow(row) - getScrollY();
            for (int di = 0; di < d.cols().length; di++) {
                int a = d.cols()[di];
                // Anchors outside this row's column range belong to another row of the same line.
                if (a < rs || a >= re) {
                    continue;
                }
                // xInRow at the anchor already includes the anchor's slot, so subtracting one slot
                // moves back to the slot's start, and 1 px insets the icon.
                float iconLeft = x + xInRow(row, a) - slot + 1 - getScrollX();
                ctx.pose.pushPose();
                ctx.pose.translate(iconLeft, rowY - 1);
                // An item is drawn 16 px square, and scaling by 0.65 makes it about 10.4 base px,
                // inside the 12 px slot.
                ctx.pose.scale(0.65f * s, 0.65f * s);
                g.item(cycled(d.stacks().get(di)), 0, 0);
                ctx.pose.popPose();
            }
        }
    }

    private void drawLines(GUIContext ctx, Font font, Identifier textFont, float scale, float x, float y, int firstVisibleLine, int lastVisibleLine) {
        List<StyledLine> styled = getStyledLines();
        boolean shadow = getTextAreaStyle().textShadow();
        for (int i = firstVisibleLine; i <= lastVisibleLine && i < styled.size(); i++) {
            String line = i < lines.size() ? lines.get(i) : "";
            // Segments are drawn in runs between icon anchors, each anchor advancing by an icon slot.
            int[] anchors = icons(line).cols();
            List<EtaSpan> spans = etaSpans(line);
            float slot = iconSlot();
            float lineY = y + i * lineHeight() - getScrollY();
            float drawX = x - getScrollX();
            int col = 0;
            int k = 0;
            for (StyledText seg : styled.get(i).text()) {
                String str = seg.text();
                for (int p = 0; p < str.length(); ) {
                    if (k < anchors.length && anchors[k] == col) {
                        drawX += slot;
                        k++;
                    }
                    // Text up to the next anchor column in one draw call.
                    int run = p + 1;
                    while (run < str.length() && (k >= anchors.length || anchors[k] != col + (run - p))) {
                        run++;
                    }
                    // etaBreak works in line columns, so its result is converted back into an
                    // index within the segment. A segment starting at column 10 with a break at 14
                    // ends at p + 4.
                    run = p + etaBreak(spans, col, col + (run - p)) - col; // split at Eta span borders
                    MutableComponent comp = Component.literal(str.substring(p, run))
                            .withStyle((UnaryOperator<Style>) st -> st.withFont(new FontDescription.Resource(textFont)))
                            .withStyle(seg.style());
                    if (!etaStyled(spans, col)) {
                        ctx.pose.pushPose();
                        ctx.pose.translate(drawX, lineY);
                        ctx.pose.scale(scale, scale);
                        LDFonts.drawText(ctx, font, comp, 0, 0, -1, shadow);
                        ctx.pose.popPose();
                    }
                    drawX += font.getSplitter().stringWidth(comp) * scale;
                    col += run - p;
                    p = run;
                }
            }
        }
        if (styled.isEmpty() || styled.size() == 1 && styled.get(0).text().isEmpty()) {
            drawPlaceHolder(ctx, font, scale, x, y);
        }
    }

    /** Caret on the visual-row grid, blinking with a 1000 ms period while active. */
    private void drawCursor(GUIContext ctx, float x, float y) {
        if (!isVisible() || !isFocused() || !isDisplayed()) {
            return;
        }
        // While active, the caret is hidden for the second half of every second.
        if (isActive() && System.currentTimeMillis() % 1000L >= 500L) {
            return;
        }
        int cl = getCursorLine(), cc = getCursorCol();
        float cursorY = y + yForRow(visualRow(cl, cc)) - getScrollY();
        DrawerHelperClient.drawSolidRect(ctx,
                x + xForCol(cl, cc) - getScrollX(),
                cursorY,
                1, getTextAreaStyle().fontSize(),
                getTextAreaStyle().cursorColor());
    }

    @Override
    public Cursor getCursorUnderMouse(double mouseX, double mouseY) {
        // Wrapped rows and lines with icons need the custom x mapping; other lines use super's.
        boolean verbatim = Eta.suspendMarkup();
        try {
            ensureWrap();
            // The 2 px offset is also used by textHit. Both must change together.
            float relY = (float) (mouseY - contentView.getContentY() + getScrollY()) - 2;
            float relX = (float) (mouseX - contentView.getContentX() + getScrollX());
            if (wrapping()) {
                int row = Mth.clamp((int) Math.floor(relY / lineHeight()), 0, Math.max(0, wrap.rowCount() - 1));
                return new Cursor(rowLine(row), colAtX(row, relX));
            }
            int line = Mth.clamp((int) Math.floor(relY / lineHeight()), 0, Math.max(0, lines.size() - 1));
            // Lines without icons keep the stock mapping. Only icon slots or wrapping shift
            // columns away from plain glyph widths.
            if (icons(lines.get(line)).cols().length == 0) {
                return super.getCursorUnderMouse(mouseX, mouseY);
            }
            return new Cursor(line, colAtX(line, relX));
        } finally {
            if (verbatim) {
                Eta.resumeMarkup();
            }
        }
    }

    /** xInRow's inverse: the column whose glyph center lies at or past {@code goalX}, clamped to the row. */
    private int colAtX(int row, float goalX) {
        int li = rowLine(row);
        String text = lines.get(li);
        Font font = LDFonts.font();
        Identifier textFont = getTextAreaStyle().font();
        float s = scale();
        float slot = iconSlot();
        int[] anchors = icons(text).cols();
        int from = rowStart(row);
        int to = Math.min(rowEnd(row), text.length());
        // Only the last row of a logical line may place the caret after its final column.
        boolean tail = row + 1 >= visualRowCount() || rowLine(row + 1) != li;
        float acc = 0f;
        int k = 0;
        while (k < anchors.length && anchors[k] < from) {
            k++;
        }
        for (int i = from; i < to; i++) {
            if (k < anchors.length && anchors[k] == i) {
                acc += slot;
                k++;
            }
            float cw = font.getSplitter().stringWidth(
                    TextUtilities.withFont(String.valueOf(text.charAt(i)), textFont)) * s;
            // A click lands before a glyph when it falls in the glyph's left half. For a glyph 6
            // px wide starting at 0, x up to 3 gives this column and anything further right gives
            // the next.
            if (acc + cw / 2 >= goalX) {
                return i;
            }
            acc += cw;
        }
        // Non-final rows stop one short of their end, because the break column is drawn at the
        // start of the next row.
        return tail ? to : Math.max(from, to - 1);
    }

    // While wrapping, caret up/down move by visual rows keeping the caret's x; page moves by
    // one viewport of rows.

    @Override
    protected void moveUp() {
        ensureWrap();
        if (!wrapping()) {
            super.moveUp();
            return;
        }
        moveRows(-1);
    }

    @Override
    protected void moveDown() {
        ensureWrap();
        if (!wrapping()) {
            super.moveDown();
            return;
        }
        moveRows(1);
    }

    @Override
    protected void page(int direction) {
        ensureWrap();
        if (!wrapping()) {
            super.page(direction);
            return;
        }
        // A page is the number of whole rows that fit the viewport, at least 1.
        moveRows(direction * Math.max(1, (int) (contentView.getContentHeight() / lineHeight())));
    }

    private void moveRows(int delta) {
        int cl = getCursorLine(), cc = getCursorCol();
        int row = visualRow(cl, cc);
        // At the first or last row the caret does not move.
        int target = Mth.clamp(row + delta, 0, visualRowCount() - 1);
        if (target == row) {
            return;
        }
        // The goal x comes from the current row, so a move keeps the caret's horizontal position
        // across rows of different lengths.
        float goal = xInRow(row, cc);
        setCursor(rowLine(target), colAtX(target, goal));
    }

    /** Inset background fill for the content view, then the current-line highlight. */
    public void drawBackgroundAdditional(GUIContext ctx) {
        int x0 = Math.round(contentView.getPositionX());
        int y0 = Math.round(contentView.getPositionY());
        int x1 = Math.round(contentView.getPositionX() + contentView.getSizeWidth());
        int y1 = Math.round(contentView.getPositionY() + contentView.getSizeHeight());
        Palette p = Palette.current();
        DrawerHelperClient.drawSolidRect(ctx, x0, y0, x1 - x0, y1 - y0, p.insetBg());
        drawCurrentLineHighlight(ctx, x0, y0, x1, y1);
    }

    /** Gutter, focus border, marker strip, then the registered overlay painters. */
    public void drawBackgroundOverlay(GUIContext ctx) {
        // A line-number setting changed elsewhere only takes effect on the next overlay draw.
        if (gutterLineNumbers != Settings.lineNumbers) {
            updateGutter(); // line-number setting changed since the last layout
        }
        drawGutter(ctx);
        drawFocusOverlay(ctx);
        drawStrip(ctx);
        for (Consumer<GUIContext> painter : overlayPainters) {
            painter.accept(ctx);
        }
    }

    /** Hovered or focused: the style's focus overlay; otherwise a rounded border in the palette's edge color. */
    private void drawFocusOverlay(GUIContext ctx) {
        if (contentView.isSelfOrChildHover() || isFocused()) {
            ctx.drawTexture(getTextAreaStyle().focusOverlay(), getPositionX(), getPositionY(), getSizeWidth(), getSizeHeight());
        } else {
            ctx.drawTexture(SDFRectTexture.of(0).setRadius(3f).setStroke(1f).setBorderColor(Palette.current().edge()),
                    getPositionX(), getPositionY(), getSizeWidth(), getSizeHeight());
        }
        IGuiTexture overlay = getStyle().overlayTexture();
        if (overlay != null && overlay != IGuiTexture.EMPTY) {
            ctx.drawTexture(overlay, getPositionX(), getPositionY(), getSizeWidth(), getSizeHeight());
        }
    }

    /** Current-line band: insetBg blended 4% toward the text color, shown only when editable. */
    private void drawCurrentLineHighlight(GUIContext ctx, int x0, int y0, int x1, int y1) {
        if (!Settings.currentLineHighlight || !isEditable()) return;
        Palette p = Palette.current();
        int a = p.insetBg(), b = p.text();
        float t = 0.04f;
        // Each channel is blended 4% of the way from insetBg toward the text color. A red of 32
        // against 224 gives 32*0.96 + 224*0.04 = 39.68, truncated to 39.
        int r = (int) (((a >> 16) & 0xFF) * (1 - t) + ((b >> 16) & 0xFF) * t);
        int g = (int) (((a >> 8) & 0xFF) * (1 - t) + ((b >> 8) & 0xFF) * t);
        int bl = (int) ((a & 0xFF) * (1 - t) + (b & 0xFF) * t);
        int color = 0xFF000000 | (r << 16) | (g << 8) | bl;
        float lh = lineHeight();
        // The band is centered on the glyph ink, taken as the font line height minus 2, scaled,
        // rather than on the whole row.
        float ink = (LDFonts.font().lineHeight - 2) * scale();
        float y = contentView.getContentY()
                + yForRow(visualRow(getCursorLine(), getCursorCol()))
                - getScrollY() - (lh - ink) / 2f;
        int top = Math.max(y0, Math.round(y));
        int bottom = Math.min(y1, Math.round(y + lh));
        if (bottom <= top) return;
        DrawerHelperClient.drawSolidRect(ctx, x0, top, x1 - x0, bottom - top, color);
    }

    private void drawGutter(GUIContext ctx) {
        if (!Settings.lineNumbers) return;
        Font f = LDFonts.font();
        float s = scale();
        int px = Math.round(contentView.getPaddingX());
        int cx = Math.round(contentView.getContentX());
        int cy = Math.round(contentView.getContentY());
        int ch = Math.round(contentView.getContentHeight());
        GuiGraphicsExtractor g = ctx.graphics;
        Palette p = Palette.current();
        // The scissor keeps numbers and fill inside the gutter column.
        g.enableScissor(px, cy, cx, cy + ch);
        // Stops two px short of the text area so the fill does not cover glyph edges.
        g.fill(px, cy, cx - 2, cy + ch, p.gutterBg());
        int[] vis = visibleRows();
        int cur = getCursorLine();
        for (int row = vis[0]; row <= vis[1]; row++) {
            // Only rows starting at column 0 are numbered, so continuation rows of a wrapped line
            // carry no number.
            if (rowStart(row) != 0) {
                continue; // a wrapped line's continuation rows carry no number
            }
            int li = rowLine(row);
            String num = String.valueOf(li + 1);
            // Numbers are right-aligned 4 px left of the text area.
            float nx = cx - 4 - f.width(num) * s;
            float ny = cy + yForRow(row) - getScrollY();
            ctx.pose.pushPose();
            ctx.pose.translate(nx, ny);
            ctx.pose.scale(s, s);
            LDFonts.drawText(ctx, f, num, 0, 0, li == cur ? p.textDim() : p.textMuted(), false);
            ctx.pose.popPose();
        }
        g.disableScissor();
    }

    /** One-line strip along the viewport bottom with the error and warning counts. */
    private void drawStrip(GUIContext ctx) {
        if (!stripVisible()) {
            return;
        }
        int err = 0, warn = 0;
        for (Diagnostics.Marker mk : markers) {
            if (mk.severity() == Diagnostics.Severity.ERROR) err++;
            else warn++;
        }
        GuiGraphicsExtractor g = ctx.graphics;
        Palette p = Palette.current();
        int px = Math.round(contentView.getContentX());
        int pw = Math.round(contentView.getContentWidth());
        int sy = Math.round(stripY());
        g.fill(px, sy, px + pw, sy + Math.round(lineHeight()), p.panelBg());
        LDFonts.drawText(ctx, LDFonts.font(),
                "errors " + err + "  warnings " + warn,
                px, sy + 1, err > 0 ? p.error() : p.warn(), false);
    }
}
