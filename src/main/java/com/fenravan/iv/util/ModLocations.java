package com.fenravan.iv.util;

import net.minecraft.resources.ResourceLocation;

/**
 * Centralized ResourceLocation helpers for runtime resources.
 */
public final class ModLocations {
    /**
     * Mod namespace constant. Note that the helpers below resolve paths against the default
     * namespace, not this one.
     */
    public static final String MODID = "intelligentvillagers";

    private ModLocations() {}

    /**
     * Create a vanilla/minecraft namespace resource (e.g., textures, sounds).
     * For other namespaces use {@link #of(String, String)}.
     */
    public static ResourceLocation of(String path) {
        // withDefaultNamespace resolves to the "minecraft" namespace, not MODID.
        return ResourceLocation.withDefaultNamespace(path);
    }

    /** Shortcut for GUI textures under textures/gui/ in the default namespace. */
    public static ResourceLocation gui(String fileName) {
        // Resolves to minecraft:textures/gui/<fileName>.
        return of("textures/gui/" + fileName);
    }

    /** Explicit namespace variant to avoid typos. */
    public static ResourceLocation of(String namespace, String path) {
        return ResourceLocation.fromNamespaceAndPath(namespace, path);
    }
}
