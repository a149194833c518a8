// Stand-in for the client's player: it sees the server player's inventory and game mode and follows its position and level, as a singleplayer world keeps them in sync.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public class LocalPlayer extends Player {

    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    private final Player serverPlayer;

    public LocalPlayer(ClientLevel level, Player serverPlayer) {
        super(level, serverPlayer.getUUID(), serverPlayer.getScoreboardName());
        this.serverPlayer = serverPlayer;
        this.inventoryMenu = new InventoryMenu(getInventory(), true, this);
        this.containerMenu = inventoryMenu;
    }

    @Override
    public Inventory getInventory() {
        return serverPlayer.getInventory();
    }

    @Override
    public ItemStack getMainHandItem() {
        return serverPlayer.getMainHandItem();
    }

    @Override
    public boolean isCreative() {
        return serverPlayer.isCreative();
    }

    /** Takes the server player's position and dimension, as the client does each tick once the server sends them. */
    @Override
    public void tick() {
        super.tick();
        Vec3 at = serverPlayer.position();
        setPos(at.x, at.y, at.z);
        ((ClientLevel) level()).setDimension(serverPlayer.level().dimension());
    }

    /** Shows a message in the player's chat. */
    public void sendSystemMessage(Component message) {
        Minecraft.getInstance().gui.getChat().addMessage(message);
    }

    @Override
    public void displayClientMessage(Component message, boolean overlay) {
        if (overlay) {
            Minecraft.getInstance().gui.setOverlayMessage(message, false);
        } else {
            sendSystemMessage(message);
        }
    }

    /** What the player may do: the host of a singleplayer world has the server's own operator level. */
    public PermissionSet permissions() {
        return LevelBasedPermissionSet.OWNER;
    }

    /** Closes the open container; the player's own inventory menu is what stays open. */
    public void closeContainer() {
        containerMenu = inventoryMenu;
    }
}
