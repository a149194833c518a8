// Stand-in for LDLib2's client access helper: reaches the screen-side widget of a modular UI.
package com.lowdragmc.lowdraglib2.gui.ui;

public final class ModularUIClientAccess {
    private ModularUIClientAccess() {
    }

    public static ModularUIWidget getWidget(ModularUI modularUI) {
        return modularUI.getWidget();
    }
}
