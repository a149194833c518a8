// Stand-in for LDLib2's renderer registry: element class to renderer; the default one runs the element's own background drawing.
package com.lowdragmc.lowdraglib2.gui.ui;

import com.lowdragmc.lowdraglib2.gui.ui.rendering.IGUIContext;

import java.util.HashMap;
import java.util.Map;

public final class UIElementRendererRegistry {
    private static final UIElementRenderer<UIElement> DEFAULT = new UIElementRenderer<>() {
        @Override
        public void drawBackgroundAdditional(UIElement element, IGUIContext context) {
            element.drawBackgroundAdditional(context);
        }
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

    /** The renderer registered for the element's class or its nearest superclass, else the default. */
    @SuppressWarnings("unchecked")
    static UIElementRenderer<UIElement> rendererOf(UIElement element) {
        for (Class<?> c = element.getClass(); c != null; c = c.getSuperclass()) {
            UIElementRenderer<?> renderer = RENDERERS.get(c);
            if (renderer != null) {
                return (UIElementRenderer<UIElement>) renderer;
            }
        }
        return DEFAULT;
    }
}
