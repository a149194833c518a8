package dev.pellatec.embersquesting.quest.tasks;

import com.mojang.serialization.Codec;

import dev.pellatec.embersquesting.quest.ItemMatch;

import java.util.Locale;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;

/** Tries registry formatting to fill in stuff if they dont specify a name. */
public final class Names {

    /** Object refs accept both an item/block ("minecraft:oak_log") and a tag ("#minecraft:logs"). */
    public static final Codec<String> REF = Codec.STRING.validate(s ->
            Identifier.read(s.startsWith("#") ? s.substring(1) : s).map(i -> s));

    private Names() {}

    /** Best-effort English for an id the game provides no name for: final path segment, humanized. */
    public static String humanize(String ref) {
        var id = ref.startsWith("#") ? ref.substring(1) : ref;
        // indexOf gives -1 when there is no namespace, so +1 keeps the whole string. Example:
        // "#minecraft:logs/oak_log" becomes "oak_log", then "Oak Log".
        id = id.substring(id.indexOf(':') + 1);          // drop namespace
        id = id.substring(id.lastIndexOf('/') + 1);
        // The "is_" prefix is stripped only when something follows it, so a bare "is_" is not
        // emptied here.
        if (id.startsWith("is_") && id.length() > 3) id = id.substring(3);

        var out = new StringBuilder();
        // Runs of '_', '-' and '.' split words. A leading separator yields an empty first word,
        // which is skipped.
        for (String word : id.split("[_\\-.]+")) {
            if (word.isEmpty()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
        }
        // When no word survives, for example "minecraft:", the raw ref is returned.
        return out.isEmpty() ? ref : out.toString();
    }

    /**
     * A name for an id: the lang entry {@code {prefix}.{namespace}.{path}} when one exists,
     * the enUS guess otherwise.
     */
    public static Component named(String prefix, String ref) {
        // Tag refs skip the lang lookup and use the generic tag title.
        if (ref.startsWith("#")) return tag(ref.substring(1));
        var id = Identifier.tryParse(ref);
        // A ref that does not parse is shown verbatim.
        if (id == null) return Component.literal(ref);
        return Component.translatableWithFallback(
                prefix + "." + id.getNamespace() + "." + id.getPath().replace('/', '.'),
                humanize(ref));
    }

    /** Predicate for the ref: exact id, or tag membership when the ref starts with '#'. */
    public static <T> Predicate<Holder<T>> matcher(ResourceKey<? extends Registry<T>> registry, String ref) {
        if (ref.startsWith("#")) {
            // Identifier.parse throws on an invalid id. Refs decoded through REF have already been
            // checked.
            TagKey<T> tag = TagKey.create(registry, Identifier.parse(ref.substring(1)));
            return holder -> holder.is(tag);
        }
        Identifier id = Identifier.parse(ref);
        return holder -> holder.is(id);
    }

    /** Title for a tag ref, from its humanized id. */
    static Component tag(String id) {
        return Component.translatable("embersquesting.task.tag", humanize(id));
    }

    /** Advancement title lookup; returns nothing until another lookup is assigned. */
    public static Function<Identifier, Optional<Component>> advancementTitles = id -> Optional.empty();

    /**
     * Used when the assigned lookup has no title for this id.
     */
    public static Component advancement(Identifier id) {
        return advancementTitles.apply(id).orElseGet(() -> advancementKey(id));
    }

    /** Title for an advancement id: the game's own string when it knows, else the id humanized. */
    static Component advancementKey(Identifier id) {
        // Only the "minecraft" namespace gets the advancements.*.title key. Other namespaces get
        // their path humanized directly.
        if (!id.getNamespace().equals("minecraft")) {
            return Component.literal(humanize(id.getPath()));
        }
        return Component.translatableWithFallback(
                "advancements." + id.getPath().replace('/', '.') + ".title",
                humanize(id.getPath()));
    }

    /**
     * The item representing an item match: the exact item, or the tag's first member.
     * Empty when the ref names nothing in the registry.
     */
    static ItemStack icon(ItemMatch match) {
        if (match.item().isPresent()) {
            return BuiltInRegistries.ITEM.getOptional(match.item().get())
                    .map(ItemStack::new)
                    .orElse(ItemStack.EMPTY);
        }
        return match.tag()
                .flatMap(BuiltInRegistries.ITEM::get)
                .flatMap(set -> set.stream().findFirst())
                .map(ItemStack::new)
                .orElse(ItemStack.EMPTY);
    }

    /** Name for an item match: the exact item's display name, or the tag's humanized name. */
    public static Component item(ItemMatch match) {
        if (match.item().isEmpty()) {
            // A match without an item is assumed to carry a tag. The get() throws if neither is
            // present.
            return tag(match.tag().get().location().toString());
        }
        var icon = icon(match);
        return icon.isEmpty() ? Component.literal(humanize(match.item().get().toString())) : icon.getHoverName();
    }
}
