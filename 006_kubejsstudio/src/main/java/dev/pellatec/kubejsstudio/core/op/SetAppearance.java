package dev.pellatec.kubejsstudio.core.op;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Renames an item or block and/or points it at a new texture - and/or (items only) sets its
 * tooltip.
 */
public final class SetAppearance implements Operation {

    private static final Pattern ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");

    private final SetProperty.Kind kind;
    private final String targetId;
    /** The id's current translation key. Null when it could not be read. */
    private final String translationKey;
    /** New in-game name. Blank leaves it alone. */
    private final String name;
    /** New texture path, namespaced. Blank leaves it alone. */
    private final String texture;
    /** The tooltip lines. Null leaves it alone; an empty list clears it. Items only. */
    private final List<TooltipLine> tooltip;
    /**
     * Defaults to KUBEJS, the only backend this operation supports.
     */
    private Backend backend = Backend.KUBEJS;

    public SetAppearance(SetProperty.Kind kind, String targetId, String translationKey,
                         String name, String texture) {
        this(kind, targetId, translationKey, name, texture, null);
    }

    public SetAppearance(SetProperty.Kind kind, String targetId, String translationKey,
                         String name, String texture, List<TooltipLine> tooltip) {
        this.kind = kind;
        this.targetId = targetId;
        this.translationKey = translationKey;
        // Null becomes "" so validate() and summary() can call isBlank() without null checks.
        this.name = name == null ? "" : name;
        this.texture = texture == null ? "" : texture;
        // A copy, so later edits to the caller's list have no effect here. Null is kept as its own
        // state, meaning the tooltip is left untouched.
        this.tooltip = tooltip == null ? null : List.copyOf(tooltip);
    }

    public SetProperty.Kind kind() { return kind; }
    public String targetId() { return targetId; }
    public String translationKey() { return translationKey; }
    public String name() { return name; }
    public String texture() { return texture; }
    /** Null when the tooltip was left untouched. An empty list clears it. */
    public List<TooltipLine> tooltip() { return tooltip; }

    /** True when the tooltip is to be set, even to an empty list; false leaves it alone. */
    public boolean tooltipTouched() { return tooltip != null; }

    @Override
    public Set<Backend> supportedBackends() {
        return EnumSet.of(Backend.KUBEJS);
    }

    @Override
    public Backend backend() { return backend; }

    @Override
    public void setBackend(Backend backend) { this.backend = backend; }

    @Override
    public List<String> validate() {
        List<String> errs = new ArrayList<>();
        if (targetId == null || !ID.matcher(targetId).matches()) errs.add("Id is invalid: " + targetId);
        // An empty tooltip list still counts as a change, because it clears the tooltip.
        if (name.isBlank() && texture.isBlank() && !tooltipTouched()) errs.add("Nothing to change");
        if (tooltipTouched() && kind != SetProperty.Kind.ITEM) errs.add("Tooltips only apply to items");
        // A new name needs the id's current translation key.
        if (!name.isBlank() && (translationKey == null || translationKey.isBlank()))
            errs.add("Could not read the translation key of " + targetId);
        // Textures use the same namespaced id format as everything else.
        if (!texture.isBlank() && !ID.matcher(texture).matches())
            errs.add("Texture must be a namespaced path");
        return errs;
    }

    @Override
    public String summary() {
        List<String> what = new ArrayList<>();
        if (!name.isBlank()) what.add("name");
        if (!texture.isBlank()) what.add("texture");
        // Parts are joined with " and ", for example "Set name and texture of minecraft:stone".
        if (tooltipTouched()) what.add(tooltip.isEmpty() ? "tooltip (cleared)" : "tooltip");
        return "Set " + String.join(" and ", what) + " of " + targetId;
    }
}
