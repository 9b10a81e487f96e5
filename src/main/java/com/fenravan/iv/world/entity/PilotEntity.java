/*
 * A seated, invulnerable, gravity-free mob bound to one vehicle by UUID flies that vehicle to a
 * destination typed by a player. On the server, every tick first pins the pilot to the vehicle's
 * position plus its rotated local offset. While the synced flying flag is set, it then advances a
 * phase machine that writes velocity and rotation into the vehicle transform and copies that
 * transform to the motion engine's rigid body. A main-hand interaction stores the customer and
 * registers with PilotInputHandler; setDestination then sets the flag, enables pilot control and
 * records nearby players in passengerOffsets. That map is filled at start, used each tick to zero
 * fall distance, and emptied by releasePassengers when the flight lands or stops.
 */
package com.fenravan.iv.world.entity;

import com.fenravan.iv.tts.CitizenSpeechSystem;
import com.fenravan.iv.world.vehicle.VehicleRegistry;
import com.fenravan.iv.world.vehicle.data.VehicleData;
import com.fenravan.iv.world.vehicle.data.VehicleObjectServer;
import com.fenravan.iv.world.vehicle.physics.VehicleMotionEngine;
import com.fenravan.iv.world.vehicle.transform.VehicleTransform;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PilotEntity - NPC flight system for transporting players to destinations
 * 
 * The Pilot receives coordinates via chat and flies the vehicle to the destination.
 * Players can ask the Pilot to fly when they're ready.
 */
public class PilotEntity extends PathfinderMob {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(PilotEntity.class);
    
    // Data synchronization
    private static final EntityDataAccessor<Boolean> DATA_FLYING = 
        SynchedEntityData.defineId(PilotEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Holds the vehicle UUID as a string so it is synced to clients; the empty default means no
     * vehicle is bound, and getVehicleUUID parses it lazily.
     */
    private static final EntityDataAccessor<String> DATA_VEHICLE_ID = 
        SynchedEntityData.defineId(PilotEntity.class, EntityDataSerializers.STRING);
    
    // State
    private boolean waitingForInput = false;
    /**
     * Only updateFlight, stopFlight and setDestination change the phase; it is not synced, but it
     * is saved to and restored from NBT.
     */
    private FlightPhase flightPhase = FlightPhase.IDLE;
    /**
     * Set on each interaction; notifyCustomer sends nothing while this is null.
     */
    @Nullable
    private UUID customerUUID; // Player who ordered the flight
    /**
     * Parsed cache of DATA_VEHICLE_ID, filled either by setVehicleUUID, NBT loading or the first
     * successful getVehicleUUID call.
     */
    @Nullable
    private UUID vehicleUUID;
    
    // Flight parameters
    private int targetX, targetY, targetZ;
    /**
     * Incremented once per flying tick and reset to 0 on most phase changes, so it counts ticks
     * within the current phase; it drives the 200-tick turn timeout, the 100-tick landing timeout
     * and messages sent every 20 or 40 ticks.
     */
    private int flightTicks = 0;
    private double targetYaw = 0.0; // Target yaw angle in radians
    /**
     * Offset in the vehicle's own frame; it is rotated by the vehicle rotation every tick, and the
     * default puts the pilot one block above the vehicle origin.
     */
    private Vector3d localOffsetInVehicle = new Vector3d(0, 1, 0); // Pilot's local position in vehicle
    
    // Flight constants
    private static final double FLIGHT_SPEED = 0.8; // blocks per tick
    /**
     * These per-tick speeds are scaled when written into the vehicle velocity: ascent 0.4 × 20 = 8
     * upward, cruise 0.8 × 20 = 16 horizontally, descent 0.8 × 10 = 8 horizontally with 0.3 × 20 =
     * 6 downward, and landing 0.3 × 10 = 3 downward.
     */
    private static final double ASCEND_SPEED = 0.4;
    private static final double DESCEND_SPEED = 0.3;
    /**
     * Slerp fraction applied each tick, so the ship covers 5% of the remaining rotation per tick
     * and slows as it nears the target heading.
     */
    private static final double TURN_SPEED = 0.05;
    /**
     * Absolute world Y at which ascent ends, not a height above the starting point.
     */
    private static final int CRUISE_ALTITUDE = 120;
    
    /**
     * Phases run in declaration order during a flight; stopFlight and the LANDED case return the
     * pilot to IDLE.
     */
    public enum FlightPhase {
        IDLE,        // On ground, waiting
        TURNING,     // Turning to face target direction
        ASCENDING,   // Taking off to cruise altitude
        CRUISING,    // Flying at cruise altitude
        DESCENDING,  // Approaching target
        LANDING,     // Final landing
        LANDED       // On ground at destination
    }
    
    public PilotEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
        // Without gravity the entity is not pulled down between the position syncs done in tick.
        this.setNoGravity(true);
    }
    
    @Override
    public Pose getPose() {
        return Pose.SITTING;
    }
    
    /**
     * Movement speed is 0 because the pilot never walks; its position comes only from
     * syncPositionWithVehicle.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
            .add(Attributes.MAX_HEALTH, 100.0)
            .add(Attributes.MOVEMENT_SPEED, 0.0);
    }
    
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Defaults mean not flying and no vehicle bound until setVehicleUUID or NBT loading
        // supplies one.
        builder.define(DATA_FLYING, false);
        builder.define(DATA_VEHICLE_ID, "");
    }
    
    @Override
    protected void registerGoals() {
        // No AI goals
    }
    
    /**
     * Writes both the cached UUID and its synced string form; a null argument throws at toString.
     */
    public void setVehicleUUID(UUID vehicleId) {
        this.vehicleUUID = vehicleId;
        this.entityData.set(DATA_VEHICLE_ID, vehicleId.toString());
    }
    
    /**
     * Parses the synced string when the cache is empty, which is how client-side copies learn the
     * vehicle. A malformed string returns null without caching, so it is parsed again on every
     * call.
     */
    public UUID getVehicleUUID() {
        if (vehicleUUID == null) {
            String idStr = this.entityData.get(DATA_VEHICLE_ID);
            if (idStr != null && !idStr.isEmpty()) {
                try {
                    vehicleUUID = UUID.fromString(idStr);
                } catch (IllegalArgumentException e) {
                    return null;
                }
            }
        }
        return vehicleUUID;
    }
    
    @Override
    public void tick() {
        super.tick();
        
        // All flight logic runs only on the server. The position sync runs even when not flying,
        // so the pilot stays aboard while the vehicle moves by other means, and it reads the
        // transform before this tick's flight changes are applied.
        if (!this.level().isClientSide) {
            // Always sync position with vehicle
            syncPositionWithVehicle();
            
            if (this.entityData.get(DATA_FLYING)) {
                updateFlight();
            }
        }
    }
    
    /**
     * Always sync pilot position to match vehicle's current position + local offset.
     */
    private void syncPositionWithVehicle() {
        // Any missing link (no UUID, registry or vehicle) returns silently and leaves the pilot
        // where it was.
        UUID vehId = getVehicleUUID();
        if (vehId == null) return;
        
        VehicleRegistry registry = VehicleRegistry.getInstance();
        if (registry == null) return;
        
        VehicleObjectServer vehicle = registry.getServerVehicle(vehId);
        if (vehicle == null) return;
        
        VehicleTransform transform = vehicle.getData().getTransform();
        Vector3d vehiclePos = transform.getPosition();
        Quaterniond rotation = transform.getRotation();
        
        // Calculate world position: vehiclePos + rotated localOffset
        Vector3d rotatedOffset = new Vector3d(localOffsetInVehicle);
        // Turns the local offset into a world-space offset; with a pure yaw rotation, the default
        // (0, 1, 0) stays (0, 1, 0), so the pilot sits one block above the vehicle position.
        rotation.transform(rotatedOffset);
        
        double worldX = vehiclePos.x + rotatedOffset.x;
        double worldY = vehiclePos.y + rotatedOffset.y;
        double worldZ = vehiclePos.z + rotatedOffset.z;
        
        this.setPos(worldX, worldY, worldZ);
        this.setNoGravity(true);
        // The vehicle's Euler Y angle is in radians, and entity yaw is in degrees.
        this.setYRot((float) Math.toDegrees(transform.getEulerAngles().y));
    }
    
    /**
     * Runs once per server tick while DATA_FLYING is true. A missing UUID, registry or vehicle
     * ends the flight through stopFlight; otherwise the phase sets the velocity, and the result is
     * written back and mirrored into the physics engine.
     */
    private void updateFlight() {
        if (!(this.level() instanceof ServerLevel serverLevel)) return;
        
        UUID vehId = getVehicleUUID();
        if (vehId == null) {
            LOGGER.warn("PilotEntity has no vehicle UUID, stopping flight");
            stopFlight();
            return;
        }
        
        VehicleRegistry registry = VehicleRegistry.getInstance();
        if (registry == null) {
            stopFlight();
            return;
        }
        
        VehicleObjectServer vehicle = registry.getServerVehicle(vehId);
        if (vehicle == null) {
            LOGGER.warn("Vehicle {} not found in registry", vehId);
            stopFlight();
            return;
        }
        
        VehicleData vehicleData = vehicle.getData();
        VehicleTransform transform = vehicleData.getTransform();
        // Copied, so currentPos keeps the value read at the start of this tick even if the
        // transform changes below.
        Vector3d currentPos = new Vector3d(transform.getPosition());
        
        // Calculate direction to target
        double dx = targetX - currentPos.x;
        double dz = targetZ - currentPos.z;
        // Example: from (40, y, 80) to a target at (100, y, 0) gives dx = 60, dz = -80 and a
        // horizontal distance of 100.
        double horizontalDist = Math.sqrt(dx * dx + dz * dz);
        
        // Incremented before the switch, so the first tick after a phase change sees 1.
        flightTicks++;
        
        // The vector is modified in place by the phase branches and always passed to setVelocity
        // afterwards; a null is replaced by a zero vector.
        Vector3d velocity = transform.getVelocityDirect();
        if (velocity == null) {
            velocity = new Vector3d();
        }
        
        switch (flightPhase) {
            case TURNING:
                // Turn to face target direction before flying
                velocity.set(0, 0.3, 0); // Slight hover while turning
                
                // Calculate target yaw (direction to destination)
                double turnDx = targetX - currentPos.x;
                double turnDz = targetZ - currentPos.z;
                double turnDist = Math.sqrt(turnDx * turnDx + turnDz * turnDz);
                
                // Within one block horizontally there is no direction to face, so turning is
                // skipped.
                if (turnDist < 1) {
                    flightPhase = FlightPhase.ASCENDING;
                    flightTicks = 0;
                    break;
                }
                
                // Calculate target yaw in radians (Minecraft: atan2(x, z))
                double normDx = turnDx / turnDist;
                double normDz = turnDz / turnDist;
                // Yaw as atan2(x, z). Example: a target due east (dx = 1, dz = 0) gives π/2, and
                // the correction below makes it π; a target due south (dz = 1) gives 0, which
                // becomes π/2.
                double targetYawNow = Math.atan2(normDx, normDz);
                
                // Apply 90-degree rotation correction
                targetYawNow += Math.PI / 2;
                
                // Get current rotation
                Quaterniond currentRot = transform.getRotation();
                
                // Create target rotation from desired yaw
                Quaterniond targetRot = new Quaterniond().rotationY(targetYawNow);
                
                // Use slerp for smooth rotation
                double turnSpeed = TURN_SPEED; // slerp factor per tick
                // Moves 5% of the way from the current rotation toward the target each tick.
                Quaterniond newRot = new Quaterniond(currentRot).slerp(targetRot, turnSpeed);
                transform.setRotation(newRot);
                
                // Check if facing the right direction using angle between quaternions
                double dotProduct = Math.abs(currentRot.dot(targetRot));
                // The angle between rotations is 2·acos(|dot|). The absolute value treats q and -q
                // as the same rotation, and the min keeps acos in its domain when rounding pushes
                // the dot above 1. It uses currentRot as read before setRotation. Example: dot
                // 0.996 gives about 10.2°, which is still just above the 10° threshold.
                double remainingAngle = Math.toDegrees(2.0 * Math.acos(Math.min(1.0, dotProduct)));
                
                // Throttles the progress message and debug log to once every 20 ticks.
                if (flightTicks % 20 == 0) {
                    notifyCustomer("§e[Pilot] Drehe zum Ziel... (" + (int)remainingAngle + "°)");
                    LOGGER.debug("Pilot: Turning - currentYaw={}, targetYaw={}, remaining={}°", 
                        Math.toDegrees(transform.getEulerAngles().y), 
                        Math.toDegrees(targetYawNow),
                        remainingAngle);
                }
                
                // Ascent starts once within 10° or after more than 200 ticks in this phase,
                // whichever comes first.
                if (remainingAngle < 10 || flightTicks > 200) {
                    // Similar angle (within 10 degrees) or turning timed out
                    flightPhase = FlightPhase.ASCENDING;
                    flightTicks = 0;
                    notifyCustomer("§e[Pilot] Ausgerichtet! Steige auf...");
                    LOGGER.info("Pilot: Turning complete, starting ascent");
                }
                break;
                
            // Climbs straight up at 8. When any non-air block lies within 10 blocks above, it also
            // drifts along +X at 8 until the space above is clear.
            case ASCENDING:
                // Ascend to cruise altitude
                velocity.set(0, ASCEND_SPEED * 20, 0);
                
                // Check for obstacles above
                if (hasObstacleAbove(serverLevel, currentPos, 10)) {
                    // Move away from obstacle
                    velocity.set(8, ASCEND_SPEED * 20, 0);
                    LOGGER.debug("Pilot: Obstacle above, moving sideways while ascending");
                }
                
                // Compared with the absolute cruise altitude, so a vehicle already at or above Y
                // 120 passes to cruising on its first ascending tick. The time estimate is
                // distance / 0.8 / 20: for example, 320 blocks gives 20 seconds.
                if (currentPos.y >= CRUISE_ALTITUDE) {
                    flightPhase = FlightPhase.CRUISING;
                    flightTicks = 0;
                    notifyCustomer("§e[Pilot] Reiseflughöhe erreicht. Flugzeit: ca. " + 
                        (int)(horizontalDist / FLIGHT_SPEED / 20) + " Sekunden.");
                    LOGGER.info("Pilot: Entering cruise phase at altitude {}", currentPos.y);
                }
                break;
                
            case CRUISING:
                // Fly toward target horizontally
                if (horizontalDist > 0.1) {
                    // Unit direction toward the target in the horizontal plane.
                    double dirX = dx / horizontalDist;
                    double dirZ = dz / horizontalDist;
                    
                    // Rotate ship to face travel direction (same method as turning phase)
                    double cruiseTargetYaw = Math.atan2(dirX, dirZ);
                    // Apply same 90-degree correction as turning phase
                    cruiseTargetYaw += Math.PI / 2;
                    
                    Quaterniond cruiseCurrentRot = transform.getRotation();
                    Quaterniond cruiseTargetRot = new Quaterniond().rotationY(cruiseTargetYaw);
                    // Heading correction during cruise uses a slower factor (2% per tick) than the
                    // turning phase.
                    Quaterniond cruiseNewRot = new Quaterniond(cruiseCurrentRot).slerp(cruiseTargetRot, 0.02);
                    transform.setRotation(cruiseNewRot);
                    
                    // Base vertical velocity
                    double verticalAdjust = 0;
                    
                    // Check for obstacles ahead
                    if (hasObstacleAhead(serverLevel, currentPos, dirX, dirZ, 30)) {
                        // Climb over obstacles
                        verticalAdjust = ASCEND_SPEED * 20;
                        // Ahead means 5 to 30 blocks along the travel direction; while blocked the
                        // vehicle climbs at 8, and the message repeats at most once every 40
                        // ticks.
                        if (flightTicks % 40 == 0) {
                            notifyCustomer("§e[Pilot] Hindernis erkannt, steige höher...");
                        }
                        LOGGER.debug("Pilot: Obstacle ahead at ({}, {}, {}), climbing", 
                            currentPos.x, currentPos.y, currentPos.z);
                    }
                    
                    // Horizontal speed is 16 toward the target; vertical speed is 0 unless
                    // climbing over an obstacle.
                    velocity.set(dirX * FLIGHT_SPEED * 20, verticalAdjust, dirZ * FLIGHT_SPEED * 20);
                }
                
                // This is checked even on the tick the ship arrives within 0.1 blocks, so cruising
                // always hands over to descending once within 50 blocks.
                if (horizontalDist < 50) {
                    flightPhase = FlightPhase.DESCENDING;
                    flightTicks = 0;
                    notifyCustomer("§e[Pilot] Ziel in Sicht, beginne Landeanflug.");
                    LOGGER.info("Pilot: Approaching target, descending");
                }
                break;
                
            // Dividing by at least 1 keeps the direction finite; under 1 block away, the direction
            // vector shrinks (for example, 0.5 blocks gives length 0.5), so horizontal speed falls
            // as the target is reached.
            case DESCENDING:
                // Approach target and descend
                double descDirX = dx / Math.max(horizontalDist, 1);
                double descDirZ = dz / Math.max(horizontalDist, 1);
                
                velocity.set(descDirX * FLIGHT_SPEED * 10, -DESCEND_SPEED * 20, descDirZ * FLIGHT_SPEED * 10);
                
                // Landing begins once the vehicle is no more than 5 blocks above the target Y.
                if (currentPos.y <= targetY + 5) {
                    flightPhase = FlightPhase.LANDING;
                    flightTicks = 0;
                    LOGGER.info("Pilot: Landing phase");
                }
                break;
                
            // Sinks at 3 per velocity unit. Landing ends early if a non-air block is within 3
            // blocks below while the vehicle is still above the target Y.
            case LANDING:
                // Slow final approach for landing
                velocity.set(0, -DESCEND_SPEED * 10, 0);
                
                // Check for immediate obstacles below
                if (hasObstacleBelow(serverLevel, currentPos, 3) && currentPos.y > targetY) {
                    // Hit something - landed early
                    flightPhase = FlightPhase.LANDED;
                    velocity.set(0, 0, 0);
                    // Clearing the flag stops tick from calling updateFlight on later ticks, so
                    // this is the last flight update.
                    this.entityData.set(DATA_FLYING, false);
                    releasePassengers();
                    vehicleData.setPilotControlled(false);
                    notifyCustomer("§a[Pilot] Wir sind angekommen! / We have arrived!");
                    LOGGER.info("Pilot: Landed early due to obstacle below");
                }
                
                // Normal touchdown is within 2 blocks above the target Y; after 100 ticks in this
                // phase the flight ends wherever the vehicle is.
                if (currentPos.y <= targetY + 2 || flightTicks > 100) {
                    // Landed!
                    flightPhase = FlightPhase.LANDED;
                    velocity.set(0, 0, 0);
                    this.entityData.set(DATA_FLYING, false);
                    
                    // Unregister passengers from vehicle
                    releasePassengers();
                    vehicleData.setPilotControlled(false);
                    
                    // Notify customer of arrival
                    notifyCustomer("§a[Pilot] Wir sind angekommen! / We have arrived!");
                    LOGGER.info("Pilot: Landed at target");
                }
                break;
                
            case LANDED:
                // Stop all movement once landed
                velocity.set(0, 0, 0);
                
                // Ensure passengers are released
                releasePassengers();
                
                // Reset state for future flights
                flightPhase = FlightPhase.IDLE;
                break;
            
            // For IDLE, the velocity read from the transform is written back unchanged below.
            default:
                // IDLE or unknown phase - do nothing
                break;
        }
        
        // Written on every flying tick, then mirrored into the rigid body, and then passenger fall
        // distances are reset.
        transform.setVelocity(velocity);
        
        // Sync transform to physics engine
        syncTransformToPhysicsEngine(vehicle);
        
        // Keep passengers from accumulating fall damage during the flight
        teleportPassengersDirectly(currentPos);
    }
    
    /**
     * Reset the fall distance of all registered passengers.
     * IMPORTANT: ALWAYS reset fallDistance to prevent flight damage!
     */
    private void teleportPassengersDirectly(Vector3d vehiclePos) {
        // Moves no player; for each recorded passenger still online, it zeroes fallDistance every
        // flying tick, so no fall damage builds up while the vehicle moves.
        if (!(this.level() instanceof ServerLevel serverLevel)) return;
        
        for (UUID playerId : passengerOffsets.keySet()) {
            // Looked up through the server's player list by UUID, so a passenger who has logged
            // out resolves to null and is skipped.
            ServerPlayer player = serverLevel.getServer().getPlayerList().getPlayer(playerId);
            if (player != null && !player.isRemoved()) {
                // ALWAYS reset fallDistance to prevent damage from accumulated fall distance
                player.fallDistance = 0.0f;
            }
        }
    }
    
    /**
     * Check if there are blocks above the position within the check distance.
     */
    private boolean hasObstacleAbove(ServerLevel level, Vector3d pos, int checkDistance) {
        // Floors the position to a block and scans 1 to checkDistance blocks straight up; any
        // non-air block counts. Example: at y 64.3 with distance 10, it checks y 65 to 74.
        BlockPos basePos = new BlockPos((int)Math.floor(pos.x), (int)Math.floor(pos.y), (int)Math.floor(pos.z));
        
        for (int y = 1; y <= checkDistance; y++) {
            BlockPos checkPos = basePos.above(y);
            if (!level.getBlockState(checkPos).isAir()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Check if there are blocks ahead in the direction of travel.
     */
    private boolean hasObstacleAhead(ServerLevel level, Vector3d pos, double dirX, double dirZ, int checkDistance) {
        // Check multiple points along the path ahead
        for (int dist = 5; dist <= checkDistance; dist += 5) {
            // Samples at 5, 10, … up to checkDistance blocks ahead; with 30, that is 6 columns of
            // 7 heights, or 42 block reads per call.
            double checkX = pos.x + dirX * dist;
            double checkZ = pos.z + dirZ * dist;
            
            // Check at pilot's altitude and slightly above and below
            for (int yOffset = -3; yOffset <= 3; yOffset++) {
                // Heights run from 3 blocks below to 3 blocks above the floored current Y.
                BlockPos checkPos = new BlockPos((int)Math.floor(checkX), (int)Math.floor(pos.y) + yOffset, (int)Math.floor(checkZ));
                if (!level.getBlockState(checkPos).isAir()) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Check if there are blocks below the position within the check distance.
     */
    private boolean hasObstacleBelow(ServerLevel level, Vector3d pos, int checkDistance) {
        // Same scan as hasObstacleAbove, but downward from 1 to checkDistance blocks below.
        BlockPos basePos = new BlockPos((int)Math.floor(pos.x), (int)Math.floor(pos.y), (int)Math.floor(pos.z));
        
        for (int y = 1; y <= checkDistance; y++) {
            BlockPos checkPos = basePos.below(y);
            if (!level.getBlockState(checkPos).isAir()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns the pilot to IDLE and stops waiting for chat input. Passengers are released before
     * pilot control is turned off, and the passenger map is cleared even when the vehicle can no
     * longer be found.
     */
    private void stopFlight() {
        this.entityData.set(DATA_FLYING, false);
        flightPhase = FlightPhase.IDLE;
        waitingForInput = false;
        
        // Unregister passengers from vehicle
        releasePassengers();
        
        // Disable pilot-controlled mode in VehicleData
        UUID vehId = getVehicleUUID();
        if (vehId != null) {
            VehicleRegistry registry = VehicleRegistry.getInstance();
            if (registry != null) {
                VehicleObjectServer vehicle = registry.getServerVehicle(vehId);
                if (vehicle != null) {
                    vehicle.getData().setPilotControlled(false);
                    LOGGER.info("Pilot: Disabled pilot-controlled mode for vehicle {}", vehId);
                }
            }
        }
    }
    
    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // The off-hand call is passed, so a single click is handled only once.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.PASS;
        }
        
        if (!this.level().isClientSide && player instanceof ServerPlayer serverPlayer) {
            // While flying, the pilot only answers and no new destination can be requested.
            if (this.entityData.get(DATA_FLYING)) {
                // Currently flying
                String msg = CitizenSpeechSystem.isGerman() 
                    ? "Wir sind gerade unterwegs!" 
                    : "We're currently in flight!";
                CitizenSpeechSystem.speakToPlayer(this, "Pilot", msg, serverPlayer);
                return InteractionResult.SUCCESS;
            }
            
            // Other phases with the flag cleared (for example, TURNING restored from NBT without
            // Flying) fall through to the final return without starting a conversation.
            if (flightPhase == FlightPhase.IDLE || flightPhase == FlightPhase.LANDED) {
                // Start conversation - ask for destination
                this.customerUUID = player.getUUID();
                String welcome = CitizenSpeechSystem.isGerman()
                    ? "Willkommen an Bord! Wohin soll es gehen?"
                    : "Welcome aboard! Where would you like to go?";
                CitizenSpeechSystem.speakToPlayer(this, "Pilot", welcome, serverPlayer);
                player.sendSystemMessage(Component.literal(
                    "§7Gib im Chat die Koordinaten ein: §fx y z"));
                player.sendSystemMessage(Component.literal(
                    "§7Beispiel: §f100 64 -200"));
                waitingForInput = true;
                
                // Register for chat input
                PilotInputHandler.registerWaiting(player.getUUID(), this);
                
                return InteractionResult.SUCCESS;
            }
        }
        
        // Library behaviour: sidedSuccess gives SUCCESS on the client and CONSUME on the server.
        return InteractionResult.sidedSuccess(this.level().isClientSide);
    }
    
    /**
     * Set the destination coordinates via chat input
     */
    public void setDestination(int x, int y, int z) {
        // DATA_FLYING is set even if the vehicle cannot be found; in that case the phase is left
        // unchanged, and the next tick's updateFlight calls stopFlight once the UUID, registry or
        // vehicle is missing.
        this.targetX = x;
        this.targetY = y;
        this.targetZ = z;
        this.entityData.set(DATA_FLYING, true);
        this.flightTicks = 0;
        this.waitingForInput = false;
        
        // Set vehicle to pilot-controlled mode and start turning toward target
        UUID vehId = getVehicleUUID();
        if (vehId != null) {
            VehicleRegistry registry = VehicleRegistry.getInstance();
            if (registry != null) {
                VehicleObjectServer vehicle = registry.getServerVehicle(vehId);
                if (vehicle != null) {
                    // Pilot control is enabled before passengers are registered and before the
                    // first flight tick runs.
                    vehicle.getData().setPilotControlled(true);
                    
                    // Calculate target yaw angle
                    Vector3d currentPos = vehicle.getData().getTransform().getPosition();
                    double dx = x - currentPos.x;
                    double dz = z - currentPos.z;
                    this.targetYaw = Math.atan2(-dx, dz);
                    
                    // Start in TURNING phase
                    this.flightPhase = FlightPhase.TURNING;
                    
                    // Register all players on the vehicle as passengers so they follow the flight
                    registerPassengersOnVehicle(vehicle);
                    
                    LOGGER.info("Pilot: Set vehicle {} to pilot-controlled mode, targetYaw={} rad", vehId, targetYaw);
                }
            }
        }
        
        notifyCustomer("§a[Pilot] Ziel gesetzt: " + x + ", " + y + ", " + z + " - Drehe zum Ziel...");
        LOGGER.info("Pilot: Starting flight to {}, {}, {}", x, y, z);
    }
    
    // Ship-space positions of registered passengers
    private final Map<UUID, Vector3d> passengerOffsets = new ConcurrentHashMap<>();
    
    /**
     * Register all players near the vehicle as passengers on the vehicle.
     * IMPORTANT: Uses centerCoord-aware ship-space positions.
     */
    private void registerPassengersOnVehicle(VehicleObjectServer vehicle) {
        // Registers every player in a box of 15 blocks on either side horizontally and from 5
        // below to 15 above the vehicle position, whether or not they stand on the vehicle. Server
        // only.
        if (!(this.level() instanceof ServerLevel serverLevel)) return;
        
        VehicleTransform transform = vehicle.getData().getTransform();
        Vector3d vehiclePos = transform.getPosition();
        Quaterniond rotation = transform.getRotation();
        
        // Get centerCoord to use in offset calculation
        Vector3d centerCoord = vehicle.getData().getChunkManager() != null 
            ? vehicle.getData().getChunkManager().getVehicleCenter()
            : new Vector3d(0, 0, 0);
        // A missing chunk manager or a null centre falls back to the origin, so the ship-space
        // position then equals the rotated offset.
        if (centerCoord == null) centerCoord = new Vector3d(0, 0, 0);
        
        // Inverse rotation to convert world offset to vehicle-local coordinates
        Quaterniond inverseRotation = new Quaterniond(rotation).invert();
        
        // Clear previous offsets
        passengerOffsets.clear();
        
        // Find all players near the vehicle (within 15 blocks horizontally)
        AABB searchBox = new AABB(
            vehiclePos.x - 15, vehiclePos.y - 5, vehiclePos.z - 15,
            vehiclePos.x + 15, vehiclePos.y + 15, vehiclePos.z + 15
        );
        
        // Any earlier entries were cleared just above, so each flight starts with only the players
        // found now.
        for (Player player : serverLevel.getPlayers(p -> searchBox.contains(p.getX(), p.getY(), p.getZ()))) {
            // Calculate player's offset relative to vehicle position
            Vector3d playerWorldPos = new Vector3d(player.getX(), player.getY(), player.getZ());
            Vector3d worldOffset = new Vector3d(
                playerWorldPos.x - vehiclePos.x,
                playerWorldPos.y - vehiclePos.y,
                playerWorldPos.z - vehiclePos.z
            );
            
            // Rotate offset to vehicle-local coordinates
            Vector3d rotatedOffset = new Vector3d(worldOffset);
            // The inverse rotation takes the world offset into the vehicle frame. Example: for a
            // vehicle rotated by rotationY(π/2), a player at world offset (2, 1, 0) gets local
            // offset (0, 1, 2).
            inverseRotation.transform(rotatedOffset);
            
            // Ship-space position: rotatedOffset + centerCoord
            Vector3d shipSpacePos = new Vector3d(
                rotatedOffset.x + centerCoord.x,
                rotatedOffset.y + centerCoord.y,
                rotatedOffset.z + centerCoord.z
            );
            // Keyed by player UUID, so a player appears once; releasePassengers and
            // teleportPassengersDirectly iterate these keys.
            passengerOffsets.put(player.getUUID(), shipSpacePos);
            
            // CRITICAL: Reset fall distance and stop velocity to prevent flight damage
            if (player instanceof ServerPlayer serverPlayer) {
                // Velocity, fall distance and ground state are reset at the moment of registration
                // so the player starts the flight at rest.
                serverPlayer.setDeltaMovement(0, 0, 0);
                serverPlayer.fallDistance = 0f;
                serverPlayer.setOnGround(true);
                
                LOGGER.info("Pilot: REGISTER Player {} - playerWorldPos=({},{},{}), vehiclePos=({},{},{})", 
                    player.getName().getString(),
                    String.format("%.2f", playerWorldPos.x), String.format("%.2f", playerWorldPos.y), String.format("%.2f", playerWorldPos.z),
                    String.format("%.2f", vehiclePos.x), String.format("%.2f", vehiclePos.y), String.format("%.2f", vehiclePos.z));
                LOGGER.info("Pilot: REGISTER centerCoord=({},{},{}), shipSpacePos=({},{},{})",
                    String.format("%.2f", centerCoord.x), String.format("%.2f", centerCoord.y), String.format("%.2f", centerCoord.z),
                    String.format("%.2f", shipSpacePos.x), String.format("%.2f", shipSpacePos.y), String.format("%.2f", shipSpacePos.z));
            }
            
            // Register player on vehicle at its offset from the centre (addPlayer adds the centre)
            vehicle.addPlayer(player.getUUID(), rotatedOffset);
        }
        
        LOGGER.info("Pilot: {} passengers registered with CORRECT ship-space positions (centerCoord-aware)", passengerOffsets.size());
    }
    
    /**
     * Release all passengers from the vehicle when flight ends.
     */
    private void releasePassengers() {
        LOGGER.info("Pilot: Releasing {} passengers", passengerOffsets.size());
        
        // Removal from the vehicle happens only if it still resolves, but the map is cleared
        // regardless, so repeated calls do nothing to the vehicle.
        UUID vehId = getVehicleUUID();
        if (vehId != null) {
            VehicleRegistry registry = VehicleRegistry.getInstance();
            if (registry != null) {
                VehicleObjectServer vehicle = registry.getServerVehicle(vehId);
                if (vehicle != null) {
                    for (UUID playerId : passengerOffsets.keySet()) {
                        vehicle.removePlayer(playerId);
                        LOGGER.info("Pilot: Released player {} from vehicle", playerId);
                    }
                }
            }
        }
        
        passengerOffsets.clear();
    }
    
    /**
     * Sync VehicleData.transform to physics engine.
     */
    private void syncTransformToPhysicsEngine(VehicleObjectServer vehicle) {
        // Each missing piece (vehicle, data transform, engine, rigid body or its transform) aborts
        // silently without copying anything.
        if (vehicle == null) return;
        
        VehicleTransform dataTransform = vehicle.getData().getTransform();
        if (dataTransform == null) return;
        
        VehicleMotionEngine physicsEngine = vehicle.getMotionEngine();
        if (physicsEngine == null || physicsEngine.getRigidBody() == null) return;
        
        VehicleTransform physicsTransform = physicsEngine.getRigidBody().getTransform();
        if (physicsTransform == null) return;
        
        // Copy position, velocity, rotation and angular velocity from dataTransform to physicsTransform
        physicsTransform.setPosition(new Vector3d(dataTransform.getPosition()));
        // Each value is copied into a new object, so the rigid body shares no vector or quaternion
        // instances with VehicleData.
        physicsTransform.setVelocity(new Vector3d(dataTransform.getVelocity()));
        physicsTransform.setRotation(new Quaterniond(dataTransform.getRotation()));
        physicsTransform.setAngularVelocity(new Vector3d(dataTransform.getAngularVelocity()));
        
        // The guard avoids computing Euler angles when debug logging is off.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Pilot: Synced transform to physics engine - rot={}", 
                dataTransform.getEulerAngles());
        }
    }
    
    public boolean isWaitingForInput() {
        return waitingForInput;
    }
    
    /**
     * Null until some player has interacted with the pilot.
     */
    public UUID getCustomerUUID() {
        return customerUUID;
    }
    
    /**
     * Send a message to the customer via CitizenSpeechSystem
     */
    private void notifyCustomer(String message) {
        // getPlayerByUUID searches only this level's players, so a customer in another dimension
        // or offline receives nothing.
        if (customerUUID != null && this.level() instanceof ServerLevel serverLevel) {
            Player foundPlayer = serverLevel.getPlayerByUUID(customerUUID);
            if (foundPlayer instanceof ServerPlayer player) {
                // Remove color codes for TTS
                String cleanMessage = message.replaceAll("§[0-9a-fk-or]", "");
                String speakerName = CitizenSpeechSystem.isGerman() ? "Pilot" : "Pilot";
                CitizenSpeechSystem.speakToPlayer(this, speakerName, cleanMessage, player);
            }
        }
    }
    
    public boolean isFlying() {
        return this.entityData.get(DATA_FLYING);
    }
    
    public FlightPhase getFlightPhase() {
        return flightPhase;
    }
    
    /**
     * Set the pilot's local position in vehicle coordinates.
     */
    public void setLocalOffsetInVehicle(Vector3d offset) {
        // Copies the argument, so later changes to the caller's vector do not move the pilot.
        this.localOffsetInVehicle = new Vector3d(offset);
    }
    
    /**
     * Set the pilot's local position in vehicle coordinates.
     */
    public void setLocalOffsetInVehicle(double x, double y, double z) {
        this.localOffsetInVehicle = new Vector3d(x, y, z);
    }
    
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // The customer, waitingForInput, flightTicks and the passenger map are not saved, so after
        // loading a flight continues with no registered passengers.
        tag.putBoolean("Flying", this.entityData.get(DATA_FLYING));
        tag.putString("FlightPhase", flightPhase.name());
        tag.putInt("TargetX", targetX);
        tag.putInt("TargetY", targetY);
        tag.putInt("TargetZ", targetZ);
        tag.putDouble("LocalOffsetX", localOffsetInVehicle.x);
        tag.putDouble("LocalOffsetY", localOffsetInVehicle.y);
        tag.putDouble("LocalOffsetZ", localOffsetInVehicle.z);
        if (vehicleUUID != null) {
            tag.putUUID("VehicleUUID", vehicleUUID);
        }
    }
    
    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Missing keys read as false, 0 or empty. A missing offset becomes (0, 0, 0) rather than
        // the field's default (0, 1, 0), and valueOf throws on an unknown phase name.
        this.entityData.set(DATA_FLYING, tag.getBoolean("Flying"));
        String phase = tag.getString("FlightPhase");
        this.flightPhase = phase.isEmpty() ? FlightPhase.IDLE : FlightPhase.valueOf(phase);
        this.targetX = tag.getInt("TargetX");
        this.targetY = tag.getInt("TargetY");
        this.targetZ = tag.getInt("TargetZ");
        this.localOffsetInVehicle = new Vector3d(
            tag.getDouble("LocalOffsetX"),
            tag.getDouble("LocalOffsetY"),
            tag.getDouble("LocalOffsetZ")
        );
        if (tag.hasUUID("VehicleUUID")) {
            this.vehicleUUID = tag.getUUID("VehicleUUID");
            // Mirrors the restored UUID into the synced string, so clients learn the vehicle too.
            this.entityData.set(DATA_VEHICLE_ID, this.vehicleUUID.toString());
        }
    }
    
    @Override
    public boolean isPushable() {
        return false;
    }
    
    @Override
    public boolean isInvulnerable() {
        // Always invulnerable, so the pilot cannot be killed in flight.
        return true;
    }
    
    @Override
    protected boolean canRide(Entity vehicle) {
        // Never rides another entity; its position comes only from syncPositionWithVehicle.
        return false;
    }
}
