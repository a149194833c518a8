package dev.pellatec.kubejsstudio.mixin.emi;

import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.screen.WidgetGroup;
import dev.pellatec.kubejsstudio.compat.StudioRecipeEdit;
import dev.pellatec.kubejsstudio.compat.emi.EmiEditButton;

import java.util.List;

import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adds a studio edit button next to EMI's side buttons for editable recipes.
 */
@Pseudo
@Mixin(targets = "dev.emi.emi.screen.RecipeDisplay", remap = false)
public abstract class RecipeDisplayMixin {

    // Distance between side button slots.
    private static final int STEP = 14;

    @Shadow
    @Final
    public EmiRecipe recipe;
    @Shadow
    @Final
    private int width;
    @Shadow
    @Final
    private int height;
    @Shadow
    private List<?> rightButtons;
    @Shadow
    private int rows;

    /**
     * Non-editable recipes keep EMI's width unchanged.
     */
    @Inject(method = "getRightWidth()I", at = @At("RETURN"), cancellable = true)
    private void kubejsstudio$reserveSlot(CallbackInfoReturnable<Integer> cir) {
        if (kubejsstudio$editableId() == null)
            return;
        int buttons = this.rightButtons.size();
        // Width of the existing button columns versus the columns needed with one more button.
        int reserved = Math.max(0, (buttons + this.rows - 1) / this.rows * STEP - 1);
        // Example with rows 2: 3 buttons give 27 for both values, so the fourth slot fits the
        // existing column; 4 buttons give 27 and 41, widening by 14. With 0 buttons the reserved
        // width is 0 and the needed width is 13.
        int needed = Math.max(0, (buttons + this.rows) / this.rows * STEP - 1);
        cir.setReturnValue(cir.getReturnValue() + needed - reserved);
    }

    @Inject(method = "getWidgets(IIII)Ldev/emi/emi/screen/WidgetGroup;", at = @At("RETURN"))
    private void kubejsstudio$addEditButton(int x, int y, int w, int h, CallbackInfoReturnable<WidgetGroup> cir) {
        Identifier id = kubejsstudio$editableId();
        if (id == null)
            return;
        int buttons = this.rightButtons.size();
        // The padding is capped at 8 and shrinks as the filled rows approach the display height.
        int pad = Math.min(8, this.height + 8 - Math.min(this.rows, buttons) * STEP - 2);
        // firstY is the bottom slot. Each row moves up by STEP. Column is buttons / rows and row
        // is buttons % rows; with rows 2 and 3 buttons that is column 1, row 1.
        int firstY = this.height + 4 - 12 - pad / 2;
        // Place the button in the slot following the existing side buttons.
        cir.getReturnValue().add(new EmiEditButton(id,
                this.width + 5 + buttons / this.rows * STEP, firstY - buttons % this.rows * STEP));
    }

    /**
     * Returns the recipe's id if the studio can edit it, otherwise null.
     */
    private Identifier kubejsstudio$editableId() {
        // Without a recipe there is nothing to edit, so no slot is reserved and no button is
        // added.
        if (this.recipe == null)
            return null;
        Identifier id = this.recipe.getId();
        return StudioRecipeEdit.editable(id) ? id : null;
    }
}
