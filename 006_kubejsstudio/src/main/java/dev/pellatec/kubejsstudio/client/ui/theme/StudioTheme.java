/*
 * Builds the studio's stylesheet by filling a fixed style template with colors from the active
 * palette, appending a root rule built from the user's font and shadow settings, and parsing the
 * result. Because sheet() reads Palette.current() and Settings on every call, each call returns a
 * freshly parsed Stylesheet that reflects the choices in force at that moment. fontSize() uses the
 * same clamped size as the root rule, so sizes scaled in code stay in step with the stylesheet.
 * Both paths share hex() for color text.
 */
package dev.pellatec.kubejsstudio.client.ui.theme;

import com.lowdragmc.lowdraglib2.gui.ui.style.Stylesheet;

import dev.pellatec.kubejsstudio.client.Settings;

import net.minecraft.resources.Identifier;

/**
 * Palette-aware stylesheet: {@link #TEMPLATE} uses {@code $token$} placeholders
 * filled from the active {@link Palette}. Overrides stock chrome and styles our classes.
 */
public final class StudioTheme {

    private StudioTheme() {
    }

    /**
     * Each name serves twice: as the placeholder written `$name$` in TEMPLATE and as the key
     * passed to Palette.raw. A placeholder that appears in TEMPLATE but is missing from this array
     * is not replaced, so adding a color means editing both places.
     */
    private static final String[] TOKENS = {
        "windowBg", "panelBg", "insetBg", "edge", "accent", "text", "textDim", "textMuted", "warn",
        "success", "diffDel", "changed", "btn", "btnHover", "btnDown", "btnDisabled",
        "primary", "primaryHover", "primaryDown", "onPrimary", "rowHover", "rowSel",
        "memberAddBg", "memberRemoveBg", "chipAddBg", "chipRemoveBg", "badgeWarnBg",
        "badgeAccentBg", "memberOverride"
    };

    /**
     * Palette colors appear only as `$token$` placeholders. The transparent `#00000000` fills of
     * the focus overlays have no `$` delimiters and pass through substitution unchanged.
     */
    private static final String TEMPLATE = """
        .studio-root {
          background: sdf($windowBg$, 3);
          padding-all: 5;
          gap-all: 5;
        }

        .panel {
          background: sdf($panelBg$, 3, 1, $edge$);
          padding-all: 5;
          gap-all: 4;
        }

        .list-inset { background: sdf($insetBg$, 3, 1, $edge$); }
        .list-inset .__scroller_view_view-port__ { background: empty; }

        .__scroller_head_button__ { display: none; }
        .__scroller_tail_button__ { display: none; }

        .__scroller_view_vertical-scroller__, .__text-area_vertical-scroller__ {
          margin-left: 2;
          margin-right: 2;
          margin-top: 2;
          margin-bottom: 2;
        }

        .__scroller_view_horizontal-scroller__, .__text-area_horizontal-scroller__ {
          margin-left: 2;
          margin-top: 2;
          margin-bottom: 2;
        }

        .__scroller_scroll_container__ { background: sdf($insetBg$, 2); padding-all: 1; }

        .__scroller_scroll_bar__ {
          base-background: sdf($btn$, 2);
          hover-background: sdf($btnHover$, 2);
          pressed-background: sdf($btnDown$, 2);
        }

        .accent { text-color: $accent$; }
        .muted { text-color: $textDim$; }
        .warn { text-color: $warn$; }
        .diff-add { text-color: $success$; }
        .diff-del { text-color: $diffDel$; }

        button:host {
          base-background: sdf($btn$, 3);
          hover-background: sdf($btnHover$, 3);
          pressed-background: sdf($btnDown$, 3);
          padding-all: 3;
        }

        .primary-button:host {
          base-background: sdf($primary$, 3);
          hover-background: sdf($primaryHover$, 3);
          pressed-background: sdf($primaryDown$, 3);
        }
        .primary-button:host .__button_text__ { text-color: $onPrimary$; }

        button:disabled:host {
          base-background: sdf($btnDisabled$, 3);
          text-color: $textMuted$;
        }
        button:disabled:host .__button_text__ { text-color: $textMuted$; }

        text-field:host, .json-editor:host {
          background: sdf($insetBg$, 3, 1, $edge$);
          focus-overlay: sdf(#00000000, 3, 1, $accent$);
        }

        selector:host {
          max-item: 16;
          view-height: 224;
          background: sdf($insetBg$, 3, 1, $edge$);
          focus-overlay: sdf(#00000000, 3, 1, $accent$);
        }

        .__selector_dialog__, .__search-component_dialog__ {
          background: sdf($panelBg$, 3, 1, $edge$);
          z-index: 400;
        }

        .__selector_button-icon__ {
          background: sprite(ldlib2:textures/gui/down.png) scale(0.6) color($textDim$);
        }

        switch:host {
          base-background: sdf($btn$, 5);
          pressed-background: sdf($primary$, 5);
          unmark-background: sdf($textDim$, 4);
          mark-background: sdf($onPrimary$, 4);
          height: 10;
          width: 20;
          padding-all: 1;
        }

        .tab:host .__button_text__ { text-color: $textDim$; }

        .tab-active:host {
          base-background: sdf($windowBg$, 3, 1, $edge$);
          hover-background: sdf($windowBg$, 3, 1, $edge$);
          pressed-background: sdf($windowBg$, 3, 1, $edge$);
        }
        .tab-active:host .__button_text__ { text-color: $accent$; }

        .seg-active:host {
          base-background: sdf($primary$, 3);
          hover-background: sdf($primaryHover$, 3);
          pressed-background: sdf($primaryDown$, 3);
        }
        .seg-active:host .__button_text__ { text-color: $onPrimary$; }

        .inv-slot { background: sdf($insetBg$, 2, 1, $edge$); }
        .inv-slot:hover { background: sdf($rowHover$, 2, 1, $accent$); }

        .id-row:hover { background: sdf($rowHover$, 2); }
        .id-row-sel { background: sdf($rowSel$, 2, 1, $accent$); }
        .id-row-sel:hover { background: sdf($rowSel$, 2, 1, $accent$); }
        .id-selected { text-color: $accent$; }
        .id-override { text-color: $changed$; }

        .member-row:hover { background: sdf($rowHover$, 2); }
        .member-add { background: sdf($memberAddBg$, 2); }
        .member-remove { background: sdf($memberRemoveBg$, 2); }
        .member-icon-empty { background: sdf($btn$, 2); }
        .chip-add { text-color: $accent$; background: sdf($chipAddBg$, 2); padding-all: 1; }
        .chip-remove { text-color: $diffDel$; background: sdf($chipRemoveBg$, 2); padding-all: 1; }
        .member-x { text-color: $textMuted$; }
        .member-x:hover { text-color: $text$; }
        .member-override { text-color: $memberOverride$; }
        .member-dot { background: sdf($accent$, 2); }

        .dot-restart { background: sdf($warn$, 3); }
        .dot-reload { background: sdf($accent$, 3); }
        .value-changed { text-color: $changed$; }
        .divider { background: sdf($edge$, 0); }

        .field-changed:host {
          background: sdf($insetBg$, 3, 1, $accent$);
          focus-overlay: sdf(#00000000, 3, 1, $accent$);
        }

        .completion-popup {
          background: sdf($panelBg$, 3, 1, $accent$);
          padding-all: 2;
        }
        .completion-doc { background: sdf($insetBg$, 2); padding-all: 3; }

        .dock-rail { background: sdf($panelBg$, 3, 1, $edge$); }
        .dock-rail:hover { background: sdf($panelBg$, 3, 1, $warn$); }
        .dock-rail-grip { text-color: $textMuted$; }

        .studio-dropdown { background: sdf($panelBg$, 3, 1, $edge$); padding-all: 2; }
        .dropdown-grip { background: sdf($edge$, 0); }
        .dropdown-grip:hover { background: sdf($warn$, 0); }

        .find-bar { background: sdf($panelBg$, 3, 1, $edge$); padding-all: 3; }

        .find-toggle-on:host {
          base-background: sdf($primary$, 2);
          hover-background: sdf($primaryHover$, 2);
          pressed-background: sdf($primaryDown$, 2);
        }
        .find-toggle-on:host .__button_text__ { text-color: $onPrimary$; }

        .find-error:host {
          background: sdf($insetBg$, 3, 1, $diffDel$);
          focus-overlay: sdf(#00000000, 3, 1, $diffDel$);
        }
        """;

    /** The stylesheet for the currently active palette and font choices. */
    public static Stylesheet sheet() {
        Palette p = Palette.current();
        String lss = TEMPLATE;
        // One full-string replace runs per token. Because the closing `$` is part of the search
        // text, `$text$` cannot match inside `$textDim$`, and `$btn$` cannot match inside
        // `$btnHover$`. The order of TOKENS therefore does not affect the result.
        for (String token : TOKENS) {
            lss = lss.replace("$" + token + "$", hex(p.raw(token)));
        }
        // A null font means no `font:` declaration is written, leaving the font to whatever the
        // stylesheet library uses when none is set.
        Identifier font = Settings.font(Settings.uiFont);
        // Root `*` rule carries text color, size, optional font and shadow; they inherit down the tree.
        StringBuilder root = new StringBuilder(lss)
            .append("\n* { text-color: ").append(hex(p.text())).append(';');
        // clampSize is the same bound that fontSize() applies, so text sized by the stylesheet and
        // text sized in code agree.
        root.append(" font-size: ").append(Settings.clampSize(Settings.uiFontSize)).append(';');
        if (font != null) {
            root.append(" font: ").append(font).append(';');
        }
        // Shadows are only switched off explicitly. When the setting is on, nothing is written and
        // the library's own default applies.
        if (!Settings.textShadow) {
            root.append(" text-shadow: false;");
        }
        // This closes the `*` block opened above. The whole text is parsed again on every call; no
        // result is cached here.
        return Stylesheet.parse(root.append(" }\n").toString());
    }

    /** Scales a size given relative to the base size 9 to the chosen UI font size. */
    public static float fontSize(float relative) {
        // Multiplying before dividing by 9f keeps fractions. For example, with a clamped size of
        // 12, a relative 9 gives 12 and a relative 6 gives 8.
        return relative * Settings.clampSize(Settings.uiFontSize) / 9f;
    }

    private static String hex(int argb) {
        // The mask drops the alpha byte, so every emitted color is an opaque six-digit hex value.
        // For example, 0x80FF8800 becomes "#FF8800". %06X zero-pads small values, so 0xFF0000FF
        // becomes "#0000FF" rather than "#FF".
        return String.format("#%06X", argb & 0xFFFFFF);
    }
}
