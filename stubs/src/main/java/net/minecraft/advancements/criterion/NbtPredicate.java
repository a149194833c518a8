// Stand-in for Minecraft's NBT predicate: the entity's saved data must hold the tag.
package net.minecraft.advancements.criterion;

import com.mojang.serialization.Codec;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.TagParser;
import net.minecraft.world.entity.Entity;

public record NbtPredicate(CompoundTag tag) {
    public static final Codec<NbtPredicate> CODEC = TagParser.LENIENT_CODEC.xmap(NbtPredicate::new, NbtPredicate::tag);

    public boolean matches(Entity entity) {
        return NbtUtils.compareNbt(tag, entity.saveWithoutId(new CompoundTag()), true);
    }
}
