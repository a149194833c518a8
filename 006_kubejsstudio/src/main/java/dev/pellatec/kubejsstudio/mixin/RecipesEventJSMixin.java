/*
 * Snapshots KubeJS's recipe set during its recipe event. Just before post first calls
 * runInParallel, the original recipes and the script-added ones are copied into one ordered map.
 * That map is handed to RawDataStore and replaces the KubeJS recipes it held.
 */
package dev.pellatec.kubejsstudio.mixin;

import com.google.gson.JsonElement;

import dev.pellatec.kubejsstudio.core.introspect.RawDataStore;
import dev.pellatec.kubejsstudio.core.introspect.RecipeCapture;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeManager;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@SuppressWarnings("UnusedMixin")
@Pseudo
@Mixin(targets = "dev.latvian.mods.kubejs.recipe.RecipesEventJS", remap = false)
public abstract class RecipesEventJSMixin {

    /**
     * Mirror KubeJS's final recipe set, including recipes added by scripts that never enter
     * {@code originalRecipes}.
     */
    @Inject(method = "post", at = @At(value = "INVOKE",
            target = "Ldev/latvian/mods/kubejs/recipe/RecipesEventJS;runInParallel(Ljava/util/concurrent/Callable;)Ljava/lang/Object;",
            ordinal = 0, remap = false),
            remap = false)
    private void kubeJSStudio$captureFinalRecipes(
            RecipeManager recipeManager,
            Map<ResourceLocation, JsonElement> output,
            CallbackInfo ci
    ) throws ReflectiveOperationException {
        // LinkedHashMap keeps insertion order, so original recipes come before script-added ones.
        Map<ResourceLocation, JsonElement> recipes = new LinkedHashMap<>();
        for (Object recipe : this.originalRecipes.values())
            RecipeCapture.add(recipes, recipe);
        for (Object recipe : this.addedRecipes)
            RecipeCapture.add(recipes, recipe);
        // A ReflectiveOperationException from RecipeCapture.add escapes before this call, which
        // leaves the store unchanged.
        RawDataStore.replaceKubeRecipes(recipes);
    }

    @Shadow(remap = false)
    @Final
    public Map<?, ?> originalRecipes;

    @Shadow(remap = false)
    @Final
    public Collection<?> addedRecipes;
}
