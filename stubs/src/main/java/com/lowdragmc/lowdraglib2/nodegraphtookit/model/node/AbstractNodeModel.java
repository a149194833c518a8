// Stand-in for the node graph toolkit's node model base: a uid.
package com.lowdragmc.lowdraglib2.nodegraphtookit.model.node;

import java.util.UUID;

public abstract class AbstractNodeModel {
    private final UUID uid = UUID.randomUUID();

    public UUID getUid() {
        return uid;
    }
}
