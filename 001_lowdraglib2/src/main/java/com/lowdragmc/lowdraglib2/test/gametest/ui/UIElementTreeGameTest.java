/*
 * Game tests for the element tree's invariants, each run against a tree attached to a ModularUI.
 * registerFunctions binds each test's name to its static method, and register then registers a
 * test under that same name, pointing at that function's key, with one shared TestData. Each test
 * builds a small tree and attaches it through attach. It probes the tree through getElementById,
 * getParent, getModularUI or getContentHost. It fails and returns at the first broken expectation
 * and succeeds only after every check passes.
 */
package com.lowdragmc.lowdraglib2.test.gametest.ui;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;

/// The element tree's invariants, against a fully attached element
public final class UIElementTreeGameTest {

    /**
     * Each name serves both as the function id in registerFunctions and as the test id in
     * register, so both must use the same constant or the test would point at an unregistered
     * function.
     */
    private static final String ID_CHANGED_AFTER_ATTACH = "ui_element_id_changed_after_attach_is_looked_up_by_the_new_id";
    private static final String REORDER_KEEPS_CHILDREN_ATTACHED = "ui_element_reorder_children_keeps_children_attached";
    private static final String CONTENT_HOST_IS_WHERE_CHILDREN_GO =
            "ui_element_content_host_is_where_children_go";

    private UIElementTreeGameTest() {
    }

    static void registerFunctions() {
        UIGameTests.registerFunction(ID_CHANGED_AFTER_ATTACH, UIElementTreeGameTest::idChangedAfterAttachIsLookedUpByTheNewId);
        UIGameTests.registerFunction(REORDER_KEEPS_CHILDREN_ATTACHED, UIElementTreeGameTest::reorderChildrenKeepsChildrenAttached);
        UIGameTests.registerFunction(CONTENT_HOST_IS_WHERE_CHILDREN_GO, UIElementTreeGameTest::contentHostIsWhereChildrenGo);
    }

    static void register(RegisterGameTestsEvent event, Holder<TestEnvironmentDefinition<?>> environment) {
        TestData<Holder<TestEnvironmentDefinition<?>>> testData = UIGameTests.defaultTestData(environment, "empty");
        UIGameTests.registerFunctionTest(event, ID_CHANGED_AFTER_ATTACH,
                UIGameTests.functionKey(ID_CHANGED_AFTER_ATTACH), testData);
        UIGameTests.registerFunctionTest(event, REORDER_KEEPS_CHILDREN_ATTACHED,
                UIGameTests.functionKey(REORDER_KEEPS_CHILDREN_ATTACHED), testData);
        UIGameTests.registerFunctionTest(event, CONTENT_HOST_IS_WHERE_CHILDREN_GO,
                UIGameTests.functionKey(CONTENT_HOST_IS_WHERE_CHILDREN_GO), testData);
    }

    /**
     * Wraps the root with UI.of into a ModularUI with no player and no menu; the id lookups and
     * getModularUI checks in the tests depend on this attachment.
     */
    private static ModularUI attach(UIElement root) {
        var mui = new ModularUI(UI.of(root), null);
        mui.setMenu(null);
        return mui;
    }

    public static void idChangedAfterAttachIsLookedUpByTheNewId(GameTestHelper helper) {
        var child = new UIElement().setId("before");
        var root = new UIElement().addChild(child);
        var mui = attach(root);
        if (mui.getElementById("before") != child) {
            helper.fail("not found by its id once attached");
            return;
        }

        // A rename after attaching must move the index entry: the old key must stop resolving, and
        // the new key must resolve to the same child.
        child.setId("after");
        if (mui.getElementById("before") != null) {
            helper.fail("still found by its old id");
            return;
        }
        if (mui.getElementById("after") != child) {
            helper.fail("not found by its new id");
            return;
        }

        // ...and clearing the id clears the entry
        child.setId(null);
        if (mui.getElementById("after") != null) {
            helper.fail("still found after its id was cleared");
            return;
        }

        // ...and detaching the subtree drops it too
        child.setId("again");
        root.removeChild(child);
        if (mui.getElementById("again") != null) {
            helper.fail("still found after it was removed");
            return;
        }
        helper.succeed();
    }

    public static void reorderChildrenKeepsChildrenAttached(GameTestHelper helper) {
        var a = new UIElement().setId("a");
        var b = new UIElement().setId("b");
        var c = new UIElement().setId("c");
        var root = new UIElement().addChildren(a, b, c);
        var mui = attach(root);

        // Moves c from last to first: a, b, c becomes c, a, b.
        root.reorderChildren(List.of(c, a, b));
        if (!root.getChildren().equals(List.of(c, a, b))) {
            helper.fail("children not in the new order: " + root.getChildren());
            return;
        }
        // a moved child must still be attached and id-indexed
        if (a.getParent() != root || a.getModularUI() != mui || mui.getElementById("a") != a) {
            helper.fail("a reordered child was detached");
            return;
        }

        // A list missing a child must throw IllegalArgumentException; reaching the fail call means
        // it was accepted.
        try {
            root.reorderChildren(List.of(a, b)); // missing c
            helper.fail("accepted an order missing a child");
            return;
        } catch (IllegalArgumentException expected) {
            // good
        }
        try {
            // Three entries match the child count, so this order can be refused only because it
            // repeats an entry and leaves one out.
            root.reorderChildren(List.of(a, a, b)); // duplicate, c missing
            helper.fail("accepted a child listed twice");
            return;
        } catch (IllegalArgumentException expected) {
            // good
        }
        // Both refused calls must leave the order from the first reorder untouched, so a rejected
        // reorder must not partly apply.
        if (!root.getChildren().equals(List.of(c, a, b))) {
            helper.fail("a refused order changed the children: " + root.getChildren());
            return;
        }
        helper.succeed();
    }

    public static void contentHostIsWhereChildrenGo(GameTestHelper helper) {
        var plain = new UIElement();
        if (plain.getContentHost() != plain) {
            helper.fail("a plain element's content host is not itself");
            return;
        }

        var scroller = new ScrollerView();
        // A ScrollerView sends children to its viewContainer field rather than to itself, unlike
        // the plain element above.
        if (scroller.getContentHost() != scroller.viewContainer) {
            helper.fail("a scroller view's content host is not its view container");
            return;
        }
        helper.succeed();
    }
}
