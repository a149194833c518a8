// Stand-in for the recipe types and serializers that listed mods register: their ids, for mods whose own classes are not here.
package net.minecraft.client.main;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.MapLike;
import com.mojang.serialization.RecordBuilder;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;

final class ModRecipeTypes {

    private static final Map<String, List<String>> BY_MOD = Map.of(
            "kubejs", List.of("shaped"),
            "create", List.of("mixing", "compacting", "crushing", "milling", "cutting", "pressing", "deploying",
                    "item_application", "filling", "emptying", "splashing", "haunting", "sandpaper_polishing",
                    "mechanical_crafting", "sequenced_assembly"),
            "farmersdelight", List.of("cooking", "cutting"),
            "ars_nouveau", List.of("imbuement", "enchanting_apparatus"),
            "mekanism", List.of("crushing", "enriching", "smelting", "combining"));

    private ModRecipeTypes() {
    }

    /** Registers a recipe type and a serializer under each recipe id of the listed mods. */
    static void register(Collection<String> modIds) {
        for (String mod : modIds) {
            for (String path : BY_MOD.getOrDefault(mod, List.of())) {
                Identifier id = Identifier.fromNamespaceAndPath(mod, path);
                Registry.register(BuiltInRegistries.RECIPE_TYPE, id, new RecipeType<Recipe<?>>() {
                    @Override
                    public String toString() {
                        return id.toString();
                    }
                });
                Registry.register(BuiltInRegistries.RECIPE_SERIALIZER, id, serializer(id));
            }
        }
    }

    /** A serializer whose recipes cannot be read: the mod's recipe classes are not part of the stand-in. */
    private static RecipeSerializer<Recipe<?>> serializer(Identifier id) {
        MapCodec<Recipe<?>> codec = new MapCodec<>() {
            @Override
            public <T> DataResult<Recipe<?>> decode(DynamicOps<T> ops, MapLike<T> input) {
                return DataResult.error(() -> "No recipe class for " + id + " here");
            }

            @Override
            public <T> RecordBuilder<T> encode(Recipe<?> input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                return prefix;
            }
        };
        return new RecipeSerializer<>() {
            @Override
            public MapCodec<Recipe<?>> codec() {
                return codec;
            }

            @Override
            public String toString() {
                return id.toString();
            }
        };
    }
}
