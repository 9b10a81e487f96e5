package com.fenravan.iv.world.entity;

import com.fenravan.iv.IntelligentVillagers;
import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.registry.ModItems;
import com.fenravan.iv.world.entity.cart.CartEntity;
import com.fenravan.iv.world.level.block.entity.MineBlockEntity;
import com.fenravan.iv.world.shaft.ShaftRegistry;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinerEntity extends BaseWorkerEntity implements MenuProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(MinerEntity.class);
    
    // Mining state
    private BlockPos start = null;
    private int targetDepth = -32;
    private int progressed = 0;
    private boolean active = false;
    
    // Work phase: 0=init, 1=shaft_dig, 2=tunnel
    private int workPhase = 0;
    private BlockPos tunnelStartPos = null;
    private BlockPos currentDigPos = null;
    
    // Equipment tracking
    private int torches = 0;
    private Item equippedPickaxe = null;
    private BlockPos stationPos = null;
    
    // Transport system (minecart)
    private int minecartId = -1;
    private boolean minecartAtMiner = true;
    private boolean stationCreated = false;
    private boolean hasChestMinecart = false;
    
    // Horse cart transport
    private boolean hasHorseCart = false;
    private int horseCartId = -1;
    
    private boolean needsPushMinecart = false;
    private boolean waitingForMinecart = false;
    private BlockPos lastStopBlockPos = null;
    
    // Minecart movement detection
    private int minecartStationaryTicks = 0;
    private BlockPos lastMinecartPos = null;
    private int ticksSinceMinecartTrigger = 0;
    private BlockPos firstStopBlockPos = null;  // First stop block near the shaft bottom
    
    // Pallet gathering
    private boolean stoneResupplyRequired = false;
    
    // Reference to parent shaft
    private String shaftId = null;
    private BlockPos mineBlockPos = null;
    
    // Pallet containers required before resuming work.
    private int palletContainersRequiredForResume = 0;
    private void manageMinecartSystem() {
        if (stationPos == null || tunnelStartPos == null) return;
        
        // A lost cart is looked for again only after more than 3 blocks of progress, so the
        // station area is not rescanned every tick at the start.
        if (minecartId == -1 && progressed > 3) {
            validateMinecart();
        }
        if (minecartId == -1) return;
        Entity ent = level().getEntity(minecartId);
        // Any container minecart is accepted, covering both the mod's chest cart and the vanilla
        // chest cart found by the rail search.
        if (!(ent instanceof net.minecraft.world.entity.vehicle.AbstractMinecartContainer minecart)) return;
        Direction dir = getDirection();
        int goalY = start.getY() + targetDepth;
        // Station rail sits 4 blocks along the facing direction from the shaft bottom; e.g. start
        // y=64, targetDepth=-32, facing east gives x+4 at y=32.
        BlockPos stationRailPos = new BlockPos(start.getX(), goalY, start.getZ()).relative(dir, 4);
        double distToStation = minecart.position().distanceTo(
            new Vec3(stationRailPos.getX() + 0.5, minecart.getY(), stationRailPos.getZ() + 0.5));
        double cartSpeed = minecart.getDeltaMovement().horizontalDistance();
        // The cart counts as parked only when it is within 2.5 blocks of the station rail
        // horizontally and moving slower than 0.05 blocks per tick; the cart's own Y is used so
        // height differences do not count.
        if (distToStation < 2.5 && cartSpeed < 0.05) {
            minecartAtMiner = false;
            {
                boolean isEmpty = true;
                for (int i = 0; i < minecart.getContainerSize(); i++) {
                    if (!minecart.getItem(i).isEmpty()) {
                        isEmpty = false;
                        break;
                    }
                }
                
                // An empty parked cart is sent back down the tunnel only while no checkpoint is
                // pending, so a cart the miner is waiting on is never pushed away.
                if (isEmpty && !waitingForMinecart && !needsPushMinecart) {
                    // Push an empty cart resting at the station along the tunnel direction
                    minecart.setDeltaMovement(dir.getStepX() * 0.5, 0, dir.getStepZ() * 0.5);
                }
            }
            // Returning here leaves minecartAtMiner false; no branch in this method sets it back
            // to true.
            return;
        }
    }
    /**
     * Marks the minecart as awaited and resets the movement tracking.
     */
    private void triggerMinecartCheckpoint() {
        if (minecartId == -1) return;
        
        Entity ent = level().getEntity(minecartId);
        if (!(ent instanceof net.minecraft.world.entity.vehicle.AbstractMinecartContainer)) return;
        
        // Resets the stillness counters so movement detection starts fresh from this checkpoint.
        waitingForMinecart = true;
        needsPushMinecart = false;
        minecartStationaryTicks = 0;
        lastMinecartPos = null;
        ticksSinceMinecartTrigger = 0;
        
    }
    
    /**
     * Trigger delivery of slot pallets when section is complete.
     * Only miners without a special role that carry items are sent to unload.
     */
    private void triggerSectionCompletePalletDelivery() {
        if (shaftId == null || mineBlockPos == null) return;
        
        if (!(level() instanceof ServerLevel serverLevel)) return;
        
        MineBlockEntity mine = getLoadedMineBlockEntity();
        if (mine == null) return;
        
        MineBlockEntity.ShaftData shaft = mine.getShaft(shaftId);
        if (shaft == null || shaft.assignedMiners == null) return;
        
        for (UUID minerUUID : shaft.assignedMiners) {
            Entity entity = serverLevel.getEntity(minerUUID);
            if (entity instanceof MinerEntity miner) {
                // Only miners whose special role is 0 are asked to unload, and only if they carry
                // something.
                boolean deliversItems = miner.getSpecialRole() == 0;
                
                if (deliversItems && miner.hasItemsToUnload()) {
                    miner.setNeedsUnload(true);
                    IntelligentVillagers.LOGGER.debug("Section complete: Miner {} triggered for pallet delivery", miner.getId());
                }
            }
        }
    }
    
    /**
     * Count total mined blocks in miner's inventory.
     */
    private int countMinedBlocks() {
        int count = 0;
        SimpleContainer inv = getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (!stack.isEmpty() && isMinedBlock(stack)) {
                count += stack.getCount();
            }
        }
        return count;
    }
    
    /**
     * Check if an item is a mined block (stone types).
     */
    private boolean isMinedBlock(ItemStack stack) {
        // Only these natural stone and soil items count as mined blocks; ores and other drops are
        // not included.
        return stack.is(Items.COBBLESTONE) ||
               stack.is(Items.STONE) ||
               stack.is(Items.ANDESITE) ||
               stack.is(Items.DIORITE) ||
               stack.is(Items.GRANITE) ||
               stack.is(Items.COBBLED_DEEPSLATE) ||
               stack.is(Items.DEEPSLATE) ||
               stack.is(Items.TUFF) ||
               stack.is(Items.CALCITE) ||
               stack.is(Items.DIRT) ||
               stack.is(Items.GRAVEL) ||
               stack.is(Items.SAND) ||
               stack.is(Items.NETHERRACK) ||
               stack.is(Items.BASALT) ||
               stack.is(Items.BLACKSTONE);
    }
    
    /**
     * Spawn chest minecart at station for Level 2 transport.
     * Only the lead miner spawns the cart; a cart already registered for the shaft is reused.
     */
    private void spawnMinecartAtStation() {
        if (!hasChestMinecart || start == null || level().isClientSide) return;
        if (!isLeadMiner()) return;
        
        if (shaftId != null && level() instanceof ServerLevel sl) {
            ShaftRegistry registry = ShaftRegistry.get(sl);
            ShaftRegistry.ShaftProgress progress = registry.getShaftProgress(shaftId);
            // A cart already recorded for the shaft is reused and the item is still consumed, so
            // every miner holding one gives it up.
            if (progress != null && progress.minecartEntityId != -1) {
                minecartId = progress.minecartEntityId;
                hasChestMinecart = false;
                consumeChestMinecartFromInventory();
                return;
            }
        }
        
        hasChestMinecart = false;
        consumeChestMinecartFromInventory();
        
        int goalY = start.getY() + targetDepth;
        Direction dir = getDirection();
        // The new cart is placed 5 blocks out, one past the station rail, and pushed at 0.5 along
        // the tunnel so it heads away from the station.
        BlockPos spawnPos = new BlockPos(start.getX(), goalY, start.getZ()).relative(dir, 5);
        
        // Spawn the mod's chest minecart
        com.fenravan.iv.world.entity.ModChestMinecartEntity minecart = 
            new com.fenravan.iv.world.entity.ModChestMinecartEntity(level(), 
                spawnPos.getX() + 0.5, spawnPos.getY() + 0.1, spawnPos.getZ() + 0.5);
        level().addFreshEntity(minecart);
        minecartId = minecart.getId();
        minecartAtMiner = false;
        minecart.setDeltaMovement(dir.getStepX() * 0.5, 0, dir.getStepZ() * 0.5);
    }
    
    /**
     * Spawn horse with mining cart at station for Level 1 transport.
     * Registers with shaft data so all miners can share the same cart.
     */
    private void spawnHorseCartAtStation() {
        if (!hasHorseCart || level().isClientSide) return;
        
        if (shaftId != null && mineBlockPos != null) {
            MineBlockEntity mineBlock = getLoadedMineBlockEntity();
            if (mineBlock != null) {
                MineBlockEntity.ShaftData shaftData = mineBlock.getShaft(shaftId);
                // A registered cart id that no longer resolves to a living cart is cleared
                // together with its horse id before a replacement is made.
                if (shaftData != null && shaftData.horseCartEntityId != -1) {
                    Entity existingCartEntity = level().getEntity(shaftData.horseCartEntityId);
                    if (existingCartEntity instanceof CartEntity existingCart && existingCart.isAlive()) {
                        IntelligentVillagers.LOGGER.debug("Miner {} - Shaft already has living cart (id={}), not spawning new one", 
                            getId(), shaftData.horseCartEntityId);
                        horseCartId = shaftData.horseCartEntityId;
                        return;
                    }
                    IntelligentVillagers.LOGGER.debug("Miner {} - Registered cart (id={}) is gone, clearing and spawning new one", 
                        getId(), shaftData.horseCartEntityId);
                    shaftData.horseCartEntityId = -1;
                    shaftData.horseEntityId = -1;
                    mineBlock.setChanged();
                }
            }
        }
        
        hasHorseCart = false;
        consumeFromInventory(ModItems.SMALL_TRANSPORT_CART.get(), 1);
        
        // Unlike the minecart path, start is not checked for null here, so callers must have set
        // it.
        int goalY = start.getY() + targetDepth;
        Direction dir = getDirection();
        BlockPos spawnPos = new BlockPos(start.getX(), goalY, start.getZ()).relative(dir, 4);
        
        CartEntity cart = new CartEntity(level(), 
            spawnPos.getX() + 0.5, spawnPos.getY() + 0.1, spawnPos.getZ() + 0.5,
            CartEntity.CartType.SMALL_TRANSPORT);
        level().addFreshEntity(cart);
        horseCartId = cart.getId();
        
        // Horse is placed 2 blocks back toward the shaft from the cart so it stands in front of
        // the cart's pull direction.
        BlockPos horseSpawnPos = spawnPos.relative(dir, -2);
        Horse horse = new Horse(EntityType.HORSE, level());
        horse.setPos(horseSpawnPos.getX() + 0.5, horseSpawnPos.getY(), horseSpawnPos.getZ() + 0.5);
        horse.setTamed(true);
        horse.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.22);
        level().addFreshEntity(horse);
        cart.attachToHorse(horse);
        // Both ids are written to the shaft so other miners reuse this cart rather than spawning
        // their own.
        if (shaftId != null && mineBlockPos != null) {
            MineBlockEntity mineBlock = getLoadedMineBlockEntity();
            if (mineBlock != null) {
                MineBlockEntity.ShaftData shaftData = mineBlock.getShaft(shaftId);
                if (shaftData != null) {
                    shaftData.horseCartEntityId = horseCartId;
                    shaftData.horseEntityId = horse.getId();
                    mineBlock.setChanged();
                    IntelligentVillagers.LOGGER.debug("Miner {} registered horse cart (id={}) and horse (id={}) with shaft {}", 
                        getId(), horseCartId, horse.getId(), shaftId);
                }
            }
        }
        
        IntelligentVillagers.LOGGER.debug("Miner {} spawned horse cart (id={}) with horse at station", 
            getId(), horseCartId);
        reportStatus("Placed horse cart at mining station");
    }
    
    private void findExistingHorseCart() {
        if (start == null || level().isClientSide) return;
        
        if (shaftId != null && mineBlockPos != null) {
            MineBlockEntity mineBlock = getLoadedMineBlockEntity();
            if (mineBlock != null) {
                MineBlockEntity.ShaftData shaftData = mineBlock.getShaft(shaftId);
                if (shaftData != null && shaftData.horseCartEntityId != -1) {
                    Entity cartEntity = level().getEntity(shaftData.horseCartEntityId);
                    if (cartEntity instanceof CartEntity cart && cart.isAlive()) {
                        horseCartId = shaftData.horseCartEntityId;
                        IntelligentVillagers.LOGGER.debug("Miner {} using registered horse cart (id={}) from shaft", 
                            getId(), horseCartId);
                    } else {
                        int staleCartId = shaftData.horseCartEntityId;
                        shaftData.horseCartEntityId = -1;
                        shaftData.horseEntityId = -1;
                        mineBlock.setChanged();
                        IntelligentVillagers.LOGGER.debug("Miner {} - Registered cart (id={}) no longer exists, cleared registration", 
                            getId(), staleCartId);
                    }
                }
            }
        }
        return;
    }
    
    private void findExistingMinecartOnRails() {
        if (start == null || level().isClientSide) return;
        Direction dir = getDirection();
        int goalY = start.getY() + targetDepth;
        BlockPos shaftBottom = new BlockPos(start.getX(), goalY, start.getZ());
        // Search reaches at least 100 blocks, or 20 past current progress when that is further;
        // e.g. progressed=150 searches 170 blocks.
        int searchLength = Math.max(progressed + 20, 100);
        // Only the axis of the facing direction is extended, on the side the tunnel runs; the
        // other axis keeps the 5-block margin either side.
        int minX = shaftBottom.getX() - 5 + Math.min(0, dir.getStepX() * searchLength);
        int maxX = shaftBottom.getX() + 5 + Math.max(0, dir.getStepX() * searchLength);
        int minZ = shaftBottom.getZ() - 5 + Math.min(0, dir.getStepZ() * searchLength);
        int maxZ = shaftBottom.getZ() + 5 + Math.max(0, dir.getStepZ() * searchLength);
        
        // Vertical window spans two blocks below to three above the tunnel floor to catch carts on
        // slopes or slightly displaced.
        AABB searchBox = new AABB(minX, goalY - 2, minZ, maxX, goalY + 3, maxZ);
        
        // The mod's chest cart is preferred; vanilla chest carts are used only when none of the
        // mod's carts are present.
        List<ModChestMinecartEntity> modMinecarts = level().getEntitiesOfClass(ModChestMinecartEntity.class, searchBox);
        if (!modMinecarts.isEmpty()) {
            // When several carts are inside the box the first one returned is taken; no ordering
            // is applied.
            ModChestMinecartEntity foundCart = modMinecarts.get(0);
            minecartId = foundCart.getId();
            minecartAtMiner = false;
            return;
        }
        
        List<net.minecraft.world.entity.vehicle.MinecartChest> vanillaMinecarts = 
            level().getEntitiesOfClass(net.minecraft.world.entity.vehicle.MinecartChest.class, searchBox);
        if (!vanillaMinecarts.isEmpty()) {
            net.minecraft.world.entity.vehicle.MinecartChest foundCart = vanillaMinecarts.get(0);
            minecartId = foundCart.getId();
            minecartAtMiner = false;
        }
    }

    private void initializeStopBlockPositions(Direction dir, int goalY) {
        if (syncStopBlocksFromShaftData()) {
            return;
        }
        BlockPos shaftBottom = new BlockPos(start.getX(), goalY, start.getZ());
        // Default first stop block is 3 blocks along the facing direction from the shaft bottom,
        // one before the station rail.
        firstStopBlockPos = shaftBottom.relative(dir, 3).immutable();
        syncStopBlockFromWorld(dir);
    }
    private boolean syncStopBlocksFromShaftData() {
        if (shaftId == null) return false;
        
        if (level() instanceof ServerLevel serverLevel) {
            try {
                ShaftRegistry registry = ShaftRegistry.get(serverLevel);
                ShaftRegistry.ShaftProgress progress = registry.getShaftProgress(shaftId);
                if (progress != null) {
                    // Registry values fill firstStopBlockPos only when it is still unset, so a
                    // locally known position is never overwritten.
                    if (progress.firstStopBlockPos != null && firstStopBlockPos == null) {
                        firstStopBlockPos = progress.firstStopBlockPos.immutable();
                    }
                    // A saved last stop block is taken only if its chunk is loaded and the block
                    // there is still a miner stop block.
                    if (progress.lastStopBlockPos != null && level().isLoaded(progress.lastStopBlockPos)) {
                        BlockState st = level().getBlockState(progress.lastStopBlockPos);
                        if (st.is(ModBlocks.MINER_STOP.get())) {
                            lastStopBlockPos = progress.lastStopBlockPos.immutable();
                        }
                    }
                    if (progress.minecartEntityId != -1 && minecartId == -1) {
                        minecartId = progress.minecartEntityId;
                    }
                    
                    // The registry's station flag is trusted only if the unload station is
                    // actually complete now; a stale true is cleared both in the registry and in
                    // the local copy.
                    boolean registryStationComplete = progress.stationCreated && isCurrentUnloadStationComplete();
                    if (progress.stationCreated && !registryStationComplete) {
                        registry.setStationCreated(shaftId, false);
                        progress.stationCreated = false;
                    } else if (registryStationComplete && !stationCreated) {
                        stationCreated = true;
                    }
                    
                    // Pending stone resupply or pallet containers hold the miner in the init phase
                    // even when the station is done.
                    boolean hasPendingGatheringContract = stoneResupplyRequired || 
                                                          palletContainersRequiredForResume > 0;
                    
                    // Only leave the init phase when the shaft's transport level has its materials.
                    if (workPhase == 0 && active && registryStationComplete && !hasPendingGatheringContract) {
                        // Leaving init needs a pickaxe and at least two torches as well as
                        // transport for the shaft's level.
                        if (equippedPickaxe != null && torches >= 2) {
                            int transportLevel = 0;
                            if (shaftId != null) {
                                MineBlockEntity mine = getLoadedMineBlockEntity();
                                if (mine != null) {
                                    transportLevel = mine.getShaftTransportLevel(shaftId);
                                }
                            }
                            
                            // Level 1 needs a horse cart in hand or already placed, level 2 a
                            // chest minecart in hand or placed, level 3 at least 8 conveyor belts;
                            // any other level needs nothing.
                            boolean hasTransportMaterials = switch(transportLevel) {
                                case 1 -> hasHorseCart || horseCartId != -1;
                                case 2 -> hasChestMinecart || minecartId != -1;
                                case 3 -> getConveyorBelts() >= 8;
                                default -> true;
                            };
                            
                            if (!hasTransportMaterials) {
                                IntelligentVillagers.LOGGER.debug("Miner {} NOT syncing to tunnel phase - missing transport materials for Level {}", 
                                    getId(), transportLevel);
                            } else {
                                // Tunnel progress exists only when the registry end position
                                // differs from its start; otherwise digging resumes at the shaft
                                // phase.
                                boolean hasTunnelProgress = progress.currentEndPos != null && 
                                                           !progress.currentEndPos.equals(progress.startPos);
                                if (hasTunnelProgress) {
                                    setWorkPhase(2);
                                    currentDigPos = progress.currentEndPos.immutable();
                                    IntelligentVillagers.LOGGER.debug("Miner {} synced to tunneling phase from ShaftRegistry", getId());
                                } else {
                                    setWorkPhase(1);
                                    IntelligentVillagers.LOGGER.debug("Miner {} synced to shaft digging phase from ShaftRegistry", getId());
                                }
                            }
                        }
                    }
                    
                    // True means at least one stop position is known, which lets callers skip
                    // placing a default first stop.
                    if (lastStopBlockPos != null || firstStopBlockPos != null) {
                        return true;
                    }
                }
            } catch (Exception e) {
            }
        }
        
        // Falls back to the mine block's shaft data when the registry gave no stop positions or
        // was unavailable.
        if (mineBlockPos == null) return false;
        try {
            MineBlockEntity mine = getLoadedMineBlockEntity();
            if (mine == null) return false;
            
            MineBlockEntity.ShaftData shaft = mine.getShaft(shaftId);
            if (shaft == null) return false;
            
            if (shaft.firstStopBlockPos != null && firstStopBlockPos == null) {
                firstStopBlockPos = shaft.firstStopBlockPos.immutable();
            }
            
            // Unlike the registry path, the fallback reports success only for a confirmed last
            // stop block, not for a first stop alone.
            if (shaft.lastStopBlockPos != null && level().isLoaded(shaft.lastStopBlockPos)) {
                BlockState st = level().getBlockState(shaft.lastStopBlockPos);
                if (st.is(ModBlocks.MINER_STOP.get())) {
                    lastStopBlockPos = shaft.lastStopBlockPos.immutable();
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    private void syncStopBlockFromWorld(Direction dir) {
        if (start == null) return;
        
        syncStopBlocksFromShaftData();
        
        BlockPos furthestStopBlock = null;
        int goalY = start.getY() + targetDepth;
        BlockPos shaftBottom = new BlockPos(start.getX(), goalY, start.getZ());
        BlockPos scanStart = shaftBottom.relative(dir, 4);
        
        // Scans at most 151 blocks out from the station rail and stops at the first unloaded
        // chunk.
        for (int dist = 0; dist <= 150; dist++) {
            BlockPos checkPos = scanStart.relative(dir, dist);
            if (!level().isLoaded(checkPos)) break;
            
            BlockState state = level().getBlockState(checkPos);
            
            // Track the furthest stop block, but skip the first one
            if (state.is(ModBlocks.MINER_STOP.get()) && !checkPos.equals(firstStopBlockPos)) {
                furthestStopBlock = checkPos.immutable();
            }
            
            // The scan ends at the first block that is not rail, powered rail, stop block or air,
            // which marks the end of the laid track.
            if (!state.is(net.minecraft.world.level.block.Blocks.RAIL) && 
                !state.is(net.minecraft.world.level.block.Blocks.POWERED_RAIL) && 
                !state.is(ModBlocks.MINER_STOP.get()) &&
                !state.isAir()) {
                break;
            }
        }
        
        if (furthestStopBlock != null) {
            if (lastStopBlockPos == null || !lastStopBlockPos.equals(furthestStopBlock)) {
                lastStopBlockPos = furthestStopBlock;
            }
        }
    }
}
