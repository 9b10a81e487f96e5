/*
 * Defines a nurse worker mob that keeps its name, duty flag, treated-patient count and level in
 * synced entity data, so clients can display them. Its highest-priority custom goal can call
 * treatDisease, which acts on a patient's diseases through DiseaseManager. Each successful
 * treatment goes through treatPatient, which adds experience and recomputes the level, capped at
 * 10. Right-clicking on the server opens a worker menu keyed by the entity id. Save and load write
 * the synced values, the experience and the optional hospital position to NBT. promoteToDoctor
 * replaces the nurse with an owned DoctorEntity at its position.
 */
package com.fenravan.iv.world.entity.medical;

import com.fenravan.iv.compat.CompatUtil;
import com.fenravan.iv.disease.Disease;
import com.fenravan.iv.disease.DiseaseInstance;
import com.fenravan.iv.disease.DiseaseManager;
import com.fenravan.iv.registry.ModEntities;
import com.fenravan.iv.world.entity.BaseWorkerEntity;
import com.fenravan.iv.world.entity.goal.TreatPatientGoal;
import com.fenravan.iv.world.inventory.GenericWorkerMenu;
import com.fenravan.iv.world.level.block.entity.ResearchCenterBlockEntity;

import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class NurseEntity extends BaseWorkerEntity implements MenuProvider {

    /**
     * Synced to clients; the default for each is set in defineSynchedData, and
     * readAdditionalSaveData overwrites it from NBT when the key exists.
     */
    private static final EntityDataAccessor<String> DATA_NAME =
            SynchedEntityData.defineId(NurseEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Boolean> DATA_ON_DUTY =
            SynchedEntityData.defineId(NurseEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> DATA_PATIENTS_TREATED =
            SynchedEntityData.defineId(NurseEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_LEVEL =
            SynchedEntityData.defineId(NurseEntity.class, EntityDataSerializers.INT);

    /**
     * Null means no hospital is assigned. It is not synced to clients and is only saved when
     * non-null.
     */
    private BlockPos hospitalPos = null;
    /**
     * Server-side only and not synced; each treatment adds 15, and updateLevel turns the total
     * into DATA_LEVEL.
     */
    private int experiencePoints = 0;

    public NurseEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Defaults for a freshly spawned nurse: named "Nurse", on duty, no patients, level 1.
        builder.define(DATA_NAME, "Nurse");
        builder.define(DATA_ON_DUTY, true);
        builder.define(DATA_PATIENTS_TREATED, 0);
        builder.define(DATA_LEVEL, 1);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.28D)
                .add(Attributes.ATTACK_DAMAGE, 1.0D);
    }

    @Override
    protected void registerGoals() {
        super.registerGoals();
        // Lower numbers run first, so treating patients (3) takes precedence over looking at
        // players (7), looking around (8) and strolling (9).
        this.goalSelector.addGoal(3, new TreatPatientGoal(this, false, 0.6D));
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        this.goalSelector.addGoal(9, new RandomStrollGoal(this, 0.5D));
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Only the server opens the screen; the entity's network id is written into the buffer so
        // the client side can match the menu to this nurse.
        if (!level().isClientSide && player instanceof ServerPlayer sp) {
            CompatUtil.openScreen(sp, this, buf -> buf.writeVarInt(getId()));
        }
        // Reports success on both sides, so the interaction is treated as handled even though the
        // client does nothing itself.
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    @Override public Component getDisplayName() { return Component.literal(getNurseName() + " (Krankenschwester)"); }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        // Passes this entity's id, the same value written into the open-screen buffer in
        // mobInteract.
        return new GenericWorkerMenu(id, inv, getId());
    }

    /**
     * Only the player whose UUID is stored under "iv_owner_uuid" may promote. The doctor takes
     * over the name, hospital and ownership, is added to the world, and only then is the nurse
     * discarded.
     */
    private void promoteToDoctor(ServerPlayer player, BlockPos researchCenterPos) {
        if (!(level() instanceof ServerLevel serverLevel)) {
            return;
        }

        // A nurse without the key gets a null owner and is rejected exactly like a nurse owned by
        // someone else.
        UUID ownerUUID = getPersistentData().contains("iv_owner_uuid")
            ? getPersistentData().getUUID("iv_owner_uuid")
            : null;

        if (ownerUUID == null || !ownerUUID.equals(player.getUUID())) {
            player.sendSystemMessage(Component.translatable("message.intelligentvillagers.research.not_your_nurse")
                .withStyle(ChatFormatting.RED));
            return;
        }

        // Create the Doctor entity
        DoctorEntity doctor = ModEntities.DOCTOR.get().create(serverLevel);
        if (doctor == null) {
            player.sendSystemMessage(Component.translatable("message.intelligentvillagers.research.create_failed")
                .withStyle(ChatFormatting.RED));
            return;
        }

        // Copy nurse data to doctor
        String name = getNurseName();
        // The name is read before discard so the promotion message can still use it.
        BlockPos pos = this.blockPosition();

        // Adding 0.5 to X and Z centres the doctor in the nurse's block while keeping its facing.
        doctor.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, this.getYRot(), this.getXRot());
        doctor.setDoctorName(name);

        // Copy hospital assignment if exists
        if (hospitalPos != null) {
            // Without a hospital the doctor keeps whatever default the DoctorEntity has.
            doctor.setHospitalPos(hospitalPos);
        }

        // Set ownership on the new doctor
        doctor.getPersistentData().putUUID("iv_owner_uuid", player.getUUID());

        // Spawn the doctor
        serverLevel.addFreshEntity(doctor);

        // Discard the nurse
        this.discard();

        // Notify player
        player.sendSystemMessage(Component.translatable("message.intelligentvillagers.research.promoted", name)
            .withStyle(ChatFormatting.GREEN));
        // Sent after the green promotion message as a second, grey follow-up line.
        player.sendSystemMessage(Component.translatable("message.intelligentvillagers.research.promoted_info")
            .withStyle(ChatFormatting.GRAY));
    }

    /**
     * Scans a box 65 wide on X and Z and 17 tall (±8 on Y) around the nurse, which is 71,825 block
     * lookups. It returns the first research center found in dx, dy, dz loop order, not the
     * nearest, or null if there is none.
     */
    private BlockPos findNearbyResearchCenter() {
        BlockPos entityPos = this.blockPosition();
        int searchRadius = 32;

        for (int dx = -searchRadius; dx <= searchRadius; dx++) {
            for (int dy = -8; dy <= 8; dy++) {
                for (int dz = -searchRadius; dz <= searchRadius; dz++) {
                    BlockPos checkPos = entityPos.offset(dx, dy, dz);
                    BlockEntity blockEntity = level().getBlockEntity(checkPos);
                    if (blockEntity instanceof ResearchCenterBlockEntity) {
                        return checkPos;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Example: seven treatments give 105 experience, so updateLevel sets level 1 + 105/100 = 2.
     */
    public void treatPatient() {
        incrementPatientsTreated();
        experiencePoints += 15;
        updateLevel();
    }

    /**
     * Iterates over a copy of the patient's disease list, so cures made through DiseaseManager
     * don't alter the list being looped. It handles at most one disease per call and returns true
     * on the first cure or acceleration. A dead or null target, or one without diseases, returns
     * false.
     */
    public boolean treatDisease(LivingEntity target) {
        if (target == null || !target.isAlive()) return false;

        var diseases = new ArrayList<>(DiseaseManager.getDiseases(target.getUUID()));
        if (diseases.isEmpty()) return false;

        boolean hasSevereDiseases = false;
        boolean hasSelfHealingOnly = true;

        for (DiseaseInstance diseaseInstance : diseases) {
            Disease disease = diseaseInstance.getDisease();

            if (disease.canNurseTreat()) {
                // Nurse can fully cure this disease
                hasSelfHealingOnly = false;
                // If the cure call fails, nothing is counted and the loop moves on to the next
                // disease.
                if (DiseaseManager.cureDisease(target.getUUID(), disease)) {
                    treatPatient();
                    if (target instanceof Player player) {
                        player.sendSystemMessage(Component.translatable("message.intelligentvillagers.hospital.nurse_cured",
                            getNurseName(), disease.getGermanName()).withStyle(ChatFormatting.GREEN));
                    }
                    return true;
                }
            } else if (disease.isSelfHealing()) {
                // Can only accelerate healing for self-healing diseases
                diseaseInstance.accelerateHealing(200); // 10 seconds faster
                if (target instanceof Player player) {
                    player.sendSystemMessage(Component.translatable("message.intelligentvillagers.hospital.nurse_accelerate",
                        getNurseName(), disease.getGermanName()).withStyle(ChatFormatting.YELLOW));
                }
                treatPatient();
                return true;
            } else {
                // Disease requires doctor - nurses cannot help at all
                hasSevereDiseases = true;
                hasSelfHealingOnly = false;
            }
        }

        // If there are diseases that only a doctor can handle, report it
        if (hasSevereDiseases) {
            // Reported only after the whole list was checked without any cure or acceleration
            // succeeding, so a curable disease earlier in the list prevents this report.
            reportMissingItemWithTTS("einen Arzt (Krankheit zu schwer fuer Krankenschwester)");
        }

        return false;
    }

    private void updateLevel() {
        // Integer division gives one level per 100 experience: 250 experience gives level 3, and
        // 900 or more reaches the cap of 10.
        int newLevel = 1 + experiencePoints / 100;
        if (newLevel > 10) newLevel = 10;
        setLevel(newLevel);
    }

    /**
     * Level 5 needs 400 experience, which takes 27 treatments (27 × 15 = 405).
     */
    public boolean canBecomeDoctor() {
        return getLevel() >= 5;
    }

    public String getNurseName() { return entityData.get(DATA_NAME); }
    public void setNurseName(String name) { entityData.set(DATA_NAME, name); }

    public boolean isOnDuty() { return entityData.get(DATA_ON_DUTY); }
    public void setOnDuty(boolean onDuty) { entityData.set(DATA_ON_DUTY, onDuty); }

    public int getPatientsTreated() { return entityData.get(DATA_PATIENTS_TREATED); }
    /**
     * A read-then-write on the synced value, so the count rises by exactly one per call on the
     * side that calls it.
     */
    public void incrementPatientsTreated() { entityData.set(DATA_PATIENTS_TREATED, getPatientsTreated() + 1); }

    public int getLevel() { return entityData.get(DATA_LEVEL); }
    public void setLevel(int level) { entityData.set(DATA_LEVEL, level); }

    public void setHospitalPos(BlockPos pos) {
        this.hospitalPos = pos;
        // Passing null clears the hospital but leaves the previous anchor unchanged.
        if (pos != null) setAnchor(pos);
    }

    public BlockPos getHospitalPos() { return hospitalPos; }

    public int getExperiencePoints() { return experiencePoints; }

    public String getRankName() {
        // Any level outside 1 to 5, meaning 6 to 10 or an out-of-range saved value, falls to
        // "Chief Nurse".
        return switch (getLevel()) {
            case 1 -> "Trainee Nurse";
            case 2 -> "Junior Nurse";
            case 3 -> "Nurse";
            case 4 -> "Senior Nurse";
            case 5 -> "Head Nurse";
            default -> "Chief Nurse";
        };
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("NurseName", getNurseName());
        tag.putBoolean("OnDuty", isOnDuty());
        tag.putInt("PatientsTreated", getPatientsTreated());
        tag.putInt("Level", getLevel());
        tag.putInt("ExperiencePoints", experiencePoints);
        // The hospital is stored as three separate ints, and only when assigned;
        // readAdditionalSaveData uses the presence of HospitalX to detect it.
        if (hospitalPos != null) {
            tag.putInt("HospitalX", hospitalPos.getX());
            tag.putInt("HospitalY", hospitalPos.getY());
            tag.putInt("HospitalZ", hospitalPos.getZ());
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        // Each key is optional, so older or partial tags keep the defaults. Level is loaded as
        // stored and not recomputed from experience.
        super.readAdditionalSaveData(tag);
        if (tag.contains("NurseName")) setNurseName(tag.getString("NurseName"));
        if (tag.contains("OnDuty")) setOnDuty(tag.getBoolean("OnDuty"));
        // There is no public setter for the count, so it is written to the synced data directly.
        if (tag.contains("PatientsTreated")) entityData.set(DATA_PATIENTS_TREATED, tag.getInt("PatientsTreated"));
        if (tag.contains("Level")) setLevel(tag.getInt("Level"));
        if (tag.contains("ExperiencePoints")) experiencePoints = tag.getInt("ExperiencePoints");
        // Only HospitalX is checked; a missing HospitalY or HospitalZ reads as 0 through
        // CompoundTag.getInt.
        if (tag.contains("HospitalX")) {
            hospitalPos = new BlockPos(tag.getInt("HospitalX"), tag.getInt("HospitalY"), tag.getInt("HospitalZ"));
            setAnchor(hospitalPos);
        }
    }
}
