/*
 * Runs a pumpjack that finds a crude oil cluster below itself, then drains it one liter per
 * extraction interval into an internal liter count, while clients only spin a crank angle. The
 * server scans once, storing cluster positions in breadth-first order, and currentIndex then walks
 * that list, removing emptied blocks and skipping positions that are no longer oil. Stored liters
 * leave as dropped bucket items while no pipeline position is set, or through extractOil and
 * extractFluid otherwise. rescan clears the scanned flag so the next server tick rebuilds the
 * list, and all progress is saved to NBT.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.registry.ModItems;
import com.fenravan.iv.world.fluid.FluidKind;
import com.fenravan.iv.world.fluid.IFluidSource;
import com.fenravan.iv.world.level.block.CrudeOilBlock;
import com.fenravan.iv.world.level.block.OilPumpjackBlock;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Oil Pumpjack - extracts crude oil.
 * Finds the connected oil block cluster below it and drains it block by block,
 * starting at the topmost oil block and working outward.
 */
public class OilPumpjackBlockEntity extends BlockEntity implements IFluidSource {
    // Client-side animation
    private float crankAngle = 0.0f;
    /**
     * At 2 degrees per tick a full crank turn takes 180 ticks; getCrankSpeed reports 0 while
     * inactive.
     */
    private float crankSpeed = 2.0f; // degrees per tick
    /**
     * Gates extraction on the server; it is cleared when no oil is found or the cluster runs dry,
     * and only setActive or a scan that finds oil sets it again.
     */
    private boolean active = true;

    // Server-side oil tracking
    // Tracks a single cluster of oil blocks in flood-fill order from the topmost block outward
    private List<BlockPos> oilPositions = new ArrayList<>();
    /**
     * Positions before this index are treated as drained; it advances only when a block is removed
     * or no longer holds oil.
     */
    private int currentIndex = 0;
    /**
     * Counts server ticks since the last extraction, and only advances while active with a
     * non-empty cluster.
     */
    private int tickCounter = 0;
    /**
     * Liters pulled from the ground but not yet handed out as buckets or to a pipeline.
     */
    private int storedLiters = 0;
    /**
     * Saved with the block, so a reload does not rescan; rescan sets it back to false.
     */
    private boolean scanned = false;
    /**
     * While non-null, buckets stop dropping and liters build up until pipeline code drains them.
     */
    private BlockPos connectedPipelinePos = null;

    /**
     * With one liter per extraction, a block holding 4 liters takes 4 × 30 = 120 ticks to empty.
     */
    private static final int EXTRACTION_INTERVAL = 30; // 1.5 seconds between extractions
    /**
     * Each dropped bucket costs this many liters, so every stored liter becomes one bucket item.
     */
    private static final int LITERS_PER_BUCKET = 1;
    private static final int MAX_STORED_LITERS = 200;

    public OilPumpjackBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.OIL_PUMPJACK.get(), pos, state);
    }

    /**
     * Registered ticker that runs on both sides; the client branch only animates and the server
     * branch does all oil work.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, OilPumpjackBlockEntity be) {
        if (level == null) return;

        // Client-side animation
        if (level.isClientSide) {
            if (be.active) {
                be.crankAngle += be.crankSpeed;
                // Wrapping keeps the angle in [0, 360): 358 + 2 reaches 360 and becomes 0.
                if (be.crankAngle >= 360) {
                    be.crankAngle -= 360;
                }
            }
        }

        // Server-side logic
        if (!level.isClientSide) {
            if (!be.scanned) {
                // The scan runs before the active check, so a pumpjack with no oil below is marked
                // inactive here and later ticks skip extraction.
                be.scanForOilCluster(level);
                be.scanned = true;
                be.setChanged();
            }

            if (be.active && !be.oilPositions.isEmpty()) {
                be.tickCounter++;
                // The counter resets to 0 on the 30th qualifying tick, so extraction happens on
                // every 30th tick while active.
                if (be.tickCounter >= EXTRACTION_INTERVAL) {
                    be.tickCounter = 0;
                    be.extractOilFromGround(level);
                }

                // Without a pipeline, stored oil is dropped as bucket items.
                if (be.storedLiters >= LITERS_PER_BUCKET && be.connectedPipelinePos == null) {
                    // At most one bucket drops per tick, so a backlog of 5 liters takes 5 ticks to
                    // clear.
                    be.outputBucket(level, pos);
                }
            }
            be.setChanged();
            // Runs every server tick even when idle; flag 3 notifies neighbours and sends the
            // update tag to clients.
            level.sendBlockUpdated(pos, state, state, 3);
        }
    }

    /**
     * Discards any earlier list and progress before rebuilding, so calling it mid-drain restarts
     * from the new topmost block.
     */
    private void scanForOilCluster(Level level) {
        oilPositions.clear();
        currentIndex = 0;

        // Find the topmost oil block directly below the pumpjack by scanning downward.
        BlockPos startPos = worldPosition.below();
        BlockPos oilStart = null;

        // Walks the column under the pumpjack down to one above the minimum build height and stops
        // at the first crude oil block, skipping anything in between; with the pumpjack at y=70
        // and oil first at y=40 under rock, the search starts at y=40.
        for (int y = startPos.getY(); y >= level.getMinBuildHeight() + 1; y--) {
            BlockPos checkPos = new BlockPos(worldPosition.getX(), y, worldPosition.getZ());
            if (level.getBlockState(checkPos).is(ModBlocks.CRUDE_OIL_BLOCK.get())) {
                // Found first oil block - this is the topmost oil of the cluster (de-facto source)
                oilStart = checkPos;
                break;
            }
        }

        if (oilStart == null) {
            active = false;
            return;
        }

        // BFS flood-fill from the de-facto source, going outward to find the full cluster.
        // Not limited to a bounding box - extends as far as the oil connects.
        Set<BlockPos> visited = new HashSet<>();
        Queue<BlockPos> queue = new LinkedList<>();
        queue.add(oilStart);
        visited.add(oilStart);

        // When the list reaches this size the loop stops and any positions still queued are
        // ignored.
        int maxBlocks = 10000; // Safety limit to prevent an endless scan on massive lakes
        
        while (!queue.isEmpty() && oilPositions.size() < maxBlocks) {
            BlockPos current = queue.poll();

            if (level.getBlockState(current).is(ModBlocks.CRUDE_OIL_BLOCK.get())) {
                oilPositions.add(current);

                // Add neighbors to queue for BFS traversal outward from the source
                for (Direction dir : Direction.values()) {
                    BlockPos neighbor = current.relative(dir);
                    // Positions are marked visited before their block is tested, so a non-oil
                    // neighbour is checked once and never queued even if reached again from
                    // another side.
                    if (!visited.contains(neighbor)) {
                        visited.add(neighbor);
                        if (level.getBlockState(neighbor).is(ModBlocks.CRUDE_OIL_BLOCK.get())) {
                            queue.add(neighbor);
                        }
                    }
                }
            }
        }

        // Also reactivates a pumpjack that was stopped, if oil is found again.
        active = !oilPositions.isEmpty();
    }

    /**
     * Takes exactly one liter per call from the first position at or after currentIndex that still
     * holds oil, removing or skipping spent entries on the way.
     */
    private void extractOilFromGround(Level level) {
        if (oilPositions.isEmpty()) {
            // Stop fully if ground is depleted
            active = false;
            return;
        }

        while (currentIndex < oilPositions.size()) {
            BlockPos oilPos = oilPositions.get(currentIndex);
            BlockState state = level.getBlockState(oilPos);

            // Covers blocks mined or replaced since the scan.
            if (!state.is(ModBlocks.CRUDE_OIL_BLOCK.get())) {
                currentIndex++; // Skip non-oil blocks during iteration
                continue;
            }

            // Found an oil block at the current index
            BlockEntity be = level.getBlockEntity(oilPos);
            if (be instanceof CrudeOilBlockEntity oilBe) {
                int liters = oilBe.getLiters();
                if (liters > 0) {
                    // Extract 1 L from this block
                    liters--;
                    storedLiters++;

                    // A block going from 1 to 0 liters is removed and the index moves on, so the
                    // next call starts at the following position.
                    if (liters <= 0) {
                        // Block depleted, remove it and move on
                        level.removeBlock(oilPos, false);
                        currentIndex++;
                    } else {
                        // Block has liters left, update visual level
                        int newOilLevel = CrudeOilBlock.calculateOilLevel(liters);
                        level.setBlock(oilPos, state.setValue(CrudeOilBlock.OIL_LEVEL, newOilLevel), 3);
                        oilBe.setLiters(liters);
                    }
                    return; // One liter per extraction
                } else {
                    // An oil block already at 0 liters is removed without yielding anything, and
                    // the loop tries the next position in the same call.
                    level.removeBlock(oilPos, false);
                    currentIndex++;
                }
            } else {
                // Not a crude oil block entity
                currentIndex++;
            }
        }

        // If we reach the end of the loop without returning, the cluster is fully depleted
        if (currentIndex >= oilPositions.size()) {
            // Clearing the list makes the tick's isEmpty check skip extraction from now on.
            active = false;
            oilPositions.clear();
        }
    }

    private void outputBucket(Level level, BlockPos pos) {
        if (storedLiters < LITERS_PER_BUCKET) return;
        storedLiters -= LITERS_PER_BUCKET;

        // Spawn bucket item
        ItemStack bucket = new ItemStack(ModItems.CRUDE_OIL_BUCKET.get());
        // Centred on the block's x and z and 1.5 blocks above its base, with a small upward push.
        double x = pos.getX() + 0.5;
        double y = pos.getY() + 1.5;
        double z = pos.getZ() + 0.5;

        ItemEntity itemEntity = new ItemEntity(level, x, y, z, bucket);
        itemEntity.setDeltaMovement(0, 0.1, 0);
        level.addFreshEntity(itemEntity);
    }

    /**
     * Only clears the flag; the actual scan, index reset and active update happen on the next
     * server tick.
     */
    public void rescan() {
        scanned = false;
    }

    // Getters for client rendering
    public float getCrankAngle() {
        return crankAngle;
    }

    public float getCrankSpeed() {
        return active ? crankSpeed : 0.0f;
    }

    public boolean isActive() {
        return active;
    }

    public int getOilBlockCount() {
        return oilPositions.size();
    }

    public int getRemainingBlocks() {
        // Clamped because currentIndex can exceed the size once the list is cleared: index 12 on
        // an empty list gives 0 - 12, reported as 0.
        return Math.max(0, oilPositions.size() - currentIndex);
    }
    
    // Accessors to read and drain stored liters
    public int getStoredLiters() {
        return storedLiters;
    }

    /**
     * Returns the same value as getStoredLiters.
     */
    public int getStoredOil() {
        return storedLiters;
    }

    public int extractOil(int amount) {
        // Takes no more than is stored: asking for 50 with 20 stored returns 20 and leaves 0.
        int extracted = Math.min(amount, storedLiters);
        storedLiters -= extracted;
        setChanged();
        return extracted;
    }

    @Override
    public boolean providesFluid(FluidKind kind) {
        // Only crude oil is offered; any other kind makes extractFluid return 0.
        return kind == FluidKind.CRUDE_OIL;
    }

    @Override
    public int extractFluid(FluidKind kind, int amount, boolean simulate) {
        if (!providesFluid(kind)) return 0;

        if (simulate) {
            // Reports what a real call would return without touching the stored amount.
            return Math.min(amount, storedLiters);
        }

        return extractOil(amount);
    }

    public Direction getFacing() {
        return getBlockState().getValue(OilPumpjackBlock.FACING);
    }
    
    public void setActive(boolean active) {
        // Does not rescan, so re-enabling a pumpjack whose list is empty still extracts nothing.
        this.active = active;
        setChanged();
    }
    
    public void setConnectedPipeline(BlockPos pipelinePos) {
        // Passing null turns bucket dropping back on at the next tick.
        this.connectedPipelinePos = pipelinePos;
        setChanged();
    }
    
    public BlockPos getConnectedPipelinePos() {
        return connectedPipelinePos;
    }
    
    public boolean hasPipelineConnected() {
        return connectedPipelinePos != null;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putFloat("crankAngle", crankAngle);
        tag.putFloat("crankSpeed", crankSpeed);
        tag.putBoolean("active", active);
        tag.putInt("currentIndex", currentIndex);
        tag.putInt("tickCounter", tickCounter);
        tag.putInt("storedLiters", storedLiters);
        tag.putBoolean("scanned", scanned);

        ListTag positionsList = new ListTag();
        for (BlockPos oilPos : oilPositions) {
            CompoundTag posTag = new CompoundTag();
            posTag.putInt("x", oilPos.getX());
            posTag.putInt("y", oilPos.getY());
            posTag.putInt("z", oilPos.getZ());
            positionsList.add(posTag);
        }
        tag.put("oilPositions", positionsList);
        
        // Pipeline coordinates are written only when set, so their absence on load means no
        // pipeline.
        if (connectedPipelinePos != null) {
            tag.putInt("pipeX", connectedPipelinePos.getX());
            tag.putInt("pipeY", connectedPipelinePos.getY());
            tag.putInt("pipeZ", connectedPipelinePos.getZ());
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Missing keys fall back to defaults: active becomes true, crankSpeed 2.0, integers 0, and
        // scanned false, which forces a scan on the next server tick; the crank angle is kept when
        // the tag lacks it.
        if (tag.contains("crankAngle")) {
            crankAngle = tag.getFloat("crankAngle");
        }
        crankSpeed = tag.contains("crankSpeed") ? tag.getFloat("crankSpeed") : 2.0f;
        active = !tag.contains("active") || tag.getBoolean("active");
        currentIndex = tag.getInt("currentIndex");
        tickCounter = tag.getInt("tickCounter");
        storedLiters = tag.getInt("storedLiters");
        scanned = tag.getBoolean("scanned");
        oilPositions.clear();

        if (tag.contains("oilPositions")) {
            // Type id 10 selects compound entries, matching the x/y/z tags written in
            // saveAdditional.
            ListTag positionsList = tag.getList("oilPositions", 10);
            for (int i = 0; i < positionsList.size(); i++) {
                CompoundTag posTag = positionsList.getCompound(i);
                oilPositions.add(new BlockPos(posTag.getInt("x"), posTag.getInt("y"), posTag.getInt("z")));
            }
        }
        
        if (tag.contains("pipeX")) {
            connectedPipelinePos = new BlockPos(tag.getInt("pipeX"), tag.getInt("pipeY"), tag.getInt("pipeZ"));
        } else {
            connectedPipelinePos = null;
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Carries only speed, activity and the remaining-block count, not the position list or
        // stored liters.
        CompoundTag tag = super.getUpdateTag(registries);
        tag.putFloat("crankSpeed", crankSpeed);
        tag.putBoolean("active", active);
        tag.putInt("remainingBlocks", getRemainingBlocks());
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
