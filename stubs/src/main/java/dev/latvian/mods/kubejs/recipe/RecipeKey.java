// Stand-in for KubeJS's recipe key: one named, typed field of a recipe schema, maybe optional.
package dev.latvian.mods.kubejs.recipe;

import dev.latvian.mods.kubejs.recipe.component.ComponentRole;
import dev.latvian.mods.kubejs.recipe.component.RecipeComponent;
import dev.latvian.mods.rhino.type.TypeInfo;

import java.util.List;

public class RecipeKey {
    public final RecipeComponent component;
    public final TypeInfo typeInfo;
    public final String name;
    public final ComponentRole role;
    private boolean optional;

    public RecipeKey(RecipeComponent component, String name, ComponentRole role) {
        this.component = component;
        this.typeInfo = component.typeInfo();
        this.name = name;
        this.role = role;
    }

    /** Marks the key as one a recipe may leave out; returns this key. */
    public RecipeKey defaultOptional() {
        optional = true;
        return this;
    }

    public boolean optional() {
        return optional;
    }

    /** The builder method names that set this key. */
    public List<String> getValidFunctionNames() {
        return List.of(name);
    }
}
