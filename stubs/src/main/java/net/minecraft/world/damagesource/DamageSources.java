// Stand-in for Minecraft's damage sources of a level: the kinds of damage the stand-in game deals.
package net.minecraft.world.damagesource;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class DamageSources {
    private static final Map<Identifier, Holder<DamageType>> TYPES = new ConcurrentHashMap<>();

    /** The game's message ids of the damage types whose id path differs from it. */
    private static final Map<String, String> MESSAGE_IDS = Map.of("player_attack", "player", "mob_attack", "mob",
            "generic_kill", "genericKill");

    /** The damage type of an id, with the message id its death message goes by. */
    public static Holder<DamageType> type(Identifier id) {
        return TYPES.computeIfAbsent(id, key -> new Holder.Reference<>(ResourceKey.create(Registries.DAMAGE_TYPE, key),
                new DamageType(MESSAGE_IDS.getOrDefault(key.getPath(), key.getPath()), 0.1F)));
    }

    public DamageSource genericKill() {
        return new DamageSource(type(Identifier.withDefaultNamespace("generic_kill")), null, null);
    }
}
