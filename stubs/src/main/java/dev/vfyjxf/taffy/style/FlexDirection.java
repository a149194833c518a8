// Stand-in for Taffy's flex direction style value.
package dev.vfyjxf.taffy.style;

public enum FlexDirection {
    ROW,
    COLUMN
}
