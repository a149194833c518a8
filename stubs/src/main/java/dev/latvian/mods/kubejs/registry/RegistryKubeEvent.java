// Stand-in for KubeJS's registry event: makes builders for one registry by builder type and keeps them.
package dev.latvian.mods.kubejs.registry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class RegistryKubeEvent {
    public final ResourceKey<?> registry;
    public final List<BuilderBase> created = new ArrayList<>();

    public RegistryKubeEvent(ResourceKey<?> registry) {
        this.registry = registry;
    }

    public BuilderBase create(String id) {
        return create(id, null);
    }

    /** A bare type path means kubejs:path; no type means the registry's default one. */
    public BuilderBase create(String id, String type) {
        BuilderTypeRegistryHandler.Info info = BuilderTypeRegistryHandler.INFO.get().get(registry);
        if (info == null) throw new IllegalArgumentException("No builders for registry " + registry.identifier());
        BuilderType builderType = info.defaultType();
        if (type != null) {
            Identifier want = Identifier.parse(type.contains(":") ? type : "kubejs:" + type);
            builderType = info.types().stream().filter(t -> t.type().equals(want)).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Unknown builder type " + want));
        }
        if (builderType == null) throw new IllegalArgumentException("No default builder type for " + registry.identifier());
        try {
            // A bare id with no colon gets the minecraft namespace here, unlike KubeJS, which puts
            // such an id in the kubejs namespace.
            BuilderBase builder = builderType.builderClass().getConstructor(Identifier.class).newInstance(Identifier.parse(id));
            created.add(builder);
            return builder;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot make a " + builderType.type() + " builder", e);
        }
    }
}
