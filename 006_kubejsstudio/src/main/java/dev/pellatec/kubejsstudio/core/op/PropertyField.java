/*
 * Lists the item and block properties the Properties tab can edit; each constant carries the kind
 * it targets, a row label, the value type, a JS member name and a help text. forKind picks the
 * constants for one kind in declaration order, so the editor can build rows for an item or a block
 * from a single list. The value type tells the editor which widget to show, and js is empty where
 * no plain member name applies.
 */
package dev.pellatec.kubejsstudio.core.op;

import dev.pellatec.kubejsstudio.core.op.SetProperty.Kind;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields the Properties tab can set, grouped by what the script targets.
 * Each drives both the editor row (label, widget, hint) and the generated
 * setter.
 */
public enum PropertyField {
    /**
     * Declaration order matters, because forKind walks values() and returns the rows in this
     * order.
     */
    DISPLAY_NAME(Kind.ITEM, "Display name", Type.ASSET_NAME, "",
            "Name shown in-game. Applies on a resource reload (F3+T)."),
    TEXTURE(Kind.ITEM, "Texture", Type.ASSET_TEXTURE, "",
            "Replaces the model with a flat sprite of this texture. "
                    + "Applies on a resource reload (F3+T)."),
    TOOLTIP(Kind.ITEM, "Tooltip", Type.ASSET_TOOLTIP, "",
            "Extra tooltip lines, each anchored to a spot in the tooltip. "
                    + "Lang key lines translate, Embers Text markup renders when ETA is installed."),
    MAX_STACK_SIZE(Kind.ITEM, "Max stack size", Type.INT, "maxStackSize",
            "Items per stack, 1 to 99. Applies on game restart."),
    MAX_DAMAGE(Kind.ITEM, "Durability", Type.INT, "maxDamage",
            "Uses before the item breaks, 0 means not damageable. Applies on game restart."),
    FIRE_RESISTANT(Kind.ITEM, "Fire-resistant", Type.FLAG_METHOD, "setFireResistant",
            "Survives fire and lava. Enable-only here. Applies on game restart."),
    BURN_TIME(Kind.ITEM, "Burn time (ticks)", Type.INT_METHOD, "setBurnTime",
            "Furnace fuel duration in ticks, 200 smelts one item. Applies on game restart."),
    FOOD(Kind.ITEM, "Food values", Type.FOOD, "setFood",
            "Hunger restored and saturation, e.g. 6, 1.2. Applies on game restart."),
    /**
     * Block entries reuse the item labels; they are told apart only by kind, so the same label can
     * appear in both forKind lists.
     */
    BLOCK_DISPLAY_NAME(Kind.BLOCK, "Display name", Type.ASSET_NAME, "",
            "Name shown in-game. Applies on a resource reload (F3+T)."),
    BLOCK_TEXTURE(Kind.BLOCK, "Texture", Type.ASSET_TEXTURE, "",
            "Replaces the block with a full cube using this texture on every face. "
                    + "Applies on a resource reload (F3+T)."),
    DESTROY_SPEED(Kind.BLOCK, "Hardness", Type.FLOAT, "destroySpeed",
            "Break time, higher is slower, -1 is unbreakable. Applies on game restart."),
    EXPLOSION_RESISTANCE(Kind.BLOCK, "Blast resistance", Type.FLOAT, "explosionResistance",
            "Resistance to explosions. Applies on game restart."),
    LIGHT_EMISSION(Kind.BLOCK, "Light level", Type.INT, "lightEmission",
            "Light emitted, 0 to 15. Applies on game restart."),
    FRICTION(Kind.BLOCK, "Friction", Type.FLOAT, "friction",
            "Surface slipperiness, 0.6 default, ice is ~0.98. Applies on game restart."),
    REQUIRES_TOOL(Kind.BLOCK, "Requires tool", Type.BOOL, "requiresTool",
            "Needs the correct tool to drop anything. Applies on game restart."),
    /**
     * Uses the three-argument constructor, so its type is CHOICE and js is empty.
     */
    MINING_TIER(Kind.BLOCK, "Mining tier",
            "Tool tier needed to harvest - pick from the pack's needs_*_tool tags "
                    + "(modded included). Needs 'Requires tool' on. Edits tags, applies live on /reload."),
    MINEABLE_WITH(Kind.BLOCK, "Mineable with",
            "Preferred tool type - pick from the pack's mineable tags (modded included). "
                    + "Edits tags, applies live on /reload.");

    public final Kind kind;
    public final String label;
    public final Type type;
    /**
     * Empty for the five asset constants and the two CHOICE constants; every other constant names
     * a member or method.
     */
    public final String js;
    public final String desc;

    /** What kind of value the editor row edits. */
    public enum Type {
        INT, FLOAT, BOOL, INT_METHOD, FLAG_METHOD, FOOD, CHOICE, ASSET_NAME, ASSET_TEXTURE, ASSET_TOOLTIP;

        /** Whether this is a display name or texture asset field. */
        public boolean asset() {
            // ASSET_TOOLTIP is left out on purpose, so asset() is false for tooltips even though
            // their type name starts with ASSET.
            return this == ASSET_NAME || this == ASSET_TEXTURE;
        }
    }

    PropertyField(Kind kind, String label, Type type, String js, String desc) {
        this.kind = kind;
        this.label = label;
        this.type = type;
        this.js = js;
        this.desc = desc;
    }

    /** Choice fields: no JS setter ({@link #js} empty). */
    PropertyField(Kind kind, String label, String desc) {
        // Delegates with Type.CHOICE and an empty js string, which keeps every choice field
        // consistent.
        this(kind, label, Type.CHOICE, "", desc);
    }

    /**
     * Builds a new list on each call; Kind.ITEM gives eight constants and Kind.BLOCK nine, and a
     * kind with no constants gives an empty list.
     */
    public static List<PropertyField> forKind(Kind kind) {
        List<PropertyField> out = new ArrayList<>();
        for (PropertyField f : values()) if (f.kind == kind) out.add(f);
        return out;
    }
}
