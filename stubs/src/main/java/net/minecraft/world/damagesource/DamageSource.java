// Stand-in for Minecraft's damage source: the kind of damage, the entity that dealt it and the one behind it.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public class DamageSource {
    private final Holder<DamageType> type;
    @Nullable
    private final Entity directEntity;
    @Nullable
    private final Entity causingEntity;

    public DamageSource(Holder<DamageType> type, @Nullable Entity directEntity, @Nullable Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    /** The entity behind the damage: the shooter of an arrow, the owner of a pet, the attacker. */
    @Nullable
    public Entity getEntity() {
        return causingEntity;
    }

    /** The entity that struck: the arrow, the pet, the attacker. */
    @Nullable
    public Entity getDirectEntity() {
        return directEntity;
    }

    /** "X died", or "X was slain by Y" when an entity was behind it. */
    public Component getLocalizedDeathMessage(LivingEntity killed) {
        String key = "death.attack." + type.value().msgId();
        return causingEntity == null ? Component.translatable(key, killed.getDisplayName())
                : Component.translatable(key, killed.getDisplayName(), causingEntity.getDisplayName());
    }
}
