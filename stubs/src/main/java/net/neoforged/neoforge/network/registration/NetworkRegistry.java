// Stand-in for NeoForge's payload registry: moves payloads between the server and the clients of the stand-in game,
// encoded to bytes by their stream codec on one side and decoded on the other.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.connection.ConnectionType;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    private static final Map<Identifier, Entry<?>> PAYLOADS = new ConcurrentHashMap<>();

    private NetworkRegistry() {
    }

    static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, boolean toClient) {
        if (PAYLOADS.putIfAbsent(type.id(), new Entry<>(codec, handler, toClient)) != null) {
            throw new IllegalStateException("Payload " + type.id() + " is already registered");
        }
    }

    /** Whether the client takes payloads of this type: both sides run the same mods here, so those registered to it. */
    public static boolean hasChannel(CustomPacketPayload.Type<?> type) {
        Entry<?> entry = PAYLOADS.get(type.id());
        return entry != null && entry.toClient;
    }

    /** Sends to the client whose player is {@code receiver}; it handles the payload on the client thread's next tick. */
    public static void sendToClient(CustomPacketPayload payload, RegistryAccess registryAccess, Player receiver) {
        Entry<?> entry = entry(payload, true);
        byte[] bytes = entry.write(payload, registryAccess);
        Minecraft.getInstance().execute(() -> entry.read(bytes, receiver.level().registryAccess(), receiver));
    }

    /** Sends to the integrated server, which handles the payload as coming from the client's player. */
    public static void sendToServer(CustomPacketPayload payload) {
        Entry<?> entry = entry(payload, false);
        Minecraft minecraft = Minecraft.getInstance();
        byte[] bytes = entry.write(payload, minecraft.getConnection().registryAccess());
        MinecraftServer server = minecraft.getSingleplayerServer();
        ServerPlayer sender = server.getPlayerList().getPlayer(minecraft.player.getUUID());
        server.execute(() -> entry.read(bytes, server.registryAccess(), sender));
    }

    private static Entry<?> entry(CustomPacketPayload payload, boolean toClient) {
        Entry<?> entry = PAYLOADS.get(payload.type().id());
        if (entry == null || entry.toClient != toClient) {
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered to go to the "
                    + (toClient ? "client" : "server"));
        }
        return entry;
    }

    private record Entry<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler, boolean toClient) {

        @SuppressWarnings("unchecked")
        byte[] write(CustomPacketPayload payload, RegistryAccess registries) {
            ByteBuf buffer = Unpooled.buffer();
            codec.encode(new RegistryFriendlyByteBuf(buffer, registries, ConnectionType.NEOFORGE), (T) payload);
            byte[] bytes = new byte[buffer.readableBytes()];
            buffer.readBytes(bytes);
            return bytes;
        }

        void read(byte[] bytes, RegistryAccess registries, Player receiver) {
            RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(bytes), registries,
                    ConnectionType.NEOFORGE);
            T payload = codec.decode(buffer);
            if (buffer.isReadable()) {
                throw new IllegalStateException("Payload " + payload.type().id() + " left " + buffer.readableBytes() + " bytes unread");
            }
            handler.handle(payload, () -> receiver);
        }
    }
}
