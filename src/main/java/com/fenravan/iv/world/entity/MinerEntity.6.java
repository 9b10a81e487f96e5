package com.fenravan.iv.world.entity;

import com.fenravan.iv.IntelligentVillagers;
import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.registry.ModItems;
import com.fenravan.iv.util.InventoryUtils;
import com.fenravan.iv.world.entity.cart.CartEntity;
import com.fenravan.iv.world.entity.miner.MinerGatheringLogic;
import com.fenravan.iv.world.entity.miner.MinerPalletLogic;
import com.fenravan.iv.world.entity.miner.MinerResupplyLogic;
import com.fenravan.iv.world.entity.miner.MinerShaftLogic;
import com.fenravan.iv.world.entity.miner.MinerTunnelLogic;
import com.fenravan.iv.world.level.block.entity.MineBlockEntity;
import com.fenravan.iv.world.level.block.entity.WarehouseBlockEntity;
import com.fenravan.iv.world.shaft.ShaftRegistry;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.neoforged.neoforge.items.IItemHandler;

public class MinerEntity extends BaseWorkerEntity implements MenuProvider {
    // Shaft naming system
    private String shaftId = null; // Short ID (e.g., "MC0", "MC1")

    // Reference to owning miner block
    private BlockPos mineBlockPos = null;

    /**
     * Find the first miner container along the given direction that still has an empty slot.
     */
    private BlockPos findAvailableContainer(BlockPos firstPos, Direction direction, int maxContainers) {
        // Check the MINER_CONTAINER blocks (the "pallets") in a row
        for (int i = 0; i < maxContainers; i++) {
            // Containers are checked in a straight row from firstPos, at offsets 0 to
            // maxContainers-1; a non-container block is skipped and the scan continues past it.
            BlockPos containerPos = firstPos.relative(direction, i);
            if (level().getBlockState(containerPos).is(ModBlocks.MINER_CONTAINER.get())) {
                IItemHandler containerHandler = InventoryUtils.getItemHandlerAt(level(), containerPos);
                // A container counts as available only if it has a fully empty slot; a partly
                // filled stack that could still take items does not count.
                if (containerHandler != null && hasSpaceInHandler(containerHandler)) {
                    return containerPos;
                }
            }
        }

        return null;
    }

    /**
     * Check if handler has any empty slot (can hold new items)
     */
    private boolean hasSpaceInHandler(IItemHandler handler) {
        // A handler with zero slots reports no space.
        for (int i = 0; i < handler.getSlots(); i++) {
            if (handler.getStackInSlot(i).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Insert items into the handler slot by slot, returning what did not fit
     */
    private ItemStack insertIntoHandler(IItemHandler handler, ItemStack stack) {
        ItemStack remaining = stack.copy();
        // Insertion stops once everything is placed; the returned stack holds what did not fit,
        // and the caller's stack is left unchanged.
        for (int i = 0; i < handler.getSlots() && !remaining.isEmpty(); i++) {
            remaining = handler.insertItem(i, remaining, false);
        }
        return remaining;
    }

    /**
     * Check if a transport cart has any items in its inventory
     */
    private boolean isCartNotEmpty(CartEntity cart) {
        NonNullList<ItemStack> inventory = cart.getInventory();
        for (ItemStack stack : inventory) {
            if (!stack.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    // ===== PHASE: GATHERING =====

    /**
     * GATHERING phase: delegated to the gathering logic.
     */
    private void tickGatheringPhase() {
        gatheringLogic.tick();
    }

    /**
     * Collect items from a specific chest for costly infrastructure
     */
    private void collectFromChestAt(BlockPos chestPos) {
        IItemHandler handler = InventoryUtils.getItemHandlerAt(level(), chestPos);
        if (handler == null)
            return;

        // Get transport level to determine infrastructure needs
        int transportLevel = 0;
        int unloadLevel = 0;
        if (shaftId != null) {
            MineBlockEntity mine = getLoadedMineBlockEntity();
            if (mine != null) {
                transportLevel = mine.getShaftTransportLevel(shaftId);
                unloadLevel = mine.getShaftUnloadStationLevel(shaftId);
            }
        }

        // Check if this miner is the cart driver for this shaft
        boolean isCartDriverForShaft = false;
        // Safety: check if a cart already exists for this shaft to avoid over-collecting
        boolean shaftAlreadyHasCart = false;
        if (shaftId != null) {
            MineBlockEntity mine = getLoadedMineBlockEntity();
            if (mine != null) {
                UUID cartDriverUUID = mine.getCartDriverMiner(shaftId);
                isCartDriverForShaft = cartDriverUUID != null && cartDriverUUID.equals(getUUID());
                // Fix dangling cart references
                MineBlockEntity.ShaftData shaft = mine.getShaft(shaftId);
                // An id of -1 means no cart is registered; any other id is checked against the
                // live level before it counts as an existing cart.
                if (shaft != null && shaft.horseCartEntityId != -1) {
                    Entity cartEntity = level().getEntity(shaft.horseCartEntityId);
                    if (cartEntity instanceof CartEntity) {
                        shaftAlreadyHasCart = true;
                    } else {
                        IntelligentVillagers.LOGGER.warn("Miner {} COLLECT: Registered cart (id={}) no longer exists, clearing from shaft data",
                                getId(), shaft.horseCartEntityId);
                        // A registered cart that no longer resolves to a CartEntity is cleared
                        // together with its horse id, and the mine is marked changed so the
                        // cleared ids get saved.
                        shaft.horseCartEntityId = -1;
                        shaft.horseEntityId = -1;
                        mine.setChanged();
                    }
                }
            }
        }

        // Scan chest for needed items
        for (int i = 0; i < handler.getSlots(); i++) {
            ItemStack stack = handler.getStackInSlot(i);
            if (stack.isEmpty())
                continue;

            int toTake = 0;

            // BASIC ITEMS (Always useful)
            if (stack.is(Items.LADDER) && !stationCreated) {
                // Only take ladders if shaft hasn't been created yet
                int requiredLadders = Math.min(64, Math.abs(targetDepth) + 10);
                if (ladders < requiredLadders) {
                    toTake = Math.min(stack.getCount(), requiredLadders - ladders);
                }
            } else if (stack.is(Items.TORCH) && torches < 64) { // Torches should always be collected
                toTake = Math.min(stack.getCount(), 64 - torches);
            }
            // Collect miner containers (up to total pallet area size)
            else if (stack.is(ModItems.MINER_CONTAINER.get())) {
                int requiredPallets;
                // A positive resume count overrides the area size, so a resumed mine only fetches
                // the containers it still lacks.
                if (palletContainersRequiredForResume > 0) {
                    requiredPallets = palletContainersRequiredForResume;
                } else if (stationCreated) {
                    // Station exists; no pallet containers are taken here.
                    requiredPallets = 0;
                } else {
                    // With no resume count and no station yet, the whole pallet area is requested,
                    // at least one container even if a size is zero or negative (e.g. 3x2 area = 6
                    // containers).
                    requiredPallets = Math.max(1, getShaftPalletSizeX() * getShaftPalletSizeZ());
                }

                if (minerContainerPallets < requiredPallets) {
                    toTake = Math.min(stack.getCount(), requiredPallets - minerContainerPallets);
                }
                // Take pickaxes only if we don't have one
            } else if (isPickaxe(stack) && equippedPickaxe == null) {
                toTake = 1;
                // Take stone/cobblestone for sealing water only if we don't have enough
            } else if (isStoneItem(stack) && countStoneInInventory() < 64) {
                toTake = Math.min(stack.getCount(), 64 - countStoneInInventory());
            }
            // BASIC CART
            // Only collect cart if we don't already have one registered in the shaft
            else if (transportLevel == 1) {
                if (stack.is(ModItems.SMALL_TRANSPORT_CART.get()) && !hasHorseCart) {
                    if (!shaftAlreadyHasCart) {
                        toTake = 1;
                    }
                } else if (!shaftAlreadyHasCart && stack.is(Items.SADDLE) && saddles < 2) {
                    toTake = Math.min(stack.getCount(), 2 - saddles);
                }
            }
            // MINECART
            else if (transportLevel == 2) {
                if (stack.is(Items.RAIL) && rails < 64) {
                    toTake = Math.min(stack.getCount(), 64 - rails);
                } else if (stack.is(Items.POWERED_RAIL) && poweredRails < 16) {
                    toTake = Math.min(stack.getCount(), 16 - poweredRails);
                } else if (stack.is(Items.DETECTOR_RAIL) && detectorRails < 4) {
                    toTake = Math.min(stack.getCount(), 4 - detectorRails);
                } else if (stack.is(Items.REDSTONE_TORCH) && redstoneTorches < 16) {
                    toTake = Math.min(stack.getCount(), 16 - redstoneTorches);
                } else if (stack.is(ModItems.MINER_STOP.get()) && minerStopBlocks < 2) {
                    toTake = Math.min(stack.getCount(), 2 - minerStopBlocks);
                }
                // Only collect chest minecart if shaft doesn't already have one
                else if (isChestMinecartItem(stack) && !hasChestMinecart && minecartId == -1) {
                    toTake = 1;
                }
            }
            // CONVEYOR
            else if (transportLevel == 3) {
                if (stack.is(ModItems.CONVEYOR_BELT.get()) && conveyorBelts < 64) {
                    toTake = Math.min(stack.getCount(), 64 - conveyorBelts);
                } else if (stack.is(ModItems.MINER_STOP.get()) && minerStopBlocks < 2) {
                    toTake = Math.min(stack.getCount(), 2 - minerStopBlocks);
                }
            }

            // UNLOAD INFRA (From warehouse)
            if (toTake == 0 && unloadLevel == 1 && !stationCreated && stack.is(ModItems.PRIMITIVE_UNLOAD_CRANE.get())
                    && primitiveUnloadCranes < 2) {
                toTake = Math.min(stack.getCount(), 2 - primitiveUnloadCranes);
            }
            if (toTake == 0 && unloadLevel == 2 && !stationCreated && stack.is(ModItems.MINER_UNLOAD.get())
                    && minerUnloadBlocks < 2) {
                toTake = Math.min(stack.getCount(), 2 - minerUnloadBlocks);
            }
            if (toTake == 0 && unloadLevel == 3 && !stationCreated && stack.is(ModItems.ROBOTIC_UNLOAD_STATION.get())
                    && roboticUnloadStations < 1) {
                toTake = 1;
            }

            // Extract and store
            if (toTake > 0) {
                // Only the amount actually extracted is used from here on, since the chest may
                // give less than toTake.
                ItemStack taken = handler.extractItem(i, toTake, false);
                if (!taken.isEmpty()) {
                     // Store the actual extracted amount so overflow can be returned to the chest.
                     ItemStack remaining = storeInInventory(taken.copy());
                     // Counters grow only by what the inventory accepted; e.g. 20 torches taken
                     // with 5 left over adds 15.
                     int stored = taken.getCount() - remaining.getCount();
                     if (stored > 0) {
                         // Update tracking fields based on what was taken
                         if (taken.is(Items.LADDER)) {
                             ladders += stored;
                             IntelligentVillagers.LOGGER.debug("Miner {} COLLECT: Stored LADDER from chest, stored={}, taken={}", getId(), stored, taken.getCount());
                         } else if (taken.is(Items.TORCH)) {
                             torches += stored;
                         } else if (taken.is(Items.RAIL)) {
                             rails += stored;
                         } else if (taken.is(Items.POWERED_RAIL)) {
                             poweredRails += stored;
                         } else if (taken.is(Items.DETECTOR_RAIL)) {
                             detectorRails += stored;
                         } else if (taken.is(Items.REDSTONE_TORCH)) {
                             redstoneTorches += stored;
                         } else if (taken.is(ModItems.CONVEYOR_BELT.get())) {
                             conveyorBelts += stored;
                         } else if (taken.is(ModItems.MINER_UNLOAD.get())) {
                             minerUnloadBlocks += stored;
                         } else if (taken.is(ModItems.MINER_STOP.get())) {
                             minerStopBlocks += stored;
                         } else if (taken.is(ModItems.MINER_CONTAINER.get())) {
                             minerContainerPallets += stored;
                         } else if (taken.is(ModItems.PRIMITIVE_UNLOAD_CRANE.get())) {
                             primitiveUnloadCranes += stored;
                         } else if (taken.is(ModItems.ROBOTIC_UNLOAD_STATION.get())) {
                             roboticUnloadStations += stored;
                         } else if (isChestMinecartItem(taken)) {
                             hasChestMinecart = true;
                         } else if (taken.is(ModItems.SMALL_TRANSPORT_CART.get())) {
                             hasHorseCart = true;
                         } else if (taken.is(Items.SADDLE)) {
                             saddles += stored;
                         } else if (isPickaxe(taken)) {
                             // Only the item type is recorded for the pickaxe; equippedPickaxe !=
                             // null is what stops further pickaxes from being taken.
                             equippedPickaxe = taken.getItem();
                         }
                     }
                     // Return any overflow that didn't fit in the miner's inventory back to the chest
                     if (!remaining.isEmpty()) {
                          // Overflow goes back into the same slot it came from; if that slot no
                          // longer accepts it, insertItem returns the rest and that rest is not
                          // kept here.
                          handler.insertItem(i, remaining, false);
                          IntelligentVillagers.LOGGER.debug("Miner {} COLLECT: Inventory full, returned {} to chest", getId(), remaining.getCount());
                     }
                }
            }
        }
    }

    // Phase 2: SHAFT CREATION
    /**
     * Shaft phase: delegated to the shaft logic.
     */
    private void tickShaftPhase() {
        shaftLogic.tick();
    }

    /**
     * Seal a 3x3 perimeter around a shaft block, replacing water/lava with cobblestone
     * Only seals blocks that are fluids, and only as many as we have stone to seal
     */
    private boolean sealShaftPerimeter3x3(BlockPos center) {
        boolean sealed = false;
        // Check all 8 sides + corners of the 3x3 area
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // Skip center (the ladder)
                if (dx == 0 && dz == 0)
                    continue;

                BlockPos checkPos = center.offset(dx, 0, dz);
                BlockState checkState = level().getBlockState(checkPos);

                // Only seal fluids (water/lava)
                if (isFluid(checkState) && hasStoneInInventory()) {
                    consumeStoneFromInventory();
                    // Flag 3 updates neighbours and sends the change to clients.
                    level().setBlock(checkPos, Blocks.COBBLESTONE.defaultBlockState(), 3);
                    sealed = true;
                }
            }
        }
        return sealed;
    }

    /**
     * Seal a 5x5 area around a shaft block, including the layers above and below.
     * Seals at most one block per call; returns true if a block was sealed.
     */
    private boolean sealShaftPerimeter5x5Simple(BlockPos center) {
        // Inner ring (3x3) at same Y
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) continue;
                BlockPos checkPos = center.offset(dx, 0, dz);
                if (needsSealing(checkPos) && hasStoneInInventory()) {
                    consumeStoneFromInventory();
                    level().setBlock(checkPos, Blocks.COBBLESTONE.defaultBlockState(), 3);
                    return true;
                }
            }
        }
        // Outer ring (5x5 boundary) at same Y
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                // Only the boundary cells of the 5x5 square are checked here, because the inner
                // 3x3 was already handled above.
                if (Math.abs(dx) == 2 || Math.abs(dz) == 2) {
                    BlockPos checkPos = center.offset(dx, 0, dz);
                    if (needsSealing(checkPos) && hasStoneInInventory()) {
                        consumeStoneFromInventory();
                        level().setBlock(checkPos, Blocks.COBBLESTONE.defaultBlockState(), 3);
                        return true;
                    }
                }
            }
        }
        // Check the layers below and above (dy=-1 and dy=1), skipping the shaft column
        for (int dy : new int[]{-1, 1}) {
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    // The shaft column is skipped above and below as well, so the shaft itself is
                    // never filled.
                    if ((dx == 0 && dz == 0)) continue;
                    BlockPos checkPos = center.offset(dx, dy, dz);
                    if (needsSealing(checkPos) && hasStoneInInventory()) {
                        consumeStoneFromInventory();
                        level().setBlock(checkPos, Blocks.COBBLESTONE.defaultBlockState(), 3);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // ===== PHASE 3: TUNNEL =====
    private void tickTunnelPhase() {
        tunnelLogic.tick();
    }

    // ===== PHASE: RESUPPLY (Fetch items from Warehouses) =====
    private void tickResupplyPhase() {
        resupplyLogic.tick();
    }

    /**
     * Find the nearest warehouse with useful items to support mining operation
     */
    private BlockPos findWarehouseWithMaterials() {
        if (level() == null)
            return null;

        // Search area centered on the mine block, else the start position, else the miner's own position
        BlockPos searchCenter = mineBlockPos != null ? mineBlockPos : (start != null ? start : blockPosition());
        BlockPos nearest = null;
        double nearestDist = Double.MAX_VALUE;
        int radius = 32; // 32-block radius

        // The scan samples every 4th block on X and Z and every 2nd on Y within ±32 horizontally
        // and ±10 vertically, so a warehouse that lies between sample points is not found.
        for (int dx = -radius; dx <= radius; dx += 4) {
            for (int dy = -10; dy <= 10; dy += 2) {
                for (int dz = -radius; dz <= radius; dz += 4) {
                    BlockPos checkPos = searchCenter.offset(dx, dy, dz);
                    // Unloaded positions are skipped so the search does not load chunks.
                    if (!level().isLoaded(checkPos))
                        continue;

                    BlockEntity be = level().getBlockEntity(checkPos);
                    if (be instanceof WarehouseBlockEntity) {
                        IItemHandler handler = InventoryUtils.getItemHandlerAt(level(), checkPos);
                        if (handler != null && hasUsefulItems(handler)) {
                            // Distance is measured from the miner, not from the search centre, so
                            // the closest reachable warehouse is chosen.
                            double dist = checkPos.distSqr(blockPosition());
                            if (dist < nearestDist) {
                                nearestDist = dist;
                                nearest = checkPos;
                            }
                        }
                    }
                }
            }
        }
        return nearest;
    }

    /**
     * Report needed items
     */
    private void reportResupplyNeeds() {
        StringBuilder missing = new StringBuilder();
        if (equippedPickaxe == null)
            missing.append("Pickaxe, ");
        if (rails < 4)
            missing.append("Rails(").append(rails).append("/4), ");
        if (torches < 2)
            missing.append("Torches(").append(torches).append("/2), ");
        if (poweredRails < 1)
            missing.append("PoweredRails(").append(poweredRails).append("/1), ");
        if (redstoneTorches < 1)
            missing.append("RedstoneTorches(").append(redstoneTorches).append("/1), ");

        if (missing.length() > 0) {
            // Each entry ends in ", ", so cutting two characters removes only the final separator;
            // this runs only when at least one entry was added.
            missing.setLength(missing.length() - 2); // remove last comma
            reportMissingItem(missing.toString());

            // Also announce the needed items
            announceNeededItems();
        }
    }

    // ===== PHASE: PALLET AREA =====
    private void tickPalletAreaPhase() {
        palletLogic.tick();
    }

    // ===== Shared Shaft Methods =====

    /**
     * Get the shaft index for this miner within its shaft,
     * computed from the shaft's assigned miner list.
     */
    public int getShaftIndex() {
        if (shaftId != null && level() != null && !level().isClientSide()) {
            if (level() instanceof ServerLevel sl) {
                var registry = ShaftRegistry.get(sl);
                var progress = registry.getShaftProgress(shaftId);
                if (progress != null) {
                    // Returns -1 when the shaft is known but this miner is not in its assigned
                    // list, while an unknown shaft or a client side gives 0.
                    int idx = progress.assignedMiners.indexOf(this.getUUID());
                    return idx; // -1 if not found
                }
            }
            return 0; // default: treat as first miner if shaft unknown
        }
        return 0;
    }

    /**
     * Get the effective start position for this miner (currently the miner's own start position).
     */
    public BlockPos getEffectiveStartPos() {
        BlockPos baseStart = this.start;
        // Both branches return the same start, so the result is the start position whatever the
        // shaft or side.
        if (this.shaftId != null && baseStart != null && level() != null && !level().isClientSide()) {
            return baseStart;
        }
        return baseStart;
    }

    // ===== Pallet Area Calculations =====

    /**
     * Calculate the start corner for team pallet area (deepest level)
     */
    private BlockPos calculatePalletAreaStart() {
        // 1. Try to get shared position from MineBlockEntity (best for teams)
        MineBlockEntity mine = getLoadedMineBlockEntity();
        if (mine != null) {
            // With a shaft id the shaft's own pallet start is used; without one the mine-wide
            // start is used.
            BlockPos sharedStart = shaftId != null
                ? mine.getShaftPalletAreaStart(shaftId)
                : mine.getPalletAreaStart();
            if (sharedStart != null) {
                return sharedStart;
            }
        }

        // 2. Fallback: Calculate based on miner state
        // Only return a valid position if the shaft has been created (stationCreated)
        if (start != null && stationCreated) {
            int goalY = start.getY() + targetDepth;
            BlockPos shaftBottom = new BlockPos(start.getX(), goalY, start.getZ());

            // Unload Station is 4 blocks FORWARD from shaft, then 1 block RIGHT
            Direction tunnelDir = getDirection();
            Direction right = tunnelDir.getClockWise();
            // Example facing north at a shaft bottom (0,-32,0): the unload is at (1,-32,-4) and
            // the first container is at (2,-32,-4).
            BlockPos unloadBlockPos = shaftBottom.relative(tunnelDir, 4).relative(right);

            // First Pallet Container is 1 block RIGHT of Unload Station
            BlockPos firstContainerPos = unloadBlockPos.relative(right);

            IntelligentVillagers.LOGGER.debug(
                    "Miner {} calculatePalletAreaStart (fallback): shaftBottom={}, unload={}, palletStart={}",
                    getId(), shaftBottom.toShortString(), unloadBlockPos.toShortString(),
                    firstContainerPos.toShortString());

            return firstContainerPos;
        }

        return null; // Shaft not created yet
    }

    private ItemStack findContainerPalletInInventory() {
        SimpleContainer inv = getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            // Returns the live inventory stack rather than a copy, so changing it changes the
            // miner's inventory.
            if (stack.is(ModItems.MINER_CONTAINER.get())) {
                return stack;
            }
        }
        return ItemStack.EMPTY;
    }

    private RailShape getRailShape(Direction dir) {
        // Simple logic for straight tracks
        if (dir == Direction.EAST || dir == Direction.WEST)
            return RailShape.EAST_WEST;
        // Only EAST or WEST map to EAST_WEST; every other direction, vertical ones included, gives
        // NORTH_SOUTH.
        return RailShape.NORTH_SOUTH;
    }

    // === State ===
    private BlockPos start = null;
    /**
     * A negative depth means downward; the goal Y is start.getY() + targetDepth.
     */
    private int targetDepth = -32;
    private int tunnelDir = 0;
    private int ladders = 0;
    private int torches = 0;

    private int rails = 0;
    private int poweredRails = 0;
    private int detectorRails = 0;
    private int redstoneTorches = 0;
    private int saddles = 0;

    private int minerStopBlocks = 0;
    private int minerUnloadBlocks = 0;
    private int minerContainerPallets = 0;

    private int primitiveUnloadCranes = 0;
    private int roboticUnloadStations = 0;

    private Item equippedPickaxe = null;
    /**
     * -1 means no minecart id is recorded; collection checks for this value.
     */
    private int minecartId = -1;

    private boolean stationCreated = false;
    private boolean hasChestMinecart = false;
    private boolean hasHorseCart = false;

    // Conveyor System
    private int conveyorBelts = 0;

    /** When resuming mining, the number of pallet containers needed for the existing area (0 = use full area size). */
    private int palletContainersRequiredForResume = 0;

    private final MinerPalletLogic palletLogic;
    private final MinerResupplyLogic resupplyLogic;
    private final MinerGatheringLogic gatheringLogic;
    private final MinerShaftLogic shaftLogic;
    private final MinerTunnelLogic tunnelLogic;

    /**
     * Lists the blocks counted as placed infrastructure rather than natural terrain.
     */
    private boolean isPlacedBlock(BlockState st) {
        return st.is(Blocks.RAIL) || st.is(Blocks.POWERED_RAIL) ||
               st.is(Blocks.TORCH) || st.is(Blocks.WALL_TORCH) || 
               st.is(Blocks.REDSTONE_TORCH) || st.is(Blocks.REDSTONE_WALL_TORCH) ||
               st.is(Blocks.LADDER) || st.is(Blocks.BARRIER) ||
               st.is(Blocks.HOPPER) || st.is(Blocks.CHEST) || st.is(Blocks.DETECTOR_RAIL) ||
               st.is(ModBlocks.MINER_STOP.get()) || st.is(ModBlocks.MINER_UNLOAD.get()) ||
               st.is(ModBlocks.MINER_CONTAINER.get()) || st.is(ModBlocks.CONVEYOR_BELT.get()) ||
               st.is(ModBlocks.PRIMITIVE_UNLOAD_CRANE.get()) || st.is(ModBlocks.ROBOTIC_UNLOAD_STATION.get()) ||
               st.is(ModBlocks.DIXI_KLO.get()) || st.is(ModBlocks.KINETIC_SHAFT.get()) || 
               st.is(ModBlocks.ELECTRICAL_CABLE.get());
    }
}
