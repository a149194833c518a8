// Stand-in for KubeJS's item modification event: the changes a startup script makes to existing items, by item id.
package dev.latvian.mods.kubejs.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

public class ItemModificationKubeEvent {
    public final Map<String, Consumer<Object>> modified = new LinkedHashMap<>();

    public void modify(String id, Consumer<Object> modifications) {
        modified.put(id, modifications);
    }
}
