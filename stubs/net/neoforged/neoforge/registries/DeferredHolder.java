// Stand-in for NeoForge's DeferredHolder: only what this mod calls; the game itself is not served here.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Gets its value only from bind, not by looking up the registry as NeoForge's holder does.
 */
public class DeferredHolder<R, T> implements Supplier<T> {
    private final ResourceKey<R> key;
    private T value;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    public static <R, T> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey,
                                                               ResourceLocation id) {
        return new DeferredHolder<>(ResourceKey.create(registryKey, id));
    }

    @Override
    public T get() {
        if (value == null) {
            throw new NullPointerException("Trying to access unbound value: " + key);
        }
        return value;
    }

    public ResourceLocation getId() {
        return key.location();
    }

    void bind(T value) {
        this.value = value;
    }
}
