package dev.pellatec.kubejsstudio.mixin;

import com.google.gson.JsonElement;

import dev.pellatec.kubejsstudio.core.introspect.RawDataStore;
import dev.pellatec.kubejsstudio.core.introspect.RecipeCapture;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Captures the final KubeJS recipe map after {@code applyChanges}. A @Pseudo mixin (string-targeted,
 * remap=false) against the KubeJS-internal event class. The map is copied, every removed recipe is
 * marked in the copy, and the result is stored in {@link RawDataStore}.
 */
@Pseudo
@Mixin(targets = "dev.latvian.mods.kubejs.recipe.RecipesKubeEvent", remap = false)
public abstract class RecipesKubeEventMixin {

    @Shadow(remap = false)
    @Final
    public Collection<?> removedRecipes;

    /**
     * At RETURN, applyChanges has already applied every change to the map.
     */
    @Inject(method = "applyChanges", at = @At("RETURN"), remap = false)
    private void kubeJSStudio$captureFinalRecipes(Map<Identifier, JsonElement> finalRecipes,
                                                  CallbackInfo ci) throws ReflectiveOperationException {
        // Copied so that marking removals leaves the map KubeJS uses untouched. LinkedHashMap
        // keeps its iteration order.
        var snapshot = new LinkedHashMap<Identifier, JsonElement>(finalRecipes);
        for (var removed : removedRecipes) {
            RecipeCapture.markRemoved(snapshot, removed);
        }
        RawDataStore.replaceKubeRecipes(snapshot);
    }
}
