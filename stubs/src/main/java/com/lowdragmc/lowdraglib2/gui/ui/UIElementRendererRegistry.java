// Stand-in for LDLib2's renderer registry: element class to renderer.
package com.lowdragmc.lowdraglib2.gui.ui;

import java.util.HashMap;
import java.util.Map;

public final class UIElementRendererRegistry {
    private static final UIElementRenderer<UIElement> DEFAULT = new UIElementRenderer<>() {
    };
    private static final Map<Class<?>, UIElementRenderer<?>> RENDERERS = new HashMap<>();

    private UIElementRendererRegistry() {
    }

    public static <T extends UIElement> void register(Class<T> type, UIElementRenderer<? super T> renderer) {
        RENDERERS.put(type, renderer);
    }

    public static UIElementRenderer<UIElement> defaultRenderer() {
        return DEFAULT;
    }
}
