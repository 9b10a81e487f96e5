/*
 * Checks by plain text search that the miner, shaft, pallet, resupply, toilet and food-break
 * sources still contain the statements, orderings and guards they depend on, without starting a
 * game. The entry point reads each source file once into a string, then passes those strings to a
 * series of verify methods. Each verify method cuts named sections out of a source with between
 * and checks them with requireAll, requireBefore or a negated contains. Every check ends in
 * require, which throws an AssertionError, so the first broken contract stops the run and the
 * success line prints only when all checks pass.
 */
package com.fenravan.iv.world.entity.miner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Ordered source contracts for specific miner hardening failures without a Minecraft boot harness. */
public final class MinerHardeningSourceContractSelfTest {
    /**
     * Only the static entry point and helpers are used, so the class is never instantiated.
     */
    private MinerHardeningSourceContractSelfTest() {}

    /**
     * Runs every contract in a fixed sequence; an AssertionError from read or any check ends the
     * program with no later checks run.
     */
    public static void main(String[] args) throws Exception {
        // With no argument the root is relative, so it resolves against the working directory and
        // expects the run to start at the project root; a first argument replaces it.
        Path sourceRoot = args.length == 0 ? Path.of("src/main/java") : Path.of(args[0]);
        // Each source is read a single time here, and the same string is reused by every verify
        // method that needs it.
        String miner = read(sourceRoot, "com/fenravan/iv/world/entity/MinerEntity.java");
        String gathering = read(sourceRoot,
                "com/fenravan/iv/world/entity/miner/MinerGatheringLogic.java");
        String pallet = read(sourceRoot,
                "com/fenravan/iv/world/entity/miner/MinerPalletLogic.java");
        String loop = read(sourceRoot,
                "com/fenravan/iv/world/entity/miner/TunnelMiningLoop.java");
        String tunnel = read(sourceRoot,
                "com/fenravan/iv/world/entity/miner/MinerTunnelLogic.java");
        String dixi = read(sourceRoot, "com/fenravan/iv/world/level/block/DixiKloBlock.java");
        String dixiEntity = read(sourceRoot,
                "com/fenravan/iv/world/level/block/entity/DixiKloBlockEntity.java");
        String toilet = read(sourceRoot,
                "com/fenravan/iv/citizen/needs/MinerToiletBreakGoal.java");
        String food = read(sourceRoot, "com/fenravan/iv/citizen/needs/FoodBreakGoal.java");
        String resupply = read(sourceRoot,
                "com/fenravan/iv/world/entity/miner/MinerResupplyLogic.java");
        String shaft = read(sourceRoot,
                "com/fenravan/iv/world/entity/miner/MinerShaftLogic.java");
        String mine = read(sourceRoot,
                "com/fenravan/iv/world/level/block/entity/MineBlockEntity.java");
        String registry = read(sourceRoot,
                "com/fenravan/iv/world/shaft/ShaftRegistry.java");
        String returnHome = read(sourceRoot,
                "com/fenravan/iv/world/entity/goal/WorkReturnHomeGoal.java");

        // The verify methods share no state and only read the strings, so their order only decides
        // which failure is reported first.
        verifyStoneShortageCannotAdvance(loop, tunnel);
        verifyDixiOpeningAndSeatContract(dixi, dixiEntity, toilet);
        verifyFoodBreakPreservesShaftClimb(food);
        verifyDirectShaftClimbsAreTickedContinuously(gathering, tunnel, pallet, resupply);
        verifyShaftToiletOwnsNavigation(miner, toilet);
        verifyNightExitCannotWaitForeverAtPallet(miner);
        verifyPhaseChangeAbortsShaftClimb(miner);
        verifyPalletRemainderIsBatched(miner, gathering, pallet, resupply);
        verifyReturnTransitionsCannotReverse(resupply, pallet);
        verifySharedPalletOwnershipIsAuthoritative(miner, pallet);
        verifyShaftCompletionIsTransactional(shaft);
        verifyShaftSupportAndMiningAreChunkSafe(miner, shaft, loop);
        verifySharedShaftAssignmentIsMonotonic(mine, registry, shaft);
        verifyShaftRecoveryNeverBlindTeleports(miner);
        verifyTunnelDeadEndsDoNotPhaseLoop(tunnel);
        verifyCompletedShaftDoesNotDemandInventoryLadders(miner, gathering);
        verifyRestartAndChunkContracts(miner, gathering, pallet, resupply, tunnel, returnHome);
        // Reached only when no require call threw, so this line is the single success signal.
        System.out.println("MinerHardeningSourceContractSelfTest OK");
    }

    /**
     * Ensures a stone shortage during tunnel floor placement ends in a distinct NEEDS_STONE result
     * that never moves the dig position or the progress counter.
     */
    private static void verifyStoneShortageCannotAdvance(String loop, String tunnel) {
        // The section runs from the floor-placement banner up to the comment that comes before the
        // CLEAR decision, so both markers must stay in the loop source in that order.
        String floor = between(loop, "// ═══ FLOOR PLACEMENT", "// MA FIX: Before declaring CLEAR");
        requireAll(floor, "if (miner.hasStoneInInventoryPublic())",
                "miner.consumeStoneFromInventoryPublic();", "return Result.ACTED;",
                "return Result.NEEDS_STONE;");
        // Stone must be consumed before ACTED is returned, so a reported placement has always paid
        // for its block.
        requireBefore(floor, "miner.consumeStoneFromInventoryPublic();", "return Result.ACTED;",
                "a successful floor placement must consume stone before reporting work");
        requireBefore(floor, "return Result.ACTED;", "return Result.NEEDS_STONE;",
                "the no-stone branch no longer has a distinct non-progress result");

        // Checks the caller that handles the mining result: NEEDS_STONE must be tested and must
        // request resupply before the generic non-CLEAR return can catch it.
        String handling = between(tunnel, "TunnelMiningLoop.Result miningResult",
                "// ═══ 13. STRATEGY: TRANSPORT BLOCKS");
        requireAll(handling, "if (miningResult == TunnelMiningLoop.Result.NEEDS_STONE)",
                "miner.requestStoneResupplyPublic(", "if (miningResult != TunnelMiningLoop.Result.CLEAR)");
        requireBefore(handling, "if (miningResult == TunnelMiningLoop.Result.NEEDS_STONE)",
                "if (miningResult != TunnelMiningLoop.Result.CLEAR)",
                "stone shortage is not handled before the generic non-clear return");
        // No setProgressed call may appear anywhere in the result-handling section, so only the
        // later advance step can change progress.
        require(!handling.contains("setProgressed("),
                "a non-clear mining result can mutate tunnel progress");
        // The advance step must both increase progress by one and move the dig position, keeping
        // the two in step.
        String advance = between(tunnel, "// ═══ 15. ADVANCE TO NEXT POSITION", "public void reset()");
        requireAll(advance, "miner.setProgressed(miner.getProgressed() + 1);",
                "miner.setCurrentDigPos(nextDigPos);");
    }

    /**
     * Pins the portable toilet geometry and the seat and occupancy handling that the toilet goal
     * relies on.
     */
    private static void verifyDixiOpeningAndSeatContract(String dixi, String dixiEntity,
                                                         String toilet) {
        // The open collision shape must be the floor alone and the closed one the floor plus the
        // door, with the DOOR_OPEN property choosing between the per-facing maps; the seat offsets
        // 0.595 and 0.265 must appear exactly as written.
        requireAll(dixi, "private static final VoxelShape NORTH_OPEN_COLLISION = NORTH_FLOOR;",
                "private static final VoxelShape NORTH_CLOSED_COLLISION = Shapes.or(",
                "NORTH_FLOOR, NORTH_DOOR",
                "return state.getValue(DOOR_OPEN) ? OPEN_COLLISIONS.get(facing) : CLOSED_COLLISIONS.get(facing);",
                "public static Vec3 getSeatPosition(BlockPos pos, BlockState state)",
                "Direction rear = state.getValue(FACING).getOpposite();",
                "pos.getY() + 0.595", "rear.getStepX() * 0.265", "rear.getStepZ() * 0.265");
        // Within the collision method neither form of a full-block shape may appear, because the
        // open state must leave the doorway passable.
        String collision = between(dixi, "public VoxelShape getCollisionShape",
                "public static BlockPos getFrontStandPosition");
        require(!collision.contains("Shapes.block()")
                        && !collision.contains("Block.box(0, 0, 0, 16, 16, 16)"),
                "Dixi collision regressed to an invisible full cube");

        // The goal must stand in front, open the door, place the worker at the seat, take and
        // later drop ownership, check that the chunk is loaded, and keep the squat fallback path.
        requireAll(toilet, "DixiKloBlock.getFrontStandPosition(targetToilet, toiletState)",
                "DixiKloBlock.setDoorOpen(worker.level(), targetToilet, true)",
                "Vec3 seat = DixiKloBlock.getSeatPosition(targetToilet, toiletState);",
                "worker.setPos(seat.x, seat.y, seat.z);", "ownsToilet = true;",
                "releaseAndExitToilet()", "beginSquatFallback();", "worker.level().isLoaded(checkPos)",
                "ownsToilet = false;");
        // The block entity must check for the SITTING pose and, after its grace period, clear
        // OCCUPIED and set the door back to open.
        requireAll(dixiEntity, "OCCUPANCY_RELEASE_GRACE_TICKS",
                "entity.getPose() == net.minecraft.world.entity.Pose.SITTING",
                "state.setValue(DixiKloBlock.OCCUPIED, false)",
                ".setValue(DixiKloBlock.DOOR_OPEN, true)");
    }

    /**
     * Ensures that a food break started underground first climbs out of the shaft, and that the
     * break does not cancel a climb already in progress.
     */
    private static void verifyFoodBreakPreservesShaftClimb(String food) {
        requireAll(food, "EXITING_SHAFT", "miner.setNeedsToExitForHygiene(true);",
                "case EXITING_SHAFT -> tickExitingShaft();",
                "if (!minerShaftClimbing) worker.stopSmartNavigation();");
        // The exit tick waits while navigation is still running and only then clears the hygiene
        // flag and moves on to the fridge phase.
        String exit = between(food, "private void tickExitingShaft()", "private void tickGoingToFridge()");
        requireAll(exit, "minerNeedsShaftExit(miner) || miner.isInShaftClimbing()",
                "worker.getNavigation().isInProgress()", "miner.setNeedsToExitForHygiene(false);",
                "phase = Phase.GOING_TO_FRIDGE;");
        // Stopping smart navigation here would end the shared ladder climb partway, so the exit
        // section may not call it.
        require(!exit.contains("worker.stopSmartNavigation()"),
                "food-break shaft exit aborts the shared LadderClimbingSystem");

        // The section between the not-eaten branch and the tick increment must route through
        // beginFridgeTrip, so an empty inventory also goes through the shaft-exit phase instead of
        // choosing a fridge directly.
        String emptyInventory = between(food, "if (!ate) {", "actionTicks++;");
        requireAll(emptyInventory, "beginFridgeTrip();");
        require(!emptyInventory.contains("fridgePos = findNearestFridge()"),
                "one food path bypasses the shaft-exit phase");
        // The shaft-exit test must be exactly the below-surface check, and the fridge position
        // must be checked as loaded before use.
        requireAll(food, "private boolean minerNeedsShaftExit(MinerEntity miner)",
                "return miner.isBelowShaftSurface();", "level.isLoaded(fridgePos)");
    }

    /**
     * Ensures that direct shaft climbs and descents run on every tick and are checked before other
     * strategy code can take over.
     */
    private static void verifyDirectShaftClimbsAreTickedContinuously(String gathering,
                                                                     String tunnel,
                                                                     String pallet,
                                                                     String resupply) {
        // A cooldown inside the climb branch would skip ticks of the climb, so the climbing
        // section may not contain any setCooldown call.
        String gatherClimb = between(gathering, "boolean stillClimbing = miner.climbOutOfShaftPublic();",
                "// Successfully exited");
        require(!gatherClimb.contains("setCooldown("),
                "gathering throttles the direct shaft climb ticker");
        // The gathering exit must decide by below-surface depth from the effective start, not by a
        // short distance to the shaft, so miners far down a tunnel also take the shaft route.
        String gatherExit = between(gathering, "// The shaft-aware exit owns the complete route",
                "// Get transport level");
        requireAll(gatherExit, "BlockPos effectiveStart = miner.getEffectiveStartPos();",
                "if (miner.isBelowShaftSurface())");
        require(!gatherExit.contains("distToShaft < 10"),
                "a miner at a distant tunnel face bypasses the shaft exit");
        String tunnelDescent = between(tunnel, "if (currentY > goalY + 1)",
                "// ═══ 7. STRATEGY: SETUP TUNNEL START");
        require(!tunnelDescent.contains("setCooldown(10)"),
                "tunnel throttles the direct shaft descent ticker");
        // Each requireBefore here requires the descent or ascent guard to appear earlier in its
        // file than the code that could interrupt it.
        requireBefore(tunnel, "if (miner.isDescendingShaft())", "// ═══ 5. RESOLVE STRATEGY",
                "tunnel strategy can interrupt an active shaft descent");
        requireBefore(pallet, "if (miner.isDescendingShaft())", "// Miner must DESCEND into shaft",
                "pallet navigation can interrupt an active shaft descent");
        requireBefore(resupply, "if (miner.isDescendingShaft())", "boolean hasEnoughMaterials;",
                "resupply material handling can interrupt an active shaft descent");
        // Both shaft guards must come before the resupply tick counter increases, so time spent
        // climbing does not use up the resupply timeout.
        requireBefore(resupply, "if (miner.isExitingShaftFlag())", "resupplyTickCounter++;",
                "resupply timeout can interrupt an active shaft ascent");
        requireBefore(resupply, "if (miner.isDescendingShaft())", "resupplyTickCounter++;",
                "resupply timeout can interrupt an active shaft descent");
        // The section runs from the above-goal branch to the at-goal branch; it must contain no
        // cooldown of 10 that would slow the descent.
        String resupplyDescent = between(resupply, "if (currentY > goalY + 2)", "if (currentY <= goalY + 2)");
        require(!resupplyDescent.contains("setCooldown(10)"),
                "resupply throttles the direct shaft descent ticker");
    }

    /**
     * Ensures that a toilet break inside the shaft takes over movement from direct shaft work.
     */
    private static void verifyShaftToiletOwnsNavigation(String miner, String toilet) {
        // Direct work counts as active only in phase 1 and only while the miner is not yielding to
        // needs goals.
        String directWork = between(miner, "protected boolean isDirectWorkMovementActive()", "// === UNIFIED SHAFT CLIMBING");
        requireAll(directWork, "!shouldYieldToNeedsGoals()", "workPhase == 1");
        String needsYield = between(miner, "boolean isShaftToiletBreak", "// ✅ MINER-BUG FIX: Restore work phase");
        requireAll(needsYield, "VillagerDailyState.TOILET_BREAK",
                "isShaftToiletBreak || !isActivelyInShaft || isCriticalNeeds");

        // Gravity must be turned back on before the goal enters GOING_TO_TOILET; otherwise the
        // path would start while the shaft's no-gravity mode is still set.
        String toiletStart = between(toilet, "public void start()", "private BlockPos findSquatSpotNearby()");
        requireBefore(toiletStart, "worker.setNoGravity(false);", "this.phase = Phase.GOING_TO_TOILET;",
                "toilet navigation starts while shaft direct-work noGravity is still active");
    }

    /**
     * Ensures the night exit has a limit: after MAX_NIGHT_STUCK_TICKS the unload is abandoned, the
     * target is cleared and the counter resets, and the miner leaves while still carrying items.
     */
    private static void verifyNightExitCannotWaitForeverAtPallet(String miner) {
        String nightExit = between(miner, "// Wenn im Shaft, muss der Miner erst rausklettern",
                "// ✅ NIGHT SAFETY");
        requireAll(nightExit, "nightStuckTicks <= MAX_NIGHT_STUCK_TICKS",
                "!nightUnloadAbandoned", "!isInShaftClimbing()",
                "nightUnloadAbandoned = true;", "carrying items out",
                "selfUnloadTarget = null;", "nightStuckTicks = 0;");
    }

    /**
     * Ensures a work phase change always ends any shaft climb, in the order exitPhase, then
     * resetTransientFlags, then the new phase value.
     */
    private static void verifyPhaseChangeAbortsShaftClimb(String miner) {
        String phaseChange = between(miner, "public void setWorkPhase(int phase)",
                "/** Called when LEAVING a phase");
        // Phase-specific cleanup runs first, while workPhase still holds the phase being left.
        requireBefore(phaseChange, "exitPhase(workPhase);", "resetTransientFlags();",
                "phase-specific cleanup must precede global navigation cleanup");
        requireBefore(phaseChange, "resetTransientFlags();", "workPhase = phase;",
                "shaft navigation survives until after the phase value changes");
        String transientReset = between(miner, "private void resetTransientFlags()",
                "public int getWorkPhase()");
        requireAll(transientReset, "stopSmartNavigation();", "getNavigation().stop();",
                "abortShaftClimbNavigation();");
        // The end marker is a javadoc opening with a newline and five spaces of indent, so the
        // match depends on that exact layout and line ending.
        String abort = between(miner, "private void abortShaftClimbNavigation()",
                "/**\n     * BUG-2A FIX");
        requireAll(abort, "lcs.getMode() == LadderClimbingSystem.ClimbMode.MINER_SHAFT",
                "lcs.forceReset();", "clearClimbingMotion(true);");
        // This section ends where abortShaftClimbNavigation begins, so clearClimbingMotion must be
        // declared earlier in the file; it must clear every climb flag, gravity and both counters.
        String flags = between(miner, "private void clearClimbingMotion(boolean resetRecoveryBudget)",
                "private void abortShaftClimbNavigation()");
        requireAll(flags, "isExitingShaft = false;", "isDescendingShaft = false;",
                "isActivelyClimbing = false;", "setClimbingState(false);",
                "setNoGravity(false);", "shaftExitTicks = 0;",
                "shaftClimbFailures = 0;");
    }

    /**
     * Ensures that a partly delivered pallet load is remembered as a remaining container count and
     * that stone shortages during pallet work go back to a known phase.
     */
    private static void verifyPalletRemainderIsBatched(String miner, String gathering,
                                                       String pallet, String resupply) {
        // Math.max(1, stillNeeded) keeps the stored count at one or more; with stillNeeded 0 the
        // stored value is 1, so the resume requirement stays set until it is cleared explicitly.
        requireAll(pallet, "miner.setPalletContainersRequiredForResume(Math.max(1, stillNeeded));",
                "miner.clearPalletContainersRequiredForResume();");
        requireAll(gathering, "int requestedContainers = miner.getPalletContainersRequiredForResume();",
                "miner.isStationCreated() ? 0 : 1",
                "miner.getMinerContainerPallets() < miner.getPalletContainersRequiredForResume()",
                "hasMinimumRequired = false;");
        // The count and the stone return phase must both be saved under their named keys; any
        // previous phase other than 4 returns to phase 2.
        requireAll(miner, "iv_m_pallet_resume_count", "palletContainersRequiredForResume > 0",
                "? palletContainersRequiredForResume", "setPalletContainersRequiredForResume(Math.max(",
                "iv_m_stone_return_phase", "stoneResupplyReturnPhase = previousPhase == 4 ? 4 : 2;");

        requireAll(pallet, "miner.isPalletNeedsMoreContainers() && !miner.isExitingShaftFlag()",
                "miner.isBelowShaftSurface() || miner.isInShaftClimbing()",
                "miner.consumeStoneFromInventoryPublic();",
                "miner.requestStoneResupplyPublic(\"Stone/Cobblestone for pallet foundation\")",
                "Pallet clearance blocked at");
        // Inventory stone must be consumed before the cobblestone foundation block is placed below
        // the pallet position.
        requireBefore(pallet, "miner.consumeStoneFromInventoryPublic();",
                "miner.level().setBlock(placePos.below(), Blocks.COBBLESTONE.defaultBlockState(), 3);",
                "pallet foundation is placed before inventory stone is consumed");
        // Resupply goes back to phase 4 or 2 from the stored phase, and falls back to phase 0
        // while stone is still required and none is held.
        requireAll(resupply, "int stoneReturnPhase = miner.getStoneResupplyReturnPhase();",
                "miner.setWorkPhase(stoneReturnPhase == 4 ? 4 : 2);",
                "miner.isStoneResupplyRequired() && !miner.hasStoneInInventoryPublic()",
                "miner.setWorkPhase(0);");
    }

    /**
     * Ensures that a finished descent is judged by the miner's current Y, so a return trip is not
     * reversed into phase 0 by a stale surface reading.
     */
    private static void verifyReturnTransitionsCannotReverse(String resupply, String pallet) {
        String resupplyDescent = between(resupply, "if (currentY > goalY + 2)",
                "if (currentY <= goalY + 2)");
        requireAll(resupplyDescent, "currentY = miner.blockPosition().getY();",
                "if (miner.blockPosition().getY() > goalY + 2)", "miner.setWorkPhase(0);");
        // currentY must be read again before the above-goal check; if it were not, a completed
        // descent would still compare the Y read at the surface.
        requireBefore(resupplyDescent, "currentY = miner.blockPosition().getY();",
                "if (miner.blockPosition().getY() > goalY + 2)",
                "resupply evaluates a completed descent with its stale surface Y");

        // The pallet descent allows three blocks above the goal rather than two before falling
        // back to phase 0 with a cooldown of 40.
        String palletDescent = between(pallet, "if (currentY > goalY + 3)",
                "// ✅ FIX: Get pallet area");
        requireAll(palletDescent, "if (miner.blockPosition().getY() > goalY + 3)",
                "miner.setWorkPhase(0);", "miner.setCooldown(40);");
    }

    /**
     * Ensures pallet placement follows the shared lead ownership and the cursor kept in the
     * MineBlock, and does not use local guesses.
     */
    private static void verifySharedPalletOwnershipIsAuthoritative(String miner, String pallet) {
        requireAll(pallet, "Boolean leadOwnership = resolveLeadOwnership();",
                "if (leadOwnership == null)", "progress.shouldPlaceStopBlocks(miner.getUUID())",
                "Placement cursor/dimensions live in the MineBlock",
                "miner.syncCountersFromInventoryPublic();");
        // Placement may not destroy blocks above the placement position, so the four-block
        // clearance column is left to the digging code.
        String placement = between(pallet, "private void tickPlacement", "private void tickDigging");
        require(!placement.contains("destroyBlock(abovePos"),
                "pallet placement silently deletes the four-block clearance column");
        requireAll(miner, "A shaft cursor is shared state. Never advance only the local fallback",
                "if (shaftId != null) return true;");
    }

    /**
     * Ensures that finishing a shaft, including an early finish at an obstacle, runs as one
     * completion routine that sets coordinates, the station and the phase together.
     */
    private static void verifyShaftCompletionIsTransactional(String shaft) {
        String obstacle = between(shaft, "// MB FIX: Before moving on", "// ========== PHASE 5c");
        requireAll(obstacle, "completeShaftAt(effectiveStart, currentY, true);");
        require(!obstacle.contains("setWorkPhase(4)"),
                "early shaft obstacle bypasses coordinate/station finalization");

        // With a start at Y 64 and completion at Y 40, resolvedDepth is 40 - 64 = -24; the first
        // dig position is one step from the tunnel start in the miner's facing direction.
        String completion = between(shaft, "private void completeShaftAt",
                "private void persistResolvedDepth");
        requireAll(completion, "int resolvedDepth = completionY - effectiveStart.getY();",
                "miner.setTunnelStartPos(tunnelStart);",
                "BlockPos firstDigPos = tunnelStart.relative(miner.getDirection());",
                "miner.setCurrentDigPos(firstDigPos);", "miner.createUnloadStationPublic();",
                "if (miner.isStationCreated())", "persistShaftEndpoint(firstDigPos);",
                "miner.setWorkPhase(4);", "miner.setWorkPhase(0);");
        // The station is created first and the endpoint is published afterwards, so co-workers
        // never see an endpoint whose station does not exist.
        requireBefore(completion, "miner.createUnloadStationPublic();", "persistShaftEndpoint(firstDigPos);",
                "shared endpoint is published before the station transaction");

        // Co-workers read the registry and join only when the shared shaft has a station or rails;
        // otherwise they hold for the lead.
        String coWorker = between(shaft, "private boolean waitForLeadOrJoinSharedShaft",
                "private void completeShaftAt");
        requireAll(coWorker, "ShaftRegistry.get(serverLevel).getShaftProgress(miner.getShaftId())",
                "progress.stationCreated || progress.railsPlaced", "holdForLeadShaft(",
                "finishJoiningSharedShaft()");
    }

    /**
     * Ensures shaft and tunnel work never touches unloaded chunks and that missing support stone
     * leads to a resupply request.
     */
    private static void verifyShaftSupportAndMiningAreChunkSafe(String miner, String shaft,
                                                                String loop) {
        requireAll(shaft, "if (!isShaftFootprintLoaded(effectiveStart))",
                "private boolean isShaftFootprintLoaded(BlockPos start)",
                "placeShaftSupportOrResupply(currentWallBehind)",
                "placeShaftSupportOrResupply(nextWallPos)",
                "requestStoneResupplyPublic(\"Stone/Cobblestone to seal shaft fluid\")",
                "requestStoneResupplyPublic(\"Stone/Cobblestone for shaft ladder support\")");
        // The load check covers lateral offsets from -halfWidth-2 to halfWidth+2 and forward
        // offsets from -1 to 4; with halfWidth 1 that is 7 by 6, and any unloaded position returns
        // NAVIGATING.
        requireAll(loop, "for (int lateral = -halfWidth - 2; lateral <= halfWidth + 2; lateral++)",
                "for (int forward = -1; forward <= 4; forward++)",
                "if (!miner.level().isLoaded(check))", "return Result.NAVIGATING;");
        // Both the ladder cell and the cell under it must be loaded before a ladder is checked.
        requireAll(miner, "if (!level().isLoaded(ladderCell) || !level().isLoaded(ladderCell.below()))",
                "if (!level().isLoaded(ladderCheck) || !level().isLoaded(ladderBelow))");
    }

    /**
     * Ensures emergency climb recovery teleports only to a stand position that was found, and
     * retries the climb when none is found.
     */
    private static void verifyShaftRecoveryNeverBlindTeleports(String miner) {
        String recovery = between(miner, "private boolean emergencyRecoverShaftClimb",
                "private void resetClimbingFlags()");
        requireAll(recovery, "WorkInteractionHelper.findBestAdjacentStand(",
                "WorkInteractionHelper.findBestStand(", "if (safeExit == null)",
                "prepareShaftClimbRetry(climbDirection);", "teleportTo(safeExit.getX() + 0.5");
        // Neither a shaft position nor a shaft start may be a teleport target inside recovery, so
        // only safeExit can be one.
        require(!recovery.contains("teleportTo(shaftPos") && !recovery.contains("teleportTo(shaftStart"),
                "shaft failure recovery uses an unchecked shaft coordinate");
    }

    /**
     * Ensures shared shaft progress only moves forward and that an existing shaft is joined in the
     * right phase.
     */
    private static void verifySharedShaftAssignmentIsMonotonic(String mine, String registry,
                                                               String shaftLogic) {
        String assignment = between(mine, "// Check if shaft has tunnel progress",
                "LOGGER.info(\"Miner {} final state");
        requireAll(assignment, "shaft.railsPlaced || shaft.firstStopBlockPos != null",
                "if (hasTunnelProgress && stationExists)", "isLead ? 4 : 2");
        // With tunnel progress and a station, a lead resumes at 4 and a co-worker at 2; the check
        // also forbids limiting that case to leads only.
        require(!assignment.contains("hasTunnelProgress && isLead"),
                "co-workers are forced to rebuild an existing shared shaft");

        // The endpoint changes only on a higher block count, or on an equal count while the
        // endpoint is unset; with 10 stored and 8 incoming, Math.max keeps 10.
        String update = between(mine, "public void updateShaftProgress(String shaftId, BlockPos currentEndPos, int progressBlocks, boolean railsPlaced,",
                "public boolean areRailsPlacedInShaft");
        requireAll(update, "boolean endpointUninitialized", "progressBlocks > shaft.progressBlocks",
                "progressBlocks == shaft.progressBlocks && endpointUninitialized",
                "shaft.currentEndPos = currentEndPos.immutable();",
                "shaft.progressBlocks = Math.max(shaft.progressBlocks, progressBlocks);");
        String registryUpdate = between(registry, "public void updateShaftProgress(String shaftId",
                "public void setFirstStopBlock");
        requireAll(registryUpdate, "boolean endpointUninitialized", "progressBlocks > progress.progressBlocks",
                "progressBlocks == progress.progressBlocks && endpointUninitialized",
                "progress.currentEndPos = currentPos.immutable();");

        // Saved cart ids must default to -1 when the key is missing, and the registry must do the
        // same for its minecart id.
        requireAll(mine, "tag.contains(\"currentEndPos\")", "tag.contains(\"minecartEntityId\")",
                "tag.contains(\"horseCartEntityId\")", "? tag.getInt(\"horseCartEntityId\") : -1");
        requireAll(registry, "tag.contains(\"minecartEntityId\")", "? tag.getInt(\"minecartEntityId\") : -1");
        // The shaft logic holds for the lead when the MineBlock position is null or its chunk is
        // not loaded.
        requireAll(shaftLogic, "minePos == null || !miner.level().isLoaded(minePos)",
                "return holdForLeadShaft(\"MineBlock chunk is unavailable\")");
    }

    /**
     * Ensures that a blocked tunnel or the length cap waits with a cooldown and keeps the shaft
     * assignment, and does not switch phases over and over.
     */
    private static void verifyTunnelDeadEndsDoNotPhaseLoop(String tunnel) {
        String blocked = between(tunnel, "if (miningResult == TunnelMiningLoop.Result.BLOCKED)",
                "// Made progress (CLEAR)");
        requireAll(blocked, "blockedTicks = BLOCKED_TICKS_CAP;", "miner.setCooldown(200);");
        require(!blocked.contains("setWorkPhase(4)"),
                "blocked tunnel still phase-loops through pallet work");

        // The cap is reported once through maxLengthReported, and the section must not clear shaft
        // data or reset to phase 0.
        String maximum = between(tunnel, "if (miner.getProgressed() >= MAX_TUNNEL_LENGTH)",
                "miner.cancelMiningPublic();");
        requireAll(maximum, "if (!maxLengthReported)", "miner.setCooldown(1200);");
        require(!maximum.contains("clearMinerShaftData") && !maximum.contains("setWorkPhase(0)"),
                "tunnel-length cap destroys/reselects the same shaft assignment");
    }

    /**
     * Ensures ladders in the inventory are required only while the shaft is being built, so
     * finished shafts do not wait for ladders.
     */
    private static void verifyCompletedShaftDoesNotDemandInventoryLadders(String miner,
                                                                          String gathering) {
        String materialCheck = between(miner, "private void checkAndHandleMissingMaterials()",
                "public static AttributeSupplier.Builder");
        // A construction ladder is required only in phase 1 before the station exists.
        requireAll(materialCheck, "boolean needsConstructionLadder = workPhase == 1 && !stationCreated;",
                "!needsConstructionLadder || getCachedLadders() >= 1");
        requireAll(miner, "public boolean isBelowShaftSurface()",
                "stationCreated || ladders >= 4", "boolean hasPendingGatheringContract = stoneResupplyRequired",
                "palletContainersRequiredForResume > 0");
        requireAll(gathering, "int minLadders = miner.isStationCreated() ? 0",
                "int minimumLadders = miner.isStationCreated() ? 0",
                "int minimumContainerPallets = minContainerPallets > 0 ? 1 : 0;",
                "miner.getLadders() >= minimumLadders");

        // The missing-items text must match the gathering minimums: no ladders once the station
        // exists, and carts listed only when there is neither an id nor an item.
        String missing = between(miner, "private String getMissingItemsDescription",
                "private void announceNeededItems");
        requireAll(missing, "int minLadders = stationCreated ? 0",
                ": (stationCreated ? 0 : 1)", "horseCartId == -1 && !hasHorseCart",
                "minecartId == -1 && !hasChestMinecart",
                "!stationCreated && unloadLevel == 1");
    }

    /**
     * Ensures that a reload drops break states and clamps the pallet cursor, and that searches and
     * phase logic check chunks before reading them.
     */
    private static void verifyRestartAndChunkContracts(String miner, String gathering,
                                                       String pallet, String resupply,
                                                       String tunnel, String returnHome) {
        // palletPlaceZ is clamped into the range starting at zero and bounded by palletAreaSizeZ,
        // and any saved food or toilet break is ended on load.
        String load = between(miner, "public void readAdditionalSaveData", "private void syncCountersFromInventory");
        requireAll(load, "palletPlaceZ = Math.max(0, Math.min(palletAreaSizeZ",
                "VillagerDailyState.FOOD_BREAK", "VillagerDailyState.TOILET_BREAK",
                "loadedStateManager.endBreak();", "needsToExitForHygiene = false;");

        String chestScan = between(miner, "private BlockPos findNearestChestWithMaterials",
                "private boolean hasUsefulItems");
        requireAll(chestScan, "level().isLoaded(cachedSupplyChest)", "level().hasChunk(chunkX, chunkZ)",
                "getBlockEntities().values()", "checkPos.getX() < minX", "checkPos.getY() < minY",
                "checkPos.getZ() < minZ");
        // Chests are found by walking the block entities of loaded chunks within bounds, so a
        // nested offset loop over the volume is rejected.
        require(!chestScan.contains("for (int dx = -radius"),
                "supply chest miss path regressed to a full block-volume scan");
        String warehouseScan = between(miner, "private BlockPos findWarehouseWithMaterials",
                "private void reportResupplyNeeds");
        requireAll(warehouseScan, "level().hasChunk(chunkX, chunkZ)", "getBlockEntities().values()",
                "WarehouseBlockEntity", "nearest = checkPos.immutable();");
        // The warehouse search walks block entities as well; stepping coordinates by 4 would miss
        // warehouses between the steps.
        require(!warehouseScan.contains("dx += 4"),
                "warehouse search again skips valid coordinates through stepped probing");

        // The remaining requireAll calls only check for loaded-chunk guards and cooldowns in the
        // other logic files, with no order between them.
        requireAll(gathering, "!miner.level().isLoaded(miner.getMineBlockPos())", "miner.setCooldown(20);");
        requireAll(pallet, "if (!miner.level().isLoaded(checkPos))",
                "if (!miner.level().isLoaded(placePos)", "if (!miner.level().isLoaded(digPos))");
        requireAll(resupply, "!miner.level().isLoaded(mineBlockPos)",
                "miner.getMineBlockPos() != null && !miner.level().isLoaded(miner.getMineBlockPos())");
        requireAll(tunnel, "if (!resolveStrategy())", "!miner.level().isLoaded(mineBlockPos)",
                "return cachedTransportLevel >= 0;");
        requireAll(returnHome, "miner.isBelowShaftSurface() || miner.isInShaftClimbing()");
    }

    /**
     * Fails with the resolved path when the file is missing or not a regular file, and reads it as
     * UTF-8 otherwise.
     */
    private static String read(Path root, String relative) throws Exception {
        // Relative paths are written with '/' and converted to the platform separator before
        // resolving.
        Path file = root.resolve(relative.replace('/', File.separatorChar));
        require(Files.isRegularFile(file), "missing source: " + file);
        return Files.readString(file, StandardCharsets.UTF_8);
    }

    /**
     * Returns the text from the first occurrence of start up to, but not including, the next
     * occurrence of end; for "a START x END" it returns "START x ".
     */
    private static String between(String source, String start, String end) {
        int startAt = source.indexOf(start);
        // When start is missing, startAt is -1 and the clamp searches from 0; the require below
        // still fails on the negative startAt.
        int endAt = source.indexOf(end, Math.max(0, startAt));
        require(startAt >= 0 && endAt > startAt,
                "missing source section: " + start + " -> " + end);
        // The start marker stays in the result, so checks may match against it, while the end
        // marker is left out.
        return source.substring(startAt, endAt);
    }

    /**
     * Each fragment is a case-sensitive and whitespace-sensitive substring test over the whole
     * section, in any order; the first missing fragment is reported.
     */
    private static void requireAll(String source, String... fragments) {
        for (String fragment : fragments) {
            require(source.contains(fragment), "missing source contract: " + fragment);
        }
    }

    /**
     * Only the first occurrence of first counts, and second is searched from there, so a copy of
     * second earlier in the text is ignored; in "B A B" with first "A" the later B passes.
     */
    private static void requireBefore(String source, String first, String second, String message) {
        int firstAt = source.indexOf(first);
        // Searching from firstAt lets second start at the same index, but the strict greater-than
        // check below rejects that case.
        int secondAt = source.indexOf(second, Math.max(0, firstAt));
        require(firstAt >= 0 && secondAt > firstAt, message);
    }

    /**
     * A thrown AssertionError works whether or not JVM assertions are enabled, because no assert
     * statement is involved.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError("Miner hardening source contract: " + message);
        }
    }
}
