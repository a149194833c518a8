// Stand-in for the player's mouse and keyboard on the open screen: prints, clicks, drags, hovers and types into its UI element tree and the HUD's, and renders its frames.
package net.minecraft.client.main;

import com.lowdragmc.lowdraglib2.gui.holder.IModularUIHolder;
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUIClientAccess;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.Cursor;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Switch;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextArea;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Toggle;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.gui.GuiLayer;

import org.jetbrains.annotations.Nullable;

final class ScreenDriver {

    private static final Pattern TYPE_INDEX = Pattern.compile("(\\w+)(?:\\[(\\d+)])?");
    /** How long a hover holds the mouse still, as a player waiting for a tooltip does. */
    private static final long HOLD_MS = 1000;
    private static final long FRAME_MS = 20;

    private final Minecraft minecraft;
    /** Where the mouse points, in GUI pixels; off the screen until a hover moves it. */
    private int mouseX = -1;
    private int mouseY = -1;

    ScreenDriver(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /**
     * Prints the open screen and its element tree, one line an element: {@code Type #id 'text'}, indented by
     * depth. Hidden elements are left out, and so are plain unnamed containers (their children move up a level).
     */
    void print() {
        Screen screen = minecraft.screen;
        if (screen == null) {
            System.out.println("no screen open");
            return;
        }
        System.out.println(screen.getClass().getSimpleName() + " '" + screen.getTitle().getString() + "'");
        if (screen instanceof ModularUIScreen ui) {
            print(ui.getModularUI().getRoot(), 1);
        }
        // Text the screen draws straight onto the frame, outside its elements (overlays such as an inspector).
        FrameText frame = new FrameText();
        float x = screen instanceof ModularUIScreen ui ? ui.getModularUI().getLastMouseX() : 0;
        float y = screen instanceof ModularUIScreen ui ? ui.getModularUI().getLastMouseY() : 0;
        screen.extractRenderState(frame, Math.round(x), Math.round(y), 1.0F);
        frame.lines().forEach(line -> System.out.println("  [drawn] " + line));
    }

    /** Prints each HUD layer that holds a modular UI, with its element tree, as {@link #print()} does a screen's. */
    void printHud() {
        boolean any = false;
        for (GuiLayer layer : minecraft.gui.getLayers()) {
            if (layer instanceof IModularUIHolder holder && holder.hasModularUI()) {
                any = true;
                System.out.println("HUD " + layer.getClass().getSimpleName());
                print(holder.getModularUI().getRoot(), 1);
            }
        }
        if (!any) {
            System.out.println("no HUD layer with a UI");
        }
    }

    private void print(UIElement element, int depth) {
        if (!shown(element)) {
            return;
        }
        String line = describe(element);
        boolean container = element.getClass() == UIElement.class && line.equals("UIElement");
        if (!container) {
            System.out.println("  ".repeat(depth) + line);
        }
        for (UIElement child : element.getChildren()) {
            if (!(element instanceof Button button && child == button.text)) {
                print(child, container ? depth : depth + 1);
            }
        }
    }

    private static String describe(UIElement element) {
        StringBuilder sb = new StringBuilder(element.getClass().getSimpleName());
        if (sb.isEmpty()) {
            sb.append(element.getClass().getSuperclass().getSimpleName());
        }
        String id = element.getId();
        if (id != null && !id.isEmpty()) {
            sb.append(" #").append(id);
        }
        String text = text(element);
        if (text != null && !text.isEmpty()) {
            String line = text.replace("\n", "\\n");
            sb.append(" '").append(line.length() > 80 ? line.substring(0, 79) + "…" : line).append('\'');
        }
        if (element.isFocused()) {
            sb.append(" (focused)");
        }
        return sb.toString();
    }

    /**
     * Clicks the shown element whose id is {@code target}, else the last one in tree order whose text is it, else
     * (for {@code Type} or {@code Type[n]}) the last or the n-th (from 0) shown element of that type; a
     * {@code .name} target is the first shown element with that class.
     */
    void click(String target) {
        click(target, 0);
    }

    /** As {@link #click(String)} with mouse button {@code button} (0 left, 1 right, 2 middle). */
    void click(String target, int button) {
        UIElement element = target(target, "click");
        if (element == null) {
            return;
        }
        System.out.println("click " + describe(element));
        fire(element, List.of("mouseDown", "mouseUp", "mouseClick"), button, null);
    }

    /** The shown element {@code target} names on the open UI screen; null, with the reason printed, when there is none. */
    @Nullable
    private UIElement target(String target, String action) {
        if (!(minecraft.screen instanceof ModularUIScreen ui)) {
            System.out.println("no UI screen open to " + action + " in");
            return null;
        }
        UIElement element = find(ui.getModularUI().getRoot(), target);
        if (element == null) {
            System.out.println("no element '" + target + "'");
        }
        return element;
    }

    /** Fires the mouse events {@code types} on the element with {@code button}, at {@code at} or else its middle. */
    private void fire(UIElement element, List<String> types, int button, @Nullable float[] at) {
        for (String type : types) {
            UIEvent event = new UIEvent(type, element);
            event.button = button;
            event.x = at != null ? at[0] : element.getPositionX() + element.getSizeWidth() / 2;
            event.y = at != null ? at[1] : element.getPositionY() + element.getSizeHeight() / 2;
            event.modifiers = Main.modifierBits(minecraft);
            element.fireEvent(event);
        }
    }

    /** Renders one frame of the open screen, as the game does after each tick, and returns what it holds. */
    GuiGraphicsExtractor render() {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        Screen screen = minecraft.screen;
        if (screen != null) {
            screen.extractRenderState(graphics, mouseX, mouseY, 0f);
            graphics.renderDeferredElements();
        }
        return graphics;
    }

    /**
     * Points the mouse at the shown element found as for {@link #click(String)}, else at the middle of
     * {@code target} in a shown text area, and holds it there while frames render: until a tooltip is set, or
     * for a second. Prints the frame's tooltip and the text the hover brought up (drawn with the mouse there,
     * not with it off the screen). The mouse stays there, over the element, until another hover moves it.
     */
    void hover(String target) {
        if (!(minecraft.screen instanceof ModularUIScreen ui)) {
            System.out.println("no UI screen open to hover in");
            return;
        }
        UIElement root = ui.getModularUI().getRoot();
        UIElement element = find(root, target);
        float x;
        float y;
        if (element != null) {
            System.out.println("hover " + describe(element));
            x = element.getPositionX() + element.getSizeWidth() / 2;
            y = element.getPositionY() + element.getSizeHeight() / 2;
        } else {
            TextSpot spot = findText(root, target);
            if (spot == null) {
                System.out.println("no element or text '" + target + "'");
                return;
            }
            System.out.println("hover '" + target + "' in " + describe(spot.area())
                    + " (line " + (spot.line() + 1) + ")");
            element = spot.area().contentView;
            x = spot.x();
            y = spot.y();
        }
        point(ui, element, x, y);
        GuiGraphicsExtractor frame = render();
        long until = System.currentTimeMillis() + HOLD_MS;
        while (frame.getTooltipForNextFrame().isEmpty() && System.currentTimeMillis() < until) {
            try {
                Thread.sleep(FRAME_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            frame = render();
        }
        // What the hover brought up is what a frame with the mouse off the screen lacks; then the mouse goes back.
        point(ui, null, -1, -1);
        List<String> shown = new ArrayList<>(frame.getTexts());
        for (String text : render().getTexts()) {
            shown.remove(text);
        }
        point(ui, element, x, y);
        printTooltip(frame);
        if (!shown.isEmpty()) {
            System.out.println("shows: '" + String.join("' / '", shown) + "'");
        } else if (frame.getTooltipForNextFrame().isEmpty()) {
            System.out.println("no tooltip");
        }
    }

    /**
     * Double-clicks the shown element {@code target} (found as {@link #click(String)} finds it) with the left
     * button, at screen point {@code (x, y)}, or at its middle when that is null.
     */
    void doubleClick(String target, @Nullable float[] at) {
        UIElement element = target(target, "click");
        if (element == null) {
            return;
        }
        System.out.println("double-click " + describe(element));
        fire(element, List.of("mouseDown", "mouseUp", "mouseClick", "doubleClick"), 0, at);
    }

    /**
     * Drags the shown element {@code target} (found as {@link #click(String)} finds it) by {@code dx, dy}: the mouse
     * moves onto its middle and presses there, moves by the offset and releases.
     */
    void drag(String target, float dx, float dy) {
        UIElement element = target(target, "drag");
        if (element == null) {
            return;
        }
        ModularUIScreen ui = (ModularUIScreen) minecraft.screen;
        System.out.println("drag " + describe(element) + " by " + dx + ", " + dy);
        float x = element.getPositionX() + element.getSizeWidth() / 2;
        float y = element.getPositionY() + element.getSizeHeight() / 2;
        int modifiers = Main.modifierBits(minecraft);
        ui.mouseMoved(x, y);
        UIEvent press = new UIEvent("mouseDown", element);
        press.x = x;
        press.y = y;
        press.modifiers = modifiers;
        element.fireEvent(press);
        MouseButtonInfo left = new MouseButtonInfo(0, modifiers);
        ui.mouseDragged(new MouseButtonEvent(x + dx, y + dy, left), dx, dy);
        ui.mouseReleased(new MouseButtonEvent(x + dx, y + dy, left));
    }

    /**
     * Moves the mouse to a point of the UI (x, y in its own pixels; the screen may lay its UI out at another size
     * than its own, so the point is mapped onto the screen) and names the element under it.
     */
    private void point(ModularUIScreen ui, @Nullable UIElement element, float x, float y) {
        int uiWidth = ui.getModularUI().getScreenWidth();
        int uiHeight = ui.getModularUI().getScreenHeight();
        mouseX = Math.round(uiWidth == 0 ? x : x * ui.width / uiWidth);
        mouseY = Math.round(uiHeight == 0 ? y : y * ui.height / uiHeight);
        ui.mouseMoved(mouseX, mouseY);
        ModularUIClientAccess.getWidget(ui.getModularUI()).mouseOver(element);
    }

    /** Prints the frame's tooltip: its lines, the font they are styled in, and whether the game drew its background. */
    private void printTooltip(GuiGraphicsExtractor frame) {
        List<Component> lines = frame.getTooltipForNextFrame();
        if (lines.isEmpty()) {
            return;
        }
        StringBuilder sb = new StringBuilder("tooltip at " + frame.getTooltipX() + "," + frame.getTooltipY() + ": '");
        sb.append(String.join("' / '", lines.stream().map(Component::getString).toList())).append('\'');
        Set<String> fonts = new LinkedHashSet<>();
        for (Component line : lines) {
            FontDescription font = line.getStyle().getFont();
            if (!font.equals(FontDescription.DEFAULT)) {
                fonts.add(font instanceof FontDescription.Resource r ? r.id().toString() : font.toString());
            }
        }
        for (String font : fonts) {
            sb.append(" [font ").append(font).append(']');
        }
        if (frame.getTooltipFont() == minecraft.font) {
            sb.append(" [game font]");
        }
        if (frame.getSprites().contains(Identifier.withDefaultNamespace("tooltip/background"))) {
            sb.append(" [game background]");
        }
        System.out.println(sb);
    }

    /** Where a text shows in a text area: the point over its middle character, by the area's caret mapping. */
    private record TextSpot(TextArea area, int line, float x, float y) {
    }

    @Nullable
    private static TextSpot findText(UIElement root, String text) {
        List<UIElement> all = new ArrayList<>();
        collect(root, all);
        for (UIElement e : all) {
            if (!(e instanceof TextArea area)) {
                continue;
            }
            List<String> lines = area.getLines();
            for (int line = 0; line < lines.size(); line++) {
                int col = lines.get(line).indexOf(text);
                if (col >= 0) {
                    TextSpot spot = probe(area, line, col + text.length() / 2);
                    if (spot != null) {
                        return spot;
                    }
                }
            }
        }
        return null;
    }

    /** The first whole-pixel point (the mouse is at whole pixels) whose caret is at line, col, moved to mid-row. */
    @Nullable
    private static TextSpot probe(TextArea area, int line, int col) {
        UIElement view = area.contentView;
        int left = (int) Math.ceil(view.getContentX());
        int top = (int) Math.ceil(view.getContentY());
        int right = (int) (view.getContentX() + view.getContentWidth());
        int bottom = (int) (view.getContentY() + view.getContentHeight());
        for (int y = top; y < bottom; y++) {
            if (area.getCursorUnderMouse(left, y).line() != line) {
                continue;
            }
            for (int x = left; x < right; x++) {
                Cursor at = new Cursor(line, col);
                if (area.getCursorUnderMouse(x, y).equals(at)) {
                    int mid = y + (int) (area.lineHeight() / 2);
                    return new TextSpot(area, line, x, area.getCursorUnderMouse(x, mid).equals(at) ? mid : y);
                }
            }
        }
        return null;
    }

    /** Types {@code text} into the open screen, one character event a character (the focused element gets them). */
    void type(String text) {
        Screen screen = minecraft.screen;
        if (screen == null) {
            System.out.println("no screen open to type in");
            return;
        }
        text.codePoints().forEach(cp -> screen.charTyped(new CharacterEvent(cp, 0)));
    }

    @Nullable
    private static UIElement find(UIElement root, String target) {
        List<UIElement> all = new ArrayList<>();
        collect(root, all);
        // ".name" picks the first shown element with that class.
        if (target.matches("\\.[A-Za-z_][\\w-]*")) {
            return all.stream().filter(e -> e.hasClass(target.substring(1))).findFirst().orElse(null);
        }
        for (UIElement e : all) {
            if (target.equals(e.getId())) {
                return e;
            }
        }
        UIElement match = null;
        for (UIElement e : all) {
            if (target.equals(text(e))) {
                match = e;
            }
        }
        if (match == null) {
            for (UIElement e : all) {
                if (target.equalsIgnoreCase(text(e))) {
                    match = e;
                }
            }
        }
        Matcher typed = TYPE_INDEX.matcher(target);
        if (match == null && typed.matches()) {
            List<UIElement> ofType = all.stream().filter(e -> describe(e).split(" ")[0].equals(typed.group(1))).toList();
            int index = typed.group(2) == null ? ofType.size() - 1 : Integer.parseInt(typed.group(2));
            match = index >= 0 && index < ofType.size() ? ofType.get(index) : null;
        }
        return match;
    }

    private static void collect(UIElement element, List<UIElement> out) {
        if (shown(element)) {
            out.add(element);
            for (UIElement child : element.getChildren()) {
                if (!(element instanceof Button button && child == button.text)) {
                    collect(child, out);
                }
            }
        }
    }

    private static boolean shown(UIElement element) {
        return element.isDisplayed() && element.isVisible();
    }

    /** The text an element shows, or null when it shows none. */
    @Nullable
    private static String text(UIElement element) {
        if (element instanceof TextElement t) {
            return t.getText().getString();
        }
        if (element instanceof Button b) {
            return b.getText().getString();
        }
        if (element instanceof TextField f) {
            return f.getText();
        }
        if (element instanceof TextArea a) {
            return a.getText();
        }
        if (element instanceof Switch s) {
            return s.getValue() ? "on" : "off";
        }
        if (element instanceof Toggle t) {
            return t.isOn() ? "on" : "off";
        }
        if (element instanceof Selector<?> s) {
            return String.valueOf(s.getValue());
        }
        return null;
    }
}
