/*
 * Lists every resource id of one kind in the loaded packs, narrows the list by a search, and hands
 * the chosen id to `onPick`. The constructor scans once into `all`. Edits in the search bar only
 * set `dirty`, and the tick listener rebuilds the shown list on the next tick, so a burst of
 * keystrokes costs one rebuild. The choice is kept twice: `selected` holds the id that Use sends,
 * and `selectedRow` holds the highlighted element. For textures, `importTexture` copies an image
 * whose path is on the clipboard into a pack; the list is then rescanned and the new id selected.
 */
package dev.pellatec.embersquesting.client.editor;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.texture.SpriteTexture;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.elements.VirtualScrollerView;

import dev.pellatec.embersquesting.client.image.PackFolder;
import dev.pellatec.embersquesting.client.ui.Description;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * Picks a resource file of the loaded packs by its full id ({@code ns:textures/…/x.png},
 * {@code ns:structures/x.nbt}, {@code ns:ui/x.xml}). Textures can also be imported from a file
 * whose path is on the clipboard.
 */
public final class ResourcePicker extends Layer {
    /** What kind of file is picked, and where in a pack it lives. */
    public enum Kind {
        /**
         * `folder` is the prefix passed to `listResources` and `suffix` filters paths by their
         * ending, so NBT lists ids like "ns:structures/x.nbt".
         */
        TEXTURE("textures", ".png"), NBT("structures", ".nbt"), XML("ui", ".xml");

        final String folder;
        final String suffix;

        Kind(String folder, String suffix) {
            this.folder = folder;
            this.suffix = suffix;
        }
    }

    private final Kind kind;
    private final Consumer<String> onPick;
    private final TextField search = new TextField();
    private final VirtualScrollerView<String> list = new VirtualScrollerView<>();
    private final Label total = new Label();
    private final Label empty = new Label();
    private final Label message = new Label();
    /**
     * Active only while there is something to use: from the start when `current` is non-empty,
     * otherwise after a row is clicked or an import succeeds.
     */
    private final Button use;
    /**
     * The full sorted scan; it is replaced after an import so the new file can show.
     */
    private List<String> all;
    /**
     * Starts as the caller's current id, which need not appear in the scanned list.
     */
    private String selected;
    @Nullable
    private UIElement selectedRow;
    private boolean dirty;

    public ResourcePicker(Kind kind, String current, Consumer<String> onPick) {
        super("eq_layer_centered", Component.translatable(
                "embersquesting.editor.select_resource." + kind.name().toLowerCase(Locale.ROOT)));
        this.kind = kind;
        this.onPick = onPick;
        this.selected = current;
        // Scanned once here; a search only filters this list.
        this.all = scan(kind);
        UIElement bar = RefPicker.bar(search, () -> dirty = true);
        bar.addChild(RefPicker.counter(total));
        body.addChildren(bar, RefPicker.results(RefPicker.list(list, this::row), empty, "embersquesting.editor.empty.resources"));
        use = primary("embersquesting.editor.use", () -> use(selected));
        // An empty current id means nothing has been chosen yet, so Use starts disabled.
        use.setActive(!current.isEmpty());
        message.addClass("eq_hint");
        message.layout(l -> l.flexGrow(1));
        footer.addChildren(JsonForm.button("embersquesting.editor.cancel", this::pop), message);
        // Only textures get an import button, since `importTexture` accepts only PNG and GIF
        // files.
        if (kind == Kind.TEXTURE) {
            footer.addChild(JsonForm.button("embersquesting.editor.import", () -> importTexture(this::imported,
                    text -> Description.fit(message, text, message))));
        }
        footer.addChild(use);
        size(480);
        list.layout(l -> l.height(room(200, 130)));
        // Fills the list at once rather than waiting for the first tick.
        rebuild();
        addEventListener("tick", e -> {
            if (dirty) rebuild();
        });
    }

    /**
     * Copies the image (PNG or GIF, with its {@code .mcmeta}) whose path is on the clipboard into
     * the editor's resource pack and reloads the resources; {@code onImported} gets its id. What
     * went wrong, if anything, goes to {@code onMessage}.
     */
    public static void importTexture(Consumer<String> onImported, Consumer<Component> onMessage) {
        Minecraft mc = Minecraft.getInstance();
        String text = mc.keyboardHandler.getClipboard().strip();
        // File managers quote paths with spaces when they copy them.
        if (text.length() > 1 && text.startsWith("\"") && text.endsWith("\"")) text = text.substring(1, text.length() - 1);
        Path file;
        // `Path.of` throws for text that is no valid path on this file system; that counts as no
        // file, and the hint is shown.
        try {
            file = text.isEmpty() ? null : Path.of(text);
        } catch (InvalidPathException e) {
            file = null;
        }
        // `getFileName` is null for a root such as "/". Lowercasing lets "Logo.PNG" pass the
        // suffix check.
        String name = file == null || file.getFileName() == null ? "" : file.getFileName().toString().toLowerCase(Locale.ROOT);
        // A folder, a missing file or a ".jpg" all end here with the same hint, and nothing is
        // copied.
        if (file == null || !Files.isRegularFile(file) || !(name.endsWith(".png") || name.endsWith(".gif"))) {
            onMessage.accept(Component.translatable("embersquesting.editor.import.hint"));
            return;
        }
        try {
            String id = PackFolder.copy(PackFolder.root(), file);
            mc.reloadResourcePacks();
            onMessage.accept(Component.translatable("embersquesting.editor.import.done", id));
            // Reached only when the copy did not throw, so `onImported` never gets an id for a
            // failed import.
            onImported.accept(id);
        } catch (IOException e) {
            // `getMessage` may be null; `String.valueOf` turns it into "null" for the message.
            onMessage.accept(Component.translatable("embersquesting.editor.import.failed", String.valueOf(e.getMessage())));
        }
    }

    @Override
    public Dialog show(ModularUI ui) {
        Dialog dialog = super.show(ui);
        // Focus goes to the search, so typing filters at once.
        search.focus();
        return dialog;
    }

    @Override
    public void back() {
        // Escape closes without calling `onPick`.
        pop();
    }

    private void imported(String id) {
        all = scan(kind);
        selected = id;
        use.setActive(true);
        search.setText(id, false);
        // Set by hand so the next tick filters to the imported id.
        dirty = true;
    }

    private void rebuild() {
        dirty = false;
        // With "Stone" typed, the needle is "stone" and matches
        // "minecraft:textures/block/stone.png". An empty needle keeps every id.
        String needle = search.getText().trim().toLowerCase(Locale.ROOT);
        List<String> shown = all.stream().filter(id -> needle.isEmpty() || id.contains(needle)).toList();
        selectedRow = null;
        list.setItems(shown);
        total.setText(RefPicker.count("embersquesting.editor.count.results", shown.size()));
        list.setDisplay(!shown.isEmpty());
        empty.setDisplay(shown.isEmpty());
    }

    private UIElement row(String id) {
        IGuiTexture icon = kind == Kind.TEXTURE ? SpriteTexture.of(Identifier.parse(id)) : IGuiTexture.EMPTY;
        String file = id.substring(id.lastIndexOf('/') + 1);
        UIElement row = RefPicker.row(icon, Component.literal(file), Component.empty(), id);
        // A rebuilt row for the selected id is marked again.
        if (id.equals(selected)) highlight(row);
        row.addEventListener("mouseClick", e -> {
            selected = id;
            use.setActive(true);
            highlight(row);
        });
        row.addEventListener("doubleClick", e -> use(id));
        return row;
    }

    private void highlight(UIElement row) {
        // Only one row carries the mark: the old row loses it before the new one gets it.
        if (selectedRow != null) selectedRow.removeClass("eq_selected");
        selectedRow = row;
        row.addClass("eq_selected");
    }

    private void use(String id) {
        // The picker is closed before the callback runs.
        pop();
        onPick.accept(id);
    }

    /** Every file of the kind in the loaded packs, sorted by id. */
    private static List<String> scan(Kind kind) {
        // The keys are sorted as strings, so the namespace orders them first.
        return Minecraft.getInstance().getResourceManager()
                .listResources(kind.folder, id -> id.getPath().endsWith(kind.suffix)).keySet().stream()
                .map(Identifier::toString).sorted().toList();
    }
}
