/*
 * Writes one chapter holding one quest, boots a game and gives the only player a permission set,
 * then sends the editor-mode and delete-quest payloads straight from the client, ticking after
 * each. The server must refuse both. The player is not made an editor, and the edit reply comes
 * back with its id and a failure flag. The quest's file and the client's entry both remain.
 */
package dev.pellatec.embersquesting.client.editor;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.edit.EditOp;
import dev.pellatec.embersquesting.edit.Editors;
import dev.pellatec.embersquesting.net.C2SEditPayload;
import dev.pellatec.embersquesting.net.C2SEditorModePayload;
import dev.pellatec.embersquesting.platform.NetworkHelper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The server's side of editor rights: a player who is no gamemaster neither enters editor mode nor edits. */
class EditRightsTest {
    @TempDir
    static Path gameDir;

    @Test
    void aPlayerWithoutRightsIsRefusedEditorModeAndEdits() throws IOException {
        Path kept = gameDir.resolve("config/embersquesting/main/rights/kept.json");
        Files.createDirectories(kept.getParent());
        Files.writeString(kept.resolveSibling("chapter.json"), "{\"title\": \"Rights\"}");
        Files.writeString(kept, "{\"title\": \"Kept\"}");
        Main game = Main.boot(gameDir);
        ServerPlayer player = Minecraft.getInstance().getSingleplayerServer().getPlayerList().getPlayers().getFirst();
        // The refusals checked below are expected with this permission set already in place.
        player.setPermissions(LevelBasedPermissionSet.ALL);

        // What a client that skipped its own checks would send.
        NetworkHelper.getInstance().sendToServer(new C2SEditorModePayload(true));
        // A tick lets the queued payload be handled before the check runs.
        game.input("tick");
        assertFalse(Editors.isEditor(player));
        NetworkHelper.getInstance().sendToServer(new C2SEditPayload(7, List.of(new EditOp.DeleteQuest("rights/kept"))));
        game.input("tick");

        // The reply carries the id 7 given in the payload.
        assertEquals(7, ClientQuests.lastEdit().id());
        assertFalse(ClientQuests.lastEdit().ok());
        // The refused delete must leave both the file on disk and the client's copy of the book
        // untouched.
        assertTrue(Files.exists(kept));
        assertTrue(ClientQuests.book().quests().containsKey("rights/kept"));
    }
}
