// Stand-in for Minecraft's living entity.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

import org.jetbrains.annotations.Nullable;

public abstract class LivingEntity extends Entity {
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;

    protected LivingEntity(EntityType<?> type, Level level, UUID uuid) {
        super(type, level, uuid);
    }

    public abstract ItemStack getMainHandItem();

    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new LinkedHashMap<>();
    private float health = 20;
    private Component lastDeathMessage = Component.empty();
    private boolean fallFlying;
    private boolean sleeping;

    @Nullable
    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return effects.get(effect);
    }

    public boolean addEffect(MobEffectInstance effect) {
        effects.put(effect.getEffect(), effect);
        return true;
    }

    public float getHealth() {
        return health;
    }

    public float getMaxHealth() {
        return 20;
    }

    @Override
    public boolean isAlive() {
        return super.isAlive() && health > 0;
    }

    public boolean isDeadOrDying() {
        return health <= 0;
    }

    /**
     * Takes damage: health drops by the amount, the players taking and dealing it count the health lost
     * in their statistics (in tenths, as the game's do), NeoForge hears of it, and at no health left the
     * entity dies. False when it was dead already.
     */
    public boolean hurtServer(ServerLevel serverLevel, DamageSource source, float amount) {
        if (isDeadOrDying()) {
            return false;
        }
        float before = health;
        health = Math.max(0, health - amount);
        int tenths = Math.round((before - health) * 10);
        if (this instanceof ServerPlayer player) {
            player.awardStat(Stats.DAMAGE_TAKEN, tenths);
        }
        if (source.getEntity() instanceof ServerPlayer player) {
            player.awardStat(Stats.DAMAGE_DEALT, tenths);
        }
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, source, amount));
        if (health <= 0) {
            die(source);
        }
        return true;
    }

    /**
     * Dies of the source: a player counts the death in its statistics, or the player who killed it the kill;
     * NeoForge hears of it, then what a death leaves happens.
     */
    public void die(DamageSource source) {
        lastDeathMessage = source.getLocalizedDeathMessage(this);
        if (this instanceof ServerPlayer player) {
            player.awardStat(Stats.DEATHS, 1);
        } else if (source.getEntity() instanceof ServerPlayer killer) {
            killer.awardStat(Stats.MOB_KILLS, 1);
        }
        NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source));
        afterDeath();
    }

    /** How the entity last died, as the chat tells it. */
    public Component getLastDeathMessage() {
        return lastDeathMessage;
    }

    /** A dead mob is gone from the level. */
    protected void afterDeath() {
        discard();
    }

    @Override
    public void kill(ServerLevel serverLevel) {
        hurtServer(serverLevel, serverLevel.damageSources().genericKill(), Float.MAX_VALUE);
    }

    /** Effects wear off as their time runs out. */
    @Override
    public void tick() {
        super.tick();
        effects.values().removeIf(effect -> !effect.tick());
    }

    public void removeAllEffects() {
        effects.clear();
    }

    public void setHealth(float value) {
        health = value;
    }

    /** A hand or armour slot; the main hand is the selected item. */
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? getMainHandItem() : equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public boolean isFallFlying() {
        return fallFlying;
    }

    public boolean isSleeping() {
        return sleeping;
    }

    /** The entity's instance of the attribute, at the attribute's default to begin with. */
    @Nullable
    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.computeIfAbsent(attribute, holder -> new AttributeInstance(holder, holder.value().getDefaultValue()));
    }
}
