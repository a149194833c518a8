package dev.pellatec.kubejsstudio.client;

import dev.pellatec.kubejsstudio.compat.Compat;
import dev.pellatec.kubejsstudio.core.apply.ApplyPipeline;
import dev.pellatec.kubejsstudio.core.introspect.GameState;
import dev.pellatec.kubejsstudio.core.op.Backend;
import dev.pellatec.kubejsstudio.core.op.CreateEntry;
import dev.pellatec.kubejsstudio.core.op.Operation;
import dev.pellatec.kubejsstudio.core.op.PendingOps;
import dev.pellatec.kubejsstudio.core.op.RemoveOverride;
import dev.pellatec.kubejsstudio.core.op.SetProperty;
import dev.pellatec.kubejsstudio.core.serializer.DatapackSerializer;
import dev.pellatec.kubejsstudio.core.serializer.GeneratedFile;
import dev.pellatec.kubejsstudio.core.serializer.KubeJsAssembler;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;

/**
 * The editor workspace: holds the pending operations awaiting an apply, and
 * builds, previews, and applies them.
 */
public final class Workspace {
    public static final Workspace INSTANCE = new Workspace();

    public static final String NAMESPACE = "kubejsstudio";

    /**
     * Every change below writes the list through PendingStore at once, so the pending ops outlive
     * a restart.
     */
    private final List<Operation> pending = new ArrayList<>();
    private final DatapackSerializer datapack = new DatapackSerializer();

    /**
     * Incremented on every change to the pending list or to an op's backend; comparing two reads
     * shows whether anything changed.
     */
    private int modCount;

    public int modCount() {
        return modCount;
    }

    /** Outcome of an apply: human-readable, never an exception. */
    public record Result(boolean ok, String message) {
    }

    /**
     * Returns the live list. Changes made through it skip modCount and PendingStore.
     */
    public List<Operation> pending() {
        return pending;
    }

    public void add(Operation op) {
        pending.add(op);
        modCount++;
        PendingStore.save(pending);
    }

    /** Swap a pending op for a replacement. */
    public void replace(Operation old, Operation op) {
        PendingOps.replace(pending, old, op);
        modCount++;
        PendingStore.save(pending);
    }

    /** Change the backend chosen for a pending op, if that backend is available. */
    public void setBackend(Operation op, Backend backend) {
        // Counts and persists only when the backend is available and PendingOps reports an actual
        // change.
        if (backendAvailable(backend) && PendingOps.setBackend(op, backend)) {
            modCount++;
            PendingStore.save(pending);
        }
    }

    /** Remove the pending op at index; no-op if out of range. */
    public void remove(int index) {
        if (index >= 0 && index < pending.size()) {
            pending.remove(index);
            modCount++;
            PendingStore.save(pending);
        }
    }

    /** Remove a set of pending ops; no-op if none are present. */
    public void removeAll(List<Operation> ops) {
        // removeAll is true only if at least one op was removed, so a list with no matches is not
        // persisted.
        if (pending.removeAll(ops)) {
            modCount++;
            PendingStore.save(pending);
        }
    }

    /** Whether a backend can be used: KubeJS ops need KubeJS installed. */
    public boolean backendAvailable(Backend backend) {
        return backend != Backend.KUBEJS || Compat.KUBEJS;
    }

    /** What an apply would write: the generated files, the summaries of overrides to remove, or the reason it can't. */
    public record Preview(List<GeneratedFile> files, List<String> resets, String error) {
    }

    /** Build what {@link #apply} would write without writing it. */
    public Preview preview() {
        if (GameState.server() == null) return new Preview(List.of(), List.of(), "Open a singleplayer world first");
        if (pending.isEmpty()) return new Preview(List.of(), List.of(), "Nothing to apply");
        List<GeneratedFile> files = new ArrayList<>();
        List<Operation> kube = new ArrayList<>();
        List<String> resets = new ArrayList<>();
        // Uses the same classification as apply(); keep the two loops in step, or the preview will
        // differ from what is written.
        for (Operation op : pending) {
            if (op instanceof RemoveOverride ro) {
                resets.add(ro.summary());
            } else if (op.backend() == Backend.KUBEJS) {
                if (!Compat.KUBEJS) return new Preview(List.of(), List.of(), "KubeJS is not installed");
                kube.add(op);
            } else if (datapack.supports(op)) {
                files.add(datapack.serialize(op));
            } else {
                return new Preview(List.of(), List.of(), "No datapack serializer for: " + op.summary());
            }
        }
        // KubeJS ops are collected first and assembled in one call, so they become files together
        // rather than one file per op.
        try {
            files.addAll(KubeJsAssembler.assemble(ApplyPipeline.kubejsRoot(), kube));
        } catch (UncheckedIOException e) {
            return new Preview(List.of(), List.of(), "Read failed: " + e.getCause().getMessage());
        }
        return new Preview(files, resets, null);
    }

    /**
     * Serialize each pending op and write it to the live world.
     * Ops with no serializer are rejected with a message before anything is
     * written. KubeJS ops are assembled together.
     */
    public Result apply() {
        MinecraftServer server = GameState.server();
        if (server == null) return new Result(false, "Open a singleplayer world first");
        if (pending.isEmpty()) return new Result(false, "Nothing to apply");

        List<GeneratedFile> files = new ArrayList<>();
        List<Operation> kube = new ArrayList<>();
        List<RemoveOverride> resets = new ArrayList<>();
        // This loop only classifies and rejects; it writes nothing, so a rejection here leaves
        // disk and the pending list unchanged.
        for (Operation op : pending) {
            if (op instanceof RemoveOverride ro) {
                resets.add(ro);
            } else if (op.backend() == Backend.KUBEJS) {
                if (!Compat.KUBEJS) return new Result(false, "KubeJS is not installed");
                kube.add(op);
            } else if (datapack.supports(op)) {
                files.add(datapack.serialize(op));
            } else {
                return new Result(false, "No datapack serializer for: " + op.summary());
            }
        }

        try {
            // Resets run before any file is written. If a later step throws, the resets may
            // already be applied while the pending list stays intact.
            ApplyPipeline.applyResets(resets);
            files.addAll(KubeJsAssembler.assemble(ApplyPipeline.kubejsRoot(), kube));
            ApplyPipeline.apply(server, files);
        } catch (IOException | UncheckedIOException e) {
            return new Result(false, "Write failed: " + e.getMessage());
        }

        // Property and registry changes, and resets of them, take effect only after a restart.
        boolean restart = false;
        // Decided before the clear below, since it reads the pending ops.
        for (Operation op : pending) {
            if (op instanceof SetProperty || op instanceof CreateEntry) restart = true;
        }
        for (RemoveOverride ro : resets) {
            if (ro.kind() == RemoveOverride.Kind.PROPERTY
                    || ro.kind() == RemoveOverride.Kind.REGISTRY)
                restart = true;
        }

        // Counted before clearing, so the message reports how many ops were applied.
        int n = pending.size();
        pending.clear();
        modCount++;
        PendingStore.save(pending);
        // The restart notice takes priority over the reload notice when both would apply.
        String status = restart ? "; restart to apply startup changes"
                : (Settings.autoReloadAfterApply ? ", reloading" : "; apply done, /reload to activate");
        return new Result(true, "Applied " + n + " change(s)" + status);
    }

    private Workspace() {
        // Runs once, when INSTANCE is created, restoring the ops persisted by PendingStore.
        pending.addAll(PendingStore.load());
    }
}
