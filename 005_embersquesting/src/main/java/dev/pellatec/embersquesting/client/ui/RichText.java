package dev.pellatec.embersquesting.client.ui;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.QuestToasts;
import dev.pellatec.embersquesting.quest.ClickAction;
import dev.pellatec.embersquesting.quest.text.Span;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jetbrains.annotations.Nullable;

/**
 * A paragraph of styled text whose links can be clicked. Each line is a row; plain runs are
 * labels, and each link is a label of its own that runs its click action for the quest (or
 * chapter) the text belongs to. A link whose target has gone missing is shown struck out and
 * does nothing.
 */
public final class RichText extends UIElement {
    private final String questId;
    private final String chapter;

    public RichText(List<Span> spans, String questId, String chapter) {
        this.questId = questId;
        this.chapter = chapter;
        addClass("eq_rich");
        List<List<Span>> lines = new ArrayList<>();
        List<Span> line = new ArrayList<>();
        for (Span span : spans) {
            String[] parts = span.text().split("\n", -1);
            for (int i = 0; i < parts.length; i++) {
                if (i > 0) {
                    lines.add(line);
                    line = new ArrayList<>();
                }
                if (!parts[i].isEmpty()) line.add(new Span(parts[i], span.style(), span.click()));
            }
        }
        lines.add(line);
        for (List<Span> row : lines) {
            addChild(row(row));
        }
    }

    /** One line: consecutive plain spans share a label, each link gets its own. */
    private UIElement row(List<Span> spans) {
        UIElement row = new UIElement().addClass("eq_rich_line");
        MutableComponent run = null;
        for (Span span : spans) {
            Component text = Component.literal(span.text()).withStyle(span.style());
            if (span.click() == null) {
                if (run == null) run = Component.empty();
                run.append(text);
                continue;
            }
            if (run != null) {
                row.addChild(label(run, null));
                run = null;
            }
            row.addChild(label(text, span.click()));
        }
        if (run != null) row.addChild(label(run, null));
        return row;
    }

    private Label label(Component text, @Nullable ClickAction click) {
        Label label = new Label();
        label.setText(text);
        label.textStyle(style -> style.textWrap(TextWrap.WRAP).adaptiveHeight(true));
        if (click == null) {
            label.addClass("eq_rich_text");
            return label;
        }
        boolean broken = ClickActions.broken(ClientQuests.book(), chapter, click);
        label.addClass(broken ? "eq_link_broken" : "eq_link");
        label.addEventListener("mouseClick", event -> {
            if (event.button != 0) return;
            event.stopPropagation();
            if (!broken) QuestToasts.click();
            // A target that went missing since is swallowed by the run itself.
            ClickActions.run(questId, chapter, click);
        });
        return label;
    }
}
