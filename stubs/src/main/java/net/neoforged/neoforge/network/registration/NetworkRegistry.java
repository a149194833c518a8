// Stand-in for NeoForge's network registry: the payload types registered to the client, and delivery to it.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.connection.ConnectionType;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

import org.jetbrains.annotations.Nullable;

public final class NetworkRegistry {
    private static final Map<Identifier, Registration<?>> TO_CLIENT = new ConcurrentHashMap<>();

    private NetworkRegistry() {
    }

    static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        TO_CLIENT.put(type.id(), new Registration<>(codec, handler));
    }

    public static boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return TO_CLIENT.containsKey(type.id());
    }

    /**
     * Encodes the payload with its stream codec, decodes it again and hands it to its handler on the client thread,
     * for the client whose player is {@code player}.
     */
    public static void sendToClient(CustomPacketPayload payload, RegistryAccess registryAccess, @Nullable Player player) {
        Registration<?> registration = TO_CLIENT.get(payload.type().id());
        if (registration == null) {
            throw new IllegalStateException("No payload registered as " + payload.type().id());
        }
        registration.deliver(payload, registryAccess, player);
    }

    private record Registration<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler) {
        @SuppressWarnings("unchecked")
        void deliver(CustomPacketPayload payload, RegistryAccess registryAccess, @Nullable Player player) {
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), registryAccess, ConnectionType.NEOFORGE);
            codec.encode(buf, (T) payload);
            T received = codec.decode(buf);
            IPayloadContext context = () -> player;
            Minecraft.getInstance().execute(() -> handler.handle(received, context));
        }
    }
}
