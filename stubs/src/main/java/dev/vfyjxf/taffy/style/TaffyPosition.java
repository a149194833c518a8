// Stand-in for Taffy's position type style value.
package dev.vfyjxf.taffy.style;

public enum TaffyPosition {
    ABSOLUTE
}
