// Stand-in for LDLib2's UI description: the root element and the stylesheets applied to it.
package com.lowdragmc.lowdraglib2.gui.ui;

import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.style.Stylesheet;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class UI {
    public final UIElement rootElement;
    public final List<Stylesheet> stylesheets = new ArrayList<>();

    protected UI(UIElement rootElement, Stylesheet... stylesheets) {
        this.rootElement = rootElement;
        this.stylesheets.addAll(List.of(stylesheets));
    }

    public static UI of(UIElement rootElement, Stylesheet... stylesheets) {
        return new UI(rootElement, stylesheets);
    }

    /**
     * The UI an XML document describes: its {@code <style>} elements give the stylesheets, every other element
     * an element of the tree ({@code <label>} and {@code <button>} with their text, else a plain element), with
     * the {@code id} and {@code class} attributes it carries.
     */
    public static UI of(Document document) {
        List<Stylesheet> sheets = new ArrayList<>();
        UIElement root = element(document.getDocumentElement(), sheets);
        return new UI(root, sheets.toArray(Stylesheet[]::new));
    }

    /** A new element of the kind a markup name gives: {@code label}, {@code button}, else a plain element. */
    static UIElement element(String name) {
        return switch (name) {
            case "label" -> new Label();
            case "button" -> new Button();
            default -> new UIElement();
        };
    }

    private static UIElement element(Element xml, List<Stylesheet> sheets) {
        UIElement element = element(xml.getTagName());
        if (element instanceof Label label) {
            label.setText(xml.getTextContent().strip(), false);
        } else if (element instanceof Button button) {
            button.setText(xml.getTextContent().strip(), false);
        }
        if (xml.hasAttribute("id")) {
            element.setId(xml.getAttribute("id"));
        }
        for (String name : xml.getAttribute("class").split("\\s+")) {
            if (!name.isEmpty()) {
                element.addClass(name);
            }
        }
        if (element.getClass() == UIElement.class) {
            for (Node child = xml.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child instanceof Element tag) {
                    if (tag.getTagName().equals("style")) {
                        sheets.add(Stylesheet.parse(tag.getTextContent()));
                    } else {
                        element.addChild(element(tag, sheets));
                    }
                }
            }
        }
        return element;
    }
}
