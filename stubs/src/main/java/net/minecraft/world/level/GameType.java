// Stand-in for the game's game modes.
package net.minecraft.world.level;

import com.mojang.serialization.Codec;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.util.StringRepresentable;

public enum GameType implements StringRepresentable {
    SURVIVAL,
    CREATIVE,
    ADVENTURE,
    SPECTATOR;

    public static final Codec<GameType> CODEC = StringRepresentable.fromEnum(GameType::values);

    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public Component getShortDisplayName() {
        return Component.translatable("gameMode." + getSerializedName());
    }
}
