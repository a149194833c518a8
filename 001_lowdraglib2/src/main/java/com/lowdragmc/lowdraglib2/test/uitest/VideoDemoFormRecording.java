/*
 * Scripts a recording that fills in a profile form and then checks the state each widget ended in.
 * define opens the UI that formUI builds and waits for the screen, the ModularUI and #save. It
 * then runs one captioned take over the #profile region. After the take it checks the text field,
 * dropdown, switch, slider and status label, and closes the screen. The ids set in formUI are the
 * selectors every step and check relies on. textIn and findText locate a dropdown candidate by its
 * text, because the dialog holding it only exists after the dropdown is clicked.
 */
package com.lowdragmc.lowdraglib2.test.uitest;

import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Slider;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Switch;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.style.StylesheetManager;
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient;
import com.lowdragmc.lowdraglib2.uitest.ElementRef;
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder;
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions;
import com.lowdragmc.lowdraglib2.uitest.TestContext;
import com.lowdragmc.lowdraglib2.uitest.UIRecording;

import dev.vfyjxf.taffy.style.AlignContent;
import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;

import java.util.List;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.sdl.SDLKeycode;
import org.lwjgl.sdl.SDLScancode;

/**
 * The form recording: a name, a mode picked from a dropdown, a Switch and a Slider, then a
 * save whose result is checked.
 */
@LDLRegisterClient(name = "demo_form", registry = "ldlib2:ui_recording", group = "ldlib2",
        environment = RegistrationEnvironment.DEV_ONLY)
public class VideoDemoFormRecording implements UIRecording {

    @Override
    public void configure(ScenarioOptions options) {
        options.tags("demo").guiScale(6);
    }

    @Override
    public void define(ScenarioBuilder s) {
        // The take starts only once the screen, the ModularUI and the #save element all exist, so
        // its first click lands on a built form.
        s.openModularUI("profile form", VideoDemoFormRecording::formUI)
                .awaitScreen(ModularUIScreen.class)
                .awaitModularUI()
                .awaitElement("#save")

                .take("form", o -> o.region("#profile").scale(0.5f).burnCaptions("zh"), t -> t
                        .caption("Type a name").caption("zh", "输入名字").hold(500)
                        .click("#name").type("Steve").hold(250)
                        .caption("Ctrl+A selects it all, typing replaces it").caption("zh", "Ctrl+A 全选，直接输入即可替换")
                        // Select everything, then type over the selection.
                        .key(SDLScancode.SDL_SCANCODE_A, SDLKeycode.SDL_KMOD_CTRL)
                        .type("Alex the Builder").hold(200)
                        .caption("Pick a game mode").caption("zh", "选择游戏模式").spotlight("#mode").hold(700).clearSpotlight()
                        // The dropdown dialog only exists after the click, so its candidate is
                        // looked up once the dialog is there.
                        .click("the game mode dropdown", ctx -> ctx.el("#mode").element(), GLFW.GLFW_MOUSE_BUTTON_LEFT)
                        .awaitElement(".__selector_dialog__").hold(250)
                        .click("the Creative candidate",
                                ctx -> textIn(ctx, ".__selector_dialog__", "Creative"), GLFW.GLFW_MOUSE_BUTTON_LEFT)

                        .caption("Switches and sliders work as you would expect").caption("zh", "开关和滑块也一样")
                        .click("#notify")
                        .dragTo("#volume .__slider_handle__", "80% along the track", ctx -> {
                            // The drop point is 80% of the track's width from its left edge, at
                            // the handle's vertical centre so the drag stays horizontal. For
                            // example, a track at x = 10 with width 170 gives 10 + 136 = 146.
                            var track = ctx.el("#volume .__slider_track__").bounds();
                            var handle = ctx.el("#volume .__slider_handle__").bounds();
                            return new float[]{track.x() + track.width() * 0.8f, handle.centerY()};
                        })

                        .caption("Save").caption("zh", "保存").click("#save").hold(1200)
                )

                .checkText("#name", "Alex the Builder")
                .check("the dropdown picked Creative", ctx ->
                        "Creative".equals(ctx.el("#mode").<Selector<String>>as(Selector.class).getValue()))
                .check("the switch is on", ctx ->
                        Boolean.TRUE.equals(ctx.el("#notify").<Switch>as(Switch.class).getValue()))
                .check("the slider moved to about 80", ctx -> {
                    // The slider's range is 0..100, so an 80% drag should read near 80. The check
                    // accepts anything strictly between 70 and 90 rather than an exact value, and
                    // a null value fails.
                    Float value = ctx.el("#volume").<Slider>as(Slider.class).getValue();
                    return value != null && value > 70 && value < 90;
                })
                .checkTextContains("#status", "Saved")
                .closeScreen();
    }

    /**
     * Finds an element under {@code container} whose own text is exactly {@code text}.
     */
    private static UIElement textIn(TestContext ctx, String container, String text) {
        // Tries each element matching container in the order ctx.all returns them, and takes the
        // first hit. If nothing matches, it throws with the text and container in the message, so
        // the click step fails visibly instead of clicking nothing.
        for (ElementRef root : ctx.all(container)) {
            UIElement found = findText(root.element(), text);
            if (found != null) {
                return found;
            }
        }
        throw new IllegalStateException("no '" + text + "' under " + container);
    }

    /**
     * Pre-order depth-first search: the element itself is tested before its children. Only
     * TextElement instances whose text string equals text exactly count, and a subtree with no
     * match yields null so the caller moves on.
     */
    private static UIElement findText(UIElement element, String text) {
        if (element instanceof TextElement label && text.equals(label.getText().getString())) {
            return element;
        }
        for (UIElement child : element.getChildren()) {
            UIElement found = findText(child, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The ids set here (name, mode, notify, volume, status, save) are what the scenario's
     * selectors target, so renaming one breaks the matching step or check.
     */
    private static ModularUI formUI(TestContext ctx) {
        TextField name = new TextField();
        name.setId("name");
        name.layout(layout -> layout.width(170));

        Selector<String> mode = new Selector<>();
        mode.setId("mode");
        mode.setCandidates(List.of("Survival", "Creative", "Adventure", "Spectator"));
        // Starting on Survival makes picking Creative a real change that the later check can tell
        // apart from the default.
        mode.setSelected("Survival", false);
        mode.layout(layout -> layout.width(170));

        Switch notify = new Switch();
        notify.setId("notify");

        Slider.Horizontal volume = new Slider.Horizontal();
        volume.setId("volume");
        // The value starts at 30, so a slider that did not move fails the check for a value
        // between 70 and 90.
        volume.setRange(0, 100).setValue(30f);
        volume.layout(layout -> layout.width(170));

        Label status = new Label();
        status.setId("status");
        status.setText("Not saved yet");

        Button save = new Button();
        save.setId("save");
        save.setText("Save");
        // The status label changes only inside this handler, so the final "Saved" check shows that
        // the click on #save reached the button.
        save.setOnClick(e -> status.setText("Saved!"));

        // This panel's id is the #profile region the take records at half scale.
        UIElement panel = new UIElement().setId("profile").addClass("panel_bg");
        panel.layout(layout -> layout.paddingAll(12).gapAll(8).width(300));
        panel.addChildren(
                new Label().setText("Create a profile").textStyle(text -> text.fontSize(14f)),
                row("Name", name),
                row("Game mode", mode),
                row("Notifications", notify),
                row("Volume", volume),
                new UIElement()
                        .layout(layout -> layout.flexDirection(FlexDirection.ROW).gapAll(10)
                                .alignItems(AlignItems.CENTER))
                        .addChildren(save.layout(layout -> layout.width(60)), status)
        );

        return centered(ctx, panel);
    }

    /** A label and its field side by side, so the form reads as a form. */
    private static UIElement row(String caption, UIElement field) {
        // Every caption label is 100 wide, so the fields in different rows start at the same x and
        // line up in a column.
        return new UIElement()
                .layout(layout -> layout.flexDirection(FlexDirection.ROW)
                        .alignItems(AlignItems.CENTER).gapAll(10))
                .addChildren(new Label().setText(caption).layout(layout -> layout.width(100)), field);
    }

    private static ModularUI centered(TestContext ctx, UIElement panel) {
        UIElement root = new UIElement();
        // The root fills the screen and centres its one child on both axes. The UI is built with
        // the stylesheet fetched for StylesheetManager.GDP.
        root.layout(layout -> layout.widthPercent(100).heightPercent(100)
                .alignItems(AlignItems.CENTER).justifyContent(AlignContent.CENTER));
        root.addChild(panel);
        return new ModularUI(UI.of(root, StylesheetManager.INSTANCE.getStylesheetSafe(StylesheetManager.GDP)),
                ctx.player());
    }
}
