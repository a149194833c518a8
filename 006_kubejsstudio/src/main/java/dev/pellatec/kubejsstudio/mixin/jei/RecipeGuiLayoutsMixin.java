/*
 * Adds one studio edit button to each editable JEI recipe layout. Setting the layouts builds a
 * button list index-aligned with recipeLayoutsWithButtons, with null entries for non-editable
 * layouts, and rebuilds the input handler. The position, draw, tooltip and tick hooks then walk
 * that list. Input reaches the buttons through a proxy returned from createInputHandler, which
 * reads the current combined handler on each use.
 */
package dev.pellatec.kubejsstudio.mixin.jei;

import dev.pellatec.kubejsstudio.compat.jei.JeiEditButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import mezz.jei.api.gui.IRecipeLayoutDrawable;
import mezz.jei.gui.input.IUserInputHandler;
import mezz.jei.gui.input.handlers.CombinedInputHandler;
import mezz.jei.gui.input.handlers.NullInputHandler;
import mezz.jei.gui.input.handlers.ProxyInputHandler;
import mezz.jei.gui.recipes.RecipeLayoutWithButtons;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.inventory.AbstractContainerMenu;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adds studio edit buttons to JEI's recipe layouts.
 */
@Pseudo
@Mixin(targets = "mezz.jei.gui.recipes.RecipeGuiLayouts", remap = false)
public abstract class RecipeGuiLayoutsMixin {

    @Shadow
    @Final
    private List<RecipeLayoutWithButtons<?>> recipeLayoutsWithButtons;

    /**
     * Starts empty, so the per-frame hooks do nothing before the first layout update.
     */
    @Unique
    private List<JeiEditButton> kubejsstudio$editButtons = List.of();

    /**
     * JEI's own layout handler, captured in createInputHandler. It stays NullInputHandler until
     * then.
     */
    @Unique
    private IUserInputHandler kubejsstudio$layoutInputHandler = NullInputHandler.INSTANCE;

    /**
     * The handler the proxy forwards to; it is replaced by a combined handler on each layout
     * update.
     */
    @Unique
    private IUserInputHandler kubejsstudio$inputHandler = NullInputHandler.INSTANCE;

    @Inject(method = "createInputHandler()Lmezz/jei/gui/input/IUserInputHandler;",
            at = @At("RETURN"), cancellable = true)
    private void kubejsstudio$includeInput(CallbackInfoReturnable<IUserInputHandler> cir) {
        // If setRecipeLayoutsWithButtons ran before this, its combined handler began with
        // NullInputHandler and is overwritten here, so button input waits for the next layout
        // update.
        this.kubejsstudio$layoutInputHandler = cir.getReturnValue();
        this.kubejsstudio$inputHandler = this.kubejsstudio$layoutInputHandler;
        // Proxy so the handler can be swapped whenever the recipe layouts change.
        cir.setReturnValue(new ProxyInputHandler(() -> kubejsstudio$inputHandler));
    }

    @Inject(method = "setRecipeLayoutsWithButtons(Ljava/util/List;)V",
            at = @At("RETURN"))
    private void kubejsstudio$createButtons(
            List<RecipeLayoutWithButtons<?>> layouts,
            CallbackInfo ci
    ) {
        List<JeiEditButton> buttons = new ArrayList<>(this.recipeLayoutsWithButtons.size());
        // JEI's handler is added first, followed by one handler for each non-null button.
        List<IUserInputHandler> handlers = new ArrayList<>(this.recipeLayoutsWithButtons.size() + 1);
        handlers.add(this.kubejsstudio$layoutInputHandler);
        for (RecipeLayoutWithButtons<?> wrapper : this.recipeLayoutsWithButtons) {
            // create may return null for a non-editable layout. The null is still stored, so
            // button i keeps matching layout i.
            JeiEditButton button = JeiEditButton.create(wrapper.recipeLayout());
            buttons.add(button);
            if (button != null)
                handlers.add(button.createInputHandler());
        }
        this.kubejsstudio$editButtons = buttons;
        this.kubejsstudio$inputHandler = new CombinedInputHandler(
                "KubeJS Studio recipe buttons", handlers);

    }

    @Inject(method = "updateRecipeButtonPositions()V",
            at = @At("RETURN"))
    private void kubejsstudio$positionButtons(CallbackInfo ci) {
        for (int i = 0; i < this.kubejsstudio$editButtons.size(); i++) {
            JeiEditButton button = this.kubejsstudio$editButtons.get(i);
            if (button == null)
                continue;
            var layout = this.recipeLayoutsWithButtons.get(i).recipeLayout();
            var area = layout.getRect();
            // Both coordinates are made absolute by adding the layout rect's coordinates, and the
            // first is also pushed past the bookmark button plus a 2-pixel gap before updateBounds
            // receives the area.
            var loudButton = layout.getRecipeBookmarkButtonArea();
            // Place the edit button right of the bookmark button, in the width reserved by
            // RecipeLayoutWithButtonsMixin.
            loudButton.m_173047_(loudButton.m_110085_() + area.m_110085_() + loudButton.m_110090_() + 2);
            loudButton.m_173054_(loudButton.m_110086_() + area.m_110086_());
            button.updateBounds(loudButton);
        }
    }

    /**
     * Runs just before draw's disableBlend call, so the buttons are drawn before that call changes
     * blend state.
     */
    @Inject(
            method = "draw(Lnet/minecraft/client/gui/GuiGraphics;II)Ljava/util/Optional;",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/systems/RenderSystem;disableBlend()V")
    )
    private void kubejsstudio$drawButtons(
            GuiGraphics guiGraphics,
            int mouseX,
            int mouseY,
            CallbackInfoReturnable<Optional<IRecipeLayoutDrawable<?>>> cir
    ) {
        // One partial-tick value is read from the client instance per frame and shared by every
        // button.
        float partialTicks = Minecraft.m_91087_().m_91297_();
        for (JeiEditButton button : this.kubejsstudio$editButtons) {
            if (button != null)
                button.draw(guiGraphics, mouseX, mouseY, partialTicks);
        }
    }

    /**
     * Button tooltips are drawn after JEI's own tooltip pass returns.
     */
    @Inject(method = "drawTooltips(Lnet/minecraft/client/gui/GuiGraphics;II)V",
            at = @At("RETURN"))
    private void kubejsstudio$drawTooltips(
            GuiGraphics guiGraphics,
            int mouseX,
            int mouseY,
            CallbackInfo ci
    ) {
        for (JeiEditButton button : this.kubejsstudio$editButtons) {
            if (button != null)
                button.drawTooltips(guiGraphics, mouseX, mouseY);
        }
    }

    /**
     * Ticks each button after JEI's tick, skipping the null entries for non-editable layouts.
     */
    @Inject(method = "tick(Lnet/minecraft/world/inventory/AbstractContainerMenu;)V",
            at = @At("RETURN"))
    private void kubejsstudio$tickButtons(AbstractContainerMenu container, CallbackInfo ci) {
        for (JeiEditButton button : this.kubejsstudio$editButtons) {
            if (button != null)
                button.tick();
        }
    }
}
