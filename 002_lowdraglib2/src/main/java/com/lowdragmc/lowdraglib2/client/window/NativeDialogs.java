package com.lowdragmc.lowdraglib2.client.window;

import com.mojang.blaze3d.systems.RenderSystem;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.sdl.SDLDialog;
import org.lwjgl.sdl.SDLError;
import org.lwjgl.sdl.SDLProperties;
import org.lwjgl.sdl.SDL_DialogFileCallback;
import org.lwjgl.system.MemoryUtil;

/**
 * SDL3 native dialogs, non-modal. Callbacks may fire on an SDL thread; we hop back
 * to {@link Minecraft#execute(Runnable)} before touching any UI state.
 */
public final class NativeDialogs {

    private static final AtomicLong NEXT_ID = new AtomicLong(1);
    private static final Map<Long, BiConsumer<@Nullable String, @Nullable String>> PENDING =
        new ConcurrentHashMap<>();

    @Nullable
    private static SDL_DialogFileCallback callback;

    private NativeDialogs() {}

    /**
     * Pop a folder picker scoped to {@code parentWindow} (its native
     * window handle, or 0 for no parent). Non-modal: Minecraft keeps
     * rendering while the OS dialog is open.
     */
    public static void selectFolder(long parentWindow, String title, @Nullable File initialDir,
                                    BiConsumer<@Nullable String, @Nullable String> done) {
        RenderSystem.assertOnRenderThread();
        if (callback == null) {
            // Created once and kept in a static field so the native callback stays referenced
            // across dialogs. One shared callback serves every request, and the id passed as
            // userdata tells them apart.
            callback = SDL_DialogFileCallback.create(NativeDialogs::onResult);
        }
        long id = NEXT_ID.getAndIncrement();
        // Registered before the dialog is shown, so a result delivered right away still finds its
        // consumer.
        PENDING.put(id, done);

        int props = SDLProperties.SDL_CreateProperties();
        try {
            if (parentWindow != 0) {
                SDLProperties.SDL_SetPointerProperty(props, "SDL.filedialog.window", parentWindow);
            }
            if (initialDir != null) {
                SDLProperties.SDL_SetStringProperty(props, "SDL.filedialog.location", initialDir.getAbsolutePath());
            }
            SDLProperties.SDL_SetStringProperty(props, "SDL.filedialog.title", title);
            SDLProperties.SDL_SetBooleanProperty(props, "SDL.filedialog.many", false);
            SDLDialog.SDL_ShowFileDialogWithProperties(SDLDialog.SDL_FILEDIALOG_OPENFOLDER, callback, id, props);
        } finally {
            SDLProperties.SDL_DestroyProperties(props);
        }
    }

    // SDL may invoke the callback on a non-render thread; trampoline the result
    // back to the render thread.
    private static void onResult(long userdata, long filelist, int filter) {
        // Removing rather than reading delivers each result at most once. A result whose id has no
        // entry is dropped.
        var done = PENDING.remove(userdata);
        if (done == null) return;
        String path = null;
        String error = null;
        if (filelist == 0) {
            // A null list means an error; cancellation gives filelist != 0
            // with *filelist == NULL.
            error = SDLError.SDL_GetError();
            if (error == null || error.isEmpty()) error = "unknown error";
        } else {
            long first = MemoryUtil.memGetAddress(filelist);
            // Only the first entry is read, since "many" is false. A null first entry means the
            // dialog was cancelled, so both arguments reach the consumer as null.
            if (first != 0) path = MemoryUtil.memUTF8(first);
        }
        // Effectively final copies, so the lambda can capture them.
        String picked = path;
        String failed = error;
        Minecraft.getInstance().execute(() -> done.accept(picked, failed));
    }
}
