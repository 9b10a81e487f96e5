/*
 * Walks a paramedic, with or without its assigned ambulance, back to its hospital and hands the
 * patient over through a phase machine. canUse needs an on-duty paramedic on an emergency who has
 * a hospital position, plus either an ambulance holding a patient or a target worker tagged as
 * following the paramedic. start enters DRIVING_TO_HOSPITAL; later ticks move through arrival and
 * a 60-tick unloading animation to delivery. Delivery admits the patient at the hospital block,
 * moves a worker patient next to it and swaps its transport tags for hospital tags, then closes
 * the emergency call for the paramedic and its ambulance team. The goal ends at PATIENT_DELIVERED
 * or after more than 2400 ticks.
 */
package com.fenravan.iv.world.entity.goal;

import com.fenravan.iv.debug.GoalTracker;
import com.fenravan.iv.pathfinding.NavigationCommandRouter;
import com.fenravan.iv.world.entity.BaseWorkerEntity;
import com.fenravan.iv.world.entity.medical.ParamedicEntity;
import com.fenravan.iv.world.entity.vehicle.AmbulanceVehicleEntity;
import com.fenravan.iv.world.level.block.entity.HospitalBlockEntity;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * AI Goal for ParamedicEntity to transport rescued patients to the hospital.
 */
public class TransportToHospitalGoal extends Goal {

    private final ParamedicEntity paramedic;
    /**
     * May be null; without it the paramedic travels at speed 0.8 instead of 1.0, and the ambulance
     * door and siren steps are skipped.
     */
    private AmbulanceVehicleEntity ambulance = null;
    /**
     * Counts ticks in every phase, unloading included, so a slow unload also uses up the 2400-tick
     * budget.
     */
    private int navigationTicks = 0;
    private int unloadAnimationTicks = 0;
    private TransportPhase phase = TransportPhase.IDLE;

    private static final int MAX_NAVIGATION_TICKS = 2400; // 2 minutes
    private static final int UNLOAD_ANIMATION_DURATION = 60; // 3 seconds
    private static final double ARRIVAL_DISTANCE = 5.0;

    /**
     * ARRIVED_AT_HOSPITAL lasts a single tick before unloading starts, and IDLE marks the goal as
     * not running.
     */
    private enum TransportPhase {
        IDLE,
        DRIVING_TO_HOSPITAL,
        ARRIVED_AT_HOSPITAL,
        UNLOADING_PATIENT,
        PATIENT_DELIVERED
    }

    public TransportToHospitalGoal(ParamedicEntity paramedic) {
        this.paramedic = paramedic;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (!paramedic.isOnDuty() || paramedic.level().isClientSide) return false;
        if (paramedic.isSleeping()) return false;
        if (paramedic.shouldStopWorking()) return false;
        if (paramedic.shouldYieldForNeeds()) return false;
        if (!paramedic.isOnEmergency()) return false;

        BlockPos hospitalPos = paramedic.getHospitalPos();
        if (hospitalPos == null) return false;

        // Check if ambulance has patient
        ambulance = paramedic.getAssignedAmbulance();
        // An ambulance that already carries a patient is enough to start.
        if (ambulance != null && ambulance.hasPatient()) {
            return true;
        }

        // Or get patient from target
        UUID patientUUID = paramedic.getTargetPatientUUID();
        if (patientUUID != null && paramedic.level() instanceof ServerLevel serverLevel) {
            // Only a loaded worker entity carrying the iv_following_paramedic persistent flag
            // qualifies on this path.
            Entity patient = serverLevel.getEntities().get(patientUUID);
            if (patient instanceof BaseWorkerEntity worker) {
                return worker.getPersistentData().getBoolean("iv_following_paramedic");
            }
        }

        return false;
    }

    @Override
    public boolean canContinueToUse() {
        if (paramedic.isSleeping()) return false;
        if (paramedic.shouldStopWorking()) return false;
        if (paramedic.shouldYieldForNeeds()) return false;
        if (!paramedic.isOnEmergency()) return false;
        if (phase == TransportPhase.PATIENT_DELIVERED) return false;
        if (navigationTicks > MAX_NAVIGATION_TICKS) return false;
        return true;
    }

    @Override
    public void start() {
        GoalTracker.getInstance().onGoalStart(
            paramedic.getId(), paramedic.getName().getString(),
            "ParamedicEntity", "TransportToHospitalGoal",
            paramedic.level() != null ? paramedic.level().getGameTime() : 0);
        phase = TransportPhase.DRIVING_TO_HOSPITAL;
        navigationTicks = 0;
        unloadAnimationTicks = 0;
        ambulance = paramedic.getAssignedAmbulance();

        BlockPos hospitalPos = paramedic.getHospitalPos();
        if (hospitalPos != null) {
            // The speed factor is 1.0 with an ambulance and 0.8 on foot; the same choice is
            // repeated when re-pathing.
            NavigationCommandRouter.moveToAnchor(paramedic, hospitalPos, ambulance != null ? 1.0 : 0.8);
            broadcastMessage("§a[Notfall] §fKrankenwagen auf Rückfahrt zum Krankenhaus!");
        }
    }

    @Override
    public void tick() {
        navigationTicks++;

        // IDLE and PATIENT_DELIVERED do nothing; PATIENT_DELIVERED makes canContinueToUse end the
        // goal.
        switch (phase) {
            case DRIVING_TO_HOSPITAL -> tickDrivingToHospital();
            case ARRIVED_AT_HOSPITAL -> tickArrivedAtHospital();
            case UNLOADING_PATIENT -> tickUnloadingPatient();
            default -> {}
        }
    }

    private void tickDrivingToHospital() {
        BlockPos hospitalPos = paramedic.getHospitalPos();
        // Without a hospital position the phase stays put while navigationTicks keeps counting
        // toward the timeout.
        if (hospitalPos == null) return;

        double distSq = paramedic.blockPosition().distSqr(hospitalPos);
        // Compares squared block distance against 25, meaning arrival within 5 blocks.
        if (distSq <= ARRIVAL_DISTANCE * ARRIVAL_DISTANCE) {
            phase = TransportPhase.ARRIVED_AT_HOSPITAL;
            if (ambulance != null) {
                ambulance.setSirenActive(false);
                ambulance.setRearDoorsOpen(true);
            }
            broadcastMessage("§a[Notfall] §fKrankenwagen am Krankenhaus angekommen!");
            return;
        }

        // Re-paths every 40 ticks, or as soon as navigation is no longer in progress.
        if (navigationTicks % 40 == 0 || !paramedic.getNavigation().isInProgress()) {
            NavigationCommandRouter.moveToAnchor(paramedic, hospitalPos, ambulance != null ? 1.0 : 0.8);
        }

        paramedic.getLookControl().setLookAt(hospitalPos.getX() + 0.5, hospitalPos.getY() + 1.0, hospitalPos.getZ() + 0.5);
    }

    private void tickArrivedAtHospital() {
        phase = TransportPhase.UNLOADING_PATIENT;
        unloadAnimationTicks = 0;
    }

    private void tickUnloadingPatient() {
        unloadAnimationTicks++;

        // Swings at 20, 40 and 60 ticks, and the unload finishes on the same tick as the third
        // swing.
        if (unloadAnimationTicks % 20 == 0) {
            paramedic.swing(InteractionHand.MAIN_HAND);
        }

        if (unloadAnimationTicks >= UNLOAD_ANIMATION_DURATION) {
            // Unload patient
            LivingEntity patient = null;
            // The ambulance is asked first; its doors close and its emergency flag clears whether
            // or not a patient came out.
            if (ambulance != null) {
                patient = ambulance.unloadPatient();
                ambulance.setRearDoorsOpen(false);
                ambulance.setOnEmergencyCall(false);
            }
            if (patient == null) {
                // Get from UUID
                UUID patientUUID = paramedic.getTargetPatientUUID();
                if (patientUUID != null && paramedic.level() instanceof ServerLevel serverLevel) {
                    Entity entity = serverLevel.getEntities().get(patientUUID);
                    if (entity instanceof LivingEntity living) {
                        patient = living;
                    }
                }
            }

            if (patient != null) {
                // Hand patient over to the hospital and clear transport tags
                deliverPatientToHospital(patient);
            }

            // The call is closed even when no patient could be found, so the paramedic does not
            // stay bound to it.
            completeEmergencyCall();
            phase = TransportPhase.PATIENT_DELIVERED;
        }
    }

    private void deliverPatientToHospital(LivingEntity patient) {
        BlockPos hospitalPos = paramedic.getHospitalPos();
        if (hospitalPos == null) return;

        // A dead or missing patient gets no admission, no tag cleanup and no rescue credit.
        if (patient != null && patient.isAlive()) {
            // Admit patient to the hospital
            if (paramedic.level() instanceof ServerLevel serverLevel) {
                BlockEntity be = serverLevel.getBlockEntity(hospitalPos);
                HospitalBlockEntity hospital = be instanceof HospitalBlockEntity h ? h : null;
                if (hospital != null) {
                    boolean admitted = hospital.admitPatient(patient.getUUID());
                    // A full hospital only triggers a message; relocation, tag changes and the
                    // rescue count below still happen.
                    if (!admitted) {
                        broadcastMessage("§c[Krankenhaus] §fKrankenhaus voll! Patient kann nicht aufgenommen werden.");
                    }
                }

                // Clean up patient tags
                if (patient instanceof BaseWorkerEntity worker) {
                    worker.getPersistentData().remove("iv_being_transported");
                    worker.getPersistentData().remove("iv_following_paramedic");
                    worker.getPersistentData().remove("iv_paramedic_uuid");
                    // Places the worker 2 blocks along both x and z from the hospital block, at
                    // the same height.
                    patient.setPos(hospitalPos.getX() + 2, hospitalPos.getY(), hospitalPos.getZ() + 2);
                    patient.setInvisible(false);
                    worker.getPersistentData().putBoolean("iv_in_hospital", true);
                    worker.getPersistentData().putLong("iv_hospital_pos", hospitalPos.asLong());
                }
                broadcastMessage("§a[Krankenhaus] §fPatient zur Behandlung übergeben!");

                // Award stats
                paramedic.incrementRescues();
            }
        }
    }

    private void completeEmergencyCall() {
        if (paramedic.level() instanceof ServerLevel serverLevel) {
            ParamedicEntity.EmergencyCallRegistry registry = ParamedicEntity.EmergencyCallRegistry.get(serverLevel);
            UUID patientUUID = paramedic.getTargetPatientUUID();
            if (patientUUID != null) {
                // Calls are keyed by patient UUID.
                registry.completeCall(patientUUID);
                // The other paramedic of the ambulance was sent on the same call and is done as well.
                for (UUID teamUUID : ambulance != null ? new UUID[] {ambulance.getDriverParamedicUUID(), ambulance.getAttendantParamedicUUID()} : new UUID[0]) {
                    // Only teammates still targeting this same patient are cleared, so one already
                    // sent to another call keeps its target.
                    if (teamUUID != null && serverLevel.getEntity(teamUUID) instanceof ParamedicEntity team
                            && patientUUID.equals(team.getTargetPatientUUID())) team.clearTargetPatient();
                }
            }
        }
        // Runs outside the server-level check, so the paramedic's own target is cleared in every
        // case.
        paramedic.clearTargetPatient();
    }

    @Override
    public void stop() {
        GoalTracker.getInstance().onGoalComplete(
            paramedic.getId(), "TransportToHospitalGoal",
            paramedic.level() != null ? paramedic.level().getGameTime() : 0);
        NavigationCommandRouter.stop(paramedic);

        // On a normal run the siren was already switched off on arrival; this covers goals that
        // end early.
        if (phase != TransportPhase.PATIENT_DELIVERED && ambulance != null) {
            ambulance.setSirenActive(false);
        }

        phase = TransportPhase.IDLE;
        navigationTicks = 0;
        unloadAnimationTicks = 0;
    }

    private void broadcastMessage(String message) {
        if (!(paramedic.level() instanceof ServerLevel serverLevel)) return;
        Component msg = Component.literal(message);
        for (ServerPlayer player : serverLevel.players()) {
            // Only players within 64 blocks of the paramedic receive the message.
            if (player.distanceTo(paramedic) <= 64.0f) player.sendSystemMessage(msg);
        }
    }
}
