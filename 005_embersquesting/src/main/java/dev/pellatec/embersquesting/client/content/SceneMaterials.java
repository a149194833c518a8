package dev.pellatec.embersquesting.client.content;

import dev.pellatec.embersquesting.client.guide.GuideKey;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderSet;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

import org.jetbrains.annotations.Nullable;

/**
 * From a scene diagram to block positions and a material list. A key with a tag accepts any
 * block in that tag.
 */
public final class SceneMaterials {
    private SceneMaterials() {}

    public static Map<BlockPos, String> cells(List<List<String>> layers, Map<String, String> key) {
        Map<BlockPos, String> cells = new LinkedHashMap<>();
        for (int layer = 0; layer < layers.size(); layer++) {
            List<String> rows = layers.get(layer);
            for (int row = 0; row < rows.size(); row++) {
                // Code points, not chars, so a key outside the basic plane still takes one column.
                int[] cols = rows.get(row).codePoints().toArray();
                for (int col = 0; col < cols.length; col++) {
                    // A character with no key entry, such as padding, leaves that position without
                    // a block.
                    String state = key.get(Character.toString(cols[col]));
                    if (state != null) {
                        // x is the column, y the layer, z the row.
                        cells.put(new BlockPos(col, layer, row), state);
                    }
                }
            }
        }
        return cells;
    }

    /**
     * How many of each material the diagram needs, one per key. Keys without an item and the
     * second half of two-block structures are skipped. See {@link Need}.
     */
    public static Map<Need, Integer> needs(Collection<GuideKey> keys) {
        // Insertion order keeps materials in the order their keys first appear. Each key adds 1,
        // and keys yielding an equal Need are counted together.
        Map<Need, Integer> needs = new LinkedHashMap<>();
        for (GuideKey key : keys) {
            if (key.shown().getBlock().asItem() != Items.AIR && !secondHalf(key.shown())) {
                needs.merge(Need.of(key), 1, Integer::sum);
            }
        }
        return needs;
    }

    /**
     * One line of the list. When {@code tag} is present, any block in it is accepted.
     */
    public record Need(Item item, @Nullable HolderSet<Block> tag) {
        public static Need of(GuideKey key) {
            return new Need(key.shown().getBlock().asItem(), key.tag());
        }

        public boolean accepts(ItemStack stack) {
            // With a tag, the item itself is not checked: any block item whose block is in the tag
            // is accepted.
            return tag == null
                    ? stack.is(item)
                    : stack.getItem() instanceof BlockItem block
                            && tag.contains(block.getBlock().builtInRegistryHolder());
        }

        /**
         * Every item in the tag, or the item alone when there is no tag or it holds no items.
         */
        public List<ItemStack> stacks() {
            // Tag entries with no item are dropped, and blocks sharing an item appear only once.
            List<ItemStack> stacks = tag == null
                    ? List.of()
                    : tag.stream()
                            .map(holder -> holder.value().asItem())
                            .filter(stackItem -> stackItem != Items.AIR)
                            .distinct()
                            .map(ItemStack::new)
                            .toList();
            return stacks.isEmpty() ? List.of(new ItemStack(item)) : stacks;
        }

        /** The stack currently shown in the cycle. */
        public ItemStack icon() {
            return Cycle.current(stacks());
        }

        public Component name() {
            // A holder set with no tag key is named by its item, not as a tag.
            Optional<TagKey<Block>> key = tag == null ? Optional.empty() : tag.unwrapKey();
            return key.<Component>map(k -> Component.translatable(
                            "embersquesting.content.any_tag", tagName(k.location())))
                    .orElseGet(() -> new ItemStack(item).getHoverName());
        }

        /** For a tag, its name and id; otherwise the item's own tooltip. */
        public List<Component> tooltip() {
            Optional<TagKey<Block>> key = tag == null ? Optional.empty() : tag.unwrapKey();
            return key.<List<Component>>map(k -> List.of(
                            name(), Component.literal("#" + k.location()).withStyle(ChatFormatting.DARK_GRAY)))
                    .orElseGet(() -> Screen.getTooltipFromItem(Minecraft.getInstance(), new ItemStack(item)));
        }

        /**
         * The translated item or block tag name if one exists, else the last path segment in
         * title case.
         */
        private static Component tagName(Identifier id) {
            // For tag c:ores/iron the suffix is "c.ores.iron", checked as an item tag first, then
            // as a block tag.
            String suffix = id.getNamespace() + "." + id.getPath().replace('/', '.');
            for (String category : List.of("tag.item.", "tag.block.")) {
                if (Language.getInstance().has(category + suffix)) {
                    return Component.translatable(category + suffix);
                }
            }
            // Last segment in title case, e.g. "ores/iron_ore" gives "Iron Ore"; empty words from
            // doubled underscores are dropped.
            String path = id.getPath().substring(id.getPath().lastIndexOf('/') + 1);
            String name = Arrays.stream(path.split("_"))
                    .filter(word -> !word.isEmpty())
                    .map(word -> Character.toUpperCase(word.charAt(0)) + word.substring(1))
                    .collect(Collectors.joining(" "));
            return Component.literal(name);
        }

        public @Nullable HolderSet<Block> tag() {
            return tag;
        }
    }

    /**
     * The upper half of a two-block-tall block or the head of a bed.
     */
    private static boolean secondHalf(BlockState state) {
        // && binds tighter than ||, so this reads as two separate checks, either of which makes a
        // second half.
        return state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                        && state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.UPPER
                || state.hasProperty(BlockStateProperties.BED_PART)
                        && state.getValue(BlockStateProperties.BED_PART) == BedPart.HEAD;
    }
}
