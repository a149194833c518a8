/*
 * Shows a KubeJS console: a header with a problem count and a Clear button, a scrolled list of
 * rows, and a command field. refresh() rebuilds the list from Problems followed by the kept output
 * lines, and reports the error count through onCount. Typed commands are echoed into output and
 * passed to run; up and down keys step through earlier commands. Each background draw compares the
 * Problems generation with the one last shown and rebuilds only when it has moved on.
 */
package dev.pellatec.kubejsstudio.client.ui.kit;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.IGUIContext;

import dev.pellatec.kubejsstudio.client.intel.Diagnostics;
import dev.pellatec.kubejsstudio.client.intel.Problems;
import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.minecraft.network.chat.Component;

/**
 * A KubeJS command prompt over a scrolled view that starts as the live problems list and appends
 * command output below it. Problems re-derive only when the generation advances.
 */
public final class ConsolePanel extends UIElement {
    /**
     * Most output lines kept; older lines are dropped from the front once this is exceeded.
     */
    private static final int MAX_OUTPUT = 500;

    private final ScrollerView rows = new ScrollerView();
    private final Label count = new Label();
    private final TextField input = new TextField();
    private final BiConsumer<Path, Integer> open;
    private final Consumer<String> run;
    private final IntConsumer onCount;
    private final List<String> output = new ArrayList<>();
    private final List<String> history = new ArrayList<>();
    /**
     * Index into history of the entry shown in the field, or -1 when the user is not browsing
     * history.
     */
    private int historyPos = -1;
    /**
     * Mirrors the field's text through its responder, so onKey reads the command from here.
     */
    private String typed = "";
    /**
     * Problems generation last rendered by refresh(), checked on each draw to decide whether to
     * rebuild.
     */
    private int shownGen = -1;

    public ConsolePanel(BiConsumer<Path, Integer> open, Consumer<String> run,
        IntConsumer onCount) {
        this.open = open;
        this.run = run;
        this.onCount = onCount;
        addClass("panel");
        layout(l -> l.flexDirection(FlexDirection.COLUMN).gapAll(4));

        TextElement title = new Label().setText("Console");
        title.addClass("accent");
        title.textStyle(s -> s.adaptiveWidth(true));
        // The count truncates rather than growing past its slot.
        count.addClass("muted");
        count.textStyle(s -> s.textWrap(TextWrap.HIDE));
        count.layout(l -> l.flexGrow(1f).flexShrink(1f));
        Button clear = new Button().setText("Clear").setOnClick(e -> {
            output.clear();
            refresh();
        });
        clear.layout(l -> l.flexShrink(0f));
        UIElement header = new UIElement().layout(l -> {
            l.flexDirection(FlexDirection.ROW);
            l.alignItems(AlignItems.CENTER);
            l.gapAll(6);
            // Keep the row at content height so the rows cannot compress it.
            l.flexShrink(0f);
        });
        header.addChildren(title, count, clear);

        rows.layout(l -> l.flex(1f).widthPercent(100));
        rows.addClass("list-inset");

        input.textFieldStyle(s -> s.placeholder(Component.literal("run a command, e.g. kubejs errors")));
        input.layout(l -> l.widthPercent(100).flexShrink(0f));
        input.setTextResponder(t -> typed = t == null ? "" : t);
        input.addEventListener("keyDown", this::onKey);

        addChildren(header, rows, input);
        refresh();
    }

    /** Append a line of output, keeping at most MAX_OUTPUT lines. */
    public void appendOutput(String text) {
        output.add(text);
        // Over the cap the first rows must go too, so the whole list is rebuilt; otherwise
        // appending one row is enough. With 500 lines kept, a 501st line drops the oldest and
        // triggers a rebuild.
        if (output.size() > MAX_OUTPUT) {
            while (output.size() > MAX_OUTPUT) output.remove(0);
            refresh();
        } else {
            rows.addScrollViewChild(textRow(text, "muted"));
        }
    }

    /** Rebuild the list from the live problem set, followed by any output. */
    public void refresh() {
        shownGen = Problems.generation();
        rows.clearAllScrollViewChildren();
        List<Problems.Problem> problems = Problems.all();
        int errors = Problems.errorCount();
        // For example, 3 problems with 1 error reads "1 error, 2 warnings".
        count.setText(problems.isEmpty() ? "no KubeJS problems"
            : plural(errors, "error") + ", " + plural(problems.size() - errors, "warning"), false);
        for (Problems.Problem p : problems) rows.addScrollViewChild(problemRow(p));
        for (String line : output) rows.addScrollViewChild(textRow(line, "muted"));
        // Fires on every rebuild, including those started by Clear or by trimming output.
        onCount.accept(errors);
    }

    private UIElement problemRow(Problems.Problem p) {
        boolean error = p.severity() == Diagnostics.Severity.ERROR;
        // Problems without a file show their script type; the rest show a short path and line,
        // e.g. "server_scripts/a.js:12".
        String where = p.file() == null ? p.scriptType() : shortPath(p.file()) + ":" + p.line();
        // The colour and the word carry the severity.
        UIElement row = textRow((error ? "error " : "warn ") + where + "  " + p.message(),
            error ? "diff-del" : "warn");
        // Only file-backed rows are clickable; the click opens that file at the problem's line.
        if (p.file() != null) row.addEventListener("mouseDown", e -> open.accept(p.file(), p.line()));
        return row;
    }

    private static UIElement textRow(String text, String clazz) {
        TextElement l = new Label().setText(text, false);
        l.addClass(clazz);
        // One line per row, truncated rather than wrapped.
        l.textStyle(s -> s.textWrap(TextWrap.HIDE));
        l.layout(x -> x.widthPercent(100));
        return l;
    }

    private static String plural(int n, String word) {
        return n == 1 ? n + " " + word : n + " " + word + "s";
    }

    /** The kubejs-relative part of a path, or the file name when it is outside kubejs. */
    private static String shortPath(Path file) {
        // Backslashes are normalised first so Windows paths match too:
        // "C:\mc\kubejs\server_scripts\a.js" gives "server_scripts/a.js", while "/tmp/a.js" gives
        // "a.js".
        String s = file.toString().replace('\\', '/');
        int i = s.indexOf("/kubejs/");
        return i >= 0 ? s.substring(i + "/kubejs/".length()) : file.getFileName().toString();
    }

    private void onKey(UIEvent e) {
        switch (e.keyCode) {
            case 257, 335 -> { // enter / keypad enter
                String cmd = typed.strip();
                // Blank input is ignored: nothing is recorded, echoed or run.
                if (cmd.isEmpty()) return;
                history.add(cmd);
                historyPos = -1;
                input.setText("", true);
                // The echo goes in before the command runs, so any output it appends lands below
                // its own prompt line.
                appendOutput("> " + cmd);
                run.accept(cmd);
                e.stopPropagation();
            }
            case 265 -> { cycle(1);  e.stopPropagation(); } // up: older
            case 264 -> { cycle(-1); e.stopPropagation(); } // down: newer
            default -> {}
        }
    }

    private void cycle(int dir) {
        if (history.isEmpty()) return;
        // With history [a, b, c] and nothing selected, up shows c, up again b, and down returns to
        // c; down past the newest entry, or down with nothing selected, clears the field and
        // resets historyPos to -1.
        int next = historyPos < 0 ? (dir > 0 ? history.size() - 1 : -1) : historyPos - dir;
        if (next < 0 || next >= history.size()) {
            historyPos = -1;
            input.setText("", true);
            return;
        }
        historyPos = next;
        input.setText(history.get(next), true);
    }

    @Override
    public void drawBackgroundAdditional(IGUIContext ctx) {
        super.drawBackgroundAdditional(ctx);
        // Polls on each draw so problem changes made elsewhere show without any explicit
        // notification.
        if (shownGen != Problems.generation()) refresh();
    }
}
