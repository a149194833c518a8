/*
 * Wires the mod's custom packets into NeoForge and supplies the sending half of NetworkHelper. The
 * static register method must run inside the payload-registration event; it declares eleven
 * server-to-client payloads, whose handlers hand the decoded payload to client-side stores or
 * screens, and eleven client-to-server payloads, whose handlers act for the sending player. For
 * submit, accept and abandon, the server action's result goes to Refusal.tell for that same
 * player; the remaining server actions are called without their result being relayed here. Shared
 * code sends packets through the two instance methods, which delegate straight to NeoForge's
 * distributors.
 */
package dev.pellatec.embersquesting.neoforge;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.Emergency;
import dev.pellatec.embersquesting.client.Glow;
import dev.pellatec.embersquesting.client.LocateResults;
import dev.pellatec.embersquesting.client.SceneCaptures;
import dev.pellatec.embersquesting.client.editor.ClientTemplates;
import dev.pellatec.embersquesting.client.ui.QuestScreen;
import dev.pellatec.embersquesting.edit.QuestEditor;
import dev.pellatec.embersquesting.net.C2SAbandonPayload;
import dev.pellatec.embersquesting.net.C2SAcceptPayload;
import dev.pellatec.embersquesting.net.C2SClaimAllPayload;
import dev.pellatec.embersquesting.net.C2SClaimPayload;
import dev.pellatec.embersquesting.net.C2SClickActionPayload;
import dev.pellatec.embersquesting.net.C2SEditPayload;
import dev.pellatec.embersquesting.net.C2SEditorModePayload;
import dev.pellatec.embersquesting.net.C2SEmergencyPayload;
import dev.pellatec.embersquesting.net.C2SLocatePayload;
import dev.pellatec.embersquesting.net.C2SSaveTemplatePayload;
import dev.pellatec.embersquesting.net.C2SSubmitTaskPayload;
import dev.pellatec.embersquesting.net.S2CEditResultPayload;
import dev.pellatec.embersquesting.net.S2CEmergencyPayload;
import dev.pellatec.embersquesting.net.S2CGlowPayload;
import dev.pellatec.embersquesting.net.S2CLocateResultPayload;
import dev.pellatec.embersquesting.net.S2COpenBookPayload;
import dev.pellatec.embersquesting.net.S2CProgressPayload;
import dev.pellatec.embersquesting.net.S2CQuestBookPayload;
import dev.pellatec.embersquesting.net.S2CRefusalPayload;
import dev.pellatec.embersquesting.net.S2CSceneCapturePayload;
import dev.pellatec.embersquesting.net.S2CStagesPayload;
import dev.pellatec.embersquesting.net.S2CTemplatesPayload;
import dev.pellatec.embersquesting.platform.NetworkHelper;
import dev.pellatec.embersquesting.server.ClickActionRunner;
import dev.pellatec.embersquesting.server.EmergencyItems;
import dev.pellatec.embersquesting.server.Locator;
import dev.pellatec.embersquesting.server.QuestEngine;
import dev.pellatec.embersquesting.server.Refusal;
import dev.pellatec.embersquesting.server.RewardEngine;
import dev.pellatec.embersquesting.server.TaskRunner;

import java.util.OptionalInt;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * NeoForge payload registration (CustomPacketPayload model). S2C payloads route to the
 * client-side handlers; C2S payloads route to the server action classes, with quest engine
 * and task results passed on to Refusal.tell.
 */
public class NeoForgeNetwork implements NetworkHelper {

    public static void register(RegisterPayloadHandlersEvent event) {
        // All payloads below share this one registrar and its version string "1"; the client and
        // server must register matching versions to talk, so changing it splits old and new
        // installs.
        PayloadRegistrar registrar = event.registrar("1");

        // --- Server → Client ---------------------------------------------------------
        registrar.playToClient(S2CQuestBookPayload.TYPE, S2CQuestBookPayload.STREAM_CODEC,
                (payload, context) -> ClientQuests.accept(payload));
        // Quest-book, progress, stages, edit-result and refusal payloads all go to
        // ClientQuests.accept; Java picks the overload from each lambda's payload type, so every
        // one of these types needs its own accept overload there.
        registrar.playToClient(S2CProgressPayload.TYPE, S2CProgressPayload.STREAM_CODEC,
                (payload, context) -> ClientQuests.accept(payload));
        registrar.playToClient(S2CStagesPayload.TYPE, S2CStagesPayload.STREAM_CODEC,
                (payload, context) -> ClientQuests.accept(payload));
        registrar.playToClient(S2CEditResultPayload.TYPE, S2CEditResultPayload.STREAM_CODEC,
                (payload, context) -> ClientQuests.accept(payload));
        // Only the book and chapter fields are read; they are passed straight to the screen
        // opener.
        registrar.playToClient(S2COpenBookPayload.TYPE, S2COpenBookPayload.STREAM_CODEC,
                (payload, context) -> QuestScreen.open(payload.book(), payload.chapter()));
        registrar.playToClient(S2CTemplatesPayload.TYPE, S2CTemplatesPayload.STREAM_CODEC,
                (payload, context) -> ClientTemplates.accept(payload));
        registrar.playToClient(S2CLocateResultPayload.TYPE, S2CLocateResultPayload.STREAM_CODEC,
                (payload, context) -> LocateResults.accept(payload));
        registrar.playToClient(S2CGlowPayload.TYPE, S2CGlowPayload.STREAM_CODEC,
                (payload, context) -> Glow.accept(payload));
        registrar.playToClient(S2CSceneCapturePayload.TYPE, S2CSceneCapturePayload.STREAM_CODEC,
                (payload, context) -> SceneCaptures.accept(payload));
        registrar.playToClient(S2CEmergencyPayload.TYPE, S2CEmergencyPayload.STREAM_CODEC,
                (payload, context) -> Emergency.accept(payload));
        registrar.playToClient(S2CRefusalPayload.TYPE, S2CRefusalPayload.STREAM_CODEC,
                (payload, context) -> ClientQuests.accept(payload));

        // --- Client → Server ---------------------------------------------------------
        registrar.playToServer(C2SSubmitTaskPayload.TYPE, C2SSubmitTaskPayload.STREAM_CODEC,
                (payload, context) -> Refusal.tell((ServerPlayer) context.player(),
                        TaskRunner.submit((ServerPlayer) context.player(),
                                payload.questId(), payload.taskIndex())));
        // In every playToServer handler, context.player() is the packet's sender on the server,
        // which is why the ServerPlayer cast is used; the same player both performs the action and
        // receives any refusal message.
        registrar.playToServer(C2SAcceptPayload.TYPE, C2SAcceptPayload.STREAM_CODEC,
                (payload, context) -> Refusal.tell((ServerPlayer) context.player(),
                        QuestEngine.tryAccept((ServerPlayer) context.player(),
                                payload.questId())));
        // Client-requested abandons always pass false as the third argument; the quest id is the
        // only value the client controls.
        registrar.playToServer(C2SAbandonPayload.TYPE, C2SAbandonPayload.STREAM_CODEC,
                (payload, context) -> Refusal.tell((ServerPlayer) context.player(),
                        QuestEngine.tryAbandon((ServerPlayer) context.player(),
                                payload.questId(), false)));
        // A negative choice means no reward option was picked: choice -1 becomes
        // OptionalInt.empty(), while choice 2 becomes OptionalInt.of(2). The claim result is not
        // sent to Refusal.tell.
        registrar.playToServer(C2SClaimPayload.TYPE, C2SClaimPayload.STREAM_CODEC,
                (payload, context) -> RewardEngine.claim((ServerPlayer) context.player(),
                        payload.questId(),
                        payload.choice() < 0
                                ? OptionalInt.empty()
                                : OptionalInt.of(payload.choice())));
        // The payload carries no fields; only the sender's identity decides what is claimed.
        registrar.playToServer(C2SClaimAllPayload.TYPE, C2SClaimAllPayload.STREAM_CODEC,
                (payload, context) -> RewardEngine.claimAll((ServerPlayer) context.player()));
        // The whole edit payload is forwarded, so QuestEditor.apply reads its fields and alone
        // checks whether the sender may edit.
        registrar.playToServer(C2SEditPayload.TYPE, C2SEditPayload.STREAM_CODEC,
                (payload, context) -> QuestEditor.apply((ServerPlayer) context.player(),
                        payload));
        // Only the enabled flag from the payload is used to switch the sender's editor mode.
        registrar.playToServer(C2SEditorModePayload.TYPE, C2SEditorModePayload.STREAM_CODEC,
                (payload, context) -> QuestEditor.mode((ServerPlayer) context.player(),
                        payload.enabled()));
        // The whole template payload is forwarded to QuestEditor.saveTemplate together with the
        // sender.
        registrar.playToServer(C2SSaveTemplatePayload.TYPE, C2SSaveTemplatePayload.STREAM_CODEC,
                (payload, context) -> QuestEditor.saveTemplate((ServerPlayer) context.player(),
                        payload));
        // Click actions and locate requests share the same quest id plus key shape but go to
        // different server classes.
        registrar.playToServer(C2SClickActionPayload.TYPE, C2SClickActionPayload.STREAM_CODEC,
                (payload, context) -> ClickActionRunner.run((ServerPlayer) context.player(),
                        payload.questId(), payload.key()));
        registrar.playToServer(C2SLocatePayload.TYPE, C2SLocatePayload.STREAM_CODEC,
                (payload, context) -> Locator.run((ServerPlayer) context.player(),
                        payload.questId(), payload.key()));
        // The book id is taken as sent by the client and given to EmergencyItems.claim for the
        // sending player.
        registrar.playToServer(C2SEmergencyPayload.TYPE, C2SEmergencyPayload.STREAM_CODEC,
                (payload, context) -> EmergencyItems.claim((ServerPlayer) context.player(),
                        payload.book()));
    }

    @Override
    public void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        // Delegates to NeoForge, which sends the payload over that player's connection using the
        // codec registered above.
        PacketDistributor.sendToPlayer(player, payload);
    }

    /**
     * Relies on ClientPacketDistributor, which is client-only API; call this only from client-side
     * code.
     */
    @Override
    public void sendToServer(CustomPacketPayload payload) {
        // The payload type must have been registered with playToServer above, or NeoForge has no
        // codec to send it with.
        ClientPacketDistributor.sendToServer(payload);
    }
}
