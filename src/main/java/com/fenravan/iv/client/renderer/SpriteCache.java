package com.fenravan.iv.client.renderer;

import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;

/**
 * Caches block-atlas sprites for the client so renderers don't re-query the texture
 * atlas every frame.
 */
public final class SpriteCache {

    /**
     * Concurrent map so lookups from more than one thread don't corrupt it; entries last until
     * clearAll.
     */
    private static final ConcurrentHashMap<ResourceLocation, TextureAtlasSprite> CACHE = new ConcurrentHashMap<>();

    private SpriteCache() {}

    public static TextureAtlasSprite get(ResourceLocation location) {
        // A sprite obtained before a texture reload stays cached, hence clearAll.
        return CACHE.computeIfAbsent(location, loc ->
            Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS).apply(loc));
    }

    /** Drop all cached sprites; call when textures are reloaded. */
    public static void clearAll() {
        CACHE.clear();
    }
}
