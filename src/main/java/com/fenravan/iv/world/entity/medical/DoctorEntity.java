/*
 * Defines a doctor worker mob that treats diseases tracked by DiseaseManager, using medicine drawn
 * from a linked hospital block entity. The name, duty flag, cure count, level and specialization
 * live in synced entity data so clients can show them, while experience points and the hospital
 * position stay server-side and are persisted through NBT. Each successful cure runs curePatient,
 * which adds 25 experience and recomputes the level. The level gates which diseases may be
 * treated, through each disease's required doctor level. Right-clicking opens a GenericWorkerMenu
 * keyed by this entity's network id.
 */
package com.fenravan.iv.world.entity.medical;

import com.fenravan.iv.compat.CompatUtil;
import com.fenravan.iv.disease.Disease;
import com.fenravan.iv.disease.DiseaseInstance;
import com.fenravan.iv.disease.DiseaseManager;
import com.fenravan.iv.world.entity.BaseWorkerEntity;
import com.fenravan.iv.world.entity.goal.TreatPatientGoal;
import com.fenravan.iv.world.inventory.GenericWorkerMenu;
import com.fenravan.iv.world.level.block.entity.HospitalBlockEntity;

import java.util.ArrayList;
import java.util.List;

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
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class DoctorEntity extends BaseWorkerEntity implements MenuProvider {
    /**
     * Synced keys are registered against DoctorEntity, so their slots follow those of
     * BaseWorkerEntity; each must also receive a default in defineSynchedData.
     */
    private static final EntityDataAccessor<String> DATA_NAME =
            SynchedEntityData.defineId(DoctorEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Boolean> DATA_ON_DUTY =
            SynchedEntityData.defineId(DoctorEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> DATA_PATIENTS_CURED =
            SynchedEntityData.defineId(DoctorEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_LEVEL =
            SynchedEntityData.defineId(DoctorEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<String> DATA_SPECIALIZATION =
            SynchedEntityData.defineId(DoctorEntity.class, EntityDataSerializers.STRING);

    /**
     * Null means no hospital is linked; getHospitalBlockEntity then yields null and no medicine
     * can be drawn.
     */
    private BlockPos hospitalPos = null;

    // Hospital level system
    private int experiencePoints = 0;

    public DoctorEntity(EntityType<? extends PathfinderMob> type, Level level) { super(type, level); }

    /**
     * Supplies the starting values: a level-1 "General" doctor on duty with zero cures, until NBT
     * or the setters overwrite them.
     */
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_NAME, "Doctor");
        builder.define(DATA_ON_DUTY, true);
        builder.define(DATA_PATIENTS_CURED, 0);
        builder.define(DATA_LEVEL, 1);
        builder.define(DATA_SPECIALIZATION, "General");
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes().add(Attributes.MAX_HEALTH, 25.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.26D).add(Attributes.ATTACK_DAMAGE, 1.0D);
    }

    /**
     * Lower numbers win when goals compete, so patient treatment at priority 3 pre-empts looking
     * at players and random strolling.
     */
    @Override protected void registerGoals() {
        super.registerGoals();
        this.goalSelector.addGoal(3, new TreatPatientGoal(this, true, 0.6));
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        this.goalSelector.addGoal(9, new RandomStrollGoal(this, 0.5D));
    }

    @Override public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Only the server opens the screen; the entity id written to the buffer matches the id
        // createMenu passes to GenericWorkerMenu.
        if (!level().isClientSide && player instanceof ServerPlayer sp) {
            CompatUtil.openScreen(sp, this,
                buf -> buf.writeVarInt(getId()));
        }
        // On the client this reports success, and on the server it reports a consumed interaction,
        // so the hand use is handled on both sides.
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    @Override public Component getDisplayName() {
        return net.minecraft.network.chat.Component.translatable(
                "entity.intelligentvillagers.doctor", getDoctorName());
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player p) {
        return new GenericWorkerMenu(id, inv, getId());
    }

    /**
     * Each cure is worth 25 points, so six cures raise one level: after the sixth, 150 points give
     * level 2.
     */
    public void curePatient() {
        incrementPatientsCured();
        experiencePoints += 25;
        updateLevel();
    }

    // === Level-based disease treatment ===

    public boolean canCureRareDiseases() {
        return getLevel() >= 3;
    }

    public boolean canCureFatalDiseases() {
        return getLevel() >= 5;
    }

    /**
     * Attempt to cure a disease on a target entity. Returns true if any disease was cured.
     */
    public boolean cureDisease(LivingEntity target) {
        // Checks run in order: a living target, at least one disease, then a reachable hospital. A
        // missing hospital ends the call before any disease is examined.
        if (target == null || !target.isAlive()) return false;

        List<DiseaseInstance> diseases = DiseaseManager.getDiseases(target.getUUID());
        if (diseases.isEmpty()) return false;

        HospitalBlockEntity hospital = getHospitalBlockEntity();
        if (hospital == null) {
            // No linked hospital - report via chat and TTS
            if (target instanceof Player player) {
                player.sendSystemMessage(Component.translatable("message.intelligentvillagers.hospital.no_hospital")
                        .withStyle(ChatFormatting.RED));
            }
            reportMissingItemWithTTS("ein verknuepftes Krankenhaus");
            return false;
        }

        // Walks the diseases in manager order and stops at the first one cured, so at most one
        // disease is cured per call. Diseases above the doctor's level, or without usable
        // medicine, are skipped with a message and the next is tried.
        for (DiseaseInstance di : diseases) {
            Disease disease = di.getDisease();
            int requiredLevel = disease.getRequiredDoctorLevel();

            if (getLevel() < requiredLevel) {
                if (target instanceof Player player) {
                    player.sendSystemMessage(Component.literal(
                            "\u00a7c[Hospital] Dr. " + getDoctorName() + " benötigt Level "
                                    + requiredLevel + " um " + disease.getGermanName()
                                    + " zu heilen (aktuell: " + getLevel() + ")"));
                }
                continue;
            }

            // Find the correct medicine by severity
            Item requiredMedicine = hospital.getMedicineFor(disease.getSeverity());
            if (requiredMedicine == null) {
                if (target instanceof Player player) {
                    player.sendSystemMessage(Component.literal(
                            "\u00a7c[Hospital] Keine passende Medizin fuer "
                                    + disease.getGermanName() + " vorhanden!"));
                }
                reportMissingItemWithTTS("Medizin fuer " + disease.getGermanName());
                continue;
            }

            // The medicine is taken from the hospital before the manager is asked to cure; if the
            // manager then returns false, the item stays spent and the loop moves on.
            if (!hospital.consumeItem(requiredMedicine)) {
                if (target instanceof Player player) {
                    player.sendSystemMessage(Component.literal(
                            "\u00a7c[Hospital] Medizin konnte nicht verwendet werden!"));
                }
                reportMissingItemWithTTS("Medizin (Vorrat leer)");
                continue;
            }

            if (DiseaseManager.cureDisease(target.getUUID(), disease)) {
                curePatient();

                if (target instanceof Player player) {
                    player.sendSystemMessage(Component.literal(
                            "\u00a72[Hospital] Dr. " + getDoctorName()
                                    + " hat dich von " + disease.getGermanName() + " geheilt!"));
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Gets the linked HospitalBlockEntity from the level, if the hospitalPos is set.
     */
    private HospitalBlockEntity getHospitalBlockEntity() {
        // Returns null when no position is set, when running on a client level, when the chunk at
        // the position is not loaded, or when the block there is no longer a hospital. The
        // isLoaded check keeps the lookup from touching an unloaded chunk.
        if (hospitalPos == null) return null;
        if (!(level() instanceof ServerLevel serverLevel)) return null;
        if (!serverLevel.isLoaded(hospitalPos)) return null;
        BlockEntity be = serverLevel.getBlockEntity(hospitalPos);
        if (be instanceof HospitalBlockEntity hospital) return hospital;
        return null;
    }

    /**
     * Cures all diseases the doctor is qualified to treat on the target entity.
     * Returns the number of diseases cured.
     */
    public int cureAllDiseases(LivingEntity target) {
        // Iterates over a copy taken before any cure, so removals made by
        // DiseaseManager.cureDisease do not affect the loop. Unlike cureDisease, this method
        // performs no null or alive check on the target.
        List<DiseaseInstance> diseases = new ArrayList<>(DiseaseManager.getDiseases(target.getUUID()));
        int cured = 0;
        int skippedNoMedicine = 0;
        HospitalBlockEntity hospital = getHospitalBlockEntity();

        for (DiseaseInstance di : diseases) {
            Disease disease = di.getDisease();
            int requiredLevel = disease.getRequiredDoctorLevel();
            // Diseases above the doctor's level are passed over silently and are not counted as
            // skipped.
            if (getLevel() >= requiredLevel) {
                // A missing hospital does not end the call; every qualified disease is counted as
                // skipped instead. For example, two treatable diseases with no hospital give cured
                // = 0 and skippedNoMedicine = 2.
                if (hospital == null) {
                    skippedNoMedicine++;
                    continue;
                }
                Item requiredMedicine = hospital.getMedicineFor(disease.getSeverity());
                if (requiredMedicine == null) {
                    skippedNoMedicine++;
                    continue;
                }
                if (!hospital.consumeItem(requiredMedicine)) {
                    skippedNoMedicine++;
                    continue;
                }
                if (DiseaseManager.cureDisease(target.getUUID(), disease)) {
                    curePatient();
                    cured++;
                }
            }
        }

        // Only player targets receive the summary and trigger the voice report; for other entities
        // the count is simply returned.
        if (target instanceof Player player) {
            if (cured > 0) {
                player.sendSystemMessage(Component.literal(
                        "\u00a72[Hospital] Dr. " + getDoctorName()
                                + " hat " + cured + " Krankheit(en) geheilt!"));
            }
            if (skippedNoMedicine > 0) {
                player.sendSystemMessage(Component.literal(
                        "\u00a7e[Hospital] " + skippedNoMedicine + " Krankheit(en) konnten wegen fehlender Medikamente nicht behandelt werden."));
                reportMissingItemWithTTS("Medikamente (" + skippedNoMedicine + " Krankheiten unbehandelt)");
            }
        }

        return cured;
    }

    /**
     * Updates hospital level: 1 + experiencePoints / 150, capped at 10.
     */
    private void updateLevel() {
        // Integer division floors the result: 299 points gives 1 + 1 = 2, and 300 gives 3. The cap
        // of 10 is reached at 1350 points, which is 54 cures.
        int newLevel = 1 + (experiencePoints / 150);
        if (newLevel > 10) newLevel = 10;
        setLevel(newLevel);
    }

    public String getDoctorName() { return entityData.get(DATA_NAME); }
    public void setDoctorName(String name) { entityData.set(DATA_NAME, name); }
    public boolean isOnDuty() { return entityData.get(DATA_ON_DUTY); }
    public void setOnDuty(boolean onDuty) { entityData.set(DATA_ON_DUTY, onDuty); }
    public int getPatientsCured() { return entityData.get(DATA_PATIENTS_CURED); }
    /**
     * Read-modify-write on the synced value, so each call adds exactly one to whatever is
     * currently stored.
     */
    public void incrementPatientsCured() { entityData.set(DATA_PATIENTS_CURED, getPatientsCured() + 1); }

    public int getLevel() { return entityData.get(DATA_LEVEL); }
    public void setLevel(int level) { entityData.set(DATA_LEVEL, level); }

    public String getSpecialization() { return entityData.get(DATA_SPECIALIZATION); }
    public void setSpecialization(String spec) { entityData.set(DATA_SPECIALIZATION, spec); }

    /**
     * Passing null clears the link but leaves the anchor set by any earlier call.
     */
    public void setHospitalPos(BlockPos pos) { this.hospitalPos = pos; if (pos != null) setAnchor(pos); }
    public BlockPos getHospitalPos() { return hospitalPos; }

    public int getExperiencePoints() { return experiencePoints; }

    public String getRankName() {
        int l = getLevel();
        // Levels 1 to 6 have their own titles; every other value, including 7 through 10, falls to
        // the default rank.
        return switch (l) {
            case 1: yield "Resident";
            case 2: yield "Physician";
            case 3: yield "Attending";
            case 4: yield "Specialist";
            case 5: yield "Senior Physician";
            case 6: yield "Department Head";
            default: yield "Chief of Medicine";
        };
    }

    @Override public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("DoctorName", getDoctorName());
        tag.putBoolean("OnDuty", isOnDuty());
        tag.putInt("PatientsCured", getPatientsCured());
        tag.putInt("Level", getLevel());
        tag.putString("Specialization", getSpecialization());
        tag.putInt("ExperiencePoints", experiencePoints);
        // The position is written as three separate ints only when a hospital is linked, so an
        // unlinked doctor saves no coordinates.
        if (hospitalPos != null) {
            tag.putInt("HospitalX", hospitalPos.getX()); tag.putInt("HospitalY", hospitalPos.getY());
            tag.putInt("HospitalZ", hospitalPos.getZ());
        }
    }

    @Override public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("DoctorName")) setDoctorName(tag.getString("DoctorName"));
        if (tag.contains("OnDuty")) setOnDuty(tag.getBoolean("OnDuty"));
        if (tag.contains("PatientsCured")) entityData.set(DATA_PATIENTS_CURED, tag.getInt("PatientsCured"));
        // The saved level is restored as stored rather than recomputed from ExperiencePoints; the
        // next curePatient call derives it from the points again.
        if (tag.contains("Level")) setLevel(tag.getInt("Level"));
        if (tag.contains("Specialization")) setSpecialization(tag.getString("Specialization"));
        if (tag.contains("ExperiencePoints")) experiencePoints = tag.getInt("ExperiencePoints");
        // Only the X key's presence is checked; the Y and Z keys are assumed to have been written
        // alongside it by addAdditionalSaveData. The anchor is restored together with the
        // position.
        if (tag.contains("HospitalX")) {
            hospitalPos = new BlockPos(tag.getInt("HospitalX"), tag.getInt("HospitalY"), tag.getInt("HospitalZ"));
            setAnchor(hospitalPos);
        }
    }
}
