/*
 * Holds one theme's map from token name to ARGB colour and exposes a named accessor per token,
 * with a shared static instance that callers read through current() and that setCurrent replaces.
 * Every accessor looks its token up through raw, which falls back to magenta. Most accessors force
 * the alpha to opaque. selection keeps the stored alpha, and slotHoverFill swaps it for 0x33. A
 * Palette reference held by a caller does not follow a later theme switch, so callers should
 * re-read current().
 */
package dev.pellatec.kubejsstudio.client.ui.theme;

import java.util.Map;

/** Resolved colours (0xAARRGGBB) of the active theme. Changing theme swaps the active
 *  palette. Missing theme tokens render magenta so gaps are obvious. */
public final class Palette {

    /**
     * Set to the built-in "dark" palette when the class loads, so reads made before any switch see
     * that palette.
     */
    private static Palette current = Palettes.builtin("dark");
    public static Palette current() { return current; }
    /**
     * This is package-private, so only code in this package can change the theme.
     */
    static void setCurrent(Palette p) { current = p; }

    /**
     * The map passed in is stored as is, not copied.
     */
    private final Map<String, Integer> colors;
    Palette(Map<String, Integer> colors) { this.colors = colors; }

    /** Raw ARGB for a token; missing tokens → loud magenta. */
    int raw(String key) { Integer v = colors.get(key); return v == null ? 0xFFFF00FF : v; }

    // Fully-opaque accessors used by the chrome.
    public int windowBg()       { return raw("windowBg") | 0xFF000000; }
    /**
     * OR-ing 0xFF000000 sets the alpha byte to full, so a stored 0x00202020 draws as 0xFF202020.
     */
    public int panelBg()        { return raw("panelBg") | 0xFF000000; }
    public int insetBg()        { return raw("insetBg") | 0xFF000000; }
    public int slotBg()         { return raw("slotBg") | 0xFF000000; }
    public int slotEdge()       { return raw("slotEdge") | 0xFF000000; }
    public int gutterBg()       { return raw("gutterBg") | 0xFF000000; }
    public int edge()           { return raw("edge") | 0xFF000000; }
    public int accent()         { return raw("accent") | 0xFF000000; }
    public int text()           { return raw("text") | 0xFF000000; }
    public int textDim()        { return raw("textDim") | 0xFF000000; }
    public int textMuted()      { return raw("textMuted") | 0xFF000000; }
    public int warn()           { return raw("warn") | 0xFF000000; }
    public int error()          { return raw("error") | 0xFF000000; }
    public int success()        { return raw("success") | 0xFF000000; }
    public int changed()        { return raw("changed") | 0xFF000000; }
    public int diffDel()        { return raw("diffDel") | 0xFF000000; }
    public int memberOverride() { return raw("memberOverride") | 0xFF000000; }
    public int rowHover()       { return raw("rowHover") | 0xFF000000; }
    /** Selection tokens keep their own alpha. */
    public int selection()      { return raw("selection"); }
    /** accent at ~20% — slot hover overlay. */
    public int slotHoverFill()  { return (raw("accent") & 0x00FFFFFF) | 0x33000000; }
    // Syntax-highlighting accessors (opaque).
    public int synKey()     { return raw("synKey") | 0xFF000000; }
    /**
     * These accessors follow the same opaque rule, so a missing syntax token draws as 0xFFFF00FF.
     */
    public int synStr()     { return raw("synStr") | 0xFF000000; }
    public int synNum()     { return raw("synNum") | 0xFF000000; }
    public int synLit()     { return raw("synLit") | 0xFF000000; }
    public int synPunct()   { return raw("synPunct") | 0xFF000000; }
    public int synText()    { return raw("synText") | 0xFF000000; }
    public int synComment() { return raw("synComment") | 0xFF000000; }
    public int synGlobal()  { return raw("synGlobal") | 0xFF000000; }
    public int synLink()    { return raw("synLink") | 0xFF000000; }
}
