package dev.pellatec.embersquesting.client.content;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.IGUIContext;

import dev.pellatec.embersquesting.client.EqKeys;
import dev.pellatec.embersquesting.client.guide.GuideKey;
import dev.pellatec.embersquesting.client.ui.Description;
import dev.pellatec.embersquesting.quest.content.SceneContent;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentUtils;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * A scene block: a small build drawn block by block from its diagram (layers of rows, each
 * character a key entry), played step by step as its steps place and remove blocks, with the
 * step's caption under it and, when asked, the list of materials. While it has the focus the
 * layer keys slice the build layer by layer, the turn keys turn it a quarter at a time and the
 * missing-blocks key marks the materials the player's inventory lacks.
 */
public final class SceneView extends UIElement {
    /** Half a drawn block's width and a quarter of its height on screen, in pixels. */
    private static final int CELL = 8;

    private final SceneContent content;
    /** Each key character's entry, or empty when it names nothing known. */
    private final Map<String, Optional<GuideKey>> keys = new HashMap<>();
    private final Map<BlockPos, String> base;
    private final List<Integer> starts;
    private final int top;
    private final UIElement canvas = new UIElement().addClass("eq_scene_canvas");
    private final Label caption = new Label();
    private final Label status = new Label();
    private final UIElement materials = new UIElement().addClass("eq_scene_materials");

    /** Ticks since the scene started, looping when the scene loops. */
    private int time;
    /** The step shown; -1 before the first starts. */
    private int step = -1;
    /** The topmost layer shown while slicing. */
    private int layer;
    /** Quarter turns of the build, clockwise. */
    private int turn;
    private boolean missing;
    /** The blocks shown now, by position. */
    private Map<BlockPos, String> cells;

    public SceneView(SceneContent content, @Nullable String questId, boolean fillHeight) {
        this.content = content;
        this.base = SceneMaterials.cells(content.layers(), content.key());
        this.starts = SceneSampler.stepStarts(content.steps());
        this.top = Math.max(0, content.layers().size() - 1);
        this.layer = top;
        this.cells = new LinkedHashMap<>(base);
        addClass("eq_scene");
        setFocusable(content.interactive());
        canvas.layout(l -> {
            l.widthPercent(100);
            if (fillHeight) l.heightPercent(100);
            else l.height(content.height());
        });
        caption.addClass("eq_scene_caption");
        caption.textStyle(s -> s.textWrap(TextWrap.WRAP).adaptiveHeight(true));
        status.addClass("eq_scene_status");
        addChildren(canvas, status, caption);
        if (content.materials() && !content.key().isEmpty()) addChild(materials);
        addEventListener("tick", e -> tick());
        if (content.interactive()) addEventListener("keyDown", this::key);
        apply(content.steps().isEmpty() ? -1 : 0);
    }

    /** Plays on: the step whose start has come is shown, the scene looping or stopping at its end. */
    private void tick() {
        if (!content.tick() || starts.isEmpty()) return;
        int end = starts.getLast() + content.steps().getLast().ticks();
        time++;
        if (time > end && content.loop()) time = 0;
        int due = -1;
        for (int i = 0; i < starts.size(); i++) {
            if (starts.get(i) <= time) due = i;
        }
        if (due != step) apply(due);
    }

    private void key(UIEvent event) {
        if (pressed(EqKeys.LAYER_UP, event) && content.slice() != SceneContent.Slice.OFF) {
            layer = Math.min(top, layer + 1);
        } else if (pressed(EqKeys.LAYER_DOWN, event) && content.slice() != SceneContent.Slice.OFF) {
            layer = Math.max(0, layer - 1);
        } else if (pressed(EqKeys.PREVIEW_LEFT, event)) {
            turn = (turn + 3) % 4;
        } else if (pressed(EqKeys.PREVIEW_RIGHT, event)) {
            turn = (turn + 1) % 4;
        } else if (pressed(EqKeys.PREVIEW_MISSING, event)) {
            missing = !missing;
        } else {
            return;
        }
        event.stopPropagation();
        refresh();
    }

    private static boolean pressed(KeyMapping key, UIEvent event) {
        return !key.isUnbound() && key.getKey().getValue() == event.keyCode;
    }

    /** Shows the build as it stands after step {@code index}: the diagram with every step so far applied. */
    private void apply(int index) {
        step = index;
        if (index >= 0) time = starts.get(index);
        cells = new LinkedHashMap<>(base);
        for (int i = 0; i <= index && i < content.steps().size(); i++) {
            SceneContent.Step at = content.steps().get(i);
            at.remove().forEach(cells::remove);
            at.place().forEach(place -> cells.put(place.pos(), place.block()));
        }
        String text = index < 0 ? "" : content.steps().get(index).caption();
        caption.setText(text.isEmpty() ? Component.empty()
                : Description.line(text, Minecraft.getInstance().level.registryAccess()));
        caption.setDisplay(!text.isEmpty());
        refresh();
    }

    /** The step and layer line, and the materials list. */
    private void refresh() {
        List<Component> parts = new ArrayList<>();
        if (!starts.isEmpty()) {
            parts.add(Component.translatable("embersquesting.content.scene.step", step + 1, starts.size()));
        }
        if (content.slice() != SceneContent.Slice.OFF) {
            parts.add(Component.translatable("embersquesting.content.scene.layer", layer + 1, top + 1));
        }
        status.setText(Component.empty().append(ComponentUtils.formatList(parts, Component.literal(" · "), part -> part)));
        status.setDisplay(!parts.isEmpty());
        if (materials.getParent() != null) materials();
    }

    private void materials() {
        materials.clearAllChildren();
        List<GuideKey> needed = new ArrayList<>();
        for (String state : cells.values()) {
            key(state).ifPresent(needed::add);
        }
        var player = Minecraft.getInstance().player;
        for (Map.Entry<SceneMaterials.Need, Integer> need : SceneMaterials.needs(needed).entrySet()) {
            UIElement row = new UIElement().addClass("eq_scene_material");
            row.addChild(Cycle.slot(need.getKey().stacks(), 16, null, null));
            Label name = new Label();
            name.setText(Component.empty().append(need.getKey().name()).append(" ×" + need.getValue()));
            row.addChild(name.addClass("eq_scene_material_name"));
            if (missing && player != null && held(player, need.getKey()) < need.getValue()) {
                row.addClass("eq_scene_missing");
                name.setText(Component.empty().append(name.getText()).withStyle(ChatFormatting.RED));
            }
            materials.addChild(row);
        }
    }

    /** How many of the material the player carries. */
    private static int held(Player player, SceneMaterials.Need need) {
        int count = 0;
        for (ItemStack stack : player.getInventory().getNonEquipmentItems()) {
            if (need.accepts(stack)) count += stack.getCount();
        }
        return count;
    }

    private Optional<GuideKey> key(String state) {
        return keys.computeIfAbsent(state, GuideKey::parse);
    }

    /** Draws the shown blocks from the back to the front, each as its item, in a view from above at an angle. */
    @Override
    public void drawBackgroundAdditional(IGUIContext context) {
        if (!(context instanceof GUIContext ctx)) return;
        float cx = canvas.getContentX() + canvas.getContentWidth() / 2;
        float cy = canvas.getContentY() + canvas.getContentHeight() / 2;
        cells.entrySet().stream()
                .filter(cell -> shown(cell.getKey().getY()))
                .map(cell -> Map.entry(turned(cell.getKey()), cell.getValue()))
                .sorted(Comparator.comparingInt((Map.Entry<BlockPos, String> cell) -> cell.getKey().getY())
                        .thenComparingInt(cell -> cell.getKey().getX() + cell.getKey().getZ()))
                .forEach(cell -> key(cell.getValue()).ifPresent(key -> {
                    BlockPos pos = cell.getKey();
                    ItemStack stack = new ItemStack(key.shown().getBlock().asItem());
                    int x = Math.round(cx + (pos.getX() - pos.getZ()) * CELL) - 8;
                    int y = Math.round(cy + (pos.getX() + pos.getZ()) * CELL / 2f - pos.getY() * CELL) - 8;
                    ctx.graphics.item(stack, x, y);
                }));
    }

    /** A position after the quarter turns, about the origin. */
    private BlockPos turned(BlockPos pos) {
        return switch (turn) {
            case 1 -> new BlockPos(-pos.getZ(), pos.getY(), pos.getX());
            case 2 -> new BlockPos(-pos.getX(), pos.getY(), -pos.getZ());
            case 3 -> new BlockPos(pos.getZ(), pos.getY(), -pos.getX());
            default -> pos;
        };
    }

    /** Whether a layer shows under the slice setting. */
    private boolean shown(int y) {
        return switch (content.slice()) {
            case OFF -> true;
            case UPTO -> y <= layer;
            case ONLY -> y == layer;
        };
    }
}
