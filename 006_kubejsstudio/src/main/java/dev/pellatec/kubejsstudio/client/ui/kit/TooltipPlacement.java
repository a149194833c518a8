package dev.pellatec.kubejsstudio.client.ui.kit;

import dev.pellatec.kubejsstudio.client.files.LangKeys;
import dev.pellatec.kubejsstudio.core.op.TooltipLine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

/** Live tooltip placement shared by the preview: lang keys resolved to components, applied
 * lines dropped, and pending lines spliced in at their anchors. */
final class TooltipPlacement {
    private TooltipPlacement() {  }

    /** A pending line's text: a bare lang key ({@code tooltip.xkjs.thing}) becomes a translatable
     * component, anything else a literal. */
    static Component component(String text) {
        // The whole text must match; a key with anything around it stays literal.
        return LangKeys.LANG_KEY.matcher(text).matches()
                ? Component.translatable(text)
                : Component.literal(text);
    }

    /** Drops one vanilla line per applied line (multiset match on the rendered string), so a
     * tooltip already carrying the note isn't shown twice. */
    static List<Component> dropApplied(List<Component> lines, List<TooltipLine> applied) {
        if (applied.isEmpty()) return lines;
        Map<String, Integer> counts = new HashMap<>();
        for (TooltipLine a : applied) counts.merge(component(a.text()).getString(), 1, Integer::sum);
        List<Component> kept = new ArrayList<>();
        for (Component c : lines) {
            Integer n = counts.get(c.getString());
            // Each applied string hides exactly one matching line. Example: applied ["Foo", "Foo"]
            // over three "Foo" lines keeps one.
            if (n != null && n > 0) counts.put(c.getString(), n - 1);
            else kept.add(c);
        }
        return kept;
    }

    /**
     * Splices the note into {@code tips}: TOP lines before index 0, NAME lines after the name,
     * ATTRIBUTES lines at the modifiers block, LINE lines at their index (clamped to the end),
     * END lines appended.
     */
    static void place(List<Component> tips, List<TooltipLine> lines) {
        int at = attributesIndex(tips);
        // Keyed by insert index, so anchors sharing an index merge in the order TOP, NAME,
        // ATTRIBUTES, then LINE.
        LinkedHashMap<Integer, List<Component>> groups = new LinkedHashMap<>();
        for (TooltipLine.Anchor a : List.of(TooltipLine.Anchor.TOP, TooltipLine.Anchor.NAME, TooltipLine.Anchor.ATTRIBUTES)) {
            // TOP is 0 and NAME is 1, both clamped to the list size, so on an empty list every
            // anchor falls on 0.
            int idx = Math.min(a == TooltipLine.Anchor.TOP ? 0
                    : a == TooltipLine.Anchor.NAME ? 1 : at, tips.size());
            for (TooltipLine l : lines) {
                if (l.at() == a) groups.computeIfAbsent(idx, k -> new ArrayList<>()).add(component(l.text()));
            }
        }
        for (TooltipLine l : lines) {
            if (l.at() == TooltipLine.Anchor.LINE) {
                groups.computeIfAbsent(Math.min(l.line(), tips.size()), k -> new ArrayList<>()).add(component(l.text()));
            }
        }
        // Apply from the end of the list towards the front so earlier insert points don't shift later ones.
        List<Map.Entry<Integer, List<Component>>> plan = new ArrayList<>(groups.entrySet());
        // Descending keys. Example: with inserts at 1 and 4, inserting at 4 first keeps index 1
        // pointing where it did.
        plan.sort((x, y) -> y.getKey() - x.getKey());
        for (Map.Entry<Integer, List<Component>> e : plan) {
            tips.addAll(e.getKey(), e.getValue());
        }
        for (TooltipLine l : lines) {
            // Appended after the splices so END lines always come last.
            if (l.at() == TooltipLine.Anchor.END) tips.add(component(l.text()));
        }
    }

    /**
     * The modifiers anchor also absorbs the blank line vanilla renders BEFORE the block — when that
     * separator sits directly above, we anchor above it so the note reads as a modifier-block line
     * instead of dangling after an empty row.
     */
    private static int attributesIndex(List<Component> tips) {
        for (int i = 0; i < tips.size(); i++) {
            if (tips.get(i).getContents() instanceof TranslatableContents tc
                    && tc.getKey().startsWith("item.modifiers.")) {
                // Example: ["Sword", "", "When in Main Hand:"] has the key at 2 and a blank at 1,
                // so this returns 1.
                return i > 0 && tips.get(i - 1).getString().isEmpty() ? i - 1 : i;
            }
        }
        // Without a modifiers block, ATTRIBUTES lines land at the end, still ahead of END lines.
        return tips.size();
    }
}
