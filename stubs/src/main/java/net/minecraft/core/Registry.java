// Stand-in for Minecraft's registry: ids to values in registration order, with holders and bound tags.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

import org.jetbrains.annotations.Nullable;

public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    @Nullable
    private final Identifier defaultKey;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<T> byIndex = new ArrayList<>();
    private Map<TagKey<T>, HolderSet.Named<T>> tags = new LinkedHashMap<>();
    @Nullable
    private Runnable bootstrap;

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this(key, null, null);
    }

    /**
     * A registry whose lookups of an unknown id give the value registered under {@code defaultKey} (when set), and
     * whose first read runs {@code bootstrap} (when set), which registers the built-in entries.
     */
    public Registry(ResourceKey<? extends Registry<T>> key, @Nullable Identifier defaultKey, @Nullable Runnable bootstrap) {
        this.key = key;
        this.defaultKey = defaultKey;
        this.bootstrap = bootstrap;
    }

    private void loaded() {
        Runnable run = bootstrap;
        if (run != null) {
            bootstrap = null;
            run.run();
        }
    }

    public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        registry.add(id, value);
        return value;
    }

    public static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        registry.add(key.identifier(), value);
        return value;
    }

    public static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, Identifier id, T value) {
        return registry.add(id, value);
    }

    /**
     * This stub accepts registration at any time because it never freezes, where Minecraft's
     * registry throws once frozen.
     */
    public synchronized Holder.Reference<T> add(Identifier id, T value) {
        if (byId.containsKey(id)) {
            throw new IllegalStateException("Duplicate registration of " + id + " in " + key.identifier());
        }
        Holder.Reference<T> ref = new Holder.Reference<>(ResourceKey.create(key, id), value);
        byId.put(id, ref);
        byValue.put(value, ref);
        byIndex.add(value);
        return ref;
    }

    /** The value's number in registration order, or -1 when it is not registered. */
    public int getId(T value) {
        loaded();
        for (int i = 0; i < byIndex.size(); i++) {
            if (byIndex.get(i) == value) {
                return i;
            }
        }
        return -1;
    }

    @Nullable
    public T byId(int id) {
        loaded();
        return id >= 0 && id < byIndex.size() ? byIndex.get(id) : null;
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Nullable
    public Identifier getKey(T value) {
        loaded();
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? null : ref.key().identifier();
    }

    /** The value under {@code id}; for a registry with a default, the default value when {@code id} is unknown. */
    @Nullable
    public T getValue(@Nullable Identifier id) {
        loaded();
        Holder.Reference<T> ref = id == null ? null : byId.get(id);
        // In this stub only getValue falls back to the default, and byId, getId and getKey still
        // give null or -1 for unknown input, where Minecraft's defaulted registry answers those
        // with the default entry too.
        if (ref == null && defaultKey != null) {
            ref = byId.get(defaultKey);
        }
        return ref == null ? null : ref.value();
    }

    public Optional<T> getOptional(@Nullable Identifier id) {
        loaded();
        Holder.Reference<T> ref = id == null ? null : byId.get(id);
        return ref == null ? Optional.empty() : Optional.of(ref.value());
    }

    public boolean containsKey(Identifier id) {
        loaded();
        return byId.containsKey(id);
    }

    public Set<Identifier> keySet() {
        loaded();
        return Collections.unmodifiableSet(byId.keySet());
    }

    @Override
    public Iterator<T> iterator() {
        loaded();
        return Collections.unmodifiableList(byIndex).iterator();
    }

    public Optional<Holder.Reference<T>> get(Identifier id) {
        loaded();
        return Optional.ofNullable(byId.get(id));
    }

    public Optional<Holder.Reference<T>> get(ResourceKey<T> key) {
        return get(key.identifier());
    }

    public Optional<HolderSet.Named<T>> get(TagKey<T> tag) {
        loaded();
        return Optional.ofNullable(tags.get(tag));
    }

    public Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) {
        loaded();
        HolderSet.Named<T> set = tags.get(tag);
        return set == null ? List.of() : set;
    }

    /** The values in registration order. */
    public Stream<T> stream() {
        loaded();
        return new ArrayList<>(byIndex).stream();
    }

    public Stream<Holder.Reference<T>> listElements() {
        loaded();
        return new ArrayList<>(byId.values()).stream();
    }

    public Stream<ResourceKey<T>> listElementIds() {
        return listElements().map(Holder.Reference::key);
    }

    public Stream<TagKey<T>> listTagIds() {
        loaded();
        return new ArrayList<>(tags.keySet()).stream();
    }

    /** Replaces every tag of this registry and tells each holder which tags now hold it. */
    public synchronized void bindTags(Map<TagKey<T>, List<Holder<T>>> newTags) {
        loaded();
        Map<TagKey<T>, HolderSet.Named<T>> sets = new LinkedHashMap<>();
        Map<Holder.Reference<T>, Set<TagKey<T>>> perHolder = new HashMap<>();
        newTags.forEach((tag, members) -> {
            sets.put(tag, new HolderSet.Named<>(tag, List.copyOf(members)));
            for (Holder<T> h : members) {
                if (h instanceof Holder.Reference<T> ref) {
                    perHolder.computeIfAbsent(ref, k -> new LinkedHashSet<>()).add(tag);
                }
            }
        });
        byId.values().forEach(ref -> ref.bindTags(perHolder.getOrDefault(ref, Set.of())));
        tags = sets;
    }

    /** Reads and writes values by their id. */
    public Codec<T> byNameCodec() {
        return Identifier.CODEC.comapFlatMap(id -> {
            Holder.Reference<T> ref = get(id).orElse(null);
            return ref == null ? DataResult.error(() -> "Unknown registry key in " + key.identifier() + ": " + id)
                    : DataResult.success(ref.value());
        }, value -> {
            Identifier id = getKey(value);
            // An unregistered value throws while encoding in this stub, where Minecraft's codec
            // returns an error result.
            if (id == null) {
                throw new IllegalStateException("Unregistered value in " + key.identifier() + ": " + value);
            }
            return id;
        });
    }

    /** Reads and writes holders by their id. */
    public Codec<Holder<T>> holderByNameCodec() {
        // A holder with no key throws while encoding in this stub, where Minecraft's codec returns
        // an error result.
        return Identifier.CODEC.comapFlatMap(id -> {
            Holder.Reference<T> ref = get(id).orElse(null);
            return ref == null ? DataResult.error(() -> "Unknown registry key in " + key.identifier() + ": " + id)
                    : DataResult.success(ref);
        }, holder -> holder.unwrapKey().map(ResourceKey::identifier)
                .orElseThrow(() -> new IllegalStateException("Unregistered holder in " + key.identifier())));
    }

    @Override
    public String toString() {
        return "Registry[" + key.identifier() + "]";
    }
}
