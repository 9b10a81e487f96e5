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

public class LumberjackEntity extends BaseWorkerEntity implements MenuProvider {

    private BlockPos lumberjackChest = null;
    private boolean needsShears = false;

    private List<BlockPos> cachedStorages = new ArrayList<>();
    private boolean storageScanned = false;
    private int storageScanCooldown = 0;

    private List<BlockPos> pendingTrees = new ArrayList<>();
    private int treeScanCooldown = 0;
    private byte desiredTreeType = 0;
    private boolean scanInProgress = false;
    private int registryChunkScanCursor = 0;
    private long registryTreeQueryCursor = 0L;
    private int registryTreeChunksRemaining = 0;

    private int storageScanX = 0, storageScanY = 0, storageScanZ = 0;
    private boolean storageScanInProgress = false;

    private Direction currentTreeLadderSide = null;

    private BlockPos currentTreeBase = null;
    private BlockPos areaA = null;
    private BlockPos areaB = null;

    private BlockPos assignedLumberjackHutPos = null;

    private boolean isSupportLogForLadder(BlockPos logPos, boolean climbedToTop, int topLogY) {
        if (currentTreeBase == null || currentTreeLadderSide == null) {
            return false;
        }

        // Once the top has been reached, no log is kept for ladder support, so the whole trunk can
        // be cut.
        if (climbedToTop) {
            return false;
        }

        // Only logs in the trunk column count. A log counts when a ladder is beside it on the
        // chosen side, or when it lies between one block below the worker and the top log.
        if (logPos.getX() == currentTreeBase.getX() && logPos.getZ() == currentTreeBase.getZ()) {
            BlockPos ladderAtY = new BlockPos(currentTreeBase.getX(), logPos.getY(), currentTreeBase.getZ())
                    .relative(currentTreeLadderSide);
            boolean hasLadder = level().getBlockState(ladderAtY).is(Blocks.LADDER)
                    || getLadderHelper().containsUsableLadder(ladderAtY);
            if (hasLadder) {
                return true;
            }

            // A negative topLogY means the top is unknown, and only a log with a ladder beside it
            // counts as support.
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

    private ItemStack findBestShovelStack() {
        ItemStack held = getMainHandItem();
        ItemStack best = held.is(ItemTags.SHOVELS) ? held : ItemStack.EMPTY;
        // A shovel outside the five tiers ranks 0 but still beats having none, which ranks -1.
        // Ties keep the earlier stack, and the held one is checked first.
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

    private void damageBestAxe(int amount) {
        ItemStack axe = findBestAxeStack();
        if (axe.isEmpty()) return;
        axe.hurtAndBreak(amount, this, getEquipmentSlotForItem(axe));
        markInventoryDirty();
    }

    private void damageShears(int amount) {
        ItemStack shears = findShearsStack();
        if (shears.isEmpty()) {
            needsShears = true;
            return;
        }
        shears.hurtAndBreak(amount, this, getEquipmentSlotForItem(shears));
        // hurtAndBreak empties the stack when it breaks, and that is how breaking is detected
        // here.
        if (shears.isEmpty()) needsShears = true;
    }

    private void equipAxeInMainHand() {
        ItemStack axe = findBestAxeStack();
        if (axe.isEmpty()) return;
        moveInventoryToolToMainHand(axe);
    }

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

    private void clearMainHand() {
        ItemStack held = getItemBySlot(EquipmentSlot.MAINHAND);
        if (held.isEmpty()) return;
        // The hand is cleared before the item is added to the inventory; whatever does not fit is
        // dropped at the worker's position, not lost.
        this.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        ItemStack remainder = getInventory().addItem(held);
        markInventoryDirty();
        if (!remainder.isEmpty()) {
            addDropToWorld(remainder, blockPosition());
        }
    }

    private void moveInventoryToolToMainHand(ItemStack desired) {
        ItemStack current = getItemBySlot(EquipmentSlot.MAINHAND);
        // The match is by identity: the exact stack object found in the inventory is moved, not an
        // equal copy.
        if (current == desired) return;

        int sourceSlot = -1;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            if (inventory.getItem(i) == desired) {
                sourceSlot = i;
                break;
            }
        }
        if (sourceSlot < 0) return;

        // The source slot is emptied before the old held item goes back into the inventory, so the
        // old item can take that slot.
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

    @Override
    protected BlockPos findLadderPlacementForTarget(BlockPos currentPos, BlockPos targetPos) {
        return findLadderPlacementForLog(targetPos);
    }

    private BlockPos findLadderPlacementForLog(BlockPos logPos) {
        // Helper caches are cleared first because earlier ladder placements change which positions
        // are usable.
        getLadderHelper().clearAllCaches();

        int myY = (int) this.getY();
        int targetY = logPos.getY();

        // The ladder column already chosen for this tree is preferred so ladders stay in one line
        // up the trunk. Only after that are all sides and logs within 2 blocks tried, lowest Y
        // first.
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

    private int pullFromStorage(Item item, int amt) {
        if (item == null || amt <= 0) return 0;
        BlockPos storage = resolveToolStorage();
        // With no tool storage resolved, the general pull is used. A storage that is resolved but
        // unloaded or has no handler gives 0 instead of falling back.
        if (storage == null) return pull(item, amt);
        if (!isLoadedStoragePos(storage)) return 0;
        IItemHandler handler = InventoryUtils.getItemHandlerAt(level(), storage);
        if (handler == null) return 0;
        return transferFromHandler(handler, stack -> stack.is(item), amt, storage);
    }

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
                        // Both the number of hut entries read and the cache size are capped at
                        // 128. The cap also holds for blocks found later by the block scan.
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
            // This start corner has to match the x1/y1/z1 that tickStorageScan works out for the
            // same mode; otherwise the first ticks walk the wrong cells.
            storageScanX = Math.min(areaA.getX(), areaB.getX()) - 5;
            storageScanY = Math.min(areaA.getY(), areaB.getY()) - 16;
            storageScanZ = Math.min(areaA.getZ(), areaB.getZ()) - 5;
            IntelligentVillagers.LOGGER.debug("Lumberjack {} STORAGE_SCAN started (work area mode)",
                    getId());
        } else if (assignedLumberjackHutPos != null) {
            storageScanX = assignedLumberjackHutPos.getX() - 12;
            storageScanY = assignedLumberjackHutPos.getY() - 16;
            storageScanZ = assignedLumberjackHutPos.getZ() - 12;
            IntelligentVillagers.LOGGER.debug("Lumberjack {} STORAGE_SCAN started (hut mode)",
                    getId());
        } else {
            storageScanX = blockPosition().getX() - 8;
            storageScanY = blockPosition().getY() - 16;
            storageScanZ = blockPosition().getZ() - 8;
            IntelligentVillagers.LOGGER
                    .debug("Lumberjack {} STORAGE_SCAN started (entity pos mode)", getId());
        }
    }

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

        // The box is clamped to the world's build height so probes never ask for blocks outside
        // it.
        y1 = Math.max(y1, level().getMinBuildHeight());
        y2 = Math.min(y2, level().getMaxBuildHeight() - 1);

        // The stored Y cursor can fall outside the clamped range when the area or the hut changes
        // partway through a scan, so it is reset to the bottom.
        if (storageScanY < y1 || storageScanY > y2) storageScanY = y1;

        int probes = 0;
        // Each tick checks at most 64 positions. The cursor walks Y fastest, then Z, then X, and
        // the scan ends when X passes x2.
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

        if (storageScanX > x2) {
            storageScanInProgress = false;
            storageScanned = true;
            // After a scan finishes, the next one is held off for 600 ticks.
            storageScanCooldown = 600;
            final BlockPos myPos = blockPosition();
            // Storages found by the scan are sorted nearest-first, so the fallback chest and
            // findStorageWithSpace favour close storages. The hut storages added at the start get
            // sorted along with them.
            cachedStorages.sort((a, b) -> Double.compare(a.distSqr(myPos), b.distSqr(myPos)));
            if (!cachedStorages.isEmpty() && lumberjackChest == null) {
                lumberjackChest = cachedStorages.get(0);
            }
            IntelligentVillagers.LOGGER.debug(
                    "Lumberjack {} STORAGE_SCAN complete: found {} storages, chest={}", getId(), cachedStorages.size(),
                    lumberjackChest);
            return true;
        }
        return false;
    }

    private BlockPos findStorageWithSpace() {
        // The primary chest is tried first, as long as it is loaded and has free space.
        if (lumberjackChest != null && isLoadedStoragePos(lumberjackChest)) {
            IItemHandler h = InventoryUtils.getItemHandlerAt(level(), lumberjackChest);
            if (h != null && InventoryUtils.hasSpace(h)) {
                return lumberjackChest;
            }
        }

        // Entries that are no longer a chest or barrel are removed from the cache. Unloaded
        // entries are skipped but kept, since their block cannot be checked.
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
        // The Y span reaches 5 below and 30 above both the work area and the lumberjack, so it
        // covers trees standing at hut level as well as tall trunks.
        int y1 = Math.min(Math.min(areaA.getY(), areaB.getY()), lumberjackY) - 5;
        int y2 = Math.max(Math.max(areaA.getY(), areaB.getY()), lumberjackY) + 30;

        BlockPos min = new BlockPos(x1, y1, z1);
        BlockPos max = new BlockPos(x2, y2, z2);

        // Trees claimed earlier are released before a new claim so this worker does not keep
        // holding trees it will not visit.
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
            // Chunk indices come from an arithmetic shift by 4, so negative coordinates floor
            // correctly, for example -1 >> 4 is -1. The max(1, ...) keeps floorMod from dividing
            // by zero.
            int totalRegistryChunks = Math.max(1, ((maxChunkX - minChunkX + 1) * (maxChunkZ - minChunkZ + 1)));
            // A new page sweep starts only once the last one has run out or a tree was claimed.
            // Otherwise the cursor from the previous call carries on, so each call reads at most 8
            // more chunks.
            if (registryTreeChunksRemaining <= 0) {
                // Start each worker at a UUID-derived chunk so workers spread over the area
                long mixedUuid = getUUID().getMostSignificantBits()
                        ^ Long.rotateLeft(getUUID().getLeastSignificantBits(), 23);
                // Folding the high 32 bits into the low ones before narrowing lets both UUID
                // halves affect the start chunk, and floorMod keeps it in 0..total-1 even when the
                // int is negative. For example, with a 3x2 chunk area, total is 6, so the start
                // chunk is always 0 to 5.
                int startChunk = Math.floorMod((int) (mixedUuid ^ (mixedUuid >>> 32)), totalRegistryChunks);
                // The start chunk goes in the upper 32 bits of the cursor; the registry's page
                // query advances this cursor and it is kept as returned.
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
            registryTreeChunksRemaining = Math.max(0, registryTreeChunksRemaining - page.chunksCompleted());
            if (page.claimed() != null) {
                pendingTrees.add(page.claimed());
                // Claiming a tree ends this sweep, so the next scan starts a fresh sweep from the
                // UUID-derived chunk.
                registryTreeChunksRemaining = 0;
            }
            IntelligentVillagers.LOGGER
                    .debug("Lumberjack {} TREE_REGISTRY_PAGE: claimed={}, inspected={}, chunksLeft={}, area ({},{}) to ({},{})",
                            getId(),
                            page.claimed(), page.candidatesInspected(), registryTreeChunksRemaining, x1, z1, x2, z2);
            // The block-by-block fallback runs only when nothing was claimed, the registry sweep
            // is finished, and no chunk scans were asked for this pass. This keeps it from
            // competing with chunk scans that are still pending.
            if (pendingTrees.isEmpty() && registryTreeChunksRemaining <= 0 && scanPass.requested() == 0) {
                directBlockScanForTrees(min, max, registry);
            }
            // Cooldown order matters: newly scheduled chunk scans wait 20 ticks for results, and
            // requests that were not scheduled retry after 2. A claimed tree backs off 200, an
            // unfinished sweep continues after 2, and an exhausted, empty area waits 100.
            treeScanCooldown = scanPass.scheduled() > 0 ? 20
                    : scanPass.requested() > 0 ? 2
                    : !pendingTrees.isEmpty() ? 200
                    : registryTreeChunksRemaining > 0 ? 2 : 100;
        }

        if (!(level() instanceof ServerLevel)) {
            treeScanCooldown = pendingTrees.isEmpty() ? 100 : 200;
        }
        scanInProgress = false;
    }

}
