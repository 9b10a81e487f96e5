/*
 * Runs a crewed cannon block: on the server, serverTick drives a timed cycle (IDLE,
 * OPENING_BREECH, LOADING, CLOSING_BREECH, AIMING, READY, FIRING, RECOILING, back to IDLE). Each
 * cycle spends one STORM_CHARGE from stored ammo or the operator's inventory and spawns a
 * LightningSalvoEntity toward the nearest visible target. The operator is held only as a UUID and
 * looked up again each tick through WeaponOperatorHelper; without one, the gun only finishes a
 * shot in progress and turns back to its block facing. Yaw and pitch move toward
 * targetYaw/targetPitch by a fractional lerp on server and client, and prev* fields let the
 * renderer blend by partial tick. State reaches clients through getUpdateTag and block updates,
 * and the WeaponStation methods let players load ammo, take control, aim and fire directly.
 */
package com.fenravan.iv.world.level.block.entity.military;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.registry.ModItems;
import com.fenravan.iv.registry.SoldierRegistry;
import com.fenravan.iv.world.entity.BaseSoldierEntity;
import com.fenravan.iv.world.entity.LightningSalvoEntity;
import com.fenravan.iv.world.level.block.military.BlazeCannonBlock;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BlazeCannonBlockEntity - The "Blaze Cannon"
 * =============================================================
 * An artillery piece that fires LightningSalvo charges at targets in range.
 *
 * CHARACTERISTICS:
 * - Range: 64 blocks
 * - Reload: ~5 seconds (100 ticks total: 30 open + 40 load + 30 close)
 * - 100 HP
 * - Needs 1 operator
 * - AAA mode: player-fired charges use calibre 1.25
 * - Automatic cycle: OPEN, LOAD, CLOSE, AIM, FIRE, RECOIL
 */
public class BlazeCannonBlockEntity extends BlockEntity implements WeaponStation {
    private static final Logger LOGGER = LoggerFactory.getLogger(BlazeCannonBlockEntity.class);

    /**
     * NBT keys shared by saveAdditional, loadAdditional and getUpdateTag; a renamed key is no
     * longer found in existing data, which then loads as zero or false.
     */
    private static final String TAG_OPERATOR_UUID = "OperatorUUID";
    private static final String TAG_TARGET_UUID = "TargetUUID";
    private static final String TAG_YAW = "Yaw";
    private static final String TAG_PITCH = "Pitch";
    private static final String TAG_STATE = "GunState";
    private static final String TAG_BREECH_OPEN = "BreechOpen";
    private static final String TAG_SHELL_LOADED = "ShellLoaded";
    private static final String TAG_STORED_AMMO = "StoredAmmo";
    private static final String TAG_AAA_MODE = "AAAMode";
    private static final String TAG_PLAYER_CTRL = "PlayerController";

    /**
     * Search radius in blocks that findTarget passes to the target lookup.
     */
    public static final int MAX_RANGE = 64;

    /**
     * Tick lengths of the timed phases; serverTick divides the remaining timer by these to get
     * 0..1 animation progress, so each must stay above zero.
     */
    public static final int BREECH_OPEN_TIME = 30; // 1.5 seconds
    public static final int LOADING_TIME = 40; // 2 seconds
    public static final int BREECH_CLOSE_TIME = 30; // 1.5 seconds
    public static final int RECOIL_TIME = 15; // 0.75 seconds

    /**
     * Calibre of charges fired by the automatic cycle in fireAt; player shots pick their own
     * calibre in fireFromPlayer.
     */
    public static final float CHARGE_CALIBRE = 1.0f; // Calibre multiplier
    public static final float DAMAGE = 40.0f;
    public static final float EXPLOSION_RADIUS = 3.0f;

    // Ammo
    public static final int MAX_AMMO_STORED = 20;

    /**
     * Starting and maximum HP; loadAdditional caps a saved value at this.
     */
    public static final int MAX_HP = 100;

    /** Gun states for the firing cycle */
    public enum GunState {
        /**
         * Ordinals are stored under TAG_STATE, so reordering or inserting constants changes which
         * state saved cannons load into.
         */
        IDLE, // Nothing happening, waiting for ammo
        OPENING_BREECH, // Breech door opening (1.5s)
        LOADING, // Charge visible, loading (2s)
        CLOSING_BREECH, // Breech door closing (1.5s)
        AIMING, // Rotating to target, checking line of sight
        READY, // Aimed, ready to fire
        FIRING, // Flash/smoke frame
        RECOILING // Barrel recoil animation
    }

    // State
    private UUID operatorUUID;
    /**
     * Set while AIMING or READY sees a target and cleared when there is none; it is saved, but
     * findTarget works from cachedTarget and never reads it.
     */
    private UUID targetUUID;

    // Gun state
    private GunState gunState = GunState.IDLE;
    /**
     * Only the timed states count it down; AIMING and READY leave it untouched.
     */
    private int stateTimer = 0; // Ticks remaining in current state
    private float breechOpenProgress = 0f; // 0.0 = closed, 1.0 = fully open
    private float breechWheelRotation = 0f; // Visual: breech handwheel rotation
    private float shellLoadProgress = 0f; // 0.0 = no charge, 1.0 = fully loaded
    private float recoilProgress = 0f; // Recoil offset (decreasing to 0 after firing)
    /**
     * isShellLoaded exposes this flag; the READY branch fires without checking it.
     */
    private boolean shellLoaded = false; // Charge is actually loaded (after LOADING)

    // Rotation
    private float yaw = 0f;
    /**
     * Degrees in the game's convention: yaw 0 faces +Z and 90 faces -X, and positive pitch points
     * down, matching how calculateAimDirection derives them.
     */
    private float pitch = 0f;
    /**
     * Value before the latest lerp step; getYaw and getPitch blend from it.
     */
    private float prevYaw = 0f;
    private float prevPitch = 0f;
    /**
     * Goal angles the lerp moves toward, set by aiming, by setAimYaw/setAimPitch, or reset to the
     * block facing when there is no target.
     */
    private float targetYaw = 0f;
    private float targetPitch = 0f;
    /**
     * False until the first server tick aligns yaw with FACING; loadAdditional sets it when a
     * saved yaw exists, so a reload keeps the saved angle.
     */
    private boolean yawInitialized = false;

    // Animation (client-side interpolation)
    private float prevBreechOpenProgress = 0f;
    /**
     * Copies taken at the start of clientTick, so the partial-tick getters blend between the
     * previous and current client tick.
     */
    private float prevBreechWheelRotation = 0f;
    private float prevShellLoadProgress = 0f;
    private float prevRecoilProgress = 0f;

    // Cached target
    private Entity cachedTarget = null;
    /**
     * Game time of the last full search; findTarget reuses cachedTarget for 10 ticks after it.
     */
    private long cachedTargetTick = -1;
    /**
     * Charges held by the block itself, kept within 0..MAX_AMMO_STORED by addAmmo; consumeATShell
     * spends these before the operator's inventory, and fireFromPlayer uses only these.
     */
    private int storedAmmo = 0;
    /**
     * Within this class it only decides the calibre chosen in fireFromPlayer.
     */
    private boolean aaaModeActive = false;
    /**
     * Counts as an operator in getOperatorCount, but serverTick looks only at operatorUUID.
     */
    private UUID playerControllerUUID;
    /**
     * Only loadAdditional changes it in this class.
     */
    private int hp = MAX_HP;

    /**
     * The block entity type comes from the mod registry, which must be populated before any cannon
     * is created.
     */
    public BlazeCannonBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.BLAZE_CANNON.get(), pos, blockState);
    }

    /**
     * Server-side tick: Gun state machine, target tracking, firing.
     */
    public void serverTick(Level level, BlockPos pos, BlockState state) {
        // All state changes below are made on the server only; clients get them through
        // syncToClient.
        if (level.isClientSide())
            return;

        // Sync yaw with block facing on first tick (ensures alignment)
        if (!yawInitialized) {
            // One-time snap of current, previous and goal yaw to the block facing, so a newly
            // placed cannon does not swing in from 0.
            Direction facing = state.getValue(BlazeCannonBlock.FACING);
            float facingYaw = facing.toYRot();
            yaw = facingYaw;
            prevYaw = facingYaw;
            targetYaw = facingYaw;
            yawInitialized = true;
            syncToClient();
        }

        // Operator must be present
        BaseSoldierEntity operator = findOperator();
        // Without a reachable operator the gun only finishes a shot in progress and swings back
        // to its facing; other states, timers and the operator assignment are kept.
        if (operator == null) {
            // The prefix decrement runs only in FIRING or RECOILING because of short-circuit
            // evaluation; for example, timer 1 becomes 0 and the shot is cleared to IDLE.
            if ((gunState == GunState.FIRING || gunState == GunState.RECOILING) && --stateTimer <= 0) {
                recoilProgress = 0f;
                shellLoaded = false;
                shellLoadProgress = 0f;
                gunState = GunState.IDLE;
                syncToClient();
            }
            // Reset to facing direction
            Direction facing = state.getValue(BlazeCannonBlock.FACING);
            targetYaw = facing.toYRot();
            targetPitch = 0f;
            updateRotation();
            return;
        }

        // Keep operator locked in position behind gun
        keepOperatorInPosition(operator);

        // Gun state machine
        switch (gunState) {
            case IDLE -> {
                // Only checks that a charge exists and does not spend it; the charge is taken
                // later in fireAt.
                if (hasATShells(operator)) {
                    gunState = GunState.OPENING_BREECH;
                    stateTimer = BREECH_OPEN_TIME;
                    // A null player sends the sound to every nearby player.
                    level.playSound(null, pos, SoundEvents.IRON_DOOR_OPEN, SoundSource.BLOCKS, 0.8f, 0.5f);
                    syncToClient();
                }
            }

            case OPENING_BREECH -> {
                stateTimer--;
                // Progress rises from 1/30 on the first tick to 1.0 at zero; for example, timer 15
                // gives 1 - 15/30 = 0.5.
                breechOpenProgress = 1f - (stateTimer / (float) BREECH_OPEN_TIME);
                breechWheelRotation += 20f; // Spinning the handwheel while opening
                if (stateTimer <= 0) {
                    breechOpenProgress = 1f;
                    gunState = GunState.LOADING;
                    stateTimer = LOADING_TIME;
                    syncToClient();
                }
            }

            case LOADING -> {
                stateTimer--;
                // Same ramp over 40 ticks: timer 10 gives 1 - 10/40 = 0.75.
                shellLoadProgress = 1f - (stateTimer / (float) LOADING_TIME);
                if (stateTimer <= 0) {
                    shellLoadProgress = 1f;
                    shellLoaded = true;
                    gunState = GunState.CLOSING_BREECH;
                    stateTimer = BREECH_CLOSE_TIME;
                    level.playSound(null, pos, SoundEvents.ARMOR_EQUIP_IRON.value(), SoundSource.BLOCKS, 1.0f, 0.8f);
                    syncToClient();
                }
            }

            case CLOSING_BREECH -> {
                stateTimer--;
                // Falls from 29/30 toward 0 as the breech closes; timer 15 gives 0.5.
                breechOpenProgress = stateTimer / (float) BREECH_CLOSE_TIME;
                breechWheelRotation -= 20f; // Spinning the handwheel while closing
                if (stateTimer <= 0) {
                    breechOpenProgress = 0f;
                    // AIMING has no timer; the gun leaves it only once isAimedAt succeeds.
                    gunState = GunState.AIMING;
                    level.playSound(null, pos, SoundEvents.IRON_DOOR_CLOSE, SoundSource.BLOCKS, 1f, 0.6f);
                    syncToClient();
                }
            }

            case AIMING -> {
                // The target may be the cached one from up to 10 ticks earlier.
                // calculateAimDirection only sets the goal angles, and the barrel turns toward
                // them in updateRotation after the switch.
                Entity target = findTarget((ServerLevel) level);
                if (target != null) {
                    targetUUID = target.getUUID();
                    calculateAimDirection(target);
                    // Compares current angles with the goals just set, so READY comes only after
                    // the lerp gets close; a 90° turn at 0.12 per tick needs about 23 steps to
                    // fall under 5°.
                    if (isAimedAt(target)) {
                        gunState = GunState.READY;
                        syncToClient();
                    }
                } else {
                    // No target - reset to facing direction
                    targetUUID = null;
                    Direction facing = state.getValue(BlazeCannonBlock.FACING);
                    targetYaw = facing.toYRot();
                    targetPitch = 0f;
                }
            }

            // Re-checks each tick. A target still lined up is fired at; one that moved sends the
            // gun back to AIMING; with no target, the gun stays READY while turning to its facing.
            case READY -> {
                Entity readyTarget = findTarget((ServerLevel) level);
                if (readyTarget != null && isAimedAt(readyTarget)) {
                    // FIRE!
                    gunState = GunState.FIRING;
                    stateTimer = 3; // Flash frame
                    // The cycle advances to FIRING whether or not fireAt finds a charge to spend.
                    fireAt(readyTarget, (ServerLevel) level, operator);
                    syncToClient();
                } else if (readyTarget != null) {
                    // Target moved, re-aim
                    targetUUID = readyTarget.getUUID();
                    calculateAimDirection(readyTarget);
                    gunState = GunState.AIMING;
                } else {
                    targetUUID = null;
                    Direction facing = state.getValue(BlazeCannonBlock.FACING);
                    targetYaw = facing.toYRot();
                    targetPitch = 0f;
                }
            }

            case FIRING -> {
                stateTimer--;
                if (stateTimer <= 0) {
                    gunState = GunState.RECOILING;
                    stateTimer = RECOIL_TIME;
                    // Recoil starts at full offset, and RECOILING lowers it linearly to zero.
                    recoilProgress = 1f;
                    syncToClient();
                }
            }

            case RECOILING -> {
                stateTimer--;
                // For example, timer 5 of 15 gives an offset of about 0.33.
                recoilProgress = stateTimer / (float) RECOIL_TIME;
                if (stateTimer <= 0) {
                    recoilProgress = 0f;
                    // Clearing the loaded charge and returning to IDLE lets the next tick check
                    // ammo again and start a new cycle.
                    shellLoaded = false;
                    shellLoadProgress = 0f;
                    gunState = GunState.IDLE;
                    syncToClient();
                }
            }
        }

        // Rotation interpolation
        updateRotation();
        // Sends a block update every server tick, so clients receive the current angles and state.
        syncToClient();
    }

    /**
     * Client-side tick: Smooth rotation interpolation.
     */
    public void clientTick() {
        // Saves the current values before changing them, so the renderer's partial-tick getters
        // blend between this tick and the last.
        prevYaw = yaw;
        prevPitch = pitch;
        prevBreechOpenProgress = breechOpenProgress;
        prevBreechWheelRotation = breechWheelRotation;
        prevShellLoadProgress = shellLoadProgress;
        prevRecoilProgress = recoilProgress;

        // Smooth rotation toward target
        float rotationSpeed = 0.08f; // Heavy artillery: slow traverse
        // The client steps 8% of the remaining angle per tick, compared with 12% in the server's
        // updateRotation.
        yaw = lerpAngle(yaw, targetYaw, rotationSpeed);
        pitch = lerpAngle(pitch, targetPitch, rotationSpeed);

        // Animate breech wheel spinning during open/close
        if (gunState == GunState.OPENING_BREECH) {
            // Adds 15° per client tick on top of the 20° per tick the server applies to the synced
            // value.
            breechWheelRotation += 15f;
        } else if (gunState == GunState.CLOSING_BREECH) {
            breechWheelRotation -= 15f;
        }
    }

    /**
     * Wraps the difference into [-180, 180] so the gun turns the short way, then moves a fixed
     * fraction of it; from 350 toward 10 the difference -340 becomes +20, and speed 0.12 gives
     * 352.4. The result is not wrapped, so angles can pass 360.
     */
    private float lerpAngle(float current, float target, float speed) {
        float diff = target - current;
        while (diff > 180f)
            diff -= 360f;
        while (diff < -180f)
            diff += 360f;
        return current + diff * speed;
    }

    /**
     * Server step run once per tick, at the end of serverTick or on the no-operator path; it
     * stores the previous angles, then moves 12% of the remaining angle.
     */
    private void updateRotation() {
        prevYaw = yaw;
        prevPitch = pitch;
        float rotationSpeed = 0.12f;
        yaw = lerpAngle(yaw, targetYaw, rotationSpeed);
        pitch = lerpAngle(pitch, targetPitch, rotationSpeed);
    }

    // === Targeting ===

    /** Finds the nearest enemy within range that is in line of sight. */
    @Nullable
    private Entity findTarget(ServerLevel level) {
        // Within 10 ticks of the last search, no new search is made: the first check returns a
        // live cached target, and the second returns the cache as it is, even if dead or null.
        long gameTick = level.getGameTime();
        if (gameTick - cachedTargetTick < 10 && cachedTarget != null && cachedTarget.isAlive()) {
            return cachedTarget;
        }
        if (gameTick - cachedTargetTick < 10)
            return cachedTarget;
        // The timestamp is updated before searching, so a miss (null) is also cached for 10 ticks.
        cachedTargetTick = gameTick;

        Vec3 gunPos = getGunPosition();

        Entity closest = WeaponTargetingHelper.findClosestTargetFromRegistries(
            level, worldPosition, MAX_RANGE, 5, true);

        // Only the closest candidate is checked for sight; if it is blocked, no farther one is
        // tried and null is cached.
        if (closest != null && !hasLineOfSight(level, gunPos, closest)) {
            closest = null;
        }

        cachedTarget = closest;
        return closest;
    }

    private boolean hasLineOfSight(ServerLevel level, Vec3 from, Entity target) {
        // Casts a ray from the barrel to the target's eyes against block collision shapes,
        // ignoring fluids. A hit still counts as clear when it lands in the block that contains
        // the eye point.
        Vec3 to = target.getEyePosition();
        BlockHitResult result = level.clip(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
        return result.getType() == HitResult.Type.MISS || result.getBlockPos().equals(BlockPos.containing(to));
    }

    private boolean isAimedAt(Entity target) {
        // Uses the goal angles rather than the target argument, so it measures how far the lerp
        // still has to go; both yaw and pitch must be within 5°. For example, yaw 358 against goal
        // 1 gives 357, wrapped to -3 and then 3, which passes.
        float yawDiff = Math.abs(yaw - targetYaw);
        float pitchDiff = Math.abs(pitch - targetPitch);

        while (yawDiff > 180f)
            yawDiff -= 360f;
        yawDiff = Math.abs(yawDiff);

        return yawDiff < 5f && pitchDiff < 5f;
    }

    private void calculateAimDirection(Entity target) {
        Vec3 gunPos = getGunPosition();
        Vec3 targetPos = target.getEyePosition();

        // Aims from barrel height at the eye position. atan2(-x, z) gives yaw 0 toward +Z, and
        // atan2(-y, horizontal) makes a higher target a negative pitch; a level target due +X
        // gives yaw -90 and pitch 0.
        Vec3 direction = targetPos.subtract(gunPos).normalize();
        targetYaw = (float) Math.toDegrees(Math.atan2(-direction.x, direction.z));
        double horizontalDist = Math.sqrt(direction.x * direction.x + direction.z * direction.z);
        targetPitch = (float) Math.toDegrees(Math.atan2(-direction.y, horizontalDist));

        // Pitch limits for a cannon: -15 (depression) to 85 (max elevation)
        targetPitch = Math.max(-15f, Math.min(85f, targetPitch));
    }

    /**
     * Barrel origin at the block centre, 1.5 above its base; line of sight, aiming and muzzle
     * placement all start here.
     */
    private Vec3 getGunPosition() {
        return new Vec3(
                worldPosition.getX() + 0.5,
                worldPosition.getY() + 1.5, // Barrel height
                worldPosition.getZ() + 0.5);
    }

    // === Firing ===

    private void fireAt(Entity target, ServerLevel level, BaseSoldierEntity operator) {
        // Consume one charge
        if (!consumeATShell(operator))
            return;

        // A charge has been spent by this point; the muzzle is placed 2.5 blocks along the current
        // yaw and pitch, not the goal angles.
        Vec3 spawnPos = getGunPosition();

        // Calculate spawn position in front of barrel
        double yawRad = Math.toRadians(yaw);
        double pitchRad = Math.toRadians(pitch);
        double muzzleOffset = 2.5; // Length of barrel

        // Forward vector in the same convention as calculateAimDirection: (-sin yaw·cos pitch,
        // -sin pitch, cos yaw·cos pitch); yaw 0 and pitch 0 put the muzzle 2.5 blocks toward +Z.
        double muzzleX = spawnPos.x - Math.sin(yawRad) * Math.cos(pitchRad) * muzzleOffset;
        double muzzleY = spawnPos.y - Math.sin(pitchRad) * muzzleOffset;
        double muzzleZ = spawnPos.z + Math.cos(yawRad) * Math.cos(pitchRad) * muzzleOffset;

        // Create LightningSalvo projectile
        LightningSalvoEntity charge = new LightningSalvoEntity(level, muzzleX, muzzleY, muzzleZ);
        charge.setOwner(operator);
        charge.setCalibre(CHARGE_CALIBRE);

        // Aim at target
        Vec3 targetPos = target.getEyePosition();
        // The velocity points from the muzzle straight at the target's eyes, so it can differ
        // slightly from the barrel direction.
        Vec3 direction = targetPos.subtract(new Vec3(muzzleX, muzzleY, muzzleZ));

        // High velocity, no spread
        charge.shoot(direction.x, direction.y, direction.z, 6.0F, 0.0F);

        level.addFreshEntity(charge);

        // Fire effects - heavy artillery sounds
        level.playSound(null, worldPosition, SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.BLOCKS, 2.2f, 1.4f);
        level.playSound(null, worldPosition, SoundEvents.BLAZE_SHOOT, SoundSource.BLOCKS, 1.5f, 0.7f);

        LOGGER.debug(" Blaze Cannon at {} fired at {}", worldPosition, target.getName().getString());
    }

    // === AT Ammo ===

    /** Checks if soldier has AT shells or storedAmmo is available. */
    private boolean hasATShells(BaseSoldierEntity operator) {
        // Stored ammo is checked first, then each inventory slot for a non-empty STORM_CHARGE
        // stack, returning true on the first match.
        if (storedAmmo > 0)
            return true;
        if (operator == null)
            return false;
        for (int i = 0; i < operator.getInventory().getContainerSize(); i++) {
            ItemStack stack = operator.getInventory().getItem(i);
            if (!stack.isEmpty() && stack.getItem() == ModItems.STORM_CHARGE.get()) {
                return true;
            }
        }
        return false;
    }

    /** Consumes one AT shell from storedAmmo or soldier inventory. */
    private boolean consumeATShell(BaseSoldierEntity operator) {
        // Searches in the same order as hasATShells, so the charge found there is the one spent:
        // stored ammo first, then one item from the first matching slot.
        if (storedAmmo > 0) {
            storedAmmo--;
            // storedAmmo is saved with the block, so the block is marked changed.
            setChanged();
            return true;
        }
        if (operator == null)
            return false;
        for (int i = 0; i < operator.getInventory().getContainerSize(); i++) {
            ItemStack stack = operator.getInventory().getItem(i);
            if (!stack.isEmpty() && stack.getItem() == ModItems.STORM_CHARGE.get()) {
                stack.shrink(1);
                return true;
            }
        }
        return false;
    }

    /** Counts available AT shells (storedAmmo + soldier inventory). */
    public int countATShells() {
        // Adds storedAmmo to the count of every matching stack; 3 stored plus stacks of 4 and 2
        // gives 9. It looks up the operator itself, so it also works outside serverTick.
        int count = storedAmmo;
        BaseSoldierEntity operator = findOperator();
        if (operator != null) {
            for (int i = 0; i < operator.getInventory().getContainerSize(); i++) {
                ItemStack stack = operator.getInventory().getItem(i);
                if (!stack.isEmpty() && stack.getItem() == ModItems.STORM_CHARGE.get()) {
                    count += stack.getCount();
                }
            }
        }
        return count;
    }

    // === Operator ===

    @Nullable
    private BaseSoldierEntity findOperator() {
        // Returns null when no UUID is assigned, when there is no level, or on the client;
        // otherwise the helper searches for that UUID within 16 blocks. A null result leaves
        // operatorUUID set, so the gun waits rather than unassigning.
        if (operatorUUID == null || level == null)
            return null;
        if (!(level instanceof ServerLevel s))
            return null;
        return WeaponOperatorHelper.findOperator(level, operatorUUID, worldPosition, 16.0);
    }

    private void keepOperatorInPosition(BaseSoldierEntity operator) {
        Direction facing = getBlockState().getValue(BlazeCannonBlock.FACING);
        // Runs every server tick while the operator is found, passing the block facing, a distance
        // of 1.2 and the current yaw.
        WeaponOperatorHelper.keepOperatorInPosition(operator, level, worldPosition, facing, 1.2, yaw);
    }

    public boolean assignOperator(BaseSoldierEntity soldier) {
        // Refuses when a soldier is already assigned; only operatorUUID is checked, not
        // playerControllerUUID.
        if (operatorUUID != null) return false;

        operatorUUID = soldier.getUUID();
        setChanged();
        syncToClient();

        LOGGER.info("Soldier {} assigned to Blaze Cannon at {}",
                soldier.getName().getString(), worldPosition);
        return true;
    }

    @Override
    public void releaseOperator() {
        if (operatorUUID == null) return;

        // A soldier that can still be found is moved three blocks back from the gun, opposite its
        // facing; facing north (step Z -1) puts it at z + 3.5.
        BaseSoldierEntity operator = findOperator();
        if (operator != null) {
            Direction facing = getBlockState().getValue(BlazeCannonBlock.FACING);
            Vec3 releasePos = new Vec3(
                    worldPosition.getX() + 0.5 - facing.getStepX() * 3,
                    worldPosition.getY()
                    , worldPosition.getZ() + 0.5 - facing.getStepZ() * 3
            );
            operator.setPos(releasePos);
        }

        // The UUID is cleared even if the soldier was not found, so the seat is free for a new
        // operator.
        operatorUUID = null;
        setChanged();
        syncToClient();
        LOGGER.info("Operator released from Blaze Cannon at {}", worldPosition);
    }

    // === Player Interaction ===

    public void onPlayerInteract(Player player) {
        // Delegates to the shared helper, passing this station and its display name.
        WeaponOperatorHelper.handleUse(player, InteractionHand.MAIN_HAND, this, " Kanone");
    }

    /** Tries to assign a following soldier to this cannon. If none follows, tells the player. */
    private boolean tryAssignFollowingSoldierOrPlayer(Player player) {
        // Candidates are soldiers within a chunk radius of 1 around the player that the player
        // owns, that are following, and that stand under 16 blocks away; one is picked at random.
        if (level == null || level.isClientSide()) return false;

        // Search for following soldiers via SoldierRegistry
        ChunkPos center = new ChunkPos(player.blockPosition());

        List<BaseSoldierEntity> followingSoldiers = new ArrayList<>();
        for (BaseSoldierEntity soldier : SoldierRegistry.getInstance().getSoldiersInChunkRadius((ServerLevel) level, center, 1)) {
            if (player.getUUID().equals(soldier.getOwnerUUID()) &&
                soldier.isFollowing() &&
                soldier.distanceTo(player) < 16) {
                followingSoldiers.add(soldier);
            }
        }

        LOGGER.debug("Searching for following soldiers near {} - found {}", player.blockPosition(), followingSoldiers.size());
        if (!followingSoldiers.isEmpty()) {
            BaseSoldierEntity chosenSoldier = followingSoldiers.get(level.random.nextInt(followingSoldiers.size()));
            // If assignOperator refuses because the seat is taken, no message is sent and false is
            // returned.
            if (assignOperator(chosenSoldier)) {
                chosenSoldier.setRally(worldPosition);
                player.sendSystemMessage(Component.literal(
                        "\u00a7a" + chosenSoldier.getName().getString() + " besetzt die Kanone!"));
                return true;
            }
        } else {
            player.sendSystemMessage(Component.literal(
                    "\u00a7eKein Soldat folgt dir! Schicke einen Soldaten auf Follow, um die Kanone zu besetzen."));
        }

        return false;
    }

    /**
     * A switch expression over the enum must cover every constant, so a new GunState will not
     * compile until it is added here; the open and load texts show whole percent, so 0.75 shows
     * 75.
     */
    private String getStateDisplayName() {
        return switch (gunState) {
            case IDLE -> "Bereit";
            case OPENING_BREECH -> "Verschluss \u00f6ffnet... (" + (int) (breechOpenProgress * 100) + "%)";
            case LOADING -> "L\u00e4dt Granate... (" + (int) (shellLoadProgress * 100) + "%)";
            case CLOSING_BREECH -> "Verschluss schlie\u00dft...";
            case AIMING -> "Zielt...";
            case READY -> "Feuerbereit!";
            case FIRING -> "FEUER!";
            case RECOILING -> "R\u00fccksto\u00df...";
        };
    }

    // === Getters for Renderer ===

    public float getYaw(float partialTick) {
        // Linear blend from the previous to the current value; prev 10, yaw 20 and partialTick 0.5
        // give 15.
        return prevYaw + (yaw - prevYaw) * partialTick;
    }

    public float getPitch(float partialTick) {
        return prevPitch + (pitch - prevPitch) * partialTick;
    }

    /**
     * The remaining getters blend the same way between the values saved at the start of
     * clientTick.
     */
    public float getBreechOpenProgress(float partialTick) {
        return prevBreechOpenProgress + (breechOpenProgress - prevBreechOpenProgress) * partialTick;
    }

    public float getBreechWheelRotation(float partialTick) {
        return prevBreechWheelRotation + (breechWheelRotation - prevBreechWheelRotation) * partialTick;
    }

    public float getShellLoadProgress(float partialTick) {
        return prevShellLoadProgress + (shellLoadProgress - prevShellLoadProgress) * partialTick;
    }

    public float getRecoilProgress(float partialTick) {
        return prevRecoilProgress + (recoilProgress - prevRecoilProgress) * partialTick;
    }

    public boolean isShellLoaded() {
        return shellLoaded;
    }

    public boolean isShellVisible() {
        // True once loading passes 10% of its 40 ticks, and after loading has finished.
        return shellLoadProgress > 0.1f || shellLoaded;
    }

    public GunState getGunState() {
        return gunState;
    }

    @Override
    public boolean hasOperator() {
        // Counts only the soldier UUID, while getOperatorCount also counts a player controller.
        return operatorUUID != null;
    }

    // === NBT ===

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // stateTimer is not saved, so a timed state reloaded mid-cycle reads it as 0 and finishes
        // on its next tick.
        super.saveAdditional(tag, registries);
        if (operatorUUID != null)
            tag.putUUID(TAG_OPERATOR_UUID, operatorUUID);
        if (targetUUID != null)
            tag.putUUID(TAG_TARGET_UUID, targetUUID);
        tag.putFloat(TAG_YAW, yaw);
        tag.putFloat(TAG_PITCH, pitch);
        tag.putInt(TAG_STATE, gunState.ordinal());
        tag.putFloat(TAG_BREECH_OPEN, breechOpenProgress);
        tag.putBoolean(TAG_SHELL_LOADED, shellLoaded);
        tag.putInt(TAG_STORED_AMMO, storedAmmo);
        tag.putBoolean(TAG_AAA_MODE, aaaModeActive);
        if (playerControllerUUID != null) tag.putUUID(TAG_PLAYER_CTRL, playerControllerUUID);
        tag.putInt("HP", hp);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Absent keys read as zero or false. Goal and previous angles are set to the loaded angle
        // so the gun does not swing after loading.
        if (tag.hasUUID(TAG_OPERATOR_UUID))
            operatorUUID = tag.getUUID(TAG_OPERATOR_UUID);
        if (tag.hasUUID(TAG_TARGET_UUID))
            targetUUID = tag.getUUID(TAG_TARGET_UUID);
        yaw = tag.getFloat(TAG_YAW);
        pitch = tag.getFloat(TAG_PITCH);
        targetYaw = yaw;
        targetPitch = pitch;
        prevYaw = yaw;
        prevPitch = pitch;
        // A tag that carries a yaw marks the cannon as aligned, so the first serverTick does not
        // snap it back to FACING.
        yawInitialized = tag.contains(TAG_YAW);
        int stateOrdinal = tag.getInt(TAG_STATE);
        // An out-of-range ordinal keeps the current state instead of failing.
        if (stateOrdinal >= 0 && stateOrdinal < GunState.values().length) {
            gunState = GunState.values()[stateOrdinal];
        }
        breechOpenProgress = tag.getFloat(TAG_BREECH_OPEN);
        // These three keys are written by getUpdateTag, not saveAdditional; when absent they read
        // as 0.
        shellLoadProgress = tag.getFloat("ShellLoadProgress");
        recoilProgress = tag.getFloat("RecoilProgress");
        breechWheelRotation = tag.getFloat("BreechWheelRotation");
        shellLoaded = tag.getBoolean(TAG_SHELL_LOADED);
        storedAmmo = tag.getInt(TAG_STORED_AMMO);
        aaaModeActive = tag.getBoolean(TAG_AAA_MODE);
        if (tag.hasUUID(TAG_PLAYER_CTRL)) playerControllerUUID = tag.getUUID(TAG_PLAYER_CTRL);
        // Caps a saved value at MAX_HP; without the key, hp keeps its current value.
        if (tag.contains("HP")) hp = Math.min(MAX_HP, tag.getInt("HP"));
    }

    @Nullable
    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // The packet carries the contents of getUpdateTag and goes out when sendBlockUpdated is
        // called on the server.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Holds rendering values plus the operator UUID; stored ammo, AAA mode, HP and the player
        // controller are not included.
        CompoundTag tag = super.getUpdateTag(registries);
        tag.putFloat(TAG_YAW, yaw);
        tag.putFloat(TAG_PITCH, pitch);
        tag.putInt(TAG_STATE, gunState.ordinal());
        tag.putFloat(TAG_BREECH_OPEN, breechOpenProgress);
        tag.putBoolean(TAG_SHELL_LOADED, shellLoaded);
        tag.putFloat("ShellLoadProgress", shellLoadProgress);
        tag.putFloat("RecoilProgress", recoilProgress);
        tag.putFloat("BreechWheelRotation", breechWheelRotation);
        if (operatorUUID != null)
            tag.putUUID(TAG_OPERATOR_UUID, operatorUUID);
        return tag;
    }

    private void syncToClient() {
        if (level != null && !level.isClientSide()) {
            // Flag 3 both notifies neighbours and sends the change to clients; the server-only
            // check keeps clients from calling it.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    // === WeaponStation ===

    @Override public int getAmmo() { return countATShells(); }
    @Override public int getMaxAmmo() { return MAX_AMMO_STORED; }
    /**
     * Works for adding or removing and clamps to 0..MAX_AMMO_STORED; 18 stored plus 5 gives 20,
     * and the surplus is dropped, not returned.
     */
    @Override public void addAmmo(int n) { storedAmmo = Math.max(0, Math.min(MAX_AMMO_STORED, storedAmmo + n)); setChanged(); syncToClient(); }
    @Override public Item getAmmoItem() { return ModItems.STORM_CHARGE.get(); }

    @Override public int getHP() { return hp; }
    @Override public int getMaxHP() { return MAX_HP; }

    /**
     * Either a soldier or a player controller fills the single seat.
     */
    @Override public int getOperatorCount() { return (operatorUUID != null || playerControllerUUID != null) ? 1 : 0; }
    @Override public int getMaxOperators() { return 1; }

    @Override public int getWeaponTypeId() { return 0; }
    @Override public boolean isAutonomous() { return false; }
    @Override public boolean canBePlayerControlled() { return true; }
    @Override public boolean supportsAAAMode() { return true; }
    @Override public boolean isAAAModeActive() { return aaaModeActive; }
    @Override public void setAAAModeActive(boolean on) { this.aaaModeActive = on; setChanged(); syncToClient(); }
    @Override public BlockPos getStationBlockPos() { return worldPosition; }

    @Override
    public boolean tryAssignFollowingSoldier(Player player, String weaponName) {
        // Passes assignOperator as the callback, so the one-operator rule still applies.
        return WeaponOperatorHelper.tryAssignFollowingSoldier(level, player, worldPosition, weaponName, this::assignOperator);
    }

    @Override @Nullable
    public UUID getOperatorUUID() { return operatorUUID; }
    @Override @Nullable
    public UUID getPlayerController() { return playerControllerUUID; }
    @Override
    public void setPlayerController(@Nullable UUID playerUUID) { this.playerControllerUUID = playerUUID; setChanged(); syncToClient(); }
    @Override
    public void setAimYaw(float yaw) { this.targetYaw = yaw; }
    @Override
    public void setAimPitch(float pitch) { this.targetPitch = Math.max(-10f, Math.min(85f, pitch)); }

    @Override
    public boolean fireFromPlayer(Player player) {
        // Needs stored ammo only, since the operator's inventory is not used, and a state outside
        // loading and recoil: IDLE, AIMING or READY.
        if (level == null || level.isClientSide) return false;
        if (storedAmmo <= 0) return false;
        if (gunState != GunState.IDLE && gunState != GunState.READY && gunState != GunState.AIMING) return false;

        // Spawns at the barrel origin without the muzzle offset and shoots along the player's look
        // direction, not the gun's yaw.
        Vec3 muzzle = new Vec3(worldPosition.getX() + 0.5, worldPosition.getY() + 1.5, worldPosition.getZ() + 0.5);
        Vec3 look = player.getLookAngle();
        LightningSalvoEntity charge = new LightningSalvoEntity(level, muzzle.x, muzzle.y, muzzle.z);
        charge.setOwner(player);
        // AAA mode: 1.25 caliber, normal: 1.0
        charge.setCalibre(aaaModeActive ? 1.25f : 1.0f);
        charge.shoot(look.x, look.y, look.z, 6.0f, 0.0f);
        level.addFreshEntity(charge);

        // FIRING runs 15 ticks here instead of 3, then normal recoil; from AIMING or READY this
        // also ends the automatic cycle, since recoil clears shellLoaded and returns to IDLE.
        storedAmmo--;
        gunState = GunState.FIRING;
        stateTimer = 15;
        recoilProgress = 1f;

        level.playSound(null, worldPosition, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS, 2f, 0.8f);
        // storedAmmo is saved with the block, so it is marked changed before the client update.
        setChanged(); syncToClient();
        return true;
    }

}
