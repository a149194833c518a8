// Stand-in for Minecraft's recipe manager: the recipes read from every data/<ns>/recipe/**.json.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.io.Reader;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Conditions;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ModifyRecipeJsonsEvent;

public class RecipeManager {
    private static final String FOLDER = "recipe";

    private Map<ResourceKey<Recipe<?>>, RecipeHolder<?>> byKey = Map.of();

    /** Reads every recipe file, lets listeners change the JSONs, drops disabled ones, then decodes each by its type. */
    public void reload(ResourceManager resources, HolderLookup.Provider registries) {
        // Reads and decodes all recipes in one blocking call, whereas the game's recipe manager is
        // a reload listener that prepares off the server thread and applies on it.
        RegistryOps<JsonElement> ops = registries.createSerializationContext(JsonOps.INSTANCE);
        Map<Identifier, JsonElement> jsons = new LinkedHashMap<>();
        resources.listResources(FOLDER, id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
            String path = file.getPath();
            Identifier id = Identifier.fromNamespaceAndPath(file.getNamespace(), path.substring(FOLDER.length() + 1, path.length() - 5));
            try (Reader reader = resource.openAsReader()) {
                jsons.put(id, JsonParser.parseReader(reader));
            } catch (IOException | RuntimeException e) {
                System.err.println("Couldn't parse data file '" + id + "' from '" + file + "': " + e);
            }
        });
        NeoForge.EVENT_BUS.post(new ModifyRecipeJsonsEvent(ops, jsons));
        Map<ResourceKey<Recipe<?>>, RecipeHolder<?>> loaded = new LinkedHashMap<>();
        jsons.forEach((id, json) -> {
            if (!Conditions.test(json)) {
                return;
            }
            DataResult<Recipe<?>> result = Recipe.CODEC.parse(ops, json);
            result.error().ifPresent(e -> System.err.println("Parsing error loading recipe " + id + ": " + e.message()));
            result.result().ifPresent(recipe -> {
                ResourceKey<Recipe<?>> key = ResourceKey.create(Registries.RECIPE, id);
                loaded.put(key, new RecipeHolder<>(key, recipe));
            });
        });
        byKey = Collections.unmodifiableMap(loaded);
    }

    public Collection<RecipeHolder<?>> getRecipes() {
        return byKey.values();
    }

    public Optional<RecipeHolder<?>> byKey(ResourceKey<Recipe<?>> key) {
        return Optional.ofNullable(byKey.get(key));
    }
}
