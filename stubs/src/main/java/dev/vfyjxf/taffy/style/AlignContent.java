// Stand-in for Taffy's align-content / justify-content style value.
package dev.vfyjxf.taffy.style;

public enum AlignContent {
    FLEX_START,
    END,
    CENTER,
    SPACE_BETWEEN,
    FLEX_END
}
