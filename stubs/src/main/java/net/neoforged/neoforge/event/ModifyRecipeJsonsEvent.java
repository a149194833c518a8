// Stand-in for NeoForge's event posted with the recipe JSONs before recipes are parsed.
package net.neoforged.neoforge.event;

import com.google.gson.JsonElement;

import java.util.Map;

import net.minecraft.client.main.Mixins;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.neoforged.bus.api.Event;

public class ModifyRecipeJsonsEvent extends Event {

    private final Map<Identifier, JsonElement> recipeJsons;

    public ModifyRecipeJsonsEvent(RegistryOps<JsonElement> registryOps, Map<Identifier, JsonElement> recipeJsons) {
        this.recipeJsons = recipeJsons;
        Mixins.atReturn(ModifyRecipeJsonsEvent.class, "<init>", this, registryOps, recipeJsons);
    }

    public Map<Identifier, JsonElement> getRecipeJsons() {
        return recipeJsons;
    }
}
