package com.fenravan.iv.citizen.blueprint;

import com.fenravan.iv.pathfinding.NavigationCommandRouter;
import com.fenravan.iv.tts.CitizenSpeechSystem;
import com.fenravan.iv.world.entity.CitizenEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executes block placement for the blueprint building system.
 * Handles navigation to build site, block placement, and inventory verification.
 * 
 * Features:
 * - Navigates to building site before placing blocks
 * - Places blocks at specified positions with correct block states
 * - Consumes blocks from citizen inventory (or nearby chests) as they are placed
 * - Handles navigation timeout and placement errors gracefully
 * - Uses NavigationCommandRouter for pathfinding
 */
public class BlockPlacementExecutor {

    private static final Logger LOGGER = LoggerFactory.getLogger(BlockPlacementExecutor.class);

    private final CitizenEntity citizen;
    private final ServerLevel level;
    private BlockPos currentTarget;
    private BuildBlockEntry currentEntry;
    private int navigationTicksElapsed;
    /**
     * This is counted in calls to tick, assuming one call per game tick.
     */
    private static final int MAX_NAVIGATION_TICKS = 200; // 10 seconds at 20 ticks/sec
    
    // TTS Error messaging
    private static final long TTS_ERROR_COOLDOWN = 6000L; // 5 minutes in ticks (300 * 20)
    /**
     * Together with lastMissingBlock, this throttles repeat warnings for the same block. A
     * different block resets the cooldown at once.
     */
    private long lastMissingBlockErrorTime = 0L;
    private net.minecraft.world.level.block.Block lastMissingBlock = null;

    /**
     * Create a new block placement executor for a citizen.
     */
    public BlockPlacementExecutor(CitizenEntity citizen, ServerLevel level) {
        this.citizen = citizen;
        this.level = level;
        this.navigationTicksElapsed = 0;
    }

    /**
     * Execute one tick of block placement.
     * Navigate to the target position and place the block.
     * 
     * @param blockEntry The block to place
     * @return true if the block was placed or skipped after a timeout, false if in progress or failed
     */
    public boolean tick(BuildBlockEntry blockEntry) {
        if (blockEntry == null) {
            return false;
        }

        BlockPos targetPos = blockEntry.getPosition();

        // If target changed, start new navigation
        if (!targetPos.equals(currentTarget)) {
            currentTarget = targetPos;
            currentEntry = blockEntry;
            navigationTicksElapsed = 0;
            LOGGER.debug("[{}] Starting navigation to {}", citizen.getCitizenName(), targetPos);
        }

        // This counts every call for the target, including ticks spent waiting at the site.
        // Waiting for a missing block therefore also runs toward the timeout.
        navigationTicksElapsed++;

        // Check navigation timeout
        if (navigationTicksElapsed > MAX_NAVIGATION_TICKS) {
            LOGGER.warn("[{}] Navigation timeout to {}, skipping block", citizen.getCitizenName(), targetPos);
            NavigationCommandRouter.stop(citizen);
            currentTarget = null;
            currentEntry = null;
            navigationTicksElapsed = 0;
            // The block is dropped without being placed, and the caller should treat true as
            // "advance to the next entry".
            return true; // Move on to next block
        }

        // Verify citizen has the block in inventory or a nearby chest contains it
        ItemStack requiredBlock = findBlockInInventory(blockEntry.getBlockState()
            .getBlock());
        boolean fromChest = false;
        if (requiredBlock.isEmpty()) {
            // Try nearby chests (only check here, take the block when it is placed)
            requiredBlock = tryGetFromNearbyChests(blockEntry.getBlockState()
                .getBlock(), false);
            fromChest = true;
            if (requiredBlock.isEmpty()) {
                net.minecraft.world.level.block.Block missingBlock = blockEntry.getBlockState().getBlock();
                LOGGER.warn("[{}] Cannot find {} in inventory or chests", citizen.getCitizenName(), missingBlock.getName().getString());
                
                // Send TTS error message
                sendMissingBlockError(missingBlock);
                // False here means blocked on materials. The caller keeps passing the same entry
                // until the block appears or the timeout fires.
                return false; // Cannot continue without blocks
            }
        }

        // Check if we're close enough to the target
        if (!NavigationCommandRouter.isAtInteraction(citizen, targetPos)) {
            moveTowardBlock(targetPos);
            return false; // Still navigating
        }

        // We're close enough to place the block
        NavigationCommandRouter.stop(citizen);

        // Try to place the block
        if (attemptBlockPlacement(targetPos, blockEntry)) {
            LOGGER.info("[{}] Successfully placed {} at {}", 
                citizen.getCitizenName(), 
                blockEntry.getBlockState().getBlock().getName().getString(),
                targetPos);

            // Consume the block from inventory or chest
            if (fromChest) {
                // The chest is searched again at placement, so the item taken may come from a
                // different chest than the one seen earlier. The returned copy is discarded.
                tryGetFromNearbyChests(blockEntry.getBlockState().getBlock(), true);
            } else {
                // Materials are only used up after a placement succeeds. A failed attempt costs
                // nothing.
                requiredBlock.shrink(1);
            }

            // Clear tracking state
            currentTarget = null;
            currentEntry = null;
            navigationTicksElapsed = 0;

            return true; // Block placed successfully
        }

        // Placement failed, try moving again
        moveTowardBlock(targetPos);
        return false;
    }

    /**
     * Attempt to place a block at the specified position.
     * Handles block state and validation.
     * 
     * @param targetPos The position to place the block
     * @param entry The block entry to place
     * @return true if placement was successful
     */
    private boolean attemptBlockPlacement(BlockPos targetPos, BuildBlockEntry entry) {
        // A placement into an occupied, non-replaceable block fails. tick then keeps retrying
        // until the timeout.
        BlockState currentState = level.getBlockState(targetPos);

        // Validate current state is replaceable (air, water, etc.)
        if (!canReplaceBlock(currentState)) {
            LOGGER.debug("[{}] Cannot place at {} - position occupied by {}", 
                citizen.getCitizenName(), 
                targetPos, 
                currentState.getBlock().getName().getString());
            return false;
        }

        try {
            // Place the block with flags 3 (update neighbors and notify clients)
            BlockState targetState = entry.getBlockState();
            // Flag 3 is Block.UPDATE_ALL, which updates neighbours and sends the change to
            // clients.
            level.setBlock(targetPos, targetState, 3);

            // Notify the chunk source of the changed block
            if (!level.isClientSide && level instanceof ServerLevel) {
                level.getChunkSource()
                    .blockChanged(targetPos);
            }

            // Send chat feedback
            citizen.sendMessage("✓ Placed " + entry.getBlockState().getBlock().getName().getString());

            return true;
        } catch (Exception e) {
            LOGGER.error("[{}] Error placing block: {}", citizen.getCitizenName(), e.getMessage());
            return false;
        }
    }

    /**
     * Check if a block state can be replaced by a newly placed block.
     * Usually air, water, or other replaceable materials.
     * 
     * @param state The current block state
     * @return true if the block can be replaced
     */
    private boolean canReplaceBlock(BlockState state) {
        // Air variants and fluids are listed explicitly. Anything the state itself reports as
        // replaceable, such as grass, is also accepted.
        net.minecraft.world.level.block.Block block = state.getBlock();
        // Can replace air, void air, cave air, water, and lava
        return block == Blocks.AIR || 
               block == Blocks.VOID_AIR || 
               block == Blocks.CAVE_AIR || 
               block == Blocks.WATER || 
               block == Blocks.LAVA || 
               state.canBeReplaced();
    }

    /**
     * Move the citizen towards the target block position using pathfinding.
     */
    private void moveTowardBlock(BlockPos targetPos) {
        boolean accepted = NavigationCommandRouter.moveToInteraction(citizen, targetPos, 1.0);
        // A refused route only logs about once per second, keyed on the tick counter, to limit log
        // spam.
        if (!accepted && navigationTicksElapsed % 20 == 0) {
            LOGGER.debug("[{}] No safe path to placement target {} yet; retrying another side",
                    citizen.getName().getString(), targetPos);
        }
    }

    /**
     * Find a block item in the citizen's inventory that matches the required block type.
     * 
     * @param requiredBlock The block type needed
     * @return ItemStack of the matching block, or ItemStack.EMPTY if not found
     */
    private ItemStack findBlockInInventory(net.minecraft.world.level.block.Block requiredBlock) {
        // The first matching slot wins. Matching is by block type only, so the block state comes
        // from the entry, not the item.
        for (int i = 0; i < citizen.getInventory().getContainerSize(); i++) {
            ItemStack stack = citizen.getInventory().getItem(i);
            if (!stack.isEmpty() && stack.getItem() instanceof BlockItem) {
                BlockItem blockItem = (BlockItem) stack.getItem();
                if (blockItem.getBlock() == requiredBlock) {
                    return stack;
                }
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * Try to retrieve a block from nearby chests.
     * Searches within a 10-block radius.
     * 
     * @param requiredBlock The block type needed
     * @param extract true to take one item out of the chest, false to only look for it
     * @return ItemStack of the matching block from a chest, or ItemStack.EMPTY if not found
     */
    private ItemStack tryGetFromNearbyChests(net.minecraft.world.level.block.Block requiredBlock, boolean extract) {
        BlockPos builderPos = citizen.blockPosition();
        int searchRadius = 10;
        int verticalRadius = 4;
        
        // Search for chests in a cube around the builder
        for (int x = builderPos.getX() - searchRadius; x <= builderPos.getX() + searchRadius; x++) {
            for (int y = builderPos.getY() - verticalRadius; y <= builderPos.getY() + verticalRadius; y++) {
                for (int z = builderPos.getZ() - searchRadius; z <= builderPos.getZ() + searchRadius; z++) {
                    BlockPos checkPos = new BlockPos(x, y, z);
                    BlockState blockState = citizen.level().getBlockState(checkPos);
                    
                    // Check if this is a chest
                    if (blockState.getBlock() instanceof ChestBlock) {
                        BlockEntity blockEntity = citizen.level().getBlockEntity(checkPos);
                        if (blockEntity instanceof ChestBlockEntity chest) {
                            // Search through the chest's inventory
                            for (int slot = 0; slot < chest.getContainerSize(); slot++) {
                                ItemStack stack = chest.getItem(slot);
                                if (!stack.isEmpty() && stack.getItem() instanceof BlockItem) {
                                    BlockItem blockItem = (BlockItem) stack.getItem();
                                    if (blockItem.getBlock() == requiredBlock) {
                                        if (!extract) {
                                            // In look-only mode the live chest stack is returned
                                            // and must not be changed by the caller.
                                            return stack;
                                        }
                                        // Found it! Extract one item
                                        ItemStack result = stack.copy();
                                        result.setCount(1);
                                        stack.shrink(1);
                                        
                                        // If that slot is now empty, remove the item
                                        if (stack.isEmpty()) {
                                            // An empty stack is written back so the slot holds the
                                            // shared EMPTY stack instead of a zero-count one.
                                            chest.setItem(slot, ItemStack.EMPTY);
                                        }
                                        
                                        // This marks the chest dirty so the removed item is saved.
                                        chest.setChanged();
                                        return result;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        
        return ItemStack.EMPTY;
    }

    /**
     * Check if the placer is ready to work on a new block.
     * Returns true if no navigation ticks have elapsed for the current target.
     * 
     * @return true if ready for a new target
     */
    public boolean isReady() {
        // The counter is zero only after a reset, a placement or a timeout. Any tick on a target
        // makes it non-zero.
        return navigationTicksElapsed == 0;
    }

    /**
     * Reset the placer state, clearing current target.
     * Useful when switching building sites or encountering repeated errors.
     */
    public void reset() {
        currentTarget = null;
        currentEntry = null;
        navigationTicksElapsed = 0;
    }
    
    /**
     * Send a TTS error message when a block is missing.
     * Implements 5-minute cooldown per block to avoid spam.
     * 
     * @param missingBlock The block that is missing
     */
    private void sendMissingBlockError(net.minecraft.world.level.block.Block missingBlock) {
        // The speech and chat output is server-side only.
        if (level == null || level.isClientSide()) {
            return;
        }
        
        long currentTick = level.getGameTime();
        
        // Check if we've recently sent an error for this block
        if (missingBlock.equals(lastMissingBlock) && (currentTick - lastMissingBlockErrorTime) < TTS_ERROR_COOLDOWN) {
            return; // Still in cooldown period
        }
        
        lastMissingBlockErrorTime = currentTick;
        lastMissingBlock = missingBlock;
        
        String builderName = citizen.getCitizenName();
        if (builderName == null || builderName.isEmpty()) {
            // This is the fallback speaker name when the citizen has none.
            builderName = "Bauarbeiter";
        }
        String blockName = missingBlock.getName().getString();
        
        // Build German TTS message
        String message = builderName + " braucht " + blockName + "! Block nicht im Inventar oder Truhen gefunden!";
        
        // Send to all online players via system chat
        if (level.getServer() != null && level.getServer().getPlayerList() != null) {
            for (net.minecraft.server.level.ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
                player.sendSystemMessage(net.minecraft.network.chat.Component.literal("§6⚠ " + message));
            }
        }
        
        // Also enqueue in the TTS system for proper server-side audio playback
        CitizenSpeechSystem.speak(citizen, "System", message);
        
        LOGGER.warn("TTS Error: {}", message);
    }
}
