/*
 * Medic goal shared by doctors and nurses, with isDoctor choosing which entity type the medic is
 * cast to. When the medic is on duty and has a hospital, canUse makes a search on about one call
 * in 100 and picks the closest diseased living entity in range. Nurses only accept patients with a
 * nurse-treatable or self-healing disease. The goal then moves through phases: walking until
 * within TREAT_DISTANCE, then treating for TREATMENT_DURATION ticks, then DONE, which ends it. A
 * successful treatment that leaves no disease discharges the patient from the hospital and, for
 * workers, clears their hospital flags and sends them back to work.
 */
package com.fenravan.iv.world.entity.goal;

import com.fenravan.iv.citizen.needs.VillagerStateManager;
import com.fenravan.iv.disease.DiseaseInstance;
import com.fenravan.iv.disease.DiseaseManager;
import com.fenravan.iv.pathfinding.NavigationCommandRouter;
import com.fenravan.iv.world.entity.BaseWorkerEntity;
import com.fenravan.iv.world.entity.medical.DoctorEntity;
import com.fenravan.iv.world.entity.medical.NurseEntity;
import com.fenravan.iv.world.level.block.entity.HospitalBlockEntity;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;

public class TreatPatientGoal extends Goal {

    private final PathfinderMob medic;
    /**
     * Must match the medic's real class: canUse and performTreatment cast to DoctorEntity or
     * NurseEntity and would throw ClassCastException otherwise.
     */
    private final boolean isDoctor;
    private final double speed;
    private LivingEntity targetPatient;
    private BlockPos hospitalPos;

    private enum Phase {
        SEARCHING,
        WALKING,
        TREATING,
        DONE
    }

    private Phase phase = Phase.SEARCHING;
    private int phaseTicks = 0;

    private static final int SEARCH_INTERVAL = 100;
    private static final int TREATMENT_DURATION = 60;
    private static final int COOLDOWN = 200;
    private static final double SEARCH_RADIUS = 30.0;
    private static final double TREAT_DISTANCE = 2.5;

    public TreatPatientGoal(PathfinderMob medic, boolean isDoctor, double speed) {
        this.medic = medic;
        this.isDoctor = isDoctor;
        this.speed = speed;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (medic.level().isClientSide())
            return false;

        if (isDoctor) {
            DoctorEntity doc = (DoctorEntity) medic;
            if (!doc.isOnDuty())
                return false;
            hospitalPos = doc.getHospitalPos();
        } else {
            NurseEntity nurse = (NurseEntity) medic;
            if (!nurse.isOnDuty())
                return false;
            hospitalPos = nurse.getHospitalPos();
        }

        if (hospitalPos == null)
            return false;

        // nextInt(100) == 0 gives a 1-in-100 chance per call. Because this comes after the duty
        // check, hospitalPos is refreshed on every call, even when no search follows.
        if (medic.getRandom().nextInt(SEARCH_INTERVAL) != 0)
            return false;

        targetPatient = findSickPatient();
        return targetPatient != null;
    }

    @Override
    public boolean canContinueToUse() {
        if (targetPatient == null || !targetPatient.isAlive())
            return false;
        if (phase == Phase.DONE)
            return false;
        // phaseTicks restarts at TREATING, so this mainly caps walking: more than 600 ticks
        // without reaching the patient ends the goal.
        if (phaseTicks > TREATMENT_DURATION * 10)
            return false;
        return true;
    }

    @Override
    public void start() {
        phase = Phase.WALKING;
        phaseTicks = 0;
        NavigationCommandRouter.moveToEntity(medic, targetPatient, speed);
    }

    @Override
    public void stop() {
        NavigationCommandRouter.stop(medic);
        targetPatient = null;
        phase = Phase.SEARCHING;
        phaseTicks = 0;
        medic.getNavigation().stop();
    }

    @Override
    public void tick() {
        // Incremented before the phase work, so in WALKING the re-path happens at ticks 40, 80 and
        // so on.
        phaseTicks++;

        switch (phase) {
            case WALKING -> {
                if (targetPatient == null)
                    return;
                double dist = medic.distanceTo(targetPatient);
                if (dist <= TREAT_DISTANCE) {
                    phase = Phase.TREATING;
                    // Restarting the count lets TREATING measure its own 60 ticks: the arm swings
                    // at 20, 40 and 60, and treatment runs at 60.
                    phaseTicks = 0;
                    medic.getNavigation().stop();
                    medic.getLookControl().setLookAt(targetPatient);
                } else if (phaseTicks % 40 == 0) {
                    NavigationCommandRouter.moveToEntity(medic, targetPatient, speed);
                }
            }
            case TREATING -> {
                if (targetPatient == null)
                    return;
                medic.getLookControl().setLookAt(targetPatient);

                if (phaseTicks % 20 == 0) {
                    medic.swing(InteractionHand.MAIN_HAND);
                }

                if (phaseTicks >= TREATMENT_DURATION) {
                    performTreatment();
                    // DONE makes canContinueToUse return false, and stop then resets the phase to
                    // SEARCHING.
                    phase = Phase.DONE;
                }
            }
            default -> {
            }
        }
    }

    private void performTreatment() {
        if (targetPatient == null)
            return;

        boolean success;
        if (isDoctor) {
            DoctorEntity doc = (DoctorEntity) medic;
            success = doc.cureDisease(targetPatient);
        } else {
            NurseEntity nurse = (NurseEntity) medic;
            success = nurse.treatDisease(targetPatient);
        }

        if (success && hospitalPos != null && medic.level() instanceof ServerLevel serverLevel) {
            BlockEntity be = serverLevel.getBlockEntity(hospitalPos);
            if (be instanceof HospitalBlockEntity hospital) {
                // Discharge happens only when no disease remains after treatment; if any is left,
                // the patient stays admitted.
                List<DiseaseInstance> remaining = DiseaseManager.getDiseases(targetPatient.getUUID());
                if (remaining.isEmpty()) {
                    hospital.dischargePatient(targetPatient.getUUID());

                    // Non-worker patients are only discharged; workers also lose the four
                    // persistent hospital and transport keys and are set to GOING_TO_WORK.
                    if (targetPatient instanceof BaseWorkerEntity worker) {
                        worker.getPersistentData().remove("iv_in_hospital");
                        worker.getPersistentData().remove("iv_hospital_pos");
                        worker.getPersistentData().remove("iv_being_transported");
                        worker.getPersistentData().remove("iv_following_paramedic");
                        if (worker.getStateManager() != null) {
                            worker.getStateManager()
                                    .setState(VillagerStateManager.VillagerDailyState.GOING_TO_WORK);
                        }
                    }
                }
            }
        }
    }

    private LivingEntity findSickPatient() {
        if (!(medic.level() instanceof ServerLevel))
            return null;

        AABB searchBox = medic.getBoundingBox().inflate(SEARCH_RADIUS);
        // Doctors accept any entity with at least one disease; nurses need at least one disease
        // they can treat or that heals itself.
        List<LivingEntity> entities = medic.level().getEntitiesOfClass(LivingEntity.class, searchBox, e -> {
            if (e == medic)
                return false;
            if (!e.isAlive())
                return false;
            List<DiseaseInstance> diseases = DiseaseManager.getDiseases(e.getUUID());
            if (diseases.isEmpty())
                return false;
            if (!isDoctor) {
                return diseases.stream()
                        .anyMatch(d -> d.getDisease().canNurseTreat() || d.getDisease().isSelfHealing());
            }
            return true;
        });

        LivingEntity closest = null;
        double closestDist = Double.MAX_VALUE;
        // Keeps the smallest distanceTo, and the strict < keeps the earlier entity on ties.
        for (LivingEntity e : entities) {
            double d = medic.distanceTo(e);
            if (d < closestDist) {
                closest = e;
                closestDist = d;
            }
        }
        return closest;
    }
}
