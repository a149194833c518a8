// Stand-in for Minecraft's attribute list: the registered attributes the items use.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * These are plain attributes with no range, unlike the game's, which clamp attack damage and
 * attack speed to bounds.
 */
public final class Attributes {
    public static final Holder<Attribute> ATTACK_DAMAGE = register("attack_damage", "attribute.name.attack_damage", 2.0);
    public static final Holder<Attribute> ATTACK_SPEED = register("attack_speed", "attribute.name.attack_speed", 4.0);

    private Attributes() {
    }

    public static void bootstrap() {
    }

    private static Holder<Attribute> register(String name, String descriptionId, double defaultValue) {
        return Registry.registerForHolder(BuiltInRegistries.ATTRIBUTE, Identifier.withDefaultNamespace(name),
                new Attribute(descriptionId, defaultValue));
    }
}
