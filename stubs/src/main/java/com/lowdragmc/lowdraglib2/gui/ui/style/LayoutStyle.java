// Stand-in for LDLib2's layout style of an element: keeps the flex values callers set.
package com.lowdragmc.lowdraglib2.gui.ui.style;

import dev.vfyjxf.taffy.style.AlignContent;
import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;
import dev.vfyjxf.taffy.style.FlexWrap;
import dev.vfyjxf.taffy.style.TaffyPosition;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class LayoutStyle {
    private final Map<String, Object> values = new LinkedHashMap<>();

    private LayoutStyle set(String key, Object value) {
        values.put(key, value);
        return this;
    }

    @Nullable
    public Object get(String key) {
        return values.get(key);
    }

    public LayoutStyle flexDirection(FlexDirection value) {
        return set("flexDirection", value);
    }

    public LayoutStyle alignItems(AlignItems value) {
        return set("alignItems", value);
    }

    public LayoutStyle justifyContent(AlignContent value) {
        return set("justifyContent", value);
    }

    public LayoutStyle flexWrap(FlexWrap value) {
        return set("flexWrap", value);
    }

    public LayoutStyle positionType(TaffyPosition value) {
        return set("positionType", value);
    }

    public LayoutStyle width(float value) {
        return set("width", value);
    }

    public LayoutStyle height(float value) {
        return set("height", value);
    }

    public LayoutStyle widthPercent(float value) {
        return set("widthPercent", value);
    }

    public LayoutStyle heightPercent(float value) {
        return set("heightPercent", value);
    }

    public LayoutStyle minWidth(float value) {
        return set("minWidth", value);
    }

    public LayoutStyle minHeight(float value) {
        return set("minHeight", value);
    }

    public LayoutStyle maxWidth(float value) {
        return set("maxWidth", value);
    }

    public LayoutStyle maxHeight(float value) {
        return set("maxHeight", value);
    }

    public LayoutStyle flex(float value) {
        return set("flex", value);
    }

    public LayoutStyle flexGrow(float value) {
        return set("flexGrow", value);
    }

    public LayoutStyle flexShrink(float value) {
        return set("flexShrink", value);
    }

    public LayoutStyle gapAll(float value) {
        return set("gapAll", value);
    }

    public LayoutStyle paddingAll(float value) {
        return set("paddingAll", value);
    }

    public LayoutStyle paddingLeft(float value) {
        return set("paddingLeft", value);
    }

    public LayoutStyle paddingRight(float value) {
        return set("paddingRight", value);
    }

    public LayoutStyle paddingTop(float value) {
        return set("paddingTop", value);
    }

    public LayoutStyle paddingBottom(float value) {
        return set("paddingBottom", value);
    }

    public LayoutStyle marginTop(float value) {
        return set("marginTop", value);
    }

    public LayoutStyle marginBottom(float value) {
        return set("marginBottom", value);
    }

    public LayoutStyle marginVertical(float value) {
        return set("marginVertical", value);
    }

    public LayoutStyle left(float value) {
        return set("left", value);
    }

    public LayoutStyle top(float value) {
        return set("top", value);
    }

    public LayoutStyle right(float value) {
        return set("right", value);
    }

    public LayoutStyle bottom(float value) {
        return set("bottom", value);
    }

    public LayoutStyle alignSelf(AlignItems value) {
        return set("alignSelf", value);
    }

    public LayoutStyle flexBasis(float value) {
        return set("flexBasis", value);
    }

    public LayoutStyle marginRight(float value) {
        return set("marginRight", value);
    }

    public LayoutStyle aspectRatio(float value) {
        return set("aspectRatio", value);
    }

    public LayoutStyle maxWidthPercent(float value) {
        return set("maxWidthPercent", value);
    }

    public LayoutStyle paddingHorizontal(float value) {
        return set("paddingHorizontal", value);
    }
}
