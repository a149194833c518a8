package dev.pellatec.embersquesting.quest;

import com.mojang.serialization.Codec;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/**
 * Whose progress a chapter's quests are: each player's own, their team's, or one shared by the
 * whole server. The order is the order owners are listed in.
 */
public enum Scope implements StringRepresentable {
    SOLO,
    TEAM,
    SERVER;

    public static final Codec<Scope> CODEC = StringRepresentable.fromEnum(Scope::values);

    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
