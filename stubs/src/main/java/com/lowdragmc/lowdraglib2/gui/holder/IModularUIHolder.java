// Stand-in for LDLib2's holder of a modular UI: a screen or menu that may carry one.
package com.lowdragmc.lowdraglib2.gui.holder;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;

public interface IModularUIHolder {
    boolean hasModularUI();

    ModularUI getModularUI();
}
