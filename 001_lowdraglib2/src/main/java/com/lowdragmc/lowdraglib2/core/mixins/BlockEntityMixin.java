package com.lowdragmc.lowdraglib2.core.mixins;

import com.lowdragmc.lowdraglib2.syncdata.holder.IPersistManagedHolder;
import com.lowdragmc.lowdraglib2.syncdata.holder.ISyncMangedHolder;
import com.lowdragmc.lowdraglib2.syncdata.holder.blockentity.ISyncPersistRPCBlockEntity;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Joins managed block entities to the block entity's life: their saved fields go into its save data and come back
 * from it, their synced fields make its update tag, and once in a level they sync on its async thread.
 */
@Mixin(BlockEntity.class)
public abstract class BlockEntityMixin {
    /** The update tag's key for the first sync's data. */
    private static final String SYNC = "sync";

    @Inject(method = "onLoad", at = @At("RETURN"))
    private void ldlib2$attachToAsyncThread(CallbackInfo ci) {
        if ((Object) this instanceof ISyncPersistRPCBlockEntity holder) {
            holder.attachToAsyncThread();
        }
    }

    @Inject(method = "saveWithoutMetadata", at = @At("RETURN"))
    private void ldlib2$saveManaged(ValueOutput output, CallbackInfo ci) {
        if ((Object) this instanceof IPersistManagedHolder holder) {
            holder.saveManagedPersistentData(output, false);
        }
    }

    @Inject(method = "loadWithComponents", at = @At("RETURN"))
    private void ldlib2$loadManaged(ValueInput input, CallbackInfo ci) {
        if ((Object) this instanceof IPersistManagedHolder holder) {
            holder.loadManagedPersistentData(input);
        }
        if ((Object) this instanceof ISyncMangedHolder holder) {
            input.read(SYNC, CompoundTag.CODEC).ifPresent(tag -> holder.deserializeInitialData(input.lookup(), tag));
        }
    }

    @Inject(method = "getUpdateTag", at = @At("HEAD"), cancellable = true)
    private void ldlib2$updateTag(HolderLookup.Provider registries, CallbackInfoReturnable<CompoundTag> cir) {
        if ((Object) this instanceof ISyncMangedHolder holder) {
            var tag = new CompoundTag();
            tag.put(SYNC, holder.serializeInitialData(registries));
            cir.setReturnValue(tag);
        }
    }
}
