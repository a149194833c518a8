// Stand-in for LDLib2's element provider: builds the element that shows a value.
package com.lowdragmc.lowdraglib2.gui.ui.utils;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;

import java.util.function.Function;

import net.minecraft.network.chat.Component;

@FunctionalInterface
public interface UIElementProvider<T> {
    UIElement createUI(T value);

    default UIElement apply(T value) {
        return createUI(value);
    }

    static <T> UIElementProvider<T> text(Function<T, Component> text) {
        return value -> {
            Label label = new Label();
            label.setText(text.apply(value));
            return label;
        };
    }
}
