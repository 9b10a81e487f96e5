/*
 * Drives a worker through a morning washing routine as a vanilla Goal. The worker leaves the
 * bedroom through a queued door pass and walks to its floor's home center. From there it either
 * enters the bathroom (shower, toilet, sink) or waits in a living room activity until the
 * per-home, per-floor bathroom queue in ResourceQueueManager grants access. tick() dispatches on
 * the Phase field, and each handler sets the next phase and resets the navigationTicks and
 * actionTicks counters its timers read. Static maps shared by every instance record one jukebox
 * operator per home. stop() restores pose and block states, releases chair, door, jukebox and
 * bathroom holds, and moves the daily state to BREAKFAST.
 */
package com.fenravan.iv.citizen.needs;

import com.fenravan.iv.logic.ResourceQueueManager;
import com.fenravan.iv.pathfinding.NavigationCommandRouter;
import com.fenravan.iv.server.ChairReservationManager;
import com.fenravan.iv.server.DoorQueueManager;
import com.fenravan.iv.world.entity.BaseWorkerEntity;
import com.fenravan.iv.world.level.block.ChairBlock;
import com.fenravan.iv.world.level.block.RecordCabinetBlock;
import com.fenravan.iv.world.level.block.ShowerBlock;
import com.fenravan.iv.world.level.block.SinkBlock;
import com.fenravan.iv.world.level.block.SittableDecorationBlock;
import com.fenravan.iv.world.level.block.ToiletBlock;
import com.fenravan.iv.world.level.block.doors.AbstractSwingDoorBlock;
import com.fenravan.iv.world.level.block.entity.RecordCabinetBlockEntity;
import com.fenravan.iv.world.level.block.entity.VillagersHomeBlockEntity;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.JukeboxBlock;
import net.minecraft.world.level.block.StainedGlassPaneBlock;
import net.minecraft.world.level.block.entity.JukeboxBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Goal de rutina de higiene mañanera para IndustrialVillagers.
 *
 * FLUJO: cama -> puerta del dormitorio -> Home Center (piso actual) -> [Cola Baño] -> Puerta Baño -> Shower -> Toilet -> Sink
 *        Si no obtiene baño: sala de estar del piso actual (silla, de pie, ventana o jukebox) hasta conseguir baño (cola).
 *
 * LÓGICA DE BAÑOS: El acceso al baño se pide por casa y piso (ResourceQueueManager.bathroomKey).
 *
 * LÓGICA DE PUERTAS:
 *   PASO 1: Si está en el dormitorio -> busca la puerta de dormitorio más cercana y pasa por ella
 *   PASO 2: Va al Home Center (piso actual) -> verifica acceso al baño
 *   PASO 3a: Si obtiene baño -> busca puerta de baño -> pasa por puerta -> shower
 *   PASO 3b: Si no obtiene baño -> va a la sala de estar del piso actual y espera hasta conseguir baño,
 *            luego vuelve al Home Center antes de entrar al baño.
 *
 * MÚSICA (jukeboxes):
 *   Prioridad 1: Un NPC pone música (operador). Prioridad 2: Los demás escuchan.
 */
public class MorningHygieneGoal extends Goal {

    private static final Logger LOGGER = LoggerFactory.getLogger(MorningHygieneGoal.class);

    private final BaseWorkerEntity worker;

    /**
     * Top-level routine states. tick() runs exactly one handler per phase, and reaching DONE makes
     * canContinueToUse return false, which ends the goal and triggers stop().
     */
    private enum Phase {
        GOING_TO_BEDROOM_DOOR,  // Ir a la puerta del dormitorio antes de ir a la sala
        GOING_TO_HOME_CENTER,   // Ir al centro de la casa (fuera del dormitorio) antes de decidir baño/sala
        GOING_TO_LIVING_ROOM,
        WAITING_IN_LIVING_ROOM, // No pudo entrar al baño todavía, espera en la sala de estar
        GOING_TO_BATHROOM_DOOR, // Ir a la puerta de la habitación de baño antes de entrar
        GOING_TO_BATHROOM,
        SHOWERING,
        GOING_TO_TOILET,
        USING_TOILET,
        GOING_TO_SINK,
        WASHING_HANDS,
        EXITING_BATHROOM,       // Ir a la puerta del baño para salir de la habitación
        DONE
    }

    // Activity states for waiting in living room
    private enum WaitingActivity {
        SITTING,              // Sentado en silla
        STANDING,             // De pie en espacio libre
        AT_WINDOW,            // Mirando por ventana/barrote
        /**
         * Worked through in sub-steps by jukeboxSubPhase. The static operator map holds a single
         * UUID per home, so at most one worker is recorded in this role for a home at a time.
         */
        OPERATING_JUKEBOX,    // Tomando un disco del gabinete y poniéndolo en el jukebox (Prioridad 1)
        LISTENING_TO_MUSIC    // Escuchando música del jukebox (Prioridad 2)
    }

    /**
     * Starts as DONE so the goal has a terminal value before start() runs; start() overwrites it
     * before any early return.
     */
    private Phase phase = Phase.DONE;
    private WaitingActivity waitingActivity = WaitingActivity.SITTING;
    /**
     * Home block position captured in start(). A null value makes start() jump to DONE, and the
     * same position is the key of every static music map.
     */
    private BlockPos homePos;
    /**
     * Floor whose bathroom queue, fixtures and waiting spots are used.
     * tickGoingToStaircaseForJukebox can change it mid-routine, and every later request or release
     * then uses the new floor.
     */
    private int floorIndex = 0;
    /**
     * Local memory of a queue grant. releaseBathroom acts only while it is true; stop() releases
     * the queue regardless of it.
     */
    private boolean hasBathroomAccess = false;

    // Targets de la rutina
    private BlockPos targetShower;
    /**
     * Fixture targets are chosen lazily when their GOING_TO phase first ticks. They are kept
     * afterwards so stop() can switch the shower off and clean the toilet if the routine is cut
     * short.
     */
    private BlockPos targetToilet;
    private BlockPos targetSink;
    private BlockPos livingRoomSpot = null; // Silla o posición de pie en la sala
    /**
     * Counts calls inside a timed action (shower, toilet, sink, record handling, listening). Each
     * handler resets it to 0 when it moves to another step, so every timeline starts from zero.
     */
    private int actionTicks = 0;

    // Navegación indoor robusta
    private int navigationTicks = 0;

    // ========== MUSIC SYSTEM ==========
    // Jukebox interaction
    private BlockPos targetJukebox = null;
    private BlockPos targetRecordCabinet = null;
    
    // ========== IMPROVED WINDOW/JUKEBOX LOGIC ==========
    private BlockPos targetWindowSpot = null;
    private BlockPos targetBedroomDoor = null;   // Puerta del dormitorio a usar para salir
    private BlockPos targetBathroomDoor = null;  // Puerta de la habitación de baño
    /**
     * Set by transitionToHomeCenter. tickGoingToBathroomDoor also uses it as the origin of the
     * bathroom door search.
     */
    private BlockPos targetHomeCenter = null;    // Centro de la casa (fuera del dormitorio)
    private BlockPos targetStaircaseWaypoint = null; // Waypoint de escalera si necesita cambiar de piso
    /**
     * Floor (0 or 1) on which tryAssignJukeboxOperator found the jukebox. It is copied into
     * floorIndex once the staircase waypoint is reached.
     */
    private int targetJukeboxFloor = 0;          // Piso donde está el jukebox objetivo
    /**
     * Disc taken out of the cabinet. It has to end up in the jukebox or go back through
     * returnRecordToCabinet; cleanupJukeboxActivity calls that return first so an interrupted
     * operator does not keep it.
     */
    private ItemStack heldRecord = ItemStack.EMPTY;
    /**
     * Set to -1 or 0 by tryAssignJukeboxOperator and to 0 by cleanupJukeboxActivity. Each operator
     * sub-step handler advances it itself.
     */
    private int jukeboxSubPhase = 0; // -1=going to staircase, 0=going to cabinet, 1=taking record, 2=going to jukebox, 3=inserting, 4=listening
    /**
     * Retry counter for reaching the record cabinet. It is reset on arrival, and above 200 the
     * operator role is dropped.
     */
    private int navRetryTicks = 0;

    // Static jukebox operator register: Home BlockPos.asLong -> workerUUID
    // La música se comparte por CASA (todos los pisos), no por piso.
    private static final Map<Long, UUID> jukeboxOperatorByHome = new ConcurrentHashMap<>();
    // Estados de música por casa (cuándo un operador ya puso música).
    private static final Set<Long> musicPlayingByHome = ConcurrentHashMap.newKeySet();
    // Timeout: si el operador no termina en OPERATOR_TIMEOUT_TICKS, otro worker en espera libera el lock
    // home -> tick cuando se asignó el operador (para timeout)
    private static final Map<Long, Long> operatorAssignedTick = new ConcurrentHashMap<>();
    /**
     * Example: an operator assigned at game tick 1000 is cleared by a waiting worker of the same
     * home at tick 1401, because 1401 - 1000 = 401 exceeds 400.
     */
    private static final int OPERATOR_TIMEOUT_TICKS = 400; // 20 segundos

    // Ahora mapean por CASA (todos los pisos comparten música). Conservados los nombres por compatibilidad.
    @Deprecated private static final Map<Long, UUID> jukeboxOperatorByFloor = jukeboxOperatorByHome;
    @Deprecated private static final Set<Long> musicPlayingByFloor = musicPlayingByHome;

    /**
     * Packs the home position into a long with asLong. The floor takes no part, so all floors of
     * one home share a single operator slot, playing flag and assignment tick.
     */
    private static long homeMusicKey(BlockPos homePos) {
        return homePos.asLong();
    }

    @Deprecated
    private static long floorMusicKey(BlockPos homePos, int floor) {
        return homeMusicKey(homePos);
    }

    /**
     * Clears the operator, playing flag and assignment tick for every home at once. The
     * collections are static, so without this call their entries outlive each goal instance.
     */
    public static void clearMusicState() {
        jukeboxOperatorByFloor.clear();
        musicPlayingByFloor.clear();
        operatorAssignedTick.clear();
    }

    // Pasos del pipeline de jukebox operator:
    // -1 = ir a la escalera (cuando jukebox está en piso distinto)
    //  0 = ir al gabinete de discos
    //  1 = tomar disco
    //  2 = ir al jukebox
    //  3 = insertar disco
    //  4 = escuchar música
 
    // Timers
    // Duraciones de cada acción (ticks)
    private static final int SHOWER_DURATION = 60;    // 3 segundos
    private static final int TOILET_DURATION = 40;    // 2 segundos
    private static final int HANDWASH_DURATION = 20;  // 1 segundo
    /**
     * Once navigationTicks passes this value, tick() restarts navigation every 200 ticks, and
     * tickGoingToLivingRoom abandons a living room spot that is still 3 or more blocks away.
     */
    private static final int MAX_NAV_TICKS = 600;     // 30 segundos
 
    public MorningHygieneGoal(BaseWorkerEntity worker) {
        this.worker = worker;
        // Claims movement and look control, so the goal selector will not run other goals needing
        // MOVE or LOOK alongside this one.
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // Start needs a state manager, a daily state of WAKING_UP or MORNING_HYGIENE, and
        // CitizenNeeds reporting hygiene not done. A null state manager or null needs prevents the
        // start.
        VillagerStateManager sm = this.worker.getStateManager();
        if (sm == null) return false;

        var currentState = sm.getState();
        CitizenNeeds needs = this.worker.getCitizenNeeds();
        
        boolean stateAllows = currentState == VillagerStateManager.VillagerDailyState.MORNING_HYGIENE
                || currentState == VillagerStateManager.VillagerDailyState.WAKING_UP;
        boolean needsHygiene = needs != null && !needs.isHygieneDone();
        boolean canUse = stateAllows && needsHygiene;

        // Logs at most once per 100 entity ticks, using tickCount, to keep output down.
        // needsHygiene being true here also guarantees needs is non-null for the log call.
        if (!canUse && this.worker.tickCount % 100 == 0 && needsHygiene) {
            LOGGER.info("[HYGIENE-CHECK] Worker {} ({}) cannot start: state={}, done={}", 
                this.worker.getId(), this.worker.getWorkerName(), currentState, needs.isHygieneDone());
        } else if (canUse && this.worker.tickCount % 100 == 0) {
            LOGGER.info("[HYGIENE-CHECK] Worker {} ({}) STARTING routine (state={}, done={})", 
                this.worker.getId(), this.worker.getWorkerName(), currentState, needs.isHygieneDone());
        }

        return canUse;
    }

    @Override
    public boolean canContinueToUse() {
        // Solo continuar mientras el estado diario sea MORNING_HYGIENE y la rutina no haya terminado.
        VillagerStateManager sm = this.worker.getStateManager();
        if (sm == null) {
            LOGGER.debug("[HYGIENE] Worker {} canContinueToUse=false (no StateManager)", this.worker.getId());
            return false;
        }

        var currentState = sm.getState();
        // The routine continues only in MORNING_HYGIENE and before Phase.DONE. DONE is set by the
        // sink, missing-home and exit paths.
        boolean canContinue = currentState == VillagerStateManager.VillagerDailyState.MORNING_HYGIENE
                && this.phase != Phase.DONE;

        if (!canContinue) {
            LOGGER.info("[HYGIENE] Worker {} ({}) canContinueToUse=false (state={}, phase={}, expected=MORNING_HYGIENE & !DONE)", 
                this.worker.getId(), this.worker.getWorkerName(), currentState, this.phase);
        }

        return canContinue;
    }

    @Override
    public void start() {
        // The phase is set before any early return so the goal always has a defined state, even
        // when the home lookup below fails.
        this.phase = Phase.GOING_TO_BEDROOM_DOOR; // Inicia yendo a la puerta del dormitorio antes de salir
        LOGGER.info("[HYGIENE] ========== Worker {} ({}) STARTING MorningHygieneGoal ==========", this.worker.getId(), this.worker.getWorkerName());

        // Resetear el estado de sueño desde el goal directamente.
        if (this.worker.isSleepingIV()) {
            LOGGER.debug("[HYGIENE] Worker {} was flagged as sleeping, calling wakeUp()", this.worker.getId());
            this.worker.wakeUp();
        } else {
            // Corrección defensiva: aunque no esté flagged sleeping, puede seguir sobre la cama.
            BlockPos bedPos = this.worker.getAssignedBedPos();
            // closerThan 1.5 means a squared block distance below 2.25. The bed cell and its
            // same-level neighbours, diagonals included, therefore count as still being on the
            // bed.
            if (bedPos != null && this.worker.blockPosition().closerThan(bedPos, 1.5)) {
                LOGGER.debug("[HYGIENE] Worker {} not flagged as sleeping but still on bed, forcing wakeUp()", this.worker.getId());
                this.worker.wakeUp();
            }
        }

        // Home and floor are read once here. Everything afterwards keys bathroom queues, fixtures
        // and music on these two values.
        this.homePos = this.worker.getHome();
        this.floorIndex = this.worker.getFloorIndex();
        this.hasBathroomAccess = false;
        this.targetShower = null;
        this.targetToilet = null;
        this.targetSink = null;
        this.livingRoomSpot = null;
        this.actionTicks = 0;
        this.navigationTicks = 0;
        this.waitingActivity = WaitingActivity.SITTING;

        // Reset music system
        this.targetJukebox = null;
        this.targetRecordCabinet = null;
        this.targetWindowSpot = null;
        this.targetStaircaseWaypoint = null;
        this.targetJukeboxFloor = 0;
        this.heldRecord = ItemStack.EMPTY;
        this.jukeboxSubPhase = 0;
        this.navRetryTicks = 0;
        this.targetBedroomDoor = null;
        
        LOGGER.info("[HYGIENE] Worker {} ({}) STARTING. Home={}, FloorIndex={}, Pos={}, BedPos={}", 
            this.worker.getId(), this.worker.getWorkerName(), this.homePos, this.floorIndex, this.worker.blockPosition(), this.worker.getAssignedBedPos());

        // Without a home nothing can be queued or located. Setting DONE lets canContinueToUse end
        // the goal at its next check.
        if (this.homePos == null) {
            LOGGER.warn("[HYGIENE] Worker {} ({}) has NO HOME - cannot do hygiene, skipping to DONE", this.worker.getId(), this.worker.getWorkerName());
            this.phase = Phase.DONE;
            return;
        }

        // El worker empieza en su cama. Se chequea el baño YA, antes de salir del cuarto.
        long gameTime = this.worker.level().getGameTime();
        // The bathroom is requested immediately, before leaving the bed, so the worker already has
        // its place in the queue by the time it reaches the home center. The grant is stored in
        // both branches below. If the home block entity is missing the result is not stored, and
        // decideNextPhaseAfterDoor later checks isBathroomUser and asks again.
        boolean earlyBathroomCheck = ResourceQueueManager.requestBathroomAccess(this.homePos, this.floorIndex, this.worker.getUUID(), gameTime);
        if (this.worker.level().getBlockEntity(this.homePos) instanceof VillagersHomeBlockEntity home) {
            if (home.isInBedroomRegion(this.worker.blockPosition())) {
                // Worker está en dormitorio -> ir a la puerta del dormitorio para salir
                this.hasBathroomAccess = earlyBathroomCheck;
                this.targetBedroomDoor = home.findNearestBedroomDoor(this.worker.blockPosition());
                if (this.targetBedroomDoor != null) {
                    // 2.0 means a squared distance below 4. A worker already that close to the
                    // door skips the door phase and falls through to the home center below.
                    if (!this.worker.blockPosition().closerThan(this.targetBedroomDoor, 2.0)) {
                        this.phase = Phase.GOING_TO_BEDROOM_DOOR;
                        LOGGER.info("[HYGIENE] Worker {} heading to bedroom door at {} first (bathroomAccess={})", this.worker.getId(), this.targetBedroomDoor, this.hasBathroomAccess);
                        return; // Esperar a estar en la puerta antes de avanzar
                    }
                    // Ya está cerca de la puerta, pasar
                    LOGGER.debug("[HYGIENE] Worker {} already near bedroom door {}, moving to home center", this.worker.getId(), this.targetBedroomDoor);
                } else {
                    LOGGER.warn("[HYGIENE] No bedroom door found for worker {}, moving to home center", this.worker.getId());
                }
            } else {
                // Worker ya está fuera del dormitorio -> proceder al home center
                this.hasBathroomAccess = earlyBathroomCheck;
                LOGGER.debug("[HYGIENE] Worker {} already outside bedroom (bathroomAccess={}), moving to home center", this.worker.getId(), this.hasBathroomAccess);
            }
        }

        // Ir al centro de la casa
        transitionToHomeCenter();
    }

    /**
     * Se llama cuando el worker llegó al centro de la casa (o ya estaba allí).
     * Decide: ir al baño (si tiene acceso) o ir a la sala de estar del piso actual.
     */
    private void decideNextPhaseAfterDoor() {
        long gameTime = this.worker.level().getGameTime();
        // Bathroom queues are keyed by home and floor through bathroomKey. The same key is used
        // for the owner, the queue position and the membership checks in this method.
        BlockPos key = ResourceQueueManager.bathroomKey(this.homePos, this.floorIndex);
        boolean alreadyHasAccess = ResourceQueueManager.isBathroomUser(key, this.worker.getUUID());

        LOGGER.info("[HYGIENE] Worker {} ({}) DECIDING next phase. Bathroom(floor={}) owner={}, alreadyHasAccess={}, hasBathroomAccess={}, gameTime={}",
            this.worker.getId(), this.worker.getWorkerName(), this.floorIndex, ResourceQueueManager.getBathroomCurrentUser(key) != null ? ResourceQueueManager.getBathroomCurrentUser(key).toString().substring(0,8) : "NONE", alreadyHasAccess, this.hasBathroomAccess, gameTime);

        // The short-circuit order matters: a grant remembered from start() or an existing
        // ownership avoids a new request. The queue is asked again only when both are false.
        boolean hasAccess = this.hasBathroomAccess
                || alreadyHasAccess
                || ResourceQueueManager.requestBathroomAccess(this.homePos, this.floorIndex, this.worker.getUUID(), gameTime);

        if (hasAccess) {
            this.hasBathroomAccess = true;
            this.phase = Phase.GOING_TO_BATHROOM_DOOR;
            LOGGER.info("[HYGIENE] Worker {} ({}) at Home Center, ACCESS GRANTED -> going to BATHROOM_DOOR.", this.worker.getId(), this.worker.getWorkerName());
        } else {
            this.hasBathroomAccess = false;
            int queuePos = ResourceQueueManager.getBathroomQueuePosition(key, this.worker.getUUID());
            LOGGER.info("[HYGIENE] Worker {} ({}) -> BUSY, moving to living room queue pos: {}", this.worker.getId(), this.worker.getWorkerName(), queuePos);
            // Ir a la sala de estar; sin destino asignado espera donde está
            findLivingRoomSpotForFloor();
            // findLivingRoomSpotForFloor may set a chair or standing cell, a window or a jukebox.
            // With none of them set, the worker waits where it stands instead of walking.
            this.phase = (livingRoomSpot != null || targetJukebox != null || targetWindowSpot != null)
                    ? Phase.GOING_TO_LIVING_ROOM : Phase.WAITING_IN_LIVING_ROOM;
        }
    }

    @Override
    public void tick() {
        // navigationTicks is the shared clock for every modulo check in the handlers. It is reset
        // to 0 on most phase changes, so those checks count from the start of the current phase.
        this.navigationTicks++;

        // Abrir puertas cercanas mientras camina
        if (this.navigationTicks % 10 == 0 && this.phase != Phase.WAITING_IN_LIVING_ROOM && this.phase != Phase.DONE) {
            // Every 10 ticks while moving or acting, closed doors around the worker's feet and
            // head are opened so paths through doorways stay passable.
            tryOpenNearbyDoorsWhileWalking();
        }

        // Si sigue sobre una cama mientras camina, reiniciar la navegación
        if (this.phase == Phase.GOING_TO_BEDROOM_DOOR || this.phase == Phase.GOING_TO_HOME_CENTER || this.phase == Phase.GOING_TO_BATHROOM_DOOR) {
            // Standing on or inside a bed can leave the pathfinder stuck. Every 40 ticks in the
            // first three walking phases, both navigation systems are stopped. The phase handler
            // then sees navigation as done and plans a new path.
            BlockPos currentPos = this.worker.blockPosition();
            BlockState blockAt = this.worker.level().getBlockState(currentPos);
            BlockState blockBelow = this.worker.level().getBlockState(currentPos.below());
            boolean onBed = (blockAt.getBlock() instanceof BedBlock) || (blockBelow.getBlock() instanceof BedBlock);
            if (onBed && this.navigationTicks % 40 == 0) {
                LOGGER.debug("[HYGIENE] Worker {} on bed during {} phase, restarting navigation", this.worker.getId(), this.phase);
                this.worker.getNavigation().stop();
                this.worker.stopSmartNavigation();
            }
        }

        // Periodic AI Debug Logging
        if (this.navigationTicks % 100 == 0) {
            String activityInfo = "";
            if (this.phase == Phase.WAITING_IN_LIVING_ROOM || this.phase == Phase.GOING_TO_LIVING_ROOM) {
                activityInfo = String.format(", activity=%s, spot=%s, jukebox=%s", this.waitingActivity, this.livingRoomSpot, this.targetJukebox);
            }
            LOGGER.info("[HYGIENE] Worker {} ({}) PHASE={}, navTicks={}, bathAccess={}, pos={}{}", 
                this.worker.getId(), this.worker.getWorkerName(), this.phase, this.navigationTicks, this.hasBathroomAccess, this.worker.blockPosition(), activityInfo);
        }

        // Keep home reservations alive (bathroom fixtures, spatial zones, living room spots)
        if (this.homePos != null && this.worker.level() != null) {
            if (this.worker.level().getBlockEntity(this.homePos) instanceof VillagersHomeBlockEntity home) {
                home.getHomeReservations().touch(this.worker.getUUID(), this.worker.level().getGameTime());
            }
        }

        // Si la navegación tarda demasiado, forzar reinicio del pathfinding
        if (this.navigationTicks > MAX_NAV_TICKS && this.phase != Phase.SHOWERING
                && this.phase != Phase.USING_TOILET && this.phase != Phase.WASHING_HANDS
                && this.phase != Phase.WAITING_IN_LIVING_ROOM) {
            // Past 600 ticks in a walking phase, navigation is stopped at ticks 800, 1000, 1200
            // and so on, and the phase handler plans again. Timed actions and living room waiting
            // are excluded because they do not walk.
            if (this.navigationTicks % 200 == 0) { // Cada 10s
                LOGGER.debug("[HYGIENE] Worker {} ({}) navigation taking long in phase {} ({}+ ticks), restarting nav...",
                        this.worker.getId(), this.worker.getWorkerName(), this.phase, this.navigationTicks);
                // Intentar reiniciar la navegación
                this.worker.getNavigation().stop();
                this.worker.stopSmartNavigation();
            }
        }

        // One handler runs per tick. Handlers only set the phase used on the next tick, and DONE
        // falls into the empty default.
        switch (this.phase) {
            case GOING_TO_BEDROOM_DOOR -> tickGoingToBedroomDoor();
            case GOING_TO_HOME_CENTER -> tickGoingToHomeCenter();
            case GOING_TO_BATHROOM_DOOR -> tickGoingToBathroomDoor();
            case GOING_TO_LIVING_ROOM -> tickGoingToLivingRoom();
            case WAITING_IN_LIVING_ROOM -> tickWaitingInLivingRoom();
            case GOING_TO_BATHROOM -> tickGoingToBathroom();
            case SHOWERING -> tickShowering();
            case GOING_TO_TOILET -> tickGoingToToilet();
            case USING_TOILET -> tickUsingToilet();
            case GOING_TO_SINK -> tickGoingToSink();
            case WASHING_HANDS -> tickWashingHands();
            case EXITING_BATHROOM -> tickExitingBathroom();
            default -> {}
        }
    }

    /**
     * Finds the bathroom door nearest the worker if none is stored, walks until within 1.5 blocks
     * of it, then stops and sets DONE.
     */
    private void tickExitingBathroom() {
        if (this.targetBathroomDoor == null) {
            if (this.worker.level().getBlockEntity(this.homePos) instanceof VillagersHomeBlockEntity home) {
                this.targetBathroomDoor = home.findNearestBathroomDoor(this.worker.blockPosition());
            }
        }

        if (this.targetBathroomDoor != null
                && !this.worker.blockPosition().closerThan(this.targetBathroomDoor, 1.5)) {
            if (isIndoorNavigationDone()) {
                navigateIndoor(this.targetBathroomDoor, 0.8);
            }
            return;
        }

        // Ya en la puerta del baño: terminar
        LOGGER.info("[HYGIENE] Worker {} exited bathroom, finishing", this.worker.getId());
        this.worker.getNavigation().stop();
        this.phase = Phase.DONE;
        this.navigationTicks = 0;
    }
 
    @Override
    public void stop() {
        LOGGER.info("[HYGIENE] ========== Worker {} ({}) STOPPING MorningHygieneGoal (phase={}) ==========", this.worker.getId(), this.worker.getWorkerName(), this.phase);
        // Pose and gravity are reset whatever phase was interrupted, because sitting, showering
        // and toilet steps all turn gravity off.
        this.worker.setSitting(false);
        this.worker.setPose(Pose.STANDING);
        this.worker.setNoGravity(false);
        this.worker.setArmAnimation(BaseWorkerEntity.ArmAnimationState.IDLE);
        NavigationCommandRouter.stop(this.worker);

        // Dejar ducha y toilet en estado limpio
        if (this.targetShower != null && this.worker.level() != null) {
            // Turns off a shower left running by an interrupted SHOWERING phase. Flag 3 notifies
            // neighbours and sends the change to clients.
            BlockState showerState = this.worker.level().getBlockState(this.targetShower);
            if (showerState.hasProperty(ShowerBlock.RUNNING)
                    && showerState.getValue(ShowerBlock.RUNNING)) {
                this.worker.level().setBlock(this.targetShower, showerState.setValue(ShowerBlock.RUNNING, false), 3);
                LOGGER.debug("[HYGIENE] Worker {} turned off shower at {}", this.worker.getId(), this.targetShower);
            }
        }

        if (this.targetToilet != null && this.worker.level() != null) {
            BlockState toiletState = this.worker.level().getBlockState(this.targetToilet);
            // The waste and lid changes are folded into one state so a single setBlock call is
            // made, and only when something actually changed.
            BlockState cleanState = toiletState;
            boolean changed = false;
            if (cleanState.hasProperty(ToiletBlock.HAS_WASTE) && cleanState.getValue(ToiletBlock.HAS_WASTE)) {
                cleanState = cleanState.setValue(ToiletBlock.HAS_WASTE, false);
                changed = true;
            }
            if (cleanState.hasProperty(ToiletBlock.LID_OPEN) && cleanState.getValue(ToiletBlock.LID_OPEN)) {
                cleanState = cleanState.setValue(ToiletBlock.LID_OPEN, false);
                changed = true;
            }
            if (changed) {
                this.worker.level().setBlock(this.targetToilet, cleanState, 3);
                LOGGER.debug("[HYGIENE] Worker {} cleaned up toilet state at {}", this.worker.getId(), this.targetToilet);
            }
        }

        // Release any sitting spot / window spot reservation
        ChairReservationManager.release(this.worker.getUUID());
        // Holds are released both in ChairReservationManager and in the home's unified
        // reservations, because chairs, listener slots, windows and zones are spread across the
        // two.
        if (this.homePos != null && this.worker.level() != null) {
            if (this.worker.level().getBlockEntity(this.homePos) instanceof VillagersHomeBlockEntity home) {
                home.releaseUnifiedReservation(this.worker.getUUID());
            }
        }
        // Release any door passes
        DoorQueueManager.releaseAll(this.worker.getUUID());

        // Release jukebox operator lock and return any held record
        cleanupJukeboxActivity();
 
        // Release bathroom lock when leaving
        if (this.homePos != null) {
            // Released while a home exists even if access was never granted, because the worker
            // may still be waiting in the queue. The release uses the current floorIndex.
            LOGGER.debug("[HYGIENE] Worker {} releasing bathroom lock (hadAccess={}, home={}, floor={})",
                this.worker.getId(), this.hasBathroomAccess, this.homePos, this.floorIndex);
            ResourceQueueManager.releaseBathroomAccess(this.homePos, this.floorIndex, this.worker.getUUID());
            this.hasBathroomAccess = false;
        }

        // Transition state
        VillagerStateManager sm = this.worker.getStateManager();
        if (sm != null) {
            var currentState = sm.getState();
            // Only MORNING_HYGIENE moves to BREAKFAST here. tickWashingHands already sets
            // BREAKFAST itself, and in that case this branch does nothing.
            if (currentState == VillagerStateManager.VillagerDailyState.MORNING_HYGIENE) {
                sm.setState(VillagerStateManager.VillagerDailyState.BREAKFAST);
                LOGGER.info("[HYGIENE] Worker {} ({}) state transition: MORNING_HYGIENE -> BREAKFAST", this.worker.getId(), this.worker.getWorkerName());
            }
        }
    }

    // ==================== BedroomDoor PHASE ====================

    private void tickGoingToBedroomDoor() {
        // A null door can come from start() finding none or from transitionToHomeCenter clearing
        // it.
        if (this.targetBedroomDoor == null) {
            LOGGER.info("[HYGIENE] Worker {} no bedroom door, going to home center (access={})", this.worker.getId(), this.hasBathroomAccess);
            transitionToHomeCenter();
            return;
        }

        // Apuntar a la celda adyacente a la puerta en lugar de la puerta misma.
        BlockPos approachPos = getBedroomDoorApproachPos(this.targetBedroomDoor);

        // Reaching within 1.5 blocks of the approach cell starts the door queue. While the pass is
        // denied the worker stands still, and the pass is requested again on every tick.
        if (this.worker.blockPosition().closerThan(approachPos, 1.5)) {
            this.worker.getNavigation().stop();
            // Cola de paso por puerta
            if (!DoorQueueManager.requestPass(this.targetBedroomDoor, this.worker.getUUID())) {
                if (this.navigationTicks % 40 == 0) {
                    LOGGER.debug("[HYGIENE] Worker {} waiting at bedroom door {} (queuePos={})",
                        this.worker.getId(), this.targetBedroomDoor,
                        DoorQueueManager.getQueuePosition(this.targetBedroomDoor, this.worker.getUUID()));
                }
                return;
            }
            tryOpenNearbyDoor(this.targetBedroomDoor);
            LOGGER.info("[HYGIENE] Worker {} passing through bedroom door, going to home center", this.worker.getId());
            // The door is copied before transitionToHomeCenter clears targetBedroomDoor, so the
            // pass can still be released afterwards. Releasing right after opening lets the next
            // queued worker through.
            BlockPos doorToRelease = this.targetBedroomDoor;
            this.targetBedroomDoor = null;
            this.navigationTicks = 0;
            transitionToHomeCenter();
            DoorQueueManager.releasePass(doorToRelease, this.worker.getUUID());
            return;
        }

        if (isIndoorNavigationDone()) {
            navigateIndoor(approachPos, 0.8);
        }
    }

    // Calcula la celda justo delante de la puerta del dormitorio (lado opuesto a la facing).
    private BlockPos getBedroomDoorApproachPos(BlockPos doorPos) {
        // Returns the cell on the side opposite the door's facing; for a door facing EAST this is
        // the cell to its west. Without a FACING property NORTH is assumed, giving the cell to the
        // south. A null door or missing level returns the door position itself.
        if (doorPos == null || this.worker.level() == null) return doorPos;
        Level level = this.worker.level();
        BlockState doorState = level.getBlockState(doorPos);
        Direction doorFacing = Direction.NORTH;
        if (doorState.hasProperty(HorizontalDirectionalBlock.FACING)) {
            doorFacing = doorState.getValue(HorizontalDirectionalBlock.FACING);
        }
        Direction approachDir = doorFacing.getOpposite();
        return doorPos.relative(approachDir);
    }

    // ==================== HOME CENTER PHASE ====================

    /** Navega al centro de la casa (fuera del dormitorio) y después decide baño/sala. */
    private void transitionToHomeCenter() {
        // With a home block entity, the home center for floorIndex becomes the walking target.
        // Without one, the bathroom-or-living-room decision is made immediately, without walking.
        if (this.homePos != null && this.worker.level().getBlockEntity(this.homePos) instanceof VillagersHomeBlockEntity home) {
            targetHomeCenter = home.getHomeCenterForFloor(this.floorIndex);
            phase = Phase.GOING_TO_HOME_CENTER;
            targetBedroomDoor = null; // Reset para que no retome la puerta
            LOGGER.info("[HYGIENE] Worker {} heading to home center at {} (floor {})",
                this.worker.getId(), targetHomeCenter, this.floorIndex);
        } else {
            // Sin home registrado, decidir baño/sala directamente
            decideNextPhaseAfterDoor();
        }
    }

    /**
     * Walks to the home center and decides on arrival. Deciding only then lets a queue grant
     * issued during the walk be seen through isBathroomUser.
     */
    private void tickGoingToHomeCenter() {
        // A home with no center for this floor makes the worker decide from where it stands.
        if (this.targetHomeCenter == null) {
            LOGGER.warn("[HYGIENE] Worker {} has no home center target, deciding next phase", this.worker.getId());
            decideNextPhaseAfterDoor();
            return;
        }

        // Usar tolerancia generosa (1.5 bloques) para centro de casa
        if (this.worker.blockPosition().closerThan(this.targetHomeCenter, 1.5)) {
            LOGGER.info("[HYGIENE] Worker {} ARRIVED at home center {}, deciding next activity", this.worker.getId(), this.targetHomeCenter);
            this.worker.getNavigation().stop();
            decideNextPhaseAfterDoor();
            this.navigationTicks = 0;
            return;
        }

        if (isIndoorNavigationDone()) {
            navigateIndoor(this.targetHomeCenter, 0.8);
        }
    }

    // ==================== LIVING ROOM PHASE ====================

    private void tickGoingToLivingRoom() {
        // Verificar si obtuvo el baño mientras caminaba
        BlockPos bathroomKey = ResourceQueueManager.bathroomKey(this.homePos, this.floorIndex);
        // Promotion is detected by comparing the queue's current user with this worker rather than
        // making a new request, so walking does not change the queue.
        UUID currentBathroomUser = ResourceQueueManager.getBathroomCurrentUser(bathroomKey);
        if (currentBathroomUser != null && currentBathroomUser.equals(this.worker.getUUID())) {
            LOGGER.info("[HYGIENE] Worker {} was PROMOTED while going to living room, going directly to bathroom!", this.worker.getId());
            this.hasBathroomAccess = true;
            this.worker.getNavigation().stop();
            this.worker.setDeltaMovement(0, 0, 0);
            // Any jukebox role or held disc is dropped before heading to the bathroom, which frees
            // the operator slot for the rest of the home.
            cleanupJukeboxActivity(); // Soltar jukebox si era operador
            this.phase = Phase.GOING_TO_BATHROOM_DOOR;
            this.navigationTicks = 0;
            return;
        }

        if (this.livingRoomSpot == null && this.targetJukebox == null && this.targetWindowSpot == null) {
            // No hay destino: quedarse quieto
            this.phase = Phase.WAITING_IN_LIVING_ROOM;
            this.navigationTicks = 0;
            return;
        }

        // Determinar target de navegación según actividad
        BlockPos moveTarget = this.livingRoomSpot;
        // The jukebox activities walk to the cell under the jukebox, the window activity walks to
        // its window cell, and sitting or standing walk to livingRoomSpot.
        if (this.waitingActivity == WaitingActivity.OPERATING_JUKEBOX || this.waitingActivity == WaitingActivity.LISTENING_TO_MUSIC) {
            // Navegar a la posición debajo del jukebox
            moveTarget = this.targetJukebox != null ? this.targetJukebox.below() : null;
        } else if (this.waitingActivity == WaitingActivity.AT_WINDOW) {
            moveTarget = targetWindowSpot;
        }

        if (moveTarget == null) {
            this.phase = Phase.WAITING_IN_LIVING_ROOM;
            return;
        }

        // 1.2 blocks means a squared distance below 1.44, so only the target cell or a
        // face-adjacent cell counts as arrival.
        if (this.worker.blockPosition().closerThan(moveTarget, 1.2)) {
            this.worker.getNavigation().stop();
            this.worker.setDeltaMovement(0, 0, 0);

            // Si ya llegamos y el spot es una silla, sentarnos oficialmente.
            Level level = this.worker.level();
            if (level != null && moveTarget.equals(this.livingRoomSpot)) {
                BlockState bs = level.getBlockState(moveTarget);
                if (bs.getBlock() instanceof ChairBlock) {
                    // Snaps onto the seat at block center, 0.4 above the chair's base. The chair's
                    // FACING is copied into yaw, head and body rotation so the worker faces the
                    // same way as the seat.
                    this.worker.setPos(moveTarget.getX() + 0.5, moveTarget.getY() + 0.4, moveTarget.getZ() + 0.5);
                    if (bs.hasProperty(ChairBlock.FACING)) {
                        float yaw = bs.getValue(ChairBlock.FACING).toYRot();
                        this.worker.setYRot(yaw);
                        this.worker.setYHeadRot(yaw);
                        this.worker.setYBodyRot(yaw);
                    }
                    this.worker.setSitting(true);
                    this.worker.setPose(Pose.SITTING);
                    // Gravity is switched off so the snapped height is kept. stop() and
                    // standUpFromCurrentActivity switch it back on.
                    this.worker.setNoGravity(true);
                }
            }

            this.phase = Phase.WAITING_IN_LIVING_ROOM;
            this.navigationTicks = 0;
            return;
        }

        // Giving up needs both more than 600 ticks in this phase and still being 3 or more blocks
        // away. Clearing livingRoomSpot lets the waiting handlers search again every 60 ticks.
        if (this.navigationTicks > MAX_NAV_TICKS && !this.worker.blockPosition().closerThan(moveTarget, 3.0)) {
            LOGGER.debug("[HYGIENE] Worker {} can't reach living room spot {}, staying put",
                    this.worker.getId(), moveTarget);
            this.worker.getNavigation().stop();
            this.livingRoomSpot = null;
            this.phase = Phase.WAITING_IN_LIVING_ROOM;
            this.navigationTicks = 0;
            return;
        }

        if (isIndoorNavigationDone()) {
            navigateIndoor(moveTarget, 0.8);
        }
    }

    /**
     * Runs each tick while waiting. It first handles a stuck jukebox operator, then asks for the
     * bathroom, and only when still waiting does it run the current activity handler.
     */
    private void tickWaitingInLivingRoom() {
        // Logs de estado en espera (cada 2s)
        if (this.navigationTicks % 40 == 0) {
            BlockPos bathroomKey = ResourceQueueManager.bathroomKey(this.homePos, this.floorIndex);
            int queuePos = ResourceQueueManager.getBathroomQueuePosition(bathroomKey, this.worker.getUUID());
            UUID currentUser = ResourceQueueManager.getBathroomCurrentUser(bathroomKey);
            LOGGER.info("[HYGIENE] Worker {} WAITING in living room. Activity={}, spot={}, queuePos={}, bathUser={}", 
                this.worker.getId(), this.waitingActivity, this.livingRoomSpot, queuePos, currentUser != null ? currentUser.toString().substring(0,8) : "NONE");
        }

        // Verificar si el operador de jukebox sigue activo — si se quedó atrapado, liberar el lock.
        long key = homeMusicKey(this.homePos);
        // Music counts as being started when the home has an operator recorded but no playing flag
        // yet. During that time no waiting worker of the home requests the bathroom.
        boolean musicBeingStarted = jukeboxOperatorByHome.containsKey(key) && !musicPlayingByHome.contains(key);

        // Chequear timeout de operador
        if (musicBeingStarted) {
            Long assignedTick = operatorAssignedTick.get(key);
            long currentTick = this.worker.level().getGameTime();
            // A missing assignment tick skips the timeout. Otherwise the first waiting worker to
            // see more than 400 elapsed ticks clears the operator, and can request the bathroom on
            // this same tick.
            if (assignedTick != null && (currentTick - assignedTick) > OPERATOR_TIMEOUT_TICKS) {
                LOGGER.warn("[HYGIENE] TIMEOUT: Jukebox operator stuck for {} ticks, releasing lock for home {}",
                        (currentTick - assignedTick), this.homePos);
                jukeboxOperatorByHome.remove(key);
                operatorAssignedTick.remove(key);
                musicBeingStarted = false;
            }
        }

        // Mientras un operador está poniendo música, no se pide el baño
        if (!musicBeingStarted) {
            // On a grant the worker leaves its activity and walks back to the home center. There
            // decideNextPhaseAfterDoor sees hasBathroomAccess and heads for the bathroom door.
            boolean hasAccess = ResourceQueueManager.requestBathroomAccess(this.homePos, this.floorIndex, this.worker.getUUID(), this.worker.level().getGameTime());
            if (hasAccess) {
                this.hasBathroomAccess = true;
                standUpFromCurrentActivity();
                this.livingRoomSpot = null;
                transitionToHomeCenter();
                this.navigationTicks = 0;
                LOGGER.info("[MORNING_HYGIENE] Worker {} ({}) GOT BATHROOM ACCESS (floor {}). Returning to Home Center before entering bathroom.",
                        this.worker.getId(), this.worker.getWorkerName(), this.floorIndex);
                // standUpFromCurrentActivity has already run cleanupJukeboxActivity, which returns
                // any held disc, so this check normally finds heldRecord empty.
                if (!heldRecord.isEmpty()) returnRecordToCabinet();
                ResourceQueueManager.releaseAll(this.worker.getUUID());
                return;
            }
        }
 
        // The activity handler still runs while music is being started, so the operator keeps
        // working while the others hold back their bathroom requests.
        switch (this.waitingActivity) {
            case SITTING:
                tickWaitingSitting();
                break;
            case STANDING:
                tickWaitingStanding();
                break;
            case AT_WINDOW:
                tickWaitingAtWindow();
                break;
            case OPERATING_JUKEBOX:
                tickOperatingJukebox();
                break;
            case LISTENING_TO_MUSIC:
                tickListeningToMusic();
                break;
        }
    }

    /**
     * Levanta al morador de su actividad de espera para ir al baño.
     */
    private void standUpFromCurrentActivity() {
        LOGGER.info("[MORNING_HYGIENE] Worker {} ({}) standing up from {} to head to bathroom (floor {})",
            this.worker.getId(), this.worker.getWorkerName(), this.waitingActivity, this.floorIndex);

        // Descabalgar explícitamente antes de resetear la gravedad
        if (this.worker.isPassenger()) {
            // Dismounting comes first so the following pose and gravity resets apply to a free
            // entity.
            this.worker.stopRiding();
        }

        this.worker.setSitting(false);
        this.worker.setPose(Pose.STANDING);
        this.worker.setNoGravity(false);
        this.worker.setDeltaMovement(0, 0, 0);

        ChairReservationManager.release(this.worker.getUUID());

        // Si era operador de jukebox, liberar el lock
        if (this.waitingActivity == WaitingActivity.OPERATING_JUKEBOX && this.homePos != null) {
            // The lock is removed only when this worker is the recorded operator, so another
            // worker's role is never cleared here.
            long key = homeMusicKey(this.homePos);
            if (jukeboxOperatorByHome.get(key) != null && jukeboxOperatorByHome.get(key).equals(this.worker.getUUID())) {
                jukeboxOperatorByHome.remove(key);
                operatorAssignedTick.remove(key);
                LOGGER.debug("[MORNING_HYGIENE] Worker {} released jukebox operator lock for home {}", this.worker.getId(), this.homePos);
            }
        }
        
        // Liberar la ventana o zona reservada
        if (this.homePos != null && this.worker.level() != null) {
            if (this.worker.level().getBlockEntity(this.homePos) instanceof VillagersHomeBlockEntity home) {
                home.releaseUnifiedReservation(this.worker.getUUID());
            }
        }

        // Limpiar estado de música (disco tomado, etc)
        cleanupJukeboxActivity();
    }

    private void tickWaitingSitting() {
        // With no spot, a new search runs every 60 ticks. Finding one sends the worker walking to
        // it and restarts navigationTicks.
        if (livingRoomSpot == null && phase == Phase.WAITING_IN_LIVING_ROOM) {
            if (navigationTicks % 60 == 0) {
                findLivingRoomSpotForFloor();
                if (livingRoomSpot != null) {
                    phase = Phase.GOING_TO_LIVING_ROOM;
                    navigationTicks = 0;
                }
            }
        }
    }

    private void tickWaitingStanding() {
        if (livingRoomSpot == null && phase == Phase.WAITING_IN_LIVING_ROOM) {
            if (navigationTicks % 60 == 0) {
                findLivingRoomSpotForFloor();
                if (livingRoomSpot != null) {
                    phase = Phase.GOING_TO_LIVING_ROOM;
                    navigationTicks = 0;
                }
            }
        }
        
        // Every 20 ticks a standing worker looks at the first shower listed for its floor, aiming
        // 1.5 blocks above that shower's base.
        if (livingRoomSpot != null && navigationTicks % 20 == 0) {
            Level level = this.worker.level();
            if (level != null && level.getBlockEntity(this.homePos) instanceof VillagersHomeBlockEntity home) {
               List<VillagersHomeBlockEntity.BathroomFixture> floorShowers = home.getShowersForFloor(this.floorIndex);
               if (!floorShowers.isEmpty()) {
                   BlockPos showerPos = floorShowers.get(0).pos;
                   this.worker.getLookControl().setLookAt(
                       showerPos.getX() + 0.5,
                       showerPos.getY() + 1.5,
                       showerPos.getZ() + 0.5
                   );
               }
            }
        }
    }

    private void tickWaitingAtWindow() {
        // Navegar a la ventana si no estamos ahi
        if (targetWindowSpot == null) {
            // Losing the window target falls back to sitting and searches for a new spot in the
            // same tick.
            waitingActivity = WaitingActivity.SITTING;
            findLivingRoomSpotForFloor();
            return;
        }
        
        if (!this.worker.blockPosition().closerThan(targetWindowSpot, 1.5)) {
            if (isIndoorNavigationDone()) {
                navigateIndoor(targetWindowSpot, 0.8);
            }
            return;
        }
        
        this.worker.getNavigation().stop();
        this.worker.setDeltaMovement(0, 0, 0);
        
        // Refrescar la mirada hacia la barrera
        Level level = this.worker.level();
        if (level != null) {
            // Faces the first horizontal neighbour holding iron bars, a stained glass pane, or a
            // block whose description id contains glass_pane. The scan stops at the first match.
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                BlockPos windowPos = targetWindowSpot.relative(dir);
                BlockState state = level.getBlockState(windowPos);
                if (state.getBlock() instanceof IronBarsBlock ||
                    state.getBlock() instanceof StainedGlassPaneBlock ||
                    state.getBlock().getDescriptionId().contains("glass_pane")) {
                    
                    this.worker.setYRot(dir.toYRot());
                    this.worker.setYHeadRot(dir.toYRot());
                    return;
                }
            }
        }
    }

    private void tickOperatingJukebox() {
        Level level = this.worker.level();
        if (level == null) return;

        if (this.actionTicks % 100 == 0) {
            LOGGER.debug("[MORNING_HYGIENE] Worker {} (Operator) in sub-phase {}, actionTicks={}", 
                this.worker.getId(), this.jukeboxSubPhase, this.actionTicks);
        }

        // Sub-phases run in order: -1 staircase (only when the jukebox is on another floor), 0
        // cabinet, 1 take disc, 2 walk to jukebox, 3 insert, 4 listen. Each handler advances
        // jukeboxSubPhase itself.
        switch (this.jukeboxSubPhase) {
            case -1 -> tickGoingToStaircaseForJukebox(); // Cruzando piso para alcanzar jukebox
            case 0 -> tickGoingToRecordCabinet();
            case 1 -> tickTakingRecord();
            case 2 -> tickGoingToJukebox();
            case 3 -> tickInsertingRecord();
            case 4 -> tickListeningToMusic(); // Transitioned after record inserted
        }
    }

    /**
     * Navega a la escalera para cruzar al piso donde está el jukebox objetivo.
     * Se usa cuando el jukebox elegido está en un piso distinto al del worker.
     */
    private void tickGoingToStaircaseForJukebox() {
        // Without a waypoint the staircase step is skipped and the operator goes straight to the
        // cabinet step.
        if (targetStaircaseWaypoint == null) {
            jukeboxSubPhase = 0;
            return;
        }
        // 2.0 blocks means a squared distance below 4, which also accepts one block of height
        // difference when the worker is diagonally next to the waypoint.
        if (this.worker.blockPosition().closerThan(targetStaircaseWaypoint, 2.0)) {
            LOGGER.info("[MORNING_HYGIENE] Worker {} reached staircase at {}, proceeding to jukebox floor",
                this.worker.getId(), targetStaircaseWaypoint);
            // Actualizar el piso del worker al piso del jukebox
            ResourceQueueManager.releaseBathroomAccess(this.homePos, this.floorIndex, this.worker.getUUID());
            // Access is released while floorIndex still names the old floor, because the release
            // is keyed by floor. Later requests then go to the queue of the jukebox floor.
            this.floorIndex = targetJukeboxFloor;
            this.targetStaircaseWaypoint = null;
            // Verificar si el jukebox ya tiene disco antes de ir al cabinet
            Level level = this.worker.level();
            if (level != null && targetJukebox != null) {
                // If the jukebox already holds a disc, the operator marks the home as playing,
                // clears its own lock and becomes a listener instead of fetching a disc.
                if (level.getBlockEntity(targetJukebox) instanceof JukeboxBlockEntity jbe && !jbe.getTheItem().isEmpty()) {
                    long key = homeMusicKey(this.homePos);
                    musicPlayingByHome.add(key);
                    jukeboxOperatorByHome.remove(key);
                    operatorAssignedTick.remove(key);
                    this.waitingActivity = WaitingActivity.LISTENING_TO_MUSIC;
                    LOGGER.info("[MORNING_HYGIENE] Worker {} found record in jukebox after staircase, marking music as playing",
                        this.worker.getId());
                    this.actionTicks = 0;
                    this.navRetryTicks = 0;
                    return;
                }
            }
            jukeboxSubPhase = 0;
            this.actionTicks = 0;
            this.navRetryTicks = 0;
            return;
        }
        if (isIndoorNavigationDone()) {
            navigateIndoor(targetStaircaseWaypoint, 0.8);
        }
    }

    private void tickGoingToRecordCabinet() {
        if (targetRecordCabinet == null) {
            LOGGER.warn("[JUKEBOX] Worker {} has no targetRecordCabinet, falling back to sitting", this.worker.getId());
            this.waitingActivity = WaitingActivity.SITTING;
            findLivingRoomSpotForFloor();
            return;
        }

        Level level = this.worker.level();
        if (level == null) return;
        
        BlockState cabinetState = level.getBlockState(targetRecordCabinet);
        Direction facing = Direction.NORTH;
        if (cabinetState.hasProperty(RecordCabinetBlock.FACING)) {
            facing = cabinetState.getValue(RecordCabinetBlock.FACING);
        }
        
        // Buscar posición de acceso: primero el frente, luego el lado opuesto y los laterales
        BlockPos standPos = targetRecordCabinet.relative(facing);
        // Stand cells are tried in this order: front (the facing side), back, clockwise side, then
        // counter-clockwise side. A cell is usable when it is air or replaceable. If all four are
        // blocked, the front cell is kept.
        if (!level.getBlockState(standPos).isAir() && !level.getBlockState(standPos).canBeReplaced()) {
            // Buscar posición alternativa: intentar opuesto, o laterales
            BlockPos altPos = targetRecordCabinet.relative(facing.getOpposite());
            if (level.getBlockState(altPos).isAir() || level.getBlockState(altPos).canBeReplaced()) {
                standPos = altPos;
            } else {
                // Laterales
                altPos = targetRecordCabinet.relative(facing.getClockWise());
                if (level.getBlockState(altPos).isAir() || level.getBlockState(altPos).canBeReplaced()) {
                    standPos = altPos;
                } else {
                    altPos = targetRecordCabinet.relative(facing.getCounterClockWise());
                    if (level.getBlockState(altPos).isAir() || level.getBlockState(altPos).canBeReplaced()) {
                        standPos = altPos;
                    }
                }
            }
            LOGGER.debug("[JUKEBOX] Worker {} cabinet standPos was blocked, using alternative: {}", this.worker.getId(), standPos);
        }

        // Tolerancia de 1.5 bloques para evitar oscilaciones en bordes
        double distToTarget = this.worker.blockPosition().distSqr(standPos);
        // distSqr is a whole number here, so the 2.25 bound accepts squared distances 0, 1 and 2.
        // That covers the stand cell and its same-level neighbours, diagonals included.
        if (distToTarget <= 2.25) { // 1.5^2
            this.worker.getNavigation().stop();
            this.worker.stopSmartNavigation();
            this.worker.setDeltaMovement(0, 0, 0);
            
            // Mirar al gabinete
            this.worker.setYRot(facing.getOpposite().toYRot());
            this.worker.setYHeadRot(facing.getOpposite().toYRot());
            
            LOGGER.debug("[JUKEBOX] Worker {} reached cabinet at {}, starting takeRecord phase", 
                this.worker.getId(), targetRecordCabinet);
            this.jukeboxSubPhase = 1;
            this.actionTicks = 0;
            this.navRetryTicks = 0;
            return;
        }

        // Si estamos lejos, seguir navegando con reintentos
        this.navRetryTicks++;
        // Logs at retry counts 1, 41, 81 and so on, so the first attempt is always logged.
        if (this.navRetryTicks % 40 == 1) {
            LOGGER.debug("[JUKEBOX] Worker {} navigating to cabinet: workerPos={}, standPos={}, dist={}, navDone={}, navInProgress={}",
                this.worker.getId(), this.worker.blockPosition(), standPos, 
                Math.sqrt(distToTarget), this.worker.getNavigation().isDone(), this.worker.getNavigation().isInProgress());
        }

        if (isIndoorNavigationDone()) {
            // If the indoor command reports failure, moveToIndoorWaypoint is called again with the
            // same target and speed.
            boolean navStarted = navigateIndoor(standPos, 0.8);
            if (!navStarted) {
                // Si la navegación falló, reintentar la orden directamente
                LOGGER.warn("[JUKEBOX] Worker {} navigation to cabinet FAILED, trying direct walk. workerPos={}, targetPos={}",
                    this.worker.getId(), this.worker.blockPosition(), standPos);
                NavigationCommandRouter.moveToIndoorWaypoint(
                    this.worker, standPos, 0.8
                );
            }
        }

        // Timeout: si llevamos demasiados ticks navegando sin llegar, abortar
        if (this.navRetryTicks > 200) { // ~10 segundos
            LOGGER.error("[JUKEBOX] Worker {} STUCK navigating to cabinet for {} ticks! Releasing operator role. workerPos={}, targetPos={}",
                this.worker.getId(), navRetryTicks, this.worker.blockPosition(), standPos);
            // Liberar lock y cambiar a listening
            if (this.homePos != null) {
                long key = homeMusicKey(this.homePos);
                jukeboxOperatorByHome.remove(key);
                operatorAssignedTick.remove(key);
            }
            // After more than 200 retry ticks the lock is removed so waiting workers of the home
            // can request the bathroom again, and this worker switches to listening.
            this.waitingActivity = WaitingActivity.LISTENING_TO_MUSIC;
            this.navRetryTicks = 0;
        }
    }

    private void tickTakingRecord() {
        Level level = this.worker.level();
        if (level == null) return;

        // actionTicks counts from 1 on the first call. Tick 1 opens the cabinet, tick 15 takes a
        // random disc, and tick 25 closes the cabinet and picks the next step.
        this.actionTicks++;

        if (this.actionTicks == 1) {
            // Abrir gabinete con sonido
            BlockState cabinetState = level.getBlockState(targetRecordCabinet);
            if (cabinetState.hasProperty(RecordCabinetBlock.OPEN)
                    && !cabinetState.getValue(RecordCabinetBlock.OPEN)) {
                level.setBlock(targetRecordCabinet,
                        cabinetState.setValue(RecordCabinetBlock.OPEN, true), 3);
                level.playSound(null, targetRecordCabinet, SoundEvents.BARREL_OPEN,
                        SoundSource.BLOCKS, 0.5f, 1.0f);
            }
            this.worker.setArmAnimation(BaseWorkerEntity.ArmAnimationState.REACHING_DOWN);
        }

        if (this.actionTicks == 15) {
            // Sacar disco del cabinet
            if (level.getBlockEntity(targetRecordCabinet) instanceof RecordCabinetBlockEntity cabinet) {
                // An empty result keeps the reaching-down arm pose until tick 25, when the
                // empty-cabinet branch takes over.
                heldRecord = cabinet.getRandomDisc();
                if (!heldRecord.isEmpty()) {
                    this.worker.setArmAnimation(BaseWorkerEntity.ArmAnimationState.HOLDING_FOOD);
                    LOGGER.debug("[MORNING_HYGIENE] Worker {} took record from cabinet", this.worker.getId());
                }
            }
        }

        if (this.actionTicks == 25) {
            // Cerrar gabinete
            BlockState cabinetState = level.getBlockState(targetRecordCabinet);
            if (cabinetState.hasProperty(RecordCabinetBlock.OPEN)
                    && cabinetState.getValue(RecordCabinetBlock.OPEN)) {
                level.setBlock(targetRecordCabinet,
                        cabinetState.setValue(RecordCabinetBlock.OPEN, false), 3);
                level.playSound(null, targetRecordCabinet, SoundEvents.BARREL_CLOSE,
                        SoundSource.BLOCKS, 0.5f, 1.0f);
            }
            this.worker.setArmAnimation(BaseWorkerEntity.ArmAnimationState.IDLE);

            // With no disc in hand the operator role ends either way. A filled jukebox is marked
            // as playing and an empty one is not, but in both cases the lock is freed so the
            // bathroom queue is not held back.
            if (heldRecord.isEmpty()) {
                // Cabinet vacío: verificar si el jukebox YA tiene disco antes de cambiar de rol
                long musicKey = homePos != null ? homeMusicKey(this.homePos) : 0L;
                if (targetJukebox != null && level.getBlockEntity(targetJukebox) instanceof JukeboxBlockEntity jukebox) {
                    ItemStack jukeboxRecord = jukebox.getTheItem();
                    if (!jukeboxRecord.isEmpty()) {
                        // Jukebox ya tiene disco: marcar como reproduciendo y escuchar directamente
                        musicPlayingByHome.add(musicKey);
                        if (homePos != null) {
                            jukeboxOperatorByHome.remove(musicKey);
                            operatorAssignedTick.remove(musicKey);
                        }
                        this.waitingActivity = WaitingActivity.LISTENING_TO_MUSIC;
                        LOGGER.info("[MORNING_HYGIENE] Worker {} cabinet empty but jukebox has record, marking music as playing",
                            this.worker.getId());
                        this.actionTicks = 0;
                        return;
                    }
                }
                // Ni cabinet ni jukebox tienen disco: soltar lock y escuchar
                if (homePos != null) {
                    jukeboxOperatorByHome.remove(musicKey);
                    operatorAssignedTick.remove(musicKey);
                    LOGGER.info("[MORNING_HYGIENE] Worker {} no records anywhere, releasing operator role to unblock bathroom queue",
                            this.worker.getId());
                }
                this.waitingActivity = WaitingActivity.LISTENING_TO_MUSIC;
                LOGGER.debug("[MORNING_HYGIENE] Worker {} no records available, switching to listening",
                    this.worker.getId());
            } else {
                jukeboxSubPhase = 2; // Continue to jukebox
            }
            this.actionTicks = 0;
        }
    }

    private void tickGoingToJukebox() {
        if (targetJukebox == null) {
            returnRecordToCabinet();
            waitingActivity = WaitingActivity.SITTING;
            findLivingRoomSpotForFloor();
            return;
        }

        // Posición de pie al sur de la celda bajo el jukebox; si está bloqueada, probar oeste y luego este.
        BlockPos standPos = targetJukebox.below().south();
        // The stand cell is south of the cell below the jukebox, then west, then east. Each
        // alternative is tried only when the previous cell is neither air nor replaceable, and if
        // all three are blocked south is kept.
        Level level = this.worker.level();
        
        // Verificar si la posición de standPos está bloqueada (solida)
        if (level != null && !level.getBlockState(standPos).isAir() && !level.getBlockState(standPos).canBeReplaced()) {
            // Intentar posiciones alternativas
            BlockPos westPos = targetJukebox.below().west();
            if (level.getBlockState(westPos).isAir() || level.getBlockState(westPos).canBeReplaced()) {
                standPos = westPos;
            } else {
                BlockPos eastPos = targetJukebox.below().east();
                if (level.getBlockState(eastPos).isAir() || level.getBlockState(eastPos).canBeReplaced()) {
                    standPos = eastPos;
                }
            }
        }
        
        if (this.worker.blockPosition().closerThan(standPos, 1.5)) {
            this.worker.getNavigation().stop();
            this.worker.stopSmartNavigation();
            this.worker.setDeltaMovement(0, 0, 0);
            // Mirar al jukebox
            double dx = targetJukebox.getX() + 0.5 - this.worker.getX();
            double dz = targetJukebox.getZ() + 0.5 - this.worker.getZ();
            // atan2(dz, dx) gives the angle from +X, and subtracting 90 degrees converts it to
            // Minecraft yaw, where 0 faces +Z. Example: a jukebox straight south (dx 0, dz 1)
            // gives 90 - 90 = 0.
            float yaw = (float) (Math.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0f;
            this.worker.setYRot(yaw);
            this.worker.setYHeadRot(yaw);
            // Turning to face the jukebox happens on arrival, and insertion starts on the next
            // tick.
            jukeboxSubPhase = 3;
            this.actionTicks = 0;
            return;
        }

        if (isIndoorNavigationDone()) {
            navigateIndoor(standPos, 0.8);
        }
    }

    private void tickInsertingRecord() {
        Level level = this.worker.level();
        if (level == null) return;

        // Timeline from the first call: tick 1 turns toward the jukebox, tick 15 inserts the disc
        // or finds the slot taken, and tick 25 moves to listening.
        this.actionTicks++;

        if (this.actionTicks == 1) {
            // Mirar al jukebox
            double dx = targetJukebox.getX() + 0.5 - this.worker.getX();
            double dz = targetJukebox.getZ() + 0.5 - this.worker.getZ();
            float yaw = (float) (Math.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0f;
            this.worker.setYRot(yaw);
            this.worker.setYHeadRot(yaw);
            this.worker.setArmAnimation(BaseWorkerEntity.ArmAnimationState.REACHING_SIDE);
        }

        if (this.actionTicks == 15) {
            if (level.getBlockEntity(targetJukebox) instanceof JukeboxBlockEntity jukebox) {
                ItemStack existingRecord = jukebox.getTheItem();
                long musicKey = homePos != null ? homeMusicKey(this.homePos) : 0L;
                // A jukebox that already holds a disc is treated as playing. The unused disc is
                // returned to the cabinet as a copy, and listening starts at once instead of
                // waiting for tick 25.
                if (!existingRecord.isEmpty()) {
                    LOGGER.debug("[MORNING_HYGIENE] Worker {} jukebox already has record, marking music as playing",
                        this.worker.getId());
                    if (homePos != null) {
                        musicPlayingByHome.add(musicKey);
                        // Only the assignment tick is dropped, which stops the timeout check. The
                        // operator entry stays until cleanupJukeboxActivity or standing up removes
                        // it, and because the playing flag is set, waiting workers no longer hold
                        // back.
                        operatorAssignedTick.remove(musicKey);
                    }
                    // Return unused record to cabinet
                    if (!heldRecord.isEmpty() && targetRecordCabinet != null) {
                        if (level.getBlockEntity(targetRecordCabinet) instanceof RecordCabinetBlockEntity cabinet) {
                            cabinet.returnDisc(heldRecord.copy());
                            LOGGER.info("[MORNING_HYGIENE] Worker {} returned unused record to cabinet",
                                this.worker.getId());
                            heldRecord = ItemStack.EMPTY;
                        }
                    }
                    this.worker.setArmAnimation(BaseWorkerEntity.ArmAnimationState.IDLE);
                    jukeboxSubPhase = 4;
                    this.actionTicks = 0;
                    return;
                }
                if (!heldRecord.isEmpty()) {
                    jukebox.setTheItem(heldRecord.copy());
                    // Sonido de disco insertado
                    level.playSound(null, targetJukebox,
                            SoundEvents.UI_BUTTON_CLICK.value(),
                            SoundSource.BLOCKS, 0.5f, 1.2f);
                    if (homePos != null) {
                        musicPlayingByHome.add(musicKey);
                        operatorAssignedTick.remove(musicKey);
                    }
                    // Clearing the held stack stops a later cleanupJukeboxActivity from also
                    // returning the inserted disc to the cabinet.
                    heldRecord = ItemStack.EMPTY;
                    LOGGER.debug("[MORNING_HYGIENE] Worker {} inserted record into jukebox",
                        this.worker.getId());
                }
            }
            this.worker.setArmAnimation(BaseWorkerEntity.ArmAnimationState.IDLE);
        }

        if (this.actionTicks == 25) {
            jukeboxSubPhase = 4; // Transition to listening
            this.actionTicks = 0;
        }
    }

    private void tickListeningToMusic() {
        // Without a jukebox target the worker goes back to sitting and a spot search.
        if (this.targetJukebox == null) {
            this.waitingActivity = WaitingActivity.SITTING;
            findLivingRoomSpotForFloor();
            return;
        }

        // The 200-tick limit below applies only to operators, who arrive here through sub-phase 4
        // with the activity still OPERATING_JUKEBOX. Plain listeners stay until the bathroom is
        // granted.
        this.actionTicks++;

        // El operador deja el jukebox tras ~10 segundos y vuelve a la cola normal
        if (this.actionTicks > 200 && this.waitingActivity == WaitingActivity.OPERATING_JUKEBOX) {
            LOGGER.info("[MORNING_HYGIENE] Worker {} finished operating jukebox, joining regular queue",
                this.worker.getId());
            cleanupJukeboxActivity();
            this.waitingActivity = WaitingActivity.SITTING;
            findLivingRoomSpotForFloor();
            this.actionTicks = 0;
            return;
        }

        // Revisar si le toca el baño mientras escucha música
        if (ResourceQueueManager.requestBathroomAccess(this.homePos, this.floorIndex, this.worker.getUUID(), this.worker.level().getGameTime())) {
            // On a grant here the worker goes straight to the bathroom door, unlike
            // tickWaitingInLivingRoom, which first sends it back to the home center.
            this.hasBathroomAccess = true;
            standUpFromCurrentActivity();
            this.livingRoomSpot = null;
            this.phase = Phase.GOING_TO_BATHROOM_DOOR;
            this.navigationTicks = 0;
            LOGGER.info("[MORNING_HYGIENE] Worker {} got bathroom access while listening to music (floor {}), leaving jukebox activity",
                    this.worker.getId(), this.floorIndex);
            ResourceQueueManager.releaseAll(this.worker.getUUID());
            return;
        }

        // Mantenerse cerca del jukebox
        BlockPos standPos = targetJukebox.below().south();
        // Listeners always use the south cell under the jukebox, without the west or east
        // alternatives, and stay within 2 blocks of it (squared distance below 4).
        if (!this.worker.blockPosition().closerThan(standPos, 2.0)) {
            if (isIndoorNavigationDone()) {
                navigateIndoor(standPos, 0.8);
            }
            return;
        }

        this.worker.getNavigation().stop();
        this.worker.setDeltaMovement(0, 0, 0);

        // Mirar al jukebox
        double dx = targetJukebox.getX() + 0.5 - this.worker.getX();
        double dz = targetJukebox.getZ() + 0.5 - this.worker.getZ();
        float yaw = (float) (Math.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0f;
        this.worker.setYRot(yaw);
        this.worker.setYHeadRot(yaw);
    }

    /** Regresa el disco que tiene el worker al cabinet */
    private void returnRecordToCabinet() {
        if (heldRecord.isEmpty()) return;
        Level level = this.worker.level();
        // In every path heldRecord ends up EMPTY. The disc goes back only if a cabinet block
        // entity is still at the stored position.
        if (level == null || targetRecordCabinet == null) {
            heldRecord = ItemStack.EMPTY;
            return;
        }
        if (level.getBlockEntity(targetRecordCabinet) instanceof RecordCabinetBlockEntity cabinet) {
            cabinet.returnDisc(heldRecord);
            LOGGER.debug("[MORNING_HYGIENE] Worker {} returned record to cabinet", this.worker.getId());
        }
        heldRecord = ItemStack.EMPTY;
    }

    /** Limpia TODO el estado relacionado con actividad de jukebox */
    private void cleanupJukeboxActivity() {
        // Returns a held disc first, then clears the home operator lock only when it belongs to
        // this worker, and resets to SITTING with sub-phase 0. The playing flag is left unchanged.
        returnRecordToCabinet();
        if (this.homePos != null) {
            long key = homeMusicKey(this.homePos);
            // Liberar operador SOLO si somos el operador actual — evita borrar el lock de otro
            UUID currentOperator = jukeboxOperatorByHome.get(key);
            // Calling equals on this worker's UUID also covers a home with no operator, because
            // equals(null) is false.
            if (this.worker.getUUID().equals(currentOperator)) {
                jukeboxOperatorByHome.remove(key);
                operatorAssignedTick.remove(key);
                LOGGER.debug("[MORNING_HYGIENE] Worker {} released jukebox operator role (home {})",
                        this.worker.getId(), this.homePos);
            }
        }
        this.waitingActivity = WaitingActivity.SITTING;
        jukeboxSubPhase = 0;
    }

    // ==================== BATHROOM DOOR PHASE ====================

    private void tickGoingToBathroomDoor() {
        if (this.homePos == null) {
            this.phase = Phase.DONE;
            return;
        }

        if (this.targetBathroomDoor == null) {
            if (this.worker.level().getBlockEntity(this.homePos) instanceof VillagersHomeBlockEntity home) {
                // Buscar puerta más cercana al home center (o a la posición actual)
                BlockPos searchPos = targetHomeCenter != null ? targetHomeCenter : this.worker.blockPosition();
                // The search starts from the home center when one is known, so the door nearest
                // that point is chosen rather than one near a waiting spot.
                this.targetBathroomDoor = home.findNearestBathroomDoor(searchPos);
                LOGGER.info("[HYGIENE] Worker {} found bathroom door at {}", this.worker.getId(), this.targetBathroomDoor);
            }
            // With no bathroom door found, the worker walks to the fixtures directly.
            if (this.targetBathroomDoor == null) {
                LOGGER.warn("[HYGIENE] No bathroom door found for worker {}, skipping to bathroom", this.worker.getId());
                this.phase = Phase.GOING_TO_BATHROOM;
                return;
            }
        }

        BlockPos approachPos = getBathroomDoorApproachPos(this.targetBathroomDoor);

        if (this.worker.blockPosition().closerThan(approachPos, 1.5)) {
            this.worker.getNavigation().stop();
            // Same pass protocol as the bedroom door: wait in place while denied, then open the
            // door, move to the next phase and release the pass in the same tick.
            if (!DoorQueueManager.requestPass(this.targetBathroomDoor, this.worker.getUUID())) {
                if (this.navigationTicks % 40 == 0) {
                    LOGGER.debug("[HYGIENE] Worker {} waiting at bathroom door (queuePos={})",
                        this.worker.getId(), DoorQueueManager.getQueuePosition(this.targetBathroomDoor, this.worker.getUUID()));
                }
                return;
            }
            LOGGER.info("[HYGIENE] Worker {} passing through bathroom door, proceeding to fixtures", this.worker.getId());
            tryOpenNearbyDoor(this.targetBathroomDoor);
            BlockPos doorToRelease = this.targetBathroomDoor;
            this.phase = Phase.GOING_TO_BATHROOM;
            this.navigationTicks = 0;
            DoorQueueManager.releasePass(doorToRelease, this.worker.getUUID());
            return;
        }

        if (isIndoorNavigationDone()) navigateIndoor(approachPos, 0.8);
    }

    private BlockPos getBathroomDoorApproachPos(BlockPos doorPos) {
        // Unlike the bedroom door, the approach cell lies on the facing side: a door facing SOUTH
        // gives the cell to its south. With no FACING property, NORTH is used.
        if (doorPos == null || this.worker.level() == null) return doorPos;
        Level level = this.worker.level();
        BlockState doorState = level.getBlockState(doorPos);
        Direction doorFacing = Direction.NORTH;
        if (doorState.hasProperty(HorizontalDirectionalBlock.FACING)) {
            doorFacing = doorState.getValue(HorizontalDirectionalBlock.FACING);
        }
        // Celda junto a la puerta en la dirección de su facing.
        return doorPos.relative(doorFacing);
    }

    // ==================== BATHROOM PHASE ====================

    private void tickGoingToBathroom() {
        // Buscar el shower más cercano (piso actual, o cualquier piso si no hay)
        if (this.targetShower == null) {
            // Fixtures are looked up on the current floor first and then on any floor. With none
            // found, the shower step is skipped.
            this.targetShower = findFixtureOnFloor("shower");
            if (this.targetShower == null) {
                LOGGER.warn("[HYGIENE] Worker {} no shower found on floor {}, skipping shower phase", this.worker.getId(), this.floorIndex);
                this.phase = Phase.GOING_TO_TOILET;
                this.navigationTicks = 0;
                return;
            }
        }

        // The approach cell is the one the shower faces. Arriving within 1.5 blocks starts
        // SHOWERING with actionTicks at 0, which tickShowering uses for its setup step.
        BlockPos approachPos = getShowerApproachPos();
        if (this.worker.blockPosition().closerThan(approachPos, 1.5)) {
            this.worker.getNavigation().stop();
            this.worker.setDeltaMovement(0, 0, 0);
            this.actionTicks = 0;
            this.phase = Phase.SHOWERING;
            this.navigationTicks = 0;
            LOGGER.info("[HYGIENE] Worker {} arrived at shower (shower at {})", this.worker.getId(), this.targetShower);
            return;
        }

        if (isIndoorNavigationDone()) {
            navigateIndoor(approachPos, 0.8);
        }
    }

    private void tickShowering() {
        // En el primer tick, posicionarse debajo del shower y encenderlo
        if (this.actionTicks == 0 && this.targetShower != null) {
            Level level = this.worker.level();
            if (level != null) {
                // The shower is turned on only if it is off, and its state is then read again so
                // FACING is taken from the updated block.
                BlockState showerState = level.getBlockState(targetShower);
                if (showerState.hasProperty(ShowerBlock.RUNNING) && !showerState.getValue(ShowerBlock.RUNNING)) {
                    level.setBlock(targetShower, showerState.setValue(ShowerBlock.RUNNING, true), 3);
                    level.playSound(null, targetShower, SoundEvents.WATER_AMBIENT, SoundSource.BLOCKS, 0.6f, 1.2f);
                    showerState = level.getBlockState(targetShower);
                }
                
                // Centrar al worker frente a la boquilla de la ducha
                Direction facing = Direction.NORTH;
                if (showerState.hasProperty(ShowerBlock.FACING)) {
                    facing = showerState.getValue(ShowerBlock.FACING);
                }
                
                // Desplazamiento de 0.35 bloques hacia la boquilla
                double offsetX = facing.getStepX() * 0.35;
                double offsetZ = facing.getStepZ() * 0.35;
                
                // Stands at the shower's own Y, at block center moved 0.35 toward the facing side.
                // For a shower facing SOUTH (step z 1), the worker is placed at z + 0.85.
                this.worker.setPos(
                    targetShower.getX() + 0.5 + offsetX,
                    targetShower.getY(),
                    targetShower.getZ() + 0.5 + offsetZ
                );
                
                // Mirar hacia el shower (hacia la dirección contraria al facing)
                this.worker.setYRot(facing.getOpposite().toYRot());
                this.worker.setYHeadRot(facing.getOpposite().toYRot());
            }
            this.worker.getNavigation().stop();
            this.worker.setDeltaMovement(0, 0, 0);
            // Gravity stays off for the whole shower so the worker keeps the snapped height. It is
            // restored at the end of the shower or in stop().
            this.worker.setNoGravity(true);
            this.worker.setArmAnimation(BaseWorkerEntity.ArmAnimationState.SHOWERING);
        }

        // Mantener la posición centrada bajo la ducha durante toda la animación
        if (this.targetShower != null && this.worker.level() != null) {
            // Snapping back every tick undoes pushes from other entities during the animation.
            BlockState showerState = this.worker.level().getBlockState(targetShower);
            if (showerState.hasProperty(ShowerBlock.FACING)) {
                Direction facing = showerState.getValue(ShowerBlock.FACING);
                double offsetX = facing.getStepX() * 0.35;
                double offsetZ = facing.getStepZ() * 0.35;
                this.worker.setPos(
                    targetShower.getX() + 0.5 + offsetX,
                    targetShower.getY(),
                    targetShower.getZ() + 0.5 + offsetZ
                );
            }
            this.worker.setDeltaMovement(0, 0, 0);
        }

        this.actionTicks++;

        // Because actionTicks is increased after the setup step, the shower lasts 60 calls.
        // RUNNING is then set false and CitizenNeeds.shower records the wash.
        if (this.actionTicks >= SHOWER_DURATION) {
            // Apagar shower
            if (this.targetShower != null) {
                Level level = this.worker.level();
                if (level != null) {
                    BlockState showerState = level.getBlockState(targetShower);
                    if (showerState.hasProperty(ShowerBlock.RUNNING)) {
                        level.setBlock(targetShower, showerState.setValue(ShowerBlock.RUNNING, false), 3);
                    }
                }
            }
            this.worker.setArmAnimation(BaseWorkerEntity.ArmAnimationState.IDLE);
            this.worker.setNoGravity(false);
            
            CitizenNeeds needs = this.worker.getCitizenNeeds();
            if (needs != null) {
                needs.shower();
            }
            LOGGER.debug("[MORNING_HYGIENE] Worker {} finished showering", this.worker.getId());
            this.phase = Phase.GOING_TO_TOILET;
            this.navigationTicks = 0;
            this.actionTicks = 0;
        }
    }

    // ==================== TOILET PHASE ====================

    private void tickGoingToToilet() {
        if (this.targetToilet == null) {
            this.targetToilet = findFixtureOnFloor("toilet");
            if (this.targetToilet == null) {
                LOGGER.warn("[MORNING_HYGIENE] Worker {} no toilet found on floor {}, skipping toilet phase", this.worker.getId(), this.floorIndex);
                this.phase = Phase.GOING_TO_SINK;
                this.navigationTicks = 0;
                return;
            }
        }
        
        // The stand cell is the one the toilet faces. On arrival the lid opens if closed, and the
        // worker is seated on the toilet block itself, 0.47 above its base, facing the toilet's
        // FACING direction.
        BlockPos standPos = getToiletStandPos();
        if (this.worker.blockPosition().closerThan(standPos, 1.5)) {
            this.worker.getNavigation().stop();
            this.worker.stopSmartNavigation();
            this.worker.setDeltaMovement(0, 0, 0);
            this.actionTicks = 0;
            this.phase = Phase.USING_TOILET;
            this.navigationTicks = 0;
            LOGGER.info("[MORNING_HYGIENE] Worker {} arrived at toilet stand pos {} (toilet at {})",
                this.worker.getId(), standPos, this.targetToilet);
            Level level = this.worker.level();
            if (level != null) {
                BlockState toiletState = level.getBlockState(targetToilet);
                if (toiletState.hasProperty(ToiletBlock.LID_OPEN)
                        && !toiletState.getValue(ToiletBlock.LID_OPEN)) {
                    level.setBlock(targetToilet,
                            toiletState.setValue(ToiletBlock.LID_OPEN, true), 3);
                    level.playSound(null, targetToilet, SoundEvents.WOODEN_TRAPDOOR_OPEN,
                            SoundSource.BLOCKS, 0.5f, 1.0f);
                    toiletState = level.getBlockState(targetToilet);
                }
                // Snap to sit position
                this.worker.setPos(targetToilet.getX() + 0.5,
                        targetToilet.getY() + 0.47,
                        targetToilet.getZ() + 0.5);
                this.worker.setSitting(true);
                this.worker.setPose(Pose.SITTING);
                this.worker.setNoGravity(true);
                if (toiletState.hasProperty(HorizontalDirectionalBlock.FACING)) {
                    Direction facing = toiletState.getValue(HorizontalDirectionalBlock.FACING);
                    this.worker.setYRot(facing.toYRot());
                    this.worker.setYHeadRot(facing.toYRot());
                    this.worker.setYBodyRot(facing.toYRot());
                }
            }
            return;
        }

        if (isIndoorNavigationDone()) {
            navigateIndoor(standPos, 0.8);
        }
    }

    private void tickUsingToilet() {
        // Timeline counting from 1: position held while below 40, waste set at 15, stand up and
        // useToilet at 40, flush at 60, lid closed and move to the sink at 80.
        this.actionTicks++;

        // Maintain sitting position during animation
        if (this.actionTicks < TOILET_DURATION && this.targetToilet != null) {
            this.worker.setDeltaMovement(0, 0, 0);
            this.worker.setPos(this.targetToilet.getX() + 0.5, this.targetToilet.getY() + 0.47, this.targetToilet.getZ() + 0.5);
        }

        // At tick 15 (while seated): set the toilet's HAS_WASTE flag
        if (this.actionTicks == 15 && this.targetToilet != null && this.worker.level() != null) {
            Level level = this.worker.level();
            BlockState toiletState = level.getBlockState(targetToilet);
            if (toiletState.hasProperty(ToiletBlock.HAS_WASTE)) {
                level.setBlock(targetToilet, toiletState.setValue(ToiletBlock.HAS_WASTE, true), 3);
            }
        }

        // At tick 40: stand up
        if (this.actionTicks == TOILET_DURATION) {
            this.worker.setSitting(false);
            this.worker.setPose(Pose.STANDING);
            this.worker.setNoGravity(false);
            CitizenNeeds needs = this.worker.getCitizenNeeds();
            if (needs != null) {
                needs.useToilet();
            }
            LOGGER.debug("[MORNING_HYGIENE] Worker {} stood up from toilet", this.worker.getId());
        }

        // At tick 60: flush the toilet (trigger FLUSHING state + water sound + schedule block tick 40 ticks later)
        if (this.actionTicks == 60) {
            if (this.targetToilet != null && this.worker.level() != null) {
                Level level = this.worker.level();
                BlockState toiletState = level.getBlockState(targetToilet);
                BlockState newState = toiletState;
                if (newState.hasProperty(ToiletBlock.FLUSHING)) {
                    newState = newState.setValue(ToiletBlock.FLUSHING, true);
                }
                if (newState.hasProperty(ToiletBlock.HAS_WASTE)) {
                    newState = newState.setValue(ToiletBlock.HAS_WASTE, false);
                }
                level.setBlock(targetToilet, newState, 3);
                level.playSound(null, targetToilet, SoundEvents.WATER_AMBIENT,
                        SoundSource.BLOCKS, 1.0f, 0.8f);
                
                // Schedule FLUSHING reset (40 ticks after flush)
                if (level instanceof ServerLevel serverLevel) {
                    // The scheduled tick is given the block currently at the toilet position, so
                    // the toilet block's own tick handler receives it 40 ticks after the flush.
                    // Only a ServerLevel can schedule block ticks.
                    serverLevel.scheduleTick(targetToilet, level.getBlockState(targetToilet).getBlock(), 40);
                }
            }
            LOGGER.debug("[MORNING_HYGIENE] Worker {} flushed toilet", this.worker.getId());
        }

        // At tick 80: close the toilet lid
        if (this.actionTicks == 80) {
            if (this.targetToilet != null && this.worker.level() != null) {
                Level level = this.worker.level();
                BlockState toiletState = level.getBlockState(targetToilet);
                if (toiletState.hasProperty(ToiletBlock.LID_OPEN)
                        && toiletState.getValue(ToiletBlock.LID_OPEN)) {
                    level.setBlock(targetToilet,
                            toiletState.setValue(ToiletBlock.LID_OPEN, false), 3);
                    level.playSound(null, targetToilet, SoundEvents.WOODEN_TRAPDOOR_CLOSE,
                            SoundSource.BLOCKS, 0.5f, 1.0f);
                }
            }
            LOGGER.debug("[MORNING_HYGIENE] Worker {} closed toilet lid", this.worker.getId());
            this.phase = Phase.GOING_TO_SINK;
            this.navigationTicks = 0;
            this.actionTicks = 0;
        }
    }

    // ==================== SINK PHASE ====================

    private void tickGoingToSink() {
        if (this.targetSink == null) {
            this.targetSink = findFixtureOnFloor("sink");
            if (this.targetSink == null) {
                LOGGER.warn("[MORNING_HYGIENE] Worker {} no sink found on floor {}, skipping sink phase", this.worker.getId(), this.floorIndex);
                // With no sink on any floor the bathroom is released and the routine ends without
                // washing hands.
                releaseBathroom();
                this.phase = Phase.DONE;
                return;
            }
        }
        
        BlockPos standPos = getSinkStandPos();
        if (this.worker.blockPosition().closerThan(standPos, 1.5)) {
            this.worker.getNavigation().stop();
            this.worker.setDeltaMovement(0, 0, 0);
            this.actionTicks = 0;
            this.phase = Phase.WASHING_HANDS;
            this.navigationTicks = 0;
            LOGGER.info("[HYGIENE] Worker {} arrived at sink", this.worker.getId());
            return;
        }

        if (isIndoorNavigationDone()) {
            navigateIndoor(standPos, 0.8);
        }
    }

    private void tickWashingHands() {
        if (this.actionTicks == 0 && this.targetSink != null) {
            Level level = this.worker.level();
            if (level != null) {
                BlockState sinkState = level.getBlockState(targetSink);
                Direction facing = Direction.NORTH;
                if (sinkState.hasProperty(HorizontalDirectionalBlock.FACING)) {
                    facing = sinkState.getValue(HorizontalDirectionalBlock.FACING);
                }
                
                // Center worker in front of the sink basin
                double frontX = targetSink.getX() + 0.5 + facing.getStepX() * 0.6;
                double frontZ = targetSink.getZ() + 0.5 + facing.getStepZ() * 0.6;
                
                // Stands at the sink's Y, 0.6 blocks out from its center toward the facing side,
                // looking back at it. For a sink facing EAST (step x 1), the worker stands at x +
                // 1.1.
                this.worker.setPos(frontX, targetSink.getY(), frontZ);
                this.worker.setYRot(facing.getOpposite().toYRot());
                this.worker.setYHeadRot(facing.getOpposite().toYRot());
                
                if (sinkState.hasProperty(SinkBlock.RUNNING)) {
                    level.setBlock(targetSink, sinkState.setValue(SinkBlock.RUNNING, true), 3);
                    level.playSound(null, targetSink, SoundEvents.WATER_AMBIENT, SoundSource.BLOCKS, 0.4f, 1.4f);
                }
            }
            this.worker.getNavigation().stop();
            this.worker.setDeltaMovement(0, 0, 0);
            this.worker.setArmAnimation(BaseWorkerEntity.ArmAnimationState.WASHING_HANDS);
        }
        
        // Mantener la posición frontal en cada tick para evitar deslizamientos por empuje físico
        if (this.targetSink != null && this.worker.level() != null) {
            BlockState sinkState = this.worker.level().getBlockState(targetSink);
            Direction facing = Direction.NORTH;
            if (sinkState.hasProperty(HorizontalDirectionalBlock.FACING)) {
                facing = sinkState.getValue(HorizontalDirectionalBlock.FACING);
            }
            double frontX = targetSink.getX() + 0.5 + facing.getStepX() * 0.6;
            double frontZ = targetSink.getZ() + 0.5 + facing.getStepZ() * 0.6;
            this.worker.setPos(frontX, targetSink.getY(), frontZ);
            this.worker.setDeltaMovement(0, 0, 0);
        }

        this.actionTicks++;

        // After 20 calls the sink is turned off, washHands is recorded, the bathroom is released
        // and the daily state is set to BREAKFAST before DONE ends the goal.
        if (this.actionTicks >= HANDWASH_DURATION) {
            // Apagar lavabo
            if (this.targetSink != null && this.worker.level() != null) {
                BlockState sinkOff = this.worker.level().getBlockState(targetSink);
                if (sinkOff.hasProperty(SinkBlock.RUNNING)
                        && sinkOff.getValue(SinkBlock.RUNNING)) {
                    this.worker.level().setBlock(targetSink, sinkOff.setValue(SinkBlock.RUNNING, false), 3);
                }
            }

            this.worker.setArmAnimation(BaseWorkerEntity.ArmAnimationState.IDLE);
            
            CitizenNeeds needs = this.worker.getCitizenNeeds();
            if (needs != null) {
                needs.washHands();
            }
            LOGGER.debug("[MORNING_HYGIENE] Worker {} finished handwash", this.worker.getId());
            
            releaseBathroom();
            // Pasar directamente al estado BREAKFAST
            VillagerStateManager sm = this.worker.getStateManager();
            if (sm != null) {
                sm.setState(VillagerStateManager.VillagerDailyState.BREAKFAST);
            }
            
            this.phase = Phase.DONE;
            this.actionTicks = 0;
        }
    }

    // ==================== UTILITY ====================

    /**
     * Libera el baño, ocupa un lugar en el comedor del piso actual y pide acceso
     * al fridge registrado más cercano.
     */
    private void releaseBathroom() {
        // Acts only while access is held, so repeated calls release once. The dining spot and
        // fridge requests are made only in that case.
        if (this.hasBathroomAccess && this.homePos != null) {
            ResourceQueueManager.releaseBathroomAccess(this.homePos, this.floorIndex, this.worker.getUUID());
            this.hasBathroomAccess = false;
            LOGGER.info("[MORNING_HYGIENE] Worker {} released bathroom (floor {})", this.worker.getId(), this.floorIndex);
 
            // Ahora que suelta el baño, ocupa un lugar en el comedor
            // y pide el fridge más cercano para el desayuno.
            if (this.worker.level().getBlockEntity(this.homePos) instanceof VillagersHomeBlockEntity home) {
                home.occupyDiningSpotOnFloor(this.worker.getUUID(), this.floorIndex);
                BlockPos fridge = home.findNearestRegisteredFridge(this.worker.blockPosition());
                if (fridge != null) {
                    // The fridge request goes through the generic resource queue with the current
                    // game time, so the worker is already queued when breakfast starts.
                    ResourceQueueManager.requestAccess(fridge, this.worker.getUUID(), this.worker.level().getGameTime());
                    LOGGER.info("[MORNING_HYGIENE] Worker {} pre-requested fridge {} and dining spot",
                        this.worker.getId(), fridge);
                }
            }
        }
    }

    private BlockPos findNearestFridge() {
        if (this.homePos == null) return null;
        if (this.worker.level().getBlockEntity(this.homePos) instanceof VillagersHomeBlockEntity home) {
            List<BlockPos> fridges = home.getRegisteredFridges();
            if (!fridges.isEmpty()) return fridges.get(0);
            return home.findNearestRegisteredFridge(this.worker.blockPosition());
        }
        return null;
    }

    private void advancePhase() {
        CitizenNeeds needs = this.worker.getCitizenNeeds();
        this.phase = switch (this.phase) {
            case GOING_TO_BEDROOM_DOOR -> {
                // Bedroom door navigation timed out — force forward to home center
                LOGGER.info("[MORNING_HYGIENE] Worker {} timed out going to bedroom door, forcing transitionToHomeCenter", this.worker.getId());
                transitionToHomeCenter();
                yield this.phase; // transitionToHomeCenter() sets this.phase itself
            }
            case GOING_TO_HOME_CENTER -> {
                // Arrival center timed out — force forward to decide action
                LOGGER.info("[MORNING_HYGIENE] Worker {} timed out going to home center, forcing decideNextPhaseAfterDoor", this.worker.getId());
                decideNextPhaseAfterDoor();
                yield this.phase; // decideNextPhaseAfterDoor modifies this.phase
            }
            case GOING_TO_LIVING_ROOM -> {
                // No puede llegar a la sala -> quedarse quieto esperando. NO saltar a DONE.
                LOGGER.info("[MORNING_HYGIENE] Worker {} timed out going to living room, staying at waiting activity", this.worker.getId());
                yield Phase.WAITING_IN_LIVING_ROOM;
            }
            case WAITING_IN_LIVING_ROOM -> Phase.WAITING_IN_LIVING_ROOM;
            case GOING_TO_BATHROOM_DOOR -> Phase.GOING_TO_BATHROOM;
            case GOING_TO_BATHROOM -> {
                // Shower unreachable -> at least 50% hygiene
                if (needs != null) {
                    needs.setHygiene(Math.max(needs.getHygiene(), 50.0f)); 
                }
                yield Phase.GOING_TO_TOILET;
            }
            case SHOWERING -> {
                // Partially complete shower
                if (needs != null) {
                    needs.setHygiene(Math.max(needs.getHygiene(), 50.0f));
                    LOGGER.info("[MORNING_HYGIENE] Worker {} interrupted while showering, applied partial hygiene", this.worker.getId());
                }
                yield Phase.GOING_TO_TOILET;
            }
            case GOING_TO_TOILET -> {
                if (targetToilet != null) {
                    LOGGER.warn("[MORNING_HYGIENE] Worker {} timed out going to toilet, but target exists! Retrying...", this.worker.getId());
                    navigationTicks = MAX_NAV_TICKS - 300;
                    yield Phase.GOING_TO_TOILET;
                }
                // No toilet found or unreachable -> skip to sink
                yield Phase.GOING_TO_SINK;
            }
            case USING_TOILET -> Phase.GOING_TO_SINK;
            case GOING_TO_SINK -> {
                if (targetSink != null) {
                    LOGGER.warn("[MORNING_HYGIENE] Worker {} timed out going to sink, but target exists! Retrying...", this.worker.getId());
                    navigationTicks = MAX_NAV_TICKS - 300;
                    yield Phase.GOING_TO_SINK;
                }
                // Unreachable sink -> skip washing
                releaseBathroom();
                yield Phase.DONE;
            }
            case WASHING_HANDS -> {
                releaseBathroom();
                yield Phase.EXITING_BATHROOM;
            }
            case EXITING_BATHROOM -> {
                // Timed out exiting bathroom — just finish
                yield Phase.DONE;
            }
            default -> Phase.DONE;
        };
    }

    /** Encuentra un jukebox, silla, posición de pie o ventana válida en el piso actual para esperar. */
    private void findLivingRoomSpotForFloor() {
        if (homePos == null) return;
        Level level = this.worker.level();
        if (level == null) return;

        // Validity checks run only in the living room phases. A still-valid jukebox, chair or
        // window spot, or a standing worker already at its spot, ends the method at once; an
        // invalid one is cleared and a new search follows.
        if (level.getBlockEntity(homePos) instanceof VillagersHomeBlockEntity home) {
            // Verificar la validez del spot actual solo en las fases de sala de estar.
            if (phase == Phase.WAITING_IN_LIVING_ROOM || phase == Phase.GOING_TO_LIVING_ROOM) {
                // Si estamos operando un jukebox, verificar que el jukebox target sigue siendo válido
                if (waitingActivity == WaitingActivity.OPERATING_JUKEBOX && targetJukebox != null) {
                    if (isValidJukeboxSpot(level, targetJukebox)) return;
                    LOGGER.debug("[HYGIENE] Worker {} jukebox at {} no longer valid, re-searching", this.worker.getId(), targetJukebox);
                    targetJukebox = null;
                    targetRecordCabinet = null;
                    // Continuar a selección de nuevo spot abajo
                }
                // Si estamos sentados, verificar la silla
                if (waitingActivity == WaitingActivity.SITTING && livingRoomSpot != null) {
                    if (isValidSittingSpot(level, livingRoomSpot)) return;
                    LOGGER.debug("[HYGIENE] Worker {} sitting spot at {} no longer valid, re-searching", this.worker.getId(), livingRoomSpot);
                    // Liberar reserva de silla inválida
                    ChairReservationManager.release(this.worker.getUUID());
                    livingRoomSpot = null;
                    // Continuar a selección de nueva silla abajo
                }
                // Si estamos de pie y ya en el spot, conservarlo
                if (waitingActivity == WaitingActivity.STANDING && livingRoomSpot != null) {
                    if (this.worker.blockPosition().closerThan(livingRoomSpot, 1.5)) {
                        return;
                    }
                }
                // Si estamos en ventana, verificar barrera
                if (waitingActivity == WaitingActivity.AT_WINDOW && targetWindowSpot != null) {
                    if (isValidWindowSpot(level, targetWindowSpot)) return;
                    LOGGER.debug("[HYGIENE] Worker {} window spot at {} no longer valid, re-searching", this.worker.getId(), targetWindowSpot);
                    home.releaseUnifiedReservation(this.worker.getUUID());
                    targetWindowSpot = null;
                    // Continuar...
                }
                // Si estamos escuchando música, verificar jukebox
                if (waitingActivity == WaitingActivity.LISTENING_TO_MUSIC && targetJukebox != null) {
                    if (isValidJukeboxSpot(level, targetJukebox)) return;
                    LOGGER.debug("[HYGIENE] Worker {} listening jukebox at {} no longer valid, re-searching", this.worker.getId(), targetJukebox);
                    targetJukebox = null;
                    // Continuar...
                }
            }
            
            // Con un spot asignado, solo re-buscar cada 40 ticks
            if (livingRoomSpot != null && navigationTicks % 40 != 0) {
                // With a spot assigned, new searches happen only on ticks where navigationTicks is
                // a multiple of 40. Without a spot they run on every call.
                return;
            }

            // PRIORIDAD 1: operador de jukebox
            if (tryAssignJukeboxOperator(home)) return;
            // PRIORIDAD 2: Silla
            tryAssignChairSpot(home);
            // Order: operator, chair, window, listener, then a second chair attempt if nothing is
            // set. A standing cell from the chair step does not end the search, so a later window
            // or listener choice changes the activity while livingRoomSpot keeps that cell.
            if (livingRoomSpot != null && waitingActivity == WaitingActivity.SITTING) return;
            if (tryAssignWindowSpot(home)) return;
            if (tryAssignJukeboxListener(home)) return;

            if (livingRoomSpot == null) {
                tryAssignChairSpot(home);
            }
            
            LOGGER.info("[HYGIENE] Worker {} findLivingRoomSpotForFloor RESULT: activity={}, spot={}, jukebox={}, window={}",
                this.worker.getId(), this.waitingActivity, this.livingRoomSpot, this.targetJukebox, this.targetWindowSpot);
        }
    }

    /** Intenta asignar al worker como operador de jukebox (jukebox y gabinete en el piso 0, o si no en el piso 1).
     *  Solo el primer worker que encuentra un jukebox sin operador y sin música lo opera.
     *  Si un operador previo soltó el rol, cualquier otro worker puede tomarlo.
     */
    private boolean tryAssignJukeboxOperator(VillagersHomeBlockEntity home) {
        // The key is per home, so the operator checks below cover all floors.
        long key = homeMusicKey(homePos);
        // Skip si la música ya está sonando en esta casa
        if (musicPlayingByHome.contains(key)) return false;

        // Another recorded operator blocks assignment, but a worker already recorded as operator
        // may be assigned again.
        UUID currentOperator = jukeboxOperatorByHome.get(key);
        if (currentOperator != null && !currentOperator.equals(this.worker.getUUID())) {
            return false; // Ya hay otro operador
        }

        BlockPos jukebox = null;
        BlockPos cabinet = null;
        int targetFloor = 0;
        
        // Primero buscar en el piso 0 (planta baja)
        jukebox = home.getJukeboxPosForFloor(0);
        cabinet = home.getRecordCabinetPosForFloor(0);
        
        // Si piso 0 no tiene, buscar en el piso 1
        if (jukebox == null || cabinet == null) {
            // Floor 0 is used when it has both a jukebox and a cabinet, otherwise floor 1 when it
            // has both. targetFloor stays 0 unless floor 1 supplied the pair.
            jukebox = home.getJukeboxPosForFloor(1);
            cabinet = home.getRecordCabinetPosForFloor(1);
            if (jukebox != null && cabinet != null) {
                targetFloor = 1;
            }
        }

        LOGGER.debug("[HYGIENE] Worker {} tryAssignJukeboxOperator: jukebox={}, cabinet={}, targetFloor={}, workerFloor={}",
            this.worker.getId(), jukebox, cabinet, targetFloor, this.floorIndex);

        // A missing jukebox or cabinet on both floors ends the attempt without touching the shared
        // maps.
        if (jukebox == null || cabinet == null) return false;

        // Si el jukebox YA tiene disco, no necesita operador
        Level level = this.worker.level();
        if (level == null) return false;

        // A disc already in the jukebox marks the home as playing without assigning anyone. This
        // also makes tryAssignJukeboxListener usable for the home.
        if (level.getBlockEntity(jukebox) instanceof JukeboxBlockEntity jbe && !jbe.getTheItem().isEmpty()) {
            musicPlayingByHome.add(key);
            LOGGER.info("[MORNING_HYGIENE] Worker {} found record already in jukebox, marking music as playing (no operator needed)",
                    this.worker.getId());
            return false;
        }

        // Sin discos en el gabinete no hay nada que operar
        if (level.getBlockEntity(cabinet) instanceof RecordCabinetBlockEntity cabinetEntity) {
            // An empty cabinet ends the attempt. If no RecordCabinetBlockEntity is at the cabinet
            // position, this check is skipped and assignment goes ahead.
            if (!cabinetEntity.hasDiscs()) {
                return false;
            }
        }
        
        // Asignarse como operador
        jukeboxOperatorByHome.put(key, this.worker.getUUID());
        // The operator and the game time are stored together, so the timeout in
        // tickWaitingInLivingRoom measures from this moment.
        operatorAssignedTick.put(key, this.worker.level().getGameTime());
        this.targetJukebox = jukebox;
        this.targetRecordCabinet = cabinet;
        this.targetJukeboxFloor = targetFloor;
        this.waitingActivity = WaitingActivity.OPERATING_JUKEBOX;
        
        // Si el jukebox está en otro piso, primero ir a la escalera
        if (targetFloor != this.floorIndex && home.needsStaircaseForNavigation(this.floorIndex, targetFloor)) {
            // The staircase detour is used only when the floors differ and the home reports that a
            // staircase is needed. Otherwise the worker walks straight to the cabinet.
            this.targetStaircaseWaypoint = home.getStaircaseWaypointForFloor(this.floorIndex);
            this.jukeboxSubPhase = -1; // -1 = ir a la escalera primero
            LOGGER.info("[MORNING_HYGIENE] Worker {} needs to use staircase at {} to reach jukebox on floor {}",
                this.worker.getId(), this.targetStaircaseWaypoint, targetFloor);
        } else {
            this.targetStaircaseWaypoint = null;
            this.jukeboxSubPhase = 0; // 0 = ir al cabinet estándar
        }
        this.actionTicks = 0;
        LOGGER.info("[MORNING_HYGIENE] Worker {} assigned as HOME jukebox operator (current floor {}, jukebox on floor {})",
            this.worker.getId(), this.floorIndex, targetFloor);
        return true;
    }

    private boolean tryAssignWindowSpot(VillagersHomeBlockEntity home) {
        // The home picks and reserves a window spot on this floor. A null result means none could
        // be reserved.
        BlockPos reserved = home.reserveWindowSpotForFloor(this.worker.getUUID(), this.floorIndex);
        if (reserved != null) {
            this.targetWindowSpot = reserved;
            this.waitingActivity = WaitingActivity.AT_WINDOW;
            LOGGER.debug("[MORNING_HYGIENE] Worker {} assigned to window spot {}", this.worker.getId(), reserved);
            return true;
        }
        return false;
    }

    private boolean tryAssignJukeboxListener(VillagersHomeBlockEntity home) {
        long key = homeMusicKey(homePos);
        // Listening needs music already playing in this home, excludes the recorded operator, and
        // uses the jukebox registered for the worker's own floor.
        if (!musicPlayingByHome.contains(key)) return false;
        UUID operator = jukeboxOperatorByHome.get(key);
        // No asignar como listener al operador original
        if (this.worker.getUUID().equals(operator)) return false;
        
        BlockPos jukebox = home.getJukeboxPosForFloor(this.floorIndex);
        if (jukebox == null) return false;
        
        // Reservar un cupo de oyente con una clave derivada de la posición del jukebox
        long listenerKey = jukebox.asLong() + 1000000L;
        // The listener slot is reserved in ChairReservationManager under a synthetic position
        // built from the jukebox's packed long plus 1000000: the high 32 bits become X, the low 32
        // bits become Y, and Z is 0. A null result means the slot is already held.
        BlockPos reserved = ChairReservationManager.reserve(
            new BlockPos((int)(listenerKey >> 32), (int)listenerKey, 0), this.worker.getUUID());
        if (reserved == null) return false;
        
        this.targetJukebox = jukebox;
        this.waitingActivity = WaitingActivity.LISTENING_TO_MUSIC;
        LOGGER.debug("[MORNING_HYGIENE] Worker {} assigned as jukebox listener", this.worker.getId());
        return true;
    }

    private void tryAssignChairSpot(VillagersHomeBlockEntity home) {
        List<BlockPos> spots = home.getLivingRoomWaitingSpotsForFloor(this.floorIndex);
        // Waiting spots are tried in list order, and the first one ChairReservationManager grants
        // becomes a sitting spot.
        for (BlockPos spot : spots) {
            BlockPos reserved = ChairReservationManager.reserve(spot, this.worker.getUUID());
            if (reserved != null) {
                this.livingRoomSpot = reserved;
                this.waitingActivity = WaitingActivity.SITTING;
                return;
            }
        }
        
        // NO hay sillas libres -> buscar posición segura de pie cerca del baño
        // Asegurarse de NO obstruir puertas de dormitorio/baño.
        Level level = this.worker.level();
        if (level == null) return;
        
        // 1. Recolectar todas las puertas de dormitorio y baño para evitar obstruirlas
        List<BlockPos> allDoors = new ArrayList<>();
        allDoors.addAll(home.getBedroomDoorSpots());
        allDoors.addAll(home.getBathroomDoorSpots());
        
        // 2. Buscar posición de pie cerca de un baño en el piso actual
        List<VillagersHomeBlockEntity.BathroomFixture> floorShowers = home.getShowersForFloor(this.floorIndex);
        if (!floorShowers.isEmpty()) {
            BlockPos bathroomPos = floorShowers.get(0).pos;
            // Intentar posiciones a 3-6 bloques del baño en direcciones cardinales
            for (int r = 3; r <= 6; r++) {
                // Radius is the outer loop, so all four directions at 3 blocks are tried before
                // any at 4. A candidate must be air over a solid block on the current floor.
                for (Direction dir : Direction.Plane.HORIZONTAL) {
                    BlockPos candidate = bathroomPos.relative(dir, r);
                    if (level.getBlockState(candidate).isAir()
                            && level.getBlockState(candidate.below()).isSolid()
                            && home.getFloorForPosition(candidate) == this.floorIndex) { // debe estar en el piso actual
                        
                        // Verificar que no obstruye puertas
                        boolean blocksDoor = false;
                        // 2.1 blocks means a squared distance below 4.41. A cell two blocks
                        // straight from a door (4) is rejected, while one two blocks along and one
                        // across (5) is allowed.
                        for (BlockPos door : allDoors) {
                            // Distancia mínima a cualquier puerta
                            if (candidate.closerThan(door, 2.1)) { 
                                blocksDoor = true;
                                break;
                            }
                        }
                        
                        if (!blocksDoor) {
                            this.livingRoomSpot = candidate;
                            this.waitingActivity = WaitingActivity.STANDING;
                            LOGGER.debug("[MORNING_HYGIENE] Worker {} found safe standing spot at {}", this.worker.getId(), candidate);
                            return;
                        }
                    }
                }
            }
        }
        
        // 3. Fallback: cerca de la primera living room spot pero alejado de puertas
        if (!spots.isEmpty()) {
            BlockPos near = spots.get(0);
            // Direction is the outer loop here, so one direction is tried at 2, 3 and 4 blocks
            // before the next. No solid-block-below check is applied in this step.
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                for (int r = 2; r <= 4; r++) {
                    BlockPos candidate = near.relative(dir, r);
                    if (level.getBlockState(candidate).isAir()
                            && home.getFloorForPosition(candidate) == this.floorIndex) {
                        // Check door obstruction again
                        boolean blocksDoor = false;
                        for (BlockPos door : allDoors) {
                            if (candidate.closerThan(door, 2.1)) {
                                blocksDoor = true;
                                break;
                            }
                        }
                        if (!blocksDoor) {
                            this.livingRoomSpot = candidate;
                            this.waitingActivity = WaitingActivity.STANDING;
                            return;
                        }
                    }
                }
            }
        }
        
        // 4. Posición de pie junto a la base del homePos, ajustando Y al piso actual (5 bloques por piso).
        if (homePos != null) {
            for (int yOff = -1; yOff <= 1; yOff++) {
                // Floors are taken as 5 blocks apart above homePos. For floor 2 the tried heights
                // are 9, 10 and 11 above it, each 3 blocks out in the four directions.
                BlockPos floorBase = homePos.above((this.floorIndex * 5) + yOff);
                for (Direction dir : Direction.Plane.HORIZONTAL) {
                    BlockPos candidate = floorBase.relative(dir, 3);
                    if (level.getBlockState(candidate).isAir()
                            && level.getBlockState(candidate.below()).isSolid()) {
                        this.livingRoomSpot = candidate;
                        this.waitingActivity = WaitingActivity.STANDING;
                        return;
                    }
                }
            }
        }
        // Si no hay opción válida, NO asignar spot -> se quedará en su posición actual.
    }

    /** Verifica si el spot aún es una silla válida (ChairBlock/SittableDecorationBlock). */
    private boolean isValidSittingSpot(Level level, BlockPos pos) {
        if (level == null || pos == null) return false;
        // A spot stays valid while its block is a ChairBlock or SittableDecorationBlock;
        // reservations are not consulted.
        BlockState state = level.getBlockState(pos);
        Block block = state.getBlock();
        return block instanceof ChairBlock
            || block instanceof SittableDecorationBlock;
    }

    /** Verifica que el spot siga siendo un jukebox. */
    private boolean isValidJukeboxSpot(Level level, BlockPos pos) {
        if (level == null || pos == null) return false;
        BlockState state = level.getBlockState(pos);
        return state.getBlock() instanceof JukeboxBlock;
    }

    /** Verifica que junto al spot siga habiendo una ventana (pane de vidrio o iron bars). */
    private boolean isValidWindowSpot(Level level, BlockPos pos) {
        if (level == null || pos == null) return false;
        // El spot debe tener una pane de vidrio/iron bars adyacente
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            // Uses the same window test as tickWaitingAtWindow, so a spot is valid exactly when
            // that handler would find something to face.
            BlockPos adjacent = pos.relative(dir);
            BlockState state = level.getBlockState(adjacent);
            Block block = state.getBlock();
            if (block instanceof IronBarsBlock
                || block instanceof StainedGlassPaneBlock
                || block.getDescriptionId().contains("glass_pane")) {
                return true;
            }
        }
        return false;
    }

    private BlockPos getShowerApproachPos() {
        // Returns the cell the shower faces, or the shower position itself when it has no FACING
        // property or no level is available.
        if (this.targetShower == null || this.worker.level() == null) return targetShower;
        BlockState showerState = this.worker.level().getBlockState(targetShower);
        if (showerState.hasProperty(ShowerBlock.FACING)) {
            Direction facing = showerState.getValue(ShowerBlock.FACING);
            return targetShower.relative(facing);
        }
        return targetShower;
    }

    private BlockPos getToiletStandPos() {
        // Same rule as the shower: the cell on the toilet's facing side, or the toilet itself
        // without FACING. The worker walks here before being seated on the toilet.
        if (this.targetToilet == null || this.worker.level() == null) return targetToilet;
        BlockState toiletState = this.worker.level().getBlockState(targetToilet);
        if (toiletState.hasProperty(HorizontalDirectionalBlock.FACING)) {
            Direction facing = toiletState.getValue(HorizontalDirectionalBlock.FACING);
            return targetToilet.relative(facing);
        }
        return targetToilet;
    }

    private BlockPos getSinkStandPos() {
        // Same rule again for the sink, using the generic horizontal FACING property.
        if (this.targetSink == null || this.worker.level() == null) return targetSink;
        BlockState sinkState = this.worker.level().getBlockState(targetSink);
        if (sinkState.hasProperty(HorizontalDirectionalBlock.FACING)) {
            Direction facing = sinkState.getValue(HorizontalDirectionalBlock.FACING);
            return targetSink.relative(facing);
        }
        return targetSink;
    }

    /**
     * Busca un fixture (shower/toilet/sink) en el piso ACTUAL.
     * Si no hay en el piso actual, toma el más cercano en cualquier piso (cruzando pisos).
     */
    private BlockPos findFixtureOnFloor(String type) {
        // Takes a fixture type string. An unrecognised type gives an empty list on both lookups
        // and therefore returns null.
        Level level = this.worker.level();
        if (level == null || this.homePos == null) return null;
        if (!(level.getBlockEntity(this.homePos) instanceof VillagersHomeBlockEntity home)) return null;
        
        // Primero buscar en el piso actual
        List<VillagersHomeBlockEntity.BathroomFixture> fixtures = switch (type) {
            case "shower" -> home.getShowersForFloor(this.floorIndex);
            case "toilet" -> home.getToiletsForFloor(this.floorIndex);
            case "sink" -> home.getSinksForFloor(this.floorIndex);
            default -> List.of();
        };
        
        // Si no hay en el piso actual, buscar en CUALQUIER piso (cruzar pisos es válido)
        if (fixtures.isEmpty()) {
            fixtures = switch (type) {
                case "shower" -> home.getShowers();
                case "toilet" -> home.getToilets();
                case "sink" -> home.getSinks();
                default -> List.of();
            };
        }
        
        // Buscar el más cercano al worker
        BlockPos closest = null;
        double closestDist = Double.MAX_VALUE;
        // Distance is squared block distance to the worker's current cell. On a tie the first
        // listed fixture wins, because the comparison is strict.
        for (VillagersHomeBlockEntity.BathroomFixture f : fixtures) {
            double dist = f.pos.distSqr(this.worker.blockPosition());
            if (dist < closestDist) { closestDist = dist; closest = f.pos; }
        }
        
        // Si el fixture está en otro piso, loguear
        if (closest != null) {
            int targetFloor = home.getFloorForPosition(closest);
            if (targetFloor != this.floorIndex) {
                LOGGER.debug("[MORNING_HYGIENE] Worker {} crossing floor from {} to {} for fixture {}",
                    this.worker.getId(), this.floorIndex, targetFloor, type);
            }
        }
        
        return closest;
    }

    private void tryOpenNearbyDoor(BlockPos doorPos) {
        if (doorPos == null || this.worker.level() == null) return;
        Level level = this.worker.level();
        BlockState state = level.getBlockState(doorPos);

        // Soporte puertas batientes propias
        if (state.getBlock() instanceof AbstractSwingDoorBlock swingDoor) {
            // Custom swing doors open through their own openDoor. Vanilla doors are set OPEN with
            // flag 10, which combines client update (2) and immediate update (8) without the
            // neighbour-update bit (1).
            swingDoor.openDoor(level, doorPos);
            LOGGER.debug("[HYGIENE] Worker {} opened custom swing door at {}", this.worker.getId(), doorPos);
        } 
        // Soporte puertas vanilla
        else if (state.getBlock() instanceof DoorBlock) {
            if (state.hasProperty(BlockStateProperties.OPEN) && 
                !state.getValue(BlockStateProperties.OPEN)) {
                level.setBlock(doorPos, state.setValue(BlockStateProperties.OPEN, true), 10);
                LOGGER.debug("[HYGIENE] Worker {} opened vanilla door at {}", this.worker.getId(), doorPos);
            }
        } else {
            // When the given position holds no door, the four horizontal neighbours are checked
            // and the first door found is handled. A vanilla door that is already open still ends
            // the scan.
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                BlockPos nearbyPos = doorPos.relative(dir);
                BlockState nearbyState = level.getBlockState(nearbyPos);
                if (nearbyState.getBlock() instanceof AbstractSwingDoorBlock swingDoor) {
                    swingDoor.openDoor(level, nearbyPos);
                    LOGGER.debug("[HYGIENE] Worker {} opened nearby custom swing door at {}", this.worker.getId(), nearbyPos);
                    return;
                } else if (nearbyState.getBlock() instanceof DoorBlock) {
                    if (nearbyState.hasProperty(BlockStateProperties.OPEN) && 
                        !nearbyState.getValue(BlockStateProperties.OPEN)) {
                        level.setBlock(nearbyPos, nearbyState.setValue(BlockStateProperties.OPEN, true), 10);
                        LOGGER.debug("[HYGIENE] Worker {} opened nearby vanilla door at {}", this.worker.getId(), nearbyPos);
                    }
                    return;
                }
            }
        }
    }

    /** Escanea 3x3 bloques alrededor del worker, a la altura de pies y cabeza, para abrir puertas cerradas. */
    private void tryOpenNearbyDoorsWhileWalking() {
        if (this.worker.level() == null) return;
        Level level = this.worker.level();
        BlockPos workerPos = this.worker.blockPosition();
        // Covers 18 cells: a 3 by 3 square at foot height and another at head height. Each closed
        // door found is opened, and open doors are left alone.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                for (int dy = 0; dy <= 1; dy++) { // y0 = pies, y1 = cabeza
                    BlockPos checkPos = workerPos.offset(dx, dy, dz);
                    BlockState state = level.getBlockState(checkPos);
                    if (state.getBlock() instanceof AbstractSwingDoorBlock swingDoor) {
                        if (state.hasProperty(AbstractSwingDoorBlock.OPEN) &&
                            !state.getValue(AbstractSwingDoorBlock.OPEN)) {
                            swingDoor.openDoor(level, checkPos);
                        }
                    } else if (state.getBlock() instanceof DoorBlock) {
                        if (state.hasProperty(BlockStateProperties.OPEN) &&
                            !state.getValue(BlockStateProperties.OPEN)) {
                            level.setBlock(checkPos, state.setValue(BlockStateProperties.OPEN, true), 10);
                        }
                    }
                }
            }
        }
    }

    private boolean navigateIndoor(BlockPos target, double speed) {
        if (target == null) {
            LOGGER.warn("[NAV] navigateIndoor called with null target for worker {}", this.worker.getId());
            return false;
        }
        // Vanilla navigation and smart navigation are both stopped first so only the new indoor
        // waypoint command drives the worker. The router's success flag is returned to the caller.
        if (!this.worker.getNavigation().isDone()) this.worker.getNavigation().stop();
        this.worker.stopSmartNavigation();
        boolean success = NavigationCommandRouter.moveToIndoorWaypoint(this.worker, target, speed);
        if (!success) {
            LOGGER.debug("[NAV] Worker {} failed to create path to {}, workerPos={}",
                this.worker.getId(), target, this.worker.blockPosition());
        }
        return success;
    }

    private boolean isIndoorNavigationDone() {
        // Handlers call navigateIndoor only when this is true, so a running path is not replaced
        // every tick. Stopping navigation elsewhere makes it true and leads to a fresh path.
        return this.worker.getNavigation().isDone();
    }

    private boolean isIndoorNavigating() {
        return !this.worker.getNavigation().isDone() && this.worker.getNavigation().isInProgress();
    }

}
