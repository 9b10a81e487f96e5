/*
 * Provides an invisible, gravity-free mount placed on a restaurant chair, which links itself to a
 * nearby restaurant block entity and reports its rider to that restaurant's order manager. The
 * positional constructor centres the seat on the chair block and searches once for the restaurant;
 * the type-and-level constructor does no search and relies on a saved RestaurantPos. On the
 * server, tick reports the first passenger once, and removes the seat, after telling the manager
 * the chair is free, as soon as it has no rider or the chair block turns to air.
 */
package com.fenravan.iv.world.entity;

import com.fenravan.iv.registry.ModEntities;
import com.fenravan.iv.restaurant.RestaurantOrderManager;
import com.fenravan.iv.world.level.block.entity.RestaurantBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/**
 * A seat entity for restaurant chairs - allows players and NPCs to sit.
 */
public class SeatEntity extends Entity {
    private BlockPos chairPos;
    private BlockPos restaurantPos;
    /**
     * Latch so customerSeated is sent only once per seat; it is saved, so a reload does not report
     * the same customer again.
     */
    private boolean hasNotifiedRestaurant = false;
    
    /**
     * Height above the seat's own y at which the rider sits; 0.5 unless a constructor, the setter
     * or a saved tag changes it.
     */
    private double seatHeight;
    
    public SeatEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.seatHeight = 0.5;
    }
    
    public SeatEntity(Level level, BlockPos chairPos, double seatHeight) {
        this(ModEntities.SEAT.get(), level);
        this.chairPos = chairPos;
        this.seatHeight = seatHeight;
        // Centred on the block in x and z but at the block's floor in y; seatHeight then lifts the
        // rider, e.g. a chair at y 64 with height 0.5 puts the rider at 64.5.
        this.setPos(chairPos.getX() + 0.5, chairPos.getY(), chairPos.getZ() + 0.5);
        findNearbyRestaurant();
    }
    
    @Override
    public Vec3 getPassengerRidingPosition(Entity passenger) {
        return new Vec3(this.getX(), this.getY() + seatHeight, this.getZ());
    }
    
    private void findNearbyRestaurant() {
        if (level() == null || chairPos == null) return;
        int searchRadius = 20;
        // Scans 41 × 7 × 41 = 11,767 positions with x outermost and keeps the first restaurant
        // found, so with two in range the one at the lowest x offset wins, not the closest.
        for (int x = -searchRadius; x <= searchRadius; x++) {
            for (int y = -3; y <= 3; y++) {
                for (int z = -searchRadius; z <= searchRadius; z++) {
                    BlockPos pos = chairPos.offset(x, y, z);
                    BlockEntity be = level().getBlockEntity(pos);
                    if (be instanceof RestaurantBlockEntity) {
                        this.restaurantPos = pos;
                        return;
                    }
                }
            }
        }
    }
    
    private void notifyRestaurantOfCustomer(Entity passenger) {
        // Skips on the client, when already notified, or with no linked restaurant; the latch is
        // set only after a successful call, so a missing block entity lets the next tick retry.
        if (hasNotifiedRestaurant || restaurantPos == null || level().isClientSide) return;
        BlockEntity be = level().getBlockEntity(restaurantPos);
        if (be instanceof RestaurantBlockEntity restaurant) {
            RestaurantOrderManager manager = restaurant.getOrderManager();
            String customerName = passenger.getName().getString();
            if (passenger instanceof CitizenEntity citizen) {
                // Citizens are reported by their citizen name instead of their display name.
                customerName = citizen.getCitizenName();
            }
            // The chair position is passed for both the table and the chair.
            BlockPos tablePos = chairPos;
            manager.customerSeated(passenger.getUUID(), customerName, tablePos, chairPos);
            hasNotifiedRestaurant = true;
        }
    }
    
    private void notifyRestaurantCustomerLeft() {
        // Not guarded by the latch, so the manager is told the chair is free even if no customer
        // was reported; the call is keyed by chairPos.
        if (restaurantPos == null || level().isClientSide) return;
        BlockEntity be = level().getBlockEntity(restaurantPos);
        if (be instanceof RestaurantBlockEntity restaurant) {
            RestaurantOrderManager manager = restaurant.getOrderManager();
            manager.customerLeft(chairPos);
        }
    }
    
    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide) {
            // An empty seat is removed on the same server tick it becomes empty, so dismounting
            // ends the seat.
            if (getPassengers().isEmpty()) {
                notifyRestaurantCustomerLeft();
                this.discard();
                return;
            }
            // Checked after the empty test: a removed chair frees the chair, ejects the rider and
            // removes the seat. A null chairPos skips this check.
            if (chairPos != null && level().getBlockState(chairPos).isAir()) {
                notifyRestaurantCustomerLeft();
                this.ejectPassengers();
                this.discard();
                return;
            }
            if (!hasNotifiedRestaurant && !getPassengers().isEmpty()) {
                Entity passenger = getPassengers().get(0);
                notifyRestaurantOfCustomer(passenger);
            }
        }
    }
    
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }
    
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // ChairX alone gates all three coordinates, since addAdditionalSaveData writes them
        // together.
        if (tag.contains("ChairX")) {
            this.chairPos = new BlockPos(tag.getInt("ChairX"), tag.getInt("ChairY"), tag.getInt("ChairZ"));
        }
        if (tag.contains("RestaurantPos")) {
            this.restaurantPos = BlockPos.of(tag.getLong("RestaurantPos"));
        }
        if (tag.contains("SeatHeight")) {
            this.seatHeight = tag.getDouble("SeatHeight");
        }
        this.hasNotifiedRestaurant = tag.getBoolean("HasNotified");
    }
    
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (chairPos != null) {
            tag.putInt("ChairX", chairPos.getX());
            tag.putInt("ChairY", chairPos.getY());
            tag.putInt("ChairZ", chairPos.getZ());
        }
        if (restaurantPos != null) {
            tag.putLong("RestaurantPos", restaurantPos.asLong());
        }
        tag.putDouble("SeatHeight", seatHeight);
        tag.putBoolean("HasNotified", hasNotifiedRestaurant);
    }
    
    public BlockPos getChairPos() {
        return chairPos;
    }
    
    public BlockPos getRestaurantPos() {
        return restaurantPos;
    }
    
    public boolean isInRestaurant() {
        return restaurantPos != null;
    }
    
    public void setSeatHeight(double height) {
        this.seatHeight = height;
    }
    
    public double getSeatHeight() {
        return seatHeight;
    }
    
    @Override
    protected double getDefaultGravity() {
        // Zero gravity, together with noPhysics, keeps the seat where it was placed.
        return 0.0;
    }
    
    @Override
    public boolean isPickable() {
        // Not pickable, so player ray picks ignore the seat.
        return false;
    }
}
