/*
 * Runs one rental citizen's job of obtaining a given product from animals, dropped items or
 * matching blocks, one server tick at a time. Each call to tick looks up the product's task, then
 * first finishes any loot walk, honours the action cooldown and checks for the input item and
 * inventory room before picking a branch. Block tasks scan a fixed box around the citizen in
 * slices of 128 positions per call and break the nearest match. Other tasks pick a nearby entity,
 * claim it in AnimalRegistry, walk to it with stall detection and a long-range fallback, then pick
 * it up, hit it or use an input item on it through a fake player. Failed targets sit in a short
 * timed rejection list, and player notices are rate-limited.
 */
package com.fenravan.iv.citizen;

import com.fenravan.iv.world.AnimalRegistry;
import com.fenravan.iv.world.AnimalSightingIndex;
import com.fenravan.iv.world.entity.RentalCitizenEntity;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.AbortableIterationConsumer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.MushroomCow;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

/**
 * Holds per-citizen state between ticks, so one instance should stay with one citizen and one
 * level.
 */
final class RentalAnimalTaskWorker
{
    /**
     * Callback that turns a translation key and its arguments into a message; it is only reached
     * through say, so it fires at most once per REJECT_TICKS.
     */
    interface Notice
    {
        void send(String key, Object... args);
    }

    /**
     * SCAN_INTERVAL and the other tick counts are game ticks; LONG_RANGE_SQR is 576, so 24 blocks
     * is the switch point to stepping toward a fixed site.
     */
    private static final int SCAN_RADIUS = 48;
    private static final int SCAN_BUDGET = 128;
    private static final int SCAN_INTERVAL = 40;
    private static final int REJECT_TICKS = 600;
    private static final int KNOWN_SIGHTING_RADIUS = 200;
    private static final double LONG_RANGE_SQR = 24 * 24;
    private static final int NO_MOVEMENT_LIMIT = 200;
    private static final double APPROACH_TARGET_REFRESH_SQR = 8 * 8;
    private static final int STALE_SIGHTING_DROPS_PER_TICK = 8;
    private static final int LOOT_COLLECT_TICKS = 40;
    private static final double LOOT_ARRIVED_SQR = 1.5 * 1.5;
    private static final int BLOCK_SCAN_HORIZONTAL_RADIUS = 24;
    private static final int BLOCK_SCAN_VERTICAL_RADIUS = 12;
    private static final int BLOCK_SCAN_BUDGET = 128;

    /**
     * Returns whether a step toward the target was issued; every caller treats false as being
     * unable to move there.
     */
    interface LongRangeStep { boolean toward(BlockPos target); }

    private final RentalCitizenEntity citizen;
    private final ServerLevel level;
    private final Predicate<BlockPos> accessible;
    private final Notice notice;
    private final LongRangeStep longRangeStep;
    /**
     * Insertion-ordered map from entity UUID to the game time until which it is skipped, capped at
     * 32 by evicting the oldest-inserted entry.
     */
    private final Map<UUID, Long> rejected = new LinkedHashMap<>();
    /**
     * UUID of the claimed entity, resolved again each tick because the entity may unload or die
     * between ticks.
     */
    private UUID target;
    private Item activeProduct;
    private long nextScan;
    private long nextAction;
    private long nextNotice;
    private long lastProgressTick;
    private Vec3 progressPosition;
    private BlockPos travelSite;
    private BlockPos targetApproachSite;
    private long navigationProgressRevision;
    private BlockPos lootSite;
    private long lootDeadline;
    /**
     * Product count in the inventory when a kill or break happened; any rise above it ends the
     * loot walk.
     */
    private int lootBaselineCount;
    private BlockPos blockTarget;
    /**
     * Non-null while a block scan is in progress; the scan is anchored at this position even if
     * the citizen moves.
     */
    private BlockPos blockScanOrigin;
    private BlockPos blockScanBest;
    private int blockScanCursor;
    private double blockScanBestDistance;
    /**
     * Integer.MIN_VALUE marks "no chunk cached", because no real chunk coordinate can equal it.
     */
    private int blockScanChunkX = Integer.MIN_VALUE;
    private int blockScanChunkZ = Integer.MIN_VALUE;
    private boolean blockScanChunkLoaded;
    private FakePlayer actor;

    RentalAnimalTaskWorker(
        RentalCitizenEntity citizen,
        ServerLevel level,
        Predicate<BlockPos> accessible,
        Notice notice,
        LongRangeStep longRangeStep
    ) {
        this.citizen = citizen;
        this.level = level;
        this.accessible = accessible;
        this.notice = notice;
        this.longRangeStep = longRangeStep;
        // Staggers the first scan by the UUID hash so citizens don't all scan on the same tick;
        // for a hash of -7, floorMod gives 33, so the first scan comes 33 ticks later.
        this.nextScan = level.getGameTime() + Math.floorMod(citizen.getUUID().hashCode(), SCAN_INTERVAL);
    }

    void reset() {
        releaseTarget();
        activeProduct = null;
        travelSite = null;
        targetApproachSite = null;
        lootSite = null;
        resetBlockSearch();
    }

    /**
     * Entities never deferred default to time 0, so they always pass; deferred ones pass again
     * once their expiry time is reached.
     */
    boolean canTry(UUID entityId) { return level.getGameTime() >= rejected.getOrDefault(entityId, 0L); }

    /**
     * The first key of a LinkedHashMap is its oldest insertion, so a full map drops the entry
     * recorded longest ago.
     */
    void defer(Entity entity) {
        if (rejected.size() >= 32) {
            rejected.remove(rejected.keySet().iterator().next());
        }
        rejected.put(entity.getUUID(), level.getGameTime() + REJECT_TICKS);
    }

    /**
     * Returns false only when the product has no task or the required input item is missing; in
     * every other case the tick is consumed and true is returned.
     */
    boolean tick(Item product, String preference) {
        var key = BuiltInRegistries.ITEM.getKey(product).toString();
        RentalAnimalProducts.Task task = RentalAnimalProducts.forItem(key);
        if (task == null) return false;
        // Switching products discards the old target, loot site and any half-done block scan.
        if (activeProduct != product) {
            reset();
            activeProduct = product;
        }

        long now = level.getGameTime();
        // Loot collection runs before the cooldown check, so the citizen keeps walking to drops
        // during the pause after a kill.
        if (collectKillLoot(product, now)) {
            return true;
        }
        if (now < nextAction) {
            return true;
        }

        // An empty input string means the task needs no item; otherwise the name is looked up in
        // the default namespace.
        var inputId = task.input().isEmpty() ? null : BuiltInRegistries.ITEM.get(
            ResourceLocation.withDefaultNamespace(task.input()));
        if (inputId != null && findInput(inputId) < 0) {
            releaseTarget();
            return false;
        }
        // Only room for one stack of the product is checked; when full, the citizen drops its
        // target and waits one scan interval.
        if (!citizen.getInventory().canAddItem(new ItemStack(product))) {
            say("rental.animal.inventory_full", product.getDescription());
            releaseTarget();
            nextAction = now + SCAN_INTERVAL;
            return true;
        }

        if (task.action() == RentalAnimalProducts.Action.BREAK_BLOCK) {
            return tickBreakBlock(product, now);
        }

        Entity found = target == null ? null : level.getEntity(target);
        // Re-validating each tick drops a target that has died, unloaded, wandered out of the
        // accessible area or become leashed or tamed.
        if (!valid(found, product, task, preference)) {
            releaseTarget();
            found = null;
        }
        if (found == null) {
            // Scans happen at most once per SCAN_INTERVAL; between scans a citizen without a
            // target just waits.
            if (now < nextScan) return true;
            nextScan = now + SCAN_INTERVAL;
            found = findTarget(product, task, preference);
            if (found == null) {
                // With nothing in range, the citizen may head for a remembered sighting before
                // telling the player there is no target.
                if (travelToKnownSighting(task, preference, now)) return true;
                say(task.action() == RentalAnimalProducts.Action.PICKUP
                    ? "rental.animal.wait_drop" : "rental.animal.no_target", product.getDescription());
                citizen.stopManagedNavigation();
                return true;
            }
            // A fresh target restarts stall tracking from the current position and navigation
            // revision.
            target = found.getUUID();
            travelSite = null;
            targetApproachSite = null;
            progressPosition = citizen.position();
            lastProgressTick = now;
            navigationProgressRevision = citizen.getSmartNavigation().getProgressRevision();
        }

        // Progress counts as moving at least about 0.71 blocks (squared distance 0.5) from the
        // last marked spot, or as any change in the navigation's progress revision.
        if (citizen.position().distanceToSqr(progressPosition) >= 0.5) {
            progressPosition = citizen.position();
            lastProgressTick = now;
        }
        long currentNavigationRevision = citizen.getSmartNavigation().getProgressRevision();
        if (currentNavigationRevision != navigationProgressRevision) {
            navigationProgressRevision = currentNavigationRevision;
            lastProgressTick = now;
        }
        // Acting needs the target within 2 blocks (squared distance 4) and in line of sight;
        // otherwise the citizen keeps approaching.
        if (citizen.distanceToSqr(found) > 4 || !citizen.hasLineOfSight(found)) {
            if (targetApproachSite != null) {
                if (continueFixedApproach(found, now)) return true;
                targetApproachSite = null;
            }
            // After 200 ticks without progress, a fixed-site approach is tried once before the
            // target is rejected as unreachable.
            if (now - lastProgressTick >= NO_MOVEMENT_LIMIT) {
                if (beginFixedApproach(found, now)) return true;
                rejectTarget();
                say("rental.animal.unreachable", product.getDescription());
                return true;
            }
            // Past 24 blocks the fixed-site stepper is preferred; ordinary navigation is used only
            // when it can't start.
            if (citizen.distanceToSqr(found) > LONG_RANGE_SQR && beginFixedApproach(found, now)) return true;
            if (!citizen.smartNavigateTo(found, 1.0)) {
                if (beginFixedApproach(found, now)) return true;
                rejectTarget();
                say("rental.animal.unreachable", product.getDescription());
            }
            return true;
        }

        travelSite = null;
        targetApproachSite = null;
        citizen.stopManagedNavigation();
        citizen.getLookControl().setLookAt(found, 30.0F, 30.0F);
        // A copy of the stack is inserted so that a partial fit leaves the rest lying on the
        // ground as the remainder.
        if (found instanceof ItemEntity item) {
            ItemStack remainder = citizen.getInventory().addItem(item.getItem().copy());
            if (remainder.isEmpty()) item.discard();
            else item.setItem(remainder);
            releaseTarget();
            nextAction = now + 5;
            return true;
        }
        // Hunting deals 3 damage per hit every 12 ticks; rabbit feet are hit as a player attack
        // from the fake player, all other prey as a mob attack from the citizen.
        if (task.action() == RentalAnimalProducts.Action.HUNT && found instanceof LivingEntity living) {
            citizen.swing(InteractionHand.MAIN_HAND);
            var source = product == Items.RABBIT_FOOT
                ? living.damageSources().playerAttack(interactionActor())
                : living.damageSources().mobAttack(citizen);
            if (!living.hurt(source, 3.0F)) {
                rejectTarget();
                say("rental.animal.interaction_denied", product.getDescription());
                return true;
            }
            nextAction = now + 12;
            lastProgressTick = now;
            // On a kill, the death spot becomes a loot site for up to 40 ticks, and the next scan
            // is brought forward to 20 ticks.
            if (!living.isAlive()) {
                lootSite = living.blockPosition().immutable();
                lootDeadline = now + LOOT_COLLECT_TICKS;
                lootBaselineCount = countInInventory(product);
                releaseTarget();
                nextScan = now + SCAN_INTERVAL / 2L;
            }
            return true;
        }
        // Every other action uses one input item on the entity; success frees the target for the
        // next one after half a scan interval.
        if (inputId != null && interactWithRealInput(found, inputId)) {
            citizen.swing(InteractionHand.MAIN_HAND);
            releaseTarget();
            nextAction = now + SCAN_INTERVAL / 2L;
        } else {
            rejectTarget();
            say("rental.animal.interaction_denied", product.getDescription());
        }
        return true;
    }

    private Entity findTarget(Item product, RentalAnimalProducts.Task task, String preference) {
        long now = level.getGameTime();
        // Expired rejections are purged here, so the map only shrinks when a scan runs.
        rejected.entrySet().removeIf(entry -> now >= entry.getValue());
        List<Entity> candidates = new ArrayList<>();
        int[] inspected = {0};
        AbortableIterationConsumer<Entity> collect = entity -> {
            // Each valid entity seen is recorded as a sighting, even when it is rejected or
            // claimed by another worker, so travel can find it later.
            if (valid(entity, product, task, preference)) {
                AnimalSightingIndex.get().remember(level, entity);
                if (!rejected.containsKey(entity.getUUID())
                    && !AnimalRegistry.get().isAssigned(entity.getUUID())) candidates.add(entity);
            }
            // The budget counts every entity visited, valid or not, so a crowded area may end the
            // scan before the nearest match is reached.
            return ++inspected[0] >= SCAN_BUDGET
                ? AbortableIterationConsumer.Continuation.ABORT
                : AbortableIterationConsumer.Continuation.CONTINUE;
        };
        AABB scanBox = citizen.getBoundingBox().inflate(SCAN_RADIUS);
        if (task.action() == RentalAnimalProducts.Action.PICKUP) {
            level.getEntities().get(EntityTypeTest.forClass(ItemEntity.class), scanBox, collect::accept);
        } else {
            level.getEntities().get(EntityTypeTest.forClass(Mob.class), scanBox, collect::accept);
        }
        // Dropped items sort ahead of living entities, then by distance; the first candidate whose
        // claim succeeds is taken, so a contested nearest one falls through to the next.
        candidates.sort(Comparator.comparingInt((Entity entity) -> entity instanceof ItemEntity ? 0 : 1)
            .thenComparingDouble(citizen::distanceToSqr));
        for (Entity candidate : candidates) {
            if (AnimalRegistry.get().tryAssign(citizen.getUUID(), candidate.getUUID())) return candidate;
        }
        return null;
    }

    private boolean tickBreakBlock(Item product, long now) {
        if (!validBlockTarget(product, blockTarget)) blockTarget = null;
        if (blockTarget == null) {
            // A scan already in progress continues every tick; a new scan waits for nextScan.
            if (blockScanOrigin == null && now < nextScan) return true;
            blockTarget = scanForProductBlock(product);
            if (blockTarget == null) {
                // Null with a live scan origin only means the scan isn't finished yet, so no
                // notice is sent.
                if (blockScanOrigin == null) {
                    say("rental.animal.no_target", product.getDescription());
                    nextScan = now + SCAN_INTERVAL;
                }
                return true;
            }
        }

        Vec3 targetCenter = Vec3.atCenterOf(blockTarget);
        if (citizen.position().distanceToSqr(targetCenter) > 4 || !hasLineOfSight(blockTarget)) {
            // Beyond 24 blocks only the long-range stepper is used; closer in, ordinary navigation
            // is tried first and the stepper is the fallback.
            boolean moving = citizen.blockPosition().distSqr(blockTarget) > LONG_RANGE_SQR
                ? longRangeStep != null && longRangeStep.toward(blockTarget)
                : citizen.smartNavigateTo(blockTarget, 1.0);
            if (!moving && longRangeStep != null) {
                moving = longRangeStep.toward(blockTarget);
            }
            if (!moving) {
                blockTarget = null;
                resetBlockScan();
                nextScan = now + SCAN_INTERVAL;
                say("rental.animal.unreachable", product.getDescription());
            }
            return true;
        }

        citizen.stopManagedNavigation();
        citizen.getLookControl().setLookAt(targetCenter.x, targetCenter.y, targetCenter.z);
        BlockPos breakPos = blockTarget;
        // The block is checked again right before breaking, and destroyBlock is asked to drop
        // items so that the loot walk can collect them.
        if (!validBlockTarget(product, breakPos) || !level.destroyBlock(breakPos, true, citizen)) {
            blockTarget = null;
            resetBlockScan();
            nextScan = now + SCAN_INTERVAL;
            say("rental.animal.interaction_denied", product.getDescription());
            return true;
        }
        citizen.swing(InteractionHand.MAIN_HAND);
        lootSite = breakPos.immutable();
        lootDeadline = now + LOOT_COLLECT_TICKS;
        lootBaselineCount = countInInventory(product);
        blockTarget = null;
        resetBlockScan();
        nextAction = now + 5;
        return true;
    }

    private BlockPos scanForProductBlock(Item product) {
        // The block sharing the item's registry key is the target; an item whose key resolves to
        // air has no block to break.
        Block productBlock = BuiltInRegistries.BLOCK.get(BuiltInRegistries.ITEM.getKey(product));
        if (productBlock == Blocks.AIR) {
            resetBlockScan();
            return null;
        }
        if (blockScanOrigin == null) {
            blockScanOrigin = citizen.blockPosition().immutable();
            blockScanCursor = 0;
            blockScanBest = null;
            blockScanBestDistance = Double.MAX_VALUE;
            blockScanChunkX = Integer.MIN_VALUE;
            blockScanChunkZ = Integer.MIN_VALUE;
        }

        int horizontalSpan = BLOCK_SCAN_HORIZONTAL_RADIUS * 2 + 1;
        int verticalSpan = BLOCK_SCAN_VERTICAL_RADIUS * 2 + 1;
        // The box is 49 by 49 by 25, or 60025 positions, so at 128 per call a full scan takes 469
        // calls.
        int total = horizontalSpan * horizontalSpan * verticalSpan;
        int end = Math.min(total, blockScanCursor + BLOCK_SCAN_BUDGET);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        while (blockScanCursor < end) {
            // The cursor packs the (dx, dz, dy) offset, with dy varying fastest.
            int packed = blockScanCursor++;
            // For example, cursor 26 gives dy = 26 % 25 - 12 = -11, then packed 1 gives dz = 1 -
            // 24 = -23 and dx = 0 - 24 = -24.
            int dy = packed % verticalSpan - BLOCK_SCAN_VERTICAL_RADIUS;
            packed /= verticalSpan;
            int dz = packed % horizontalSpan - BLOCK_SCAN_HORIZONTAL_RADIUS;
            int dx = packed / horizontalSpan - BLOCK_SCAN_HORIZONTAL_RADIUS;
            cursor.set(blockScanOrigin.getX() + dx, blockScanOrigin.getY() + dy,
                blockScanOrigin.getZ() + dz);
            int chunkX = cursor.getX() >> 4;
            int chunkZ = cursor.getZ() >> 4;
            // Because dy varies fastest, runs of 25 positions share a column, so the loaded-chunk
            // check is cached instead of repeated per block.
            if (chunkX != blockScanChunkX || chunkZ != blockScanChunkZ) {
                blockScanChunkX = chunkX;
                blockScanChunkZ = chunkZ;
                blockScanChunkLoaded = level.getChunkSource().getChunkNow(chunkX, chunkZ) != null;
            }
            // getChunkNow doesn't load chunks, so blocks in unloaded chunks are skipped rather
            // than forcing a load.
            if (!blockScanChunkLoaded
                || !accessible.test(cursor)
                || !level.getBlockState(cursor).is(productBlock)) continue;
            double distance = cursor.distSqr(blockScanOrigin);
            // A strict comparison keeps the first match found when distances tie.
            if (distance < blockScanBestDistance) {
                blockScanBestDistance = distance;
                blockScanBest = cursor.immutable();
            }
        }
        // A result is only handed out after the whole box is covered; the scan state is then
        // cleared for the next search.
        if (blockScanCursor < total) return null;
        BlockPos result = blockScanBest;
        resetBlockScan();
        return result;
    }

    private boolean validBlockTarget(Item product, BlockPos pos) {
        if (pos == null || !accessible.test(pos)
            || level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null) return false;
        Block productBlock = BuiltInRegistries.BLOCK.get(BuiltInRegistries.ITEM.getKey(product));
        return productBlock != Blocks.AIR && level.getBlockState(pos).is(productBlock);
    }

    private boolean hasLineOfSight(BlockPos pos) {
        Vec3 from = citizen.getEyePosition();
        BlockHitResult hit = level.clip(new ClipContext(from, Vec3.atCenterOf(pos),
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, citizen));
        // The ray runs from the citizen's eyes to the block centre against collision shapes,
        // ignoring fluids; it counts as clear if nothing is hit or the first hit is the target
        // block.
        return hit.getType() == HitResult.Type.MISS || hit.getBlockPos().equals(pos);
    }

    private void resetBlockSearch() {
        blockTarget = null;
        resetBlockScan();
    }

    private void resetBlockScan() {
        blockScanOrigin = null;
        blockScanBest = null;
        blockScanCursor = 0;
        blockScanChunkX = Integer.MIN_VALUE;
        blockScanChunkZ = Integer.MIN_VALUE;
        blockScanChunkLoaded = false;
    }

    private boolean travelToKnownSighting(
        RentalAnimalProducts.Task task, String preference, long now
    ) {
        // Dropped-item tasks never travel to sightings, and nothing travels without a stepper.
        if (longRangeStep == null || task.action() == RentalAnimalProducts.Action.PICKUP) return false;
        // A new site is chosen when none is set, when the citizen is within 24 blocks of the
        // current one, or when progress has stalled for 200 ticks.
        if (travelSite == null
            || citizen.blockPosition().distSqr(travelSite) <= LONG_RANGE_SQR
            || (now - lastProgressTick >= NO_MOVEMENT_LIMIT)) {
            travelSite = null;
            for (int attempt = 0; attempt < STALE_SIGHTING_DROPS_PER_TICK; attempt++) {
                // The sighting filter checks only type and preference, passing false for baby,
                // named, leashed and tame, so those are judged on arrival.
                AnimalSightingIndex.Sighting sighting = AnimalSightingIndex.get().nearest(level,
                    citizen.blockPosition(), known -> RentalAnimalProducts.accepts(task,
                        BuiltInRegistries.ENTITY_TYPE.getKey(known.type()).getPath(), preference,
                        false, false, false, false), KNOWN_SIGHTING_RADIUS, citizen.getUUID());
                if (sighting == null) return false;
                // Sightings within 24 blocks lie inside the scan that just found nothing, so they
                // are forgotten as stale, up to 8 per call.
                if (citizen.blockPosition().distSqr(sighting.pos()) <= LONG_RANGE_SQR) {
                    AnimalSightingIndex.get().forget(sighting.id());
                    continue;
                }
                travelSite = sighting.pos();
                progressPosition = citizen.position();
                lastProgressTick = now;
                break;
            }
            if (travelSite == null) return false;
        }
        if (!accessible.test(travelSite)
            || !longRangeStep.toward(travelSite)) {
            travelSite = null;
            return false;
        }
        // releaseTarget clears progressPosition, so it may be null here.
        if (progressPosition == null) progressPosition = citizen.position();
        if (citizen.position().distanceToSqr(progressPosition) >= 0.5) {
            progressPosition = citizen.position();
            lastProgressTick = now;
        }
        return true;
    }

    private boolean beginFixedApproach(Entity entity, long now) {
        if (longRangeStep == null || entity == null || !entity.isAlive()) return false;
        // The entity's current block is frozen as the destination instead of chasing it every
        // tick.
        targetApproachSite = entity.blockPosition().immutable();
        if (!accessible.test(targetApproachSite)
            || !longRangeStep.toward(targetApproachSite)) {
            targetApproachSite = null;
            return false;
        }
        navigationProgressRevision = citizen.getSmartNavigation().getProgressRevision();
        lastProgressTick = now;
        return true;
    }

    private boolean continueFixedApproach(Entity entity, long now) {
        if (longRangeStep == null || targetApproachSite == null) return false;
        // The site is only refreshed once the entity drifts more than 8 blocks from it; a drift of
        // 9 blocks gives 81 > 64.
        if (entity.blockPosition().distSqr(targetApproachSite) > APPROACH_TARGET_REFRESH_SQR) {
            targetApproachSite = entity.blockPosition().immutable();
        }
        if (!accessible.test(targetApproachSite)
            || !longRangeStep.toward(targetApproachSite)) return false;
        long revision = citizen.getSmartNavigation().getProgressRevision();
        if (revision != navigationProgressRevision) {
            navigationProgressRevision = revision;
            lastProgressTick = now;
        }
        return true;
    }

    /**
     * Entry points for callers outside this class; a failed continuation also clears the site so
     * the next call starts over.
     */
    boolean continueFixedApproachTo(Entity entity) {
        if (targetApproachSite == null) return false;
        if (continueFixedApproach(entity, level.getGameTime())) return true;
        targetApproachSite = null;
        return false;
    }

    boolean beginFixedApproachTo(Entity entity) {
        return beginFixedApproach(entity, level.getGameTime());
    }

    void clearFixedApproach() { targetApproachSite = null; }

    private boolean valid(
        Entity entity, Item product, RentalAnimalProducts.Task task, String preference
    ) {
        // Entities in unloaded chunks or outside the accessible area are invalid for every task.
        if (entity == null || entity.isRemoved() || !entity.isAlive() || level.getChunkSource()
            .getChunkNow(entity.blockPosition().getX() >> 4,
                entity.blockPosition().getZ() >> 4) == null
            || !accessible.test(entity.blockPosition())) return false;
        if (entity instanceof ItemEntity item) {
            UUID pickupOwner = item.getTarget();
            // A dropped item qualifies once its pickup delay is over, if it matches the product
            // and is reserved for nobody, the owner or this citizen.
            return !item.hasPickUpDelay()
                && item.getItem().is(product)
                && (pickupOwner == null || pickupOwner.equals(citizen.getOwnerUUID())
                    || pickupOwner.equals(citizen.getUUID()));
        }
        if (task.action() == RentalAnimalProducts.Action.PICKUP || !(entity instanceof LivingEntity living)) {
            return false;
        }
        boolean leashed = entity instanceof Mob mob && mob.isLeashed();
        boolean tame = entity instanceof TamableAnimal animal && animal.isTame();
        var entityId = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).getPath();
        if (!RentalAnimalProducts.accepts(task, entityId, preference, living.isBaby(),
            entity.hasCustomName(), leashed, tame)) return false;
        // Stew tasks additionally require a red mooshroom.
        return task.action() != RentalAnimalProducts.Action.STEW
            || entity instanceof MushroomCow cow && cow.getVariant() == MushroomCow.MushroomType.RED;
    }

    private int findInput(Item input) {
        for (int slot = 0; slot < citizen.getInventory().getContainerSize(); slot++) {
            if (citizen.getInventory().getItem(slot).is(input)) return slot;
        }
        return -1;
    }

    private int countInInventory(Item item) {
        int count = 0;
        for (int slot = 0; slot < citizen.getInventory().getContainerSize(); slot++) {
            ItemStack stack = citizen.getInventory().getItem(slot);
            if (stack.is(item)) count += stack.getCount();
        }
        return count;
    }

    /**
     * Returns true while a loot walk is active, so tick does nothing else that call; the walk ends
     * on the deadline, an inaccessible site, or once the product count exceeds the baseline.
     */
    private boolean collectKillLoot(Item product, long now) {
        if (lootSite == null) return false;
        if (now >= lootDeadline
            || !accessible.test(lootSite)
            || countInInventory(product) > lootBaselineCount) {
            lootSite = null;
            return false;
        }
        // BlockPos distSqr uses whole-block offsets, so (1,1,0) with 2 counts as arrived and
        // (1,1,1) with 3 does not.
        if (citizen.blockPosition().distSqr(lootSite) > LOOT_ARRIVED_SQR) {
            if (!citizen.smartNavigateTo(lootSite, 1.0)) {
                lootSite = null;
                return false;
            }
            return true;
        }
        citizen.stopManagedNavigation();
        return true;
    }

    boolean interactWithRealInput(Entity entity, Item input) {
        int slot = findInput(input);
        if (slot < 0) return false;
        ItemStack original = citizen.getInventory().getItem(slot);
        interactionActor();
        // Clearing first keeps items from an earlier interaction out of this one's outputs.
        actor.getInventory().clearContent();
        actor.getAbilities().instabuild = false;
        actor.setPos(citizen.position());
        actor.setItemInHand(InteractionHand.MAIN_HAND, original.copyWithCount(1));
        boolean success = actor.interactOn(entity, InteractionHand.MAIN_HAND).consumesAction();
        // For buckets and bowls, the interaction only counts if the held stack changed from the
        // single input.
        if (input == Items.BUCKET || input == Items.BOWL) {
            success &= !ItemStack.matches(
                original.copyWithCount(1),
                actor.getItemInHand(InteractionHand.MAIN_HAND)
            );
        }
        if (success) {
            citizen.getInventory().removeItem(slot, 1);
            // The main-hand stack is part of the fake player's inventory, so whatever the
            // interaction left in hand is carried back along with any other outputs; overflow is
            // dropped and reserved for the owner.
            for (int index = 0; index < actor.getInventory().getContainerSize(); index++) {
                ItemStack output = actor.getInventory().getItem(index);
                if (!output.isEmpty()) {
                    ItemStack remainder = citizen.getInventory().addItem(output.copy());
                    if (!remainder.isEmpty()) {
                        ItemEntity drop = citizen.spawnAtLocation(remainder);
                        if (drop != null) drop.setTarget(citizen.getOwnerUUID());
                    }
                }
            }
        }
        actor.getInventory().clearContent();
        return success;
    }

    private FakePlayer interactionActor() {
        if (actor == null) {
            // Created once per worker with the citizen's UUID and reused; each use moves it to the
            // citizen.
            actor = new FakePlayer(level, new GameProfile(citizen.getUUID(), "[RentalCitizen]"));
        }
        actor.setPos(citizen.position());
        return actor;
    }

    private void say(String key, Object... args) {
        long now = level.getGameTime();
        // One shared cooldown covers all keys, so a notice raised during the 600 ticks after
        // another is dropped, not queued.
        if (now < nextNotice) return;
        nextNotice = now + REJECT_TICKS;
        notice.send(key, args);
    }

    /**
     * Rejecting also postpones the next scan and stops navigation, so the citizen doesn't keep
     * walking toward the abandoned target.
     */
    private void rejectTarget() {
        if (target != null) {
            if (rejected.size() >= 32) rejected.remove(rejected.keySet().iterator().next());
            rejected.put(target, level.getGameTime() + REJECT_TICKS);
        }
        releaseTarget();
        nextScan = level.getGameTime() + SCAN_INTERVAL;
        citizen.stopManagedNavigation();
    }

    private void releaseTarget() {
        // The registry claim is released only while a target is held; the release is keyed by the
        // citizen, not the entity.
        if (target != null) AnimalRegistry.get().releaseWorker(citizen.getUUID());
        target = null;
        progressPosition = null;
        targetApproachSite = null;
    }
}
