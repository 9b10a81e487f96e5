package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.world.level.block.WellBucketBlock;
import com.fenravan.iv.world.level.block.WellRopeBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;

/**
 * Drives a rope-and-bucket well: the bucket sits at ropeTopPos.below(ropeLength + 1), so
 * ropeLength 0 puts it one block under the rope top. Every move swaps real blocks in the level and
 * then re-syncs this entity to clients.
 */
public class WellCrankBlockEntity extends BlockEntity {
    
    // Rope length tracking - doesn't render rope, just tracks bucket position
    private int ropeLength = 0;
    private int maxRopeLength = 10; // Default max rope length
    
    // Animation state - synced between client and server
    private boolean isMoving = false;
    private int animationTicks = 0;
    
    // Bucket tracking
    private BlockPos ropeTopPos = null; // Position where rope starts (top of well)
    
    // Rendering-only bucket pull animation timer
    private int bucketPullTicks = 0;
    /**
     * Kept beside bucketPullTicks so renderers can interpolate between the last two ticks.
     */
    private int prevBucketPullTicks = 0;

    // The hook-pole grabs first, then the bucket
    // spends the rest of the timer travelling up into view.
    public static final int BUCKET_PULL_GRAB_TICKS = 10;
    public static final int BUCKET_PULL_DURATION = 34;
    /**
     * 10 + 34 = 44 ticks; the hook-pole progress spans all 44, the bucket pull only the last 34.
     */
    public static final int BUCKET_PULL_TOTAL_DURATION = BUCKET_PULL_GRAB_TICKS + BUCKET_PULL_DURATION;
    
    public WellCrankBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.WELL_CRANK.get(), pos, blockState);
    }
    

    
    /**
     * Rotates the crank and moves the bucket up or down.
     * @param pullUp true to raise the bucket, false to lower it
     * @return true if rotation was successful, false if it couldn't rotate (boundaries, obstructed, etc)
     */
    public boolean rotateCrank(boolean pullUp) {
        Level level = getLevel();
        // With no ropeTopPos the bucket position can't be derived, so nothing moves.
        if (level == null || ropeTopPos == null) {
            return false;
        }
        
        if (pullUp) {
            // Raise bucket
            if (ropeLength > 0) {
                // Check if bucket can move up
                if (pullRopeUp()) {
                    // Decremented only after pullRopeUp has moved the blocks, because it reads
                    // ropeLength to locate the bucket.
                    ropeLength--;
                    isMoving = true;
                    // Ten ticks at 4.5 degrees gives 45 degrees of crank turn per step.
                    animationTicks = 10; // Start animation
                    setChanged();
                    syncToClient();
                    return true;
                }
            }
        } else {
            // Lower bucket
            if (ropeLength < maxRopeLength) {
                // Check if bucket can move down
                if (letRopeDown()) {
                    // Incremented only after letRopeDown has moved the blocks, since it locates
                    // the bucket from the old ropeLength.
                    ropeLength++;
                    isMoving = true;
                    animationTicks = 10; // Start animation
                    setChanged();
                    syncToClient();
                    return true;
                }
            }
        }
        return false;
    }
    
    private boolean pullRopeUp() {
        Level level = getLevel();
        if (level == null || ropeTopPos == null) return false;
        
        // The bucket sits at below(ropeLength + 1) and upperPos one block higher; with ropeLength
        // 2 and the top at Y 70, the bucket is at 67 and upperPos at 68.
        BlockPos currentBucketPos = ropeTopPos.below(ropeLength + 1);
        BlockPos upperPos = ropeTopPos.below(ropeLength);
        
        var currentState = level.getBlockState(currentBucketPos);
        // Without a bucket at the expected spot the rope and counter stay unchanged.
        if (!currentState.is(ModBlocks.WELL_BUCKET.get())) return false;
        
        // Preserve bucket water/waterlogged states
        boolean hasWater = currentState.getValue(WellBucketBlock.HAS_WATER);
        int waterLevel = currentState.getValue(WellBucketBlock.WATER_LEVEL);
        boolean wasWaterlogged = currentState.getValue(WellBucketBlock.WATERLOGGED);
        
        // Check if the position above the bucket has a rope block to remove
        var upperState = level.getBlockState(upperPos);
        boolean upperIsWater = upperState.is(Blocks.WATER) || level.getFluidState(upperPos).getType() == Fluids.WATER;
        // The bucket may only rise into air, water or the rope block that hangs above it.
        if (upperState.isAir() || upperIsWater || upperState.is(ModBlocks.WELL_ROPE.get())) {
            // Remove the rope block above the bucket
            boolean upperWaterlogged = false;
            // The rope is cleared first so the bucket can take its place; water is put back if the
            // rope was waterlogged.
            if (upperState.is(ModBlocks.WELL_ROPE.get())) {
                upperWaterlogged = upperState.getValue(WellRopeBlock.WATERLOGGED);
                // Restore water or air at rope position
                if (upperWaterlogged) {
                    level.setBlock(upperPos, Blocks.WATER.defaultBlockState(), 3);
                } else {
                    level.removeBlock(upperPos, false);
                }
            }
            
            // Remove bucket from current position, restoring water/air
            if (wasWaterlogged) {
                level.setBlock(currentBucketPos, Blocks.WATER.defaultBlockState(), 3);
            } else {
                level.removeBlock(currentBucketPos, false);
            }
            
            // Place bucket at upper position with preserved states
            level.setBlock(upperPos, ModBlocks.WELL_BUCKET.get().defaultBlockState()
                .setValue(WellBucketBlock.HAS_WATER, hasWater)
                .setValue(WellBucketBlock.WATER_LEVEL, waterLevel)
                .setValue(WellBucketBlock.WATERLOGGED, upperIsWater), 3);
                
            return true;
        }
        
        return false;
    }
    
    private boolean letRopeDown() {
        Level level = getLevel();
        if (level == null || ropeTopPos == null) return false;
        
        BlockPos currentBucketPos = ropeTopPos.below(ropeLength + 1);
        // The target cell is one below the bucket; with ropeLength 0 and the top at Y 70, the
        // bucket moves from 69 to 68.
        BlockPos lowerPos = ropeTopPos.below(ropeLength + 2);
        
        var currentState = level.getBlockState(currentBucketPos);
        if (!currentState.is(ModBlocks.WELL_BUCKET.get())) return false;
        
        // Preserve bucket water/waterlogged states
        boolean hasWater = currentState.getValue(WellBucketBlock.HAS_WATER);
        int waterLevel = currentState.getValue(WellBucketBlock.WATER_LEVEL);
        boolean wasWaterlogged = currentState.getValue(WellBucketBlock.WATERLOGGED);
        
        // Check if the position below the bucket is water
        var lowerState = level.getBlockState(lowerPos);
        boolean lowerIsWater = lowerState.is(Blocks.WATER) || level.getFluidState(lowerPos).getType() == Fluids.WATER;
        // The bucket may only descend into air or water.
        if (lowerState.isAir() || lowerState.is(Blocks.WATER) || lowerIsWater) {
            // Check water logic for bucket
            if (lowerIsWater && !hasWater) {
                // Fill by one level
                waterLevel = Math.min(waterLevel + 1, 3);
            }
            
            // Full bucket when water level reaches 2
            if (lowerIsWater && waterLevel >= 2 && !hasWater) {
                hasWater = true;
                waterLevel = 3; // Keep at 3 for full
            }
            
            // Empty bucket logic - if no water below, reset water level
            if (!lowerIsWater) {
                waterLevel = 0;
            }
            
            // Place rope at current position (replacing bucket), preserving water state
            if (wasWaterlogged) {
                level.setBlock(currentBucketPos, Blocks.WATER.defaultBlockState(), 3);
            } else {
                level.removeBlock(currentBucketPos, false);
            }
            // Preserve the water state exactly as it was for this position
            boolean oldPosInWater = level.getFluidState(currentBucketPos).getType() == Fluids.WATER;
            // This cell becomes a visible vertical rope, waterlogged if water was restored here.
            level.setBlock(currentBucketPos, ModBlocks.WELL_ROPE.get().defaultBlockState()
                .setValue(WellRopeBlock.ROPE_TYPE, WellRopeBlock.RopeType.VERTICAL)
                .setValue(WellRopeBlock.VISIBLE, true)
                .setValue(WellRopeBlock.WATERLOGGED, oldPosInWater), 3);
            
            // Place bucket at lower position with preserved states
            level.setBlock(lowerPos, ModBlocks.WELL_BUCKET.get().defaultBlockState()
                .setValue(WellBucketBlock.HAS_WATER, hasWater)
                .setValue(WellBucketBlock.WATER_LEVEL, waterLevel)
                .setValue(WellBucketBlock.WATERLOGGED, lowerIsWater), 3);
                
            return true;
        }
        
        return false;
    }
    
    public void connectBucket(BlockPos bucketPosition, BlockPos ropeStart) {
        // bucketPosition is ignored; the bucket is always derived from ropeTopPos and ropeLength.
        this.ropeTopPos = ropeStart;
        setChanged();
        syncToClient();
    }
    
    public void setMaxRopeLength(int length) {
        // Not clamped, so ropeLength can already be above a newly lowered maximum.
        this.maxRopeLength = length;
        setChanged();
        syncToClient();
    }
    
    public void tick() {
        // Previous values are stored before advancing so partial-tick interpolation has a start
        // point.
        prevCrankRotation = crankRotation;
        prevBucketPullTicks = bucketPullTicks;
        
        if (isMoving && animationTicks > 0) {
            // Rotation grows without wrapping; getCrankRotation interpolates the raw values.
            crankRotation += 4.5f; // degrees per tick
            animationTicks--;
            if (animationTicks == 0) {
                isMoving = false;
            }
        }
        
        // Bucket pull animation timing
        if (bucketPullTicks > 0) {
            bucketPullTicks--;
        }
    }
    
    // Animation state
    private float crankRotation = 0f;
    private float prevCrankRotation = 0f;
    
    public float getCrankRotation(float partialTicks) {
        return prevCrankRotation + (crankRotation - prevCrankRotation) * partialTicks;
    }
    
    public void beginBucketPullAnimation() {
        // Both timers are set to the same value so the first frame doesn't interpolate from an old
        // one.
        bucketPullTicks = BUCKET_PULL_TOTAL_DURATION;
        prevBucketPullTicks = BUCKET_PULL_TOTAL_DURATION;
        setChanged();
        syncToClient();
    }
    
    // Rendering-only progress for bucket pull animation (0 -> 1)
    public float getBucketPullProgress(float partialTicks) {
        float current = prevBucketPullTicks + (bucketPullTicks - prevBucketPullTicks) * partialTicks;
        // Elapsed time counts up from 0 as the timer counts down from 44.
        float elapsed = BUCKET_PULL_TOTAL_DURATION - current;
        // The first 10 ticks are the grab, so the bucket stays at progress 0 until then; at tick
        // 27 of 44, (27 - 10) / 34 = 0.5.
        float pullElapsed = Math.max(0f, elapsed - BUCKET_PULL_GRAB_TICKS);
        return Math.max(0f, Math.min(1f, pullElapsed / BUCKET_PULL_DURATION));
    }
    
    // Rendering-only progress of the hook-pole use over the full animation (0 -> 1)
    public float getHookPoleUseProgress(float partialTicks) {
        float current = prevBucketPullTicks + (bucketPullTicks - prevBucketPullTicks) * partialTicks;
        // Goes from 0 at the start to 1 when the timer ends; the clamp keeps it in 0 to 1 if the
        // value drifts out of range.
        return Math.max(0f, Math.min(1f, 1f - (current / BUCKET_PULL_TOTAL_DURATION)));
    }
    
    public boolean isHookPoleInUse() {
        return bucketPullTicks > 0;
    }
    
    // Getters
    public int getRopeLength() {
        return ropeLength;
    }
    
    public int getMaxRopeLength() {
        return maxRopeLength;
    }
    
    public boolean isMoving() {
        return isMoving;
    }
    
    public BlockPos getCurrentBucketPos() {
        // Null when no rope is connected; otherwise the cell directly under the rope's last
        // length.
        return ropeTopPos != null ? ropeTopPos.below(ropeLength + 1) : null;
    }
    
    public boolean isConnected() {
        return ropeTopPos != null;
    }
    
    /**
     * Rolls the rope outward (lowers the bucket).
     * @return true if rope was successfully extended, false if it couldn't extend
     */
    public boolean extendRope() {
        return rotateCrank(false);
    }
    
    /**
     * Retracts the rope inward (raises the bucket).
     * @return true if rope was successfully retracted, false if it couldn't retract
     */
    public boolean retractRope() {
        return rotateCrank(true);
    }
    
    /**
     * Checks if the bucket at the rope end is waterlogged.
     * @return true if the bucket is in water, false otherwise
     */
    public boolean isBucketInWater() {
        Level level = getLevel();
        if (level == null || ropeTopPos == null) return false;
        
        BlockPos bucketPos = getCurrentBucketPos();
        if (bucketPos == null) return false;
        
        var bucketState = level.getBlockState(bucketPos);
        if (bucketState.is(ModBlocks.WELL_BUCKET.get())) {
            return bucketState.getValue(WellBucketBlock.WATERLOGGED);
        }
        
        return false;
    }
    
    /**
     * Checks if the rope is fully retracted (at top).
     * @return true if rope length is 0, false otherwise
     */
    public boolean isBucketAtTop() {
        // Uses <= so a negative length from a bad save also counts as at the top.
        return ropeLength <= 0;
    }
    
    /**
     * Checks if the bucket at the rope end contains water.
     * @return true if bucket has water, false otherwise
     */
    public boolean hasBucketWithWater() {
        Level level = getLevel();
        if (level == null || ropeTopPos == null) return false;
        
        BlockPos bucketPos = getCurrentBucketPos();
        if (bucketPos == null) return false;
        
        var bucketState = level.getBlockState(bucketPos);
        if (bucketState.is(ModBlocks.WELL_BUCKET.get())) {
            return bucketState.getValue(WellBucketBlock.HAS_WATER);
        }
        
        return false;
    }
    
    /**
     * Gets the water level in the bucket at the rope end.
     * @return Water level 0-3, or 0 if no bucket
     */
    public int getBucketWaterLevel() {
        Level level = getLevel();
        if (level == null || ropeTopPos == null) return 0;
        
        BlockPos bucketPos = getCurrentBucketPos();
        if (bucketPos == null) return 0;
        
        var bucketState = level.getBlockState(bucketPos);
        if (bucketState.is(ModBlocks.WELL_BUCKET.get())) {
            return bucketState.getValue(WellBucketBlock.WATER_LEVEL);
        }
        
        return 0;
    }
    
    /**
     * Empties the water from the bucket at the end of the rope.
     */
    public void emptyBucket() {
        Level level = getLevel();
        if (level == null || ropeTopPos == null) return;
        
        BlockPos bucketPos = getCurrentBucketPos();
        if (bucketPos == null) return;
        
        var bucketState = level.getBlockState(bucketPos);
        if (bucketState.is(ModBlocks.WELL_BUCKET.get())) {
            level.setBlock(bucketPos, bucketState
                .setValue(WellBucketBlock.HAS_WATER, false)
                .setValue(WellBucketBlock.WATER_LEVEL, 0), 3);
            setChanged();
            syncToClient();
        }
    }
    
    /**
     * Checks if there is a bucket at the end of the rope.
     * @return true if a well bucket is at the rope end, false otherwise
     */
    public boolean hasBucket() {
        Level level = getLevel();
        if (level == null || ropeTopPos == null) return false;
        
        BlockPos bucketPos = getCurrentBucketPos();
        if (bucketPos == null) return false;
        
        return level.getBlockState(bucketPos).is(ModBlocks.WELL_BUCKET.get());
    }
    
    /**
     * Removes the bucket from the end of the rope, leaving water or air in its place.
     * @return true if bucket was successfully removed, false otherwise
     */
    public boolean removeBucket() {
        Level level = getLevel();
        if (level == null || ropeTopPos == null) return false;
        
        BlockPos bucketPos = getCurrentBucketPos();
        if (bucketPos == null) return false;
        
        var state = level.getBlockState(bucketPos);
        if (state.is(ModBlocks.WELL_BUCKET.get())) {
            // Check if it was waterlogged
            boolean wasWaterlogged = state.getValue(WellBucketBlock.WATERLOGGED);
            
            // Remove bucket, restore water if it was waterlogged
            if (wasWaterlogged) {
                level.setBlock(bucketPos, Blocks.WATER.defaultBlockState(), 3);
            } else {
                level.removeBlock(bucketPos, false);
            }
            
            setChanged();
            syncToClient();
            return true;
        }
        return false;
    }
    
    /**
     * Adds a bucket to the end of the rope.
     * @param hasWater Whether the bucket should contain water
     * @return true if bucket was successfully added, false otherwise
     */
    public boolean addBucket(boolean hasWater) {
        Level level = getLevel();
        if (level == null || ropeTopPos == null) return false;
        
        BlockPos bucketPos = getCurrentBucketPos();
        if (bucketPos == null) return false;
        
        // Check if there's already a bucket
        var currentState = level.getBlockState(bucketPos);
        // Refuses to overwrite a bucket already in place.
        if (currentState.is(ModBlocks.WELL_BUCKET.get())) {
            return false; // Already has a bucket
        }
        
        // Check if bucket position is in water
        boolean inWater = level.getFluidState(bucketPos).getType() == Fluids.WATER;
        
        // Place bucket
        level.setBlock(bucketPos, ModBlocks.WELL_BUCKET.get().defaultBlockState()
            .setValue(WellBucketBlock.HAS_WATER, hasWater)
            .setValue(WellBucketBlock.WATER_LEVEL, hasWater ? 3 : 0)
            .setValue(WellBucketBlock.WATERLOGGED, inWater), 3);
        
        setChanged();
        syncToClient();
        return true;
    }
    
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        tag.putInt("RopeLength", ropeLength);
        tag.putInt("MaxRopeLength", maxRopeLength);
        tag.putBoolean("IsMoving", isMoving);
        tag.putInt("AnimationTicks", animationTicks);
        tag.putFloat("CrankRotation", crankRotation);
        tag.putInt("BucketPullTicks", bucketPullTicks);
        if (ropeTopPos != null) {
            tag.putInt("RopeTopX", ropeTopPos.getX());
            tag.putInt("RopeTopY", ropeTopPos.getY());
            tag.putInt("RopeTopZ", ropeTopPos.getZ());
        }
    }
    
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        ropeLength = tag.getInt("RopeLength");
        // Missing keys read as 0, so older data loads with a max of 0 and the bucket can't be
        // lowered.
        maxRopeLength = tag.getInt("MaxRopeLength");
        isMoving = tag.getBoolean("IsMoving");
        if (tag.contains("AnimationTicks")) {
            animationTicks = tag.getInt("AnimationTicks");
        }
        if (tag.contains("CrankRotation")) {
            crankRotation = tag.getFloat("CrankRotation");
            // Previous equals current after loading so no interpolation jump is rendered.
            prevCrankRotation = crankRotation;
        }
        if (tag.contains("BucketPullTicks")) {
            bucketPullTicks = tag.getInt("BucketPullTicks");
            prevBucketPullTicks = bucketPullTicks;
        }
        // Only X is checked; the Y and Z keys are assumed to be written alongside it, as
        // saveAdditional does.
        if (tag.contains("RopeTopX")) {
            ropeTopPos = new BlockPos(tag.getInt("RopeTopX"), tag.getInt("RopeTopY"), tag.getInt("RopeTopZ"));
        }
    }
    
    @Override
    @SuppressWarnings("unchecked")
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return (Packet<ClientGamePacketListener>) ClientboundBlockEntityDataPacket.create(this);
    }
    
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        // The full saved state is sent to clients, so rendering sees rope, animation and timer
        // values.
        saveAdditional(tag, provider);
        return tag;
    }
    
    private void syncToClient() {
        Level level = getLevel();
        // Only the server sends updates; the client gets the state through getUpdatePacket.
        if (level != null && !level.isClientSide) {
            // Use block update with Block.UPDATE_ALL to ensure immediate client sync
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }
}
