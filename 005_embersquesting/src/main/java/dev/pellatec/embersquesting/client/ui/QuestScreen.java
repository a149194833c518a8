package dev.pellatec.embersquesting.client.ui;

import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen;
import com.lowdragmc.lowdraglib2.gui.texture.ColorRectTexture;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.GraphView;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Toggle;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;
import com.lowdragmc.lowdraglib2.gui.ui.style.Stylesheet;
import com.lowdragmc.lowdraglib2.gui.ui.style.StylesheetManager;
import com.lowdragmc.lowdraglib2.gui.ui.utils.KeyState;
import com.lowdragmc.lowdraglib2.utils.XmlUtils;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.ClientSettings;
import dev.pellatec.embersquesting.client.Emergency;
import dev.pellatec.embersquesting.client.EqKeys;
import dev.pellatec.embersquesting.client.QuestStyles;
import dev.pellatec.embersquesting.client.content.ContentViews;
import dev.pellatec.embersquesting.client.editor.ClientEditor;
import dev.pellatec.embersquesting.client.editor.DecorationDrag;
import dev.pellatec.embersquesting.client.editor.EditorKeys;
import dev.pellatec.embersquesting.client.editor.EditorLayers;
import dev.pellatec.embersquesting.client.editor.EditorMenus;
import dev.pellatec.embersquesting.client.editor.NodeDrag;
import dev.pellatec.embersquesting.client.editor.QuestEditor;
import dev.pellatec.embersquesting.client.editor.Selection;
import dev.pellatec.embersquesting.client.inventory.Badges;
import dev.pellatec.embersquesting.client.tools.ScreenInspector;
import dev.pellatec.embersquesting.client.world.WorldTheme;
import dev.pellatec.embersquesting.progress.QuestState;
import dev.pellatec.embersquesting.quest.Book;
import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.Decoration;
import dev.pellatec.embersquesting.quest.Dependencies;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;
import dev.pellatec.embersquesting.quest.Visibility;
import dev.vfyjxf.taffy.style.TaffyPosition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector2f;
import org.lwjgl.glfw.GLFW;
import org.w3c.dom.Document;

/**
 * The quest book: the chapters of one book down the side, the open chapter as a map of quest
 * nodes joined by their dependency lines (or as a compact list with a log filter), and the
 * selected quest's panel. Its style (from the quest, chapter or book, see {@link QuestStyles})
 * picks the layout and may give the screen its own element tree; the theme's stylesheet colours
 * it. In editor mode the map takes drags, menus and shortcuts, and editor pages open over it.
 */
public final class QuestScreen extends ModularUIScreen {
    /** The sheet used when the chosen theme has none. */
    private static final Identifier FALLBACK_SHEET = Identifier.fromNamespaceAndPath("embersquesting", "lss/themes/modern.lss");

    @Nullable
    private static QuestScreen current;
    /** The book opened last, reopened by the open key. */
    private static String lastBook = "";
    /** The chapter last open in each book. */
    private static final Map<String, String> lastChapter = new HashMap<>();

    private String bookId;
    @Nullable
    private String chapter;
    private final Selection selection = new Selection();
    /** The compact list instead of the map, as the view button or a list style asks. */
    private boolean listView;
    private final Set<String> chips = new LinkedHashSet<>();
    private String search = "";

    private QuestStyles.Style style = QuestStyles.Style.DEFAULT;
    @Nullable
    private EditorLayers layers;
    private ScreenParts parts = ScreenParts.NONE;
    @Nullable
    private ChapterList chapters;
    @Nullable
    private QuestPanel panel;
    @Nullable
    private QuestList list;
    private GraphView map = new GraphView();
    private final UIElement mapArea = new UIElement();
    private final UIElement listArea = new UIElement();
    private final UIElement listItems = new UIElement();
    private final Label bookTitle = new Label();
    private final Label chapterTitle = new Label();
    private final Button viewButton = new Button();
    private final Button editButton = new Button();
    private final Button emergencyButton = new Button();
    private Map<String, QuestNode> nodes = new LinkedHashMap<>();
    private final Map<Decoration, UIElement> boxes = new LinkedHashMap<>();
    /** The book and chapter the view was last built for; a new book or chapter rebuilds it. */
    @Nullable
    private QuestBook viewBook;
    @Nullable
    private String viewChapter;
    private boolean viewEditing;
    private boolean viewList;

    private QuestScreen(String book, String chapter) {
        super(ModularUI.of(UI.of(new UIElement())), Component.translatable("embersquesting.ui.title"));
        this.bookId = book;
        this.chapter = chapter.isEmpty() ? null : chapter;
    }

    // ---- opening and the static handles the rest of the mod uses ----

    /** Opens the book read last (the first book when none was). */
    public static void open() {
        open(lastBook, "");
    }

    /**
     * Opens {@code book} (the last or the first book when empty) on {@code chapter} (the one
     * last open there, or its first, when empty); an open quest screen switches instead.
     */
    public static void open(String book, String chapter) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) return;
        String target = resolveBook(book.isEmpty() ? lastBook : book);
        if (current != null && minecraft.screen == current) {
            current.show(target, chapter);
            return;
        }
        minecraft.setScreen(new QuestScreen(target, chapter));
    }

    /** The quest screen being shown, or null. */
    @Nullable
    public static QuestScreen current() {
        return current;
    }

    /** The editor pages over the open screen, or null with no screen. */
    @Nullable
    public static EditorLayers layers() {
        return current == null ? null : current.layers;
    }

    /** Selects a quest on the open screen, opening its chapter (and book) first; opens the screen when it is shut. */
    public static void select(String questId) {
        Quest quest = ClientQuests.book().quest(questId);
        if (quest == null) return;
        Chapter chapter = ClientQuests.book().chapters().get(quest.chapter());
        if (current == null) {
            open(chapter == null ? "" : chapter.book(), quest.chapter());
        }
        if (current == null) return;
        if (chapter != null && (!chapter.book().equals(current.bookId) || !quest.chapter().equals(current.chapter))) {
            current.show(chapter.book(), quest.chapter());
        }
        current.selection.select(quest.id());
        current.refresh();
    }

    /** Opens a chapter on the open screen. */
    public static void selectChapter(String chapterId) {
        Chapter chapter = ClientQuests.book().chapters().get(chapterId);
        if (current == null || chapter == null) return;
        current.show(chapter.book(), chapterId);
    }

    /** Opens the quest editor on a quest. */
    public static void edit(String questId) {
        Quest quest = ClientQuests.book().quest(questId);
        if (current != null && current.layers != null && quest != null) current.layers.push(new QuestEditor(quest));
    }

    /** Opens the quest editor on a new quest at a cell of the chapter. */
    public static void create(String chapter, int x, int y) {
        if (current == null || current.layers == null) return;
        QuestBook book = ClientQuests.book();
        String id = ClientEditor.uniqueId(chapter + "/quest", "quest", ref -> book.quest(ref) != null);
        current.layers.push(new QuestEditor(new Quest(id, chapter, "", List.of(), "", x, y, Dependencies.EMPTY,
                List.of(), List.of(), List.of(), Visibility.FULL, false, Optional.empty())));
    }

    /** The book being read. */
    public static String book() {
        return current != null ? current.bookId : resolveBook(lastBook);
    }

    /** Shows a dialog over the open screen. */
    public static void showDialog(Dialog dialog) {
        if (current != null) dialog.show(current.modularUI);
    }

    /** The quests or the book changed: the open screen shows it. */
    public static void changed() {
        if (current != null && Minecraft.getInstance().screen == current) current.refresh();
    }

    /** The active theme's stylesheet, for the screen and the HUD. */
    static Stylesheet theme() {
        String theme = ClientSettings.get().theme();
        Identifier id = theme.indexOf(':') < 0 ? Identifier.tryBuild("embersquesting", theme) : Identifier.tryParse(theme);
        Stylesheet sheet = id == null ? null
                : StylesheetManager.INSTANCE.getStylesheet(id.withPath(path -> "lss/themes/" + path + ".lss"));
        if (sheet == null) sheet = StylesheetManager.INSTANCE.getStylesheet(FALLBACK_SHEET);
        return sheet != null ? sheet : Stylesheet.parse("");
    }

    /** An existing book: the one asked for, else the first of the loaded book by order. */
    private static String resolveBook(String book) {
        QuestBook loaded = ClientQuests.book();
        if (!book.isEmpty() && (loaded.books().containsKey(book) || hasChapters(loaded, book))) return book;
        return loaded.books().entrySet().stream()
                .sorted(Comparator.comparingInt((Map.Entry<String, Book> e) -> e.getValue().order()).thenComparing(Map.Entry::getKey))
                .map(Map.Entry::getKey).findFirst()
                .orElseGet(() -> loaded.chapters().values().stream().map(Chapter::book).sorted().findFirst().orElse(QuestBook.MAIN));
    }

    private static boolean hasChapters(QuestBook book, String id) {
        return book.chapters().values().stream().anyMatch(chapter -> chapter.book().equals(id));
    }

    // ---- the instance the editor reaches ----

    public Selection selection() {
        return selection;
    }

    /** The open chapter, or null when the book has none. */
    @Nullable
    public String chapter() {
        return chapter;
    }

    /** The map cell under the mouse. */
    public int[] mouseCell() {
        return cell(map.contentRoot.getLocalMouse(modularUI.getLastMouseX(), modularUI.getLastMouseY()));
    }

    /** The map cell holding a point of the map's content. */
    private static int[] cell(Vector2f local) {
        return new int[] {Math.floorDiv((int) Math.floor(local.x), QuestNode.GRID), Math.floorDiv((int) Math.floor(local.y), QuestNode.GRID)};
    }

    /** Selects every quest of the open chapter. */
    public void selectChapterNodes() {
        selection.select(new ArrayList<>(nodes.keySet()));
        restyle();
    }

    // ---- the screen ----

    @Override
    protected void init() {
        current = this;
        lastBook = bookId;
        build();
        super.init();
        ThemeDock.rebuilt(modularUI);
    }

    @Override
    public void removed() {
        if (current == this) current = null;
        DependencyLines.release(modularUI.getRoot());
        ThemeDock.removed();
        // Whether another screen took the window is known once the switch is done.
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.schedule(() -> {
            if (minecraft.screen != null && !(minecraft.screen instanceof QuestScreen)) QuestWindow.setAside(this);
        });
    }

    /**
     * The open key shuts the book again, unless a text field takes the key; editor shortcuts come first.
     * Escape closes the top dialog (the Inbox, a confirm) before the book, as editor pages step back.
     */
    @Override
    public boolean keyPressed(KeyEvent event) {
        boolean typing = modularUI.getFocusedElement() instanceof TextField;
        if (!typing && ClientEditor.active() && EditorKeys.handle(this, event.key(), event.modifiers())) return true;
        if (event.key() == GLFW.GLFW_KEY_ESCAPE && (layers == null || layers.empty())
                && modularUI.getRoot().getChildren().getLast() instanceof Dialog dialog) {
            dialog.close();
            return true;
        }
        if (!typing && (layers == null || layers.empty()) && EqKeys.OPEN.matches(event)) {
            onClose();
            return true;
        }
        return super.keyPressed(event);
    }

    /** Draws the UI, and over it the screen inspector while the debug view is on. */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        modularUI.getRoot().drawInBackground(GUIContext.of(graphics, mouseX, mouseY, partialTick));
        if (ClientSettings.get().debug().enabled()) {
            ScreenInspector.draw(graphics, modularUI, style.screen(), style.layout(), mouseX, mouseY);
        }
    }

    /** Switches to another book or chapter; "" picks the one last open. */
    private void show(String book, String chapterId) {
        boolean newBook = !book.equals(bookId);
        bookId = book;
        lastBook = book;
        if (newBook || !chapterId.isEmpty()) {
            chapter = chapterId.isEmpty() ? null : chapterId;
            selection.clear();
        }
        QuestStyles.Style next = styleOf(pickChapter());
        if (!next.equals(style)) {
            // Another style may bring another element tree: the UI is made anew.
            build();
            modularUI.init(width, height);
            ThemeDock.rebuilt(modularUI);
            return;
        }
        refresh();
    }

    /** The chapter to show: the one asked for if it is in the book, else the last open, else the first. */
    @Nullable
    private String pickChapter() {
        QuestBook book = ClientQuests.book();
        List<Chapter> ordered = ChapterList.ordered(book, bookId);
        for (String candidate : new String[] {chapter, lastChapter.get(bookId)}) {
            if (candidate != null && ordered.stream().anyMatch(c -> c.id().equals(candidate))) {
                chapter = candidate;
                lastChapter.put(bookId, candidate);
                return candidate;
            }
        }
        chapter = ordered.isEmpty() ? null : ordered.getFirst().id();
        if (chapter != null) lastChapter.put(bookId, chapter);
        return chapter;
    }

    private QuestStyles.Style styleOf(@Nullable String chapterId) {
        QuestBook book = ClientQuests.book();
        Chapter open = chapterId == null ? null : book.chapters().get(chapterId);
        return QuestStyles.style("", open == null ? "" : open.style(), book.book(bookId).style());
    }

    /**
     * Makes the UI: the style's template when it has one (its elements with the parts' ids hold
     * them), else a plain tree; every part the template lacks is built here.
     */
    private void build() {
        style = styleOf(pickChapter());
        parts = new ScreenParts(style.screen().parts());
        listView = style.layout() == QuestStyles.Layout.LIST;
        UIElement root = style.screen().template().map(XmlUtils::loadXml).map(QuestScreen::root).orElseGet(UIElement::new);
        root.addClass("eq_screen");
        root.addClass("eq_layout_" + style.layout().getSerializedName());
        modularUI = ModularUI.of(UI.of(root, theme()));
        layers = new EditorLayers(modularUI);

        UIElement sidebar = slot(root, "eq_sidebar");
        bookTitle.setId("eq_book_title");
        bookTitle.addClass("eq_book_title");
        ScrollerView chapterList = new ScrollerView();
        chapterList.setId("eq_chapters");
        chapterList.addClass("eq_chapters");
        Button newChapter = new Button();
        newChapter.setId("eq_new_chapter");
        Button inbox = new Button();
        inbox.setId("eq_inbox");
        emergencyButton.setId("eq_emergency");
        emergencyButton.setOnClick(event -> ClientQuests.emergency(bookId));
        sidebar.addChildren(bookTitle, chapterList, newChapter, inbox, emergencyButton);
        chapters = new ChapterList(chapterList, inbox, newChapter, parts, id -> show(bookId, id), this::read,
                () -> showDialog(InboxDialog.dialog(ClientQuests.book(), QuestScreen::select)));

        UIElement toolbar = slot(root, "eq_toolbar");
        chapterTitle.setId("eq_chapter_title");
        chapterTitle.addClass("eq_chapter_title");
        viewButton.setId("eq_view");
        viewButton.setOnClick(event -> {
            listView = !listView;
            refresh();
        });
        editButton.setId("eq_edit");
        editButton.setText(Component.translatable("embersquesting.ui.edit"));
        editButton.setOnClick(event -> ClientEditor.toggle());
        toolbar.addChildren(chapterTitle, viewButton, editButton);

        DependencyLines.release(map.contentRoot);
        map = new GraphView();
        map.setId("eq_map");
        map.addClass("eq_map");
        map.addEventListener("mouseDown", this::canvasMenu);
        mapArea.clearAllChildren();
        mapArea.addChild(map);
        slot(root, "eq_map_area").addChild(mapArea);

        listArea.clearAllChildren();
        listArea.addChildren(filterRow(), Scrollers.contain(new ScrollerView().addScrollViewChild(listItems)));
        listItems.setId("eq_list");
        listItems.addClass("eq_list");
        slot(root, "eq_list_area").addChild(listArea);
        list = new QuestList(listItems, parts, this::pick);

        panel = panel(slot(root, "eq_panel"));
        viewBook = null;
        refresh();
    }

    /** The root of a template document, or nothing when it cannot be read. */
    private static UIElement root(Document document) {
        return UI.of(document).rootElement;
    }

    /** The template's element with the id, or a new one with it added to the root. */
    private static UIElement slot(UIElement root, String id) {
        return root.select("#" + id).findFirst().orElseGet(() -> {
            UIElement made = new UIElement().setId(id).addClass(id);
            root.addChild(made);
            return made;
        });
    }

    /** The log filter: a chip for each status and a search field. */
    private UIElement filterRow() {
        UIElement row = new UIElement().setId("eq_log_filter").addClass("eq_log_filter");
        for (String status : LogFilter.STATUSES) {
            Toggle chip = new Toggle();
            chip.setId("eq_log_" + status);
            chip.addClass("eq_log_chip");
            chip.setText(Component.translatable("embersquesting.ui.log.status." + status));
            chip.setOn(chips.contains(status), false);
            chip.setOnToggleChanged(on -> {
                if (on) chips.add(status);
                else chips.remove(status);
                restyle();
            });
            row.addChild(chip);
        }
        TextField field = new TextField();
        field.setId("eq_log_search");
        field.setText(search, false);
        field.setTextResponder(text -> {
            search = text;
            restyle();
        });
        row.addChild(field);
        return row;
    }

    /** The quest panel's pieces, taken from the template where it has them. */
    private QuestPanel panel(UIElement box) {
        box.addClass("eq_panel");
        UIElement header = find(box, "eq_panel_header", UIElement::new);
        if (header.getParent() == null) box.addChild(header);
        Label title = find(box, "eq_panel_title", Label::new);
        if (title.getParent() == null) header.addChild(title);
        Button pin = find(box, "eq_pin", Button::new);
        if (pin.getParent() == null) header.addChild(pin);
        UIElement desc = find(box, "eq_desc", UIElement::new);
        Label tasksTitle = find(box, "eq_tasks_title", Label::new);
        UIElement tasks = find(box, "eq_tasks", UIElement::new);
        Label rewardsTitle = find(box, "eq_rewards_title", Label::new);
        UIElement rewards = find(box, "eq_rewards", UIElement::new);
        if (desc.getParent() == null) {
            ScrollerView scroll = new ScrollerView();
            scroll.setId("eq_panel_scroll");
            for (UIElement part : List.of(desc, tasksTitle, tasks, rewardsTitle, rewards)) {
                if (part.getParent() == null) scroll.addScrollViewChild(part);
            }
            box.addChild(scroll);
        }
        Button claim = find(box, "eq_claim", Button::new);
        if (claim.getParent() == null) {
            UIElement buttons = new UIElement().setId("eq_panel_buttons").addClass("eq_panel_buttons");
            buttons.addChild(claim);
            box.addChild(buttons);
        }
        Button accept = find(box, "eq_accept", Button::new);
        Button decline = find(box, "eq_decline", Button::new);
        Button abandon = find(box, "eq_abandon", Button::new);
        return new QuestPanel(box, true, parts, title, desc, tasksTitle, tasks, rewardsTitle, rewards,
                pin, claim, accept, decline, abandon, () -> {
                    selection.clear();
                    refresh();
                });
    }

    @SuppressWarnings("unchecked")
    private static <T extends UIElement> T find(UIElement root, String id, Supplier<T> make) {
        T made = make.get();
        return (T) root.select("#" + id).filter(found -> made.getClass().isInstance(found)).findFirst()
                .orElseGet(() -> {
                    made.setId(id);
                    made.addClass(id);
                    return made;
                });
    }

    /** Reading a chapter: its unread quests are marked seen. */
    private void read(String chapterId) {
        ChapterList.quests(ClientQuests.book(), chapterId).stream()
                .filter(quest -> Badges.unread(ClientQuests.state(quest.id()), false))
                .forEach(quest -> ClientSettings.markSeen(quest.id()));
        refresh();
    }

    /**
     * A click on a quest: goes to the quest page waiting for a pick on the map, else selects it, or
     * with Ctrl in the editor adds it to the selection.
     */
    private void pick(String questId) {
        if (QuestEditor.pick(questId)) return;
        if (ClientEditor.active() && KeyState.isCtrlDown()) selection.toggle(questId);
        else selection.select(questId);
        refresh();
    }

    /** Everything shown follows the current book, progress, chapter and selection. */
    private void refresh() {
        if (chapters == null || panel == null || list == null) return;
        QuestBook book = ClientQuests.book();
        pickChapter();
        Chapter open = chapter == null ? null : book.chapters().get(chapter);
        bookTitle.setText(Description.legacy(book.book(bookId).title()));
        chapterTitle.setText(open == null ? Component.translatable("embersquesting.ui.no_chapters") : ChapterList.title(open));
        chapters.refresh(book, bookId, chapter);
        int wait = Emergency.secondsLeft(bookId);
        emergencyButton.setDisplay(!book.book(bookId).emergency().items().isEmpty());
        emergencyButton.setText(wait > 0 ? Component.translatable("embersquesting.ui.emergency.wait", wait)
                : Component.translatable("embersquesting.ui.emergency"));
        editButton.setDisplay(ClientEditor.allowed());
        editButton.setText(Component.translatable(ClientEditor.active() ? "embersquesting.ui.edit.done" : "embersquesting.ui.edit"));
        viewButton.setText(Component.translatable(listView ? "embersquesting.ui.view.map" : "embersquesting.ui.view.list"));
        mapArea.setDisplay(!listView);
        listArea.setDisplay(listView);
        if (book != viewBook || !Objects.equals(chapter, viewChapter) || viewEditing != ClientEditor.active()
                || viewList != listView) {
            view(book, open);
        }
        restyle();
        selection.ids().stream().findFirst().map(book::quest).ifPresentOrElse(panel::show, () -> panel.show(null));
    }

    /** Builds the open chapter's nodes, lines and decorations, and its list rows. */
    private void view(QuestBook book, @Nullable Chapter open) {
        viewBook = book;
        viewChapter = chapter;
        viewEditing = ClientEditor.active();
        viewList = listView;
        DependencyLines.release(map.contentRoot);
        map.contentRoot.clearAllChildren();
        nodes = new LinkedHashMap<>();
        boxes.clear();
        List<Quest> quests = chapter == null ? List.of() : ChapterList.quests(book, chapter);
        list.build(quests);
        map.removeClasses(Arrays.stream(WorldTheme.Family.values())
                .map(family -> "eq_world_" + family.name().toLowerCase(Locale.ROOT)).toArray(String[]::new));
        if (open == null) return;
        boolean world = style.layout() == QuestStyles.Layout.WORLD;
        if (world) {
            WorldTheme look = WorldTheme.of(open);
            map.addClass("eq_world_" + look.family().name().toLowerCase(Locale.ROOT));
            map.style(s -> s.backgroundTexture(new ColorRectTexture(look.sky()[0])));
        }
        NodeDrag.Group group = new NodeDrag.Group(map, QuestNode.GRID, open.id(), selection,
                id -> nodes.get(id), boxes::get, this::restyle);
        for (Decoration decoration : open.decorations()) {
            if (!decoration.front()) map.contentRoot.addChild(decoration(decoration, open, group));
        }
        for (Quest quest : quests) {
            QuestStyles.Style own = QuestStyles.style(quest.style(), open.style(), book.book(bookId).style());
            QuestNode node = new QuestNode(quest, map, world, own.screen().parts().get(TemplatePart.NODE),
                    this::pick);
            // Each node answers to its quest's id, which is unique on the map.
            node.setId(quest.id());
            node.addEventListener("mouseDown", event -> {
                if (event.button == 1 && ClientEditor.active()) {
                    event.stopPropagation();
                    String other = selection.ids().stream().filter(id -> !id.equals(quest.id())).findFirst().orElse(null);
                    EditorMenus.node(node, event, quest, other, selection.ids());
                }
            });
            if (ClientEditor.active()) NodeDrag.attach(node, quest, group);
            nodes.put(quest.id(), node);
        }
        float right = 0;
        float bottom = 0;
        for (Quest quest : quests) {
            right = Math.max(right, QuestNode.left(quest) + QuestNode.extent(quest));
            bottom = Math.max(bottom, QuestNode.top(quest) + QuestNode.extent(quest));
        }
        map.contentRoot.addChild(new DependencyLines(nodes, map, 0, 0, right + QuestNode.GRID, bottom + QuestNode.GRID,
                ClientSettings.get().map().smooth(), style.dotted(), style));
        nodes.values().forEach(map.contentRoot::addChild);
        for (Decoration decoration : open.decorations()) {
            if (decoration.front()) map.contentRoot.addChild(decoration(decoration, open, group));
        }
    }

    /** A decoration's box on the map: its content, tooltip and click action; draggable and with a menu in the editor. */
    private UIElement decoration(Decoration decoration, Chapter open, NodeDrag.Group group) {
        UIElement box = ContentViews.decoration(decoration.content(), open.id());
        box.layout(layout -> layout.positionType(TaffyPosition.ABSOLUTE)
                .left(decoration.x() * QuestNode.GRID).top(decoration.y() * QuestNode.GRID)
                .width(decoration.width() * QuestNode.GRID).height(decoration.height() * QuestNode.GRID));
        if (!decoration.tooltip().isEmpty()) {
            Component[] lines = decoration.tooltip().stream().map(Description::legacy).toArray(Component[]::new);
            box.style(s -> s.tooltips(lines));
        }
        decoration.click().ifPresent(click -> box.addEventListener("mouseClick", event -> {
            if (event.button == 0 && !ClientEditor.active()) ClickActions.run("", open.id(), click);
        }));
        box.addEventListener("mouseDown", event -> {
            if (event.button == 1 && ClientEditor.active()) {
                event.stopPropagation();
                EditorMenus.decoration(box, event, open.id(), decoration);
            }
        });
        if (ClientEditor.active()) DecorationDrag.attach(box, decoration, group);
        boxes.put(decoration, box);
        return box;
    }

    /** The editor's menu for the empty map: at the cell under the mouse. */
    private void canvasMenu(UIEvent event) {
        if (event.button != 1 || !ClientEditor.active() || chapter == null
                || event.target != map && event.target != map.contentRoot) return;
        Vector2f local = map.contentRoot.getLocalMouse(event.x, event.y);
        int[] cell = cell(local);
        EditorMenus.canvas(map, event, chapter, cell[0], cell[1], local.x / QuestNode.GRID, local.y / QuestNode.GRID);
    }

    /** States, selection and unread marks of the nodes and rows, and the list's filter. */
    private void restyle() {
        if (list == null) return;
        Predicate<String> seen = ClientSettings.seen();
        for (QuestNode node : nodes.values()) {
            QuestState state = ClientQuests.state(node.quest.id());
            node.update(state, selection.contains(node.quest.id()), Badges.unread(state, seen.test(node.quest.id())));
        }
        LogFilter filter = chips.isEmpty() && search.isBlank() ? null : new LogFilter(chips, search);
        list.update(selection::contains, filter);
    }
}
