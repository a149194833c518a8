package dev.pellatec.kubejsstudio.core.op;

import java.util.List;

/**
 * Rules for managing the pending-operation list: identity, replacement and
 * backend selection.
 */
public final class PendingOps {

    /** The recipe id an operation targets, or {@code null} if it is not recipe-scoped. */
    public static String recipeTarget(Operation op) {
        // Any other operation type is treated as not recipe-scoped.
        if (op instanceof AddRecipe r) return r.recipeId();
        if (op instanceof RecipeJson r) return r.targetId();
        if (op instanceof KubeScript k) return k.targetId();
        if (op instanceof RemoveRecipe r) return r.targetId();
        return null;
    }

    /**
     * Replaces {@code old} in {@code pending} with {@code op} in place, or appends
     * {@code op} when {@code old} is not present. Keeps the original queue position.
     *
     * @return {@code true} when {@code old} was replaced, {@code false} when appended.
     */
    public static boolean replace(List<Operation> pending, Operation old, Operation op) {
        // The list is matched with equals, and only the first equal element is replaced.
        int i = pending.indexOf(old);
        if (i < 0) {
            pending.add(op);
            return false;
        }
        pending.set(i, op);
        return true;
    }

    /**
     * Selects {@code backend} on {@code op} when it is supported.
     *
     * @return {@code true} when the selection changed, {@code false} when it was a
     *         no-op or unsupported.
     */
    public static boolean setBackend(Operation op, Backend backend) {
        // An unsupported backend is rejected before op.setBackend runs, which keeps the Operation
        // contract. Picking the backend already selected reports no change.
        if (op.backend() == backend || !op.supportedBackends().contains(backend)) return false;
        op.setBackend(backend);
        return true;
    }

    private PendingOps() {}
}
