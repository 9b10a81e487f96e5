/*
 * Places temporary access for a pathfinding worker so it can reach build positions, paying for
 * every placed block with one item from the worker's inventory. In column mode, buildColumnStep
 * finds ground below a target and places one scaffolding, ladder or filler block per call, using
 * the means that WorkAccessPolicy chooses. Once usePhysicalWalkingAccess is called, each step is
 * handed to a WalkingAccessController, and optionally to a FacadeConnectionController; the two
 * inner Environment classes turn their Cell queries into world checks, navigation and paid
 * placements. Every block is set through placePaidAccess, which records the cell with the
 * WorkerLadderHelper and refunds the item when placement is rolled back. Route state survives
 * reloads through the save and load methods as NBT lists.
 */
package com.fenravan.iv.citizen.build;

import com.fenravan.iv.citizen.RentalCitizenBuildManager;
import com.fenravan.iv.citizen.blueprint.BuildBlueprint;
import com.fenravan.iv.pathfinding.ConstructionWorkStand;
import com.fenravan.iv.pathfinding.NavigationCommandRouter;
import com.fenravan.iv.pathfinding.WorkerLadderHelper;
import com.fenravan.iv.world.entity.BaseWorkerEntity;
import com.fenravan.iv.world.entity.RentalCitizenEntity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Builds temporary access (ladders, scaffolding, filler stairs or walking routes)
 * so a worker can reach its build positions.
 */
public final class WorkAccessBuilder {

    /**
     * Caps both how far exteriorColumns scans outward from the target and how many candidates it
     * keeps, so an oversized layer still yields at most 256 columns.
     */
    private static final int MAX_EXTERIOR_CANDIDATES = 256;

    /**
     * Read without null checks in most paths, so the column and walking entry points expect a real
     * level.
     */
    private final Level level;
    /**
     * May be null in several checks, but the walking environments and facade saving dereference it
     * directly, so walking mode needs a live worker.
     */
    private final PathfinderMob worker;
    /**
     * Shared record of which cells this worker placed; filler blocks and scaffolding are both
     * registered as placed scaffolding, and ladders are registered separately.
     */
    private final WorkerLadderHelper ladders;
    /**
     * A null inventory behaves as empty: counts are zero and consuming or adding fails.
     */
    private final SimpleContainer inventory;
    /**
     * Cells the worker may alter; null means no restriction.
     */
    private final java.util.function.Predicate<BlockPos> mayModify;
    /**
     * Cells that belong to the blueprint and must not hold access; null means none do.
     */
    private final java.util.function.Predicate<BlockPos> isBlueprintBlock;
    /**
     * Passed to WorkAccessPolicy so it can answer with FETCH_MATERIAL, which placeAccessAt reports
     * as NEEDS_MATERIAL.
     */
    private final boolean mayFetchMaterial;
    /**
     * Switches buildColumnStep over to the walking controller, makes placePaidAccess require real
     * hand reach, and makes tearDownObsoleteAccess do nothing.
     */
    private boolean physicalWalkingAccess;
    /**
     * Created once by usePhysicalWalkingAccess and reused afterwards, so routes it already tracks
     * are kept.
     */
    private WalkingAccessController walking;
    /**
     * Foot cell most recently sent to navigation. The construction-stand continuation keeps going
     * only while this still equals its own foot, so setting a new target or clearing it to null
     * ends an older request.
     */
    private BlockPos walkingNavigationTarget;
    /**
     * Optional wider navigation permission; when null, allowedNavigationCell falls back to the
     * stricter walking-cell rule.
     */
    private Predicate<BlockPos> mayNavigate;
    /**
     * Set together with mayPlaceFacade and facadeConnections, and only when physical walking
     * access is on.
     */
    private BuildBlueprint facadeBlueprint;
    private Predicate<BlockPos> mayPlaceFacade;
    /**
     * Non-null only after useFacadeConnections succeeds; because that requires walking mode, a
     * non-null value also means walking is non-null.
     */
    private FacadeConnectionController facadeConnections;
    /**
     * Support cells of the most recently planned connector; mayPlaceFacadeSupport accepts only
     * these, so a support can be placed only under a route that planFacadeConnection produced.
     */
    private java.util.Set<BlockPos> facadePlacementCells = java.util.Set.of();
    /**
     * Non-null only while the facade overload of placePaidAccess runs; it lets that one cell pass
     * the blueprint and permission checks.
     */
    private BlockPos committingFacadeSupport;
    /**
     * Default reports no conflict, so routes are separated only from access that a caller
     * registers.
     */
    private java.util.function.Predicate<BlockPos> otherAccessConflict = ignored -> false;

    /**
     * Registers a test for cells that belong to other access; separatedWalkingRoute rejects any
     * route whose feet, or the cells two below them, match it. Passing null throws a
     * NullPointerException.
     */
    public WorkAccessBuilder useAccessSeparation(
        java.util.function.Predicate<BlockPos> conflict) {
        this.otherAccessConflict = java.util.Objects.requireNonNull(conflict);
        return this;
    }

    /**
     * Single-height check: the span runs from the cell's own Y. A null pos returns false before
     * the placeholder top of 0 is ever used.
     */
    public boolean conflictsWithWalkingAccess(BlockPos pos, int clearance) {
        return conflictsWithWalkingAccessSpan(pos, pos == null ? 0 : pos.getY(), clearance);
    }

    /**
     * Checks the walking controller's routes first, then each facade connector that has paid for
     * at least one support; connectors with no paid cells place nothing and are skipped.
     */
    public boolean conflictsWithWalkingAccessSpan(BlockPos pos, int topY, int clearance) {
        if (pos == null) return false;
        if (walking != null
            && walking.conflictsWithAccessSpan(cell(pos), topY, clearance)) {
            return true;
        }
        if (facadeConnections != null) {
            for (var route : facadeConnections.snapshots()) {
                if (!route.paid().isEmpty()
                    && WalkingAccessController.nearRouteSpan(
                    route.feet(), cell(pos), topY, clearance)) return true;
            }
        }
        return false;
    }

    /**
     * Accepts a planned route only if it keeps clear of other access and of any ladder or
     * scaffolding already standing nearby. Routes with no feet or more than 17 feet are rejected
     * outright, and a cell in an unloaded chunk also rejects the route.
     */
    private boolean separatedWalkingRoute(java.util.List<WalkingAccessController.Cell> feet) {
        if (feet.isEmpty() || feet.size() > 17) return false;
        // The vertical band runs from two below the lowest foot to one above the highest; for feet
        // at Y 64 to 68 it covers Y 62 to 69, eight cells per column.
        int low = feet.stream().mapToInt(WalkingAccessController.Cell::y).min()
            .orElseThrow() - 2;
        int high = feet.stream().mapToInt(WalkingAccessController.Cell::y).max()
            .orElseThrow() + 1;
        java.util.HashSet<Long> columns = new java.util.HashSet<>();
        for (var foot : feet) {
            if (otherAccessConflict.test(blockPos(foot))
                || otherAccessConflict.test(blockPos(foot.below(2)))) return false;
            // Probes the 5 by 5 block of columns centred on each foot, so nearby ladders or
            // scaffolding within two blocks sideways are also caught.
            for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
                BlockPos probe = blockPos(foot).offset(dx, 0, dz);
                // Y is zeroed in the key so a column reached from several neighbouring feet is
                // scanned only once.
                long key = new BlockPos(probe.getX(), 0, probe.getZ()).asLong();
                if (!columns.add(key)) continue;
                for (int y = low; y <= high; y++) {
                    BlockPos pos = new BlockPos(probe.getX(), y, probe.getZ());
                    if (!loadedFacadeCell(pos)) return false;
                    BlockState state = level.getBlockState(pos);
                    if (state.is(Blocks.LADDER) || state.is(Blocks.SCAFFOLDING)) return false;
                }
            }
        }
        return true;
    }

    /**
     * Does nothing unless physical walking access is already on, so usePhysicalWalkingAccess must
     * be called first. A second call replaces the controller and drops any connectors it tracked.
     */
    public WorkAccessBuilder useFacadeConnections(BuildBlueprint blueprint,
                                                  Predicate<BlockPos> mayPlace) {
        // A null blueprint or permission also leaves facade connections off, and exterior steps
        // then finish without a connector.
        if (!physicalWalkingAccess || blueprint == null || mayPlace == null) return this;
        this.facadeBlueprint = blueprint;
        this.mayPlaceFacade = mayPlace;
        this.facadeConnections = new FacadeConnectionController(new FacadeEnvironment());
        return this;
    }

    /**
     * Stores the wider navigation rule and then turns walking mode on; a null predicate throws a
     * NullPointerException with the given message.
     */
    public WorkAccessBuilder usePhysicalWalkingAccess(Predicate<BlockPos> mayNavigate) {
        this.mayNavigate = java.util.Objects.requireNonNull(mayNavigate, "navigation permission");
        return usePhysicalWalkingAccess();
    }

    /**
     * Repeated calls keep the existing controller and its routes.
     */
    public WorkAccessBuilder usePhysicalWalkingAccess() {
        this.physicalWalkingAccess = true;
        if (walking == null) walking = new WalkingAccessController(new WalkingEnvironment());
        return this;
    }

    /**
     * Diagnostic text; the connector part is added only when facade connections are configured.
     */
    public String walkingReason() {
        return walking == null ? "idle" : walking.reason() + " step=" + walking.requestedStep()
            + " top=" + walking.activeTop()
            + (facadeConnections == null ? "" : " connector=" + facadeConnections.reason());
    }

    private static WalkingAccessController.Cell cell(BlockPos pos) {
        return new WalkingAccessController.Cell(pos.getX(), pos.getY(), pos.getZ());
    }

    private static BlockPos blockPos(WalkingAccessController.Cell cell) {
        return new BlockPos(cell.x(), cell.y(), cell.z());
    }

    /**
     * Maps the controller's result onto this enum by constant name; Enum.valueOf throws
     * IllegalArgumentException for a name this enum lacks.
     */
    private static Result result(WalkingAccessController.Result result) {
        return Result.valueOf(result.name());
    }

    /**
     * Rule for any cell the walking stair may occupy or change: in bounds, loaded, outside the
     * blueprint and permitted by mayModify.
     */
    private boolean allowedWalkingCell(BlockPos pos) {
        return level.isInWorldBounds(pos) && level.isLoaded(pos)
            && (isBlueprintBlock == null || !isBlueprintBlock.test(pos))
            && (mayModify == null || mayModify.test(pos));
    }

    /**
     * Rule for cells the worker may only pass through: mayNavigate when set, otherwise the
     * walking-cell rule, which also forbids blueprint cells.
     */
    private boolean allowedNavigationCell(BlockPos pos) {
        return level.isInWorldBounds(pos) && level.isLoaded(pos)
            && (mayNavigate == null ? allowedWalkingCell(pos) : mayNavigate.test(pos));
    }

    /**
     * A foot is clear when the foot and head cells are permitted, hazard-free and collision-free,
     * and the worker's actual box, moved so its bottom centre sits on the foot cell, collides with
     * nothing.
     */
    private boolean clearWalkingBody(BlockPos foot) {
        for (BlockPos pos : List.of(foot, foot.above())) {
            if (!allowedWalkingCell(pos)) return false;
            var state = level.getBlockState(pos);
            if (!safeWalkingState(state) || !state.getCollisionShape(level, pos).isEmpty()) return false;
        }
        // The collision test uses the worker's own bounding box, so a mob taller than two blocks
        // is also checked against the cells above its head.
        return worker != null && level.noCollision(worker, worker.getBoundingBox().move(
            foot.getX() + 0.5 - worker.getX(), foot.getY() - worker.getY(),
            foot.getZ() + 0.5 - worker.getZ()));
    }

    /**
     * Rejects any fluid and the listed blocks that hurt, slow or trap an entity standing in them.
     */
    private static boolean safeWalkingState(BlockState state) {
        return state.getFluidState().isEmpty()
            && !state.is(Blocks.FIRE) && !state.is(Blocks.SOUL_FIRE)
            && !state.is(Blocks.MAGMA_BLOCK) && !state.is(Blocks.CACTUS)
            && !state.is(Blocks.CAMPFIRE) && !state.is(Blocks.SOUL_CAMPFIRE)
            && !state.is(Blocks.POWDER_SNOW) && !state.is(Blocks.SWEET_BERRY_BUSH)
            && !state.is(Blocks.WITHER_ROSE);
    }

    /**
     * A floor must be in bounds, loaded, hazard-free and have a sturdy top face.
     */
    private boolean solidWalkingSupport(BlockPos floor) {
        return level.isInWorldBounds(floor)
            && level.isLoaded(floor) && safeWalkingState(level.getBlockState(floor))
            && level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP);
    }

    /**
     * Also requires the floor cell itself to be a permitted walking cell, so a blueprint block
     * never serves as a stair tread.
     */
    private boolean supportedWalkingFoot(BlockPos foot) {
        return clearWalkingBody(foot) && allowedWalkingCell(foot.below())
            && solidWalkingSupport(foot.below());
    }

    /**
     * Returns true when a move is underway or deliberately deferred. While the worker is airborne,
     * a different foot is not requested yet and true is returned; the same foot is requested again
     * unless it is a rental citizen whose navigation has stopped, which is also deferred.
     */
    private boolean navigateWalkingFoot(BlockPos foot) {
        if (worker == null) return false;
        // While airborne, keep the current goal instead of issuing a new request.
        if (!worker.onGround() && (!foot.equals(walkingNavigationTarget)
            || (worker instanceof RentalCitizenEntity airborne
            && !airborne.getSmartNavigation().isNavigating()))) {
            return true;
        }
        // Recorded before the request is issued so the continuation lambda below compares against
        // this foot.
        walkingNavigationTarget = foot.immutable();
        // During building, rental citizens go through construction-stand navigation; it keeps
        // going only while this foot is still the target, the citizen is not following and no
        // order change is pending, and it may cross only cells that allowedNavigationCell permits.
        if (worker instanceof RentalCitizenEntity rental) {
            RentalCitizenBuildManager manager = RentalCitizenBuildManager.get(rental);
            if (manager != null && manager.getState()
                == RentalCitizenBuildManager.BuildState.BUILDING) {
                ConstructionWorkStand.Stand stand =
                    new ConstructionWorkStand.Stand(foot, new Vec3(
                        foot.getX() + 0.5, foot.getY(), foot.getZ() + 0.5));
                return rental.smartNavigateConstructionStand(
                    stand, 1.0,
                    () -> foot.equals(walkingNavigationTarget)
                        && !rental.isFollowing()
                        && !manager.hasPendingOrderChange(),
                    this::allowedNavigationCell);
            }
            // Outside the BUILDING state the plain smart navigation is used, with no continuation
            // check.
            return rental.smartNavigateTo(foot, 1.0);
        }
        // Other workers use their own navigation; plain mobs fall back to vanilla navigation
        // toward the cell centre at speed 1.0.
        if (worker instanceof BaseWorkerEntity base) return base.smartNavigateTo(foot);
        return worker != null && worker.getNavigation().moveTo(
            foot.getX() + 0.5, foot.getY(), foot.getZ() + 0.5, 1.0);
    }

    /**
     * Adapter handing WalkingAccessController the world checks, navigation and paid placements it
     * needs, converting its Cells to BlockPos. All permission checks here use the strict
     * walking-cell rule.
     */
    private final class WalkingEnvironment implements WalkingAccessController.Environment {
        @Override public long gameTick() { return level.getGameTime(); }
        @Override public WalkingAccessController.Pose pose() {
            return new WalkingAccessController.Pose(worker.getX(), worker.getY(), worker.getZ(),
                worker.onGround());
        }
        @Override public boolean mayUse(WalkingAccessController.Cell cell) {
            return allowedWalkingCell(blockPos(cell));
        }
        @Override public boolean clearBody(WalkingAccessController.Cell foot) {
            return clearWalkingBody(blockPos(foot));
        }
        @Override public boolean supported(WalkingAccessController.Cell foot) {
            return supportedWalkingFoot(blockPos(foot));
        }
        @Override public boolean solid(WalkingAccessController.Cell cell) {
            return solidWalkingSupport(blockPos(cell));
        }
        /**
         * A support may go only where the cell is permitted, has no block entity and no fluid, and
         * is air or replaceable.
         */
        @Override public boolean mayPlaceSupport(WalkingAccessController.Cell cell) {
            BlockPos pos = blockPos(cell);
            if (!allowedWalkingCell(pos) || level.getBlockEntity(pos) != null) return false;
            BlockState state = level.getBlockState(pos);
            return state.getFluidState().isEmpty() && (state.isAir() || state.canBeReplaced());
        }
        @Override public boolean tracked(WalkingAccessController.Cell cell) {
            return ladders.isPlacedScaffolding(blockPos(cell));
        }
        /**
         * Sums all three fillers, although a single placement consumes only one item.
         */
        @Override public int fillerCount() {
            return count(Items.DIRT) + count(Items.COBBLESTONE) + count(Items.STONE);
        }
        /**
         * Unlike fillerItem, this prefers dirt, then falls back to cobblestone, then stone.
         */
        @Override public WalkingAccessController.Result placeSupport(
            WalkingAccessController.Cell cell) {
            // The item and the placed block stay matched through blockFor, so the tracked cell
            // later holds one of the three filler blocks that reconcileChangedWalkingSupports
            // expects.
            Item filler = has(Items.DIRT) ? Items.DIRT : fillerItem();
            if (filler == null) return WalkingAccessController.Result.NEEDS_MATERIAL;
            return WalkingAccessController.Result.valueOf(placePaidAccess(
                blockPos(cell), filler, blockFor(filler).defaultBlockState()).name());
        }
        @Override public boolean walkTo(WalkingAccessController.Cell foot) {
            return navigateWalkingFoot(blockPos(foot));
        }
        /**
         * Clearing the target also ends any construction-stand continuation still tied to the old
         * foot.
         */
        @Override public void stopWalking() {
            walkingNavigationTarget = null;
            if (worker == null) return;
            NavigationCommandRouter.stop(worker);
            // Horizontal motion is zeroed only on the ground, so a worker in mid-air keeps falling
            // naturally.
            if (worker.onGround()) {
                worker.setDeltaMovement(0.0, worker.getDeltaMovement().y, 0.0);
            }
        }
        @Override public boolean withinReach(WalkingAccessController.Cell cell) {
            return withinRealHandReach(blockPos(cell));
        }
        /**
         * Reports true once the cell is no longer this worker's to remove. An unloaded cell
         * returns false so it is retried later.
         */
        @Override public boolean removeSupport(WalkingAccessController.Cell cell) {
            BlockPos remove = blockPos(cell);
            // The chunk must already be loaded; reading a block here must not trigger chunk
            // loading.
            if (!loadedFacadeCell(remove)) return false;
            BlockState live = level.getBlockState(remove);
            // Only filler blocks are physically removed; anything else that now
            // occupies the cell is just dropped from tracking.
            if (live.is(Blocks.DIRT) || live.is(Blocks.COBBLESTONE) || live.is(Blocks.STONE)) {
                ladders.removeScaffoldingOnlySafe(pos -> pos.equals(remove)
                    && allowedWalkingCell(pos) && withinRealHandReach(pos));
                return !ladders.isPlacedScaffolding(remove);
            }
            ladders.removePlacedScaffolding(remove);
            return true;
        }
        /**
         * Accuracy 0 means the vanilla path must end on the foot cell itself, not merely near it.
         */
        @Override public boolean canReach(WalkingAccessController.Cell foot) {
            Path path = worker.getNavigation().createPath(blockPos(foot), 0);
            return path != null && path.canReach();
        }
        @Override public boolean mayBuildRoute(java.util.List<WalkingAccessController.Cell> feet) {
            return separatedWalkingRoute(feet);
        }
    }

    /**
     * Places or plans one step of the walking stair whose top foot is at topY in this column.
     */
    private Result buildWalkingStep(BlockPos column, int topY, Direction wall) {
        if (walking == null || worker == null) return Result.IMPOSSIBLE;
        // The stair runs away from the wall it serves; with no wall, the first loaded side outside
        // the blueprint is used.
        Direction outward = wall == null ? stairDirection(column, null) : wall.getOpposite();
        return result(walking.build(new WalkingAccessController.Cell(
            column.getX(), topY, column.getZ()), outward.getStepX(), outward.getStepZ()));
    }

    /**
     * Reports 16 when walking mode is off.
     */
    public int remainingWalkingBlocks() {
        return walking == null ? 16 : walking.remainingBlocks();
    }

    public boolean hasUsableWalkingRoute(int topY) {
        return walking != null && walking.hasUsableRoute(topY);
    }

    public boolean isAtWalkingGroundLanding() {
        return walking != null && walking.atGroundLanding();
    }

    public boolean workerIsAboveWalkingLanding() {
        return walking != null && walking.aboveGroundLanding();
    }

    /**
     * While a connector exists and the worker is not at the ground landing, it is first walked
     * back to the stair; any result other than PROGRESS lets the descent begin.
     */
    public Result walkDownRetainedAccess() {
        if (walking == null) return Result.IMPOSSIBLE;
        // Return from the facade connector to the stair before descending.
        if (facadeConnections != null && !walking.atGroundLanding()) {
            var connection = facadeConnections.returnToStair();
            if (connection == WalkingAccessController.Result.PROGRESS) return Result.PROGRESS;
        }
        return result(walking.descend());
    }

    /**
     * Returns PROGRESS or another non-READY result while work remains, and READY once connectors
     * and stair are gone or walking mode is off.
     */
    public Result cleanWalkingAccess() {
        // Runs first so cells whose filler was replaced by something else are released rather than
        // broken.
        reconcileChangedWalkingSupports();
        // Clean outstanding facade connectors before the stair itself.
        if (facadeConnections != null && facadeConnections.hasOutstanding()) {
            var connection = facadeConnections.clean();
            if (connection != WalkingAccessController.Result.READY)
                return result(connection);
        }
        // The stair is cleaned only after every connector reported READY.
        return walking == null ? Result.READY : result(walking.clean());
    }

    /**
     * Only loaded, still-tracked cells are checked; cells in unloaded chunks keep their tracking
     * until they can be read.
     */
    private void reconcileChangedWalkingSupports() {
        if (walking == null) return;
        // Stop tracking paid cells that no longer hold a filler block.
        for (var route : walking.snapshots()) {
            for (var paid : route.paid()) {
                BlockPos pos = blockPos(paid);
                // Tracking is dropped without touching the block, so whatever replaced the filler
                // stays in place.
                if (!loadedFacadeCell(pos) || !ladders.isPlacedScaffolding(pos)) continue;
                BlockState state = level.getBlockState(pos);
                if (state.is(Blocks.DIRT) || state.is(Blocks.COBBLESTONE)
                    || state.is(Blocks.STONE)) continue;
                ladders.removePlacedScaffolding(pos);
            }
        }
    }

    /**
     * Forgetting the planned support cells means no facade support can be paid for until a new
     * connector is planned.
     */
    public void suspendWalkingTraversal() {
        if (walking != null) walking.suspend();
        if (facadeConnections != null) facadeConnections.suspend();
        // An empty set makes mayPlaceFacadeSupport refuse every cell until the next
        // planFacadeConnection.
        facadePlacementCells = java.util.Set.of();
    }

    /**
     * True only on a server level and only when the chunk is already loaded; getChunkNow never
     * loads it. Shifting by 4 turns block X and Z into chunk coordinates.
     */
    private boolean loadedFacadeCell(BlockPos pos) {
        return level instanceof ServerLevel server && level.isInWorldBounds(pos)
            && server.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null;
    }

    /**
     * A body volume is clear when it lies inside the world border, every block it overlaps is
     * loaded, navigable and hazard-free, and the worker would collide with nothing there.
     */
    private boolean clearFacadeVolume(AABB volume) {
        if (worker == null || !level.getWorldBorder().isWithinBounds(volume)) return false;
        // The tiny subtraction keeps a box that ends exactly on a block edge from including the
        // next block: a maxY of 66.0 scans up to Y 65, and a maxY of 65.8 also stops at 65.
        for (BlockPos pos : BlockPos.betweenClosed(Mth.floor(volume.minX), Mth.floor(volume.minY),
            Mth.floor(volume.minZ), Mth.floor(volume.maxX - 1.0E-7),
            Mth.floor(volume.maxY - 1.0E-7), Mth.floor(volume.maxZ - 1.0E-7))) {
            if (!loadedFacadeCell(pos) || !allowedNavigationCell(pos)
                || !safeWalkingState(level.getBlockState(pos))) return false;
        }
        // Checks all collisions, including entities and partial shapes, beyond the per-block
        // permission checks.
        return level.noCollision(worker, volume);
    }

    /**
     * Worker box moved so its bottom centre sits on the centre of the foot cell.
     */
    private AABB facadeBody(BlockPos foot) {
        return worker.getBoundingBox().move(foot.getX() + 0.5 - worker.getX(),
            foot.getY() - worker.getY(), foot.getZ() + 0.5 - worker.getZ());
    }

    /**
     * Facade feet need a loaded, navigable, sturdy floor and a clear body; unlike walking feet,
     * the floor may be a blueprint block.
     */
    private boolean supportedFacadeFoot(BlockPos foot) {
        return worker != null && loadedFacadeCell(foot.below())
            && allowedNavigationCell(foot.below()) && solidWalkingSupport(foot.below())
            && clearFacadeVolume(facadeBody(foot));
    }

    /**
     * Allows only a move to one of the four side neighbours with at most one block of rise or
     * drop. Long arithmetic keeps the differences from overflowing at extreme coordinates.
     */
    private boolean safeFacadeStep(BlockPos from, BlockPos to) {
        if (worker == null
            || Math.abs((long) from.getX() - to.getX())
            + Math.abs((long) from.getZ() - to.getZ()) != 1
            || Math.abs((long) from.getY() - to.getY()) > 1) return false;
        // Sweeps three volumes: the start body moving to the raised height, the raised body
        // crossing sideways, and the end body settling to its own height.
        AABB start = facadeBody(from);
        AABB end = facadeBody(to);
        // For a step from Y 64 up to 65, raisedY is 65: the start body is lifted by one, moved
        // across, and the last sweep is the end body alone.
        double raisedY = Math.max(from.getY(), to.getY());
        AABB raisedStart = start.move(0.0, raisedY - from.getY(), 0.0);
        AABB raisedEnd = end.move(0.0, raisedY - to.getY(), 0.0);
        return clearFacadeVolume(start.minmax(raisedStart))
            && clearFacadeVolume(raisedStart.minmax(raisedEnd))
            && clearFacadeVolume(raisedEnd.minmax(end));
    }

    /**
     * A connector support may go only in a cell of the current plan that is outside the blueprint,
     * loaded, allowed by mayPlaceFacade, free of block entities and fluid, and air or replaceable.
     */
    private boolean mayPlaceFacadeSupport(BlockPos pos) {
        if (facadeBlueprint == null || mayPlaceFacade == null
            || !facadePlacementCells.contains(pos) || facadeBlueprint.contains(pos)
            || !loadedFacadeCell(pos)) return false;
        if (!mayPlaceFacade.test(pos)
            || level.getBlockEntity(pos) != null
            || !level.getFluidState(pos).isEmpty()
            || !(level.getBlockState(pos).isAir()
            || level.getBlockState(pos).canBeReplaced())) return false;
        return true;
    }

    /**
     * Plans a short straight route inward from the stair top onto a blueprint block. The result
     * lists the stair top, the intermediate feet and the landing, or is empty when nothing fits.
     */
    private java.util.List<WalkingAccessController.Cell> planFacadeConnection(
        BlockPos stairTop, Direction inward) {
        if (facadeBlueprint == null || inward == null || worker == null) return java.util.List.of();
        // Distances 1 to 4 give at most 5 feet and 3 supports, the limits that
        // loadFacadeConnections enforces.
        for (int distance = 1; distance < 5; distance++) {
            // At each distance a landing one block higher is tried before a level one.
            for (int rise = 1; rise >= 0; rise--) {
                BlockPos landing = stairTop.relative(inward, distance).above(rise);
                // The landing must stand on a blueprint block and already be supported; it is
                // never given a paid support.
                if (!facadeBlueprint.contains(landing.below())
                    || !supportedFacadeFoot(landing)) continue;
                java.util.ArrayList<WalkingAccessController.Cell> route =
                    new java.util.ArrayList<>();
                route.add(cell(stairTop));
                java.util.HashSet<BlockPos> supports = new java.util.HashSet<>();
                // Intermediate feet stay at stair-top height, so supports under them sit at the
                // stair top's own floor level.
                for (int step = 1; step < distance; step++) {
                    BlockPos foot = stairTop.relative(inward, step);
                    route.add(cell(foot));
                    supports.add(foot.below().immutable());
                }
                route.add(cell(landing));
                // Stored before validation because mayPlaceFacadeSupport only accepts cells in
                // this set.
                facadePlacementCells = java.util.Set.copyOf(supports);
                boolean safe = true;
                // Every step must be traversable, and each foot must either already be supported
                // or, if it is not the landing, have a placeable support cell below it. For
                // distance 3 with rise 1, feet run from stair top through two inner cells to a
                // landing one higher, with supports under the two inner cells.
                for (int i = 1; i < route.size(); i++) {
                    BlockPos foot = blockPos(route.get(i));
                    if (!safeFacadeStep(blockPos(route.get(i - 1)), foot)
                        || !supportedFacadeFoot(foot)
                        && (i == route.size() - 1
                        || !mayPlaceFacadeSupport(foot.below()))) {
                        safe = false;
                        break;
                    }
                }
                if (safe) return java.util.List.copyOf(route);
            }
            // When neither landing works, the search goes farther only if the cell at this
            // distance and the one above it are loaded and collision-free.
            BlockPos next = stairTop.relative(inward, distance);
            if (!loadedFacadeCell(next) || !loadedFacadeCell(next.above())
                || !level.getBlockState(next).getCollisionShape(level, next).isEmpty()
                || !level.getBlockState(next.above()).getCollisionShape(level, next.above())
                .isEmpty()) break;
        }
        // Any failed plan clears the support set so no leftover cell can still be paid for.
        facadePlacementCells = java.util.Set.of();
        return java.util.List.of();
    }

    /**
     * Adapter for FacadeConnectionController: cells only need to be navigable and already loaded,
     * and supports may only be placed in cells of the current plan.
     */
    private final class FacadeEnvironment implements FacadeConnectionController.Environment {
        @Override public long gameTick() { return level.getGameTime(); }
        @Override public WalkingAccessController.Pose pose() {
            return new WalkingAccessController.Pose(worker.getX(), worker.getY(), worker.getZ(),
                worker.onGround());
        }
        @Override public boolean mayUse(WalkingAccessController.Cell pos) {
            return loadedFacadeCell(blockPos(pos)) && allowedNavigationCell(blockPos(pos));
        }
        @Override public boolean clearBody(WalkingAccessController.Cell foot) {
            return clearFacadeVolume(facadeBody(blockPos(foot)));
        }
        @Override public boolean supported(WalkingAccessController.Cell foot) {
            return supportedFacadeFoot(blockPos(foot));
        }
        @Override public boolean solid(WalkingAccessController.Cell pos) {
            return loadedFacadeCell(blockPos(pos)) && solidWalkingSupport(blockPos(pos));
        }
        @Override public boolean canTraverse(WalkingAccessController.Cell from,
                                             WalkingAccessController.Cell to) {
            return safeFacadeStep(blockPos(from), blockPos(to));
        }
        /**
         * Routed to the outer method because this inner class also has its own mayPlaceSupport.
         */
        @Override public boolean mayPlaceSupport(WalkingAccessController.Cell pos) {
            return WorkAccessBuilder.this.mayPlaceFacadeSupport(blockPos(pos));
        }
        @Override public boolean tracked(WalkingAccessController.Cell pos) {
            return ladders.isPlacedScaffolding(blockPos(pos));
        }
        @Override public int fillerCount() {
            return count(Items.DIRT) + count(Items.COBBLESTONE) + count(Items.STONE);
        }
        /**
         * Same filler preference as the walking stair, but goes through the facade overload so
         * only a planned support cell can be paid for.
         */
        @Override public WalkingAccessController.Result placeSupport(
            WalkingAccessController.Cell pos) {
            Item filler = has(Items.DIRT) ? Items.DIRT : fillerItem();
            if (filler == null) return WalkingAccessController.Result.NEEDS_MATERIAL;
            // The facade flag lets a planned cell pass the blueprint and mayModify checks for this
            // one placement.
            return WalkingAccessController.Result.valueOf(placePaidAccess(
                blockPos(pos), filler, blockFor(filler).defaultBlockState(), true).name());
        }
        @Override public boolean walkTo(WalkingAccessController.Cell foot) {
            return navigateWalkingFoot(blockPos(foot));
        }
        /**
         * Same as the walking version, but reads the worker without a null check.
         */
        @Override public void stopWalking() {
            walkingNavigationTarget = null;
            NavigationCommandRouter.stop(worker);
            if (worker.onGround()) {
                worker.setDeltaMovement(0.0, worker.getDeltaMovement().y, 0.0);
            }
        }
        @Override public boolean withinReach(WalkingAccessController.Cell pos) {
            return withinRealHandReach(blockPos(pos));
        }
        /**
         * The support is broken only when it is the exact tracked cell, loaded, navigable, within
         * hand reach and outside the blueprint.
         */
        @Override public boolean removeSupport(WalkingAccessController.Cell pos) {
            BlockPos remove = blockPos(pos);
            // Only the exact tracked cell, in reach and outside the blueprint, is removed.
            ladders.removeScaffoldingOnlySafe(p -> p.equals(remove) && loadedFacadeCell(p)
                && allowedNavigationCell(p) && withinRealHandReach(p)
                && facadeBlueprint != null && !facadeBlueprint.contains(p));
            // Success is judged by tracking, so a refused removal returns false and can be
            // retried.
            return !ladders.isPlacedScaffolding(remove);
        }
        /**
         * Checks foot support before paying for a pathfinding search.
         */
        @Override public boolean canReach(WalkingAccessController.Cell foot) {
            if (!supportedFacadeFoot(blockPos(foot))) return false;
            Path path = worker.getNavigation().createPath(blockPos(foot), 0);
            return path != null && path.canReach();
        }
    }

    /**
     * Requires the worker to stand on the ground with its eyes within 3 blocks of the block centre
     * and a clear sight line to it.
     */
    private boolean withinRealHandReach(BlockPos pos) {
        if (worker == null || !worker.onGround()) return false;
        var eye = worker.getEyePosition();
        net.minecraft.world.phys.Vec3 center = net.minecraft.world.phys.Vec3.atCenterOf(pos);
        // 9.0 is 3 squared; an eye 2.5 blocks away sideways and 1.5 below the centre gives 6.25 +
        // 2.25 = 8.5, within reach.
        if (eye.distanceToSqr(center) > 9.0D) return false;
        // Require a clear line from the eyes to the block.
        var hit = level.clip(new net.minecraft.world.level.ClipContext(eye, center,
            net.minecraft.world.level.ClipContext.Block.COLLIDER,
            net.minecraft.world.level.ClipContext.Fluid.NONE, worker));
        // Fluids are ignored and only collision shapes stop the ray; hitting the target block
        // itself still counts as reachable.
        return hit.getType() == net.minecraft.world.phys.HitResult.Type.MISS
            || hit.getBlockPos().equals(pos);
    }

    /**
     * Saves every walking route as packed BlockPos longs with its used and retired flags; walking
     * mode off gives an empty list.
     */
    public ListTag saveWalkingRoutes() {
        ListTag result = new ListTag();
        if (walking == null) return result;
        for (var route : walking.snapshots()) {
            CompoundTag tag = new CompoundTag();
            // BlockPos.asLong packs all three coordinates, and loadWalkingRoutes unpacks them with
            // BlockPos.of.
            tag.putLongArray("Feet", route.feet().stream()
                .mapToLong(pos -> blockPos(pos).asLong()).toArray());
            tag.putLongArray("PaidCells", route.paid().stream()
                .mapToLong(pos -> blockPos(pos).asLong()).toArray());
            tag.putBoolean("Used", route.used());
            tag.putBoolean("Retired", route.retired());
            result.add(tag);
        }
        return result;
    }

    /**
     * Ignored unless walking mode is already on, so usePhysicalWalkingAccess must run before
     * loading.
     */
    public void loadWalkingRoutes(ListTag list) {
        if (walking == null) return;
        walkingNavigationTarget = null;
        java.util.ArrayList<WalkingAccessController.Snapshot> snapshots =
            new java.util.ArrayList<>();
        // Reads at most 128 entries regardless of list size.
        for (int i = 0; i < Math.min(128, list.size()); i++) {
            CompoundTag tag = list.getCompound(i);
            long[] feet = tag.getLongArray("Feet"), paid = tag.getLongArray("PaidCells");
            // Entries with fewer than 2 or more than 17 feet, or more than 32 paid cells, are
            // skipped; 17 matches the longest route that separatedWalkingRoute accepts.
            if (feet.length < 2 || feet.length > 17 || paid.length > 32) continue;
            java.util.ArrayList<WalkingAccessController.Cell> route = new java.util.ArrayList<>();
            java.util.HashSet<WalkingAccessController.Cell> owned = new java.util.HashSet<>();
            for (long pos : feet) route.add(cell(BlockPos.of(pos)));
            for (long pos : paid) owned.add(cell(BlockPos.of(pos)));
            snapshots.add(new WalkingAccessController.Snapshot(route, owned,
                tag.getBoolean("Used"), tag.getBoolean("Retired")));
        }
        walking.restore(snapshots);
        // After restoring, any paid cell whose filler has since been replaced is released.
        reconcileChangedWalkingSupports();
    }

    /**
     * Each entry is tagged with worker, project and dimension so loading can skip routes that
     * belong elsewhere.
     */
    public ListTag saveFacadeConnections() {
        ListTag result = new ListTag();
        if (facadeConnections == null) return result;
        for (var route : facadeConnections.snapshots()) {
            CompoundTag tag = new CompoundTag();
            // Reads the worker and blueprint directly; both are set whenever facadeConnections
            // exists.
            tag.putUUID("Worker", worker.getUUID());
            tag.putString("Project", facadeBlueprint.getName());
            tag.putString("Dimension", level.dimension().location().toString());
            tag.putLongArray("Feet", route.feet().stream()
                .mapToLong(p -> blockPos(p).asLong()).toArray());
            tag.putLongArray("PaidCells", route.paid().stream()
                .mapToLong(p -> blockPos(p).asLong()).toArray());
            tag.putBoolean("Used", route.used());
            result.add(tag);
        }
        return result;
    }

    /**
     * Ignored unless useFacadeConnections has already succeeded; any previously planned support
     * cells are forgotten first.
     */
    public void loadFacadeConnections(ListTag list) {
        if (facadeConnections == null) return;
        facadePlacementCells = java.util.Set.of();
        java.util.ArrayList<FacadeConnectionController.Snapshot> saved =
            new java.util.ArrayList<>();
        for (int i = 0; i < Math.min(list.size(), 128); i++) {
            CompoundTag tag = list.getCompound(i);
            // Entries from another worker, blueprint or dimension are skipped.
            if (!tag.hasUUID("Worker") || !worker.getUUID().equals(tag.getUUID("Worker"))
                || !facadeBlueprint.getName().equals(tag.getString("Project"))
                || !level.dimension().location().toString().equals(tag.getString("Dimension"))) continue;
            long[] feet = tag.getLongArray("Feet"), paid = tag.getLongArray("PaidCells");
            // Bounds match planFacadeConnection: at most stair top, three inner feet and a
            // landing, with up to three supports.
            if (feet.length < 2 || feet.length > 5 || paid.length > 3) continue;
            // The landing stands on a blueprint block, so the block under the last foot identifies
            // which exterior layer the route served.
            BlockPos landingSupport = BlockPos.of(feet[feet.length - 1]).below();
            // Only restore connectors whose stair column still borders the current layer.
            BuildBlueprint.TopSideWorkLayer envelope =
                facadeBlueprint.getExteriorAccessLayer(landingSupport).orElse(null);
            // The first foot is the stair top; it must still lie just outside that layer,
            // otherwise the saved connector is dropped.
            if (envelope == null || !isExteriorColumn(envelope, BlockPos.of(feet[0]))) continue;
            java.util.ArrayList<WalkingAccessController.Cell> route = new java.util.ArrayList<>();
            java.util.HashSet<WalkingAccessController.Cell> owned = new java.util.HashSet<>();
            for (long pos : feet) route.add(cell(BlockPos.of(pos)));
            for (long pos : paid) owned.add(cell(BlockPos.of(pos)));
            saved.add(new FacadeConnectionController.Snapshot(route, owned, tag.getBoolean("Used")));
        }
        facadeConnections.restore(saved);
    }

    /** Result of one access build step. */
    public enum Result {
        /** An access block was placed this step. */
        PROGRESS,
        /** No block was placed this step, but the target is reachable. */
        READY,
        /** The builder needs materials before it can make progress. */
        NEEDS_MATERIAL,
        /** The target cannot be reached by building access here. */
        IMPOSSIBLE,
    }

    /** Result plus the foot-cell position that was examined. */
    public record AccessStep(Result result, BlockPos accessTop) {}

    /** A column beside a layer's perimeter and the direction of the wall it faces. */
    public record ExteriorColumn(BlockPos columnTop, Direction wallDirection) {}

    /**
     * Only stores references; nothing is checked or placed here. Null mayModify or
     * isBlueprintBlock means no restriction, and a null inventory behaves as empty.
     */
    public WorkAccessBuilder(Level level,
                             PathfinderMob worker, WorkerLadderHelper ladders,
                             SimpleContainer inventory,
                             java.util.function.Predicate<BlockPos> mayModify,
                             java.util.function.Predicate<BlockPos> isBlueprintBlock,
                             boolean mayFetchMaterial) {
        this.level = level;
        this.worker = worker;
        this.ladders = ladders;
        this.inventory = inventory;
        this.mayModify = mayModify;
        this.isBlueprintBlock = isBlueprintBlock;
        this.mayFetchMaterial = mayFetchMaterial;
    }

    /** Places one access block toward {@code targetPos}, if possible. */
    public Result buildNextStep(BlockPos targetPos) {
        // The access top that was examined is discarded.
        return buildNextStepDetailed(targetPos, null).result();
    }

    /**
     * Builds one access step toward a position on an exterior layer, trying the
     * columns just outside the layer's perimeter.
     */
    public AccessStep buildNextExteriorStep(BlockPos targetPos,
                                            BuildBlueprint.TopSideWorkLayer exteriorLayer) {
        // The target must lie inside the given layer.
        if (targetPos == null || exteriorLayer == null || !exteriorLayer.contains(targetPos)) {
            return new AccessStep(Result.IMPOSSIBLE, null);
        }
        return buildNextStepDetailed(targetPos, exteriorLayer);
    }

    /** Builds one access step in the given column up to one block above its top. */
    public AccessStep buildNextStepAt(BlockPos columnTop) {
        if (columnTop == null || level == null) return new AccessStep(Result.IMPOSSIBLE, null);
        // Building one block above the column top would overflow at Integer.MAX_VALUE.
        if (columnTop.getY() == Integer.MAX_VALUE) return new AccessStep(Result.IMPOSSIBLE, null);
        Result result = buildColumnStep(columnTop, columnTop.getY() + 1, null, true);
        return new AccessStep(result, columnTop.immutable());
    }

    /** Builds one access step toward one exterior-column candidate. */
    public AccessStep buildNextExteriorStepAt(BlockPos targetPos,
            BuildBlueprint.TopSideWorkLayer authoredExterior, ExteriorColumn candidate) {
        if (targetPos == null || authoredExterior == null || candidate == null
            || !authoredExterior.contains(targetPos)
            || !isExteriorColumn(authoredExterior, candidate)) {
            return new AccessStep(Result.IMPOSSIBLE, null);
        }
        BlockPos column = candidate.columnTop();
        // Walking access puts the stair top one block above the target, while column access tops
        // out at the target's own height.
        int topY = physicalWalkingAccess ? targetPos.getY() + 1 : targetPos.getY();
        BlockPos stairTop = new BlockPos(column.getX(), topY, column.getZ());
        // Planning also refreshes facadePlacementCells. The connector is non-empty only when
        // facade connections exist, which also guarantees walking is set.
        var connector = facadeConnections == null ? java.util.List.<
            WalkingAccessController.Cell>of()
            : planFacadeConnection(stairTop, candidate.wallDirection());
        // Already on an intact stair heading out: continue along the connector.
        if (!connector.isEmpty()
            && walking.hasIntactRoute(cell(stairTop))
            && facadeConnections.isTraversingFrom(cell(stairTop))) {
            return new AccessStep(result(facadeConnections.connect(connector)),
                stairTop.below());
        }
        Result result = buildColumnStep(column, topY, candidate.wallDirection(), true);
        // Once the stair is ready, either the connector is walked and paid for, or, with none
        // planned, the stair top must itself be a valid work stand for the target.
        if (result == Result.READY && facadeConnections != null) {
            if (!connector.isEmpty()) {
                result = result(facadeConnections.connect(connector));
            } else if (!(level instanceof ServerLevel server)
                || !ConstructionWorkStand.canWorkFrom(server, worker, targetPos,
                null, this::allowedNavigationCell)) {
                // Without a connector the stair top itself must be a valid work stand.
                result = Result.IMPOSSIBLE;
            }
        }
        // Reports the floor cell beneath the stair top.
        return new AccessStep(result, new BlockPos(column.getX(), topY - 1, column.getZ()));
    }

    /** Builds one access step and reports the exact column and foot cell under test. */
    private AccessStep buildNextStepDetailed(BlockPos targetPos,
                                             BuildBlueprint.TopSideWorkLayer exteriorLayer) {
        // Both modes try candidates in order and stop at the first one that is not IMPOSSIBLE.
        if (targetPos == null || level == null) return new AccessStep(Result.IMPOSSIBLE, null);
        if (exteriorLayer == null) {
            // Try the target column itself and its four horizontal neighbours.
            for (BlockPos column : candidateColumns(targetPos)) {
                // Column mode tops out at the target's height, so the reported access top is the
                // block just beneath it.
                Result result = buildColumnStep(column, targetPos.getY(), null, true);
                BlockPos accessTop = new BlockPos(column.getX(), targetPos.getY() - 1, column.getZ());
                if (result == Result.PROGRESS || result == Result.NEEDS_MATERIAL
                    || result == Result.READY) return new AccessStep(result, accessTop);
            }
        } else {
            // Exterior targets are reached from columns outside the layer, standing
            // one block above the target.
            int deckAccessTopY = targetPos.getY() + 1;
            // Candidates come nearest first, so the closest usable side of the layer wins.
            for (ExteriorColumn candidate : exteriorColumns(exteriorLayer, targetPos)) {
                BlockPos column = candidate.columnTop();
                Result result = buildColumnStep(column, deckAccessTopY, candidate.wallDirection(), true);
                BlockPos accessTop = new BlockPos(column.getX(), deckAccessTopY - 1, column.getZ());
                if (result == Result.PROGRESS || result == Result.NEEDS_MATERIAL
                    || result == Result.READY) return new AccessStep(result, accessTop);
            }
        }
        return new AccessStep(Result.IMPOSSIBLE, null);
    }

    /**
     * The target column comes first, then its four horizontal neighbours.
     */
    private List<BlockPos> candidateColumns(BlockPos targetPos) {
        List<BlockPos> columns = new java.util.ArrayList<>(5);
        columns.add(targetPos);
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            columns.add(targetPos.relative(dir));
        }
        return columns;
    }

    /**
     * Outward attachments for a schedule position, ordered by horizontal
     * distance from it. The candidate count is bounded even for an oversized layer.
     */
    public static List<ExteriorColumn> exteriorColumns(
        BuildBlueprint.TopSideWorkLayer layer, BlockPos target) {
        if (layer == null || target == null) return List.of();
        LinkedHashMap<BlockPos, ExteriorColumn> unique = new LinkedHashMap<>();
        // Width and depth are computed in long so a layer spanning almost the whole int range
        // cannot overflow.
        long width = (long) layer.maxX() - layer.minX() + 1;
        long depth = (long) layer.maxZ() - layer.minZ() + 1;
        // The scan runs across the larger side but never more than 256 offsets; a non-positive
        // size gives no candidates.
        int span = (int) Math.min((long) MAX_EXTERIOR_CANDIDATES, Math.max(0, Math.max(width, depth)));
        // Steps outward from the target on both axes, adding the columns just beyond opposite
        // edges; offset 0 is added once. For a layer with X 0 to 9 and Z 0 to 4 and a target at X
        // 3, Z 2, offset 0 adds (3, -1) SOUTH, (3, 5) NORTH, (-1, 2) EAST and (10, 2) WEST.
        for (int offset = 0; offset < span && unique.size() < MAX_EXTERIOR_CANDIDATES; offset++) {
            addExteriorAtX(unique, layer, target, (long) target.getX() - offset);
            if (offset > 0) addExteriorAtX(unique, layer, target, (long) target.getX() + offset);
            addExteriorAtZ(unique, layer, target, (long) target.getZ() - offset);
            if (offset > 0) addExteriorAtZ(unique, layer, target, (long) target.getZ() + offset);
        }
        java.util.ArrayList<ExteriorColumn> result = new java.util.ArrayList<>(unique.values());
        // Sorted by horizontal distance, with Z, X and wall direction breaking ties so equal
        // inputs always yield the same order.
        result.sort(java.util.Comparator
            .comparingLong((ExteriorColumn candidate) -> horizontalDistanceSquared(
                candidate.columnTop(), target))
            .thenComparingInt(candidate -> candidate.columnTop().getZ())
            .thenComparingInt(candidate -> candidate.columnTop().getX())
            .thenComparingInt(candidate -> candidate.wallDirection().ordinal()));
        return java.util.List.copyOf(result);
    }

    private static void addExteriorAtX(Map<BlockPos, ExteriorColumn> out,
        BuildBlueprint.TopSideWorkLayer layer, BlockPos target, long x) {
        // X values outside the layer add nothing, so corner columns are never produced.
        if (out.size() >= MAX_EXTERIOR_CANDIDATES || x < layer.minX() || x > layer.maxX()) return;
        // A side lying at the extreme int coordinate is skipped because the column beyond it would
        // overflow.
        if (layer.minZ() > Integer.MIN_VALUE) addExterior(out,
            new BlockPos((int) x, target.getY(), layer.minZ() - 1), Direction.SOUTH);
        if (layer.maxZ() < Integer.MAX_VALUE) addExterior(out,
            new BlockPos((int) x, target.getY(), layer.maxZ() + 1), Direction.NORTH);
    }

    private static void addExteriorAtZ(Map<BlockPos, ExteriorColumn> out,
        BuildBlueprint.TopSideWorkLayer layer, BlockPos target, long z) {
        if (out.size() >= MAX_EXTERIOR_CANDIDATES || z < layer.minZ() || z > layer.maxZ()) return;
        if (layer.minX() > Integer.MIN_VALUE) addExterior(out,
            new BlockPos(layer.minX() - 1, target.getY(), (int) z), Direction.EAST);
        if (layer.maxX() < Integer.MAX_VALUE) addExterior(out,
            new BlockPos(layer.maxX() + 1, target.getY(), (int) z), Direction.WEST);
    }

    private static void addExterior(Map<BlockPos, ExteriorColumn> out,
        BlockPos column, Direction wallDirection) {
        // Once the cap is reached further additions are ignored; putIfAbsent keeps the first wall
        // direction recorded for a column.
        if (out.size() < MAX_EXTERIOR_CANDIDATES) {
            out.putIfAbsent(column, new ExteriorColumn(column.immutable(), wallDirection));
        }
    }

    /**
     * Long arithmetic avoids overflow when squaring large coordinate gaps.
     */
    private static long horizontalDistanceSquared(BlockPos a, BlockPos b) {
        long dx = (long) a.getX() - b.getX();
        long dz = (long) a.getZ() - b.getZ();
        return dx * dx + dz * dz;
    }

    /** True if {@code column} lies just outside the layer's perimeter (any side). */
    public static boolean isExteriorColumn(BuildBlueprint.TopSideWorkLayer layer, BlockPos column) {
        // Y is ignored and the four corner columns are excluded. For X 0 to 9 and Z 0 to 4, (5,
        // -1) qualifies but (-1, -1) does not.
        if (layer == null || column == null) return false;
        // Columns just before minZ or just after maxZ, within the X range, face the north or south
        // edge.
        boolean northOrSouth = column.getX() >= layer.minX() && column.getX() <= layer.maxX()
            && ((layer.minZ() > Integer.MIN_VALUE && column.getZ() == layer.minZ() - 1)
            || (layer.maxZ() < Integer.MAX_VALUE && column.getZ() == layer.maxZ() + 1));
        boolean westOrEast = column.getZ() >= layer.minZ() && column.getZ() <= layer.maxZ()
            && ((layer.minX() > Integer.MIN_VALUE && column.getX() == layer.minX() - 1)
            || (layer.maxX() < Integer.MAX_VALUE && column.getX() == layer.maxX() + 1));
        return northOrSouth || westOrEast;
    }

    /**
     * True if the candidate is an exterior column and its wall direction matches
     * the side of the layer it borders.
     */
    public static boolean isExteriorColumn(BuildBlueprint.TopSideWorkLayer layer,
                                           ExteriorColumn candidate) {
        if (layer == null || candidate == null
            || !isExteriorColumn(layer, candidate.columnTop())) return false;
        BlockPos column = candidate.columnTop();
        Direction direction = candidate.wallDirection();
        // The direction points from the column toward the layer: SOUTH (+Z) for a column at minZ −
        // 1, NORTH for maxZ + 1, EAST for minX − 1 and WEST for maxX + 1.
        return (direction == Direction.SOUTH && layer.minZ() > Integer.MIN_VALUE
            && column.getZ() == layer.minZ() - 1)
            || (direction == Direction.NORTH && layer.maxZ() < Integer.MAX_VALUE
            && column.getZ() == layer.maxZ() + 1)
            || (direction == Direction.EAST && layer.minX() > Integer.MIN_VALUE
            && column.getX() == layer.minX() - 1)
            || (direction == Direction.WEST && layer.maxX() < Integer.MAX_VALUE
            && column.getX() == layer.maxX() + 1);
    }

    /**
     * Searches down the column for solid ground, then places the next ladder,
     * scaffolding or filler block upward, never overwriting an existing solid block.
     */
    private Result buildColumnStep(BlockPos column, int topY, Direction facadeDirection,
                                   boolean allowFillerPillar) {
        // In walking mode the controller builds the step, and allowFillerPillar is not used.
        if (physicalWalkingAccess) return buildWalkingStep(column, topY, facadeDirection);
        BlockPos top = new BlockPos(column.getX(), topY, column.getZ());

        // Search downward for the first solid block.
        BlockPos ground = findGroundBelow(top);
        // Null when no solid ground lies within range or a cell on the way is unloaded.
        if (ground == null) return Result.IMPOSSIBLE;

        int groundY = ground.getY();
        // Ground found solid at Y 64 gives groundY 65; a top at Y 70 then gives a rise of 5.
        int rise = topY - groundY;
        // A rise of 0 or 1 means the worker can already stand or step up there.
        if (rise <= 1) return Result.READY; // already standable from an existing surface
        if (!WorkAccessPolicy.isReasonableRise(rise)) return Result.IMPOSSIBLE;

        // A side stair is used only when the policy picks a filler block for the cell just below
        // the top; otherwise the column itself becomes a pillar, ladder or scaffold.
        boolean stairs = stairsNeeded(column, topY, facadeDirection, allowFillerPillar);
        Direction stairDirection = stairs ? stairDirection(column, facadeDirection) : null;

        // Place the first missing segment of the side stair or direct pillar.
        for (int y = groundY; y < topY; y++) {
            // Stair treads shift sideways by WorkAccessPolicy.stairOffset for their height above
            // ground; pillar steps stay in the column.
            BlockPos step = stairDirection == null
                ? new BlockPos(column.getX(), y, column.getZ())
                : new BlockPos(column.getX(), y, column.getZ())
                .relative(stairDirection, WorkAccessPolicy.stairOffset(rise, y - groundY));
            if (!level.isInWorldBounds(step) || !level.isLoaded(step)) return Result.IMPOSSIBLE;
            if (isBlueprintBlock != null && isBlueprintBlock.test(step)) return Result.IMPOSSIBLE;

            BlockState existing = level.getBlockState(step);
            // A cell that already holds a non-replaceable block counts as placed, so each call
            // advances to the first missing segment.
            if (!existing.isAir() && !existing.canBeReplaced()) continue;
            if (!existing.getFluidState().isEmpty()) return Result.IMPOSSIBLE;
            if (mayModify != null && !mayModify.test(step)) return Result.IMPOSSIBLE;

            // A stair tread hanging over empty space gets the block below it filled first, so each
            // tread has support.
            if (stairDirection != null) {
                BlockPos under = step.below();
                if (level.isInWorldBounds(under) && level.isLoaded(under)
                    && (isBlueprintBlock == null || !isBlueprintBlock.test(under))
                    && (mayModify == null || mayModify.test(under))) {
                    BlockState below = level.getBlockState(under);
                    if ((below.isAir() || below.canBeReplaced()) && below.getFluidState().isEmpty()) {
                        return placeAccessAt(under, facadeDirection, allowFillerPillar);
                    }
                }
            }

            // At most one block is placed per call.
            return placeAccessAt(step, facadeDirection, allowFillerPillar);
        }

        // Every segment already stands.
        return Result.READY;
    }

    /**
     * Decides once for the whole column by asking the policy about the cell just below the top.
     */
    private boolean stairsNeeded(BlockPos column, int topY, Direction facadeDirection,
                                 boolean allowFillerPillar) {
        BlockPos probe = new BlockPos(column.getX(), topY - 1, column.getZ());
        return chooseMeans(probe, facadeDirection, allowFillerPillar)
            == WorkAccessPolicy.Means.BLOCK;
    }

    /**
     * A facade stair runs away from the wall; otherwise the first horizontal side that is loaded
     * and outside the blueprint is used.
     */
    private Direction stairDirection(BlockPos column, Direction facadeDirection) {
        if (facadeDirection != null) return facadeDirection.getOpposite();
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos beside = column.relative(dir);
            if (level.isLoaded(beside)
                    && (isBlueprintBlock == null || !isBlueprintBlock.test(beside))) {
                return dir;
            }
        }
        // NORTH is the fallback when no side qualifies.
        return Direction.NORTH;
    }

    /**
     * Passes stock and crafting ability for both climbing items, whether a wall can hold a ladder
     * here, and filler only when filler pillars are allowed.
     */
    private WorkAccessPolicy.Means chooseMeans(BlockPos step, Direction facadeDirection,
                                               boolean allowFillerPillar) {
        return WorkAccessPolicy.choose(
            has(Items.SCAFFOLDING), canCraftScaffolding(),
            has(Items.LADDER), canCraftLadders(),
            hasWallSupport(step, facadeDirection), allowFillerPillar && hasFiller(),
            mayFetchMaterial);
    }

    /**
     * Places one block at step using the cheapest means available, crafting scaffolding or ladders
     * on demand.
     */
    private Result placeAccessAt(BlockPos step, Direction facadeDirection,
                                 boolean allowFillerPillar) {
        // Chosen again at the actual step because wall support can differ from the cell used by
        // stairsNeeded.
        WorkAccessPolicy.Means means = chooseMeans(step, facadeDirection, allowFillerPillar);
        switch (means) {
            case SCAFFOLDING -> {
                if (!has(Items.SCAFFOLDING) && !craftScaffolding()) {
                    return Result.NEEDS_MATERIAL;
                }
                return placePaidAccess(step, Items.SCAFFOLDING,
                        Blocks.SCAFFOLDING.defaultBlockState());
            }
            case LADDER -> {
                if (!has(Items.LADDER) && !craftLadders()) {
                    return Result.NEEDS_MATERIAL;
                }
                Direction facing = ladderFacing(step, facadeDirection);
                return placePaidAccess(step, Items.LADDER,
                        Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, facing));
            }
            case BLOCK -> {
                Item filler = fillerItem();
                if (filler == null) return Result.NEEDS_MATERIAL;
                return placePaidAccess(step, filler,
                        blockFor(filler).defaultBlockState());
            }
            // The policy wants material fetched, which callers see as NEEDS_MATERIAL.
            case FETCH_MATERIAL -> {
                return Result.NEEDS_MATERIAL;
            }
            // Any other means cannot be placed here.
            default -> {
                return Result.IMPOSSIBLE;
            }
        }
    }

    /**
     * Pays one item and places one block, or leaves the world and inventory as they were. The
     * blueprint and permission checks are waived only for the cell being committed as a planned
     * facade support; in walking mode the block must also be within hand reach.
     */
    private Result placePaidAccess(BlockPos step, Item payment, BlockState placedState) {
        if (step == null || payment == null || placedState == null
            || !level.isInWorldBounds(step) || !level.isLoaded(step)
            || ((isBlueprintBlock != null && isBlueprintBlock.test(step))
            || (mayModify != null && !mayModify.test(step)))
                && !(step.equals(committingFacadeSupport) && mayPlaceFacadeSupport(step))
            || physicalWalkingAccess && !withinRealHandReach(step)) return Result.IMPOSSIBLE;
        // The cell must be air or replaceable, hold no fluid, and the new block's collision shape
        // must not overlap any living body.
        BlockState previous = level.getBlockState(step);
        if ((!previous.isAir() && !previous.canBeReplaced())
            || !previous.getFluidState().isEmpty()
            || intersectsLivingBody(step, placedState)) return Result.IMPOSSIBLE;
        // The item is taken before setBlock, so a failed placement has to refund it below.
        if (!consume(payment)) return Result.NEEDS_MATERIAL;
        boolean committed = false;
        try {
            // Flag 3 is vanilla's standard flag to update neighbours and notify clients. The block
            // then read back must really be what was placed.
            committed = level.setBlock(step, placedState, 3)
                && placementMatches(level.getBlockState(step), placedState);
        } catch (RuntimeException ignored) {
            committed = false;
        }
        // Ladders and the other access blocks are tracked separately by the ladder helper.
        if (committed) {
            if (placedState.is(Blocks.LADDER)) {
                ladders.addPlacedConstructionLadderTracking(step.immutable());
            } else {
                ladders.addPlacedScaffolding(step.immutable());
            }
            return Result.PROGRESS;
        }
        // Refund the payment only once the cell is back in its previous state.
        BlockState current = level.getBlockState(step);
        boolean restored = current.equals(previous);
        if (!restored) {
            try {
                restored = level.setBlock(step, previous, 3)
                    && level.getBlockState(step).equals(previous);
            } catch (RuntimeException ignored) {
                restored = false;
            }
        }
        // Refunding only after the old state is back keeps a half-failed placement from returning
        // an item that became a block.
        if (restored) addToInventory(new ItemStack(payment));
        return Result.IMPOSSIBLE;
    }

    /**
     * With facade false this is the plain placement. With facade true, only a cell of the current
     * plan is accepted, and only one facade commit may run at a time.
     */
    private Result placePaidAccess(BlockPos step, Item payment, BlockState placedState,
                                   boolean facade) {
        if (!facade) return placePaidAccess(step, payment, placedState);
        // Rejects nested facade commits and cells outside the current plan.
        if (committingFacadeSupport != null || !mayPlaceFacadeSupport(step))
            return Result.IMPOSSIBLE;
        // The finally block clears the marker even when placement throws, so the bypass covers
        // only this call.
        committingFacadeSupport = step.immutable();
        try {
            return placePaidAccess(step, payment, placedState);
        } finally {
            committingFacadeSupport = null;
        }
    }

    /**
     * Checks that the block placed is the one authored, comparing state properties only where they
     * matter.
     */
    private static boolean placementMatches(BlockState actual, BlockState authored) {
        if (actual == null || authored == null || !actual.is(authored.getBlock())) return false;
        // For scaffolding only the block is compared; its other properties are ignored.
        if (authored.is(Blocks.SCAFFOLDING)) return true;
        // For ladders only the facing must match.
        if (authored.is(Blocks.LADDER)) {
            return actual.getValue(LadderBlock.FACING) == authored.getValue(LadderBlock.FACING);
        }
        return actual.equals(authored);
    }

    /**
     * Each box of the new block's collision shape is tested against the worker, living or not, and
     * against every other living entity; a block with no collision shape never blocks.
     */
    private boolean intersectsLivingBody(BlockPos step, BlockState placedState) {
        VoxelShape shape = placedState.getCollisionShape(level, step);
        if (shape.isEmpty()) return false;
        for (AABB localBox : shape.toAabbs()) {
            AABB worldBox = localBox.move(step);
            if (worker != null && worker.getBoundingBox().intersects(worldBox)) return true;
            // Dead entities and the worker itself are excluded here; the worker was already tested
            // above.
            if (!level.getEntitiesOfClass(LivingEntity.class, worldBox,
                entity -> entity.isAlive() && entity != worker).isEmpty()) return true;
        }
        return false;
    }

    /** Removes worker-placed solid access supports unless walking access is in use. */
    public void tearDownObsoleteAccess() {
        // In walking mode, removal is left to cleanWalkingAccess.
        if (physicalWalkingAccess) return;
        ladders.removeSolidScaffoldingOnlySafe(mayModify);
    }

    /** Removes all worker-placed access supports that may be modified. */
    public void tearDownAllAccess() {
        // Limited to cells that mayModify permits.
        ladders.removeScaffoldingOnlySafe(mayModify);
    }

    /** True if worker-placed access would block building at {@code buildPos}. */
    public boolean accessBlocksBuildPosition(BlockPos buildPos) {
        // A null position never blocks.
        return buildPos != null && (ladders.wouldBlockConstructionAccess(buildPos)
            || ladders.wouldBlockLadderColumn(buildPos));
    }

    /** True if the worker has any access supports currently standing. */
    public boolean hasStandingAccess() {
        return ladders.hasPlacedScaffolding();
    }

    /** True if the worker still needs its temporary access to climb down safely. */
    public boolean workerStillNeedsAccessToDescend() {
        return ladders.ownerNeedsTemporaryAccessForSafeDescent();
    }

    /**
     * Scans from one below the target down to 17 below and returns the cell above the first solid
     * block. For a target at Y 70 it checks Y 69 to 53.
     */
    private BlockPos findGroundBelow(BlockPos target) {
        // The range is fixed at 17 cells, so deeper drops return null and become IMPOSSIBLE.
        for (int y = target.getY() - 1; y >= target.getY() - 16 - 1; y--) {
            BlockPos check = new BlockPos(target.getX(), y, target.getZ());
            if (!level.isLoaded(check)) return null;
            // This worker's own access blocks are skipped so they do not count as ground.
            if (ladders.isPlacedScaffolding(check)) continue;
            // An unloaded cell above this point already ended the scan with null.
            if (level.getBlockState(check).isSolid()) return check.above();
        }
        return null;
    }

    /**
     * With a facade direction, only the face of the neighbour on that side is checked; otherwise
     * any sturdy horizontal neighbour counts.
     */
    private boolean hasWallSupport(BlockPos step, Direction facadeDirection) {
        if (facadeDirection != null) {
            BlockPos behind = step.relative(facadeDirection);
            return level.isLoaded(behind)
                    && level.getBlockState(behind).isFaceSturdy(level, behind, facadeDirection.getOpposite());
        }
        // Unloaded neighbours are skipped, not treated as failures.
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos behind = step.relative(dir);
            if (!level.isLoaded(behind)) continue;
            if (level.getBlockState(behind).isFaceSturdy(level, behind, dir.getOpposite())) return true;
        }
        return false;
    }

    /** Ladder is oriented to hang against the found wall. */
    private Direction ladderFacing(BlockPos step, Direction facadeDirection) {
        // Uses the same wall that hasWallSupport checks, so the ladder hangs on the facade.
        if (facadeDirection != null) return facadeDirection.getOpposite();
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos behind = step.relative(dir);
            if (!level.isLoaded(behind)) continue;
            if (level.getBlockState(behind).isFaceSturdy(level, behind, dir.getOpposite())) {
                return dir.getOpposite(); // hangs against `behind`
            }
        }
        // NORTH is used when no sturdy wall is found.
        return Direction.NORTH;
    }

    private boolean has(net.minecraft.world.item.Item item) {
        return count(item) > 0;
    }

    /**
     * Sums matching stacks across all slots.
     */
    private int count(net.minecraft.world.item.Item item) {
        if (inventory == null) return 0;
        int total = 0;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack s = inventory.getItem(i);
            if (s.is(item)) total += s.getCount();
        }
        return total;
    }

    /**
     * Takes one item from the first matching slot.
     */
    private boolean consume(net.minecraft.world.item.Item item) {
        if (inventory == null) return false;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack s = inventory.getItem(i);
            if (s.is(item)) {
                s.shrink(1);
                // An emptied stack is replaced with the EMPTY constant.
                if (s.isEmpty()) inventory.setItem(i, ItemStack.EMPTY);
                inventory.setChanged();
                // Base workers are also flagged so their own inventory state is updated.
                if (worker instanceof BaseWorkerEntity base) base.markInventoryDirty();
                return true;
            }
        }
        return false;
    }

    /**
     * Six bamboo and one string make six scaffolding.
     */
    private boolean canCraftScaffolding() {
        return count(Items.BAMBOO) >= 6 && count(Items.STRING) >= 1;
    }

    /**
     * Crafts only when the six scaffolding will fit once the inputs are gone, so nothing is spent
     * on output that cannot be stored.
     */
    private boolean craftScaffolding() {
        ItemStack output = new ItemStack(Items.SCAFFOLDING, 6);
        if (!canCraftScaffolding()
            || inventoryCapacityAfterConsuming(
                output, Items.BAMBOO, 6, Items.STRING, 1) < output.getCount()) return false;
        // consume takes one item per call, so the inputs come out of the earliest matching slots
        // first, the same order the capacity check simulated.
        for (int i = 0; i < 6; i++) consume(Items.BAMBOO);
        consume(Items.STRING);
        return addToInventory(output);
    }

    /**
     * Seven sticks make three ladders.
     */
    private boolean canCraftLadders() {
        return count(Items.STICK) >= 7;
    }

    private boolean craftLadders() {
        ItemStack output = new ItemStack(Items.LADDER, 3);
        if (!canCraftLadders()
            || inventoryCapacityAfterConsuming(
                output, Items.STICK, 7, null, 0) < output.getCount()) return false;
        // Overflow from addToInventory is dropped at the worker on the server, so the crafted
        // ladders are still counted as a success.
        for (int i = 0; i < 7; i++) consume(Items.STICK);
        return addToInventory(output);
    }

    private Item fillerItem() {
        // Prefer cobblestone, then dirt, then stone.
        if (has(Items.COBBLESTONE)) return Items.COBBLESTONE;
        if (has(Items.DIRT)) return Items.DIRT;
        if (has(Items.STONE)) return Items.STONE;
        return null;
    }

    private boolean hasFiller() { return fillerItem() != null; }

    /**
     * Any item other than dirt or stone maps to cobblestone.
     */
    private net.minecraft.world.level.block.Block blockFor(net.minecraft.world.item.Item filler) {
        if (filler == Items.DIRT) return Blocks.DIRT;
        if (filler == Items.STONE) return Blocks.STONE;
        return Blocks.COBBLESTONE;
    }

    /** Free room for {@code output} once the given inputs have been consumed. */
    private int inventoryCapacityAfterConsuming(ItemStack output, Item firstInput,
            int firstCount, Item secondInput, int secondCount) {
        // Simulates removing the inputs slot by slot, then counts how many output items could fit:
        // an emptied or empty slot offers a full stack, and a matching stack offers its remaining
        // room.
        if (inventory == null || output == null || output.isEmpty()) return 0;
        int firstLeft = Math.max(0, firstCount);
        int secondLeft = Math.max(0, secondCount);
        int capacity = 0;
        int containerLimit = inventory.getMaxStackSize();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack slot = inventory.getItem(i);
            int countAfter = slot.getCount();
            // Inputs are deducted from the earliest matching slots first, the same order consume
            // uses.
            if (!slot.isEmpty() && firstInput != null && slot.is(firstInput) && firstLeft > 0) {
                int consumed = Math.min(firstLeft, countAfter);
                countAfter -= consumed;
                firstLeft -= consumed;
            }
            if (!slot.isEmpty() && secondInput != null && slot.is(secondInput) && secondLeft > 0) {
                int consumed = Math.min(secondLeft, countAfter);
                countAfter -= consumed;
                secondLeft -= consumed;
            }
            // A slot with 7 sticks that all get used up then offers room for a full stack of
            // ladders.
            if (countAfter <= 0) {
                capacity += Math.min(containerLimit, output.getMaxStackSize());
            } else if (ItemStack.isSameItemSameComponents(slot, output)) {
                int limit = Math.min(containerLimit, slot.getMaxStackSize());
                capacity += Math.max(0, limit - countAfter);
            }
        }
        return capacity;
    }

    /**
     * Returns true when everything fits or the leftover is dropped at the worker on the server;
     * false on a null or empty stack, a missing inventory or a client-side level.
     */
    private boolean addToInventory(ItemStack stack) {
        if (inventory == null || stack == null || stack.isEmpty()) return false;
        // A copy is added so the caller's stack is not changed by the container.
        ItemStack remaining = inventory.addItem(stack.copy());
        if (worker instanceof BaseWorkerEntity base) base.markInventoryDirty();
        if (remaining.isEmpty()) return true;
        // Overflow is dropped at the worker; without a server-side world it is a failure.
        if (worker == null || level == null || level.isClientSide) return false;
        // The leftover is spawned at the worker's position.
        worker.spawnAtLocation(remaining.copy());
        return true;
    }
}
