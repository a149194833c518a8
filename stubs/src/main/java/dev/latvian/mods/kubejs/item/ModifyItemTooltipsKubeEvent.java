// Stand-in for KubeJS's tooltip event: the lines a script adds to items' tooltips and its edits of them, by item id.
package dev.latvian.mods.kubejs.item;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class ModifyItemTooltipsKubeEvent {
    public final Map<String, List<Object>> added = new LinkedHashMap<>();
    public final Map<String, Consumer<Object>> modified = new LinkedHashMap<>();

    public void add(String id, List<Object> lines) {
        added.computeIfAbsent(id, k -> new ArrayList<>()).addAll(lines);
    }

    public void modify(String id, Consumer<Object> text) {
        modified.put(id, text);
    }
}
