/*
 * Supplies a delivery carrier for a marketplace order, choosing a horse carriage, transport truck
 * or trade helicopter by tier. acquireLocalCarrier finds the tier's anchor, reuses the nearest
 * idle carrier that is unowned or owned by the buyer, and otherwise spawns one unless the buyer
 * already owns too many of that type nearby. Spawning keeps the first spot where the entity fits
 * without collision and is added to the level. A returned carrier is always claimed for the buyer
 * and homed at the anchor.
 */
package com.fenravan.iv.economy;

import com.fenravan.iv.registry.ModEntities;
import com.fenravan.iv.world.entity.MarketplaceTradeCarrier;
import com.fenravan.iv.world.entity.vehicle.AbstractMarketplaceCarrierEntity;
import com.fenravan.iv.world.entity.vehicle.HorseCarriageEntity;
import com.fenravan.iv.world.entity.vehicle.TradeHelicopterEntity;
import com.fenravan.iv.world.entity.vehicle.TransportTruckEntity;
import com.fenravan.iv.world.level.block.GarageDoorBlock;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;

public final class CarrierDispatcher {
    /**
     * Half-width of the cube searched for reusable carriers; owned carriers are counted in a cube
     * twice as wide.
     */
    private static final double EXISTING_SEARCH_RADIUS = 320.0D;
    /**
     * Limit on live carriers of one type owned by one buyer inside the counting cube; reaching it
     * blocks spawning but not reuse.
     */
    private static final int MAX_ACTIVE_PER_OWNER_AND_TIER = 6;

    private CarrierDispatcher() {
    }

    /**
     * Tier is clamped to 1..3, so 0 becomes a carriage and 5 a helicopter. Tiers 2 and 3 need a
     * garage or helipad near the marketplace, while tier 1 anchors at the buyer box itself.
     */
    @Nullable
    public static MarketplaceTradeCarrier acquireLocalCarrier(ServerLevel level, BlockPos marketplacePos, BlockPos buyerBoxPos, int requestedTier, UUID buyerUuid) {
        int tier = Math.max(1, Math.min(3, requestedTier));
        // Trucks and helicopters start from their service bay near the marketplace;
        // carriages start at the buyer box.
        BlockPos infrastructureAnchor = switch (tier) {
            case 2 -> MarketplaceInfrastructure.findGarageNear(level, marketplacePos);
            case 3 -> MarketplaceInfrastructure.findAvailableOperationalHelipadNear(level, marketplacePos, buyerUuid);
            default -> buyerBoxPos;
        };
        if (infrastructureAnchor == null) {
            return null;
        }

        // Reuse is tried before the limit check, so a buyer at the limit can still get an idle
        // carrier.
        AbstractMarketplaceCarrierEntity existing = switch (tier) {
            case 2 -> findIdle(level, TransportTruckEntity.class, infrastructureAnchor, buyerUuid);
            case 3 -> findIdle(level, TradeHelicopterEntity.class, infrastructureAnchor, buyerUuid);
            default -> findIdle(level, HorseCarriageEntity.class, buyerBoxPos, buyerUuid);
        };
        if (existing != null) {
            // Claiming sets the owner, so from then on an unowned idle carrier counts toward this
            // buyer's limit.
            existing.setCarrierOwner(buyerUuid);
            existing.setCarrierHome(infrastructureAnchor);
            return existing;
        }

        int activeCount = switch (tier) {
            case 2 -> countOwned(level, TransportTruckEntity.class, infrastructureAnchor, buyerUuid);
            case 3 -> countOwned(level, TradeHelicopterEntity.class, infrastructureAnchor, buyerUuid);
            default -> countOwned(level, HorseCarriageEntity.class, buyerBoxPos, buyerUuid);
        };
        if (activeCount >= MAX_ACTIVE_PER_OWNER_AND_TIER) {
            return null;
        }

        AbstractMarketplaceCarrierEntity spawned = switch (tier) {
            case 2 -> spawnTruck(level, infrastructureAnchor);
            case 3 -> spawnHelicopter(level, infrastructureAnchor);
            default -> spawnHorseCarriage(level, buyerBoxPos);
        };
        if (spawned == null) {
            return null;
        }

        spawned.setCarrierOwner(buyerUuid);
        spawned.setCarrierHome(infrastructureAnchor);
        return spawned;
    }

    @Nullable
    private static HorseCarriageEntity spawnHorseCarriage(ServerLevel level, BlockPos buyerBox) {
        // Tries four spots three blocks east, west, south and north of the buyer box, never the
        // box itself.
        return spawnAt(level, ModEntities.HORSE_CARRIAGE.get(), buyerBox, new BlockPos[] {
                new BlockPos(3, 0, 0), new BlockPos(-3, 0, 0), new BlockPos(0, 0, 3), new BlockPos(0, 0, -3)
        });
    }

    @Nullable
    private static TransportTruckEntity spawnTruck(ServerLevel level, BlockPos garagePos) {
        // Prefers the garage's service stand with its yaw; if there is no stand, or the truck
        // collides or is not added, it falls through to the door fallback.
        MarketplaceVehicleStandFinder.TruckStand stand = MarketplaceVehicleStandFinder.findTruckServiceStand(level, garagePos);
        if (stand != null) {
            TransportTruckEntity truck = ModEntities.TRANSPORT_TRUCK.get().create(level);
            if (truck != null) {
                BlockPos pos = stand.feetPos();
                truck.moveTo(pos.getX() + 0.5D, pos.getY() + 0.05D, pos.getZ() + 0.5D, stand.preferredYaw(), 0.0F);
                if (level.noCollision(truck) && level.addFreshEntity(truck)) {
                    return truck;
                }
            }
        }

        // If the garage block has no facing property, the fallback assumes NORTH and then tries
        // five blocks in front of the door and spots two blocks around that point.
        Direction facing = Direction.NORTH;
        BlockState state = level.getBlockState(garagePos);
        if (state.hasProperty(GarageDoorBlock.FACING)) {
            facing = state.getValue(GarageDoorBlock.FACING);
        }
        BlockPos front = garagePos.relative(facing, 5);
        return spawnAt(level, ModEntities.TRANSPORT_TRUCK.get(), front, new BlockPos[] {
                BlockPos.ZERO, new BlockPos(2, 0, 0), new BlockPos(-2, 0, 0), new BlockPos(0, 0, 2), new BlockPos(0, 0, -2)
        });
    }

    @Nullable
    private static TradeHelicopterEntity spawnHelicopter(ServerLevel level, BlockPos helipadPos) {
        MarketplaceVehicleStandFinder.LandingSite site = MarketplaceVehicleStandFinder.findHelicopterLandingSite(level, helipadPos);
        TradeHelicopterEntity helicopter = ModEntities.TRADE_HELICOPTER.get().create(level);
        if (helicopter == null) {
            return null;
        }
        // Only this one landing site is tried; unlike the other tiers there are no offsets.
        BlockPos feet = site.feetPos();
        helicopter.moveTo(feet.getX() + 0.5D, feet.getY() + 0.02D, feet.getZ() + 0.5D, site.preferredYaw(), 0.0F);
        if (level.noCollision(helicopter) && level.addFreshEntity(helicopter)) {
            return helicopter;
        }
        return null;
    }

    @Nullable
    private static <T extends AbstractMarketplaceCarrierEntity> T spawnAt(ServerLevel level, EntityType<T> type, BlockPos origin, BlockPos[] offsets) {
        // Each offset gets a freshly created entity, and one that is rejected is never added to
        // the level; a null from create ends the search.
        for (BlockPos offset : offsets) {
            T entity = type.create(level);
            if (entity == null) {
                return null;
            }
            BlockPos pos = origin.offset(offset);
            entity.moveTo(pos.getX() + 0.5D, pos.getY() + 0.15D, pos.getZ() + 0.5D, level.getRandom().nextFloat() * 360.0F, 0.0F);
            if (level.noCollision(entity) && level.addFreshEntity(entity)) {
                return entity;
            }
        }
        return null;
    }

    @Nullable
    private static <T extends AbstractMarketplaceCarrierEntity> T findIdle(ServerLevel level, Class<T> type, BlockPos center, UUID owner) {
        // The block's box is grown by 320 on every side; among matching carriers the one with the
        // smallest squared distance to the block centre wins.
        AABB area = new AABB(center).inflate(EXISTING_SEARCH_RADIUS);
        List<T> carriers = level.getEntitiesOfClass(type, area, carrier ->
                carrier.isAlive()
                        && carrier.isIdleForDelivery()
                        && (carrier.getCarrierOwnerUuid() == null || owner.equals(carrier.getCarrierOwnerUuid())));
        T best = null;
        double bestDistance = Double.MAX_VALUE;
        for (T carrier : carriers) {
            double distance = carrier.distanceToSqr(center.getX() + 0.5D, center.getY() + 0.5D, center.getZ() + 0.5D);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = carrier;
            }
        }
        return best;
    }

    private static <T extends AbstractMarketplaceCarrierEntity> int countOwned(ServerLevel level, Class<T> type, BlockPos center, UUID owner) {
        // Counts every live carrier of the type owned by the buyer within 640 of the anchor,
        // whether idle or busy.
        AABB area = new AABB(center).inflate(EXISTING_SEARCH_RADIUS * 2.0D);
        return level.getEntitiesOfClass(type, area, carrier -> carrier.isAlive() && owner.equals(carrier.getCarrierOwnerUuid())).size();
    }
}
