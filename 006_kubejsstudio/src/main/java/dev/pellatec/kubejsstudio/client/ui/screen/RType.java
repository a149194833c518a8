/*
 * Lists the recipe kinds a screen can edit, each with a display label. Predicate methods group
 * kinds by shared fields (crafting grid, cooking, basin, fluids, counts), so callers branch on a
 * capability rather than on single constants. Create membership is taken from declaration order,
 * and type ids are built from constant names.
 */
package dev.pellatec.kubejsstudio.client.ui.screen;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

enum RType {
    SHAPED("Shaped"), SHAPELESS("Shapeless"),
    SMELTING("Smelting"), BLASTING("Blasting"), SMOKING("Smoking"), CAMPFIRE("Campfire"),
    STONECUTTING("Stonecutting"), SMITHING("Smithing"),
    MIXING("Create Mixing"), COMPACTING("Create Compacting"),
    CRUSHING("Create Crushing"), MILLING("Create Milling"), CUTTING("Create Cutting"),
    PRESSING("Create Pressing"), DEPLOYING("Create Deploying"), ITEM_APPLICATION("Create Item Application"),
    FILLING("Create Filling"), EMPTYING("Create Emptying"), SPLASHING("Create Splashing"),
    HAUNTING("Create Haunting"), SANDPAPER_POLISHING("Create Sandpaper"),
    MECHANICAL_CRAFTING("Create Mech Crafting"),
    SEQUENCED_ASSEMBLY("Create Sequenced Assembly"),
    SPECIAL("Special"),
    CUSTOM("Custom");

    /**
     * EnumSet.range is inclusive and follows declaration order, so any constant declared from
     * MIXING through SEQUENCED_ASSEMBLY counts as Create, and SPECIAL and CUSTOM stay outside.
     */
    private static final Set<RType> CREATE = EnumSet.range(MIXING, SEQUENCED_ASSEMBLY);

    final String label;

    RType(final String label) {
        this.label = label;
    }

    boolean grid() {
        return this == SHAPED || this == SHAPELESS;
    }

    boolean cook() {
        return this == SMELTING || this == BLASTING || this == SMOKING || this == CAMPFIRE;
    }

    /**
     * Non-cooking types also get 200 through the default branch, e.g. STONECUTTING gives 200.
     */
    int defaultCookTime() {
        return switch (this) {
            case BLASTING, SMOKING -> 100;
            case CAMPFIRE -> 600;
            default -> 200;
        };
    }

    boolean smith() {
        return this == SMITHING;
    }

    boolean custom() {
        return this == CUSTOM;
    }

    boolean create() {
        return CREATE.contains(this);
    }

    boolean basin() {
        return this == MIXING || this == COMPACTING;
    }

    boolean seq() {
        return this == SEQUENCED_ASSEMBLY;
    }

    boolean procSingle() {
        return this == CRUSHING || this == MILLING || this == CUTTING || this == PRESSING
                || this == SPLASHING || this == HAUNTING || this == SANDPAPER_POLISHING;
    }

    /**
     * Every type here also passes procSingle.
     */
    boolean procTime() {
        return this == CRUSHING || this == MILLING || this == CUTTING;
    }

    boolean twoInput() {
        return this == DEPLOYING || this == ITEM_APPLICATION;
    }

    boolean fluidIn() {
        // MIXING and COMPACTING take fluids both in and out, while FILLING only takes them in and
        // EMPTYING only gives them out.
        return basin() || this == FILLING;
    }

    boolean fluidOut() {
        return basin() || this == EMPTYING;
    }

    boolean hasCount() {
        // True for every Create type and for grid, stonecutting and smithing, but false for
        // cooking, SPECIAL and CUSTOM.
        return grid() || this == STONECUTTING || this == SMITHING || create();
    }

    /** "create:<lowercase name>" for the Create types. */
    String createType() {
        // The name is lowercased as written, e.g. ITEM_APPLICATION gives
        // "create:item_application"; no create() check is made.
        return "create:" + name().toLowerCase(Locale.ROOT);
    }

    /** "minecraft:<x>" for the vanilla cooking types. */
    String mcType() {
        // Any type outside the four cooking ones yields an empty string.
        return switch (this) {
            case SMELTING -> "minecraft:smelting";
            case BLASTING -> "minecraft:blasting";
            case SMOKING -> "minecraft:smoking";
            case CAMPFIRE -> "minecraft:campfire_cooking";
            default -> "";
        };
    }
}
