package com.fenravan.iv.client.render.villager;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages vanilla Minecraft villager profession texture mapping.
 * <p>
 * Maps each {@link VillagerProfession} to its vanilla texture location.
 * </p>
 * <p>Singleton instance.</p>
 *
 */
public class VillagerTextureManager {

    /**
     * Cache keys are enum constants, so a HashMap holds at most one entry per profession and
     * values() fills every key.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(VillagerTextureManager.class);

    /** Singleton instance */
    private static final VillagerTextureManager INSTANCE = new VillagerTextureManager();

    /**
     * Cache of loaded vanilla profession textures.
     */
    private final Map<VillagerProfession, ResourceLocation> textureCache;

    private VillagerTextureManager() {
        this.textureCache = new HashMap<>();

        // Runs in the constructor, so the cache is full before INSTANCE is visible through
        // getInstance().
        initializeTextureCache();
    }

    public static VillagerTextureManager getInstance() {
        return INSTANCE;
    }

    /**
     * Populates the texture cache with vanilla profession textures.
     * Simple - just map each profession to its vanilla texture location.
     */
    private void initializeTextureCache() {
        // Clearing first makes the method safe to call again; clearCache also clears before
        // calling it, so the second clear is a no-op.
        this.textureCache.clear();
        for (VillagerProfession profession : VillagerProfession.values()) {
            this.textureCache.put(profession, profession.getTexture());
        }

        LOGGER.info("Vanilla Villager Texture Manager initialized with {} professions", this.textureCache.size());
    }

    /**
     * Gets the vanilla texture for the given profession.
     *
     * @param profession the villager profession
     * @return ResourceLocation to the vanilla texture
     */
    public ResourceLocation getTexture(VillagerProfession profession) {
        if (profession == null) {
            LOGGER.warn("⚠️ Requested texture for null profession! Using fallback (plains)");
            // A null key cannot reach getOrDefault here because the fallback expression below
            // dereferences the profession.
            return VillagerProfession.CITIZEN.getFallbackTexture();  // Fallback to citizen (plains)
        }

        // The default is evaluated eagerly on every call, even when the profession is cached; it
        // only matters if an entry is missing.
        return this.textureCache.getOrDefault(profession, profession.getFallbackTexture());
    }

    /**
     * Gets the fallback vanilla texture.
     *
     * @return ResourceLocation to the plains texture
     */
    public ResourceLocation getFallbackTexture() {
        return VillagerProfession.CITIZEN.getFallbackTexture();
    }

    /**
     * Clears the texture cache and rebuilds it.
     */
    public void clearCache() {
        this.textureCache.clear();
        LOGGER.info("🎭 Villager texture cache cleared");
        initializeTextureCache();  // Reinitialize
    }

    /**
     * Logs statistics about the texture cache (vanilla textures).
     */
    public void logCacheStats() {
        LOGGER.info("=== 🎭 Vanilla Villager Texture Manager Stats ===");
        LOGGER.info("Cached Profession Textures: {}", this.textureCache.size());
        LOGGER.info("Source: minecraft:textures/entity/villager/profession/");

        for (VillagerProfession prof : VillagerProfession.values()) {
            // Goes through getTexture rather than the map so the debug listing shows what callers
            // would actually receive.
            ResourceLocation tex = getTexture(prof);
            LOGGER.debug("  ├─ {} → {}", prof.getDisplayName(), tex.getPath());
        }
    }
}
