// Stand-in for LDLib2's button: a text child, optional leading icons, and a click handler run on a left "mouseClick".
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEventListener;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.storage.ValueInput;

import org.jetbrains.annotations.Nullable;

public class Button extends UIElement {
    public final TextElement text = new Label();
    @Nullable
    private UIEventListener onClick;

    public Button() {
        addChild(text);
        addEventListener("mouseClick", event -> {
            if (onClick != null && isActive() && event.button == 0) {
                onClick.onUIEvent(event);
            }
        });
    }

    public Button setOnClick(@Nullable UIEventListener onClick) {
        this.onClick = onClick;
        return this;
    }

    public Button setText(String text) {
        this.text.setText(text);
        return this;
    }

    public Button setText(String text, boolean translate) {
        this.text.setText(text, translate);
        return this;
    }

    public Button setText(Component text) {
        this.text.setText(text);
        return this;
    }

    /** Reads saved element data, and the literal {@code text} it holds. */
    @Override
    public void deserialize(ValueInput input) {
        super.deserialize(input);
        input.getString("text").ifPresent(text -> setText(text, false));
    }

    public Component getText() {
        return text.getText();
    }

    /** Hides the text child, for icon-only buttons. */
    public Button noText() {
        text.setDisplay(false);
        return this;
    }

    /** Adds an icon ahead of the text. */
    public Button addPreIcon(IGuiTexture icon) {
        UIElement element = new UIElement().style(style -> style.backgroundTexture(icon));
        addChildAt(element, getChildren().indexOf(text));
        return this;
    }

    public Button textStyle(Consumer<TextElement.TextStyle> builder) {
        text.textStyle(builder);
        return this;
    }
}
