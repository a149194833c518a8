// Stand-in for the recipe types and serializers that listed mods register: their ids, for mods whose own classes are not here; their recipes are kept as the JSON read.
package net.minecraft.client.main;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.MapLike;
import com.mojang.serialization.RecordBuilder;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.crafting.PlacementInfo;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.display.RecipeDisplay;

/**
 * Registers, for each mod in the fixed table, recipe types and serializers whose recipes only hold
 * their JSON, where the mods' own recipes are typed objects that can be placed and shown.
 */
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
                RecipeType<Recipe<?>> type = Registry.register(BuiltInRegistries.RECIPE_TYPE, id, new RecipeType<>() {
                    @Override
                    public String toString() {
                        return id.toString();
                    }
                });
                Registry.register(BuiltInRegistries.RECIPE_SERIALIZER, id, new JsonRecipeSerializer(id, type));
            }
        }
    }

    /**
     * A serializer whose recipes keep their JSON: decoding keeps every field but the dispatching "type", encoding
     * writes them back. The mod's recipe classes are not part of the stand-in.
     */
    private static final class JsonRecipeSerializer implements RecipeSerializer<Recipe<?>> {
        private final Identifier id;
        private final RecipeType<Recipe<?>> type;
        private final MapCodec<Recipe<?>> codec = new MapCodec<>() {
            @Override
            public <T> DataResult<Recipe<?>> decode(DynamicOps<T> ops, MapLike<T> input) {
                JsonObject json = new JsonObject();
                input.entries().forEach(entry -> ops.getStringValue(entry.getFirst()).result()
                        .filter(key -> !key.equals("type"))
                        .ifPresent(key -> json.add(key, ops.convertTo(JsonOps.INSTANCE, entry.getSecond()))));
                // Decoding always succeeds, whatever the fields hold, where a mod's own codec
                // would reject a malformed recipe.
                return DataResult.success(new JsonRecipe(JsonRecipeSerializer.this, type, json));
            }

            @Override
            public <T> RecordBuilder<T> encode(Recipe<?> input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                if (input instanceof JsonRecipe recipe) {
                    for (Map.Entry<String, JsonElement> field : recipe.json().entrySet()) {
                        prefix.add(field.getKey(), JsonOps.INSTANCE.convertTo(ops, field.getValue()));
                    }
                }
                return prefix;
            }
        };

        JsonRecipeSerializer(Identifier id, RecipeType<Recipe<?>> type) {
            this.id = id;
            this.type = type;
        }

        @Override
        public MapCodec<Recipe<?>> codec() {
            return codec;
        }

        @Override
        public String toString() {
            return id.toString();
        }
    }

    /** A listed mod's recipe, as its JSON (less its "type"): nothing here can place or show it. */
    private record JsonRecipe(RecipeSerializer<?> serializer, RecipeType<?> type, JsonObject json)
            implements Recipe<RecipeInput> {

        @Override
        public RecipeSerializer<?> getSerializer() {
            return serializer;
        }

        @Override
        public RecipeType<?> getType() {
            return type;
        }

        @Override
        public PlacementInfo placementInfo() {
            // No ingredients are given, unlike the mod's own recipes.
            return PlacementInfo.create(List.of());
        }

        @Override
        public List<RecipeDisplay> display() {
            return List.of();
        }
    }
}
