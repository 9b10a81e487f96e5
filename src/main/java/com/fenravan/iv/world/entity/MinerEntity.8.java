package com.fenravan.iv.world.entity;

import com.fenravan.iv.IntelligentVillagers;
import com.fenravan.iv.registry.ModItems;
import com.fenravan.iv.util.InventoryUtils;
import com.fenravan.iv.vrrw.VRRWGameSettings;
import com.fenravan.iv.world.level.block.entity.MineBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.IItemHandler;

public class MinerEntity extends BaseWorkerEntity implements MenuProvider {
    // Ladder shaft data
    private BlockPos start = null;
    private int targetDepth = -32;
    private int cooldown = 0;
    private Direction ladderFace = Direction.NORTH;
    private int ladders = 0;
    private int torches = 0;
    private int rails = 0;         // Rail blocks for minecart transport
    private int poweredRails = 0;
    private int detectorRails = 0;
    private int redstoneTorches = 0;
    private int saddles = 0;
    private int minerStopBlocks = 0;  // Miner Stop blocks
    private int minerUnloadBlocks = 0;
    private int minerContainerPallets = 0;
    private int primitiveUnloadCranes = 0;
    private int roboticUnloadStations = 0;
    private boolean countersDirty = true;
    private Item equippedPickaxe = null;
    private int minecartId = -1;
    private boolean stationCreated = false;
    private boolean hasChestMinecart = false;
    private boolean hasHorseCart = false;
    private int horseCartId = -1;
    private int conveyorBelts = 0;
    private boolean needsUnload = false;
    private int fluidNoStoneTicks = 0;
    private String shaftId = null;
    private BlockPos cachedSupplyChest = null;
    private long cachedSupplyChestTick = 0L;
    private int palletContainersRequiredForResume = 0;
    private boolean tick100;

    private boolean isPartOfLadderShaft(BlockPos pos) {
        if (start == null) return false;

        BlockPos shaftStart = getEffectiveStartPos();
        // The effective start may differ from start in X/Z, but the Y range always comes from
        // start.
        if (shaftStart == null) shaftStart = start;

        // targetDepth is a signed offset from start; -32 means 32 blocks down. min/max keep the
        // range valid whichever sign it has.
        int goalY = start.getY() + targetDepth;
        int minY = Math.min(start.getY(), goalY);
        int maxY = Math.max(start.getY(), goalY);

        // Check if in Y range
        if (pos.getY() < minY || pos.getY() > maxY) {
            return false;
        }

        // Check if it's the ladder itself (initially on start pos, but check ladder presence for restoration)
        if (pos.getX() == shaftStart.getX() && pos.getZ() == shaftStart.getZ()) {
            BlockState state = level().getBlockState(pos);
            return state.is(Blocks.LADDER);
        }

        // Check if it's the partner block (initially on support block)
        if (ladderFace != null) {
            // The support block sits behind the ladder, opposite the face it is attached to, at
            // the same height as pos.
            BlockPos supportPos = new BlockPos(shaftStart.getX(), pos.getY(), shaftStart.getZ()).relative(ladderFace.getOpposite());
            if (pos.getX() == supportPos.getX() && pos.getZ() == supportPos.getZ()) {
                // The support block only counts while the ladder in front of it is present
                BlockPos ladderPos = new BlockPos(shaftStart.getX(), pos.getY(), shaftStart.getZ());
                return level().getBlockState(ladderPos).is(Blocks.LADDER);
            }
        }

        return false;
    }

    /**
     * SELF-PROTECTION: Scan for fluids around and above the miner and seal them immediately.
     * Returns true if a fluid was handled.
     */
    private boolean handleSelfProtectionFromFluid() {
        BlockPos minerPos = blockPosition();

        // Check the miner's own column from feet level up to 2 blocks above
        boolean inFluid = false;
        List<BlockPos> dangerPositions = new ArrayList<>();

        // This counts the feet, body and one block above the head. Only fluid in this column sets
        // inFluid; adjacent fluid still triggers sealing through dangerPositions.
        for (int dy = 0; dy <= 2; dy++) {
            BlockPos checkPos = minerPos.above(dy);
            if (level().isLoaded(checkPos) && isFluid(level().getBlockState(checkPos))) {
                inFluid = true;
                dangerPositions.add(checkPos);
            }
        }

        // Also check the horizontally adjacent columns (immediate danger)
        for (net.minecraft.core.Direction d : net.minecraft.core.Direction.Plane.HORIZONTAL) {
            for (int dy = 0; dy <= 2; dy++) {
                BlockPos checkPos = minerPos.relative(d).above(dy);
                if (level().isLoaded(checkPos) && isFluid(level().getBlockState(checkPos))) {
                    dangerPositions.add(checkPos);
                }
            }
        }

        if (!inFluid && dangerPositions.isEmpty()) {
            return false;
        }

        // Cancel mining immediately
        cancelMining();

        // Without stone, try to get some before sealing
        if (!hasStoneInInventory()) {
            if (tryCollectStoneFromStation()) {
                clearStoneResupplyRequirement();
                cooldown = 5;
                return true;
            }

            // The counter grows on each call without stone and is reset only by the resupply-clear
            // helpers. After 5 failed calls a resupply is requested instead of waiting again.
            fluidNoStoneTicks++;
            if (fluidNoStoneTicks >= 5) {
                requestStoneResupply("Stone/Cobblestone for immediate fluid protection");
                return true;
            }

            if (tick100) reportStatus("Need stone to seal fluid; preparing resupply");
            cooldown = 20;
            return true;
        }

        clearStoneResupplyRequirement();

        // Sort by Y descending - fluids fall, so handle higher ones first
        dangerPositions.sort((a, b) -> Integer.compare(b.getY(), a.getY()));

        // Find any fluid source to seal
        List<BlockPos> sourcesToSeal = new ArrayList<>();
        for (BlockPos p : dangerPositions) {
            if (level().getBlockState(p).getFluidState().isSource()) {
                sourcesToSeal.add(p);
            }
        }
        // Only one block is placed per call, with a short cooldown. A large pool is therefore
        // closed over several ticks, one block at a time.
        sourcesToSeal.sort((a, b) -> Integer.compare(b.getY(), a.getY()));

        if (!sourcesToSeal.isEmpty()) {
            BlockPos sealPos = sourcesToSeal.get(0);
            consumeStoneFromInventory();
            level().setBlock(sealPos, Blocks.COBBLESTONE.defaultBlockState(), 3);
            cooldown = 2;
            return true;
        }

        // If no source found, try to seal any fluid
        for (BlockPos p : dangerPositions) {
            if (isFluid(level().getBlockState(p))) {
                consumeStoneFromInventory();
                level().setBlock(p, Blocks.COBBLESTONE.defaultBlockState(), 3);
                cooldown = 2;
                return true;
            }
        }

        return false;
    }

    /**
     * Scan for fluids in the path ahead and seal them IMMEDIATELY before continuing.
     * This prevents water inundation by checking multiple columns ahead of the miner.
     * Returns true if fluid handling was initiated (mining should be paused this tick).
     */
    private boolean scanAndHandleFluidAhead(net.minecraft.core.BlockPos nextPos,
                                            net.minecraft.core.Direction dir,
                                            net.minecraft.core.Direction right) {
        int hw = getTunnelHalfWidth();
        java.util.List<BlockPos> aheadPositions = new java.util.ArrayList<>();

        // Scan 3 blocks ahead for early warning
        for (int ahead = 0; ahead <= 2; ahead++) {
            BlockPos scanCenter = nextPos.relative(dir, ahead);

            // Scan across the tunnel width
            for (int dx = -hw; dx <= hw; dx++) {
                for (int dy = 0; dy < 3; dy++) {
                    BlockPos checkPos = scanCenter.relative(right, dx).above(dy);
                    // Unlike the self-protection scan, these positions are read without an
                    // isLoaded check.
                    if (isFluid(level().getBlockState(checkPos))) {
                        aheadPositions.add(checkPos);
                    }
                }
            }
        }

        if (aheadPositions.isEmpty()) {
            return false; // No fluid ahead
        }

        // Cancel any current mining to unblock for fluid handling
        cancelMining();

        // If we have no stone, we MUST try to get some first
        if (!hasStoneInInventory()) {
            // Try to collect stone from station immediately
            if (tryCollectStoneFromStation()) {
                clearStoneResupplyRequirement();
                cooldown = 5;
                return true;
            }

            // Track how many times we've failed without finding stone
            // After 5 failures, trigger normal resupply
            fluidNoStoneTicks++;
            if (fluidNoStoneTicks >= 5) {
                IntelligentVillagers.LOGGER.warn("Miner {} no stone to seal fluid ahead after {} checks -> resupply",
                    getId(), fluidNoStoneTicks);
                requestStoneResupply("Stone/Cobblestone to seal fluid ahead");
                return true;
            }

            // Also report status (but less frequently to avoid spam)
            if (tick100) {
                reportMissingItem("Stone/Cobblestone to seal fluid ahead");
            }
            cooldown = 20;
            return true; // Wait for items, don't proceed
        }

        clearStoneResupplyRequirement();

        // 1. FORM A STONE WALL (Dam)
        // Try to build walls/ceiling/floor to block fluid flow where sealing is needed
        Direction left = right.getOpposite();
        // Walls are placed one block outside the tunnel edge, so the dam never fills the space
        // that will be mined.
        int wallDist = hw + 1;

        for (int ahead = 0; ahead <= 2; ahead++) {
             BlockPos scanCenter = nextPos.relative(dir, ahead);
             // Check walls from y=-1 to y=3
             for (int dy = -1; dy <= 3; dy++) {
                 // Check Left Wall
                 BlockPos leftWall = scanCenter.relative(left, wallDist).above(dy);
                 if (needsSealing(leftWall)) {
                     consumeStoneFromInventory();
                     level().setBlock(leftWall, Blocks.COBBLESTONE.defaultBlockState(), 3);
                     // One seal block is placed per call. The wall-building loop resumes from the
                     // start on the next call and skips positions that no longer need sealing.
                     cooldown = 3; return true;
                 }
                 // Check Right Wall
                 BlockPos rightWall = scanCenter.relative(right, wallDist).above(dy);
                 if (needsSealing(rightWall)) {
                     consumeStoneFromInventory();
                     level().setBlock(rightWall, Blocks.COBBLESTONE.defaultBlockState(), 3);
                     cooldown = 3; return true;
                 }
             }
             
             // Check Ceiling and Floor
             // Ceiling (y=3)
             for (int dx = -wallDist; dx <= wallDist; dx++) {
                 BlockPos ceiling = scanCenter.relative(right, dx).above(3);
                 if (needsSealing(ceiling)) {
                     consumeStoneFromInventory();
                     level().setBlock(ceiling, Blocks.COBBLESTONE.defaultBlockState(), 3);
                     cooldown = 3; return true;
                 }
                 // Floor (y=-1)
                 BlockPos floor = scanCenter.relative(right, dx).below();
                 if (needsSealing(floor)) {
                     consumeStoneFromInventory();
                     level().setBlock(floor, Blocks.COBBLESTONE.defaultBlockState(), 3);
                     cooldown = 3; return true;
                 }
             }
        }

        // 2. DIRECT FLUID CONVERSION
        // Seal fluid inside the tunnel, highest first
        aheadPositions.sort((a, b) -> Integer.compare(b.getY(), a.getY()));
        for (BlockPos p : aheadPositions) {
             if (isFluid(level().getBlockState(p))) {
                 consumeStoneFromInventory();
                 level().setBlock(p, Blocks.COBBLESTONE.defaultBlockState(), 3);
                 cooldown = 2;
                 return true;
             }
        }

        return false;
    }

    /**
     * Find the nearest chest or barrel with useful supplies; the result is cached for 200 ticks.
     */
    private BlockPos findNearestChestWithMaterials(BlockPos center, int radius) {
        // With no level the tick is 0, which makes a fresh cache look valid.
        long currentTick = level() != null ? level().getGameTime() : 0L;
        // The cached chest is reused for 200 game ticks but rechecked each time. It is dropped if
        // its chunk unloaded or it no longer holds anything useful.
        if (cachedSupplyChest != null && currentTick - cachedSupplyChestTick < 200) {
            IItemHandler cachedHandler = level().isLoaded(cachedSupplyChest)
                ? InventoryUtils.getItemHandlerAt(level(), cachedSupplyChest)
                : null;
            if (cachedHandler != null && hasUsefulItems(cachedHandler)) {
                return cachedSupplyChest;
            }
            cachedSupplyChest = null;
        }

        BlockPos nearest = null;
        double nearestDist = Double.MAX_VALUE;

        // The box spans (2r+1)^2 x 7 positions; radius 8 means 17*17*7 = 2023 positions, each
        // visited only if its chunk is loaded.
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -3; dy <= 3; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    BlockPos checkPos = center.offset(dx, dy, dz);
                    if (!level().isLoaded(checkPos)) continue; // Chunkloader-safe: Never load new chunks
                    BlockEntity be = level().getBlockEntity(checkPos);
                    if (be instanceof ChestBlockEntity || be instanceof BarrelBlockEntity) {
                        // Use capability-based access
                        IItemHandler handler = InventoryUtils.getItemHandlerAt(level(), checkPos);
                        if (handler != null && hasUsefulItems(handler)) {
                            double dist = checkPos.distSqr(blockPosition());
                            if (dist < nearestDist) {
                                nearestDist = dist;
                                nearest = checkPos.immutable();
                            }
                        }
                    }
                }
            }
        }
        // An empty search does not refresh the cache, so the next call scans again.
        if (nearest != null) {
            cachedSupplyChest = nearest;
            cachedSupplyChestTick = currentTick;
        }
        return nearest;
    }

    /**
     * Check if a container has items the miner might need.
     */
    private boolean hasUsefulItems(IItemHandler handler) {
        int transportLevel = 0;
        int unloadLevel = 0;

        if (shaftId != null) {
            MineBlockEntity mine = getLoadedMineBlockEntity();
            if (mine != null) {
                transportLevel = mine.getShaftTransportLevel(shaftId);
                unloadLevel = mine.getShaftUnloadStationLevel(shaftId);
            }
        }

        // A pending resume requirement overrides the default. Otherwise, before the station
        // exists, one pallet per footprint cell is wanted, at least 1; a 2x3 footprint needs 6.
        int requiredPallets = palletContainersRequiredForResume > 0
            ? palletContainersRequiredForResume
            : (stationCreated ? 0 : Math.max(1, getShaftPalletSizeX() * getShaftPalletSizeZ()));
        // Shaft depth plus 10 spare, capped at one stack. Depth -32 asks for 42, while depth -80
        // asks for 64.
        int requiredLadders = stationCreated ? 0 : Math.min(64, Math.abs(targetDepth) + 10);

        for (int i = 0; i < handler.getSlots(); i++) {
            ItemStack stack = handler.getStackInSlot(i);
            if (stack.isEmpty()) continue;

            if (stack.is(Items.LADDER) && ladders < requiredLadders) return true;
            if (stack.is(Items.TORCH) && torches < 64) return true;
            if (stack.is(ModItems.MINER_CONTAINER.get()) && minerContainerPallets < requiredPallets) return true;
            if (equippedPickaxe == null && isPickaxe(stack)) return true;

            // Stone for sealing (limit to 64 total)
            if (isStoneItem(stack) && countStoneInInventory() < 64) {
                return true;
            }

            // Transport and unload levels stay 0 without a shaft or a loaded mine, so only the
            // level-independent items count as useful then.
            if (transportLevel == 1) {
                if (horseCartId == -1 && stack.is(ModItems.SMALL_TRANSPORT_CART.get()) && !hasHorseCart) return true;
                if (horseCartId == -1 && stack.is(Items.SADDLE) && saddles < 2) return true;
            }
            if (!stationCreated && unloadLevel == 1 && stack.is(ModItems.PRIMITIVE_UNLOAD_CRANE.get()) && primitiveUnloadCranes < 2) {
                return true;
            }

            if (transportLevel == 2) {
                if (stack.is(Items.RAIL) && rails < 64) return true;
                if (stack.is(Items.POWERED_RAIL) && poweredRails < 16) return true;
                if (stack.is(Items.DETECTOR_RAIL) && detectorRails < 4) return true;
                if (stack.is(Items.REDSTONE_TORCH) && redstoneTorches < 16) return true;
                if (stack.is(ModItems.MINER_STOP.get()) && minerStopBlocks < 2) return true;
                // Chest Minecart needed for Minecart transport
                if (isChestMinecartItem(stack) && !hasChestMinecart && minecartId == -1) return true;
            } else if (transportLevel == 3) {
                if (stack.is(ModItems.CONVEYOR_BELT.get()) && conveyorBelts < 64) return true;
                if (stack.is(ModItems.MINER_STOP.get()) && minerStopBlocks < 2) return true;
            }

            if (!stationCreated && unloadLevel == 2 && stack.is(ModItems.MINER_UNLOAD.get()) && minerUnloadBlocks < 2) return true;
            if (!stationCreated && unloadLevel == 3 && stack.is(ModItems.ROBOTIC_UNLOAD_STATION.get()) && roboticUnloadStations < 1) return true;
        }
        return false;
    }

    private boolean isPickaxe(ItemStack stack) {
        return stack.is(Items.WOODEN_PICKAXE) || stack.is(Items.STONE_PICKAXE) ||
               stack.is(Items.IRON_PICKAXE) || stack.is(Items.GOLDEN_PICKAXE) ||
               stack.is(Items.DIAMOND_PICKAXE) || stack.is(Items.NETHERITE_PICKAXE);
    }

    private void collectNearbyItems() {
        boolean oneBlockMode = false;
        if (level() instanceof ServerLevel serverLevel) {
            oneBlockMode = VRRWGameSettings.get(serverLevel).isOneBlockMode();
        }

        List<ItemEntity> items = level().getEntitiesOfClass(ItemEntity.class,
            getBoundingBox().inflate(3.0), item -> !item.isRemoved());

        // Track if any items were picked up for lazy sync
        boolean pickedUpAny = false;

        // Only discard an item entity if it was fully stored
        for (ItemEntity itemEntity : items) {
            ItemStack stack = itemEntity.getItem();
            if (!stack.isEmpty()) {
                // In one-block mode, only take 1 block item at a time
                if (oneBlockMode && stack.getItem() instanceof BlockItem) {
                    // Check if we already have a block to place
                    if (hasBlockInInventory()) {
                        continue; // Already have one block, skip this item
                    }

                    // Take only 1 block from stack
                    ItemStack singleBlock = stack.copyWithCount(1);
                    storeInInventory(singleBlock); // Store the one block temporarily

                    // Remove 1 from the original entity
                    stack.shrink(1);
                    if (stack.isEmpty()) {
                        itemEntity.discard();
                    }

                    // Set as carried block for unloading
                    setCarriedBlock(singleBlock); // Don't copy - already the 1-block stack
                    needsUnload = true;
                    break; // Only process one block at a time
                }

                // A copy is stored so the entity's own stack stays intact until we know how much
                // fit. Only the leftover is written back to the entity.
                ItemStack remaining = storeInInventory(stack.copy());
                if (remaining.isEmpty()) {
                    // Fully stored - discard the item entity
                    itemEntity.discard();
                    pickedUpAny = true;
                } else {
                    // Partially or not stored - the entity keeps what didn't fit
                    if (remaining.getCount() < stack.getCount()) {
                        pickedUpAny = true;
                    }
                    itemEntity.setItem(remaining);
                }
            }
        }
        // Sync counters from inventory after any pickup
        if (pickedUpAny) {
            syncCountersFromInventory();
        }
    }

    /**
     * Check if miner has a BlockItem in inventory awaiting placement.
     */
    private boolean hasBlockInInventory() {
        SimpleContainer inv = getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (inv.getItem(i).getItem() instanceof BlockItem) {
                return true;
            }
        }
        return false;
    }

    // Store items in inventory, return any that couldn't fit
    private ItemStack storeInInventory(ItemStack stack) {
        SimpleContainer inv = getInventory();
        boolean isLadder = stack.is(Items.LADDER);
        int originalCount = stack.getCount();
        boolean changed = false;

        // Merge into matching stacks until the first empty slot, which takes the rest
        for (int i = 0; i < inv.getContainerSize() && !stack.isEmpty(); i++) {
            ItemStack slot = inv.getItem(i);
            if (slot.isEmpty()) {
                // The first empty slot takes everything still left, so matching stacks in later
                // slots are never topped up. A partial merge earlier in the loop is stored here
                // too, and the empty-slot branch marks the inventory dirty itself.
                inv.setItem(i, stack.copy());
                markMinerInventoryDirty();
                if (isLadder) {
                    IntelligentVillagers.LOGGER.debug("Miner {} STORE: Placed {} ladders in empty slot {}", getId(), originalCount, i);
                }
                return ItemStack.EMPTY; // All stored
            }
            if (ItemStack.isSameItemSameComponents(slot, stack) && slot.getCount() < slot.getMaxStackSize()) {
                int canAdd = Math.min(stack.getCount(), slot.getMaxStackSize() - slot.getCount());
                slot.grow(canAdd);
                stack.shrink(canAdd);
                changed = true;
                if (isLadder) {
                    IntelligentVillagers.LOGGER.debug("Miner {} STORE: Added {} ladders to slot {} (now has {})",
                        getId(), canAdd, i, slot.getCount());
                }
            }
        }

        // Log if we still have leftover items
        if (isLadder && !stack.isEmpty()) {
            IntelligentVillagers.LOGGER.warn("Miner {} STORE: FAILED to store {} ladders - inventory full!",
                getId(), stack.getCount());
        }
        // This is reached only when no empty slot was found, so it covers merges made before the
        // inventory filled up.
        if (changed) {
            markMinerInventoryDirty();
        }

        // The caller's stack is shrunk in place by merges. Whatever is left is exactly what did
        // not fit and is empty only if everything merged.
        return stack; // Return remaining items that couldn't fit
    }

    private boolean consumeFromInventory(Item item, int amount) {
        SimpleContainer inv = getInventory();
        int remaining = amount;
        boolean changed = false;

        for (int i = 0; i < inv.getContainerSize() && remaining > 0; i++) {
            ItemStack slot = inv.getItem(i);
            if (!slot.isEmpty() && slot.is(item)) {
                int toTake = Math.min(remaining, slot.getCount());
                slot.shrink(toTake);
                remaining -= toTake;
                changed = true;
                if (slot.isEmpty()) {
                    inv.setItem(i, ItemStack.EMPTY);
                }
            }
        }

        if (changed) {
            markMinerInventoryDirty();
            syncCountersFromInventory();
            // syncCountersFromInventory has just rebuilt the counters, so the dirty flag is
            // cleared here rather than left for a later resync.
            countersDirty = false;
        }

        // True only when the full amount was taken. On a shortfall the partial removal is kept,
        // not rolled back.
        return remaining == 0;
    }

    /**
     * Report missing item using TTS-enabled reporting.
     */
    private void reportMissingItem(String itemName) {
        reportMissingItemWithTTS(itemName);
    }

    /**
     * Find the first chest or barrel within the given radius.
     */
    private BlockPos findNearbyChest(BlockPos center, int radius) {
        // Here blocks are read without an isLoaded check, unlike findNearestChestWithMaterials.
        // The first match in scan order is returned, not the closest; x runs outermost from
        // -radius.
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -3; dy <= 3; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    BlockPos checkPos = center.offset(dx, dy, dz);
                    BlockState state = level().getBlockState(checkPos);
                    if (state.is(Blocks.CHEST) || state.is(Blocks.BARREL)) {
                        return checkPos;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Take item from chest.
     */
    private boolean takeItemFromChest(BlockPos chestPos, Item item, int count) {
        // Chunkloader-safe: Only access if chunk is already loaded
        if (chestPos == null || level() == null || !level().isLoaded(chestPos)) return false;

        BlockEntity blockEntity = level().getBlockEntity(chestPos);
        if (!(blockEntity instanceof Container container)) return false;

        // Check if chest has the item
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.getItem(i);
            // Only a single chest stack holding at least count items qualifies. Two stacks of 10
            // never satisfy a request for 16.
            if (stack.is(item) && stack.getCount() >= count) {
                // Take items
                ItemStack taken = stack.split(count);
                container.setChanged();

                // Add to our inventory
                for (int j = 0; j < inventory.getContainerSize(); j++) {
                    ItemStack invStack = inventory.getItem(j);
                    if (invStack.isEmpty()) {
                        inventory.setItem(j, taken);
                        return true;
                    } else if (invStack.is(item) && invStack.getCount() + count <= invStack.getMaxStackSize()) {
                        invStack.grow(count);
                        return true;
                    }
                }

                // Couldn't fit - put back what we took
                stack.grow(count);
                return false;
            }
        }
        return false;
    }

}
