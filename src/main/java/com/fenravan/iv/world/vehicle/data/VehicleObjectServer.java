package com.fenravan.iv.world.vehicle.data;

import com.fenravan.iv.net.handler.VehicleInputPacketHandler;
import com.fenravan.iv.world.entity.vehicle.VehicleMountingEntity;
import com.fenravan.iv.world.vehicle.VehicleRegistry;
import com.fenravan.iv.world.vehicle.chunk.VehicleChunkManager;
import com.fenravan.iv.world.vehicle.exception.VehicleException;
import com.fenravan.iv.world.vehicle.exception.VehiclePhysicsException;
import com.fenravan.iv.world.vehicle.exception.VehiclePlayerSyncException;
import com.fenravan.iv.world.vehicle.interaction.VehicleBlockLogic;
import com.fenravan.iv.world.vehicle.mesh.VehicleGeometryCache;
import com.fenravan.iv.world.vehicle.physics.VehicleBodyBroadphase;
import com.fenravan.iv.world.vehicle.physics.VehicleMotionEngine;
import com.fenravan.iv.world.vehicle.physics.VehiclePoseSyncPolicy;
import com.fenravan.iv.world.vehicle.physics.VehicleWorldCollision;
import com.fenravan.iv.world.vehicle.player.PlayerVehicleData;
import com.fenravan.iv.world.vehicle.throttle.ThrottleManager;
import com.fenravan.iv.world.vehicle.transform.VehicleTransform;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VehicleObjectServer extends VehicleObject{
    private static final Logger LOGGER = LoggerFactory.getLogger(VehicleObjectServer.class);
    private final ServerLevel serverLevel;
    private final VehicleMotionEngine motionEngine;
    private final VehicleWorldCollision worldCollision = new VehicleWorldCollision();
    
    // Block logic for engine, suspension, and steering
    private final VehicleBlockLogic blockLogic;
    
    public VehicleBlockLogic getBlockLogic() {
        return blockLogic;
    }

    private final ThrottleManager throttleManager;
    // Driver tracking
    private volatile UUID currentDriver; // volatile for thread safety
    private long lastDriverSyncTime;
    
    // Players on this vehicle
    private final Map<UUID, PlayerVehicleData> playersOnVehicle;
    
    private int ticksExisted = 0;
    private long lastSimulatedTick = Long.MIN_VALUE;
    private long lastSlowDiagnosticTick = Long.MIN_VALUE;
    private long lastDebugSnapshotTick = Long.MIN_VALUE;
    private final VehiclePoseSyncPolicy poseSync = new VehiclePoseSyncPolicy();

    // Track when players last touched the vehicle for careful sync
    private final java.util.Map<UUID, Long> lastPlayerTouchTick = new java.util.concurrent.ConcurrentHashMap<>();
    private static final int PLAYER_GRACE_PERIOD_TICKS = 20; // 1 second grace period

    public VehicleObjectServer(VehicleData data, ServerLevel serverLevel) {
        super(data);
        this.serverLevel = serverLevel;
        this.blockLogic = new VehicleBlockLogic(this);
        // Starting the sync clock at construction means the first periodic driver cache refresh
        // happens no sooner than one second later.
        this.lastDriverSyncTime = System.currentTimeMillis();
        this.playersOnVehicle = new ConcurrentHashMap<>();
        VehicleTransform referencePose = data.getTransform();
        VehicleTransform simulationPose = new VehicleTransform(referencePose);
        this.motionEngine = new VehicleMotionEngine(data, simulationPose);
        
        BlockPos enginePos = data.getEngineBlockPos();
        // With no engine position, throttleManager stays null and updatePhysics applies zero
        // forward force.
        if (enginePos != null) {
            // Pass VehicleData to ThrottleManager for caching
            this.throttleManager = new ThrottleManager(serverLevel, enginePos, data.getEngineType(), data);
            LOGGER.info("Created ThrottleManager for engine at {} with VehicleData cache", enginePos);
        } else {
            this.throttleManager = null;
            LOGGER.warn("No engine position set for vehicle {}", data.getName());
        }

        LOGGER.info("Created ServerVehicleObject for: {} with sectioned collision and own motion engine", data.getName());
    }

    @Override
    public void onLoad() {
        this.data.setLoaded(true);
        VehicleBodyBroadphase.track(this);
        this.setActive(true);

        // Brings the motion engine's center coordinate in line with VehicleData before the
        // geometry is prepared. Counters are reset so the first tick after loading is never
        // skipped as a repeat tick.
        ensureCenterCoordSynchronized();
        this.ticksExisted = 0;
        this.lastSimulatedTick = Long.MIN_VALUE;
        this.lastDebugSnapshotTick = Long.MIN_VALUE;
        VehicleGeometryCache.prepare(this.serverLevel, this.data.getChunkManager());
        LOGGER.info("Loaded sectioned vehicle {}", data.getName());
    }

    @Override
    public void onUnload() {
        this.data.setLoaded(false);
        VehicleBodyBroadphase.untrack(this);
        // Drops the cached geometry for this chunk manager. A later onLoad or isPhysicsReady call
        // will prepare it again.
        VehicleGeometryCache.forget(this.data.getChunkManager());
        this.setActive(false);
    }

    public boolean isPhysicsReady() {
        // Not a pure query: it calls prepare, which may build geometry. tick() calls it after an
        // explicit prepare on the same tick.
        return VehicleGeometryCache.prepare(this.serverLevel, this.data.getChunkManager()) != null;
    }

    public boolean shouldSynchronizePose(long tick) {
        VehicleTransform pose = this.data.getTransform();
        // Squared-length threshold 1e-4 means a speed of 0.01 blocks per tick, or 0.01 radians per
        // tick for rotation, before the vehicle counts as moving.
        boolean moving = pose.getVelocity().lengthSquared() > 1.0E-4
                || pose.getAngularVelocity().lengthSquared() > 1.0E-4;
        // Counts as driven if either the cached driver or pilot control is set, so the policy can
        // tell driven vehicles apart from idle ones.
        return this.poseSync.shouldSend(tick, moving,
                this.currentDriver != null || this.data.isPilotControlled());
    }
    
    /**
     * Ensure centerCoord is synchronized between VehicleData and the motion engine's transform
     */
    public void ensureCenterCoordSynchronized() {
        VehicleTransform transform = motionEngine.getTransform();
        // Only the center coordinate is copied. Position, rotation and velocities are left
        // unchanged.
        transform.setCenterCoord(data.getTransform().getCenterCoord());
    }
    
    @Override
    public void tick() {
        // Runs at most once per game tick, and only on the server thread
        if (!this.serverLevel.getServer().isSameThread()
                || this.lastSimulatedTick == this.serverLevel.getGameTime()) {
            return;
        }
        // Stored before the active check, so an inactive vehicle still uses up this tick and a
        // second call in the same tick returns early.
        this.lastSimulatedTick = this.serverLevel.getGameTime();

        if (!this.isActive) {
            LOGGER.warn("🔴 VehicleObjectServer.tick() called but vehicle is NOT ACTIVE! ID: {}", this.getData().getId());
            return;
        }
        long tickStarted = System.nanoTime();
        ticksExisted++;
        
        // Validate driver input
        VehicleInputPacketHandler.validateDriverInput(this);
        
        // Tick block logic
        blockLogic.tick(this.serverLevel.getGameTime());

        VehicleGeometryCache.prepare(this.serverLevel, this.data.getChunkManager());
        VehicleBodyBroadphase.moved(this);

        boolean debugSnapshot = shouldLogTickSnapshot(this.lastSimulatedTick);
        if (debugSnapshot) {
            LOGGER.debug("VehicleObjectServer.tick() - Vehicle: {}, throttle={}, steering={}, ticksExisted={}",
                    getData().getName(), getData().getThrottle(), getData().getSteering(), ticksExisted);
        }

        // Record update time
        long now = System.currentTimeMillis();
        lastUpdateTime = now;
        
        // Any failure other than a player-sync error sets the vehicle inactive, so later ticks
        // return at the active check until something reactivates it. Player-sync failures are only
        // logged, and the vehicle keeps running.
        try {
            // Until the section geometry is prepared, neither physics path runs, so the pose stays
            // frozen. Driver sync and mount pose updates still run every tick.
            if (isPhysicsReady()) {
                if (data.isPilotControlled()) {
                    // 0.05 seconds is one tick at 20 ticks per second. The step is fixed and does
                    // not use measured wall time.
                    updatePilotControlledMovement(0.05F);
                } else {
                    updatePhysics(0.05F);
                }
            } else if (debugSnapshot) {
                LOGGER.debug("Vehicle {} waits for current section geometry", this.getData().getName());
            }
            
            // Sync driver state and update player positions
            syncDriver();
            VehicleMountingEntity.updateVehiclePose(this);
            
        } catch (VehiclePhysicsException e) {
            // Physics calculation failed - deactivate vehicle to prevent runaway state
            LOGGER.error("Physics calculation failed for vehicle {} (deactivating): {}",
                    getData().getName(), e.getMessage());
            this.setActive(false);
        } catch (VehiclePlayerSyncException e) {
            // Player sync failed - log but don't deactivate
            LOGGER.warn("Player sync failed during tick for {} (non-critical): {}",
                    getData().getName(), e.getMessage());
        } catch (VehicleException e) {
            // Generic vehicle exception - deactivate to be safe
            LOGGER.error("Vehicle error during tick for {} (deactivating): {}",
                    getData().getName(), e.getMessage());
            this.setActive(false);
        } catch (Exception e) {
            // Unexpected error - log and deactivate
            LOGGER.error("Unexpected error in vehicle tick for {}", getData().getName(), e);
            this.setActive(false);
        } finally {
            long elapsed = System.nanoTime() - tickStarted;
            long tick = this.serverLevel.getGameTime();
            // Logs only ticks slower than 50 ms (one 20 Hz tick), at most once per 100 game ticks.
            // A game time lower than the last logged tick, as after a time reset, counts as due at
            // once rather than waiting 100 ticks.
            if (elapsed > 50_000_000L
                    && (this.lastSlowDiagnosticTick == Long.MIN_VALUE
                        || tick < this.lastSlowDiagnosticTick
                        || tick - this.lastSlowDiagnosticTick >= 100L)) {
                this.lastSlowDiagnosticTick = tick;
                LOGGER.warn("Slow vehicle tick: id={}, dimension={}, blocks={}, sections={}, elapsedMs={}, collision={}",
                        this.data.getId(), this.serverLevel.dimension().location(),
                        this.data.getBlockCount(), this.data.getChunkManager().getSectionKeys().size(),
                        elapsed / 1_000_000.0D, this.worldCollision.getLastHoldReason());
            }
        }
    }

    private boolean shouldLogTickSnapshot(long tick) {
        if (!LOGGER.isDebugEnabled()) {
            return false;
        }
        // One snapshot per 100 ticks. If the tick goes backwards, a new snapshot is allowed at
        // once instead of being held back.
        if (this.lastDebugSnapshotTick != Long.MIN_VALUE
                && tick >= this.lastDebugSnapshotTick
                && tick - this.lastDebugSnapshotTick < 100L) {
            return false;
        }
        // Updated only when a snapshot is taken, so the 100-tick window counts from the last
        // logged tick and not from the last call.
        this.lastDebugSnapshotTick = tick;
        return true;
    }
    
    @Override
    public void updatePhysics(float deltaTime) {
        VehicleTransform pose = motionEngine.getTransform();
        // The pre-step snapshot gives collision resolution a pose to fall back to or sweep from.
        // It has to be taken before the motion engine changes the pose.
        VehicleTransform before = pose.snapshot();

        // Vehicle-local driver vector; braking clears it.
        Vector3d driverInput = getPlayerInputAsVector();
        if (data.isBrake()) {
            // Braking clears steering and vertical input as well as throttle, so the thrust
            // request and the motion update both see zero input.
            driverInput.zero();
        }

        // Without a ThrottleManager there is no thrust.
        double forwardForce = (throttleManager == null)
                ? 0.0
                : throttleManager.requestThrust(driverInput, deltaTime);

        motionEngine.update(deltaTime, driverInput, forwardForce, data.isBrake());

        // Collision is resolved on the engine's own transform, and only then is the result
        // published, so VehicleData never holds an unresolved pose.
        worldCollision.resolve(serverLevel, data.getChunkManager(), before, pose);
        publishPose(pose);
    }

    private void updatePilotControlledMovement(float deltaTime) {
        // Pilot-controlled vehicles integrate VehicleData's transform directly and copy the result
        // back into the motion engine, the reverse of updatePhysics. This keeps the engine from
        // drifting when it takes over again.
        VehicleTransform pose = data.getTransform();
        VehicleTransform before = pose.snapshot();
        // Explicit Euler step: position += velocity × dt. For example, a velocity of (4, 0, 0)
        // with dt 0.05 moves the vehicle 0.2 blocks along x.
        pose.setPosition(pose.getPosition().fma(deltaTime, pose.getVelocity()));
        worldCollision.resolve(serverLevel, data.getChunkManager(), before, pose);
        motionEngine.getTransform().setState(
                pose.getPosition(), pose.getRotation(), pose.getVelocity(), pose.getAngularVelocity());
        publishPose(pose);
    }

    private void publishPose(VehicleTransform pose) {
        // Copy the simulated pose into VehicleData's transform.
        data.getTransform().setState(
                pose.getPosition(), pose.getRotation(), pose.getVelocity(), pose.getAngularVelocity());
        // Broadphase is told again after the pose changes, because the notice in tick() was sent
        // with the pose from before the step.
        VehicleBodyBroadphase.moved(this);
    }
    
    /**
     * Get player input as Vector3d (x, y, z).
     * 
     * @return Vector3d representing input
     * - x: Steering
     * - y: Vertical
     * - z: Throttle
     */
    private Vector3d getPlayerInputAsVector() {
        return new Vector3d(data.getSteering(), data.getVertical(), data.getThrottle());
    }
    
    /**
     * Remove a player from this vehicle
     * Also removes player from VehicleRegistry cache and restores gravity
     */
    public void removePlayer(UUID playerUUID) {
        playersOnVehicle.remove(playerUUID);

        // Also remove from player → vehicle cache
        VehicleRegistry.getInstance().unmapPlayerFromVehicle(playerUUID);

        // VehicleRegistry is unmapped even if the player is offline. Gravity and abilities are
        // restored only for a player currently online.
        ServerPlayer player = this.serverLevel.getServer().getPlayerList().getPlayer(playerUUID);
        if (player != null) {
            // Restore player to normal physics mode
            player.setNoGravity(false);
            // Resend abilities if in creative with flight allowed
            if (player.isCreative() && player.getAbilities().mayfly) {
                player.onUpdateAbilities();
            }
        }

        LOGGER.info("Removed player {} from vehicle {} - abilities restored", playerUUID, data.getName());
    }
    
    // ========== DRIVER SYNC ==========
    
    /**
     * Sync driver state periodically
     */
    private void syncDriver() {
        UUID actualDriver = data.getDriverUUID();

        if (actualDriver == null) {
            // Only reset input, not velocity. Let velocity decay naturally.
            this.currentDriver = null;
            // Inputs are written only when one is non-zero, so the reset and its log line happen
            // once after the driver leaves, not every tick. The brake is cleared only on that same
            // path.
            if (data.getThrottle() != 0.0f || data.getSteering() != 0.0f || data.getVertical() != 0.0f) {
                data.setThrottle(0.0f);
                data.setSteering(0.0f);
                data.setVertical(0.0f);
                data.setBrake(false);
                LOGGER.debug("No driver - reset vehicle input to zero (velocity preserved for decay)");
            }

            // Gradually reduce angular velocity to prevent infinite spinning
            Vector3d angVel = data.getTransform().getAngularVelocity();
            if (angVel != null && angVel.lengthSquared() > 0.0001) {
                // Per-tick factor 0.95. At that rate angular velocity halves in about 14 ticks
                // (0.95^14 ≈ 0.49). The test compares the squared length with 1e-4, so it snaps to
                // zero once the magnitude falls below 0.01.
                angVel.mul(0.95); // Dampen 5% per tick
                if (angVel.lengthSquared() < 0.0001) {
                    angVel.set(0, 0, 0);
                }
            }
        } else {
            // Update currentDriver cache periodically
            if (System.currentTimeMillis() - lastDriverSyncTime > 1000) {
                this.currentDriver = actualDriver;
                lastDriverSyncTime = System.currentTimeMillis();
                LOGGER.debug("Driver {} synced for vehicle {}", actualDriver, data.getName());
            }
        }
    }
    
    /**
     * Set a new driver
     */
    public void setDriver(Player player) {
        UUID playerUUID = player.getUUID();
        data.setDriverUUID(playerUUID);
        this.currentDriver = playerUUID;
        this.lastDriverSyncTime = System.currentTimeMillis();
        LOGGER.info("Set driver {} for vehicle {} (currentDriver={})", 
            player.getName().getString(), data.getName(), this.currentDriver);
    }
    
    /**
     * Remove the current driver
     */
    public void removeDriver() {
        data.setDriverUUID(null);
        this.currentDriver = null;
        // Only reset input, not velocity.
        data.setThrottle(0.0f);
        data.setSteering(0.0f);
        data.setVertical(0.0f);
        data.setBrake(false);
        data.setEngineRunning(false);
        LOGGER.info("Removed driver from vehicle {} - input reset to zero", data.getName());
    }
    
    // ========== GETTERS ==========
    
    public ServerLevel getServerLevel() { return serverLevel; }
    
    /**
     * Get the vehicle's own motion engine
     * This contains its own RigidBody and physics simulation
     */
    public VehicleMotionEngine getMotionEngine() { return motionEngine; }
    
    /**
     * Get the throttle manager (engine throttle control)
     */
    public ThrottleManager getThrottleManager() { return throttleManager; }
    
    public UUID getCurrentDriver() { return currentDriver; }
    
    /**
     * Get the vehicle's transform (position and rotation)
     */
    public VehicleTransform getTransform() {
        // This reads the rigid body's transform, while the motion code above reads the engine's
        // and VehicleData's transforms. Callers should not assume all three are the same object.
        return motionEngine.getRigidBody().getTransform();
    }
    
    /**
     * Get the vehicle's rotation (quaternion)
     */
    public Quaterniond getRotation() {
        VehicleTransform transform = getTransform();
        // Returns an identity rotation when there is no transform, so callers never receive null.
        return transform != null ? transform.getRotation() : new Quaterniond();
    }
    
    /**
     * Get the vehicle's velocity
     */
    public Vector3d getVelocity() {
        return getWorldVelocity();
    }
    
    /**
     * Get the tracked entity
     * For sectioned vehicles, there is no single tracked entity
     */
    @Nullable
    public Object getTrackedEntity() {
        return null;
    }
    
    /**
     * Get the vehicle's UUID
     */
    public UUID getVehicleId() {
        return data.getId();
    }
    
    public Map<UUID, PlayerVehicleData> getPlayersOnVehicle() { 
        // Returns a shallow copy. Changes to the map do not affect the roster, but the
        // PlayerVehicleData values are shared.
        return new HashMap<>(playersOnVehicle); 
    }
    
    /**
     * Record a player's contact with the vehicle at the current game tick
     */
    public void recordPlayerContact(UUID playerUUID) {
        lastPlayerTouchTick.put(playerUUID, serverLevel.getGameTime());
    }
    
    /**
     * Check if player should still receive vehicle sync based on recent contact
     * Players get a grace period after touching the vehicle to receive continuous updates
     */
    public boolean shouldStillSyncPlayer(UUID playerUUID) {
        Long lastTouch = lastPlayerTouchTick.get(playerUUID);
        if (lastTouch == null) {
            return false; // Never touched, no sync
        }
        
        // Player touched recently - keep syncing for grace period
        long ticksSinceTouch = serverLevel.getGameTime() - lastTouch;
        // Inclusive: a touch at tick 100 keeps syncing up to and including tick 120.
        return ticksSinceTouch <= PLAYER_GRACE_PERIOD_TICKS;
    }
    
    /**
     * Cleanup old touch entries (call periodically)
     */
    public void cleanupOldTouchEntries() {
        long currentTick = serverLevel.getGameTime();
        lastPlayerTouchTick.entrySet().removeIf(entry -> 
            currentTick - entry.getValue() > PLAYER_GRACE_PERIOD_TICKS * 2
        );
    }
    
    /**
     * Check if a player is on this vehicle
     */
    public boolean hasPlayer(UUID playerUUID) {
        return playersOnVehicle.containsKey(playerUUID);
    }
    
    /**
     * Get player data for a specific player
     */
    public PlayerVehicleData getPlayerData(UUID playerUUID) {
        return playersOnVehicle.get(playerUUID);
    }
    
    /**
     * Add a player to this vehicle
     */
    public void addPlayer(UUID playerUUID, Vector3d localPosition) {
        // Ensure centerCoord is synchronized before adding player
        ensureCenterCoordSynchronized();

        // `localPosition` is vehicle-space; it is stored offset by the vehicle's center coordinate.
        PlayerVehicleData playerData = new PlayerVehicleData(playerUUID, data.getId(), new Vector3d(localPosition).add(data.getTransform().getCenterCoord()));
        // Replaces any existing entry for this player, so adding twice simply resets their
        // position.
        playersOnVehicle.put(playerUUID, playerData);

        // Add to player → vehicle cache
        VehicleRegistry.getInstance().mapPlayerToVehicle(playerUUID, this);

        ServerPlayer player = this.serverLevel.getServer().getPlayerList().getPlayer(playerUUID);
        if (player != null) {
            // Disable flight before teleporting and setting velocity
            if (player.getAbilities().flying) {
                player.getAbilities().flying = false;
                player.onUpdateAbilities();
            }

            // Teleport player to their world position on the vehicle
            Vector3d vehicleWorldPos = getPlayerWorldPosition(playerUUID);
            if (vehicleWorldPos != null) {
                // Keeps the player's current yaw and pitch; only the position changes.
                player.connection.teleport(
                    vehicleWorldPos.x,
                    vehicleWorldPos.y,
                    vehicleWorldPos.z,
                    player.getYRot(),
                    player.getXRot()
                );
                LOGGER.info("✅ Teleported player {} to vehicle world position: ({}, {}, {})",
                    player.getName().getString(),
                    String.format("%.2f", vehicleWorldPos.x),
                    String.format("%.2f", vehicleWorldPos.y),
                    String.format("%.2f", vehicleWorldPos.z));
            }

            // Stop player movement completely
            player.setDeltaMovement(0, 0, 0);
            player.fallDistance = 0;
            // Marks the player as on the ground at once, ahead of the next physics update.
            player.setOnGround(true);

            LOGGER.info("✅ Added player {} to vehicle {} at vehicle-space position ({}, {}, {})",
                player.getName().getString(), data.getName(),
                String.format("%.2f", localPosition.x),
                String.format("%.2f", localPosition.y),
                String.format("%.2f", localPosition.z));
        } else {
            LOGGER.info("Added player {} to vehicle {} (player not found)", playerUUID, data.getName());
        }
    }

    /**
     * Add a player with free movement (velocity based, not position locked)
     */
    public void addPlayerWithFreeMovement(UUID playerUUID, Vector3d localPosition) {
        // Ensure centerCoord is synchronized before adding player
        ensureCenterCoordSynchronized();

        // `localPosition` is vehicle-space; it is stored offset by the vehicle's center coordinate.
        PlayerVehicleData playerData = new PlayerVehicleData(playerUUID, data.getId(), new Vector3d(localPosition).add(data.getTransform().getCenterCoord()), true);
        playersOnVehicle.put(playerUUID, playerData);

        // Add to player → vehicle cache
        VehicleRegistry.getInstance().mapPlayerToVehicle(playerUUID, this);

        ServerPlayer player = this.serverLevel.getServer().getPlayerList().getPlayer(playerUUID);
        if (player != null) {
            // Disable flight before teleporting and setting velocity
            if (player.getAbilities().flying) {
                player.getAbilities().flying = false;
                player.onUpdateAbilities();
            }

            // Teleport player to their world position on the vehicle
            Vector3d vehicleWorldPos = getPlayerWorldPosition(playerUUID);
            if (vehicleWorldPos != null) {
                player.connection.teleport(
                    vehicleWorldPos.x,
                    vehicleWorldPos.y,
                    vehicleWorldPos.z,
                    player.getYRot(),
                    player.getXRot()
                );
                LOGGER.info("✅ Teleported player {} to vehicle world position (free movement): ({}, {}, {})",
                    player.getName().getString(),
                    String.format("%.2f", vehicleWorldPos.x),
                    String.format("%.2f", vehicleWorldPos.y),
                    String.format("%.2f", vehicleWorldPos.z));
            }

            // Stop velocity
            player.setDeltaMovement(0, 0, 0);
            player.fallDistance = 0;
            player.setOnGround(true);

            LOGGER.info("Added player {} to vehicle {} with FREE MOVEMENT - VELOCITY based!",
                player.getName().getString(), data.getName());
        } else {
            LOGGER.info("Added player {} to vehicle {} with FREE MOVEMENT (player not found)", playerUUID, data.getName());
        }
    }

    /**
     * Update player position on vehicle
     */
    public void updatePlayerPosition(UUID playerUUID, Vector3d localPosition) {
        PlayerVehicleData playerData = playersOnVehicle.get(playerUUID);
        if (playerData != null) {
            playerData.updatePositionInVehicle(localPosition);
        }
    }
    
    /**
     * Update player head rotation
     */
    public void updatePlayerHeadRotation(UUID playerUUID, float yawDeg, float pitchDeg) {
        PlayerVehicleData playerData = playersOnVehicle.get(playerUUID);
        if (playerData != null) {
            playerData.updateEyeRotation(yawDeg, pitchDeg);
        }
    }


    /**
     * Get player's world position on vehicle
     */
    @Nullable
    public Vector3d getPlayerWorldPosition(UUID playerUUID) {
        PlayerVehicleData playerData = playersOnVehicle.get(playerUUID);
        if (playerData == null) return null;
        
        VehicleTransform transform = data.getTransform();
        // Stored player coordinates are in vehicle space; transform them to world space.
        Vector3d vehicleSpacePos = playerData.getPositionInVehicle();
        // Uses VehicleData's transform, so the result matches the last published pose rather than
        // the engine's mid-step state.
        Vector3d worldPos = transform.transformPositionShipToWorld(vehicleSpacePos);

        // Debug logging for pilot-controlled vehicles
        if (data.isPilotControlled() && data.getChunkManager() != null) {
            Vector3d vehiclePos = transform.getPosition();
            Vector3d centerCoord = data.getChunkManager().getVehicleCenter();
            if (centerCoord != null) {
                LOGGER.debug("getPlayerWorldPosition: vehiclePos=({},{},{}), centerCoord=({},{},{}), shipPos=({},{},{}), result=({},{},{})",
                    String.format("%.2f", vehiclePos.x), String.format("%.2f", vehiclePos.y), String.format("%.2f", vehiclePos.z),
                    String.format("%.2f", centerCoord.x), String.format("%.2f", centerCoord.y), String.format("%.2f", centerCoord.z),
                    String.format("%.2f", vehicleSpacePos.x), String.format("%.2f", vehicleSpacePos.y), String.format("%.2f", vehicleSpacePos.z),
                    String.format("%.2f", worldPos.x), String.format("%.2f", worldPos.y), String.format("%.2f", worldPos.z));
            }
        }

        return worldPos;
    }
    
    public boolean isLoaded() { return data.isLoaded(); }
    
    @Override
    public String toString() {
        VehicleChunkManager cm = data.getChunkManager();
        return "VehicleObjectServer{" +
                "vehicle=" + data.getName() +
                ", pos=" + data.getTransform().getPosition() +
                ", vel=" + data.getTransform().getVelocity() +
                ", driver=" + currentDriver +
                ", vehicleChunks=" + (cm != null ? cm.getChunkCount() : 0) +
                ", vehicleBlocks=" + (cm != null ? cm.getTotalBlocks() : 0) +
                '}';
    }
    
    /**
     * Recalculate mass based on block count
     * Useful when blocks are added or removed
     */
    public void recalculateMass() {
        int blockCount = data.getBlockCount();
        double newMass = VehicleMotionEngine.massForBlockCount(blockCount);
        data.setMass(newMass);
        
        // Also update the rigid body mass
        motionEngine.getRigidBody().setMassAndDimensions(newMass, data.getChunkManager().getDimensions());
        
        LOGGER.debug("Recalculated vehicle mass: {} blocks = {} kg", blockCount, newMass);
    }
}
