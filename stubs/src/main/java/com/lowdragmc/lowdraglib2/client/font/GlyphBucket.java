// Stand-in for LDLib2's glyph bucket chooser: there is no distance-field atlas here, so every glyph takes bucket 0.
package com.lowdragmc.lowdraglib2.client.font;

import net.minecraft.client.main.Mixins;

public final class GlyphBucket {
    private GlyphBucket() {
    }

    public static int select(float width, float height, float x, float y) {
        Integer bucket = Mixins.returnAtHead(GlyphBucket.class, "select", null, width, height, x, y);
        return bucket != null ? bucket : 0;
    }
}
