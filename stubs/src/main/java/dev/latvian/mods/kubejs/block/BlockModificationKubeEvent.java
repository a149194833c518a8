// Stand-in for KubeJS's block modification event: the changes a startup script makes to existing blocks, by block id.
package dev.latvian.mods.kubejs.block;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

public class BlockModificationKubeEvent {
    public final Map<String, Consumer<Object>> modified = new LinkedHashMap<>();

    public void modify(String id, Consumer<Object> modifications) {
        modified.put(id, modifications);
    }
}
