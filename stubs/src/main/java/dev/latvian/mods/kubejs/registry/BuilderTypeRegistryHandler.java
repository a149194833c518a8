// Stand-in for KubeJS's builder type registry: per game registry, its builder types; built in are kubejs:basic for items and blocks.
package dev.latvian.mods.kubejs.registry;

import dev.latvian.mods.kubejs.block.BlockBuilder;
import dev.latvian.mods.kubejs.item.ItemBuilder;
import dev.latvian.mods.kubejs.util.Lazy;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import org.jetbrains.annotations.Nullable;

public final class BuilderTypeRegistryHandler {
    public static final Lazy<Map<ResourceKey<?>, Info>> INFO = Lazy.of(BuilderTypeRegistryHandler::builtIn);

    /** The builder types of one registry, and the one a create call without a type uses. */
    public record Info(List<BuilderType> types, @Nullable BuilderType defaultType) {
    }

    private BuilderTypeRegistryHandler() {
    }

    private static Map<ResourceKey<?>, Info> builtIn() {
        Map<ResourceKey<?>, Info> out = new LinkedHashMap<>();
        BuilderType item = new BuilderType(Identifier.fromNamespaceAndPath("kubejs", "basic"), ItemBuilder.class);
        out.put(Registries.ITEM, new Info(List.of(item), item));
        BuilderType block = new BuilderType(Identifier.fromNamespaceAndPath("kubejs", "basic"), BlockBuilder.class);
        out.put(Registries.BLOCK, new Info(List.of(block), block));
        return out;
    }
}
