/*
 * Runs a soldier-operated crossbow emplacement. Each server tick it looks up its assigned
 * operator, holds that soldier at the block, picks the closest registered target with a clear line
 * of sight, turns toward it and launches a bolt entity when the cooldown and ammo allow. Rotation
 * is kept as current, previous and target angles: the server and the client each ease the current
 * angles toward the targets, and the renderer getters blend previous and current by partial tick.
 * Operator, player controller, ammo, angles, firing flag, anti-air mode and hit points are saved
 * to NBT, and a subset reaches clients through the update tag whenever syncToClient runs. A player
 * controller can instead set the aim angles and fire a hitscan shot that damages one living entity
 * near the look ray.
 */
package com.fenravan.iv.world.level.block.entity.military;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.registry.SoldierRegistry;
import com.fenravan.iv.world.entity.BallistaBoltEntity;
import com.fenravan.iv.world.entity.BaseSoldierEntity;
import com.fenravan.iv.world.level.block.military.CrossbowEmplacementBlock;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Block entity for the Crossbow Nest.
 *
 * Handles:
 * - Operator assignment
 * - Player control
 * - Rotation / aiming
 * - Firing at the closest target in range
 * - Ammo management
 * - NBT save/load
 */
public class CrossbowEmplacementBlockEntity extends BlockEntity implements WeaponStation {

    // ── NBT Tags ─────────────────────────────────────────────────────────
    private static final String TAG_AAA_MODE      = "AAAMode";
    private static final String TAG_PLAYER_CTRL   = "PlayerController";
    private static final String TAG_HP            = "HP";
    /**
     * Upper bound for hp; loading clamps a stored HP value down to it, and getMaxHP reports it.
     */
    public  static final int    MAX_HP            = 60;

    // Player control
    private UUID playerControllerUUID;
    private boolean aaaModeActive = false;
    private int hp = MAX_HP;

    private static final Logger LOGGER = LoggerFactory.getLogger(CrossbowEmplacementBlockEntity.class);

    private static final String TAG_OPERATOR_UUID = "OperatorUUID";
    private static final String TAG_TARGET_UUID   = "TargetUUID";
    private static final String TAG_AMMO          = "Ammo";
    private static final String TAG_YAW           = "Yaw";
    private static final String TAG_PITCH         = "Pitch";
    private static final String TAG_IS_FIRING     = "IsFiring";

    // ── Constants ────────────────────────────────────────────────────────
    public static final int   MAX_RANGE        = 48;
    /**
     * The automatic path sets fireCooldown to this and fires again once it counts down to zero, so
     * one shot every 4 ticks. The player path compares game time against lastFireTick instead.
     */
    public static final int   FIRE_RATE_TICKS  = 4;
    /**
     * Handed to each bolt on the automatic path and applied directly by the player's hitscan shot.
     */
    public static final float DAMAGE_PER_SHOT  = 6.0f;
    public static final int   MAX_AMMO         = 200;

    /**
     * Speed and spread are passed to the bolt's shoot call, and BOLT_LIFETIME to setLifetime.
     */
    public static final float BOLT_SPEED       = 3.2f;
    public static final float BOLT_SPREAD      = 0.04f;
    public static final int   BOLT_LIFETIME    = 30;

    // ── State ────────────────────────────────────────────────────────────
    private UUID operatorUUID;
    /**
     * Set on each tick that finds a target and cleared when none is found, then saved. Aiming and
     * firing work from the entity itself, not from this UUID.
     */
    private UUID targetUUID;
    private int  ammo = MAX_AMMO;

    private float yaw   = 0f;   // Horizontal angle (degrees)
    private float pitch = -15f; // Vertical angle (degrees, negative = up)

    // Smooth rotation interpolation
    private float prevYaw   = 0f;
    private float prevPitch = -15f;
    /**
     * Angles the current yaw and pitch ease toward. They are written by calculateAimDirection, by
     * the idle reset in serverTick and by the player aim setters.
     */
    private float targetYaw   = 0f;
    private float targetPitch = -15f;

    // Firing
    private boolean isFiring = false;
    /**
     * Decremented once per server tick, even on ticks with no operator, so a shot fired before the
     * operator went missing does not delay the next one.
     */
    private int fireCooldown = 0;
    /**
     * Set to 2 by automatic fire and 3 by player fire, then counted down by clientTick;
     * showMuzzleFlash is true while it is positive.
     */
    private int muzzleFlashTicks = 0;

    // Recoil
    private float recoilOffset = 0f;

    // Cached target for efficiency
    private Entity cachedTarget = null;
    /**
     * Game time of the last full scan. findTarget reuses cachedTarget until 10 ticks have passed
     * since this time.
     */
    private long cachedTargetTick = -1;

    // ── Constructor ──────────────────────────────────────────────────────

    public CrossbowEmplacementBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.CROSSBOW_EMPLACEMENT.get(), pos, state);
    }

    // ── Tick Logic ───────────────────────────────────────────────────────

    public void serverTick(Level level, BlockPos pos, BlockState state) {
        // Runs only on the server. Once an operator is found, every tick ends with updateRotation
        // and a block update to clients, whether or not a shot was fired.
        if (level.isClientSide()) return;

        // Update cooldowns
        if (fireCooldown > 0) fireCooldown--;

        // Find operator
        BaseSoldierEntity operator = findOperator();
        // Without a reachable operator (not loaded yet, dead or out of the search) the nest stops
        // firing; the assignment is kept until the soldier is found again or released.
        if (operator == null) {
            isFiring = false;
            return;
        }

        // Keep operator in position
        keepOperatorInPosition(operator);

        // Find targets
        Entity target = findTarget((ServerLevel) level);
        // A found target is remembered and aimed at on every tick. Firing additionally needs the
        // target alive and within MAX_RANGE, the cooldown at zero and ammo left.
        if (target != null) {
            targetUUID = target.getUUID();
            calculateAimDirection(target);

            if (canFireAt(target) && fireCooldown <= 0 && ammo > 0) {
                fireAt(target, (ServerLevel) level);
            }
        } else {
            // With no target, the nest turns back to the block's facing at the default pitch of
            // -15 degrees.
            targetUUID = null;
            isFiring = false;
            // Return to default direction
            targetYaw = state.getValue(CrossbowEmplacementBlock.FACING).toYRot();
            targetPitch = -15f;
        }

        // Smooth rotation
        updateRotation();

        // Sync to client
        syncToClient();
    }

    /**
     * Client-side easing: it stores the previous angles for partial-tick blending, then moves yaw
     * and pitch 15% of the shortest way toward their targets. It also spins the barrel 45 degrees
     * per tick while firing, and decays the recoil and the muzzle flash.
     */
    public void clientTick() {
        // Smooth visual interpolation
        prevYaw = yaw;
        prevPitch = pitch;
        prevBarrelRotation = barrelRotation;

        // Interpolate towards target rotation
        yaw = lerpAngle(yaw, targetYaw, 0.15f);
        pitch = lerpAngle(pitch, targetPitch, 0.15f);

        // Barrel rotation animation when firing - fast spin
        if (isFiring) {
            barrelRotation += 45.0f;
            // Keeps the barrel angle below 360; for example, 315 + 45 = 360 wraps to 0.
            if (barrelRotation >= 360f) barrelRotation -= 360f;
        }

        // Recoil decay
        if (recoilOffset > 0) recoilOffset *= 0.7f;

        // Muzzle flash decay
        if (muzzleFlashTicks > 0) muzzleFlashTicks--;
    }

    /**
     * Moves a fraction of the shortest signed difference, normalised into [-180, 180]. Example:
     * current 170 and target -170 give a diff of -340, normalised to 20, so with factor 0.2 the
     * result is 174 rather than swinging back through 0.
     */
    private float lerpAngle(float current, float target, float factor) {
        float diff = target - current;
        while (diff > 180f) diff -= 360f;
        while (diff < -180f) diff += 360f;
        // The result is not wrapped, so yaw can pass ±180. Later calls still take the short way
        // because the difference is normalised again.
        return current + diff * factor;
    }

    /**
     * Server-side easing at 20% per tick. It is separate from the 15% easing in clientTick.
     */
    private void updateRotation() {
        prevYaw = yaw;
        prevPitch = pitch;

        // Smooth rotation towards target
        yaw = lerpAngle(yaw, targetYaw, 0.2f);
        pitch = lerpAngle(pitch, targetPitch, 0.2f);
    }

    // ── Targeting ────────────────────────────────────────────────────────

    @Nullable
    private Entity findTarget(ServerLevel level) {
        long gameTick = level.getGameTime();
        // Only re-scan every 10 ticks to reduce CPU load.
        if (gameTick - cachedTargetTick < 10 && cachedTarget != null && cachedTarget.isAlive()) {
            return cachedTarget;
        }
        // Within 10 ticks of the last scan, the cached result is returned even if that entity is
        // null or has died. A dead target is still aimed at, but canFireAt refuses to fire at it.
        if (gameTick - cachedTargetTick < 10) {
            return cachedTarget; // may be null, that's fine — still on cooldown between scans
        }
        // The scan time is recorded before searching, so a scan that finds nothing also waits 10
        // ticks before the next one.
        cachedTargetTick = gameTick;

        Vec3 mgPos = getEmplacementPosition();

        // The shared helper picks the closest target from the registries around the block, limited
        // to MAX_RANGE.
        Entity closest = WeaponTargetingHelper.findClosestTargetFromRegistries(
                level, worldPosition, MAX_RANGE, 0, true);

        // Line-of-sight check
        if (closest != null && !hasLineOfSight(level, mgPos, closest)) {
            // A blocked closest target is dropped rather than replaced by the next candidate, so
            // the nest idles until the next scan.
            closest = null;
        }

        cachedTarget = closest;
        return closest;
    }

    /**
     * True only for Monster instances.
     */
    private boolean isHostileMob(LivingEntity entity) {
        // Check by entity type or classification
        if (entity instanceof Monster) return true;

        return false;
    }

    /**
     * Traces from the muzzle point to the target's eye position against block collision shapes,
     * ignoring fluids. The check passes when nothing is hit, or when the hit block is the one
     * containing the eye position itself.
     */
    private boolean hasLineOfSight(ServerLevel level, Vec3 from, Entity target) {
        Vec3 to = target.getEyePosition();
        BlockHitResult result = level.clip(new net.minecraft.world.level.ClipContext(
                from, to,
                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE,
                net.minecraft.world.phys.shapes.CollisionContext.empty()
        ));
        return result.getType() == HitResult.Type.MISS ||
                result.getBlockPos().equals(BlockPos.containing(to));
    }

    /**
     * Compares squared distances from the target's feet to the muzzle point, which avoids a square
     * root. A target 40 blocks away gives 1600, which is within 2304.
     */
    private boolean canFireAt(Entity target) {
        if (target == null || !target.isAlive()) return false;

        Vec3 mgPos = getEmplacementPosition();
        double distSq = target.position().distanceToSqr(mgPos);
        return distSq <= MAX_RANGE * MAX_RANGE;
    }

    // ── Firing ───────────────────────────────────────────────────────────

    private void fireAt(Entity target, ServerLevel level) {
        if (ammo <= 0) return;

        // Ammo, cooldown, flash and recoil are updated before the bolt is spawned; the sound and
        // log follow.
        ammo--;
        fireCooldown = FIRE_RATE_TICKS;
        isFiring = true;
        muzzleFlashTicks = 2;
        recoilOffset = 0.1f;

        Vec3 muzzle = getEmplacementPosition();
        // The bolt aims straight from the muzzle at the centre of the target's bounding box,
        // independent of the smoothed yaw and pitch, so a shot does not wait for the turret to
        // finish turning.
        Vec3 aim = target.getBoundingBox().getCenter().subtract(muzzle).normalize();

        // Damage and lifetime are handed to the bolt; this method applies no damage itself.
        BallistaBoltEntity bolt = new BallistaBoltEntity(level, muzzle.x, muzzle.y, muzzle.z);
        bolt.setDamage(DAMAGE_PER_SHOT);
        bolt.setLifetime(BOLT_LIFETIME);
        bolt.setFlat(true);
        bolt.shoot(aim.x, aim.y, aim.z, BOLT_SPEED, BOLT_SPREAD);
        level.addFreshEntity(bolt);

        // Sound
        level.playSound(null, worldPosition,
                SoundEvents.CROSSBOW_SHOOT, SoundSource.BLOCKS,
                1.5f, 0.5f + level.random.nextFloat() * 0.2f);

        // Spawn impact particles on target
        spawnImpactParticles(level, target.position());

        LOGGER.debug("MG at {} fired at {}, ammo remaining: {}",
                worldPosition, target.getName().getString(), ammo);
    }


    private void spawnImpactParticles(ServerLevel level, Vec3 pos) {
    }

    // ── Aiming ───────────────────────────────────────────────────────────

    private void calculateAimDirection(Entity target) {
        Vec3 mgPos = getEmplacementPosition();
        Vec3 targetPos = target.getEyePosition();

        // Yaw uses atan2(-x, z): a target due south (+z) gives 0, due west 90, due east -90,
        // matching Direction.toYRot for the idle reset.
        Vec3 direction = targetPos.subtract(mgPos).normalize();

        // Calculate yaw (horizontal)
        targetYaw = (float) Math.toDegrees(Math.atan2(-direction.x, direction.z));

        // Calculate pitch (vertical)
        double horizontalDist = Math.sqrt(direction.x * direction.x + direction.z * direction.z);
        // Pitch is negative when the target is above. One block up and one across gives
        // atan2(-0.707, 0.707) = -45, which is then clamped into [-45, 30].
        targetPitch = (float) Math.toDegrees(Math.atan2(-direction.y, horizontalDist));

        // Clamp pitch to reasonable range
        targetPitch = Math.max(-45f, Math.min(30f, targetPitch));
    }

    /**
     * Centre of the block, 1.2 above its base. Line of sight, the range check, aiming and bolt
     * spawning all measure from here; the player shot uses 1.0 instead.
     */
    private Vec3 getEmplacementPosition() {
        // MG is on top of the base
        return new Vec3(
                worldPosition.getX() + 0.5,
                worldPosition.getY() + 1.2,
                worldPosition.getZ() + 0.5
        );
    }

    // ── Operator Management ──────────────────────────────────────────────

    @Nullable
    private BaseSoldierEntity findOperator() {
        // Returns null on the client, without a level, or when no operator is assigned.
        if (operatorUUID == null || level == null) return null;
        if (!(level instanceof ServerLevel)) return null;
        // The shared helper looks for the soldier by UUID around the block, with 16.0 as its
        // distance argument.
        return WeaponOperatorHelper.findOperator(level, operatorUUID, worldPosition, 16.0);
    }

    /**
     * Called every tick before targeting. It passes the facing, an offset of 0.3 and the current
     * yaw to the helper.
     */
    private void keepOperatorInPosition(BaseSoldierEntity operator) {
        Direction facing = getBlockState().getValue(CrossbowEmplacementBlock.FACING);
        WeaponOperatorHelper.keepOperatorInPosition(operator, level, worldPosition, facing, 0.3, yaw);
    }

    /**
     * Only one soldier slot exists. A second call returns false without changes, even for the same
     * soldier; on success the change is saved and synced.
     */
    public boolean assignOperator(BaseSoldierEntity soldier) {
        if (operatorUUID != null) return false; // Already has operator

        operatorUUID = soldier.getUUID();
        setChanged();
        syncToClient();

        LOGGER.info("Soldier {} assigned to Crossbow Nest at {}",
                soldier.getName().getString(), worldPosition);
        return true;
    }

    @Override
    public void releaseOperator() {
        if (operatorUUID == null) return;

        BaseSoldierEntity operator = findOperator();
        if (operator != null) {
            Direction facing = getBlockState().getValue(CrossbowEmplacementBlock.FACING);
            // One block behind the facing direction, at the block's base height. Facing north
            // (step Z -1) puts the soldier at z + 1.5, the block to the south.
            Vec3 releasePos = new Vec3(
                    worldPosition.getX() + 0.5 - facing.getStepX(),
                    worldPosition.getY(),
                    worldPosition.getZ() + 0.5 - facing.getStepZ()
            );
            operator.setPos(releasePos);
        }

        // Cleared even when the soldier is not found, so an unloaded operator still frees the
        // nest.
        operatorUUID = null;
        isFiring = false;
        setChanged();
        syncToClient();

        LOGGER.info("Operator released from Crossbow Nest at {}", worldPosition);
    }

    // ── Interaction ──────────────────────────────────────────────────────

    public void onPlayerInteract(Player player) {
        // Delegates right-clicks to the shared helper, passing this station and a display name.
        WeaponOperatorHelper.handleUse(player, InteractionHand.MAIN_HAND, this, "MG-Stellung");
    }

    /**
     * Collects soldiers in the player's chunk and its neighbours (chunk radius 1) that this player
     * owns, that are following, and that are within 16 blocks, then tries one chosen at random.
     */
    private boolean tryAssignFollowingSoldierOrPlayer(Player player) {
        if (level == null || level.isClientSide()) return false;

        // Find a FOLLOWING soldier of this player nearby
        ChunkPos center = new ChunkPos(player.blockPosition());
        List<BaseSoldierEntity> followingSoldiers = new ArrayList<>();

        for (BaseSoldierEntity soldier : SoldierRegistry.getInstance()
                .getSoldiersInChunkRadius((ServerLevel) level, center, 1)) {

            if (player.getUUID().equals(soldier.getOwnerUUID()) &&
                    soldier.isFollowing() &&
                    soldier.distanceTo(player) < 16.0) {
                followingSoldiers.add(soldier);
            }
        }

        if (!followingSoldiers.isEmpty()) {
            // Pick random following soldier
            BaseSoldierEntity chosenSoldier = followingSoldiers.get(
                    level.random.nextInt(followingSoldiers.size()));

            // When the slot is taken, assignOperator refuses and this returns false without a
            // message. On success the soldier's rally point is set to the nest.
            if (assignOperator(chosenSoldier)) {
                chosenSoldier.setRally(worldPosition);
                player.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                        "§a" + chosenSoldier.getName().getString() + " besetzt die MG-Stellung!"));
                return true;
            }
        } else {
            player.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                    "§eKein Soldat folgt dir! Schicke einen Soldaten auf Follow, um die Stellung zu besetzen."));
        }
        return false;
    }

    // ── Ammo ─────────────────────────────────────────────────────────────

    public void refillAmmo(int amount) {
        // Capped at MAX_AMMO; for example, 190 + 50 gives 200.
        ammo = Math.min(MAX_AMMO, ammo + amount);
        setChanged();
        syncToClient();
    }

    // ── Getters for Renderer ─────────────────────────────────────────────

    public float getYaw(float partialTick) {
        // Linear blend between ticks: previous 10, current 20 and partial 0.5 give 15.
        return prevYaw + (yaw - prevYaw) * partialTick;
    }

    public float getPitch(float partialTick) {
        return prevPitch + (pitch - prevPitch) * partialTick;
    }

    /**
     * Advanced by clientTick while firing, and blended by getBarrelRotation.
     */
    private float barrelRotation = 0f;
    private float prevBarrelRotation = 0f;

    public float getBarrelRotation(float partialTick) {
        return prevBarrelRotation + (barrelRotation - prevBarrelRotation) * partialTick;
    }

    public boolean isFiring() {
        return isFiring;
    }

    public boolean showMuzzleFlash() {
        return muzzleFlashTicks > 0;
    }

    public float getRecoilOffset() {
        return recoilOffset;
    }

    @Override
    public boolean hasOperator() {
        // Counts only a soldier operator; getOperatorCount also counts a player controller.
        return operatorUUID != null;
    }

    @Override
    public int getAmmo() {
        return ammo;
    }

    // ── Save/Load ────────────────────────────────────────────────────────

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);

        // UUIDs are written only when set; on load, a missing key leaves the field as it is.
        if (operatorUUID != null) tag.putUUID(TAG_OPERATOR_UUID, operatorUUID);
        if (targetUUID != null) tag.putUUID(TAG_TARGET_UUID, targetUUID);
        tag.putInt(TAG_AMMO, ammo);
        tag.putFloat(TAG_YAW, yaw);
        tag.putFloat(TAG_PITCH, pitch);
        tag.putBoolean(TAG_IS_FIRING, isFiring);
        tag.putBoolean(TAG_AAA_MODE, aaaModeActive);
        if (playerControllerUUID != null) tag.putUUID(TAG_PLAYER_CTRL, playerControllerUUID);

        tag.putInt(TAG_HP, hp);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);

        if (tag.hasUUID(TAG_OPERATOR_UUID)) operatorUUID = tag.getUUID(TAG_OPERATOR_UUID);
        if (tag.hasUUID(TAG_TARGET_UUID)) targetUUID = tag.getUUID(TAG_TARGET_UUID);
        // getInt yields 0 for a missing key, which the next line replaces with full ammo.
        ammo = tag.getInt(TAG_AMMO);
        // Backward compatibility: old saves have no Ammo field and start with full ammo.
        if (!tag.contains(TAG_AMMO)) ammo = MAX_AMMO;
        yaw = tag.getFloat(TAG_YAW);
        pitch = tag.getFloat(TAG_PITCH);
        // Target and previous angles are reset to the loaded angles, so nothing eases or blends
        // from values left over from before the load.
        targetYaw = yaw;
        targetPitch = pitch;
        prevYaw = yaw;
        prevPitch = pitch;
        isFiring = tag.getBoolean(TAG_IS_FIRING);
        aaaModeActive = tag.getBoolean(TAG_AAA_MODE);
        if (tag.hasUUID(TAG_PLAYER_CTRL)) playerControllerUUID = tag.getUUID(TAG_PLAYER_CTRL);
        // Clamped only from above; without the tag, hp keeps its current value.
        if (tag.contains(TAG_HP)) hp = Math.min(MAX_HP, tag.getInt(TAG_HP));
    }

    // ── Client Sync ──────────────────────────────────────────────────────

    @Override
    @Nullable
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // The packet is built from getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Carries only the angles, the firing flag, ammo and the operator. Anti-air mode, the
        // player controller and HP are not included.
        CompoundTag tag = super.getUpdateTag(registries);
        tag.putFloat(TAG_YAW, yaw);
        tag.putFloat(TAG_PITCH, pitch);
        tag.putBoolean(TAG_IS_FIRING, isFiring);
        tag.putInt(TAG_AMMO, ammo);
        if (operatorUUID != null) tag.putUUID(TAG_OPERATOR_UUID, operatorUUID);
        return tag;
    }

    private void syncToClient() {
        if (level != null && !level.isClientSide()) {
            // Flag 3 is Block.UPDATE_ALL, which notifies neighbours and sends the update to
            // clients.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    // ── WeaponStation Implementation ─────────────────────────────────────

    @Override
    public int getMaxAmmo() { return MAX_AMMO; }

    @Override
    public void addAmmo(int n) {
        // Clamped at both ends: 5 + (-10) gives 0, and 195 + 10 gives 200.
        ammo = Math.max(0, Math.min(MAX_AMMO, ammo + n));
        setChanged();
        syncToClient();
    }

    @Override
    public net.minecraft.world.item.Item getAmmoItem() {
        return com.fenravan.iv.registry.ModItems.EMPLACEMENT_BOLT.get();
    }

    @Override public int getHP()    { return hp; }
    @Override public int getMaxHP() { return MAX_HP; }

    /**
     * Either a soldier or a player controller counts as one operator; both together still give 1.
     */
    @Override public int getOperatorCount()    { return (operatorUUID == null && playerControllerUUID == null) ? 0 : 1; }
    @Override public int getMaxOperators()     { return 1; }
    @Override public int getWeaponTypeId()     { return 3; }
    @Override public boolean isAutonomous()    { return false; }

    @Override
    public boolean canBePlayerControlled() { return true; }

    @Override
    public boolean supportsAAAMode() { return true; }

    @Override
    public boolean isAAAModeActive() { return aaaModeActive; }

    @Override
    public void setAAAModeActive(boolean on) {
        // Persisted and synced, but not sent in the update tag.
        aaaModeActive = on;
        setChanged();
        syncToClient();
    }

    @Override
    public BlockPos getStationBlockPos() { return worldPosition; }

    @Override
    public boolean tryAssignFollowingSoldier(Player player, String weaponName) {
        // Passes assignOperator as the callback, so the helper's choice goes through the same
        // single-slot check.
        return WeaponOperatorHelper.tryAssignFollowingSoldier(
                level, player, worldPosition, weaponName,
                this::assignOperator);
    }

    // ── WeaponStation: Player Control ────────────────────────────────────

    @Override public UUID    getOperatorUUID()   { return operatorUUID; }
    @Override public UUID    getPlayerController(){ return playerControllerUUID; }

    @Override
    public void setPlayerController(@Nullable UUID playerUUID) {
        // Null clears the controller.
        playerControllerUUID = playerUUID;
        setChanged();
        syncToClient();
    }

    @Override
    public void setAimYaw(float yaw) {
        // Only moves the target; the current yaw eases toward it. While a soldier operator is
        // found, serverTick writes targetYaw itself and overrides this value.
        targetYaw = yaw;
    }

    @Override
    public void setAimPitch(float pitch) {
        // Clamped to [-45, 45], wider downward than the [-45, 30] used for automatic aiming.
        targetPitch = Math.max(-45f, Math.min(45f, pitch));
    }

    @Override
    public boolean fireFromPlayer(Player player) {
        if (level == null || level.isClientSide) return false;
        if (ammo <= 0) return false;
        // Rate-limited by lastFireTick, independently of fireCooldown. Because lastFireTick starts
        // at 0, shots are refused while game time is below 4.
        if (level.getGameTime() - lastFireTick < FIRE_RATE_TICKS) return false;
        lastFireTick = level.getGameTime();

        // Raycast from muzzle in player's look direction
        Vec3 muzzle = new Vec3(
                worldPosition.getX() + 0.5,
                worldPosition.getY() + 1.0,
                worldPosition.getZ() + 0.5
        );
        Vec3 look = player.getLookAngle();
        // The ray ends MAX_RANGE blocks along the player's look vector from the muzzle.
        Vec3 end  = muzzle.add(look.scale(MAX_RANGE));

        ClipContext ctx = new ClipContext(muzzle, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player);
        // The hit location is where the ray meets a block collider, or the ray's end when it hits
        // nothing.
        HitResult hit = level.clip(ctx);
        Vec3 hitPos = hit.getLocation();

        // Damage the targeted entity
        net.minecraft.world.phys.AABB aabb =
                new net.minecraft.world.phys.AABB(muzzle, hitPos).inflate(1.0);
        // Searches a box from the muzzle to the hit point, grown by 1 block. It damages the first
        // listed living entity whose eye direction lies within about 14 degrees of the look vector
        // (cos 14° ≈ 0.97), so list order, not distance, decides which one.
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                aabb, le -> le != player && le.isAlive())) {
            Vec3 toTarget = target.getEyePosition().subtract(muzzle).normalize();
            if (toTarget.dot(look) > 0.97) {
                target.hurt(level.damageSources().playerAttack(player), DAMAGE_PER_SHOT);
                // At most one entity is damaged per shot.
                break;
            }
        }

        // Ammo is spent even when nothing is hit.
        ammo--;
        isFiring = true;
        muzzleFlashTicks = 3;
        // Recoil grows by 0.05 per shot up to 0.3, so six quick shots from rest reach the cap;
        // clientTick decays it.
        recoilOffset = Math.min(0.3f, recoilOffset + 0.05f);

        // Sound
        level.playSound(null, worldPosition,
                net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(),
                net.minecraft.sounds.SoundSource.BLOCKS, 0.3f, 1.8f);

        setChanged();
        return true;
    }

    /**
     * Kept only in memory, not saved.
     */
    private long lastFireTick = 0L;
}
