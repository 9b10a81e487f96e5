package com.fenravan.iv.util;

import com.fenravan.iv.config.IVConfig;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.LoggerFactory;

/**
 * Shared block predicates used across multiple AI systems.
 * This class centralizes common block checking logic to avoid duplication.
 */
public class BlockPredicates {
    
    /**
     * Check if a block state represents a log block.
     * Checks vanilla log-like blocks, stripped blocks, and config-defined tags.
     * 
     * @param state The block state to check
     * @return true if the block is considered a log
     */
    public static boolean isLog(BlockState state) {
        // The vanilla log tag is checked first. The explicit list below also accepts stripped logs
        // and wood in case a tag leaves any of them out.
        if (state.is(BlockTags.LOGS)) return true;
        
        Block block = state.getBlock();
        if (block == Blocks.STRIPPED_OAK_LOG || block == Blocks.STRIPPED_SPRUCE_LOG ||
            block == Blocks.STRIPPED_BIRCH_LOG || block == Blocks.STRIPPED_JUNGLE_LOG ||
            block == Blocks.STRIPPED_ACACIA_LOG || block == Blocks.STRIPPED_DARK_OAK_LOG ||
            block == Blocks.STRIPPED_MANGROVE_LOG || block == Blocks.STRIPPED_CHERRY_LOG ||
            block == Blocks.STRIPPED_CRIMSON_STEM || block == Blocks.STRIPPED_WARPED_STEM ||
            block == Blocks.STRIPPED_OAK_WOOD || block == Blocks.STRIPPED_SPRUCE_WOOD ||
            block == Blocks.STRIPPED_BIRCH_WOOD || block == Blocks.STRIPPED_JUNGLE_WOOD ||
            block == Blocks.STRIPPED_ACACIA_WOOD || block == Blocks.STRIPPED_DARK_OAK_WOOD ||
            block == Blocks.STRIPPED_MANGROVE_WOOD || block == Blocks.STRIPPED_CHERRY_WOOD ||
            block == Blocks.STRIPPED_CRIMSON_HYPHAE || block == Blocks.STRIPPED_WARPED_HYPHAE) {
            return true;
        }
        
        // Check config-defined block ids and "#"-prefixed tags
        try {
            List<? extends String> tagList = IVConfig.LUMBERJACK_LOG_TAGS.get();
            if (tagList == null) return false;
            ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
            for (String tagRaw : tagList) {
                // Entries are trimmed, and blank entries are skipped.
                final String tag = tagRaw.trim();
                if (tag.isEmpty()) continue;
                // A leading "#" means a block tag, so "#minecraft:logs" becomes a tag key. Any
                // other entry must equal the full block id.
                if (tag.startsWith("#")) {
                    TagKey<Block> blockTag = TagKey.create(Registries.BLOCK, ResourceLocation.parse(tag.substring(1)));
                    if (state.is(blockTag)) return true;
                } else {
                    // The comparison is exact text against the namespaced form, such as
                    // "minecraft:oak_log". A bare "oak_log" never matches.
                    if (blockId != null && blockId.toString().equals(tag)) return true;
                }
            }
            return false;
        } catch (IllegalStateException e) {
            // Config not loaded yet
            return false;
        } catch (Throwable t) {
            // Any other failure, such as a malformed tag id, is logged at debug level and the
            // block is treated as not a log.
            LoggerFactory.getLogger("BlockPredicates").debug("Error parsing log tags from config: {}", t.getMessage());
            return false;
        }
    }
    
    /**
     * Check if a position is at the base of a naturally grown tree.
     * This filters out placed log blocks by checking for:
     * - Being on valid natural soil (dirt, grass, mud, etc.)
     * - Having at least 3 logs stacked above
     * - Having leaves nearby at the top
     * 
     * @param level The level reader
     * @param pos The position to check
     * @return true if this is likely a natural tree base
     */
    public static boolean isNaturalTreeBase(LevelReader level, BlockPos pos) {
        BlockState blockState = level.getBlockState(pos);
        
        // Must be a log
        if (!isLog(blockState)) {
            return false;
        }
        
        // Block beneath the base
        BlockState below = level.getBlockState(pos.below());
        
        // Check if on valid natural soil using tags
        boolean onNaturalSoil = below.is(BlockTags.DIRT) ||
                                 below.is(Blocks.GRASS_BLOCK) ||
                                 below.is(Blocks.PODZOL) ||
                                 below.is(Blocks.MUD) ||
                                 below.is(Blocks.MOSS_BLOCK) ||
                                 below.is(Blocks.ROOTED_DIRT) ||
                                 below.is(Blocks.FARMLAND) || // In case tree grew on farmland
                                 below.is(Blocks.DIRT_PATH) || // Edge tree growing on path
                                 below.is(Blocks.COARSE_DIRT);
        
        if (!onNaturalSoil) {
            return false;
        }
        
        // Count how many logs are stacked vertically (natural trees have tall trunks)
        int logCount = 1;
        // One mutable position is reused for the upward scan, so no new position is created on
        // each step.
        BlockPos.MutableBlockPos checkPos = pos.mutable();
        
        // Check up to 6 blocks high (most trees are 4-6 blocks)
        for (int y = 1; y <= 6; y++) {
            checkPos.setY(pos.getY() + y);
            if (isLog(level.getBlockState(checkPos))) {
                logCount++;
            } else {
                break;
            }
        }
        
        // Trees generally have at least 3 blocks of trunk when first detected
        if (logCount < 3) {
            return false;
        }
        
        // Check for leaves within 2 blocks of the top (natural trees have leaves)
        int topY = pos.getY() + logCount - 1;
        // The lower bound never drops below the block just above the base.
        for (int y = Math.max(pos.getY() + 1, topY - 2); y <= topY + 1; y++) {
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    BlockState checkState = level.getBlockState(pos.offset(dx, y - pos.getY(), dz));
                    if (checkState.is(BlockTags.LEAVES)) {
                        return true;
                    }
                }
            }
        }
        
        // If we get here, it has no leaves nearby - probably placed blocks
        return false;
    }
}
