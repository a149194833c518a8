/*
 * Captures a box of blocks into a structure-file compound when the wand is used on two blocks on
 * the server. The first click stores a corner and its dimension per player in the two static maps.
 * The next click in the same dimension takes both back out, orders the corners, checks the size
 * against MAX, builds the compound in capture and sends it compressed in a payload. A click in
 * another dimension starts over with a new first corner.
 */
package dev.pellatec.embersquesting.item;

import dev.pellatec.embersquesting.net.S2CSceneCapturePayload;
import dev.pellatec.embersquesting.platform.NetworkHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The scene wand: a click on a block marks one corner, a click on another the opposite corner,
 * and the blocks between them are captured as a structure file and sent to the player, whose
 * client keeps it in the mod's resource pack for scene content to show.
 */
public class SceneWandItem extends Item {
    /** The longest edge a capture may have. */
    static final int MAX = 48;
    /** The first corner each player marked, waiting for the second. */
    private static final Map<UUID, BlockPos> corners = new HashMap<>();
    /** The dimension each waiting first corner was marked in. */
    private static final Map<UUID, ResourceKey<Level>> dimensions = new HashMap<>();

    public SceneWandItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // On the client the click is only answered; corners are kept only on the server.
        if (!(context.getPlayer() instanceof ServerPlayer player)) {
            return InteractionResult.SUCCESS;
        }
        BlockPos pos = context.getClickedPos();
        // Both entries are removed on every click, so a second click either completes the capture
        // or replaces the waiting corner, and no stale corner is left behind.
        BlockPos first = corners.remove(player.getUUID());
        ResourceKey<Level> firstDimension = dimensions.remove(player.getUUID());
        if (first == null || !context.getLevel().dimension().equals(firstDimension)) {
            corners.put(player.getUUID(), pos);
            dimensions.put(player.getUUID(), context.getLevel().dimension());
            player.displayClientMessage(Component.translatable("embersquesting.scene.corner",
                    pos.getX(), pos.getY(), pos.getZ()), true);
            return InteractionResult.SUCCESS;
        }
        // Orders each axis so min is the low corner, whichever one was clicked first.
        BlockPos min = new BlockPos(Math.min(first.getX(), pos.getX()), Math.min(first.getY(), pos.getY()),
                Math.min(first.getZ(), pos.getZ()));
        BlockPos max = new BlockPos(Math.max(first.getX(), pos.getX()), Math.max(first.getY(), pos.getY()),
                Math.max(first.getZ(), pos.getZ()));
        // Differences count the steps between blocks: corners at x 0 and 47 differ by 47 and give
        // 48 blocks, the largest allowed, while x 0 and 48 fail.
        if (max.getX() - min.getX() >= MAX || max.getY() - min.getY() >= MAX || max.getZ() - min.getZ() >= MAX) {
            player.displayClientMessage(Component.translatable("embersquesting.scene.too_big", MAX), true);
            return InteractionResult.FAIL;
        }
        // Named after the low corner, so two captures with the same low corner get the same name.
        String name = "capture_" + min.getX() + "_" + min.getY() + "_" + min.getZ();
        NetworkHelper.getInstance().sendToPlayer(player,
                new S2CSceneCapturePayload(name, bytes(capture(context.getLevel(), min, max))));
        return InteractionResult.SUCCESS;
    }

    /** The blocks from {@code min} to {@code max} as a structure: its size, its palette and each non-air block. */
    static CompoundTag capture(Level level, BlockPos min, BlockPos max) {
        // Insertion order keeps each state's index equal to its position in the palette list
        // written below.
        Map<BlockState, Integer> palette = new LinkedHashMap<>();
        ListTag blocks = new ListTag();
        for (int x = min.getX(); x <= max.getX(); x++) {
            for (int y = min.getY(); y <= max.getY(); y++) {
                for (int z = min.getZ(); z <= max.getZ(); z++) {
                    BlockState state = level.getBlockState(new BlockPos(x, y, z));
                    if (state.isAir()) {
                        continue;
                    }
                    CompoundTag block = new CompoundTag();
                    // Positions are relative to min, so the box's low corner is 0, 0, 0.
                    block.put("pos", ints(x - min.getX(), y - min.getY(), z - min.getZ()));
                    // computeIfAbsent hands out the next free index: the first state seen gets 0,
                    // the next new one gets 1, and a repeated state reuses its index.
                    block.putInt("state", palette.computeIfAbsent(state, ignored -> palette.size()));
                    blocks.add(block);
                }
            }
        }
        ListTag states = new ListTag();
        palette.keySet().forEach(state -> states.add(NbtUtils.writeBlockState(state)));
        CompoundTag structure = new CompoundTag();
        // Both corners lie inside the box, hence the +1: corners at x 3 and 5 give a width of 3.
        structure.put("size", ints(max.getX() - min.getX() + 1, max.getY() - min.getY() + 1, max.getZ() - min.getZ() + 1));
        structure.put("palette", states);
        structure.put("blocks", blocks);
        // No entities are captured, so the list is written empty.
        structure.put("entities", new ListTag());
        return structure;
    }

    private static ListTag ints(int... values) {
        ListTag list = new ListTag();
        for (int value : values) {
            list.add(IntTag.valueOf(value));
        }
        return list;
    }

    /**
     * Writes the structure as compressed NBT into memory; an IOException is rethrown unchecked.
     */
    private static byte[] bytes(CompoundTag structure) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            NbtIo.writeCompressed(structure, out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
