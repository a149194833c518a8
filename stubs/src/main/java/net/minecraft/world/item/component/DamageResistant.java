// Stand-in for Minecraft's damage resistance component: the damage types (a tag) an item survives.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.List;

import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;

public record DamageResistant(HolderSet<DamageType> types) {
    /** {@code {"types": "#minecraft:is_fire"}}. */
    public static final Codec<DamageResistant> CODEC = Codec.STRING.comapFlatMap(s -> {
        Identifier id = s.startsWith("#") ? Identifier.tryParse(s.substring(1)) : null;
        return id == null ? DataResult.error(() -> "Not a tag id: " + s)
                : DataResult.success(of(TagKey.create(Registries.DAMAGE_TYPE, id)));
    }, r -> "#" + r.types().unwrapKey().map(TagKey::location).orElseThrow()).fieldOf("types").codec();

    public static DamageResistant of(TagKey<DamageType> tag) {
        return new DamageResistant(new HolderSet.Named<>(tag, List.of()));
    }
}
