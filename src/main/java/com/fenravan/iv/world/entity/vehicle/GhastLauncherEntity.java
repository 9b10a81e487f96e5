/*
 * Runs a drivable launcher vehicle that carries a caged ghast, takes player clicks on parts of its
 * hull, and fires a GhastFireballEntity at a stored block target. Shared state lives in synced
 * entity data: launch phase, fed flag, target, door, stabilizer and button flags. The server
 * writes it, clients mirror it, and NBT saves it. A click's look ray is turned into the hull's
 * local frame and raycast against the hull, and the hit section picks an InteractionZone that
 * feeds, toggles doors, seats, opens the terminal or arms the launch. Each tick the server steps
 * the phases 0 idle, 1 rousing, 2 ready, 3 countdown, 4 fire, 5 settling and back to 0. Then both
 * sides ease the animation progress values toward the synced flags and rebuild the bounding box
 * from the hull chosen by door state.
 */
package com.fenravan.iv.world.entity.vehicle;

import com.fenravan.iv.config.IVConfig;
import com.fenravan.iv.registry.ModEntities;
import com.fenravan.iv.world.entity.GhastFireballEntity;
import com.fenravan.iv.world.vehicle.GhastLauncherGeometry;
import com.fenravan.iv.world.vehicle.mesh.HullVehicle;
import com.fenravan.iv.world.vehicle.mesh.VehicleHull;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

public class GhastLauncherEntity extends LandVehicleEntity implements HullVehicle {

    /**
     * Height from the entity position up to the hull's local origin. The bounding box,
     * worldToLocal, the ghast mouth, the seat and hullGroundOffset all add or subtract this one
     * value, so changing it moves all of them together.
     */
    private static final double Y_GROUND_OFFSET = 1.05F;

    /**
     * Ordinals double as hull section indices. findHitZone maps a raycast section to
     * values()[section], so reordering these constants changes which part of the hull triggers
     * which action.
     */
    public enum InteractionZone {
        LEFT_DOOR, RIGHT_DOOR, SEAT, TERMINAL, FEEDING, LAUNCH_BUTTON
    }

    /**
     * Equals the zone count, 6, one past the last zone ordinal, so a ray that hits the body
     * section falls outside the zone array and findHitZone returns null.
     */
    private static final int BODY = InteractionZone.values().length; // body section index
    private static final int[] ZONE_ORDER;

    static {
        // Lists the zone ordinals in declaration order, {0,1,2,3,4,5}, and is handed to every hull
        // build together with BODY.
        ZONE_ORDER = new int[] {
                InteractionZone.LEFT_DOOR.ordinal(),
                InteractionZone.RIGHT_DOOR.ordinal(),
                InteractionZone.SEAT.ordinal(),
                InteractionZone.TERMINAL.ordinal(),
                InteractionZone.FEEDING.ordinal(),
                InteractionZone.LAUNCH_BUTTON.ordinal() };
    }

    /**
     * Indexed by a two-bit door mask where bit 0 is the left door open and bit 1 is the right door
     * open. Element 1 is built with (true, false) and element 2 with (false, true), so the first
     * flag lines up with the left door and the second with the right, matching collisionHull.
     */
    private static final VehicleHull[] HULLS = new VehicleHull[] {
            GhastLauncherGeometry.buildHull(BODY, ZONE_ORDER, false, false),
            GhastLauncherGeometry.buildHull(BODY, ZONE_ORDER, true, false),
            GhastLauncherGeometry.buildHull(BODY, ZONE_ORDER, false, true),
            GhastLauncherGeometry.buildHull(BODY, ZONE_ORDER, true, true)
    };

    /**
     * Each accessor must also be given a default in defineSynchedData. Values set on the server
     * reach clients through entity data, which is how clients learn the phase, doors and target.
     */
    private static final EntityDataAccessor<Float> DATA_LAUNCHER_ANGLE = SynchedEntityData.defineId(
            GhastLauncherEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> DATA_FED = SynchedEntityData.defineId(
            GhastLauncherEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> DATA_TARGET_X = SynchedEntityData.defineId(
            GhastLauncherEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_TARGET_Y = SynchedEntityData.defineId(
            GhastLauncherEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_TARGET_Z = SynchedEntityData.defineId(
            GhastLauncherEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_TARGET_SET = SynchedEntityData.defineId(
            GhastLauncherEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Holds the launch phase code 0 to 5 that tick switches on. Any other value hits the default
     * branch and stays there, since nothing advances it.
     */
    private static final EntityDataAccessor<Integer> DATA_LAUNCH_SEQUENCE = SynchedEntityData.defineId(
            GhastLauncherEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_STABILIZERS_DEPLOYED = SynchedEntityData.defineId(
            GhastLauncherEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_LEFT_DOOR_OPEN = SynchedEntityData.defineId(
            GhastLauncherEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_RIGHT_DOOR_OPEN = SynchedEntityData.defineId(
            GhastLauncherEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_FIRE_BUTTON_PRESSED = SynchedEntityData.defineId(
            GhastLauncherEntity.class, EntityDataSerializers.BOOLEAN);

    @Override
    public UnifiedDamageSystem.TargetSize getTargetSize() {
        return UnifiedDamageSystem.TargetSize.LARGE_VEHICLE;
    }

    @Override
    protected float[] getSpawnedVehicleDimensions() {
        return new float[] { 16.0F, 4.5F, 4.55F };
    }

    /**
     * Returned by getBaseSpeed as this vehicle's movement speed.
     */
    private static final double GHAST_SPEED = 0.15;
    /**
     * Tick counts at 20 ticks per second: 60 is three seconds and 50 is two and a half.
     */
    private static final int READY_COUNTDOWN = 60;
    private static final int ROUSING_TICKS = 50;
    private static final int SETTLING_TICKS = 60;

    /**
     * These fields are per-side only and not synced or saved. The progress values are 0..1
     * animation amounts that each side eases on its own toward the synced flags.
     */
    private float wheelRotation;
    private float prevLauncherAngle;
    private float stabilizerProgress;
    private float leftDoorProgress;
    private float rightDoorProgress;
    private float fireButtonProgress;
    private int fireButtonResetTimer;
    private int readyCountdown;
    private int rousingTicks;
    private int settlingTicks;

    private float launcherAngleTarget = 0.0F;

    /**
     * maxHealth and the damage multipliers are assigned before initVehicleHealth runs, so the
     * health it sets up is based on 160.
     */
    public GhastLauncherEntity(net.minecraft.world.entity.EntityType<?> entityType, Level level) {
        super(entityType, level);
        this.wheelRotation = 0.0f;
        this.prevLauncherAngle = 0.0f;
        this.stabilizerProgress = 0.0f;
        this.leftDoorProgress = 0.0f;
        this.rightDoorProgress = 0.0f;
        this.fireButtonProgress = 0.0f;
        this.fireButtonResetTimer = 0;
        this.readyCountdown = 0;
        this.rousingTicks = 0;
        this.settlingTicks = 0;
        this.maxHealth = 160.0F;
        this.bulletDamageMultiplier = 0.3F;
        this.explosiveDamageMultiplier = 1.0F;
        this.initVehicleHealth();
    }

    /**
     * Convenience constructor that uses the registered GHAST_LAUNCHER entity type.
     */
    public GhastLauncherEntity(Level level) {
        this(ModEntities.GHAST_LAUNCHER.get(), level);
    }

    @Override
    protected int getDebrisVehicleTypeId() {
        return 4;
    }

    /**
     * Defaults describe an idle, unfed launcher with no target, doors closed, stabilizers stowed
     * and button released.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_LAUNCHER_ANGLE, 0.0F);
        builder.define(DATA_FED, false);
        builder.define(DATA_TARGET_X, 0);
        builder.define(DATA_TARGET_Y, 0);
        builder.define(DATA_TARGET_Z, 0);
        builder.define(DATA_TARGET_SET, false);
        builder.define(DATA_LAUNCH_SEQUENCE, 0);
        builder.define(DATA_STABILIZERS_DEPLOYED, false);
        builder.define(DATA_LEFT_DOOR_OPEN, false);
        builder.define(DATA_RIGHT_DOOR_OPEN, false);
        builder.define(DATA_FIRE_BUTTON_PRESSED, false);
    }

    @Override
    protected double getBaseSpeed() {
        return GHAST_SPEED;
    }

    @Override
    public net.minecraft.world.phys.AABB getBoundingBoxForCulling() {
        // Widens the culling box by 10 blocks horizontally and 5 vertically around the hull box,
        // so the entity is not culled while it is just off screen.
        return super.getBoundingBoxForCulling().inflate(10.0D, 5.0D, 10.0D);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // The argument is a squared distance, and 4096 * 4 = 16384 = 128², so the launcher renders
        // out to 128 blocks.
        return distance < 4096.0D * 4;
    }

    @Override
    protected net.minecraft.world.phys.AABB makeBoundingBox() {
        return computeVehicleAABB();
    }

    /**
     * Half extents come from the hull for the current yaw, so the box grows as the hull turns off
     * axis. The vertical span is the hull's own minY..maxY lifted by getY() + Y_GROUND_OFFSET. For
     * example, at y = 64 a hull spanning 0..4.5 gives a box from about 65.05 to 69.55.
     */
    private net.minecraft.world.phys.AABB computeVehicleAABB() {
        double[] hw = this.collisionHull().worldHalfExtents(this.getYRot());
        double hx = hw[0];
        double hz = hw[1];
        double baseY = this.getY() + Y_GROUND_OFFSET;
        return new net.minecraft.world.phys.AABB(this.getX() - hx, baseY + this.collisionHull().bounds().minY(),
                this.getZ() - hz, this.getX() + hx, baseY + this.collisionHull().bounds().maxY(), this.getZ() + hz);
    }

    @Override
    public boolean canBeCollidedWith() {
        // Returning false means the entity's own box is not treated as a solid collision surface;
        // the hull is exposed separately through collisionHull.
        return false;
    }

    @Override
    public VehicleHull collisionHull() {
        // Builds the door mask on the fly. With the left door closed and the right open, 0 | 2 = 2
        // selects the hull built with (false, true).
        return HULLS[(isLeftDoorOpen() ? 1 : 0) | (isRightDoorOpen() ? 2 : 0)];
    }

    @Override
    public double hullGroundOffset() {
        return Y_GROUND_OFFSET;
    }

    @Override
    public void tick() {
        super.tick();
        // Runs after super.tick so passengers are snapped to the seat at the vehicle's position
        // for this tick.
        positionPassengerOnSeat();

        // Taken before anything in this tick can change the angle, so
        // getLauncherAngle(partialTick) can blend from last tick's value.
        this.prevLauncherAngle = getLauncherAngle();

        if (!this.level().isClientSide) {
            int seq = getLaunchSequence();
            int erectionTicks;
            try {
                erectionTicks = IVConfig.GHAST_ERECTION_TICKS.get();
            } catch (Exception e) {
                erectionTicks = 180;
            }

            // Phases advance only on the server; clients see each change through
            // DATA_LAUNCH_SEQUENCE.
            switch (seq) {
                case 1: // Rousing — chains clank and smoke every few ticks
                    // Starts from 50 set in beginLaunchSequence, so effects fire at 48, 36, 24, 12
                    // and 0, five bursts over 50 ticks. rousingTicks is not saved, so a launcher
                    // reloaded in this phase starts at 0, drops to -1 and leaves the phase on its
                    // first tick.
                    this.rousingTicks--;
                    if (this.rousingTicks % 12 == 0 && this.level() instanceof net.minecraft.server.level.ServerLevel sl) {
                        Vec3 mouth = this.getGhastMouthPosition();
                        sl.sendParticles(ParticleTypes.SMOKE, mouth.x, mouth.y, mouth.z,
                                6, 0.4, 0.3, 0.4, 0.02);
                        this.level().playSound(null, this.blockPosition(), SoundEvents.CHAIN_STEP, SoundSource.BLOCKS, 1.6F, 0.6F);
                    }
                    if (this.rousingTicks <= 0) {
                        setLaunchSequence(2);
                        this.readyCountdown = READY_COUNTDOWN;
                    }
                    break;

                case 2: // Ready — bells chime every second, 3s countdown
                    // Counting down from 60 chimes at 40, 20 and 0, three bells, before the
                    // counter is refilled to 60 for phase 3.
                    this.readyCountdown--;
                    if (this.readyCountdown % 20 == 0) {
                        this.level().playSound(null, this.blockPosition(), SoundEvents.NOTE_BLOCK_BELL.value(),
                                SoundSource.BLOCKS, 2.0F, 0.5F);
                    }
                    if (this.readyCountdown <= 0) {
                        this.readyCountdown = READY_COUNTDOWN;
                        setLaunchSequence(3);
                    }
                    break;

                case 3: // Countdown — cannon heating up: smoke then fire
                    // Smoke comes every tick for 60 ticks. Flames are added once the counter drops
                    // below 40, which covers the last 40 ticks (39 down to 0).
                    this.readyCountdown--;
                    if (this.level() instanceof net.minecraft.server.level.ServerLevel sl) {
                        Vec3 mouthPos = this.getGhastMouthPosition();
                        for (int i = 0; i < 5; i++) {
                            sl.sendParticles(ParticleTypes.SMOKE,
                                    mouthPos.x + this.random.nextGaussian() * 0.5,
                                    mouthPos.y + this.random.nextGaussian() * 0.4,
                                    mouthPos.z + this.random.nextGaussian() * 0.5,
                                    1, 0.0, 0.1, 0.0, 0.05);
                        }
                        if (this.readyCountdown < 40) {
                            for (int i = 0; i < 4; i++) {
                                sl.sendParticles(ParticleTypes.FLAME,
                                        mouthPos.x + this.random.nextGaussian() * 0.3,
                                        mouthPos.y + this.random.nextGaussian() * 0.3,
                                        mouthPos.z + this.random.nextGaussian() * 0.3,
                                        1, 0.0, 0.05, 0.0, 0.03);
                            }
                        }
                    }
                    if (this.readyCountdown <= 0) {
                        setLaunchSequence(4); // fire on next tick
                    }
                    break;

                case 4: // Fire — launch missile and begin settling
                    // This phase runs once, because it moves straight to 5. Clearing the fed flag
                    // here means the next launch needs a new fireball.
                    launchMissile();
                    setGhastFed(false); // reset feeding state — missile consumed
                    this.settlingTicks = SETTLING_TICKS;
                    setLaunchSequence(5);
                    break;

                case 5: // Settling — keep stabilizers deployed 3s, then retract and go idle
                    // Also entered from abortLaunch, so an aborted launch likewise keeps the
                    // stabilizers out for 60 ticks before retracting them and returning to idle.
                    this.settlingTicks--;
                    if (this.settlingTicks <= 0) {
                        setStabilizersDeployed(false);
                        setLaunchSequence(0);
                    }
                    break;

                default:
                    break;
            }
        }

        // Runs on both sides. Stabilizers take 20 ticks at 0.05 per tick and doors take 10 ticks
        // at 0.1. The button goes down in about 7 ticks at 0.15 and returns in about 13 at 0.08,
        // with clamping at 0 and 1.
        if (areStabilizersDeployed() && this.stabilizerProgress < 1.0F) {
            this.stabilizerProgress = Math.min(1.0F, this.stabilizerProgress + 0.05F);
        } else if (!areStabilizersDeployed() && this.stabilizerProgress > 0.0F) {
            this.stabilizerProgress = Math.max(0.0F, this.stabilizerProgress - 0.05F);
        }

        if (isLeftDoorOpen() && this.leftDoorProgress < 1.0F) {
            this.leftDoorProgress = Math.min(1.0F, this.leftDoorProgress + 0.1F);
        } else if (!isLeftDoorOpen() && this.leftDoorProgress > 0.0F) {
            this.leftDoorProgress = Math.max(0.0F, this.leftDoorProgress - 0.1F);
        }

        if (isRightDoorOpen() && this.rightDoorProgress < 1.0F) {
            this.rightDoorProgress = Math.min(1.0F, this.rightDoorProgress + 0.1F);
        } else if (!isRightDoorOpen() && this.rightDoorProgress > 0.0F) {
            this.rightDoorProgress = Math.max(0.0F, this.rightDoorProgress - 0.1F);
        }

        if (isFireButtonPressed() && this.fireButtonProgress < 1.0F) {
            this.fireButtonProgress = Math.min(1.0F, this.fireButtonProgress + 0.15F);
        } else if (!isFireButtonPressed() && this.fireButtonProgress > 0.0F) {
            this.fireButtonProgress = Math.max(0.0F, this.fireButtonProgress - 0.08F);
        }

        // interact sets this to 40 on a press, so the server releases the button flag 40 ticks
        // later.
        if (!this.level().isClientSide && this.fireButtonResetTimer > 0) {
            this.fireButtonResetTimer--;
            if (this.fireButtonResetTimer <= 0) {
                setFireButtonPressed(false);
            }
        }

        // Rebuilt every tick so yaw changes and door toggles, which swap the hull, show up in the
        // box.
        this.setBoundingBox(computeVehicleAABB());

        // Degrees wrapped at 360. At the base speed of 0.15 the factor is 0.15 * 20 = 3 degrees
        // per tick.
        if (Math.abs(this.currentSpeed) > 0.01) {
            float speedFactor = (float) (Math.abs(this.currentSpeed) * 20.0);
            this.wheelRotation += speedFactor;
            if (this.wheelRotation >= 360.0F) {
                this.wheelRotation -= 360.0F;
            }
        }

        // Client only, because addParticle on the server does not reach players.
        if (this.level().isClientSide && Math.abs(this.currentSpeed) > 0.02) {
            spawnExhaustParticles();
        }
    }

    /**
     * Picks a point 3 blocks opposite the Minecraft facing direction, (sin yaw, -cos yaw), at 1.8
     * above the entity. With 40 percent chance per tick, one large smoke particle is emitted
     * there.
     */
    private void spawnExhaustParticles() {
        double yaw = Math.toRadians(getYRot());
        double backX = getX() + Math.sin(yaw) * 3.0;
        double backZ = getZ() - Math.cos(yaw) * 3.0;
        double exhaustY = getY() + 1.8;

        if (this.random.nextFloat() < 0.4F) {
            this.level().addParticle(ParticleTypes.LARGE_SMOKE,
                    backX + this.random.nextGaussian() * 0.2,
                    exhaustY + this.random.nextGaussian() * 0.1,
                    backZ + this.random.nextGaussian() * 0.2,
                    this.random.nextGaussian() * 0.01, 0.03, this.random.nextGaussian() * 0.01);
        }
    }

    /**
     * Removes the entity position and ground offset, then rotates by -yaw + 90 degrees into the
     * hull frame. At yaw 90 the angle is 0 and local equals the world delta. At yaw 0, a world
     * delta of (0, 0, -2.35) becomes local (2.35, 0, 0).
     */
    private Vec3 worldToLocal(Vec3 worldPoint) {
        double dx = worldPoint.x - getX();
        double dy = worldPoint.y - getY() - Y_GROUND_OFFSET;
        double dz = worldPoint.z - getZ();

        double yawRad = -getYRot() + 90;
        double angleRad = Math.toRadians(yawRad);

        double cosA = Math.cos(angleRad);
        double sinA = Math.sin(angleRad);

        double localX = dx * cosA - dz * sinA;
        double localY = dy;
        double localZ = dx * sinA + dz * cosA;

        return new Vec3(localX, localY, localZ);
    }

    @javax.annotation.Nullable
    private static void say(Player player, String key) {
        player.displayClientMessage(
                net.minecraft.network.chat.Component.translatable(key).withStyle(net.minecraft.ChatFormatting.RED),
                true);
    }

    @javax.annotation.Nullable
    private InteractionZone findHitZone(Player player) {
        Vec3 eyePos = player.getEyePosition(1.0F);
        Vec3 endPos = eyePos.add(player.getLookAngle().scale(12.0));
        Vec3 localEye = worldToLocal(eyePos);
        Vec3 localEnd = worldToLocal(endPos);

        int section = collisionHull().raycastSection(
                localEye.x, localEye.y, localEye.z,
                localEnd.x, localEnd.y, localEnd.z);
        if (section < 0) return null;
        InteractionZone[] zones = InteractionZone.values();
        return section < zones.length ? zones[section] : null;
    }

    @Override
    public net.minecraft.world.InteractionResult interact(Player player, net.minecraft.world.InteractionHand hand) {
        // Off-hand calls are passed so each click is handled once, from the main hand.
        if (hand != net.minecraft.world.InteractionHand.MAIN_HAND) {
            return net.minecraft.world.InteractionResult.PASS;
        }

        ItemStack stack = player.getItemInHand(hand);
        InteractionZone hitZone = findHitZone(player);

        // Feeding zone without a fireball while hungry: tell the player a charge is needed
        if (hitZone == InteractionZone.FEEDING) {
            // This rejection happens only on the server. On the client, and when the ghast is
            // already fed, the click falls through the chain below to a shift-click base
            // interaction or PASS.
            if (!stack.is(com.fenravan.iv.registry.ModItems.GHAST_FIREBALL_ITEM.get())) {
                if (!isGhastFed() && !this.level().isClientSide) {
                    say(player, "vehicle.intelligentvillagers.ghast_needs_charge");
                    return net.minecraft.world.InteractionResult.FAIL;
                }
            }
        }

        // A fireball is accepted only while unfed; holding one while fed falls through to the
        // shift or PASS branches. In creative mode the item is not consumed.
        if (hitZone == InteractionZone.FEEDING
                && stack.is(com.fenravan.iv.registry.ModItems.GHAST_FIREBALL_ITEM.get()) && !isGhastFed()) {
            if (!this.level().isClientSide) {
                setGhastFed(true);
                if (!player.getAbilities().instabuild) {
                    stack.shrink(1);
                }
                this.level().playSound(null, this.blockPosition(), SoundEvents.GENERIC_EAT,
                        SoundSource.NEUTRAL, 1.2F, 0.5F);
                this.level().playSound(null, this.blockPosition(), SoundEvents.GHAST_AMBIENT,
                        SoundSource.HOSTILE, 0.8F, 1.2F);
            }
            return net.minecraft.world.InteractionResult.sidedSuccess(this.level().isClientSide);
        } else if (hitZone == InteractionZone.LEFT_DOOR) {
            if (!this.level().isClientSide) {
                // Toggling the flag also swaps the collision hull, since collisionHull reads the
                // door flags directly.
                boolean opening = !isLeftDoorOpen();
                setLeftDoorOpen(opening);
                this.level().playSound(null, this.blockPosition(),
                        opening ? SoundEvents.IRON_DOOR_OPEN : SoundEvents.IRON_DOOR_CLOSE,
                        SoundSource.BLOCKS, 0.8F, 1.0F);
            }
            return net.minecraft.world.InteractionResult.sidedSuccess(this.level().isClientSide);
        } else if (hitZone == InteractionZone.RIGHT_DOOR) {
            if (!this.level().isClientSide) {
                boolean opening = !isRightDoorOpen();
                setRightDoorOpen(opening);
                this.level().playSound(null, this.blockPosition(),
                        opening ? SoundEvents.IRON_DOOR_OPEN : SoundEvents.IRON_DOOR_CLOSE,
                        SoundSource.BLOCKS, 0.8F, 1.0F);
            }
            return net.minecraft.world.InteractionResult.sidedSuccess(this.level().isClientSide);
        } else if (hitZone == InteractionZone.SEAT) {
            // Seat clicks are handed to the base vehicle's interaction.
            return super.interact(player, hand);
        } else if (hitZone == InteractionZone.TERMINAL) {
            // The screen is opened only on the client, where openTerminalScreen exists.
            if (this.level().isClientSide) {
                openTerminalScreen();
            }
            return net.minecraft.world.InteractionResult.sidedSuccess(this.level().isClientSide);
        } else if (hitZone == InteractionZone.LAUNCH_BUTTON) {
            if (!this.level().isClientSide) {
                // With no owner recorded anyone may press. Otherwise only the owner's UUID passes.
                if (ownerUUID != null && !ownerUUID.equals(player.getUUID())) {
                    player.displayClientMessage(Component.translatable("vehicle.intelligentvillagers.not_owner")
                            .withStyle(ChatFormatting.RED), true);
                    return net.minecraft.world.InteractionResult.FAIL;
                }
                // The button animates and clicks even when the launch is then refused.
                this.setFireButtonPressed(true);
                this.fireButtonResetTimer = 40;
                this.level().playSound(null, this.blockPosition(), SoundEvents.STONE_BUTTON_CLICK_ON,
                        SoundSource.BLOCKS, 1.0F, 0.8F);
                // Checks run in this order and only the first failure is reported. For example, an
                // unfed launcher with no target says hungry, not no target.
                if (this.getLaunchSequence() != 0) {
                    say(player, "vehicle.intelligentvillagers.ghast_busy");
                } else if (!isGhastFed()) {
                    say(player, "vehicle.intelligentvillagers.ghast_hungry");
                } else if (!isTargetSet()) {
                    say(player, "vehicle.intelligentvillagers.ghast_no_target");
                } else if (!isTargetInRange()) {
                    say(player, "vehicle.intelligentvillagers.ghast_out_of_range");
                } else {
                    this.beginLaunchSequence();
                }
            }
            return net.minecraft.world.InteractionResult.sidedSuccess(this.level().isClientSide);
        } else if (player.isShiftKeyDown()) {
            return super.interact(player, hand);
        }

        return net.minecraft.world.InteractionResult.PASS;
    }

    /**
     * Repeats the fed, target and range checks for callers other than the button. It does not look
     * at the current phase; the button path in interact checks that before calling.
     */
    public void beginLaunchSequence() {
        if (this.level().isClientSide) return;
        if (!isGhastFed()) return;
        if (!isTargetSet()) return;
        if (!isTargetInRange()) return;
        setStabilizersDeployed(true);
        this.rousingTicks = ROUSING_TICKS;
        setLaunchSequence(1);
    }

    /**
     * Jumps straight to settling without clearing the fed flag, so a loaded fireball is kept. The
     * stabilizers retract after the 60 settling ticks.
     */
    public void abortLaunch() {
        if (this.level().isClientSide) return;
        this.settlingTicks = SETTLING_TICKS;
        setLaunchSequence(5);
    }

    /**
     * Sets the fed flag without taking an item from anyone.
     */
    public void loadMissile() {
        if (this.level().isClientSide) return;
        setGhastFed(true);
    }

    /**
     * The fireball starts at the ghast mouth and is shot straight up, (0, 1, 0), at speed 0.5 with
     * no spread, and it carries the stored target coordinates. The blast and smoke effects are
     * sent from the server to nearby clients.
     */
    private void launchMissile() {
        if (this.level().isClientSide) return;
        if (this.level() instanceof net.minecraft.server.level.ServerLevel serverLevel) {
            Vec3 mouthPos = getGhastMouthPosition();
            double dirX = 0.0, dirY = 1.0, dirZ = 0.0;

            GhastFireballEntity missile = new GhastFireballEntity(this.level(),
                    mouthPos.x, mouthPos.y, mouthPos.z);
            missile.setOwner(this);
            missile.setTarget(getTargetX(), getTargetY(), getTargetZ());
            missile.setInitialLaunchDirection(dirX, dirY, dirZ);
            missile.shoot(dirX, dirY, dirZ, 0.5F, 0.0F);
            this.level().addFreshEntity(missile);

            this.level().playSound(null, this.blockPosition(), SoundEvents.GHAST_SHOOT,
                    SoundSource.HOSTILE, 3.0F, 0.6F);

            Vec3 nozzlePos = mouthPos;
            serverLevel.sendParticles(ParticleTypes.EXPLOSION,
                    nozzlePos.x, nozzlePos.y, nozzlePos.z,
                    3, 0.5, 0.5, 0.5, 0.0);
            for (int i = 0; i < 30; i++) {
                serverLevel.sendParticles(ParticleTypes.LARGE_SMOKE,
                        nozzlePos.x + this.random.nextGaussian() * 0.5,
                        nozzlePos.y + this.random.nextGaussian() * 0.5,
                        nozzlePos.z + this.random.nextGaussian() * 0.5,
                        1, 0.0, -0.1, 0.0, 0.1);
            }
            for (int i = 0; i < 20; i++) {
                serverLevel.sendParticles(ParticleTypes.FLAME,
                        nozzlePos.x + this.random.nextGaussian() * 0.3,
                        nozzlePos.y + this.random.nextGaussian() * 0.3,
                        nozzlePos.z + this.random.nextGaussian() * 0.3,
                        1, 0.0, -0.2, 0.0, 0.08);
            }
            this.level().playSound(null, this.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.PLAYERS, 4.0F, 0.4F);
        }
    }

    /**
     * Points in the hull's local frame. The mouth sits at local (1.5 + 0.85, 2.25 + 0.53, 0) =
     * (2.35, 2.78, 0).
     */
    private static final double CAGE_CENTER_X = 1.5;
    private static final double GHAST_CENTER_Y = 2.25;
    private static final double MOUTH_OFFSET_X = 0.85;
    private static final double MOUTH_OFFSET_Y = 0.53;

    public Vec3 getGhastMouthPosition() {
        double vehicleX = CAGE_CENTER_X + MOUTH_OFFSET_X;
        double vehicleY = GHAST_CENTER_Y + MOUTH_OFFSET_Y;
        double vehicleZ = 0.0;

        // Same -yaw + 90 angle as worldToLocal, applied in the opposite direction. At yaw 0 the
        // angle is 90 degrees, so the mouth lands at (x, y + 1.05 + 2.78, z - 2.35).
        double yawRad = -getYRot() + 90;
        double angleRad = Math.toRadians(yawRad);
        double cosA = Math.cos(angleRad);
        double sinA = Math.sin(angleRad);

        // Rotate the local-space position to world space
        double worldX = getX() + vehicleX * cosA + vehicleZ * sinA;
        double worldY = getY() + Y_GROUND_OFFSET + vehicleY;
        double worldZ = getZ() - vehicleX * sinA + vehicleZ * cosA;

        return new Vec3(worldX, worldY, worldZ);
    }

    /**
     * Only horizontal distance counts, so the target's Y never affects range. If the config read
     * throws, 1800 is used. A target 300 east and 400 south is 500 away and in range.
     */
    public boolean isTargetInRange() {
        double dx = getTargetX() - getX();
        double dz = getTargetZ() - getZ();
        double horizontalDistance = Math.sqrt(dx * dx + dz * dz);
        int maxRange;
        try {
            maxRange = com.fenravan.iv.config.IVConfig.GHAST_MAX_RANGE.get();
        } catch (Exception e) {
            maxRange = 1800;
        }
        return horizontalDistance <= maxRange;
    }

    /**
     * Client-only, because it touches the game client; callers must already be on the client side.
     */
    @OnlyIn(Dist.CLIENT)
    private void openTerminalScreen() {
        net.minecraft.client.Minecraft.getInstance().setScreen(
                new com.fenravan.iv.client.screen.GhastTerminalScreen(this));
    }

    public float getLauncherAngle() {
        return this.entityData.get(DATA_LAUNCHER_ANGLE);
    }

    /**
     * Setters write synced data and should be called on the server for clients to see the change.
     */
    public void setLauncherAngle(float angle) {
        this.entityData.set(DATA_LAUNCHER_ANGLE, angle);
    }

    public boolean isGhastFed() {
        return this.entityData.get(DATA_FED);
    }

    public void setGhastFed(boolean loaded) {
        this.entityData.set(DATA_FED, loaded);
    }

    public int getTargetX() {
        return this.entityData.get(DATA_TARGET_X);
    }

    public void setTargetX(int x) {
        this.entityData.set(DATA_TARGET_X, x);
    }

    public int getTargetY() {
        return this.entityData.get(DATA_TARGET_Y);
    }

    public void setTargetY(int y) {
        this.entityData.set(DATA_TARGET_Y, y);
    }

    public int getTargetZ() {
        return this.entityData.get(DATA_TARGET_Z);
    }

    public void setTargetZ(int z) {
        this.entityData.set(DATA_TARGET_Z, z);
    }

    public boolean isTargetSet() {
        return this.entityData.get(DATA_TARGET_SET);
    }

    public void setTargetSet(boolean set) {
        this.entityData.set(DATA_TARGET_SET, set);
    }

    public int getLaunchSequence() {
        return this.entityData.get(DATA_LAUNCH_SEQUENCE);
    }

    /**
     * Any int is stored. tick understands only 0 to 5.
     */
    public void setLaunchSequence(int state) {
        this.entityData.set(DATA_LAUNCH_SEQUENCE, state);
    }

    public boolean areStabilizersDeployed() {
        return this.entityData.get(DATA_STABILIZERS_DEPLOYED);
    }

    public void setStabilizersDeployed(boolean deployed) {
        this.entityData.set(DATA_STABILIZERS_DEPLOYED, deployed);
    }

    public boolean isLeftDoorOpen() {
        return this.entityData.get(DATA_LEFT_DOOR_OPEN);
    }

    public void setLeftDoorOpen(boolean open) {
        this.entityData.set(DATA_LEFT_DOOR_OPEN, open);
    }

    public boolean isRightDoorOpen() {
        return this.entityData.get(DATA_RIGHT_DOOR_OPEN);
    }

    public void setRightDoorOpen(boolean open) {
        this.entityData.set(DATA_RIGHT_DOOR_OPEN, open);
    }

    public boolean isFireButtonPressed() {
        return this.entityData.get(DATA_FIRE_BUTTON_PRESSED);
    }

    public void setFireButtonPressed(boolean pressed) {
        this.entityData.set(DATA_FIRE_BUTTON_PRESSED, pressed);
    }

    private void positionPassengerOnSeat() {
        if (this.getPassengers().isEmpty()) {
            return;
        }

        float seatLocalX = -7.1F;
        float seatLocalY = 0.5F;  // seat height above ground
        float seatLocalZ = -1.55F;

        // Same -yaw + 90 rotation as worldToLocal and getGhastMouthPosition, applied the other
        // way, so the seat offsets share the hull's local frame.
        float yawRad = (float) Math.toRadians(-getYRot() + 90.0);
        float cosYaw = (float) Math.cos(yawRad);
        float sinYaw = (float) Math.sin(yawRad);

        // Example at yaw 90: the angle is 0, so the seat lands at (x - 7.1, y + 1.05 + 0.5, z -
        // 1.55). Every passenger is put on the same point.
        float rotatedX = seatLocalX * cosYaw + seatLocalZ * sinYaw;
        float rotatedZ = -seatLocalX * sinYaw + seatLocalZ * cosYaw;

        double seatWorldX = this.getX() + rotatedX;
        double seatWorldY = this.getY() + Y_GROUND_OFFSET + seatLocalY;
        double seatWorldZ = this.getZ() + rotatedZ;

        for (Entity passenger : this.getPassengers()) {
            passenger.setPos(seatWorldX, seatWorldY, seatWorldZ);
        }
    }

    /**
     * Read-only access to the per-side animation values that tick maintains.
     */
    public float getWheelRotation() {
        return this.wheelRotation;
    }

    public float getPrevLauncherAngle() {
        return this.prevLauncherAngle;
    }

    public float getStabilizerProgress() {
        return this.stabilizerProgress;
    }

    public float getLeftDoorProgress() {
        return this.leftDoorProgress;
    }

    public float getRightDoorProgress() {
        return this.rightDoorProgress;
    }

    public float getFireButtonProgress() {
        return this.fireButtonProgress;
    }

    /**
     * Blends last tick's angle with the current one. Previous 10, current 20 and partialTick 0.5
     * give 15.
     */
    public float getLauncherAngle(float partialTick) {
        return Mth.lerp(partialTick, this.prevLauncherAngle, getLauncherAngle());
    }

    /**
     * Every synced field is saved. The phase counters, button timer and progress values are not,
     * so a reloaded mid-launch sequence runs each remaining timed phase for a single tick.
     */
    @Override
    public void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putFloat("LauncherAngle", getLauncherAngle());
        tag.putBoolean("GhastFed", isGhastFed());
        tag.putInt("TargetX", getTargetX());
        tag.putInt("TargetY", getTargetY());
        tag.putInt("TargetZ", getTargetZ());
        tag.putBoolean("TargetSet", isTargetSet());
        tag.putInt("LaunchSequence", getLaunchSequence());
        tag.putBoolean("StabilizersDeployed", areStabilizersDeployed());
        tag.putBoolean("LeftDoorOpen", isLeftDoorOpen());
        tag.putBoolean("RightDoorOpen", isRightDoorOpen());
        tag.putBoolean("FireButtonPressed", isFireButtonPressed());
    }

    @Override
    public void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        // Keys missing from older or partial tags leave the defaults from defineSynchedData in
        // place.
        super.readAdditionalSaveData(tag);
        if (tag.contains("LauncherAngle")) {
            setLauncherAngle(tag.getFloat("LauncherAngle"));
        }
        if (tag.contains("GhastFed")) {
            setGhastFed(tag.getBoolean("GhastFed"));
        }
        if (tag.contains("TargetX")) {
            setTargetX(tag.getInt("TargetX"));
        }
        if (tag.contains("TargetY")) {
            setTargetY(tag.getInt("TargetY"));
        }
        if (tag.contains("TargetZ")) {
            setTargetZ(tag.getInt("TargetZ"));
        }
        if (tag.contains("TargetSet")) {
            setTargetSet(tag.getBoolean("TargetSet"));
        }
        if (tag.contains("LaunchSequence")) {
            setLaunchSequence(tag.getInt("LaunchSequence"));
        }
        if (tag.contains("StabilizersDeployed")) {
            setStabilizersDeployed(tag.getBoolean("StabilizersDeployed"));
        }
        if (tag.contains("LeftDoorOpen")) {
            setLeftDoorOpen(tag.getBoolean("LeftDoorOpen"));
        }
        if (tag.contains("RightDoorOpen")) {
            setRightDoorOpen(tag.getBoolean("RightDoorOpen"));
        }
        if (tag.contains("FireButtonPressed")) {
            setFireButtonPressed(tag.getBoolean("FireButtonPressed"));
        }
        this.launcherAngleTarget = getLauncherAngle();
    }
}
