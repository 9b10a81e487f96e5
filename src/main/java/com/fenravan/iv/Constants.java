package com.fenravan.iv;

import net.minecraft.resources.ResourceLocation;

/**
 * Application-wide constants for the Intelligent Villagers mod.
 */
public final class Constants {
    private Constants() {
        // Utility class - prevent instantiation
    }

    public static final String MODID = "intelligentvillagers";
    public static final String MOD_NAME = "Intelligent Villagers";

    /**
     * Utility to create resource locations consistently.
     */
    public static ResourceLocation rl(String path) {
        // Every resource location built here shares the mod id as namespace, so assets and
        // registry entries all resolve under the same folder.
        return ResourceLocation.fromNamespaceAndPath(MODID, path);
    }
}
