/*
 * Drives one miner through digging a vertical ladder shaft from its effective start position
 * toward a signed target depth, one level at a time, on each call to tick(). Each tick runs a
 * fixed chain of checks that can end the tick early: climbing out, joining a shared shaft whose
 * lead has finished, chunk loading, walking to a stand beside the entrance, pickaxe and ladder
 * checks, then clearing, sealing, supporting and laddering the next level before moving the miner
 * onto it. When the goal depth or an unmineable block is reached, completeShaftAt works out the
 * tunnel start, creates the unload station and writes the resolved depth and endpoint to both the
 * ShaftRegistry and the MineBlockEntity. Apart from one retry counter, all work state is read from
 * and written to the miner.
 */
package com.fenravan.iv.world.entity.miner;

import com.fenravan.iv.IntelligentVillagers;
import com.fenravan.iv.pathfinding.WorkInteractionHelper;
import com.fenravan.iv.pathfinding.WorkerLadderHelper;
import com.fenravan.iv.world.entity.MinerEntity;
import com.fenravan.iv.world.level.block.entity.MineBlockEntity;
import com.fenravan.iv.world.shaft.ShaftRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * SHAFT (dig-down ladder) work phase of the miner.
 */
public class MinerShaftLogic implements MinerSubsystem {

    /**
     * Miner whose position, inventory, phase, cooldown and shaft data every method reads and
     * changes; the surface retry counter below is the only state kept outside it.
     */
    private final MinerEntity miner;
    /**
     * Consecutive tick calls in which no adjacent entrance stand was found; at 60 the miner falls
     * back to phase 0. enter, exit, reset and a successful approach set it back to zero.
     */
    private int surfaceApproachFailures;

    public MinerShaftLogic(MinerEntity miner) {
        this.miner = miner;
    }

    /**
     * Starts the phase with no leftover approach target or smart-navigation flag, so walking from
     * an earlier phase does not carry into shaft work.
     */
    @Override
    public void enter() {
        surfaceApproachFailures = 0;
        WorkInteractionHelper.clearApproach(miner);
        miner.setShaftUsingSmartNav(false);
    }

    /**
     * Besides what enter clears, turns gravity back on and clears the climbing flags, because tick
     * leaves the miner held in the ladder column with gravity off.
     */
    @Override
    public void exit() {
        surfaceApproachFailures = 0;
        WorkInteractionHelper.clearApproach(miner);
        miner.setShaftUsingSmartNav(false);
        miner.setNoGravity(false);
        miner.resetClimbingFlagsPublic();
    }

    /**
     * Same as enter: clears the retry count, the approach and the smart-navigation flag, and
     * leaves gravity unchanged.
     */
    @Override
    public void reset() {
        surfaceApproachFailures = 0;
        WorkInteractionHelper.clearApproach(miner);
        miner.setShaftUsingSmartNav(false);
    }

    @Override
    public void tick() {
        BlockPos effectiveStart = miner.getEffectiveStartPos();
        // Without a start position there is nothing to dig, so the miner drops to phase 0 and any
        // block being mined is released.
        if (effectiveStart == null) {
            miner.setWorkPhase(0);
            miner.cancelMiningPublic();
            return;
        }
        
        // If reached surface after exit, climb out over the ladder first
        if (miner.isExitingShaftFlag()) {
            // Attempt smart climb-out; if still climbing, return this tick
            if (miner.climbOutOfShaftPublic()) {
                return;
            }
        }

        // A miner on a shared shaft that is not the lead never digs here: it either waits or
        // copies the finished shaft's data and leaves the phase, and both paths return true.
        if (waitForLeadOrJoinSharedShaft(effectiveStart)) {
            return;
        }

        // Checks the start and the four corners two blocks out; if any is not loaded, the miner
        // waits 20 instead of digging against unloaded terrain.
        if (!isShaftFootprintLoaded(effectiveStart)) {
            miner.setCooldown(20);
            return;
        }
        
        // Ensure we are at the shaft entrance before descending.
        int currentY = miner.blockPosition().getY();
        boolean inShaftColumn = miner.blockPosition().getX() == effectiveStart.getX()
                && miner.blockPosition().getZ() == effectiveStart.getZ();
        // An approach is needed only at or above the entrance level and outside the column; below
        // the entrance the miner is taken to be inside the shaft. Example: start (10,64,10) and
        // miner at (12,65,10) needs an approach, while a miner at (10,65,10) does not.
        boolean needsSurfaceApproach = currentY >= effectiveStart.getY() && !inShaftColumn;

        if (needsSurfaceApproach) {
            BlockPos shaftStand = WorkInteractionHelper.findBestAdjacentStand(miner.level(), miner, effectiveStart, null);
            if (shaftStand == null) {
                // Each failed search is retried after a cooldown of 2; after 60 failures in a row
                // the approach is dropped, the miner returns to phase 0 and the counter restarts.
                surfaceApproachFailures++;
                miner.setNoGravity(false);
                miner.setShaftUsingSmartNav(false);
                if (surfaceApproachFailures >= 60) {
                    IntelligentVillagers.LOGGER.warn("Miner {} SHAFT: no safe adjacent entrance tile at {}; returning to supply phase",
                            miner.getId(), effectiveStart);
                    WorkInteractionHelper.clearApproach(miner);
                    miner.setWorkPhase(0);
                    surfaceApproachFailures = 0;
                } else {
                    miner.setCooldown(2);
                }
                return;
            }

            // Still on the way to the stand: smart navigation is switched on, tickSmartNavigation
            // runs only when tickCount is a multiple of 5, and a cooldown of 2 follows each
            // attempt.
            if (!WorkInteractionHelper.canWorkFromAdjacent(miner.level(), miner, shaftStand, effectiveStart)) {
                miner.setNoGravity(false);
                miner.setShaftUsingSmartNav(true);
                WorkInteractionHelper.navigateToAdjacentStand(miner.level(), miner, effectiveStart, shaftStand, 1.0);
                if (miner.tickCount % 5 == 0) {
                    miner.tickSmartNavigation();
                }
                miner.setCooldown(2);
                return;
            }

            // Standing where the entrance can be worked: the approach state is cleared so that
            // shaft work starts from this tick.
            surfaceApproachFailures = 0;
            WorkInteractionHelper.clearApproach(miner);
            miner.setShaftUsingSmartNav(false);
        }

        // Cancel any pending navigation
        if (miner.getNavigation().isInProgress()) {
            // Any path left over from walking is stopped, because from here on the miner is placed
            // directly with setPos.
            miner.getNavigation().stop();
        }
        
        // targetDepth is a signed offset from the entrance level, and negative means down.
        // Example: start Y 64 with depth -20 gives goalY 44.
        int goalY = effectiveStart.getY() + miner.getTargetDepth();
        boolean tick50 = miner.tickCount % 50 == 0;
        if (tick50) {
            IntelligentVillagers.LOGGER.debug("Miner {} SHAFT: Y={}/{}, mining={}, ladders={}, pickaxe={}",
                miner.getId(), currentY, goalY, miner.getCurrentMiningBlock() != null ? miner.getCurrentMiningBlock().toShortString() : "none", miner.getLadders(), miner.getEquippedPickaxe() != null);
        }
        
        // Without a pickaxe no level can be dug, so the miner returns to phase 0 with gravity
        // restored.
        if (miner.getEquippedPickaxe() == null) {
            miner.setWorkPhase(0);
            miner.setShaftUsingSmartNav(false);
            miner.setNoGravity(false);
            return;
        }
        
        // The goal test follows the sign of targetDepth: with depth -20 from Y 64, any Y of 44 or
        // lower counts as reached. A depth of zero never matches here.
        boolean atGoal = (miner.getTargetDepth() < 0 && currentY <= goalY) || (miner.getTargetDepth() > 0 && currentY >= goalY);
        if (atGoal) {
            IntelligentVillagers.LOGGER.debug("Miner {} SHAFT: Reached goal depth Y={}, creating station!", miner.getId(), goalY);
            completeShaftAt(effectiveStart, goalY, false);
            return;
        }
        
        // At least one ladder is needed before any level is cleared; the missing-item report is
        // sent only on isTick200 ticks.
        if (miner.getLadders() < 1) {
            if (miner.isTick200()) miner.reportMissingItemPublic("Ladders");
            miner.setWorkPhase(0);
            miner.setNoGravity(false);
            return;
        }
        
        // ladderFace is the side the ladder faces into the shaft, so its supporting wall is always
        // on the opposite side; left and right are taken relative to it.
        Direction perpLeft = miner.getLadderFace().getCounterClockWise();
        Direction perpRight = miner.getLadderFace().getClockWise();
        Direction stepDir = miner.getTargetDepth() < 0 ? Direction.DOWN : Direction.UP;
        // stepDir and nextY follow the sign of targetDepth, so a positive depth builds upward one
        // level per step with the same logic.
        int nextY = currentY + (stepDir == Direction.DOWN ? -1 : 1);
        
        // Below the entrance: make sure the current level has a supported ladder first
        if (currentY < effectiveStart.getY()) {
            // Below the entrance, the level the miner stands on must already have a supported
            // ladder, so a missing or broken rung from earlier is repaired before any new digging.
            BlockPos currentLadderPos = new BlockPos(effectiveStart.getX(), currentY, effectiveStart.getZ());
            BlockPos currentWallBehind = currentLadderPos.relative(miner.getLadderFace().getOpposite());
            
            // The wall block behind the ladder must show a sturdy face toward the shaft; otherwise
            // cobblestone is placed there or stone is requested, and the tick ends.
            if (!miner.level().getBlockState(currentWallBehind).isFaceSturdy(miner.level(), currentWallBehind, miner.getLadderFace())) {
                placeShaftSupportOrResupply(currentWallBehind);
                return;
            }
            
            if (!miner.level().getBlockState(currentLadderPos).is(Blocks.LADDER)) {
                BlockState st = miner.level().getBlockState(currentLadderPos);
                // A solid block that cannot be replaced is mined out of the ladder spot first; air
                // or a replaceable block lets placement go ahead.
                if (!st.isAir() && !st.canBeReplaced()) {
                    miner.tryMineBlockPublic(currentLadderPos);
                    return;
                }
                miner.cancelMiningPublic();
                WorkerLadderHelper helper = miner.getLadderHelper();
                // The helper is given the column base and the wall side before each placement, so
                // the ladder attaches to the same wall that was checked above.
                helper.setLadderColumnBase(effectiveStart);
                helper.setLadderWallDirection(miner.getLadderFace().getOpposite());
                if (!helper.placePermanentLadderAt(currentLadderPos)) {
                    // After a failed placement the counters are resynced from inventory, to tell
                    // an empty ladder stock (back to phase 0) apart from an unusable spot (retry
                    // after 5).
                    miner.syncCountersFromInventoryPublic();
                    if (miner.getLadders() < 1) {
                        if (miner.isTick200()) miner.reportMissingItemPublic("Ladders");
                        miner.setWorkPhase(0);
                        miner.setNoGravity(false);
                    } else {
                        IntelligentVillagers.LOGGER.warn("Miner {} SHAFT: no safe supported ladder position at {}",
                            miner.getId(), currentLadderPos);
                        miner.setCooldown(5);
                    }
                    return;
                }
                // Success: the resync makes getLadders reflect the ladder just used, then the
                // miner waits 3.
                miner.syncCountersFromInventoryPublic();
                miner.setCooldown(3);
                return;
            }
        }
        
        // Snap to the ladder column and hold still with gravity off while doing ladder work
        double ladderX = effectiveStart.getX() + 0.5;
        double ladderZ = effectiveStart.getZ() + 0.5;
        // setPos uses the integer currentY, so any fractional height is dropped. Gravity stays off
        // until exit or one of the fallback paths turns it back on.
        miner.setPos(ladderX, currentY, ladderZ);
        miner.setNoGravity(true);
        miner.getNavigation().stop();
        miner.setDeltaMovement(0, 0, 0);
        
        // Positions to clear on the next level: both flanks of the ladder,
        // the three blocks in front of it, and the ladder spot itself
        BlockPos ladderPos = new BlockPos(effectiveStart.getX(), nextY, effectiveStart.getZ());
        // Order matters: the loops below act on the first matching entry, so the flanks are
        // handled before the front row, and the ladder spot comes last.
        BlockPos[] digPositions = {
            ladderPos.relative(perpLeft),
            ladderPos.relative(perpRight),
            ladderPos.relative(miner.getLadderFace()),
            ladderPos.relative(miner.getLadderFace()).relative(perpLeft),
            ladderPos.relative(miner.getLadderFace()).relative(perpRight),
            ladderPos
        };

        // A block started on an earlier tick is kept until finished while it is still solid, not a
        // ladder and mineable; otherwise the old target is dropped and the scans below choose a
        // new one.
        if (miner.getCurrentMiningBlock() != null) {
            BlockPos miningPos = miner.getCurrentMiningBlock();
            BlockState miningState = miner.level().getBlockState(miningPos);
            if (!miningState.isAir() && !miningState.is(Blocks.LADDER) && miner.canMineBlockPublic(miningPos)) {
                // A pitch of 90 makes the miner look straight down while it digs.
                miner.setXRot(90f);
                boolean finished = miner.tryMineBlockPublic(miningPos);
                if (finished) {
                    IntelligentVillagers.LOGGER.debug("Miner {} SHAFT: Finished mining {}", miner.getId(), miningPos.toShortString());
                    miner.setCooldown(2);
                }
                return;
            } else {
                miner.setCurrentMiningBlock(null);
            }
        }

        // Clear falling blocks in the shaft up to 10 levels above the current one
        Direction perpLeftFB = miner.getLadderFace().getCounterClockWise();
        Direction perpRightFB = miner.getLadderFace().getClockWise();
            BlockPos shaftCenter = new BlockPos(effectiveStart.getX(), currentY, effectiveStart.getZ());
        // Scans 11 levels, the current one plus ten above, over the same six-block footprint; only
        // the first falling block found is mined, so one block is cleared per tick, starting from
        // the lowest.
        for (int checkY = 0; checkY <= 10; checkY++) {
            BlockPos[] checkPositions = {
                shaftCenter.above(checkY),
                shaftCenter.above(checkY).relative(perpLeftFB),
                shaftCenter.above(checkY).relative(perpRightFB),
                shaftCenter.above(checkY).relative(miner.getLadderFace()),
                shaftCenter.above(checkY).relative(miner.getLadderFace()).relative(perpLeftFB),
                shaftCenter.above(checkY).relative(miner.getLadderFace()).relative(perpRightFB)
            };
            for (BlockPos checkPos : checkPositions) {
                BlockState checkState = miner.level().getBlockState(checkPos);
                if (miner.isFallingBlockPublic(checkState) && miner.canMineBlockPublic(checkPos)) {
                    IntelligentVillagers.LOGGER.debug("Miner {} SHAFT: Cleaning fallen block {} at {}", miner.getId(), checkState.getBlock(), checkPos.toShortString());
                    miner.tryMineBlockPublic(checkPos);
                    return;
                }
            }
        }

        // Debug: show current state of dig positions
        if (tick50) {
            // Every 50 ticks, logs each dig position's block together with the tests the dig loops
            // below apply to it.
            IntelligentVillagers.LOGGER.debug("Miner {} SHAFT_DIG: ladderFace={}, perpLeft={}, perpRight={}, ladderPos={}",
                miner.getId(), miner.getLadderFace(), perpLeft, perpRight, ladderPos.toShortString());
            for (int i = 0; i < digPositions.length; i++) {
                BlockPos dp = digPositions[i];
                BlockState st = miner.level().getBlockState(dp);
                boolean isAir = st.isAir();
                boolean isLadder = st.is(Blocks.LADDER);
                boolean isFluid = miner.isFluidPublic(st);
                boolean isTorch = st.is(net.minecraft.world.level.block.Blocks.TORCH) || st.is(net.minecraft.world.level.block.Blocks.WALL_TORCH) || st.is(net.minecraft.world.level.block.Blocks.SOUL_TORCH) || st.is(net.minecraft.world.level.block.Blocks.SOUL_WALL_TORCH);
                boolean canMine = miner.canMineBlockPublic(dp);
                IntelligentVillagers.LOGGER.debug("  [{}] {} = {} (air={}, ladder={}, fluid={}, torch={}, canMine={})",
                    i, dp.toShortString(), st.getBlock(), isAir, isLadder, isFluid, isTorch, canMine);
            }
        }

        // ===== MINE CURRENT LEVEL FIRST =====
        // Before moving on, mine the flanks and the blocks in front of the ladder at currentY
        BlockPos currentLevelCenter = new BlockPos(effectiveStart.getX(), currentY, effectiveStart.getZ());
        // The ladder column itself is left out at this level because the miner occupies it.
        BlockPos[] currentLevelPositions = {
            currentLevelCenter.relative(perpLeft),
            currentLevelCenter.relative(perpRight),
            currentLevelCenter.relative(miner.getLadderFace()),
            currentLevelCenter.relative(miner.getLadderFace()).relative(perpLeft),
            currentLevelCenter.relative(miner.getLadderFace()).relative(perpRight)
        };
        
        // Air, ladders, fluids and all four torch kinds are skipped so fixtures already placed are
        // never dug out; the first remaining mineable block is mined and the tick ends.
        for (BlockPos digPos : currentLevelPositions) {
            BlockState state = miner.level().getBlockState(digPos);
            if (!state.isAir() && !state.is(Blocks.LADDER) && !miner.isFluidPublic(state) && 
                !state.is(net.minecraft.world.level.block.Blocks.TORCH) &&
                !state.is(net.minecraft.world.level.block.Blocks.WALL_TORCH) &&
                !state.is(net.minecraft.world.level.block.Blocks.SOUL_TORCH) &&
                !state.is(net.minecraft.world.level.block.Blocks.SOUL_WALL_TORCH) &&
                miner.canMineBlockPublic(digPos)) {
                miner.setXRot(90f);
                IntelligentVillagers.LOGGER.debug("Miner {} SHAFT: Mining CURRENT level block {} at Y={}", miner.getId(), state.getBlock(), digPos.getY());
                miner.tryMineBlockPublic(digPos);
                return;
            }
        }
        
        // Mine at nextY level too (our stairstep target)
        for (BlockPos digPos : digPositions) {
            BlockState state = miner.level().getBlockState(digPos);
            if (!state.isAir() && !state.is(Blocks.LADDER) && !miner.isFluidPublic(state) && 
                !state.is(net.minecraft.world.level.block.Blocks.TORCH) &&
                !state.is(net.minecraft.world.level.block.Blocks.WALL_TORCH) &&
                !state.is(net.minecraft.world.level.block.Blocks.SOUL_TORCH) &&
                !state.is(net.minecraft.world.level.block.Blocks.SOUL_WALL_TORCH) &&
                miner.canMineBlockPublic(digPos)) {
                miner.setXRot(90f);
                IntelligentVillagers.LOGGER.debug("Miner {} SHAFT: Starting to mine {} at Y={}", miner.getId(), state.getBlock(), digPos.getY());
                miner.tryMineBlockPublic(digPos);
                return;
            }
        }
        
        // Handle unmineable blocks (bedrock, etc.) - finish shaft at current depth
        for (BlockPos digPos : digPositions) {
            BlockState state = miner.level().getBlockState(digPos);
            if (!state.isAir() && !state.is(Blocks.LADDER) && !miner.isFluidPublic(state) && 
                !state.is(net.minecraft.world.level.block.Blocks.TORCH) &&
                !state.is(net.minecraft.world.level.block.Blocks.WALL_TORCH) &&
                !state.is(net.minecraft.world.level.block.Blocks.SOUL_TORCH) &&
                !state.is(net.minecraft.world.level.block.Blocks.SOUL_WALL_TORCH) &&
                !miner.canMineBlockPublic(digPos)) {
                IntelligentVillagers.LOGGER.info("Miner {} SHAFT: hit unmineable block {} at {} -> completing at actual Y={}",
                    miner.getId(), state.getBlock(), digPos, currentY);
                completeShaftAt(effectiveStart, currentY, true);
                return;
            }
        }
        
        // Fluids - seal
        for (BlockPos digPos : digPositions) {
            // Fluid on the next level is replaced with cobblestone, one block per tick while stone
            // lasts; flag 3 updates neighbours and clients. Without stone a resupply is requested
            // and digging waits.
            if (miner.isFluidPublic(miner.level().getBlockState(digPos))) {
                if (miner.hasStoneInInventoryPublic()) {
                    miner.consumeStoneFromInventoryPublic();
                    miner.level().setBlock(digPos, Blocks.COBBLESTONE.defaultBlockState(), 3);
                    miner.setCooldown(2);
                } else {
                    miner.requestStoneResupplyPublic("Stone/Cobblestone to seal shaft fluid");
                }
                return;
            }
        }

        // Same support rule as at the current level, applied to the wall behind the next ladder
        // spot before that ladder is placed.
        BlockPos nextWallPos = ladderPos.relative(miner.getLadderFace().getOpposite());
        if (!miner.level().getBlockState(nextWallPos).isFaceSturdy(miner.level(), nextWallPos, miner.getLadderFace())) {
            placeShaftSupportOrResupply(nextWallPos);
            return;
        }
        
        BlockState ladderState = miner.level().getBlockState(ladderPos);
        // Placement on the next level repeats the current-level repair above, including the
        // ladder-count check after a failure.
        if (!ladderState.is(Blocks.LADDER)) {
            if (!ladderState.isAir() && !ladderState.canBeReplaced()) { miner.tryMineBlockPublic(ladderPos); return; }
            miner.cancelMiningPublic();
            WorkerLadderHelper helper = miner.getLadderHelper();
            helper.setLadderColumnBase(effectiveStart);
            helper.setLadderWallDirection(miner.getLadderFace().getOpposite());
            if (!helper.placePermanentLadderAt(ladderPos)) {
                miner.syncCountersFromInventoryPublic();
                if (miner.getLadders() < 1) {
                    if (miner.isTick200()) miner.reportMissingItemPublic("Ladders");
                    miner.setWorkPhase(0);
                    miner.setNoGravity(false);
                } else {
                    IntelligentVillagers.LOGGER.warn("Miner {} SHAFT: no safe supported ladder position at {}",
                        miner.getId(), ladderPos);
                    miner.setCooldown(5);
                }
                return;
            }
            miner.syncCountersFromInventoryPublic();
            miner.setCooldown(3);
            return;
        }
        
        // Ladder exists - move to the next level
        miner.cancelMiningPublic();
        miner.setXRot(0f);
        miner.setPos(ladderX, nextY, ladderZ);
        
        // shaftDepthDug sets the torch spacing and is raised in this class only on this descent.
        // Example: the 6th, 12th and 18th descents each try to place a torch.
        miner.setShaftDepthDug(miner.getShaftDepthDug() + 1);
        IntelligentVillagers.LOGGER.debug("Miner {} SHAFT: Descended to Y={}, depth={}", miner.getId(), nextY, miner.getShaftDepthDug());
        
        // Place a wall torch every 6 levels dug
        if (miner.getShaftDepthDug() % 6 == 0 && miner.getTorches() > 0) {
            // The torch goes on the air block in front of the ladder at the new level, facing away
            // from whichever flank wall is sturdy, with the left wall checked first; nothing is
            // placed if neither wall is sturdy or the spot is filled.
            BlockPos torchPos = ladderPos.relative(miner.getLadderFace());
            if (miner.level().getBlockState(torchPos).isAir()) {
                BlockPos leftWall = torchPos.relative(perpLeft);
                BlockPos rightWall = torchPos.relative(perpRight);
                if (miner.level().getBlockState(leftWall).isFaceSturdy(miner.level(), leftWall, perpRight)) {
                    BlockState wallTorchState = net.minecraft.world.level.block.Blocks.WALL_TORCH.defaultBlockState()
                        .setValue(net.minecraft.world.level.block.WallTorchBlock.FACING, perpRight);
                    // A torch is placed only if one was actually taken from the inventory.
                    if (miner.consumeFromInventoryPublic(net.minecraft.world.item.Items.TORCH, 1)) {
                        miner.level().setBlock(torchPos, wallTorchState, 3);
                    }
                } else if (miner.level().getBlockState(rightWall).isFaceSturdy(miner.level(), rightWall, perpLeft)) {
                    BlockState wallTorchState = net.minecraft.world.level.block.Blocks.WALL_TORCH.defaultBlockState()
                        .setValue(net.minecraft.world.level.block.WallTorchBlock.FACING, perpLeft);
                    if (miner.consumeFromInventoryPublic(net.minecraft.world.item.Items.TORCH, 1)) {
                        miner.level().setBlock(torchPos, wallTorchState, 3);
                    }
                }
            }
        }
        
        // Each successful descent is followed by a cooldown of 3 before the next level is worked.
        miner.setCooldown(3);
    }

    /**
     * Returns false for a miner with no shared shaft or for the lead, which lets it dig. Any other
     * miner first reads the shaft's progress from ShaftRegistry on a server level, and falls back
     * to the MineBlockEntity at the mine position; it holds until the station is ready, then
     * copies depth, direction, tunnel start, dig position, progress, cart ids and stop positions
     * and moves to phase 2.
     */
    private boolean waitForLeadOrJoinSharedShaft(BlockPos effectiveStart) {
        if (miner.getShaftId() == null || miner.isLeadMiner()) {
            return false;
        }

        if (miner.level() instanceof ServerLevel serverLevel) {
            ShaftRegistry.ShaftProgress progress = ShaftRegistry.get(serverLevel).getShaftProgress(miner.getShaftId());
            if (progress != null) {
                // The registry counts the station as ready on any of three signals; the
                // block-entity path below checks only rails and the first stop.
                boolean stationReady = progress.stationCreated || progress.railsPlaced || progress.firstStopBlockPos != null;
                if (!stationReady) {
                    return holdForLeadShaft("registry station is not complete");
                }
                miner.setTargetDepth(progress.targetDepth);
                miner.setTunnelDir(progress.direction);
                // A missing stored start falls back to this miner's own start. Example: start Y 64
                // with targetDepth -20 puts the bottom at Y 44, and the tunnel start 6 blocks from
                // it along the tunnel direction.
                BlockPos sharedStart = progress.startPos != null ? progress.startPos : effectiveStart;
                BlockPos shaftBottom = new BlockPos(sharedStart.getX(), sharedStart.getY() + progress.targetDepth, sharedStart.getZ());
                // The tunnel starts 6 blocks out from the shaft bottom. The miner's getDirection()
                // returns the stored tunnel direction set above; completeShaftAt uses the same
                // offset.
                BlockPos tunnelStart = shaftBottom.relative(miner.getDirection(), 6);
                miner.setTunnelStartPos(tunnelStart);
                // Resumes at the recorded end unless it is missing or still equals the start, in
                // which case digging begins one block past the tunnel start.
                miner.setCurrentDigPos(progress.currentEndPos != null && !progress.currentEndPos.equals(progress.startPos)
                        ? progress.currentEndPos : tunnelStart.relative(miner.getDirection()));
                // Negative stored progress is clamped to 0.
                miner.setProgressed(Math.max(0, progress.progressBlocks));
                miner.setStationCreated(true);
                // -1 marks that no cart is recorded, and in that case the miner's own cart id is
                // left unchanged.
                if (progress.minecartEntityId != -1) {
                    miner.setMinecartId(progress.minecartEntityId);
                }
                if (progress.firstStopBlockPos != null) {
                    miner.setFirstStopBlockPos(progress.firstStopBlockPos);
                }
                if (progress.lastStopBlockPos != null) {
                    miner.setLastStopBlockPos(progress.lastStopBlockPos);
                }
                return finishJoiningSharedShaft();
            }
        }

        // Fallback source: the mine block's saved shaft data, read only while its chunk is loaded;
        // each missing piece makes the miner hold.
        BlockPos minePos = miner.getMineBlockPos();
        if (minePos == null || !miner.level().isLoaded(minePos)) {
            return holdForLeadShaft("MineBlock chunk is unavailable");
        }
        BlockEntity blockEntity = miner.level().getBlockEntity(minePos);
        if (!(blockEntity instanceof MineBlockEntity mine)) {
            return holdForLeadShaft("MineBlock entity is unavailable");
        }
        MineBlockEntity.ShaftData shaft = mine.getShaft(miner.getShaftId());
        if (shaft == null) {
            return holdForLeadShaft("shared shaft data is unavailable");
        }
        boolean stationReady = shaft.railsPlaced || shaft.firstStopBlockPos != null;
        if (!stationReady) {
            return holdForLeadShaft("MineBlock station is not complete");
        }

        miner.setTargetDepth(shaft.targetDepth);
        miner.setTunnelDir(shaft.direction);
        BlockPos sharedStart = shaft.startPos != null ? shaft.startPos : effectiveStart;
        BlockPos shaftBottom = new BlockPos(sharedStart.getX(), sharedStart.getY() + shaft.targetDepth, sharedStart.getZ());
        BlockPos tunnelStart = shaftBottom.relative(miner.getDirection(), 6);
        miner.setTunnelStartPos(tunnelStart);
        miner.setCurrentDigPos(shaft.currentEndPos != null && !shaft.currentEndPos.equals(shaft.startPos)
                ? shaft.currentEndPos : tunnelStart.relative(miner.getDirection()));
        miner.setProgressed(Math.max(0, shaft.progressBlocks));
        miner.setStationCreated(true);
        if (shaft.minecartEntityId != -1) {
            miner.setMinecartId(shaft.minecartEntityId);
        }
        // Unlike the registry path, this data also carries a horse cart id.
        if (shaft.horseCartEntityId != -1) {
            miner.setHorseCartId(shaft.horseCartEntityId);
        }
        if (shaft.firstStopBlockPos != null) {
            miner.setFirstStopBlockPos(shaft.firstStopBlockPos);
        }
        if (shaft.lastStopBlockPos != null) {
            miner.setLastStopBlockPos(shaft.lastStopBlockPos);
        }
        return finishJoiningSharedShaft();
    }

    /**
     * Common exit for a joining miner: stops mining, restores gravity and switches to phase 2; it
     * returns true so that tick does nothing else this tick.
     */
    private boolean finishJoiningSharedShaft() {
        miner.cancelMiningPublic();
        miner.setNoGravity(false);
        miner.setShaftUsingSmartNav(false);
        miner.setWorkPhase(2);
        IntelligentVillagers.LOGGER.info("Miner {} joined completed shared shaft {} at {}",
                miner.getId(), miner.getShaftId(), miner.getCurrentDigPos());
        return true;
    }

    /**
     * Parks the miner for 20 with gravity on and returns true so tick stops; the reason is logged
     * only on isTick200 ticks.
     */
    private boolean holdForLeadShaft(String reason) {
        miner.cancelMiningPublic();
        miner.setNoGravity(false);
        miner.setShaftUsingSmartNav(false);
        miner.setCooldown(20);
        if (miner.isTick200()) {
            IntelligentVillagers.LOGGER.debug("Miner {} waiting for lead of shaft {}: {}",
                    miner.getId(), miner.getShaftId(), reason);
        }
        return true;
    }

    /**
     * Ends the dig at completionY. A depth of zero or more means no level below the entrance was
     * finished, so it reports a blocked entrance and waits 200 in phase 0. Otherwise a depth that
     * differs from the target is saved, the tunnel start is set 6 blocks from the bottom along
     * getDirection, and digging begins one block past it. Example: start Y 64 stopped at Y 50
     * gives depth -14. Phase 4 follows only if the station was created.
     */
    private void completeShaftAt(BlockPos effectiveStart, int completionY, boolean truncated) {
        int resolvedDepth = completionY - effectiveStart.getY();
        miner.setNoGravity(false);
        miner.cancelMiningPublic();
        miner.setShaftUsingSmartNav(false);
        if (resolvedDepth >= 0) {
            IntelligentVillagers.LOGGER.warn("Miner {} SHAFT: entrance is blocked before any underground level could be completed at {}",
                    miner.getId(), effectiveStart);
            miner.reportStatusPublic("Shaft entrance is blocked by an unmineable block");
            miner.setWorkPhase(0);
            miner.setCooldown(200);
            return;
        }
        if (resolvedDepth != miner.getTargetDepth()) {
            miner.setTargetDepth(resolvedDepth);
            persistResolvedDepth(resolvedDepth);
        }
        miner.setProgressed(0);
        BlockPos shaftBottom = new BlockPos(effectiveStart.getX(), completionY, effectiveStart.getZ());
        BlockPos tunnelStart = shaftBottom.relative(miner.getDirection(), 6);
        BlockPos firstDigPos = tunnelStart.relative(miner.getDirection());
        miner.setTunnelStartPos(tunnelStart);
        miner.setCurrentDigPos(firstDigPos);
        miner.createUnloadStationPublic();
        if (miner.isStationCreated()) {
            persistShaftEndpoint(firstDigPos);
            miner.setWorkPhase(4);
        } else {
            miner.setWorkPhase(0);
        }
        IntelligentVillagers.LOGGER.info("Miner {} shaft complete{} at Y={} (depth={}), tunnelStart={}, stationCreated={}",
            miner.getId(), truncated ? " after obstacle" : "", completionY, resolvedDepth, tunnelStart, miner.isStationCreated());
    }

    /**
     * Writes the resolved depth to both stores so that joining miners read the real depth: the
     * registry entry is timestamped and marked dirty for saving, and the block entity is marked
     * changed. Each store is skipped if it is absent or not loaded.
     */
    private void persistResolvedDepth(int resolvedDepth) {
        String shaftId = miner.getShaftId();
        if (shaftId == null) return;
        if (miner.level() instanceof ServerLevel sl) {
            ShaftRegistry registry = ShaftRegistry.get(sl);
            ShaftRegistry.ShaftProgress progress = registry.getShaftProgress(shaftId);
            if (progress != null) {
                progress.targetDepth = resolvedDepth;
                progress.lastUpdated = System.currentTimeMillis();
                registry.setDirty();
            }
        }
        BlockPos minePos = miner.getMineBlockPos();
        if (minePos != null && miner.level().isLoaded(minePos)) {
            BlockEntity blockEntity = miner.level().getBlockEntity(minePos);
            if (blockEntity instanceof MineBlockEntity mine) {
                MineBlockEntity.ShaftData shaft = mine.getShaft(shaftId);
                if (shaft != null) {
                    shaft.targetDepth = resolvedDepth;
                    mine.setChanged();
                }
            }
        }
    }

    /**
     * Only the lead records the first dig position as the shaft's current end, with zero progress,
     * in both stores.
     */
    private void persistShaftEndpoint(BlockPos endpoint) {
        String shaftId = miner.getShaftId();
        if (shaftId == null || !miner.isLeadMiner()) return;
        if (miner.level() instanceof ServerLevel sl) {
            ShaftRegistry registry = ShaftRegistry.get(sl);
            registry.updateShaftProgress(shaftId, endpoint, null, 0);
        }
        BlockPos minePos = miner.getMineBlockPos();
        if (minePos != null && miner.level().isLoaded(minePos)) {
            BlockEntity blockEntity = miner.level().getBlockEntity(minePos);
            if (blockEntity instanceof MineBlockEntity mine) {
                MineBlockEntity.ShaftData shaft = mine.getShaft(shaftId);
                if (shaft != null) {
                    mine.updateShaftProgress(shaftId, endpoint, 0, false);
                }
            }
        }
    }

    /**
     * The square two blocks out in every direction is narrower than a chunk, so its centre and
     * four corners at entrance height cover every chunk it touches.
     */
    private boolean isShaftFootprintLoaded(BlockPos start) {
        int radius = 2;
        return miner.level().isLoaded(start)
                && miner.level().isLoaded(start.offset(radius, 0, radius))
                && miner.level().isLoaded(start.offset(radius, 0, -radius))
                && miner.level().isLoaded(start.offset(-radius, 0, radius))
                && miner.level().isLoaded(start.offset(-radius, 0, -radius));
    }

    /**
     * Used by both support checks: places cobblestone using one stone from the inventory, or
     * requests stone and does nothing else when none is held.
     */
    private void placeShaftSupportOrResupply(BlockPos supportPos) {
        if (!miner.hasStoneInInventoryPublic()) {
            miner.requestStoneResupplyPublic("Stone/Cobblestone for shaft ladder support");
            return;
        }
        miner.consumeStoneFromInventoryPublic();
        miner.level().setBlock(supportPos, Blocks.COBBLESTONE.defaultBlockState(), 3);
        miner.setCooldown(2);
    }
}
