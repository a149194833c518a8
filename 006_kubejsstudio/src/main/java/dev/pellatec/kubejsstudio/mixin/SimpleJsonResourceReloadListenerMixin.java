/*
 * Copies raw JSON into RawDataStore each time a data directory is scanned. The recipes directory
 * feeds the vanilla recipe store, the loot data directory feeds the loot table store, and other
 * directories are ignored.
 */
package dev.pellatec.kubejsstudio.mixin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import dev.pellatec.kubejsstudio.core.introspect.RawDataStore;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.world.level.storage.loot.LootDataType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Captures the raw recipe and loot table JSON as it is loaded.
 */
@Mixin(SimpleJsonResourceReloadListener.class)
public abstract class SimpleJsonResourceReloadListenerMixin {

    /**
     * Injected at RETURN, so output already holds every parsed file of the scanned directory.
     */
    @Inject(
            method = "scanDirectory",
            at = @At("RETURN")
    )
    private static void kjs$captureRawData(
            ResourceManager resourceManager,
            String directory,
            Gson gson,
            Map<ResourceLocation, JsonElement> output,
            CallbackInfo ci
    ) {
        // The recipe case is checked first, and the loot directory name is read from the
        // LootDataType constant rather than written out.
        if ("recipes".equals(directory)) {
            RawDataStore.replaceVanillaRecipes(output);
        } else if (LootDataType.f_278413_.m_278624_().equals(directory)) {
            RawDataStore.replaceLootTables(output);
        }
    }
}
