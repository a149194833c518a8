// Stand-in for Minecraft's shaped crafting recipe: a pattern of symbols, the symbol key, and the result.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.ShapedCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;

public record ShapedRecipe(String group, CraftingBookCategory category, Map<Character, Ingredient> key, List<String> pattern,
                           ItemStack result, boolean showNotification) implements CraftingRecipe {
    private static final Codec<Character> SYMBOL = Codec.STRING.comapFlatMap(s -> s.length() == 1 && !s.equals(" ")
            ? DataResult.success(s.charAt(0)) : DataResult.error(() -> "Invalid key entry: '" + s + "'"), String::valueOf);
    public static final MapCodec<ShapedRecipe> MAP_CODEC = RecordCodecBuilder.<ShapedRecipe>mapCodec(i -> i.group(
            Codec.STRING.optionalFieldOf("group", "").forGetter(ShapedRecipe::group),
            CraftingBookCategory.CODEC.fieldOf("category").orElse(CraftingBookCategory.MISC).forGetter(ShapedRecipe::category),
            Codec.unboundedMap(SYMBOL, Ingredient.CODEC).fieldOf("key").forGetter(ShapedRecipe::key),
            Codec.STRING.listOf(1, 3).fieldOf("pattern").forGetter(ShapedRecipe::pattern),
            ItemStack.CODEC.fieldOf("result").forGetter(ShapedRecipe::result),
            Codec.BOOL.optionalFieldOf("show_notification", true).forGetter(ShapedRecipe::showNotification)
    ).apply(i, ShapedRecipe::new)).validate(ShapedRecipe::check);

    private static DataResult<ShapedRecipe> check(ShapedRecipe r) {
        int width = r.pattern.get(0).length();
        Set<Character> unused = new HashSet<>(r.key.keySet());
        for (String row : r.pattern) {
            if (row.length() != width || width > 3) {
                return DataResult.error(() -> "Invalid pattern: each row must be the same width, at most 3");
            }
            for (char c : row.toCharArray()) {
                if (c != ' ' && !r.key.containsKey(c)) {
                    return DataResult.error(() -> "Pattern references symbol '" + c + "' but it's not defined in the key");
                }
                unused.remove(c);
            }
        }
        return unused.isEmpty() ? DataResult.success(r) : DataResult.error(() -> "Key defines symbols that aren't used in pattern: " + unused);
    }

    /**
     * Counts the pattern as written, unlike the game, which trims blank rows and columns at the
     * edges: a pattern such as [" #", " #"] stays 2 wide here, not 1.
     */
    public int getWidth() {
        return pattern.get(0).length();
    }

    public int getHeight() {
        return pattern.size();
    }

    /** Each cell of the pattern, row by row; an empty cell has no ingredient. */
    public List<Optional<Ingredient>> getIngredients() {
        List<Optional<Ingredient>> out = new ArrayList<>();
        for (String row : pattern) {
            for (char c : row.toCharArray()) {
                out.add(c == ' ' ? Optional.empty() : Optional.ofNullable(key.get(c)));
            }
        }
        return out;
    }

    @Override
    public RecipeSerializer<ShapedRecipe> getSerializer() {
        return RecipeSerializer.SHAPED_RECIPE;
    }

    @Override
    public RecipeType<?> getType() {
        return RecipeType.CRAFTING;
    }

    @Override
    public PlacementInfo placementInfo() {
        // Empty cells are dropped, so grid positions are lost; the game builds a shaped recipe's
        // placement from the optional cells and keeps each position.
        return PlacementInfo.create(getIngredients().stream().flatMap(Optional::stream).toList());
    }

    @Override
    public List<RecipeDisplay> display() {
        List<SlotDisplay> slots = getIngredients().stream().map(x -> x.map(Ingredient::display).orElse(SlotDisplay.Empty.INSTANCE)).toList();
        return List.of(new ShapedCraftingRecipeDisplay(getWidth(), getHeight(), slots, new SlotDisplay.ItemStackSlotDisplay(result),
                new SlotDisplay.ItemSlotDisplay(Items.CRAFTING_TABLE.builtInRegistryHolder())));
    }
}
