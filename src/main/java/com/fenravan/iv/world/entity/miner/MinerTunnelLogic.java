/*
 * Runs the miner's horizontal tunnel phase one tick at a time. Each tick handles shaft climb or
 * descent, requires a pickaxe, and picks a transport strategy from the shaft's level, caching it
 * for 200 ticks. It then gets the miner down to the shaft bottom and lets the strategy set up,
 * check infrastructure, run transport or ask for resupply. Next it moves the dig face off
 * positions other miners hold and runs TunnelMiningLoop on that face. A face left CLEAR gets
 * transport blocks, torches and a fluid check, then the dig position advances one block.
 * Blocked-face tracking and the length-cap report flag persist between ticks.
 */
package com.fenravan.iv.world.entity.miner;

import com.fenravan.iv.IntelligentVillagers;
import com.fenravan.iv.world.entity.MinerEntity;
import com.fenravan.iv.world.level.block.entity.MineBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;

public class MinerTunnelLogic implements MinerSubsystem {
    private final MinerEntity miner;

    // Strategy field + instances
    private final TunnelLevel0Strategy level0 = new TunnelLevel0Strategy();
    private final TunnelLevel1Strategy level1 = new TunnelLevel1Strategy();
    private final TunnelLevel2Strategy level2 = new TunnelLevel2Strategy();
    private final TunnelLevel3Strategy level3 = new TunnelLevel3Strategy();
    /**
     * Starts as level 0 and is replaced only by resolveStrategy, so it matches the last transport
     * level read.
     */
    private TunnelTransportStrategy strategy = level0;

    // Cached transport/unload levels (updated periodically, not every tick)
    private int cachedTransportLevel = -1;
    /**
     * A level of -1 means never resolved, and resolveStrategy then cannot fall back to a cached
     * strategy when the mine is unreachable; in this class the unload level is only logged.
     */
    private int cachedUnloadLevel = -1;
    /**
     * Compared against the entity's tickCount; 0 forces a fresh lookup on the next tick.
     */
    private int cacheValidUntil = 0; // tickCount when cache expires

    // Consecutive ticks blocked by an unmineable block
    private BlockPos blockedAtPos = null;
    /**
     * Counts consecutive BLOCKED results on the same face; any other result or face restarts the
     * count.
     */
    private int blockedTicks = 0;
    private static final int BLOCKED_TICKS_CAP = 60;

    // Hard cap on a single worker's tunnel length
    private static final int MAX_TUNNEL_LENGTH = 256;
    /**
     * Keeps the max-length log and status message to once per entry or reset.
     */
    private boolean maxLengthReported = false;

    public MinerTunnelLogic(MinerEntity miner) {
        this.miner = miner;
    }

    @Override
    public void enter() {
        // Setting the cached level to -1 and the expiry to 0 forces a fresh strategy lookup on the
        // first tick.
        cachedTransportLevel = -1;
        cacheValidUntil = 0;
        blockedAtPos = null;
        blockedTicks = 0;
        maxLengthReported = false;
    }

    @Override
    public void exit() {
        miner.setShaftUsingSmartNav(false);
    }

    @Override
    public void tick() {
        BlockPos start = miner.getStart();
        if (start == null) {
            miner.setWorkPhase(0);
            miner.cancelMiningPublic();
            return;
        }

        if (miner.isTick100()) {
            int dbgGoalY = start.getY() + miner.getTargetDepth();
            IntelligentVillagers.LOGGER.debug(
                "Miner {} TUNNEL_TICK: Y={}, goalY={}, noGrav={}, exiting={}, descending={}, climbing={}, cooldown={}",
                miner.getId(), miner.blockPosition().getY(), dbgGoalY,
                miner.isNoGravity(), miner.isExitingShaftFlag(),
                miner.isDescendingShaft(), miner.isActivelyClimbing(),
                miner.getCooldown());
        }

        if (miner.isExitingShaftFlag()) {
            if (miner.climbOutOfShaftPublic()) return;
        }
        if (miner.isDescendingShaft()) {
            if (miner.descendIntoShaftPublic()) return;
        }

        Direction dir = miner.getDirection();
        Direction right = dir.getClockWise();
        Direction left = dir.getCounterClockWise();
        int goalY = start.getY() + miner.getTargetDepth();
        int currentY = miner.blockPosition().getY();

        // The pickaxe is checked before the strategy is resolved, so a miner without one drops to
        // gathering even when the mine is unloaded.
        if (miner.getEquippedPickaxe() == null) {
            if (miner.isTick200()) {
                IntelligentVillagers.LOGGER.debug(
                    "Miner {} TUNNEL_PHASE: Missing pickaxe, switching to GATHERING",
                    miner.getId()
                );
            }
            miner.setWorkPhase(0);
            miner.setShaftUsingSmartNav(false);
            miner.stopSmartNavigation();
            return;
        }

        // Resolve strategy — if block entity unavailable, wait and retry
        if (!resolveStrategy()) {
            // Reached only when the mine is unloaded or has no MineBlockEntity and no level was
            // ever cached.
            miner.setCooldown(20);
            return;
        }

        if (miner.isTick200()) {
            IntelligentVillagers.LOGGER.debug(
                "Miner {} TUNNEL_PHASE: currentY={}, goalY={}, transportLevel={}, unloadLevel={}, progressed={}, currentDigPos={}",
                miner.getId(), currentY, goalY, cachedTransportLevel, cachedUnloadLevel,
                miner.getProgressed(),
                miner.getCurrentDigPos() != null ? miner.getCurrentDigPos().toShortString() : "null"
            );
        }

        // The tolerance here is one block, tighter than resupply's two. With goalY 20, a miner at
        // Y 22 keeps descending, and one still at 22 after the descent call stops goes back to
        // gathering.
        if (currentY > goalY + 1) {
            if (miner.descendIntoShaftPublic()) {
                return;
            }
            if (miner.blockPosition().getY() > goalY + 1) {
                miner.setWorkPhase(0);
                miner.setCooldown(40);
                return;
            }
        }

        // The shaft bottom lies in the start column at goalY, and strategies measure the tunnel
        // from it.
        BlockPos shaftBottom = new BlockPos(start.getX(), goalY, start.getZ());

        // Each strategy hook returns true when it used the tick, so later steps wait until it
        // returns false.
        if (strategy.setupTunnelStart(miner, shaftBottom, dir)) return;
        if (strategy.checkInfrastructure(miner, shaftBottom, dir)) return;
        if (strategy.tickTransport(miner, dir)) return;

        if (strategy.needsResupply(miner)) {
            if (miner.isTick100()) {
                miner.reportStatusPublic("Low materials, going to resupply...");
            }
            // Phase 3 is the resupply phase, announced by the status above.
            miner.setWorkPhase(3);
            return;
        }

        if (miner.getCurrentDigPos() == null) {
            BlockPos ts = miner.getTunnelStartPos();
            // Without a tunnel start there is no face to dig, so the tick waits 20 ticks for
            // setup.
            if (ts != null) miner.setCurrentDigPos(ts.relative(dir));
            else { miner.setCooldown(20); return; }
        }

        // ---- COOPERATIVE MINING: check if another miner has claimed this position ----
        // If so, drift to an adjacent free position so simultaneous miners don't stack on top of each other.
        if (miner.isOtherMinerAtPositionPublic(miner.getCurrentDigPos())) {
            BlockPos freePos = miner.findFreeDigPositionPublic(dir);
            if (freePos != null) {
                miner.setCurrentDigPos(freePos);
            } else {
                // All nearby positions are taken, wait for one to be freed
                miner.setCooldown(20);
                return;
            }
        }
        // ---- END COOPERATIVE MINING ----

        BlockPos face = miner.getCurrentDigPos();

        TunnelMiningLoop.Result miningResult = TunnelMiningLoop.tick(miner, face, dir, left, right, goalY);
        if (miningResult == TunnelMiningLoop.Result.NEEDS_STONE) {
            // Waiting on stone does not count as being blocked, so the blocked counter is cleared.
            miner.requestStoneResupplyPublic("Stone/Cobblestone for a safe tunnel floor");
            // Reset blocked tracking while waiting for stone
            blockedAtPos = null; blockedTicks = 0;
            return;
        }
        if (miningResult == TunnelMiningLoop.Result.BLOCKED) {
            // For example, 60 BLOCKED results in a row on one face warn and report once, exactly
            // at 60; after that the count is held at 60 and the face is retried every 200 ticks,
            // while earlier retries wait 20.
            if (blockedAtPos != null && blockedAtPos.equals(face)) blockedTicks++;
            else { blockedAtPos = face.immutable(); blockedTicks = 1; }
            if (blockedTicks >= BLOCKED_TICKS_CAP) {
                if (blockedTicks == BLOCKED_TICKS_CAP) {
                    IntelligentVillagers.LOGGER.warn(
                        "Miner {} TUNNEL blocked at {} by an unmineable/protected block; holding endpoint",
                        miner.getId(), face);
                    miner.reportStatusPublic(
                        "Tunnel blocked at " + face.toShortString()
                        + " - remove the obstacle or change the shaft direction");
                }
                blockedTicks = BLOCKED_TICKS_CAP;
                miner.setCooldown(200);
            } else {
                miner.setCooldown(20);
            }
            return;
        }
        // Any result other than BLOCKED clears the blocked state; results other than CLEAR then
        // end the tick without advancing.
        blockedAtPos = null; blockedTicks = 0;
        if (miningResult != TunnelMiningLoop.Result.CLEAR) {
            return;
        }

        if (strategy.placeTransportBlocks(miner, face, dir, left, right)) return;
        TunnelPlacement.placeTorches(miner, face, dir, left, right);

        // Fluid scan/seal at the next face position, matching shaft behavior.
        BlockPos newPos = face.relative(dir);
        // The fluid scan looks one block ahead of the cleared face, and a handled fluid stops the
        // advance this tick.
        if (miner.scanAndHandleFluidAheadPublic(newPos, dir, right)) return;

        // Hard tunnel-length cap: stop extending beyond MAX_TUNNEL_LENGTH.
        if (miner.getProgressed() >= MAX_TUNNEL_LENGTH) {
            // Progress at or above 256 stops advancing for good; after one report, the check is
            // repeated every 1200 ticks.
            if (!maxLengthReported) {
                maxLengthReported = true;
                IntelligentVillagers.LOGGER.info(
                    "Miner {} TUNNEL reached max length {}; holding endpoint for a new shaft assignment",
                    miner.getId(), MAX_TUNNEL_LENGTH);
                miner.reportStatusPublic(
                    "Tunnel reached " + MAX_TUNNEL_LENGTH + " blocks - assign a new shaft to continue");
            }
            miner.setCooldown(1200);
            return;
        }

        miner.cancelMiningPublic();
        // progressed counts faces cleared, so after the 256th advance the cap above stops the
        // tunnel.
        miner.setProgressed(miner.getProgressed() + 1);
        miner.setCurrentDigPos(newPos);
        miner.setCooldown(6);
    }

    @Override
    public void reset() {
        cachedTransportLevel = -1;
        cachedUnloadLevel = -1;
        cacheValidUntil = 0;
        strategy = level0;
        blockedAtPos = null;
        blockedTicks = 0;
        maxLengthReported = false;
    }

    /**
     * Returns true while the cache is fresh or a level was resolved. For example, resolving at
     * tickCount 1000 keeps the strategy until 1200. Missing shaft data resolves to level 0, and an
     * unreachable mine retries after 20 ticks while keeping any earlier strategy.
     */
    private boolean resolveStrategy() {
        if (miner.tickCount < cacheValidUntil && cachedTransportLevel >= 0) {
            return true;
        }

        int transportLevel = 0;
        int unloadLevel = 0;
        String shaftId = miner.getShaftId();
        BlockPos minePos = miner.getMineBlockPos();

        if (shaftId != null && minePos != null) {
            if (!miner.level().isLoaded(minePos)) {
                cacheValidUntil = miner.tickCount + 20;
                return cachedTransportLevel >= 0;
            }
            BlockEntity be = miner.level().getBlockEntity(minePos);
            if (!(be instanceof MineBlockEntity mine)) {
                cacheValidUntil = miner.tickCount + 20;
                return cachedTransportLevel >= 0;
            }
            transportLevel = mine.getShaftTransportLevel(shaftId);
            unloadLevel = mine.getShaftUnloadStationLevel(shaftId);
        }

        cachedTransportLevel = transportLevel;
        cachedUnloadLevel = unloadLevel;
        cacheValidUntil = miner.tickCount + 200;

        // Levels other than 1, 2 or 3 use the level-0 strategy.
        strategy = switch (transportLevel) {
            case 1 -> level1;
            case 2 -> level2;
            case 3 -> level3;
            default -> level0;
        };

        return true;
    }
}
