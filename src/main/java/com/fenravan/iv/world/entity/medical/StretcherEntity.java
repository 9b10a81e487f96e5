/*
 * Keeps a stretcher that follows two carriers named by UUID and holds at most one living patient,
 * also by UUID. On the server, each tick places the stretcher between the carriers, turns it
 * toward the front carrier, moves the patient onto it, and clears the carried flag when either
 * carrier is gone or dead. The carried and has-patient flags are synched, so the bobbing offset is
 * computed on both sides from the same flag. While carried, gravity is zero; carriers and patient
 * persist through their UUID tags.
 */
package com.fenravan.iv.world.entity.medical;

import com.fenravan.iv.registry.ModEntities;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Stretcher entity that can be carried by two paramedics.
 * It can hold one LivingEntity patient at a time.
 */
public class StretcherEntity extends Entity {

    /**
     * Synched so clients know whether the stretcher is carried or occupied; the UUIDs below exist
     * only on the server side of the logic.
     */
    private static final EntityDataAccessor<Boolean> DATA_HAS_PATIENT = SynchedEntityData.defineId(StretcherEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_IS_BEING_CARRIED = SynchedEntityData.defineId(StretcherEntity.class, EntityDataSerializers.BOOLEAN);

    private UUID frontCarrierUUID = null;
    private UUID backCarrierUUID = null;
    private UUID patientUUID = null;

    /**
     * bobOffset is added to the height in updatePositionFromCarriers, and getBobOffset exposes it.
     */
    private float bobOffset = 0.0f;
    private int bobTicks = 0;

    public StretcherEntity(EntityType<?> type, Level level) {
        super(type, level);
        // noPhysics makes movement ignore block collisions, so setPos between carriers is not
        // blocked by terrain.
        this.noPhysics = true;
    }

    public StretcherEntity(Level level, double x, double y, double z) {
        this(ModEntities.STRETCHER.get(), level);
        this.setPos(x, y, z);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_HAS_PATIENT, false);
        builder.define(DATA_IS_BEING_CARRIED, false);
    }

    @Override
    public void tick() {
        super.tick();

        if (!level().isClientSide) {
            // Update position based on carriers
            if (isBeingCarried() && frontCarrierUUID != null && backCarrierUUID != null) {
                // Carriers are handled first so the patient is placed against the stretcher's new
                // position in the same tick.
                updatePositionFromCarriers();
            }

            // Update patient position if loaded
            if (hasPatient() && patientUUID != null) {
                updatePatientPosition();
            }

            // Check if carriers are still valid
            if (!hasValidCarriers()) {
                // Only the flag is cleared here; the carrier UUIDs remain until releaseCarriers or
                // assignCarriers replaces them.
                setBeingCarried(false);
            }
        }

        if (isBeingCarried()) {
            // Subtle bobbing animation while being carried
            bobTicks++;
            // A sine wave with amplitude 0.03 blocks and a period of about 2π / 0.15 ≈ 42 ticks;
            // bobTicks keeps counting across carries.
            bobOffset = (float) Math.sin(bobTicks * 0.15) * 0.03f;
        } else {
            bobOffset = 0.0f;
        }
    }

    private void updatePositionFromCarriers() {
        if (!(level() instanceof ServerLevel serverLevel)) return;

        Entity frontCarrier = serverLevel.getEntity(frontCarrierUUID);
        Entity backCarrier = serverLevel.getEntity(backCarrierUUID);

        if (frontCarrier instanceof LivingEntity front && backCarrier instanceof LivingEntity back) {
            // Position stretcher at midpoint between carriers
            double midX = (front.getX() + back.getX()) / 2;
            // The higher carrier sets the height, for example carriers at y 64 and 65 give 65.9
            // plus bob; the bob used here is the one from the previous tick, since tick updates it
            // afterwards.
            double midY = Math.max(front.getY(), back.getY()) + 0.9 + bobOffset; // Body height + bob
            double midZ = (front.getZ() + back.getZ()) / 2;

            setPos(midX, midY, midZ);

            // Orient stretcher from the back carrier towards the front carrier
            double dx = front.getX() - back.getX();
            double dz = front.getZ() - back.getZ();
            // atan2(-dx, dz) converted to degrees gives the yaw from the back carrier to the front
            // one; when both stand at the same spot it is 0.
            float newYRot = (float) (Math.atan2(-dx, dz) * (180 / Math.PI));

            setYRot(newYRot);
        }
    }

    private void updatePatientPosition() {
        if (!(level() instanceof ServerLevel serverLevel)) return;

        Entity patient = serverLevel.getEntity(patientUUID);
        if (patient instanceof LivingEntity livingPatient) {
            Vec3 stretcherPos = this.position();

            // The patient rides 0.2 above the stretcher with the same yaw, and its velocity is
            // zeroed so it does not drift between ticks.
            livingPatient.setPos(stretcherPos.x, stretcherPos.y + 0.2, stretcherPos.z);
            livingPatient.setYRot(this.getYRot());
            livingPatient.setDeltaMovement(Vec3.ZERO);
        }
    }

    private boolean hasValidCarriers() {
        if (frontCarrierUUID == null || backCarrierUUID == null) return false;

        if (!(level() instanceof ServerLevel serverLevel)) return false;

        Entity front = serverLevel.getEntity(frontCarrierUUID);
        Entity back = serverLevel.getEntity(backCarrierUUID);

        // getEntity finds nothing for an unloaded or removed carrier, which counts as invalid the
        // same as a dead one.
        return front != null && front.isAlive() && back != null && back.isAlive();
    }

    public boolean hasPatient() {
        return this.entityData.get(DATA_HAS_PATIENT);
    }

    public void setHasPatient(boolean hasPatient) {
        this.entityData.set(DATA_HAS_PATIENT, hasPatient);
    }

    public UUID getPatientUUID() {
        return patientUUID;
    }

    public boolean loadPatient(LivingEntity patient) {
        // Only one patient fits; a second load returns false and leaves the first in place.
        if (hasPatient()) return false;

        // The patient is not moved here; the next server tick puts it on the stretcher through
        // updatePatientPosition.
        this.patientUUID = patient.getUUID();
        setHasPatient(true);
        patient.setInvisible(false);

        return true;
    }

    public LivingEntity unloadPatient() {
        if (!hasPatient() || patientUUID == null) return null;

        LivingEntity patient = null;
        if (level() instanceof ServerLevel serverLevel) {
            Entity entity = serverLevel.getEntity(patientUUID);
            if (entity instanceof LivingEntity living) {
                patient = living;
                // Place patient next to stretcher
                patient.setPos(position().x + 1.0, position().y - 0.5, position().z);
            }
        }

        // The stretcher is emptied even when the patient entity could not be found, in which case
        // null is returned.
        this.patientUUID = null;
        setHasPatient(false);

        return patient;
    }

    // ==================== Carrying System ====================

    public boolean isBeingCarried() {
        return this.entityData.get(DATA_IS_BEING_CARRIED);
    }

    public void setBeingCarried(boolean carried) {
        this.entityData.set(DATA_IS_BEING_CARRIED, carried);
    }

    public UUID getFrontCarrierUUID() {
        return frontCarrierUUID;
    }

    public UUID getBackCarrierUUID() {
        return backCarrierUUID;
    }

    public boolean assignCarriers(UUID frontUUID, UUID backUUID) {
        if (frontUUID == null || backUUID == null) return false;
        // Both carriers are required and must be different; any earlier pair is overwritten.
        if (frontUUID.equals(backUUID)) return false;

        this.frontCarrierUUID = frontUUID;
        this.backCarrierUUID = backUUID;
        setBeingCarried(true);

        return true;
    }

    public void releaseCarriers() {
        this.frontCarrierUUID = null;
        this.backCarrierUUID = null;
        setBeingCarried(false);
    }

    public boolean isCarrier(UUID paramedicUUID) {
        // paramedicUUID must not be null, since equals is called on it.
        return paramedicUUID.equals(frontCarrierUUID) || paramedicUUID.equals(backCarrierUUID);
    }

    public float getBobOffset() {
        return bobOffset;
    }

    // ==================== Persistence ====================

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // A missing boolean reads as false, while a missing UUID leaves the current field
        // unchanged.
        setHasPatient(tag.getBoolean("HasPatient"));
        setBeingCarried(tag.getBoolean("IsBeingCarried"));

        if (tag.hasUUID("PatientUUID")) {
            this.patientUUID = tag.getUUID("PatientUUID");
        }
        if (tag.hasUUID("FrontCarrierUUID")) {
            this.frontCarrierUUID = tag.getUUID("FrontCarrierUUID");
        }
        if (tag.hasUUID("BackCarrierUUID")) {
            this.backCarrierUUID = tag.getUUID("BackCarrierUUID");
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putBoolean("HasPatient", hasPatient());
        tag.putBoolean("IsBeingCarried", isBeingCarried());

        if (patientUUID != null) {
            tag.putUUID("PatientUUID", patientUUID);
        }
        if (frontCarrierUUID != null) {
            tag.putUUID("FrontCarrierUUID", frontCarrierUUID);
        }
        if (backCarrierUUID != null) {
            tag.putUUID("BackCarrierUUID", backCarrierUUID);
        }
    }

    @Override
    protected double getDefaultGravity() {
        // A carried stretcher is held purely by setPos, so gravity would only drag it between
        // updates; on its own it falls at 0.08.
        return isBeingCarried() ? 0.0 : 0.08;
    }

    @Override
    public boolean isPickable() {
        // Returning true lets players target and interact with the stretcher.
        return true;
    }
}
