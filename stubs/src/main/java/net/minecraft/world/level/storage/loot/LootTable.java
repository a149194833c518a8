// Stand-in for Minecraft's loot table: its context type, its pools of entries, and table-wide functions.
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Random;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.world.item.ItemStack;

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

    /**
     * Rolls the table: each pool rolls its count of times, picking an entry by weight. Item entries give
     * their item, counted by a set_count function; other entries give nothing.
     */
    public List<ItemStack> getRandomItems(LootParams params) {
        // A new unseeded Random is made for each roll, and the params and random_sequence are
        // ignored, unlike Minecraft, which draws from the loot context's random.
        Random random = new Random();
        List<ItemStack> out = new ArrayList<>();
        for (Pool pool : pools) {
            // Pool conditions, pool and table functions, bonus rolls and luck are all left out
            // here, unlike Minecraft, which applies them.
            int rolls = number(pool.rolls(), random);
            int total = pool.entries().stream().mapToInt(LootTable::weight).sum();
            for (int i = 0; i < rolls && total > 0; i++) {
                int pick = random.nextInt(total);
                for (JsonElement entry : pool.entries()) {
                    pick -= weight(entry);
                    if (pick < 0) {
                        // Tag, loot_table, dynamic and composite entries give nothing here, unlike
                        // Minecraft, which expands them into items.
                        item(entry.getAsJsonObject(), random).ifPresent(out::add);
                        break;
                    }
                }
            }
        }
        return out;
    }

    private static int weight(JsonElement entry) {
        JsonObject obj = entry.getAsJsonObject();
        return obj.has("weight") ? obj.get("weight").getAsInt() : 1;
    }

    private static Optional<ItemStack> item(JsonObject entry, Random random) {
        String type = entry.get("type").getAsString();
        if (!(type.equals("item") || type.equals("minecraft:item"))) {
            return Optional.empty();
        }
        int count = 1;
        if (entry.get("functions") instanceof JsonArray functions) {
            for (JsonElement function : functions) {
                JsonObject f = function.getAsJsonObject();
                String name = f.get("function").getAsString();
                // Only set_count is read; Minecraft applies every item function listed.
                if ((name.equals("set_count") || name.equals("minecraft:set_count")) && f.has("count")) {
                    count = number(f.get("count"), random);
                }
            }
        }
        int amount = count;
        return BuiltInRegistries.ITEM.getOptional(Identifier.parse(entry.get("name").getAsString()))
                .filter(found -> amount > 0).map(found -> new ItemStack(found, amount));
    }

    /** A constant, or a uniform {min, max} range. */
    private static int number(JsonElement json, Random random) {
        // Only constants and min/max ranges are read; Minecraft also has other number providers,
        // such as binomial.
        if (json instanceof JsonObject range && range.has("min") && range.has("max")) {
            int min = (int) Math.floor(range.get("min").getAsDouble());
            int max = (int) Math.floor(range.get("max").getAsDouble());
            return max <= min ? min : min + random.nextInt(max - min + 1);
        }
        return json == null || json.isJsonNull() ? 1 : (int) Math.floor(json.getAsDouble());
    }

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
