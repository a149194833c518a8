package com.lowdragmc.lowdraglib2.async;

import com.lowdragmc.lowdraglib2.LDLib2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

/**
 * A level's async thread. Every period, a twentieth of a second, it runs each added logic as many times as it was
 * added, then the period tasks those logics asked for. A logic or task that throws is logged and stops nothing else.
 */
public final class AsyncThreadData {
    private static final long PERIOD_NANOS = 50_000_000L;
    private static final Map<ServerLevel, AsyncThreadData> DATA = new WeakHashMap<>();
    /** The running period's tasks by key, set on the async thread while its logics run. */
    private static final ThreadLocal<Map<Object, PeriodTask>> PERIOD_TASKS = new ThreadLocal<>();

    private final WeakReference<ServerLevel> level;
    private final MinecraftServer server;
    /** How many times each logic was added, by identity. */
    private final Map<IAsyncLogic, Integer> logics = new IdentityHashMap<>();
    /** Each logic as many times as it was added; rebuilt at the start of a period after a change. */
    private List<IAsyncLogic> running = List.of();
    private boolean changed;
    @Nullable
    private Thread thread;
    private volatile long periodID;

    private AsyncThreadData(ServerLevel level) {
        this.level = new WeakReference<>(level);
        this.server = level.getServer();
    }

    public static synchronized AsyncThreadData getOrCreate(ServerLevel level) {
        return DATA.computeIfAbsent(level, AsyncThreadData::new);
    }

    /** Adds a logic; added again, it runs once more each period. The thread starts with the first logic. */
    public void addAsyncLogic(IAsyncLogic logic) {
        synchronized (logics) {
            logics.merge(logic, 1, Integer::sum);
            changed = true;
            if (thread == null) {
                thread = new Thread(this::loop, "LDLib Async Thread");
                thread.setDaemon(true);
                thread.start();
            }
        }
    }

    /** Takes back one addition of the logic; it stops running once removed as often as it was added. */
    public void removeAsyncLogic(IAsyncLogic logic) {
        synchronized (logics) {
            Integer count = logics.get(logic);
            if (count == null) {
                return;
            }
            if (count == 1) {
                logics.remove(logic);
            } else {
                logics.put(logic, count - 1);
            }
            changed = true;
        }
    }

    /** The number of the latest period. */
    public long getPeriodID() {
        return periodID;
    }

    /**
     * The running period's task under {@code key}, made by {@code factory} on the first ask; null outside a period,
     * that is, on any thread but an async thread while its logics run. The tasks run once the logics are done.
     */
    @Nullable
    @SuppressWarnings("unchecked")
    public static <T extends PeriodTask> T periodTask(Object key, Supplier<T> factory) {
        Map<Object, PeriodTask> tasks = PERIOD_TASKS.get();
        return tasks == null ? null : (T) tasks.computeIfAbsent(key, k -> factory.get());
    }

    private boolean isLive() {
        return level.get() != null && server.isRunning();
    }

    private void loop() {
        long next = System.nanoTime();
        while (isLive()) {
            runPeriod();
            next += PERIOD_NANOS;
            long now = System.nanoTime();
            if (next < now) {
                // A period that ran late is not made up for with a burst of periods.
                next = now;
            }
            while ((now = System.nanoTime()) < next) {
                LockSupport.parkNanos(next - now);
            }
        }
        synchronized (logics) {
            thread = null;
        }
        synchronized (AsyncThreadData.class) {
            DATA.values().remove(this);
        }
    }

    private void runPeriod() {
        List<IAsyncLogic> current;
        synchronized (logics) {
            if (changed) {
                List<IAsyncLogic> all = new ArrayList<>();
                logics.forEach((logic, count) -> {
                    for (int i = 0; i < count; i++) {
                        all.add(logic);
                    }
                });
                running = all;
                changed = false;
            }
            current = running;
        }
        long id = ++periodID;
        Map<Object, PeriodTask> tasks = new LinkedHashMap<>();
        PERIOD_TASKS.set(tasks);
        try {
            for (IAsyncLogic logic : current) {
                try {
                    logic.asyncTick(id);
                } catch (Throwable e) {
                    LDLib2.LOGGER.error("Async logic {} failed in period {}", logic, id, e);
                }
            }
        } finally {
            PERIOD_TASKS.remove();
        }
        tasks.forEach((key, task) -> {
            try {
                task.run(server);
            } catch (Throwable e) {
                LDLib2.LOGGER.error("Period task {} failed in period {}: {}", key, id, e.toString());
            }
        });
    }

    /** Work gathered during a period and run once at its end, with the server. */
    @FunctionalInterface
    public interface PeriodTask {
        void run(MinecraftServer server);
    }
}
