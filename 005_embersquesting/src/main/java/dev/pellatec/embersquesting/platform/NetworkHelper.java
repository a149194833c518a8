package dev.pellatec.embersquesting.platform;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/** Sends the mod's payloads through the loader's network; the loader part supplies the implementation. */
public interface NetworkHelper {

    /** The loader's implementation, loaded once. */
    static NetworkHelper getInstance() {
        return Services.NETWORK;
    }

    void sendToPlayer(ServerPlayer player, CustomPacketPayload payload);

    void sendToServer(CustomPacketPayload payload);
}
