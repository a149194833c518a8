package dev.pellatec.kubejsstudio.client.intel;

/** What kind of value an argument expects. */
public enum ArgKind {
    ITEM_IN, ITEM_OUT, FLUID_IN, FLUID_OUT, BLOCK,
    COMPONENT,           // text content
    ID,                  // plain resource id
    PATTERN,             // a filter pattern
    NUMBER, BOOL, STRING,
    /**
     * Catch-all for values that fit none of the kinds above.
     */
    OTHER
}
