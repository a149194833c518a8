package dev.pellatec.embersquesting.client.ui;

import com.lowdragmc.lowdraglib2.gui.holder.IModularUIHolder;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ProgressBar;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;

import dev.pellatec.embersquesting.client.ClientPins;
import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.ClientSettings;
import dev.pellatec.embersquesting.client.LocateResults;
import dev.pellatec.embersquesting.progress.QuestProgress;
import dev.pellatec.embersquesting.progress.QuestState;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.Task;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.gui.GuiLayer;

import org.jetbrains.annotations.Nullable;

/**
 * The quest HUD over the game: the tracker of pinned quests with their open tasks and the
 * places located for them, and the toasts. It is a modular UI of its own, drawn as a HUD layer
 * each frame; the tracker is refilled and the toasts move on each client tick.
 */
public final class QuestHud implements GuiLayer, IModularUIHolder {
    /** Open tasks listed under a tracked quest. */
    private static final int TASKS = 3;

    /** The one HUD, registered as a layer when the client starts. */
    public static final QuestHud INSTANCE = new QuestHud();

    @Nullable
    private ModularUI ui;
    private UIElement tracker = new UIElement();
    private UIElement toasts = new UIElement();

    private QuestHud() {
    }

    /** A HUD line: one line of text with the HUD's class, its shadow on. */
    public static Label label(String cls, Component text) {
        Label label = new Label();
        label.setText(text);
        label.addClass(cls);
        label.textStyle(style -> style.textWrap(TextWrap.HIDE).adaptiveWidth(true).textShadow(true));
        return label;
    }

    /** Rebuilds the HUD on its next tick, as after a theme change; toasts on show move over. */
    public static void reload() {
        INSTANCE.ui = null;
    }

    @Override
    public boolean hasModularUI() {
        return ui != null;
    }

    @Override
    public ModularUI getModularUI() {
        return ui();
    }

    /** One client tick: the tracker is refilled, the toasts age and the UI ticks. */
    public void tick() {
        ModularUI hud = ui();
        fill();
        Toasts.tick(toasts);
        hud.tick();
    }

    /** Draws the HUD's element tree over the game. */
    @Override
    public void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        if (Minecraft.getInstance().player == null) return;
        ModularUI hud = ui();
        hud.getRoot().drawInBackground(GUIContext.of(graphics, -1, -1, deltaTracker.getGameTimeDeltaPartialTick(false)));
    }

    private ModularUI ui() {
        if (ui == null) {
            var window = Minecraft.getInstance().getWindow();
            UIElement root = new UIElement().addClass("eq_hud");
            tracker = new UIElement().setId("eq_tracker").addClass("eq_tracker");
            toasts = new UIElement().setId("eq_toasts").addClass("eq_toasts");
            root.addChildren(tracker, toasts);
            ui = ModularUI.of(UI.of(root, QuestScreen.theme()));
            ui.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
        return ui;
    }

    /** The tracker: each pinned quest the player can read, with its open tasks and located places. */
    private void fill() {
        ClientSettings.Tracker settings = ClientSettings.get().tracker();
        tracker.clearAllChildren();
        tracker.removeClasses("eq_corner_top_left", "eq_corner_top_right", "eq_corner_bottom_left", "eq_corner_bottom_right");
        tracker.addClass("eq_corner_" + settings.corner());
        if (settings.background()) tracker.addClass("eq_tracker_back");
        else tracker.removeClass("eq_tracker_back");
        tracker.setDisplay(settings.enabled());
        if (!settings.enabled()) return;
        var player = Minecraft.getInstance().player;
        int shown = 0;
        for (String id : ClientPins.pinned()) {
            Quest quest = ClientQuests.book().quest(id);
            QuestState state = ClientQuests.state(id);
            if (quest == null || QuestNode.unknown(quest, state)) continue;
            if (shown++ >= settings.max()) break;
            UIElement entry = new UIElement().addClass("eq_tracker_quest");
            entry.addChild(label("eq_tracker_title", Component.empty().append(Description.legacy(quest.title()))
                    .withStyle(state == QuestState.FAILED ? ChatFormatting.RED : ChatFormatting.WHITE)));
            switch (state) {
                case COMPLETED -> entry.addChild(label("eq_tracker_note",
                        Component.translatable("embersquesting.hud.claimable").withStyle(ChatFormatting.GOLD)));
                case FAILED -> entry.addChild(label("eq_tracker_note",
                        Component.translatable("embersquesting.hud.failed").withStyle(ChatFormatting.RED)));
                case LOCKED -> entry.addChild(label("eq_tracker_note",
                        Component.translatable("embersquesting.hud.locked").withStyle(ChatFormatting.GRAY)));
                default -> tasks(entry, quest, settings.bars());
            }
            if (player != null) {
                for (LocateResults.Result found : LocateResults.found(id)) {
                    entry.addChild(label("eq_tracker_locate", Component.empty()
                            .append(LocateResults.hud(found, player)).withStyle(ChatFormatting.AQUA)));
                }
            }
            tracker.addChild(entry);
        }
        if (shown > 0) {
            tracker.addChildAt(label("eq_tracker_head", Component.translatable("embersquesting.hud.tracker")), 0);
        }
    }

    /** The quest's unfinished tasks, up to {@link #TASKS}, each with its count and, if asked, a bar. */
    private static void tasks(UIElement entry, Quest quest, boolean bars) {
        QuestProgress progress = ClientQuests.progress().get(quest.id());
        List<Task> tasks = quest.tasks();
        int listed = 0;
        for (int i = 0; i < tasks.size() && listed < TASKS; i++) {
            Task task = tasks.get(i);
            long have = progress == null || i >= progress.tasks.length ? 0 : Math.min(progress.tasks[i], task.target());
            if (have >= task.target()) continue;
            listed++;
            Component line = Component.literal("• ").append(Description.clip(task.describe(), 32))
                    .append(task.target() > 1 ? " " + have + "/" + task.target() : "");
            entry.addChild(label("eq_tracker_task", Component.empty().append(line).withStyle(ChatFormatting.GRAY)));
            if (bars && task.target() > 1) {
                ProgressBar bar = new ProgressBar();
                bar.setRange(0, task.target());
                bar.setProgress(have);
                entry.addChild(bar.addClass("eq_tracker_bar"));
            }
        }
    }
}
