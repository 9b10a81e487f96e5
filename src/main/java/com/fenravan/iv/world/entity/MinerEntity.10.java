package com.fenravan.iv.world.entity;

import com.fenravan.iv.IntelligentVillagers;
import com.fenravan.iv.pathfinding.WorkerLadderHelper;
import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.registry.ModEntities;
import com.fenravan.iv.registry.ModItems;
import com.fenravan.iv.tts.CitizenSpeechSystem;
import com.fenravan.iv.world.entity.cart.CartEntity;
import com.fenravan.iv.world.level.block.ConveyorBeltBlock;
import com.fenravan.iv.world.level.block.MinerUnloadBlock;
import com.fenravan.iv.world.level.block.PrimitiveUnloadCraneBlock;
import com.fenravan.iv.world.level.block.RoboticUnloadStationBlock;
import com.fenravan.iv.world.level.block.entity.MineBlockEntity;
import com.fenravan.iv.world.shaft.ShaftRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.PoweredRailBlock;
import net.minecraft.world.level.block.RailBlock;
import net.minecraft.world.level.block.state.BlockState;

public class MinerEntity extends BaseWorkerEntity implements MenuProvider {

    // ========== MINING STATE ==========
    private BlockPos start = null;            // Start position of the current shaft
    private int targetDepth = -32;            // How deep to mine
    private int tunnelDir = 0;
    private Direction ladderFace = Direction.NORTH; // Face adjacent ladders should use

    // ========== INVENTORY TRACKING ==========
    private int ladders = 0;
    private int rails = 0;
    private int poweredRails = 0;
    private int redstoneTorches = 0;
    private int saddles = 0;
    private int minerStopBlocks = 0;
    private int minerUnloadBlocks = 0;
    private int minerContainerPallets = 0;
    private int primitiveUnloadCranes = 0;  // Level 1 crane
    private int roboticUnloadStations = 0;  // Level 3 unload station
    
    // ========== UNLOAD STATION STATE ==========
    private BlockPos stationPos = null;       // Position of unload station
    private boolean stationCreated = false;   // Whether station has been built
    private boolean hasHorseCart = false;     // Has horse+cart ready for station
    private int horseCartId = -1;             // Entity ID if horse+cart spawned
    private int conveyorBelts = 0;            // Conveyor belt segments
    private BlockPos lastStopBlockPos = null; // Most recently built stop block position
    private BlockPos firstStopBlockPos = null; // First stop block in transport network
    
    // ========== SHAFT TRACKING ==========
    private String shaftId = null;            // Current shaft ID from mine system
    private BlockPos mineBlockPos = null;     // Reference to mine block entity
    
    // ========== PALLET AREA CACHING ==========
    private BlockPos palletAreaStart = null;  // Cached start position for pallet area
    private int palletContainersRequiredForResume = 0; // Last pallet-space shortage that should resume the task

    /**
     * Builds or repairs the unload station at the shaft bottom and returns early whenever
     * something is missing or blocked, so it is meant to be called again on later ticks. Every
     * early return leaves stationCreated false, so the next call checks the layout and retries.
     * Items already placed stay in the world and are not counted again, because each step first
     * checks the block that is there.
     */
    private void createUnloadStation() {
        // The null check covers stationPos only, but the method reads start right away, so start
        // must also be set before this runs.
        if (stationPos == null || level().isClientSide) return;
        
        // Station is at the bottom of the shaft
        int shaftY = start.getY() + targetDepth;
        BlockPos shaftBottomBlock = new BlockPos(start.getX(), shaftY, start.getZ());
        
        // Layout along shaft direction:
        // Pos 0: shaft bottom (ladder)
        // Pos 3: Miner Stop Block (transport level 2+)
        // Pos 4-6: rail, powered rail, rail (transport level 2) or conveyors (transport level 3)
        // Beside pos 4: unload block, followed by the container blocks further to the right
        
        Direction dir = getDirection();
        // Every position below is measured from the shaft bottom along getDirection(), so the
        // whole layout turns with the miner's facing. "east" means clockwise from that facing, not
        // world east.
        BlockPos stopBlockPosCalc = shaftBottomBlock.relative(dir, 3);
        Direction east = dir.getClockWise();
        BlockPos craneOrUnloadPos = shaftBottomBlock.relative(dir, 4); // Rail (Level 2) or conveyor (Level 3) at pos 4
        BlockPos railOrUnloadPos = shaftBottomBlock.relative(dir, 5); // Powered Rail (Level 2) or conveyor (Level 3)
        BlockPos stationOrRailPos = shaftBottomBlock.relative(dir, 6); // Rail (Level 2) or conveyor (Level 3)
        BlockPos stationBlockPos = craneOrUnloadPos.relative(east); // Unload block beside pos 4
        
        // Get current transport level to check if station already exists
        int currentTransportLevel = 0;
        int currentUnloadLevel = 0;
        // With no shaftId, the defaults apply: transport 0, unload 0 and a single container slot.
        int currentContainerLevel = 1;
        if (shaftId != null) {
            MineBlockEntity mine = getLoadedMineBlockEntity();
            // If the mine block entity is not loaded, the method gives up without building.
            // Otherwise, building from the default levels could place the wrong station type for a
            // shaft that has a higher level.
            if (mine == null) {
                stationCreated = false;
                reportStatus("Mine block data unavailable - waiting before station construction");
                return;
            }
            currentTransportLevel = mine.getShaftTransportLevel(shaftId);
            currentUnloadLevel = mine.getShaftUnloadStationLevel(shaftId);
            currentContainerLevel = mine.getShaftContainerSize(shaftId);
        }
        
        boolean stationAlreadyExists = isUnloadStationComplete(
            stopBlockPosCalc,
            craneOrUnloadPos,
            railOrUnloadPos,
            stationOrRailPos,
            stationBlockPos,
            east,
            currentTransportLevel,
            currentUnloadLevel,
            currentContainerLevel
        );
        
        // This is the only path that skips work completely. A station counts as existing only when
        // the stored flag says so and the world check agrees.
        if (stationCreated && stationAlreadyExists) {
            IntelligentVillagers.LOGGER.debug("Miner {} - station already exists at {}", getId(), stopBlockPosCalc);
            return;
        }
        
        // The flag was set but blocks are missing, for example because they were broken. The local
        // flag and the registry flag are both cleared so that neither one reports a station that
        // is not there.
        if (stationCreated && !stationAlreadyExists) {
            // Station was marked as created but is incomplete: reset flag and rebuild
            IntelligentVillagers.LOGGER.warn("Miner {} - stationCreated=true but station incomplete near {}. Building now...", getId(), stopBlockPosCalc);
            stationCreated = false;
            if (shaftId != null && level() instanceof ServerLevel sl) {
                ShaftRegistry.get(sl).setStationCreated(shaftId, false);
            }
        }
        
        IntelligentVillagers.LOGGER.debug("Miner {} creating unload station at shaft bottom Y={}", getId(), shaftY);
        
        // Sync counters from actual inventory
        syncCountersFromInventory();
        
        // Check what we need based on transport level
        int needStopBlocks = currentTransportLevel >= 2 && 
                                !level().getBlockState(stopBlockPosCalc).is(ModBlocks.MINER_STOP.get()) ? 1 : 0;
        
        int needRails = 0;
        int needPoweredRails = 0;
        int needRedstoneTorches = 0;
        int needConveyors = 0;
        
        // Level 2 needs rails at pos 4 and 6, a powered rail at pos 5 and a redstone torch beside it
        if (currentTransportLevel == 2) {
            // The "need" values count only slots that are not already correct, so a partly built
            // station asks only for the pieces that are missing.
            if (!level().getBlockState(craneOrUnloadPos).is(Blocks.RAIL)) needRails++;
            if (!level().getBlockState(railOrUnloadPos).is(Blocks.POWERED_RAIL)) needPoweredRails++;
            if (!level().getBlockState(stationOrRailPos).is(Blocks.RAIL)) needRails++;
            BlockPos redstoneTorchPos = railOrUnloadPos.relative(east);
            BlockState redstoneTorchState = level().getBlockState(redstoneTorchPos);
            if (!redstoneTorchState.is(Blocks.REDSTONE_TORCH)
                    && !redstoneTorchState.is(Blocks.REDSTONE_WALL_TORCH)) {
                needRedstoneTorches++;
                // If the torch slot holds something other than air, the method stops instead of
                // mining it. That block could be something the player put there.
                if (!redstoneTorchState.isAir()) {
                    reportStatus("Redstone torch spot blocked at " + redstoneTorchPos.toShortString());
                    return;
                }
            }
        } else if (currentTransportLevel == 3) {
            // Level 3 needs conveyors at pos 4, 5, 6
            if (!level().getBlockState(craneOrUnloadPos).is(ModBlocks.CONVEYOR_BELT.get())) needConveyors++;
            if (!level().getBlockState(railOrUnloadPos).is(ModBlocks.CONVEYOR_BELT.get())) needConveyors++;
            if (!level().getBlockState(stationOrRailPos).is(ModBlocks.CONVEYOR_BELT.get())) needConveyors++;
        }

        int needContainerBlocks = 0;
        // Container slots start one block east of the unload block. With containerSize 3, they are
        // at east+1, +2 and +3 from stationBlockPos.
        for (int i = 0; i < currentContainerLevel; i++) {
            BlockPos containerPos = stationBlockPos.relative(east, 1 + i);
            if (!level().getBlockState(containerPos).is(ModBlocks.MINER_CONTAINER.get())) {
                needContainerBlocks++;
            }
        }
        
        // Check if we have materials
        BlockState unloadState = level().getBlockState(stationBlockPos);
        
        // All material checks run before anything in the world is changed. A shortage makes the
        // method return before any digging or placing happens.
        if (needStopBlocks > minerStopBlocks) {
            reportMissingItem("Miner Stop Block - needed for station creation");
            return;
        }
        
        if (needRails > rails) {
            reportMissingItem("Rails(" + rails + "/" + needRails + ") - needed for station creation");
            return;
        }
        
        if (needPoweredRails > poweredRails) {
            reportMissingItem("Powered Rail - needed for station creation");
            return;
        }
        
        if (needRedstoneTorches > redstoneTorches) {
            reportMissingItem("Redstone Torch - needed for station creation");
            return;
        }
        
        if (needConveyors > conveyorBelts) {
            reportMissingItem("Conveyor Belts(" + conveyorBelts + "/" + needConveyors + ") - needed for station creation");
            return;
        }
        
        if (needContainerBlocks > minerContainerPallets) {
            // Max keeps the largest shortage seen, so resuming waits until there are enough
            // containers for the biggest layout that was requested.
            setPalletContainersRequiredForResume(Math.max(palletContainersRequiredForResume, needContainerBlocks));
            reportMissingItem("Miner Container(" + minerContainerPallets + "/" + needContainerBlocks + ") - needed for station creation");
            return;
        }
        
        // Check that we have the unload block for our level
        // Level 1: Primitive Unload Crane, Level 2: Miner Unload Block, Level 3: Robotic Unload Station
        boolean hasCorrectUnloadBlock = isUnloadBlockForLevel(unloadState, currentUnloadLevel);
        // Unload level 0 matches none of these branches, so it never blocks here.
        if (!hasCorrectUnloadBlock) {
            // Check if we have the right items for our level
            if (currentUnloadLevel == 1 && primitiveUnloadCranes < 1) {
                reportMissingItem("Primitive Unload Crane - needed for station creation");
                return;
            } else if (currentUnloadLevel == 2 && minerUnloadBlocks < 1) {
                reportMissingItem("Miner Unload Block - needed for station creation");
                return;
            } else if (currentUnloadLevel == 3 && roboticUnloadStations < 1) {
                reportMissingItem("Robotic Unload Station - needed for station creation");
                return;
            }
        }
        
        // Clear a 3-wide, 3-high passage from the shaft bottom to pos 6 and give it a floor
        // Start from shaftBottomBlock (where ladder is)
        for (int d = 0; d <= 6; d++) {
            BlockPos trackCenterPos = shaftBottomBlock.relative(dir, d);
            for (int s = -1; s <= 1; s++) {
                BlockPos trackPos = trackCenterPos.relative(east, s);

                // Clear space in front
                for (int up = 0; up < 3; up++) {
                    BlockPos clearPos = trackPos.above(up);
                    BlockState clearState = level().getBlockState(clearPos);
                    if (!clearState.isAir() && !isPlacedBlock(clearState)
                            && !clearState.is(Blocks.LADDER)
                            && canMineBlock(clearPos)) {
                        level().destroyBlock(clearPos, true, this);
                    }
                }

                // Ensure solid ground under the tunnel.
                BlockPos groundPos = trackPos.below();
                // Missing or soft floor is replaced with cobblestone so that the worker, the rails
                // and the carts have solid footing.
                if (!level().getBlockState(groundPos).isFaceSturdy(level(), groundPos, Direction.UP)) {
                    level().setBlock(groundPos, Blocks.COBBLESTONE.defaultBlockState(), 3);
                }
            }
        }

        // Pos 0: ladder at the shaft bottom, backed by a solid wall
        BlockPos ladderBottomPos = shaftBottomBlock;
        BlockPos bottomWall = ladderBottomPos.relative(ladderFace.getOpposite());
        // A ladder needs a sturdy face on the wall behind it. Stone is placed there first, before
        // the ladder, because otherwise the ladder cannot be attached.
        if (!level().getBlockState(bottomWall).isFaceSturdy(level(), bottomWall, ladderFace)) {
            level().setBlock(bottomWall, Blocks.STONE.defaultBlockState(), 3);
        }
        if (!level().getBlockState(ladderBottomPos).is(Blocks.LADDER)) {
            if (ladders <= 0) {
                reportMissingItem("Ladder - needed for shaft access");
                return;
            }

            BlockState bottomLadderPosState = level().getBlockState(ladderBottomPos);
            if (!bottomLadderPosState.isAir()
                    && !bottomLadderPosState.canBeReplaced()
                    && !clearMineableSpotForPlacement(ladderBottomPos, "Ladder spot")) {
                return;
            }
            WorkerLadderHelper ladderHelper = getLadderHelper();
            ladderHelper.setLadderColumnBase(shaftBottomBlock);
            ladderHelper.setLadderWallDirection(ladderFace.getOpposite());
            if (!ladderHelper.placePermanentLadderAt(ladderBottomPos)) {
                reportMissingItem("Safe supported ladder position - shaft station blocked");
                // Counters are synced again after the helper runs, because the helper may or may
                // not have used a ladder from the inventory.
                syncCountersFromInventory();
                return;
            }
            syncCountersFromInventory();
        }
        
        // Pos 3: 3-wide floor and Miner Stop Block for Level 2+ transport
        BlockPos stopBlockPos = shaftBottomBlock.relative(dir, 3);
        placeFloor3Wide(stopBlockPos, east);
        if (currentTransportLevel >= 2) {
            BlockState stopPosState = level().getBlockState(stopBlockPos);
            if (!stopPosState.is(ModBlocks.MINER_STOP.get())) {
                if (minerStopBlocks <= 0) {
                    reportMissingItem("Miner Stop Block - needed for station creation");
                    return;
                }
                // Only transport blocks this code manages are cleared here. If the helper refuses,
                // the method stops so that nothing foreign gets overwritten.
                if (!stopPosState.isAir() && !clearManagedTransportBlockForReplacement(stopBlockPos)) {
                    return;
                }
                // The counter and the inventory are both reduced before the block is placed, so a
                // retry never places a block for free.
                minerStopBlocks--;
                consumeFromInventory(ModItems.MINER_STOP.get(), 1);
                level().setBlock(stopBlockPos, ModBlocks.MINER_STOP.get().defaultBlockState(), 3);
            }
            
            // Store as first stop block
            firstStopBlockPos = stopBlockPos.immutable();
            
            // Register in shaft registry
            if (shaftId != null && level() instanceof ServerLevel sl) {
                ShaftRegistry registry = ShaftRegistry.get(sl);
                registry.setFirstStopBlock(shaftId, stopBlockPos);
            }
        }
        
        // Pos 4: 3-wide floor, then the unload block beside it
        placeFloor3Wide(craneOrUnloadPos, east);
        BlockPos craneFloorPos = stationBlockPos.below();
        if (!level().getBlockState(craneFloorPos).isFaceSturdy(level(), craneFloorPos, Direction.UP)) {
            level().setBlock(craneFloorPos, Blocks.COBBLESTONE.defaultBlockState(), 3);
        }
        BlockState craneState = level().getBlockState(stationBlockPos);
        boolean correctLevelUnloadPresent = isUnloadBlockForLevel(craneState, currentUnloadLevel);
        // A wrong-level unload block or some other block must be cleared before the correct one
        // can go in. If it cannot be cleared, the station stays unbuilt for now.
        if (!correctLevelUnloadPresent && !craneState.isAir()
                && !clearUnloadSpotForReplacement(stationBlockPos, craneState)) {
            return;
        }
        
        if (currentUnloadLevel == 0) {
            // Level 0: No unload block needed - direct pallet delivery
            IntelligentVillagers.LOGGER.debug("Miner {} Level 0: No unload block needed, using direct pallet delivery", getId());
        } else if (correctLevelUnloadPresent) {
            IntelligentVillagers.LOGGER.debug("Miner {} unload block already matches level {}", getId(), currentUnloadLevel);
        } else if (currentUnloadLevel == 1) {
            // Level 1: Place Primitive Unload Crane
            if (primitiveUnloadCranes > 0) {
                primitiveUnloadCranes--;
                consumeFromInventory(ModItems.PRIMITIVE_UNLOAD_CRANE.get(), 1);
                Direction facing = dir;
                // The unload block faces along the shaft direction. The same facing is used for
                // all three levels.
                level().setBlock(stationBlockPos, ModBlocks.PRIMITIVE_UNLOAD_CRANE.get().defaultBlockState()
                    .setValue(PrimitiveUnloadCraneBlock.FACING, facing), 3);
                IntelligentVillagers.LOGGER.debug("Miner {} placed Primitive Unload Crane at {}", getId(), stationBlockPos);
            }
        } else if (currentUnloadLevel == 2) {
            // Level 2: Place Miner Unload Block
            if (minerUnloadBlocks > 0) {
                minerUnloadBlocks--;
                consumeFromInventory(ModItems.MINER_UNLOAD.get(), 1);
                Direction facing = dir;
                level().setBlock(stationBlockPos, ModBlocks.MINER_UNLOAD.get().defaultBlockState()
                    .setValue(MinerUnloadBlock.FACING, facing), 3);
            }
        } else if (currentUnloadLevel == 3) {
            // Level 3: Place Robotic Unload Station
            if (roboticUnloadStations > 0) {
                roboticUnloadStations--;
                consumeFromInventory(ModItems.ROBOTIC_UNLOAD_STATION.get(), 1);
                Direction facing = dir;
                level().setBlock(stationBlockPos, ModBlocks.ROBOTIC_UNLOAD_STATION.get().defaultBlockState()
                    .setValue(RoboticUnloadStationBlock.FACING, facing), 3);
            }
        }
        
        // This loop also ends when the containers run out, but the shortage was already checked
        // above. Slots that already hold a container are skipped without using one up.
        for (int i = 0; i < currentContainerLevel && minerContainerPallets > 0; i++) {
            BlockPos containerPos = stationBlockPos.relative(east, 1 + i);
            BlockPos containerFloorPos = containerPos.below();
            if (!level().getBlockState(containerFloorPos).isFaceSturdy(level(), containerFloorPos, Direction.UP)) {
                level().setBlock(containerFloorPos, Blocks.COBBLESTONE.defaultBlockState(), 3);
            }
            BlockState containerPosState = level().getBlockState(containerPos);
            if (!containerPosState.isAir()
                    && !containerPosState.is(ModBlocks.MINER_CONTAINER.get())
                    && !clearContainerSpotForPlacement(containerPos)) {
                return;
            }
            if (level().getBlockState(containerPos).is(ModBlocks.MINER_CONTAINER.get())) {
                continue;
            }

            minerContainerPallets--;
            consumeFromInventory(ModItems.MINER_CONTAINER.get(), 1);
            level().setBlock(containerPos, ModBlocks.MINER_CONTAINER.get().defaultBlockState(), 3);

            // Clear four blocks of headroom above the new container.
            for (int up = 1; up <= 4; up++) {
                BlockPos upperPos = containerPos.above(up);
                BlockState upperState = level().getBlockState(upperPos);
                // Air and bedrock are skipped instead of counted as blocking, so a container right
                // under bedrock still counts as having headroom.
                if (upperState.isAir() || upperState.is(Blocks.BEDROCK)) {
                    continue;
                }
                // The method stops instead of mining the miner's own blocks or blocks it may not
                // mine. Containers already placed stay where they are.
                if (isPlacedBlock(upperState) || !canMineBlock(upperPos)) {
                    reportStatus("Container headroom blocked at " + upperPos.toShortString());
                    return;
                }
                level().destroyBlock(upperPos, true, this);
            }
        }
        // This logs the configured count, not the number placed on this call.
        IntelligentVillagers.LOGGER.debug("Miner {} placed {} container blocks at station", getId(), currentContainerLevel);
        
        if (currentTransportLevel == 0) {
            // Level 0: No transport system needed - direct pallet delivery
            IntelligentVillagers.LOGGER.debug("Miner {} Level 0: No transport system needed, using direct pallet delivery", getId());
        } else if (currentTransportLevel == 1) {
            // Transport Level 1: Horse + Cart
            // Check if a cart is already registered for this shaft
            boolean cartExistsForShaft = false;
            if (shaftId != null && mineBlockPos != null) {
                MineBlockEntity mineForCart = getLoadedMineBlockEntity();
                if (mineForCart != null) {
                    MineBlockEntity.ShaftData shaftForCart = mineForCart.getShaft(shaftId);
                    // A stored cart ID of -1 means no cart is registered. Entity IDs only exist
                    // while the world is running, so the check that the entity still exists
                    // catches carts that have despawned or been removed.
                    if (shaftForCart != null && shaftForCart.horseCartEntityId != -1) {
                        // Check if entity still exists
                        Entity cartEntity = level().getEntity(shaftForCart.horseCartEntityId);
                        if (cartEntity instanceof CartEntity) {
                            horseCartId = shaftForCart.horseCartEntityId;
                            cartExistsForShaft = true;
                            IntelligentVillagers.LOGGER.debug("Miner {} - Found registered cart (id={}) from shaft data", getId(), horseCartId);
                        } else {
                            // Entity doesn't exist anymore, clear from shaft data
                            shaftForCart.horseCartEntityId = -1;
                            shaftForCart.horseEntityId = -1;
                            mineForCart.setChanged();
                            IntelligentVillagers.LOGGER.warn("Miner {} - Registered cart entity no longer exists, cleared from shaft data", getId());
                        }
                    }
                }
            }
            
            if (!cartExistsForShaft && hasHorseCart && level() instanceof ServerLevel sl) {
                IntelligentVillagers.LOGGER.debug("Miner {} - Spawning horse cart during station creation", getId());
                
                // Spawn horse at pos 4
                BlockPos cartSpawnPos = shaftBottomBlock.relative(dir, 4);
                
                // The flag is cleared and the cart item is used up before the spawn, so each cart
                // item can only produce one horse and cart.
                hasHorseCart = false;
                consumeFromInventory(ModItems.SMALL_TRANSPORT_CART.get(), 1);
                Horse horse = new Horse(EntityType.HORSE, sl);
                // The horse is spawned at the centre of pos 4, one block up, so it stands on top
                // of the floor block instead of inside it.
                horse.setPos(cartSpawnPos.getX() + 0.5, cartSpawnPos.getY() + 1, cartSpawnPos.getZ() + 0.5);
                horse.setTamed(true);
                sl.addFreshEntity(horse);
                if (saddles > 0) {
                    // Slot 400 is passed to the horse's getSlot, and the saddle is used up only
                    // when one is available.
                    horse.getSlot(400).set(new ItemStack(Items.SADDLE));
                    saddles--;
                    consumeFromInventory(Items.SADDLE, 1);
                }
                
                // Spawn cart behind horse
                BlockPos cartPos = cartSpawnPos.relative(dir.getOpposite());
                CartEntity cart = new CartEntity(ModEntities.CART.get(), sl);
                cart.setPos(cartPos.getX() + 0.5, cartPos.getY() + 0.1, cartPos.getZ() + 0.5);
                sl.addFreshEntity(cart);
                
                cart.attachToHorse(horse);
                horseCartId = cart.getId();
                
                // Register cart in shaft data
                if (shaftId != null && mineBlockPos != null) {
                    MineBlockEntity mineForCart = getLoadedMineBlockEntity();
                    if (mineForCart != null) {
                        MineBlockEntity.ShaftData shaftForCart = mineForCart.getShaft(shaftId);
                        if (shaftForCart != null) {
                            shaftForCart.horseCartEntityId = horseCartId;
                            shaftForCart.horseEntityId = horse.getId();
                            mineForCart.setChanged();
                        }
                    }
                }
                
                IntelligentVillagers.LOGGER.debug("Miner {} - Horse cart spawned and registered (id={})", getId(), horseCartId);
            } else if (!cartExistsForShaft && horseCartId == -1) {
                // Try to find existing horse cart near station
                findExistingHorseCart();
            }
        } else if (currentTransportLevel == 2) {
            // Transport Level 2: Minecart Rails
            BlockPos firstTrackPos = craneOrUnloadPos; // Rail at pos +4
            // A missing rail here does not stop the build, because the shortage was checked
            // earlier. The "rails > 0" guard stops the counter from going negative.
            if (!level().getBlockState(firstTrackPos).is(Blocks.RAIL) && rails > 0) {
                if (!clearManagedTransportBlockForReplacement(firstTrackPos)) {
                    return;
                }
                rails--;
                consumeFromInventory(Items.RAIL, 1);
                level().setBlock(firstTrackPos, Blocks.RAIL.defaultBlockState()
                    .setValue(RailBlock.SHAPE, getRailShape(dir)), 3);
            }
            placeFloor3Wide(railOrUnloadPos, east);
            if (!level().getBlockState(railOrUnloadPos).is(Blocks.POWERED_RAIL) && poweredRails > 0) {
                if (!clearManagedTransportBlockForReplacement(railOrUnloadPos)) {
                    return;
                }
                poweredRails--;
                consumeFromInventory(Items.POWERED_RAIL, 1);
                // The powered rail is set to powered when placed, and the torch beside it keeps it
                // powered.
                level().setBlock(railOrUnloadPos, Blocks.POWERED_RAIL.defaultBlockState()
                    .setValue(PoweredRailBlock.POWERED, true)
                    .setValue(PoweredRailBlock.SHAPE, getRailShape(dir)), 3);
            }

            BlockPos poweredRailTorchPos = railOrUnloadPos.relative(east);
            BlockState poweredRailTorchState = level().getBlockState(poweredRailTorchPos);
            boolean hasPoweredRailTorch = poweredRailTorchState.is(Blocks.REDSTONE_TORCH)
                    || poweredRailTorchState.is(Blocks.REDSTONE_WALL_TORCH);
            // The torch slot is east of pos 5. If it holds something else, the build stops instead
            // of clearing it.
            if (!hasPoweredRailTorch && !poweredRailTorchState.isAir()) {
                reportStatus("Redstone torch spot blocked at " + poweredRailTorchPos.toShortString());
                return;
            }
            if (!hasPoweredRailTorch && redstoneTorches <= 0) {
                reportMissingItem("Redstone Torch - needed beside powered rail");
                return;
            }
            if (!hasPoweredRailTorch) {
                redstoneTorches--;
                consumeFromInventory(Items.REDSTONE_TORCH, 1);
                level().setBlock(poweredRailTorchPos, Blocks.REDSTONE_TORCH.defaultBlockState(), 3);
            }
            placeFloor3Wide(stationOrRailPos, east);
            if (!level().getBlockState(stationOrRailPos).is(Blocks.RAIL) && rails > 0) {
                if (!clearManagedTransportBlockForReplacement(stationOrRailPos)) {
                    return;
                }
                rails--;
                consumeFromInventory(Items.RAIL, 1);
                level().setBlock(stationOrRailPos, Blocks.RAIL.defaultBlockState()
                    .setValue(RailBlock.SHAPE, getRailShape(dir)), 3);
            }
            
        } else if (currentTransportLevel == 3) {
            // Transport Level 3: Conveyor Belts at pos 4, 5, 6
            // Pos 4: First conveyor at +4
            BlockPos conveyor1Pos = shaftBottomBlock.relative(dir, 4);
            if (!level().getBlockState(conveyor1Pos).is(ModBlocks.CONVEYOR_BELT.get()) && conveyorBelts > 0) {
                if (!clearManagedTransportBlockForReplacement(conveyor1Pos)) {
                    return;
                }
                conveyorBelts--;
                consumeFromInventory(ModItems.CONVEYOR_BELT.get(), 1);
                // Every conveyor faces back toward the shaft, the opposite of dir, so items move
                // from pos 6 toward pos 4 and the unload block beside it.
                level().setBlock(conveyor1Pos, ModBlocks.CONVEYOR_BELT.get().defaultBlockState()
                    .setValue(ConveyorBeltBlock.FACING, dir.getOpposite()), 3);
            }
            
            // Pos 5: Second conveyor at +5
            BlockPos conveyor2Pos = shaftBottomBlock.relative(dir, 5);
            placeFloor3Wide(conveyor2Pos, east);
            if (!level().getBlockState(conveyor2Pos).is(ModBlocks.CONVEYOR_BELT.get()) && conveyorBelts > 0) {
                if (!clearManagedTransportBlockForReplacement(conveyor2Pos)) {
                    return;
                }
                conveyorBelts--;
                consumeFromInventory(ModItems.CONVEYOR_BELT.get(), 1);
                level().setBlock(conveyor2Pos, ModBlocks.CONVEYOR_BELT.get().defaultBlockState()
                    .setValue(ConveyorBeltBlock.FACING, dir.getOpposite()), 3);
            }
            
            // Pos 6: Third conveyor at +6
            BlockPos conveyor3Pos = shaftBottomBlock.relative(dir, 6);
            placeFloor3Wide(conveyor3Pos, east);
            if (!level().getBlockState(conveyor3Pos).is(ModBlocks.CONVEYOR_BELT.get()) && conveyorBelts > 0) {
                if (!clearManagedTransportBlockForReplacement(conveyor3Pos)) {
                    return;
                }
                conveyorBelts--;
                consumeFromInventory(ModItems.CONVEYOR_BELT.get(), 1);
                level().setBlock(conveyor3Pos, ModBlocks.CONVEYOR_BELT.get().defaultBlockState()
                    .setValue(ConveyorBeltBlock.FACING, dir.getOpposite()), 3);
            }
        }
        
        // The station is marked as created only after every step has finished without an early
        // return. The mine data and the registry are both updated to match.
        stationCreated = true;
        markShaftStationCreatedInMineData();
        
        // Update shaft registry if on server
        if (shaftId != null && level() instanceof ServerLevel sl) {
            ShaftRegistry registry = ShaftRegistry.get(sl);
            registry.setStationCreated(shaftId, true);
        }
        
        // This resets the chain of the latest stop block. firstStopBlockPos is kept.
        lastStopBlockPos = null; // Reset stop blocks for next shaft
        
        String transportInfo = switch(currentTransportLevel) {
            case 1 -> "horse cart";
            case 2 -> "minecart rails";
            case 3 -> "conveyor belts";
            default -> "basic (self-unload)";
        };
        
        reportStatus("Created unload station with " + transportInfo);
        
        // Check if we have enough pallets for the pallet area
        syncPalletAreaFromMine();
        // The pallet area start is read from the shaft data first and is only calculated and saved
        // when it is missing, so the area stays in the same place across calls.
        BlockPos areaStart = getShaftPalletAreaStart();
        if (areaStart == null) {
            areaStart = calculatePalletAreaStart();
            setShaftPalletAreaStart(areaStart);
        }
        
        // Get pallet area dimensions from mine data or registry
        int palletAreaWidth = getShaftPalletSizeX();
        int palletAreaDepth = getShaftPalletSizeZ();
        // The number of pallets needed is width × depth. For example, a 3×4 area needs 12
        // containers.
        int requiredPallets = palletAreaWidth * palletAreaDepth;
        
        // This counts only the containers left after the station used some, so the shortage can
        // include containers that the station slots just used up.
        int totalPallets = minerContainerPallets;
        if (totalPallets < requiredPallets) {
            String botName = getWorkerName();
            if (botName == null || botName.isEmpty()) botName = "Miner";
            
            // The message is in German and is sent both as speech and as a chat line to every
            // online player. The section sign code at the start of the chat line colours it.
            String message = botName + " benötigt " + requiredPallets + " Miner Container für Pallet-Bereich (" + palletAreaWidth + "x" + palletAreaDepth + "). Habe nur " + totalPallets + ".";
            
            if (level() instanceof ServerLevel sl) {
                // broadcast via TTS
                CitizenSpeechSystem.speak(this, "System", message);
                
                // Notify all players in chat
                for (ServerPlayer p : sl.getServer().getPlayerList().getPlayers()) {
                    p.sendSystemMessage(Component.literal("§e⚠ " + message));
                }
            }
            
            IntelligentVillagers.LOGGER.debug("Miner {} station created but needs more pallets ({}/{}), requesting via TTS", 
                getId(), totalPallets, requiredPallets);
        }
        
        // Start pallet area work once the area start is known
        if (palletAreaStart != null) {
            IntelligentVillagers.LOGGER.debug("Miner " + getId() + " automatically starting pallet area work (" + 
                getShaftPalletSizeX() + "x" + getShaftPalletSizeZ() + ") at " + palletAreaStart + 
                " (pallets in inv: " + minerContainerPallets + ")");
            startPalletAreaWork();
        } else {
            IntelligentVillagers.LOGGER.warn("Miner " + getId() + " could not calculate pallet area start position!");
        }
    }
}
