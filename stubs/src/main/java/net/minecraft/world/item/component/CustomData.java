// Stand-in for Minecraft's custom data component: free-form NBT on a stack.
package net.minecraft.world.item.component;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;

public record CustomData(CompoundTag tag) {
    public static final CustomData EMPTY = new CustomData(new CompoundTag());
    private static final Codec<CompoundTag> SNBT = Codec.STRING.comapFlatMap(text -> {
        try {
            return DataResult.success(TagParser.parseCompoundFully(text));
        } catch (CommandSyntaxException e) {
            return DataResult.error(e::getMessage);
        }
    }, CompoundTag::toString);
    /** A compound, or its SNBT text. */
    public static final Codec<CustomData> CODEC = Codec.withAlternative(CompoundTag.CODEC, SNBT).xmap(CustomData::new, CustomData::tag);

    public CompoundTag copyTag() {
        return tag.copy();
    }

    public boolean isEmpty() {
        return tag.isEmpty();
    }
}
