/*
 * Builds the editor's right-click menus. Each public entry point fills a tree of shown text paired
 * with a Runnable, then hands it to open, which places a Menu at the click point under the root
 * element and runs an entry's Runnable when it is clicked. Most entries send EditOp lists through
 * ClientEditor.send when clicked. Others push an editor layer through show, which does nothing
 * while another layer is up or a pick is running. Toggle entries go through put, which rereads the
 * quest at click time, so a stale menu still edits current data.
 */
package dev.pellatec.embersquesting.client.editor;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Menu;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;
import com.lowdragmc.lowdraglib2.gui.ui.utils.UIElementProvider;
import com.lowdragmc.lowdraglib2.gui.util.TreeNode;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.ui.Confirm;
import dev.pellatec.embersquesting.client.ui.Description;
import dev.pellatec.embersquesting.client.ui.QuestScreen;
import dev.pellatec.embersquesting.client.ui.Toasts;
import dev.pellatec.embersquesting.edit.EditOp;
import dev.pellatec.embersquesting.edit.Templates;
import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.Decoration;
import dev.pellatec.embersquesting.quest.Dependencies;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.Repeat;
import dev.pellatec.embersquesting.quest.Visibility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The right-click menus for everything in the editor: what you can do
 * depends on what is under the cursor. The menus gather their target
 * and show themselves where the cursor clicked.
 */
public final class EditorMenus {

    /**
     * Holds only static methods and is never instantiated.
     */
    private EditorMenus() {
    }

    // Quests

    /** The menu for a quest node. {@code selected} is the other selected
     *  quest, the one a requirement is drawn from. */
    public static void node(UIElement anchor, UIEvent e, Quest quest,
                            @Nullable String selected, Collection<String> group) {
        // Captured once so the template and delete dialogs started from this menu attach to the
        // same UI.
        ModularUI ui = anchor.getModularUI();
        // Each entry pairs its shown text with the Runnable that open runs when that entry is
        // clicked.
        var items = new TreeNode<String, Runnable>("");
        add(items, "embersquesting.editor.edit",
                () -> QuestScreen.edit(quest.id()));

        // The ticks show the quest as it was when the menu opened, while each action reads the
        // current quest through put.
        var quick = items.createChild(
                Component.translatable("embersquesting.editor.quick_edit").getString());
        // Flips the current optional flag, so two clicks on two stale menus cancel out rather than
        // both setting the same value.
        check(quick, Component.translatable("embersquesting.editor.field.optional"),
                quest.optional(),
                () -> put(quest, q -> with(q, q.visibility(), !q.optional(), q.repeat())));
        // There is one entry per Visibility constant, and only the one equal to the quest's
        // visibility is ticked. Clicking an already ticked entry sets the same value again.
        for (Visibility v : Visibility.values()) {
            check(quick, Component.translatable(
                            "embersquesting.editor.visibility." + v.getSerializedName()),
                    quest.visibility() == v, () -> put(quest,
                            q -> with(q, v, q.optional(), q.repeat())));
        }
        // Toggles repeating: a present Repeat becomes empty, and an absent one becomes new
        // Repeat(0).
        check(quick, Component.translatable("embersquesting.editor.field.repeat"),
                quest.repeat().isPresent(), () -> put(quest,
                        q -> with(q, q.visibility(), q.optional(),
                                q.repeat().isPresent()
                                        ? Optional.empty()
                                        : Optional.of(new Repeat(0)))));

        // A null selection, or an id the book no longer has, leaves primary null and the entry
        // below is left out.
        Quest primary = selected == null ? null
                : ClientQuests.book().quest(selected);
        // Offered only for a different quest that is not already required. For example, with A
        // selected and B right-clicked where B requires [C], the entry sends B requiring [C, A].
        // It builds from the quest held at open time, not a reread.
        if (primary != null && !primary.id().equals(quest.id())
                && !quest.deps().all().contains(primary.id())) {
            items.addContent(Component.translatable(
                            "embersquesting.editor.require_named",
                            Description.legacy(primary.title()))
                            .getString(),
                    () -> ClientEditor.send(List.of(new EditOp.PutQuest(
                            quest.withDeps(require(quest.deps(),
                                    primary.id()))))));
        }
        // Copies the whole group of quest ids and no decorations.
        add(items, "embersquesting.editor.copy",
                () -> EditorClipboard.toClipboard(group, List.of()));
        // The duplicate ops are built at click time from the current book.
        add(items, "embersquesting.editor.duplicate", () -> ClientEditor.send(
                EditorClipboard.duplicate(ClientQuests.book(), group)));

        // If the quest's chapter id is missing from the book, home is null and the filter rejects
        // every chapter.
        var home = ClientQuests.book().chapters().get(quest.chapter());
        // Targets are the other chapters of the same book, in ascending Chapter.order.
        var targets = ClientQuests.book().chapters().values().stream()
                .filter(c -> home != null && c.book().equals(home.book())
                        && !c.id().equals(home.id()))
                .sorted(Comparator.comparingInt(Chapter::order)).toList();
        // The submenu only appears when at least one other chapter exists.
        if (!targets.isEmpty()) {
            var move = items.createChild(Component.translatable(
                    "embersquesting.editor.move_to_chapter").getString());
            for (Chapter target : targets) {
                // Moves only the right-clicked quest, not the rest of the group.
                move.addContent(Description.legacy(target.title()).getString(),
                        () -> ClientEditor.send(EditorClipboard.move(
                                ClientQuests.book(), quest.id(), target.id())));
            }
        }
        add(items, "embersquesting.editor.save_template",
                () -> TemplateDialogs.saveQuest(ui, quest));
        // Deletes the whole group: a single quest goes at once, and several ask for confirmation
        // first.
        add(items, "embersquesting.editor.delete", () -> delete(ui, group));
        open(ui, e, items);
    }

    /** The menu for empty canvas: where a new quest goes or what to
     *  paste it from. */
    public static void canvas(UIElement anchor, UIEvent e, String chapter,
                              int x, int y, float dx, float dy) {
        ModularUI ui = anchor.getModularUI();
        var items = new TreeNode<String, Runnable>("");
        // The integer x and y place new quests, pastes and templates. The float dx and dy place
        // decorations.
        add(items, "embersquesting.editor.new_quest_here",
                () -> QuestScreen.create(chapter, x, y));
        var decoration = items.createChild(Component.translatable(
                "embersquesting.editor.add_decoration").getString());
        // Adds one entry for each type in ContentEditor.TYPES.
        for (String type : ContentEditor.TYPES) {
            decoration.addContent(ContentEditor.name(type).getString(),
                    () -> Decorations.add(chapter, type, dx, dy));
        }
        // Opens the settings of the book QuestScreen currently shows, looked up at click time.
        add(items, "embersquesting.editor.book_settings",
                () -> show(new BookEditor(
                        ClientQuests.book().book(QuestScreen.book()))));
        // The paste ops are built when the menu opens, so clipboard changes made later are not
        // picked up. An empty result drops the entry.
        var paste = EditorClipboard.fromClipboard(chapter, x, y);
        if (!paste.isEmpty()) {
            add(items, "embersquesting.editor.paste", () -> ClientEditor.send(paste));
        }
        // The template submenu only appears when at least one quest template is saved.
        if (!ClientTemplates.quests().isEmpty()) {
            var from = items.createChild(Component.translatable(
                    "embersquesting.editor.from_template").getString());
            for (Quest template : ClientTemplates.quests()) {
                from.addContent(
                        templateLabel(Templates.name(template), template.title()),
                        () -> ClientEditor.send(ClientTemplates.useQuest(
                                ClientQuests.book(), template, chapter, x, y)));
            }
        }
        open(ui, e, items);
    }

    // Decorations

    /** The menu for a decoration in the canvas. */
    public static void decoration(UIElement anchor, UIEvent e, String chapter,
                                  Decoration decoration) {
        var items = new TreeNode<String, Runnable>("");
        add(items, "embersquesting.editor.edit",
                () -> Decorations.edit(chapter, decoration));
        // Shows the decoration's current front flag and lets Decorations.front change it.
        check(items, Component.translatable("embersquesting.editor.field.front"),
                decoration.front(), () -> Decorations.front(chapter, decoration));
        add(items, "embersquesting.editor.bring_front",
                () -> Decorations.order(chapter, decoration, true));
        add(items, "embersquesting.editor.send_back",
                () -> Decorations.order(chapter, decoration, false));
        // Added directly rather than through add, so no binding hint is looked up for this entry.
        items.addContent(Component.translatable(
                        "embersquesting.editor.copy").getString(),
                () -> EditorClipboard.toClipboard(List.of(), List.of(decoration)));
        add(items, "embersquesting.editor.delete",
                () -> Decorations.delete(chapter, decoration));
        open(anchor.getModularUI(), e, items);
    }

    // Chapters and the book

    /** The menu for a chapter. */
    public static void chapter(UIElement anchor, UIEvent e, Chapter chapter) {
        ModularUI ui = anchor.getModularUI();
        var items = new TreeNode<String, Runnable>("");
        add(items, "embersquesting.editor.edit_chapter",
                () -> show(new ChapterEditor(chapter)));
        add(items, "embersquesting.editor.book_settings",
                () -> show(new BookEditor(
                        ClientQuests.book().book(chapter.book()))));
        add(items, "embersquesting.editor.save_chapter_template",
                () -> TemplateDialogs.saveChapter(ui, chapter));
        // Deleting a chapter always asks first, naming the chapter's title, and sends the op only
        // when confirmed.
        add(items, "embersquesting.editor.delete_chapter", () -> {
            var confirm = Confirm.dialog(
                    Component.translatable("embersquesting.editor.delete_chapter"),
                    Component.translatable(
                            "embersquesting.editor.delete_chapter_confirm",
                            Description.legacy(chapter.title())),
                    "embersquesting.editor.delete",
                    () -> ClientEditor.send(
                            List.of(new EditOp.DeleteChapter(chapter.id()))));
            confirm.show(ui);
        });
        open(ui, e, items);
    }

    /** The menu for the book header. */
    public static void book(UIElement anchor, UIEvent e, String book) {
        var items = new TreeNode<String, Runnable>("");
        add(items, "embersquesting.editor.book_settings",
                () -> show(new BookEditor(ClientQuests.book().book(book))));
        open(anchor.getModularUI(), e, items);
    }

    // New content

    /** Starts a new chapter. With no saved chapter templates this opens an
     *  empty chapter editor directly; otherwise the choice is an empty
     *  chapter or one of the saved templates, opened filled in. */
    public static void newChapter(UIElement anchor, UIEvent e) {
        ModularUI ui = anchor.getModularUI();
        // With no chapter templates there is nothing to choose between, so the editor opens
        // without a menu.
        if (ClientTemplates.chapters().chapters().isEmpty()) {
            show(new ChapterEditor(null));
            return;
        }
        var items = new TreeNode<String, Runnable>("");
        add(items, "embersquesting.editor.empty_chapter",
                () -> show(new ChapterEditor(null)));
        // The templates are listed in the iteration order of the chapters map.
        for (Chapter template : ClientTemplates.chapters().chapters().values()) {
            items.addContent(templateLabel(Templates.name(template), template.title()),
                    () -> show(new ChapterEditor(template, true)));
        }
        open(ui, e, items);
    }

    /** Opens the chapter editor for a new world in the given style. */
    public static void newWorld(String style) {
        show(ChapterEditor.world(style));
    }

    /** A saved entry as one line: its name, then its title. */
    private static String templateLabel(String name, String title) {
        // For example, the name Starter and the title Ores give "Starter (Ores)", after
        // Description.legacy renders the title.
        return name + " (" + Description.legacy(title).getString() + ")";
    }

    // Helpers

    /** Removes a set of quests: immediately when there is only one,
     *  behind a confirmation with the count otherwise. {@code more} is
     *  sent in the same ops. */
    public static void delete(ModularUI ui, Collection<String> ids) {
        delete(ui, ids, List.of());
    }

    /**
     * Quest deletions come first in the ops, with more appended after them, all sent as one list.
     */
    public static void delete(ModularUI ui, Collection<String> ids,
                              List<EditOp> more) {
        List<EditOp> ops = new ArrayList<>(ids.stream()
                .map(EditOp.DeleteQuest::new).toList());
        ops.addAll(more);
        // With no ids and no extras, nothing happens: no dialog and no toast.
        if (ops.isEmpty()) {
            return;
        }
        // When ClientEditor.send returns false, the ops were not sent, and a busy toast tells the
        // user.
        Runnable send = () -> {
            if (!ClientEditor.send(ops)) {
                Toasts.push(
                        Component.translatable("embersquesting.editor.busy"),
                        Component.empty(), ItemStack.EMPTY);
            }
        };
        // Only ids are counted, so zero or one quest plus any number of extra ops sends at once
        // without asking.
        if (ids.size() < 2) {
            send.run();
            return;
        }
        // The confirmation shows the quest count, and send runs only when it is confirmed.
        Confirm.dialog(Component.translatable(
                        "embersquesting.editor.delete_selected"),
                Component.translatable(
                        "embersquesting.editor.delete_selected_confirm",
                        ids.size()),
                "embersquesting.editor.delete", send).show(ui);
    }

    /** Adds {@code dep} to the quest's required dependencies unless it is
     *  already one. */
    public static void addRequirement(String questId, String dep) {
        // An unknown quest id, or a dependency already listed as required, sends nothing.
        Quest quest = ClientQuests.book().quest(questId);
        if (quest != null && !quest.deps().all().contains(dep)) {
            ClientEditor.send(List.of(new EditOp.PutQuest(
                    quest.withDeps(require(quest.deps(), dep)))));
        }
    }

    /** Applies {@code change} to the quest's current state rather than
     *  the one the menu was opened with. */
    private static void put(Quest quest, Function<Quest, Quest> change) {
        // If the quest was removed after the menu opened, nothing is sent and no toast appears.
        Quest q = ClientQuests.book().quest(quest.id());
        if (q != null && !ClientEditor.send(
                List.of(new EditOp.PutQuest(change.apply(q))))) {
            Toasts.push(Component.translatable("embersquesting.editor.busy"),
                    Component.empty(), ItemStack.EMPTY);
        }
    }

    /** A copy with the named fields replaced. */
    private static Quest with(Quest q, Visibility visibility, boolean optional,
                              Optional<Repeat> repeat) {
        // The arguments follow the order of Quest's constructor, so any field added to Quest must
        // also be added here, in the same place.
        return new Quest(q.id(), q.chapter(), q.title(), q.description(), q.icon(),
                q.x(), q.y(), q.deps(), q.aliases(), q.tasks(), q.rewards(),
                visibility, optional, repeat, q.style(), q.accept(), q.abandon(),
                q.fail(), q.notices(), q.tooltip(), q.icons(), q.routes(),
                q.shape(), q.sequential(), q.reveal(), q.layout());
    }

    /** Shows a layer this menu's action opens, only when no other layer
     *  is up and no pick is in progress. */
    private static void show(Layer editor) {
        EditorLayers layers = QuestScreen.layers();
        // Otherwise the new layer is dropped without notice.
        if (layers.empty() && !QuestEditor.picking()) {
            layers.push(editor);
        }
    }

    private static void check(TreeNode<String, Runnable> items, Component text,
                              boolean on, Runnable action) {
        // The box prefix is the only sign of state. A ticked box means the value is on.
        items.addContent((on ? "☑ " : "☐ ") + text.getString(), action);
    }

    private static Dependencies require(Dependencies deps, String id) {
        // Works on a copy, so the passed Dependencies is left alone. The id goes at the end with
        // no duplicate check, so callers test contains first.
        List<String> all = new ArrayList<>(deps.all());
        all.add(id);
        // The any list, minCount, min and exclusive settings carry over unchanged.
        return new Dependencies(all, deps.any(), deps.minCount(),
                deps.min(), deps.exclusive());
    }

    /** One menu entry. If the language table has a {@code key + ".key"}
     *  entry, it is appended after a tab as the binding hint, which
     *  {@code item} paints separately; otherwise the entry is just its
     *  name. */
    private static void add(TreeNode<String, Runnable> items, String key,
                            Runnable action) {
        // Reads the label from the language table, with key itself as the lookup, and checks
        // key.key for a binding hint.
        String text = Component.translatable(key).getString();
        items.addContent(I18n.exists(key + ".key")
                        ? text + "\t" + I18n.get(key + ".key")
                        : text, action);
    }

    /** A menu row: the name, then the binding label if the text has a
     *  tab. */
    private static UIElement item(String text) {
        // Only the first tab splits the text. For example, "Delete\tDel" gives the name Delete and
        // the key label Del, and a tab of -1 leaves the whole text as the name.
        int tab = text.indexOf('\t');
        var row = new UIElement().addClass("eq_menu_item");
        row.addChild(UIElementProvider.text(Component::literal)
                .apply(tab < 0 ? text : text.substring(0, tab))
                .addClass("eq_menu_text"));
        if (tab >= 0) {
            var key = new Label();
            key.setText(Component.literal(text.substring(tab + 1)));
            key.addClass("eq_menu_key");
            row.addChild(key);
        }
        return row;
    }

    /** Opens the tree where the cursor was, as a child of the root
     *  element. */
    static void open(ModularUI ui, UIEvent e, TreeNode<String, Runnable> items) {
        // The menu is positioned in the root element's space, not the anchor's.
        UIElement root = ui.ui.rootElement;
        var menu = new Menu<String, Runnable>(items, EditorMenus::item);
        // The Runnable stored in the clicked node runs, and close-on-click then removes the menu.
        menu.setOnNodeClicked(node -> node.getContent().run());
        menu.setCloseOnClick(true);
        menu.addClass("eq_menu");
        // Converts the cursor to root-relative offsets. For example, e.x of 300 with the root at x
        // 40 puts the menu's left edge at 260.
        menu.layout(l -> {
            l.left(e.x - root.getPositionX());
            l.top(e.y - root.getPositionY());
        });
        root.addChild(menu);
    }
}
