package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;

/**
 * Passes while the player stands in a biome. The value is a biome id, or — with a leading
 * {@code #} — a biome tag such as {@code #minecraft:is_overworld}.
 */
public record BiomeCondition(String biome) implements Condition {
  /**
   * Only checks that the id parses once any leading '#' is removed. It does not check that the
   * biome or tag exists, so an unknown name is accepted here.
   */
  public static final MapCodec<BiomeCondition> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
          Codec.STRING.validate(s -> Identifier.read(s.startsWith("#") ? s.substring(1) : s)
              .map(ignored -> s)).fieldOf("biome").forGetter(BiomeCondition::biome))
      .apply(instance, BiomeCondition::new));

  @Override
  public ConditionType<?> type() {
    return Conditions.BIOME;
  }

  @Override
  public boolean test(ServerPlayer player) {
    Holder<Biome> biome = player.level().getBiome(player.blockPosition());
    // "#minecraft:is_overworld" tests membership in that tag. Without the '#', the value must
    // equal the biome id exactly. parse cannot fail here because the codec already validated the
    // string.
    if (this.biome.startsWith("#")) {
      return biome.is(TagKey.create(Registries.BIOME,
          Identifier.parse(this.biome.substring(1))));
    }
    return biome.is(Identifier.parse(this.biome));
  }
}
