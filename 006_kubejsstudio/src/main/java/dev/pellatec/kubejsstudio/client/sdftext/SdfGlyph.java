/*
 * Baked glyph: atlas page, UV corners, and nominal offset and size.
 */
package dev.pellatec.kubejsstudio.client.sdftext;

record SdfGlyph(
    int page,
    float u0,
    float v0,
    float u1,
    float v1,
    float left,
    float top,
    float width,
    float height
) {
}
