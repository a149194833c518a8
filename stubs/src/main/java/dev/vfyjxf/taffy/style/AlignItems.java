// Stand-in for Taffy's align-items style value.
package dev.vfyjxf.taffy.style;

public enum AlignItems {
    FLEX_START,
    FLEX_END,
    CENTER,
    STRETCH
}
