// Stand-in for KubeJS's recipe object: its id and its recipe JSON, with chaining setters.
package dev.latvian.mods.kubejs.recipe;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.latvian.mods.rhino.util.ReturnsSelf;

import java.util.Map;

import net.minecraft.resources.Identifier;

@ReturnsSelf
public class KubeRecipe {
    public Identifier id;
    public final JsonObject json;

    public KubeRecipe(Identifier id, JsonObject json) {
        this.id = id;
        this.json = json;
    }

    public KubeRecipe id(String id) {
        this.id = Identifier.parse(id);
        return this;
    }

    public KubeRecipe group(String group) {
        json.addProperty("group", group);
        return this;
    }

    public KubeRecipe merge(JsonObject extra) {
        for (Map.Entry<String, JsonElement> e : extra.entrySet()) json.add(e.getKey(), e.getValue().deepCopy());
        return this;
    }
}
