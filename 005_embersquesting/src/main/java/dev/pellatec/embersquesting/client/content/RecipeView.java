/*
 * Turns a recipe content block into a column of recipe rows. Each id is resolved against a static
 * RecipeMap that starts empty and is replaced through recipes(map). build parses each id and adds
 * either a red unknown-recipe placeholder or a row from recipe(). recipe() picks an input layout
 * by recipe type, then fills a middle column with markers, the arrow, the cook time and the
 * crafting station. The row ends with the result cell. Input and output slots are 16-size Cycle
 * slots carrying the quest id.
 */
package dev.pellatec.embersquesting.client.content;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;

import dev.pellatec.embersquesting.quest.content.RecipeContent;
import dev.vfyjxf.taffy.style.AlignItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.context.ContextMap;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeMap;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.SmithingRecipe;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplayContext;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * The {@code recipe} content block: one recipe per line — inputs, arrow, output. Crafting
 * recipes get a grid, cooking recipes a flame and their time, shapeless recipes a marker.
 * Unknown recipe ids render as missing.
 */
public final class RecipeView {
    /**
     * Starts empty; recipe blocks render as missing until a map is set.
     */
    private static RecipeMap recipes = RecipeMap.EMPTY;

    private RecipeView() {}

    static UIElement build(RecipeContent content, @Nullable String questId) {
        UIElement list = new UIElement().addClass("eq_recipe_list");
        list.layout(l -> l.widthPercent(100));
        // The exhaustive switch maps the content's alignment onto the list's cross-axis alignment.
        AlignItems align = switch (content.align()) {
            case LEFT -> AlignItems.FLEX_START;
            case CENTER -> AlignItems.CENTER;
            case RIGHT -> AlignItems.FLEX_END;
        };
        list.getLayout().alignItems(align);

        var level = Minecraft.getInstance().level;
        for (String id : content.recipes()) {
            // tryParse yields null for a malformed id, which then renders as unknown, the same as
            // an id absent from the map.
            Identifier rl = Identifier.tryParse(id);
            RecipeHolder<?> holder = rl == null ? null : recipes.byKey(ResourceKey.create(Registries.RECIPE, rl));
            if (holder == null) {
                list.addChild(ContentViews.missing(
                        Component.translatable("embersquesting.content.recipe.unknown", id).withStyle(ChatFormatting.RED)));
            } else {
                list.addChild(recipe(holder.value(), level, questId));
            }
        }
        return list;
    }

    /**
     * Sets the recipe map used to resolve recipe ids.
     */
    public static void recipes(RecipeMap map) {
        // Only blocks built after this call see the new map, since build reads the field while it
        // runs.
        recipes = map;
    }

    private static UIElement recipe(Recipe<?> recipe, Level level, @Nullable String questId) {
        UIElement line = new UIElement().addClass("eq_recipe");
        UIElement middle = new UIElement().addClass("eq_recipe_mid");

        // ShapedRecipe is matched first so it keeps its own width. Other crafting recipes with
        // placement ingredients take the shapeless path, and crafting recipes without them fall
        // through to default.
        switch (recipe) {
            case ShapedRecipe shaped ->
                line.addChild(grid(shaped.getIngredients(), shaped.getWidth(), questId));
            case CraftingRecipe crafting when !crafting.placementInfo().ingredients().isEmpty() -> {
                var ingredients = crafting.placementInfo().ingredients().stream()
                        .<Optional<Ingredient>>map(Optional::of)
                        .toList();
                int size = ingredients.size();
                // Grid width follows the ingredient count: 1 gives 1, 2 to 4 give 2, 5 or more
                // give 3. For example, 5 ingredients become rows of 3 and 2.
                line.addChild(grid(ingredients, size == 1 ? 1 : size <= 4 ? 2 : 3, questId));
                middle.addChild(icon("eq_recipe_shapeless",
                        Component.translatable("embersquesting.content.recipe.shapeless")));
            }
            case AbstractCookingRecipe cooking -> {
                // A cooking recipe shows its single input and a flame marker, with its time added
                // below the arrow.
                line.addChild(cell(cooking.input(), questId));
                middle.addChild(icon("eq_recipe_flame", null));
            }
            case SmithingRecipe smithing ->
                    smithing(smithing).forEach(i -> line.addChild(cell(i, questId)));
            default ->
                    recipe.placementInfo().ingredients().forEach(i -> line.addChild(cell(i, questId)));
        }

        // The arrow always comes after any shapeless or flame marker in the middle column.
        middle.addChild(icon("eq_recipe_arrow", null));
        if (recipe instanceof AbstractCookingRecipe cooking) {
            Label time = new Label();
            time.setText(Component.translatable("embersquesting.content.recipe.cook_time",
                    seconds(cooking.cookingTime())));
            time.addClass("eq_recipe_time");
            middle.addChild(time);
        }
        ContextMap context = SlotDisplayContext.fromLevel(level);
        // Only the first display is used. Without one, there is no station and the result cell is
        // an empty slot.
        RecipeDisplay display = recipe.display().isEmpty() ? null : recipe.display().getFirst();
        ItemStack station = display == null ? ItemStack.EMPTY : display.craftingStation().resolveForFirstStack(context);
        if (!station.isEmpty()) {
            // The station slot is given no quest id, unlike the input and result slots.
            middle.addChild(Cycle.slot(List.of(station), 16, null, null));
        }
        line.addChild(middle);
        line.addChild(cell(display == null ? List.of() : display.result().resolveForStacks(context), questId));
        return line;
    }

    /**
     * Starts a new row every width cells, so width must be positive. An empty Optional becomes an
     * empty slot, which keeps later cells in their grid positions.
     */
    private static UIElement grid(List<Optional<Ingredient>> cells, int width, @Nullable String questId) {
        UIElement grid = new UIElement().addClass("eq_recipe_grid");
        UIElement row = null;
        for (int i = 0; i < cells.size(); i++) {
            if (i % width == 0) {
                row = new UIElement().addClass("eq_recipe_grid_row");
                grid.addChild(row);
            }
            row.addChild(cells.get(i).map(ingredient -> cell(ingredient, questId))
                    .orElseGet(() -> cell(List.of(), questId)));
        }
        return grid;
    }

    private static UIElement cell(Ingredient ingredient, @Nullable String questId) {
        // Every item the ingredient accepts becomes a one-item stack in the slot's cycle.
        return cell(ingredient.items().map(ItemStack::new).toList(), questId);
    }

    /**
     * A slot cycling through the given stacks.
     */
    private static UIElement cell(List<ItemStack> stacks, @Nullable String questId) {
        UIElement cell = new UIElement().addClass("eq_scene_slot").addClass("eq_recipe_slot");
        return cell.addChild(Cycle.slot(stacks, 16, null, questId));
    }

    private static UIElement icon(String extra, @Nullable Component tip) {
        UIElement item = new UIElement().addClass(extra);
        if (tip != null) {
            item.style(s -> s.tooltips(tip));
        }
        return item;
    }

    private static String seconds(int ticks) {
        // Whole seconds print without a fraction: 200 ticks give "10", while 150 ticks give "7.5".
        return ticks % 20 == 0 ? String.valueOf(ticks / 20) : String.valueOf(ticks / 20F);
    }

    private static List<Ingredient> smithing(SmithingRecipe recipe) {
        List<Ingredient> out = new ArrayList<>();
        // Slots follow template, base, addition order, and an absent template or addition leaves
        // no slot.
        recipe.templateIngredient().ifPresent(out::add);
        out.add(recipe.baseIngredient());
        recipe.additionIngredient().ifPresent(out::add);
        return out;
    }
}
