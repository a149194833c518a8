// Stand-in for Minecraft's loot context parameter sets: which parameters a kind of loot roll takes.
package net.minecraft.world.level.storage.loot.parameters;

public final class LootContextParamSets {
    public static final String CHEST = "chest";
    public static final String SELECTOR = "selector";

    private LootContextParamSets() {
    }
}
