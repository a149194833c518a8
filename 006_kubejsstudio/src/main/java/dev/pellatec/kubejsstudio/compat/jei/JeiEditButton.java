package dev.pellatec.kubejsstudio.compat.jei;

import dev.pellatec.kubejsstudio.compat.StudioRecipeEdit;

import mezz.jei.api.gui.IRecipeLayoutDrawable;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.registration.IAdvancedRegistration;
import mezz.jei.common.gui.JeiTooltip;
import mezz.jei.gui.elements.GuiIconToggleButton;
import mezz.jei.gui.input.UserInput;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Recipe;

import org.jetbrains.annotations.Nullable;

/**
 * The "edit this recipe" button on a JEI recipe layout, shown only to creative players
 * and only for recipes Studio can edit.
 */
public final class JeiEditButton extends GuiIconToggleButton {

	/**
	 * An 11x11 region cut from the top-left corner of the shared icon texture.
	 */
	private static final int ICON_SIZE = 11;

	/** Created once in {@link #register}; stays {@code null} when JEI is too old. */
	@Nullable
	private static IDrawable icon;

	/**
	 * Only called when StudioJeiPlugin finds a new enough JEI; otherwise icon stays null and
	 * create returns null.
	 */
	static void register(IAdvancedRegistration registration) {
		icon = registration.getJeiHelpers().getGuiHelper()
			.createDrawable(StudioRecipeEdit.ICON, 0, 0, ICON_SIZE, ICON_SIZE);
	}

	/** The recipe id when this layout's recipe is one Studio can edit, else {@code null}. */
	@Nullable
	public static ResourceLocation editableId(IRecipeLayoutDrawable<?> recipeLayoutDrawable) {
		// Layouts whose recipe isn't a Recipe get no id and so no button.
		if (recipeLayoutDrawable.getRecipe() instanceof Recipe<?> recipe) {
			final ResourceLocation id = recipe.m_6423_();
			if (StudioRecipeEdit.editable(id))
				return id;
		}
		return null;
	}

	@Nullable
	public static JeiEditButton create(IRecipeLayoutDrawable<?> recipeLayoutDrawable) {
		final ResourceLocation id = editableId(recipeLayoutDrawable);
		// Null when the recipe isn't editable or the icon was never registered.
		return id == null || icon == null ? null : new JeiEditButton(icon, id);
	}

	private final ResourceLocation id;

	private JeiEditButton(IDrawable icon, ResourceLocation id) {
		super(icon, icon);
		this.id = id;
		// Sets visibility at construction, so the first frame already follows the game mode.
		tick();
	}

	/** Re-reads creative mode so the button's visibility follows game mode changes. */
	@Override
	public void tick() {
		button.f_93624_ = StudioRecipeEdit.creative();
	}

	@Override
	protected void getTooltips(JeiTooltip tooltip) {
		tooltip.add(StudioRecipeEdit.TOOLTIP);
	}

	@Override
	protected boolean isIconToggledOn() {
		return false;
	}

	@Override
	protected boolean onMouseClicked(UserInput input) {
		// Outside creative the click is reported unhandled and falls through.
		if (!StudioRecipeEdit.creative())
			return false;
		// A simulated click only reports that it would be handled; the recipe opens only on a real
		// click.
		if (!input.isSimulate())
			StudioRecipeEdit.open(id);
		return true;
	}
}
