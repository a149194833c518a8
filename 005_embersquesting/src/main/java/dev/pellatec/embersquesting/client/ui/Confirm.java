package dev.pellatec.embersquesting.client.ui;

import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;

import net.minecraft.network.chat.Component;

/** A yes-or-no question before something that cannot be undone. */
public final class Confirm {
    private Confirm() {
    }

    /**
     * A dialog asking {@code text}, with a cancel button and a confirm button named by
     * {@code confirmKey}; confirming closes it and runs {@code action}.
     */
    public static Dialog dialog(Component title, Component text, String confirmKey, Runnable action) {
        Dialog dialog = new Dialog();
        dialog.setTitle(title.getString());
        dialog.addClass("eq_confirm");
        Label message = new Label();
        message.setText(text);
        message.textStyle(style -> style.textWrap(TextWrap.WRAP).adaptiveHeight(true));
        dialog.addContent(message.addClass("eq_confirm_text"));
        Button cancel = new Button();
        cancel.setText(Component.translatable("embersquesting.ui.cancel"));
        cancel.setOnClick(event -> dialog.close());
        Button confirm = new Button();
        confirm.setText(Component.translatable(confirmKey));
        confirm.addClass("__confirm-button__");
        confirm.setOnClick(event -> {
            dialog.close();
            action.run();
        });
        dialog.addButton(cancel.addClass("eq_confirm_cancel"));
        dialog.addButton(confirm.addClass("eq_confirm_ok"));
        dialog.setClickOutsideClose(true);
        return dialog;
    }
}
