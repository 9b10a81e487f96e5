/*
 * Runs a paramedic through a patient pickup as a per-tick state machine. start() finds the patient
 * from the paramedic's stored UUID and sends the paramedic toward it, and tick() hands off to one
 * handler per PickupPhase, each moving the phase on when its distance check or timer is met. The
 * steps go from reaching the patient, spawning a stretcher and waiting for the ambulance's second
 * paramedic, to carrying the stretcher to the ambulance and loading the patient. Ambulance,
 * patient, stretcher and tick counters are shared goal state. stop() undoes partial work unless
 * the phase reached PATIENT_LOADED, and nearby players get progress messages.
 */
package com.fenravan.iv.world.entity.goal;

import com.fenravan.iv.debug.GoalTracker;
import com.fenravan.iv.disease.DiseaseManager;
import com.fenravan.iv.pathfinding.NavigationCommandRouter;
import com.fenravan.iv.world.entity.BaseWorkerEntity;
import com.fenravan.iv.world.entity.medical.ParamedicEntity;
import com.fenravan.iv.world.entity.medical.StretcherEntity;
import com.fenravan.iv.world.entity.vehicle.AmbulanceVehicleEntity;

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

/**
 * AI Goal: Sanitäter fährt zum kranken Bürger und lädt ihn ein.
 *
 * Phasen:
 * 1. Zum Patienten navigieren
 * 2. Am Patienten angekommen → Hecktüren öffnen, Patient anhalten
 * 3. Trage spawnen
 * 4. Auf zweiten Sanitäter warten, Patient auf Trage laden
 * 5. Trage zum Krankenwagen tragen
 * 6. Patient in Krankenwagen laden
 *
 * Wenn nur 1 Sanitäter: Sanitäter trägt Patient alleine auf Trage.
 */
public class PickupSickCitizenGoal extends Goal {

    /* ---------------- Pickup-Phasen ---------------- */

    private enum PickupPhase {
        /** Idle, nicht aktiv */
        IDLE,
        /** Zum Patienten fahren */
        DRIVING_TO_PATIENT,
        /** Am Patienten angekommen, Trage wird vorbereitet */
        ARRIVED_AT_PATIENT,
        /** Trage wird gespawnt */
        SPAWNING_STRETCHER,
        /** Warten auf zweiten Sanitäter (max. 20 Sekunden) */
        WAITING_FOR_PARTNER,
        /** Patient wird auf Trage geladen */
        LOADING_PATIENT_ON_STRETCHER,
        /** Sanitäter tragen Trage zum Krankenwagen */
        CARRYING_STRETCHER_TO_AMBULANCE,
        /** Patient wird in Krankenwagen geladen */
        LOADING_PATIENT_INTO_AMBULANCE,
        /** Patient geladen, bereit für Transport */
        PATIENT_LOADED
    }

    /* ---------------- Attribute ---------------- */

    private final ParamedicEntity paramedic;
    /**
     * Ambulance assigned to the paramedic, read again in both canUse and start. When it is null
     * the paramedic works on foot, and the carrying phase cancels.
     */
    private AmbulanceVehicleEntity ambulance;
    /**
     * Patient entity, looked up by UUID in start and again on arrival if it is still null. While
     * it is null, navigation falls back to the stored target position.
     */
    private LivingEntity targetPatient;

    /**
     * Stretcher spawned by this goal. It is unloaded, its carriers are released and it is
     * discarded once the patient moves into the ambulance or the pickup is abandoned.
     */
    private StretcherEntity stretcher;

    /**
     * Current step. stop() resets it to IDLE. PATIENT_LOADED marks success: it makes
     * canContinueToUse return false and makes stop() skip its cleanup.
     */
    private PickupPhase phase;

    /**
     * Incremented on every tick whatever the phase, so MAX_NAVIGATION_TICKS caps the whole pickup,
     * not only the drive. It also paces re-navigation every 40 ticks while driving.
     */
    private int navigationTicks;
    /**
     * Per-phase timer shared by the spawning, loading and carrying phases. Each phase transition
     * resets it to 0.
     */
    private int pickupAnimationTicks;
    /**
     * Counts ticks spent in WAITING_FOR_PARTNER and is reset to 0 when the stretcher is spawned.
     */
    private int waitForPartnerTicks;

    /** Maximale Navigationszeit */
    private static final int MAX_NAVIGATION_TICKS = 2400;

    /** Ladezeit auf Trage */
    private static final int PICKUP_ANIMATION_DURATION = 60;

    /** Basiszeit für das Tragen der Trage */
    private static final int STRETCHER_WALK_TICKS = 80;

    /** Max Wartezeit auf zweiten Sanitäter (20 Sekunden) */
    private static final int MAX_WAIT_FOR_PARTNER_TICKS = 400;

    /** Ankunftsabstand */
    private static final double ARRIVAL_DISTANCE = 3.0;

    /* ---------------- Konstruktor ---------------- */

    public PickupSickCitizenGoal(ParamedicEntity paramedic) {
        this.paramedic = paramedic;
        this.phase = PickupPhase.IDLE;
        // The MOVE and LOOK flags let the goal selector keep other goals that claim movement or
        // looking from running alongside this one.
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /* ---------------- Goal Control ---------------- */

    @Override
    public boolean canUse() {
        // Client-side copies never run the goal. The spawning and broadcasting below need a
        // ServerLevel.
        if (!paramedic.isOnDuty() || paramedic.level().isClientSide)
            return false;

        if (paramedic.isSleeping())
            return false;

        if (paramedic.shouldStopWorking())
            return false;

        if (paramedic.shouldYieldForNeeds())
            return false;

        // Muss einen Einsatz haben
        if (!paramedic.isOnEmergency())
            return false;

        UUID targetUUID = paramedic.getTargetPatientUUID();
        if (targetUUID == null)
            return false;

        // Krankenwagen prüfen
        ambulance = paramedic.getAssignedAmbulance();
        // An ambulance already carrying a patient means the pickup is done. With no ambulance the
        // goal still starts, and the paramedic walks.
        if (ambulance != null && ambulance.hasPatient()) {
            return false; // Bereits Patient geladen
        }

        // The ambulance field has been assigned as a side effect here, and start reads it again
        // anyway.
        return true;
    }

    /**
     * Checked every tick before tick(). Unlike canUse it does not recheck duty or client side, but
     * it adds the success, time-limit and patient-state exits. On patient death or recovery it
     * calls cancelPickup to release the emergency call; stop() then runs its own failure cleanup.
     */
    @Override
    public boolean canContinueToUse() {
        if (paramedic.isSleeping())
            return false;

        if (paramedic.shouldStopWorking())
            return false;

        if (paramedic.shouldYieldForNeeds())
            return false;

        if (!paramedic.isOnEmergency())
            return false;

        if (phase == PickupPhase.PATIENT_LOADED)
            return false;

        // Because navigationTicks counts all phases, the goal ends after 2401 ticks of the whole
        // pickup, about two minutes at 20 ticks per second. stop() then treats this as a failure.
        if (navigationTicks > MAX_NAVIGATION_TICKS)
            return false;

        // Patient verstorben
        if (targetPatient != null && !targetPatient.isAlive()) {
            cancelPickup("Patient verstorben");
            return false;
        }

        // Patient hat sich erholt
        if (targetPatient != null && !DiseaseManager.hasDisease(targetPatient.getUUID())) {
            cancelPickup("Patient hat sich erholt");
            return false;
        }

        return true;
    }

    @Override
    public void start() {
        // Reports the start to the debug tracker, using game time 0 if the level is missing.
        com.fenravan.iv.debug.GoalTracker.getInstance().onGoalStart(paramedic.getId(),
                paramedic.getName().getString(), "ParamedicEntity", "PickupSickCitizenGoal",
                paramedic.level() != null ? paramedic.level().getGameTime() : 0L);
        phase = PickupPhase.DRIVING_TO_PATIENT;
        navigationTicks = 0;
        pickupAnimationTicks = 0;

        // Patient aus Entity-UUID finden
        UUID targetUUID = paramedic.getTargetPatientUUID();
        // The lookup only succeeds if the patient is loaded in this level. Otherwise targetPatient
        // stays null and the stored position is used instead.
        if (targetUUID != null && paramedic.level() instanceof ServerLevel serverLevel) {
            Entity entity = serverLevel.getEntities().get(targetUUID);
            if (entity instanceof LivingEntity living) {
                targetPatient = living;
            }
        }

        // Krankenwagen finden
        ambulance = paramedic.getAssignedAmbulance();
        if (ambulance != null) {
            // Marks the ambulance as responding. cancelPickup and stop clear this flag on failure.
            ambulance.setOnEmergencyCall(true);

            // Zu Patient navigieren
            BlockPos targetPos = paramedic.getTargetPatientPos();
            // Navigation needs a stored position even when the patient entity is known. With a
            // null position no path is issued, and tickDrivingToPatient also returns early.
            if (targetPos != null) {
                if (targetPatient != null) {
                    // Speed is 1.2 when an ambulance is assigned and 0.9 on foot. Following the
                    // entity keeps tracking a patient who moves.
                    NavigationCommandRouter.moveToEntity(paramedic, targetPatient, 1.2);
                } else {
                    NavigationCommandRouter.moveToDynamic(paramedic, targetPos, 1.2);
                }
            }

            broadcastMessage("§c[Notfall] §fKrankenwagen auf dem Weg zum Patienten!");
        } else {
            // Kein Fahrzeug, direkt zum Patient
            BlockPos targetPos = paramedic.getTargetPatientPos();
            if (targetPos != null) {
                if (targetPatient != null) {
                    NavigationCommandRouter.moveToEntity(paramedic, targetPatient, 0.9);
                } else {
                    NavigationCommandRouter.moveToDynamic(paramedic, targetPos, 0.9);
                }
            }
        }
    }

    @Override
    public void tick() {
        // Incremented before dispatch, so the next canContinueToUse check sees a count that
        // includes this tick.
        navigationTicks++;

        switch (phase) {
            case DRIVING_TO_PATIENT -> tickDrivingToPatient();
            case ARRIVED_AT_PATIENT -> tickArrivedAtPatient();
            case SPAWNING_STRETCHER -> tickSpawningStretcher();
            case WAITING_FOR_PARTNER -> tickWaitingForPartner();
            case LOADING_PATIENT_ON_STRETCHER -> tickLoadingPatientOnStretcher();
            case CARRYING_STRETCHER_TO_AMBULANCE -> tickCarryingStretcherToAmbulance();
            case LOADING_PATIENT_INTO_AMBULANCE -> tickLoadingPatientIntoAmbulance();
            // IDLE and PATIENT_LOADED do nothing here; PATIENT_LOADED ends the goal at the next
            // canContinueToUse.
            default -> {}
        }
    }

    /* ---------------- Phasen ---------------- */

    private void tickDrivingToPatient() {
        // Arrival is measured against the stored patient position, which is refreshed from the
        // live entity each tick so the paramedic chases a patient who walks.
        BlockPos targetPos = paramedic.getTargetPatientPos();

        if (targetPos == null)
            return;

        // Patient-Position aktualisieren (falls sich bewegt)
        if (targetPatient != null && targetPatient.isAlive()) {
            targetPos = targetPatient.blockPosition();
            paramedic.setTargetPatientPos(targetPos);
        }

        double distSq = paramedic.blockPosition().distSqr(targetPos);

        // 9.0 is 3 blocks squared, measured between block positions. Offsets (2,2,0) give 8 and
        // count as arrived; (3,1,0) give 10 and the paramedic keeps driving.
        if (distSq <= 9.0) { // Bei Patient angekommen
            phase = PickupPhase.ARRIVED_AT_PATIENT;

            // Hecktüren öffnen
            if (ambulance != null) {
                // Doors open on arrival and close again after loading or on cancellation.
                ambulance.setRearDoorsOpen(true);
            }

            broadcastMessage("§a[Notfall] §fSanitäter bei Patient angekommen!");
            return;
        }

        // Navigation aktualisieren
        if (navigationTicks % 40 == 0 || !paramedic.getNavigation().isInProgress()) {
            // Re-issues the path every 40 ticks, or whenever navigation has finished or failed. A
            // patient who moved or a lost path is thus picked up again within two seconds.
            if (targetPatient != null && targetPatient.isAlive()) {
                NavigationCommandRouter.moveToEntity(paramedic, targetPatient, ambulance != null ? 1.2 : 0.9);
            } else {
                NavigationCommandRouter.moveToDynamic(paramedic, targetPos, ambulance != null ? 1.2 : 0.9);
            }
        }

        // Looks at the centre of the target block, one block up.
        paramedic.getLookControl().setLookAt(
                targetPos.getX() + 0.5,
                targetPos.getY() + 1.0,
                targetPos.getZ() + 0.5);
    }

    /**
     * Runs for one tick only: it either hands over to stretcher spawning or cancels. The retry
     * lookup covers a patient who was not loaded when start ran.
     */
    private void tickArrivedAtPatient() {
        // Patient erneut suchen, falls beim Start nicht gefunden
        UUID targetUUID = paramedic.getTargetPatientUUID();
        if (targetPatient == null && targetUUID != null && paramedic.level() instanceof ServerLevel serverLevel
                && serverLevel.getEntities().get(targetUUID) instanceof LivingEntity living) {
            targetPatient = living;
        }

        // Patient ist hier (oder nicht mehr)
        if (targetPatient != null && targetPatient.isAlive()) {
            paramedic.getLookControl().setLookAt(targetPatient, 30.0f, 30.0f);

            // Patient anhalten
            if (targetPatient instanceof BaseWorkerEntity worker) {
                // The persistent flag marks the worker as being transported for code that reads
                // it. stop() and the carrying phase remove it on failure.
                worker.getPersistentData().putBoolean("iv_being_transported", true);
                // Halts the patient so the stretcher spawns where they stand.
                NavigationCommandRouter.stop(worker);
            }

            phase = PickupPhase.SPAWNING_STRETCHER;
            pickupAnimationTicks = 0;

            broadcastMessage("§a[Notfall] §fSanitäter bereitet Trage vor...");
        } else {
            cancelPickup("Patient nicht mehr verfügbar");
        }
    }

    /**
     * The paramedic swings at ticks 15 and 30, and the stretcher appears at tick 30, half a block
     * off the patient on X.
     */
    private void tickSpawningStretcher() {
        pickupAnimationTicks++;

        if (pickupAnimationTicks % 15 == 0) {
            paramedic.swing(InteractionHand.MAIN_HAND);
        }

        // The stretcher == null check keeps a second stretcher from spawning while one is already
        // held.
        if (pickupAnimationTicks >= 30 && stretcher == null) {
            // Trage spawnen
            if (paramedic.level() instanceof ServerLevel serverLevel) {
                stretcher = new StretcherEntity(
                        serverLevel,
                        targetPatient.getX() + 0.5,
                        targetPatient.getY(),
                        targetPatient.getZ());
                serverLevel.addFreshEntity(stretcher);

                broadcastMessage("§a[Notfall] §fTrage bereit. Warten auf zweiten Sanitäter...");

                // Warten auf zweiten Sanitäter
                phase = PickupPhase.WAITING_FOR_PARTNER;
                waitForPartnerTicks = 0;
            }
        }
    }

    /**
     * Both paramedics count as ready once the ambulance reports a full team and its attendant is
     * within 4 blocks of the patient (16 squared). For example, 3 blocks away gives 9 and loading
     * starts; 5 gives 25 and waiting continues. After 400 ticks the paramedic proceeds alone.
     */
    private void tickWaitingForPartner() {
        waitForPartnerTicks++;

        // Check: Hat der Krankenwagen 2 Sanitäter?
        if (ambulance != null && ambulance.hasFullTeam()) {
            UUID attendantUUID = ambulance.getAttendantParamedicUUID();
            if (attendantUUID != null && paramedic.level() instanceof ServerLevel serverLevel) {
                // Only a loaded ParamedicEntity counts. An attendant UUID that resolves to
                // nothing, or to another type, leaves the paramedic waiting until the time limit.
                Entity attendantEntity = serverLevel.getEntity(attendantUUID);
                if (attendantEntity instanceof ParamedicEntity attendant) {
                    // Zweiter Sanitäter in Reichweite?
                    double distSq = attendant.distanceToSqr(targetPatient);
                    if (distSq <= 16.0) {
                        // Beide bereit -> Patient auf Trage laden
                        phase = PickupPhase.LOADING_PATIENT_ON_STRETCHER;
                        pickupAnimationTicks = 0;
                        broadcastMessage("§a[Notfall] §fBeide Sanitäter bereit. Patient wird auf Trage geladen...");
                        return;
                    }
                }
            }
        }

        // Timeout: Kein zweiter Sanitäter -> alleine weitermachen
        if (waitForPartnerTicks >= MAX_WAIT_FOR_PARTNER_TICKS) {
            // On the tick the time limit is reached, the look call below still runs after the
            // phase switch.
            broadcastMessage("§e[Notfall] §fKein zweiter Sanitäter verfügbar. Alleine weiter...");
            phase = PickupPhase.LOADING_PATIENT_ON_STRETCHER;
            pickupAnimationTicks = 0;
        }

        // Warten beim Patient
        paramedic.getLookControl().setLookAt(targetPatient, 30.0f, 30.0f);
    }

    /**
     * Swings at ticks 20, 40 and 60, then at tick 60 puts the patient on the stretcher and assigns
     * carriers. The phase advances at 60 even if the stretcher or patient is null.
     */
    private void tickLoadingPatientOnStretcher() {
        pickupAnimationTicks++;

        if (pickupAnimationTicks % 20 == 0) {
            paramedic.swing(InteractionHand.MAIN_HAND);
        }

        if (pickupAnimationTicks >= PICKUP_ANIMATION_DURATION) {
            // Patient auf Trage
            if (stretcher != null && targetPatient != null) {
                stretcher.loadPatient(targetPatient);

                // Träger zuweisen
                if (ambulance != null && ambulance.hasFullTeam()) {
                    UUID driverUUID = ambulance.getDriverParamedicUUID();
                    UUID attendantUUID = ambulance.getAttendantParamedicUUID();
                    // With a full team the driver and attendant carry; otherwise this paramedic's
                    // UUID fills both carrier slots.
                    stretcher.assignCarriers(driverUUID, attendantUUID);
                } else {
                    stretcher.assignCarriers(paramedic.getUUID(), paramedic.getUUID());
                }

                broadcastMessage("§a[Notfall] §fPatient auf Trage. Transport zum Krankenwagen...");
            }

            // Jetzt gemeinsam zum Krankenwagen tragen
            phase = PickupPhase.CARRYING_STRETCHER_TO_AMBULANCE;
            pickupAnimationTicks = 0;
        }
    }

    /**
     * Walks to the ambulance at speed 0.6, re-pathing every 20 ticks or when navigation stops,
     * until within 3 blocks (squared distance 9 between exact positions). After
     * STRETCHER_WALK_TICKS * 3 = 240 ticks without arriving, the patient is moved straight from
     * the stretcher into the ambulance.
     */
    private void tickCarryingStretcherToAmbulance() {
        pickupAnimationTicks++;

        // Without an ambulance there is nothing to carry to; the pickup is cleaned up and cancelled
        // here, and the phase is marked loaded so stop() skips its own cleanup.
        if (ambulance == null) {
            if (stretcher != null) {
                stretcher.unloadPatient();
                stretcher.releaseCarriers();
                stretcher.discard();
                stretcher = null;
            }
            if (targetPatient instanceof BaseWorkerEntity worker) {
                worker.getPersistentData().remove("iv_being_transported");
                worker.getPersistentData().remove("iv_following_paramedic");
            }
            cancelPickup("Kein Krankenwagen verfügbar");
            phase = PickupPhase.PATIENT_LOADED;
            return;
        }

        // Navigation zum Krankenwagen (langsam, da mit Trage)
        if (pickupAnimationTicks % 20 == 0 || !paramedic.getNavigation().isInProgress()) {
            NavigationCommandRouter.moveToEntity(paramedic, ambulance, 0.6); // Reduzierte Geschwindigkeit
        }

        double distSq = paramedic.distanceToSqr(ambulance);

        if (distSq <= 9.0) { // Am Krankenwagen angekommen
            // Resetting the timer here also keeps the time-limit check below from firing on the
            // arrival tick.
            phase = PickupPhase.LOADING_PATIENT_INTO_AMBULANCE;
            pickupAnimationTicks = 0;

            ambulance.setRearDoorsOpen(true);
            broadcastMessage("§a[Notfall] §fAm Krankenwagen angekommen. Patient wird eingeladen...");
        }

        // Timeout-Check
        if (pickupAnimationTicks >= STRETCHER_WALK_TICKS * 3) { // 3x normale Zeit
            // Zeitüberschreitung -> Patient direkt einladen
            if (stretcher != null) {
                if (ambulance != null) {
                    LivingEntity patient = stretcher.unloadPatient();
                    if (patient != null) {
                        ambulance.loadPatient(patient);
                    }
                }
                stretcher.releaseCarriers();
                stretcher.discard();
                stretcher = null;
            }
            // The time-limit path ends the goal here and skips the LOADING_PATIENT_INTO_AMBULANCE
            // phase.
            phase = PickupPhase.PATIENT_LOADED;
        }
    }

    /**
     * Swings every 20 ticks. After 60 ticks it moves the patient from the stretcher into the
     * ambulance, removes the stretcher and closes the rear doors. The phase becomes PATIENT_LOADED
     * even when the stretcher is already gone, so the goal finishes after this step.
     */
    private void tickLoadingPatientIntoAmbulance() {
        pickupAnimationTicks++;

        if (pickupAnimationTicks % 20 == 0) {
            paramedic.swing(InteractionHand.MAIN_HAND);
        }

        if (pickupAnimationTicks >= PICKUP_ANIMATION_DURATION) {
            // Patient in Krankenwagen
            if (stretcher != null && ambulance != null) {
                LivingEntity patient = stretcher.unloadPatient();
                if (patient != null) {
                    // An ambulance holding a patient is also what canUse checks to keep this goal
                    // from starting again.
                    ambulance.loadPatient(patient);
                }

                stretcher.releaseCarriers();
                stretcher.discard();
                stretcher = null;

                ambulance.setRearDoorsOpen(false);

                broadcastMessage("§a[Notfall] §fPatient in Krankenwagen geladen. Fahrt zum Krankenhaus!");
            }

            phase = PickupPhase.PATIENT_LOADED;
        }
    }

    /* ---------------- Hilfsmethoden ---------------- */

    private void cancelPickup(String reason) {
        // Releases the registry's emergency call for this patient and clears the paramedic's
        // target, then broadcasts the reason. It leaves the phase, stretcher and patient flags
        // untouched; the caller or stop() handles those.
        if (paramedic.level() instanceof ServerLevel serverLevel) {
            var registry = ParamedicEntity.EmergencyCallRegistry.get(serverLevel);
            java.util.UUID patientUUID = paramedic.getTargetPatientUUID();
            if (patientUUID != null)
                registry.cancelCall(patientUUID);
        }
        paramedic.clearTargetPatient();
        if (ambulance != null) {
            ambulance.setOnEmergencyCall(false);
            ambulance.setRearDoorsOpen(false);
        }
        broadcastMessage("§c[Notfall] §fEinsatz abgebrochen: " + reason);
    }

    /**
     * Runs whenever the goal ends. The failure cleanup repeats the cancellation steps and discards
     * any stretcher still in the world. Fields are reset so the next start begins fresh; ambulance
     * is left set and is assigned again by canUse and start.
     */
    @Override
    public void stop() {
        com.fenravan.iv.debug.GoalTracker.getInstance().onGoalComplete(
                paramedic.getId(),
                "PickupSickCitizenGoal",
                paramedic.level() != null ? paramedic.level().getGameTime() : 0L);
        // Stops the paramedic's path on both success and failure, so it does not keep walking
        // toward the patient or the ambulance.
        NavigationCommandRouter.stop(paramedic);

        // Wenn nicht erfolgreich geladen, Cleanup
        if (phase != PickupPhase.PATIENT_LOADED) {
            // Clears the transport flags so the worker is no longer marked as being transported.
            if (targetPatient instanceof BaseWorkerEntity worker) {
                worker.getPersistentData().remove("iv_being_transported");
                worker.getPersistentData().remove("iv_following_paramedic");
            }

            // Notfallruf abbrechen
            if (paramedic.level() instanceof ServerLevel serverLevel) {
                var registry = ParamedicEntity.EmergencyCallRegistry.get(serverLevel);
                java.util.UUID patientUUID = paramedic.getTargetPatientUUID();
                if (patientUUID != null)
                    registry.cancelCall(patientUUID);
            }
            paramedic.clearTargetPatient();

            if (ambulance != null) {
                ambulance.setOnEmergencyCall(false);
                ambulance.setRearDoorsOpen(false);
            }

            if (stretcher != null) {
                stretcher.unloadPatient();
                stretcher.releaseCarriers();
                stretcher.discard();
                stretcher = null;
            }
        }

        phase = PickupPhase.IDLE;
        targetPatient = null;
        stretcher = null;
        navigationTicks = 0;
        pickupAnimationTicks = 0;
        waitForPartnerTicks = 0;
    }

    /**
     * Sends a chat message to every player within 64 blocks of the paramedic; the § sequences in
     * the messages are Minecraft colour formatting codes. It does nothing when the level is not a
     * ServerLevel.
     */
    private void broadcastMessage(String message) {
        if (paramedic.level() instanceof ServerLevel serverLevel) {
            Component msg = Component.literal(message);
            for (ServerPlayer player : serverLevel.players()) {
                if (player.distanceTo(paramedic) <= 64.0f) {
                    player.sendSystemMessage(msg);
                }
            }
        }
    }
}
