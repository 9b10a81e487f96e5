/*
 * Plans and runs a bridge across a gap described by TerrainGapAnalyzer. Gaps of four blocks or
 * fewer become a row of solid survival blocks, and longer gaps become a suspension bridge of
 * anchor, deck and rail blocks. A static factory checks the gap geometry, site permissions and
 * inventory, and only then returns a builder. The caller drives the builder one tick at a time
 * through tickBuild: a worker walks to a stand point, suspension builds first fire an assembly
 * bolt, and then one planned block is placed per action. Each placement is recorded as a receipt,
 * and any failure leads to failAndRollback. Paid builds sit in a static identity map, so server,
 * owner or actor aborts can roll them back on the server thread.
 */
package com.fenravan.iv.pathfinding.terrain;

import com.fenravan.iv.economy.ChunkLeaseManager;
import com.fenravan.iv.economy.ChunkOwnership;
import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.registry.ModItems;
import com.fenravan.iv.world.bridge.SuspensionBridgeGeometry;
import com.fenravan.iv.world.entity.BridgeAssemblyBoltEntity;
import com.fenravan.iv.world.level.block.SuspensionBridgeAnchorBlock;
import com.fenravan.iv.world.level.block.SuspensionBridgeRailBlock;
import com.fenravan.iv.world.level.block.entity.SuspensionBridgeAnchorBlockEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Survival-backed builder for both solid bridges and suspended rope bridges.
 *
 * <p>Every placed block is tied to a receipt. If a later placement fails, the recorded blocks are
 * rolled back in reverse order and an item is refunded only if its block was restored.</p>
 */
public final class TerrainBridgeBuilder {
    /**
     * SMALL_SPAN is the longest gap built as solid blocks; longer gaps become suspension bridges.
     * MAX_CURVED_LENGTH caps the gap length and the horizontal reach of exact geometry.
     * MAX_HEIGHT_DELTA caps each vertical step along the path.
     */
    private static final int SMALL_SPAN = 4, MAX_CURVED_LENGTH = 24, MAX_HEIGHT_DELTA = 1;
    /**
     * One hanging bridge kit covers this many blocks of span, and kitsNeeded rounds up, so a
     * 9-long gap needs 2 kits.
     */
    private static final int KIT_SPAN = 8;
    /**
     * All values are game ticks: the whole-build limit counted from planning, the limit on a
     * worker making no movement while approaching, and the crossbow charge time before the bolt
     * fires.
     */
    private static final int MAX_BUILD_TICKS = 900, MAX_NO_PROGRESS_TICKS = 160, CHARGE_TICKS = 25;

    public boolean failed() { return failed; }
    public int getWidth() { return 1; }
    public int getSpan() { return gap.length(); }
    /**
     * index counts completed placements, so after 3 of 12 this reports 0.25; the min holds it at 1
     * once every placement is done.
     */
    public float getAssemblyProgress() {
        return Math.min(1F, (float) index / placements.size());
    }
    public int getRemainingPlacements() { return Math.max(0, placements.size() - index); }

    /**
     * SOLID is used for short gaps. In a suspension build the first deck cell is the ANCHOR, the
     * remaining deck cells are DECK, and RAIL entries follow after all deck entries.
     */
    private enum Part { SOLID, ANCHOR, DECK, RAIL }
    private record Placement(BlockPos pos, Part part) {}
    /**
     * The receipt keeps the placed state and the state it replaced, so rollback can confirm the
     * block is still the one placed before restoring it. material is the single item paid, and it
     * is empty for suspension parts because the kits pay for those.
     */
    private record Receipt(BlockPos pos, BlockState placed, BlockState before, ItemStack material) {}
    /**
     * The captured level lets the static abort methods roll a build back without the caller
     * supplying one.
     */
    private record ActiveBuild(MinecraftServer server, ServerLevel level, UUID owner) {}
    /** Paid builds by identity, so server, owner and actor aborts can roll them back. */
    private static final Map<TerrainBridgeBuilder, ActiveBuild> ACTIVE_BUILDS =
            new java.util.IdentityHashMap<>();
    /**
     * The actor both performs the build and pays from inventory: a worker pays from its
     * BridgeCapableMob inventory, a player from the player inventory.
     */
    private final LivingEntity actor;
    private final Container inventory;
    /**
     * The owner is fixed at planning. runtimeAllowed fails the build if the actor's current owner
     * no longer matches it, and every chunk permission check is made against it.
     */
    private final UUID owner;
    private final TerrainGapAnalyzer.GapAnalysis gap;
    private final boolean suspension, playerDeployment;
    /**
     * Placements are ordered with deck or solid cells first, in path order, followed by rails;
     * index points at the next one to place.
     */
    private final List<Placement> placements;
    /**
     * Counts the non-rail placements; updateAnchor uses it to split the published prefix into deck
     * and rail lists and to scale the partial render.
     */
    private final int deckPlacementCount;
    private final List<Receipt> receipts = new ArrayList<>();
    /**
     * Kits taken from the inventory up front. They are refunded only by a complete rollback and
     * are dropped from tracking on completion.
     */
    private final List<ItemStack> reservedKits = new ArrayList<>();
    private final long startedTick;
    /**
     * Long.MIN_VALUE in chargeStartedTick means no charge has begun. lastProgressTick moves
     * whenever the actor moves or a block is placed.
     */
    private long nextActionTick, nextApproachTick, chargeStartedTick = Long.MIN_VALUE, lastProgressTick;
    private double lastX, lastY, lastZ;
    private int index;
    /**
     * armed becomes true once the bolt hit is accepted. untrackedMutation marks a target that
     * ended in a third, unexpected state, and it blocks the kit refund.
     */
    private boolean armed, failed, completed, rolledBack, untrackedMutation;
    /**
     * These let a failAndRollback that arrives re-entrantly during setBlock be deferred until
     * tickBuild resumes control.
     */
    private boolean worldMutationInFlight, rollbackRequested;
    private BridgeAssemblyBoltEntity assemblyBolt;
    /**
     * These remember the hand swap made by beginCrossbowCharge so restoreCrossbowHand can reverse
     * it; a slot of -1 means no swap is outstanding.
     */
    private ItemStack chargingCrossbow, displacedHand;
    private int chargingCrossbowSlot = -1;
    /**
     * Together with nextApproachTick, this throttles how often navigation orders are issued.
     */
    private BlockPos approachTarget;

    /**
     * Derives suspension from the gap length by the same rule create uses, and counts the deck
     * placements. It starts the clocks at the level's current game time, so MAX_BUILD_TICKS runs
     * from planning. It also records the actor's position as the baseline for stall detection.
     */
    private TerrainBridgeBuilder(ServerLevel level, LivingEntity actor, Container inventory,
            UUID owner, TerrainGapAnalyzer.GapAnalysis gap, boolean player, List<Placement> placements) {
        this.actor = actor; this.inventory = inventory; this.owner = owner; this.gap = gap;
        this.playerDeployment = player;
        this.suspension = gap.length() > SMALL_SPAN; this.placements = placements;
        int deck = 0;
        for (Placement placement : placements) if (placement.part() != Part.RAIL) deck++;
        this.deckPlacementCount = deck;
        startedTick = lastProgressTick = level.getGameTime();
        lastX = actor.getX(); lastY = actor.getY(); lastZ = actor.getZ();
    }

    /** Plans a complete survival build; no player or persistent state changes occur here. */
    public static TerrainBridgeBuilder plan(ServerLevel level, PathfinderMob worker,
            TerrainGapAnalyzer.GapAnalysis gap) {
        // Only mobs implementing BridgeCapableMob carry an inventory and an owner; any other mob
        // gets null, the same result as a failed check.
        if (!(worker instanceof BridgeCapableMob capable)) return null;
        return create(level, worker, capable.getInventory(), capable.getOwnerUUID(), gap, false);
    }

    /**
     * Plans a suspension bridge for a player. It has the same geometry and inventory validation as a
     * worker build, but is marked as a player deployment, so no crossbow or approach step is needed.
     */
    public static TerrainBridgeBuilder planPlayer(ServerLevel level, ServerPlayer player,
            TerrainGapAnalyzer.GapAnalysis gap) {
        // Player deployments are suspension-only, so a gap of SMALL_SPAN or shorter is refused
        // before create runs.
        if (gap == null || gap.length() <= SMALL_SPAN) return null;
        return create(level, player, player.getInventory(), player.getUUID(), gap, true);
    }

    /**
     * Returns null on every failed check instead of throwing, so callers treat null as "cannot
     * build here". It builds the placement list before constructing the builder, because the site
     * and inventory checks need the instance.
     */
    private static TerrainBridgeBuilder create(ServerLevel level, LivingEntity actor, Container inventory,
            UUID owner, TerrainGapAnalyzer.GapAnalysis gap, boolean playerDeployment) {
        // Rejects the gap when any of these holds: there is no owner; the length is outside 1..24;
        // a grid gap lands more than one block up or down; an exact endpoint is unsupported; the
        // direction is vertical; the call is off the server thread; the actor is dead or in
        // another level; or mob griefing is off.
        if (owner == null || gap == null || gap.length() < 1 || gap.length() > MAX_CURVED_LENGTH
                || (!gap.exactGeometry()
                && Math.abs(gap.landingDeltaY()) > MAX_HEIGHT_DELTA)
                || (gap.exactGeometry() && !SuspensionBridgeGeometry.supportsEndpoint(
                gap.renderEndX(), gap.renderEndY(), gap.renderEndZ()))
                || gap.direction().getStepY() != 0
                || !level.getServer().isSameThread() || !actor.isAlive() || actor.level() != level
                || !level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)) return null;
        if (!validGapGeometry(gap)) return null;
        boolean suspension = gap.length() > SMALL_SPAN;
        List<Placement> out = new ArrayList<>();
        // Exact geometry uses the full deck footprint, which can include cells beside the centre
        // line; otherwise only the centre line is used. Each block goes one below the feet cell.
        // For a 6-long grid gap this gives ANCHOR then five DECK entries.
        List<BlockPos> deckFeet = gap.exactGeometry() ? gap.deckFeet() : gap.centerFeet();
        for (int i = 0; i < deckFeet.size(); i++) {
            BlockPos feet = deckFeet.get(i);
            out.add(new Placement(feet.below().immutable(),
                    suspension ? (i == 0 ? Part.ANCHOR : Part.DECK) : Part.SOLID));
        }
        // Rails sit at feet height beside the deck row. In the grid case each step adds one rail
        // on each side, so a 6-long gap gets 12 rails and 18 placements in all.
        if (suspension && gap.exactGeometry()) {
            for (BlockPos feet : gap.railFeet()) out.add(new Placement(feet.immutable(), Part.RAIL));
        } else if (suspension) for (int i = 0; i < gap.length(); i++) {
            BlockPos feet = gap.startFeet().relative(gap.direction(), i);
            out.add(new Placement(feet.relative(gap.direction().getClockWise()).immutable(), Part.RAIL));
            out.add(new Placement(feet.relative(gap.direction().getCounterClockWise()).immutable(), Part.RAIL));
        }
        TerrainBridgeBuilder builder = new TerrainBridgeBuilder(level, actor, inventory, owner, gap,
                playerDeployment, out);
        if (!builder.runtimeAllowed(level) || !builder.validateSite(level)) return null;
        if (suspension) {
            // Worker suspension builds also need a crossbow and a bolt, and every suspension build
            // needs ceil(length/8) kits. A solid build needs at least one qualifying block per
            // unit of gap length.
            if (!playerDeployment && (builder.count(Items.CROSSBOW) < 1 || builder.count(ModItems.BRIDGE_BOLT.get()) < 1)
                    || builder.count(ModItems.HANGING_BRIDGE_KIT.get()) < builder.kitsNeeded()) return null;
        } else if (builder.countSolidMaterials(level) < gap.length()) return null;
        return builder;
    }

    /**
     * Takes every needed hanging bridge kit out of the inventory once, after the live, loaded and
     * permission checks pass. The reserved kits are refunded if the build is rolled back.
     */
    public boolean reserveAssemblyKits(ServerLevel level) {
        // Refuses unless this is a live, unfinished suspension build whose runtime checks still
        // pass.
        if (!suspension || failed || completed || !runtimeAllowed(level)) return false;
        // Once kits are held, later calls succeed without taking more kits or re-checking the
        // site; tickBuild relies on this because it calls the method every tick before firing.
        if (!reservedKits.isEmpty()) return true;
        if (!validateSite(level)) return false;
        int needed = kitsNeeded();
        if (count(ModItems.HANGING_BRIDGE_KIT.get()) < needed) return false;
        // Takes kits from slots in order and splits a stack when needed. For example, needing 3
        // kits with stacks of 2 and 5 takes 2, then 1, leaving 4 in the second stack.
        for (int slot = 0; slot < inventory.getContainerSize() && needed > 0; slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!stack.is(ModItems.HANGING_BRIDGE_KIT.get())) continue;
            int amount = Math.min(needed, stack.getCount());
            ItemStack paid = stack.copy();
            paid.setCount(amount);
            reservedKits.add(paid);
            stack.shrink(amount);
            needed -= amount;
        }
        // The build is registered for aborts only once it is fully paid.
        if (needed == 0) registerPaidBuild(level);
        inventory.setChanged();
        // registerPaidBuild skips failed builds, so a build that failed meanwhile reports false
        // even though the kits were taken.
        return !failed && needed == 0;
    }

    /** Activates construction once the assembly bolt has hit the expected support. */
    public boolean acceptAssemblyHit(ServerLevel level, BlockPos support) {
        // Requires kits to be already reserved and the hit to be exactly at the planned support,
        // and re-validates the site. For player deployments this is the only path to arming.
        if (!suspension || failed || completed || reservedKits.isEmpty() || support == null
                || !support.equals(gap.assemblySupport()) || !runtimeAllowed(level)
                || !validateSite(level)) return false;
        armed = true;
        return true;
    }

    /** @return true once the build has completed or failed. */
    public boolean tickBuild(ServerLevel level) {
        if (completed || failed) return true;
        long now = level.getGameTime();
        // Fails when the runtime checks fail, when the game time is earlier than the start, or
        // when more than 900 ticks have passed since planning.
        if (!runtimeAllowed(level) || now < startedTick || now - startedTick > MAX_BUILD_TICKS) {
            failAndRollback(level); return true;
        }
        if (suspension && !armed) {
            // Player deployments are armed from outside through acceptAssemblyHit.
            if (playerDeployment) return false;
            // approach returns false both while still walking and after it has failed the build;
            // returning failed tells the caller which case applies.
            if (!approach(level, edgeFeet())) return failed;
            // This runs every tick in this phase, but it pays only on the first successful call.
            if (!reserveAssemblyKits(level)) { failAndRollback(level); return true; }
            // The charge starts only once, while no bolt exists and the sentinel is still set.
            if (assemblyBolt == null && chargeStartedTick == Long.MIN_VALUE
                    && !beginCrossbowCharge(now)) { failAndRollback(level); return true; }
            // Waits CHARGE_TICKS after the charge begins; a charge started at tick 100 fires at
            // tick 125.
            if (now - chargeStartedTick < CHARGE_TICKS) return false;
            if (assemblyBolt == null) {
                // Identity comparison: if anything replaced the charging stack in the main hand,
                // the build fails instead of firing.
                if (!validateSite(level) || actor.getMainHandItem() != chargingCrossbow) {
                    failAndRollback(level); return true;
                }
                int boltSlot = find(ModItems.BRIDGE_BOLT.get());
                if (boltSlot < 0) { failAndRollback(level); return true; }
                ItemStack bolt = inventory.getItem(boltSlot);
                // The bolt is launched before ammunition is consumed, so a null launch fails
                // without spending a bolt.
                assemblyBolt = BridgeAssemblyBoltEntity.launch(level, actor, gap.assemblySupport());
                if (assemblyBolt == null) { failAndRollback(level); return true; }
                assemblyBolt.configureAssemblyVisual(edgeFeet(), gap.length());
                // Firing consumes one bolt, deals one point of damage to the crossbow and puts the
                // original hand item back.
                bolt.shrink(1);
                chargingCrossbow.hurtAndBreak(1, level, null, brokenItem -> {});
                actor.playSound(net.minecraft.sounds.SoundEvents.CROSSBOW_SHOOT, 1F, 1F);
                restoreCrossbowHand();
                inventory.setChanged();
                return false;
            }
            // Waits until the bolt anchors at the support. If the bolt is removed before
            // anchoring, the build fails.
            if (!assemblyBolt.isAnchoredAt(gap.assemblySupport())) {
                if (assemblyBolt.isRemoved()) { failAndRollback(level); return true; }
                return false;
            }
            // Once the bolt is anchored, arming goes through the same method that player
            // deployments use.
            if (!acceptAssemblyHit(level, gap.assemblySupport())) { failAndRollback(level); return true; }
        }
        // If the anchor or any already placed component was removed or replaced, tear down the
        // remaining parts instead of continuing.
        if (suspension && index > 0 && !assemblyPrefixIntact(level)) {
            failAndRollback(level); return true;
        }
        // After each placement nextActionTick is set two ticks ahead, so at most one block is
        // placed every two ticks.
        if (now < nextActionTick) return false;
        Placement next = placements.get(index);
        // Workers walk to a stand point for each placement, while players place from wherever they
        // are.
        if (!playerDeployment && !approach(level, safeStandTargetFor(index))) return failed;
        // placementAllowed re-runs the footprint and endpoint checks as well as the target check
        // before every block.
        if (!placementAllowed(level, next)) { failAndRollback(level); return true; }
        BlockState before = level.getBlockState(next.pos());
        // Only SOLID placements consume an inventory item per block; suspension parts were paid
        // for by the reserved kits.
        int materialSlot = next.part() == Part.SOLID ? findSolidMaterial(level, next.pos()) : -1;
        ItemStack source = materialSlot < 0 ? ItemStack.EMPTY : inventory.getItem(materialSlot);
        if (next.part() == Part.SOLID && source.isEmpty()) { failAndRollback(level); return true; }
        // The one-item copy is taken before the source shrinks, so the receipt and any refund hold
        // exactly what was removed.
        ItemStack paid = source.copy();
        if (!paid.isEmpty()) paid.setCount(1);
        BlockState placed = switch (next.part()) {
            // findSolidMaterial returns only slots whose item is a BlockItem, so this cast holds.
            case SOLID -> ((BlockItem) source.getItem()).getBlock().defaultBlockState();
            case ANCHOR -> ModBlocks.SUSPENSION_BRIDGE_ANCHOR.get().defaultBlockState()
                    .setValue(SuspensionBridgeAnchorBlock.FACING, gap.direction());
            case DECK -> ModBlocks.SUSPENSION_BRIDGE_DECK.get().defaultBlockState();
            case RAIL -> ModBlocks.SUSPENSION_BRIDGE_RAIL.get().defaultBlockState()
                    .setValue(SuspensionBridgeRailBlock.FACING, gap.direction());
        };
        // Registration happens before the item is taken, so an abort arriving during setBlock can
        // find this build and refund it.
        if (!paid.isEmpty()) {
            registerPaidBuild(level);
            source.shrink(1);
        }
        // A rollback requested while setBlock runs is deferred until it returns.
        boolean changed;
        worldMutationInFlight = true;
        try {
            changed = level.setBlock(next.pos(), placed, Block.UPDATE_ALL);
        } finally {
            worldMutationInFlight = false;
        }
        // The state actually present decides the outcome. If it is the placed state, a receipt is
        // recorded; if it is unchanged, the item is refunded; if it is anything else, the position
        // is marked untracked.
        BlockState actualAfter = level.getBlockState(next.pos());
        if (actualAfter.equals(placed)) receipts.add(new Receipt(next.pos(), placed, before, paid));
        else if (actualAfter.equals(before)) {
            if (!paid.isEmpty()) refund(paid);
        } else {
            // Something else changed the target. Do not receipt it; the rollback will not
            // refund the reserved kits in that case.
            untrackedMutation = true;
        }
        // A rollback may have been requested during setBlock; do it now rather than placing more.
        if (rollbackRequested || failed) { failAndRollback(level); return true; }
        // Even with a receipt recorded, a false return from setBlock fails the build, and the
        // rollback then restores that receipt.
        if (!changed || !actualAfter.equals(placed)) {
            failAndRollback(level); return true;
        }
        index++; lastProgressTick = now; nextActionTick = now + 2;
        // The anchor is republished after every suspension placement. Its span grows with index up
        // to gap.length, and the rails flag is true only on the final placement. A missing anchor
        // block entity fails the build.
        if (suspension && !updateAnchor(level, Math.min(index, gap.length()), index == placements.size(),
                index)) { failAndRollback(level); return true; }
        if (index == placements.size()) {
            // Completion drops the receipts and kits and unregisters the build, so any later abort
            // does nothing and refunds nothing.
            completed = true; reservedKits.clear(); receipts.clear(); unregisterPaidBuild();
        }
        if (assemblyBolt != null) assemblyBolt.updateAssemblyVisual(getAssemblyProgress(), completed);
        inventory.setChanged();
        return completed || failed;
    }

    /**
     * A completed build ignores aborts.
     */
    public void abortAndRollback(ServerLevel level) { if (!completed) failAndRollback(level); }

    /** Rolls back every paid build running on the given server. */
    public static void abortServerBuilds(MinecraftServer server) {
        // Iterates over a copy because each rollback unregisters its build, which would otherwise
        // change the map during the loop.
        if (server == null || !server.isSameThread()) return;
        for (var entry : List.copyOf(ACTIVE_BUILDS.entrySet())) {
            if (entry.getValue().server() == server) entry.getKey().abortAndRollback(entry.getValue().level());
        }
    }

    /**
     * Rolls back every paid build on the player's server whose recorded owner is this player,
     * including worker builds that player owns.
     */
    public static void abortOwnerBuilds(ServerPlayer player) {
        if (player == null || !(player.level() instanceof ServerLevel level)
                || !level.getServer().isSameThread()) return;
        MinecraftServer server = level.getServer();
        UUID owner = player.getUUID();
        for (var entry : List.copyOf(ACTIVE_BUILDS.entrySet())) {
            if (entry.getValue().server() == server && owner.equals(entry.getValue().owner())) {
                entry.getKey().abortAndRollback(entry.getValue().level());
            }
        }
    }

    /**
     * Matches on actor identity, so only builds performed by this exact entity are rolled back.
     */
    public static void abortActorBuilds(LivingEntity actor) {
        if (actor == null || !(actor.level() instanceof ServerLevel level)
                || !level.getServer().isSameThread()) return;
        for (var entry : List.copyOf(ACTIVE_BUILDS.entrySet())) {
            if (entry.getKey().actor == actor) entry.getKey().abortAndRollback(entry.getValue().level());
        }
    }

    /**
     * Ceiling division: 24 gives (24+7)/8 = 3, 9 gives 2, and 8 gives 1.
     */
    private int kitsNeeded() { return (gap.length() + KIT_SPAN - 1) / KIT_SPAN; }
    private BlockPos edgeFeet() { return gap.edgeFeet(); }

    /**
     * put replaces any earlier entry, so the per-placement calls keep a single entry. Failed or
     * completed builds are never re-added.
     */
    private void registerPaidBuild(ServerLevel level) {
        if (!level.getServer().isSameThread() || failed || completed) return;
        ACTIVE_BUILDS.put(this, new ActiveBuild(level.getServer(), level, owner));
    }

    private void unregisterPaidBuild() { ACTIVE_BUILDS.remove(this); }

    /**
     * Swaps the first crossbow slot with the main hand, placing the displaced hand item into the
     * crossbow's slot.
     */
    private boolean beginCrossbowCharge(long now) {
        int weaponSlot = find(Items.CROSSBOW);
        // Refuses to interrupt an item the actor is already using.
        if (weaponSlot < 0 || actor.isUsingItem()) return false;
        ItemStack loaded = inventory.getItem(weaponSlot);
        chargingCrossbow = loaded;
        displacedHand = actor.getMainHandItem();
        chargingCrossbowSlot = weaponSlot;
        actor.setItemInHand(InteractionHand.MAIN_HAND, loaded);
        inventory.setItem(weaponSlot, displacedHand);
        // Only start charging if the crossbow really ended up in the main hand.
        if (failed || actor.getMainHandItem() != loaded) {
            restoreCrossbowHand();
            return false;
        }
        chargeStartedTick = now;
        actor.startUsingItem(InteractionHand.MAIN_HAND);
        if (actor instanceof BridgeCapableMob worker) worker.setBridgeCrossbowCharging(true);
        actor.playSound(net.minecraft.sounds.SoundEvents.CROSSBOW_LOADING_START.value(), 1F, 1F);
        return true;
    }

    /**
     * The swap fields are cleared first, so a second call only resets the charging flag.
     */
    private void restoreCrossbowHand() {
        ItemStack loaded = chargingCrossbow;
        ItemStack originalHand = displacedHand;
        int weaponSlot = chargingCrossbowSlot;
        chargingCrossbow = null;
        displacedHand = null;
        chargingCrossbowSlot = -1;
        if (actor instanceof BridgeCapableMob worker) worker.setBridgeCrossbowCharging(false);
        // Leaves items untouched if the crossbow is no longer in the hand or the actor is dead or
        // removed.
        if (loaded == null || actor.getMainHandItem() != loaded || !actor.isAlive() || actor.isRemoved()) return;
        actor.stopUsingItem();
        if (inventory.getItem(weaponSlot) == originalHand) {
            // Swap the same stack instances back.
            actor.setItemInHand(InteractionHand.MAIN_HAND, originalHand);
            // The crossbow may have emptied after hurtAndBreak; in that case the slot receives
            // ItemStack.EMPTY.
            inventory.setItem(weaponSlot, loaded.isEmpty() ? ItemStack.EMPTY : loaded);
        } else {
            // The slot's content was replaced; empty the hand and return the crossbow without
            // overwriting either item.
            actor.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            if (!loaded.isEmpty()) refund(loaded);
        }
    }

    private boolean runtimeAllowed(ServerLevel level) {
        if (!level.getServer().isSameThread() || actor.level() != level || !actor.isAlive()
                || actor.isRemoved() || !level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)) {
            return false;
        }
        // The owner is recomputed on every call: a player's own UUID or a worker's owner. Any
        // other actor yields null and fails.
        UUID currentOwner = actor instanceof ServerPlayer player ? player.getUUID()
                : actor instanceof BridgeCapableMob worker ? worker.getOwnerUUID() : null;
        // The actor must stay within 64 blocks of the edge; distSqr is compared against 4096.
        return owner.equals(currentOwner)
                && actor.blockPosition().distSqr(edgeFeet()) <= 64.0 * 64.0;
    }

    /**
     * Both ends must be standable and every placement must be placeable right now. This check runs
     * at planning, at reservation and at arming.
     */
    private boolean validateSite(ServerLevel level) {
        if (!footprintLoaded(level) || !standable(level, edgeFeet())
                || !standable(level, gap.landingFeet())) return false;
        for (Placement part : placements) if (!placementAllowedLoaded(level, part)) return false;
        return true;
    }

    /**
     * The padded area around both ends and the assembly support must be inside the build height and
     * the world border, and every chunk it touches must already be loaded.
     */
    private boolean footprintLoaded(ServerLevel level) {
        // The area is padded by 3 blocks horizontally, 4 blocks below and 3 blocks above the three
        // key points.
        BlockPos start = edgeFeet();
        BlockPos end = gap.landingFeet();
        BlockPos ropeEnd = gap.assemblySupport();
        int minX = Math.min(Math.min(start.getX(), end.getX()), ropeEnd.getX()) - 3;
        int maxX = Math.max(Math.max(start.getX(), end.getX()), ropeEnd.getX()) + 3;
        int minZ = Math.min(Math.min(start.getZ(), end.getZ()), ropeEnd.getZ()) - 3;
        int maxZ = Math.max(Math.max(start.getZ(), end.getZ()), ropeEnd.getZ()) + 3;
        int minY = Math.min(Math.min(start.getY(), end.getY()), ropeEnd.getY()) - 4;
        int maxY = Math.max(Math.max(start.getY(), end.getY()), ropeEnd.getY()) + 3;
        // Adding 1 to each max coordinate makes the box cover the whole of the maximum block.
        if (minY < level.getMinBuildHeight() || maxY >= level.getMaxBuildHeight()
                || !level.getWorldBorder().isWithinBounds(new AABB(
                minX, minY, minZ, maxX + 1, maxY + 1, maxZ + 1))) return false;
        // Block coordinates are shifted right by 4 to get chunk coordinates; x from -5 to 20
        // covers chunks -1 through 1. getChunkNow returns null for chunks that are not loaded, so
        // this never loads one.
        for (int cx = minX >> 4; cx <= maxX >> 4; cx++) for (int cz = minZ >> 4;
                cz <= maxZ >> 4; cz++) if (level.getChunkSource().getChunkNow(cx, cz) == null) return false;
        return true;
    }

    /**
     * The chunk must be loaded, must be unclaimed or claimed by the owner, and the lease manager
     * must allow the owner to modify blocks there.
     */
    private boolean canModify(ServerLevel level, BlockPos pos) {
        if (level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null) return false;
        ChunkPos chunk = new ChunkPos(pos);
        UUID claimant = ChunkOwnership.getChunkOwner(chunk);
        return (claimant == null || owner.equals(claimant))
                && ChunkLeaseManager.canModifyBlocks(chunk.toLong(), owner);
    }

    /**
     * The floor and feet cells must be modifiable, and the floor must be dry with a sturdy top
     * face. The body space above it must also be clear.
     */
    private boolean standable(ServerLevel level, BlockPos feet) {
        if (!canModify(level, feet) || !canModify(level, feet.below())) return false;
        BlockState floor = level.getBlockState(feet.below());
        return floor.getFluidState().isEmpty() && floor.isFaceSturdy(level, feet.below(), Direction.UP)
                && clearBody(level, feet);
    }

    /**
     * The feet and head cells must have no fluid and no block entity. Then the actor's current
     * bounding box is moved so its centre sits over the block centre at floor height, and it is
     * tested for collisions.
     */
    private boolean clearBody(ServerLevel level, BlockPos feet) {
        if (!level.getFluidState(feet).isEmpty() || !level.getFluidState(feet.above()).isEmpty()
                || level.getBlockEntity(feet) != null || level.getBlockEntity(feet.above()) != null) return false;
        AABB body = actor.getBoundingBox().move(feet.getX() + 0.5 - actor.getX(),
                feet.getY() - actor.getY(), feet.getZ() + 0.5 - actor.getZ());
        return level.noCollision(actor, body);
    }

    private boolean placementAllowed(ServerLevel level, Placement part) {
        return footprintLoaded(level) && standable(level, edgeFeet())
                && standable(level, gap.landingFeet()) && placementAllowedLoaded(level, part);
    }

    private boolean placementAllowedLoaded(ServerLevel level, Placement part) {
        BlockPos pos = part.pos();
        // The target must be modifiable, have no block entity, and be replaceable and dry.
        if (!canModify(level, pos) || level.getBlockEntity(pos) != null) return false;
        BlockState current = level.getBlockState(pos);
        if (!current.canBeReplaced() || !current.getFluidState().isEmpty()) return false;
        // Only this actor's own assembly bolt may overlap a placement.
        if (level.getEntities((Entity) null, new AABB(pos)
                .expandTowards(0, part.part() == Part.RAIL ? 0.5 : 0, 0)).stream().anyMatch(entity ->
                !(entity instanceof BridgeAssemblyBoltEntity bolt && bolt.getOwner() == actor))) {
            return false;
        }
        // A rail needs the cell above to be replaceable, dry and free of block entities. Deck and
        // solid placements instead need a full clear body space above, the same test used for
        // stand points.
        return part.part() == Part.RAIL
                ? level.getBlockState(pos.above()).canBeReplaced()
                && level.getFluidState(pos.above()).isEmpty()
                && level.getBlockEntity(pos.above()) == null
                : clearBody(level, pos.above());
    }

    /**
     * Exact builds always stand at the edge. A grid deck entry i stands on cell i-1, the previous
     * deck cell, and entry 0 stands on the edge. Rails come in pairs per step, so (next -
     * length)/2 gives the step: with length 6, index 9 stands at step 1.
     */
    private BlockPos safeStandTargetFor(int nextIndex) {
        if (gap.exactGeometry()) return edgeFeet();
        if (nextIndex < gap.length()) {
            return nextIndex == 0
                    ? edgeFeet()
                    : gap.startFeet().relative(gap.direction(), nextIndex - 1);
        }
        int offsetIndex = (nextIndex - gap.length()) / 2;
        return gap.startFeet().relative(gap.direction(), offsetIndex);
    }

    private boolean approach(ServerLevel level, BlockPos stand) {
        // An actor that cannot navigate returns false without failing the build.
        if (!(actor instanceof PathfinderMob worker)) return false;
        // The build fails if the stand point or the footprint stops being usable during the walk.
        if (!footprintLoaded(level) || !standable(level, stand)) { failAndRollback(level); return false; }
        long now = level.getGameTime();
        double dx = actor.getX() - lastX, dy = actor.getY() - lastY, dz = actor.getZ() - lastZ;
        // Moving at least 0.1 block (squared distance 0.01) counts as progress and resets the
        // stall baseline.
        if (dx * dx + dy * dy + dz * dz >= 0.01) { lastProgressTick = now; lastX = actor.getX(); lastY = actor.getY(); lastZ = actor.getZ(); }
        double feetX = actor.getX() - stand.getX() - 0.5;
        double feetZ = actor.getZ() - stand.getZ() - 0.5;
        // Arrival means within 0.19 of the block centre horizontally, within 0.125 vertically, and
        // on the ground. For stand x 10, an actor at x 10.6 has an offset of 0.1 and passes.
        if (Math.abs(feetX) <= 0.19 && Math.abs(feetZ) <= 0.19
                && Math.abs(actor.getY() - stand.getY()) <= 0.125 && actor.onGround()) {
            worker.getNavigation().stop(); return true;
        }
        // A worker that fails to move for more than 160 ticks fails the build.
        if (now - lastProgressTick > MAX_NO_PROGRESS_TICKS) { failAndRollback(level); return false; }
        // Re-issue the move order only for a changed target or once the previous order is stale.
        if (!stand.equals(approachTarget) || now >= nextApproachTick) {
            // Reissues the move every 20 ticks at speed 0.9, or immediately when the target
            // changes.
            approachTarget = stand.immutable();
            nextApproachTick = now + 20;
            worker.getNavigation().moveTo(stand.getX() + 0.5, stand.getY(), stand.getZ() + 0.5, 0.9);
        }
        return false;
    }

    /**
     * The anchor block entity sits under the start feet. For grid builds the sag is computed over
     * span-1 steps along the direction, with a minimum of one step.
     */
    private boolean updateAnchor(ServerLevel level, int span, boolean rails, int placedCount) {
        if (level.getBlockEntity(gap.startFeet().below())
                instanceof SuspensionBridgeAnchorBlockEntity anchor) {
            float sag = SuspensionBridgeGeometry.recommendedSagDepth(
                    gap.direction().getStepX() * Math.max(1, span - 1), 0,
                    gap.direction().getStepZ() * Math.max(1, span - 1));
            if (gap.exactGeometry()) {
                // Publish only the prefix of placements that has already been placed.
                int prefix = Math.max(1, Math.min(placedCount, placements.size()));
                List<BlockPos> deck = new ArrayList<>(Math.min(prefix, deckPlacementCount));
                List<BlockPos> rail = new ArrayList<>(Math.max(0, prefix - deckPlacementCount));
                for (int i = 0; i < prefix; i++) {
                    Placement part = placements.get(i);
                    if (part.part() == Part.RAIL) rail.add(part.pos());
                    else deck.add(part.pos());
                }
                // Scale the rendered endpoint, span and sag by the fraction of deck placed so far.
                double revealFraction = Math.min(1.0,
                        deck.size() / (double) Math.max(1, deckPlacementCount));
                int visibleSpan = Math.max(1, Math.min(gap.length(),
                        (int) Math.ceil(gap.length() * revealFraction)));
                double partialEndX = gap.renderEndX() * revealFraction;
                double partialEndY = gap.renderEndY() * revealFraction;
                double partialEndZ = gap.renderEndZ() * revealFraction;
                sag = SuspensionBridgeGeometry.recommendedSagDepth(
                        partialEndX, partialEndY, partialEndZ);
                anchor.configureGeometry(visibleSpan, 1, sag, rails,
                        partialEndX, partialEndY, partialEndZ, deck, rail);
            } else if (!anchor.isConfigured() || anchor.getLength() != span
                    || anchor.getBridgeWidth() != 1 || Float.compare(anchor.getSag(), sag) != 0
                    || anchor.hasRails() != rails) {
                // Grid builds reconfigure only when length, width, sag or the rails flag has
                // actually changed.
                anchor.configure(span, 1, sag, rails);
            }
            return true;
        }
        // A missing anchor block entity returns false, which the callers treat as a failure.
        return false;
    }

    private boolean assemblyPrefixIntact(ServerLevel level) {
        // The anchor must be present, configured and not render-suppressed, and every receipt's
        // block must still equal the state that was placed.
        if (!footprintLoaded(level) || !(level.getBlockEntity(gap.startFeet().below())
                instanceof SuspensionBridgeAnchorBlockEntity anchor)
                || !anchor.isConfigured() || anchor.isRenderSuppressed()) return false;
        for (Receipt receipt : receipts) {
            if (!level.getBlockState(receipt.pos()).equals(receipt.placed())) return false;
        }
        return true;
    }

    private static boolean validGapGeometry(TerrainGapAnalyzer.GapAnalysis gap) {
        if (!gap.exactGeometry()) {
            // The landing must lie exactly length steps along the direction, raised by
            // landingDeltaY. For example, start (0,64,0), east, length 6 and delta 1 must land at
            // (6,65,0).
            return gap.startFeet().relative(gap.direction(), gap.length())
                    .offset(0, gap.landingDeltaY(), 0).equals(gap.landingFeet());
        }
        // Exact geometry must be self-consistent and match the curve the bridge geometry produces
        // before any material or receipt can commit.
        if (gap.centerFeet().size() != gap.length()
                || gap.deckFeet().isEmpty()
                || !gap.centerFeet().get(0).equals(gap.startFeet())
                || !gap.deckFeet().get(0).equals(gap.startFeet())
                || !gap.deckFeet().containsAll(gap.centerFeet())
                || gap.deckFeet().size() + gap.railFeet().size() > 168
                || gap.assemblySupport() == null
                || !Double.isFinite(gap.renderEndX())
                || !Double.isFinite(gap.renderEndY())
                || !Double.isFinite(gap.renderEndZ())) return false;
        // There must be no duplicates within deck or rail, no cell in both lists, and the landing
        // height difference must agree with landingDeltaY.
        Set<BlockPos> uniqueDeck = new HashSet<>(gap.deckFeet());
        Set<BlockPos> uniqueRail = new HashSet<>(gap.railFeet());
        if (uniqueDeck.size() != gap.deckFeet().size()
                || uniqueRail.size() != gap.railFeet().size()
                || uniqueRail.stream().anyMatch(uniqueDeck::contains)
                || gap.landingFeet().getY() - gap.edgeFeet().getY() != gap.landingDeltaY()) return false;
        // The centre path from the edge moves to a horizontally adjacent cell each time (diagonals
        // allowed), changes by at most one block vertically, and stays within bounds; the last
        // centre must then be adjacent to the landing.
        BlockPos previous = gap.edgeFeet();
        for (BlockPos center : gap.centerFeet()) {
            if (!adjacentHorizontal(previous, center)
                    || Math.abs(center.getY() - previous.getY()) > MAX_HEIGHT_DELTA
                    || !boundedFrom(gap.startFeet(), center)) return false;
            previous = center;
        }
        if (!adjacentHorizontal(previous, gap.landingFeet())
                || Math.abs(previous.getY() - gap.landingFeet().getY()) > MAX_HEIGHT_DELTA
                || !boundedAssemblySupport(gap.startFeet(), gap.assemblySupport())) return false;
        for (BlockPos cell : gap.deckFeet()) {
            if (!boundedFrom(gap.startFeet(), cell)) return false;
        }
        for (BlockPos cell : gap.railFeet()) {
            if (!boundedFrom(gap.startFeet(), cell)) return false;
        }
        // The render endpoint length must equal the horizontal start-to-landing distance minus one
        // block, within 0.01. A landing 10 blocks east implies a render length of 9.
        double horizontalDistance = Math.sqrt(
                Math.pow(gap.landingFeet().getX() - gap.startFeet().getX(), 2)
                        + Math.pow(gap.landingFeet().getZ() - gap.startFeet().getZ(), 2));
        double renderDistance = Math.sqrt(gap.renderEndX() * gap.renderEndX()
                + gap.renderEndZ() * gap.renderEndZ());
        if (horizontalDistance > MAX_CURVED_LENGTH + 0.001
                || Math.abs(renderDistance - Math.max(0.0, horizontalDistance - 1.0)) > 0.01
                || Math.abs(gap.renderEndY() - gap.landingDeltaY()) > 0.001
                || !SuspensionBridgeGeometry.supportsEndpoint(
                gap.renderEndX(), gap.renderEndY(), gap.renderEndZ())) return false;

        // create may throw IllegalArgumentException, and that is treated as invalid geometry.
        SuspensionBridgeGeometry geometry;
        try {
            geometry = SuspensionBridgeGeometry.create(gap.renderEndX(), gap.renderEndY(),
                    gap.renderEndZ(), 1, true, SuspensionBridgeGeometry.recommendedSagDepth(
                            gap.renderEndX(), gap.renderEndY(), gap.renderEndZ()));
        } catch (IllegalArgumentException invalid) {
            return false;
        }
        // Each centre's y must equal edge y + ceil(deckYAt(t) - 1). Here t is the centre's offset
        // projected onto the render vector, clamped to 0..1, with the first centre fixed at 0 and
        // the last at 1. A deckYAt of 0.4 gives +0, and -0.3 gives -1.
        BlockPos start = gap.centerFeet().get(0);
        double lengthSquared = gap.renderEndX() * gap.renderEndX()
                + gap.renderEndZ() * gap.renderEndZ();
        for (int i = 0; i < gap.centerFeet().size(); i++) {
            BlockPos center = gap.centerFeet().get(i);
            double t = i == 0 ? 0.0 : i == gap.centerFeet().size() - 1 ? 1.0
                    : Math.max(0.0, Math.min(1.0,
                    ((center.getX() - start.getX()) * gap.renderEndX()
                            + (center.getZ() - start.getZ()) * gap.renderEndZ())
                            / lengthSquared));
            int expectedY = gap.edgeFeet().getY()
                    + (int) Math.ceil(geometry.deckYAt(t) - 1.0);
            if (center.getY() != expectedY) return false;
        }
        // Each deck cell must lie within 1 block, and each rail cell within 2 blocks, horizontally
        // of some centre at the same y.
        for (BlockPos deck : gap.deckFeet()) {
            if (!matchesCurveTier(deck, gap.centerFeet(), 1)) return false;
        }
        for (BlockPos rail : gap.railFeet()) {
            if (!matchesCurveTier(rail, gap.centerFeet(), 2)) return false;
        }
        return true;
    }

    /**
     * Chebyshev distance test at matching height: a candidate at dx 2, dz 1 passes for radius 2
     * but fails for radius 1.
     */
    private static boolean matchesCurveTier(BlockPos candidate, List<BlockPos> centers, int radius) {
        for (BlockPos center : centers) {
            if (candidate.getY() == center.getY()
                    && Math.abs(candidate.getX() - center.getX()) <= radius
                    && Math.abs(candidate.getZ() - center.getZ()) <= radius) return true;
        }
        return false;
    }

    /**
     * Adjacent means one of the eight horizontal neighbours, ignoring y; (0,0) to (1,1) passes and
     * the same column fails.
     */
    private static boolean adjacentHorizontal(BlockPos from, BlockPos to) {
        int dx = Math.abs(from.getX() - to.getX());
        int dz = Math.abs(from.getZ() - to.getZ());
        return (dx != 0 || dz != 0) && dx <= 1 && dz <= 1;
    }

    /**
     * Allows up to 27 blocks horizontally and 12 blocks vertically from the start.
     */
    private static boolean boundedFrom(BlockPos start, BlockPos candidate) {
        // Span bound plus room for the rail outset.
        int horizontal = MAX_CURVED_LENGTH + 3;
        return Math.abs(start.getX() - candidate.getX()) <= horizontal
                && Math.abs(start.getZ() - candidate.getZ()) <= horizontal
                && Math.abs(start.getY() - candidate.getY()) <= 12;
    }

    /**
     * The support may sit up to 27 blocks away horizontally and 32 blocks vertically.
     */
    private static boolean boundedAssemblySupport(BlockPos start, BlockPos support) {
        int horizontal = MAX_CURVED_LENGTH + 3;
        int vertical = 32;
        return Math.abs(start.getX() - support.getX()) <= horizontal
                && Math.abs(start.getZ() - support.getZ()) <= horizontal
                && Math.abs(start.getY() - support.getY()) <= vertical;
    }

    private void failAndRollback(ServerLevel level) {
        // failed is set first, so calls from inside setBlock or from registerPaidBuild see the
        // build as failed.
        failed = true;
        restoreCrossbowHand();
        if (actor instanceof PathfinderMob worker) worker.getNavigation().stop();
        // Never nest a rollback inside a setBlock that is still in progress.
        if (worldMutationInFlight) { rollbackRequested = true; return; }
        // A rollback runs only once, and a call off the server thread only marks the build failed.
        if (rolledBack || !level.getServer().isSameThread()) return;
        rolledBack = true;
        // The reserved kits are refunded only if no untracked change happened and every
        // receipt could be rolled back.
        boolean allReceiptsProcessed[] = { !untrackedMutation };
        // The one-element array lets the lambda record a failure. Receipts are processed newest
        // first.
        SuspensionBridgeAnchorBlock.withCleanupGuard(() -> {
            for (int i = receipts.size() - 1; i >= 0; i--) {
                Receipt receipt = receipts.get(i); BlockPos pos = receipt.pos();
                // Never load chunks or change blocks the owner may not modify.
                if (!footprintLoaded(level) || !canModify(level, pos)
                        || !level.getBlockState(pos).equals(receipt.placed())
                        || !level.getEntities((Entity) null, new AABB(pos)
                        .expandTowards(0, 2.1, 0)).isEmpty()
                        || !level.setBlock(pos, receipt.before(), Block.UPDATE_ALL)
                        || !level.getBlockState(pos).equals(receipt.before())) {
                    // Rollback stops at the first receipt that cannot be restored, and earlier
                    // receipts stay in place without a refund. The anchor is republished to
                    // describe the i+1 placements still standing.
                    allReceiptsProcessed[0] = false;
                    if (suspension && footprintLoaded(level)
                            && canModify(level, gap.startFeet().below())) {
                        updateAnchor(level, Math.min(i + 1, gap.length()), false, i + 1);
                    }
                    return;
                }
                // Only solid placements carry a material, and it is refunded only after its block
                // is confirmed restored.
                if (!receipt.material().isEmpty()) refund(receipt.material());
            }
        });
        // Kits come back only if no untracked change occurred and every receipt was restored.
        if (allReceiptsProcessed[0]) {
            for (ItemStack kit : reservedKits) refund(kit);
        }
        // Tracking is cleared whatever the outcome, so a second call does nothing.
        reservedKits.clear(); receipts.clear(); unregisterPaidBuild(); inventory.setChanged();
    }

    /**
     * Refunds a copy so the receipt's stack is never altered.
     */
    private void refund(ItemStack paid) {
        ItemStack remaining = paid.copy();
        // A dead actor gets nothing back into its inventory; drop the items instead.
        if (!actor.isAlive()) {
            actor.spawnAtLocation(remaining);
            return;
        }
        // A player's Inventory.add leaves in remaining whatever did not fit.
        // SimpleContainer.addItem returns the leftover, and any other container drops the whole
        // stack.
        if (actor instanceof ServerPlayer player) player.getInventory().add(remaining);
        else if (inventory instanceof SimpleContainer mutable) remaining = mutable.addItem(remaining);
        if (!remaining.isEmpty()) actor.spawnAtLocation(remaining);
    }

    /**
     * Sums the counts of every slot holding this item.
     */
    private int count(Item item) {
        int total = 0;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.is(item)) total += stack.getCount();
        }
        return total;
    }

    /**
     * Returns the first slot holding the item, or -1 if there is none.
     */
    private int find(Item item) {
        for (int i = 0; i < inventory.getContainerSize(); i++) if (inventory.getItem(i).is(item)) return i;
        return -1;
    }

    /**
     * Every slot is tested against the block below the start feet, and the counts of qualifying
     * stacks are summed.
     */
    private int countSolidMaterials(ServerLevel level) {
        int total = 0;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (solidMaterial(level, gap.startFeet().below(), stack)) total += stack.getCount();
        }
        return total;
    }

    /** Dirt is used first. */
    private int findSolidMaterial(ServerLevel level, BlockPos pos) {
        // Prefers the first dirt slot if it qualifies at this position; otherwise it returns the
        // first qualifying slot in order.
        int dirt = find(Items.DIRT);
        if (dirt >= 0 && solidMaterial(level, pos, inventory.getItem(dirt))) return dirt;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            if (solidMaterial(level, pos, inventory.getItem(i))) return i;
        }
        return -1;
    }

    /**
     * Accepts only non-falling block items from the listed stones, dirt or any planks, and the
     * block must have a full-block collision shape at pos.
     */
    private static boolean solidMaterial(ServerLevel level, BlockPos pos, ItemStack stack) {
        if (stack.isEmpty() || !(stack.getItem() instanceof BlockItem item)) return false;
        if (item.getBlock() instanceof net.minecraft.world.level.block.FallingBlock) return false;
        return (stack.is(Items.DIRT) || stack.is(Items.COBBLESTONE) || stack.is(Items.COBBLED_DEEPSLATE)
                || stack.is(Items.STONE) || stack.is(Items.DEEPSLATE) || stack.is(ItemTags.PLANKS))
                && item.getBlock().defaultBlockState().isCollisionShapeFullBlock(level, pos);
    }
}
