package dev.pellatec.kubejsstudio.client.ui.kit;

import dev.pellatec.kubejsstudio.client.Settings;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/**
 * In-memory store of studio screens, keyed by tab. Showing a tab re-shows its
 * retained screen instead of rebuilding it. {@link #dataReloaded()} refreshes
 * the screen currently open and marks the other tabs stale; the next
 * {@link #show} of a stale tab runs its reload callback. Disabled via
 * {@link Settings#keepWorkspace}.
 */
public final class StudioSession {

    /**
     * Any of the three callbacks may be null, and each call site checks before running it.
     */
    private record Entry(Screen screen, Runnable onDataReload, Runnable onShow, Runnable onEvict) {}

    private static final Map<String, Entry> tabs = new HashMap<>();
    private static final Set<String> stale = new HashSet<>();

    /** Register {@code screen} as the live instance for {@code tab}, evicting a different previous screen. Callbacks may be null. */
    static void register(String tab, Screen screen, Runnable onDataReload, Runnable onShow, Runnable onEvict) {
        Entry old = tabs.put(tab, new Entry(screen, onDataReload, onShow, onEvict));
        // A fresh registration is considered current, so any pending stale mark is dropped.
        stale.remove(tab);
        // onEvict runs after the new entry is stored. Re-registering the same screen does not
        // evict it.
        if (old != null && old.screen() != screen && old.onEvict() != null) old.onEvict().run();
    }

    /** Called when the owning screen closes; evicts {@code tab} if {@code screen} is still its live instance and workspace keeping is off. */
    static void closed(String tab, Screen screen) {
        Entry e = tabs.get(tab);
        if (e != null && e.screen() == screen && !Settings.keepWorkspace) evict(tab);
    }

    /** Show {@code tab}'s retained screen. False if none was built or workspace keeping is off. */
    public static boolean show(String tab) {
        // With workspace keeping off, every retained screen is evicted and the caller must build a
        // new one.
        if (!Settings.keepWorkspace) { clear(); return false; }
        Entry e = tabs.get(tab);
        if (e == null) return false;
        StudioFrame.rememberTab(tab);
        // remove() returns true only if the tab was marked, so the reload runs once. It runs
        // before the screen is set, so the screen opens with fresh data.
        if (stale.remove(tab) && e.onDataReload() != null) e.onDataReload().run();
        Minecraft mc = Minecraft.getInstance();
        // Skipped when this screen is already open, so it is not set again.
        if (mc.screen != e.screen()) mc.setScreen(e.screen());
        if (e.onShow() != null) e.onShow().run();
        return true;
    }

    public static void evict(String tab) {
        stale.remove(tab);
        Entry e = tabs.remove(tab);
        if (e != null && e.onEvict() != null) e.onEvict().run();
    }

    public static void clear() {
        // Evict callbacks run for every entry before the maps are emptied.
        for (Entry e : tabs.values()) if (e.onEvict() != null) e.onEvict().run();
        tabs.clear();
        stale.clear();
    }

    /** Data reload: refresh the retained screen showing right now, mark the rest stale. */
    public static void dataReloaded() {
        Screen current = Minecraft.getInstance().screen;
        for (var e : tabs.entrySet()) {
            // Identity comparison: only the entry whose screen is open right now reloads
            // immediately.
            if (e.getValue().screen() == current) {
                if (e.getValue().onDataReload() != null) e.getValue().onDataReload().run();
            } else {
                stale.add(e.getKey());
            }
        }
    }

    private StudioSession() {}
}
