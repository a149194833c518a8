// Stand-in for Minecraft's reloadable server registries: the loot tables read from data/<ns>/loot_table/**.json.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.io.Reader;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Conditions;
import net.minecraft.world.level.storage.loot.LootTable;

public final class ReloadableServerRegistries {
    private static final String FOLDER = "loot_table";

    private ReloadableServerRegistries() {
    }

    public static final class Holder {
        /**
         * Minecraft's full registries also hold item modifiers; this lookup has only loot tables
         * and predicates.
         */
        private RegistryAccess lookup = new RegistryAccess.ImmutableRegistryAccess(List.of(new Registry<>(Registries.LOOT_TABLE),
                new Registry<>(Registries.PREDICATE)));

        public HolderLookup.Provider lookup() {
            return lookup;
        }

        public LootTable getLootTable(ResourceKey<LootTable> key) {
            return lookup.lookupOrThrow(Registries.LOOT_TABLE).getOptional(key.identifier()).orElse(LootTable.EMPTY);
        }

        /** Reads every loot table file into a new loot table registry. */
        public void reload(ResourceManager resources, HolderLookup.Provider registries) {
            // Unlike Minecraft, which builds a new holder from an asynchronous reload, this holder
            // is reloaded in place, swapping its lookup only after every file is read.
            RegistryOps<JsonElement> ops = registries.createSerializationContext(JsonOps.INSTANCE);
            Registry<LootTable> tables = new Registry<>(Registries.LOOT_TABLE);
            resources.listResources(FOLDER, id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
                String path = file.getPath();
                Identifier id = Identifier.fromNamespaceAndPath(file.getNamespace(), path.substring(FOLDER.length() + 1, path.length() - 5));
                try (Reader reader = resource.openAsReader()) {
                    JsonElement json = JsonParser.parseReader(reader);
                    if (!Conditions.test(json)) {
                        return;
                    }
                    DataResult<LootTable> result = LootTable.DIRECT_CODEC.parse(ops, json);
                    result.error().ifPresent(e -> System.err.println("Couldn't parse loot table " + id + ": " + e.message()));
                    result.result().ifPresent(t -> tables.add(id, t));
                } catch (IOException | RuntimeException e) {
                    System.err.println("Couldn't parse data file '" + id + "' from '" + file + "': " + e);
                }
            });
            // The stand-in reads no predicate files: its predicate registry stays empty.
            lookup = new RegistryAccess.ImmutableRegistryAccess(List.of(tables, new Registry<>(Registries.PREDICATE)));
        }
    }
}
