/*
 * Builds and refreshes the quest detail panel from the client's quest book, progress, pins and
 * settings. The constructor places the id label, tags, status block and extra action buttons
 * around the template's elements, and ends by calling show(null). show is the one entry point for
 * rendering. It compares a value key against the last render and, only when something differs,
 * clears and refills the status, description, task and reward sections. Click handlers on pin,
 * claim, accept and choice rows act through ClientQuests or ClientPins and call show again, so the
 * quest and choice fields are the state they share. Static helpers turn conditions, fail triggers,
 * bounds, durations and rewards into display text; the public ones can also be called from outside
 * this class.
 */
package dev.pellatec.embersquesting.client.ui;

import com.lowdragmc.lowdraglib2.gui.texture.ItemStackTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ProgressBar;
import com.mojang.datafixers.util.Either;

import dev.pellatec.embersquesting.client.ClientPins;
import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.ClientSettings;
import dev.pellatec.embersquesting.client.QuestToasts;
import dev.pellatec.embersquesting.client.RecipeLookup;
import dev.pellatec.embersquesting.client.content.ContentViews;
import dev.pellatec.embersquesting.progress.QuestProgress;
import dev.pellatec.embersquesting.progress.QuestState;
import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.Dependencies;
import dev.pellatec.embersquesting.quest.FailTrigger;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;
import dev.pellatec.embersquesting.quest.Repeat;
import dev.pellatec.embersquesting.quest.Retry;
import dev.pellatec.embersquesting.quest.Scope;
import dev.pellatec.embersquesting.quest.Task;
import dev.pellatec.embersquesting.quest.conditions.AdvancementCondition;
import dev.pellatec.embersquesting.quest.conditions.AllCondition;
import dev.pellatec.embersquesting.quest.conditions.AnyCondition;
import dev.pellatec.embersquesting.quest.conditions.AreaCondition;
import dev.pellatec.embersquesting.quest.conditions.BiomeCondition;
import dev.pellatec.embersquesting.quest.conditions.Bounds;
import dev.pellatec.embersquesting.quest.conditions.Condition;
import dev.pellatec.embersquesting.quest.conditions.CuriosCondition;
import dev.pellatec.embersquesting.quest.conditions.DayCondition;
import dev.pellatec.embersquesting.quest.conditions.DifficultyCondition;
import dev.pellatec.embersquesting.quest.conditions.DimensionCondition;
import dev.pellatec.embersquesting.quest.conditions.EffectCondition;
import dev.pellatec.embersquesting.quest.conditions.EquippedCondition;
import dev.pellatec.embersquesting.quest.conditions.GameModeCondition;
import dev.pellatec.embersquesting.quest.conditions.HealthCondition;
import dev.pellatec.embersquesting.quest.conditions.HeightCondition;
import dev.pellatec.embersquesting.quest.conditions.HoldingCondition;
import dev.pellatec.embersquesting.quest.conditions.HungerCondition;
import dev.pellatec.embersquesting.quest.conditions.InventoryCondition;
import dev.pellatec.embersquesting.quest.conditions.KubeJsCondition;
import dev.pellatec.embersquesting.quest.conditions.LightCondition;
import dev.pellatec.embersquesting.quest.conditions.ModLoadedCondition;
import dev.pellatec.embersquesting.quest.conditions.MoonPhaseCondition;
import dev.pellatec.embersquesting.quest.conditions.NearEntityCondition;
import dev.pellatec.embersquesting.quest.conditions.NotCondition;
import dev.pellatec.embersquesting.quest.conditions.PlayerDataCondition;
import dev.pellatec.embersquesting.quest.conditions.PredicateCondition;
import dev.pellatec.embersquesting.quest.conditions.QuestCondition;
import dev.pellatec.embersquesting.quest.conditions.RidingCondition;
import dev.pellatec.embersquesting.quest.conditions.ScoreCondition;
import dev.pellatec.embersquesting.quest.conditions.SkyCondition;
import dev.pellatec.embersquesting.quest.conditions.StageCondition;
import dev.pellatec.embersquesting.quest.conditions.StandingOnCondition;
import dev.pellatec.embersquesting.quest.conditions.StatCondition;
import dev.pellatec.embersquesting.quest.conditions.StateCondition;
import dev.pellatec.embersquesting.quest.conditions.StructureCondition;
import dev.pellatec.embersquesting.quest.conditions.TagCondition;
import dev.pellatec.embersquesting.quest.conditions.TeamCondition;
import dev.pellatec.embersquesting.quest.conditions.TimeCondition;
import dev.pellatec.embersquesting.quest.conditions.WeatherCondition;
import dev.pellatec.embersquesting.quest.conditions.XpLevelCondition;
import dev.pellatec.embersquesting.quest.content.Content;
import dev.pellatec.embersquesting.quest.tasks.ConditionedTask;
import dev.pellatec.embersquesting.quest.tasks.ItemTask;
import dev.pellatec.embersquesting.quest.tasks.Names;
import dev.pellatec.embersquesting.quest.text.Span;
import dev.pellatec.embersquesting.reward.ChoiceReward;
import dev.pellatec.embersquesting.reward.ItemReward;
import dev.pellatec.embersquesting.reward.RandomReward;
import dev.pellatec.embersquesting.reward.Reward;
import dev.pellatec.embersquesting.reward.RewardTable;
import dev.pellatec.embersquesting.reward.TableReward;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentUtils;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * The panel showing the selected quest: title, tags, status, description, tasks, rewards.
 * Holds references to its parts (from the template, or built in code in the fallback) and fills
 * them per quest. With no quest selected it shows a placeholder instead.
 */
public final class QuestPanel {
    /**
     * Root element whose children show switches between the placeholder alone and everything
     * except the placeholder.
     */
    private final UIElement panel;
    private final Label title;
    private final UIElement desc;
    /**
     * Built here rather than taken from the template; the constructor inserts it just before the
     * description inside the description's parent.
     */
    private final UIElement status = new UIElement().addClass("eq_status");
    /**
     * Holds the optional and repeat pills. In the header layout it stays in the header; otherwise
     * status() moves it into the status block on each rebuild.
     */
    private final UIElement tags = new UIElement().addClass("eq_tags");
    /** True when the tags live in the header instead of in the status block (template layout). */
    private final boolean headerTags;
    /**
     * Added last to the panel. It is the only child shown while no quest is selected.
     */
    private final Label placeholder = new Label();
    /** The quest's id, shown after the title when the ids setting is on. */
    private final Label id = QuestHud.label("eq_panel_id", Component.empty());
    private final Label tasksTitle;
    private final UIElement tasks;
    private final Label rewardsTitle;
    private final UIElement rewards;
    /**
     * Attached as a child of its section heading, so hiding the heading also hides the rule.
     */
    private final UIElement tasksRule = new UIElement().addClass("eq_section_rule");
    private final UIElement rewardsRule = new UIElement().addClass("eq_section_rule");
    private final Button pin;
    private final Button claim;
    private final Button accept;
    private final Button decline;
    private final Button abandon;
    /** Side-panel layout: an empty panel shows the placeholder instead of hiding. */
    private final boolean side;
    /**
     * Supplies template rows for tasks and rewards. When make returns null, the rows are built in
     * code instead.
     */
    private final ScreenParts parts;

    /**
     * Click handlers read this field at click time, so they act on the quest shown at that moment
     * rather than on the one shown when they were attached.
     */
    @Nullable
    private Quest quest;
    /**
     * Index into the options of the shown choice reward, where -1 means nothing picked. show
     * resets it whenever a different quest, or no quest, is shown.
     */
    private int choice = -1;
    /** The inputs {@link #show} last rendered, so an unchanged rebuild is skipped. */
    @Nullable
    private QuestBook shownBook;
    /**
     * Last key() result. Together with shownBook it lets show skip a rebuild when neither changed.
     */
    @Nullable
    private List<Object> shown;

    /**
     * Wires the given template elements into one panel; close runs when Decline is clicked. The
     * order matters: the id label is inserted after the title before the tags look up the id's
     * index, and show(null) runs only after every handler is attached.
     */
    QuestPanel(UIElement panel, boolean side, ScreenParts parts, Label title, UIElement desc,
               Label tasksTitle, UIElement tasks, Label rewardsTitle, UIElement rewards,
               Button pin, Button claim, Button accept, Button decline, Button abandon, Runnable close) {
        this.panel = panel;
        this.side = side;
        this.parts = parts;
        this.title = title;
        this.desc = desc;
        this.tasksTitle = tasksTitle;
        this.tasks = tasks;
        this.rewardsTitle = rewardsTitle;
        this.rewards = rewards;
        // Section headings come from the UI language, not from the template.
        tasksTitle.setText(Component.translatable("embersquesting.ui.tasks"));
        rewardsTitle.setText(Component.translatable("embersquesting.ui.rewards"));
        // When the title has a parent, the id label goes right after the title. The tags go right
        // after the id only when that parent's element id is eq_panel_header.
        UIElement head = title.getParent();
        if (head != null) head.addChildAt(this.id, head.getChildren().indexOf(title) + 1);
        this.headerTags = head != null && "eq_panel_header".equals(head.getId());
        if (headerTags) head.addChildAt(this.tags, head.getChildren().indexOf(this.id) + 1);
        tasksTitle.addChild(this.tasksRule);
        rewardsTitle.addChild(this.rewardsRule);
        // The title never wraps; the description's scroll ancestor is contained.
        title.textStyle(style -> style.textWrap(TextWrap.HIDE));
        Scrollers.containAncestor(desc);
        // The status block sits just above the description.
        UIElement scroll = desc.getParent();
        // Inserting at the description's own index places the status block immediately before it.
        // If the description has no parent, the status block stays detached.
        if (scroll != null) scroll.addChildAt(status, scroll.getChildren().indexOf(desc));

        this.placeholder.setText(Component.translatable("embersquesting.ui.select_quest"));
        this.placeholder.addClass("eq_placeholder");
        this.placeholder.textStyle(style -> style.textWrap(TextWrap.WRAP).adaptiveHeight(true));
        panel.addChild(this.placeholder);
        this.pin = pin;
        this.claim = claim;
        this.accept = action(accept, "eq_accept", "embersquesting.ui.accept", claim);
        this.decline = action(decline, "eq_decline", "embersquesting.ui.decline", claim);
        this.abandon = action(abandon, "eq_abandon", "embersquesting.ui.abandon", claim);
        // Unknown-state and pinnability are checked again with fresh state at click time. The
        // follow-up show re-renders because the pin flag is part of the key.
        pin.setOnClick(e -> {
            QuestState state = quest == null ? null : ClientQuests.state(quest.id());
            if (quest != null && !QuestNode.unknown(quest, state)
                    && ClientPins.pinnable(quest, state, ClientPins.contains(quest.id()))) {
                ClientPins.toggle(quest.id());
                show(quest);
            }
        });
        // A reward choice must be made before claiming.
        claim.setOnClick(e -> {
            // The chosen index is sent only for quests with a choice reward; otherwise -1.
            // claimable already refuses a choice quest while choice is still -1.
            if (quest != null && claimable(quest))
                ClientQuests.claim(quest.id(), InboxDialog.hasChoice(quest) ? choice : -1);
        });
        // Re-checks acceptability against fresh state and progress before sending the accept.
        accept.setOnClick(e -> {
            if (quest != null && acceptable(quest, ClientQuests.state(quest.id()),
                    ClientQuests.progress().get(quest.id())))
                ClientQuests.accept(quest.id());
        });
        // Declining changes no quest state here; it only runs the close callback.
        decline.setOnClick(e -> close.run());
        this.abandon.setOnClick(e -> {
            // Captured at click time so the confirm callback abandons this quest even if the
            // selection changes while the dialog is open. The message takes the fail wording when
            // the quest defines a fail block.
            Quest target = quest;
            if (target == null) return;
            QuestScreen.showDialog(Confirm.dialog(
                    Component.translatable("embersquesting.ui.abandon.title"),
                    Component.translatable(target.fail().isPresent()
                            ? "embersquesting.ui.abandon.confirm_fail"
                            : "embersquesting.ui.abandon.confirm", Description.legacy(target.title())),
                    "embersquesting.ui.abandon", () -> ClientQuests.abandon(target.id())));
        });
        // Starts in the empty state: the placeholder is visible, and the panel is hidden unless it
        // is the side layout.
        show(null);
    }

    /** Uses a template button, or adds a plain one beside the template's claim button. */
    private static Button action(Button button, String id, String key, Button anchor) {
        UIElement bar = anchor.getParent();
        if (button.getParent() == null && bar != null) {
            button.setId(id);
            bar.addChildAt(button, bar.getChildren().indexOf(anchor));
        }
        button.setText(Component.translatable(key));
        return button;
    }

    /** Whether the quest waits for the player to accept it. */
    static boolean acceptable(Quest quest, @Nullable QuestState state, @Nullable QuestProgress progress) {
        return quest.accept() && state == QuestState.AVAILABLE
                && (progress == null || !progress.accepted);
    }

    /** Whether the quest's chapter is server-scoped. */
    private static boolean serverScope(Quest quest) {
        Chapter chapter = ClientQuests.book().chapters().get(quest.chapter());
        return chapter != null && chapter.scope() == Scope.SERVER;
    }

    /** Whether an accepted, still running quest may be abandoned. */
    static boolean abandonable(Quest quest, @Nullable QuestState state, @Nullable QuestProgress progress) {
        return quest.accept() && quest.abandon() && progress != null && progress.accepted
                && (state == QuestState.IN_PROGRESS || state == QuestState.AVAILABLE);
    }

    /** Whether the tasks are open: the quest is underway, or available and needs no accepting. */
    static boolean tasksOpen(Quest quest, @Nullable QuestState state) {
        return state == QuestState.IN_PROGRESS
                || state == QuestState.AVAILABLE && !quest.accept();
    }

    /** A completed quest can be cashed in, and a reward choice needs its choice first. */
    private boolean claimable(Quest quest) {
        return ClientQuests.state(quest.id()) == QuestState.COMPLETED
                && (!InboxDialog.hasChoice(quest) || choice >= 0);
    }

    /** States in which opening a quest marks it seen. */
    static boolean seeable(@Nullable QuestState state) {
        return state == QuestState.AVAILABLE || state == QuestState.IN_PROGRESS
                || state == QuestState.COMPLETED || state == QuestState.CLAIMED;
    }

    /** Shows {@code next}, rebuilding only when what it displays can change. */
    void show(@Nullable Quest next) {
        // Re-showing the same quest, as a choice click does, keeps the current pick; switching or
        // clearing drops it.
        if (next == null || quest == null || !next.id().equals(quest.id())) {
            choice = -1;
        }
        quest = next;
        // Opening a quest marks it seen.
        if (next != null && seeable(ClientQuests.state(next.id())))
            ClientSettings.markSeen(next.id());
        // Skip the rebuild when nothing shown has changed.
        List<Object> key = key(next, side);
        // The book is compared by identity, so a new book object forces a rebuild even when the
        // key is equal. The key is compared by equals.
        if (shownBook == ClientQuests.book() && key.equals(this.shown)) return;
        shownBook = ClientQuests.book();
        this.shown = key;

        // Shown when there is a quest or in the side layout, but never while the panel carries
        // eq_collapsed.
        panel.setDisplay((next != null || side) && !panel.hasClass("eq_collapsed"));
        for (UIElement child : panel.getChildren()) {
            child.setDisplay(next == null ? child == this.placeholder : child != this.placeholder);
        }
        if (next == null) panel.addClass("eq_panel_empty"); else panel.removeClass("eq_panel_empty");
        // Cleared before the empty-panel return so no stale rows remain. Tags stay hidden until
        // status() adds one.
        desc.clearAllChildren();
        status.clearAllChildren();
        tags.clearAllChildren();
        tags.setDisplay(false);
        tasks.clearAllChildren();
        rewards.clearAllChildren();
        if (next == null) return;

        QuestState state = ClientQuests.state(next.id());
        // An unknown quest hides the id, the pin and every section, and shows the unknown title in
        // place of its own.
        boolean unknown = QuestNode.unknown(next, state);
        this.id.setDisplay(!unknown && ClientSettings.get().ids());
        this.id.setText(Component.literal(next.id()));
        Description.fit(title, unknown ? Component.translatable("embersquesting.ui.unknown")
                : Description.legacy(next.title()), title);
        pin.setDisplay(!unknown && ClientPins.pinnable(next, state, ClientPins.contains(next.id())));
        pin.setText(Component.translatable(ClientPins.contains(next.id()) ? "embersquesting.ui.unpin" : "embersquesting.ui.pin"));

        // Accept/Decline stand in for the reward actions until the player has accepted.
        QuestProgress progress = ClientQuests.progress().get(next.id());
        // Accept and Decline appear together, and only for a known quest awaiting acceptance.
        boolean canAccept = !unknown && acceptable(next, state, progress);
        accept.setDisplay(canAccept);
        // Styled as the confirmation action even when the template left its class out.
        accept.addClass("__confirm-button__");
        decline.setDisplay(canAccept);
        // Abandoning a server-scoped quest needs operator permission.
        abandon.setDisplay(!unknown && abandonable(next, state, progress)
                && (!serverScope(next)
                || Minecraft.getInstance().player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)));
        // A quest with no rewards shows the button only once complete, named finish rather than claim.
        boolean plain = next.rewards().isEmpty();
        claim.setDisplay(!canAccept && (!plain
                || state == QuestState.COMPLETED || state == QuestState.CLAIMED));
        // The button row hides when none of its buttons is shown.
        UIElement bar = claim.getParent();
        // Must run after every button's display is set above, since it reads their current
        // visibility.
        if (bar != null) bar.setDisplay(bar.getChildren().stream().anyMatch(UIElement::isDisplayed));
        boolean canClaim = claimable(next);
        // The button stays visible but inactive until claiming is possible, and takes the confirm
        // style only while it is.
        claim.setActive(canClaim);
        // The label tells a finished quest from one still to be claimed.
        claim.setText(Component.translatable(state == QuestState.CLAIMED
                ? (plain ? "embersquesting.ui.finished" : "embersquesting.ui.claimed")
                : (plain ? "embersquesting.ui.finish" : "embersquesting.ui.claim")));
        if (canClaim) claim.addClass("__confirm-button__"); else claim.removeClass("__confirm-button__");
        status.setDisplay(!unknown);
        tasksTitle.setDisplay(!unknown && !next.tasks().isEmpty());
        tasks.setDisplay(!unknown);
        rewardsTitle.setDisplay(!unknown && !next.rewards().isEmpty());
        rewards.setDisplay(!unknown);
        // Hidden until describe adds blocks, then shown only if it gained children.
        desc.setDisplay(false);
        if (unknown) return;
        status(next, state);
        status.setDisplay(!status.getChildren().isEmpty());
        // Text hidden by the reveal settings still shows once the quest has been completed at
        // least once. Without progress it stays hidden.
        if (!next.reveal().hideText() || progress != null && (progress.completed || progress.completions > 0)) {
            describe(desc, next.description(), next);
        }

        desc.setDisplay(!desc.getChildren().isEmpty());
        // The section rules only separate sections that exist.
        boolean above = !status.getChildren().isEmpty() || !desc.getChildren().isEmpty();
        tasksRule.setDisplay(above);
        rewardsRule.setDisplay(above || !next.tasks().isEmpty());
        // Tasks take submissions only while the quest is open.
        boolean open = tasksOpen(next, state);
        for (int i = 0; i < next.tasks().size(); i++) {
            Task task = next.tasks().get(i);
            // Zero when there is no progress or the progress array is shorter than the task list;
            // otherwise clamped to the target. For example, progress 12 with target 8 shows 8.
            long current = progress == null || i >= progress.tasks.length ? 0
                    : Math.min(progress.tasks[i], task.target());
            // A finished quest shows every task full.
            if (state == QuestState.COMPLETED || state == QuestState.CLAIMED) {
                current = task.target();
            }
            boolean finished = state == QuestState.COMPLETED || state == QuestState.CLAIMED;
            // A completed or claimed quest never shows a task as locked. Without progress,
            // taskLocked receives null.
            boolean locked = !finished && next.taskLocked(i, progress == null ? null : progress.tasks);
            // Submission is offered only when the quest is open and this task is not locked.
            tasks.addChild(task(next.id(), i, task, current, open && !locked, locked));
        }
        // A choice table shows as the choice it resolves to.
        for (Reward reward : next.rewards()) {
            // A CHOICE-mode table is resolved against the book's tables, and its first resolved
            // reward is shown, or the reward itself if nothing resolves. A resolved ChoiceReward
            // becomes option rows that stay selectable until the quest is claimed.
            Reward shown = reward.base() instanceof TableReward table
                    && table.mode() == TableReward.Mode.CHOICE
                    ? table.resolve(ClientQuests.book().tables()).stream().findFirst().orElse(reward)
                    : reward;
            if (shown instanceof ChoiceReward options) {
                choices(next, options.options(), state != QuestState.CLAIMED);
            } else rewards.addChild(reward(shown));
        }
    }

    /**
     * Everything the panel shows for a quest, as values: collections compare by content, so this
     * key survives list rebuilds that change identity but not meaning.
     */
    private List<Object> key(@Nullable Quest next, boolean side) {
        // With no quest, the only thing that changes the empty panel is the layout.
        if (next == null) return List.of(side);
        QuestProgress progress = ClientQuests.progress().get(next.id());
        return Arrays.asList(next, side, choice, ClientQuests.state(next.id()),
                ClientPins.contains(next.id()),
                progress == null ? null : Arrays.toString(progress.tasks),
                progress == null ? 0L : progress.completedAt,
                progress != null && progress.accepted,
                progress == null ? -1L : progress.failedAt,
                next.deps().refs().map(ref -> ClientQuests.state(ref) + ":" + done(ref)).toList());
    }

    /** Fills the tags and the status block: what the state means, what fails the quest, or why it is closed.
     *  Empty when nothing is worth saying. */
    private void status(Quest quest, QuestState state) {
        if (quest.optional()) {
            tags.addChild(tag(Component.translatable("embersquesting.ui.optional")).addClass("eq_tag_optional"));
        }
        quest.repeat().ifPresent(repeat -> tags.addChild(repeat(quest, state, repeat)));
        tags.setDisplay(!this.tags.getChildren().isEmpty());
        // The status block is cleared on each rebuild, so the tags are moved back into it every
        // time they have content.
        if (!headerTags && !this.tags.getChildren().isEmpty()) {
            status.addChild(this.tags);
        }
        if (quest.optional()) {
            status.addChild(wrapped(Component.translatable("embersquesting.ui.optional.note")).addClass("eq_optional_note"));
        }

        if (state == QuestState.LOCKED && !quest.reveal().hideLock()) {
            requires(quest.deps());
        }
        if (state == QuestState.FAILED) {
            failed(quest);
        } else if (acceptable(quest, state, ClientQuests.progress().get(quest.id()))) {
            status.addChild(wrapped(Component.translatable("embersquesting.ui.status.accept")).addClass("eq_status_note"));
        }
        // An active quest names what fails it.
        if (state == QuestState.AVAILABLE || state == QuestState.IN_PROGRESS) {
            // Listed only when the fail block names at least one trigger, joined by
            // ComponentUtils.formatList.
            quest.fail().filter(fail -> !fail.on().isEmpty())
                    .ifPresent(fail -> status.addChild(wrapped(Component.translatable("embersquesting.ui.fails_if",
                            ComponentUtils.formatList(fail.on(), QuestPanel::trigger))).addClass("eq_fails_if")));
        }
        // CLAIMED or COMPLETED with no rewards both read complete. COMPLETED with a choice reward
        // and no pick asks for a choice; otherwise it reads ready. Other states add no note.
        String note = switch (state) {
            case CLAIMED -> quest.rewards().isEmpty() ? "embersquesting.ui.status.complete" : "embersquesting.ui.status.claimed";
            case COMPLETED -> quest.rewards().isEmpty() ? "embersquesting.ui.status.complete"
                    : InboxDialog.hasChoice(quest) && choice < 0 ? "embersquesting.ui.status.choose" : "embersquesting.ui.status.ready";
            default -> null;
        };
        if (note != null) {
            Label label = wrapped(Component.translatable(note));
            label.addClass("eq_status_note");
            status.addChild(label);
        }
    }

    /** The failed state: what went wrong, when it may be tried again, what the failure cost. */
    private void failed(Quest quest) {
        status.addChild(wrapped(Component.translatable("embersquesting.ui.status.failed")).addClass("eq_status_failed"));
        quest.fail().ifPresent(fail -> {
            Label retry = wrapped(retryText(quest, fail.retry()));
            retry.addClass("eq_retry_note");
            if (fail.retry().mode() == Retry.Mode.COOLDOWN) {
                retry.addEventListener("tick", e -> retry.setText(retryText(quest, fail.retry())));
            }
            status.addChild(retry);
            if (!fail.consequences().isEmpty()) {
                Label head = wrapped(Component.translatable("embersquesting.ui.consequences"));
                head.addChild(new UIElement().addClass("eq_section_rule"));
                status.addChild(head.addClass("eq_consequences_head"));
                fail.consequences().forEach(reward ->
                        status.addChild(reward(reward).addClass("eq_consequence")));
            }
        });
    }

    /** Retry wording: never, or a countdown to the end of the cooldown. */
    private static Component retryText(Quest quest, Retry retry) {
        if (retry.mode() != Retry.Mode.COOLDOWN) {
            return Component.translatable("embersquesting.ui.retry.never");
        }
        QuestProgress progress = ClientQuests.progress().get(quest.id());
        long now = Minecraft.getInstance().level == null ? 0 : Minecraft.getInstance().level.getGameTime();
        long left = progress == null ? 0
                : (progress.failedAt + retry.seconds() * 20L - now + 19) / 20;
        return Component.translatable("embersquesting.ui.retry.in", duration(Math.max(0, left)));
    }

    /** The reader's words for a failure trigger. */
    public static Component trigger(FailTrigger trigger) {
        return switch (trigger) {
            case FailTrigger.Death ignored -> Component.translatable("embersquesting.fail.death");
            case FailTrigger.Timer timer -> Component.translatable("embersquesting.fail.timer", duration(timer.seconds()));
            case FailTrigger.LeaveDimension leave -> Component.translatable("embersquesting.fail.leave_dimension",
                    dimension(leave.dimension()));
            case FailTrigger.LeaveArea area -> Component.translatable("embersquesting.fail.leave_area",
                    pos(area.from()), pos(area.to()));
            // A damage threshold is named when there is one.
            case FailTrigger.Damage damage -> damage.min() > 0.0F
                    ? Component.translatable("embersquesting.fail.damage.min",
                    damage.min() == (int) damage.min() ? String.valueOf((int) damage.min()) : String.valueOf(damage.min()))
                    : Component.translatable("embersquesting.fail.damage");
            case FailTrigger.KubeJs script -> Component.translatable("embersquesting.fail.kubejs", script.id());
            default -> Component.literal(Names.humanize(trigger.type()));
        };
    }

    /** The reader's words for a condition. */
    public static Component condition(Condition condition) {
        return switch (condition) {
            case HoldingCondition c -> Component.translatable("embersquesting.while.holding", Names.item(c.match()));
            case InventoryCondition c -> Component.translatable("embersquesting.while.inventory", c.count(), Names.item(c.match()));
            case EquippedCondition c -> Component.translatable("embersquesting.while.equipped", Names.item(c.match()));
            case CuriosCondition c -> Component.translatable("embersquesting.while.curios", Names.item(c.match()));
            case BiomeCondition c -> Component.translatable("embersquesting.while.biome", Names.named("biome", c.biome()));
            case DimensionCondition c -> Component.translatable("embersquesting.while.dimension", dimension(c.dimension()));
            case TimeCondition c -> Component.translatable("embersquesting.while.time", clock(c.min()), clock(c.max()));
            // The translation key is stat.namespace.path with each slash turned into a dot; if no
            // translation exists, the humanized id is used.
            case StatCondition c -> Component.translatable("embersquesting.while.stat",
                    Component.translatableWithFallback("stat." + c.stat().getNamespace() + "."
                            + c.stat().getPath().replace('/', '.'), Names.humanize(c.stat().toString())), c.min());
            case PlayerDataCondition c -> c.value().map(v -> Component.translatable("embersquesting.while.player_data.value", c.path(), v))
                    .orElseGet(() -> Component.translatable("embersquesting.while.player_data", c.path()));
            // The amplifier is zero-based, so amplifier 0 maps to the enchantment.level.1 numeral.
            case EffectCondition c -> c.amplifier().map(level -> Component.translatable("embersquesting.while.effect.level",
                            effect(c.effect()), Component.translatable("enchantment.level." + (level + 1))))
                    .orElseGet(() -> Component.translatable("embersquesting.while.effect", effect(c.effect())));
            case StageCondition c -> Component.translatable("embersquesting.while.stage", c.stage());
            case KubeJsCondition c -> Component.translatable("embersquesting.while.kubejs", c.id());
            case GameModeCondition c -> Component.translatable("embersquesting.while.gamemode",
                    or(c.gamemode(), GameType::getShortDisplayName));
            case NotCondition c -> Component.translatable(
                    c.condition() instanceof AnyCondition || c.condition() instanceof AllCondition
                            ? "embersquesting.while.not.group" : "embersquesting.while.not",
                    condition(c.condition()));
            case AnyCondition c -> or(c.conditions(), QuestPanel::condition);
            case AllCondition c -> ComponentUtils.formatList(c.conditions(),
                    Component.translatable("embersquesting.while.and"), QuestPanel::condition);
            case WeatherCondition c -> Component.translatable("embersquesting.while.weather." + c.weather().getSerializedName());
            case MoonPhaseCondition c -> Component.translatable("embersquesting.while.moon_phase",
                    or(c.phase(), phase -> Component.translatable("embersquesting.while.moon." + phase)));
            // A point with a radius when a position is set; otherwise the box corners, which are
            // read with get() on that path.
            case AreaCondition c -> c.area().pos()
                    .map(at -> Component.translatable("embersquesting.while.area", c.area().radius(), pos(at)))
                    .orElseGet(() -> Component.translatable("embersquesting.while.area.box",
                            pos(c.area().from().get()), pos(c.area().to().get())));
            case HeightCondition c -> Component.translatable("embersquesting.while.height", range(c.y()));
            case StructureCondition c -> Component.translatable("embersquesting.while.structure", Names.named("structure", c.structure()));
            case SkyCondition c -> Component.translatable(c.sky() ? "embersquesting.while.sky" : "embersquesting.while.sky.hidden");
            case LightCondition c -> Component.translatable("embersquesting.while.light." + c.source().getSerializedName(), range(c.light()));
            case StateCondition c -> Component.translatable("embersquesting.while.state." + c.state().getSerializedName());
            case RidingCondition c -> c.entity().map(ref -> Component.translatable("embersquesting.while.riding", Names.named("entity", ref)))
                    .orElseGet(() -> Component.translatable("embersquesting.while.riding.any"));
            case HealthCondition c -> Component.translatable("embersquesting.while.health", range(c.health()));
            case HungerCondition c -> Component.translatable("embersquesting.while.hunger", range(c.hunger()));
            case XpLevelCondition c -> Component.translatable("embersquesting.while.xp_level", range(c.level()));
            case AdvancementCondition c -> c.criterion()
                    .map(part -> Component.translatable("embersquesting.while.advancement.criterion", Names.humanize(part), Names.advancement(c.advancement())))
                    .orElseGet(() -> Component.translatable("embersquesting.while.advancement", Names.advancement(c.advancement())));
            case QuestCondition c -> Component.translatable(
                    "embersquesting.while." + "quest." + c.status().getSerializedName(), questName(c.quest()));
            // A score with neither bound reads as any score, so range() never receives an empty
            // bounds from here.
            case ScoreCondition c -> c.score().min().isEmpty() && c.score().max().isEmpty()
                    ? Component.translatable("embersquesting.while.score.any", c.objective())
                    : Component.translatable("embersquesting.while.score", c.objective(), range(c.score()));
            case TagCondition c -> Component.translatable("embersquesting.while.tag", c.tag());
            case TeamCondition c -> Component.translatable("embersquesting.while.team", c.team());
            case DifficultyCondition c -> Component.translatable("embersquesting.while.difficulty",
                    or(c.difficulty(), Difficulty::getDisplayName));
            case DayCondition c -> Component.translatable("embersquesting.while.day", range(c.day()));
            case PredicateCondition c -> Component.translatable("embersquesting.while.predicate", c.predicate().identifier().toString());
            case NearEntityCondition c -> c.count() > 1
                    ? Component.translatable("embersquesting.while.near_entity.count", c.count(), Names.named("entity", c.entity()))
                    : Component.translatable("embersquesting.while.near_entity", Names.named("entity", c.entity()));
            case StandingOnCondition c -> Component.translatable("embersquesting.while.standing_on", Names.named("block", c.block()));
            case ModLoadedCondition c -> Component.translatable("embersquesting.while.mod_loaded", c.mod());
            // A condition without its own wording still shows up, by type.
            default -> Component.translatable("embersquesting.condition." + condition.type().name());
        };
    }

    /** A list joined as a disjunction, by its grammar's "or". */
    private static <T> Component or(List<T> values, Function<T, Component> name) {
        return ComponentUtils.formatList(values, Component.translatable("embersquesting.while.or"), name);
    }

    /** A bounds as a range, an open minimum or maximum, or just the value for an exact bound. */
    static Component range(Bounds bounds) {
        if (bounds.min().isPresent() && bounds.max().isPresent()) {
            return bounds.min().equals(bounds.max())
                    ? Component.literal(String.valueOf(bounds.min().get()))
                    : Component.translatable("embersquesting.while.range", bounds.min().get(), bounds.max().get());
        }
        return bounds.min().map(min -> Component.translatable("embersquesting.while.range.min", min))
                .orElseGet(() -> Component.translatable("embersquesting.while.range.max", bounds.max().get()));
    }

    /**
     * Falls back to the raw reference when the book has no quest with that id.
     */
    private static Component questName(String ref) {
        Quest quest = ClientQuests.book().quest(ref);
        return quest == null ? Component.literal(ref) : Description.legacy(quest.title());
    }

    private static Component dimension(ResourceKey<Level> key) {
        return Component.literal(Names.humanize(key.identifier().toString()));
    }

    /**
     * Uses the registered effect's display name, or the raw id when the registry has no such
     * effect.
     */
    private static Component effect(Identifier id) {
        return BuiltInRegistries.MOB_EFFECT.getOptional(id).map(MobEffect::getDisplayName)
                .orElse(Component.literal(id.toString()));
    }

    private static String pos(BlockPos pos) {
        return pos.getX() + " " + pos.getY() + " " + pos.getZ();
    }

    /** Game daytime as a 24-hour clock: tick 0 is 06:00, 6000 is noon. */
    static String clock(int ticks) {
        return String.format(Locale.ROOT, "%02d:%02d", (ticks / 1000 + 6) % 24, ticks % 1000 * 60 / 1000);
    }

    /** The "While …" pill under a gated objective's text, or nothing when it is unconditional. */
    @Nullable
    private static Label conditions(Task task) {
        if (task instanceof ConditionedTask gated && !gated.conditions().isEmpty()) {
            Label pill = wrapped(Component.translatable("embersquesting.ui.while",
                    ComponentUtils.formatList(gated.conditions(), QuestPanel::condition)));
            pill.addClass("eq_task_while");
            return pill;
        }
        return null;
    }

    /** The task inside a conditioned one, or the task itself. */
    private static Task unwrap(Task task) {
        return task instanceof ConditionedTask gated ? gated.inner() : task;
    }

    private static Label tag(Component text) {
        Label label = new Label();
        label.setText(text);
        label.addClass("eq_tag");
        return label;
    }

    /** The repeat pill: static, or — while a cooldown runs — a countdown to the next run. */
    private static Label repeat(Quest quest, QuestState state, Repeat repeat) {
        Label label = tag(repeatText(quest, state, repeat));
        // A finished quest's pill keeps its countdown current.
        if (state == QuestState.CLAIMED || state == QuestState.COMPLETED) {
            // The state is read again on each tick so the text follows the quest leaving its
            // finished state.
            label.addEventListener("tick", e -> label.setText(
                    repeatText(quest, ClientQuests.state(quest.id()), repeat)));
        }
        return label;
    }

    /**
     * Counts down on the wall clock in milliseconds, rounded up to whole seconds. Example: with a
     * 3600 s cooldown and 1500 ms left, (1500 + 999) / 1000 = 2, shown as 2s. The countdown
     * applies only while ClientPins.finished reports the quest and completedAt is positive;
     * otherwise it shows the fixed interval, or the plain repeat wording for a zero cooldown.
     */
    private static Component repeatText(Quest quest, @Nullable QuestState state, Repeat repeat) {
        QuestProgress progress = ClientQuests.progress().get(quest.id());
        boolean waiting = ClientPins.finished(quest, state);
        if (waiting && progress != null && progress.completedAt > 0) {
            long left = (progress.completedAt + repeat.cooldownSeconds() * 1000L
                    - System.currentTimeMillis() + 999) / 1000;
            return Component.translatable("embersquesting.ui.repeat.in", duration(Math.max(0, left)));
        }
        return repeat.cooldownSeconds() > 0
                ? Component.translatable("embersquesting.ui.repeat.every", duration(repeat.cooldownSeconds()))
                : Component.translatable("embersquesting.ui.repeat");
    }

    /** A period as "12h 4m" / "4m 30s" / "45s". */
    static String duration(long seconds) {
        long h = seconds / 3600, m = seconds / 60 % 60, s = seconds % 60;
        if (h > 0) return m > 0 ? h + "h " + m + "m" : h + "h";
        if (m > 0) return s > 0 ? m + "m " + s + "s" : m + "m";
        return s + "s";
    }

    /** "Requires: …", "Requires one of: …" — names, never ids — or a blocked-by note. */
    private void requires(Dependencies deps) {
        List<String> all = deps.all().stream().filter(ref -> !done(ref)).toList();
        if (!all.isEmpty()) {
            status.addChild(requirement(Component.translatable("embersquesting.ui.requires"), all));
        }
        if (!deps.any().isEmpty() && deps.any().stream().noneMatch(QuestPanel::done)) {
            status.addChild(requirement(Component.translatable("embersquesting.ui.requires.any"), deps.any()));
        }
        // Only the still-missing members of a minimum group whose count is short.
        long met = deps.min().stream().filter(QuestPanel::done).count();
        if (met < deps.minCount()) {
            status.addChild(requirement(Component.translatable("embersquesting.ui.requires.min",
                    deps.minCount() - met), deps.min().stream().filter(ref -> !done(ref)).toList()));
        }
        List<String> blocking = deps.exclusive().stream().filter(QuestPanel::done).toList();
        if (!blocking.isEmpty()) {
            status.addChild(requirement(Component.translatable("embersquesting.ui.requires.blocked"), blocking));
        }
    }

    /** Whether the named quest is cleared in this ledger (false for unknown ids). */
    private static boolean done(String ref) {
        Quest quest = ClientQuests.book().quest(ref);
        QuestProgress progress = quest == null ? null : ClientQuests.progress().get(quest.id());
        return progress != null && (progress.completed || progress.completions > 0);
    }

    /** A heading plus the dependencies; known dependencies are links that select their quest. */
    private static UIElement requirement(Component heading, List<String> refs) {
        UIElement row = new UIElement().addClass("eq_requires");
        Label head = new Label();
        head.setText(heading);
        head.addClass("eq_requires_head");
        row.addChild(head);
        for (int i = 0; i < refs.size(); i++) {
            Quest dep = ClientQuests.book().quest(refs.get(i));
            boolean hidden = dep == null
                    || QuestNode.unknown(dep, ClientQuests.state(dep.id()));
            Component name = hidden
                    ? Component.translatable("embersquesting.ui.unknown")
                    : Component.empty().append(Description.legacy(dep.title())).withStyle(ChatFormatting.UNDERLINE);
            Label link = new Label();
            link.setText(i < refs.size() - 1 ? Component.empty().append(name).append(",") : name);
            link.addClass(hidden ? "eq_dep" : "eq_dep_link");
            if (!hidden) {
                link.addEventListener("mouseDown", e -> {
                    // Only a left click selects; stopping propagation keeps the click from
                    // reaching the elements behind.
                    if (e.button == 0) {
                        e.stopPropagation();
                        QuestToasts.click();
                        QuestScreen.select(dep.id());
                    }
                });
            }
            row.addChild(link);
        }
        return row;
    }

    /**
     * Uses the template row when one exists and builds the row in code otherwise. A task counts as
     * done once current reaches its target, and a done task never offers submission.
     */
    private UIElement task(String id, int index, Task task, long current, boolean activeQuest, boolean locked) {
        boolean done = current >= task.target();
        UIElement made = parts.make(TemplatePart.TASK);
        if (made != null) {
            if (locked) made.addClass("eq_dim");
            return templatedTask(made, id, index, task, current, activeQuest && !done && task.submittable(), locked);
        }

        UIElement row = new UIElement().addClass("eq_task");
        if (done) row.addClass("eq_task_done");
        if (locked) row.addClass("eq_dim");
        UIElement icon = fill(new UIElement().addClass("eq_task_icon"), icons(task));
        // Only item tasks get the recipe lookup on their icon.
        row.addChild(unwrap(task) instanceof ItemTask ? lookup(icon, task.icon()) : icon);
        UIElement body = new UIElement().addClass("eq_task_body");
        Label text = wrapped(task.describe());
        text.addClass("eq_task_text");
        ProgressBar bar = new ProgressBar();
        // The range maximum is at least 1, so a zero target still gives a valid bar.
        bar.setRange(0, Math.max(1, task.target()));
        bar.setProgress(current);
        bar.addClass("eq_task_bar");
        bar.label(l -> l.setText(current + "/" + task.target()));
        body.addChild(text);
        // The gate reads with the objective: between the text and the counter.
        Label line = conditions(task);
        if (line != null) body.addChild(line);
        body.addChild(bar);
        row.addChild(body);

        // Submittable tasks of an open quest get a submit button.
        if (activeQuest && !done && task.submittable()) {
            Button submit = new Button();
            submit.setText(Component.translatable("embersquesting.ui.submit"));
            submit.addClass("eq_submit");
            submit.setOnClick(e -> ClientQuests.submit(id, index));
            row.addChild(submit);
        }
        if (locked) {
            Label lock = new Label();
            lock.setText(Component.translatable("embersquesting.ui.task_locked"));
            row.addChild(lock.addClass("eq_task_lock"));
        }
        return row;
    }

    /**
     * Fills a template row: icon and text come through hooks, while the bar and count are filled
     * only if the row has them. An existing submit button is reused and rebound; a new one is
     * created only when submission is allowed, and it is hidden whenever submission is not
     * allowed.
     */
    private UIElement templatedTask(UIElement row, String id, int index, Task task, long current, boolean submit, boolean locked) {
        if (current >= task.target()) row.addClass("eq_task_done");
        UIElement icon = ScreenParts.hook(row, "eq_task_icon");
        fill(icon, icons(task));
        if (unwrap(task) instanceof ItemTask) lookup(icon, task.icon());
        Label text = ScreenParts.label(row, "eq_task_text");
        text.setText(task.describe());
        // A gate goes right after the task text.
        Label line = conditions(task);
        UIElement parent = text.getParent();
        // Inserted right after the text inside the text's own parent; with no parent, the gate is
        // not shown.
        if (line != null && parent != null) parent.addChildAt(line, parent.getChildren().indexOf(text) + 1);
        row.select(".eq_task_bar", ProgressBar.class).findFirst().ifPresent(bar -> {
            bar.setRange(0, Math.max(1, task.target()));
            bar.setProgress(current);
            bar.label(l -> l.setText(current + "/" + task.target()));
        });
        Label count = ScreenParts.optional(row, "eq_task_count");
        if (count != null) count.setText(Component.literal(current + "/" + task.target()));
        Button button = row.select(".eq_submit", Button.class).findFirst().orElse(null);
        if (button == null && submit) {
            button = new Button();
            button.setText(Component.translatable("embersquesting.ui.submit"));
            row.addChild(button.addClass("eq_submit"));
        }
        if (button != null) {
            button.setDisplay(submit);
            button.setOnClick(e -> ClientQuests.submit(id, index));
        }
        // When the task is locked the lock label is requested through ScreenParts.label; otherwise
        // only an existing one is looked up so it can be hidden.
        Label lock = locked ? ScreenParts.label(row, "eq_task_lock") : ScreenParts.optional(row, "eq_task_lock");
        if (lock != null) {
            lock.setText(Component.translatable("embersquesting.ui.task_locked"));
            lock.setDisplay(locked);
        }
        return row;
    }

    /** A reward row, from the template when it has one. */
    private UIElement reward(Reward reward) {
        UIElement made = parts.make(TemplatePart.REWARD);
        if (made != null) {
            UIElement icon = ScreenParts.hook(made, "eq_reward_icon");
            fill(icon, rewardIcon(reward));
            if (reward.base() instanceof ItemReward) lookup(icon, reward.icon());
            ScreenParts.label(made, "eq_reward_text").setText(rewardText(reward));
            var tips = tips(reward);
            if (tips.length > 0) {
                made.style(style -> style.tooltips(tips));
            }
            return made;
        }

        UIElement row = new UIElement().addClass("eq_reward");
        Label text = wrapped(rewardText(reward));
        text.addClass("eq_reward_text");
        UIElement icon = icon("eq_reward_icon", rewardIcon(reward));
        row.addChildren(reward.base() instanceof ItemReward ? lookup(icon, reward.icon()) : icon, text);
        var tips = tips(reward);
        if (tips.length > 0) row.style(style -> style.tooltips(tips));
        return row;
    }

    /** A reward's line: a table shows its title and rolls; everything else describes itself. */
    public static Component rewardText(Reward reward) {
        if (reward.base() instanceof TableReward table
                && ClientQuests.book().tables().get(table.table()) instanceof RewardTable found) {
            Component title = found.title().isEmpty() ? table.describe() : Description.legacy(found.title());
            // The roll count is named only above a single roll.
            return table.mode() == TableReward.Mode.RANDOM && found.random().rolls() > 1
                    ? Component.translatable("embersquesting.reward.table.rolls", title,
                            found.random().rolls()) : title;
        }
        return reward.describe();
    }

    /** A table reward shows the table's own icon. */
    private static ItemStack rewardIcon(Reward reward) {
        return reward.base() instanceof TableReward table
                && ClientQuests.book().tables().get(table.table()) instanceof RewardTable found
                ? found.stack(Minecraft.getInstance().level.registryAccess()) : reward.icon();
    }

    /**
     * Returns an empty array when there is nothing to add, so callers set no tooltip.
     */
    private static Component[] tips(Reward reward) {
        // A random draw shows its odds: weight / total.
        if (reward.base() instanceof RandomReward random) {
            return odds(random);
        }
        if (reward.base() instanceof TableReward table
                && ClientQuests.book().tables().get(table.table()) instanceof RewardTable found) {
            // An all-table lists every entry; other tables show their odds.
            return table.mode() == TableReward.Mode.ALL
                    ? found.entries().stream().map(Reward::describe).toArray(Component[]::new)
                    : odds(found.random());
        }
        return new Component[0];
    }

    /**
     * Each option shows its weight as a share of the total through RandomReward.percent. A
     * positive empty weight adds a line for drawing nothing. Example: weights 1 and 3 with no
     * empty weight give percent(1, 4) and percent(3, 4).
     */
    private static Component[] odds(RandomReward random) {
        int total = random.total();
        List<Component> lines = new ArrayList<>();
        for (RandomReward.Option option : random.options()) {
            lines.add(Component.translatable("embersquesting.reward.random.chance",
                    option.reward().describe(), RandomReward.percent(option.weight(), total)));
        }
        if (random.empty() > 0) {
            lines.add(Component.translatable("embersquesting.reward.random.chance",
                    Component.translatable("embersquesting.reward.random.nothing"),
                    RandomReward.percent(random.empty(), total)));
        }
        return lines.toArray(Component[]::new);
    }

    /** The options of a choice reward; a click selects one while the quest is unclaimed. */
    private void choices(Quest quest, List<Reward> options, boolean selectable) {
        Label heading = new Label();
        heading.setText(Component.translatable("embersquesting.ui.choose_one"));
        heading.addClass("eq_choose");
        rewards.addChild(heading);
        for (int i = 0; i < options.size(); i++) {
            int index = i;
            UIElement row = reward(options.get(i)).addClass("eq_choice");
            if (row.select(".eq_choice_mark").findFirst().isEmpty()) {
                row.addChild(new UIElement().addClass("eq_choice_mark"));
            }
            if (index == choice) row.addClass("eq_selected");
            if (selectable) {
                row.addEventListener("mouseDown", e -> {
                    if (e.button == 0) {
                        QuestToasts.click();
                        choice = index;
                        show(quest);
                    }
                });
            } else row.addClass("eq_choice_closed");
            rewards.addChild(row);
        }
    }

    /** An icon seeded from a stack; an empty stack leaves it without a texture. */
    private static UIElement icon(String cls, ItemStack stack) {
        return fill(new UIElement().addClass(cls), stack);
    }

    private static UIElement fill(UIElement icon, ItemStack stack) {
        return fill(icon, stack.isEmpty() ? List.of() : List.of(stack));
    }

    /**
     * An empty list leaves the icon without a background texture. Several stacks go into one
     * texture together.
     */
    private static UIElement fill(UIElement icon, List<ItemStack> stacks) {
        if (!stacks.isEmpty()) {
            icon.style(style -> style.backgroundTexture(new ItemStackTexture(stacks.toArray(ItemStack[]::new))));
        }
        return icon;
    }

    /**
     * Item tasks supply their own icon list; any other task uses its single icon, or nothing if
     * that icon is empty.
     */
    private static List<ItemStack> icons(Task task) {
        if (unwrap(task) instanceof ItemTask item) return item.icons();
        ItemStack stack = task.icon();
        return stack.isEmpty() ? List.of() : List.of(stack);
    }

    /** Makes an item icon open its recipes (left click) or uses (right click), when a recipe lookup is present. */
    public static UIElement lookup(UIElement icon, ItemStack stack) {
        if (stack.isEmpty() || !RecipeLookup.present()) return icon;
        icon.addClass("eq_lookup");
        icon.style(style -> style.tooltips(
                stack.getHoverName(),
                Component.translatable("embersquesting.ui.lookup_hint").withStyle(ChatFormatting.DARK_GRAY)));
        icon.addEventListener("mouseDown", e -> {
            // Buttons other than left and right return early without stopping propagation, so
            // those clicks still reach the parent elements.
            if (e.button == 0) {
                RecipeLookup.recipes(stack);
            } else if (e.button == 1) {
                RecipeLookup.uses(stack);
            } else return;
            e.stopPropagation();
        });
        return icon;
    }

    /** Each authored block becomes one element: text spanning lines and styles, a content block. */
    public static void describe(UIElement into, List<Either<String, Content>> lines, @Nullable Quest quest) {
        String id = quest == null ? "" : quest.id();
        String chapter = quest == null ? "" : quest.chapter();
        for (var block : Description.rich(lines, Minecraft.getInstance().level.registryAccess())) {
            into.addChild(block.map(spans -> paragraph(spans, id, chapter), content -> ContentViews.build(content, quest)));
        }
    }

    /** One styled paragraph from lines of text. */
    public static UIElement paragraph(List<Component> lines) {
        List<Span> spans = new ArrayList<>();
        for (var line : lines) {
            if (!spans.isEmpty()) spans.add(Span.plain("\n"));
            spans.addAll(Description.spans(line));
        }
        return paragraph(spans, "", "");
    }

    private static UIElement paragraph(List<Span> spans, String questId, String chapter) {
        UIElement block = new UIElement().addClass("eq_paragraph");
        block.addChild(new RichText(spans, questId, chapter));
        return block;
    }

    /**
     * Wraps its text and grows in height to fit, unlike the title, which is set to hide overflow.
     */
    private static Label wrapped(Component text) {
        Label label = new Label();
        label.setText(text);
        label.textStyle(style -> style.textWrap(TextWrap.WRAP).adaptiveHeight(true));
        return label;
    }
}
