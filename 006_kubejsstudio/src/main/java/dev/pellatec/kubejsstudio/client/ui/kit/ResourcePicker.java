package dev.pellatec.kubejsstudio.client.ui.kit;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.elements.VirtualItemHeightMode;
import com.lowdragmc.lowdraglib2.gui.ui.elements.VirtualScrollerView;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.IGUIContext;

import dev.pellatec.kubejsstudio.client.Prefs;
import dev.pellatec.kubejsstudio.client.ui.StudioUi;
import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

/**
 * Virtualized, searchable dialog for picking a resource file (texture or model) by id.
 * Texture rows show a small preview of the image.<br>
 * <p>
 * Selection is shown by toggling a class on the row the user clicked; a row rebuilt by the
 * virtual list highlights itself if it holds the current pick. Search is debounced and
 * re-filters the full in-memory index built when the dialog opens.
 */
public final class ResourcePicker {

    private static final int ROW_H = 16;
    private static final long DEBOUNCE_MS = 80;

    /** What subtree an open may list. */
    public enum Kind {
        TEXTURE("textures", ".png", "Pick a texture"),
        MODEL("models", ".json", "Pick a model");

        final String root;
        final String extension;
        final String title;

        Kind(String root, String extension, String title) {
            this.root = root;
            this.extension = extension;
            this.title = title;
        }
    }

    private record Row(String id, Identifier file) {}

    // ---- Config ----
    private final Kind kind;
    private final String subPath;
    private final Consumer<String> onPick;

    // ---- Model ----
    private final VirtualScrollerView<Row> list = new VirtualScrollerView<>();
    private final List<Row> all = new ArrayList<>();
    private final List<Row> filtered = new ArrayList<>();
    private String query = "";
    // ---- Selection ----
    private String picked = "";
    /** The currently-highlighted row element, so a new pick un-highlights it (see {@link #row}). */
    private UIElement selectedEl;
    /** List viewport height last seen by {@link #onListLayout}. */
    private float lastViewportH = -1f;

    // ---- Instance ----
    private Dialog dialog;
    private boolean searchDirty;
    private long searchAt;

    private ResourcePicker(Kind kind, String subPath, Consumer<String> onPick) {
        this.kind = kind;
        this.subPath = subPath;
        this.onPick = onPick;
    }

    /** Opens a dialog listing every resource of {@code kind} under {@code subPath}; {@code onPick} receives the chosen id. */
    public static void show(UIElement host, Kind kind, String subPath, Consumer<String> onPick) {
        new ResourcePicker(kind, subPath, onPick).open(host);
    }

    private void open(UIElement host) {
        // Each show builds a new picker, so the index is read once per open and starts empty.
        load();

        dialog = new Dialog();
        dialog.setTitle(kind.title);
        StudioDialogs.darkenBackground(dialog);
        StudioDialogs.style(dialog);

        UIElement column = new UIElement().layout(l -> {
            l.flex(1);
            l.widthPercent(100);
            l.flexDirection(FlexDirection.COLUMN);
            l.gapAll(4);
        });

        TextField search = new TextField();
        search.textFieldStyle(s -> s.placeholder(Component.literal("search  @mod, name")));
        search.setTextResponder(q -> {
            // Identifier paths and namespaces are lowercase, so lowering the query makes matching
            // case-insensitive.
            query = q == null ? "" : q.toLowerCase(Locale.ROOT).trim();
            searchDirty = true;
            searchAt = Util.getMillis();
        });
        search.layout(l -> l.widthPercent(100));

        list.virtualScrollerViewStyle(s -> s
                .itemHeightMode(VirtualItemHeightMode.FIXED)
                .estimatedItemHeight(ROW_H).overscanPixels(48));
        list.setItemUIProvider(this::row);
        // minHeight(0) lets the list shrink inside the flex column, so it scrolls instead of
        // pushing the buttons off the dialog.
        list.layout(l -> l.flex(1).minHeight(0).widthPercent(100));
        list.addClass("list-inset");
        list.viewPort.addEventListener("layoutChanged", e -> onListLayout());
        list.addEventListener("tick", e -> tickSearch());

        column.addChildren(search, list);
        dialog.addContent(column);

        dialog.addButton(new Button().setText("Cancel").setOnClick(e -> dialog.close()));
        dialog.addButton(new Button().setText("Done")
                .setOnClick(e -> {
                    // With nothing picked, Done closes the dialog without calling onPick.
                    if (!picked.isEmpty()) onPick.accept(picked);
                    dialog.close();
                })
                .addClass("primary-button"));

        DialogResizer.attach(dialog, 240, 200, 320, Math.round(StudioUi.viewHeight() * 0.7f),
                Prefs.pickerW, Prefs.pickerH,
                wh -> {
                    Prefs.pickerW = wh[0]; Prefs.pickerH = wh[1];
                    Prefs.save();
                });

        // The query is empty here, so the list opens with the whole index.
        refilter();
        dialog.show(host);
    }

    /**
     * Lists every file under {@code <kind.root>/<subPath>} with the kind's extension and
     * indexes it as {@code namespace:path}, where path drops the root folder and the extension.
     */
    private void load() {
        String prefix = kind.root + "/" + subPath;
        for (Identifier loc : Minecraft.getInstance().getResourceManager()
                .listResources(kind.root, l -> l.getPath().endsWith(kind.extension)).keySet()) {
            String path = loc.getPath(); // <kind.root>/<subPath...><name>.<ext>
            if (!path.startsWith(prefix)) continue;
            // Strips the root folder, its slash and the extension. For example,
            // "textures/block/stone.png" in namespace "minecraft" gives "block/stone", indexed as
            // "minecraft:block/stone".
            String rest = path.substring(kind.root.length() + 1, path.length() - kind.extension.length());
            all.add(new Row(loc.getNamespace() + ":" + rest, loc));
        }
        all.sort((a, b) -> a.id.compareTo(b.id));
    }

    private void tickSearch() {
        // Each keystroke moves searchAt forward, so the refilter runs once typing has paused for
        // DEBOUNCE_MS, checked on every tick.
        if (searchDirty && Util.getMillis() - searchAt >= DEBOUNCE_MS) {
            searchDirty = false;
            refilter();
        }
    }

    private void refilter() {
        filtered.clear();
        for (Row r : all) if (matches(r.id)) filtered.add(r);
        // Hands the list an unmodifiable copy, so the next filtered.clear() cannot change the rows
        // it is showing.
        list.setItems(List.copyOf(filtered));
        // The old scroll offset may lie past the end of a shorter result, so the view resets to
        // the top.
        list.scrollToTop();
    }

    /** Whitespace-separated conditions, AND-ed. A token starting with {@code @} matches if the
     * id starts with the rest of the token; any other token matches if found anywhere in the id. */
    private boolean matches(String id) {
        if (query.isEmpty()) return true;
        for (String tok : query.split("\\s+")) {
            if (tok.isEmpty()) continue;
            // A bare "@" matches every id, and "@mod" only matches at the start of the id, which
            // is the namespace.
            boolean ok = tok.startsWith("@") ? id.startsWith(tok.substring(1)) : id.contains(tok);
            if (!ok) return false;
        }
        return true;
    }

    private UIElement row(Row r) {
        String id = r.id;
        UIElement el = new UIElement().layout(l -> {
            l.flexDirection(FlexDirection.ROW);
            l.alignItems(AlignItems.CENTER);
            l.widthPercent(100);
            l.height(ROW_H);
            l.gapAll(4);
            l.paddingLeft(2);
        }).addClass("id-row");
        TextElement label = new Label().setText(id);
        label.addClass("muted");
        label.textStyle(s -> s.textWrap(TextWrap.HIDE));
        label.layout(l -> l.flexGrow(1).flexShrink(1));
        if (kind == Kind.TEXTURE) el.addChild(new Preview(r.file));
        el.addChild(label);
        // A freshly built row that holds the current pick paints its own highlight.
        if (id.equals(picked)) {
            el.addClass("id-row-sel");
            selectedEl = el;
        }
        el.addEventListener("mouseDown", ev -> {
            if (ev.button != 0) return;
            // Clearing the previous pick's highlight here keeps one highlighted row.
            if (selectedEl != null && selectedEl != el) selectedEl.removeClass("id-row-sel");
            picked = id;
            selectedEl = el;
            el.addClass("id-row-sel");
        });
        el.addEventListener("doubleClick", ev -> {
            if (ev.button != 0) return;
            onPick.accept(id);
            dialog.close();
        });
        return el;
    }

    /**
     * A texture row's swatch: the PNG blitted into the row's content area. The source size
     * is read from the file so non-square textures keep their proportions; vertical strips
     * whose height is a multiple of the width draw only their first frame. Unreadable files
     * leave an empty 14px slot.
     */
    private static final class Preview extends UIElement {
        private final Identifier file;
        private final int width;
        private final int height;

        Preview(Identifier file) {
            this.file = file;
            int[] size = readPngSize(file);
            this.width = size[0];
            this.height = size[1];
            layout(l -> {
                l.width(14).height(14).flexShrink(0);
            });
            setAllowHitTest(false); // the row (parent) owns hover/clicks
        }

        @Override
        public void drawBackgroundAdditional(IGUIContext context) {
            // A zero size means the file was unreadable; returning here also keeps height % width
            // from dividing by zero.
            if (width <= 0 || height <= 0 || !(context instanceof GUIContext ctx)) return;
            // Only a height that is an exact multiple of a smaller width counts as a frame strip.
            // For example, 16x64 draws its top 16x16, while 16x24 and 32x16 draw whole.
            int frame = height > width && height % width == 0 ? width : height;
            int x = Math.round(getContentX());
            int y = Math.round(getContentY());
            int w = Math.round(getContentWidth());
            int h = Math.round(getContentHeight());
            // Samples the width x frame region from the top-left corner and scales it to the
            // content box. The last two arguments give the full texture size, so the UVs stay
            // correct for strips.
            ctx.graphics.blit(RenderPipelines.GUI_TEXTURED, file, x, y, 0, 0, w, h, width, frame, width, height);
        }

        /** {width, height} from the PNG IHDR chunk: 8-byte signature + 8-byte chunk header,
         * then the big-endian dimensions. Returns {0, 0} if the file can't be read. */
        private static int[] readPngSize(Identifier file) {
            try (InputStream in = Minecraft.getInstance().getResourceManager().open(file)) {
                DataInputStream data = new DataInputStream(in);
                // Skips the 8-byte signature plus the IHDR length and type fields, leaving width
                // and height as the next two big-endian ints.
                data.skipBytes(16);
                return new int[] {data.readInt(), data.readInt()};
            } catch (IOException | RuntimeException e) {
                return new int[] {0, 0};
            }
        }
    }

    /** Refreshes the visible rows whenever the list viewport gets a new non-zero height. */
    private void onListLayout() {
        float h = list.viewPort.getContentHeight();
        // lastViewportH starts at -1, so the first positive height always refreshes. A zero height
        // is skipped while the list is not laid out yet.
        if (h > 0 && h != lastViewportH) {
            lastViewportH = h;
            list.refreshVisibleItems();
        }
    }
}
