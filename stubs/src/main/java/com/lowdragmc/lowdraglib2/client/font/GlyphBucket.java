// Stand-in for LDLib2's glyph bucket chooser (named by a mixin target only).
package com.lowdragmc.lowdraglib2.client.font;

public final class GlyphBucket {
    private GlyphBucket() {
    }
}
