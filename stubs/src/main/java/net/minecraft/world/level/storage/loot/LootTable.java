// Stand-in for Minecraft's loot table: its context type, its pools of entries, and table-wide functions.
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ExtraCodecs;

public record LootTable(Optional<Identifier> type, List<Pool> pools, List<JsonElement> functions, Optional<Identifier> randomSequence) {
    public static final LootTable EMPTY = new LootTable(Optional.empty(), List.of(), List.of(), Optional.empty());
    private static final List<String> ENTRY_TYPES = List.of("minecraft:item", "minecraft:tag", "minecraft:loot_table",
            "minecraft:dynamic", "minecraft:empty", "minecraft:alternatives", "minecraft:group", "minecraft:sequence");
    private static final Codec<JsonElement> ENTRY = ExtraCodecs.JSON.validate(LootTable::checkEntry);

    public static final Codec<LootTable> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            Identifier.CODEC.optionalFieldOf("type").forGetter(LootTable::type),
            Pool.CODEC.listOf().optionalFieldOf("pools", List.of()).forGetter(LootTable::pools),
            ExtraCodecs.JSON.listOf().optionalFieldOf("functions", List.of()).forGetter(LootTable::functions),
            Identifier.CODEC.optionalFieldOf("random_sequence").forGetter(LootTable::randomSequence)
    ).apply(i, LootTable::new));

    /** An entry names a known type; an item entry a registered item; a composite entry valid children. */
    private static DataResult<JsonElement> checkEntry(JsonElement json) {
        if (!(json instanceof JsonObject obj) || !obj.has("type")) {
            return DataResult.error(() -> "Loot pool entry needs a type: " + json);
        }
        String type = obj.get("type").getAsString();
        String full = type.contains(":") ? type : "minecraft:" + type;
        if (!ENTRY_TYPES.contains(full)) {
            return DataResult.error(() -> "Unknown loot pool entry type: " + type);
        }
        if (full.equals("minecraft:item")) {
            Identifier id = obj.has("name") ? Identifier.tryParse(obj.get("name").getAsString()) : null;
            if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) {
                return DataResult.error(() -> "Unknown item in loot entry: " + obj.get("name"));
            }
        }
        if (obj.has("children")) {
            for (JsonElement child : obj.getAsJsonArray("children")) {
                DataResult<JsonElement> r = checkEntry(child);
                if (r.isError()) {
                    return r;
                }
            }
        }
        return DataResult.success(json);
    }

    public record Pool(JsonElement rolls, JsonElement bonusRolls, List<JsonElement> entries, List<JsonElement> conditions,
                       List<JsonElement> functions) {
        public static final Codec<Pool> CODEC = RecordCodecBuilder.create(i -> i.group(
                ExtraCodecs.JSON.fieldOf("rolls").forGetter(Pool::rolls),
                ExtraCodecs.JSON.fieldOf("bonus_rolls").orElse(new JsonPrimitive(0.0)).forGetter(Pool::bonusRolls),
                ENTRY.listOf().fieldOf("entries").forGetter(Pool::entries),
                ExtraCodecs.JSON.listOf().optionalFieldOf("conditions", List.of()).forGetter(Pool::conditions),
                ExtraCodecs.JSON.listOf().optionalFieldOf("functions", List.of()).forGetter(Pool::functions)
        ).apply(i, Pool::new));
    }
}
