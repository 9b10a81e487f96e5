/*
 * A villager worker that, while on duty on the server, checks every 200 ticks for a pending
 * emergency call and, if it is the driver of its assigned ambulance, claims the best call, copies
 * the target to the ambulance's attendant and sends the ambulance out. Calls are kept in a
 * per-level saved registry nested in this class, which maps patients to pending calls and patients
 * to the paramedic handling them. Hospital, ambulance, partner and patient are held as positions
 * or UUIDs and looked up as entities through the server level when needed. Name, duty, rescues,
 * level and emergency flag are synced entity data, while everything else lives only on the server.
 * After loading, a restored emergency is checked once on the first server tick.
 */
package com.fenravan.iv.world.entity.medical;

import com.fenravan.iv.IntelligentVillagers;
import com.fenravan.iv.compat.CompatUtil;
import com.fenravan.iv.disease.Disease;
import com.fenravan.iv.world.entity.BaseWorkerEntity;
import com.fenravan.iv.world.entity.goal.PickupSickCitizenGoal;
import com.fenravan.iv.world.entity.goal.ReturnToHospitalGoal;
import com.fenravan.iv.world.entity.goal.TransportToHospitalGoal;
import com.fenravan.iv.world.entity.vehicle.AmbulanceVehicleEntity;
import com.fenravan.iv.world.inventory.GenericWorkerMenu;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Sanitäter (Paramedic) - Rettungsdienst Berufsentity.
 * 
 * Aufgaben:
 * - Nutzt einen Krankenwagen als Fahrzeug
 * - Fährt zu Orten an denen Bürger krank sind
 * - Übergibt Kranke an das Krankenhaus
 * - Kehrt zum Krankenhaus zurück
 */
public class ParamedicEntity extends BaseWorkerEntity implements MenuProvider {

    // Synced Data
    private static final EntityDataAccessor<String> DATA_NAME = 
        SynchedEntityData.defineId(ParamedicEntity.class, EntityDataSerializers.STRING);
    
    /**
     * Gates the periodic call check in tick; it defaults to true, so a new paramedic starts
     * looking for calls at once.
     */
    private static final EntityDataAccessor<Boolean> DATA_ON_DUTY = 
        SynchedEntityData.defineId(ParamedicEntity.class, EntityDataSerializers.BOOLEAN);
    
    /**
     * Changed only by incrementRescues and by loading a save, so it only grows during play.
     */
    private static final EntityDataAccessor<Integer> DATA_RESCUES_MADE = 
        SynchedEntityData.defineId(ParamedicEntity.class, EntityDataSerializers.INT);
    
    /**
     * Kept within 1..5 by setLevel and raised by addExperience.
     */
    private static final EntityDataAccessor<Integer> DATA_LEVEL = 
        SynchedEntityData.defineId(ParamedicEntity.class, EntityDataSerializers.INT);
    
    // Notfall-Status: Paramedic fährt zu einem Patienten
    private static final EntityDataAccessor<Boolean> DATA_ON_EMERGENCY = 
        SynchedEntityData.defineId(ParamedicEntity.class, EntityDataSerializers.BOOLEAN);

    // Zugewiesenes Krankenhaus
    private BlockPos hospitalPos = null;
    
    // Zugewiesener Krankenwagen
    private UUID assignedAmbulanceUUID = null;
    
    // Aktueller Einsatz
    private UUID targetPatientUUID = null;
    /**
     * Copied from the claimed call's stored position, so it is where the patient was when the call
     * was registered.
     */
    private BlockPos targetPatientPos = null;
    
    // Erfahrung
    private int experiencePoints = 0;
    
    // Notfall-Check Timer
    private int checkTimer = 0;
    /**
     * Measured in server ticks, so at the normal 20 ticks per second a check runs about every 10
     * seconds.
     */
    private static final int PATIENT_CHECK_INTERVAL = 200;
    
    // Teambasierte Ausstattung
    private UUID partnerParamedicUUID = null;  // Zweiter Rettungssanitäter
    /**
     * Saved and loaded with the entity, but the dispatch check in checkForSickCitizens asks the
     * ambulance who drives rather than reading this flag.
     */
    private boolean isTeamDriver = false;      // Ist dieser Paramedic der Fahrer?

    /**
     * Synced data and goals are set up through the superclass constructor, which calls
     * defineSynchedData and registerGoals.
     */
    public ParamedicEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // The superclass accessors must be defined first, because the builder assigns the ids that
        // the subclass accessors depend on.
        super.defineSynchedData(builder);
        // These defaults apply until setters or readAdditionalSaveData overwrite them.
        builder.define(DATA_NAME, "Sanitäter");
        builder.define(DATA_ON_DUTY, true);
        builder.define(DATA_RESCUES_MADE, 0);
        builder.define(DATA_LEVEL, 1);
        builder.define(DATA_ON_EMERGENCY, false);
    }

    // =================================================================
    // SETUP
    // =================================================================
    public static AttributeSupplier.Builder createAttributes() {
        // Starts from the vanilla mob attributes and adds health, speed and damage values for this
        // job.
        return PathfinderMob.createMobAttributes()
            .add(Attributes.MAX_HEALTH, 24.0) // Gesundheit für den Job
            .add(Attributes.MOVEMENT_SPEED, 0.32) // Schnell
            .add(Attributes.ATTACK_DAMAGE, 1.0);
    }

    @Override
    protected void registerGoals() {
        // The base worker goals stay registered. In the vanilla GoalSelector, lower numbers win,
        // so pickup (7) is preferred over transport (8), and transport over return (9).
        super.registerGoals();
        
        // Patienten abholen
        this.goalSelector.addGoal(7, new PickupSickCitizenGoal(this));
        
        // Zum Krankenhaus transportieren
        this.goalSelector.addGoal(8, new TransportToHospitalGoal(this));
        
        // Zum Krankenhaus zurückkehren
        this.goalSelector.addGoal(9, new ReturnToHospitalGoal(this));
        
        // Idle looking comes last, so it runs only when no job goal is active.
        this.goalSelector.addGoal(10, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(11, new RandomLookAroundGoal(this));
    }

    // =================================================================
    // TICK / AI UPDATE
    // =================================================================
    @Override
    public void tick() {
        // Vanilla entity ticking runs first, and the paramedic logic follows.
        super.tick();
        
        // Dispatch and validation touch the registry and server-only lookups, so they run only on
        // the logical server.
        if (!level().isClientSide) {
            // Basis-Zustandsbereinigung: Validiere Notfall-Status
            validateEmergencyStateAfterLoad();
            
            if (isOnDuty()) {
                // Suche aktiv nach kranken Bürgern
                checkTimer++;
                // The timer keeps counting while an emergency is active and is reset only when a
                // check fires. For example, if it reaches 350 during a run, the check happens on
                // the very first tick after the emergency flag is cleared.
                if (checkTimer >= PATIENT_CHECK_INTERVAL && !isOnEmergency()) {
                    checkTimer = 0;
                    checkForSickCitizens();
                }
            }
        }
    }

    // =================================================================
    // PATIENT DETECTION
    // =================================================================
    private void checkForSickCitizens() {
        // Bail-outs below return without claiming anything, so the next try comes after another
        // full 200-tick interval.
        if (!(level() instanceof ServerLevel serverLevel)) return;
        
        // A paramedic holds only one target at a time. A target left over from a finished run
        // blocks new calls until clearTargetPatient is called.
        if (targetPatientUUID != null) return; // Schon ein Patient
        
        // Finde meinen Krankenwagen
        AmbulanceVehicleEntity ambulance = getAssignedAmbulance();
        // Returns early when no ambulance is assigned or the ambulance is not loaded in this
        // level.
        if (ambulance == null) return;
        
        // Prüfe ob Krankenwagen bereit ist
        if (!ambulance.canRespondToEmergency()) return;
        
        // RETTUNGSFAHRER-LOGIK: Nur der Fahrer entscheidet wer zu einem Notfall fährt
        if (!ambulance.isDriver(this.getUUID())) {
            // The driver claims the call and updates the partner as well, so the two paramedics
            // never claim separate calls for the same ambulance.
            return; // Nur der Fahrer darf Notfallfahrten starten
        }
        
        // Suche nächsten Notfall über Registry
        EmergencyCallRegistry registry = EmergencyCallRegistry.get(serverLevel);
        // The choice takes severity and distance to this paramedic's hospital into account; with
        // no hospital set, only severity counts.
        EmergencyCallRegistry.EmergencyCall nextCall = registry.getNextPendingCall(hospitalPos);
        
        // With no pending call nothing changes, and the search repeats at the next interval.
        if (nextCall != null) {
            // Setze Ziel
            this.targetPatientUUID = nextCall.patientUUID();
            // Both values come from the call record, so driver, partner and ambulance all head to
            // the same stored position.
            this.targetPatientPos = nextCall.patientPos();
            this.setOnEmergency(true);
            
            // Synchronisiere Partner-Paramedic (falls vorhanden)
            UUID partnerUUID = ambulance.getAttendantParamedicUUID();
            // The attendant is read from the ambulance rather than from partnerParamedicUUID, and
            // it gets the same target and emergency flag without being checked for its own
            // availability.
            if (partnerUUID != null) {
                Entity partnerEntity = serverLevel.getEntity(partnerUUID);
                // If the attendant is not loaded or is not a paramedic, the run still goes ahead
                // with only the driver updated.
                if (partnerEntity instanceof ParamedicEntity partner) {
                    partner.setTargetPatientUUID(nextCall.patientUUID());
                    partner.setTargetPatientPos(nextCall.patientPos());
                    partner.setOnEmergency(true);
                }
            }
            
            // Weise Ruf zu
            registry.assignCall(nextCall.patientUUID(), this.getUUID());
            
            // Krankenwagen soll zum Patienten fahren
            ambulance.setOnEmergencyCall(true);
            // Assigning the call just above moves it from pending to assigned, so other drivers no
            // longer see it; the ambulance is then given the destination.
            ambulance.setTargetPatientPos(nextCall.patientPos());
            
            // Only players within 64 blocks of this paramedic receive the notice.
            broadcastMessage("§c[Notfall] §fTeam " + getParamedicName() + " §7rückt mit dem Krankenwagen aus!");
        }
    }

    // =================================================================
    // INTERACTION
    // =================================================================
    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Only a server-side player opens the menu. The entity id is written into the open-screen
        // buffer so the client side can find this paramedic.
        if (!level().isClientSide && player instanceof ServerPlayer sp) {
            CompatUtil.openScreen(sp, this, buf -> buf.writeVarInt(this.getId()));
        }
        // The vanilla pattern returns SUCCESS on the client and CONSUME on the server, so the
        // click counts as handled on both sides.
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    // =================================================================
    // MENU PROVIDER
    // =================================================================
    @Override
    public Component getDisplayName() {
        // The title shown on the worker screen; it is built from the synced name.
        return Component.literal(getParamedicName() + " (Sanitäter)");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        // The menu gets only this entity's numeric id and finds the paramedic through it.
        return new GenericWorkerMenu(id, inv, this.getId());
    }

    // =================================================================
    // GETTERS / SETTERS
    // =================================================================
    public String getParamedicName() {
        // Synced, so the client sees renames without any extra packet.
        return entityData.get(DATA_NAME);
    }

    public void setParamedicName(String name) {
        entityData.set(DATA_NAME, name);
    }

    public boolean isOnDuty() {
        return entityData.get(DATA_ON_DUTY);
    }

    public void setOnDuty(boolean duty) {
        entityData.set(DATA_ON_DUTY, duty);
    }

    public int getRescuesMade() {
        return entityData.get(DATA_RESCUES_MADE);
    }

    public void incrementRescues() {
        // Each rescue adds 10 experience, so ten rescues make up the 100 points needed per level.
        entityData.set(DATA_RESCUES_MADE, getRescuesMade() + 1);
        addExperience(10);
    }

    public int getLevel() {
        return entityData.get(DATA_LEVEL);
    }

    public void setLevel(int level) {
        // Clamps input to 1..5. For example, 7 is stored as 5, and 0 or a negative value is stored
        // as 1.
        entityData.set(DATA_LEVEL, Math.max(1, Math.min(5, level)));
    }

    public boolean isOnEmergency() {
        return entityData.get(DATA_ON_EMERGENCY);
    }

    public void setOnEmergency(boolean emergency) {
        entityData.set(DATA_ON_EMERGENCY, emergency);
    }

    public BlockPos getHospitalPos() {
        return hospitalPos;
    }

    public void setHospitalPos(BlockPos pos) {
        this.hospitalPos = pos;
        if (pos != null) {
            // A null position clears only the hospital field; the anchor keeps its last value.
            this.setAnchor(pos); // Liegeplatz = Krankenhaus
        }
    }

    public UUID getAssignedAmbulanceUUID() {
        return assignedAmbulanceUUID;
    }

    public void setAssignedAmbulanceUUID(UUID uuid) {
        this.assignedAmbulanceUUID = uuid;
    }

    public AmbulanceVehicleEntity getAssignedAmbulance() {
        // Without an assigned UUID there is nothing to look up.
        if (assignedAmbulanceUUID == null) return null;
        // Returns null on the client, or when the UUID does not match a loaded ambulance in this
        // level.
        if (level() instanceof ServerLevel serverLevel) {
            Entity entity = serverLevel.getEntity(assignedAmbulanceUUID);
            if (entity instanceof AmbulanceVehicleEntity ambulance) {
                return ambulance;
            }
        }
        return null;
    }

    public UUID getTargetPatientUUID() {
        return targetPatientUUID;
    }

    public void setTargetPatientUUID(UUID uuid) {
        // Plain setters: unlike clearTargetPatient, they leave the emergency flag alone.
        this.targetPatientUUID = uuid;
    }

    public BlockPos getTargetPatientPos() {
        return targetPatientPos;
    }

    public void setTargetPatientPos(BlockPos pos) {
        this.targetPatientPos = pos;
    }

    /**
     * Ends the run for this paramedic only. The registry entry, the partner and the ambulance are
     * left as they are.
     */
    public void clearTargetPatient() {
        this.targetPatientUUID = null;
        this.targetPatientPos = null;
        this.setOnEmergency(false);
    }

    // =================================================================
    // TEAM-BASED EQUIPMENT SYSTEM
    // =================================================================
    
    public UUID getPartnerParamedicUUID() {
        return partnerParamedicUUID;
    }
    
    public void setPartnerParamedicUUID(UUID uuid) {
        this.partnerParamedicUUID = uuid;
    }
    
    public boolean isTeamDriver() {
        return isTeamDriver;
    }
    
    public void setTeamDriver(boolean isDriver) {
        this.isTeamDriver = isDriver;
    }
    
    /**
     * Prüft ob der zugewiesene Krankenwagen ein vollständiges Team hat.
     */
    public boolean hasCompleteTeam() {
        // With no ambulance loaded, the team counts as incomplete.
        AmbulanceVehicleEntity ambulance = getAssignedAmbulance();
        if (ambulance == null) return false;
        return ambulance.hasFullTeam();
    }
    
    /**
     * Gibt den Partner-Paramedic zurück (oder null wenn keiner zugewiesen).
     */
    public ParamedicEntity getPartnerParamedic() {
        // Resolved like the ambulance: null on the client or when the partner is not a loaded
        // paramedic in this level.
        if (partnerParamedicUUID == null) return null;
        if (level() instanceof ServerLevel serverLevel) {
            Entity entity = serverLevel.getEntity(partnerParamedicUUID);
            if (entity instanceof ParamedicEntity partner) {
                return partner;
            }
        }
        return null;
    }

    // =================================================================
    // EXPERIENCE
    // =================================================================
    public void addExperience(int exp) {
        // The level follows total experience as 1 + experience / 100. For example, 190 + 10 = 200
        // gives level 3; if the current level is 2, it becomes 3 and a notice is sent.
        this.experiencePoints += exp;
        int newLevel = 1 + (experiencePoints / 100);
        // The level only rises here, and never past 5: from 500 experience on, the result is 6 or
        // more and the update is skipped.
        if (newLevel > getLevel() && newLevel <= 5) {
            setLevel(newLevel);
            broadcastMessage("§a[Rettungsdienst] §f" + getParamedicName() + " §7ist jetzt Level §e" + newLevel + "§7!");
        }
    }

    // Sendet eine Nachricht an alle Spieler im Umkreis von 64 Blöcken
    private void broadcastMessage(String message) {
        // Only players in this level are considered, and distance is measured in 3D from the
        // paramedic.
        if (!(level() instanceof ServerLevel serverLevel)) return;
        Component msg = Component.literal(message);
        for (ServerPlayer player : serverLevel.players()) {
            if (player.distanceTo(this) <= 64.0F) {
                player.sendSystemMessage(msg);
            }
        }
    }

    // =================================================================
    // SERIALIZATION
    // =================================================================
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // The superclass fields are written first, then the paramedic fields under their own keys.
        super.addAdditionalSaveData(tag);
        tag.putString("ParamedicName", getParamedicName());
        tag.putBoolean("OnDuty", isOnDuty());
        tag.putInt("RescuesMade", getRescuesMade());
        tag.putInt("Level", getLevel());
        tag.putInt("Experience", experiencePoints);
        // The emergency flag is saved, but on load it is kept only if a target UUID was saved with
        // it.
        tag.putBoolean("OnEmergency", isOnEmergency());
        
        // Optional fields are written only when set, so a missing key on load means null.
        if (hospitalPos != null) {
            tag.putLong("HospitalPos", hospitalPos.asLong());
        }
        
        if (assignedAmbulanceUUID != null) {
            tag.putUUID("AmbulanceUUID", assignedAmbulanceUUID);
        }
        
        if (targetPatientUUID != null) {
            tag.putUUID("TargetPatientUUID", targetPatientUUID);
        }
        
        if (targetPatientPos != null) {
            tag.putLong("TargetPatientPos", targetPatientPos.asLong());
        }
        
        // Teambasierte Ausstattung speichern
        if (partnerParamedicUUID != null) {
            tag.putUUID("PartnerParamedicUUID", partnerParamedicUUID);
        }
        // The driver flag is always written, even when it is false.
        tag.putBoolean("IsTeamDriver", isTeamDriver);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        // Each key is applied only if present, so a missing key keeps the defaults from
        // defineSynchedData or the field initialisers.
        super.readAdditionalSaveData(tag);
        
        if (tag.contains("ParamedicName")) {
            setParamedicName(tag.getString("ParamedicName"));
        }
        if (tag.contains("OnDuty")) {
            setOnDuty(tag.getBoolean("OnDuty"));
        }
        if (tag.contains("RescuesMade")) {
            // The rescue count is set directly rather than through incrementRescues, so loading
            // adds no experience.
            entityData.set(DATA_RESCUES_MADE, tag.getInt("RescuesMade"));
        }
        if (tag.contains("Level")) {
            // A saved level outside 1..5 is clamped by setLevel.
            setLevel(tag.getInt("Level"));
        }
        if (tag.contains("Experience")) {
            experiencePoints = tag.getInt("Experience");
        }
        
        // Notfall-Status laden
        boolean wasOnEmergency = tag.contains("OnEmergency") && tag.getBoolean("OnEmergency");
        // Wir setzen das später nach der Ziel-Wiederherstellung
        
        if (tag.contains("HospitalPos")) {
            // Setting the anchor here matches setHospitalPos, so the paramedic's home position
            // survives a reload.
            hospitalPos = BlockPos.of(tag.getLong("HospitalPos"));
            this.setAnchor(hospitalPos);
        }
        
        // UUID sicher laden
        if (tag.hasUUID("AmbulanceUUID")) {
            // hasUUID checks the stored UUID format, so a missing or malformed entry leaves the
            // field null.
            assignedAmbulanceUUID = tag.getUUID("AmbulanceUUID");
        }
        
        // Ziel-Patient-UUID sicher laden
        if (tag.hasUUID("TargetPatientUUID")) {
            targetPatientUUID = tag.getUUID("TargetPatientUUID");
        }
        
        if (tag.contains("TargetPatientPos")) {
            targetPatientPos = BlockPos.of(tag.getLong("TargetPatientPos"));
        }
        
        // Teambasierte Ausstattung laden
        if (tag.hasUUID("PartnerParamedicUUID")) {
            partnerParamedicUUID = tag.getUUID("PartnerParamedicUUID");
        }
        if (tag.contains("IsTeamDriver")) {
            // After this, the emergency flag is restored only when a target UUID was also loaded,
            // and the target is marked for a one-time check on the next server tick. A saved
            // emergency without a target is turned off.
            isTeamDriver = tag.getBoolean("IsTeamDriver");
        }
        
        // Stelle Notfall-Status aus Ziel-UUID wieder her, falls gültig
        if (wasOnEmergency && targetPatientUUID != null) {
            // Beim nächsten Server-Tick wird geprüft, ob das Ziel noch existiert, und der Status bei Bedarf entfernt.
            this.setOnEmergency(true);
            // Markiere für späte Validierung
            needsEmergencyValidation = true;
        } else if (wasOnEmergency) {
            // Kein gültiges Ziel - setze Notfall-Status zurück
            this.setOnEmergency(false);
        }
    }
    
    // Flag für späte Notfall-Validierung
    private boolean needsEmergencyValidation = false;
    
    /**
     * Validiert Notfall-Status nach dem Laden der Welt.
     * Prüft ob der Patient noch existiert und noch krank ist.
     */
    private void validateEmergencyStateAfterLoad() {
        // Runs at most once after each load, because the flag is cleared before any other check,
        // even when later checks return early.
        if (!needsEmergencyValidation) return;
        needsEmergencyValidation = false;
        
        // The emergency may already have been cleared before this tick, and then there is nothing
        // to validate.
        if (!isOnEmergency() || targetPatientUUID == null) return;
        
        if (!(level() instanceof ServerLevel serverLevel)) return;
        
        // Prüfe ob Patient noch existiert
        Entity targetEntity = serverLevel.getEntity(targetPatientUUID);
        // The patient counts as gone if it is not found among the level's loaded entities or is
        // dead, so a patient in an unloaded area also cancels the run.
        if (targetEntity == null || !targetEntity.isAlive()) {
            // Patient existiert nicht mehr
            IntelligentVillagers.LOGGER.info(
                "Paramedic {} emergency cancelled: target patient {} no longer exists",
                this.getId(), targetPatientUUID);
            // The call is released before targetPatientUUID is cleared, because
            // releaseEmergencyCall uses that UUID to find the registry entry.
            releaseEmergencyCall(serverLevel);
            this.setOnEmergency(false);
            targetPatientUUID = null;
            targetPatientPos = null;
            return;
        }
        
        // Prüfe ob Patient noch krank ist
        if (targetEntity instanceof BaseWorkerEntity worker) {
            // Only worker entities can be checked for sickness; any other live target keeps the
            // emergency active.
            if (!worker.isSick()) {
                // Patient ist geheilt
                IntelligentVillagers.LOGGER.info(
                    "Paramedic {} emergency cancelled: target patient {} recovered",
                    this.getId(), targetPatientUUID);
                // A patient who has recovered is handled like a missing one: the call is
                // cancelled, the ambulance is recalled and the target is cleared.
                releaseEmergencyCall(serverLevel);
                this.setOnEmergency(false);
                targetPatientUUID = null;
                targetPatientPos = null;
            }
        }
    }

    // Gibt den Ruf in der Registry frei und beendet die Notfallfahrt des Krankenwagens
    private void releaseEmergencyCall(ServerLevel serverLevel) {
        // Removes the patient from both the pending and the assigned maps.
        EmergencyCallRegistry.get(serverLevel).cancelCall(targetPatientUUID);
        AmbulanceVehicleEntity ambulance = getAssignedAmbulance();
        if (ambulance != null) {
            // Only the ambulance's emergency flag is reset; its stored target position is not
            // touched here.
            ambulance.setOnEmergencyCall(false);
        }
    }

    // =================================================================
    // EMERGENCY CALL REGISTRY
    // =================================================================
    public static class EmergencyCallRegistry extends SavedData {
        /**
         * The key under which the level's data storage saves and finds this registry.
         */
        private static final String DATA_NAME = "iv_emergency_calls";
        
        /**
         * Pending calls are keyed by patient. Each patient has at most one entry across this map
         * and the assigned map, because registering skips patients already in either.
         */
        private final Map<UUID, EmergencyCall> pendingCalls = new ConcurrentHashMap<>();
        /**
         * Maps a patient UUID to the UUID of the paramedic who claimed the call.
         */
        private final Map<UUID, UUID> assignedCalls = new ConcurrentHashMap<>();
        
        public static EmergencyCallRegistry get(ServerLevel level) {
            // Returns the cached instance for this level; if none exists, it loads it from disk or
            // creates an empty one.
            return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(EmergencyCallRegistry::new, EmergencyCallRegistry::load),
                DATA_NAME
            );
        }
        
        /**
         * A patient who is already pending or assigned is ignored, so repeated reports do not
         * create duplicate calls.
         */
        public void registerEmergencyCall(UUID patientUUID, BlockPos patientPos, Disease.Severity severity) {
            if (!pendingCalls.containsKey(patientUUID) && !assignedCalls.containsKey(patientUUID)) {
                // The timestamp is wall-clock milliseconds; it is saved but not used when choosing
                // a call.
                pendingCalls.put(patientUUID, new EmergencyCall(patientUUID, patientPos, severity, System.currentTimeMillis()));
                setDirty();
            }
        }
        
        // Wählt den Ruf mit der niedrigsten Summe aus Schweregrad-Wert und Entfernung zum Krankenhaus
        public EmergencyCall getNextPendingCall(BlockPos hospitalPos) {
            // Each call's score is its severity score plus the straight-line distance in blocks;
            // the lowest score wins.
            EmergencyCall best = null;
            double bestScore = Double.MAX_VALUE;
            
            for (EmergencyCall call : pendingCalls.values()) {
                // Severity counts in steps of 100 blocks. For example, SEVERE at 50 blocks scores
                // 150, FATAL at 250 scores 250 and MILD at 10 scores 310, so the SEVERE call is
                // chosen.
                double severityScore = switch (call.severity()) {
                    case FATAL -> 0;
                    case SEVERE -> 100;
                    case MODERATE -> 200;
                    case MILD -> 300;
                };
                // Without a hospital position, the distance score is 0 and severity alone decides.
                double distanceScore = hospitalPos != null ? Math.sqrt(hospitalPos.distSqr(call.patientPos())) : 0;
                double totalScore = severityScore + distanceScore;
                
                // The strict comparison keeps the first call seen on a tie, and the iteration
                // order of a ConcurrentHashMap is not defined.
                if (totalScore < bestScore) {
                    bestScore = totalScore;
                    best = call;
                }
            }
            // Returns null when nothing is pending. The call stays pending until assignCall is
            // made.
            return best;
        }
        
        public void assignCall(UUID patientUUID, UUID paramedicUUID) {
            // Moves the call from pending to assigned, so getNextPendingCall stops returning it.
            pendingCalls.remove(patientUUID);
            assignedCalls.put(patientUUID, paramedicUUID);
            setDirty();
        }
        
        /**
         * Clears the patient from both maps, so the same patient can be registered again later.
         */
        public void completeCall(UUID patientUUID) {
            pendingCalls.remove(patientUUID);
            assignedCalls.remove(patientUUID);
            setDirty();
        }
        
        /**
         * Does the same as completeCall; it is kept as a separate name for calls that are
         * abandoned.
         */
        public void cancelCall(UUID patientUUID) {
            pendingCalls.remove(patientUUID);
            assignedCalls.remove(patientUUID);
            setDirty();
        }
        
        /**
         * Reports whether the patient is either waiting or being handled.
         */
        public boolean hasActiveCall(UUID patientUUID) {
            return pendingCalls.containsKey(patientUUID) || assignedCalls.containsKey(patientUUID);
        }
        
        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
            // Pending calls are written with their full record, timestamp included.
            ListTag callsList = new ListTag();
            for (EmergencyCall call : pendingCalls.values()) {
                CompoundTag callTag = new CompoundTag();
                callTag.putUUID("PatientUUID", call.patientUUID());
                callTag.putLong("PatientPos", call.patientPos().asLong());
                callTag.putString("Severity", call.severity().name());
                callTag.putLong("Timestamp", call.timestamp());
                callsList.add(callTag);
            }
            tag.put("PendingCalls", callsList);
            
            // Assigned calls keep only the patient-to-paramedic pair.
            ListTag assignedList = new ListTag();
            for (Map.Entry<UUID, UUID> entry : assignedCalls.entrySet()) {
                CompoundTag assignedTag = new CompoundTag();
                assignedTag.putUUID("PatientUUID", entry.getKey());
                assignedTag.putUUID("ParamedicUUID", entry.getValue());
                assignedList.add(assignedTag);
            }
            tag.put("AssignedCalls", assignedList);
            
            return tag;
        }
        
        public static EmergencyCallRegistry load(CompoundTag tag, HolderLookup.Provider provider) {
            EmergencyCallRegistry registry = new EmergencyCallRegistry();
            
            if (tag.contains("PendingCalls")) {
                // 10 is the NBT type id for compound tags, so entries of any other type in the
                // list are skipped.
                ListTag callsList = tag.getList("PendingCalls", 10);
                for (int i = 0; i < callsList.size(); i++) {
                    CompoundTag callTag = callsList.getCompound(i);
                    UUID patientUUID = callTag.getUUID("PatientUUID");
                    BlockPos pos = BlockPos.of(callTag.getLong("PatientPos"));
                    // valueOf throws if a saved severity name no longer matches a constant of the
                    // enum.
                    Disease.Severity severity = Disease.Severity.valueOf(callTag.getString("Severity"));
                    long timestamp = callTag.getLong("Timestamp");
                    registry.pendingCalls.put(patientUUID, new EmergencyCall(patientUUID, pos, severity, timestamp));
                }
            }
            
            if (tag.contains("AssignedCalls")) {
                // Paramedic UUIDs are restored as saved, without checking whether that paramedic
                // still exists.
                ListTag assignedList = tag.getList("AssignedCalls", 10);
                for (int i = 0; i < assignedList.size(); i++) {
                    CompoundTag assignedTag = assignedList.getCompound(i);
                    registry.assignedCalls.put(assignedTag.getUUID("PatientUUID"), assignedTag.getUUID("ParamedicUUID"));
                }
            }
            
            return registry;
        }
        
        /**
         * An immutable value holding the patient, their reported position, the severity and the
         * wall-clock time the call was registered.
         */
        public record EmergencyCall(UUID patientUUID, BlockPos patientPos, Disease.Severity severity, long timestamp) {}
    }
}
