package dev.pellatec.embersquesting.quest.text;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * An item written as text: its id ({@code #tag} for a tag), then optionally its data components
 * as SNBT, as in {@code minecraft:diamond_sword{"minecraft:damage":5}}.
 *
 * @param item  the id part, as written
 * @param nbt   the components part, {@code {...}}, or empty
 * @param count how many
 */
public record ItemRef(String item, String nbt, int count) {

    public static ItemRef parse(String spec, int count) {
        String text = spec.trim();
        int brace = text.indexOf('{');
        return brace < 0 ? new ItemRef(text, "", count)
                : new ItemRef(text.substring(0, brace).trim(), text.substring(brace), count);
    }

    /** The id part of a spec. */
    public static String id(String spec) {
        return parse(spec, 1).item();
    }

    /** The spec that reads back as this stack's item and changed components. */
    public static String spec(ItemStack stack, RegistryAccess registries) {
        String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        DataComponentPatch patch = stack.getComponentsPatch();
        if (patch.isEmpty()) {
            return id;
        }
        return id + DataComponentPatch.CODEC.encodeStart(registries.createSerializationContext(NbtOps.INSTANCE), patch)
                .result().map(Object::toString).orElse("");
    }

    /**
     * The stack this names: empty for a tag, an unknown item or a bad count. Components that do not
     * parse are left off.
     */
    public ItemStack stack(HolderLookup.Provider registries) {
        Identifier id = item.startsWith("#") ? null : Identifier.tryParse(item);
        if (id == null || count <= 0) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = BuiltInRegistries.ITEM.getOptional(id).map(found -> new ItemStack(found, count))
                .orElse(ItemStack.EMPTY);
        if (stack.isEmpty() || nbt.isEmpty()) {
            return stack;
        }
        try {
            DataComponentPatch.CODEC.parse(registries.createSerializationContext(NbtOps.INSTANCE),
                    TagParser.parseCompoundFully(nbt)).result().ifPresent(stack::applyComponents);
        } catch (CommandSyntaxException ignored) {
            // The loader reports bad component text; here the bare item stands in.
        }
        return stack;
    }
}
