package dev.pellatec.embersquesting.client.editor;

import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.ui.QuestScreen;
import dev.pellatec.embersquesting.client.ui.Toasts;
import dev.pellatec.embersquesting.edit.EditOp;
import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.Decoration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.ObjIntConsumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Decoration authoring across the chapter editor: each placement opens the
 * content editor and then goes out as a whole-chapter edit. Declined edits
 * raise a toast.
 */
public final class Decorations {

    private Decorations() {
    }

    /** Place a content box of the given type at the given position. */
    public static void add(String chapter, String type, float x, float y) {
        JsonObject json = new JsonObject();
        json.add("content", ContentEditor.template(type));
        json.addProperty("x", x);
        json.addProperty("y", y);
        // Default size in tiles per type.
        json.addProperty("width", switch (type) {
            case "label", "ui", "script" -> 4;
            case "scene" -> 3;
            default -> 2;
        });
        json.addProperty("height", switch (type) {
            case "scene" -> 3;
            case "item", "label" -> 1;
            default -> 2;
        });
        // Nothing is sent unless the editor's Done fires. The new box goes to the end of the list,
        // which order() treats as the top.
        open(json, d -> change(chapter, list -> list.add(d)));
    }

    public static void edit(String chapter, Decoration old) {
        // The edited result replaces the entry still equal to old when Done fires; if none is
        // left, a toast is raised instead.
        open(Decoration.CODEC.encodeStart(JsonOps.INSTANCE, old).getOrThrow().getAsJsonObject(),
                d -> change(chapter, old, (list, i) -> list.set(i, d)));
    }

    public static void delete(String chapter, Decoration old) {
        change(chapter, old, (list, i) -> list.remove(i));
    }

    /**
     * The chapter with these decorations dropped — one edit for the whole
     * selection. Null when none found.
     */
    @Nullable
    public static EditOp delete(Chapter chapter, Collection<Decoration> gone) {
        List<Decoration> list = without(chapter.decorations(), gone);
        // An unchanged size means none of the entries were found, so no edit is made.
        return list.size() == chapter.decorations().size() ? null : put(chapter, list);
    }

    /** The list without the given entries. */
    static List<Decoration> without(List<Decoration> list, Collection<Decoration> gone) {
        // indexOf finds the first equal entry, so duplicates in gone drop only one entry. Entries
        // not in the list map to -1 and drop nothing.
        Set<Integer> drop = gone.stream().map(list::indexOf).collect(Collectors.toSet());
        return IntStream.range(0, list.size()).filter(i -> !drop.contains(i))
                .mapToObj(list::get).toList();
    }

    /** Raise to the top or lower to the bottom of the stacking order. */
    public static void order(String chapter, Decoration old, boolean top) {
        change(chapter, old, (list, i) -> {
            list.remove(i);
            // After the removal, list.size() is the last position, which puts the decoration on
            // top.
            list.add(top ? list.size() : 0, old);
        });
    }

    /** Flip between behind the quests and above them. */
    public static void front(String chapter, Decoration old) {
        change(chapter, old, (list, i) -> list.set(i, with(old, old.x(), old.y(), !old.front())));
    }

    /** A copy with a new position and layer. */
    static Decoration with(Decoration d, float x, float y, boolean front) {
        return new Decoration(d.content(), x, y, d.width(), d.height(), front, d.tooltip(), d.click());
    }

    /** The chapter with its decorations replaced. */
    static EditOp put(Chapter c, List<Decoration> list) {
        return new EditOp.PutChapter(new Chapter(c.id(), c.title(), c.icon(), c.order(), c.scope(),
                List.copyOf(list), c.style(), c.book(), c.group(), c.defaults(), c.world(), c.blocks(), c.marker()));
    }

    /**
     * Open the content editor over the live layer stack, only when no other
     * layer is open and the quest editor is not picking.
     */
    private static void open(JsonObject json, Consumer<Decoration> onDone) {
        EditorLayers layers = QuestScreen.layers();
        // layers is null when the quest screen is not open.
        if (layers != null && layers.empty() && !QuestEditor.picking()) {
            layers.push(ContentEditor.decoration(json, onDone));
        }
    }

    private static void change(String chapter, Consumer<List<Decoration>> change) {
        // The chapter is read fresh from the client book; an unknown chapter is ignored without a
        // toast.
        Chapter c = ClientQuests.book().chapters().get(chapter);
        if (c == null) return;
        List<Decoration> list = new ArrayList<>(c.decorations());
        change.accept(list);
        // The list is a local copy, so a declined send leaves the chapter unchanged.
        if (!ClientEditor.send(List.of(put(c, list)))) {
            Toasts.push(Component.translatable("embersquesting.editor.busy"), Component.empty(), ItemStack.EMPTY);
        }
    }

    private static void change(String chapter, Decoration target, ObjIntConsumer<List<Decoration>> change) {
        Chapter c = ClientQuests.book().chapters().get(chapter);
        // The target is matched by equality against the chapter as it is now.
        int index = c == null ? -1 : c.decorations().indexOf(target);
        if (index < 0) {
            // The decoration is no longer in the chapter.
            Toasts.push(Component.translatable("embersquesting.editor.decoration_gone"), Component.empty(), ItemStack.EMPTY);
            return;
        }
        change(chapter, list -> change.accept(list, index));
    }
}
