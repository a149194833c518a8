/*
 * Redirects the newSimpleChannel call inside LDLNetworking.init. The channel keeps the same name
 * and protocol supplier, but both version predicates are wrapped in acceptMissingOr. A connecting
 * side that lacks this channel is then accepted instead of refused.
 */
package dev.pellatec.kubejsstudio.mixin;

import com.lowdragmc.lowdraglib2.networking.LDLNetworking;

import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Wraps each of LDLib's channel version predicates in {@code acceptMissingOr},
 * so the channel also accepts a remote side that lacks it.
 */
@Mixin(value = LDLNetworking.class, remap = false)
public class LDLNetworkingMixin {

    @Redirect(method = "init", at = @At(value = "INVOKE",
            target = "Lnet/minecraftforge/network/NetworkRegistry;newSimpleChannel(Lnet/minecraft/resources/ResourceLocation;Ljava/util/function/Supplier;Ljava/util/function/Predicate;Ljava/util/function/Predicate;)Lnet/minecraftforge/network/simple/SimpleChannel;"))
    private static SimpleChannel kjs$acceptServersWithoutLDLib(ResourceLocation name,
            Supplier<String> protocolVersion, Predicate<String> clientAccepted, Predicate<String> serverAccepted) {
        // The wrappers keep LDLib's own predicates, so a side that does have the channel must
        // still pass LDLib's version check.
        return NetworkRegistry.newSimpleChannel(name, protocolVersion,
                NetworkRegistry.acceptMissingOr(clientAccepted),
                NetworkRegistry.acceptMissingOr(serverAccepted));
    }
}
