package dev.pellatec.embersquesting.quest;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.component.TypedDataComponent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Which item stack counts toward an item task. Every present field narrows the match.
 */
public record ItemMatch(Optional<Identifier> item, Optional<TagKey<Item>> tag, Optional<CompoundTag> components,
                        Compare compare, boolean ignoreDamage) {
    public enum Compare implements StringRepresentable {
        /** The components the quest asks for must be on the item; extra ones are allowed. */
        FUZZY,
        /** The item must carry exactly what the quest asks for, no more. */
        STRICT;

        public static final Codec<Compare> CODEC = StringRepresentable.fromEnum(Compare::values);

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Has neither item nor tag, with the default compare and ignoreDamage, so OPTIONAL writes no
     * fields for an empty match.
     */
    private static final ItemMatch NONE = new ItemMatch(Optional.empty(), Optional.empty());

    /**
     * Written as a bare identifier with no leading '#'.
     */
    private static final Codec<TagKey<Item>> TAG = Identifier.CODEC.xmap(
            location -> TagKey.create(Registries.ITEM, location),
            TagKey::location
    );

    private static final MapCodec<ItemMatch> FIELDS = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Identifier.CODEC.optionalFieldOf("item").forGetter(ItemMatch::item),
            TAG.optionalFieldOf("tag").forGetter(ItemMatch::tag),
            TagParser.FLATTENED_CODEC.optionalFieldOf("components").forGetter(ItemMatch::components),
            Compare.CODEC.optionalFieldOf("match_components", Compare.FUZZY).forGetter(ItemMatch::compare),
            Codec.BOOL.optionalFieldOf("ignore_damage", false).forGetter(ItemMatch::ignoreDamage)
    ).apply(instance, ItemMatch::new));

    /**
     * Rejects a match with neither an item nor a tag; {@link #OPTIONAL} reads that case as empty
     * instead.
     */
    public static final MapCodec<ItemMatch> MAP = FIELDS.validate(value ->
            value.item.isEmpty() && value.tag.isEmpty()
                    ? DataResult.error(() -> "Item match needs an item or a tag")
                    : DataResult.success(value)
    );

    /**
     * Built from MAP, so a standalone match with neither item nor tag fails to decode.
     */
    public static final Codec<ItemMatch> CODEC = MAP.codec();

    /** A match with neither an item nor a tag reads as empty, and empty writes as no fields. */
    public static final MapCodec<Optional<ItemMatch>> OPTIONAL = FIELDS.xmap(
            value -> value.item.isEmpty() && value.tag.isEmpty() ? Optional.empty() : Optional.of(value),
            value -> value.orElse(NONE)
    );

    public ItemMatch(Optional<Identifier> item, Optional<TagKey<Item>> tag) {
        this(item, tag, Optional.empty(), Compare.FUZZY, false);
    }

    public boolean matches(ItemStack stack, ServerPlayer player) {
        return matches(stack, player.registryAccess());
    }

    /**
     * The match predicate against any {@link HolderLookup.Provider}.
     */
    public boolean matches(ItemStack stack, HolderLookup.Provider registries) {
        // The components patch is parsed again on every call. With no components, only item and
        // tag count.
        return accepts(stack) && (components.isEmpty() || components(stack, registries));
    }

    /** {@link #matches} without the components check. For when a caller owns that part itself. */
    public boolean accepts(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        // When both item and tag are set, the stack must pass both.
        if (item.isPresent() && !BuiltInRegistries.ITEM.getKey(stack.getItem()).equals(item.get())) {
            return false;
        }
        return tag.isEmpty() || stack.is(tag.get());
    }

    /**
     * A sentence saying why {@link #matches} would refuse {@code stack}, or {@code empty} when it
     * would not refuse it at all. Item, then tag, then components, in the order the predicate
     * checks them. A differing damage component gets its own message.
     */
    public Optional<Component> mismatch(ItemStack stack, HolderLookup.Provider registries) {
        if (stack.isEmpty()) {
            return Optional.of(Component.translatable("embersquesting.match.why.empty"));
        }
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (item.isPresent() && !id.equals(item.get())) {
            return Optional.of(Component.translatable("embersquesting.match.why.item", item.get().toString(), id.toString()));
        }
        if (tag.isPresent() && !stack.is(tag.get())) {
            return Optional.of(Component.translatable("embersquesting.match.why.tag", "#" + tag.get().location()));
        }
        if (components.isEmpty()) {
            return Optional.empty();
        }

        // The ops carry the registries, so component values that refer to registry entries can be
        // parsed from the stored NBT.
        RegistryOps<Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);
        DataResult<DataComponentPatch> wanted = wanted(ops);
        if (wanted.error().isPresent()) {
            return Optional.of(Component.translatable("embersquesting.match.why.invalid", wanted.error().get().message()));
        }
        // Cannot throw here, because the error case has already returned.
        DataComponentType<?> type = differing(stack, wanted.getOrThrow(), ops);
        if (type == null) {
            return Optional.empty();
        }
        return Optional.of(type == DataComponents.DAMAGE
                ? Component.translatable("embersquesting.match.why.damage")
                : Component.translatable("embersquesting.match.why.components", String.valueOf(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type))));
    }

    /**
     * Whether the stack's components satisfy the quest's patch. A patch that fails to parse never
     * matches.
     */
    private boolean components(ItemStack stack, HolderLookup.Provider registries) {
        RegistryOps<Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);
        // A patch that fails to parse counts as no match instead of raising an error.
        return wanted(ops).result()
                .map(patch -> differing(stack, patch, ops) == null)
                .orElse(false);
    }

    private boolean skipped(DataComponentType<?> type) {
        // Drops damage from the wanted patch and, for strict, from the stack's patch too, so
        // damage is never compared while ignoreDamage is set.
        return ignoreDamage && type == DataComponents.DAMAGE;
    }

    private DataResult<DataComponentPatch> wanted(RegistryOps<Tag> ops) {
        return DataComponentPatch.CODEC.parse(ops, components.get()).map(patch -> patch.forget(this::skipped));
    }

    /**
     * The first component on which {@code stack} disagrees with the wanted patch, or null if none.
     * Strict compares the stack's patch with the wanted one both ways; fuzzy only checks that
     * removed components are absent and that added ones partially match as encoded NBT.
     */
    @Nullable
    private DataComponentType<?> differing(ItemStack stack, DataComponentPatch wanted, RegistryOps<Tag> ops) {
        if (compare == Compare.STRICT) {
            // The stack's patch holds only its differences from the item's default components, so
            // strict compares those differences and not the full component set.
            DataComponentPatch have = stack.getComponentsPatch().forget(this::skipped);
            for (Map.Entry<DataComponentType<?>, Optional<?>> entry : wanted.entrySet()) {
                // A wanted component that is absent from the stack's patch does not compare equal,
                // so it is reported.
                if (!entry.getValue().equals(have.getPatch(entry.getKey()))) {
                    return entry.getKey();
                }
            }
            // Strict also rejects components the stack carries that the quest does not ask for.
            for (Map.Entry<DataComponentType<?>, Optional<?>> entry : have.entrySet()) {
                if (!entry.getValue().equals(wanted.getPatch(entry.getKey()))) {
                    return entry.getKey();
                }
            }
        } else {
            DataComponentPatch.SplitResult split = wanted.split();
            for (DataComponentType<?> removed : split.removed()) {
                // Checks the stack's effective components, so a default component that the quest
                // removes also fails.
                if (stack.has(removed)) {
                    return removed;
                }
            }
            for (TypedDataComponent<?> want : split.added()) {
                TypedDataComponent<?> have = stack.getComponents().getTyped(want.type());
                // A wanted component that fails to encode, or one the stack lacks, is reported as
                // differing.
                Tag expected = want.encodeValue(ops).result().orElse(null);
                if (have != null && expected != null
                        && NbtUtils.compareNbt(expected, have.encodeValue(ops).result().orElse(null), true)) {
                    continue;
                }
                return want.type();
            }
        }
        return null;
    }
}
