package com.fenravan.iv.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tent entity belonging to a camp.
 * 
 * Tracks assigned soldiers and occupants with a maximum capacity of 4.
 */
public class TentEntity extends Entity {
    private static final Logger LOGGER = LoggerFactory.getLogger(TentEntity.class);

    private static final EntityDataAccessor<Integer> CAPACITY =
        SynchedEntityData.defineId(TentEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> YAW =
        SynchedEntityData.defineId(TentEntity.class, EntityDataSerializers.FLOAT);

    // Tent-specific data
    private UUID campId;
    /**
     * Occupant order is kept so that save writes Occupant0..OccupantN-1 in insertion order and
     * load restores the same order.
     */
    private final List<UUID> occupants = new ArrayList<>();
    private static final int MAX_CAPACITY = 4;

    public TentEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        // Capacity starts at 4 and setCapacity can only lower it, since it clamps to MAX_CAPACITY;
        // occupancy checks ignore this synced value and always use MAX_CAPACITY.
        b.define(CAPACITY, MAX_CAPACITY);
        b.define(YAW, 0f);
    }

    @Override
    public void tick() {
        super.tick();

        // Keep tent stationary
        this.setDeltaMovement(0, 0, 0);
    }

    /**
     * Check if the tent has capacity for more occupants.
     */
    public boolean canAddOccupant() {
        return occupants.size() < MAX_CAPACITY;
    }

    /**
     * Add an occupant to the tent.
     * @param soldierId UUID of the soldier to add
     */
    public void addOccupant(UUID soldierId) {
        // Adding is silently skipped when the tent already holds 4 or the soldier is already
        // listed, so duplicates never count twice toward capacity.
        if (canAddOccupant() && !occupants.contains(soldierId)) {
            occupants.add(soldierId);
            LOGGER.debug("Soldier {} assigned to tent", soldierId);
        }
    }

    /**
     * Remove an occupant from the tent.
     * @param soldierId UUID of the soldier to remove
     */
    public void removeOccupant(UUID soldierId) {
        // Removing an absent id is a no-op, but the debug line is still logged.
        occupants.remove(soldierId);
        LOGGER.debug("Soldier {} removed from tent", soldierId);
    }

    /**
     * Get the list of current occupants.
     */
    public List<UUID> getOccupants() {
        // Returns a copy, so callers cannot change occupancy except through add and remove.
        return new ArrayList<>(occupants);
    }

    /**
     * Get the number of occupants.
     */
    public int getOccupantCount() {
        return occupants.size();
    }

    /**
     * Check if the tent is full.
     */
    public boolean isFull() {
        return occupants.size() >= MAX_CAPACITY;
    }

    /**
     * Check if the tent is empty.
     */
    public boolean isEmpty() {
        return occupants.isEmpty();
    }

    /**
     * Set the camp ID this tent belongs to.
     */
    public void setCampId(UUID campId) {
        this.campId = campId;
    }

    /**
     * Get the camp ID this tent belongs to.
     */
    public UUID getCampId() {
        return campId;
    }

    public void setYaw(float yaw) {
        this.entityData.set(YAW, yaw);
    }

    public float getYaw() {
        return this.entityData.get(YAW);
    }

    public int getCapacity() {
        return this.entityData.get(CAPACITY);
    }

    public void setCapacity(int capacity) {
        // Values above 4 are cut to 4; zero and negative values are stored unchanged.
        this.entityData.set(CAPACITY, Math.min(capacity, MAX_CAPACITY));
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.hasUUID("CampId")) {
            this.campId = tag.getUUID("CampId");
        }
        this.setYaw(tag.getFloat("Yaw"));
        // A missing Capacity key reads as 0, so an older save without it loads with capacity 0,
        // not 4.
        this.setCapacity(tag.getInt("Capacity"));

        // Load occupants
        occupants.clear();
        int occupantCount = tag.getInt("OccupantCount");
        for (int i = 0; i < occupantCount; i++) {
            if (tag.hasUUID("Occupant" + i)) {
                occupants.add(tag.getUUID("Occupant" + i));
            }
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (campId != null) {
            tag.putUUID("CampId", campId);
        }
        tag.putFloat("Yaw", this.getYaw());
        tag.putInt("Capacity", this.getCapacity());

        // Save occupants
        tag.putInt("OccupantCount", occupants.size());
        for (int i = 0; i < occupants.size(); i++) {
            tag.putUUID("Occupant" + i, occupants.get(i));
        }
    }

    @Override
    public boolean isPickable() {
        return true;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

}
