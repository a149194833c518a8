// Stand-in for Minecraft's player: a named living entity with an inventory.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final String name;
    private final Inventory inventory = new Inventory(this);
    private final List<ItemStack> dropped = new ArrayList<>();

    protected Player(Level level, UUID uuid, String name) {
        super(EntityType.PLAYER, level, uuid);
        this.name = name;
    }

    public GameProfile getGameProfile() {
        return new GameProfile(getUUID(), name);
    }

    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;
    private final FoodData foodData = new FoodData();
    private final Abilities abilities = new Abilities();

    /** Adds (or takes, when negative) experience points, moving through levels as the game does. */
    public void giveExperiencePoints(int points) {
        experienceProgress += (float) points / getXpNeededForNextLevel();
        totalExperience = Math.max(0, totalExperience + points);
        while (experienceProgress < 0) {
            float left = experienceProgress * getXpNeededForNextLevel();
            if (experienceLevel > 0) {
                experienceLevel--;
                experienceProgress = 1 + left / getXpNeededForNextLevel();
            } else {
                experienceProgress = 0;
            }
        }
        while (experienceProgress >= 1) {
            experienceProgress = (experienceProgress - 1) * getXpNeededForNextLevel();
            experienceLevel++;
            experienceProgress /= getXpNeededForNextLevel();
        }
    }

    public void giveExperienceLevels(int levels) {
        experienceLevel = Math.max(0, experienceLevel + levels);
    }

    public int getXpNeededForNextLevel() {
        return experienceLevel >= 30 ? 112 + (experienceLevel - 30) * 9 : experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
    }

    public FoodData getFoodData() {
        return foodData;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public float getLuck() {
        return 0;
    }

    public Inventory getInventory() {
        return inventory;
    }

    @Override
    public ItemStack getMainHandItem() {
        return inventory.getSelectedItem();
    }

    @Override
    public Component getName() {
        return Component.literal(name);
    }

    public String getScoreboardName() {
        return name;
    }

    /** Throws a stack out of the inventory; the stand-in world keeps it in the list of dropped stacks. */
    public void drop(ItemStack stack, boolean includeThrowerName) {
        if (!stack.isEmpty()) {
            dropped.add(stack);
        }
    }

    /** Whether the player is in creative mode: the game mode the server keeps for them says so. */
    public abstract boolean isCreative();

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? getMainHandItem() : getOffhandItem();
    }

    /** Shows a message to the player: above the hotbar when {@code overlay}, else in the chat. */
    public abstract void displayClientMessage(Component message, boolean overlay);

    /** A dead player stays until respawned, and drops everything they carry, as the game does without keepInventory. */
    @Override
    protected void afterDeath() {
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            drop(inventory.getItem(slot), true);
        }
        inventory.clearContent();
    }
}
