package com.fenravan.iv.world.entity.vehicle;

import com.fenravan.iv.registry.ModEntities;
import com.fenravan.iv.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * AmbulanceVehicleEntity - Emergency vehicle with patient transport
 *
 * Features:
 * - Siren system (shift + right-click toggles siren)
 * - Rotating beacon lights while siren is active
 * - Rear doors and stretcher for one patient
 * - Faster speed when on an emergency call with siren active
 */
public class AmbulanceVehicleEntity extends LandVehicleEntity {

    // ========== SYNCHED DATA ==========
    /** Whether siren is active */
    private static final EntityDataAccessor<Boolean> DATA_SIREN_ACTIVE =
            SynchedEntityData.defineId(AmbulanceVehicleEntity.class, EntityDataSerializers.BOOLEAN);

    /** Whether lights are flashing */
    private static final EntityDataAccessor<Boolean> DATA_LIGHTS_FLASHING =
            SynchedEntityData.defineId(AmbulanceVehicleEntity.class, EntityDataSerializers.BOOLEAN);

    /** Beacon rotation angle in degrees (0-360) */
    private static final EntityDataAccessor<Float> DATA_BEACON_ROTATION =
            SynchedEntityData.defineId(AmbulanceVehicleEntity.class, EntityDataSerializers.FLOAT);

    /** Whether rear doors are open (for loading patients) */
    private static final EntityDataAccessor<Boolean> DATA_REAR_DOORS_OPEN =
            SynchedEntityData.defineId(AmbulanceVehicleEntity.class, EntityDataSerializers.BOOLEAN);

    /** Whether a patient is loaded into the ambulance */
    private static final EntityDataAccessor<Boolean> DATA_HAS_PATIENT =
            SynchedEntityData.defineId(AmbulanceVehicleEntity.class, EntityDataSerializers.BOOLEAN);

    // ========== CONSTANTS ==========
    private static final double AMBULANCE_SPEED = 0.38;
    private static final double EMERGENCY_SPEED_BONUS = 0.12; // Speed increase during emergency calls

    // ========== STATE ==========
    private int sirenSoundTicks = 0;
    private float wheelRotation = 0f;
    private boolean onEmergencyCall = false;
    private BlockPos linkedHospitalPos = null;
    private UUID patientUUID = null;
    private BlockPos targetPatientPos = null; // Location to pick up patient

    // Paramedic team management
    private UUID driverParamedicUUID = null;    // Paramedic driving the ambulance
    private UUID attendantParamedicUUID = null; // Paramedic treating the patient

    // ========== MEDICAL STORAGE ==========
    public static final int MEDICAL_STORAGE_SLOTS = 9;
    /**
     * The argument is only the initial capacity; the list is empty until the constructor fills it.
     */
    private final List<ItemStack> medicalStorage = new ArrayList<>(MEDICAL_STORAGE_SLOTS);

    public AmbulanceVehicleEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.maxHealth = 90f;
        this.bulletDamageMultiplier = 0.5f;  // Less armored
        this.explosiveDamageMultiplier = 1.0f;
        // Called after maxHealth is set so the starting health uses 90.
        initVehicleHealth();
        // Initialize medical storage
        for (int i = 0; i < MEDICAL_STORAGE_SLOTS; i++) {
            // Filling all nine slots up front lets every method get and set by index without
            // bounds checks.
            medicalStorage.add(ItemStack.EMPTY);
        }
    }

    @Override
    public UnifiedDamageSystem.TargetSize getTargetSize() {
        return UnifiedDamageSystem.TargetSize.SMALL;
    }

    /** Hull block dimensions for ambulance */
    @Override
    protected float[] getSpawnedVehicleDimensions() {
        return new float[]{5f, 2f, 2f};
    }

    /** Debris type id for destroyed ambulances */
    @Override
    protected int getDebrisVehicleTypeId() { return 3; }

    public AmbulanceVehicleEntity(Level level) {
        this(ModEntities.AMBULANCE_VEHICLE.get(), level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_SIREN_ACTIVE, false);
        builder.define(DATA_LIGHTS_FLASHING, false);
        builder.define(DATA_BEACON_ROTATION, 0f);
        builder.define(DATA_REAR_DOORS_OPEN, false);
        builder.define(DATA_HAS_PATIENT, false);
    }

    @Override
    protected double getBaseSpeed() {
        double baseSpeed = AMBULANCE_SPEED;
        // Faster during emergency calls with active siren
        if (onEmergencyCall && isSirenActive()) {
            baseSpeed += EMERGENCY_SPEED_BONUS;
        }
        return baseSpeed;
    }

    @Override
    public void tick() {
        super.tick();

        // Update beacon rotation when siren is active
        if (isSirenActive()) {
            updateBeaconRotation();

            // Play siren sound
            if (!level().isClientSide) {
                sirenSoundTicks++;
                // Siren wail every 35 ticks
                if (sirenSoundTicks >= 35) {
                    sirenSoundTicks = 0;
                    float pitch = (sirenSoundTicks % 2 == 0) ? 1.3f : 0.9f;
                    level().playSound(null, blockPosition(),
                            SoundEvents.BELL_BLOCK, SoundSource.BLOCKS, 1.0f, pitch);
                }
            }
        }

        // Animate wheels
        if (Math.abs(currentSpeed) > 0.01) {
            // Wheel angle grows with speed. A speed of 0.2 gives 4.4 degrees per tick.
            float speedFactor = (float) (Math.abs(currentSpeed) * 22.0);
            wheelRotation += speedFactor;
            // A single subtraction keeps the angle in [0, 360) as long as one tick adds less than
            // 360.
            if (wheelRotation >= 360f) {
                wheelRotation -= 360f;
            }
        }

        // Stop flashing lights when siren stops
        if (!isSirenActive() && isLightsFlashing()) {
            setLightsFlashing(false);
        }

        // Update patient position if loaded
        if (hasPatient() && patientUUID != null && !level().isClientSide) {
            updatePatientPosition();
        }
    }

    /**
     * Advance beacon rotation while siren is active
     */
    private void updateBeaconRotation() {
        float currentRotation = getBeaconRotation();
        // 12 degrees per tick makes one full turn every 30 ticks.
        float newRotation = currentRotation + 12.0f; // Rotation speed
        if (newRotation >= 360f) {
            newRotation -= 360f;
        }
        // Written through synched data so clients receive the angle for rendering.
        entityData.set(DATA_BEACON_ROTATION, newRotation);
    }

    /**
     * Update patient position to stay in ambulance
     */
    private void updatePatientPosition() {
        if (patientUUID == null) return;

        Entity patient = null;
        if (level() instanceof ServerLevel serverLevel) {
            patient = serverLevel.getEntity(patientUUID);
        }

        // The stretcher sits 1.5 blocks along the facing direction. At yaw 0 it is +1.5 on z; at
        // yaw 90 it is -1.5 on x. This runs every server tick, so the patient follows the vehicle.
        if (patient instanceof LivingEntity livingPatient) {
            // Position patient at stretcher location
            Vec3 stretcherPos = this.position().add(
                    -Math.sin(Math.toRadians(this.getYRot())) * 1.5,
                    0.8,
                    Math.cos(Math.toRadians(this.getYRot())) * 1.5
            );
            livingPatient.setPos(stretcherPos);
            livingPatient.setYRot(this.getYRot());
        }
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // The shift check comes before super, so a sneaking player never reaches the base vehicle
        // interaction.
        if (player.isShiftKeyDown()) {
            if (!level().isClientSide) {
                // Shift+Right-click toggles siren
                toggleSiren();
            }
            // The client also reports success so the hand swing plays there, while only the server
            // changes the siren state.
            return InteractionResult.sidedSuccess(level().isClientSide);
        }

        return super.interact(player, hand);
    }

    // ========== SIREN SYSTEM ==========

    /**
     * Toggle siren on/off
     * Siren on: flashing lights and sound; off: no lights or sound
     */
    public void toggleSiren() {
        // The siren and lights are set together so they stay in step after a toggle.
        boolean newState = !isSirenActive();
        setSirenActive(newState);
        setLightsFlashing(newState);
    }

    /**
     * Check if siren is active
     */
    public boolean isSirenActive() {
        return entityData.get(DATA_SIREN_ACTIVE);
    }

    /**
     * Set siren state
     */
    public void setSirenActive(boolean active) {
        entityData.set(DATA_SIREN_ACTIVE, active);
    }

    /**
     * Check if lights are flashing
     */
    public boolean isLightsFlashing() {
        return entityData.get(DATA_LIGHTS_FLASHING);
    }

    /**
     * Set lights flashing state
     */
    public void setLightsFlashing(boolean flashing) {
        entityData.set(DATA_LIGHTS_FLASHING, flashing);
    }

    /**
     * Get current beacon rotation in degrees
     */
    public float getBeaconRotation() {
        return entityData.get(DATA_BEACON_ROTATION);
    }

    // ========== REAR DOOR AND STRETCHER SYSTEM ==========

    /**
     * Check if rear doors are open
     */
    public boolean areRearDoorsOpen() {
        return entityData.get(DATA_REAR_DOORS_OPEN);
    }

    /**
     * Set rear door state
     */
    public void setRearDoorsOpen(boolean open) {
        entityData.set(DATA_REAR_DOORS_OPEN, open);
    }

    /**
     * Toggle rear doors
     */
    public void toggleRearDoors() {
        setRearDoorsOpen(!areRearDoorsOpen());
    }

    /**
     * Check if a patient is loaded
     */
    public boolean hasPatient() {
        return entityData.get(DATA_HAS_PATIENT);
    }

    /**
     * Set patient loaded state
     */
    public void setHasPatient(boolean hasPatient) {
        entityData.set(DATA_HAS_PATIENT, hasPatient);
    }

    /**
     * Get the UUID of the patient in the ambulance
     */
    public UUID getPatientUUID() {
        return patientUUID;
    }

    /**
     * Load a patient into the ambulance
     * @param patient The patient entity to load
     * @return true if patient was loaded successfully
     */
    public boolean loadPatient(LivingEntity patient) {
        if (hasPatient()) {
            return false; // Already has a patient
        }

        // No distance or door check is made before loading. Loading closes the rear doors.
        this.patientUUID = patient.getUUID();
        setHasPatient(true);
        setRearDoorsOpen(false); // Close doors after loading

        // Hide patient while on stretcher
        patient.setInvisible(true);

        return true;
    }

    /**
     * Unload the patient from the ambulance
     * @return The patient entity that was unloaded, or null if no patient
     */
    public LivingEntity unloadPatient() {
        // The synched flag and the stored UUID are both checked, since either can be set without
        // the other.
        if (!hasPatient() || patientUUID == null) {
            return null;
        }

        Entity entity = null;
        if (level() instanceof ServerLevel serverLevel) {
            entity = serverLevel.getEntity(patientUUID);
        }

        // If the patient cannot be found (not on a server level or not loaded), the code below
        // still clears the patient. In that case no entity is returned and its invisibility is
        // left as it was.
        if (entity instanceof LivingEntity patient) {
            // Move patient out of ambulance
            Vec3 exitPos = this.position().add(
                    -Math.sin(Math.toRadians(this.getYRot())) * 3.0,
                    0,
                    Math.cos(Math.toRadians(this.getYRot())) * 3.0
            );
            patient.setPos(exitPos);
            patient.setInvisible(false);

            this.patientUUID = null;
            setHasPatient(false);
            return patient;
        }

        this.patientUUID = null;
        setHasPatient(false);
        return null;
    }

    // ========== EMERGENCY CALL SYSTEM ==========

    /**
     * Check if ambulance is on an emergency call
     */
    public boolean isOnEmergencyCall() {
        return onEmergencyCall;
    }

    /**
     * Set emergency call state
     */
    public void setOnEmergencyCall(boolean emergency) {
        this.onEmergencyCall = emergency;
        // An emergency turns the siren and lights on, but clearing the emergency leaves them as
        // they are.
        if (emergency && !isSirenActive()) {
            // Auto-activate siren for emergency calls
            setSirenActive(true);
            setLightsFlashing(true);
        }
    }

    /**
     * Get target patient position
     */
    public BlockPos getTargetPatientPos() {
        return targetPatientPos;
    }

    /**
     * Set target patient position (pickup location)
     */
    public void setTargetPatientPos(BlockPos pos) {
        this.targetPatientPos = pos;
    }

    /**
     * Get linked hospital position
     */
    public BlockPos getLinkedHospitalPos() {
        return linkedHospitalPos;
    }

    /**
     * Set linked hospital position
     */
    public void setLinkedHospitalPos(BlockPos pos) {
        this.linkedHospitalPos = pos;
    }

    // ========== PARAMEDIC TEAM MANAGEMENT ==========

    /**
     * Check if the ambulance has a full paramedic team (both driver and attendant)
     */
    public boolean hasFullTeam() {
        // Both roles must be filled. The attendant alone is not enough.
        return driverParamedicUUID != null && attendantParamedicUUID != null;
    }

    /**
     * Check if the ambulance can respond to an emergency
     * Requires a full paramedic team AND no patient already loaded
     */
    public boolean canRespondToEmergency() {
        // Refuses while a patient is aboard, because only one stretcher exists.
        return hasFullTeam() && !hasPatient();
    }

    /**
     * Get the driver paramedic UUID
     */
    public UUID getDriverParamedicUUID() {
        return driverParamedicUUID;
    }

    /**
     * Set the driver paramedic
     */
    public void setDriverParamedicUUID(UUID uuid) {
        this.driverParamedicUUID = uuid;
    }

    /**
     * Get the attendant paramedic UUID
     */
    public UUID getAttendantParamedicUUID() {
        return attendantParamedicUUID;
    }

    /**
     * Set the attendant paramedic
     */
    public void setAttendantParamedicUUID(UUID uuid) {
        this.attendantParamedicUUID = uuid;
    }

    /**
     * Assign a paramedic to the ambulance team
     * Prioritizes driver role first, then attendant
     * @param paramedicUUID The paramedic to assign
     * @return true if successfully assigned, false if team is full
     */
    public boolean assignParamedic(UUID paramedicUUID) {
        if (driverParamedicUUID == null) {
            driverParamedicUUID = paramedicUUID;
            return true;
        } else if (attendantParamedicUUID == null && !paramedicUUID.equals(driverParamedicUUID)) {
            attendantParamedicUUID = paramedicUUID;
            return true;
        }
        return false;
    }

    /**
     * Remove a paramedic from the team
     * @param paramedicUUID The paramedic to remove
     * @return true if the paramedic was in the team
     */
    public boolean removeParamedic(UUID paramedicUUID) {
        // paramedicUUID must be non-null. The driver is checked first, so a UUID held in both
        // roles would only clear the driver.
        if (paramedicUUID.equals(driverParamedicUUID)) {
            driverParamedicUUID = null;
            return true;
        } else if (paramedicUUID.equals(attendantParamedicUUID)) {
            attendantParamedicUUID = null;
            return true;
        }
        return false;
    }

    /**
     * Check if a specific paramedic is assigned to this ambulance
     */
    public boolean isParamedicAssigned(UUID paramedicUUID) {
        // Argument must be non-null. A null argument throws here rather than matching an empty
        // role.
        return paramedicUUID.equals(driverParamedicUUID) || paramedicUUID.equals(attendantParamedicUUID);
    }

    /**
     * Check if a specific paramedic is the driver
     */
    public boolean isDriver(UUID paramedicUUID) {
        return paramedicUUID.equals(driverParamedicUUID);
    }

    /**
     * Check if a specific paramedic is the attendant
     */
    public boolean isAttendant(UUID paramedicUUID) {
        return paramedicUUID.equals(attendantParamedicUUID);
    }

    /**
     * Get the number of paramedics assigned (0-2)
     */
    public int getTeamSize() {
        // Result is always between 0 and 2, one for each role.
        int count = 0;
        if (driverParamedicUUID != null) count++;
        if (attendantParamedicUUID != null) count++;
        return count;
    }

    // ========== MEDICAL STORAGE MANAGEMENT ==========

    /**
     * Add a medical supply to the storage
     * @param stack The item stack to add
     * @return The remaining stack that could not be added (empty if all added)
     */
    public ItemStack addMedicalSupply(ItemStack stack) {
        if (stack.isEmpty()) return ItemStack.EMPTY;

        // Try to stack with existing items first
        for (int i = 0; i < MEDICAL_STORAGE_SLOTS; i++) {
            ItemStack slot = medicalStorage.get(i);
            // Merging into matching stacks runs before the empty-slot pass so partial stacks fill
            // first. For example, a slot holding 60 of a max-64 item takes 4 of an incoming 10,
            // and the other 6 go to an empty slot.
            if (ItemStack.isSameItemSameComponents(slot, stack)) {
                int canAdd = slot.getMaxStackSize() - slot.getCount();
                if (canAdd > 0) {
                    int toAdd = Math.min(canAdd, stack.getCount());
                    slot.grow(toAdd);
                    stack.shrink(toAdd);
                    if (stack.isEmpty()) return ItemStack.EMPTY;
                }
            }
        }

        // Find empty slot
        for (int i = 0; i < MEDICAL_STORAGE_SLOTS; i++) {
            if (medicalStorage.get(i).isEmpty()) {
                // A copy is stored so the slot and the caller's stack stay separate objects. The
                // caller's stack is only shrunk during the merge pass above.
                medicalStorage.set(i, stack.copy());
                return ItemStack.EMPTY;
            }
        }

        // This is reached only when no empty slot is left. What returns is whatever the merge pass
        // could not place.
        return stack; // Return unadded portion
    }

    /**
     * Remove a medical supply from storage
     * @param item The item to remove
     * @param count The amount to remove
     * @return The removed item stack
     */
    public ItemStack extractMedicalSupply(Item item, int count) {
        for (int i = 0; i < MEDICAL_STORAGE_SLOTS; i++) {
            ItemStack slot = medicalStorage.get(i);
            if (!slot.isEmpty() && slot.is(item)) {
                int toExtract = Math.min(count, slot.getCount());
                // Only the first slot that matches is used. A request for more than that slot
                // holds returns fewer items, even if another slot has the same item.
                ItemStack extracted = slot.split(toExtract);
                if (slot.isEmpty()) {
                    // Replaces the emptied stack with the shared EMPTY instance so isEmpty checks
                    // and saving treat the slot as free.
                    medicalStorage.set(i, ItemStack.EMPTY);
                }
                return extracted;
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * Check if the ambulance has a specific medical supply
     */
    public boolean hasMedicalSupply(Item item) {
        for (ItemStack stack : medicalStorage) {
            if (!stack.isEmpty() && stack.is(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get all items in medical storage
     */
    public List<ItemStack> getMedicalStorage() {
        // Returns the live list, so changes made through it change the stored supplies.
        return medicalStorage;
    }

    /**
     * Check if the ambulance has a bandage
     */
    public boolean hasBandage() {
        return hasMedicalSupply(ModItems.BANDAGE.get());
    }

    /**
     * Check if the ambulance has a first aid kit
     */
    public boolean hasFirstAidKit() {
        return hasMedicalSupply(ModItems.FIRST_AID_KIT.get());
    }

    /**
     * Check if the ambulance has an oxygen mask
     */
    public boolean hasOxygenMask() {
        return hasMedicalSupply(ModItems.OXYGEN_MASK.get());
    }

    /**
     * Get total medical supply count
     */
    public int getMedicalSupplyCount() {
        // Counts individual items across all stacks, not occupied slots. Three slots of 64 give
        // 192.
        int count = 0;
        for (ItemStack stack : medicalStorage) {
            if (!stack.isEmpty()) {
                count += stack.getCount();
            }
        }
        return count;
    }

    /**
     * Get wheel rotation for rendering
     */
    public float getWheelRotation() {
        return wheelRotation;
    }

    // ========== NBT PERSISTENCE ==========

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("SirenActive", isSirenActive());
        tag.putBoolean("LightsFlashing", isLightsFlashing());
        tag.putBoolean("RearDoorsOpen", areRearDoorsOpen());
        // The patient flag is saved separately from the UUID, and both are restored independently
        // on load.
        tag.putBoolean("HasPatient", hasPatient());
        tag.putBoolean("OnEmergencyCall", onEmergencyCall);
        if (patientUUID != null) {
            tag.putUUID("PatientUUID", patientUUID);
        }
        if (linkedHospitalPos != null) {
            tag.putLong("LinkedHospitalPos", linkedHospitalPos.asLong());
        }
        if (targetPatientPos != null) {
            tag.putLong("TargetPatientPos", targetPatientPos.asLong());
        }
        // Paramedic team
        if (driverParamedicUUID != null) {
            tag.putUUID("DriverParamedicUUID", driverParamedicUUID);
        }
        if (attendantParamedicUUID != null) {
            tag.putUUID("AttendantParamedicUUID", attendantParamedicUUID);
        }

        // Medical storage
        ListTag inventoryTag = new ListTag();
        for (int i = 0; i < MEDICAL_STORAGE_SLOTS; i++) {
            ItemStack stack = medicalStorage.get(i);
            if (!stack.isEmpty()) {
                CompoundTag slotTag = new CompoundTag();
                // The slot index is stored with each item so empty slots can be left out and every
                // stack reloads into the same position.
                slotTag.putInt("Slot", i);
                inventoryTag.add(stack.save(level().registryAccess(), slotTag));
            }
        }
        tag.put("MedicalStorage", inventoryTag);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("SirenActive")) {
            setSirenActive(tag.getBoolean("SirenActive"));
        }
        if (tag.contains("LightsFlashing")) {
            setLightsFlashing(tag.getBoolean("LightsFlashing"));
        }
        if (tag.contains("RearDoorsOpen")) {
            setRearDoorsOpen(tag.getBoolean("RearDoorsOpen"));
        }
        if (tag.contains("HasPatient")) {
            setHasPatient(tag.getBoolean("HasPatient"));
        }
        if (tag.contains("OnEmergencyCall")) {
            this.onEmergencyCall = tag.getBoolean("OnEmergencyCall");
        }
        // Keys missing from the tag leave the current values in place rather than resetting them
        // to null.
        if (tag.hasUUID("PatientUUID")) {
            this.patientUUID = tag.getUUID("PatientUUID");
        }
        if (tag.contains("LinkedHospitalPos")) {
            this.linkedHospitalPos = BlockPos.of(tag.getLong("LinkedHospitalPos"));
        }
        if (tag.contains("TargetPatientPos")) {
            this.targetPatientPos = BlockPos.of(tag.getLong("TargetPatientPos"));
        }
        // Paramedic team
        if (tag.hasUUID("DriverParamedicUUID")) {
            this.driverParamedicUUID = tag.getUUID("DriverParamedicUUID");
        }
        if (tag.hasUUID("AttendantParamedicUUID")) {
            this.attendantParamedicUUID = tag.getUUID("AttendantParamedicUUID");
        }

        // Medical storage
        if (tag.contains("MedicalStorage", Tag.TAG_LIST)) {
            // Every slot is reset to empty before the saved list is read, so slots missing from
            // the list come back empty instead of keeping earlier contents. The list is also grown
            // to nine entries if it is shorter.
            for (int i = 0; i < MEDICAL_STORAGE_SLOTS; i++) {
                if (i < medicalStorage.size()) {
                    medicalStorage.set(i, ItemStack.EMPTY);
                } else {
                    medicalStorage.add(ItemStack.EMPTY);
                }
            }
            ListTag inventoryTag = tag.getList("MedicalStorage", Tag.TAG_COMPOUND);
            for (int i = 0; i < inventoryTag.size(); i++) {
                CompoundTag slotTag = inventoryTag.getCompound(i);
                int slot = slotTag.getInt("Slot");
                // Entries whose slot index falls outside 0 to 8 are dropped without notice. An
                // entry that fails to parse becomes an empty stack.
                if (slot >= 0 && slot < MEDICAL_STORAGE_SLOTS) {
                    ItemStack stack = ItemStack.parse(level().registryAccess(), slotTag).orElse(ItemStack.EMPTY);
                    medicalStorage.set(slot, stack);
                }
            }
        }
    }
}
