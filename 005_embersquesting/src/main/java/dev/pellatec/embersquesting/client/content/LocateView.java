/*
 * Builds a quest content block where the player asks the server to locate something, sees the
 * outcome, and can turn a found position into a map waypoint. A click records the request in
 * LocateResults and sends a C2SLocatePayload. The reply reaches this view only through
 * LocateResults, which it polls on every "tick" event. The button is repainted only when its
 * cached state changes. The result line and waypoint button are repainted when the LocateResults
 * version moves, and also every 20 ticks so distance text stays current.
 */
package dev.pellatec.embersquesting.client.content;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;

import dev.pellatec.embersquesting.client.LocateResults;
import dev.pellatec.embersquesting.client.Waypoints;
import dev.pellatec.embersquesting.client.compat.MapCompat;
import dev.pellatec.embersquesting.client.ui.Description;
import dev.pellatec.embersquesting.net.C2SLocatePayload;
import dev.pellatec.embersquesting.platform.NetworkHelper;
import dev.pellatec.embersquesting.quest.content.LocateContent;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/**
 * The {@code locate} content block: a locate button, the result, a waypoint button.
 */
final class LocateView extends UIElement {
    private final LocateContent content;
    private final String questId;
    /**
     * Together with questId, this key indexes every LocateResults and Waypoints lookup made by
     * this view.
     */
    private final String key;
    private final Button locate = new Button();
    private final Label result = new Label();
    private final Button waypoint = new Button();

    /**
     * Last painted button state: -2 while searching, otherwise the cooldown value; starting at -1
     * makes the first tick always paint the button.
     */
    private long left = -1;
    /**
     * LocateResults version seen at the last refresh; -1 makes the first tick refresh the result
     * line.
     */
    private int version = -1;
    /**
     * Counts tick events so that refresh also runs on every 20th tick even without a version
     * change.
     */
    private int ticks;

    LocateView(LocateContent content, String questId) {
        this.content = content;
        this.questId = questId;
        this.key = content.key();
        addClass("eq_locate");
        layout(l -> l.widthPercent(100));

        if (!content.label().isEmpty()) {
            Label label = new Label();
            // Uses the client level's registry access, so a level must be loaded when this view is
            // constructed.
            label.setText(Description.line(content.label(), Minecraft.getInstance().level.registryAccess()));
            label.addClass("eq_locate_label");
            label.textStyle(s -> s.textWrap(TextWrap.WRAP).adaptiveHeight(true));
            label.layout(l -> l.widthPercent(100));
            addChild(label);
        }

        locate.addClass("eq_locate_button");
        locate.setOnClick(e -> send());
        waypoint.addClass("eq_locate_waypoint");
        waypoint.setOnClick(e -> mark());
        result.addClass("eq_locate_result");
        result.textStyle(s -> s.textWrap(TextWrap.WRAP).adaptiveHeight(true));
        result.layout(l -> l.widthPercent(100));

        UIElement row = new UIElement().addClass("eq_locate_buttons").addChildren(locate, waypoint);
        addChildren(row, result);
        addEventListener("tick", e -> tick());
        // Paints the button and result once now, so they are correct before the first tick event
        // arrives.
        tick();
    }

    private void send() {
        // Ignores the click on an empty quest id, an outstanding search or a running cooldown, the
        // same conditions under which tick deactivates the button.
        if (questId.isEmpty() || LocateResults.searching(questId, key)
                || LocateResults.cooldown(questId, key) > 0) {
            return;
        }
        // Marked as sent before the packet goes out, so searching() already blocks a second click
        // made before any reply.
        LocateResults.sent(questId, key);
        NetworkHelper.getInstance().sendToServer(new C2SLocatePayload(questId, key));
        // Repaints at once so the button shows the searching text without waiting for the next
        // tick.
        tick();
    }

    private void mark() {
        LocateResults.Result hit = LocateResults.get(questId, key);
        if (hit != null && hit.pos().isPresent()) {
            // The waypoint takes the content's removeOnComplete flag; the refresh that follows
            // switches the button to its added, inactive form.
            Waypoints.add(questId, hit.pos().get(), hit.name(), content.outputs().removeOnComplete());
            refresh();
        }
    }

    private void tick() {
        boolean searching = LocateResults.searching(questId, key);
        long wait = LocateResults.cooldown(questId, key);
        // The sentinel repaints the disabled/searching text even when cooldown() is already 0.
        long state = searching ? -2 : wait;
        if (state != left) {
            left = state;
            // Active only when no search is running, no cooldown remains and the quest id is
            // present.
            locate.setActive(!searching && wait == 0 && !questId.isEmpty());
            locate.setText(searching
                    ? Component.translatable("embersquesting.locate.searching")
                    : wait == 0
                            ? Component.translatable("embersquesting.locate.button")
                            : Component.translatable("embersquesting.locate.wait", wait));
        }
        // Repaint when any result changes, and once a second otherwise.
        if (version != LocateResults.version() || ++ticks % 20 == 0) {
            refresh();
        }
    }

    private void refresh() {
        // Records the version first, so the next tick does not refresh again for the same change.
        version = LocateResults.version();
        LocateResults.Result hit = LocateResults.get(questId, key);
        // A rejection counts only when there is no result; with neither, the result line is
        // hidden.
        boolean rejected = hit == null && LocateResults.rejected(questId, key);
        result.setDisplay(hit != null || rejected);
        Player p = Minecraft.getInstance().player;
        // Compares the result block's center with the player's position, ignoring height: a center
        // at (10.5, 64.5, 0.5) and a player at (4, 70, 0.5) are 6.5 apart, which is under 8, so
        // the "here" text is chosen.
        if (hit != null && hit.pos()
                        .filter(pos -> pos.dimension().equals(p.level().dimension())
                                && pos.pos().getCenter().subtract(p.position()).horizontalDistance() < 8.0)
                        .isPresent()) {
            // The player is within 8 blocks horizontally of the result.
            BlockPos pos = hit.pos().get().pos();
            result.setText(content.outputs().coords()
                    ? Component.translatable("embersquesting.locate.here_at", hit.name(), pos.getX(), pos.getY(), pos.getZ())
                    : Component.translatable("embersquesting.locate.here", hit.name()));
        } else if (hit != null) {
            // Away from the result, or in another dimension, the wording comes from
            // LocateResults.text, given the coords flag and the player.
            result.setText(LocateResults.text(hit, content.outputs().coords(), p));
        } else if (rejected) {
            result.setText(Component.translatable("embersquesting.locate.rejected"));
        }

        // Offering a waypoint needs the content's waypoint output enabled, a map from
        // Waypoints.map(), and a result that has a position.
        MapCompat map = content.outputs().waypoint() ? Waypoints.map() : null;
        boolean offer = map != null && hit != null && hit.pos().isPresent();
        waypoint.setDisplay(offer);
        if (offer) {
            // An already marked position leaves the button visible but inactive, with the added
            // text naming the map.
            boolean marked = Waypoints.has(questId, hit.pos().get());
            waypoint.setActive(!marked);
            waypoint.setText(Component.translatable(marked
                    ? "embersquesting.locate.waypoint_added"
                    : "embersquesting.locate.waypoint", map.name()));
        }
    }
}
