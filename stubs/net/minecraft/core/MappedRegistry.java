// Stand-in for Minecraft's MappedRegistry: only what this mod calls; the game itself is not served here.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * A non-null defaultKey makes missed lookups in get and byId return that entry, and makes getKey
 * return defaultKey for unknown values. Minecraft keeps this behaviour in a separate defaulted
 * registry class, and its plain MappedRegistry gives null instead.
 */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultKey;
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<T, Integer> toId = new IdentityHashMap<>();
    private final Map<ResourceLocation, ResourceLocation> aliases = new LinkedHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this(key, null);
    }

    public MappedRegistry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultKey) {
        this.key = key;
        this.defaultKey = defaultKey;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() { return key; }

    /**
     * Nothing here freezes the registry, so registration is accepted at any time and only a
     * repeated location throws. Minecraft's MappedRegistry also throws once it is frozen.
     */
    @Override
    public synchronized Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        Holder.Reference<T> old = byLocation.get(entryKey.location());
        if (old != null) throw new IllegalStateException("Duplicate registration " + entryKey);
        Holder.Reference<T> ref = new Holder.Reference<>(entryKey, value);
        toId.put(value, byId.size());
        byId.add(ref);
        byLocation.put(entryKey.location(), ref);
        byValue.put(value, ref);
        return ref;
    }

    @Override
    public synchronized void addAlias(ResourceLocation from, ResourceLocation to) {
        if (!from.equals(to)) aliases.putIfAbsent(from, to);
    }

    private Holder.Reference<T> lookup(ResourceLocation id) {
        Holder.Reference<T> ref = byLocation.get(id);
        return ref != null || !aliases.containsKey(id) ? ref : byLocation.get(aliases.get(id));
    }

    private T orDefault(Holder.Reference<T> ref) {
        if (ref != null) return ref.value();
        Holder.Reference<T> fallback = defaultKey == null ? null : byLocation.get(defaultKey);
        return fallback == null ? null : fallback.value();
    }

    @Override
    public ResourceLocation getKey(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref.key().location() : defaultKey;
    }

    @Override
    public Optional<ResourceKey<T>> getResourceKey(T value) {
        return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key);
    }

    @Override
    public int getId(T value) { return toId.getOrDefault(value, -1); }

    @Override
    public T byId(int id) { return id >= 0 && id < byId.size() ? byId.get(id).value() : orDefault(null); }

    @Override
    public T get(ResourceLocation id) { return orDefault(id == null ? null : lookup(id)); }

    @Override
    public T get(ResourceKey<T> entryKey) { return entryKey == null ? orDefault(null) : get(entryKey.location()); }

    @Override
    public Optional<T> getOptional(ResourceLocation id) {
        return Optional.ofNullable(lookup(id)).map(Holder.Reference::value);
    }

    @Override
    public boolean containsKey(ResourceLocation id) { return lookup(id) != null; }

    @Override
    public Set<ResourceLocation> keySet() { return java.util.Collections.unmodifiableSet(byLocation.keySet()); }

    @Override
    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        Map<ResourceKey<T>, T> map = new LinkedHashMap<>();
        for (Holder.Reference<T> ref : byId) map.put(ref.key(), ref.value());
        return map.entrySet();
    }

    @Override
    public Stream<T> stream() { return byId.stream().map(Holder.Reference::value); }

    @Override
    public int size() { return byId.size(); }

    @Override
    public Iterator<T> iterator() { return stream().collect(Collectors.toList()).iterator(); }

    @Override
    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref : Holder.direct(value);
    }

    @Override
    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> entryKey) { return getHolder(entryKey.location()); }

    @Override
    public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) { return Optional.ofNullable(lookup(id)); }

    @Override
    public HolderLookup.RegistryLookup<T> asLookup() {
        return new HolderLookup.RegistryLookup<>() {
            @Override
            public ResourceKey<? extends Registry<? extends T>> key() { return key; }

            @Override
            public Optional<Holder.Reference<T>> get(ResourceKey<T> entryKey) { return getHolder(entryKey); }

            @Override
            public Stream<Holder.Reference<T>> listElements() { return byId.stream(); }
        };
    }

    @Override
    public String toString() { return "Registry[" + key.location() + "]"; }
}
