/*
 * Lumberjack worker that claims trees inside a two-corner work area, climbs them on ladders it
 * places, fells their logs from the top down, replants saplings, and moves wood, saplings and
 * tools between its backpack and nearby chests or barrels. ObjanimTreeWorkGoal (priority 7) works
 * targets through ObjanimTreeWorkBridge while that bridge is available; LumberjackWorkGoal
 * (priority 9) runs the block-based cycle of fetch, deposit, scan, approach, climb, cut, descend
 * and replant, and takes over replants the first goal queues. Trees are claimed in TreeRegistry
 * under this entity's UUID and released or unregistered as targets are dropped. World reads check
 * for an already-loaded chunk first, and scans resume from stored cursors under per-call budgets.
 */
package com.fenravan.iv.world.entity;

import com.fenravan.iv.IntelligentVillagers;
import com.fenravan.iv.performance.ChunkScanScheduler;
import com.fenravan.iv.util.InventoryUtils;
import com.fenravan.iv.util.RegistryChunkScanHelper;
import com.fenravan.iv.world.TreeRegistry;
import com.fenravan.iv.world.level.block.entity.LumberjackHutBlockEntity;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShearsItem;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.IItemHandler;
import com.fenravan.iv.util.BlockPredicates;
import com.fenravan.iv.world.entity.goal.SawmillWorkGoal;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import com.fenravan.iv.compat.CompatUtil;
import com.fenravan.iv.util.EntityNbtHelper;
import com.fenravan.iv.world.entity.lumberjack.LumberjackWorkActorCache;
import com.fenravan.iv.world.inventory.LumberjackMenu;
import java.util.LinkedHashMap;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.AbortableIterationConsumer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.BeehiveBlock;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.CommonHooks;
import com.fenravan.iv.client.render.WorkToolAnimator;
import com.fenravan.iv.compat.objanim.ObjanimToolPolicy;
import com.fenravan.iv.compat.objanim.ObjanimTreeWorkBridge;
import com.fenravan.iv.pathfinding.WorkInteractionHelper;
import com.fenravan.iv.world.entity.lumberjack.LumberjackWorkAreaPolicy;
import java.util.EnumSet;
import java.util.Optional;
import net.minecraft.world.entity.ai.goal.Goal;
import com.fenravan.iv.compat.objanim.ObjanimFollowupPolicy;
import com.fenravan.iv.compat.objanim.ObjanimStumpResumePolicy;
import com.fenravan.iv.compat.objanim.ObjanimWorkCadence;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Map;
import net.minecraft.util.Mth;
import com.fenravan.iv.citizen.needs.VillagerStateManager;
import java.util.LinkedHashSet;
import javax.annotation.Nullable;
import java.util.Set;
import net.minecraft.core.Vec3i;
import com.fenravan.iv.pathfinding.NavigationCommandRouter;

/**
 * Implements MenuProvider so mobInteract can open a LumberjackMenu for this entity. The menu is
 * bound to the entity's network id, and mobInteract writes that same id into the opening buffer so
 * the client side can find the entity again.
 */
public class LumberjackEntity extends BaseWorkerEntity implements MenuProvider {

    /**
     * Primary storage, tried first for deposits and, through resolveToolStorage, for tools. It can
     * be set directly, seeded from the first hut-registered storage when unset, or replaced by the
     * nearest scanned chest or barrel when it is unset or equal to the hut position.
     * setLumberjackChest and the hut seeding also point the ladder helper at it.
     */
    private BlockPos lumberjackChest = null;
    /**
     * Raised when a shears lookup finds none, when a use breaks them, or when leaves are broken
     * bare-handed. On arrival at tool storage the work goal recomputes it from the cached shears
     * count. While it is set the work goal counts shears as missing and heads for storage unless
     * it is already within 4 blocks of its target.
     */
    private boolean needsShears = false;

    /**
     * Known chests and barrels, at most 128 entries. startStorageScan clears and reseeds it, the
     * incremental scan appends to it and sorts it nearest-first when it finishes, and
     * findStorageWithSpace removes entries whose block is no longer a chest or barrel.
     */
    private List<BlockPos> cachedStorages = new ArrayList<>();
    /**
     * True once a full storage scan has finished. Deposit paths clear it when depositable items
     * are left over or no storage has room, so the next deposit attempt starts a fresh scan.
     */
    private boolean storageScanned = false;
    /**
     * Ticks until the work goal may start another storage scan; set to 600 when a scan completes,
     * counted down each goal tick, and zeroed by toggle and trySetWorkArea.
     */
    private int storageScanCooldown = 0;

    /**
     * Tree bases handed back by the registry page query or by the direct block scan. getNextTree
     * validates and assigns them before use, and releaseAllPendingTreeClaims releases every entry
     * before a new scan pass, on area change and on removal.
     */
    private List<BlockPos> pendingTrees = new ArrayList<>();
    /**
     * Ticks until startTreeScan may run again. startTreeScan chooses the value from how its pass
     * went, the work goal counts it down, and abandonCurrentTree keeps it at 100 or more.
     */
    private int treeScanCooldown = 0;
    /**
     * Tree type filter as a TreeRegistry type code: 0 accepts every type; any other value
     * restricts the direct scan, getNextTree, registry claims and the bridge goal's required
     * species to that type.
     */
    private byte desiredTreeType = 0;
    /**
     * Cleared at the end of each startTreeScan pass and shown in the work goal's periodic debug
     * line.
     */
    private boolean scanInProgress = false;
    /**
     * Resume point handed to RegistryChunkScanHelper, so successive passes schedule chunk scans
     * for later chunks of the area instead of the same first few.
     */
    private int registryChunkScanCursor = 0;
    /**
     * Cursor for TreeRegistry.claimNearestTreePage. startTreeScan seeds it with a UUID-derived
     * start chunk in the high 32 bits when a sweep begins, then stores each page's nextCursor.
     */
    private long registryTreeQueryCursor = 0L;
    /**
     * Chunks of the current registry sweep still to page through. At zero the next pass begins a
     * new sweep from a fresh start chunk; a successful claim forces it to zero.
     */
    private int registryTreeChunksRemaining = 0;

    /**
     * Resume position of the incremental chest and barrel scan. tickStorageScan advances Y
     * fastest, then Z, then X, so it can stop after its probe budget and continue on the next tick
     * from exactly this block.
     */
    private int storageScanX = 0, storageScanY = 0, storageScanZ = 0;
    /**
     * True from startStorageScan until the tick whose probes walk past the last X column of the
     * box.
     */
    private boolean storageScanInProgress = false;

    /**
     * Horizontal direction from the trunk to the ladder column of the current tree. Rungs sit at
     * trunk.relative(side) at each height and lean on the trunk face, which is why helpers get the
     * opposite direction as the wall.
     */
    private Direction currentTreeLadderSide = null;

    /**
     * Lowest claimed log of the tree being worked; the trunk column at its X and Z is where the
     * ladder column is built. The work goal also reads it as the claimed base when its own
     * treeBase is null.
     */
    private BlockPos currentTreeBase = null;
    /**
     * Work-area corners in any order. Every consumer takes min and max per axis, and isInWorkArea
     * widens the vertical range by 5 blocks below and 30 above the corners.
     */
    private BlockPos areaA = null;
    private BlockPos areaB = null;

    /**
     * Hut the worker belongs to. Its registered storages seed the storage cache, and its position
     * centres the storage scan box when no work area is set.
     */
    private BlockPos assignedLumberjackHutPos = null;

    /**
     * Decides whether a trunk log must stay because the ladder column still needs it. Only logs in
     * the column at the base X and Z qualify, and only before the climb has finished: one with a
     * ladder beside it on the chosen side, or one between a block below the feet and the top log.
     * Example: base X/Z (10,10), feet at Y 70, top log 72, no ladder: trunk logs at Y 69 to 72 are
     * support, one at Y 66 is not.
     */
    private boolean isSupportLogForLadder(BlockPos logPos, boolean climbedToTop, int topLogY) {
        if (currentTreeBase == null || currentTreeLadderSide == null) {
            return false;
        }

        if (climbedToTop) {
            return false;
        }

        if (logPos.getX() == currentTreeBase.getX() && logPos.getZ() == currentTreeBase.getZ()) {
            BlockPos ladderAtY = new BlockPos(currentTreeBase.getX(), logPos.getY(), currentTreeBase.getZ())
                    .relative(currentTreeLadderSide);
            boolean hasLadder = level().getBlockState(ladderAtY).is(Blocks.LADDER)
                    || getLadderHelper().containsUsableLadder(ladderAtY);
            if (hasLadder) {
                return true;
            }

            // topLogY is -1 when the caller found no logs, which skips this height test.
            if (topLogY >= 0) {
                int myY = (int) getY();
                if (logPos.getY() >= myY - 1 && logPos.getY() <= topLogY) {

                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Returns the live stack, main hand first, then the first backpack slot holding shears, so
     * later damage and equip calls act on the real item rather than a copy; EMPTY when none is
     * carried.
     */
    private ItemStack findShearsStack() {
        ItemStack mainHand = this.getItemBySlot(EquipmentSlot.MAINHAND);
        if (!mainHand.isEmpty() && mainHand.getItem() instanceof ShearsItem) {
            return mainHand;
        }
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack st = inventory.getItem(i);
            if (!st.isEmpty() && st.getItem() instanceof ShearsItem) return st;
        }
        return ItemStack.EMPTY;
    }

    /**
     * Picks the highest-tier shovel, starting from the held one. A backpack shovel replaces the
     * current best only on a strictly higher tier, so ties keep the earlier stack. Example:
     * holding a shovel outside the tier table (rank 0) with a wooden one (rank 1) in the backpack
     * returns the wooden one.
     */
    private ItemStack findBestShovelStack() {
        ItemStack held = getMainHandItem();
        ItemStack best = held.is(ItemTags.SHOVELS) ? held : ItemStack.EMPTY;
        int bestLevel = best.isEmpty() ? -1 : getShovelTierLevel(best.getItem());
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!stack.is(ItemTags.SHOVELS)) continue;
            int level = getShovelTierLevel(stack.getItem());
            if (level > bestLevel) {
                best = stack;
                bestLevel = level;
            }
        }
        return best;
    }

    /**
     * Tier rank for vanilla shovels from wooden 1 to netherite 5; every other item, golden shovels
     * included, ranks 0 and loses to any listed tier.
     */
    private int getShovelTierLevel(Item item) {
        if (item == Items.NETHERITE_SHOVEL) return 5;
        if (item == Items.DIAMOND_SHOVEL) return 4;
        if (item == Items.IRON_SHOVEL) return 3;
        if (item == Items.STONE_SHOVEL) return 2;
        if (item == Items.WOODEN_SHOVEL) return 1;
        return 0;
    }

    private boolean hasShovel() {
        return !findBestShovelStack().isEmpty();
    }

    /**
     * Same ranking as findBestShovelStack over the AXES tag. The returned stack is the live one,
     * so damageBestAxe, getRequiredBreakTicks and equipAxeInMainHand all refer to the same tool.
     */
    private ItemStack findBestAxeStack() {
        ItemStack mainHand = getMainHandItem();
        ItemStack best = mainHand.is(net.minecraft.tags.ItemTags.AXES) ? mainHand : ItemStack.EMPTY;
        // Ranked like the shovels: ties keep the earlier stack, the held one first.
        int bestLevel = best.isEmpty() ? -1 : getAxeTierLevel(best.getItem());
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack st = inventory.getItem(slot);
            if (!st.is(net.minecraft.tags.ItemTags.AXES)) continue;
            int level = getAxeTierLevel(st.getItem());
            if (level > bestLevel) {
                best = st;
                bestLevel = level;
            }
        }
        return best;
    }

    /**
     * Axe tier rank, wooden 1 to netherite 5; any other axe ranks 0.
     */
    private int getAxeTierLevel(Item item) {
        if (item == Items.NETHERITE_AXE) return 5;
        if (item == Items.DIAMOND_AXE) return 4;
        if (item == Items.IRON_AXE) return 3;
        if (item == Items.STONE_AXE) return 2;
        if (item == Items.WOODEN_AXE) return 1;
        return 0;
    }

    /** Null-safe; only positions in full chunks count, so storage work never loads a chunk. */
    private boolean isLoadedStoragePos(BlockPos pos) {
        return pos != null && level() instanceof ServerLevel serverLevel && hasFullChunk(serverLevel, pos);
    }

    /** Tools come from the lumberjack chest, else the supply chest; null when neither is set. */
    private BlockPos resolveToolStorage() {
        return lumberjackChest != null ? lumberjackChest : supply;
    }

    /**
     * Damages whichever axe findBestAxeStack picks, held or in the backpack. The slot handed to
     * hurtAndBreak comes from getEquipmentSlotForItem for that axe, and the inventory is marked
     * dirty because the stack may live in a backpack slot.
     */
    private void damageBestAxe(int amount) {
        ItemStack axe = findBestAxeStack();
        if (axe.isEmpty()) return;
        axe.hurtAndBreak(amount, this, getEquipmentSlotForItem(axe));
        markInventoryDirty();
    }

    /**
     * When no shears are found, needsShears is raised; after damage an emptied stack means the
     * shears broke, which raises it too, so the next tool check sends the worker to storage.
     */
    private void damageShears(int amount) {
        ItemStack shears = findShearsStack();
        if (shears.isEmpty()) {
            needsShears = true;
            return;
        }
        shears.hurtAndBreak(amount, this, getEquipmentSlotForItem(shears));
        if (shears.isEmpty()) needsShears = true;
    }

    /**
     * Moves the best axe into the main hand; nothing happens when no axe is carried.
     */
    private void equipAxeInMainHand() {
        ItemStack axe = findBestAxeStack();
        if (axe.isEmpty()) return;
        moveInventoryToolToMainHand(axe);
    }

    /**
     * Moves the first shears found into the main hand; nothing happens when none are carried.
     */
    private void equipShearsInMainHand() {
        ItemStack shears = findShearsStack();
        if (shears.isEmpty()) return;
        moveInventoryToolToMainHand(shears);
    }

    private void equipShovelInMainHand() {
        ItemStack shovel = findBestShovelStack();
        if (!shovel.isEmpty()) {
            moveInventoryToolToMainHand(shovel);
        }
    }

    /**
     * Puts whatever is held back into the backpack; what does not fit is dropped at the worker's
     * feet. Goals call this when they stop or drop a tree so a tool does not stay in hand.
     */
    private void clearMainHand() {
        ItemStack held = getItemBySlot(EquipmentSlot.MAINHAND);
        if (held.isEmpty()) return;
        this.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        ItemStack remainder = getInventory().addItem(held);
        markInventoryDirty();
        if (!remainder.isEmpty()) {
            addDropToWorld(remainder, blockPosition());
        }
    }

    /**
     * Swaps a backpack stack into the main hand. The slot is found by identity (==), so desired
     * must be the exact stack object stored in the backpack; a copy, or a stack that is already
     * held, leaves everything unchanged. The previously held item is re-added to the backpack,
     * with overflow dropped at the feet.
     */
    private void moveInventoryToolToMainHand(ItemStack desired) {
        ItemStack current = getItemBySlot(EquipmentSlot.MAINHAND);
        if (current == desired) return;

        int sourceSlot = -1;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            if (inventory.getItem(i) == desired) {
                sourceSlot = i;
                break;
            }
        }
        if (sourceSlot < 0) return;

        // The source slot is emptied before the held item is re-added, so that item can land in
        // the slot just freed.
        inventory.setItem(sourceSlot, ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.MAINHAND, desired);
        if (!current.isEmpty()) {
            ItemStack remainder = getInventory().addItem(current);
            if (!remainder.isEmpty()) addDropToWorld(remainder, blockPosition());
        }
        markInventoryDirty();
    }

    private void syncMainHandWithInventory() {
        ItemStack mainHand = getItemBySlot(EquipmentSlot.MAINHAND);
        if (mainHand.isEmpty()) return;
    }

    /**
     * Ladder placement for climbing toward a target depends only on the target log; currentPos is
     * not used.
     */
    @Override
    protected BlockPos findLadderPlacementForTarget(BlockPos currentPos, BlockPos targetPos) {
        return findLadderPlacementForLog(targetPos);
    }

    /**
     * Finds a spot for a new ladder to reach logPos, from feet height up to the log. Ladder-helper
     * caches are cleared first so placement checks read the current world. Pass one uses the
     * chosen side of the current trunk; pass two, per height, tries every side of the column at
     * logPos, then every side of logs within two blocks horizontally. The first placeable spot
     * without a usable ladder wins; null when none.
     */
    private BlockPos findLadderPlacementForLog(BlockPos logPos) {
        getLadderHelper().clearAllCaches();

        int myY = (int) this.getY();
        int targetY = logPos.getY();

        if (currentTreeBase != null && currentTreeLadderSide != null) {
            int trunkX = currentTreeBase.getX();
            int trunkZ = currentTreeBase.getZ();
            for (int y = myY; y <= targetY; y++) {
                BlockPos trunkAtY = new BlockPos(trunkX, y, trunkZ);
                if (!isLog(trunkAtY)) continue;

                BlockPos ladderPos = trunkAtY.relative(currentTreeLadderSide);
                if (getLadderHelper().canPlaceLadderAt(ladderPos)
                        && !getLadderHelper().containsUsableLadder(ladderPos)) {
                    return ladderPos;
                }
            }
        }

        for (int y = myY; y <= targetY; y++) {
            BlockPos trunkAtY = new BlockPos(logPos.getX(), y, logPos.getZ());
            if (isLog(trunkAtY)) {

                for (Direction dir : Direction.Plane.HORIZONTAL) {
                    BlockPos ladderPos = trunkAtY.relative(dir);
                    if (getLadderHelper().canPlaceLadderAt(ladderPos)
                            && !getLadderHelper().containsUsableLadder(ladderPos)) {
                        return ladderPos;
                    }
                }
            }

            // 5x5 neighbourhood around the column at this height, so branch logs near the target
            // can carry the ladder too.
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    BlockPos nearbyLog = new BlockPos(logPos.getX() + dx, y, logPos.getZ() + dz);
                    if (isLog(nearbyLog)) {
                        for (Direction dir : Direction.Plane.HORIZONTAL) {
                            BlockPos ladderPos = nearbyLog.relative(dir);
                            if (getLadderHelper().canPlaceLadderAt(ladderPos)
                                    && !getLadderHelper().containsUsableLadder(ladderPos)) {
                                return ladderPos;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * At the tool storage: takes what the work needs and the backpack lacks - an axe, a shovel
     * while a stump waits, shears, and ladders up to eight.
     */
    private void ensureTools() {
        // Tools come from the lumberjack chest, else the supply chest. The axe and the shovel are
        // taken only when that position is in a loaded chunk and exposes an item handler; shears
        // and ladders go through pullFromStorage, which applies the same loaded check.
        BlockPos storage = resolveToolStorage();
        IItemHandler handler = isLoadedStoragePos(storage) ? InventoryUtils.getItemHandlerAt(level(), storage) : null;
        if (handler != null) {
            if (!hasAxe()) transferFromHandler(handler, st -> st.is(ItemTags.AXES), 1, storage);
            // A shovel is fetched only while a stump is waiting for one.
            if (objanimNeedsShovel && !hasShovel()) transferFromHandler(handler, st -> st.is(ItemTags.SHOVELS), 1, storage);
        }
        if (getCachedItemCount(Items.SHEARS) <= 0) pullFromStorage(Items.SHEARS, 1);
        int ladders = getLadderHelper().countLaddersInInventory();
        // Tops ladders up to eight; example: 3 carried asks for 5 more.
        if (ladders < 8) pullFromStorage(Items.LADDER, 8 - ladders);
    }

    /**
     * The side of the trunk to put the ladder column on: the placeable side nearest to the
     * lumberjack, or null when no side takes a ladder.
     */
    @Nullable
    private Direction chooseBestLadderSide(BlockPos base) {
        // Sides are tried in Direction.Plane.HORIZONTAL order, and the strict less-than keeps the
        // first side on a distance tie.
        if (base == null) return null;
        Direction best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos rung = base.relative(dir);
            // A rung at base.relative(dir) leans on the face pointing back at the trunk, hence
            // dir.getOpposite() as the wall direction.
            if (!getLadderHelper().isDirectionValidForLadder(rung, dir.getOpposite())
                    || !getLadderHelper().canPlaceLadderAt(rung)) continue;
            double distance = rung.distToCenterSqr(position());
            if (distance < bestDistance) {
                best = dir;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * Ticks to break a block with the best axe carried, like a player would: hardness x 1.5 / tool
     * speed seconds when the tool fits, hardness x 5 otherwise, capped at 200 ticks. With
     * {@code bareHand} the axe is ignored.
     */
    private int getRequiredBreakTicks(BlockPos pos, boolean bareHand) {
        BlockState state = level().getBlockState(pos);
        float hardness = state.getDestroySpeed(level(), pos);
        // Negative hardness marks an unbreakable block, which gets the 200-tick cap; zero hardness
        // breaks in one tick.
        if (hardness < 0) return 200;
        if (hardness == 0) return 1;
        ItemStack tool = bareHand ? ItemStack.EMPTY : findBestAxeStack();
        // Drops count as harvestable when the block needs no special tool or the chosen axe is
        // correct for it; otherwise the slow factor of 5 applies.
        boolean canHarvest = !state.requiresCorrectToolForDrops() || (!tool.isEmpty() && tool.isCorrectToolForDrops(state));
        float speed = tool.isEmpty() ? 1.0f : Math.max(1.0f, tool.getDestroySpeed(state));
        // Worked example: an oak log (hardness 2, no tool required) with an iron axe of speed 6
        // gives 2 x 1.5 / 6 = 0.5 s = 10 ticks; bare-handed, speed is floored at 1, giving 3 s =
        // 60 ticks.
        float seconds = canHarvest ? hardness * 1.5f / speed : hardness * 5.0f;
        // Clamped to 1..200, so a break driven by this count ends within 200 ticks.
        return Math.min(200, Math.max(1, (int) (seconds * 20)));
    }

    /**
     * Returns how many items landed in the backpack. With no resolved storage it hands off to
     * pull; a storage that is set but in an unloaded chunk returns 0 so no chunk is loaded.
     */
    private int pullFromStorage(Item item, int amt) {
        if (item == null || amt <= 0) return 0;
        BlockPos storage = resolveToolStorage();
        if (storage == null) return pull(item, amt);
        if (!isLoadedStoragePos(storage)) return 0;
        IItemHandler handler = InventoryUtils.getItemHandlerAt(level(), storage);
        if (handler == null) return 0;
        return transferFromHandler(handler, stack -> stack.is(item), amt, storage);
    }

    /**
     * Resets the storage cache and starts the incremental scan. Hut-registered storages are added
     * first, up to 128 inspected and kept; with no lumberjack chest set, the first one kept
     * becomes it and the ladder-helper storage. The scan cursor is then put at the low corner of
     * the box that tickStorageScan recomputes each tick, chosen by work area, then hut, then own
     * position.
     */
    private void startStorageScan() {
        storageScanInProgress = true;
        cachedStorages.clear();
        // Add storages registered by LumberjackHut if any
        if (isLoadedStoragePos(assignedLumberjackHutPos)) {
            BlockEntity be = level().getBlockEntity(assignedLumberjackHutPos);
            if (be instanceof LumberjackHutBlockEntity hut) {
                List<BlockPos> hutStorages = hut.getRegisteredSupplyStorages();
                if (!hutStorages.isEmpty()) {
                    int inspectedStorageRefs = 0;
                    for (BlockPos storage : hutStorages) {
                        // The counter counts every reference looked at, unloaded ones included, so
                        // a long hut list cannot make one call walk past 128 entries.
                        if (inspectedStorageRefs++ >= 128
                                || cachedStorages.size() >= 128) break;
                        if (!isLoadedStoragePos(storage)) continue;
                        cachedStorages.add(storage.immutable());
                    }
                    IntelligentVillagers.LOGGER
                            .debug("Lumberjack {} added {} storages from LumberjackHut at {}",
                                    getId(), hutStorages.size(), assignedLumberjackHutPos.toShortString());
                    // set primary lumberjackChest to first storage if none
                    if (lumberjackChest == null && !cachedStorages.isEmpty()) {
                        lumberjackChest = cachedStorages.get(0);
                        getLadderHelper().setStoragePos(lumberjackChest);
                    }
                }
            }
        }

        if (areaA != null && areaB != null) {
            // Work-area box: the area widened 5 blocks in X and Z and 16 in Y, the same bounds
            // tickStorageScan computes.
            storageScanX = Math.min(areaA.getX(), areaB.getX()) - 5;
            storageScanY = Math.min(areaA.getY(), areaB.getY()) - 16;
            storageScanZ = Math.min(areaA.getZ(), areaB.getZ()) - 5;
            IntelligentVillagers.LOGGER.debug("Lumberjack {} STORAGE_SCAN started (work area mode)",
                    getId());
        } else if (assignedLumberjackHutPos != null) {
            // Hut box: 25x25 blocks centred on the hut, from 16 below to 16 above.
            storageScanX = assignedLumberjackHutPos.getX() - 12;
            storageScanY = assignedLumberjackHutPos.getY() - 16;
            storageScanZ = assignedLumberjackHutPos.getZ() - 12;
            IntelligentVillagers.LOGGER.debug("Lumberjack {} STORAGE_SCAN started (hut mode)",
                    getId());
        } else {
            // Fallback box: 17x17 blocks around the worker's own position, 16 below to 16 above.
            storageScanX = blockPosition().getX() - 8;
            storageScanY = blockPosition().getY() - 16;
            storageScanZ = blockPosition().getZ() - 8;
            IntelligentVillagers.LOGGER
                    .debug("Lumberjack {} STORAGE_SCAN started (entity pos mode)", getId());
        }
    }

    /**
     * Walks the box for at most 64 probes per call and returns true when no scan is running or
     * this call finished it. Only chests and barrels in loaded chunks are kept, up to 128.
     * Example: a hut at (100,64,100) gives X and Z 88..112 and Y 48..80, 20,625 positions, about
     * 323 calls.
     */
    private boolean tickStorageScan() {
        if (!storageScanInProgress) return true;

        int x1, z1, x2, z2, y1, y2;
        if (areaA != null && areaB != null) {
            x1 = Math.min(areaA.getX(), areaB.getX()) - 5;
            z1 = Math.min(areaA.getZ(), areaB.getZ()) - 5;
            x2 = Math.max(areaA.getX(), areaB.getX()) + 5;
            z2 = Math.max(areaA.getZ(), areaB.getZ()) + 5;
            y1 = Math.min(areaA.getY(), areaB.getY()) - 16;
            y2 = Math.max(areaA.getY(), areaB.getY()) + 16;
        } else if (assignedLumberjackHutPos != null) {
            x1 = assignedLumberjackHutPos.getX() - 12;
            z1 = assignedLumberjackHutPos.getZ() - 12;
            x2 = assignedLumberjackHutPos.getX() + 12;
            z2 = assignedLumberjackHutPos.getZ() + 12;
            y1 = assignedLumberjackHutPos.getY() - 16;
            y2 = assignedLumberjackHutPos.getY() + 16;
        } else {
            x1 = blockPosition().getX() - 8;
            z1 = blockPosition().getZ() - 8;
            x2 = blockPosition().getX() + 8;
            z2 = blockPosition().getZ() + 8;
            y1 = blockPosition().getY() - 16;
            y2 = blockPosition().getY() + 16;
        }

        // Clamped to the world's build range so probes never read outside it.
        y1 = Math.max(y1, level().getMinBuildHeight());
        y2 = Math.min(y2, level().getMaxBuildHeight() - 1);

        // A cursor outside the current Y range, for example after the bounds changed between
        // calls, restarts at the bottom of the column.
        if (storageScanY < y1 || storageScanY > y2) storageScanY = y1;

        int probes = 0;
        while (storageScanX <= x2 && probes < 64) {
            BlockPos checkPos = new BlockPos(storageScanX, storageScanY, storageScanZ);
            probes++;

            if (isLoadedStoragePos(checkPos)) {
                BlockState gs = level().getBlockState(checkPos);
                if ((gs.getBlock() instanceof ChestBlock
                        || gs.getBlock() instanceof BarrelBlock)
                        && cachedStorages.size() < 128) {
                    cachedStorages.add(checkPos.immutable());
                }
            }

            storageScanY++;
            if (storageScanY > y2) {
                storageScanY = y1;
                storageScanZ++;
                if (storageScanZ > z2) {
                    storageScanZ = z1;
                    storageScanX++;
                }
            }
        }

        // Completion: stop scanning, cool down 600 ticks, and sort by squared distance from where
        // the worker stands now so findStorageWithSpace tries the nearest first.
        if (storageScanX > x2) {
            storageScanInProgress = false;
            storageScanned = true;
            storageScanCooldown = 600;
            final BlockPos myPos = blockPosition();
            cachedStorages.sort((a, b) -> Double.compare(a.distSqr(myPos), b.distSqr(myPos)));
            // The hut itself holds no items, so a storage found also takes the place of a hut set
            // as the lumberjack chest.
            if (!cachedStorages.isEmpty() && (lumberjackChest == null || lumberjackChest.equals(assignedLumberjackHutPos))) {
                lumberjackChest = cachedStorages.get(0);
            }
            IntelligentVillagers.LOGGER.debug(
                    "Lumberjack {} STORAGE_SCAN complete: found {} storages, chest={}", getId(), cachedStorages.size(),
                    lumberjackChest);
            return true;
        }
        return false;
    }

    /**
     * Returns the lumberjack chest if it is loaded and has room, otherwise the first cached
     * storage with room in cache order, else null. Unloaded cache entries are skipped but kept;
     * loaded entries whose block is no longer a chest or barrel are removed.
     */
    private BlockPos findStorageWithSpace() {
        if (lumberjackChest != null && isLoadedStoragePos(lumberjackChest)) {
            IItemHandler h = InventoryUtils.getItemHandlerAt(level(), lumberjackChest);
            if (h != null && InventoryUtils.hasSpace(h)) {
                return lumberjackChest;
            }
        }

        Iterator<BlockPos> iter = cachedStorages.iterator();
        while (iter.hasNext()) {
            BlockPos storagePos = iter.next();

            if (!isLoadedStoragePos(storagePos)) continue;
            BlockState gs = level().getBlockState(storagePos);
            if (!(gs.getBlock() instanceof ChestBlock)
                    && !(gs.getBlock() instanceof BarrelBlock)) {
                iter.remove();
                continue;
            }
            IItemHandler h = InventoryUtils.getItemHandlerAt(level(), storagePos);
            if (h != null && InventoryUtils.hasSpace(h)) {
                return storagePos;
            }
        }
        return null;
    }

    /**
     * One tree-search pass. Both corners are needed, and the Y range stretches to include the
     * worker's own height. Pending claims are released first, chunk scans are scheduled for up to
     * 8 chunks that still need one, then one registry page is claimed. A direct block scan runs
     * only when nothing was claimed, the sweep is over and no chunk scan was requested; the
     * cooldown is chosen last.
     */
    private void startTreeScan() {
        if (areaA == null || areaB == null) {
            IntelligentVillagers.LOGGER.warn("Lumberjack {} startTreeScan FAILED: areaA={}, areaB={}",
                    getId(), areaA, areaB);
            return;
        }

        int x1 = Math.min(areaA.getX(), areaB.getX());
        int x2 = Math.max(areaA.getX(), areaB.getX());
        int z1 = Math.min(areaA.getZ(), areaB.getZ());
        int z2 = Math.max(areaA.getZ(), areaB.getZ());

        // Use Y range around work area AND lumberjack position
        // This ensures we catch trees both at hut level and work area level
        int lumberjackY = blockPosition().getY();
        // Example: area Y 60..70 with the worker at Y 80 gives a search range of 55 to 110.
        int y1 = Math.min(Math.min(areaA.getY(), areaB.getY()), lumberjackY) - 5;
        int y2 = Math.max(Math.max(areaA.getY(), areaB.getY()), lumberjackY) + 30;

        BlockPos min = new BlockPos(x1, y1, z1);
        BlockPos max = new BlockPos(x2, y2, z2);

        releaseAllPendingTreeClaims();
        if (level() instanceof ServerLevel serverLevel) {
            TreeRegistry registry = TreeRegistry.get(serverLevel);
            RegistryChunkScanHelper.ScanPass scanPass = RegistryChunkScanHelper.scheduleScansWithResult(
                    serverLevel,
                    min,
                    max,
                    registryChunkScanCursor,
                    8,
                    registry::needsChunkScan,
                    chunkPos -> ChunkScanScheduler.getInstance().scheduleTreeScanForWorker(serverLevel, chunkPos));
            registryChunkScanCursor = scanPass.nextCursor();

            int minChunkX = min.getX() >> 4;
            int maxChunkX = max.getX() >> 4;
            int minChunkZ = min.getZ() >> 4;
            int maxChunkZ = max.getZ() >> 4;
            // Number of chunks the area touches; example: X 0..47 and Z 0..31 span chunks 0..2 by
            // 0..1, six chunks. Math.max keeps it at least 1 for the floorMod below.
            int totalRegistryChunks = Math.max(1, ((maxChunkX - minChunkX + 1) * (maxChunkZ - minChunkZ + 1)));
            if (registryTreeChunksRemaining <= 0) {
                // Start each worker at a UUID-derived chunk so workers spread over the area
                long mixedUuid = getUUID().getMostSignificantBits()
                        ^ Long.rotateLeft(getUUID().getLeastSignificantBits(), 23);
                // Folds the mixed UUID to 32 bits and reduces it into 0..totalRegistryChunks-1, so
                // workers with different UUIDs usually start their sweeps in different chunks.
                int startChunk = Math.floorMod((int) (mixedUuid ^ (mixedUuid >>> 32)), totalRegistryChunks);
                // The start chunk index goes in the high 32 bits of the cursor with the low bits
                // zero; the sweep then has every chunk of the area left to page.
                registryTreeQueryCursor = ((long) startChunk) << 32;
                registryTreeChunksRemaining = totalRegistryChunks;
            }
            TreeRegistry.ClaimedTreePage page = registry.claimNearestTreePage(
                    serverLevel,
                    blockPosition(),
                    min,
                    max,
                    getUUID(),
                    desiredTreeType,
                    registryTreeQueryCursor,
                    64,
                    Math.min(8, registryTreeChunksRemaining));
            registryTreeQueryCursor = page.nextCursor();
            // Each page reports how many chunks it finished; the remaining count goes down by that
            // and never below zero.
            registryTreeChunksRemaining = Math.max(0, registryTreeChunksRemaining - page.chunksCompleted());
            if (page.claimed() != null) {
                pendingTrees.add(page.claimed());
                // A claim ends the sweep, so the next pass starts a new one from the UUID-derived
                // chunk.
                registryTreeChunksRemaining = 0;
            }
            IntelligentVillagers.LOGGER
                    .debug("Lumberjack {} TREE_REGISTRY_PAGE: claimed={}, inspected={}, chunksLeft={}, area ({},{}) to ({},{})",
                            getId(),
                            page.claimed(), page.candidatesInspected(), registryTreeChunksRemaining, x1, z1, x2, z2);
            // Direct scanning is the last resort: nothing claimed, the registry sweep finished and
            // no chunk scan pending.
            if (pendingTrees.isEmpty() && registryTreeChunksRemaining <= 0 && scanPass.requested() == 0) {
                directBlockScanForTrees(min, max, registry);
            }
            // Cooldown choice: 20 ticks after scheduling chunk scans, 2 when scans were wanted but
            // none got scheduled, 200 with a tree in hand, 2 while the sweep still has chunks
            // left, otherwise 100.
            treeScanCooldown = scanPass.scheduled() > 0 ? 20
                    : scanPass.requested() > 0 ? 2
                    : !pendingTrees.isEmpty() ? 200
                    : registryTreeChunksRemaining > 0 ? 2 : 100;
        }

        if (!(level() instanceof ServerLevel)) {
            // Off the server there is no registry; only the cooldown is set.
            treeScanCooldown = pendingTrees.isEmpty() ? 100 : 200;
        }
        scanInProgress = false;
    }
  // 物资来源：从此位置附近的箱子取物品。
  private BlockPos supply = null;
  // 可选的锯木厂位置。
  private BlockPos sawmillPos = null;

  /**
   * Built in the constructor while sawmillPos is still null; setSawmill forwards every later
   * change to it.
   */
  private final SawmillWorkGoal sawmillWorkGoal;

  /**
   * Bridge-driven tree work; registered ahead of the sawmill goal and the block-based work goal.
   */
  private final ObjanimTreeWorkGoal objanimTreeWorkGoal;
  private final LumberjackWorkGoal lumberjackWorkGoal;
  /**
   * Work switch. isActive also needs the entity not to be paused, and readAdditionalSaveData
   * restores it only together with a valid saved area.
   */
  private boolean active = false;
  // Supply箱子探针的轮询游标。
  private int supplyProbeCursor = 0;
  // 探针预算所属的tick。
  private int supplyProbeBudgetTick = Integer.MIN_VALUE;
  // Supply箱子探针：本tick剩余的探针预算。
  private int supplyProbeBudgetRemaining = 0;
  /**
   * Flat index into the direct scan box, kept between calls so successive passes cover new blocks;
   * zeroed when the work area changes.
   */
  private int directTreeScanCursor = 0;

  /**
   * NOT_READY: the base or some chunk within two blocks of it is not loaded, so the natural-tree
   * check cannot run yet. INVALID: loaded, but BlockPredicates.isNaturalTreeBase rejects it.
   * NATURAL: accepted.
   */
  private enum NaturalTreeReadiness {
    NATURAL,
    INVALID,
    NOT_READY
  }

  /**
   * Direct block scanning for trees. Scans up to 128 blocks per call using an incremental cursor.
   */
  private void directBlockScanForTrees(BlockPos min, BlockPos max, TreeRegistry registry) {
    int sizeX = max.getX() - min.getX() + 1;
    int sizeY = max.getY() - min.getY() + 1;
    int sizeZ = max.getZ() - min.getZ() + 1;
    long totalLong = (long) sizeX * sizeY * sizeZ;
    // The volume is computed in long and clamped to int so a huge box cannot overflow the modulo
    // below.
    int total = (int) Math.min(Integer.MAX_VALUE, totalLong);
    int checks = Math.min(128, total);
    int treesFound = 0;

    for (int n = 0; n < checks; n++) {
      // Decodes the flat index with X fastest, then Z, then Y. Example: sizeX 10, sizeZ 8, flat 95
      // gives x offset 5, yz 9, z offset 1, y offset 1.
      int flat = Math.floorMod(directTreeScanCursor++, total);
      int xOffset = flat % sizeX;
      int yz = flat / sizeX;
      int zOffset = yz % sizeZ;
      int yOffset = yz / sizeZ;
      BlockPos pos = new BlockPos(min.getX() + xOffset, min.getY() + yOffset, min.getZ() + zOffset);

      // 只检查已加载的区块
      if (!(level() instanceof ServerLevel serverLevel) || !hasFullChunk(serverLevel, pos)) {
        continue;
      }

      BlockState state = level().getBlockState(pos);

      if (BlockPredicates.isLog(state)) {
        byte treeType = TreeRegistry.getTreeTypeCode(state);
        if (desiredTreeType == 0 || treeType == desiredTreeType) {
          // Only the lowest log of a column counts as a tree base; a log resting on another log is
          // skipped.
          if (BlockPredicates.isLog(level().getBlockState(pos.below()))) {
            continue;
          }
          if (!isLoadedNaturalTreeBase(serverLevel, pos)) {
            continue;
          }
          // Every valid base found is registered, but only the first 16 are queued; getNextTree
          // still has to win assignTree before one is worked.
          registry.registerTree(pos, treeType);
          if (pendingTrees.size() < 16) {
            pendingTrees.add(pos.immutable());
          }
          treesFound++;
        }
      }
    }
    // 只在找到新树时输出日志
    if (treesFound > 0) {
      IntelligentVillagers.LOGGER.debug(
          "Lumberjack {} budgeted DIRECT_SCAN: Found {} trees in {} checks",
          this.getId(),
          treesFound,
          checks);
    }
  }

  private static boolean hasFullChunk(ServerLevel level, BlockPos pos) {
    // getChunkNow returns a chunk only when it is already loaded, so this test never triggers
    // loading; a null position counts as not loaded.
    return pos != null && level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null;
  }

  private static NaturalTreeReadiness naturalTreeReadiness(ServerLevel level, BlockPos pos) {
    if (level == null || pos == null || !hasFullChunk(level, pos)) {
      return NaturalTreeReadiness.NOT_READY;
    }
    // Example: a base at X 15 spans X 13..17, chunks 0 and 1. Every chunk touched by the 5x5
    // footprint must be loaded before the natural-tree check runs.
    final int minChunkX = (pos.getX() - 2) >> 4;
    final int maxChunkX = (pos.getX() + 2) >> 4;
    final int minChunkZ = (pos.getZ() - 2) >> 4;
    final int maxChunkZ = (pos.getZ() + 2) >> 4;
    for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
      for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
        if (level.getChunkSource().getChunkNow(chunkX, chunkZ) == null) {
          return NaturalTreeReadiness.NOT_READY;
        }
      }
    }
    return BlockPredicates.isNaturalTreeBase(level, pos)
      ? NaturalTreeReadiness.NATURAL
      : NaturalTreeReadiness.INVALID;
  }

  private static boolean isLoadedNaturalTreeBase(ServerLevel level, BlockPos pos) {
    return naturalTreeReadiness(level, pos) == NaturalTreeReadiness.NATURAL;
  }
  /** 释放所有待处理树的领取。 */
  private void releaseAllPendingTreeClaims() {
    if (pendingTrees.isEmpty()) {
      return;
    }
    // Releases go through the registry only on the server; the list is cleared on either side.
    if (level() instanceof ServerLevel s) {
      TreeRegistry reg = TreeRegistry.get(s);
      for (BlockPos t : pendingTrees) {
        reg.releaseTree(t, getUUID());
      }
    }
    pendingTrees.clear();
  }

  /**
   * A successful lease renewal serves as the ownership test, so only a worker that still holds the
   * claim removes the registry entry. Returns true when it did.
   */
  private boolean unregisterTreeIfOwned(ServerLevel serverLevel, BlockPos tree) {
    if (serverLevel == null || tree == null) {
      return false;
    }
    TreeRegistry registry = TreeRegistry.get(serverLevel);
    if (!registry.renewTreeLease(serverLevel, tree, getUUID())) {
      return false;
    }
    registry.unregisterTree(tree);
    return true;
  }

  @Deprecated
  private boolean tickTreeScan() {
    return true; // Disabled.
  }

  /**
   * Pops candidates from the front until one is still a valid base of the wanted type and this
   * worker wins assignTree for it; returns null once the list is empty. Rejected candidates are
   * released (chunks not ready, wrong type) or, when the base is invalid or no longer a log, first
   * assigned and then unregistered so the entry is removed only by its owner. Off the server the
   * list is drained with no checks.
   */
  private BlockPos getNextTree() {
    while (!pendingTrees.isEmpty()) {
      BlockPos tree = pendingTrees.remove(0);
      if (level() instanceof ServerLevel s) {
        TreeRegistry reg = TreeRegistry.get(s);
        NaturalTreeReadiness readiness = naturalTreeReadiness(s, tree);
        // 区块未就绪：释放领取，留待下次扫描。
        if (readiness == NaturalTreeReadiness.NOT_READY) {
          reg.releaseTree(tree, getUUID());
          continue;
        }
        if (readiness == NaturalTreeReadiness.INVALID) {
          if (reg.assignTree(s, tree, getUUID())) {
            unregisterTreeIfOwned(s, tree);
          }
          continue;
        }
        // Re-verify it's still a log of the desired type.
        if (isLog(tree)) {
          // The stored type is refreshed from the block before comparing, so the tree is judged by
          // what stands there now.
          reg.refreshTreeType(s, tree);
          if (desiredTreeType != 0 && reg.getTreeType(tree) != desiredTreeType) {
            reg.releaseTree(tree, getUUID());
            continue;
          }
          if (reg.assignTree(s, tree, getUUID())) {
            return tree;
          }
          // Still a log but assignTree failed: the candidate is dropped without a release call.
          continue;
        }
        if (reg.assignTree(s, tree, getUUID())) {
          unregisterTreeIfOwned(s, tree);
        }
      }
    }
    return null;
  }

  /** 将Lumberjack背包中的原木等物品存入箱子。 */
  private void depositLogsToChest() {
    // Does nothing without a chest or a hut. Starting a rescan here clears the cache and refills
    // it with hut storages only, so this pass tries the chest and those until the incremental scan
    // finishes.
    if (lumberjackChest == null && assignedLumberjackHutPos == null) return;

    // 若需要就刷新存储缓存
    if ((!storageScanned || cachedStorages.isEmpty()) && !storageScanInProgress) {
      startStorageScan();
    }

    boolean anyItemsRemaining = false;
    List<BlockPos> storagesToTry = new ArrayList<>();

    // 首先添加指定的箱子
    if (lumberjackChest != null) {
      storagesToTry.add(lumberjackChest);
    }

    // 然后添加缓存的存储位置，避免重复
    for (BlockPos pos : cachedStorages) {
      if (!storagesToTry.contains(pos)) {
        storagesToTry.add(pos);
      }
    }

    // Each storage in turn receives every depositable stack still in the backpack, slot by slot; a
    // storage that is unloaded, not a chest or barrel, or has no item handler is skipped.
    for (BlockPos storagePos : storagesToTry) {
      if (!isLoadedStoragePos(storagePos)) continue;
      BlockState blockState = level().getBlockState(storagePos);
      if (!(blockState.getBlock() instanceof net.minecraft.world.level.block.ChestBlock)
          && !(blockState.getBlock() instanceof net.minecraft.world.level.block.BarrelBlock)) continue;

      IItemHandler h = InventoryUtils.getItemHandlerAt(level(), storagePos);
      if (h == null) continue;

      // 直接尝试存入所有树木相关物品
      for (int i = 0; i < inventory.getContainerSize(); i++) {
        ItemStack stack = inventory.getItem(i);
        if (stack.isEmpty()) continue;

         // 检查是否为应该存入的物品
        boolean shouldDeposit = shouldDepositItem(stack);
        
        if (shouldDeposit) {
          // Insertion works on a copy walked through the storage's slots in order; only the final
          // leftover is written back into the backpack slot.
          ItemStack remaining = stack.copy();
           // 放入箱子
          for (int j = 0; j < h.getSlots(); j++) {
            remaining = h.insertItem(j, remaining, false);
            if (remaining.isEmpty()) break;
          }

          // 更新背包
          if (remaining.isEmpty()) {
            inventory.setItem(i, ItemStack.EMPTY);
          } else {
            inventory.setItem(i, remaining);
          }
        }
      }
    }
     // 检查是否还有未存入的物品
    for (int i = 0; i < inventory.getContainerSize(); i++) {
      ItemStack stack = inventory.getItem(i);
      if (!stack.isEmpty() && shouldDepositItem(stack)) {
        anyItemsRemaining = true;
        break;
      }
    }
     // 仍有剩余则下次重新扫描存储
    if (anyItemsRemaining) {
      storageScanned = false;
    }
  }

    // 检查物品是否应该存入箱子。
  private boolean shouldDepositItem(ItemStack stack) {
    // Logs, leaves, sticks, apples, bee products and the listed stripped logs go to storage;
    // saplings, axes, shovels, shears and ladders stay in the backpack.
    if (stack.isEmpty()) return false;

    Item item = stack.getItem();

    // 原木
    if (isLog(stack)) return true;
    
    // 树叶
    if (isLeavesItem(stack)) return true;
    
    // 木棍
    if (item == net.minecraft.world.item.Items.STICK) return true;
    
    // 苹果
    if (item == net.minecraft.world.item.Items.APPLE) return true;
    
    // 蜂巢及蜂蜜
    if (item == net.minecraft.world.item.Items.HONEYCOMB) return true;
    
    if (item == net.minecraft.world.item.Items.HONEY_BOTTLE) return true;

    if (item == net.minecraft.world.item.Items.BEE_NEST) return true;

    if (item == net.minecraft.world.item.Items.BEEHIVE) return true;
    // 去皮原木
    if (item == net.minecraft.world.item.Items.STRIPPED_OAK_LOG) return true;
    
    if (item == net.minecraft.world.item.Items.STRIPPED_SPRUCE_LOG) return true;
    
    if (item == net.minecraft.world.item.Items.STRIPPED_BIRCH_LOG) return true;
    
    if (item == net.minecraft.world.item.Items.STRIPPED_JUNGLE_LOG) return true;
    if (item == net.minecraft.world.item.Items.STRIPPED_ACACIA_LOG) return true;

    if (item == net.minecraft.world.item.Items.STRIPPED_DARK_OAK_LOG) return true;

    if (item == net.minecraft.world.item.Items.STRIPPED_MANGROVE_LOG) return true;

    if (item == net.minecraft.world.item.Items.STRIPPED_CHERRY_LOG) return true;
    
    // 其他物品（包括树苗）不存入
    return false;
  }

    // 检查是否为树叶方块物品。
  private boolean isLeavesItem(ItemStack stack) {
    // A block item counts as leaves when its block's default state is in the LEAVES tag.
    if (stack.isEmpty()) return false;
    
    Item item = stack.getItem();
    if (item instanceof net.minecraft.world.item.BlockItem blockItem) {   
      return blockItem.getBlock().defaultBlockState().is(net.minecraft.tags.BlockTags.LEAVES);
    }
    
    return false;
  }

  /** 将超过64个的树苗存入箱子。 */
  private void depositExcessSaplings() {
    // Keeps 64 saplings in the backpack and stores the rest; held saplings are not counted here.
    // Example: 100 in the backpack stores 36, possibly spread over several storages.
    if (lumberjackChest == null && assignedLumberjackHutPos == null) return;
     // 若需要就刷新存储缓存
    if ((!storageScanned || cachedStorages.isEmpty()) && !storageScanInProgress) {
      startStorageScan();
    }

    // 计算背包中的树苗数量
    int totalSaplings = 0;
    for (int i = 0; i < inventory.getContainerSize(); i++) {
      ItemStack stack = inventory.getItem(i);
      if (isSapling(stack)) {
        totalSaplings += stack.getCount();
      }
    }

    // 如果背包中的树苗总数不超过64个，无需存入箱子
    if (totalSaplings <= 64) return;

    // 计算需要存入箱子的数量（保留64个）
    int toDeposit = totalSaplings - 64;
    
    // 尝试存入箱子
    List<BlockPos> storagesToTry = new ArrayList<>();
    if (lumberjackChest != null) {
      storagesToTry.add(lumberjackChest);
    }
    for (BlockPos pos : cachedStorages) {
      if (!storagesToTry.contains(pos)) {
        storagesToTry.add(pos);
      }
    }

    for (BlockPos storagePos : storagesToTry) {
      if (toDeposit <= 0) break;
      if (!isLoadedStoragePos(storagePos)) continue;
      BlockState blockState = level().getBlockState(storagePos);
      if (!(blockState.getBlock() instanceof net.minecraft.world.level.block.ChestBlock)
          && !(blockState.getBlock() instanceof net.minecraft.world.level.block.BarrelBlock)) continue;

      IItemHandler h = InventoryUtils.getItemHandlerAt(level(), storagePos);
      if (h == null) continue;

             // 从背包中取出树苗并存入箱子
       for (int i = 0; i < inventory.getContainerSize() && toDeposit > 0; i++) {
         ItemStack stack = inventory.getItem(i);
         if (isSapling(stack)) {
          // Offers at most what is still owed from this stack, then shrinks the real stack by
          // exactly what the storage took, so a full storage leaves the backpack untouched.
          int depositAmount = Math.min(toDeposit, stack.getCount());
          ItemStack toInsert = stack.copy();
          toInsert.setCount(depositAmount);
          
          // 存入箱子
          for (int j = 0; j < h.getSlots(); j++) {
            toInsert = h.insertItem(j, toInsert, false);
            if (toInsert.isEmpty()) break;
          }

          // 更新背包
          int deposited = depositAmount - toInsert.getCount();
          if (deposited > 0) {
            stack.shrink(deposited);
            if (stack.isEmpty()) {
              inventory.setItem(i, ItemStack.EMPTY);
            }
            toDeposit -= deposited;
          }
        }
      }
    }
  }

  /**
   * 从存储中取回树苗（如果背包中的树苗少于64个）。
   */
  private void pickupSaplingsFromStorage() {
    // Refills backpack saplings up to 64, chest first and then cached storages. Example: 40
    // carried asks for 24.
    if (lumberjackChest == null && assignedLumberjackHutPos == null) return;

    // 若需要就刷新存储缓存
    if ((!storageScanned || cachedStorages.isEmpty()) && !storageScanInProgress) {
      startStorageScan();
    }

    // 计算背包中的树苗数量
    int currentSaplings = 0;
    for (int i = 0; i < inventory.getContainerSize(); i++) {
      ItemStack stack = inventory.getItem(i);
      if (isSapling(stack)) {
        currentSaplings += stack.getCount();
      }
    }

     // 如果树苗已经足够，停止取回
    if (currentSaplings >= 64) return;

    // 计算需要取回的树苗数量（补充到64个）
    int needed = 64 - currentSaplings;
    List<BlockPos> storagesToTry = new ArrayList<>();

    // 首先添加指定的箱子
    if (lumberjackChest != null) {
      storagesToTry.add(lumberjackChest);
    }
    
    // 然后添加缓存的存储位置，避免重复
    for (BlockPos pos : cachedStorages) {
      if (!storagesToTry.contains(pos)) {
        storagesToTry.add(pos);
      }
    }

    int inspectedSources = 0;
    for (BlockPos storagePos : storagesToTry) {
      // inspectedSources counts every storage reached, loaded or not, capping the work per call at
      // 16 storages.
      if (needed <= 0 || inspectedSources++ >= 16) break;
      if (!isLoadedStoragePos(storagePos)) continue;
      BlockState blockState = level().getBlockState(storagePos);
      if (!(blockState.getBlock() instanceof net.minecraft.world.level.block.ChestBlock)
          && !(blockState.getBlock() instanceof net.minecraft.world.level.block.BarrelBlock)) continue;

      IItemHandler h = InventoryUtils.getItemHandlerAt(level(), storagePos);
      if (h == null) continue;

      // 从箱子中取回树苗
      needed -= transferFromHandler(h, this::isSapling, needed, storagePos);
    }
  }

  /** 从supply附近的存储中取出指定数量的物品。 */
  private int pull(Item item, int amt) {
    // Searches around supply rather than at it: a 13x3x13 box centred on the supply position, with
    // 32 block reads per game tick shared by all calls in that tick and a cursor that carries
    // over, so later ticks continue where the last stopped. Returns the count moved from the first
    // container that gave anything.
    if (supply == null || item == null || amt <= 0) {
      return 0;
    }
    // 每游戏tick允许 32 次方块读取
    if (supplyProbeBudgetTick != this.tickCount) {
      supplyProbeBudgetTick = this.tickCount;
      supplyProbeBudgetRemaining = 32;
    }

    int width = 13; // 13x13x3 = 507 次查询
    int depth = 13;
    int height = 3;

    int total = width * depth * height;
    int checks = Math.min(supplyProbeBudgetRemaining, total);

    for (int n = 0; n < checks; n++) {
      int flat = Math.floorMod(supplyProbeCursor++, total);
      // Decodes X fastest, then Y, then Z, centred on supply. Example: flat 100 gives dx 100%13-6
      // = 3, dy (100/13)%3-1 = 0, dz 100/39-6 = -4.
      int dx = (flat % width) - (width / 2);
      int dy = ((flat / width) % height) - (height / 2);
      int dz = (flat / (width * height)) - (depth / 2);

      supplyProbeBudgetRemaining--;

      BlockPos source = supply.offset(dx, dy, dz);
      if (!(level() instanceof ServerLevel fullLevel)
          || !hasFullChunk(fullLevel, source)) {
        continue;
      }
      IItemHandler handler = InventoryUtils.getItemHandlerAt(level(), source);
      if (handler == null) {
        continue;
      }
      int inserted = transferFromHandler(handler, stack -> stack.is(item), amt, source);
      if (inserted > 0) {
        return inserted;
      }
    }
    return 0;
  }

  /**
   * 从handler中取出符合条件的物品放入背包，返回放入的数量。
   */
  private int transferFromHandler(IItemHandler handler, java.util.function.Predicate<ItemStack> filter, int amount, BlockPos sourcePos) {
    // Moves up to amount matching items from the handler into the backpack and returns how many
    // arrived. Per slot: size the request by what the backpack can hold, simulate, extract exactly
    // what the simulation allows, add to the backpack, push overflow back into the handler and
    // drop what even the handler refuses at sourcePos.
    if (handler == null || filter == null || amount <= 0) {
      return 0;
    }
    int insertedTotal = 0;
    for (int slot = 0; slot < handler.getSlots() && insertedTotal < amount; slot++) {
      ItemStack offered = handler.getStackInSlot(slot);
      if (offered.isEmpty() || !filter.test(offered)) {
        continue;
      }
      // 背包可容纳的数量
      int capacity = inventoryCapacityFor(offered);
      if (capacity <= 0) {
        continue;
      }
      // Example: wanting 8 ladders, the slot holds 5 and the backpack has room for 64, so 5 are
      // requested; the next matching slot is asked for the remaining 3.
      int requested = Math.min(Math.min(amount - insertedTotal, offered.getCount()), capacity);
      // 先模拟取出
      ItemStack simulated = handler.extractItem(slot, requested, true);
      // The simulated stack is tested against the filter again before anything is really
      // extracted.
      if (simulated.isEmpty() || !filter.test(simulated)) {
        continue;
      }
      int exact = Math.min(requested, simulated.getCount());
      ItemStack extracted = handler.extractItem(slot, exact, false);
      if (extracted.isEmpty()) {
        continue;
      }
      int extractedCount = extracted.getCount();
      ItemStack remainder = getInventory().addItem(extracted);
      int inserted = extractedCount - remainder.getCount();
      insertedTotal += inserted;
      if (!remainder.isEmpty()) {
        // 放不下的退回箱子
        remainder = returnToHandler(handler, remainder);
        if (!remainder.isEmpty()) {
          // 箱子也放不下则掉落到世界
          addDropToWorld(remainder, sourcePos);
        }
      }
    }
    if (insertedTotal > 0) {
      markInventoryDirty();
    }
    return insertedTotal;
  }

   // 计算背包还能容纳多少该物品。

  private int inventoryCapacityFor(ItemStack offered) {
    // Counts room for the offered item: a full max stack per empty slot plus the free part of
    // matching stacks, limited by both stack and container limits. It returns as soon as the room
    // covers the whole offered stack, so the result can be lower than the true free space.
    // Example: 10 ladders in one slot and 20 offered returns 54 right there.
    int capacity = 0;
    for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
      ItemStack current = inventory.getItem(slot);
      if (current.isEmpty()) {
        capacity += offered.getMaxStackSize();
      } else if (ItemStack.isSameItemSameComponents(current, offered)) {
        capacity += Math.max(0, Math.min(current.getMaxStackSize(), inventory.getMaxStackSize()) - current.getCount());
      }
      if (capacity >= offered.getCount()) {
        return capacity;
      }
    }
    return capacity;
  }

 // 把物品放回handler。
  private ItemStack returnToHandler(IItemHandler handler, ItemStack remainder) {
    // Inserts into the handler's slots in order until nothing is left; the return value is what
    // the handler could not take.
    for (int slot = 0; slot < handler.getSlots() && !remainder.isEmpty(); slot++) {
      remainder = handler.insertItem(slot, remainder, false);
    }
    return remainder;
  }

  // 在指定位置掉落物品。
  private void addDropToWorld(ItemStack stack, BlockPos pos) {
    if (stack.isEmpty()) {
      return;
    }    
    // Spawned at the block centre with the default pickup delay.
    ItemEntity itemEntity = new ItemEntity(level(), pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
    itemEntity.setDefaultPickUpDelay();
    level().addFreshEntity(itemEntity);
  }

  public static AttributeSupplier.Builder createAttributes() {
    // Base mob attributes plus 20 health, 0.28 movement speed and a 64-block follow range.
    return PathfinderMob.createMobAttributes()
            .add(Attributes.MAX_HEALTH, 20.0)
            .add(Attributes.MOVEMENT_SPEED, 0.28)
            .add(Attributes.FOLLOW_RANGE, 64.0);
  }

  public LumberjackEntity(EntityType<? extends PathfinderMob> type, Level level) {
    // Lower priority numbers win when flags clash. The bridge goal (7) and the work goal (9) both
    // take MOVE and LOOK, so the bridge goal preempts block-based work while it can run;
    // IdleAtHomeGoal (11) only runs while inactive. Vanilla loot pickup is off; collectNearbyItems
    // does a filtered pickup instead.
    super(type, level);
    this.sawmillWorkGoal = new SawmillWorkGoal(this, sawmillPos);
    this.objanimTreeWorkGoal = new ObjanimTreeWorkGoal();
    this.lumberjackWorkGoal = new LumberjackWorkGoal();
    this.goalSelector.addGoal(7, objanimTreeWorkGoal);
    this.goalSelector.addGoal(8, sawmillWorkGoal);
    this.goalSelector.addGoal(9, lumberjackWorkGoal);
    this.goalSelector.addGoal(11, new IdleAtHomeGoal());
    this.setCanPickUpLoot(false);
  }

  @Override
  public void remove(RemovalReason reason) {
    // On the server, tree claims held by this worker are released before the entity goes: the
    // pending ones and the base the work goal was on.
    if (!this.level().isClientSide) {
      releaseAllPendingTreeClaims();
      if (lumberjackWorkGoal != null) {
        lumberjackWorkGoal.releaseClaimsForEntityRemoval();
      }
    }
    super.remove(reason);
  }

  @Override
  protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
    // The held item goes into the backpack first, with overflow spawned directly, so the loop
    // below drops it together with every backpack slot.
    ItemStack held = this.getMainHandItem();
    if (!held.isEmpty()) {
      this.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
      ItemStack remainder = this.getInventory().addItem(held);
      if (!remainder.isEmpty()) {
        this.spawnAtLocation(remainder);
      }
    }
    super.dropCustomDeathLoot(level, source, recentlyHit);
    for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
      ItemStack stack = inventory.removeItemNoUpdate(slot);
      if (!stack.isEmpty()) {
        this.spawnAtLocation(stack);
      }
    }
    markInventoryDirty();
  }

  @Override
  public void wakeUp() {
    super.wakeUp();
    // Waking up drops any route that was planned before sleeping.
    stopSmartNavigation();
  }

  @Override
  public boolean isActive() { return active && !isPaused(); }
  /**
   * The pause state follows the switch, so enabling also unpauses.
   */
  public void setActive(boolean a){ active = a; setPaused(!a); }
    /**
     * Set when a bridge impact on a kind 4 target returns status 13. While set, bridge work needs
     * a shovel to start, the work goal fetches one, and the bridge search aims only at the
     * recorded position.
     */
    private boolean objanimNeedsShovel = false;
    /**
     * Position and species of the target waiting for a shovel; saved only while the need is set
     * and restored only when both are valid and inside the work area.
     */
    private BlockPos objanimPendingShovelStumpPos = null;
    private String objanimPendingShovelSpeciesKey = "";
    /**
     * Positions whose break was refused, as BlockPos longs mapped to the game time the refusal
     * expires. Insertion order lets the oldest be evicted once there are more than 64 entries.
     */
    private final LinkedHashMap<Long, Long> deniedLegacyBlocks = new LinkedHashMap<>();
    /**
     * Resume index and cooldown of findPlantableSpot, both persisted with the entity.
     */
    private int plantableScanCursor = 0;
    private int plantableScanCooldown = 0;
    /**
     * Replant switch; turning it off also cancels a queued bridge replant.
     */
    private boolean replant = true;
    /**
     * Replant handed from the bridge goal to the work goal: soil position, pending flag and
     * species key. While pending, ObjanimTreeWorkGoal.canUse refuses and findMatchingSapling asks
     * for that species' sapling only.
     */
    private BlockPos objanimReplantPos = null;
    private boolean objanimLegacyReplantPending = false;
    private String objanimReplantSpeciesKey = "";

    /**
     * In-memory bridge resume state: anchor block, species key and the saved targets.
     */
    private record ObjanimResumeSnapshot(BlockPos anchor, String speciesKey, List<SavedObjanimTarget> targets) {}

    public void toggle() {
        // Activating zeroes both scan cooldowns so storage and tree scans can start without
        // waiting.
        active = !active;
        setPaused(!active);
        if (active) {
            storageScanCooldown = 0;
            treeScanCooldown = 0;
        }
    }

    // ==================== Inventory and Pickup ====================

    private void collectNearbyItems() {
        // Picks up allowed drops within 3 blocks of the worker.
        collectNearbyItemsAround(blockPosition(), 3.0);
    }

    private void collectNearbyItemsAround(BlockPos center, double radius) {
        // Gathers candidate item entities in a box around center first and inserts them
        // afterwards, so no entity is changed during the world iteration. The radius is clamped to
        // 0.5..5. A copy is offered to the backpack; the entity is discarded when all of it fits
        // and shrunk to the leftover when part fits.
        if (!(level() instanceof ServerLevel serverLevel)) return;

        List<ItemEntity> items = new ArrayList<>(16);
        final int[] inspected = {0};
        final double maxPickupRadius = 5.0;
        serverLevel.getEntities().get(EntityTypeTest.forClass(ItemEntity.class),
            new AABB(center).inflate(Math.min(maxPickupRadius, Math.max(0.5, radius))),
            itemEntity -> {
                inspected[0]++;
                if (isPickupOwnerCompatible(itemEntity)) {
                    items.add(itemEntity);
                }
                return AbortableIterationConsumer.Continuation.CONTINUE;
            });
        for (ItemEntity itemEntity : items) {
            ItemStack stack = itemEntity.getItem();
            if (!stack.isEmpty() && isAllowedLumberjackPickup(stack)) {
                ItemStack remaining = getInventory().addItem(stack.copy());
                if (remaining.isEmpty()) {
                    itemEntity.discard();
                } else if (remaining.getCount() < stack.getCount()) {
                    itemEntity.setItem(remaining);
                }
                if (remaining.getCount() < stack.getCount()) {
                    markInventoryDirty();
                }
            }
        }
    }

    private boolean isAllowedLumberjackPickup(ItemStack stack) {
        // Logs, saplings, axes, shovels and ladders are picked up; other drops such as sticks or
        // apples stay on the ground.
        if (stack.isEmpty()) return false;
        return isLog(stack) || isSapling(stack) || stack.is(ItemTags.AXES) || stack.is(ItemTags.SHOVELS)
            || stack.is(Items.LADDER);
    }

    private boolean isPickupOwnerCompatible(ItemEntity itemEntity) {
        // Accepts drops with no owner, the worker's own drops, and drops owned by its hiring
        // owner.
        Entity dropOwner = itemEntity.getOwner();
        UUID hiringOwner = getOwnerUUID();
        return dropOwner == null
            || dropOwner.getUUID().equals(getUUID())
            || (hiringOwner != null && dropOwner.getUUID().equals(hiringOwner));
    }
    /**
     * Breaks a log of the current tree and keeps its drops. Checks run in order: server and loaded
     * chunk, block still a log, listed in treeLogs, and allowed by mayDestroyLegacyBlock, whose
     * refusal is remembered. Drops are computed with the best axe before the block is destroyed
     * without world drops, then added to the backpack, and a 5-block sweep picks up anything else
     * that fell.
     */
    private boolean breakLogAndCollect(BlockPos pos) {
        if (!(level() instanceof ServerLevel serverLevel)) return false;
        if (!hasFullChunk(serverLevel, pos)) return false;

        BlockState state = serverLevel.getBlockState(pos);
        if (!BlockPredicates.isLog(state)) return false;
        if (!isValidatedLegacyTreeLog(pos)) return false;
        if (!mayDestroyLegacyBlock(serverLevel, pos, state, false)) {
            rememberDeniedLegacyBlock(pos);
            return false;
        }

        BlockEntity blockEntity =
            state.hasBlockEntity() ? serverLevel.getBlockEntity(pos) : null;
        ItemStack tool = findBestAxeStack();
        List<ItemStack> drops = Block.getDrops(state, serverLevel, pos, blockEntity, this,
            tool.isEmpty() ? ItemStack.EMPTY : tool);
        if (!serverLevel.destroyBlock(pos, false, this)) {
            return false;
        }
        for (ItemStack drop : drops) {
            addDropToInventoryOrWorld(drop, pos);
        }
        collectNearbyItemsAround(pos, 5.0);
        return true;
    }

    private boolean mayDestroyLegacyBlock(ServerLevel serverLevel, BlockPos pos,
                                          BlockState state,
                                          boolean allowBeeNestEntity) {
        // Permission gate for breaking natural blocks: loaded, inside the work area, a log, leaves
        // or (when allowed) a bee nest, breakable, no block entity unless bee nests are allowed,
        // mobGriefing on, and an actor player resolvable through LumberjackWorkActorCache. After
        // the tool and interaction checks, a BreakEvent is posted for that actor and a cancelled
        // event refuses the break.
        if (serverLevel == null || pos == null || state == null || state.isAir() || !hasFullChunk(serverLevel, pos)) {
            return false;
        }
        if (!isInWorkArea(pos)) return false;
        boolean naturalWorkBlock = BlockPredicates.isLog(state)
            || state.is(BlockTags.LEAVES)
            || (allowBeeNestEntity && state.is(Blocks.BEE_NEST));
        if (!naturalWorkBlock || state.getDestroySpeed(serverLevel, pos) < 0.0F) return false;
        // Block entities are only accepted when bee nests are allowed.
        if (state.hasBlockEntity() && !allowBeeNestEntity) return false;
        if (!serverLevel.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)) return false;

        ServerPlayer actor = LumberjackWorkActorCache.resolve(serverLevel, this);
        if (actor == null) return false;
        // Leaves prefer shears when the worker has them; everything else uses the best axe.
        ItemStack workerTool = state.is(BlockTags.LEAVES) && !findShearsStack().isEmpty()
            ? findShearsStack()
            : findBestAxeStack();
        // Without a tool, or when the actor may not interact at pos or use the tool there, the
        // break is refused before any event is posted.
        if (workerTool.isEmpty() || !serverLevel.mayInteract(actor, pos)
                || !actor.mayUseItemAt(pos, Direction.UP, workerTool)) {
            return false;
        }

        // Lend the worker's tool to the actor only while the break event is posted.
        ItemStack previousActorHand = actor.getMainHandItem();
        actor.setItemInHand(InteractionHand.MAIN_HAND, workerTool.copy());
        try {
            BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(serverLevel, pos, state, actor);
            NeoForge.EVENT_BUS.post(event);
            return !event.isCanceled();
        } finally {
            actor.setItemInHand(InteractionHand.MAIN_HAND, previousActorHand);
        }
    }

    /**
     * Breaks a validated log, leaf block or bee nest, with or without drops. A refusal or failed
     * destroy is remembered so the block is skipped for a while; success forgets it. Blocks that
     * are none of these reach mayDestroyLegacyBlock and are refused there.
     */
    private boolean tryDestroyLegacyNaturalBlock(BlockPos pos, boolean dropItems) {
        if (!(level() instanceof ServerLevel serverLevel)) return false;
        if (!hasFullChunk(serverLevel, pos)) return false;
        BlockState state = serverLevel.getBlockState(pos);
        boolean allowBeeNest = state.is(Blocks.BEE_NEST);
        // Only logs and canopy blocks validated for the current tree are cleared.
        if (BlockPredicates.isLog(state) && !isValidatedLegacyTreeLog(pos)) return false;
        if ((state.is(BlockTags.LEAVES) || allowBeeNest)
                && !isValidatedLegacyCanopyBlock(pos)) return false;
        boolean allowed = mayDestroyLegacyBlock(serverLevel, pos, state, allowBeeNest);
        boolean destroyed = allowed && serverLevel.destroyBlock(pos, dropItems, this);
        if (!destroyed) {
            rememberDeniedLegacyBlock(pos);
        } else {
            deniedLegacyBlocks.remove(pos.asLong());
        }
        return destroyed;
    }

    /**
     * Refused blocks are skipped for 1200 game ticks. Re-putting an existing key keeps its old
     * place in the LinkedHashMap's insertion order, so eviction past 64 entries still removes the
     * earliest-refused entry.
     */
    private void rememberDeniedLegacyBlock(BlockPos pos) {
        if (pos == null || level().isClientSide) return;
        deniedLegacyBlocks.put(pos.asLong(), level().getGameTime() + 1200L);
        while (deniedLegacyBlocks.size() > 64) {
            deniedLegacyBlocks.remove(deniedLegacyBlocks.keySet().iterator().next());
        }
    }

    private boolean isLegacyModificationDenied(BlockPos pos) {
        // Expired entries are removed lazily when they are looked up.
        Long expires = deniedLegacyBlocks.get(pos.asLong());
        if (expires == null) return false;
        if (expires <= level().getGameTime()) {
            deniedLegacyBlocks.remove(pos.asLong());
            return false;
        }
        return true;
    }

    private void addDropToInventoryOrWorld(ItemStack drop, BlockPos pos) {
        // The backpack gets a copy; whatever does not fit is spawned as an item at the block
        // centre.
        if (drop.isEmpty()) return;
        ItemStack remainder = getInventory().addItem(drop.copy());
        markInventoryDirty();
        if (!remainder.isEmpty()) {
            ItemEntity itemEntity = new ItemEntity(level(), pos.getX() + 0.5,
                pos.getY() + 0.5, pos.getZ() + 0.5, remainder);
            level().addFreshEntity(itemEntity);
        }
    }

    private boolean isLog(ItemStack stack) {
        // A block item counts as a log when its block's default state passes
        // BlockPredicates.isLog.
        if (stack.isEmpty()) return false;
        Item item = stack.getItem();
        if (item instanceof BlockItem blockItem) {
            return BlockPredicates.isLog(blockItem.getBlock().defaultBlockState());
        }
        return false;
    }

    // ==================== Serialization ====================

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Before writing, bridge resume state is refreshed from the live goal: a snapshot replaces
        // it, a running goal with nothing to resume clears it, and a goal that is not running
        // leaves the stored state as it was. Replant and shovel entries carry null or empty values
        // unless pending, and the safe-descent base is written only while the work goal reports
        // one.
        super.addAdditionalSaveData(tag);
        BlockPos savedSafeDescentBase = lumberjackWorkGoal == null
            ? null : lumberjackWorkGoal.persistableSafeDescentBase();
        ObjanimResumeSnapshot liveResume =
            objanimTreeWorkGoal == null ? null : objanimTreeWorkGoal.snapshotSuccessorState();
        if (liveResume != null) {
            replaceObjanimResumeState(liveResume);
        } else if (objanimTreeWorkGoal != null && objanimTreeWorkGoal.isRunning()) {
            clearObjanimResumeState();
        }
        new EntityNbtHelper.Builder()
            .savePos("iv_lj_a", areaA).savePos("iv_lj_b", areaB)
            .savePos("iv_lj_sawmill", sawmillPos).savePos("iv_lj_chest", lumberjackChest)
            .savePos("iv_lj_supply", supply)
            .savePos("iv_lj_hut", assignedLumberjackHutPos)
            .savePos("iv_lj_obj_replant", objanimLegacyReplantPending ? objanimReplantPos : null)
            .saveString("iv_lj_obj_species", objanimLegacyReplantPending ? objanimReplantSpeciesKey : "")
            .savePos("iv_lj_shovel_stump", objanimNeedsShovel ? objanimPendingShovelStumpPos : null)
            .saveString("iv_lj_shovel_species", objanimNeedsShovel ? objanimPendingShovelSpeciesKey : "")
            .saveBoolean("iv_lj_replant", replant).saveBoolean("iv_lj_active", active)
            .saveByte("iv_lj_tree_type", desiredTreeType)
            .saveInt("iv_lj_plant_cursor", plantableScanCursor)
            .saveInt("iv_lj_plant_cooldown", plantableScanCooldown).writeTo(tag);
        writeObjanimResumeState(tag);

        // The ladder side is saved with the descent base so the climb-down can use the same column
        // after loading.
        if (savedSafeDescentBase != null) {
            tag.putBoolean("iv_lj_safe_descent", true);
            tag.putLong("iv_lj_safe_descent_base", savedSafeDescentBase.asLong());
            if (currentTreeLadderSide != null) {
                tag.putString("iv_lj_safe_descent_side", currentTreeLadderSide.getName());
            }
        }

        ListTag inventoryTag = new ListTag();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (!stack.isEmpty()) {
                CompoundTag itemTag = new CompoundTag();
                itemTag.putByte("Slot", (byte) i);
                // Each non-empty slot is saved with its index as a byte, which the reader turns
                // back into 0..255.
                inventoryTag.add(stack.save(registryAccess(), itemTag));
            }
        }
        tag.put("Inventory", inventoryTag);

        getLadderHelper().saveToNbt(tag);
    }

    @Override public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        EntityNbtHelper.Reader r = new EntityNbtHelper.Reader(tag);
        // Both corners are cleared first and restored through trySetWorkArea, so a saved area that
        // fails the policy leaves no area and forces active off.
        BlockPos savedAreaA = r.readPos("iv_lj_a"), savedAreaB = r.readPos("iv_lj_b");
        areaA = null;
        areaB = null;
        boolean validSavedArea = savedAreaA != null && savedAreaB != null
                && trySetWorkArea(savedAreaA, savedAreaB);
        setSawmill(r.readPos("iv_lj_sawmill"));
        lumberjackChest = r.readPos("iv_lj_chest");
        supply = r.readPos("iv_lj_supply");
        assignedLumberjackHutPos = r.readPos("iv_lj_hut");
        BlockPos savedObjanimReplant = r.readPos("iv_lj_obj_replant");
        // A saved replant position outside the restored area is dropped; species keys pass through
        // normalizeObjanimSpeciesKey, and the replant counts as pending only with a kept position.
        objanimReplantPos = savedObjanimReplant != null && isInWorkArea(savedObjanimReplant)
            ? savedObjanimReplant.immutable() : null;
        objanimLegacyReplantPending = objanimReplantPos != null;
        objanimReplantSpeciesKey = objanimLegacyReplantPending
            ? normalizeObjanimSpeciesKey(r.readString("iv_lj_obj_species")) : "";
        BlockPos savedShovelStump = r.readPos("iv_lj_shovel_stump");
        objanimPendingShovelStumpPos = savedShovelStump != null && isInWorkArea(savedShovelStump)
                ? savedShovelStump.immutable() : null;
        objanimPendingShovelSpeciesKey = objanimPendingShovelStumpPos == null ? ""
                : normalizeObjanimSpeciesKey(r.readString("iv_lj_shovel_species"));
        // A shovel need is restored only with both a position in the area and a recognised
        // species.
        objanimNeedsShovel = objanimPendingShovelStumpPos != null
                && !objanimPendingShovelSpeciesKey.isEmpty();
        replant = r.readBoolean("iv_lj_replant", true);
        // With replant off, any pending bridge replant read above is cancelled.
        if (!replant) {
            objanimLegacyReplantPending = false;
            objanimReplantPos = null;
            objanimReplantSpeciesKey = "";
        }
        // Example: a saved active flag with an area that fails validation loads as inactive.
        active = validSavedArea && r.readBoolean("iv_lj_active", false);
        desiredTreeType = TreeRegistry.normalizeTreeType(r.readByte("iv_lj_tree_type", (byte) 0));
        plantableScanCursor = Math.max(0, r.readInt("iv_lj_plant_cursor", 0));
        plantableScanCooldown = Math.max(0, r.readInt("iv_lj_plant_cooldown", 0));
        readObjanimResumeState(tag);

        // When no anchor exists, it is put at the area's X/Z centre at the lower corner Y, the
        // same point trySetWorkArea picks up to integer rounding.
        if (areaA != null && areaB != null && getAnchor() == null) {
            int centerX = (areaA.getX() + areaB.getX()) / 2;
            int centerY = Math.min(areaA.getY(), areaB.getY());
            int centerZ = (areaA.getZ() + areaB.getZ()) / 2;
            setAnchor(new BlockPos(centerX, centerY, centerZ));
        }

        if (tag.contains("Inventory", Tag.TAG_LIST)) {
            ListTag inventoryTag = tag.getList("Inventory", Tag.TAG_COMPOUND);
            for (int i = 0; i < inventoryTag.size(); i++) {
                CompoundTag itemTag = inventoryTag.getCompound(i);
                // & 255 reads the byte as unsigned; slot indexes beyond the backpack size are
                // ignored.
                int slot = itemTag.getByte("Slot") & 255;
                if (slot >= 0 && slot < inventory.getContainerSize()) {
                    inventory.setItem(slot, ItemStack.parse(registryAccess(), itemTag).orElse(ItemStack.EMPTY));
                }
            }
        }
        markInventoryDirty();

        // Ladder tracking is rebuilt from the tag: helper data first, then an optional
        // PlacedLadders list of x/y/z compounds.
        getLadderHelper().clearPlacedLaddersTracking();
        getLadderHelper().loadFromNbt(tag);
        if (tag.contains("PlacedLadders", Tag.TAG_LIST)) {
            ListTag laddersTag = tag.getList("PlacedLadders", Tag.TAG_COMPOUND);
            for (int i = 0; i < laddersTag.size(); i++) {
                CompoundTag posTag = laddersTag.getCompound(i);
                getLadderHelper().addPlacedLadderTracking(
                    new BlockPos(posTag.getInt("x"), posTag.getInt("y"), posTag.getInt("z"))
                );
            }
        }

        // Ladder climbing state is not saved; it starts fresh after loading.
        getNavigationContext().getLadderClimbing().forceReset();

        // A saved safe descent resumes through the work goal; a missing or unknown side name
        // leaves the side null.
        if (tag.getBoolean("iv_lj_safe_descent") && tag.contains("iv_lj_safe_descent_base", Tag.TAG_LONG)) {
            BlockPos safeDescentBase = BlockPos.of(tag.getLong("iv_lj_safe_descent_base"));
            Direction safeDescentSide = null;
            String savedSide = tag.getString("iv_lj_safe_descent_side");
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                if (direction.getName().equals(savedSide)) {
                    safeDescentSide = direction;
                    break;
                }
            }
            lumberjackWorkGoal.restoreSafeDescent(safeDescentBase, safeDescentSide);
        }
    }

    @Override public SimpleContainer getInventory() {
        // Created lazily with 27 slots if the base class left it unset.
        if (inventory == null) inventory = new SimpleContainer(27);
        return inventory;
    }
    @Override public InteractionResult mobInteract(Player p, InteractionHand hand) {
        // Only the server opens the screen, sending the entity id so the client menu can find this
        // entity; the client side just reports success.
        if (!level().isClientSide) {
            markInventoryDirty();
            CompatUtil.openScreen((ServerPlayer) p, this, buf -> buf.writeVarInt(getId()));
        }
        return InteractionResult.sidedSuccess(level().isClientSide);
    }
    @Override public Component getDisplayName() { return Component.translatable("entity.intelligentvillagers.display.lumberjack"); }
    @Override public AbstractContainerMenu createMenu(int id, Inventory inv, Player p) { return new LumberjackMenu(id, inv, getId()); }

    @Override
    protected boolean isNoGravityLegitimateForWorker() {
        return (lumberjackWorkGoal != null && lumberjackWorkGoal.ownsDirectMovement()) || onClimbable();
    }

    @Override
    protected boolean isDirectWorkMovementActive() {
        return lumberjackWorkGoal != null && lumberjackWorkGoal.ownsDirectMovement();
    }
    // ==================== Tick ====================

    @Override public void tick() {
        // Server-side upkeep after the base tick: keep a suspended safe descent moving when the
        // work goal is not running, then publish WORK_STATE, which is 1 while navigating, 0
        // otherwise, and 3 while the work animation counter stays above zero.
        super.tick();

        if (level().isClientSide) return;

        if (lumberjackWorkGoal != null) {
            lumberjackWorkGoal.tickSuspendedSafeDescentOutsideGoal();
        }

        // Set work state based on navigation
        if (getNavigation().isInProgress()) {
            entityData.set(WORK_STATE, 1);
        } else {
            entityData.set(WORK_STATE, 0);
        }

        // Working animation overrides the navigation state
        if (workAnimTicks > 0) {
            // The counter is decremented first, so the tick on which it reaches zero already
            // reports the navigation state.
            workAnimTicks--;
            if (workAnimTicks > 0) entityData.set(WORK_STATE, 3);
        }

        // DEBUG: Log lumberjack tick state
        if (tickCount % 100 == 0) {
            // Every 100 ticks, log whether all the preconditions the work goal checks would allow
            // work.
            boolean canWork = active && areaA != null && areaB != null && !isSleepingIV && !shouldStopWorking() && !shouldYieldForNeeds();
            String state = stateManager != null ? stateManager.getState().name() : "NO_MANAGER";
            BlockPos anchor = getAnchor();
            double distToAnchor = (anchor != null) ? Math.sqrt(blockPosition().distSqr(anchor)) : -1;
            String distStr = String.format("%.1f", distToAnchor);
            IntelligentVillagers.LOGGER.debug("LUMBERJACK {} TICK: active={}, area={}, anchor={}, dist={}, state={}, sleeping={}, shouldStop={}, yieldNeeds={}, canWork={}",
                getId(), active, (areaA != null && areaB != null), anchor, distStr,
                state, isSleepingIV, shouldStopWorking(), shouldYieldForNeeds(), canWork);
        }
    }
    /**
     * Block of the most recent log cut from the top down; findMatchingSapling derives a sapling
     * name prefix from it.
     */
    private Block lastCutLogType = null;

    /**
     * Outcome of one replant try: SUCCESS and TERMINAL end the replant, RETRY makes tickReplanting
     * wait 20 ticks and try again.
     */
    private enum ReplantAttempt {
        SUCCESS,
        RETRY,
        TERMINAL
    }

    private BlockPos findConnectedLog(BlockPos from) {
        if (isLog(from.above()))
            return from.above();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0)
                    continue;
                BlockPos check = from.above().offset(dx, 0, dz);
                if (isLog(check))
                    return check;
            }
        }
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos check = from.relative(dir);
            if (isLog(check))
                return check;
        }
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0)
                    continue;
                BlockPos check = from.offset(dx, 0, dz);
                if (isLog(check))
                    return check;
            }
        }
        BlockPos below = from.below();
        if (isLog(below))
            return below;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0)
                    continue;
                BlockPos check = from.below().offset(dx, 0, dz);
                if (isLog(check))
                    return check;
            }
        }
        return null;
    }

    private BlockPos findNearbyBeeNest(BlockPos from) {
        // Searches the 5x5x5 cube around a log for a bee nest that belongs to the current canopy
        // and is not on the refused list; the first found in X, Y, Z loop order is returned.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                for (int dz = -2; dz <= 2; dz++) {
                    BlockPos check = from.offset(dx, dy, dz);
                    if (!isLegacyModificationDenied(check)
                            && isValidatedLegacyCanopyBlock(check)
                            && isBeeNest(check))
                        return check;
                }
            }
        }
        return null;
    }

    private ReplantAttempt tryReplantTree(BlockPos soil) {
        // Plants one sapling at soil. TERMINAL for spots that cannot work as they are: outside the
        // area, world or border, ground not dirt-like, or soil occupied. RETRY for conditions that
        // may change: chunks not loaded, no matching sapling, sapling cannot survive, mobGriefing
        // off, no actor, permission refused or placement refused.
        if (!(level() instanceof ServerLevel serverLevel) || soil == null) {
            return ReplantAttempt.RETRY;
        }
        BlockPos below = soil.below();
        if (!isInWorkArea(soil)
                || !serverLevel.isInWorldBounds(soil)
                || !serverLevel.getWorldBorder().isWithinBounds(soil)) {
            return ReplantAttempt.TERMINAL;
        }
        if (!hasFullChunk(serverLevel, soil) || !hasFullChunk(serverLevel, below)) {
            return ReplantAttempt.RETRY;
        }
        BlockState stBelow = serverLevel.getBlockState(below);
        if (!(stBelow.is(Blocks.DIRT) || stBelow.is(Blocks.GRASS_BLOCK) || stBelow.is(Blocks.PODZOL)
                || stBelow.is(BlockTags.DIRT))) {
            return ReplantAttempt.TERMINAL;
        }
        if (!serverLevel.getBlockState(soil).isAir()) {
            return ReplantAttempt.TERMINAL;
        }
        ItemStack sap = findMatchingSapling();
        if (sap.isEmpty() || !(sap.getItem() instanceof BlockItem bi)) {
            return ReplantAttempt.RETRY;
        }
        BlockState planted = bi.getBlock().defaultBlockState();
        if (!planted.canSurvive(serverLevel, soil)
                || !serverLevel.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)) {
            return ReplantAttempt.RETRY;
        }
        ServerPlayer actor = LumberjackWorkActorCache.resolve(serverLevel, this);
        if (actor == null) {
            return ReplantAttempt.RETRY;
        }
        // Placement uses a one-item copy in the actor's hand, clicking the top face of the block
        // below; the real stack shrinks only after the sapling block has really appeared.
        ItemStack placementStack = sap.copy();
        placementStack.setCount(1);
        ItemStack previousActorHand = actor.getMainHandItem();
        actor.setItemInHand(InteractionHand.MAIN_HAND, placementStack);
        try {
            if (!serverLevel.mayInteract(actor, soil)
                    || !actor.mayUseItemAt(below, Direction.UP, placementStack)) {
                return ReplantAttempt.RETRY;
            }
            BlockHitResult hit = new BlockHitResult(
                    Vec3.atCenterOf(below), Direction.UP, below, false);
            UseOnContext useContext = new UseOnContext(actor, InteractionHand.MAIN_HAND, hit);
            InteractionResult placement = CommonHooks
                    .onPlaceItemIntoWorld(useContext);
            // Success needs both a consuming result and the sapling's own block at soil
            // afterwards.
            if (!placement.consumesAction()
                    || serverLevel.getBlockState(soil).getBlock() != bi.getBlock()) {
                return ReplantAttempt.RETRY;
            }
            sap.shrink(1);
            markInventoryDirty();
            // The planted sapling is registered with TreeRegistry.
            TreeRegistry.get(serverLevel).registerSapling(soil);
            return ReplantAttempt.SUCCESS;
        } finally {
            actor.setItemInHand(InteractionHand.MAIN_HAND, previousActorHand);
        }
    }

    private boolean isLog(BlockPos pos) {
        // False off the server or in an unloaded chunk, so callers never load a chunk just to test
        // for a log.
        if (!(level() instanceof ServerLevel serverLevel) || !hasFullChunk(serverLevel, pos)) {
            return false;
        }
        BlockState st = serverLevel.getBlockState(pos);
        return BlockPredicates.isLog(st);
    }

    private boolean isLeaves(BlockPos pos) {
        if (!(level() instanceof ServerLevel serverLevel) || !hasFullChunk(serverLevel, pos)) {
            return false;
        }
        BlockState st = serverLevel.getBlockState(pos);
        return st.is(BlockTags.LEAVES);
    }

    private boolean isInWorkArea(BlockPos pos) {
        // Axis-aligned box from the corners, with Y widened 5 down and 30 up so trunks and
        // canopies above the marked corners still count. Example: corners at Y 64 and 70 accept Y
        // 59 to 100.
        if (areaA == null || areaB == null)
            return false;
        int minX = Math.min(areaA.getX(), areaB.getX());
        int maxX = Math.max(areaA.getX(), areaB.getX());
        int minY = Math.min(areaA.getY(), areaB.getY()) - 5;
        int maxY = Math.max(areaA.getY(), areaB.getY()) + 30;
        int minZ = Math.min(areaA.getZ(), areaB.getZ());
        int maxZ = Math.max(areaA.getZ(), areaB.getZ());
        return pos.getX() >= minX && pos.getX() <= maxX
                && pos.getY() >= minY && pos.getY() <= maxY
                && pos.getZ() >= minZ && pos.getZ() <= maxZ;
    }

    private boolean isValidatedLegacyTreeLog(BlockPos pos) {
        // Only logs collected by buildTreeLogs for the current tree may be cut.
        return pos != null
                && lumberjackWorkGoal != null
                && lumberjackWorkGoal.treeLogs.contains(pos);
    }

    private boolean isValidatedLegacyCanopyBlock(BlockPos pos) {
        // A block counts as canopy of the current tree when it is in the work area and within 2
        // blocks in X and Z and 3 in Y of a listed log. Example: with a log at (10,70,10),
        // (12,73,8) qualifies and (13,70,10) does not.
        if (pos == null || lumberjackWorkGoal == null || !isInWorkArea(pos)
                || lumberjackWorkGoal.treeLogs.isEmpty()) {
            return false;
        }
        for (BlockPos log : lumberjackWorkGoal.treeLogs) {
            if (Math.abs(pos.getX() - log.getX()) <= 2
                    && Math.abs(pos.getY() - log.getY()) <= 3
                    && Math.abs(pos.getZ() - log.getZ()) <= 2) {
                return true;
            }
        }
        return false;
    }

    private boolean isBeeNest(BlockPos pos) {
        if (!(level() instanceof ServerLevel serverLevel)
                || !hasFullChunk(serverLevel, pos)
                || !isValidatedLegacyCanopyBlock(pos)) {
            return false;
        }
        BlockState st = serverLevel.getBlockState(pos);
        return st.is(Blocks.BEE_NEST);
    }

    private void harvestBeeNest(BlockPos pos) {
        // Destroys a bee nest of the current canopy with drops. When its honey level is 5 or more
        // and shears are carried, 3 honeycomb are added to the backpack on top of the normal
        // drops, overflow dropped at the nest.
        if (!(level() instanceof ServerLevel serverLevel)
                || !hasFullChunk(serverLevel, pos)
                || !isValidatedLegacyCanopyBlock(pos)) {
            return;
        }
        BlockState st = serverLevel.getBlockState(pos);
        if (!st.is(Blocks.BEE_NEST)) {
            return;
        }
        if (!mayDestroyLegacyBlock(serverLevel, pos, st, true)) {
            rememberDeniedLegacyBlock(pos);
            return;
        }
        int honeyLevel = st.getValue(BeehiveBlock.HONEY_LEVEL);
        // Read before destroyBlock, since the state is gone afterwards.
        boolean harvestHoney = honeyLevel >= 5 && getCachedItemCount(Items.SHEARS) > 0;
        if (!serverLevel.destroyBlock(pos, true, this)) {
            return;
        }
        if (harvestHoney) {
            ItemStack honeycomb = new ItemStack(Items.HONEYCOMB, 3);
            ItemStack remainder = getInventory().addItem(honeycomb);
            if (!remainder.isEmpty()) {
                addDropToWorld(remainder, pos);
            }
            markInventoryDirty();
        }
        triggerWorkSwing();
    }

    private void clearBlockingBlocks() {
        // Clears at most one canopy block per call: first in front of the worker at heights 0, 1
        // and 2, then beside it at feet and one up in each horizontal direction. Refused positions
        // are skipped. Bee nests are harvested; leaves are broken with shears and drops when
        // shears are carried, else without drops.
        BlockPos entityPos = blockPosition();
        Direction facing = Direction.fromYRot(getYRot());
        for (int dy = 0; dy <= 2; dy++) {
            BlockPos checkPos = entityPos.above(dy).relative(facing);
            if (isLegacyModificationDenied(checkPos)) {
                continue;
            }
            if (isValidatedLegacyCanopyBlock(checkPos) && isBeeNest(checkPos)) {
                harvestBeeNest(checkPos);
                return;
            }
            if (isValidatedLegacyCanopyBlock(checkPos) && isLeaves(checkPos)) {
                if (getCachedItemCount(Items.SHEARS) > 0) {
                    equipShearsInMainHand();
                    if (tryDestroyLegacyNaturalBlock(checkPos, true)) {
                        damageShears(1);
                    }
                    syncMainHandWithInventory();
                } else
                    tryDestroyLegacyNaturalBlock(checkPos, false);
                triggerWorkSwing();
                return;
            }
        }
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos checkPos = entityPos.relative(dir);
            if (isLegacyModificationDenied(checkPos)) {
                continue;
            }
            if (isValidatedLegacyCanopyBlock(checkPos) && isBeeNest(checkPos)) {
                harvestBeeNest(checkPos);
                return;
            }
            if (isValidatedLegacyCanopyBlock(checkPos) && isLeaves(checkPos)) {
                if (getCachedItemCount(Items.SHEARS) > 0) {
                    equipShearsInMainHand();
                    if (tryDestroyLegacyNaturalBlock(checkPos, true)) {
                        damageShears(1);
                    }
                    syncMainHandWithInventory();
                } else
                    tryDestroyLegacyNaturalBlock(checkPos, false);
                triggerWorkSwing();
                return;
            }
            checkPos = entityPos.above().relative(dir);
            if (isLegacyModificationDenied(checkPos)) {
                continue;
            }
            if (isValidatedLegacyCanopyBlock(checkPos) && isBeeNest(checkPos)) {
                harvestBeeNest(checkPos);
                return;
            }
            if (isValidatedLegacyCanopyBlock(checkPos) && isLeaves(checkPos)) {
                if (getCachedItemCount(Items.SHEARS) > 0) {
                    equipShearsInMainHand();
                    if (tryDestroyLegacyNaturalBlock(checkPos, true)) {
                        damageShears(1);
                    }
                    syncMainHandWithInventory();
                } else
                    tryDestroyLegacyNaturalBlock(checkPos, false);
                triggerWorkSwing();
                return;
            }
        }
    }

    private void breakNearbyLeavesWithShears(BlockPos center) {
        boolean hasShears = getCachedItemCount(Items.SHEARS) > 0;
        if (hasShears) {
            equipShearsInMainHand();
        } else {
            this.needsShears = true;
        }
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 2; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    BlockPos checkPos = center.offset(dx, dy, dz);
                    if (isLegacyModificationDenied(checkPos)) {
                        continue;
                    }
                    if (isLeaves(checkPos)) {
                        if (hasShears) {
                            if (tryDestroyLegacyNaturalBlock(checkPos, true)) {
                                damageShears(1);
                            }
                            syncMainHandWithInventory();
                            collectNearbyItems();
                        } else {
                            tryDestroyLegacyNaturalBlock(checkPos, false);
                        }
                        triggerWorkSwing();
                        return;
                    }
                }
            }
        }
    }

    private boolean breakLeavesOnLayer(int y, BlockPos treeCenter, int radius) {
        // Breaks the first validated, not refused leaf block in the square of side 2r+1 at height
        // y around the tree centre. Returns true when one was handled, even if the break was
        // refused, since the refusal is then remembered and skipped next time. Example: radius 5
        // covers 11x11 = 121 positions.
        boolean hasShears = getCachedItemCount(Items.SHEARS) > 0;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                BlockPos checkPos = new BlockPos(treeCenter.getX() + dx, y, treeCenter.getZ() + dz);
                if (!isInWorkArea(checkPos)) {
                    continue;
                }
                if (isValidatedLegacyCanopyBlock(checkPos)
                        && !isLegacyModificationDenied(checkPos)
                        && isLeaves(checkPos)) {
                    getLookControl().setLookAt(checkPos.getX() + 0.5, checkPos.getY() + 0.5, checkPos.getZ() + 0.5);
                    if (hasShears) {
                        equipShearsInMainHand();
                        if (tryDestroyLegacyNaturalBlock(checkPos, true)) {
                            damageShears(1);
                        }
                        syncMainHandWithInventory();
                        collectNearbyItems();
                    } else {
                        this.needsShears = true;
                        tryDestroyLegacyNaturalBlock(checkPos, false);
                    }
                    triggerWorkSwing();
                    IntelligentVillagers.LOGGER.debug(
                            "Lumberjack {} broke leaves at {} on layer Y={} (radius={}, shears={})",
                            getId(), checkPos, y, radius, hasShears);
                    return true;
                }
            }
        }
        return false;
    }

    private boolean hasLeavesOnLayer(int y, BlockPos treeCenter, int radius) {
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                BlockPos checkPos = new BlockPos(treeCenter.getX() + dx, y, treeCenter.getZ() + dz);
                if (isInWorkArea(checkPos) && !isLegacyModificationDenied(checkPos) && isLeaves(checkPos)) {
                    return true;
                }
            }
        }
        return false;
    }

    private BlockPos findPlantableSpot() {
        // Returns an air block above dirt-like ground inside the work area, or null; also null
        // while cooling down or off the server.
        if (areaA == null || areaB == null || plantableScanCooldown > 0
                || !(level() instanceof ServerLevel serverLevel))
            return null;
        int x1 = Math.min(areaA.getX(), areaB.getX()), y1 = Math.min(areaA.getY(), areaB.getY()),
                z1 = Math.min(areaA.getZ(), areaB.getZ());
        int x2 = Math.max(areaA.getX(), areaB.getX()), z2 = Math.max(areaA.getZ(), areaB.getZ());
        /*
         * Resumable scan over a 4-block grid with five Y levels per cell, limited to
         * 32 inspected cells and 32 block reads per call; after a full pass the scan
         * pauses for 200 ticks.
         */
        int xCount = (x2 - x1) / 4 + 1;
        // Cell counts per axis; example: an X span of 20 and a Z span of 8 give 6 and 3 cells,
        // times 5 heights = 90 indexes.
        int zCount = (z2 - z1) / 4 + 1;
        int total = Math.max(1, xCount * zCount * 5);
        if (plantableScanCursor >= total)
            plantableScanCursor = 0;
        int reads = 0;
        int inspected = 0;
        while (plantableScanCursor < total && inspected < 32 && reads < 32) {
            int flat = plantableScanCursor++;
            inspected++;
            // Example with zCount 3: flat 37 gives dy 0, cell 7, zIndex 1, xIndex 2, so the ground
            // block is (x1+8, y1, z1+4).
            int dy = (flat % 5) - 2;
            int cell = flat / 5;
            int zIndex = cell % zCount;
            int xIndex = cell / zCount;
            BlockPos ground = new BlockPos(x1 + xIndex * 4, y1 + dy, z1 + zIndex * 4);
            BlockPos above = ground.above();
            if (!isInWorkArea(above)
                    || !hasFullChunk(serverLevel, ground)
                    || !hasFullChunk(serverLevel, above)) {
                continue;
            }
            BlockState stGround = serverLevel.getBlockState(ground);
            reads++;
            boolean plantableGround = stGround.is(Blocks.DIRT) || stGround.is(Blocks.GRASS_BLOCK)
                    || stGround.is(Blocks.PODZOL) || stGround.is(BlockTags.DIRT);
            if (!plantableGround)
                continue;
            // Out of read budget before reading the block above: the cursor steps back so this
            // cell is redone on the next call.
            if (reads >= 32) {
                plantableScanCursor--;
                break;
            }
            BlockState stAbove = serverLevel.getBlockState(above);
            reads++;
            if (stAbove.isAir())
                return above;
        }
        // A full pass without a spot wraps the cursor and pauses scanning for 200 ticks.
        if (plantableScanCursor >= total) {
            plantableScanCursor = 0;
            plantableScanCooldown = 200;
        }
        return null;
    }

    private boolean isSaplingAt(BlockPos pos) {
        return level().getBlockState(pos).is(net.minecraft.tags.BlockTags.SAPLINGS);
    }

    private ItemStack findMatchingSapling() {
        // Sapling choice. The prefix is the queued species, or the last cut log's path without
        // _log or _stem (oak_log gives oak). A main-hand match wins, then an offhand match, then
        // the first backpack match, then the first sapling of any kind (backpack, main hand,
        // offhand). Substring matching lets oak also match dark_oak_sapling. With a queued bridge
        // replant and species, no other sapling is accepted.
        ItemStack matchingSapling = ItemStack.EMPTY;
        ItemStack anySapling = ItemStack.EMPTY;
        String logName = lastCutLogType != null ? BuiltInRegistries.BLOCK.getKey(lastCutLogType).getPath() : "";
        String expectedSaplingPrefix = objanimLegacyReplantPending
                ? objanimReplantSpeciesKey
                : logName.replace("_log", "").replace("_stem", "");
        Item exactObjanimSapling = objanimLegacyReplantPending
                ? saplingItemForSpecies(expectedSaplingPrefix)
                : null;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (isSapling(stack)) {
                if (anySapling.isEmpty()) {
                    anySapling = stack;
                }
                String saplingName = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
                if (exactObjanimSapling != null
                        ? stack.is(exactObjanimSapling)
                        : !expectedSaplingPrefix.isEmpty() && saplingName.contains(expectedSaplingPrefix)) {
                    matchingSapling = stack;
                    break;
                }
            }
        }
        ItemStack mh = getMainHandItem();
        if (isSapling(mh)) {
            String saplingName = BuiltInRegistries.ITEM.getKey(mh.getItem()).getPath();
            if (exactObjanimSapling != null
                    ? mh.is(exactObjanimSapling)
                    : !expectedSaplingPrefix.isEmpty() && saplingName.contains(expectedSaplingPrefix)) {
                return mh;
            }
            if (anySapling.isEmpty()) {
                anySapling = mh;
            }
        }
        ItemStack oh = getOffhandItem();
        if (isSapling(oh)) {
            String saplingName = BuiltInRegistries.ITEM.getKey(oh.getItem()).getPath();
            if (exactObjanimSapling != null
                    ? oh.is(exactObjanimSapling)
                    : !expectedSaplingPrefix.isEmpty() && saplingName.contains(expectedSaplingPrefix)) {
                return oh;
            }
            if (anySapling.isEmpty()) {
                anySapling = oh;
            }
        }
        if (!matchingSapling.isEmpty()) {
            return matchingSapling;
        }
        if (objanimLegacyReplantPending && !expectedSaplingPrefix.isEmpty()) {
            return ItemStack.EMPTY;
        }
        return anySapling;
    }

    private boolean isSapling(ItemStack st) {
        // Crimson and warped fungi and the mangrove propagule count explicitly, a few namespaced
        // sapling ids count by path, and other block items count when their block is in the
        // SAPLINGS tag.
        if (st == null || st.isEmpty())
            return false;
        if (st.is(net.minecraft.world.item.Items.CRIMSON_FUNGUS)
                || st.is(net.minecraft.world.item.Items.WARPED_FUNGUS)
                || st.is(net.minecraft.world.item.Items.MANGROVE_PROPAGULE))
            return true;
        if (st.getItem() instanceof BlockItem bi) {
            // Check for Trees and Landscape saplings by item id
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(st.getItem());
            if (id != null && id.getNamespace().equals("vrrw_trees_and_landscape")) {
                String path = id.getPath();
                if (path.equals("oak_sapling") || path.equals("birch_sapling") || path.equals("spruce_sapling")
                        || path.equals("jungle_sapling") ||
                        path.equals("dark_oak_sapling") || path.equals("acacia_sapling")) {
                    return true;
                }
            }
            return bi.getBlock().defaultBlockState().is(net.minecraft.tags.BlockTags.SAPLINGS);
        }
        return false;
    }

    private int countAllSaplings() {
        // Backpack plus both hands, unlike the deposit and pickup counts, which only see the
        // backpack.
        int count = 0;
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (isSapling(stack))
                count += stack.getCount();
        }
        if (isSapling(getMainHandItem()))
            count += getMainHandItem().getCount();
        if (isSapling(getOffhandItem()))
            count += getOffhandItem().getCount();
        return count;
    }
    /**
     * Bridge resume state: anchor, species and up to 17 targets; written to NBT only when all
     * three are present.
     */
    private final java.util.ArrayList<SavedObjanimTarget> objanimResumeTargets = new java.util.ArrayList<>();
    private BlockPos objanimResumeAnchor = null;
    private String objanimResumeSpeciesKey = "";

    // ===== Contagem de saplings no inventário =====
    private int countSaplingsForSpecies(String speciesKey) {
        // An empty or unknown species falls back to counting every sapling; otherwise only
        // saplings matching the species are counted, backpack and hands.
        String species = normalizeObjanimSpeciesKey(speciesKey);
        if (species.isEmpty()) return countAllSaplings();
        int tot = 0;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack st = inventory.getItem(i);
            if (saplingMatchesSpecies(st, species)) tot += st.getCount();
        }
        if (saplingMatchesSpecies(getMainHandItem(), species))
            tot += getMainHandItem().getCount();
        if (saplingMatchesSpecies(getOffhandItem(), species))
            tot += getOffhandItem().getCount();
        return tot;
    }

    private boolean saplingMatchesSpecies(ItemStack st, String species) {
        // With a known exact item only that item matches; otherwise the item path must contain the
        // species key.
        if (!isSapling(st)) return false;
        if (species == null || species.isEmpty()) return false;

        Item exact = saplingItemForSpecies(species);
        if (exact != null) return st.is(exact);

        // Sem item exato conhecido: aceita ids cujo path contém a espécie.
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(st.getItem());
        return id != null && id.getPath().contains(species);
    }

    private Item saplingItemForSpecies(String speciesKey) {
        // Returns the item to plant for a species key, preferring a registered namespaced sapling
        // for the six listed species over the vanilla one; null for species without a mapping.
        String species = normalizeObjanimSpeciesKey(speciesKey);
        if (species.equals("oak") || species.equals("birch")
                || species.equals("spruce") || species.equals("jungle")
                || species.equals("dark_oak") || species.equals("acacia")) {
            ResourceLocation vrrwId = ResourceLocation.fromNamespaceAndPath(
                    "vrrw_trees_and_landscape", species + "_sapling");
            Optional<Item> authored = BuiltInRegistries.ITEM.getOptional(vrrwId);
            if (authored.isPresent() && authored.get() != Items.AIR) {
                return authored.get();
            }
        }
        return switch (species) {
            case "oak" -> Items.OAK_SAPLING;
            case "spruce" -> Items.SPRUCE_SAPLING;
            case "birch" -> Items.BIRCH_SAPLING;
            case "jungle" -> Items.JUNGLE_SAPLING;
            case "acacia" -> Items.ACACIA_SAPLING;
            case "dark_oak" -> Items.DARK_OAK_SAPLING;
            case "mangrove" -> Items.MANGROVE_PROPAGULE;
            case "cherry" -> Items.CHERRY_SAPLING;
            case "crimson" -> Items.CRIMSON_FUNGUS;
            case "warped" -> Items.WARPED_FUNGUS;
            default -> null;
        };
    }

    private String normalizeObjanimSpeciesKey(String raw) {
        // Canonical species key: null or longer than 64 characters gives empty; otherwise the key
        // is lowercased in Locale.ROOT, mapped to a TreeRegistry type code and back, and code 0
        // gives empty.
        if (raw == null || raw.length() > 64) return "";
        byte type = com.fenravan.iv.world.TreeRegistry.getTreeTypeCodeFromPath(
                raw.toLowerCase(java.util.Locale.ROOT));
        return type == 0
                ? ""
                : com.fenravan.iv.world.TreeRegistry.getTreeTypeKey(type);
    }

    private void rememberObjanimShovelNeed(
            ObjanimTreeWorkBridge.TargetToken stump,
            String speciesKey) {
        String species = normalizeObjanimSpeciesKey(speciesKey);
        if (stump == null || stump.kind() != 4
                || species.isEmpty()) {
            return;
        }
        BlockPos root = BlockPos.of(stump.blockPos());
        if (!isInWorkArea(root)) return;
        objanimPendingShovelStumpPos = root.immutable();
        objanimPendingShovelSpeciesKey = species;
        objanimNeedsShovel = true;
    }

    private void clearObjanimShovelNeed() {
        objanimNeedsShovel = false;
        objanimPendingShovelStumpPos = null;
        objanimPendingShovelSpeciesKey = "";
    }

    private record SavedObjanimTarget(
            int kind,
            long blockPos,
            UUID entityUuid,
            long revision) {

        static SavedObjanimTarget of(ObjanimTreeWorkBridge.TargetToken token) {
            return token == null
                    ? null
                    : new SavedObjanimTarget(
                            token.kind(), token.blockPos(),
                            token.entityUuid(), token.revision());
        }
    }

    private void writeObjanimResumeState(CompoundTag tag) {
        // Writes anchor, species and at most 17 targets; nothing is written unless all three
        // exist. The entity UUID is written only when present.
        if (objanimResumeAnchor == null
                || objanimResumeSpeciesKey.isEmpty()
                || objanimResumeTargets.isEmpty()) {
            return;
        }
        tag.putLong("iv_lj_obj_resume_anchor",
                objanimResumeAnchor.asLong());
        tag.putString("iv_lj_obj_resume_species",
                objanimResumeSpeciesKey);
        ListTag targets = new ListTag();
        int limit = Math.min(17,
                objanimResumeTargets.size());
        for (int index = 0; index < limit; index++) {
            SavedObjanimTarget saved = objanimResumeTargets.get(index);
            CompoundTag targetTag = new CompoundTag();
            targetTag.putInt("kind", saved.kind());
            targetTag.putLong("pos", saved.blockPos());
            if (saved.entityUuid() != null) {
                targetTag.putUUID("entity", saved.entityUuid());
            }
            targetTag.putLong("revision", saved.revision());
            targets.add(targetTag);
        }
        if (!targets.isEmpty()) {
            tag.put("iv_lj_obj_resume_targets", targets);
        }
    }

    private void readObjanimResumeState(CompoundTag tag) {
        // Reads resume state back, keeping it only when the anchor lies in the current work area,
        // the species normalises, and at least one valid, distinct target remains among the first
        // 17.
        clearObjanimResumeState();
        if (!tag.contains("iv_lj_obj_resume_anchor", Tag.TAG_LONG)
                || !tag.contains("iv_lj_obj_resume_targets",
                Tag.TAG_LIST)) {
            return;
        }
        BlockPos anchor = BlockPos.of(
                tag.getLong("iv_lj_obj_resume_anchor"));
        String species = normalizeObjanimSpeciesKey(
                tag.getString("iv_lj_obj_resume_species"));
        if (!isInWorkArea(anchor) || species.isEmpty()) return;
        ListTag targets = tag.getList(
                "iv_lj_obj_resume_targets", Tag.TAG_COMPOUND);
        java.util.HashSet<SavedObjanimTarget> unique =
                new java.util.HashSet<>();
        int limit = Math.min(17,
                targets.size());
        for (int index = 0; index < limit; index++) {
            CompoundTag targetTag = targets.getCompound(index);
            SavedObjanimTarget saved = new SavedObjanimTarget(
                    targetTag.getInt("kind"),
                    targetTag.getLong("pos"),
                    targetTag.hasUUID("entity")
                            ? targetTag.getUUID("entity") : null,
                    targetTag.getLong("revision"));
            if (validSavedObjanimTarget(saved) && unique.add(saved)) {
                objanimResumeTargets.add(saved);
            }
        }
        if (objanimResumeTargets.isEmpty()) return;
        objanimResumeAnchor = anchor.immutable();
        objanimResumeSpeciesKey = species;
    }

    private boolean validSavedObjanimTarget(SavedObjanimTarget saved) {
        // Accepts kind 4 inside the work area and kinds 2 and 3 with a non-zero entity UUID; every
        // other kind is rejected. The kind 4 placeholder from snapshotSuccessorState passes, since
        // the UUID is not checked for that kind.
        if (saved == null) return false;
        if (saved.kind() == 4) {
            return isInWorkArea(BlockPos.of(saved.blockPos()));
        }
        if (saved.kind() == 2
                || saved.kind() == 3) {
            return saved.entityUuid() != null
                    && !saved.entityUuid().equals(new UUID(0L, 0L));
        }
        return false;
    }

    private void replaceObjanimResumeState(ObjanimResumeSnapshot snapshot) {
        // Same validation as readObjanimResumeState, applied to an in-memory snapshot; the old
        // state is cleared first, so a rejected snapshot leaves nothing behind.
        clearObjanimResumeState();
        if (snapshot == null || snapshot.anchor() == null
                || !isInWorkArea(snapshot.anchor())) return;
        String species = normalizeObjanimSpeciesKey(
                snapshot.speciesKey());
        if (species.isEmpty()) return;
        java.util.HashSet<SavedObjanimTarget> unique =
                new java.util.HashSet<>();
        for (SavedObjanimTarget saved : snapshot.targets()) {
            if (objanimResumeTargets.size()
                    >= 17) {
                break;
            }
            if (validSavedObjanimTarget(saved) && unique.add(saved)) {
                objanimResumeTargets.add(saved);
            }
        }
        if (objanimResumeTargets.isEmpty()) return;
        objanimResumeAnchor = snapshot.anchor().immutable();
        objanimResumeSpeciesKey = species;
    }

    private void clearObjanimResumeState() {
        objanimResumeTargets.clear();
        objanimResumeAnchor = null;
        objanimResumeSpeciesKey = "";
    }

    // ===== API pública (Area + Replant) =====
    public boolean trySetWorkArea(BlockPos a, BlockPos b) {
        // Validates and commits a new work area through LumberjackWorkAreaPolicy, with build
        // height and world border. On success a pending shovel target or resume anchor outside the
        // new area is dropped, the anchor moves to the centre, every scan cursor and cooldown
        // resets, pending claims are released and storage is rescanned. Example: corners (0,64,0)
        // and (31,70,20) put the anchor at (15,64,10).
        if (a == null || b == null) return false;
        int minX = Math.min(a.getX(), b.getX());
        int maxX = Math.max(a.getX(), b.getX());
        int minY = Math.min(a.getY(), b.getY());
        int maxY = Math.max(a.getY(), b.getY());
        int minZ = Math.min(a.getZ(), b.getZ());
        int maxZ = Math.max(a.getZ(), b.getZ());

        if (!LumberjackWorkAreaPolicy.isValid(
                minX, minY, minZ,
                maxX, maxY, maxZ,
                level().getMinBuildHeight(),
                level().getMaxBuildHeight(),
                level().getWorldBorder().isWithinBounds(a),
                level().getWorldBorder().isWithinBounds(b))) {
            return false;
        }

        BlockPos committedA = a.immutable();
        BlockPos committedB = b.immutable();
        int cx = minX + (maxX - minX) / 2;
        int cy = minY;
        int cz = minZ + (maxZ - minZ) / 2;
        areaA = committedA;
        areaB = committedB;
        // These checks run after the corners are assigned, so they test against the new area.
        if (objanimPendingShovelStumpPos != null
                && !isInWorkArea(objanimPendingShovelStumpPos)) {
            clearObjanimShovelNeed();
        }
        if (objanimResumeAnchor != null
                && !isInWorkArea(objanimResumeAnchor)) {
            clearObjanimResumeState();
        }
        setAnchor(new BlockPos(cx, cy, cz));
        // reinicia scanners pra refletir a nova região
        treeScanCooldown = 0;
        storageScanCooldown = 0;
        registryChunkScanCursor = 0;
        directTreeScanCursor = 0;
        registryTreeQueryCursor = 0L;
        registryTreeChunksRemaining = 0;
        plantableScanCursor = 0;
        plantableScanCooldown = 0;
        releaseAllPendingTreeClaims();
        cachedStorages.clear();
        storageScanned = false;
        return true;
    }

    @Deprecated // an incomplete A/B pair is ignored
    public void setCorner(boolean isA, BlockPos p) {
        // Changes one corner while keeping the other, through the same validation.
        BlockPos other = isA ? areaB : areaA;
        if (other == null) return;
        trySetWorkArea(isA ? p : other, isA ? other : p);
    }
    public BlockPos getA() { return areaA; }
    public BlockPos getB() { return areaB; }

    public void toggleReplant() {
        // Turning replant off also cancels a replant queued by the bridge goal.
        this.replant = !this.replant;
        if (!this.replant) {
            objanimLegacyReplantPending = false;
            objanimReplantPos = null;
            objanimReplantSpeciesKey = "";
        }
    }
    public boolean isReplant() { return replant; }

    public BlockPos getSawmill() { return sawmillPos; }

    public void setSawmill(BlockPos pos) {
        this.sawmillPos = pos == null ? null : pos.immutable();
        // The goal is built before any sawmill is known, so it is told of every change.
        if (sawmillWorkGoal != null) sawmillWorkGoal.setSawmillPos(this.sawmillPos);
    }

    public void setLumberjackChest(BlockPos pos) {
        // Whenever a chest is set, the ladder helper uses it as its storage too.
        this.lumberjackChest = pos == null ? null : pos.immutable();
        if (this.lumberjackChest != null) getLadderHelper().setStoragePos(this.lumberjackChest);
    }

    public void setSupply(BlockPos pos) {
        this.supply = pos == null ? null : pos.immutable();
    }

    /** Work area of 33x33 blocks around the centre, from 8 below to 24 above it; false if refused. */
    public boolean setWorkCenter(BlockPos center) {
        // Example: centre (100,64,100) gives corners (84,56,84) and (116,88,116).
        return center != null && trySetWorkArea(center.offset(-16, -8, -16), center.offset(16, 24, 16));
    }

    public BlockPos getAssignedLumberjackHutPos() {
        return assignedLumberjackHutPos;
    }
    public void setAssignedLumberjackHutPos(BlockPos pos) {
        this.assignedLumberjackHutPos = pos == null ? null : pos.immutable();
    }

    @Override
    protected WorkToolAnimator.ToolKind getDefaultWorkToolKind() {
        return WorkToolAnimator.ToolKind.AXE;
    }

    /** Visita no máximo 16 itens soltos, guardando os que o lenhador pode recolher. */
    private AbortableIterationConsumer.Continuation visitNearbyItemForPickup(int[] inspected, java.util.List items, ItemEntity item) {
        inspected[0]++;
        if (!item.isRemoved()
                && !item.hasPickUpDelay()
                && isPickupOwnerCompatible(item)
                && isAllowedLumberjackPickup(item.getItem())) {
            items.add(item);
        }
        return inspected[0] >= 16
                ? AbortableIterationConsumer.Continuation.ABORT
                : AbortableIterationConsumer.Continuation.CONTINUE;
    }

    /**
     * Phase machine for bridge-driven tree work: SEARCH queries windows of the work area for a
     * target, NAVIGATE reaches a stand, INSPECT re-reads the target, SWING plays an 18-tick stroke
     * with the impact on tick 9, and COLLECT handles kind 3 targets. Follow-up targets from
     * impacts are queued, claims are released when the goal stops, and resumable state is kept for
     * reloads.
     */
    final class ObjanimTreeWorkGoal extends Goal {

        /**
         * Inclusive block bounds in X and Z; the Y range comes from queryMinY and queryMaxY.
         */
        private record QueryWindow(int minX, int maxX, int minZ, int maxZ) {}

        /**
         * Identity of a token, used to de-duplicate follow-ups and compare targets.
         */
        private record TargetKey(int kind, long blockPos, UUID entityUuid, long revision) {
            static TargetKey of(ObjanimTreeWorkBridge.TargetToken token) {
                return new TargetKey(token.kind(), token.blockPos(), token.entityUuid(), token.revision());
            }
        }

        private static final int PHASE_SEARCH = 0;
        private static final int PHASE_NAVIGATE = 1;
        private static final int PHASE_INSPECT = 2;
        private static final int PHASE_SWING = 3;
        private static final int PHASE_COLLECT = 4;

        // Janela inicial e janela mínima de consulta.
        private static final int TOP_WINDOW_BLOCKS = 32;
        private static final int MIN_WINDOW_BLOCKS = 8;
        /**
         * Query calls allowed in one search before the goal stops and backs off.
         */
        private static final int MAX_QUERY_CALLS_PER_SEARCH = 128;
        private static final int QUERY_COOLDOWN_TICKS = 2;
        /**
         * Back-off after a sweep of the whole area found nothing.
         */
        private static final int EMPTY_SWEEP_BACKOFF_TICKS = 200;
        private static final int NAVIGATION_TIMEOUT_TICKS = 200;
        /**
         * Time allowed to finish one target; navigation has its own shorter deadline inside it.
         */
        private static final int TARGET_RETRY_TIMEOUT_TICKS = 400;
        private static final int SWING_TOTAL_TICKS = 18;
        private static final int SWING_IMPACT_TICK = 9;
        /**
         * Follow-up queue length; extra tokens are released instead of queued.
         */
        private static final int MAX_FOLLOWUP_TARGETS = 16;

        /**
         * Cap on status 8 or 9 impacts per goal run; past it the involved tokens are released and
         * the goal stops.
         */
        private static final int MAX_SPLIT_TRANSITIONS = 64;
        /**
         * Query windows to try before the next top-level window. New entries go to the front, so
         * the parts of a split window are tried next.
         */
        private final java.util.ArrayDeque<QueryWindow> subdividedWindows =
                new java.util.ArrayDeque<>();
        private final java.util.ArrayDeque<ObjanimTreeWorkBridge.TargetToken>
                followupTargets = new java.util.ArrayDeque<>();
        private final java.util.HashSet<TargetKey> queuedTargetKeys =
                new java.util.HashSet<>();
        private int splitTransitions;
        /**
         * Earliest game time for the next bridge call; spaces out queries, inspections and
         * collections.
         */
        private long nextApiTick;

        private int phase = PHASE_SEARCH;
        /**
         * Round-robin index over top-level windows; it survives between searches, so a new search
         * starts where the last one left off.
         */
        private int topWindowCursor;
        private int topWindowsRemaining;
        private int queryCalls;
        private long navigationDeadline;
        private long targetDeadline;
        /**
         * canUse refuses until this game time. Raised by requestStop and abandonClaimAndStop
         * through Math.max and never lowered.
         */
        private long activationAfter;
        private boolean stopRequested;
        /**
         * When a requested stop keeps this set, stop() saves resume state instead of clearing it.
         */
        private boolean preserveResumeOnStop;
        private boolean impactApplied;
        private boolean running;
        /**
         * Phase and stop flags produced by the impact, held back until the swing animation
         * finishes.
         */
        private int postImpactPhase = PHASE_INSPECT;
        private boolean postImpactStopRequested;
        private boolean postImpactPreserveResume;
        /**
         * Set once an impact was journalled as committed; then the current target is saved for
         * resume even when it is not a successor.
         */
        private boolean committedImpactResume;
        private ObjanimTreeWorkBridge.WorkResult impactResult;
        private ObjanimTreeWorkBridge.TargetToken targetToken;

        private BlockPos hitBlock;
        private BlockPos workStand;
        private BlockPos workAnchor;
        /**
         * True when the target came from an earlier impact, a follow-up or a restore; such targets
         * are bounded by workAnchor instead of the work area.
         */
        private boolean targetIsSuccessor;
        private BlockPos stumpRoot;
        private String workSpeciesKey = "";
        /**
         * Kind 4 position to search for again with a single-block window, with its species and
         * successor flag.
         */
        private BlockPos exactStumpRequeryPos;
        private String exactStumpRequerySpeciesKey = "";
        private boolean exactStumpRequerySuccessor;
        private double hitX = Double.NaN;
        private double hitY = Double.NaN;
        private double hitZ = Double.NaN;
        private int swingTick;
        private int targetRetries;
        private boolean stumpCompleted;

        ObjanimTreeWorkGoal() {
            setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean requiresUpdateEveryTick() { return true; }

        @Override
        public boolean canUse() {
            // Start conditions: bridge available, server, back-off elapsed, no legacy replant
            // waiting, active with both corners and awake, no stop or need yield, an owner and not
            // climbing, and tools allowed by ObjanimToolPolicy.
            if (!ObjanimTreeWorkBridge.isAvailable()) return false;
            if (!(level() instanceof ServerLevel)) return false;
            if (level().getGameTime() < activationAfter) return false;
            if (objanimLegacyReplantPending) return false;
            if (!active || areaA == null || areaB == null || isSleepingIV) return false;
            if (shouldStopWorking() || shouldYieldForNeeds()) return false;
            if (getOwnerUUID() == null || onClimbable()) return false;
            return ObjanimToolPolicy.canStart(
                    objanimNeedsShovel, hasAxe(), hasShovel());
        }

        @Override
        public boolean canContinueToUse() {
            // Once the impact has landed, the goal keeps running to the end of the swing whatever
            // else changes, so the held-back phase and stop flags are restored before it can stop.
            if (phase == PHASE_SWING && impactApplied
                    && swingTick < SWING_TOTAL_TICKS) {
                return isAlive() && !isRemoved();
            }
            if (stopRequested) return false;
            if (!ObjanimTreeWorkBridge.isAvailable()) return false;
            if (!active || areaA == null || areaB == null || isSleepingIV) return false;
            if (shouldStopWorking() || shouldYieldForNeeds()) return false;
            return ObjanimToolPolicy.canStart(
                    objanimNeedsShovel, hasAxe(), hasShovel());
        }

        @Override
        public void start() {
            // Resets all per-run state, then resumes saved targets if any, else begins a fresh
            // search.
            running = true;
            stopRequested = false;
            preserveResumeOnStop = false;
            impactApplied = false;
            impactResult = null;
            postImpactPhase = PHASE_INSPECT;
            postImpactStopRequested = false;
            postImpactPreserveResume = false;
            committedImpactResume = false;
            targetToken = null;
            hitBlock = null;
            workStand = null;
            workAnchor = null;
            targetIsSuccessor = false;
            hitZ = Double.NaN;
            hitY = Double.NaN;
            hitX = Double.NaN;
            followupTargets.clear();
            queuedTargetKeys.clear();
            splitTransitions = 0;
            stumpRoot = null;
            stumpCompleted = false;
            workSpeciesKey = "";
            exactStumpRequeryPos = null;
            exactStumpRequerySpeciesKey = "";
            exactStumpRequerySuccessor = false;
            WorkInteractionHelper.clearApproach(LumberjackEntity.this);
            if (restorePersistedSuccessorState(level().getGameTime())) {
                return;
            }
            beginSearch(level().getGameTime());
        }

        @Override
        public void stop() {
            // A plain requested stop discards resume state; any other stop (a preserving request,
            // or preemption by the selector) saves a fresh snapshot when one exists. Held claims
            // are released, navigation stopped and the hand emptied in either case.
            if (stopRequested && !preserveResumeOnStop) {
                clearObjanimResumeState();
            } else {
                ObjanimResumeSnapshot resume = snapshotSuccessorState();
                if (resume != null) {
                    replaceObjanimResumeState(resume);
                }
            }
            releaseHeldObjanimClaims();
            stopSmartNavigation();
            WorkInteractionHelper.clearApproach(LumberjackEntity.this);
            clearWorkTool();
            clearMainHand();
            targetToken = null;
            impactResult = null;
            hitBlock = null;
            workStand = null;
            workAnchor = null;
            targetIsSuccessor = false;
            subdividedWindows.clear();
            followupTargets.clear();
            queuedTargetKeys.clear();
            workSpeciesKey = "";
            exactStumpRequeryPos = null;
            exactStumpRequerySpeciesKey = "";
            exactStumpRequerySuccessor = false;
            impactApplied = false;
            stopRequested = false;
            preserveResumeOnStop = false;
            postImpactPhase = PHASE_INSPECT;
            postImpactStopRequested = false;
            postImpactPreserveResume = false;
            committedImpactResume = false;
            running = false;
        }

        private boolean isRunning() {
            return running;
        }

        private ObjanimResumeSnapshot snapshotSuccessorState() {
            // Builds what is worth resuming: the exact stump requery as a placeholder, or the
            // current target when it is a successor or after a committed impact, followed by
            // queued follow-ups up to 17 entries. Returns null when nothing was gathered or there
            // is no anchor or species.
            if (!this.running) {
                return null;
            }
            ArrayList<SavedObjanimTarget> saved = new ArrayList<>();
            BlockPos anchor = this.workAnchor;
            if (this.exactStumpRequeryPos != null) {
                // Placeholder stump entry so the exact requery resumes after reload
                saved.add(new SavedObjanimTarget(
                        4, this.exactStumpRequeryPos.asLong(), new UUID(0L, 0L), Long.MIN_VALUE));
                if (anchor == null) {
                    anchor = this.exactStumpRequeryPos;
                }
            } else if (this.targetIsSuccessor || this.committedImpactResume) {
                SavedObjanimTarget primary = this.targetToken == null
                        ? null
                        : SavedObjanimTarget.of(this.targetToken);
                if (primary != null) {
                    saved.add(primary);
                }
            }
            for (ObjanimTreeWorkBridge.TargetToken queued : this.followupTargets) {
                if (saved.size() >= 17) {
                    break;
                }
                saved.add(SavedObjanimTarget.of(queued));
            }
            // The requery's species wins over the current work species.
            String species = !this.exactStumpRequerySpeciesKey.isEmpty()
                    ? this.exactStumpRequerySpeciesKey
                    : this.workSpeciesKey;
            return saved.isEmpty() || anchor == null || species.isEmpty()
                    ? null
                    : new ObjanimResumeSnapshot(
                            anchor.immutable(), species, List.copyOf(saved));
        }

        private boolean restorePersistedSuccessorState(long now) {
            // Turns saved targets back into tokens through the bridge; ones it cannot restore are
            // skipped. The first restored token is inspected as a successor and the rest become
            // follow-ups. With stale state or nothing restored, the state is cleared and false
            // sends start() to a fresh search.
            if (LumberjackEntity.this.objanimResumeAnchor == null
                    || LumberjackEntity.this.objanimResumeSpeciesKey.isEmpty()
                    || LumberjackEntity.this.objanimResumeTargets.isEmpty()
                    || !LumberjackEntity.this.isInWorkArea(
                            LumberjackEntity.this.objanimResumeAnchor)) {
                LumberjackEntity.this.clearObjanimResumeState();
                return false;
            }
            ArrayList<ObjanimTreeWorkBridge.TargetToken> restored = new ArrayList<>();
            for (SavedObjanimTarget saved : LumberjackEntity.this.objanimResumeTargets) {
                if (restored.size() >= 17) {
                    break;
                }
                ObjanimTreeWorkBridge.TargetToken token = ObjanimTreeWorkBridge.restoreToken(
                        saved.kind(), saved.blockPos(), saved.entityUuid(), saved.revision());
                if (token != null) {
                    restored.add(token);
                }
            }
            if (restored.isEmpty()) {
                LumberjackEntity.this.clearObjanimResumeState();
                return false;
            }
            this.workAnchor = LumberjackEntity.this.objanimResumeAnchor.immutable();
            this.workSpeciesKey = LumberjackEntity.this.objanimResumeSpeciesKey;
            ObjanimTreeWorkBridge.TargetToken first = restored.get(0);
            for (int i = 1; i < restored.size(); i++) {
                ObjanimTreeWorkBridge.TargetToken queued = restored.get(i);
                TargetKey key = TargetKey.of(queued);
                if (this.queuedTargetKeys.add(key)) {
                    this.followupTargets.addLast(queued);
                }
            }
            this.setTargetForInspection(first, now, true, true);
            return true;
        }

        @Override
        public void tick() {
            if (!(LumberjackEntity.this.level() instanceof ServerLevel serverLevel)) {
                this.requestStop(20);
                return;
            }
            switch (this.phase) {
                case PHASE_SEARCH -> this.tickSearch(serverLevel);
                case PHASE_NAVIGATE -> this.tickNavigate(serverLevel);
                case PHASE_INSPECT -> this.tickInspect(serverLevel);
                case PHASE_SWING -> this.tickSwing(serverLevel);
                case PHASE_COLLECT -> this.tickCollect(serverLevel);
                default -> this.requestStop(20);
            }
        }

        private void beginSearch(long now) {
            // Clears the current target and sets up windows: a single-block window at the exact
            // root when one is wanted, otherwise the round-robin count of top-level windows. now
            // may lie in the future, which delays the first query. No windows at all stops with a
            // 200-tick back-off.
            this.committedImpactResume = false;
            this.phase = PHASE_SEARCH;
            this.targetToken = null;
            this.hitBlock = null;
            this.workStand = null;
            this.workAnchor = null;
            this.targetIsSuccessor = false;
            this.hitX = Double.NaN;
            this.hitZ = this.hitX;
            this.hitY = this.hitX;
            this.targetRetries = 0;
            this.queryCalls = 0;
            this.subdividedWindows.clear();
            BlockPos exactRoot = this.exactSearchRoot();
            if (exactRoot != null) {
                this.subdividedWindows.addLast(new QueryWindow(
                        exactRoot.getX(), exactRoot.getX(),
                        exactRoot.getZ(), exactRoot.getZ()));
                this.topWindowsRemaining = 0;
                this.workSpeciesKey = this.exactSearchSpeciesKey();
            } else {
                this.topWindowsRemaining = this.totalTopWindows();
            }
            // Stagger queries between workers by entity id
            this.nextApiTick = now + Math.floorMod(LumberjackEntity.this.getId(), 2);
            if (this.topWindowsRemaining <= 0 && this.subdividedWindows.isEmpty()) {
                this.requestStop(200);
            }
        }

        private void tickSearch(ServerLevel serverLevel) {
            // At most one query per allowed tick: spacing from nextApiTick, the polling ticks
            // ObjanimWorkCadence grants this UUID, and the per-search call cap, which backs off 20
            // ticks while a shovel is needed and 200 otherwise.
            long now = serverLevel.getGameTime();
            if (now < this.nextApiTick) {
                return;
            }
            if (!ObjanimWorkCadence.isPollingTick(LumberjackEntity.this.getUUID(), now)) {
                return;
            }
            if (this.queryCalls >= MAX_QUERY_CALLS_PER_SEARCH) {
                this.requestStop(LumberjackEntity.this.objanimNeedsShovel ? 20 : 200);
                return;
            }
            QueryWindow window = this.nextQueryWindow();
            if (window == null) {
                this.handleSearchExhausted(now);
                return;
            }
            // Unloaded windows are never queried: an exact window is put back to retry, any other
            // window is skipped for this search.
            if (!this.windowFullyLoaded(serverLevel, window)) {
                if (this.isExactStumpSearch()) {
                    this.subdividedWindows.addFirst(window);
                }
                this.nextApiTick = now + QUERY_COOLDOWN_TICKS;
                return;
            }
            this.queryCalls++;
            this.nextApiTick = now + QUERY_COOLDOWN_TICKS;
            Vec3 eye = LumberjackEntity.this.getEyePosition();
            // The box spans queryMinY to queryMaxY, with 0.999 added to each maximum so the last
            // block is covered completely.
            ObjanimTreeWorkBridge.TargetResult result = ObjanimTreeWorkBridge.queryNearest(serverLevel, LumberjackEntity.this,
                    eye.x, eye.y, eye.z,
                    window.minX, this.queryMinY(), window.minZ,
                    window.maxX + 0.999, this.queryMaxY() + 0.999, window.maxZ + 0.999,
                    64, this.requiredSpeciesKey());
            if (result.status() == 1) {
                // Status 1 carries a target; when acceptFoundTarget refuses it, its claim is
                // released at once.
                if (!this.acceptFoundTarget(serverLevel, result)) {
                    ObjanimTreeWorkBridge.release(serverLevel, LumberjackEntity.this, result.target());
                    this.nextApiTick = now + QUERY_COOLDOWN_TICKS;
                }
                return;
            }
            // Window too busy: retry it, or split it into smaller ones
            if (result.status() == 5 || result.status() == 6) {
                if (this.isExactStumpSearch()) {
                    this.subdividedWindows.addFirst(window);
                } else {
                    this.enqueueSmallerWindows(window);
                }
                this.nextApiTick = now + 4L;
                return;
            }
            // Statuses 0 and 2 feed ObjanimStumpResumePolicy; when it reports the exact root
            // removed, the search ends as exhausted. Otherwise a 0 moves on to the next window on
            // a later tick, 11 stops for 20 ticks and anything else for 200.
            boolean exactMiss = result.status() == 0;
            boolean exactInvalid = result.status() == 2;
            if (ObjanimStumpResumePolicy.provesRemoved(
                    this.isExactStumpSearch(),
                    true,
                    exactMiss,
                    exactInvalid)) {
                this.handleSearchExhausted(now);
                return;
            }
            if (exactMiss) {
                return;
            }
            if (result.status() == 11) {
                this.requestStop(20);
                return;
            }
            this.requestStop(200);
        }

        private boolean acceptFoundTarget(ServerLevel serverLevel, ObjanimTreeWorkBridge.TargetResult result) {
            // Accepts a hit only with a finite hit point, the exact root when one is wanted, a
            // known species that meets the requirement, a loaded hit block,
            // ObjanimFollowupPolicy's initial-target rule and some work stand. Owner-bound tokens
            // anchor on their owner position, others on the hit block. Accepting clears the search
            // windows and starts navigation with fresh deadlines.
            if (result.target() == null || !result.hasFiniteHit()) {
                return false;
            }
            BlockPos exactRoot = this.exactSearchRoot();
            if (exactRoot != null && (result.target().kind() != 4
                    || result.target().blockPos() != exactRoot.asLong())) {
                return false;
            }
            String species = ObjanimTreeWorkBridge.speciesKey(
                    serverLevel, result.target());
            String required = this.requiredSpeciesKey();
            if (species.isEmpty()
                    || !(required.isEmpty() || required.equals(species))) {
                return false;
            }
            BlockPos candidateHit = BlockPos.containing(
                    result.hitX(), result.hitY(), result.hitZ());
            boolean ownerBound = this.isOwnerBoundTarget(result.target());
            BlockPos owner = ownerBound
                    ? BlockPos.of(result.target().blockPos())
                    : null;
            boolean ownerInside = owner != null
                    && hasFullChunk(serverLevel, owner)
                    && LumberjackEntity.this.isInWorkArea(owner);
            boolean hitWithinRoot = owner != null
                    && ObjanimFollowupPolicy.withinRootRadius(
                            owner.getX(), owner.getY(), owner.getZ(),
                            candidateHit.getX(), candidateHit.getY(),
                            candidateHit.getZ());
            if (!hasFullChunk(serverLevel, candidateHit)
                    || !ObjanimFollowupPolicy.initialTargetAllowed(
                            ownerBound,
                            ownerInside,
                            LumberjackEntity.this.isInWorkArea(candidateHit),
                            hitWithinRoot)
                    || !WorkInteractionHelper.hasAnyWorkStand(
                            serverLevel, candidateHit)) {
                return false;
            }
            // An exact-root hit counts as a successor while a shovel is needed or when the requery
            // came from a successor.
            boolean exactSuccessor = exactRoot != null
                    && (LumberjackEntity.this.objanimNeedsShovel
                            || this.exactStumpRequerySuccessor);
            this.targetToken = result.target();
            this.workSpeciesKey = species;
            rememberSpecialTarget(serverLevel, this.targetToken);
            this.setExactHit(result.hitX(), result.hitY(), result.hitZ());
            this.workAnchor = ownerBound ? owner.immutable() : this.hitBlock;
            this.targetIsSuccessor = exactSuccessor;
            this.exactStumpRequeryPos = null;
            this.exactStumpRequerySpeciesKey = "";
            this.exactStumpRequerySuccessor = false;
            this.subdividedWindows.clear();
            this.topWindowsRemaining = 0;
            this.targetDeadline = serverLevel.getGameTime() + TARGET_RETRY_TIMEOUT_TICKS;
            this.navigationDeadline = serverLevel.getGameTime() + NAVIGATION_TIMEOUT_TICKS;
            this.phase = PHASE_NAVIGATE;
            return true;
        }

        private void tickNavigate(ServerLevel serverLevel) {
            // Drops the target when its hit block becomes disallowed or either deadline passes;
            // otherwise re-picks the best stand each tick and walks until work is possible from
            // it.
            long now = serverLevel.getGameTime();
            if (this.targetToken == null
                    || this.hitBlock == null
                    || !isAllowedExactTarget(serverLevel, this.hitBlock)) {
                this.abandonClaimAndStop(now);
                return;
            }
            if (now > this.navigationDeadline || now > this.targetDeadline) {
                this.abandonClaimAndStop(now);
                return;
            }
            this.workStand = WorkInteractionHelper.findBestStand(
                    serverLevel, LumberjackEntity.this, this.hitBlock, this.workStand);
            if (this.workStand == null) {
                this.abandonClaimAndStop(now);
                return;
            }
            if (!WorkInteractionHelper.canWorkFrom(serverLevel, LumberjackEntity.this, this.workStand, this.hitBlock)) {
                WorkInteractionHelper.navigateToStand(serverLevel, LumberjackEntity.this, this.hitBlock, this.workStand, 1.0);
                return;
            }
            LumberjackEntity.this.stopSmartNavigation();
            this.phase = PHASE_INSPECT;
            this.nextApiTick = now;
        }

        private void tickInspect(ServerLevel serverLevel) {
            // Re-inspects the claimed target. Status 1 with an unchanged hit block and a usable
            // stand proceeds, to collection for kind 3 and to a swing otherwise; a moved hit or
            // unusable stand re-navigates with a fresh navigation deadline. Statuses 5 and 6 back
            // off, 3 may switch target or requery a kind 4 root, and other results stop.
            long now = serverLevel.getGameTime();
            if (this.targetToken == null || now > this.targetDeadline) {
                this.abandonClaimAndStop(now);
                return;
            }
            if (now < this.nextApiTick) {
                return;
            }
            if (!ObjanimWorkCadence.isPollingTick(LumberjackEntity.this.getUUID(), now)) {
                return;
            }
            Vec3 eye = LumberjackEntity.this.getEyePosition();
            ObjanimTreeWorkBridge.TargetResult inspected = ObjanimTreeWorkBridge.inspect(
                    serverLevel, LumberjackEntity.this, this.targetToken, eye.x, eye.y, eye.z);
            if (inspected.status() == 1 && inspected.target() != null && inspected.hasFiniteHit()) {
                BlockPos previous = this.hitBlock;
                this.targetToken = inspected.target();
                this.setExactHit(inspected.hitX(), inspected.hitY(), inspected.hitZ());
                if (!isAllowedExactTarget(serverLevel, this.hitBlock)) {
                    this.abandonClaimAndStop(now);
                    return;
                }
                if (previous != null && previous.equals(this.hitBlock)
                        && WorkInteractionHelper.canWorkFrom(serverLevel, LumberjackEntity.this, this.workStand, this.hitBlock)) {
                    this.targetRetries = 0;
                    if (this.targetToken.kind() == 3) {
                        this.phase = PHASE_COLLECT;
                        this.nextApiTick = now;
                    } else {
                        this.beginVisibleStroke();
                    }
                    return;
                }
                // Hit point moved or stand no longer usable: navigate again
                this.workStand = null;
                this.navigationDeadline = now + NAVIGATION_TIMEOUT_TICKS;
                this.phase = PHASE_NAVIGATE;
                return;
            }
            if (inspected.status() == 6 || inspected.status() == 5) {
                this.targetRetries++;
                // Back-off grows by two ticks per retry with a 20-tick cap: 6 after the first
                // retry, 8 after the second, 20 from the eighth.
                this.nextApiTick = now + Math.min(20L, 4L + this.targetRetries * 2L);
                return;
            }
            if (inspected.status() == 3 || inspected.status() == 2 || inspected.status() == 4) {
                if (inspected.status() == 3
                        && inspected.target() != null
                        && !TargetKey.of(inspected.target()).equals(
                                TargetKey.of(this.targetToken))) {
                    this.setTargetForInspection(
                            inspected.target(), now + 4L,
                            this.targetIsSuccessor, true);
                    return;
                }
                // A kind 4 target reported with status 3 and no different token is searched for
                // again by position.
                if (inspected.status() == 3 && this.isCurrentStump()) {
                    this.beginExactStumpRequery(BlockPos.of(this.targetToken.blockPos()),
                            this.workSpeciesKey, now + 4L);
                    return;
                }
                this.requestStop(inspected.status() == 4 ? 200 : 20);
                return;
            }
            this.requestStop(20);
        }

        private void beginVisibleStroke() {
            // Equips a shovel for a kind 4 target while a shovel is needed, an axe otherwise;
            // without the right tool in hand the goal stops but keeps resume state.
            LumberjackEntity.this.stopSmartNavigation();
            boolean shovelStroke = this.isCurrentStump() && LumberjackEntity.this.objanimNeedsShovel;
            if (shovelStroke) {
                LumberjackEntity.this.equipShovelInMainHand();
            } else {
                LumberjackEntity.this.equipAxeInMainHand();
            }
            boolean correctTool = shovelStroke
                    ? LumberjackEntity.this.getMainHandItem().is(ItemTags.SHOVELS)
                    : LumberjackEntity.this.getMainHandItem().is(ItemTags.AXES);
            if (!correctTool) {
                this.requestStopPreservingResume(20);
                return;
            }
            this.faceExactHit();
            // The animation aims at the exact hit point chosen by the bridge.
            LumberjackEntity.this.triggerPreciseToolSwing(
                    shovelStroke ? WorkToolAnimator.ToolKind.SHOVEL : WorkToolAnimator.ToolKind.AXE,
                    this.hitX, this.hitY, this.hitZ);
            this.swingTick = 0;
            this.impactApplied = false;
            this.impactResult = null;
            // Default phase after the swing is PHASE_INSPECT (2).
            this.postImpactPhase = 2;
            this.postImpactStopRequested = false;
            this.postImpactPreserveResume = false;
            this.phase = PHASE_SWING;
        }

        private void tickSwing(ServerLevel serverLevel) {
            // Advances the swing. On tick 9 the impact is performed, journalled and handled; the
            // phase and stop flags that handling produced are parked and the goal stays in SWING
            // until tick 18, when they are put back. Example: a result that asks to stop takes
            // effect 9 ticks after the impact.
            this.swingTick++;
            this.faceExactHit();
            if (!this.impactApplied && this.swingTick >= SWING_IMPACT_TICK) {
                this.impactApplied = true;
                this.impactResult = this.performImpact(serverLevel);
                this.journalCommittedImpact(this.impactResult);
                this.handleImpactResult(serverLevel, this.impactResult);
                // Defer the outcome of the impact until the swing animation ends
                this.postImpactPhase = this.phase;
                this.postImpactStopRequested = this.stopRequested;
                this.postImpactPreserveResume = this.preserveResumeOnStop;
                this.phase = PHASE_SWING;
                this.stopRequested = false;
                this.preserveResumeOnStop = false;
                // handleImpactResult clears impactApplied, so it is set again to keep
                // canContinueToUse holding until the swing ends.
                this.impactApplied = true;
            }
            if (this.swingTick < SWING_TOTAL_TICKS) {
                return;
            }
            this.phase = this.postImpactPhase;
            this.stopRequested = this.postImpactStopRequested;
            this.preserveResumeOnStop = this.postImpactPreserveResume;
            this.impactResult = null;
            this.impactApplied = false;
        }

        private void journalCommittedImpact(ObjanimTreeWorkBridge.WorkResult result) {
            // Saves resume state as soon as an impact changed something (tool charged or status 7
            // to 10), so a save during the remaining swing keeps the new targets. For statuses 8
            // and 9 the spawned target is listed before the current one; queued follow-ups come
            // after, up to 17 entries.
            if (result == null) {
                return;
            }
            int status = result.status();
            boolean committed = result.toolCharged()
                    || status == 7
                    || status == 8
                    || status == 9
                    || status == 10;
            if (!committed) {
                return;
            }
            LinkedHashMap<TargetKey, ObjanimTreeWorkBridge.TargetToken> ordered =
                    new LinkedHashMap<>();
            if (status == 8 || status == 9) {
                this.addImpactJournalTarget(ordered, result.spawnedTarget());
                this.addImpactJournalTarget(ordered, result.currentTarget());
            } else {
                this.addImpactJournalTarget(ordered, result.currentTarget());
                this.addImpactJournalTarget(ordered, result.spawnedTarget());
            }
            for (ObjanimTreeWorkBridge.TargetToken queued : this.followupTargets) {
                if (ordered.size() >= 17) {
                    break;
                }
                this.addImpactJournalTarget(ordered, queued);
            }
            BlockPos anchor = this.workAnchor;
            // Without a work anchor, an owner-bound target's own position serves as the anchor.
            if (anchor == null && this.targetToken != null
                    && this.isOwnerBoundTarget(this.targetToken)) {
                anchor = BlockPos.of(this.targetToken.blockPos());
            }
            if (ordered.isEmpty()
                    || anchor == null
                    || !LumberjackEntity.this.isInWorkArea(anchor)
                    || this.workSpeciesKey.isEmpty()) {
                return;
            }
            this.committedImpactResume = true;
            ArrayList<SavedObjanimTarget> saved = new ArrayList<>();
            for (ObjanimTreeWorkBridge.TargetToken token : ordered.values()) {
                if (saved.size() >= 17) {
                    break;
                }
                saved.add(SavedObjanimTarget.of(token));
            }
            LumberjackEntity.this.replaceObjanimResumeState(new ObjanimResumeSnapshot(
                    anchor.immutable(), this.workSpeciesKey, List.copyOf(saved)));
        }

        private void addImpactJournalTarget(
                Map<TargetKey, ObjanimTreeWorkBridge.TargetToken> ordered,
                ObjanimTreeWorkBridge.TargetToken token) {
            if (token != null
                    && ordered.size() < 17) {
                ordered.putIfAbsent(TargetKey.of(token), token);
            }
        }

        private ObjanimTreeWorkBridge.WorkResult performImpact(ServerLevel serverLevel) {
            // Casts from the eye toward the exact hit. A non-finite point gives an unsupported
            // result; a distance under 1e-6 or over 15 gives status 0 without calling the bridge.
            // Reach is the distance plus 0.75, capped at 16; example: 3 blocks gives 3.75.
            if (this.targetToken == null || !Double.isFinite(this.hitX)
                    || !Double.isFinite(this.hitY) || !Double.isFinite(this.hitZ)) {
                return ObjanimTreeWorkBridge.WorkResult.unsupported();
            }
            Vec3 eye = LumberjackEntity.this.getEyePosition();
            Vec3 toward = new Vec3(this.hitX - eye.x, this.hitY - eye.y, this.hitZ - eye.z);
            double distance = toward.length();
            if (!Double.isFinite(distance) || distance < 1.0E-6 || distance > 15.0) {
                return new ObjanimTreeWorkBridge.WorkResult(0, this.targetToken, null,
                        this.hitX, this.hitY, this.hitZ, 0, 0, false);
            }
            Vec3 direction = toward.scale(1.0 / distance);
            net.minecraft.server.level.ServerPlayer permission =
                    LumberjackWorkActorCache.resolve(serverLevel, LumberjackEntity.this);
            return ObjanimTreeWorkBridge.work(serverLevel, LumberjackEntity.this, permission, this.targetToken, eye.x, eye.y, eye.z,
                    direction.x, direction.y, direction.z, Math.min(16.0, distance + 0.75));
        }

        private void handleImpactResult(ServerLevel serverLevel,
                                        ObjanimTreeWorkBridge.WorkResult result) {
            long now = serverLevel.getGameTime();
            impactResult = null;
            impactApplied = false;
            switch (result.status()) {
                case 7 -> {
                    if (result.currentTarget() == null) {
                        requestStop(20);
                    } else {
                        setTargetForInspection(result.currentTarget(), now + 4L,
                            targetIsSuccessor, true);
                    }
                }
                case 5, 6 -> {
                    ObjanimTreeWorkBridge.TargetToken retry = result.currentTarget() != null
                        ? result.currentTarget()
                        : targetToken;
                    if (retry != null && now <= targetDeadline) {
                        // A retry keeps the running target deadline instead of restarting it.
                        setTargetForInspection(retry, now + 8L, targetIsSuccessor, false);
                    } else {
                        abandonClaimAndStop(now);
                    }
                }
                case 8, 9 -> {
                    // After 64 such transitions in one run the goal gives up and releases both
                    // tokens.
                    if (++splitTransitions > MAX_SPLIT_TRANSITIONS) {
                        releaseToken(serverLevel, result.currentTarget());
                        releaseToken(serverLevel, result.spawnedTarget());
                        abandonClaimAndStop(now);
                        break;
                    }
                    enqueueFollowup(result.currentTarget());
                    if (result.spawnedTarget() != null) {
                        setTargetForInspection(result.spawnedTarget(), now + 6L, true, true);
                    } else {
                        advanceFollowupOrSearch(now);
                    }
                }
                case 3 -> {
                    if (result.currentTarget() != null) {
                        setTargetForInspection(result.currentTarget(), now + 4L, targetIsSuccessor, true);
                    } else if (isCurrentStump()) {
                        beginExactStumpRequery(BlockPos.of(targetToken.blockPos()), workSpeciesKey, now + 4L);
                    } else {
                        advanceFollowupOrSearch(now);
                    }
                }
                case 13 -> {
                    ObjanimTreeWorkBridge.TargetToken stump = result.currentTarget() != null
                        ? result.currentTarget()
                        : targetToken;
                    rememberObjanimShovelNeed(stump, workSpeciesKey);
                    // With the need recorded and a shovel carried, a fresh search finds the same
                    // root through the exact window; without a shovel the goal stops so the work
                    // goal can fetch one.
                    if (stump != null && stump.kind() == 4
                        && objanimNeedsShovel) {
                        if (!hasShovel()) {
                            requestStop(20);
                        } else {
                            beginSearch(now + 4L);
                        }
                    } else {
                        requestStop(20);
                    }
                }
                case 12 -> {
                    requestStopPreservingResume(20);
                }
                case 10 -> {
                    if (isCurrentStump()) {
                        stumpCompleted = true;
                        clearObjanimShovelNeed();
                    }
                    advanceFollowupOrSearch(now);
                }
                case 0 -> {
                    if (now > targetDeadline || targetToken == null || hitBlock == null) {
                        abandonClaimAndStop(now);
                    } else {
                        WorkInteractionHelper.reportNavigationFailure(
                            serverLevel, LumberjackEntity.this, hitBlock, workStand);
                        stopSmartNavigation();
                        workStand = null;
                        // The new navigation deadline never extends past the target deadline.
                        navigationDeadline = Math.min(targetDeadline, now + NAVIGATION_TIMEOUT_TICKS);
                        nextApiTick = now + 4L;
                        phase = PHASE_NAVIGATE;
                    }
                }
                case 4 -> {
                    requestStop(200);
                }
                default ->
                    requestStop(20);
            }
        }

        private void tickCollect(ServerLevel serverLevel) {
            // Collects a kind 3 target through the bridge. Statuses 10 and 3 sweep items within 4
            // blocks of the hit and move on; 5 and 6 go back to inspection with a growing back-off
            // until the target deadline; 4 stops for 200 ticks, others for 20.
            long now = serverLevel.getGameTime();
            if (now < nextApiTick) {
                return;
            }
            if (!ObjanimWorkCadence.isPollingTick(LumberjackEntity.this.getUUID(), now)) {
                return;
            }
            if (targetToken != null && targetToken.kind() == 3) {
                ObjanimTreeWorkBridge.WorkResult collected = ObjanimTreeWorkBridge.collectPortable(
                    serverLevel, LumberjackEntity.this, targetToken);
                if (collected.status() == 10
                    || collected.status() == 3) {
                    collectNearbyItemsAround(hitBlock == null ? LumberjackEntity.this.blockPosition() : hitBlock, 4.0);
                    advanceFollowupOrSearch(now);
                    return;
                }
                if (collected.status() == 6
                    || collected.status() == 5) {
                    targetRetries++;
                    if (now > targetDeadline) {
                        abandonClaimAndStop(now);
                    } else {
                        nextApiTick = now + Math.min(20L, 4L + targetRetries * 2L);
                        phase = PHASE_INSPECT;
                    }
                    return;
                }
                if (collected.status() == 4) {
                    requestStop(200);
                    return;
                }
                requestStop(20);
                return;
            }
            advanceFollowupOrSearch(now);
        }

        private void setTargetForInspection(ObjanimTreeWorkBridge.TargetToken token, long retryAt) {
            setTargetForInspection(token, retryAt, targetIsSuccessor, true);
        }

        private void setTargetForInspection(ObjanimTreeWorkBridge.TargetToken token, long retryAt,
                                            boolean successor) {
            setTargetForInspection(token, retryAt, successor, true);
        }

        private void setTargetForInspection(ObjanimTreeWorkBridge.TargetToken token, long retryAt,
                                            boolean successor, boolean resetTargetDeadline) {
            targetToken = token;
            targetIsSuccessor = successor;
            if (LumberjackEntity.this.level() instanceof ServerLevel serverLevel) {
                rememberSpecialTarget(serverLevel, token);
            }
            hitBlock = null;
            workStand = null;
            hitZ = hitY = hitX = Double.NaN;
            targetRetries = 0;
            if (resetTargetDeadline) {
                targetDeadline = retryAt + TARGET_RETRY_TIMEOUT_TICKS;
            }
            nextApiTick = retryAt;
            phase = PHASE_INSPECT;
        }

        private void enqueueFollowup(ObjanimTreeWorkBridge.TargetToken token) {
            // Pushes to the front of the queue, so the newest follow-up is worked first;
            // duplicates are ignored and tokens beyond 16 are released.
            if (token == null) {
                return;
            }
            TargetKey key = TargetKey.of(token);
            if (queuedTargetKeys.contains(key)) {
                return;
            }
            if (followupTargets.size() >= MAX_FOLLOWUP_TARGETS) {
                if (LumberjackEntity.this.level() instanceof ServerLevel serverLevel) {
                    releaseToken(serverLevel, token);
                }
                return;
            }
            queuedTargetKeys.add(key);
            followupTargets.addFirst(token);
        }

        private void advanceFollowupOrSearch(long now) {
            // Next step after finishing a target: a queued follow-up, else a replant handoff when
            // a kind 4 target was completed and replanting is on, else a new search four ticks
            // later.
            ObjanimTreeWorkBridge.TargetToken next = followupTargets.pollFirst();
            if (next != null) {
                queuedTargetKeys.remove(TargetKey.of(next));
                setTargetForInspection(next, now + 4L, true, true);
                return;
            }
            if (stumpCompleted && stumpRoot != null && replant) {
                committedImpactResume = false;
                targetToken = null;
                // The work goal takes the replant over, and a 1-tick stop releases the entity to
                // it; canUse refuses while that replant is pending.
                LumberjackEntity.this.lumberjackWorkGoal.queueObjanimReplant(stumpRoot, workSpeciesKey);
                stumpCompleted = false;
                stumpRoot = null;
                requestStop(1);
                return;
            }
            stumpCompleted = false;
            stumpRoot = null;
            beginSearch(now + 4L);
        }

        private boolean isCurrentStump() {
            return targetToken != null && targetToken.kind() == 4;
        }

        private boolean isAllowedExactTarget(ServerLevel serverLevel, BlockPos pos) {
            // A hit must be loaded and inside the world border. A non-successor target must lie in
            // the work area, or for owner-bound tokens within ObjanimFollowupPolicy's root radius
            // of a loaded owner inside it; a successor only has to stay within that radius of
            // workAnchor.
            if (pos == null || !LumberjackEntity.hasFullChunk(serverLevel, pos)
                || !serverLevel.getWorldBorder().isWithinBounds(pos)) {
                return false;
            }
            if (!targetIsSuccessor) {
                if (!isOwnerBoundTarget(targetToken)) {
                    return LumberjackEntity.this.isInWorkArea(pos);
                }
                BlockPos owner = BlockPos.of(targetToken.blockPos());
                return LumberjackEntity.hasFullChunk(serverLevel, owner)
                    && LumberjackEntity.this.isInWorkArea(owner)
                    && ObjanimFollowupPolicy.withinRootRadius(owner.getX(), owner.getY(), owner.getZ(),
                        pos.getX(), pos.getY(), pos.getZ());
            }
            return workAnchor != null && ObjanimFollowupPolicy.withinRootRadius(
                workAnchor.getX(), workAnchor.getY(), workAnchor.getZ(),
                pos.getX(), pos.getY(), pos.getZ());
        }

        private boolean isOwnerBoundTarget(ObjanimTreeWorkBridge.TargetToken token) {
            return token != null
                && (token.kind() == 1 || token.kind() == 4);
        }

        private void rememberSpecialTarget(ServerLevel serverLevel, ObjanimTreeWorkBridge.TargetToken token) {
            // Kind 4 tokens at loaded, in-area positions become stumpRoot, which
            // advanceFollowupOrSearch uses for the replant handoff.
            if (token == null) return;

            if (token.kind() == 4) {
                BlockPos pos = BlockPos.of(token.blockPos());
                if (LumberjackEntity.hasFullChunk(serverLevel, pos)
                    && LumberjackEntity.this.isInWorkArea(pos)) {
                    stumpRoot = pos.immutable();
                }
            }
        }

        private void setExactHit(double x, double y, double z) {
            hitX = x;
            hitY = y;
            hitZ = z;
            hitBlock = BlockPos.containing(x, y, z).immutable();
        }

        private void faceExactHit() {
            // Turns at most 20 degrees of yaw per tick toward the hit, so a target 90 degrees away
            // is faced after 5 ticks; body yaw follows the head.
            if (!Double.isFinite(hitX) || !Double.isFinite(hitY) || !Double.isFinite(hitZ)) {
                return;
            }
            LumberjackEntity.this.getLookControl().setLookAt(hitX, hitY, hitZ, 40.0F, 40.0F);
            double dx = hitX - LumberjackEntity.this.getX();
            double dz = hitZ - LumberjackEntity.this.getZ();
            if (dx * dx + dz * dz > 1.0e-8) {
                float target = (float) (Mth.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0F;
                float turn = Mth.wrapDegrees(target - LumberjackEntity.this.getYRot());
                LumberjackEntity.this.setYRot(LumberjackEntity.this.getYRot()
                    + Mth.clamp(turn, -20.0F, 20.0F));
                LumberjackEntity.this.setYBodyRot(LumberjackEntity.this.getYRot());
            }
        }

        private void abandonClaimAndStop(long now) {
            // Releases held claims and stops with at least a 20-tick back-off.
            releaseHeldObjanimClaims();
            activationAfter = Math.max(activationAfter, now + 20L);
            stopRequested = true;
        }

        private void handleSearchExhausted(long now) {
            // An exhausted exact search treats the root as gone: a shovel need for it is cleared
            // and the root is marked completed, which lets advanceFollowupOrSearch queue a
            // replant. A normal sweep with no result backs off for 200 ticks.
            BlockPos exactRoot = exactSearchRoot();
            if (exactRoot != null) {
                BlockPos removedStump = exactRoot;
                String requirement = exactSearchSpeciesKey();
                if (objanimPendingShovelStumpPos != null
                    && objanimPendingShovelStumpPos.equals(removedStump)) {
                    clearObjanimShovelNeed();
                }
                exactStumpRequeryPos = null;
                exactStumpRequerySpeciesKey = "";
                exactStumpRequerySuccessor = false;
                stumpRoot = removedStump.immutable();
                stumpCompleted = true;
                workSpeciesKey = requirement;
                advanceFollowupOrSearch(now);
                return;
            }
            requestStop(EMPTY_SWEEP_BACKOFF_TICKS);
        }

        private String requiredSpeciesKey() {
            // Exact-search species first, else the desired tree type's key, else empty for any
            // species.
            String exact = exactSearchSpeciesKey();
            if (!exact.isEmpty()) return exact;

            return desiredTreeType == 0 ? "" : TreeRegistry.getTreeTypeKey(desiredTreeType);
        }

        private void beginExactStumpRequery(BlockPos pos, String speciesKey, long now) {
            // Sets a kind 4 position to search for again and restarts the search; an unusable
            // position or species stops for 20 ticks instead.
            String normalized = normalizeObjanimSpeciesKey(speciesKey);
            if (pos == null || normalized.isEmpty() || !LumberjackEntity.this.isInWorkArea(pos)) {
                requestStop(20);
                return;
            }
            exactStumpRequeryPos = pos.immutable();
            exactStumpRequerySpeciesKey = normalized;
            exactStumpRequerySuccessor = targetIsSuccessor;
            beginSearch(now);
        }

        private boolean isExactStumpSearch() {
            return exactSearchRoot() != null;
        }

        private BlockPos exactSearchRoot() {
            // A root waiting for a shovel outranks a plain requery.
            return objanimNeedsShovel && objanimPendingShovelStumpPos != null
                ? objanimPendingShovelStumpPos
                : exactStumpRequeryPos;
        }

        private String exactSearchSpeciesKey() {
            return objanimNeedsShovel && objanimPendingShovelStumpPos != null
                ? objanimPendingShovelSpeciesKey
                : exactStumpRequerySpeciesKey;
        }

        private void releaseHeldObjanimClaims() {
            if (!(LumberjackEntity.this.level() instanceof ServerLevel serverLevel)) {
                return;
            }
            releaseToken(serverLevel, targetToken);
            for (ObjanimTreeWorkBridge.TargetToken token : followupTargets) {
                releaseToken(serverLevel, token);
            }
        }

        private void releaseToken(ServerLevel serverLevel, ObjanimTreeWorkBridge.TargetToken token) {
            if (token != null) {
                ObjanimTreeWorkBridge.release(serverLevel, LumberjackEntity.this, token);
            }
        }

        private void requestStop(int backoffTicks) {
            // Back-off is at least 1 tick and only ever pushes activationAfter later.
            activationAfter = Math.max(activationAfter,
                LumberjackEntity.this.level().getGameTime() + Math.max(1, backoffTicks));
            stopRequested = true;
        }

        private void requestStopPreservingResume(int backoffTicks) {
            preserveResumeOnStop = true;
            requestStop(backoffTicks);
        }

        private int totalTopWindows() {
            // Top-level windows are 2x2-chunk tiles over the chunks the area touches. Example: X
            // over chunks 0..2 and Z over 0..1 give 2 columns and 1 row, 2 windows.
            if (areaA == null || areaB == null) return 0;
            int minChunkX = Math.min(areaA.getX(), areaB.getX()) >> 4;
            int maxChunkX = Math.max(areaA.getX(), areaB.getX()) >> 4;
            int minChunkZ = Math.min(areaA.getZ(), areaB.getZ()) >> 4;
            int maxChunkZ = Math.max(areaA.getZ(), areaB.getZ()) >> 4;
            int columns = ((maxChunkX - minChunkX) + 2) / 2;
            int rows = ((maxChunkZ - minChunkZ) + 2) / 2;
            return Math.max(0, columns * rows);
        }

        private QueryWindow nextQueryWindow() {
            // Split windows are served first; otherwise the next tile in round-robin order is
            // built, clipped to the area's block bounds. Example: area X 5..40 in chunks 0..2
            // gives tiles X 5..31 and X 32..40.
            QueryWindow split = subdividedWindows.pollFirst();
            if (split != null) return split;
            if (topWindowsRemaining <= 0 || areaA == null || areaB == null) return null;

            int minX = Math.min(areaA.getX(), areaB.getX());
            int maxX = Math.max(areaA.getX(), areaB.getX());
            int minZ = Math.min(areaA.getZ(), areaB.getZ());
            int maxZ = Math.max(areaA.getZ(), areaB.getZ());
            int minChunkX = minX >> 4;
            int maxChunkX = maxX >> 4;
            int minChunkZ = minZ >> 4;
            int maxChunkZ = maxZ >> 4;
            int columns = ((maxChunkX - minChunkX) + 2) / 2;
            int rows = ((maxChunkZ - minChunkZ) + 2) / 2;
            int total = Math.max(1, columns * rows);
            int wrappedCursor = Math.floorMod(topWindowCursor, total);
            topWindowCursor = (wrappedCursor + 1) % total;
            topWindowsRemaining--;

            // Each top-level window covers up to 2x2 chunks, clipped to the work area
            int column = wrappedCursor % columns;
            int row = wrappedCursor / columns;
            int startChunkX = minChunkX + column * 2;
            int startChunkZ = minChunkZ + row * 2;
            int endChunkX = Math.min(maxChunkX, startChunkX + 1);
            int endChunkZ = Math.min(maxChunkZ, startChunkZ + 1);
            return new QueryWindow(
                Math.max(minX, startChunkX << 4),
                Math.min(maxX, (endChunkX << 4) + 15),
                Math.max(minZ, startChunkZ << 4),
                Math.min(maxZ, (endChunkZ << 4) + 15));
        }

        private void enqueueSmallerWindows(QueryWindow window) {
            // Splits a busy window into up to four quadrants pushed to the front in reading order;
            // a window of 8x8 or less is not split and is dropped. Example: 32x32 becomes four
            // 16x16 windows.
            int width = window.maxX - window.minX + 1;
            int depth = window.maxZ - window.minZ + 1;
            if (width <= MIN_WINDOW_BLOCKS && depth <= MIN_WINDOW_BLOCKS) return;
            int midX = window.minX + (width - 1) / 2;
            int midZ = window.minZ + (depth - 1) / 2;
            ArrayList<QueryWindow> children = new ArrayList<>(4);
            addWindow(children, window.minX, midX, window.minZ, midZ);
            addWindow(children, midX + 1, window.maxX, window.minZ, midZ);
            addWindow(children, window.minX, midX, midZ + 1, window.maxZ);
            addWindow(children, midX + 1, window.maxX, midZ + 1, window.maxZ);
            for (int i = children.size() - 1; i >= 0; i--) {
                subdividedWindows.addFirst(children.get(i));
            }
        }

        private void addWindow(List<QueryWindow> target, int minX, int maxX, int minZ, int maxZ) {
            if (minX <= maxX && minZ <= maxZ) target.add(new QueryWindow(minX, maxX, minZ, maxZ));
        }

        private boolean windowFullyLoaded(ServerLevel serverLevel, QueryWindow window) {
            Mth.clamp(queryMinY(), serverLevel.getMinBuildHeight(),
                serverLevel.getMaxBuildHeight() - 1);
            // A window is queried only if every chunk it touches is loaded.
            for (int chunkX = window.minX >> 4; chunkX <= window.maxX >> 4; chunkX++) {
                for (int chunkZ = window.minZ >> 4; chunkZ <= window.maxZ >> 4; chunkZ++) {
                    if (serverLevel.getChunkSource().getChunkNow(chunkX, chunkZ) == null) {
                        return false;
                    }
                }
            }
            return true;
        }

        private int queryMinY() {
            // Same vertical range as isInWorkArea, clamped to the build height.
            return Math.max(level().getMinBuildHeight(),
                Math.min(areaA.getY(), areaB.getY()) - 5);
        }

        private int queryMaxY() {
            return Math.min(level().getMaxBuildHeight() - 1,
                Math.max(areaA.getY(), areaB.getY()) + 30);
        }

    }

    /**
     * Block-based work loop: keeps tools stocked, deposits, picks claimed trees, walks to them,
     * collects the log list, climbs a ladder column, cuts logs top-down, descends and replants. A
     * suspended safe descent keeps the goal running even when work conditions fail, and stop()
     * does not drop a claim while the worker is off validated ground.
     */
    class LumberjackWorkGoal extends Goal {

        /**
         * Current target: a tree base log, or the soil spot while replanting.
         */
        private BlockPos target;
        /**
         * Base claimed for the current tree; cleared once the tree is finished or dropped.
         */
        private BlockPos treeBase;
        /**
         * Stands for approaching the tree, working a log, replanting and mounting the ladder; each
         * is reused as the preferred stand on later ticks.
         */
        private BlockPos treeApproachStand;
        private BlockPos logWorkStand;
        private BlockPos replantStand;
        private BlockPos ladderEntryStand;
        /**
         * Ticks of failed ladder placement in a row; reaching 40 ends the climb.
         */
        private int ladderSideFailureTicks = 0;
        /**
         * Reason kept during a descent; when validated ground is reached the tree is abandoned
         * with it instead of finished.
         */
        private String pendingTreeAbandonReason = null;
        /**
         * Logs of the current tree, highest first; also the whitelist for log breaks and the
         * reference for canopy checks.
         */
        private List<BlockPos> treeLogs = new ArrayList<>();
        private int workTicks = 0;
        private boolean cutting = false;
        private boolean depositing = false;
        private boolean replanting = false;
        private long replantRetryAt = 0;
        private boolean descending = false;
        /**
         * A descent that continues outside the goal's normal conditions until validated ground is
         * reached.
         */
        private boolean suspendedSafeDescent = false;
        /**
         * Whether the selector is running this goal, so the entity tick drives a suspended descent
         * only when it is not.
         */
        private boolean goalRunning = false;

        /**
         * Last game time the claim lease was renewed during a suspended descent; MIN_VALUE renews
         * at the next chance.
         */
        private long lastSafeDescentLeaseRenewal = Long.MIN_VALUE;

        /**
         * Set once the feet are within one block of the top log; from then tickCutting cuts
         * instead of climbing.
         */
        private boolean climbedToTop = false;
        /**
         * VALIDATED: supported ground where the descent may end; ELEVATED: still up the tree;
         * UNKNOWN: chunks not loaded, so the entity is held in place.
         */
        private enum DescentGroundState { VALIDATED, ELEVATED, UNKNOWN }
        private int tickCounter = 0;

        public LumberjackWorkGoal() {
            setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Nullable
        private BlockPos claimedTreeBase() {
            return this.treeBase != null ? this.treeBase : LumberjackEntity.this.currentTreeBase;
        }

        @Nullable
        private BlockPos persistableSafeDescentBase() {
            BlockPos claimedBase = this.claimedTreeBase();
            if (claimedBase == null) return null;
            boolean elevatedCut = this.cutting
                && LumberjackEntity.this.getY() > claimedBase.getY() + 1.0D;
            return (this.suspendedSafeDescent || this.descending || elevatedCut)
                ? claimedBase.immutable() : null;
        }

        private void restoreSafeDescent(@Nullable BlockPos claimedBase, @Nullable Direction savedSide) {
            // Restores a saved descent: the base is taken back, work state cleared and the descent
            // resumes suspended with gravity off and a pending abandon, so reaching ground
            // releases the tree rather than finishing it.
            if (claimedBase == null) return;
            this.treeBase = claimedBase.immutable();
            LumberjackEntity.this.currentTreeBase = claimedBase.immutable();
            LumberjackEntity.this.currentTreeLadderSide = savedSide;
            this.target = null;
            this.treeLogs.clear();
            this.treeApproachStand = null;
            this.logWorkStand = null;
            this.replantStand = null;
            this.ladderEntryStand = null;
            this.pendingTreeAbandonReason = "safe descent resumed after entity reload";
            this.cutting = false;
            this.depositing = false;
            this.replanting = false;
            this.descending = true;
            this.suspendedSafeDescent = true;
            this.lastSafeDescentLeaseRenewal = Long.MIN_VALUE;
            LumberjackEntity.this.setNoGravity(true);
            LumberjackEntity.this.setDeltaMovement(0.0D, 0.0D, 0.0D);
            LumberjackEntity.this.fallDistance = 0.0f;
        }

        private DescentGroundState probeValidatedGround(BlockPos pos, @Nullable BlockPos claimedBase) {
            // Classifies the block at pos. A sturdy top face below is required; within one block
            // above the base (or with no base) that is enough, higher up the worker must be on the
            // ground over something that is neither log nor leaves. Example: base Y 64, standing
            // at Y 65 on dirt is VALIDATED; at Y 70 on leaves it is ELEVATED.
            if (!(LumberjackEntity.this.level() instanceof ServerLevel serverLevel)
                || pos == null
                || !hasFullChunk(serverLevel, pos)
                || !hasFullChunk(serverLevel, pos.below())) {
                return DescentGroundState.UNKNOWN;
            }

            BlockPos floorPos = pos.below();
            BlockState floorState = serverLevel.getBlockState(floorPos);
            boolean supported = floorState.isFaceSturdy(serverLevel, floorPos, Direction.UP);
            boolean baseLayer = claimedBase == null || pos.getY() <= claimedBase.getY() + 1;
            // Above the tree's base layer, standing on a sturdy block that is
            // neither log nor leaves still counts as ground.
            boolean groundedOnNonTreeTerrain = LumberjackEntity.this.onGround()
                && !BlockPredicates.isLog(floorState)
                && !floorState.is(BlockTags.LEAVES);
            return supported && (baseLayer || groundedOnNonTreeTerrain)
                ? DescentGroundState.VALIDATED
                : DescentGroundState.ELEVATED;
        }

        private boolean hasFullBottomExitFootprint(ServerLevel serverLevel, BlockPos ladderPos) {
            // Every chunk within 3 blocks of the ladder must be loaded before
            // stepOffBottomTreeLadder searches for an exit stand.
            int minChunkX = (ladderPos.getX() - 3) >> 4;
            int maxChunkX = (ladderPos.getX() + 3) >> 4;
            int minChunkZ = (ladderPos.getZ() - 3) >> 4;
            int maxChunkZ = (ladderPos.getZ() + 3) >> 4;
            for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
                for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                    if (serverLevel.getChunkSource().getChunkNow(chunkX, chunkZ) == null) return false;
                }
            }
            return true;
        }
        private boolean loadedLadderAt(ServerLevel serverLevel, BlockPos pos) {
            return hasFullChunk(serverLevel, pos) && serverLevel.getBlockState(pos).is(Blocks.LADDER);
        }

        private void renewSuspendedSafeDescentClaim(boolean force) {
            // Keeps the tree claim alive during a suspended descent, at most once per 20 ticks
            // unless forced. A failed renewal falls back to assignTree; if both fail, a debug line
            // is logged once per 100 ticks and the descent continues without the claim.
            if (!(LumberjackEntity.this.level() instanceof ServerLevel serverLevel)) return;
            BlockPos claimedBase = this.claimedTreeBase();
            if (claimedBase == null) return;
            long now = serverLevel.getGameTime();
            if (!force && this.lastSafeDescentLeaseRenewal != Long.MIN_VALUE
                    && now - this.lastSafeDescentLeaseRenewal < 20L) {
                return;
            }
            this.lastSafeDescentLeaseRenewal = now;
            TreeRegistry registry = TreeRegistry.get(serverLevel);
            boolean renewed = registry.renewTreeLease(serverLevel, claimedBase, LumberjackEntity.this.getUUID());
            if (!renewed) {
                // Fall back to a fresh assignment when the lease can't be renewed.
                renewed = registry.assignTree(serverLevel, claimedBase, LumberjackEntity.this.getUUID());
            }
            if (!renewed && now % 100L == Math.floorMod(LumberjackEntity.this.getId(), 100)) {
                IntelligentVillagers.LOGGER.debug(
                    "Lumberjack {} could not recover suspended descent claim at {}; descending safely without stealing it",
                    LumberjackEntity.this.getId(), claimedBase);
            }
        }

        private void beginSuspendedSafeDescent(BlockPos claimedBase, String reason) {
            // Starts or refreshes a suspended descent: work flags cleared, reason kept, gravity
            // off and a slow downward drift. The claim is renewed at once only when the descent is
            // new.
            boolean newlySuspended = !this.suspendedSafeDescent;
            if (LumberjackEntity.this.currentTreeBase == null && claimedBase != null) {
                LumberjackEntity.this.currentTreeBase = claimedBase.immutable();
            }
            this.pendingTreeAbandonReason = reason;
            this.cutting = false;
            this.depositing = false;
            this.replanting = false;
            this.descending = true;
            this.suspendedSafeDescent = true;
            LumberjackEntity.this.setNoGravity(true);
            LumberjackEntity.this.setDeltaMovement(0.0D, -0.08D, 0.0D);
            LumberjackEntity.this.fallDistance = 0.0f;
            if (newlySuspended) {
                this.lastSafeDescentLeaseRenewal = Long.MIN_VALUE;
                this.renewSuspendedSafeDescentClaim(true);
            }
        }

        private void tickSuspendedSafeDescent() {
            // One step of a suspended descent; when tickDescending clears descending on arrival,
            // the suspension ends too.
            if (!this.suspendedSafeDescent) return;
            this.renewSuspendedSafeDescentClaim(false);
            this.descending = true;
            tickDescending();
            if (!this.descending) {
                this.suspendedSafeDescent = false;
                this.lastSafeDescentLeaseRenewal = Long.MIN_VALUE;
            }
        }

        private void tickSuspendedSafeDescentOutsideGoal() {
            // Keeps a suspended descent going while the goal itself isn't running.
            if (!this.suspendedSafeDescent || this.goalRunning) return;
            this.tickSuspendedSafeDescent();
        }

        private void queueObjanimReplant(BlockPos soil, String speciesKey) {
            // Takes a replant over from the bridge goal. It needs a species, replant on and soil
            // in the area; the shovel need and resume state are dropped, the soil becomes the
            // target and the goal goes straight to replanting.
            String species = normalizeObjanimSpeciesKey(speciesKey);
            if (soil == null || species.isEmpty() || !replant || !isInWorkArea(soil)) return;
            clearObjanimShovelNeed();
            clearObjanimResumeState();
            objanimReplantPos = soil.immutable();
            objanimReplantSpeciesKey = species;
            objanimLegacyReplantPending = true;
            target = objanimReplantPos;
            treeBase = null;
            cutting = false;
            descending = false;
            replanting = true;
            replantRetryAt = 0;
            replantStand = null;
            stopSmartNavigation();
        }

        private void clearObjanimReplantHandoff() {
            objanimLegacyReplantPending = false;
            objanimReplantPos = null;
            objanimReplantSpeciesKey = "";
            replantRetryAt = 0;
        }

        private void releaseClaimsForEntityRemoval() {
            // Releases the base claim when the entity is removed; the pending abandon reason is
            // dropped since no descent will follow.
            BlockPos claimedBase = this.treeBase != null ? this.treeBase : LumberjackEntity.this.currentTreeBase;
            if (claimedBase != null && LumberjackEntity.this.level() instanceof ServerLevel serverLevel) {
                TreeRegistry.get(serverLevel).releaseTree(claimedBase, LumberjackEntity.this.getUUID());
            }
            this.pendingTreeAbandonReason = null;
        }

        // True while the goal drives the entity's movement directly.
        private boolean ownsDirectMovement() {
            return this.descending || (this.cutting && (LumberjackEntity.this.isNoGravity() || isOnLadder()));
        }

        @Nullable
        private Direction findReachableAlternativeLadderSide(int rungY, @Nullable Direction excluded) {
            if (LumberjackEntity.this.currentTreeBase == null) return null;
            LinkedHashSet<Direction> order = new LinkedHashSet<>();
            Direction preferred = LumberjackEntity.this.chooseBestLadderSide(LumberjackEntity.this.currentTreeBase);
            if (preferred != null) {
                order.add(preferred);
                order.add(preferred.getClockWise());
                order.add(preferred.getCounterClockWise());
                order.add(preferred.getOpposite());
            }
            for (Direction dir : Direction.Plane.HORIZONTAL) order.add(dir);

            for (Direction dir : order) {
                if (dir == null || dir == excluded) continue;
                BlockPos rung = new BlockPos(
                    LumberjackEntity.this.currentTreeBase.getX(), rungY, LumberjackEntity.this.currentTreeBase.getZ()
                ).relative(dir);
                if (!LumberjackEntity.this.getLadderHelper().isDirectionValidForLadder(rung, dir.getOpposite())) continue;
                if (!LumberjackEntity.this.getLadderHelper().canPlaceLadderAt(rung)) continue;

                // Without a ladder in use, the side's base must offer a work stand to reach it from.
                if (!isOnLadder()
                        && !LumberjackEntity.this.getLadderHelper().hasUsableLadders()) {
                    BlockPos baseRung = LumberjackEntity.this.currentTreeBase.relative(dir);
                    if (!WorkInteractionHelper.hasAnyAdjacentWorkStand(LumberjackEntity.this.level(), baseRung)) {
                        continue;
                    }
                }
                return dir;
            }
            return null;
        }

        private boolean switchToReachableLadderSide(int rungY, String reason) {
            // Switching only happens before any ladder is in use; on a ladder, or with usable
            // placed ladders, the current side is kept.
            if (isOnLadder() || LumberjackEntity.this.getLadderHelper().hasUsableLadders()) {
                return false;
            }

            Direction alternative = this.findReachableAlternativeLadderSide(
                rungY, LumberjackEntity.this.currentTreeLadderSide
            );
            if (alternative == null) return false;

            IntelligentVillagers.LOGGER.debug(
                "Lumberjack {} switching unreachable ladder side {} -> {} at tree {} ({})",
                LumberjackEntity.this.getId(), LumberjackEntity.this.currentTreeLadderSide,
                alternative, LumberjackEntity.this.currentTreeBase, reason
            );
            LumberjackEntity.this.currentTreeLadderSide = alternative;
            this.ladderEntryStand = null;
            this.ladderSideFailureTicks = 0;
            this.pendingTreeAbandonReason = null;
            WorkInteractionHelper.clearApproach(LumberjackEntity.this);
            LumberjackEntity.this.stopSmartNavigation();
            return true;
        }

        private void finishClimbAtHighestSupportedRung(BlockPos failedRung, String reason) {
            // Ends the climb at the current rung: off the ladder the tree is abandoned; on it,
            // cutting stops and the worker descends, after which finishTreeCutting resumes with
            // whatever logs remain.
            IntelligentVillagers.LOGGER.debug(
                "Lumberjack {} ending climb at highest supported rung; failed={} reason={}",
                LumberjackEntity.this.getId(), failedRung, reason
            );
            this.ladderSideFailureTicks = 0;
            this.workTicks = 0;
            LumberjackEntity.this.setDeltaMovement(0.0D, 0.0D, 0.0D);
            if (!isOnLadder() && !LumberjackEntity.this.onClimbable()) {
                abandonCurrentTree("ladder column ended: " + reason);
            } else {
                // Still on the ladder: stop cutting and climb back down.
                this.cutting = false;
                this.descending = true;
                LumberjackEntity.this.setNoGravity(true);
                LumberjackEntity.this.fallDistance = 0.0f;
            }
        }

        private void beginSafeTreeAbandon(String reason) {
            // On the ground the tree is dropped at once; from a ladder the claim is kept until the
            // descent reaches validated ground.
            if (!isOnLadder() && !LumberjackEntity.this.onClimbable()) {
                abandonCurrentTree(reason);
                return;
            }

            // On the ladder, keep the claim and descend first; the abandon
            // reason is kept for when the descent ends.
            this.pendingTreeAbandonReason = reason;
            this.cutting = false;
            this.descending = true;
            LumberjackEntity.this.setNoGravity(true);
            LumberjackEntity.this.fallDistance = 0.0f;
            LumberjackEntity.this.setDeltaMovement(0.0D, 0.0D, 0.0D);
            LumberjackEntity.this.stopSmartNavigation();
        }

        @Override
        public boolean canUse() {
            // A suspended safe descent always keeps the goal running.
            if (this.suspendedSafeDescent) return true;

            // Throttled debug logging (every 100 ticks ~ 5 seconds)
            if (LumberjackEntity.this.tickCount % 100 == 0) {
                String stateStr = LumberjackEntity.this.stateManager != null 
                    ? LumberjackEntity.this.stateManager.getState().name() 
                    : "NO_MANAGER";
                IntelligentVillagers.LOGGER.debug(
                    "Lumberjack {} canUse: active={}, areaA={}, areaB={}, sleeping={}, shouldStop={}, yieldNeeds={}, state={}",
                    LumberjackEntity.this.getId(),
                    LumberjackEntity.this.active,
                    LumberjackEntity.this.areaA != null,
                    LumberjackEntity.this.areaB != null,
                    LumberjackEntity.this.isSleepingIV,
                    LumberjackEntity.this.shouldStopWorking(),
                    LumberjackEntity.this.shouldYieldForNeeds(),
                    stateStr
                );
            }
            
            if (!LumberjackEntity.this.active) return false;

            if (LumberjackEntity.this.areaA == null || LumberjackEntity.this.areaB == null) return false;

            // CRITICAL: Never start work if sleeping
            if (LumberjackEntity.this.isSleepingIV) return false;

            // Check if we should stop/yield
            if (LumberjackEntity.this.shouldStopWorking()) return false;
            if (LumberjackEntity.this.shouldYieldForNeeds()) {
                // If yielding due to needs but we're at a valid workplace (within 5 blocks)
                // and have the work area set, force stay in WORKING state to prevent loop
                BlockPos anchor = LumberjackEntity.this.getAnchor();
                if (anchor != null && LumberjackEntity.this.blockPosition().closerThan(anchor, 5.0)) {
                    if (LumberjackEntity.this.stateManager != null) {
                        VillagerStateManager.VillagerDailyState currentState = LumberjackEntity.this.stateManager.getState();
                        if (currentState == VillagerStateManager.VillagerDailyState.GOING_TO_WORK) {
                            IntelligentVillagers.LOGGER.debug(
                                "Lumberjack {} FORCING state transition: {} -> WORKING (at workplace with work area set)",
                                LumberjackEntity.this.getId(), currentState
                            );
                            LumberjackEntity.this.stateManager.setState(VillagerStateManager.VillagerDailyState.WORKING);
                            return true; // Allow work to continue
                        }
                    }
                }
                return false;
            }

            return true;
        }

        @Override
        public boolean canContinueToUse() {
            if (this.suspendedSafeDescent) return true;

            // CRITICAL: Stop immediately if sleeping
            if (!LumberjackEntity.this.active || LumberjackEntity.this.isSleepingIV) return false;

            // CRITICAL: Stop if should stop working
            if (LumberjackEntity.this.shouldStopWorking()) return false;

            // Stop if needs are urgent and should yield
            if (LumberjackEntity.this.shouldYieldForNeeds()) return false;

            return true;
        }

        @Override
        public void start() {
            this.goalRunning = true;
            IntelligentVillagers.LOGGER.debug(
                "Lumberjack {} WORK_GOAL STARTED: areaA={}, areaB={}, anchor={}",
                LumberjackEntity.this.getId(),
                LumberjackEntity.this.areaA,
                LumberjackEntity.this.areaB,
                LumberjackEntity.this.getAnchor()
            );
            if (this.suspendedSafeDescent) {
                LumberjackEntity.this.stopSmartNavigation();
                WorkInteractionHelper.clearApproach(LumberjackEntity.this);
                LumberjackEntity.this.setNoGravity(true);
                LumberjackEntity.this.setDeltaMovement(0.0D, -0.08D, 0.0D);
                LumberjackEntity.this.fallDistance = 0.0f;
                return;
            }
            this.treeApproachStand = null;
            this.logWorkStand = null;
            this.replantStand = null;
            this.ladderEntryStand = null;
            this.ladderSideFailureTicks = 0;
            this.pendingTreeAbandonReason = null;
            WorkInteractionHelper.clearApproach(LumberjackEntity.this);

            // Reconcile ladder state actually present in the loaded level.
            // A climbing entity descends; otherwise leftover placed ladders
            // are cleaned up.
            if (LumberjackEntity.this.onClimbable()) {
                this.descending = true;
                this.cutting = false;
                this.pendingTreeAbandonReason = "resumed safe descent after goal interruption";
                LumberjackEntity.this.setNoGravity(true);
                LumberjackEntity.this.setDeltaMovement(0.0D, -0.08D, 0.0D);
            } else if (LumberjackEntity.this.getLadderHelper().hasPlacedLadders()) {
                LumberjackEntity.this.getLadderHelper().removeAllPlacedLadders();
            }

            // Resume a queued replant unless still on a ladder.
            if (!LumberjackEntity.this.onClimbable()
                    && LumberjackEntity.this.objanimLegacyReplantPending
                    && LumberjackEntity.this.objanimReplantPos != null) {
                this.target = LumberjackEntity.this.objanimReplantPos;
                this.replanting = true;
                this.cutting = false;
            }
        }

        @Override
        public void stop() {
            this.goalRunning = false;
            final boolean preserveObjanimReplant = LumberjackEntity.this.objanimLegacyReplantPending
                && LumberjackEntity.this.objanimReplantPos != null;
            BlockPos claimedBase = this.claimedTreeBase();
            DescentGroundState groundState = this.probeValidatedGround(
                LumberjackEntity.this.blockPosition(), claimedBase
            );
            this.treeApproachStand = null;
            this.logWorkStand = null;
            this.replantStand = null;
            this.ladderEntryStand = null;
            this.ladderSideFailureTicks = 0;
            WorkInteractionHelper.clearApproach(LumberjackEntity.this);
            LumberjackEntity.this.stopSmartNavigation();
            LumberjackEntity.this.getNavigationContext().getLadderClimbing().forceReset();

            // With a claimed tree and no validated ground underfoot, keep
            // descending safely instead of dropping the claim here.
            if (claimedBase != null && groundState != DescentGroundState.VALIDATED) {
                beginSuspendedSafeDescent(claimedBase, "work goal interrupted before validated ground");
                return;
            }
            this.suspendedSafeDescent = false;
            this.lastSafeDescentLeaseRenewal = Long.MIN_VALUE;
            this.pendingTreeAbandonReason = null;

            // Release any tree claim
            if (claimedBase != null && LumberjackEntity.this.level() instanceof ServerLevel sl) {
                try {
                    TreeRegistry.get(sl).releaseTree(claimedBase, LumberjackEntity.this.getUUID());
                } catch (Exception e) {
                    IntelligentVillagers.LOGGER.debug(
                        "Lumberjack {} failed to release tree at {}: {}",
                        LumberjackEntity.this.getId(), LumberjackEntity.this.currentTreeBase, e.getMessage()
                    );
                }
            }

            // Clean up temporary blocks
            LumberjackEntity.this.getLadderHelper().removeAllTemporaryBlocks();

            LumberjackEntity.this.currentTreeBase = null;
            LumberjackEntity.this.currentTreeLadderSide = null;
            this.climbedToTop = false;
            this.descending = false;
            this.cutting = false;
            this.depositing = false;
            this.replanting = preserveObjanimReplant;
            this.target = preserveObjanimReplant ? LumberjackEntity.this.objanimReplantPos : null;
            this.treeBase = null;
            this.treeLogs.clear();
            this.workTicks = 0;
            LumberjackEntity.this.setNoGravity(false);
            LumberjackEntity.this.clearMainHand();
        }

        public void tick() {
            // Order matters: suspended descent and claim renewal come first, then descending,
            // periodic housekeeping, cooldowns and scans, navigation, depositing, tool checks,
            // cutting, replanting, and last the search for and approach to a new tree.
            tickCounter++;

            if (this.suspendedSafeDescent) {
                tickSuspendedSafeDescent();
                return;
            }

            BlockPos claimedBase = claimedTreeBase();
            // The claim lease is renewed once every 20 ticks, on a tick offset by entity id so
            // workers do not all renew together.
            if (claimedBase != null
                    && tickCounter % 20 == Math.floorMod(LumberjackEntity.this.getId(), 20)
                    && LumberjackEntity.this.level() instanceof ServerLevel serverLevel) {
                boolean renewed = TreeRegistry.get(serverLevel).renewTreeLease(serverLevel, claimedBase, LumberjackEntity.this.getUUID());
                // If the claim is lost while not on validated ground, the goal climbs down first
                // and keeps the abandon reason for later. Abandoning in place would drop
                // navigation and ladders while the entity is still up the tree. Cutting the base
                // log unregisters the tree and its claim, so a tree felled down to the stump with
                // no logs left to cut is finished (and replanted), not abandoned.
                if (!renewed && (!treeLogs.isEmpty() || isLog(claimedBase))) {
                    DescentGroundState groundState = probeValidatedGround(LumberjackEntity.this.blockPosition(), claimedBase);
                    if (groundState != DescentGroundState.VALIDATED) {
                        this.pendingTreeAbandonReason = "tree claim lost while elevated";
                        this.cutting = false;
                        this.descending = true;
                        tickDescending();
                    } else {
                        abandonCurrentTree("tree claim lease lost");
                    }
                    return;
                }
            }

            if (this.descending) {
                tickDescending();
                return;
            }

            if (tickCounter % 100 == 0) {
                IntelligentVillagers.LOGGER.debug("Lumberjack {} GOAL_TICK: target={}, cutting={}, depositing={}, storageScanInProgress={}, treeScanCD={}, treeScanInProgress={}, pendingTrees={}, hasAxe={}, hasShears={}, ladders={}",
                    LumberjackEntity.this.getId(), target, cutting, depositing,
                    storageScanInProgress, treeScanCooldown, scanInProgress,
                    pendingTrees.size(), hasAxe(), LumberjackEntity.this.getCachedItemCount(Items.SHEARS) > 0, getLadderHelper().countLaddersInInventory());
            }

            // === AUTOMATICALLY COLLECT NEARBY ITEMS (every 15 ticks) ===
            if (tickCounter % 15 == 0) {
                // Every 15 ticks, allowed drops within 3 blocks are picked up.
                collectNearbyItems();
            }

            if (tickCounter % 10 == 0 && target != null) {
                // Every 10 ticks with a target, one canopy block in the way is cleared.
                clearBlockingBlocks();
            }

            // === PERIODIC CLEANUP: Remove orphaned ladders when not actively cutting ===
            if (tickCounter % 200 == 0 && !cutting && !descending && getLadderHelper().hasPlacedLadders()) {
                // Every 200 ticks, ladders left behind while neither cutting nor descending are
                // removed.
                getLadderHelper().removeAllPlacedLadders();
            }

            // Update cooldowns
            if (storageScanCooldown > 0) storageScanCooldown--;
            if (treeScanCooldown > 0) treeScanCooldown--;
            if (plantableScanCooldown > 0) plantableScanCooldown--;

            // Advance the incremental storage scan
            if (storageScanInProgress) {
                // A running storage scan advances every tick until it completes.
                tickStorageScan();
            }

            // === Start storage scans only on this entity's 20-tick slot ===
            long gameTime = LumberjackEntity.this.level().getGameTime();
            // New storage scans start only on this worker's slot in a 20-tick cycle, chosen by
            // UUID hash, which spreads scans across workers.
            if (storageScanCooldown <= 0 && !storageScanInProgress
                    && Math.floorMod(gameTime + LumberjackEntity.this.getUUID().hashCode(), 20L) == 0L) {
                startStorageScan();
            }

            if (LumberjackEntity.this.getSmartNavigation().isNavigating()) {
                tickSmartNavigation();
                if (LumberjackEntity.this.getSmartNavigation().hasArrived()) {
                    stopSmartNavigation();
                }
            }

            // === DEPOSITING: finish delivering items before anything else ===
            if (depositing) {
                // A deposit run in progress finishes before anything else.
                tickDepositing();
                return;
            }

            // === Check inventory to decide if deposit is needed ===
            if (shouldDepositNow()) {
                // Depositing starts only when some storage has room; otherwise the cache is marked
                // stale for the next deposit attempt.
                BlockPos storage = findStorageWithSpace();
                if (storage != null) {
                    depositing = true;
                    stopSmartNavigation();
                    return;
                } else {
                    LumberjackEntity.this.storageScanned = false;
                }
            }

            // === BLOCKING CHECK: Wait for required tools before starting any work ===
            boolean needsAxeNow = !hasAxe();
            // Missing items now: axe, shovel (only while a target waits for one), saplings (one of
            // the queued species, or four of any), shears, and ladders (flag set or fewer than
            // four).
            boolean needsShovelNow = LumberjackEntity.this.objanimNeedsShovel && !hasShovel();
            int currentSaplings = countAllSaplings();
            boolean needsSaplingsNow = objanimLegacyReplantPending
                    ? countSaplingsForSpecies(objanimReplantSpeciesKey) < 1
                    : currentSaplings < 4;
            boolean needsShearsNow = needsShears || LumberjackEntity.this.getCachedItemCount(Items.SHEARS) <= 0;
            boolean needsLaddersNow = needsLadders || getLadderHelper().countLaddersInInventory() < 4;

            // Losing the axe or running out of ladders while up a tree makes the worker descend
            // first and abandon on reaching ground.
            if (cutting && (needsAxeNow || needsLadders)
                    && (onClimbable() || (currentTreeBase != null && getY() > currentTreeBase.getY() + 1.5))) {
                this.pendingTreeAbandonReason = needsAxeNow
                        ? "axe unavailable while elevated"
                        : "ladders exhausted while elevated";
                this.cutting = false;
                this.descending = true;
                stopSmartNavigation();
                tickDescending();
                return;
            }

            if (target != null && !needsAxeNow) {
                // Within 4 blocks horizontally of the target, missing saplings and shears no
                // longer send the worker away, and ladders count as missing only through the
                // needsLadders flag. Example: 3 blocks east and 2 north is 3.6 away.
                double dx = LumberjackEntity.this.blockPosition().getX() - target.getX();
                double dz = LumberjackEntity.this.blockPosition().getZ() - target.getZ();
                double horizontalDistToTarget = Math.sqrt(dx * dx + dz * dz);
                if (horizontalDistToTarget <= 4.0) {
                    needsSaplingsNow = false;
                    needsShearsNow = false;
                    needsLaddersNow = needsLadders;
                }
            }

            // Missing items send the worker to tool storage, where arriving within 3 blocks runs
            // ensureTools and recomputes the shears and ladder flags. A missing axe or shovel
            // blocks all further work this tick; other gaps let work continue.
            if (needsAxeNow || needsShovelNow || needsSaplingsNow || needsShearsNow || needsLaddersNow) {
                BlockPos storage = resolveToolStorage();
                if (storage != null) {
                    getLadderHelper().setStoragePos(storage);
                    // Navigate to storage for tools
                    if (!LumberjackEntity.this.blockPosition().closerThan(storage, 3.0)) {
                        if (!LumberjackEntity.this.getSmartNavigation().isNavigating()) {
                            smartNavigateToStorage(storage);
                        }
                        return;
                    } else {
                        // Arrived at storage - refresh cache to see what tools are available now
                        stopSmartNavigation();
                        ensureTools();
                        LumberjackEntity.this.needsShears = LumberjackEntity.this.getCachedItemCount(Items.SHEARS) <= 0;
                        LumberjackEntity.this.needsLadders = getLadderHelper().countLaddersInInventory() < 4;
                    }
                }
                
                // If still missing tools after arriving at storage (or no storage found), report TTS
                if (tickCounter % 200 == 0) {
                    StringBuilder missing = new StringBuilder();
                    if (needsAxeNow) missing.append("Axe, ");
                    if (needsShovelNow) missing.append("Shovel, ");
                    if (needsShearsNow) missing.append("Shears, ");
                    if (needsSaplingsNow) missing.append("Saplings(").append(currentSaplings).append("/4), ");
                    if (needsLaddersNow) missing.append("Ladders(").append(getLadderHelper().countLaddersInInventory()).append("/4), ");
                    if (missing.length() > 2) {
                        missing.setLength(missing.length() - 2);
                        reportMissingItemWithTTS(missing.toString());
                    }
                }
                
                if (needsAxeNow || needsShovelNow) {
                    // Block tree scan until axe or shovel is obtained
                    if (tickCounter % 100 == 0) {
                        IntelligentVillagers.LOGGER.warn("Lumberjack {} BLOCKED: needs {}! Cannot proceed to tree scan.", 
                            LumberjackEntity.this.getId(), needsAxeNow ? "axe" : "shovel");
                    }
                    return;
                }
            }

            if (cutting) {
                // Cutting, then replanting, continue before any new tree is sought.
                tickCutting();
                return;
            }

            if (replanting && target != null) {
                tickReplanting();
                return;
            }

            // === SCAN FOR NEW TREE (only if no pending trees) ===
            if (target == null) {
                // With no target: when the scan is due and nothing is pending, run a tree scan on
                // one game tick in eight chosen by UUID; otherwise take the next validated claim.
                if (treeScanCooldown <= 0 && pendingTrees.isEmpty()) {
                    long cohort = LumberjackEntity.this.getUUID().getMostSignificantBits()
                            ^ LumberjackEntity.this.getUUID().getLeastSignificantBits();
                    if (Math.floorMod(LumberjackEntity.this.level().getGameTime() + cohort, 8L) != 0L) {
                        return;
                    }
                    startTreeScan();
                    return;
                }
                
                target = getNextTree();
                if (target != null) {
                    BlockState targetState = LumberjackEntity.this.level().getBlockState(target);
                    IntelligentVillagers.LOGGER.debug("Lumberjack {} FOUND TREE: target={}, block={}, isLog={}",
                        LumberjackEntity.this.getId(), target, targetState.getBlock().getDescriptionId(), isLog(target));
                    treeBase = target.immutable();
                    stopSmartNavigation();
                }
            }

            // === REPLANTING: No trees, go replant from saplings ===
            if (target == null) {
                // Without a tree to cut, a carried sapling is planted on a spot from
                // findPlantableSpot while replanting is on.
                int cachedSaplings = countAllSaplings();
                if (replant && cachedSaplings > 0) {
                    BlockPos plantSpot = findPlantableSpot();
                    if (plantSpot != null) {
                        target = plantSpot;
                        replanting = true;
                        stopSmartNavigation();
                    }
                }
                return;
            }

            // A target whose chunk unloaded, or whose log vanished, is dropped; a vanished log is
            // also unregistered when still owned.
            if (LumberjackEntity.this.level() instanceof ServerLevel loadedLevel
                    && !hasFullChunk(loadedLevel, target)) {
                abandonCurrentTree("target chunk unloaded before arrival");
                return;
            }

            if (!isLog(target)) {
                BlockState targetState = LumberjackEntity.this.level().getBlockState(target);
                IntelligentVillagers.LOGGER.warn("Lumberjack {} TARGET NOT LOG: pos={}, block={}, isLog=false - clearing target",
                    LumberjackEntity.this.getId(), target, targetState.getBlock().getDescriptionId());
                if (LumberjackEntity.this.level() instanceof ServerLevel serverLevel) {
                    unregisterTreeIfOwned(serverLevel, target);
                }
                abandonCurrentTree("target log disappeared before arrival");
                return;
            }

            // The worker walks to a stand next to the base; when none exists the tree is
            // abandoned.
            treeApproachStand = WorkInteractionHelper.findBestStand(LumberjackEntity.this.level(), LumberjackEntity.this,
                    target, treeApproachStand);
            if (treeApproachStand == null) {
                abandonCurrentTree("no safe adjacent approach tile");
                return;
            }

            if (!WorkInteractionHelper.canWorkFrom(LumberjackEntity.this.level(), LumberjackEntity.this,
                    treeApproachStand, target)) {
                WorkInteractionHelper.navigateToStand(LumberjackEntity.this.level(), LumberjackEntity.this,
                        target, treeApproachStand, 1.0D);
                return;
            }

            IntelligentVillagers.LOGGER.debug("Lumberjack {} ARRIVED at tree: target={}, starting cutting",
                LumberjackEntity.this.getId(), target);

            // === READY - Stop navigation, start cutting ===
            if (LumberjackEntity.this.level() instanceof ServerLevel serverLevel) {
                // Final check on arrival: the natural-tree test must pass with its whole footprint
                // loaded, else the tree is dropped, and unregistered when invalid.
                NaturalTreeReadiness readiness = naturalTreeReadiness(serverLevel, target);
                if (readiness == NaturalTreeReadiness.NOT_READY) {
                    abandonCurrentTree("target natural-tree footprint is not FULL-ready");
                    return;
                }
                if (readiness == NaturalTreeReadiness.INVALID) {
                    unregisterTreeIfOwned(serverLevel, target);
                    abandonCurrentTree("target failed final natural-tree validation");
                    return;
                }
            }
            stopSmartNavigation();
            LumberjackEntity.this.getLookControl().setLookAt(
                target.getX() + 0.5, target.getY() + 0.5, target.getZ() + 0.5);

            cutting = true;
            workTicks = 0;

            // Collects the connected logs; a tree reaching unloaded chunks or past the cap is
            // abandoned.
            if (!buildTreeLogs(target)) {
                abandonCurrentTree("connected tree boundary is unloaded or scan cap was reached");
                return;
            }

            // The claimed base becomes the ladder base, and the placeable side nearest the worker
            // becomes the ladder side.
            LumberjackEntity.this.currentTreeBase = treeBase != null ? treeBase.immutable() : target.immutable();
            LumberjackEntity.this.currentTreeLadderSide = LumberjackEntity.this.chooseBestLadderSide(
                LumberjackEntity.this.currentTreeBase);
            this.ladderSideFailureTicks = 0;
            this.climbedToTop = false;
        }

        private void abandonCurrentTree(String reason) {
            // Drops the current tree: releases its claim, stops navigation, removes temporary
            // blocks when not climbing, clears tree state, keeps the next tree scan at least 100
            // ticks away and empties the hand.
            BlockPos claimedBase = this.treeBase != null ? this.treeBase : LumberjackEntity.this.currentTreeBase;
            if (claimedBase != null && LumberjackEntity.this.level() instanceof ServerLevel serverLevel) {
                TreeRegistry.get(serverLevel).releaseTree(claimedBase, LumberjackEntity.this.getUUID());
            }
            IntelligentVillagers.LOGGER.debug("Lumberjack {} abandoned tree {}: {}",
                    LumberjackEntity.this.getId(), claimedBase, reason);

            stopSmartNavigation();
            WorkInteractionHelper.clearApproach(LumberjackEntity.this);
            if (!onClimbable() && getLadderHelper().hasPlacedLadders()) {
                getLadderHelper().removeAllTemporaryBlocks();
            }

            this.target = null;
            this.treeBase = null;
            LumberjackEntity.this.currentTreeBase = null;
            LumberjackEntity.this.currentTreeLadderSide = null;
            this.treeApproachStand = null;
            this.logWorkStand = null;
            this.replantStand = null;
            this.ladderEntryStand = null;
            this.ladderSideFailureTicks = 0;
            this.pendingTreeAbandonReason = null;
            this.treeLogs.clear();
            this.cutting = false;
            this.descending = false;
            this.climbedToTop = false;
            this.workTicks = 0;
            LumberjackEntity.this.treeScanCooldown =
                    Math.max(LumberjackEntity.this.treeScanCooldown, 100);
            clearMainHand();
        }

        private boolean buildTreeLogs(BlockPos base) {
            // Breadth-first collection of logs of the base's exact block type inside the work
            // area. From each log it follows the block above, the four sides, and all eight
            // neighbours one level up. It fails with an empty list when a neighbour chunk is not
            // loaded, more than 2048 positions are polled, or the queue is not empty after 256
            // logs.
            treeLogs.clear();
            if (!(LumberjackEntity.this.level() instanceof ServerLevel serverLevel)
                    || !isInWorkArea(base) || !hasFullChunk(serverLevel, base)) {
                return false;
            }

            BlockState baseState = serverLevel.getBlockState(base);
            if (!BlockPredicates.isLog(baseState)) {
                return false;
            }

            Block baseLogType = baseState.getBlock();
            Set<BlockPos> visited = new HashSet<>();
            Set<BlockPos> scheduled = new HashSet<>();
            ArrayDeque<BlockPos> queue = new ArrayDeque<>();
            BlockPos immutableBase = base.immutable();
            queue.add(immutableBase);
            scheduled.add(immutableBase);
            int probes = 0;

            // 256 logs at most, with eight polls per allowed log (2048) before giving up.
            while (!queue.isEmpty() && treeLogs.size() < LEGACY_TREE_SCAN_HARD_CAP) {
                BlockPos current = queue.poll();
                if (++probes > LEGACY_TREE_SCAN_HARD_CAP * 8) {
                    treeLogs.clear();
                    return false;
                }
                if (!isInWorkArea(current)) {
                    continue;
                }
                if (!hasFullChunk(serverLevel, current)) {
                    treeLogs.clear();
                    return false;
                }
                if (!visited.add(current)) {
                    continue;
                }
                BlockState currentState = serverLevel.getBlockState(current);
                if (!BlockPredicates.isLog(currentState) || !isInWorkArea(current)) {
                    continue;
                }
                Block currentLogType = currentState.getBlock();
                if (currentLogType != baseLogType) {
                    continue;
                }
                treeLogs.add(current.immutable());

                if (!enqueueLegacyTreeNeighbor(serverLevel, queue, scheduled, current.above())) {
                    treeLogs.clear();
                    return false;
                }
                for (Direction dir : Direction.Plane.HORIZONTAL) {
                    if (!enqueueLegacyTreeNeighbor(serverLevel, queue, scheduled, current.relative(dir))
                            || !enqueueLegacyTreeNeighbor(serverLevel, queue, scheduled, current.above().relative(dir))) {
                        treeLogs.clear();
                        return false;
                    }
                }
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        if (dx != 0 || dz != 0) {
                            if (!enqueueLegacyTreeNeighbor(serverLevel, queue, scheduled,
                                    current.above().offset(dx, 0, dz))) {
                                treeLogs.clear();
                                return false;
                            }
                        }
                    }
                }
            }
            // Unvisited candidates mean the tree is larger than the cap; it is rejected rather
            // than half cut.
            if (!queue.isEmpty()) {
                treeLogs.clear();
                return false;
            }
            // Highest first, so index 0 is the next log to cut from the top.
            treeLogs.sort((a, b) -> Integer.compare(b.getY(), a.getY()));

            if (!treeLogs.isEmpty()) {
                int minY = treeLogs.stream().mapToInt(Vec3i::getY).min().orElse(0);
                int maxY = treeLogs.stream().mapToInt(Vec3i::getY).max().orElse(0);
                IntelligentVillagers.LOGGER.debug("Lumberjack {} buildTreeLogs: {} logs found, height {} to {} (tree height: {}), base={}, baseLogType={}",
                    LumberjackEntity.this.getId(), treeLogs.size(), minY, maxY, maxY - minY + 1, base,
                    LumberjackEntity.this.level().getBlockState(base).getBlock());
            } else {
                IntelligentVillagers.LOGGER.warn("Lumberjack {} buildTreeLogs: NO LOGS found from base {}! isLog={}, inWorkArea={}",
                    LumberjackEntity.this.getId(), base, isLog(base), isInWorkArea(base));
            }
            return !treeLogs.isEmpty();
        }

        private boolean enqueueLegacyTreeNeighbor(ServerLevel serverLevel, ArrayDeque<BlockPos> queue,
                                                  Set<BlockPos> scheduled, BlockPos candidate) {
            if (!isInWorkArea(candidate) || scheduled.contains(candidate)) {
                return true;
            }
            if (!hasFullChunk(serverLevel, candidate)) {
                return false;
            }
            BlockPos immutable = candidate.immutable();
            if (scheduled.add(immutable)) {
                queue.addLast(immutable);
            }
            return true;
        }

        /**
         * Tree cutting: climb the ladder column up to the top log, then cut the tree down.
         * When no logs are left, descend if still on the ladder, otherwise finish.
         */
        private void tickCutting() {
            if (treeLogs.isEmpty()) {
                cutting = false;
                if (isOnLadder()) {
                    descending = true;
                    return;
                }
                finishTreeCutting();
                return;
            }

            // The tree base is the lowest known log
            if (currentTreeBase == null) {
                // Without a known base, the lowest listed log takes its place.
                BlockPos lowestLog = treeLogs.stream()
                    .min((a, b) -> Integer.compare(a.getY(), b.getY()))
                    .orElse(treeLogs.get(0));
                currentTreeBase = lowestLog.immutable();
            }
            if (currentTreeLadderSide == null) {
                currentTreeLadderSide = chooseBestLadderSide(currentTreeBase);
            }

            // Determine the top of the log column
            BlockPos topLog = treeLogs.get(0);
            // treeLogs is sorted highest first, so index 0 is the top log.
            int topLogY = topLog.getY();
            int myY = (int) getY();

            // If not yet climbed to the top, climb up
            if (!climbedToTop && topLogY > myY + 1) {
                // Example: top log at 72 with the feet at 66 means climbing; with the feet at 71,
                // 72 <= 72 marks the top reached.
                if (currentTreeLadderSide == null) {
                    beginSafeTreeAbandon("no ladder side available at tree base");
                    return;
                }
                tickClimbingUp(topLogY);
                return;
            }

            // We're at or near the top — mark as climbed and start cutting down
            if (!climbedToTop && topLogY <= myY + 1) {
                climbedToTop = true;
                IntelligentVillagers.LOGGER.debug("Lumberjack {} reached top of tree at Y={}, starting to cut down",
                    getId(), myY);
                // Fall through to cutting-down phase
            }

            tickCuttingDown();
        }

        /** Climb from the base up the tree along the ladder column, placing ladders and
         *  clearing leaves and logs of the current tree that block the way.
         */
        private void tickClimbingUp(int targetY) {
            // Configure shared helper with lumberjack ladder input
            BlockPos ladderColumnBase = currentTreeBase.relative(currentTreeLadderSide);
            // The column stands beside the trunk base on the chosen side, and ladders lean on the
            // trunk.
            getLadderHelper().setLadderColumnBase(ladderColumnBase);
            getLadderHelper().setLadderWallDirection(currentTreeLadderSide.getOpposite());

            int myY = (int) getY();
            BlockPos ladderBottom = ladderColumnBase;
            BlockPos standingPos = ladderBottom.relative(currentTreeLadderSide);

            // Current ladder position (bottom of the column we're working)
            BlockPos currentLadderPos = new BlockPos(ladderBottom.getX(), myY, ladderBottom.getZ());
            // The rung at feet height and the block above it are the two positions this tick works
            // on.
            BlockPos aboveLadderPos = currentLadderPos.above();

            if (!(level() instanceof ServerLevel serverLevel)
                || !hasFullChunk(serverLevel, currentLadderPos)
                || !hasFullChunk(serverLevel, aboveLadderPos)) {
                beginSafeTreeAbandon("ladder column chunk unavailable");
                return;
            }

            // Phase 1: Walk to a stand next to the ladder column and mount the ladder.
            if (!isOnLadder()) {
                // Off the ladder: find a stand next to the feet-height rung and walk there;
                // without one, try another side or abandon.
                ladderEntryStand = WorkInteractionHelper.findBestAdjacentStand(level(), LumberjackEntity.this, currentLadderPos, ladderEntryStand != null ? ladderEntryStand : standingPos);
                if (ladderEntryStand == null) {
                    if (!switchToReachableLadderSide(myY, "no safe approach stand")) {
                        abandonCurrentTree("no reachable ladder side at tree base");
                    }
                    return;
                }
                if (!WorkInteractionHelper.canWorkFromAdjacent(level(), LumberjackEntity.this, ladderEntryStand, currentLadderPos)) {
                    WorkInteractionHelper.navigateToAdjacentStand(level(), LumberjackEntity.this, currentLadderPos, ladderEntryStand, 1.0);
                    LumberjackEntity.this.getLookControl().setLookAt(currentLadderPos.getX() + 0.5, myY + 1.0, currentLadderPos.getZ() + 0.5);
                    return;
                }
                stopSmartNavigation();
                getNavigation().stop();

                // Confirm ladder exists at current position and enable ladder-climb mode
                if (level().getBlockState(currentLadderPos).is(Blocks.LADDER)) {
                    // With a ladder already at the rung, the worker snaps into the column centre
                    // with gravity off.
                    setNoGravity(true);
                    setDeltaMovement(0, 0, 0);
                    fallDistance = 0;
                    setPos(currentLadderPos.getX() + 0.5, currentLadderPos.getY(), currentLadderPos.getZ() + 0.5);
                    ladderEntryStand = null;
                    WorkInteractionHelper.clearApproach(LumberjackEntity.this);
                    return;
                }
            }

            // Phase 2: Hold position while on the ladder column.
            if (isOnLadder()) {
                setNoGravity(true);
                setDeltaMovement(0, 0, 0);
                fallDistance = 0;
            }

            // Climb-retreat safety: break blocks around current ladder column position.
            if (clearBlocksBehindWhileClimbing(currentLadderPos)) {
                // Leaves and logs behind the climber are cleared first, one per tick.
                return;
            }

            // Phase 3: Check if ladder exists at current position — if not, place one
            BlockState currentState = level().getBlockState(currentLadderPos);
            if (!currentState.is(Blocks.LADDER)) {
                // A failed placement with no ladders raises needsLadders; with ladders in hand it
                // tries another side or counts toward the 40-tick limit.
                if (getLadderHelper().placeLadderAt(currentLadderPos)) {
                    ladderSideFailureTicks = 0;
                    IntelligentVillagers.LOGGER.debug("Lumberjack {} placed ladder at {}", getId(), currentLadderPos);
                } else {
                    int ladders = getLadderHelper().countLaddersInInventory();
                    boolean canPlace = getLadderHelper().canPlaceLadderAt(currentLadderPos);
                    BlockPos supportCheck = currentLadderPos.relative(currentTreeLadderSide.getOpposite());
                    if (!hasFullChunk(serverLevel, supportCheck)) {
                        beginSafeTreeAbandon("ladder support chunk unavailable at " + supportCheck);
                        return;
                    }
                    boolean hasSupport = getLadderHelper().isValidLadderSupport(serverLevel.getBlockState(supportCheck));
                    IntelligentVillagers.LOGGER.warn("Lumberjack {} FAILED to place ladder at {}: ladders={}, canPlace={}, hasSupport={} (supportPos={})", getId(), currentLadderPos, ladders, canPlace, hasSupport, supportCheck);
                    if (ladders <= 0) {
                        LumberjackEntity.this.needsLadders = true;
                    } else if (!hasSupport || !canPlace) {
                        if (switchToReachableLadderSide(currentLadderPos.getY(), hasSupport ? "base rung blocked" : "base rung unsupported")) {
                            return;
                        }
                        ladderSideFailureTicks++;
                        if (ladderSideFailureTicks >= 40) {
                            if (!isOnLadder() && !getLadderHelper().hasUsableLadders()) {
                                abandonCurrentTree("no supported ladder column");
                            } else {
                                finishClimbAtHighestSupportedRung(currentLadderPos, hasSupport ? "blocked rung" : "missing support");
                            }
                        }
                    }
                }
                return;
            }

            // Phase 4: On ladder — look for logs to cut above
            BlockState aboveState = level().getBlockState(aboveLadderPos);

            // A refused block above the rung ends the tree safely.
            if (isLegacyModificationDenied(aboveLadderPos)) {
                beginSafeTreeAbandon("protected block obstructs ladder at " + aboveLadderPos);
                return;
            }

            // Clear the block two above the current rung first.
            BlockPos aboveAboveLadderPos = aboveLadderPos.above();
            if (clearLadderPathBlock(aboveAboveLadderPos)) {
                return;
            }

            // Leaves where the next rung needs its support are cleared first
            BlockPos supportPos = aboveLadderPos.relative(currentTreeLadderSide.getOpposite());
            // The block the next rung leans on must be loaded and not refused; leaves there are
            // cleared first, and leaves that are not this tree's canopy end the tree.
            if (!hasFullChunk(serverLevel, supportPos)) {
                beginSafeTreeAbandon("ladder support chunk unavailable at " + supportPos);
                return;
            }
            BlockState supportState = serverLevel.getBlockState(supportPos);
            if (isLegacyModificationDenied(supportPos)) {
                beginSafeTreeAbandon("protected ladder support at " + supportPos);
                return;
            }
            if (supportState.is(BlockTags.LEAVES)) {
                if (!isValidatedLegacyCanopyBlock(supportPos)) {
                    beginSafeTreeAbandon("unowned leaves obstruct ladder support at " + supportPos);
                    return;
                }
                boolean hasShears = getCachedItemCount(Items.SHEARS) > 0;
                getLookControl().setLookAt(supportPos.getX() + 0.5, supportPos.getY() + 0.5, supportPos.getZ() + 0.5);
                if (hasShears) {
                    equipShearsInMainHand();
                    if (tryDestroyLegacyNaturalBlock(supportPos, true)) damageShears(1);
                    syncMainHandWithInventory();
                    collectNearbyItems();
                } else {
                    // No shears — mark the need and break the leaves without drops
                    LumberjackEntity.this.needsShears = true;
                    tryDestroyLegacyNaturalBlock(supportPos, false);
                }
                triggerWorkSwing();
                IntelligentVillagers.LOGGER.debug("Lumberjack {} cleared leaves at support position {} for ladder", getId(), supportPos);
                return;
            }
            // Leaves above the rung: with shears they take 4 ticks and keep drops, with the axe 6
            // ticks without drops, damaging the axe on success.
            if (aboveState.is(BlockTags.LEAVES)) {
                if (!isValidatedLegacyCanopyBlock(aboveLadderPos)) {
                    beginSafeTreeAbandon("unowned leaves obstruct ladder at " + aboveLadderPos);
                    return;
                }
                if (getCachedItemCount(Items.SHEARS) > 0) {
                    equipShearsInMainHand();
                    getLookControl().setLookAt(aboveLadderPos.getX() + 0.5, aboveLadderPos.getY() + 0.5, aboveLadderPos.getZ() + 0.5);
                    workTicks++;
                    if (workTicks % 4 == 0) triggerWorkSwing();
                    if (workTicks >= 4) {
                        if (tryDestroyLegacyNaturalBlock(aboveLadderPos, true)) damageShears(1);
                        syncMainHandWithInventory();
                        workTicks = 0;
                        collectNearbyItems();
                        IntelligentVillagers.LOGGER.debug("Lumberjack {} broke leaves at {} with shears while climbing", getId(), aboveLadderPos);
                    }
                } else {
                    equipAxeInMainHand();
                    getLookControl().setLookAt(aboveLadderPos.getX() + 0.5, aboveLadderPos.getY() + 0.5, aboveLadderPos.getZ() + 0.5);
                    workTicks++;
                    if (workTicks % 4 == 0) triggerWorkSwing();
                    if (workTicks >= 6) {
                        if (tryDestroyLegacyNaturalBlock(aboveLadderPos, false)) damageBestAxe(1);
                        syncMainHandWithInventory();
                        workTicks = 0;
                        IntelligentVillagers.LOGGER.debug("Lumberjack {} broke leaves at {} with axe while climbing", getId(), aboveLadderPos);
                    }
                }
                return;
            }

            // Check for logs above
            if (BlockPredicates.isLog(aboveState)) {
                // Only logs of this tree may be cut from the ladder; any other log ends the tree
                // safely.
                if (!treeLogs.contains(aboveLadderPos)) {
                    beginSafeTreeAbandon("unrelated log obstructs ladder at " + aboveLadderPos);
                    return;
                }
                equipAxeInMainHand();
                getLookControl().setLookAt(aboveLadderPos.getX() + 0.5, aboveLadderPos.getY() + 0.5, aboveLadderPos.getZ() + 0.5);
                workTicks++;
                if (workTicks % 4 == 0) triggerWorkSwing();
                // Cut time follows getRequiredBreakTicks with the best axe; a swing plays every 4
                // ticks.
                int required = getRequiredBreakTicks(aboveLadderPos, false);
                if (workTicks >= required) {
                    if (breakLogAndCollect(aboveLadderPos)) {
                        damageBestAxe(1);
                        syncMainHandWithInventory();
                        // Remove from treeLogs list
                        treeLogs.remove(aboveLadderPos);
                        IntelligentVillagers.LOGGER.debug("Lumberjack {} broke log at {} while climbing",
                            getId(), aboveLadderPos);
                    } else {
                        beginSafeTreeAbandon("log modification denied at " + aboveLadderPos);
                    }
                    workTicks = 0;
                }
                return;
            }

            // If the block above is neither air nor replaceable, fail closed rather than
            // modifying an unrelated structure.
            if (!aboveState.isAir() && !aboveState.canBeReplaced()) {
                if (aboveState.is(Blocks.LADDER)) {
                    // Already have ladder above — climb freely (no-gravity mode)
                    ladderSideFailureTicks = 0;
                    setNoGravity(true);
                    setDeltaMovement(0, 0.15, 0);
                    return;
                }
                // Any other solid block stops the climb here.
                if (!aboveState.isAir()) {
                    workTicks = 0;
                    if (!isOnLadder() && !getLadderHelper().hasUsableLadders()) {
                        abandonCurrentTree("non-tree block obstructs ladder column at " + aboveLadderPos);
                    } else {
                        finishClimbAtHighestSupportedRung(aboveLadderPos, "non-tree block obstructs ladder column");
                    }
                    return;
                }
                return;
            }

            // Place ladder at the next position to climb into it
            if (getLadderHelper().placeLadderAt(aboveLadderPos)) {
                // Each placed rung lifts the climber at 0.15 blocks per tick.
                ladderSideFailureTicks = 0;
                // Stay in no-gravity mode and keep climbing
                setNoGravity(true);
                setDeltaMovement(0, 0.15, 0);
                IntelligentVillagers.LOGGER.debug("Lumberjack {} placed ladder at {} and climbing",
                    getId(), aboveLadderPos);
            } else {
                // Can't place ladder — find out why
                int ladders = getLadderHelper().countLaddersInInventory();
                boolean canPlace = getLadderHelper().canPlaceLadderAt(aboveLadderPos);
                BlockPos supportCheck = aboveLadderPos.relative(currentTreeLadderSide.getOpposite());
                if (!hasFullChunk(serverLevel, supportCheck)) {
                    beginSafeTreeAbandon("ladder support chunk unavailable at " + supportCheck);
                    return;
                }
                boolean hasSupport = getLadderHelper().isValidLadderSupport(serverLevel.getBlockState(supportCheck));
                if (tickCounter % 100 == 0) {
                    IntelligentVillagers.LOGGER.warn("Lumberjack {} FAILED to place ladder above at {}: ladders={}, canPlace={}, hasSupport={} (supportPos={})", getId(), aboveLadderPos, ladders, canPlace, hasSupport, supportCheck);
                }
                // With no ladders left, needsLadders is raised; otherwise 40 failed ticks in a row
                // end the climb at this rung.
                if (ladders <= 0) {
                    LumberjackEntity.this.needsLadders = true;
                } else {
                    ladderSideFailureTicks++;
                    if (ladderSideFailureTicks >= 40) {
                        finishClimbAtHighestSupportedRung(aboveLadderPos, hasSupport ? "next rung blocked" : "next rung unsupported");
                    }
                }
            }
        }

        private void tickCuttingDown() {
            // Cuts the tree from the top: line up with the log's height when on the ladder, clear
            // leaves of that layer and the one above, keep support logs and ladder-bearing trunk
            // logs for later, then cut with the axe.
            if (treeLogs.isEmpty()) {
                cutting = false;
                if (isOnLadder()) {
                    descending = true;
                } else {
                    finishTreeCutting();
                }
                return;
            }

            BlockPos logToCut = treeLogs.get(0);
            if (!(level() instanceof ServerLevel serverLevel) || !hasFullChunk(serverLevel, logToCut)) {
                beginSafeTreeAbandon("tree log chunk unavailable at " + logToCut);
                return;
            }

            // Logs already gone are dropped from the list.
            if (!BlockPredicates.isLog(serverLevel.getBlockState(logToCut))) {
                treeLogs.remove(0);
                return;
            }

            int currentLogY = logToCut.getY();

            BlockPos treeCenter = currentTreeBase != null ? currentTreeBase : treeBase;
            boolean onLadder = isOnLadder();
            int myY = (int) getY();

            // En la escalera: acercar la altura a la capa del tronco objetivo antes de trabajar.
            if (onLadder) {
                setNoGravity(true);
                fallDistance = 0.0f;
                double verticalDist = currentLogY - getY();
                // Height tolerance on the ladder: more than 2 blocks below the log climbs, more
                // than 1.5 above descends. Example: log at 70 with the feet at 67.5 climbs; at 71
                // the worker stays.
                if (verticalDist > 2.0) {
                    // Muy abajo del nivel objetivo: subir
                    setDeltaMovement(0.0, 0.12, 0.0);
                    IntelligentVillagers.LOGGER.debug("Lumberjack {} climbing UP to layer Y={} (current Y={})", getId(), currentLogY, myY);
                    return;
                } else if (verticalDist < -1.5) {
                    // Muy arriba del nivel objetivo: bajar
                    setDeltaMovement(0.0, -0.12, 0.0);
                    IntelligentVillagers.LOGGER.debug("Lumberjack {} descending to layer Y={} (current Y={})", getId(), currentLogY, myY);
                    return;
                }
                setDeltaMovement(Vec3.ZERO);
            } else {
                setNoGravity(false);
            }

            if (treeCenter != null) {
                // Romper hojas del nivel actual (de arriba hacia abajo: Y+1, luego Y)
                // antes de cortar el tronco de esta capa.
                for (int checkY = currentLogY + 1; checkY >= currentLogY; checkY--) {
                    if (breakLeavesOnLayer(checkY, treeCenter, 5)) {
                        return;
                    }
                }
            }

            int topLogY = treeLogs.stream().mapToInt(Vec3i::getY).max().orElse(-1);
            // Logs still holding up the ladder move to the end of the list.
            if (isSupportLogForLadder(logToCut, climbedToTop, topLogY)) {
                treeLogs.remove(0);
                treeLogs.add(logToCut.immutable());
                return;
            }

            // A ladder-bearing log waits while another log at the same height has none; once none
            // is left, the worker steps down a rung if a ladder is below and then removes its own
            // ladder beside the log before cutting.
            if (hasLadderAttached(logToCut)) {
                int logY = logToCut.getY();
                for (int i = 1; i < treeLogs.size(); i++) {
                    BlockPos otherLog = treeLogs.get(i);
                    if (otherLog.getY() == logY && !hasLadderAttached(otherLog)) {
                        treeLogs.remove(0);
                        treeLogs.add(logToCut.immutable());
                        IntelligentVillagers.LOGGER.debug(
                            "Lumberjack {} postponing trunk log at {} (cutting branches first at Y={})",
                            getId(), logToCut, logY);
                        return;
                    }
                }

                // No hay logs sin escalera en esta capa: bajar un peldaño antes de cortar el tronco,
                // solo si aún hay escalera debajo.
                if (myY >= logY) {
                    BlockPos ladderBelow = blockPosition().below();
                    if (level().getBlockState(ladderBelow).is(Blocks.LADDER)) {
                        setNoGravity(true);
                        setDeltaMovement(0.0, -0.12, 0.0);
                        IntelligentVillagers.LOGGER.debug("Lumberjack {} descending to Y={} before cutting trunk log at Y={}", getId(), myY - 1, logY);
                        return;
                    }
                }

                for (Direction dir : Direction.Plane.HORIZONTAL) {
                    BlockPos ladderPos = logToCut.relative(dir);
                    if (!hasFullChunk(serverLevel, ladderPos)) {
                        beginSafeTreeAbandon("ladder adjacency chunk unavailable at " + ladderPos);
                        return;
                    }
                    if (!serverLevel.getBlockState(ladderPos).is(Blocks.LADDER)) {
                        continue;
                    }
                    // A ladder this worker did not place ends the tree safely.
                    if (!getLadderHelper().containsPlacedLadder(ladderPos)) {
                        beginSafeTreeAbandon("external ladder attached at " + ladderPos);
                        return;
                    }
                    if (!getLadderHelper().removeLadderAt(ladderPos)) {
                        // On the bottom rung the lumberjack holds this ladder itself: the base log is
                        // cut from it and the rung is cleared after the descent.
                        if (myY == logY && !level().getBlockState(blockPosition().below()).is(Blocks.LADDER)) break;
                        setDeltaMovement(Vec3.ZERO);
                        return;
                    }
                    IntelligentVillagers.LOGGER.debug("Lumberjack {} removed owned ladder at {} before cutting log", getId(), ladderPos);
                    break;
                }
            }

            // Fuera de la escalera: buscar una posición adyacente segura al tronco y acercarse a ella.
            if (!onLadder) {
                logWorkStand = WorkInteractionHelper.findBestStand(level(), LumberjackEntity.this, logToCut, logWorkStand);
                if (logWorkStand == null) {
                    abandonCurrentTree("no safe adjacent work tile for log " + logToCut);
                    return;
                }
                if (!WorkInteractionHelper.canWorkFrom(level(), LumberjackEntity.this, logWorkStand, logToCut)) {
                    WorkInteractionHelper.navigateToStand(level(), LumberjackEntity.this, logToCut, logWorkStand, 1.0);
                    return;
                }
            }
            stopSmartNavigation();
            
            getLookControl().setLookAt(logToCut.getX() + 0.5, logToCut.getY() + 0.5, logToCut.getZ() + 0.5);
            equipAxeInMainHand();

            // Cut time follows getRequiredBreakTicks; a swing plays every 4 ticks.
            int required = getRequiredBreakTicks(logToCut, false);
            workTicks++;
            if (workTicks % 4 == 0) triggerWorkSwing();
            
            if (workTicks >= required) {
                // The log type is noted before breaking, for sapling matching, and a nearby bee
                // nest is harvested first.
                lastCutLogType = level().getBlockState(logToCut).getBlock();

                BlockPos beeNest = findNearbyBeeNest(logToCut);
                if (beeNest != null) {
                    harvestBeeNest(beeNest);
                }
                
                if (breakLogAndCollect(logToCut)) {
                    damageBestAxe(1);
                    syncMainHandWithInventory();
                    treeLogs.remove(0);
                } else {
                    beginSafeTreeAbandon("log modification denied at " + logToCut);
                }
                
                workTicks = 0;
            }
        }

        private boolean hasLadderAttached(BlockPos logPos) {
            // Off the server, or with an unloaded neighbour, the log counts as having a ladder.
            if (!(level() instanceof ServerLevel serverLevel)) return true;
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                BlockPos adjacent = logPos.relative(dir);
                if (!hasFullChunk(serverLevel, adjacent) || serverLevel.getBlockState(adjacent).is(Blocks.LADDER)) {
                    return true;
                }
            }
            return false;
        }

        private boolean isOnLadder() {
            // True when the block at the feet is a loaded ladder.
            BlockPos pos = blockPosition();
            return level() instanceof ServerLevel serverLevel && loadedLadderAt(serverLevel, pos);
        }

        private void tickDescending() {
            // UNKNOWN ground freezes the worker in place with gravity off. VALIDATED ground ends
            // the descent: step off the bottom rung if standing on one, then abandon with the
            // pending reason or finish the tree. Otherwise sink 0.1 blocks per tick, picking up
            // drops and removing this worker's rung just above.
            BlockPos pos = blockPosition();
            BlockPos claimedBase = claimedTreeBase();
            DescentGroundState groundState = probeValidatedGround(pos, claimedBase);
            if (groundState == DescentGroundState.UNKNOWN) {
                stopSmartNavigation();
                setNoGravity(true);
                setDeltaMovement(Vec3.ZERO);
                fallDistance = 0.0f;
                return;
            }

            if (groundState == DescentGroundState.VALIDATED) {
                if (level() instanceof ServerLevel serverLevel
                        && loadedLadderAt(serverLevel, pos)
                        && hasFullBottomExitFootprint(serverLevel, pos)) {
                    stepOffBottomTreeLadder(pos);
                }
                descending = false;
                if (pendingTreeAbandonReason != null) {
                    String reason = pendingTreeAbandonReason;
                    pendingTreeAbandonReason = null;
                    setNoGravity(false);
                    abandonCurrentTree(reason);
                } else {
                    finishTreeCutting();
                }
                return;
            }

            setNoGravity(true);
            setDeltaMovement(0.0, -0.1, 0.0);
            fallDistance = 0.0f;
            collectNearbyItems();

            // Remove owned ladder rungs left above while descending
            BlockPos rungAbove = pos.above();
            if (level() instanceof ServerLevel serverLevel
                    && getLadderHelper().containsPlacedLadder(rungAbove)
                    && hasFullChunk(serverLevel, rungAbove)) {
                BlockState state = serverLevel.getBlockState(rungAbove);
                if (state.is(Blocks.LADDER)) {
                    getLadderHelper().removeLadderAt(rungAbove);
                }
            }
        }

        private boolean stepOffBottomTreeLadder(BlockPos ladderPos) {
            // Moves the worker onto a stand next to the bottom ladder, preferring the side away
            // from the trunk. Without a stand it just restores gravity and returns false.
            BlockPos preferred = currentTreeLadderSide != null
                ? ladderPos.relative(currentTreeLadderSide)
                : null;
            BlockPos exitStand = WorkInteractionHelper.findBestAdjacentStand(
                level(), LumberjackEntity.this, ladderPos, preferred);
            if (exitStand == null) exitStand = WorkInteractionHelper.findBestStand(
                level(), LumberjackEntity.this, ladderPos, preferred);
            if (exitStand == null) {
                setNoGravity(false);
                setDeltaMovement(Vec3.ZERO);
                fallDistance = 0.0f;
                return false;
            }

            stopSmartNavigation();
            getNavigation().stop();
            setPos(exitStand.getX() + 0.5, exitStand.getY(), exitStand.getZ() + 0.5);
            setNoGravity(false);
            setDeltaMovement(Vec3.ZERO);
            fallDistance = 0.0f;
            ladderEntryStand = exitStand.immutable();
            WorkInteractionHelper.clearApproach(LumberjackEntity.this);
            return true;
        }

        private void finishTreeCutting() {
            // Finishes or resumes: ladders removed and drops collected. Logs still standing
            // restart cutting with the top considered reached, and an unloaded log chunk abandons
            // safely. With none left the tree is unregistered and, with replant on and saplings
            // carried, its base becomes the replant target.
            pendingTreeAbandonReason = null;
            setNoGravity(false);
            getLadderHelper().removeAllPlacedLadders();
            getNavigationContext().getLadderClimbing().forceReset();
            collectNearbyItems();
            if (!(level() instanceof ServerLevel serverLevel)) {
                abandonCurrentTree("server level unavailable during tree completion");
                return;
            }
            for (BlockPos treeLog : treeLogs) {
                if (!hasFullChunk(serverLevel, treeLog)) {
                    beginSafeTreeAbandon("tree log chunk unavailable during completion at " + treeLog);
                    return;
                }
            }
            treeLogs.removeIf(p -> !BlockPredicates.isLog(serverLevel.getBlockState(p)));
            if (!treeLogs.isEmpty()) {
                cutting = true;
                target = treeLogs.get(0);
                workTicks = 0;
                if (currentTreeBase == null) {
                    BlockPos lowestLog = treeLogs.stream().min((a, b) -> Integer.compare(a.getY(), b.getY())).orElse(target);
                    currentTreeBase = lowestLog.immutable();
                    currentTreeLadderSide = chooseBestLadderSide(currentTreeBase);
                }
                climbedToTop = true;
                stopSmartNavigation();
                return;
            }
            BlockPos completedBase = treeBase != null ? treeBase : currentTreeBase;
            if (completedBase != null) {
                unregisterTreeIfOwned(serverLevel, completedBase);
            }

            currentTreeBase = null;
            currentTreeLadderSide = null;
            climbedToTop = false;
            clearMainHand();
            int cachedSaplings = countAllSaplings();
            if (replant && treeBase != null && cachedSaplings > 0) {
                target = treeBase;
                replanting = true;
                treeBase = null;
            } else {
                target = null;
                treeBase = null;
            }
            stopSmartNavigation();
        }

        private void clearBlocksAboveWhileClimbing() {
            if (level() instanceof ServerLevel serverLevel) {
                BlockPos entityPos = blockPosition();
                boolean hasShears = getCachedItemCount(Items.SHEARS) > 0;

                // Hojas justo encima de la cabeza
                for (int dy = 2; dy <= 3; dy++) {
                    BlockPos above = entityPos.above(dy);
                    if (isInWorkArea(above)) {
                        if (!hasFullChunk(serverLevel, above)) {
                            beginSafeTreeAbandon("climb-clearance chunk unavailable at " + above);
                            return;
                        }
                        if (isLegacyModificationDenied(above)) {
                            beginSafeTreeAbandon("protected block obstructs climb at " + above);
                            return;
                        }
                        BlockState aboveState = serverLevel.getBlockState(above);
                        if (aboveState.is(BlockTags.LEAVES)) {
                            if (!isValidatedLegacyCanopyBlock(above)) {
                                beginSafeTreeAbandon("unowned leaves obstruct climb at " + above);
                                return;
                            }
                            if (hasShears) {
                                equipShearsInMainHand();
                                if (tryDestroyLegacyNaturalBlock(above, true)) damageShears(1);
                                syncMainHandWithInventory();
                                collectNearbyItems();
                            } else {
                                needsShears = true;
                                tryDestroyLegacyNaturalBlock(above, false);
                            }
                            triggerWorkSwing();
                            return;
                        }
                    }
                }

                // Hojas y ramas en el lado de la escalera
                if (currentTreeLadderSide != null) {
                    for (int dist = 1; dist <= 2; dist++) {
                        for (int dy = 1; dy <= 2; dy++) {
                            BlockPos behind = entityPos.above(dy).relative(currentTreeLadderSide, dist);
                            if (isInWorkArea(behind)) {
                                if (!hasFullChunk(serverLevel, behind)) {
                                    beginSafeTreeAbandon("climb-clearance chunk unavailable at " + behind);
                                    return;
                                }
                                if (isLegacyModificationDenied(behind)) {
                                    beginSafeTreeAbandon("protected block obstructs climb at " + behind);
                                    return;
                                }
                                BlockState behindState = serverLevel.getBlockState(behind);
                                if (behindState.is(BlockTags.LEAVES)) {
                                    if (!isValidatedLegacyCanopyBlock(behind)) {
                                        beginSafeTreeAbandon("unowned leaves obstruct climb at " + behind);
                                        return;
                                    }
                                    if (hasShears) {
                                        equipShearsInMainHand();
                                        if (tryDestroyLegacyNaturalBlock(behind, true)) damageShears(1);
                                        syncMainHandWithInventory();
                                        collectNearbyItems();
                                    } else {
                                        needsShears = true;
                                        tryDestroyLegacyNaturalBlock(behind, false);
                                    }
                                    triggerWorkSwing();
                                    IntelligentVillagers.LOGGER.debug("Lumberjack {} cleared leaves behind at {} while climbing", getId(), behind);
                                    return;
                                }
                                if (BlockPredicates.isLog(behindState)) {
                                    if (!treeLogs.contains(behind)) {
                                        beginSafeTreeAbandon("unrelated log obstructs climb at " + behind);
                                        return;
                                    }
                                    equipAxeInMainHand();
                                    if (breakLogAndCollect(behind)) {
                                        damageBestAxe(1);
                                        syncMainHandWithInventory();
                                        treeLogs.remove(behind);
                                    } else {
                                        beginSafeTreeAbandon("branch modification denied at " + behind);
                                    }
                                    triggerWorkSwing();
                                    IntelligentVillagers.LOGGER.debug("Lumberjack {} cleared log behind at {} while climbing", getId(), behind);
                                    return;
                                }
                            }
                        }
                    }
                }

                // Hojas a los lados, a la altura de la cabeza
                for (Direction dir : Direction.Plane.HORIZONTAL) {
                    BlockPos adjacent = entityPos.above(2).relative(dir);
                    if (!isInWorkArea(adjacent)) continue;
                    if (!hasFullChunk(serverLevel, adjacent)) {
                        beginSafeTreeAbandon("climb-clearance chunk unavailable at " + adjacent);
                        return;
                    }
                    if (isLegacyModificationDenied(adjacent)) {
                        beginSafeTreeAbandon("protected block obstructs climb at " + adjacent);
                        return;
                    }
                    BlockState adjacentState = serverLevel.getBlockState(adjacent);
                    if (adjacentState.is(BlockTags.LEAVES)) {
                        if (!isValidatedLegacyCanopyBlock(adjacent)) {
                            beginSafeTreeAbandon("unowned leaves obstruct climb at " + adjacent);
                            return;
                        }
                        if (hasShears) {
                            equipShearsInMainHand();
                            if (tryDestroyLegacyNaturalBlock(adjacent, true)) damageShears(1);
                            syncMainHandWithInventory();
                            collectNearbyItems();
                        } else {
                            needsShears = true;
                            tryDestroyLegacyNaturalBlock(adjacent, false);
                        }
                        triggerWorkSwing();
                        return;
                    }
                }
            }
        }

        private boolean clearBlocksBehindWhileClimbing(BlockPos currentLadderPos) {
            // Clears one block behind the climber: the 2x2 positions one and two blocks out from
            // the ladder, away from the trunk, and one and two above the rung. Returns true when
            // it acted or began an abandon, which ends the climbing tick.
            if (LumberjackEntity.this.currentTreeLadderSide == null) return false;
            if (!(LumberjackEntity.this.level() instanceof ServerLevel serverLevel)) return true;
            
            boolean hasShears = LumberjackEntity.this.getCachedItemCount(Items.SHEARS) > 0;
            int climberY = LumberjackEntity.this.blockPosition().getY();
            
            for (int dist = 1; dist <= 2; dist++) {
                for (int dy = 1; dy <= 2; dy++) {
                    BlockPos behind = currentLadderPos.above(dy)
                            .relative(LumberjackEntity.this.currentTreeLadderSide, dist);
                    if (!isInWorkArea(behind)) {
                        continue;
                    }
                    if (!hasFullChunk(serverLevel, behind)) {
                        beginSafeTreeAbandon("climb-clearance chunk unavailable at " + behind);
                        return true;
                    }
                    if (isLegacyModificationDenied(behind)) {
                        beginSafeTreeAbandon("protected block obstructs climb at " + behind);
                        return true;
                    }
                    BlockState behindState = serverLevel.getBlockState(behind);
                    
                    if (behindState.is(BlockTags.LEAVES)) {
                        if (!isValidatedLegacyCanopyBlock(behind)) {
                            beginSafeTreeAbandon("unowned leaves obstruct climb at " + behind);
                            return true;
                        }
                        LumberjackEntity.this.getLookControl().setLookAt(
                                behind.getX() + 0.5, behind.getY() + 0.5, behind.getZ() + 0.5);
                        if (hasShears) {
                            LumberjackEntity.this.equipShearsInMainHand();
                            if (tryDestroyLegacyNaturalBlock(behind, true)) {
                                LumberjackEntity.this.damageShears(1);
                            }
                            LumberjackEntity.this.syncMainHandWithInventory();
                            LumberjackEntity.this.collectNearbyItems();
                        } else {
                            LumberjackEntity.this.needsShears = true;
                            tryDestroyLegacyNaturalBlock(behind, false);
                        }
                        LumberjackEntity.this.triggerWorkSwing();
                        IntelligentVillagers.LOGGER.debug(
                                "Lumberjack {} cleared leaves behind at {} while climbing up",
                                LumberjackEntity.this.getId(), behind);
                        return true;
                    }
                    
                    if (BlockPredicates.isLog(behindState)) {
                        if (!treeLogs.contains(behind)) {
                            beginSafeTreeAbandon("unrelated log obstructs climb at " + behind);
                            return true;
                        }
                        LumberjackEntity.this.equipAxeInMainHand();
                        
                        LumberjackEntity.this.getLookControl().setLookAt(
                                behind.getX() + 0.5, behind.getY() + 0.5, behind.getZ() + 0.5);
                        
                        workTicks++;
                        if (workTicks % 4 == 0) {
                            LumberjackEntity.this.triggerWorkSwing();
                        }
                        // A log takes its full break time; the method keeps returning true every
                        // tick until the log is gone.
                        int required = LumberjackEntity.this.getRequiredBreakTicks(behind, false);
                        if (workTicks >= required) {
                            if (breakLogAndCollect(behind)) {
                                damageBestAxe(1);
                                LumberjackEntity.this.syncMainHandWithInventory();
                                treeLogs.remove(behind);
                                IntelligentVillagers.LOGGER.debug(
                                        "Lumberjack {} cleared log behind at {} while climbing up",
                                        LumberjackEntity.this.getId(), behind);
                            } else {
                                beginSafeTreeAbandon("branch modification denied at " + behind);
                            }
                            workTicks = 0;
                        }
                        return true;
                    }
                }
            }
            return false;
        }
        
        private boolean clearLadderPathBlock(BlockPos pos) {
            // Clears the block two above the rung when it is this tree's leaves or log; positions
            // outside the area are left alone. Returns true when the tick was used.
            if (!isInWorkArea(pos)) return false;
            if (!(LumberjackEntity.this.level() instanceof ServerLevel serverLevel)
                    || !hasFullChunk(serverLevel, pos)) {
                beginSafeTreeAbandon("ladder-path chunk unavailable at " + pos);
                return true;
            }
            if (isLegacyModificationDenied(pos)) {
                beginSafeTreeAbandon("protected block obstructs ladder path at " + pos);
                return true;
            }
            BlockState state = serverLevel.getBlockState(pos);
            boolean hasShears = LumberjackEntity.this.getCachedItemCount(Items.SHEARS) > 0;
            if (state.is(BlockTags.LEAVES)) {
                if (!isValidatedLegacyCanopyBlock(pos)) {
                    beginSafeTreeAbandon("unowned leaves obstruct ladder path at " + pos);
                    return true;
                }
                LumberjackEntity.this.getLookControl().setLookAt(
                        pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
                if (hasShears) {
                    LumberjackEntity.this.equipShearsInMainHand();
                    if (tryDestroyLegacyNaturalBlock(pos, true)) {
                        LumberjackEntity.this.damageShears(1);
                    }
                    LumberjackEntity.this.syncMainHandWithInventory();
                    LumberjackEntity.this.collectNearbyItems();
                } else {
                    LumberjackEntity.this.needsShears = true;
                    tryDestroyLegacyNaturalBlock(pos, false);
                }
                LumberjackEntity.this.triggerWorkSwing();
                IntelligentVillagers.LOGGER.debug(
                        "Lumberjack {} cleared leaves at {} in ladder path",
                        LumberjackEntity.this.getId(), pos);
                return true;
            }
            if (BlockPredicates.isLog(state)) {
                if (!treeLogs.contains(pos)) {
                    beginSafeTreeAbandon("unrelated log obstructs ladder path at " + pos);
                    return true;
                }
                LumberjackEntity.this.equipAxeInMainHand();

                LumberjackEntity.this.getLookControl().setLookAt(
                        pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);

                workTicks++;
                if (workTicks % 4 == 0) {
                    LumberjackEntity.this.triggerWorkSwing();
                }
                int required = LumberjackEntity.this.getRequiredBreakTicks(pos, false);
                if (workTicks >= required) {
                    if (breakLogAndCollect(pos)) {
                        damageBestAxe(1);
                        LumberjackEntity.this.syncMainHandWithInventory();
                        treeLogs.remove(pos);
                        IntelligentVillagers.LOGGER.debug(
                                "Lumberjack {} cleared log at {} in ladder path",
                                LumberjackEntity.this.getId(), pos);
                    } else {
                        beginSafeTreeAbandon("ladder-path log modification denied at " + pos);
                    }
                    workTicks = 0;
                }
                return true;
            }
            return false;
        }
        
        private void tickReplanting() {
            // Plants at target once retryAt has passed. Invalid spots end the replant, unloaded
            // chunks wait 20 ticks and a missing stand 40. At the stand tryReplantTree decides:
            // RETRY waits 20 ticks, SUCCESS and TERMINAL end the replant and clear a bridge
            // handoff.
            long now = LumberjackEntity.this.level().getGameTime();
            if (now < replantRetryAt) return;

            if (target == null) {
                replanting = false;
                replantStand = null;
                LumberjackEntity.this.stopSmartNavigation();
                clearObjanimReplantHandoff();
                return;
            }
            if (!(LumberjackEntity.this.level() instanceof ServerLevel serverLevel)) return;

            if (!isInWorkArea(target) || !serverLevel.isInWorldBounds(target)
                    || !serverLevel.getWorldBorder().isWithinBounds(target)) {
                target = null;
                replanting = false;
                replantStand = null;
                LumberjackEntity.this.stopSmartNavigation();
                clearObjanimReplantHandoff();
                return;
            }
            if (!hasFullChunk(serverLevel, target) || !hasFullChunk(serverLevel, target.below())) {
                replantRetryAt = now + 20L;
                LumberjackEntity.this.stopSmartNavigation();
                return;
            }

            replantStand = WorkInteractionHelper.findBestStand(
                    LumberjackEntity.this.level(), LumberjackEntity.this, target, replantStand);
            if (replantStand == null) {
                replantRetryAt = now + 40L;
                LumberjackEntity.this.stopSmartNavigation();
                return;
            }

            if (!WorkInteractionHelper.canWorkFrom(LumberjackEntity.this.level(), LumberjackEntity.this,
                    replantStand, target)) {
                WorkInteractionHelper.navigateToStand(LumberjackEntity.this.level(),
                        LumberjackEntity.this, target, replantStand, 1.0D);
                return;
            }

            LumberjackEntity.this.stopSmartNavigation();
            LumberjackEntity.this.getLookControl().setLookAt(
                    target.getX() + 0.5, target.getY() + 0.5, target.getZ() + 0.5);
            ReplantAttempt result = tryReplantTree(target);
            if (result == ReplantAttempt.RETRY) {
                replantRetryAt = now + 20L;
                return;
            }

            target = null;
            replantStand = null;
            replanting = false;
            clearObjanimReplantHandoff();
        }
        
        private void tickDepositing() {
            // Walks to storage with room (within 3 blocks counts as there), deposits wood, stores
            // saplings beyond 64, tops saplings back up to 64, and stops once shouldDepositNow is
            // false. No storage with room ends the run and marks the cache stale.
            BlockPos storage = findStorageWithSpace();
            if (storage == null) {
                LumberjackEntity.this.storageScanned = false;
                depositing = false;
                LumberjackEntity.this.stopSmartNavigation();
                return;
            }
            if (!blockPosition().closerThan(storage, 3.0)) {
                if (!getSmartNavigation().isNavigating()) {
                    LumberjackEntity.this.smartNavigateToStorage(storage);
                }
                return;
            }
            
            LumberjackEntity.this.stopSmartNavigation();
            
            depositLogsToChest();
            depositExcessSaplings();
            
            int cachedSaplings = countAllSaplings();
            if (cachedSaplings < 64) {
                pickupSaplingsFromStorage();
            }

            if (!shouldDepositNow()) {
                depositing = false;
            }
        }
        
        private boolean shouldDepositNow() {
            // Deposit triggers, example with 27 slots: 25 or more slots used, 48 or more
            // depositable items, more than 64 backpack saplings, or at least 70% of slots used
            // (19) with 32 or more depositable items.
            int usedSlots = 0;
            int depositableCount = 0;
            int excessSaplings = 0;
            
            for (int i = 0; i < LumberjackEntity.this.inventory.getContainerSize(); i++) {
                ItemStack stack = LumberjackEntity.this.inventory.getItem(i);
                if (!stack.isEmpty()) {
                    usedSlots++;
                    if (shouldDepositItem(stack)) {
                        depositableCount += stack.getCount();
                    }
                    if (isSapling(stack)) {
                        excessSaplings += stack.getCount();
                    }
                }
            }
            
            if (usedSlots >= LumberjackEntity.this.inventory.getContainerSize() - 2) return true;
            if (depositableCount >= 48) return true;
            if (excessSaplings > 64) return true;
            
            float fillPercent = (float) usedSlots / LumberjackEntity.this.inventory.getContainerSize();
            return fillPercent >= 0.7f && depositableCount >= 32;
        }

    }

    /**
     * Log cap per tree for buildTreeLogs; the poll limit is eight times this.
     */
    private static final int LEGACY_TREE_SCAN_HARD_CAP = 256;


    // Ladder management
    private boolean needsLadders = false;
    
    // ==================== IDLE AT HOME GOAL ====================
    class IdleAtHomeGoal extends Goal {
        /**
         * Returns an inactive worker home: runs while inactive, awake and more than 3 blocks from
         * home, re-issuing the route whenever navigation stops short.
         */
        public IdleAtHomeGoal() {
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }
        
        public boolean canUse() {
            if (LumberjackEntity.this.active) return false;
            if (LumberjackEntity.this.isSleepingIV) return false;
            
            BlockPos home = LumberjackEntity.this.getHome();
            if (home == null) return false;
            return !blockPosition().closerThan(home, 3.0);
        }
        
        public boolean canContinueToUse() {
            if (LumberjackEntity.this.active || LumberjackEntity.this.isSleepingIV) return false;
            BlockPos home = LumberjackEntity.this.getHome();
            if (home == null) return false;
            return !blockPosition().closerThan(home, 3.0);
        }
        
        @Override
        public void start() {
            BlockPos home = LumberjackEntity.this.getHome();
            if (home != null) {
                LumberjackEntity.this.smartNavigateToHome(home);
            }
        }
        
        public void tick() {
            BlockPos home = LumberjackEntity.this.getHome();
            if (home != null && !getSmartNavigation().isNavigating()) {
                if (blockPosition().closerThan(home, 3.0)) return;
                LumberjackEntity.this.smartNavigateToHome(home);
            }
        }
        
        @Override
        public void stop() {
            // Both navigation paths are stopped when the goal ends.
            NavigationCommandRouter.stop(LumberjackEntity.this);
            LumberjackEntity.this.stopSmartNavigation();
        }
    }

}
