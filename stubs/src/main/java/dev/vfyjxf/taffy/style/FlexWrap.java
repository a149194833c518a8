// Stand-in for Taffy's flex-wrap style value.
package dev.vfyjxf.taffy.style;

public enum FlexWrap {
    WRAP
}
