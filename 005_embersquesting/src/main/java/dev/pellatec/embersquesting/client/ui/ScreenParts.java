package dev.pellatec.embersquesting.client.ui;

import com.lowdragmc.lowdraglib2.Platform;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;

import dev.pellatec.embersquesting.Constants;
import dev.pellatec.embersquesting.client.QuestToasts;

import java.util.Map;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.storage.TagValueInput;

import org.jetbrains.annotations.Nullable;

/**
 * The screen style's templates of the repeated parts, and the lookups that find a template's
 * pieces by class. A piece the template left out is made plain, so the screen fills it all
 * the same.
 */
public final class ScreenParts {
    /** No templates: every part is built in code. */
    public static final ScreenParts NONE = new ScreenParts(Map.of());

    private final Map<TemplatePart, CompoundTag> templates;

    public ScreenParts(Map<TemplatePart, CompoundTag> templates) {
        this.templates = Map.copyOf(templates);
    }

    /** A fresh element from the part's template; null when the style has none, so the caller builds its own. */
    @Nullable
    public UIElement make(TemplatePart part) {
        CompoundTag template = templates.get(part);
        if (template == null) return null;
        UIElement element = new UIElement();
        try (var reporter = new ProblemReporter.ScopedCollector(Constants.LOGGER)) {
            element.deserialize(TagValueInput.create(reporter, Platform.getFrozenRegistry(), template));
        }
        return element;
    }

    /**
     * The first element of {@code root} with the class; a new, unattached one with the class
     * when the template has none, so setting it up is harmless.
     */
    public static UIElement hook(UIElement root, String cls) {
        return find(root, cls).orElseGet(() -> new UIElement().addClass(cls));
    }

    /**
     * The label with the class: the element itself or the first label inside it; when the
     * template has none, a new label with the class is added to {@code root}, so the text shows.
     */
    public static Label label(UIElement root, String cls) {
        Label found = optional(root, cls);
        if (found != null) return found;
        Label label = new Label();
        label.addClass(cls);
        find(root, cls).orElse(root).addChild(label);
        return label;
    }

    /** The label with the class, or null when the template has none. */
    @Nullable
    public static Label optional(UIElement root, String cls) {
        UIElement found = find(root, cls).orElse(null);
        if (found instanceof Label label) return label;
        return found == null ? null : found.select("Label", Label.class).findFirst().orElse(null);
    }

    /** Runs {@code action} on a left click of the element, with the click sound. */
    public static void onClick(UIElement element, Runnable action) {
        element.addEventListener("mouseClick", event -> {
            if (event.button != 0) return;
            event.stopPropagation();
            QuestToasts.click();
            action.run();
        });
    }

    private static Optional<UIElement> find(UIElement root, String cls) {
        return root.select("." + cls).findFirst();
    }
}
