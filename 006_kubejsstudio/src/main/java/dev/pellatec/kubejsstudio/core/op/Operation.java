package dev.pellatec.kubejsstudio.core.op;

import java.util.List;
import java.util.Set;

/**
 * One requested change to the pack. The {@code sealed} hierarchy makes each
 * subtype exhaustively switchable.
 */
public sealed interface Operation permits AddRecipe, RecipeJson, RemoveRecipe, BulkRemoveRecipes, KubeScript, EditTag,
        EditLoot, RemoveOverride, SetProperty, SetAppearance, CreateEntry {

    /** The backends allowed to render this operation. */
    Set<Backend> supportedBackends();

    /** The backend currently selected for this operation. */
    Backend backend();

    /** Switch the backend. Callers must only pass a backend in {@link #supportedBackends()}. */
    void setBackend(Backend backend);

    /** Problems that would block generating this operation. Empty means valid. */
    List<String> validate();

    /** Short, human-readable description shown in the UI. */
    String summary();
}
