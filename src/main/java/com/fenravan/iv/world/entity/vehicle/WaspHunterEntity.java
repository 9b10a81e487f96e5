/*
 * Defines a two-seat armed helicopter entity. The server owns flight, weapons and seating, and the
 * client only animates from synched values. Each server tick ramps rotor speed toward the engine
 * flag and raises or lowers the landing gear by height above ground. It then either runs a
 * scripted attack driven by persistent-data keys or copies the gunner's look into the gun angles,
 * and fires the chain gun while the firing flag is set. Weapon muzzles are placed with
 * localToWorld, and click zones are tested through its exact inverse, worldToLocal. Interaction
 * opens the canopy, seats pilot or gunner, toggles the engine or refills ammo, and counts persist
 * to NBT.
 */
package com.fenravan.iv.world.entity.vehicle;

import com.fenravan.iv.registry.ModEntities;
import com.fenravan.iv.util.CombatTargetingUtil;
import com.fenravan.iv.world.entity.BulletEntity;
import com.fenravan.iv.world.entity.VenomCapsuleEntity;
import com.fenravan.iv.world.entity.WaspStingEntity;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Wasp Hunter - Helikopter
 * 
 * Features:
 * - Chain-Gun (Gunner) mit 1200 Schuss
 * - 16 Venom-Raketen
 * - 38 Sting-Raketen
 * - 2 Sitze: Pilot/Gunner
 * - Cockpit mit Canopy
 * - Rotor-Animationen
 * 
 * Minecraft-Yaw: 0° = +Z, 90° = -X; daher -sin/+cos für die Vorwärtsrichtung.
 */
public class WaspHunterEntity extends AirVehicleEntity {

    /**
     * Multiplier applied to every local model coordinate, seat offset, muzzle position and hitbox
     * size below, so the geometry scales together with the model.
     */
    public static final float WASP_HUNTER_SCALE = 1.80f;
    /**
     * Alias used only by the canopy boxes, so they scale by the same factor as everything else.
     */
    private static final float MODEL_SCALE = WASP_HUNTER_SCALE;

    /**
     * Height added between the entity position and the local origin in localToWorld and
     * worldToLocal; riders without a known seat also sit this high.
     */
    public static final double Y_GROUND_OFFSET = 1.80f;

    // Canopy boxes in aircraft-local coordinates, scaled by MODEL_SCALE.
    private static final AABB[] CANOPY_INTERACTION_BOXES = new AABB[] {
        // Canopy glass plus left and right side strips.
        new AABB(-5.08 * MODEL_SCALE, 0.50 * MODEL_SCALE, -0.60 * MODEL_SCALE,
                        -0.34 * MODEL_SCALE, 1.35 * MODEL_SCALE, 0.60 * MODEL_SCALE),
        new AABB(-5.08 * MODEL_SCALE, -0.08 * MODEL_SCALE, -0.72 * MODEL_SCALE,
                        -0.34 * MODEL_SCALE, 1.32 * MODEL_SCALE, -0.50 * MODEL_SCALE),
        new AABB(-5.08 * MODEL_SCALE, -0.08 * MODEL_SCALE, 0.50 * MODEL_SCALE,
                        -0.34 * MODEL_SCALE, 1.32 * MODEL_SCALE, 0.72 * MODEL_SCALE)
    };

    // === INTERACTION ZONES ===
    // Clickable parts of the helicopter
    public enum InteractionZone {
        /**
         * Each constant maps to one box in INTERACTION_ZONES; findHitZone returns the nearest box
         * the player's look ray enters, and interact switches on the result.
         */
        PILOT_SEAT,
        GUNNER_SEAT,
        CHAIN_GUN,
        LEFT_PYLON,
        RIGHT_PYLON
    }

    // Interaction zones in LOCAL coordinates (before rotation)
    // X = along the fuselage, Y = vertical, Z = left/right
    private static final ZoneAABB[] INTERACTION_ZONES = {
        // Pilot Seat
        new ZoneAABB(-2.42F * WASP_HUNTER_SCALE, 0.35F * WASP_HUNTER_SCALE, -0.70F * WASP_HUNTER_SCALE, -0.50F * WASP_HUNTER_SCALE, 2.10F * WASP_HUNTER_SCALE, 0.70F * WASP_HUNTER_SCALE, InteractionZone.PILOT_SEAT),
        // Gunner Seat
        new ZoneAABB(-4.50F * WASP_HUNTER_SCALE, 0.20F * WASP_HUNTER_SCALE, -0.70F * WASP_HUNTER_SCALE, -2.50F * WASP_HUNTER_SCALE, 1.85F * WASP_HUNTER_SCALE, 0.70F * WASP_HUNTER_SCALE, InteractionZone.GUNNER_SEAT),
        // Chain Gun
        new ZoneAABB(-5.80F * WASP_HUNTER_SCALE, -0.85F * WASP_HUNTER_SCALE, -0.40F * WASP_HUNTER_SCALE, -4.50F * WASP_HUNTER_SCALE, 0.15F * WASP_HUNTER_SCALE, 0.40F * WASP_HUNTER_SCALE, InteractionZone.CHAIN_GUN),
        // Left Rocket Pod / VenomPod
        new ZoneAABB(-1.80F * WASP_HUNTER_SCALE, -0.80F * WASP_HUNTER_SCALE, -3.40F * WASP_HUNTER_SCALE, 1.20F * WASP_HUNTER_SCALE, 0.40F * WASP_HUNTER_SCALE, -0.90F * WASP_HUNTER_SCALE, InteractionZone.LEFT_PYLON),
        // Right Rocket Pod / Venom Pod
        new ZoneAABB(-1.80F * WASP_HUNTER_SCALE, -0.80F * WASP_HUNTER_SCALE, 0.90F * WASP_HUNTER_SCALE, 1.20F * WASP_HUNTER_SCALE, 0.40F * WASP_HUNTER_SCALE, 3.40F * WASP_HUNTER_SCALE, InteractionZone.RIGHT_PYLON),
    };

    /**
     * Raw float bounds paired with their zone, in the local frame where negative X is the
     * direction the muzzles fire; findHitZone builds an AABB from them on each call.
     */
    private record ZoneAABB(float minX, float minY, float minZ, float maxX, float maxY, float maxZ, InteractionZone zone) {}

    // === PHYSICS CONSTANTS ===
    private static final double WASP_HUNTER_BASE_SPEED = 0.45;
    /**
     * Degrees added to or removed from hull yaw on each physics update while a turn key is held.
     */
    private static final double WASP_HUNTER_TURN_SPEED = 2.0;
    /**
     * Climb or sink rate per update at full rotor speed; it is multiplied by rotorSpeed, so at
     * rotor 0.6 the collective gives 0.09 per update.
     */
    private static final double WASP_HUNTER_VERTICAL_SPEED = 0.15;
    /**
     * Multiplier on currentSpeed for each update without forward or back input; from 0.45, ten
     * updates leave about 0.45 × 0.434 ≈ 0.195.
     */
    private static final double WASP_HUNTER_HOVER_DECAY = 0.92;

    // === WEAPONS ===
    private static final int MAX_VENOM = 16;   // 16x venomPod Raketen
    /**
     * hydraMuzzleLocal lays out 19 tubes per pod and shots alternate sides, so 38 rounds use each
     * tube exactly once.
     */
    private static final int MAX_STING = 38;   // 38x WaspSting Hydra Raketen
    /**
     * Refilled to this value by clicking the chain gun zone; at one shot every three ticks a full
     * belt lasts 3600 ticks of continuous fire.
     */
    private static final int MAX_CHAIN_GUN_AMMO = 1200;  // 1200 Schuss Mini-Gun!

    /**
     * Passed to each BulletEntity through setDamage.
     */
    private static final float CHAIN_GUN_DAMAGE = 6.0f;  // Leichter Schaden pro Projektil
    /**
     * Cooldown in ticks, not a rate. The cooldown is set to 3 on a shot and decremented at the
     * start of each tick before the firing check, so the next shot comes three ticks later, about
     * 6.7 rounds per second at 20 ticks per second.
     */
    private static final int CHAIN_GUN_FIRE_RATE = 3;     // Schnelle Feuerrate

    // === WEAPON POSITIONS (LOCAL) ===
    private static final double WEAPON_WING_Y = 0.20 * WASP_HUNTER_SCALE;
    /**
     * Lateral distance of each venom rack from the centreline, multiplied by side −1 or +1 in
     * venomMuzzleLocal.
     */
    private static final double VENOM_PYLON_Z = 0.95 * WASP_HUNTER_SCALE;
    /**
     * Lateral centre of each rocket pod, multiplied by side −1 or +1 in hydraMuzzleLocal.
     */
    private static final double HYDRA_POD_Z = 1.70 * WASP_HUNTER_SCALE;
    /**
     * Vertical centre of the tube cluster in local coordinates, before Y_GROUND_OFFSET is added by
     * localToWorld.
     */
    private static final double HYDRA_TUBE_CENTER_Y = -0.15 * WASP_HUNTER_SCALE;

    // === SYNCHED DATA ===
    private static final EntityDataAccessor<Float> DATA_ROTOR_SPEED = 
        SynchedEntityData.defineId(WaspHunterEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Set on the server by ground distance; the client eases gearProgress toward it.
     */
    private static final EntityDataAccessor<Boolean> DATA_GEAR_DEPLOYED = 
        SynchedEntityData.defineId(WaspHunterEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Gun yaw relative to the hull, clamped to ±120 degrees wherever it is written here.
     */
    private static final EntityDataAccessor<Float> DATA_GUN_YAW = 
        SynchedEntityData.defineId(WaspHunterEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Gun elevation in degrees, positive upward, clamped to −60 to 11.
     */
    private static final EntityDataAccessor<Float> DATA_GUN_PITCH = 
        SynchedEntityData.defineId(WaspHunterEntity.class, EntityDataSerializers.FLOAT);
    /**
     * While true, tick fires the chain gun whenever its cooldown has run out; removePassenger
     * clears it when the gunner leaves.
     */
    private static final EntityDataAccessor<Boolean> DATA_GUN_FIRING = 
        SynchedEntityData.defineId(WaspHunterEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Float> DATA_GUN_BARREL_ROTATION = 
        SynchedEntityData.defineId(WaspHunterEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> DATA_VENOM_COUNT = 
        SynchedEntityData.defineId(WaspHunterEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_STING_COUNT = 
        SynchedEntityData.defineId(WaspHunterEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_CHAIN_GUN_AMMO = 
        SynchedEntityData.defineId(WaspHunterEntity.class, EntityDataSerializers.INT);
    /**
     * Entity id used to guide venom capsules; −1 means none. fireHellfire prefers it over the
     * stored position.
     */
    private static final EntityDataAccessor<Integer> DATA_TARGET_ENTITY_ID = 
        SynchedEntityData.defineId(WaspHunterEntity.class, EntityDataSerializers.INT);
    /**
     * Block-rounded target position; DATA_TARGET_SET decides whether these three coordinates are
     * used or saved.
     */
    private static final EntityDataAccessor<Integer> DATA_TARGET_X = 
        SynchedEntityData.defineId(WaspHunterEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_TARGET_Y = 
        SynchedEntityData.defineId(WaspHunterEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_TARGET_Z = 
        SynchedEntityData.defineId(WaspHunterEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_TARGET_SET = 
        SynchedEntityData.defineId(WaspHunterEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Desired engine state; the rotor speed follows it gradually in tick rather than jumping.
     */
    private static final EntityDataAccessor<Boolean> DATA_ENGINE_RUNNING = 
        SynchedEntityData.defineId(WaspHunterEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_CANOPY_OPEN = 
        SynchedEntityData.defineId(WaspHunterEntity.class, EntityDataSerializers.BOOLEAN);

    // === CLIENT STATE ===
    private float mainRotorAngle = 0.0F;
    private float tailRotorAngle = 0.0F;
    /**
     * Starts at 1 to match the gear-deployed default, so a freshly loaded helicopter does not
     * animate its gear down.
     */
    private float gearProgress = 1.0F;
    private float canopyProgress = 0.0F;
    /**
     * Client-side eased copies of the synched gun angles, used for rendering.
     */
    private float gunYawSmooth = 0.0F;
    private float gunPitchSmooth = 0.0F;
    private float gunBarrelAngle = 0.0F;
    /**
     * Advances every client tick whether or not the engine runs.
     */
    private float longbowRadarAngle = 0.0F;


    // === TIMERS ===
    private int chainGunCooldown = 0;
    /**
     * Decremented in tick on both sides; only the server-side fire methods set it.
     */
    private int venomCooldown = 0;
    private int hydraCooldown = 0;

    // === GUNNER ===
    private UUID gunnerUUID = null;

    /**
     * Maximum health and the two damage multipliers are assigned before initVehicleHealth is
     * called.
     */
    public WaspHunterEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.maxHealth = 200.0f;
        // Bullets do 15% damage, explosions 90%
        this.bulletDamageMultiplier = 0.15f;
        this.explosiveDamageMultiplier = 0.90f;
        this.initVehicleHealth();
    }

    /**
     * Convenience constructor that looks up the registered entity type.
     */
    public WaspHunterEntity(Level level) {
        this(ModEntities.WASP_HUNTER.get(), level);
    }

    // === VEHICLE IDENTITY ===
    @Override public UnifiedDamageSystem.TargetSize getTargetSize() { return UnifiedDamageSystem.TargetSize.LARGE_AIRCRAFT; }
    /**
     * Length, height and width come to 25.2 × 7.2 × 7.2 blocks at the 1.8 scale.
     */
    @Override protected float[] getSpawnedVehicleDimensions() { return new float[]{ 14.0F * WASP_HUNTER_SCALE, 4.0F * WASP_HUNTER_SCALE, 4.0F * WASP_HUNTER_SCALE }; }
    @Override protected int getDebrisVehicleTypeId() { return 7; }

    // === SYNCHED DATA ===
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Parent keys are registered first. These defaults give a new helicopter full ammunition,
        // gear down, engine off, canopy closed and no target, with −1 as the entity-id sentinel.
        super.defineSynchedData(builder);
        builder.define(DATA_ROTOR_SPEED, 0.0F);
        builder.define(DATA_GEAR_DEPLOYED, true);
        builder.define(DATA_GUN_YAW, 0.0F);
        builder.define(DATA_GUN_PITCH, 0.0F);
        builder.define(DATA_GUN_FIRING, false);
        builder.define(DATA_GUN_BARREL_ROTATION, 0.0F);
        builder.define(DATA_VENOM_COUNT, MAX_VENOM);
        builder.define(DATA_STING_COUNT, MAX_STING);
        builder.define(DATA_CHAIN_GUN_AMMO, MAX_CHAIN_GUN_AMMO);
        builder.define(DATA_TARGET_ENTITY_ID, -1);
        builder.define(DATA_TARGET_X, 0);
        builder.define(DATA_TARGET_Y, 0);
        builder.define(DATA_TARGET_Z, 0);
        builder.define(DATA_TARGET_SET, false);
        builder.define(DATA_ENGINE_RUNNING, false);
        builder.define(DATA_CANOPY_OPEN, false);
    }

    /**
     * Supplies this model's speed constant to the parent; updatePhysics below caps forward speed
     * with the inherited maxSpeed field instead.
     */
    @Override
    protected double getBaseSpeed() {
        return WASP_HUNTER_BASE_SPEED;
    }

    // === FLIGHT PHYSICS ===
    @Override
    protected void updatePhysics() {
        // Rotor speed gates all lift: above 0.5 the inputs steer and climb, otherwise the craft
        // drops. The result is stored as delta movement, moved with collisions, and then damped by
        // 5 percent.
        float rotorSpeed = entityData.get(DATA_ROTOR_SPEED);

        // === FLIGHT CONTROLS (Helicopter) ===
        if (left) {
            this.setYRot(this.getYRot() - (float)WASP_HUNTER_TURN_SPEED); // YAW LEFT
        }
        // Holding both turn keys cancels out, since one adds and the other removes the same 2
        // degrees.
        if (right) {
            this.setYRot(this.getYRot() + (float)WASP_HUNTER_TURN_SPEED); // YAW RIGHT
        }

        // === 1. FORWARD/BACKWARD MOVEMENT (Energy-based!) ===
        double energyFactor = getEnergySpeedFactor();
        // The cap shrinks with the energy factor; for example a maxSpeed of 0.45 at factor 0.5
        // caps forward speed at 0.225.
        double effectiveMaxSpeed = this.maxSpeed * energyFactor;
        // Starts at zero, so with no forward or back input no horizontal motion is applied even
        // though currentSpeed keeps decaying.
        Vec3 movement = Vec3.ZERO;
        
        // Helikopter bewegt sich nur wenn Rotoren drehen
        boolean canFly = rotorSpeed > 0.5f;

        // Spin-up adds 0.005 per server tick, so a cold start passes this 0.5 threshold after 100
        // ticks; spin-down at 0.002 keeps a full-speed rotor flying for 250 ticks after engine
        // cut.
        if (canFly) {
            // Velocity decay
            if (!forward && !backward) {
                currentSpeed *= WASP_HUNTER_HOVER_DECAY;
            } else {
                if (forward) {
                    // Accelerates by 0.015 per update, so reaching a 0.45 cap from standstill
                    // takes 30 updates.
                    currentSpeed = Math.min(currentSpeed + 0.015, effectiveMaxSpeed);
                } else {
                    // Reversing shares currentSpeed with forward flight: going forward at 0.4 and
                    // pressing back clamps it at once to 30 percent of the cap, e.g. 0.135 for a
                    // 0.45 cap, and flips direction.
                    currentSpeed = Math.min(currentSpeed + 0.008, effectiveMaxSpeed * 0.3);
                }
                
                double speed = forward ? currentSpeed : -currentSpeed;
                float yawRad = (float) Math.toRadians(this.getYRot());
                double dx = -Math.sin(yawRad) * speed;  // -X bei 90°
                double dz = Math.cos(yawRad) * speed;   // +Z bei 0°
                // Only the horizontal part is built here; the vertical component is filled in
                // below.
                movement = new Vec3(dx, 0, dz);
            }

            // === 2. VERTICAL MOVEMENT (Collective) ===
            double verticalMovement = 0.0;
            // Climb rate scales with rotor speed, so a half-spun rotor climbs half as fast.
            if (up) {
                // UP = Collective UP
                verticalMovement = WASP_HUNTER_VERTICAL_SPEED * rotorSpeed;
            } else if (down) {
                // DOWN = Collective DOWN
                verticalMovement = -WASP_HUNTER_VERTICAL_SPEED * rotorSpeed;
                
                // LANDING: Check if near ground
                double groundDist = getDistanceToGround();
                // getDistanceToGround returns 1 when the block directly below is solid, so within
                // two blocks the commanded descent is clamped to zero and the craft rests rather
                // than pressing into the ground.
                if (groundDist < 2.0) {
                    verticalMovement = Math.max(verticalMovement, 0.0); // Prevent sinking through ground
                }
            } else {
                // Passive descent to ground
                double groundDist = getDistanceToGround();
                // Passive sink of 0.02 per update stops once ground distance is 2, leaving one air
                // block under the entity position; hovering higher therefore needs the up input.
                if (groundDist > 2.0) {
                    verticalMovement = -0.02; // Gentle descent
                }
            }

            // Merges the horizontal vector with the chosen vertical rate.
            movement = new Vec3(movement.x, verticalMovement, movement.z);
        } else {
            // No power - fall to ground
            currentSpeed *= 0.95;
            // Without lift, horizontal motion stays zero and a fixed drop of 0.30 applies while
            // more than one block up.
            double groundDist = getDistanceToGround();
            if (groundDist > 1.0) {
                movement = new Vec3(movement.x, -0.30, movement.z); // Crash descent
                // Check for crash
                if (groundDist < 3.0 && getDeltaMovement().y < -0.20) {
                    // getDeltaMovement still holds the value left by the previous update; a
                    // crash-rate fall damped by 0.95 leaves about −0.285, which passes the −0.20
                    // test, so each update within 3 blocks deals damage.
                    damageVehicleBlocks(5);
                }
            }
        }

        setDeltaMovement(movement);
        // move applies collisions to the vector; the stored delta is then damped, and the crash
        // check reads that damped value on the next update.
        move(MoverType.SELF, movement);

        // Movement damping
        this.setDeltaMovement(this.getDeltaMovement().multiply(0.95, 0.95, 0.95));
    }

    /**
     * Scans straight down from the block below the entity for up to 50 blocks or the world floor
     * and returns the gap to the first non-air block. For example, an entity at Y 70 over solid
     * ground at Y 64 gets 6. Fluids are not air, so water ends the scan.
     */
    @Override
    public double getDistanceToGround() {
        int currentY = blockPosition().getY();
        // Lower scan bound, clamped to the world floor; at Y −60 over a floor of −64 only four
        // blocks are checked.
        int maxCheck = Math.max(currentY - 50, level().getMinBuildHeight());
        
        for (int y = currentY - 1; y >= maxCheck; y--) {
            if (!level().getBlockState(this.blockPosition().atY(y)).isAir()) {
                return currentY - y;
            }
        }
        // Nothing solid was found, so the full scan depth is returned, e.g. 50 over deep air.
        return currentY - maxCheck;
    }

    // === TICK ===
    @Override
    public void tick() {
        // The parent tick runs first; cooldowns then count down on both sides, but only the server
        // branch changes synched state.
        super.tick();

        // Decrement cooldowns
        if (chainGunCooldown > 0) chainGunCooldown--;
        if (venomCooldown > 0) venomCooldown--;
        if (hydraCooldown > 0) hydraCooldown--;

        // The client only animates from synched data; all flight-state, aiming and firing
        // decisions happen in the server branch.
        if (level().isClientSide()) {
            updateClientAnimations();
        } else {
            boolean engineRunning = entityData.get(DATA_ENGINE_RUNNING);

            // Rotor spin-up
            float rotorSpeed = entityData.get(DATA_ROTOR_SPEED);
            if (engineRunning) {
                if (rotorSpeed < 1.0f) {
                    // Clamped at 1.0 and written only while changing, so a spun-up rotor sends no
                    // further sync updates.
                    rotorSpeed = Math.min(rotorSpeed + 0.005f, 1.0f);
                    entityData.set(DATA_ROTOR_SPEED, rotorSpeed);
                }
            } else {
                if (rotorSpeed > 0.0f) {
                    // Winds down more slowly than it spins up: 0.002 per tick, 500 ticks from full
                    // speed to stop.
                    rotorSpeed = Math.max(rotorSpeed - 0.002f, 0.0f);
                    entityData.set(DATA_ROTOR_SPEED, rotorSpeed);
                }
            }

            // Gear deploy/retract
            double groundDist = getDistanceToGround();
            // Hysteresis: the gear retracts above 10 blocks and deploys below 5 only while the
            // rotor turns faster than 0.3. Between 5 and 10 nothing changes, and a stalled craft
            // falling unpowered keeps its gear up.
            if (groundDist > 10.0 && entityData.get(DATA_GEAR_DEPLOYED)) {
                entityData.set(DATA_GEAR_DEPLOYED, false);
            } else if (groundDist < 5.0 && !entityData.get(DATA_GEAR_DEPLOYED) && rotorSpeed > 0.3f) {
                entityData.set(DATA_GEAR_DEPLOYED, true);
            }

            // Update Mini-Gun target tracking from gunner
            boolean aiMission = tickAiEventMission((ServerLevel) level());
            // A running scripted mission writes the gun angles and firing flag itself, so gunner
            // tracking is skipped to keep the two from overwriting each other.
            if (!aiMission) {
                updateChainGunTracking();
            }
            
            // Fire Mini-Gun if firing
            if (entityData.get(DATA_GUN_FIRING) && chainGunCooldown <= 0) {
                // Fires at most one round per tick, and only after the three-tick cooldown has run
                // out.
                fireChainGun();
            }

            // Smoke trail
            if (rotorSpeed > 0.3f && this.tickCount % 5 == 0 && level() instanceof ServerLevel serverLevel) {
                // Every fifth tick with rotor above 0.3, one puff is sent on each side, 2 blocks
                // up. The +sin/−cos offset is one block behind the centre, since forward is (−sin,
                // cos), and (cos, sin) gives the ±0.5 sideways spread.
                float yaw = (float) Math.toRadians(this.getYRot());
                double cos = Math.cos(yaw);
                double sin = Math.sin(yaw);
                for (int side = -1; side <= 1; side += 2) {
                    double ex = this.getX() + sin * 1.0 + cos * side * 0.5;
                    double ey = this.getY() + 2.0;
                    double ez = this.getZ() - cos * 1.0 + sin * side * 0.5;
                    serverLevel.sendParticles(ParticleTypes.SMOKE, ex, ey, ez, 1, 0.1, 0.1, 0.1, 0.01);
                }
            }
        }

        // Update passenger positions
        positionPassengersOnSeats();
    }

    /**
     * At full rotor the main rotor turns 36 degrees per tick, one revolution every 10 ticks, and
     * the tail rotor 169.2 degrees per tick. One subtraction of 360 per tick keeps both below 360
     * because each step is smaller than a full turn.
     */
    private void updateClientAnimations() {
        float rotorSpeed = entityData.get(DATA_ROTOR_SPEED);
        this.mainRotorAngle += rotorSpeed * 36.0F;
        if (this.mainRotorAngle > 360.0F) this.mainRotorAngle -= 360.0F;
        // Tail rotor spins 4.7x faster than the main rotor
        this.tailRotorAngle += rotorSpeed * 36.0F * 4.7F;
        if (this.tailRotorAngle > 360.0F) this.tailRotorAngle -= 360.0F;

        // Gear animation
        boolean gearDeployed = entityData.get(DATA_GEAR_DEPLOYED);
        // Gear and canopy move 0.03 per tick, so a full travel takes about 34 ticks.
        if (gearDeployed && gearProgress < 1.0f) {
            gearProgress = Math.min(gearProgress + 0.03f, 1.0f);
        } else if (!gearDeployed && gearProgress > 0.0f) {
            gearProgress = Math.max(gearProgress - 0.03f, 0.0f);
        }

        // Canopy animation
        boolean canopyOpen = entityData.get(DATA_CANOPY_OPEN);
        if (canopyOpen && canopyProgress < 1.0f) {
            canopyProgress = Math.min(canopyProgress + 0.03f, 1.0f);
        } else if (!canopyOpen && canopyProgress > 0.0f) {
            canopyProgress = Math.max(canopyProgress - 0.03f, 0.0f);
        }

        // Gun tracking smooth
        float targetYaw = entityData.get(DATA_GUN_YAW);
        float targetPitch = entityData.get(DATA_GUN_PITCH);
        // Closes 15 percent of the remaining gap each tick; from 0 toward 100 the value reads 15,
        // then 27.75, then about 38.6.
        gunYawSmooth += (targetYaw - gunYawSmooth) * 0.15f;
        gunPitchSmooth += (targetPitch - gunPitchSmooth) * 0.15f;

        // Barrel rotation
        if (entityData.get(DATA_GUN_FIRING)) {
            // The barrels spin 45 degrees per tick while firing, a full turn every 8 ticks; when
            // idle the angle shrinks by 10 percent per tick toward zero.
            gunBarrelAngle += 45.0f;
        } else {
            gunBarrelAngle *= 0.9f;
        }
        if (gunBarrelAngle > 360.0f) gunBarrelAngle -= 360.0f;

        // Radar rotation
        longbowRadarAngle += 3.0f;
        // A fixed 3 degrees per tick makes one sweep every 120 ticks.
        if (longbowRadarAngle > 360.0f) longbowRadarAngle -= 360.0f;
    }

    /**
     * Runs only when persistent data marks the entity as an event raider with a target player
     * UUID; returning true makes tick skip gunner tracking. Once a positive expiry game time has
     * passed, the entity is discarded. Without a usable target it stops firing and sets only the
     * fifth input flag, the same slot that receives climb below.
     */
    private boolean tickAiEventMission(ServerLevel serverLevel) {
        var data = getPersistentData();
        if (!data.getBoolean("VRRW_AiEventRaider") || !data.hasUUID("VRRW_AiEventTargetPlayer")) return false;
        long expires = data.getLong("VRRW_AiEventExpires");
        // A missing or zero expiry never expires, since getLong yields 0 for an absent key.
        if (expires > 0L && serverLevel.getGameTime() > expires) { discard(); return true; }

        Entity target = selectAiEventTarget(serverLevel);
        if (target == null) {
            entityData.set(DATA_GUN_FIRING, false);
            setInput(false, false, false, false, true, false);
            return true;
        }

        Vec3 targetCenter = targetCenter(target);
        // Aim is measured from a point 9 blocks along the nose and about 2.6 blocks above the
        // entity, rather than from the hull centre.
        Vec3 gunPos = localToWorld(-5.0 * WASP_HUNTER_SCALE, 0.45 * WASP_HUNTER_SCALE, 0.0);
        Vec3 diff = targetCenter.subtract(gunPos);
        double horizontal = Math.sqrt(diff.x * diff.x + diff.z * diff.z);
        double distanceSq = position().distanceToSqr(targetCenter);
        // atan2(−dx, dz) follows the yaw convention used elsewhere here: a target along +Z gives 0
        // and one along −X gives 90.
        float absoluteYaw = (float) Math.toDegrees(Math.atan2(-diff.x, diff.z));
        // Wrapping keeps the difference in −180 to 180 before clamping; hull yaw 170 and target
        // yaw −170 give 20, not −340.
        float relativeYaw = Mth.clamp(Mth.wrapDegrees(absoluteYaw - this.getYRot()), -120.0f, 120.0f);
        float pitch = Mth.clamp((float) Math.toDegrees(Math.atan2(diff.y, horizontal)), -60.0f, 11.0f);

        entityData.set(DATA_GUN_YAW, relativeYaw);
        entityData.set(DATA_GUN_PITCH, pitch);
        // The gun fires only within 95 blocks, measured from the entity position rather than the
        // gun point.
        entityData.set(DATA_GUN_FIRING, distanceSq <= 95.0 * 95.0);
        setTarget((int)Math.round(targetCenter.x), (int)Math.round(targetCenter.y), (int)Math.round(targetCenter.z));
        setTargetEntity(target.getId());
        // setAiEngineRunning lifts rotor speed to at least 0.75, above the 0.5 flight threshold,
        // so the scripted craft can fly on its first tick.
        setAiEngineRunning(true);

        float desiredHullYaw = (float) Math.toDegrees(Math.atan2(-(targetCenter.x - this.getX()), targetCenter.z - this.getZ()));
        // The hull turns at most 4 degrees per tick toward the target, so a 180-degree turn takes
        // 45 ticks.
        setYRot(Mth.approachDegrees(this.getYRot(), desiredHullYaw, 4.0f));
        this.setYBodyRot(this.getYRot());

        double groundDist = getDistanceToGround();
        // Climb and descend never both hold: climb needs under 16 blocks of ground gap or under 12
        // above the target, while descend needs over 34 and over 24 respectively.
        boolean climb = groundDist < 16.0 || this.getY() < targetCenter.y + 12.0;
        boolean descend = groundDist > 34.0 && this.getY() > targetCenter.y + 24.0;
        boolean close = distanceSq < 34.0 * 34.0;
        boolean far = distanceSq > 56.0 * 56.0;
        // Far targets, beyond 56 blocks, drive forward; close ones, under 34, drive back. In
        // between, the two middle flags alternate every 80 ticks, the third during ticks 0–79 and
        // the fourth during 80–159.
        setInput(far, close,
                !far && !close && (this.tickCount / 80) % 2 == 0,
                !far && !close && (this.tickCount / 80) % 2 != 0,
                climb, descend);

        // The schedule is longer than each weapon's own cooldown (60 against 40 ticks, 18 against
        // 5), so every scheduled call within range can fire while ammunition lasts.
        if (distanceSq <= 128.0 * 128.0 && this.tickCount % 60 == 0) fireHellfire();
        if (distanceSq <= 80.0 * 80.0 && this.tickCount % 18 == 0) fireHydraRocket();
        return true;
    }

    /**
     * Prefers the named player if online, in this dimension, not in creative or spectator mode,
     * and within 160 blocks. Otherwise it searches a cube reaching 144 blocks from this block and
     * picks the lowest squared distance among damageable living entities, with 10000 subtracted
     * for players. A player 110 blocks away scores 2100 and beats a mob at 50 blocks, which scores
     * 2500.
     */
    private @Nullable Entity selectAiEventTarget(ServerLevel serverLevel) {
        var data = getPersistentData();
        UUID targetUuid = data.hasUUID("VRRW_AiEventTargetPlayer") ? data.getUUID("VRRW_AiEventTargetPlayer") : null;
        if (targetUuid == null) return null;
        ServerPlayer player = serverLevel.getServer().getPlayerList().getPlayer(targetUuid);
        if (player != null && player.level().dimension().equals(level().dimension()) && !player.isCreative() && !player.isSpectator() && player.distanceToSqr(this) <= 160.0 * 160.0) return player;

        AABB area = new AABB(blockPosition()).inflate(144.0);
        Entity best = null; double bestScore = Double.MAX_VALUE;
        for (Entity candidate : serverLevel.getEntities(this, area, e -> CombatTargetingUtil.canProjectileDamage(this, e))) {
            if (candidate == this || !candidate.isAlive()) continue;
            double score = candidate.distanceToSqr(this);
            if (candidate instanceof Player) score -= 10000.0;
            if (score < bestScore) { bestScore = score; best = candidate; }
        }
        return best;
    }

    /**
     * Living targets are aimed at eye height, others at mid-height but never below 0.5, so a
     * 0.25-tall item is aimed 0.5 above its base.
     */
    private static Vec3 targetCenter(Entity target) {
        if (target instanceof LivingEntity living) return living.getEyePosition();
        return target.position().add(0.0, Math.max(0.5, target.getBbHeight() * 0.5), 0.0);
    }

    // === WEAPONS ===
    
    private void updateChainGunTracking() {
        // Gun aim follows the gunner's head yaw relative to the hull; with no matching gunner
        // riding, the last synched angles stay as they were.
        Entity gunner = getGunnerPassenger();
        if (gunner instanceof LivingEntity living) {
            float gunnerYaw = living.getYRot();
            float vehicleYaw = this.getYRot();
            // A gunner yaw of 350 over hull yaw 10 wraps to −20 instead of 340.
            float relativeYaw = Mth.wrapDegrees(gunnerYaw - vehicleYaw);
            // Clamp to the gun's traverse range
            relativeYaw = Mth.clamp(relativeYaw, -120.0f, 120.0f);

            // Minecraft view pitch is positive when looking down, so it is negated to make
            // positive gun pitch raise the barrel.
            float pitch = Mth.clamp(-living.getXRot(), -60.0f, 11.0f);

            entityData.set(DATA_GUN_YAW, relativeYaw);
            entityData.set(DATA_GUN_PITCH, pitch);
        }
    }

    /**
     * An empty belt returns before the cooldown is set, so the firing flag stays on and nothing is
     * spent.
     */
    private void fireChainGun() {
        int ammo = entityData.get(DATA_CHAIN_GUN_AMMO);
        if (ammo <= 0) return;

        chainGunCooldown = CHAIN_GUN_FIRE_RATE;
        entityData.set(DATA_CHAIN_GUN_AMMO, ammo - 1);
        
        // Minecraft yaw: 0° = +Z, 90° = -X, so the firing direction uses
        // -sin for the X component and +cos for the Z component.
        float yaw = this.getYRot();
        float gunYaw = entityData.get(DATA_GUN_YAW);
        float gunPitch = entityData.get(DATA_GUN_PITCH);

        // Gun yaw is stored relative to the hull, so the hull yaw is added back to get the world
        // heading.
        float totalYaw = yaw + gunYaw;
        float yawRad = (float)Math.toRadians(totalYaw);
        float pitchRad = (float)Math.toRadians(gunPitch);

        // Offset scaled for the 1.8x model
        double gunX = this.getX() - Math.sin(Math.toRadians(yaw)) * 5.0 * WASP_HUNTER_SCALE;
        // The bullet starts 9 blocks along the hull heading and 0.9 above the entity position; the
        // muzzle position ignores the gun yaw, and only the flight direction uses it.
        double gunY = this.getY() + 0.50 * WASP_HUNTER_SCALE;
        double gunZ = this.getZ() + Math.cos(Math.toRadians(yaw)) * 5.0 * WASP_HUNTER_SCALE;

        double dx = -Math.sin(yawRad) * Math.cos(pitchRad);
        double dy = Math.sin(pitchRad);
        double dz = Math.cos(yawRad) * Math.cos(pitchRad);

        // The direction is already unit length, so the bullet leaves at 3 blocks per tick.
        Vec3 velocity = new Vec3(dx, dy, dz).normalize().scale(3.0);

        if (level() instanceof ServerLevel serverLevel) {
            BulletEntity bullet = new BulletEntity(ModEntities.BULLET.get(), level());
            bullet.setPos(gunX, gunY, gunZ);
            bullet.setDeltaMovement(velocity);
            bullet.setDamage(CHAIN_GUN_DAMAGE);
            bullet.setOwner(this);
            level().addFreshEntity(bullet);

            // Muzzle effects sit 0.45 blocks along the flight direction from the spawn point.
            double mzX = gunX + dx * 0.45;
            double mzY = gunY + dy * 0.45;
            double mzZ = gunZ + dz * 0.45;
            serverLevel.sendParticles(ParticleTypes.FLAME, mzX, mzY, mzZ, 2, 0.03, 0.03, 0.03, 0.02);
            serverLevel.sendParticles(ParticleTypes.SMOKE, mzX, mzY, mzZ, 1, 0.05, 0.05, 0.05, 0.01);
            if (ammo % 2 == 0) serverLevel.sendParticles(ParticleTypes.FLASH, mzX, mzY, mzZ, 1, 0.0, 0.0, 0.0, 0.0);

            // Sound only every 2nd round so bursts don't stack overlapping sounds
            if (ammo % 2 == 0) {
                level().playSound(null, gunX, gunY, gunZ,
                        net.minecraft.sounds.SoundEvents.CROSSBOW_SHOOT,
                        SoundSource.HOSTILE, 2.0f, 0.28f + random.nextFloat() * 0.08f);
            }
        }
    }

    /** Feuert VenomCapsuleEntity. */
    public void fireHellfire() {
        // Client calls do nothing; the server launches one capsule only if rounds remain and the
        // 40-tick cooldown has run out.
        if (level().isClientSide()) return;

        int count = entityData.get(DATA_VENOM_COUNT);
        if (count <= 0 || venomCooldown > 0) return;

        venomCooldown = 40;
        VenomCapsuleEntity missile = new VenomCapsuleEntity(level());
        missile.setOwner(this);

        // Rounds already fired decide the slot: even counts go left (−1) and odd go right, while
        // sideSlot climbs 0–7. With 13 left, firedIndex is 3, giving the right side, slot 1.
        int firedIndex = MAX_VENOM - count;
        int side = firedIndex % 2 == 0 ? -1 : 1;
        int sideSlot = firedIndex / 2;
        Vec3 localMuzzle = venomMuzzleLocal(side, sideSlot);
        Vec3 muzzle = localToWorld(localMuzzle.x, localMuzzle.y, localMuzzle.z);
        // The nose direction (local −X) is tilted slightly downward and carries no hull pitch.
        Vec3 forward = localVectorToWorld(-1.0, -0.06, 0.0).normalize();
        // Launch speed is 1.75 blocks per tick plus 35 percent of the helicopter's own motion.
        Vec3 velocity = forward.scale(1.75).add(getDeltaMovement().scale(0.35));

        missile.setPos(muzzle.x, muzzle.y, muzzle.z);
        missile.setDeltaMovement(velocity);
        alignProjectileToVelocity(missile, velocity);

        int targetId = entityData.get(DATA_TARGET_ENTITY_ID);
        // A target entity id takes priority over the stored position; when neither is set, the
        // capsule receives no target from here.
        if (targetId != -1) missile.setTargetEntityId(targetId);
        else if (entityData.get(DATA_TARGET_SET))
            missile.setTargetPosition(entityData.get(DATA_TARGET_X), entityData.get(DATA_TARGET_Y), entityData.get(DATA_TARGET_Z));

        level().addFreshEntity(missile);
        // The count drops only after the capsule is added, and it sets which slot the next launch
        // uses.
        entityData.set(DATA_VENOM_COUNT, count - 1);
        // Heavy mode doubles most particle counts compared with the rocket pods.
        spawnLaunchBlast(muzzle, forward, true);
        level().playSound(null, muzzle.x, muzzle.y, muzzle.z, SoundEvents.FIREWORK_ROCKET_LAUNCH, SoundSource.HOSTILE, 4.0f, 0.5f);
        level().playSound(null, muzzle.x, muzzle.y, muzzle.z, SoundEvents.BLAZE_SHOOT, SoundSource.HOSTILE, 2.4f, 0.6f);
    }

    /** Feuert WaspStingEntity. */
    public void fireHydraRocket() {
        // Same gating as fireHellfire, but a 5-tick cooldown permits rapid ripple fire.
        if (level().isClientSide()) return;
        int count = entityData.get(DATA_STING_COUNT);
        if (count <= 0 || hydraCooldown > 0) return;
        hydraCooldown = 5;

        WaspStingEntity rocket = new WaspStingEntity(level());
        rocket.setOwner(this);

        // Full pods start on the left at tube 0; the last round, with 1 left, has firedIndex 37
        // and goes to the right side, tube 18.
        int firedIndex = MAX_STING - count;
        int side = firedIndex % 2 == 0 ? -1 : 1;
        int tubeIndex = (firedIndex / 2) % 19;
        Vec3 localMuzzle = hydraMuzzleLocal(side, tubeIndex);
        Vec3 muzzle = localToWorld(localMuzzle.x, localMuzzle.y, localMuzzle.z);
        double pitchRad = Math.toRadians(getXRot());
        // Unlike the venom launch, hull pitch tilts the rocket: Minecraft pitch is positive
        // nose-down, so −sin gives a downward component.
        Vec3 forward = localVectorToWorld(-Math.cos(pitchRad), -Math.sin(pitchRad), 0.0).normalize();
        // Launch speed is 3.25 blocks per tick plus 35 percent of the helicopter's own motion.
        Vec3 velocity = forward.scale(3.25).add(getDeltaMovement().scale(0.35));
        rocket.setPos(muzzle.x, muzzle.y, muzzle.z);
        rocket.setDeltaMovement(velocity);
        alignProjectileToVelocity(rocket, velocity);
        level().addFreshEntity(rocket);
        entityData.set(DATA_STING_COUNT, count - 1);
        spawnLaunchBlast(muzzle, forward, false);
        // Pitch variation so rapid-fire salvo doesn't stack as identical sounds
        float ripplePitch = 1.1f + random.nextFloat() * 0.25f;
        level().playSound(null, muzzle.x, muzzle.y, muzzle.z, SoundEvents.FIREWORK_ROCKET_LAUNCH, SoundSource.HOSTILE, 2.0f, ripplePitch);
        level().playSound(null, muzzle.x, muzzle.y, muzzle.z,
            SoundEvents.BLAZE_SHOOT, SoundSource.HOSTILE, 0.9f, 1.4f + random.nextFloat() * 0.2f);
    }

    /**
     * Each side carries two racks of 2×2 cells: slots 0–3 use the forward rack and 4–7 the rear
     * one, 0.78 further along X. Min clamps any higher slot to the rear rack. For left slot 5 this
     * gives rack 1, row 0, column 1, so local (−0.756, −0.396, −1.512).
     */
    private Vec3 venomMuzzleLocal(int side, int sideSlot) {
        int rack = Math.min(sideSlot / 4, 1);
        int rackSlot = sideSlot % 4;
        int row = rackSlot / 2;
        int col = rackSlot % 2;
        double noseX = -1.14 + (rack * 0.78);
        double localX = noseX * WASP_HUNTER_SCALE;
        double localY = -0.22 * WASP_HUNTER_SCALE - (row * 0.18) * WASP_HUNTER_SCALE;
        double localZ = side * VENOM_PYLON_Z - 0.11 * WASP_HUNTER_SCALE + (col * 0.22) * WASP_HUNTER_SCALE;
        return new Vec3(localX - 0.06 * WASP_HUNTER_SCALE, localY, localZ);
    }

    /**
     * Tube 0 is the pod centre. Tubes 1–6 sit on a 0.126-block ring at 60-degree steps, and tubes
     * 7–18 on a 0.252-block ring at 30-degree steps, for 19 in total. Tube 10 lands at angle 90
     * degrees, offset purely sideways by 0.252.
     */
    private Vec3 hydraMuzzleLocal(int side, int tubeIndex) {
        double offsetY = 0.0;
        double offsetZ = 0.0;

        // Tube 0 is the center, 1-6 the inner ring, 7+ the outer ring
        if (tubeIndex > 0 && tubeIndex <= 6) {
            double angle = (tubeIndex - 1) * Math.PI / 3.0;
            offsetY = 0.07 * Math.cos(angle) * WASP_HUNTER_SCALE;
            offsetZ = 0.07 * Math.sin(angle) * WASP_HUNTER_SCALE;
        } else if (tubeIndex > 6) {
            double angle = (tubeIndex - 7) * Math.PI / 6.0;
            offsetY = 0.14 * Math.cos(angle) * WASP_HUNTER_SCALE;
            offsetZ = 0.14 * Math.sin(angle) * WASP_HUNTER_SCALE;
        }

        return new Vec3(
                -1.62 * WASP_HUNTER_SCALE,
                HYDRA_TUBE_CENTER_Y + offsetY,
                side * HYDRA_POD_Z + offsetZ);
    }

    /**
     * Local −X is the nose and local +Z maps to world (cos, sin). At yaw 0, local (−2, 0, 1)
     * becomes world (x+1, y+1.8, z+2).
     */
    private Vec3 localToWorld(double localX, double localY, double localZ) {
        double yawRad = Math.toRadians(this.getYRot());
        double sin = Math.sin(yawRad);
        double cos = Math.cos(yawRad);
        return new Vec3(
                this.getX() + localX * sin + localZ * cos,
                this.getY() + Y_GROUND_OFFSET + localY,
                this.getZ() - localX * cos + localZ * sin);
    }

    /**
     * Same yaw rotation as localToWorld but without translation or the ground offset, for
     * directions rather than points.
     */
    private Vec3 localVectorToWorld(double localX, double localY, double localZ) {
        double yawRad = Math.toRadians(this.getYRot());
        double sin = Math.sin(yawRad);
        double cos = Math.cos(yawRad);
        return new Vec3(
                localX * sin + localZ * cos,
                localY,
                -localX * cos + localZ * sin);
    }

    /**
     * Rotation is set only when horizontal speed exceeds 0.001, so a near-vertical shot keeps its
     * existing yaw instead of taking a heading from noise.
     */
    private void alignProjectileToVelocity(Entity projectile, Vec3 velocity) {
        double horizontal = velocity.horizontalDistance();
        if (horizontal > 1.0e-3) {
            projectile.setYRot((float)Math.toDegrees(Math.atan2(velocity.x, velocity.z)));
            projectile.setXRot((float)Math.toDegrees(Math.atan2(velocity.y, horizontal)));
        }
    }

    /**
     * Builds right and up axes around the launch direction, switching the reference axis to X when
     * the direction is almost vertical so the cross product cannot vanish. It emits a flash, flame
     * just ahead, backblast puffs behind angled 0.30 downward, a cloud, and lava sparks thrown
     * forward.
     */
    private void spawnLaunchBlast(Vec3 muzzle, Vec3 forward, boolean heavy) {
        if (!(level() instanceof ServerLevel serverLevel)) return;

        Vec3 fwd = forward.normalize();
        Vec3 ref = Math.abs(fwd.y) > 0.9 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0);
        Vec3 right = fwd.cross(ref).normalize();
        Vec3 up = right.cross(fwd).normalize();

        serverLevel.sendParticles(ParticleTypes.FLASH, muzzle.x, muzzle.y, muzzle.z, 1, 0.0, 0.0, 0.0, 0.0);

        Vec3 jet = muzzle.add(fwd.scale(0.18));
        serverLevel.sendParticles(ParticleTypes.FLAME, jet.x, jet.y, jet.z, heavy ? 14 : 8, 0.08, 0.06, 0.08, heavy ? 0.05 : 0.03);
        serverLevel.sendParticles(ParticleTypes.SMALL_FLAME, jet.x, jet.y, jet.z, heavy ? 10 : 6, 0.06, 0.05, 0.06, 0.02);

        Vec3 blastDir = fwd.reverse().add(0.0, -0.30, 0.0).normalize();
        Vec3 blastPos = muzzle.add(fwd.reverse().scale(0.22));
        int puffs = heavy ? 10 : 6;
        for (int i = 0; i < puffs; i++) {
            double s = (heavy ? 0.42 : 0.28) * (0.5 + random.nextDouble());
            Vec3 v = blastDir.scale(s)
                    .add(right.scale((random.nextDouble() - 0.5) * 0.22))
                    .add(up.scale((random.nextDouble() - 0.5) * 0.12));
            // With a count of 0, sendParticles treats the three offsets as the particle's motion
            // scaled by the last argument, so each puff flies along its own random vector.
            serverLevel.sendParticles(heavy ? ParticleTypes.LARGE_SMOKE : ParticleTypes.SMOKE,
                    blastPos.x, blastPos.y, blastPos.z, 0, v.x, v.y, v.z, 1.0);
        }

        serverLevel.sendParticles(ParticleTypes.CLOUD, muzzle.x, muzzle.y, muzzle.z, heavy ? 8 : 4, 0.12, 0.10, 0.12, heavy ? 0.04 : 0.02);

        int sparks = heavy ? 6 : 3;
        for (int i = 0; i < sparks; i++) {
            Vec3 v = fwd.scale((heavy ? 0.55 : 0.40) * (0.4 + random.nextDouble()))
                    .add(right.scale((random.nextDouble() - 0.5) * 0.35))
                    .add(up.scale((random.nextDouble() - 0.5) * 0.35));
            serverLevel.sendParticles(ParticleTypes.LAVA, muzzle.x, muzzle.y, muzzle.z, 0, v.x, v.y, v.z, 1.0);
        }
    }

    // === INTERACTION ===
    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // The client always reports success and the server decides. Canopy glass is tested before
        // the zones, so clicks on it only open or close the canopy.
        if (level().isClientSide()) return InteractionResult.SUCCESS;

        if (AircraftCockpitHit.hitsCockpit(player, this, Y_GROUND_OFFSET, 1.0, 90.0,
                CANOPY_INTERACTION_BOXES)) {
            toggleCanopyOpenWithSound();
            return InteractionResult.sidedSuccess(false);
        }

        // Check which zone was clicked
        InteractionZone zone = findHitZone(player);

        // Clicking no zone while sneaking toggles the engine; the sound reflects the state being
        // left.
        if (zone == null) {
            if (player.isShiftKeyDown()) {
                boolean running = entityData.get(DATA_ENGINE_RUNNING);
                entityData.set(DATA_ENGINE_RUNNING, !running);
                level().playSound(null, blockPosition(), running ? SoundEvents.FIRE_EXTINGUISH : SoundEvents.BLAZE_SHOOT, SoundSource.BLOCKS, 2.0f, running ? 0.5f : 1.0f);
                return InteractionResult.sidedSuccess(false);
            }
            return super.interact(player, hand);
        }
        
        switch (zone) {
            case PILOT_SEAT:
                // The first click on a closed canopy only opens it and prompts; a second click
                // seats the player.
                if (!entityData.get(DATA_CANOPY_OPEN)) {
                    toggleCanopyOpenWithSound();
                    if (player instanceof ServerPlayer sp) sp.displayClientMessage(Component.literal("Canopy \u00f6ffnet \u2014 erneut klicken zum Einsteigen"), true);
                    return InteractionResult.sidedSuccess(false);
                }

                // The seat counts as taken only while the stored player is found on this server
                // level and is riding something; otherwise the stale claim is overwritten.
                if (this.driverUUID != null) {
                    Player currentDriver = level() instanceof ServerLevel sl ? sl.getPlayerByUUID(driverUUID) : null;
                    if (currentDriver != null && currentDriver.isPassenger()) {
                        return InteractionResult.FAIL;
                    }
                }

                // The first pilot ever seated also becomes the owner; boarding closes the canopy
                // and starts the engine.
                this.driverUUID = player.getUUID();
                if (ownerUUID == null) ownerUUID = player.getUUID();
                player.startRiding(this);
                entityData.set(DATA_CANOPY_OPEN, false);
                entityData.set(DATA_ENGINE_RUNNING, true);
                return InteractionResult.SUCCESS;

            case GUNNER_SEAT:
                if (!entityData.get(DATA_CANOPY_OPEN)) {
                    toggleCanopyOpenWithSound();
                    if (player instanceof ServerPlayer sp) sp.displayClientMessage(Component.literal("Canopy \u00f6ffnet \u2014 erneut klicken zum Einsteigen"), true);
                    return InteractionResult.sidedSuccess(false);
                }

                if (this.gunnerUUID != null) {
                    Player currentGunner = level() instanceof ServerLevel sl ? sl.getPlayerByUUID(gunnerUUID) : null;
                    if (currentGunner != null && currentGunner.isPassenger()) {
                        return InteractionResult.FAIL;
                    }
                }

                // Unlike the pilot seat, taking the gunner seat does not start the engine.
                this.gunnerUUID = player.getUUID();
                player.startRiding(this);
                entityData.set(DATA_CANOPY_OPEN, false);
                return InteractionResult.SUCCESS;

            case CHAIN_GUN:
                // Any player clicking the gun refills the full belt; no seat or ownership is
                // checked.
                entityData.set(DATA_CHAIN_GUN_AMMO, MAX_CHAIN_GUN_AMMO);
                level().playSound(null, blockPosition(), SoundEvents.IRON_GOLEM_REPAIR, SoundSource.BLOCKS, 2.0f, 1.0f);
                return InteractionResult.sidedSuccess(false);

            case LEFT_PYLON:
            case RIGHT_PYLON:
                // Either pylon refills both rocket types at once.
                entityData.set(DATA_VENOM_COUNT, MAX_VENOM);
                entityData.set(DATA_STING_COUNT, MAX_STING);
                level().playSound(null, blockPosition(), SoundEvents.IRON_GOLEM_REPAIR, SoundSource.BLOCKS, 2.0f, 0.8f);
                return InteractionResult.sidedSuccess(false);

            default:
                return super.interact(player, hand);
        }
    }

    /**
     * Flips the synched canopy flag and plays the matching trapdoor sound on the server.
     */
    private void toggleCanopyOpenWithSound() {
        boolean open = !entityData.get(DATA_CANOPY_OPEN);
        entityData.set(DATA_CANOPY_OPEN, open);
        level().playSound(null, blockPosition(), open ? SoundEvents.IRON_TRAPDOOR_OPEN : SoundEvents.IRON_TRAPDOOR_CLOSE, SoundSource.BLOCKS, 0.9f, open ? 1.1f : 0.9f);
    }

    /**
     * Finds which interaction zone the player is looking at using ray-AABB intersection.
     * Converts world ray to local helicopter coordinates for hit detection.
     */
    @Nullable
    private InteractionZone findHitZone(Player player) {
        // Reach is fixed at 6 blocks. Both segment ends are mapped into local space, so the zone
        // boxes can stay axis-aligned whatever the yaw, and overlapping zones resolve to the
        // nearest entry point.
        Vec3 eyePos = player.getEyePosition();
        Vec3 lookVec = player.getLookAngle();
        Vec3 reach = eyePos.add(lookVec.scale(6.0)); // 6 block reach

        // Convert to local coordinates (relative to helicopter, before rotation)
        Vec3 localEye = worldToLocal(eyePos);
        Vec3 localReach = worldToLocal(reach);
        Vec3 localLook = localReach.subtract(localEye);

        InteractionZone bestZone = null;
        double bestDist = Double.MAX_VALUE;

        for (var zone : INTERACTION_ZONES) {
            var box = new net.minecraft.world.phys.AABB(
                zone.minX, zone.minY, zone.minZ,
                zone.maxX, zone.maxY, zone.maxZ
            );

            var hit = box.clip(localEye, localReach);
            if (hit.isPresent()) {
                // Comparing squared distances keeps the same order as real distances without a
                // square root.
                double dist = hit.get().distanceToSqr(localEye);
                if (dist < bestDist) {
                    bestDist = dist;
                    bestZone = zone.zone;
                }
            }
        }

        return bestZone;
    }

    /**
     * Converts world coordinates to local helicopter coordinates.
     */
    private Vec3 worldToLocal(Vec3 worldPos) {
        // Translate relative to helicopter center
        double dx = worldPos.x - this.getX();
        // The ground offset is removed here because localToWorld adds it, keeping the two
        // functions exact inverses.
        double dy = worldPos.y - this.getY() - Y_GROUND_OFFSET;
        double dz = worldPos.z - this.getZ();

        // Rotate by the inverse of the localToWorld yaw rotation
        float yaw = (float)Math.toRadians(this.getYRot());
        double cos = Math.cos(yaw);
        double sin = Math.sin(yaw);

        // Applies the transpose of localToWorld's rotation; a world point 2 blocks ahead at yaw 0
        // (dz = 2) gives localX −2.
        double localX = dx * sin - dz * cos;
        double localZ = dx * cos + dz * sin;

        return new Vec3(localX, dy, localZ);
    }

    /**
     * Returns the riding player whose UUID matches the gunner claim, or null when there is no
     * claim or that player is not aboard.
     */
    @Nullable
    public Entity getGunnerPassenger() {
        List<Entity> passengers = this.getPassengers();
        for (Entity p : passengers) {
            if (p instanceof Player player && player.getUUID().equals(gunnerUUID)) {
                return player;
            }
        }
        return null;
    }

    /**
     * Same lookup as getGunnerPassenger, keyed on the pilot claim.
     */
    @Nullable
    public Entity getPilotPassenger() {
        List<Entity> passengers = this.getPassengers();
        for (Entity p : passengers) {
            if (p instanceof Player player && player.getUUID().equals(driverUUID)) {
                return player;
            }
        }
        return null;
    }

    /**
     * Runs each tick on both sides. It puts the pilot 2.79 blocks along the heading and 1.98 up,
     * and the gunner 6.39 along and 1.71 up, aligning their body yaw with the hull; riders with no
     * seat claim are not moved here.
     */
    private void positionPassengersOnSeats() {
        List<Entity> passengers = this.getPassengers();
        float yaw = this.getYRot() * ((float)Math.PI / 180F);
        
        for (Entity passenger : passengers) {
            if (passenger instanceof Player player) {
                double seatX, seatY;

                // Seat positions for the 1.8x scale helicopter
                if (player.getUUID().equals(driverUUID)) {
                    seatX = 1.55 * WASP_HUNTER_SCALE;
                    seatY = 1.10 * WASP_HUNTER_SCALE;
                } else if (player.getUUID().equals(gunnerUUID)) {
                    seatX = 3.55 * WASP_HUNTER_SCALE;
                    seatY = 0.95 * WASP_HUNTER_SCALE;
                } else {
                    continue;
                }
                
                double dx = -Math.sin(yaw) * seatX;
                double dz = Math.cos(yaw) * seatX;
                
                double x = this.getX() + dx;
                double y = this.getY() + seatY;
                double z = this.getZ() + dz;
                
                passenger.setPos(x, y, z);
                
                if (passenger instanceof LivingEntity living) {
                    living.setYBodyRot(this.getYRot());
                    living.yBodyRotO = this.getYRot();
                }
            }
        }
    }

    /**
     * Uses the same seat table as positionPassengersOnSeats and also turns the head. Riders
     * without a seat claim, and non-players, sit at the hull centre raised by Y_GROUND_OFFSET.
     */
    public void positionRider(Entity passenger, Entity.MoveFunction moveFunction) {
        if (!this.hasPassenger(passenger)) return;
        
        float yaw = this.getYRot() * ((float)Math.PI / 180F);
        
        double seatX, seatY;

        // Seat positions for the 1.8x scale helicopter
        if (passenger instanceof Player player) {
            if (player.getUUID().equals(driverUUID)) {
                seatX = 1.55 * WASP_HUNTER_SCALE;
                seatY = 1.10 * WASP_HUNTER_SCALE;
            } else if (player.getUUID().equals(gunnerUUID)) {
                seatX = 3.55 * WASP_HUNTER_SCALE;
                seatY = 0.95 * WASP_HUNTER_SCALE;
            } else {
                seatX = 0;
                seatY = Y_GROUND_OFFSET;
            }
        } else {
            seatX = 0;
            seatY = Y_GROUND_OFFSET;
        }
        
        double dx = -Math.sin(yaw) * seatX;
        double dz = Math.cos(yaw) * seatX;
        
        moveFunction.accept(passenger, this.getX() + dx, this.getY() + seatY, this.getZ() + dz);
        
        if (passenger instanceof LivingEntity living) {
            living.setYBodyRot(this.getYRot());
            living.setYHeadRot(this.getYRot());
            living.yBodyRotO = this.getYRot();
        }
    }

    /**
     * Caps the count at two riders of any kind, matching the two seats.
     */
    @Override
    protected boolean canAddPassenger(Entity passenger) {
        return this.getPassengers().size() < 2;
    }

    @Override
    public void removePassenger(Entity passenger) {
        // Dropping the gunner claim also clears the firing flag, so tick stops shooting once
        // nobody mans the gun.
        super.removePassenger(passenger);
        if (passenger instanceof Player player) {
            if (player.getUUID().equals(driverUUID)) {
                driverUUID = null;
            }
            if (player.getUUID().equals(gunnerUUID)) {
                gunnerUUID = null;
                entityData.set(DATA_GUN_FIRING, false);
            }
        }
    }

    // === BOUNDING BOX ===
    @Override
    public AABB getBoundingBoxForCulling() {
        // Widens the render-culling box beyond the collision box by 8 blocks horizontally and 4
        // vertically.
        return super.getBoundingBoxForCulling().inflate(8.0, 4.0, 8.0);
    }

    /**
     * Compares against a squared distance, so the limit is 128 blocks.
     */
    public boolean shouldRenderAtSqrDistance(double distance) {
        return distance < 128 * 128;
    }

    /**
     * Creates an axis-aligned bounding box that encloses the helicopter
     * in its current orientation.
     *
     * Logic: Before rotation, the helicopter has length/width/height.
     * After rotation, these dimensions map to world X/Y/Z based on angle.
     */
    @Override
    protected net.minecraft.world.phys.AABB makeBoundingBox() {
        // Get rotation angle in radians
        double yaw = Math.toRadians(this.getYRot());

        // Calculate rotated extents
        double cos = Math.abs(Math.cos(yaw));
        // Absolute values of sin and cos give the extents of the rectangle's enclosing box for any
        // heading.
        double sin = Math.abs(Math.sin(yaw));

        // Base dimensions for the 1.8x Wasp Hunter model (half-extents).
        double halfLength = 7.0 * WASP_HUNTER_SCALE;   // X axis before rotation
        double halfWidth = 3.0 * WASP_HUNTER_SCALE;    // Z axis before rotation
        double height = 4.0 * WASP_HUNTER_SCALE;       // Y axis before rotation

        // Calculate world-space extents after rotation
        // The nose points along local -X, which is world Z at yaw 0 and world X at yaw 90
        double xSize = halfLength * sin + halfWidth * cos;
        // At yaw 0 the half-extents are 5.4 across X and 12.6 along Z; at 90 they swap, and at 45
        // both are about 12.73. The box rises 7.2 blocks from the entity position.
        double zSize = halfLength * cos + halfWidth * sin;

        // Return rotated bounding box
        return new net.minecraft.world.phys.AABB(
            this.getX() - xSize, this.getY(), this.getZ() - zSize,
            this.getX() + xSize, this.getY() + height, this.getZ() + zSize
        );
    }

    // === SAVE/LOAD ===

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // The target entity id is not written, so after loading only a stored position target can
        // remain.
        super.addAdditionalSaveData(tag);
        tag.putFloat("RotorSpeed", entityData.get(DATA_ROTOR_SPEED));
        tag.putBoolean("GearDeployed", entityData.get(DATA_GEAR_DEPLOYED));
        tag.putInt("VenomCount", entityData.get(DATA_VENOM_COUNT));
        tag.putInt("StingCount", entityData.get(DATA_STING_COUNT));
        tag.putInt("ChainGunAmmo", entityData.get(DATA_CHAIN_GUN_AMMO));
        tag.putBoolean("EngineRunning", entityData.get(DATA_ENGINE_RUNNING));
        tag.putBoolean("CanopyOpen", entityData.get(DATA_CANOPY_OPEN));
        
        if (gunnerUUID != null) tag.putUUID("GunnerUUID", gunnerUUID);
        
        if (entityData.get(DATA_TARGET_SET)) {
            tag.putInt("TargetX", entityData.get(DATA_TARGET_X));
            tag.putInt("TargetY", entityData.get(DATA_TARGET_Y));
            tag.putInt("TargetZ", entityData.get(DATA_TARGET_Z));
            tag.putBoolean("TargetSet", true);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Each key is optional, so anything absent keeps the default from defineSynchedData.
        if (tag.contains("RotorSpeed")) entityData.set(DATA_ROTOR_SPEED, tag.getFloat("RotorSpeed"));
        if (tag.contains("GearDeployed")) entityData.set(DATA_GEAR_DEPLOYED, tag.getBoolean("GearDeployed"));
        readAmmo(tag, "VenomCount", "VenomCount", MAX_VENOM).ifPresent(count -> entityData.set(DATA_VENOM_COUNT, count));
        // Sting rockets also accept the older HydraCount key; readAmmo clamps either to the
        // magazine size.
        readAmmo(tag, "StingCount", "HydraCount", MAX_STING).ifPresent(count -> entityData.set(DATA_STING_COUNT, count));
        if (tag.contains("ChainGunAmmo")) entityData.set(DATA_CHAIN_GUN_AMMO, Mth.clamp(tag.getInt("ChainGunAmmo"), 0, MAX_CHAIN_GUN_AMMO));
        if (tag.contains("EngineRunning")) entityData.set(DATA_ENGINE_RUNNING, tag.getBoolean("EngineRunning"));
        if (tag.contains("CanopyOpen")) entityData.set(DATA_CANOPY_OPEN, tag.getBoolean("CanopyOpen"));
        
        if (tag.hasUUID("GunnerUUID")) gunnerUUID = tag.getUUID("GunnerUUID");
        
        // Position target values are restored only when the saved flag is true.
        if (tag.contains("TargetSet") && tag.getBoolean("TargetSet")) {
            entityData.set(DATA_TARGET_X, tag.getInt("TargetX"));
            entityData.set(DATA_TARGET_Y, tag.getInt("TargetY"));
            entityData.set(DATA_TARGET_Z, tag.getInt("TargetZ"));
            entityData.set(DATA_TARGET_SET, true);
        }
    }

    // === ACCESSORS ===
    public float getMainRotorAngle() { return mainRotorAngle; }
    /**
     * These animation values change only in updateClientAnimations, so on the server they stay at
     * their initial values.
     */
    public float getTailRotorAngle() { return tailRotorAngle; }
    public float getGearProgress() { return gearProgress; }
    @Override public float getCanopyProgress() { return canopyProgress; }
    public float getGunYawSmooth() { return gunYawSmooth; }
    public float getGunPitchSmooth() { return gunPitchSmooth; }
    public float getGunBarrelAngle() { return gunBarrelAngle; }
    public float getLongbowRadarAngle() { return longbowRadarAngle; }
    public float getRotorSpeed() { return entityData.get(DATA_ROTOR_SPEED); }
    public boolean isEngineRunning() { return entityData.get(DATA_ENGINE_RUNNING); }
    public boolean isGearDeployed() { return entityData.get(DATA_GEAR_DEPLOYED); }
    @Override public boolean isCanopyOpen() { return entityData.get(DATA_CANOPY_OPEN); }
    public boolean isGunFiring() { return entityData.get(DATA_GUN_FIRING); }
    public int getVenomCount() { return entityData.get(DATA_VENOM_COUNT); }
    public int getStingCount() { return entityData.get(DATA_STING_COUNT); }
    public int getChainGunAmmo() { return entityData.get(DATA_CHAIN_GUN_AMMO); }
    /**
     * Raises the rotor to at least 0.75 and never lowers it; turning the engine off leaves the
     * rotor to wind down in tick.
     */
    public void setAiEngineRunning(boolean running) {
        entityData.set(DATA_ENGINE_RUNNING, running);
        if (running && entityData.get(DATA_ROTOR_SPEED) < 0.75f) entityData.set(DATA_ROTOR_SPEED, 0.75f);
    }
    /**
     * Sets the position together with its flag, so fireHellfire and saving then use it.
     */
    public void setTarget(int x, int y, int z) { entityData.set(DATA_TARGET_X, x); entityData.set(DATA_TARGET_Y, y); entityData.set(DATA_TARGET_Z, z); entityData.set(DATA_TARGET_SET, true); }
    public void setTargetEntity(int entityId) { entityData.set(DATA_TARGET_ENTITY_ID, entityId); }
    /**
     * Clears both target forms; the old coordinates remain but are ignored while the flag is
     * false.
     */
    public void clearTarget() { entityData.set(DATA_TARGET_SET, false); entityData.set(DATA_TARGET_ENTITY_ID, -1); }

    /**
     * The current key wins over the legacy key, and values are clamped to 0..max, so a saved 50
     * becomes 38 for stings; empty means neither key exists.
     */
    private static java.util.OptionalInt readAmmo(CompoundTag tag, String key, String legacyKey, int max) {
        if (tag.contains(key)) return java.util.OptionalInt.of(Mth.clamp(tag.getInt(key), 0, max));
        if (tag.contains(legacyKey)) return java.util.OptionalInt.of(Mth.clamp(tag.getInt(legacyKey), 0, max));
        return java.util.OptionalInt.empty();
    }
}
