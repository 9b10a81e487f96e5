package com.fenravan.iv.world.entity.miner;

import com.fenravan.iv.IntelligentVillagers;
import com.fenravan.iv.pathfinding.NavigationCommandRouter;
import com.fenravan.iv.pathfinding.SmartNavigationManager;
import com.fenravan.iv.pathfinding.WorkInteractionHelper;
import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.registry.ModEntities;
import com.fenravan.iv.registry.ModItems;
import com.fenravan.iv.util.InventoryUtils;
import com.fenravan.iv.world.entity.MinerEntity;
import com.fenravan.iv.world.entity.cart.CartEntity;
import com.fenravan.iv.world.level.block.PrimitiveUnloadCraneBlock;
import com.fenravan.iv.world.level.block.entity.MineBlockEntity;
import com.fenravan.iv.world.level.block.entity.MinerContainerBlockEntity;
import com.fenravan.iv.world.level.block.entity.MinerUnloadBlockEntity;
import com.fenravan.iv.world.level.block.entity.PrimitiveUnloadCraneBlockEntity;
import com.fenravan.iv.world.level.block.entity.RoboticUnloadStationBlockEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Tunnel transport strategy for Shaft Level 1 (horse cart).
 *
 * One miner of the shaft is the cart driver (horse + cart), one is the crane
 * operator (primitive unload crane at the station). The cart driver carries
 * items from the pallets near the tunnel to the station, where the crane
 * operator unloads the cart into containers. When a role has no work and the
 * miner holds a pickaxe, the miner is left to mine instead.
 */
public class TunnelLevel1Strategy implements TunnelTransportStrategy {

    private CartEntity cachedCart;
    private int cachedCartTick = -1;

    /**
     * Returns the nearest horse cart, caching within a single tick so that
     * helper methods called from tickTransport() don't each repeat the search.
     */
    private CartEntity getCachedCart(MinerEntity miner) {
        if (miner.tickCount != cachedCartTick) {
            cachedCart = miner.findNearbyHorseCartPublic();
            cachedCartTick = miner.tickCount;
        }
        // Drop a cached cart that has died since it was looked up
        if (cachedCart != null && !cachedCart.isAlive()) {
            cachedCart = null;
        }
        return cachedCart;
    }

    @Override
    public boolean setupTunnelStart(MinerEntity miner, BlockPos shaftBottom, Direction dir) {
        if (miner.getTunnelStartPos() == null) {
            miner.setTunnelStartPos(shaftBottom.relative(dir, 6));
        }
        if (miner.getCurrentDigPos() == null) {
            miner.syncDigPosFromWorldPublic();
            // If no existing work found, start digging one block past the tunnel start
            if (miner.getCurrentDigPos() == null && miner.getTunnelStartPos() != null) {
                miner.setCurrentDigPos(miner.getTunnelStartPos().relative(dir));
                IntelligentVillagers.LOGGER.debug("Miner {} TUNNEL_PHASE: Set currentDigPos directly to {}",
                    miner.getId(), miner.getCurrentDigPos().toShortString());
            }
        }
        return false;
    }

    @Override
    public boolean checkInfrastructure(MinerEntity miner, BlockPos shaftBottom, Direction dir) {
        // Level 1 assumes the infrastructure already exists.
        return false;
    }

    @Override
    public boolean needsResupply(MinerEntity miner) {
        // Level 1 only needs a pickaxe
        return miner.getEquippedPickaxe() == null;
    }

    @Override
    public boolean placeTransportBlocks(MinerEntity miner, BlockPos center, Direction dir,
                                         Direction left, Direction right) {
        // Level 1 places no transport blocks.
        return false;
    }

    @Override
    public boolean tickTransport(MinerEntity miner, Direction dir) {
        // Returning false means Level 1 does not handle this tick and the caller carries on with
        // its own work, such as shaft mining. Every role path below returns true instead.
        BlockPos start = miner.getStart();
        if (start == null || miner.getMineBlockPos() == null) return false;

        Direction right = dir.getClockWise();

        int goalY = start.getY() + miner.getTargetDepth();
        BlockPos shaftBottom = new BlockPos(start.getX(), goalY, start.getZ());
        // The station cart spot is four blocks from the shaft bottom along the tunnel direction.
        // The crane sits one block to the right of it, and the operator stands one further right.
        BlockPos stationCartPos = shaftBottom.relative(dir, 4);
        // Use current work position (where miner is digging, far from start)
        // Fall back to tunnel start if current pos not set
        BlockPos tunnelWorkPos = miner.getCurrentDigPos() != null ? miner.getCurrentDigPos() : miner.getTunnelStartPos();

        // Check if this miner is a designated Level 1 role via MineBlockEntity
        // (assignments are looked up by shaftId)
        BlockEntity blockEntity = miner.level().getBlockEntity(miner.getMineBlockPos());

        boolean isCartDriver = false;
        boolean isCraneOperator = false;
        UUID cartDriverUUID = null;
        UUID craneOperatorUUID = null;

        if (miner.isTick200()) {
            IntelligentVillagers.LOGGER.debug("Miner {} ROLE_CHECK: shaftId={}, mineBlockPos={}, blockEntity={}",
                miner.getId(), miner.getShaftId(),
                miner.getMineBlockPos() != null ? miner.getMineBlockPos().toShortString() : "null",
                blockEntity != null ? blockEntity.getClass().getSimpleName() : "null");
        }

        if (blockEntity instanceof MineBlockEntity mine) {
            String shaftId = miner.getShaftId();
            cartDriverUUID = mine.getCartDriverMiner(shaftId);
            craneOperatorUUID = mine.getUnloadCraneMiner(shaftId);

            // Clean up stale assignments if the assigned miner no longer exists
            if (cartDriverUUID != null) {
                Entity cartDriverEntity = null;
                // Entities can only be resolved by UUID on the server. On a client level the
                // entity stays null, and a live assignment would be cleared here.
                if (miner.level() instanceof ServerLevel serverLevel) {
                    cartDriverEntity = serverLevel.getEntity(cartDriverUUID);
                }
                if (cartDriverEntity == null || !cartDriverEntity.isAlive()) {
                    IntelligentVillagers.LOGGER.warn("Miner {} ROLE_CLEANUP: Cart driver {} no longer exists, clearing",
                        miner.getId(), cartDriverUUID);
                    mine.assignCartDriverMiner(shaftId, null);
                    cartDriverUUID = null;
                }
            }
            if (craneOperatorUUID != null) {
                Entity craneOpEntity = null;
                if (miner.level() instanceof ServerLevel serverLevel) {
                    craneOpEntity = serverLevel.getEntity(craneOperatorUUID);
                }
                if (craneOpEntity == null || !craneOpEntity.isAlive()) {
                    IntelligentVillagers.LOGGER.warn("Miner {} ROLE_CLEANUP: Crane operator {} no longer exists, clearing",
                        miner.getId(), craneOperatorUUID);
                    mine.assignUnloadCraneMiner(shaftId, null);
                    craneOperatorUUID = null;
                }
            }

            // Stale assignments are cleared before comparing, so a miner never acts on a role
            // whose holder has died. Clearing the role lets the mine hand it to someone else.
            isCartDriver = cartDriverUUID != null && cartDriverUUID.equals(miner.getUUID());
            isCraneOperator = craneOperatorUUID != null && craneOperatorUUID.equals(miner.getUUID());
        }

        if (miner.isTick200()) {
            IntelligentVillagers.LOGGER.debug("Miner {} LEVEL1_ROLES: myUUID={}, cartDriverUUID={}, craneOperatorUUID={}, isCartDriver={}, isCraneOperator={}",
                miner.getId(), miner.getUUID(), cartDriverUUID, craneOperatorUUID, isCartDriver, isCraneOperator);
        }

        // === IDLE FALLBACK: If role-specific work isn't available, mine in the shaft ===
        boolean cartDriverIdleMining = false;
        // The idle check runs only when the driver holds a pickaxe. Without one the driver always
        // takes the driver path, even with nothing to carry.
        if (isCartDriver && miner.getEquippedPickaxe() != null) {
            // Check if cart driver has work to do
            CartEntity checkCart = this.getCachedCart(miner);
            if (checkCart != null) {
                boolean checkCartHasItems = miner.isCartNotEmptyPublic(checkCart);
                // The value 9.0 is a squared distance, so this is a radius of 3 blocks. It must
                // match the test in tickCartDriver and tickCraneOperator, or the roles will
                // disagree about whether the cart is at the station.
                boolean checkCartAtStation = checkCart.blockPosition().distSqr(stationCartPos) < 9.0;
                // Cart driver is idle if: cart empty with no pallets to collect, or cart waiting at station
                if (!checkCartHasItems || !checkCartAtStation) {
                    // Check if there are items at pallets to pick up
                    if (!checkCartHasItems) {
                        BlockPos checkPallet = miner.findNearestPalletWithItemsPublic();
                        // An empty cart counts as idle only when no pallet has items. An empty
                        // cart with a loaded pallet keeps the driver working even if the cart is
                        // far from the tunnel.
                        if (checkPallet == null) {
                            // No work - mine in the shaft!
                            cartDriverIdleMining = true;
                        }
                    }
                    // With items but cart not at station - that's work, don't mine
                } else {
                    // Cart has items and is at station - waiting for crane, that's idle
                    cartDriverIdleMining = true;
                }
            } else if (!miner.getHasHorseCart()) {
                // No cart anywhere - idle miner with pickaxe should mine!
                cartDriverIdleMining = true;
            }
            if (cartDriverIdleMining) {
                if (miner.isTick200()) {
                    IntelligentVillagers.LOGGER.debug("Miner {} CART_DRIVER_IDLE: No transport work, mining in shaft!", miner.getId());
                }
            }
        }

        // Handle Cart Driver role (check for saddles, get cart/horse, transport items)
        // Skip if cart driver has no work - fall through to shaft mining
        if (isCartDriver && !cartDriverIdleMining) {
            return tickCartDriver(miner, dir, right, shaftBottom, stationCartPos, tunnelWorkPos);
        }

        // Unload station level of this shaft
        int unloadLevel = 0;
        if (blockEntity instanceof MineBlockEntity unloadMine) {
            unloadLevel = unloadMine.getShaftUnloadStationLevel(miner.getShaftId());
        }

        // Skip the crane operator role if the crane has nothing to unload
        boolean craneOpIdleMining = false;
        // Idle detection only applies to a Level 1 unload station. At other levels the operator
        // goes straight to tickCraneOperator, which decides for itself whether to return false.
        if (isCraneOperator && unloadLevel == 1 && miner.getEquippedPickaxe() != null) {
            // Check if there's crane unloading work to do
            BlockPos checkCranePos = shaftBottom.relative(dir, 4).relative(right);
            BlockEntity checkCraneEntity = miner.level().getBlockEntity(checkCranePos);
            // If the crane block is not built yet, the operator is never idle here. It must go and
            // place the crane first.
            if (checkCraneEntity instanceof PrimitiveUnloadCraneBlockEntity) {
                CartEntity checkCart = this.getCachedCart(miner);
                if (checkCart != null) {
                    boolean checkCartAtStation = checkCart.blockPosition().distSqr(stationCartPos) < 9.0;
                    boolean checkCartHasItems = miner.isCartNotEmptyPublic(checkCart);
                    // Crane op is idle if: no cart at station, OR cart is empty
                    if (!checkCartAtStation || !checkCartHasItems) {
                        craneOpIdleMining = true;
                    }
                } else {
                    // No cart - crane op is idle
                    craneOpIdleMining = true;
                }
            }
            if (craneOpIdleMining) {
                if (miner.isTick200()) {
                    IntelligentVillagers.LOGGER.debug("Miner {} CRANE_OP_IDLE: No unloading work, mining in shaft!", miner.getId());
                }
            }
        }

        // Handle Crane Operator role (place and operate crane)
        // Skip if crane operator has no work - fall through to shaft mining
        if (isCraneOperator && !craneOpIdleMining) {
            return tickCraneOperator(miner, dir, right, shaftBottom, stationCartPos, unloadLevel);
        }

        // Not handled by a Level 1 role
        return false;
    }

    /**
     * Runs cart-driver work for a miner that has been assigned the
     * cart driver role.
     *
     * <ol>
     *   <li>Saddle pickup from the supply chest while the miner has none.</li>
     *   <li>Cart has items &amp; at tunnel: ride to station.</li>
     *   <li>Cart has items &amp; at station: wait for crane.</li>
     *   <li>Cart empty &amp; at station: ride to tunnel.</li>
     *   <li>Cart empty &amp; at tunnel: visit pallets and load.</li>
     *   <li>No cart: see {@link #handleNoCart}.</li>
     * </ol>
     */
    private boolean tickCartDriver(MinerEntity miner, Direction dir, Direction right,
                                    BlockPos shaftBottom, BlockPos stationCartPos, BlockPos tunnelWorkPos) {
        // The cart driver has no dig target while driving
        miner.setCurrentDigPos(null);
        if (miner.isTick100()) {
            IntelligentVillagers.LOGGER.debug("Miner {} CART_DRIVER: Active! saddles={}, hasHorseCart={}",
                miner.getId(), miner.getSaddles(), miner.getHasHorseCart());
        }

        // Check for saddles first
        if (miner.getSaddles() < 1) {
            // Need saddles - go to supply chest
            BlockPos supplyPos = miner.getSupplyPos();
            if (supplyPos != null) {
                if (!miner.isAtBlockWorkTargetPublic(supplyPos)) {
                    miner.navigateToBlockWorkTargetPublic(supplyPos, 1.0);
                    if (miner.isTick100()) {
                        miner.reportStatusPublic("Getting saddle from supply...");
                    }
                } else {
                    BlockPos chestPos = miner.findNearbyChestPublic(supplyPos, 5);
                    if (chestPos != null) {
                        miner.collectFromChestAtPublic(chestPos);
                        miner.syncCountersFromInventoryPublic();
                    }
                    miner.clearBlockWorkApproachPublic();
                }
                // The method returns early while fetching, so the cart states below are not
                // evaluated until at least one saddle is held.
                miner.setCooldown(10);
                return true;
            }
        }

        // Find the cart
        CartEntity cart = this.getCachedCart(miner);

        if (miner.isTick100()) {
            IntelligentVillagers.LOGGER.debug("Miner {} CART_DRIVER: cart={}, stationCartPos={}, tunnelWorkPos={}",
                miner.getId(),
                cart != null ? cart.getId() : "null",
                stationCartPos.toShortString(),
                tunnelWorkPos != null ? tunnelWorkPos.toShortString() : "null");
        }

        if (cart != null) {
            AbstractHorse horse = cart.getAttachedHorse();
            boolean cartHasItems = miner.isCartNotEmptyPublic(cart);
            // Use blockPosition() for consistent comparison with stationCartPos/tunnelWorkPos
            double cartDistToStation = cart.blockPosition().distSqr(stationCartPos);
            boolean cartAtStation = cartDistToStation < 9.0; // 3 block radius
            // The value 64 is a squared distance, an 8-block radius. This is much looser than the
            // 3-block station radius because the work position moves with the dig face.
            boolean cartAtTunnel = tunnelWorkPos != null && cart.blockPosition().distSqr(tunnelWorkPos) < 64; // 8 block radius

            // Equip saddle if horse doesn't have one
            if (horse != null && !horse.isSaddled() && miner.getSaddles() > 0) {
                // Slot 400 is the horse's saddle slot index. The saddle is counted down in both
                // the counter and the real inventory, so the two stay in step.
                horse.getSlot(400).set(new ItemStack(Items.SADDLE));
                miner.setSaddles(miner.getSaddles() - 1);
                miner.consumeFromInventoryPublic(Items.SADDLE, 1);
                miner.reportStatusPublic("Equipped saddle on horse");
            }

            // No horse attached to the cart - stay near the cart
            if (horse == null) {
                if (miner.isTick100()) {
                    miner.reportStatusPublic("Cart has no horse attached!");
                }
                NavigationCommandRouter.moveToEntity(miner, cart, 1.0);
                miner.setCooldown(20);
                return true;
            }

            // === SIMPLIFIED CART DRIVER: 4 states ===

            // State 1: Cart HAS ITEMS and is at TUNNEL -> Deliver to station. A cart already at
            // the station with the driver off the horse is left to state 2.
            if (cartHasItems && cartAtTunnel && (miner.isPassenger() || !cartAtStation)) {
                if (!miner.isPassenger()) {
                    double horseDist = miner.distanceToSqr(horse);
                    if (horseDist < 9) {
                        // The squared value 9 means within 3 blocks. Mounting only happens close
                        // to the horse; farther away, the miner walks toward it at a slightly
                        // faster speed.
                        miner.startRiding(horse, true);
                        if (miner.isTick100()) miner.reportStatusPublic("Driving cart to station...");
                    } else {
                        NavigationCommandRouter.moveToEntity(miner, horse, 1.2);
                    }
                } else if (!cartAtStation) {
                    // Riding, drive to station (exact position)
                    NavigationCommandRouter.moveToExact(horse, stationCartPos, 1.0);
                } else {
                    // Dismounting at the station hands the cart over to the crane operator. State
                    // 2 then keeps the driver nearby until the cart is empty.
                    miner.stopRiding();
                    if (miner.isTick100()) miner.reportStatusPublic("Cart delivered to station");
                }
                miner.setCooldown(5);
                return true;
            }

            // State 2: Cart HAS ITEMS and is at STATION -> Wait for crane
            if (cartHasItems && cartAtStation) {
                double distToCart = miner.distanceToSqr(cart);
                // The squared value 16 means 4 blocks. Inside that range the driver stops, so it
                // does not keep pushing against the cart.
                if (distToCart > 16) {
                    NavigationCommandRouter.moveToEntity(miner, cart, 1.0);
                } else {
                    NavigationCommandRouter.stop(miner);
                }
                if (miner.isTick100()) miner.reportStatusPublic("Waiting for crane to unload...");
                miner.setCooldown(10);
                return true;
            }

            // State 3: Cart EMPTY and at STATION -> Ride to tunnel
            if (!cartHasItems && cartAtStation && !cartAtTunnel && tunnelWorkPos != null) {
                if (!miner.isPassenger()) {
                    double horseDist = miner.distanceToSqr(horse);
                    if (horseDist < 9) {
                        miner.startRiding(horse, true);
                        if (miner.isTick100()) miner.reportStatusPublic("Driving cart to tunnel...");
                    } else {
                        // Walk to the horse
                        NavigationCommandRouter.moveToEntity(miner, horse, 1.2);
                    }
                } else {
                    // Check if cart is at tunnel (check CART position, not horse)
                    BlockPos tunnelCartPos = tunnelWorkPos.relative(dir.getOpposite(), 3);
                    double distToTunnelPos = cart.blockPosition().distSqr(tunnelCartPos);
                    // Arrival is tested on the cart's position, not the horse's, because the cart
                    // trails the horse. A 3-block tolerance stops the horse circling an exact
                    // spot.
                    if (distToTunnelPos > 9.0) {
                        NavigationCommandRouter.moveToExact(horse, tunnelCartPos, 1.0);
                    } else {
                        miner.stopRiding();
                        if (miner.isTick100()) miner.reportStatusPublic("Cart ready for loading");
                    }
                }
                miner.setCooldown(5);
                return true;
            }

            // State 4: Cart EMPTY and at TUNNEL -> Visit pallets and pick up items
            if (!cartHasItems && cartAtTunnel) {
                // Find nearest pallet with items and collect directly to cart
                BlockPos nearestPallet = miner.findNearestPalletWithItemsPublic();
                if (nearestPallet != null) {
                    if (!miner.isAtBlockWorkTargetPublic(nearestPallet)) {
                        miner.navigateToBlockWorkTargetPublic(nearestPallet, 1.0);
                        if (miner.isTick100()) miner.reportStatusPublic("Going to pallet to pick up items...");
                    } else {
                        // Items go from the pallet straight into the cart, never into the miner's
                        // own inventory.
                        if (miner.level().getBlockEntity(nearestPallet) instanceof MinerContainerBlockEntity container) {
                            miner.transferPalletToCartPublic(container, cart);
                            if (miner.isTick100()) miner.reportStatusPublic("Loading items from pallet to cart");
                        }
                        miner.clearBlockWorkApproachPublic();
                    }
                } else {
                    // No pallets with items - wait near cart
                    double distToCart = miner.distanceToSqr(cart);
                    if (distToCart > 16) {
                        NavigationCommandRouter.moveToEntity(miner, cart, 1.0);
                    } else {
                        NavigationCommandRouter.stop(miner);
                    }
                    if (miner.isTick100()) miner.reportStatusPublic("Waiting for miners to fill pallets...");
                }
                miner.setCooldown(10);
                return true;
            }

            // Fallback: go to cart
            if (miner.isTick100()) miner.reportStatusPublic("Going to cart...");
            NavigationCommandRouter.moveToEntity(miner, cart, 1.0);
            miner.setCooldown(10);
            return true;
        } else {
            // === NO CART FOUND ===
            return this.handleNoCart(miner, dir, right, stationCartPos);
        }
    }

    /**
     * Handles a cart driver that found no cart nearby:
     *   1. Check the shaft's registered cart → navigate to it
     *   2. If the shaft needs a cart and the miner has one → spawn a new horse + cart pair at the station
     *   3. If the shaft needs a cart and the miner has none → get one from the supply chest
     *   4. Otherwise wait
     */
    private boolean handleNoCart(MinerEntity miner, Direction dir, Direction right, BlockPos stationCartPos) {
        // Check if shaft already HAS a registered cart
        boolean shaftNeedsCart = false;
        CartEntity existingCart = null;
        if (miner.getShaftId() != null && miner.getMineBlockPos() != null) {
            BlockEntity mineBE = miner.level().getBlockEntity(miner.getMineBlockPos());
            if (mineBE instanceof MineBlockEntity mine) {
                MineBlockEntity.ShaftData shaftData = mine.getShaft(miner.getShaftId());
                if (shaftData != null) {
                    // A value of -1 marks a shaft with no registered cart. Resetting both ids to
                    // -1 and marking the mine changed persists the cleanup, so a dead cart is only
                    // detected once.
                    if (shaftData.horseCartEntityId == -1) {
                        shaftNeedsCart = true;
                    } else {
                        // Shaft has registered cart - check if it still exists
                        Entity cartEntity = miner.level().getEntity(shaftData.horseCartEntityId);
                        if (cartEntity instanceof CartEntity registeredCart && registeredCart.isAlive()) {
                            existingCart = registeredCart;
                        } else {
                            // Cart entity is dead/missing - reset shaft data
                            shaftData.horseCartEntityId = -1;
                            shaftData.horseEntityId = -1;
                            mine.setChanged();
                            shaftNeedsCart = true;
                        }
                    }
                }
            }
        }

        // If shaft has a registered cart that still exists, navigate to it
        if (existingCart != null) {
            NavigationCommandRouter.moveToEntity(miner, existingCart, 1.0);
            if (miner.isTick100()) miner.reportStatusPublic("Going to registered cart...");
            miner.setCooldown(10);
            return true;
        }

        // If we have a horse_cart item AND shaft needs cart, spawn at station
        if (shaftNeedsCart && miner.getHasHorseCart() && miner.level() instanceof ServerLevel serverLevel) {
            IntelligentVillagers.LOGGER.debug("Cart Driver {} - Spawning NEW horse cart", miner.getId());

            miner.setHasHorseCart(false);
            miner.consumeFromInventoryPublic(ModItems.SMALL_TRANSPORT_CART.get(), 1);

            // Create horse
            Horse newHorse = new Horse(EntityType.HORSE, serverLevel);
            // The horse spawns one block above the station spot, centred on the block, so it does
            // not start inside the floor.
            newHorse.setPos(stationCartPos.getX() + 0.5, stationCartPos.getY() + 1, stationCartPos.getZ() + 0.5);
            newHorse.setTamed(true);
            serverLevel.addFreshEntity(newHorse);

            // Saddle the horse
            if (miner.getSaddles() > 0) {
                newHorse.getSlot(400).set(new ItemStack(Items.SADDLE));
                miner.setSaddles(miner.getSaddles() - 1);
                miner.consumeFromInventoryPublic(Items.SADDLE, 1);
            }

            // Create cart behind station
            BlockPos cartPos = stationCartPos.relative(dir.getOpposite());
            CartEntity newCart = new CartEntity(ModEntities.CART.get(), serverLevel);
            newCart.setPos(cartPos.getX() + 0.5, cartPos.getY() + 0.1, cartPos.getZ() + 0.5);
            serverLevel.addFreshEntity(newCart);

            // Attach cart to horse
            newCart.attachToHorse(newHorse);
            // Both the miner and the shaft record the new ids. Later lookups in this class go
            // through the shaft data.
            miner.setHorseCartId(newCart.getId());

            // Register the new cart and horse with the shaft
            if (miner.getShaftId() != null && miner.getMineBlockPos() != null) {
                BlockEntity mineBE = miner.level().getBlockEntity(miner.getMineBlockPos());
                if (mineBE instanceof MineBlockEntity mine) {
                    MineBlockEntity.ShaftData shaftData = mine.getShaft(miner.getShaftId());
                    if (shaftData != null) {
                        shaftData.horseCartEntityId = newCart.getId();
                        shaftData.horseEntityId = newHorse.getId();
                        mine.setChanged();
                    }
                }
            }

            miner.setCooldown(20);
            return true;
        }

        // If shaft doesn't have a cart and we don't HAVE one, get one from supply
        if (shaftNeedsCart && !miner.getHasHorseCart()) {
            BlockPos supplyPos = miner.getSupplyPos();
            if (supplyPos != null) {
                if (!miner.isAtBlockWorkTargetPublic(supplyPos)) {
                    miner.navigateToBlockWorkTargetPublic(supplyPos, 1.0);
                } else {
                    BlockPos chestPos = miner.findNearbyChestPublic(supplyPos, 5);
                    if (chestPos != null) {
                        miner.collectFromChestAtPublic(chestPos);
                        miner.syncCountersFromInventoryPublic();
                    }
                    miner.clearBlockWorkApproachPublic();
                }
                if (miner.isTick100()) miner.reportStatusPublic("Getting replacement cart...");
            } else {
                // No supply position to collect a cart from
                if (miner.isTick100()) miner.reportStatusPublic("No cart, no supply position!");
            }
            miner.setCooldown(10);
            return true;
        }

        // Fallback: wait for a cart
        if (miner.isTick100()) miner.reportStatusPublic("No cart found, waiting...");
        miner.setCooldown(20);
        return true;
    }

    private boolean tickCraneOperator(MinerEntity miner, Direction dir, Direction right,
                                       BlockPos shaftBottom, BlockPos stationCartPos, int unloadLevel) {
        // Level 2+ = dual-duty enabled for mining
        // Level 1 = need crane built
        boolean canHelpMine = unloadLevel >= 2;

        // Levels 2 and 3 are ready once their unload block stands at the crane position
        boolean unloadInfrastructureReady = false;
        if (unloadLevel == 2 || unloadLevel == 3) {
            BlockPos craneBlockPos = shaftBottom.relative(dir, 4).relative(right);
            BlockEntity craneEntity = miner.level().getBlockEntity(craneBlockPos);
            unloadInfrastructureReady = craneEntity instanceof MinerUnloadBlockEntity ||
                                        craneEntity instanceof RoboticUnloadStationBlockEntity;
        }

        // Returning false hands the miner back to mining. The dig position is deliberately kept,
        // because the clearing below only runs for Level 1.
        if (canHelpMine && unloadInfrastructureReady) {
            // Infrastructure is built - free up for mining
            if (miner.isTick200()) {
                IntelligentVillagers.LOGGER.debug("Miner {} CRANE_OP: Level {} infrastructure ready, helping with mining!", miner.getId(), unloadLevel);
            }
            return false;
        }

        // Clear currentDigPos only during Level 1 crane phase — Level 2+ needs it for mining
        if (unloadLevel == 1) {
            miner.setCurrentDigPos(null);
        }

        BlockPos craneBlockPos = shaftBottom.relative(dir, 4).relative(right);
        BlockPos operatorPos = craneBlockPos.relative(right);

        // Check if crane exists
        BlockEntity craneEntity = miner.level().getBlockEntity(craneBlockPos);
        // At Level 2 or 3 without the new block, the code still expects a primitive crane here. It
        // will place or fetch one like Level 1 does.
        if (!(craneEntity instanceof PrimitiveUnloadCraneBlockEntity crane)) {
            // Crane doesn't exist - need to place one
            if (miner.getPrimitiveUnloadCranes() > 0) {
                // Check if at crane work stand
                boolean atCraneWorkStand = miner.isAtBlockWorkTargetPublic(craneBlockPos);

                if (!atCraneWorkStand) {
                    miner.navigateToBlockWorkTargetPublic(craneBlockPos, 1.0);
                }

                // Only place crane when at the crane work stand
                if (atCraneWorkStand) {
                    // Flag 3 on setBlock both notifies neighbours and sends the change to clients.
                    miner.level().setBlock(craneBlockPos,
                        ModBlocks.PRIMITIVE_UNLOAD_CRANE.get().defaultBlockState()
                            .setValue(PrimitiveUnloadCraneBlock.FACING, dir), 3);
                    miner.setPrimitiveUnloadCranes(miner.getPrimitiveUnloadCranes() - 1);
                    miner.consumeFromInventoryPublic(ModItems.PRIMITIVE_UNLOAD_CRANE.get(), 1);
                    if (miner.isTick100()) miner.reportStatusPublic("Placed crane");
                    miner.clearBlockWorkApproachPublic();

                    // Check for more infrastructure to build (Pallets)
                    if (miner.getMinerContainerPallets() > 0) {
                        miner.syncPalletAreaFromMine();
                        if (miner.getShaftPalletAreaStart() == null) {
                            miner.setShaftPalletAreaStart(miner.calculatePalletAreaStartPublic());
                        }
                        if (miner.getShaftPalletAreaStart() != null) {
                            miner.startPalletAreaWork();
                            return true;
                        }
                    }
                }

                miner.setCooldown(10);
                return true;
            } else {
                // No crane item - get from supply
                BlockPos supplyPos = miner.getSupplyPos();
                if (supplyPos != null) {
                    // Navigate to supply chest and collect if at it
                    if (!miner.isAtBlockWorkTargetPublic(supplyPos)) {
                        miner.navigateToBlockWorkTargetPublic(supplyPos, 1.0);
                    } else {
                        // At supply chest - collect from it
                        BlockPos chestPos = miner.findNearbyChestPublic(supplyPos, 5);
                        if (chestPos != null) {
                            miner.collectFromChestAtPublic(chestPos);
                            miner.syncCountersFromInventoryPublic();
                        }
                        miner.clearBlockWorkApproachPublic();
                    }
                    if (miner.isTick100()) {
                        miner.reportStatusPublic("Getting crane from supply...");
                    }
                } else {
                    // No supply position configured - navigate to where crane should be and wait
                    if (!miner.isAtBlockWorkTargetPublic(craneBlockPos)) {
                        miner.navigateToBlockWorkTargetPublic(craneBlockPos, 1.0);
                    } else {
                        miner.clearBlockWorkApproachPublic();
                    }
                    if (miner.isTick100()) {
                        miner.reportStatusPublic("No crane, no supply position!");
                    }
                }
                miner.setCooldown(10);
                return true;
            }
        }

        // Move to operator position
        double distToOperatorPos = miner.blockPosition().distSqr(operatorPos);
        // The squared value 4.0 means within 2 blocks. Navigation is only reissued when the target
        // changed or the previous run ended, so the path is not restarted every tick.
        if (distToOperatorPos > 4.0) {
            WorkInteractionHelper.clearApproach(miner);
            SmartNavigationManager smartNavigation = miner.getSmartNavigation();
            BlockPos navigationTarget = smartNavigation.getCurrentTarget();
            if (!smartNavigation.isNavigating() || navigationTarget == null || !navigationTarget.equals(operatorPos)) {
                smartNavigation.navigateTo(operatorPos, 1.0);
            }
            miner.setCooldown(5);
            return true;
        }
        // Arrival resets navigation, so leftover movement does not carry the operator off its post
        // while it works the crane.
        miner.getSmartNavigation().reset();

        // At operator position - unload the cart
        CartEntity cart = this.getCachedCart(miner);
        if (cart != null) {
            // Use blockPosition() for consistent comparison with stationCartPos
            double cartDistToStation = cart.blockPosition().distSqr(stationCartPos);
            boolean cartAtStation = cartDistToStation < 9; // 3 block radius
            boolean cartHasItems = miner.isCartNotEmptyPublic(cart);

            if (cartAtStation && cartHasItems) {
                // Cart has items - run crane cycle
                PrimitiveUnloadCraneBlockEntity.CranePhase cranePhase = crane.getPhase();
                int halfWidth = miner.getTunnelHalfWidthPublic();
                // First container is at the end of the crane arm (halfWidth+1 from center)
                BlockPos firstContainerPos = craneBlockPos.relative(right, halfWidth + 1);

                // One phase step per tick, so starting a cycle never grabs in the same tick
                if (cranePhase == PrimitiveUnloadCraneBlockEntity.CranePhase.IDLE) {
                    // Check if there's an available container
                    BlockPos targetContainer = miner.findAvailableContainerPublic(firstContainerPos, right, 5);
                    if (targetContainer != null) {
                        crane.startUnloading(cart.blockPosition(), targetContainer);
                        miner.setWorkAnimTicks(8);
                    }
                } else if (cranePhase == PrimitiveUnloadCraneBlockEntity.CranePhase.GRABBING && crane.isReadyToGrab()) {
                    // Grab one item at a time from cart
                    NonNullList<ItemStack> cartInv = cart.getInventory();
                    for (int i = 0; i < cartInv.size(); i++) {
                        ItemStack stack = cartInv.get(i);
                        if (!stack.isEmpty()) {
                            // split(1) takes one item out of the cart's stack in place, so the
                            // cart loses exactly one item per grab. An emptied slot counts as
                            // empty.
                            ItemStack grabbed = stack.split(1);
                            crane.grabItem(grabbed);
                            miner.setWorkAnimTicks(8);
                            break;
                        }
                    }
                } else if (cranePhase == PrimitiveUnloadCraneBlockEntity.CranePhase.DROPPING && crane.isReadyToDrop()) {
                    // Check if held item was fully deposited before dropping
                    ItemStack heldItem = crane.getHeldItem();
                    BlockPos targetContainer = crane.getTargetPalletPos();
                    if (targetContainer != null && !heldItem.isEmpty()) {
                        IItemHandler handler = InventoryUtils.getItemHandlerAt(miner.level(), targetContainer);
                        if (handler != null) {
                            // A copy is inserted so the held item is untouched if the container
                            // only takes part of it. The crane only lets go once everything fits.
                            ItemStack remaining = miner.insertIntoHandlerPublic(handler, heldItem.copy());
                            if (remaining.isEmpty()) {
                                crane.dropItem();
                                miner.setWorkAnimTicks(8);
                                // Reset stuck-pallet counter on a successful deposit
                                miner.setCraneFullTicksPublic(0);
                            } else {
                                // Container is full - count consecutive failures
                                miner.setCraneFullTicksPublic(miner.getCraneFullTicksPublic() + 1);
                                // The counter only advances on DROPPING ticks that fail. Once it
                                // reaches the limit, the held item spills into the world at the
                                // container position so the crane can continue.
                                if (miner.getCraneFullTicksPublic() >= miner.getMaxCraneFullTicksPublic()) {
                                    // Stuck too long - drop the held item into the world so
                                    // the crane isn't blocked forever.
                                    IntelligentVillagers.LOGGER.warn(
                                        "Miner {} crane target full for {} ticks -> dropping {} into the world",
                                        miner.getId(), miner.getCraneFullTicksPublic(), heldItem);
                                    Block.popResource(
                                        miner.level(), targetContainer, heldItem);
                                    crane.dropItem();
                                    miner.setWorkAnimTicks(8);
                                    miner.setCraneFullTicksPublic(0);
                                }
                            }
                        }
                    }
                }

                if (miner.isTick100()) miner.reportStatusPublic("Unloading cart...");
            } else if (cartAtStation && !cartHasItems) {
                if (miner.isTick100()) miner.reportStatusPublic("Cart empty, waiting...");
            } else {
                if (miner.isTick100()) miner.reportStatusPublic("Waiting for cart...");
            }
        } else {
            if (miner.isTick100()) miner.reportStatusPublic("Waiting for cart...");
        }

        // The operator is stopped every tick while at its post, so it never wanders off between
        // crane phases.
        NavigationCommandRouter.stop(miner);
        miner.setCooldown(5);
        return true;
    }

}
