package dev.pellatec.embersquesting.client.tools;

import dev.pellatec.embersquesting.client.QuestStyles;
import dev.pellatec.embersquesting.client.ui.TemplatePart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

/**
 * What a screen style's templates leave out: the containers of the screen's parts its template
 * has no element for, and the pieces each part template lacks. The screen builds what is missing
 * in code, so a missing feature still works, only not in the style's look.
 */
public final class ScreenCheck {
    /** The template ids of the containers every layout uses. */
    private static final List<String> COMMON = List.of("eq_sidebar", "eq_panel");

    private ScreenCheck() {
    }

    /**
     * The missing features: {@code template} when the template cannot be read (checked only when
     * the game's resources are loaded), the container ids of the layout the template lacks, and
     * {@code <part>.<class>} for a part template without the piece of that class.
     */
    public static List<String> missing(QuestStyles.Screen screen, @Nullable QuestStyles.Layout layout,
                                       ScreenTools.GameAssets assets) {
        List<String> missing = new ArrayList<>();
        screen.template().ifPresent(template -> {
            Set<String> ids = assets.loaded() ? QuestStyles.ids(template) : screen.ids();
            if (ids.isEmpty()) {
                missing.add("template");
                return;
            }
            List<String> needed = new ArrayList<>(COMMON);
            if (layout != null) needed.add(layout == QuestStyles.Layout.LIST ? "eq_list_area" : "eq_map_area");
            needed.stream().filter(id -> !ids.contains(id)).forEach(missing::add);
        });
        for (Map.Entry<TemplatePart, CompoundTag> part : screen.parts().entrySet()) {
            Arrays.stream(part.getKey().hooks())
                    .filter(cls -> !has(part.getValue(), cls))
                    .forEach(cls -> missing.add(part.getKey().key() + "." + cls));
        }
        return missing;
    }

    /** Whether the saved element tree holds an element with the class. */
    private static boolean has(CompoundTag element, String cls) {
        if (Arrays.asList(element.getStringOr("class", "").split("\\s+")).contains(cls)) return true;
        for (Tag child : element.getListOrEmpty("children")) {
            if (child instanceof CompoundTag tag && has(tag, cls)) return true;
        }
        return false;
    }
}
