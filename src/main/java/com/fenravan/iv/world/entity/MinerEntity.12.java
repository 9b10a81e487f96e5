package com.fenravan.iv.world.entity;

import com.fenravan.iv.IntelligentVillagers;
import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.registry.ModItems;
import com.fenravan.iv.world.entity.cart.CartEntity;
import com.fenravan.iv.world.level.block.ConveyorBeltBlock;
import com.fenravan.iv.world.level.block.entity.MineBlockEntity;
import com.fenravan.iv.world.shaft.ShaftRegistry;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.vehicle.AbstractMinecartContainer;
import net.minecraft.world.entity.vehicle.MinecartChest;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.PoweredRailBlock;
import net.minecraft.world.level.block.RailBlock;
import net.minecraft.world.level.block.state.BlockState;

public class MinerEntity extends BaseWorkerEntity implements MenuProvider {
    private BlockPos start = null;
    private int targetDepth = -32;
    private int progressed = 0;

    private int rails = 0;
    private int poweredRails = 0;
    private int redstoneTorches = 0;
    private int minerStopBlocks = 0;
    private int minecartId = -1;
    private boolean stationCreated = false;
    private boolean hasChestMinecart = false;
    private int horseCartId = -1;
    private int conveyorBelts = 0;
    private boolean needsPushMinecart = false;
    private boolean waitingForMinecart = false;
    private BlockPos minecartPushTarget = null;
    private BlockPos lastStopBlockPos = null;
    private BlockPos firstStopBlockPos = null; // Station location for Level 2+ transports
    private String shaftId = null;  // Shaft this miner works in
    private boolean tick200;

    private boolean startTransportUpgrade(MineBlockEntity mine, MineBlockEntity.ShaftData shaft) {
        if (start == null) return false;

        Direction tunnelDir = getDirection();
        Direction right = tunnelDir.getClockWise();
        int goalY = start.getY() + targetDepth;
        BlockPos shaftBottom = new BlockPos(start.getX(), goalY, start.getZ());
        int targetLevel = shaft.transportLevel;

        IntelligentVillagers.LOGGER.debug("Miner {} upgrading transport to level {} for shaft {}",
                getId(), targetLevel, shaftId);

        // The station stop sits three blocks into the tunnel and the track starts at distance 4,
        // so the rail and conveyor loops never count or overwrite the station itself.
        BlockPos stationStopPos = shaftBottom.relative(tunnelDir, 3);
        boolean needsStationStopBlock = targetLevel >= 2 &&
                !level().getBlockState(stationStopPos).is(ModBlocks.MINER_STOP.get());

        if (targetLevel == 2) {
            syncCountersFromInventory();
            int neededRails = 0;
            int neededPoweredRails = 0;
            int neededRedstoneTorches = 0;
            // The track spans distances 4 through progressed + 6. For example, progressed = 10
            // covers d = 4..16, which is 13 positions, with powered rails at d = 8 and d = 16.
            for (int d = 4; d <= progressed + 6; d++) {
                BlockPos railPos = shaftBottom.relative(tunnelDir, d);
                BlockState state = level().getBlockState(railPos);
                if (state.is(ModBlocks.MINER_STOP.get())) continue;

                // Every eighth block is a powered rail with a redstone torch on its right-hand
                // side. The torch keeps the rail powered without any other wiring.
                boolean shouldBePowered = (d % 8 == 0);
                if (shouldBePowered) {
                    if (!state.is(Blocks.POWERED_RAIL)) {
                        neededPoweredRails++;
                    }

                    BlockPos torchPos = railPos.relative(right);
                    BlockState torchState = level().getBlockState(torchPos);
                    if (!torchState.is(Blocks.REDSTONE_TORCH) && !torchState.is(Blocks.REDSTONE_WALL_TORCH)) {
                        // Anything other than air or an existing torch in the torch spot aborts
                        // before any item is used. The placement pass repeats this check because
                        // the world may change between the two passes.
                        if (!torchState.isAir()) {
                            reportStatus("Redstone torch spot blocked at " + torchPos.toShortString());
                            return false;
                        }
                        neededRedstoneTorches++;
                    }
                } else if (!state.is(Blocks.RAIL) && !state.is(ModBlocks.MINER_STOP.get())) {
                    neededRails++;
                }
            }

            // All stock checks run before removeTransportInfrastructure, so a shortage leaves the
            // existing transport untouched.
            if (needsStationStopBlock && minerStopBlocks < 1) {
                reportMissingItem("Miner Stop Block - needed for transport upgrade");
                return false;
            }
            if (rails < neededRails) {
                reportMissingItem("Rails (" + rails + "/" + neededRails + ") for transport upgrade");
                return false;
            }
            if (poweredRails < neededPoweredRails) {
                reportMissingItem("Powered Rails (" + poweredRails + "/" + neededPoweredRails + ") for transport upgrade");
                return false;
            }
            if (redstoneTorches < neededRedstoneTorches) {
                reportMissingItem("Redstone Torches (" + redstoneTorches + "/" + neededRedstoneTorches + ") for transport upgrade");
                return false;
            }
        } else if (targetLevel == 3) {
            syncCountersFromInventory();
            int neededConveyors = 0;
            for (int d = 4; d <= progressed + 6; d++) {
                BlockPos conveyorPos = shaftBottom.relative(tunnelDir, d);
                if (!level().getBlockState(conveyorPos).is(ModBlocks.CONVEYOR_BELT.get())) {
                    neededConveyors++;
                }
            }
            if (needsStationStopBlock && minerStopBlocks < 1) {
                reportMissingItem("Miner Stop Block - needed for transport upgrade");
                return false;
            }
            if (getConveyorBelts() < neededConveyors) {
                reportMissingItem("Conveyor Belts (" + getConveyorBelts() + "/" + neededConveyors + ") for transport upgrade");
                return false;
            }
        }

        // The order matters. Old infrastructure is removed first, then stale stop references are
        // cleared, and only then is the station stop placed and recorded. Placing it first would
        // let level-0/1 cleanup destroy it.
        removeTransportInfrastructure(shaftBottom, tunnelDir, right, targetLevel);
        syncTransportStopReferencesAfterInfrastructureChange(mine, shaft, stationStopPos, targetLevel);
        // Only levels 2 and 3 use a station stop. If it cannot be placed or cleared, the upgrade
        // stops with the old track already removed.
        if (targetLevel >= 2 && !ensureStationStopBlockForTransportUpgrade(mine, shaft, stationStopPos, right)) {
            return false;
        }

        switch (targetLevel) {
            case 0 -> reportStatus("Transport set to basic walking mode");
            case 1 -> reportStatus("Transport set to horse cart mode");
            case 2 -> {
                int railsPlaced = 0;
                for (int d = 4; d <= progressed + 6; d++) {
                    BlockPos railPos = shaftBottom.relative(tunnelDir, d);
                    boolean shouldBePowered = (d % 8 == 0);
                    BlockState railState = level().getBlockState(railPos);
                    if (railState.is(ModBlocks.MINER_STOP.get())) {
                        continue;
                    }
                    if (shouldBePowered) {
                        // The redstone torch goes beside the powered rail; a blocked spot
                        // stops the whole upgrade.
                        BlockPos torchPos = railPos.relative(right);
                        BlockState torchState = level().getBlockState(torchPos);
                        boolean needsTorch = !torchState.is(Blocks.REDSTONE_TORCH) && !torchState.is(Blocks.REDSTONE_WALL_TORCH);
                        if (needsTorch && !torchState.isAir()) {
                            reportStatus("Redstone torch spot blocked at " + torchPos.toShortString());
                            return false;
                        }
                        if (needsTorch && redstoneTorches <= 0) {
                            reportMissingItem("Redstone Torch - needed beside powered rail");
                            return false;
                        }
                        // A missing powered rail is replaced only while stock remains. Otherwise
                        // the spot keeps its current block, but the torch is still placed.
                        if (!railState.is(Blocks.POWERED_RAIL) && poweredRails > 0) {
                            // An occupied non-powered spot must be cleared as managed transport
                            // first. Any other block aborts the upgrade partway through.
                            if (!railState.isAir() && !clearManagedTransportBlockForReplacement(railPos)) {
                                return false;
                            }
                            poweredRails--;
                            consumeFromInventory(Items.POWERED_RAIL, 1);
                            level().setBlock(railPos, Blocks.POWERED_RAIL.defaultBlockState()
                                    .setValue(PoweredRailBlock.POWERED, true)
                                    .setValue(PoweredRailBlock.SHAPE, getRailShape(tunnelDir)), 3);
                        }
                        if (needsTorch) {
                            redstoneTorches--;
                            consumeFromInventory(Items.REDSTONE_TORCH, 1);
                            level().setBlock(torchPos, Blocks.REDSTONE_TORCH.defaultBlockState(), 3);
                        }
                    } else if (rails > 0 && level().getBlockState(railPos).isAir()) {
                        rails--;
                        consumeFromInventory(Items.RAIL, 1);
                        level().setBlock(railPos, Blocks.RAIL.defaultBlockState()
                                .setValue(RailBlock.SHAPE, getRailShape(tunnelDir)), 3);
                        railsPlaced++;
                    } else if (!railState.is(Blocks.RAIL) && !railState.is(Blocks.POWERED_RAIL)
                            && !railState.is(ModBlocks.MINER_STOP.get())) {
                        reportStatus("Transport upgrade paused: rail path blocked at " + railPos.toShortString());
                        return false;
                    }
                }
                reportStatus("Placed " + railsPlaced + " rails for minecart transport");
            }
            case 3 -> {
                int conveyorsPlaced = 0;
                for (int d = 4; d <= progressed + 6; d++) {
                    BlockPos conveyorPos = shaftBottom.relative(tunnelDir, d);
                    if (level().getBlockState(conveyorPos).isAir()) {
                        // Conveyors are checked one by one during placement. A shortage here
                        // leaves the belts already placed in the world and the items already
                        // consumed.
                        if (getConveyorBelts() <= 0) {
                            reportMissingItem("Conveyor Belts - needed for transport upgrade");
                            reportStatus("Transport upgrade paused: missing conveyor belts");
                            return false;
                        }
                        conveyorBelts--;
                        consumeFromInventory(ModItems.CONVEYOR_BELT.get(), 1);
                        level().setBlock(conveyorPos, ModBlocks.CONVEYOR_BELT.get()
                                .defaultBlockState().setValue(ConveyorBeltBlock.FACING, tunnelDir.getOpposite()), 3);
                        conveyorsPlaced++;
                    } else if (!level().getBlockState(conveyorPos).is(ModBlocks.CONVEYOR_BELT.get())) {
                        reportStatus("Transport upgrade paused: conveyor path blocked at " + conveyorPos.toShortString());
                        return false;
                    }
                }
                reportStatus("Placed " + conveyorsPlaced + " conveyor belts");
            }
            default -> {}
        }

        // The chest minecart is kept only at level 2 and the horse cart only at level 1. Every
        // other level drops them as items.
        if (targetLevel != 2) {
            removeMinecartForTransportUpgrade(mine, shaft);
        }
        if (targetLevel != 1) {
            removeHorseCartForTransportUpgrade(mine, shaft);
        }

        // The shaft is marked complete even at levels 0 and 1, where nothing is placed.
        mine.markTransportUpgradeCompleted(shaftId);
        return false;
    }

    private void removeMinecartForTransportUpgrade(MineBlockEntity mine, MineBlockEntity.ShaftData shaft) {
        // This miner's own minecart id takes priority over the one stored on the shaft. Both are
        // reset to -1 afterwards, even when no entity is found.
        int cartEntityId = minecartId != -1 ? minecartId : (shaft != null ? shaft.minecartEntityId : -1);
        if (cartEntityId != -1) {
            Entity entity = level().getEntity(cartEntityId);
            if (entity instanceof AbstractMinecartContainer minecart) {
                dropMinecartAndContents(minecart);
            }
        }

        minecartId = -1;
        hasChestMinecart = false;
        if (shaft != null) {
            shaft.minecartEntityId = -1;
            mine.setChanged();
        }
        if (shaftId != null && level() instanceof ServerLevel serverLevel) {
            ShaftRegistry.get(serverLevel).setMinecartId(shaftId, -1);
        }
    }

    private void removeHorseCartForTransportUpgrade(MineBlockEntity mine, MineBlockEntity.ShaftData shaft) {
        int cartEntityId = horseCartId != -1 ? horseCartId : (shaft != null ? shaft.horseCartEntityId : -1);
        // Only the shaft record holds the horse id. The miner does not store one.
        int horseEntityId = shaft != null ? shaft.horseEntityId : -1;
        AbstractHorse attachedHorse = null;

        if (cartEntityId != -1) {
            Entity entity = level().getEntity(cartEntityId);
            if (entity instanceof CartEntity cart) {
                attachedHorse = cart.getAttachedHorse();
                dropCartAndContents(cart);
            }
        }

        // A horse recorded on the shaft replaces the horse found attached to the cart.
        if (horseEntityId != -1) {
            Entity entity = level().getEntity(horseEntityId);
            if (entity instanceof AbstractHorse horse) {
                attachedHorse = horse;
            }
        }

        // A horse is removed only if it matches the recorded id, or if no id is recorded. This
        // avoids discarding an unrelated horse that happens to be attached.
        if (attachedHorse != null && (horseEntityId == -1 || attachedHorse.getId() == horseEntityId)) {
            dropSaddleAndRemoveHorse(attachedHorse);
        }

        horseCartId = -1;
        if (shaft != null) {
            shaft.horseCartEntityId = -1;
            shaft.horseEntityId = -1;
            mine.setChanged();
        }
    }

    private void dropMinecartAndContents(AbstractMinecartContainer minecart) {
        for (int i = 0; i < minecart.getContainerSize(); i++) {
            ItemStack stack = minecart.getItem(i);
            if (!stack.isEmpty()) {
                // The stack is copied before the slot is emptied, so the dropped item does not
                // share the cleared stack.
                dropStackAt(minecart.getX(), minecart.getY() + 0.25D, minecart.getZ(), stack.copy());
                minecart.setItem(i, ItemStack.EMPTY);
            }
        }

        // The dropped cart item matches the cart's class, so the mod's chest minecart gives back
        // the mod item and a vanilla one gives back the vanilla item.
        ItemStack cartStack = new ItemStack(minecart instanceof ModChestMinecartEntity
                ? ModItems.CHEST_MINECART.get()
                : Items.CHEST_MINECART);
        dropStackAt(minecart.getX(), minecart.getY() + 0.25D, minecart.getZ(), cartStack);
        minecart.discard();
    }

    private void dropCartAndContents(CartEntity cart) {
        List<ItemStack> inventory = cart.getInventory();
        for (int i = 0; i < inventory.size(); i++) {
            ItemStack stack = inventory.get(i);
            if (!stack.isEmpty()) {
                dropStackAt(cart.getX(), cart.getY() + 0.25D, cart.getZ(), stack.copy());
                inventory.set(i, ItemStack.EMPTY);
            }
        }

        // The cart item is dropped before the cart is detached and discarded, while its position
        // is still valid.
        ItemStack cartStack = getCartDropStack(cart.getCartType());
        dropStackAt(cart.getX(), cart.getY() + 0.25D, cart.getZ(), cartStack);
        cart.detachFromHorse();
        cart.discard();
    }

    private net.minecraft.world.item.ItemStack getCartDropStack(CartEntity.CartType type) {
        return switch (type) {
            case SMALL_TRANSPORT -> new net.minecraft.world.item.ItemStack(ModItems.SMALL_TRANSPORT_CART.get());
            case LARGE_TRANSPORT -> new net.minecraft.world.item.ItemStack(ModItems.LARGE_TRANSPORT_CART.get());
            case HARVEST -> new net.minecraft.world.item.ItemStack(ModItems.HORSE_CART_HARVEST.get());
            case SEEDER -> new net.minecraft.world.item.ItemStack(ModItems.HORSE_CART_SEEDER.get());
            case PLOW -> new net.minecraft.world.item.ItemStack(ModItems.HORSE_CART_PLOW.get());
            case WATER -> new net.minecraft.world.item.ItemStack(ModItems.HORSE_CART_WATER.get());
        };
    }

    private void dropSaddleAndRemoveHorse(AbstractHorse horse) {
        ItemStack saddle = horse.getSlot(400).get();
        if (!saddle.isEmpty()) {
            dropStackAt(horse.getX(), horse.getY() + 0.25D, horse.getZ(), saddle.copy());
            horse.getSlot(400).set(ItemStack.EMPTY);
        }
        // Passengers are ejected before the horse is discarded so they are not removed along with
        // it.
        horse.ejectPassengers();
        horse.discard();
    }

    private void dropStackAt(double x, double y, double z, ItemStack stack) {
        // Empty stacks are skipped, so callers may pass cleared slots without spawning empty item
        // entities.
        if (stack.isEmpty()) return;
        ItemEntity itemEntity = new ItemEntity(level(), x, y, z, stack);
        itemEntity.setDefaultPickUpDelay();
        level().addFreshEntity(itemEntity);
    }

    private void removeTransportInfrastructure(BlockPos shaftBottom, Direction tunnelDir, Direction right, int targetLevel) {
        // Below level 2 the cleanup starts at distance 3 to include the station stop. At levels 2
        // and 3 it starts at 4 so the station survives.
        int startDistance = targetLevel < 2 ? 3 : 4;
        // The cleanup reaches four blocks beyond the placement range, up to progressed + 10, to
        // catch track laid further out.
        for (int d = startDistance; d <= progressed + 10; d++) {
            BlockPos pos = shaftBottom.relative(tunnelDir, d);
            BlockState state = level().getBlockState(pos);

            // Level 2 keeps rails, stop blocks and torches so a rebuild reuses them. Every other
            // level drops them as items.
            if (targetLevel != 2 && (state.is(Blocks.RAIL) || state.is(Blocks.POWERED_RAIL))) {
                level().destroyBlock(pos, true, this);
            }
            if (targetLevel != 3 && state.is(ModBlocks.CONVEYOR_BELT.get())) {
                level().destroyBlock(pos, true, this);
            }
            if (targetLevel != 2 && state.is(ModBlocks.MINER_STOP.get())) {
                level().destroyBlock(pos, true, this);
            }

            BlockPos torchPos = pos.relative(right);
            BlockState torchState = level().getBlockState(torchPos);
            // The torch is checked beside every position, not only at multiples of 8. This catches
            // torches placed at any spacing.
            if (targetLevel != 2 && (torchState.is(Blocks.REDSTONE_TORCH) || torchState.is(Blocks.REDSTONE_WALL_TORCH))) {
                level().destroyBlock(torchPos, true, this);
            }
        }
    }

    private boolean ensureStationStopBlockForTransportUpgrade(MineBlockEntity mine, MineBlockEntity.ShaftData shaft,
                                                              BlockPos stationStopPos, Direction right) {
        // The state is read before the floor is placed. The clear check below therefore tests what
        // originally stood at the station.
        BlockState state = level().getBlockState(stationStopPos);
        if (!state.is(ModBlocks.MINER_STOP.get())) {
            if (minerStopBlocks < 1) {
                reportMissingItem("Miner Stop Block - needed for transport upgrade");
                return false;
            }
            // The three-wide floor is laid before the stop block so the station has support.
            placeFloor3Wide(stationStopPos, right);
            if (!state.isAir() && !clearManagedTransportBlockForReplacement(stationStopPos)) {
                return false;
            }
            minerStopBlocks--;
            consumeFromInventory(ModItems.MINER_STOP.get(), 1);
            level().setBlock(stationStopPos, ModBlocks.MINER_STOP.get().defaultBlockState(), 3);
        }

        // The station position is recorded locally, on the shaft and in the registry, even when a
        // stop block already existed.
        firstStopBlockPos = stationStopPos.immutable();
        if (shaft != null) {
            shaft.firstStopBlockPos = firstStopBlockPos;
            mine.setChanged();
        }
        if (shaftId != null && level() instanceof ServerLevel serverLevel) {
            ShaftRegistry.get(serverLevel).setFirstStopBlock(shaftId, stationStopPos);
        }
        return true;
    }

    private void syncTransportStopReferencesAfterInfrastructureChange(MineBlockEntity mine, MineBlockEntity.ShaftData shaft,
                                                                      BlockPos stationStopPos, int targetLevel) {
        // Level 2 leaves both stop references alone, because
        // ensureStationStopBlockForTransportUpgrade sets the first one right after this.
        if (targetLevel < 2) {
            firstStopBlockPos = null;
            lastStopBlockPos = null;
            if (shaft != null) {
                shaft.firstStopBlockPos = null;
                shaft.lastStopBlockPos = null;
                mine.setChanged();
            }
            if (shaftId != null && level() instanceof ServerLevel serverLevel) {
                ShaftRegistry registry = ShaftRegistry.get(serverLevel);
                registry.setFirstStopBlock(shaftId, null);
                registry.setLastStopBlock(shaftId, null);
            }
        } else if (targetLevel == 3) {
            lastStopBlockPos = null;
            if (shaft != null) {
                shaft.lastStopBlockPos = null;
                mine.setChanged();
            }
            if (shaftId != null && level() instanceof ServerLevel serverLevel) {
                ShaftRegistry.get(serverLevel).setLastStopBlock(shaftId, null);
            }
            if (level().getBlockState(stationStopPos).is(ModBlocks.MINER_STOP.get())) {
                firstStopBlockPos = stationStopPos.immutable();
            }
        }
    }

    private boolean validateMinecart() {
        if (start == null || level().isClientSide) return false;

        // A stale or wrong-type minecart id also clears the waiting and push state tied to it.
        if (minecartId != -1) {
            Entity entity = level().getEntity(minecartId);
            if (entity != null && entity.isAlive()) {
                if (entity instanceof ModChestMinecartEntity || entity instanceof MinecartChest) {
                    return true;
                }
            }
            minecartId = -1;
            waitingForMinecart = false;
            needsPushMinecart = false;
            minecartPushTarget = null;
        }

        // A new minecart is looked for or spawned only once the station exists and the tunnel is
        // at least 3 blocks long.
        if (!stationCreated || progressed < 3) return false;

        findExistingMinecartOnRails();
        if (minecartId != -1) {
            reportStatus("Found minecart on rails");
            return true;
        }

        syncCountersFromInventory();
        if (hasChestMinecart) {
            spawnMinecartAtStation();
            if (minecartId != -1) {
                reportStatus("Placed new minecart on rails");
                return true;
            }
        }

        // The missing-item report is gated on tick200 so it does not repeat on every call.
        if (tick200) {
            reportMissingItem("Chest Minecart - needed for ore transport");
        }
        return false;
    }

}
