/*
 * Makes JEI give editable recipe layouts enough width for the studio edit button that
 * RecipeGuiLayoutsMixin places beside the bookmark button.
 */
package dev.pellatec.kubejsstudio.mixin.jei;

import dev.pellatec.kubejsstudio.compat.jei.JeiEditButton;

import mezz.jei.api.gui.IRecipeLayoutDrawable;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Widens editable JEI recipe layouts so the studio edit button fits.
 */
@Pseudo
@Mixin(targets = "mezz.jei.gui.recipes.RecipeLayoutWithButtons", remap = false)
public abstract class RecipeLayoutWithButtonsMixin {

    @Shadow
    public abstract IRecipeLayoutDrawable<?> recipeLayout();

    @Inject(method = "totalWidth()I",
            at = @At("RETURN"), cancellable = true)
    private void kubejsstudio$reserveButtonWidth(CallbackInfoReturnable<Integer> cir) {
        IRecipeLayoutDrawable<?> layout = this.recipeLayout();
        // Non-editable layouts keep JEI's width unchanged.
        if (JeiEditButton.editableId(layout) == null)
            return;
        var rect = layout.getRect();
        var rectWithBorder = layout.getRectWithBorder();
        var button = layout.getRecipeBookmarkButtonArea();
        // The border is the difference between the inner rect's first coordinate and the bordered
        // rect's first coordinate.
        int border = rect.m_110085_() - rectWithBorder.m_110085_();
        // Room for a second button of the bookmark button's width, 2 pixels to its right.
        int needed = border + button.m_110085_() + button.m_110090_() * 2 + 2;
        // This can only widen the layout. With border 2, bookmark coordinate 20 and size 10,
        // needed is 2 + 20 + 20 + 2 = 44, and a JEI width of 50 stays 50.
        cir.setReturnValue(Math.max(cir.getReturnValue(), needed));
    }
}
