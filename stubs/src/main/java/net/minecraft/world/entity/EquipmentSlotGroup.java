// Stand-in for Minecraft's equipment slot group: where an attribute modifier applies.
package net.minecraft.world.entity;

import com.mojang.serialization.Codec;

import net.minecraft.util.StringRepresentable;

/**
 * Only names here; the game's groups also match equipment slots.
 */
public enum EquipmentSlotGroup implements StringRepresentable {
    ANY("any"),
    MAINHAND("mainhand"),
    OFFHAND("offhand"),
    HAND("hand"),
    FEET("feet"),
    LEGS("legs"),
    CHEST("chest"),
    HEAD("head"),
    ARMOR("armor"),
    BODY("body"),
    SADDLE("saddle");

    public static final Codec<EquipmentSlotGroup> CODEC = StringRepresentable.fromEnum(EquipmentSlotGroup::values);

    private final String name;

    EquipmentSlotGroup(String name) {
        this.name = name;
    }

    @Override
    public String getSerializedName() {
        return name;
    }
}
