package dev.pellatec.kubejsstudio.mixin;

import com.google.gson.JsonElement;

import dev.pellatec.kubejsstudio.core.introspect.RawDataStore;

import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.neoforged.neoforge.event.ModifyRecipeJsonsEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Resets the captured recipe data whenever the event is constructed:
 *
 * <ul>
 *   <li>the {@code RawDataStore} Kube slot is cleared first;
 *   <li>the vanilla slot is filled with the recipe JSONs passed to the event.
 * </ul>
 *
 * Not Studio-gated.
 */
@Mixin(value = ModifyRecipeJsonsEvent.class, remap = false)
public abstract class ModifyRecipeJsonsEventMixin {

    /**
     * At RETURN the constructor has finished, so the recipe map passed in is already in place.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void kjs$captureRawData(RegistryOps<JsonElement> ops, Map<Identifier, JsonElement> recipeJsons, CallbackInfo ci) {
        // Clearing the Kube slot first keeps Kube recipes from an earlier load from standing
        // beside these vanilla recipes until the KubeJS capture stores new ones.
        RawDataStore.replaceKubeRecipes(Map.of());
        RawDataStore.replaceVanillaRecipes(recipeJsons);
    }
}
