package com.fenravan.iv.client.renderer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Resolves the {@link TextureAtlasSprite}s the Sawmill renderers paint the cut
 * of each log type with: {@code bark} for the sides, {@code end} for the rings/top,
 * and {@code sawn} - the freshly cut face.
 * <p>
 * Every path is resolved per-block once, preferring textures under the log's own
 * namespace that the atlas actually holds. A missing source state is treated as
 * an oak log, and a block without a registry id falls back to plain oak.
 */
public final class SawmillLogTextures {

    /**
     * One entry per block, never removed. ConcurrentHashMap lets renderers share the cache, and
     * computeIfAbsent runs resolve for a block only once.
     */
    private static final Map<Block, ResourceLocation[]> RESOLVED = new ConcurrentHashMap<>();

    private static final ResourceLocation FALLBACK_BARK =
            ResourceLocation.withDefaultNamespace("block/oak_log");
    private static final ResourceLocation FALLBACK_END =
            ResourceLocation.withDefaultNamespace("block/oak_log_top");
    private static final ResourceLocation FALLBACK_SAWN =
            ResourceLocation.withDefaultNamespace("block/stripped_oak_log");

    private SawmillLogTextures() {}

    /** The bark sprite for the log behind {@code source}; falls back to oak bark. */
    public static TextureAtlasSprite bark(BlockState source) {
        return SpriteCache.get(paths(source)[0]);
    }

    /** The end-grain sprite for the log behind {@code source}. Logs without a
     *  top texture of their own degrade to plain bark. */
    public static TextureAtlasSprite endGrain(BlockState source) {
        return SpriteCache.get(paths(source)[1]);
    }

    /** The freshly cut face for the log behind {@code source}; falls back to the end grain. */
    public static TextureAtlasSprite sawn(BlockState source) {
        return SpriteCache.get(paths(source)[2]);
    }

    /** {@code [bark, end, sawn]} for the log behind {@code source}, resolved once per block. */
    private static ResourceLocation[] paths(BlockState source) {
        // A null source state resolves as the oak log, so a block entity whose source log is unset
        // still renders.
        Block block = source == null ? Blocks.OAK_LOG : source.getBlock();
        return RESOLVED.computeIfAbsent(block, SawmillLogTextures::resolve);
    }

    private static ResourceLocation[] resolve(Block block) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
        // A block with no registry key gets the plain oak triple without any atlas lookup. That
        // triple is cached under the block too.
        if (id == null) {
            return new ResourceLocation[] {FALLBACK_BARK, FALLBACK_END, FALLBACK_SAWN};
        }
        String ns = id.getNamespace();
        String path = id.getPath();
        ResourceLocation bark =
                firstPresent(ResourceLocation.fromNamespaceAndPath(ns, "block/" + path), FALLBACK_BARK);

        // End grain: the "<path>_top" texture, otherwise the bark.
        ResourceLocation end =
                firstPresent(ResourceLocation.fromNamespaceAndPath(ns, "block/" + path + "_top"), bark);

        // The reveal face: a stripped log is its own cut face; otherwise the stripped
        // variant of the same log, falling back to the end grain.
        ResourceLocation sawn;
        // An already stripped log reuses its bark as the cut face rather than probing a
        // "stripped_stripped_" path.
        if (path.startsWith("stripped_")) {
            sawn = bark;
        } else {
            ResourceLocation stripped = ResourceLocation.fromNamespaceAndPath(ns, "block/stripped_" + path);
            // Sawn falls back to the stripped variant, then the end grain. The end grain may
            // itself already be the bark or oak bark.
            sawn = firstPresent(stripped, end);
        }
        return new ResourceLocation[] {bark, end, sawn};
    }

    /** {@code candidate} when the atlas holds it, {@code fallback} when the lookup
     *  yields no sprite or the missing-texture sprite. */
    private static ResourceLocation firstPresent(ResourceLocation candidate, ResourceLocation fallback) {
        // This is a sprite lookup during resolve. Its result is cached in RESOLVED with the rest,
        // so it is never repeated for that block.
        TextureAtlasSprite sprite = SpriteCache.get(candidate);
        if (sprite == null) {
            return fallback;
        }
        // A lookup can return the placeholder sprite instead of null; matching its location treats
        // that the same as absent.
        return MissingTextureAtlasSprite.getLocation().equals(sprite.contents().name())
                ? fallback : candidate;
    }
}
