package com.fenravan.iv.world.entity;

import com.fenravan.iv.IntelligentVillagers;
import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.registry.ModItems;
import com.fenravan.iv.world.level.block.MinerUnloadBlock;
import com.fenravan.iv.world.level.block.PrimitiveUnloadCraneBlock;
import com.fenravan.iv.world.level.block.RoboticUnloadStationBlock;
import com.fenravan.iv.world.level.block.entity.MineBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class MinerEntity extends BaseWorkerEntity implements MenuProvider {

  private BlockPos start = null;
  private int targetDepth = -32;

  private int minerUnloadBlocks = 0;
  private int minerContainerPallets = 0;
  private int primitiveUnloadCranes = 0;
  private int roboticUnloadStations = 0;

  private boolean stationCreated = false;

  private String shaftId = null;
  private BlockPos mineBlockPos = null;

  private boolean performingUpgrade = false;
  private int upgradeWorkTicks = 0;

  private boolean tick200;

  private void placeFloor3Wide(BlockPos center, Direction right) {
    int hw = getTunnelHalfWidth();
    for (int dx = -hw; dx <= hw; dx++) {
      BlockPos floorPos = center.relative(right, dx).below();
      if (!level().getBlockState(floorPos).isFaceSturdy(level(), floorPos, Direction.UP)) {
        level().setBlock(floorPos, Blocks.COBBLESTONE.defaultBlockState(), 3);
      }
    }
  }

  private boolean checkAndHandlePendingUpgrades() {
    if (shaftId == null || mineBlockPos == null || !stationCreated) {
      return false;
    }

    if (level().isClientSide) {
      return false;
    }

    MineBlockEntity mine = getLoadedMineBlockEntity();
    if (mine == null) {
      return false;
    }

    MineBlockEntity.ShaftData shaft = mine.getShaft(shaftId);
    if (shaft == null) {
      return false;
    }

    if (performingUpgrade) {
      upgradeWorkTicks++;
      // Every 20 upgrade ticks the work animation is retriggered for 8 ticks.
      if (upgradeWorkTicks % 20 == 0) {
        workAnimTicks = 8;
      }
      // This is the only path that returns true. The start methods below always return false, so
      // an upgrade never holds the miner busy past the call that places its blocks.
      return true;
    }

    // Only one pending upgrade starts per call, checked in the order expansion, unload, transport.
    // Later flags wait until the earlier ones are marked completed.
    if (shaft.pendingExpansion) {
      return startExpansionUpgrade(mine, shaft);
    }
    if (shaft.pendingUnloadUpgrade) {
      return startUnloadStationUpgrade(mine, shaft);
    }
    if (shaft.pendingTransportUpgrade) {
      return startTransportUpgrade(mine, shaft);
    }

    return false;
  }

  private boolean startExpansionUpgrade(MineBlockEntity mine,
                                        MineBlockEntity.ShaftData shaft) {
    if (start == null) return false;

    Direction tunnelDir = getDirection();
    Direction right = tunnelDir.getClockWise();

    BlockPos palletStart = getShaftPalletAreaStart();
    if (palletStart == null) {
      palletStart = calculatePalletAreaStartPublic();
      if (palletStart == null) {
        reportStatus("Cannot determine pallet area for expansion");
        return false;
      }
    }

    int sizeX = shaft.containerSizeX;
    int sizeZ = shaft.containerSizeZ;
    // The grid is counted in cells. For example, 3x2 gives a target of 6 containers; with 4
    // already present, 2 pallets are needed.
    int targetContainers = sizeX * sizeZ;

    int currentContainers = countExistingContainers(palletStart, right, tunnelDir, sizeX, sizeZ);

    IntelligentVillagers.LOGGER.debug(
            "Miner {} starting expansion: {} -> {} containers ({}x{})",
            getId(), currentContainers, targetContainers, sizeX, sizeZ);

    // Already at or above target, so the flag is cleared without spending anything.
    if (currentContainers >= targetContainers) {
      mine.markExpansionCompleted(shaftId);
      reportStatus("Container area already at target size");
      return false;
    }

    // The counters are refreshed from the inventory before comparing, so the check reflects what
    // the miner actually carries.
    syncCountersFromInventory();
    int needed = targetContainers - currentContainers;
    if (minerContainerPallets < needed) {
      // The missing-item report only goes out when tick200 is set, which keeps it from repeating
      // every tick.
      if (tick200) reportMissingItem("Container Pallets (" + minerContainerPallets + "/" + needed + ") for expansion");
      return false;
    }

    // Cells fill row by row, rx to the right and rz away from the tunnel direction. Cells that
    // already hold a container are skipped, so only the missing ones use pallets.
    for (int rz = 0; rz < sizeZ && minerContainerPallets > 0; rz++) {
      for (int rx = 0; rx < sizeX && minerContainerPallets > 0; rx++) {
        BlockPos containerPos = palletStart.relative(right, rx).relative(tunnelDir.getOpposite(), rz);

        if (!level().getBlockState(containerPos).is(ModBlocks.MINER_CONTAINER.get())) {
          BlockPos containerFloorPos = containerPos.below();

          // The container cell and the two blocks above it are dug out. Blocks the miner placed
          // itself are kept.
          for (int dy = 0; dy < 3; dy++) {
            BlockPos p = containerPos.above(dy);
            BlockState st = level().getBlockState(p);
            if (!st.isAir() && !isPlacedBlock(st) && canMineBlock(p)) {
              level().destroyBlock(p, true, this);
            }
          }

          // Any floor that is not sturdy on top gets cobblestone so the container has support.
          if (!level().getBlockState(containerFloorPos).isFaceSturdy(level(), containerFloorPos, Direction.UP)) {
            level().setBlock(containerFloorPos, Blocks.COBBLESTONE.defaultBlockState(), 3);
          }

          BlockState containerSt = level().getBlockState(containerPos);
          // If a cell stays blocked, the method stops without marking the expansion complete.
          // Pallets already placed stay, and the next attempt counts them as existing.
          if (!containerSt.isAir() && !clearContainerSpotForPlacement(containerPos)) {
            return false;
          }

          // The counter and the inventory are decremented together, so they stay in step until the
          // next sync.
          minerContainerPallets--;
          consumeFromInventory(ModItems.MINER_CONTAINER.get(), 1);
          level().setBlock(containerPos,
                  ModBlocks.MINER_CONTAINER.get().defaultBlockState(), 3);
        }
      }
    }

    mine.markExpansionCompleted(shaftId);
    reportStatus("Expanded container area to " + sizeX + "x" + sizeZ + " grid");
    return false;
  }

  private int countExistingContainers(BlockPos palletStart, Direction right,
                                      Direction tunnelDir, int sizeX, int sizeZ) {
    int count = 0;
    for (int rz = 0; rz < sizeZ; rz++) {
      for (int rx = 0; rx < sizeX; rx++) {
        BlockPos containerPos = palletStart.relative(right, rx).relative(tunnelDir.getOpposite(), rz);
        if (level().getBlockState(containerPos).is(ModBlocks.MINER_CONTAINER.get())) {
          count++;
        }
      }
    }
    return count;
  }

  private boolean startUnloadStationUpgrade(MineBlockEntity mine,
                                            MineBlockEntity.ShaftData shaft) {
    if (start == null) return false;

    Direction tunnelDir = getDirection();
    Direction right = tunnelDir.getClockWise();
    // targetDepth is an offset from start, so the default of -32 puts the shaft bottom 32 blocks
    // below the start.
    int goalY = start.getY() + targetDepth;
    BlockPos shaftBottom = new BlockPos(start.getX(), goalY, start.getZ());
    // The unload station sits to the right of the fourth tunnel block from the shaft bottom
    BlockPos unloadBlockPos = shaftBottom.relative(tunnelDir, 4).relative(right);

    int targetLevel = shaft.unloadStationLevel;
    BlockState currentState = level().getBlockState(unloadBlockPos);

    IntelligentVillagers.LOGGER.debug("Miner {} upgrading unload station to level {}",
            getId(), targetLevel);

    // Levels 0 to 3 are valid; anything else is reported and left pending.
    if (targetLevel < 0 || targetLevel > 3) {
      reportStatus("Invalid unload station level: " + targetLevel);
      return false;
    }

    // If the right block is already in place, the flag is cleared and no item is used. For level 0
    // this means the spot is air.
    if (isUnloadBlockForLevel(currentState, targetLevel)) {
      mine.markUnloadUpgradeCompleted(shaftId);
      return false;
    }

    syncCountersFromInventory();

    // Each level needs one matching item in the inventory. Level 0 needs none.
    if (targetLevel == 1 && primitiveUnloadCranes < 1) {
      reportMissingItem("Primitive Unload Crane - needed for unload upgrade");
      return false;
    }
    if (targetLevel == 2 && minerUnloadBlocks < 1) {
      reportMissingItem("Miner Unload Block - needed for unload upgrade");
      return false;
    }
    if (targetLevel == 3 && roboticUnloadStations < 1) {
      reportMissingItem("Robotic Unload Station - needed for unload upgrade");
      return false;
    }

    // The spot is cleared before the switch, so for level 0 clearing the old unload block is the
    // whole upgrade. A managed unload block is broken with drops, so the old item can be
    // recovered.
    if (!currentState.isAir() && !clearUnloadSpotForReplacement(unloadBlockPos, currentState)) {
      return false;
    }

    switch (targetLevel) {
      case 0:
        reportStatus("Unload station set to basic pallet mode");
        break;
      case 1:
        primitiveUnloadCranes--;
        consumeFromInventory(ModItems.PRIMITIVE_UNLOAD_CRANE.get(), 1);
        // All unload blocks face along the tunnel direction.
        Direction unloadFacing = tunnelDir;
        level().setBlock(unloadBlockPos,
                ModBlocks.PRIMITIVE_UNLOAD_CRANE.get().defaultBlockState()
                        .setValue(PrimitiveUnloadCraneBlock.FACING, unloadFacing), 3);
        reportStatus("Unload station set to primitive crane mode");
        break;
      case 2:
        minerUnloadBlocks--;
        consumeFromInventory(ModItems.MINER_UNLOAD.get(), 1);
        unloadFacing = tunnelDir;
        level().setBlock(unloadBlockPos,
                ModBlocks.MINER_UNLOAD.get().defaultBlockState()
                        .setValue(MinerUnloadBlock.FACING, unloadFacing), 3);
        reportStatus("Unload station set to automated arm");
        break;
      case 3:
        roboticUnloadStations--;
        consumeFromInventory(ModItems.ROBOTIC_UNLOAD_STATION.get(), 1);
        unloadFacing = tunnelDir;
        level().setBlock(unloadBlockPos,
                ModBlocks.ROBOTIC_UNLOAD_STATION.get().defaultBlockState()
                        .setValue(RoboticUnloadStationBlock.FACING, unloadFacing), 3);
        reportStatus("Unload station upgraded to robotic");
        break;
      default:
        return false;
    }

    mine.markUnloadUpgradeCompleted(shaftId);
    return false;
  }

  private boolean isUnloadBlockForLevel(BlockState state, int level) {
    // Level 0 means no unload block, so only air matches.
    return switch (level) {
      case 0 -> state.isAir();
      case 1 -> state.is(ModBlocks.PRIMITIVE_UNLOAD_CRANE.get());
      case 2 -> state.is(ModBlocks.MINER_UNLOAD.get());
      case 3 -> state.is(ModBlocks.ROBOTIC_UNLOAD_STATION.get());
      default -> false;
    };
  }

  /**
   * Layout measured from the shaft bottom: the stop sits 3 blocks along the tunnel, rails at 4 to
   * 6 blocks, the unload block right of the block at 4, and containers further right. For example,
   * 2 containers sit 2 and 3 blocks right of the block at 4.
   */
  private boolean isUnloadStationComplete(BlockPos expectedStopPos, BlockPos railPos4,
                                          BlockPos poweredRailPos, BlockPos firstTunnelRailPos,
                                          BlockPos unloadBlockPos, Direction right,
                                          int transportLevel, int unloadLevel,
                                          int containerCount) {
    if (!isUnloadBlockForLevel(level().getBlockState(unloadBlockPos), unloadLevel)) {
      return false;
    }

    for (int i = 0; i < containerCount; i++) {
      BlockPos containerPos = unloadBlockPos.relative(right, 1 + i);
      if (!level().getBlockState(containerPos).is(ModBlocks.MINER_CONTAINER.get())) {
        return false;
      }
    }

    // The stop block is only required from transport level 2 upward.
    if (transportLevel >= 2) {
      if (!level().getBlockState(expectedStopPos).is(ModBlocks.MINER_STOP.get())) {
        return false;
      }
    }

    if (transportLevel == 2) {
      // At level 2 the powered rail needs a redstone torch on its right side, either standing or
      // wall-mounted.
      BlockState torchState = level().getBlockState(poweredRailPos.relative(right));
      return level().getBlockState(railPos4).is(Blocks.RAIL)
              && level().getBlockState(poweredRailPos).is(Blocks.POWERED_RAIL)
              && level().getBlockState(firstTunnelRailPos).is(Blocks.RAIL)
              && (torchState.is(Blocks.REDSTONE_TORCH)
              || torchState.is(Blocks.REDSTONE_WALL_TORCH));
    }

    if (transportLevel == 3) {
      return level().getBlockState(railPos4).is(ModBlocks.CONVEYOR_BELT.get())
              && level().getBlockState(poweredRailPos).is(ModBlocks.CONVEYOR_BELT.get())
              && level().getBlockState(firstTunnelRailPos).is(ModBlocks.CONVEYOR_BELT.get());
    }

    // Transport levels 0 and 1 have no rail requirements beyond the unload block and containers.
    return true;
  }

  private boolean isCurrentUnloadStationComplete() {
    // Without a start position there is no layout to check, so the station counts as complete.
    if (start == null) {
      return true;
    }

    Direction tunnelDir = getDirection();
    Direction right = tunnelDir.getClockWise();
    int goalY = start.getY() + targetDepth;
    BlockPos shaftBottom = new BlockPos(start.getX(), goalY, start.getZ());

    BlockPos expectedStopPos = shaftBottom.relative(tunnelDir, 3);
    BlockPos railPos4 = shaftBottom.relative(tunnelDir, 4);
    BlockPos poweredRailPos = shaftBottom.relative(tunnelDir, 5);
    BlockPos firstTunnelRailPos = shaftBottom.relative(tunnelDir, 6);
    BlockPos unloadBlockPos = railPos4.relative(right);

    // Unloaded chunks cannot be checked, so the station is treated as complete
    if (!level().isLoaded(expectedStopPos)
            || !level().isLoaded(railPos4)
            || !level().isLoaded(poweredRailPos)
            || !level().isLoaded(firstTunnelRailPos)
            || !level().isLoaded(unloadBlockPos)
            || (mineBlockPos != null && !level().isLoaded(mineBlockPos))) {
      return true;
    }

    int transportLevel = 0;
    int unloadLevel = 0;
    // Without mine data the check expects transport and unload level 0 and one container.
    int containerCount = 1;
    if (shaftId != null) {
      MineBlockEntity mine = getLoadedMineBlockEntity();
      if (mine != null) {
        transportLevel = mine.getShaftTransportLevel(shaftId);
        unloadLevel = mine.getShaftUnloadStationLevel(shaftId);
        containerCount = mine.getShaftContainerSize(shaftId);
      }
    }

    // Each container cell, and at level 2 the torch spot, must also be loaded before the blocks
    // are checked.
    for (int i = 0; i < containerCount; i++) {
      if (!level().isLoaded(unloadBlockPos.relative(right, 1 + i))) {
        return true;
      }
    }

    if (transportLevel == 2 && !level().isLoaded(poweredRailPos.relative(right))) {
      return true;
    }

    return isUnloadStationComplete(expectedStopPos, railPos4, poweredRailPos, firstTunnelRailPos,
            unloadBlockPos, right, transportLevel, unloadLevel, containerCount);
  }

  private boolean isManagedUnloadBlock(BlockState state) {
    return state.is(ModBlocks.PRIMITIVE_UNLOAD_CRANE.get())
            || state.is(ModBlocks.MINER_UNLOAD.get())
            || state.is(ModBlocks.ROBOTIC_UNLOAD_STATION.get());
  }

  private boolean isManagedTransportBlock(BlockState state) {
    return state.is(Blocks.RAIL)
            || state.is(Blocks.POWERED_RAIL)
            || state.is(ModBlocks.CONVEYOR_BELT.get())
            || state.is(ModBlocks.MINER_STOP.get());
  }

  private boolean clearMineableSpotForPlacement(BlockPos pos, String label) {
    BlockState state = level().getBlockState(pos);
    if (state.isAir()) return true;

    // Blocks the miner placed itself, and blocks it may not mine, are never destroyed here. The
    // spot counts as cleared only if destroyBlock actually left air.
    if (!isPlacedBlock(state) && canMineBlock(pos)) {
      level().destroyBlock(pos, true, this);
      if (level().getBlockState(pos).isAir()) return true;
    }

    reportStatus(label + " blocked at " + pos.toShortString());
    return false;
  }

  private boolean clearContainerSpotForPlacement(BlockPos pos) {
    BlockState state = level().getBlockState(pos);
    // A container already in the spot is accepted as is, so it is never broken and replaced.
    if (state.is(ModBlocks.MINER_CONTAINER.get())) return true;
    return clearMineableSpotForPlacement(pos, "Container spot");
  }

  private boolean clearUnloadSpotForReplacement(BlockPos pos, BlockState state) {
    if (state.isAir()) return true;

    // A managed unload block is broken with drops and counted as cleared without re-reading the
    // state.
    if (isManagedUnloadBlock(state)) {
      level().destroyBlock(pos, true, this);
      return true;
    }

    if (!isPlacedBlock(state) && canMineBlock(pos)) {
      level().destroyBlock(pos, true, this);
      if (level().getBlockState(pos).isAir()) return true;
    }

    reportStatus("Unload station spot blocked at " + pos.toShortString());
    return false;
  }

  private boolean clearManagedTransportBlockForReplacement(BlockPos pos) {
    BlockState state = level().getBlockState(pos);
    if (state.isAir()) return true;

    // Only rails, powered rails, conveyor belts and stops may be replaced. Any other block stops
    // the transport upgrade.
    if (!isManagedTransportBlock(state)) {
      reportStatus("Transport path blocked at " + pos.toShortString());
      return false;
    }

    level().destroyBlock(pos, true, this);
    return true;
  }

  /**
   * This only runs on the server and only when the mine block entity is loaded. It sets
   * railsPlaced and marks the entity changed so the flag is saved.
   */
  private void markShaftStationCreatedInMineData() {
    if (shaftId == null || level().isClientSide) return;

    MineBlockEntity mine = getLoadedMineBlockEntity();
    if (mine != null) {
      MineBlockEntity.ShaftData shaft = mine.getShaft(shaftId);
      if (shaft != null) {
        shaft.railsPlaced = true;
        mine.setChanged();
      }
    }
  }

}
