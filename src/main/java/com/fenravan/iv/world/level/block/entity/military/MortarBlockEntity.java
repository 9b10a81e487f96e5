/*
 * Runs a mortar emplacement. The server tick moves a small state machine through IDLE, LOADING,
 * READY, FIRING, RECOILING and back to IDLE, and eases yaw and pitch toward their target angles. A
 * grenade is launched from one of three entry points: a player action, an assigned soldier
 * operator, or the rising edge of a redstone signal. A soldier operator, held by UUID, aims from a
 * target cached for up to 10 game ticks, reloads from its own inventory and fires once the barrel
 * lines up. Each state change is pushed to clients by a block update that carries the full saved
 * tag. The client tick repeats the same easing and animation counters on the synced values.
 */
package com.fenravan.iv.world.level.block.entity.military;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.registry.ModItems;
import com.fenravan.iv.util.CombatTargetingUtil;
import com.fenravan.iv.world.entity.BaseSoldierEntity;
import com.fenravan.iv.world.entity.MortarGrenadeEntity;
import com.fenravan.iv.world.item.weapon.MortarShellItem;
import com.fenravan.iv.world.level.block.military.MortarBlock;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Block entity for mortar emplacements: state machine, rotation lerping,
 * operator management, ammo, firing logic.
 */
public class MortarBlockEntity extends BlockEntity implements WeaponStation {

    /**
     * Hit-point ceiling; loadAdditional caps the saved HP to this value.
     */
    public static final int MAX_HP = 80;
    /**
     * Cap for storedShells, which addAmmo enforces; the shell in the barrel is counted separately
     * in getAmmo.
     */
    public static final int MAX_STORED_SHELLS = 16;
    private int storedShells = 0;
    private int hp = MAX_HP;

    private static final Logger LOGGER = LoggerFactory.getLogger(MortarBlockEntity.class);

    // ─── State ───────────────────────────────────────────────────────

    public enum MortarState {
        /**
         * Resting state; it still allows firing if hasLoadedShell is true.
         */
        IDLE,
        /**
         * Entered when a shell is taken; the server tick leaves it only when both stateTimer and
         * shellLoadProgress have finished.
         */
        LOADING,
        /**
         * Shell chambered; the state stays here until something fires.
         */
        READY,
        /**
         * Set by every fire path and held for one server tick, during which hasLoadedShell is
         * still true.
         */
        FIRING,
        /**
         * Lasts RECOIL_TICKS server ticks before returning to IDLE.
         */
        RECOILING
    }

    // ─── Rotation ────────────────────────────────────────────────────

    private float yaw = 0f;
    /**
     * The default of 60 lies inside the MIN_PITCH to MAX_PITCH range that setTargetPitch enforces.
     */
    private float pitch = 60f;  // Mortars fire at high angles (quite steep)
    /**
     * The prev values hold each quantity as it stood at the start of the latest client tick, so
     * readers can interpolate between two ticks.
     */
    private float prevYaw = 0f;
    private float prevPitch = 60f;
    /**
     * Target angles are what the lerp chases; only yaw and pitch are what a launched grenade uses.
     */
    private float targetYaw = 0f;
    private float targetPitch = 60f;

    // ─── Mortar-specific state ───────────────────────────────────────

    private MortarState state = MortarState.IDLE;
    /**
     * Counts down by one at the top of each server tick and never goes below zero.
     */
    private int stateTimer = 0;
    private float recoilProgress = 0f;
    private float prevRecoilProgress = 0f;
    /**
     * Set true only when LOADING completes, and cleared in the FIRING step; all fire paths require
     * it.
     */
    private boolean hasLoadedShell = false;
    private float shellLoadProgress = 0f;
    private float prevShellLoadProgress = 0f;
    /**
     * Last tick's redstone input, so firing happens only on an off-to-on change and not on every
     * powered tick.
     */
    private boolean wasRedstonePowered = false;

    // ─── Operator ────────────────────────────────────────────────────

    private UUID operatorUUID;

    // ─── WeaponStation cache ─────────────────────────────────────────
    private Entity cachedTarget = null;
    /**
     * Game time of the last real target search; -1 means no search has happened yet.
     */
    private long cachedTargetTick = -1;

    // ─── Targeting / pitch config ────────────────────────────────────

    public static final float MIN_PITCH = 45f;
    public static final float MAX_PITCH = 85f;
    /**
     * Used both as the target search range and as the distance at which pitch reaches its flattest
     * value.
     */
    public static final int MAX_RANGE = 48;

    // ─── Timing config ───────────────────────────────────────────────

    private static final int LOADING_TICKS = 20;
    /**
     * With the 0.1 per tick load speed the shell animation fills in 10 ticks, but READY waits the
     * full 20.
     */
    private static final int RECOIL_TICKS = 10;
    /**
     * Fraction of the remaining angle covered each tick, so the approach slows as it closes: a 40°
     * gap becomes 34°, then 28.9°.
     */
    private static final float ROTATION_SPEED = 0.15f;
    private static final float SHELL_LOAD_SPEED = 0.1f;

    // ─── Auto-reload ─────────────────────────────────────────────────

    private static final int AUTO_RELOAD_DELAY = 40;
    /**
     * Set to AUTO_RELOAD_DELAY after a successful operator reload and counted down every server
     * tick.
     */
    private int autoReloadCooldown = 0;

    // ─── Constructor ─────────────────────────────────────────────────

    public MortarBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.MORTAR.get(), pos, state);
    }

    // ─── Client Tick ─────────────────────────────────────────────────

    public void clientTick() {
        // Save the previous values before changing anything so the prev and current pair always
        // spans exactly one tick.
        prevYaw = yaw;
        prevPitch = pitch;
        prevRecoilProgress = recoilProgress;
        prevShellLoadProgress = shellLoadProgress;

        // Yaw is eased along the shortest arc, while pitch never needs to wrap and uses a plain
        // lerp.
        yaw = lerpAngle(yaw, targetYaw, ROTATION_SPEED);
        pitch = Mth.lerp(ROTATION_SPEED, pitch, targetPitch);

        // Recoil springs back over 10 ticks
        if (recoilProgress > 0f) {
            // Starting from 1.0 this reaches zero after 10 client ticks, matching RECOIL_TICKS.
            recoilProgress -= 0.1f;
            if (recoilProgress < 0f) recoilProgress = 0f;
        }

        // Shell load animation
        if (state == MortarState.LOADING && shellLoadProgress < 1f) {
            // Only animates on the client while the synced state is LOADING; the server keeps its
            // own copy of the progress.
            shellLoadProgress = Math.min(1f, shellLoadProgress + SHELL_LOAD_SPEED);
        }
    }

    // ─── Server Tick ─────────────────────────────────────────────────

    public void serverTick(Level level, BlockPos pos, BlockState blockState) {
        // Tick state timer
        if (stateTimer > 0) stateTimer--;

        // Tick auto-reload cooldown
        if (autoReloadCooldown > 0) autoReloadCooldown--;

        // ── Operator handling ──
        BaseSoldierEntity operator = findOperator();
        // Operator logic runs before the state machine, so a shot fired here is turned into
        // RECOILING in this same tick and hasLoadedShell is cleared before the redstone check
        // below.
        if (operator != null) {
            keepOperatorInPosition(operator);
            tickSoldierOperation(level, pos, operator);
        }

        // ── State machine ──
        switch (state) {
            // Example: a load sets stateTimer to 20, the progress reaches 1.0 after 10 ticks, and
            // READY is entered on the 20th tick, once the timer hits zero.
            case LOADING -> {
                if (shellLoadProgress < 1f) {
                    shellLoadProgress = Math.min(1f, shellLoadProgress + SHELL_LOAD_SPEED);
                }
                if (stateTimer <= 0 && shellLoadProgress >= 1f) {
                    state = MortarState.READY;
                    hasLoadedShell = true;
                    syncToClient();
                }
            }
            // A FIRING state set by a player call or by redstone between ticks is consumed here on
            // the next tick; this is where the chambered shell is actually removed.
            case FIRING -> {
                state = MortarState.RECOILING;
                stateTimer = RECOIL_TICKS;
                hasLoadedShell = false;
                shellLoadProgress = 0f;
                syncToClient();
            }
            case RECOILING -> {
                // RECOILING starts with a timer of 10, which counts down on the next 10 ticks, so
                // IDLE follows 10 ticks after FIRING was processed.
                if (stateTimer <= 0) { state = MortarState.IDLE; syncToClient(); }
            }
            default -> {}
        }

        // Redstone-triggered firing
        boolean isPowered = level.hasNeighborSignal(pos);
        // The state check stops a second shot while FIRING is pending, because hasLoadedShell is
        // not cleared until the FIRING step runs.
        if (isPowered && !wasRedstonePowered && hasLoadedShell &&
                (state == MortarState.READY || state == MortarState.IDLE)) {
            fireWithoutPlayer();
        }
        wasRedstonePowered = isPowered;

        // The server also eases the angles, because firing reads the server's yaw and pitch, not
        // the target angles.
        yaw = lerpAngle(yaw, targetYaw, ROTATION_SPEED);
        pitch = Mth.lerp(ROTATION_SPEED, pitch, targetPitch);
    }

    // ─── Operator system ─────────────────────────────────────────────

    private void tickSoldierOperation(Level level, BlockPos pos, BaseSoldierEntity operator) {
        // This can return the cached entity without a new search, so the damage check below is
        // repeated every tick.
        Entity target = findTarget((ServerLevel) level);

        // Validate target
        if (target != null && !CombatTargetingUtil.canProjectileDamage(operator, target)) {
            // Clearing the cache without resetting cachedTargetTick makes findTarget return null
            // until the 10-tick window ends, so a rejected target is not aimed at again right
            // away.
            cachedTarget = null;
            target = null;
        }

        if (target != null) {
            // The aim origin matches the grenade spawn point used by the fire methods: block
            // centre, 1.2 above the block's base.
            Vec3 mortarPos = new Vec3(pos.getX() + 0.5, pos.getY() + 1.2, pos.getZ() + 0.5);
            Vec3 targetPos = target.position();

            double dx = targetPos.x - mortarPos.x;
            double dz = targetPos.z - mortarPos.z;
            double horizontalDist = Math.sqrt(dx * dx + dz * dz);

            // Aim yaw at target (full rotation, no cone)
            float aimYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
            // atan2(-dx, dz) gives Minecraft yaw, where 0 faces +Z; a target straight toward +X
            // gives -90.
            setTargetYaw(aimYaw);

            // Pitch is fully automatic based on distance
            // ~80° = close range (10 blocks), ~48° = max range (48 blocks)
            float aimPitch = calculateMortarPitch(horizontalDist);
            setTargetPitch(aimPitch);

            // Auto-reload
            if (state == MortarState.IDLE && !hasLoadedShell && autoReloadCooldown <= 0) {
                // The cooldown is set only when a shell was actually found, so an operator with no
                // shells is checked again on the next tick.
                if (autoLoadFromOperator(operator)) {
                    autoReloadCooldown = AUTO_RELOAD_DELAY;
                }
            }

            // Auto-fire once yaw and pitch are close enough to the target angles
            if (hasLoadedShell && (state == MortarState.READY || state == MortarState.IDLE)) {
                // The barrel must be within 5° of the target yaw and 3° of the target pitch;
                // because the lerp approaches asymptotically, these tolerances are what let the
                // shot happen at all.
                float yawDiff = Math.abs(lerpAngleDiff(yaw, targetYaw));
                float pitchDiff = Math.abs(pitch - targetPitch);
                if (yawDiff < 5f && pitchDiff < 3f) {
                    fireFromOperator(operator);
                }
            }
        }
    }

    /**
     * Calculate mortar pitch based on horizontal distance to target.
     * Close range → steep (high arc, ~80°), max range → flatter (~48°).
     *
     * @param horizontalDist distance in the horizontal plane
     * @return pitch in degrees
     */
    private float calculateMortarPitch(double horizontalDist) {
        // Close range: 80°, max range: 48°
        float t = (float) Mth.clamp((horizontalDist - 10) / (double) (MAX_RANGE - 10), 0.0, 1.0);
        // t maps 10 to 48 blocks onto 0 to 1, so 29 blocks gives t = 0.5 and a pitch of 64°;
        // anything closer than 10 gives 80° and anything past 48 gives 48°.
        float calculatedPitch = Mth.lerp(t, 80f, 48f);
        // Clamp to safe bounds
        return Mth.clamp(calculatedPitch, MIN_PITCH, MAX_PITCH);
    }

    /** Returns signed shortest-angle difference (target - current), normalized to [-180, 180]. */
    private float lerpAngleDiff(float a, float b) {
        // Example: a = 170 and b = -170 gives -340, which wraps to +20, the short way round.
        float diff = b - a;
        while (diff > 180f) diff -= 360f;
        while (diff < -180f) diff += 360f;
        return diff;
    }

    /**
     * Takes one mortar shell from the operator's inventory and starts loading.
     *
     * @return true if a shell was taken
     */
    private boolean autoLoadFromOperator(BaseSoldierEntity operator) {
        if (operator == null) return false;
        // Takes from the first slot that holds a shell; hasLoadedShell stays false until the
        // LOADING state finishes in serverTick.
        for (int i = 0; i < operator.getInventory().getContainerSize(); i++) {
            ItemStack stack = operator.getInventory().getItem(i);
            if (!stack.isEmpty() && stack.getItem() instanceof MortarShellItem) {
                stack.shrink(1);
                state = MortarState.LOADING;
                stateTimer = LOADING_TICKS;
                shellLoadProgress = 0f;
                level.playSound(null, getBlockPos(), SoundEvents.IRON_DOOR_CLOSE,
                        SoundSource.BLOCKS, 0.5f, 1.5f);
                syncToClient();
                LOGGER.debug("Mortar at {} auto-loaded shell from soldier {}",
                        getBlockPos(), operator.getName().getString());
                return true;
            }
        }
        return false;
    }

    /**
     * Fire from soldier-operator context (passes operator as shooter).
     */
    private void fireFromOperator(BaseSoldierEntity operator) {
        // The only caller has already checked the state; this method sets FIRING, which the state
        // machine in the same tick turns into RECOILING.
        if (level == null || level.isClientSide) return;
        if (!hasLoadedShell) return;

        BlockPos pos = getBlockPos();
        double spawnX = pos.getX() + 0.5;
        double spawnY = pos.getY() + 1.2;
        double spawnZ = pos.getZ() + 0.5;

        MortarGrenadeEntity grenade = new MortarGrenadeEntity(level, spawnX, spawnY, spawnZ);
        grenade.setOwner(operator);
        // The launch uses the current, eased yaw and pitch, with a speed of 2.5 shared by all fire
        // paths.
        grenade.launchFromMortar(yaw, pitch, 2.5f);
        level.addFreshEntity(grenade);

        doFireEffects(pos, spawnX, spawnY, spawnZ);

        state = MortarState.FIRING;
        stateTimer = 0;
        recoilProgress = 1.0f;

        LOGGER.debug("Mortar at {} fired by soldier {}",
                pos, operator.getName().getString());

        syncToClient();
    }

    // ─── WeaponStation helpers ──────────────────────────────────────

    @Nullable
    private Entity findTarget(ServerLevel level) {
        // The cache window is 10 game ticks, and inside it the cached value is returned whether it
        // is alive, dead or null; a new search runs only once the window has passed.
        long gameTick = level.getGameTime();
        if (gameTick - cachedTargetTick < 10 && cachedTarget != null && cachedTarget.isAlive()) {
            return cachedTarget;
        }
        if (gameTick - cachedTargetTick < 10) return cachedTarget;

        cachedTargetTick = gameTick;
        var found = WeaponTargetingHelper.findClosestTargetFromRegistries(level, worldPosition, MAX_RANGE, 8, true);
        cachedTarget = found;
        return found;
    }

    /**
     * Resolves the stored UUID to a live soldier through the helper; it returns null when there is
     * no UUID or no level.
     */
    @Nullable
    private BaseSoldierEntity findOperator() {
        if (operatorUUID == null) return null;
        if (level == null) return null;
        return WeaponOperatorHelper.findOperator(level, operatorUUID, worldPosition, 16.0);
    }

    /**
     * Falls back to NORTH if the block state has no FACING property, because getValue throws for a
     * missing property.
     */
    private void keepOperatorInPosition(BaseSoldierEntity operator) {
        Direction facing = Direction.NORTH;
        try {
            var state = getBlockState();
            facing = state.getValue(MortarBlock.FACING);
        } catch (Exception ignored) {}
        WeaponOperatorHelper.keepOperatorInPosition(operator, level, worldPosition, facing, 0.6, yaw);
    }

    /**
     * Only one operator is allowed, and a second assignment is refused with false; this method is
     * also passed as the callback to tryAssignFollowingSoldier.
     */
    public boolean assignOperator(BaseSoldierEntity soldier) {
        if (operatorUUID != null) return false;
        operatorUUID = soldier.getUUID();
        setChanged();
        syncToClient();
        LOGGER.info("Soldier {} assigned to Mortar at {}",
                soldier.getName().getString(), worldPosition);
        return true;
    }

    /**
     * The UUID is cleared even when the soldier cannot be found, so a missing or unloaded operator
     * still frees the seat.
     */
    @Override
    public void releaseOperator() {
        if (operatorUUID == null) return;
        BaseSoldierEntity operator = findOperator();
        if (operator != null) {
            Direction facing = Direction.NORTH;
            try {
                var state = getBlockState();
                facing = state.getValue(MortarBlock.FACING);
            } catch (Exception ignored) {}
            WeaponOperatorHelper.releaseOperatorFromPosition(operator, worldPosition, facing, 2.0);
        }
        operatorUUID = null;
        setChanged();
        syncToClient();
        LOGGER.info("Operator released from Mortar at {}", worldPosition);
    }

    @Override
    public boolean hasOperator() {
        return operatorUUID != null;
    }

    // ─── Player interaction ──────────────────────────────────────────

    public void onPlayerInteractEmpty(Player player) {
        // Sneaking cycles through three outcomes: release the operator, else assign a following
        // soldier, else fire or report an empty barrel. Without sneaking, the player's facing
        // becomes the target yaw and a status line is shown.
        if (level == null || level.isClientSide) return;

        if (player.isShiftKeyDown()) {
            if (operatorUUID != null) {
                releaseOperator();
                player.sendSystemMessage(Component.literal("§aMörser-Schütze abgezogen."));
            } else {
                boolean assigned = WeaponOperatorHelper.tryAssignFollowingSoldier(
                        level, player, worldPosition, "den Mörser", this::assignOperator);
                if (!assigned) {
                    if (hasLoadedShell) {
                        fire(player);
                    } else {
                        player.displayClientMessage(
                                Component.translatable("message.intelligentvillagers.mortar.not_loaded")
                                        .withStyle(ChatFormatting.RED), true);
                    }
                }
            }
        } else {
            float playerYaw = player.getYRot();
            // An assigned operator overrides this on its next tick whenever it has a target.
            setTargetYaw(playerYaw);

            String loadedStatus = hasLoadedShell ? "§a[GELADEN]" : "§c[LEER]";
            String operatorStatus = operatorUUID != null ? " §b[BESETZT]" : "";
            player.displayClientMessage(
                    Component.literal(loadedStatus + operatorStatus +
                            " §7Richtung: §e" + String.format("%.0f", normalizeAngle(targetYaw)) +
                            "° §7Elevation: §e" + String.format("%.0f", targetPitch) + "°"), true);
            syncToClient();
        }
    }

    // ─── Weapon actions ──────────────────────────────────────────────

    public void loadShell(Player player) {
        // Checks run in order: already loaded, then loading in progress, then the held item. A
        // shell can be loaded during RECOILING, in which case the loading timer replaces the
        // recoil timer.
        if (level == null || level.isClientSide) return;

        if (hasLoadedShell) {
            player.displayClientMessage(
                    Component.translatable("message.intelligentvillagers.mortar.already_loaded")
                            .withStyle(ChatFormatting.YELLOW), true);
            return;
        }

        if (state == MortarState.LOADING) {
            player.displayClientMessage(
                    Component.translatable("message.intelligentvillagers.mortar.loading")
                            .withStyle(ChatFormatting.YELLOW), true);
            return;
        }

        ItemStack heldItem = player.getMainHandItem();
        // Returns without any message when the main hand holds something other than a shell.
        if (!(heldItem.getItem() instanceof MortarShellItem)) return;

        if (!player.isCreative()) {
            heldItem.shrink(1);
        }

        state = MortarState.LOADING;
        stateTimer = LOADING_TICKS;
        shellLoadProgress = 0f;
        level.playSound(null, getBlockPos(), SoundEvents.IRON_DOOR_CLOSE,
                SoundSource.BLOCKS, 0.5f, 1.5f);
        player.displayClientMessage(
                Component.translatable("message.intelligentvillagers.mortar.shell_loading")
                        .withStyle(ChatFormatting.GREEN), true);
        syncToClient();
    }

    /**
     * Load shell from the player's inventory.
     *
     * @return true if shell was loaded
     */
    public boolean loadShellFromInventory(@Nullable Player player) {
        // Silent counterpart of loadShell: it returns false instead of messaging and searches the
        // whole inventory instead of the main hand.
        if (player == null) return false;
        if (level == null || level.isClientSide) return false;
        if (hasLoadedShell || state == MortarState.LOADING) return false;

        int shellSlot = -1;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack slot = player.getInventory().getItem(i);
            // An empty slot's item is not a shell, so an empty-stack check is not needed here.
            if (slot.getItem() instanceof MortarShellItem) {
                shellSlot = i;
                break;
            }
        }

        if (shellSlot < 0) return false;

        // Creative players load without using up a shell.
        if (!player.isCreative()) {
            player.getInventory().getItem(shellSlot).shrink(1);
        }

        state = MortarState.LOADING;
        stateTimer = LOADING_TICKS;
        shellLoadProgress = 0f;
        level.playSound(null, getBlockPos(), SoundEvents.IRON_DOOR_CLOSE,
                SoundSource.BLOCKS, 0.5f, 1.5f);
        syncToClient();
        return true;
    }

    /**
     * The state check comes first, so a call while LOADING, FIRING or RECOILING returns silently,
     * even before the not-loaded message.
     */
    public void fire(Player player) {
        if (level == null || level.isClientSide) return;
        if (state != MortarState.IDLE && state != MortarState.READY) return;

        if (!hasLoadedShell) {
            player.displayClientMessage(
                    Component.translatable("message.intelligentvillagers.mortar.not_loaded_short")
                            .withStyle(ChatFormatting.RED), true);
            return;
        }

        BlockPos pos = getBlockPos();
        double spawnX = pos.getX() + 0.5;
        double spawnY = pos.getY() + 1.2;
        double spawnZ = pos.getZ() + 0.5;

        MortarGrenadeEntity grenade = new MortarGrenadeEntity(level, spawnX, spawnY, spawnZ);
        grenade.setOwner(player);
        grenade.launchFromMortar(yaw, pitch, 2.5f);
        level.addFreshEntity(grenade);

        doFireEffects(pos, spawnX, spawnY, spawnZ);

        state = MortarState.FIRING;
        stateTimer = 0;
        recoilProgress = 1.0f;

        player.displayClientMessage(
                Component.translatable("message.intelligentvillagers.mortar.fire",
                        String.format("%.0f", normalizeAngle(yaw)) + "° / " +
                                String.format("%.0f", pitch) + "°")
                        .withStyle(ChatFormatting.GREEN), true);

        syncToClient();
    }

    /**
     * Used by the redstone edge in serverTick. Unlike the other two fire paths, it sets no owner
     * on the grenade; it returns false under the same conditions that make fire silently refuse.
     */
    public boolean fireWithoutPlayer() {
        if (level == null || level.isClientSide) return false;
        if (state != MortarState.IDLE && state != MortarState.READY) return false;
        if (!hasLoadedShell) return false;

        BlockPos pos = getBlockPos();
        double spawnX = pos.getX() + 0.5;
        double spawnY = pos.getY() + 1.2;
        double spawnZ = pos.getZ() + 0.5;

        MortarGrenadeEntity grenade = new MortarGrenadeEntity(level, spawnX, spawnY, spawnZ);
        grenade.launchFromMortar(yaw, pitch, 2.5f);
        level.addFreshEntity(grenade);

        doFireEffects(pos, spawnX, spawnY, spawnZ);

        state = MortarState.FIRING;
        stateTimer = 0;
        recoilProgress = 1.0f;

        syncToClient();
        return true;
    }

    /**
     * Shared fire effects (sound + particles).
     */
    private void doFireEffects(BlockPos pos, double spawnX, double spawnY, double spawnZ) {
        // Shared by all three fire paths; particles are only sent when the level is a ServerLevel.
        level.playSound(null, pos, SoundEvents.FIREWORK_ROCKET_LAUNCH,
                SoundSource.BLOCKS, 3.0f, 0.4f);

        if (level instanceof ServerLevel serverLevel) {
            for (int i = 0; i < 10; i++) {
                // Ten single-particle sends, each with a vertical spread of 0.2, make a rising
                // column of smoke above the spawn point.
                serverLevel.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                        spawnX, spawnY + 0.5, spawnZ, 1, 0.0, 0.2, 0.0, 0.05);
            }
            serverLevel.sendParticles(ParticleTypes.FLAME,
                    spawnX, spawnY + 0.3, spawnZ, 3, 0.1, 0.1, 0.1, 0.02);
        }
    }

    // ─── Angle controls ──────────────────────────────────────────────

    public void setTargetYaw(float newYaw) {
        // Yaw is stored unwrapped, so the eased yaw can leave the -180 to 180 range;
        // normalizeAngle is applied only for display.
        this.targetYaw = newYaw;
        setChanged();
    }

    public void setTargetPitch(float newPitch) {
        // Every target pitch, including the operator's computed one, is held within 45° to 85°.
        this.targetPitch = Mth.clamp(newPitch, MIN_PITCH, MAX_PITCH);
        setChanged();
    }

    /**
     * Relative to the target, not the current pitch; for example, a target of 80 plus 10 is
     * clamped to 85.
     */
    public void adjustPitch(float delta) {
        setTargetPitch(targetPitch + delta);
    }

    // ─── Getters ─────────────────────────────────────────────────────

    public float getYaw() { return yaw; }
    public float getPitch() { return pitch; }
    public float getPrevYaw() { return prevYaw; }
    public float getPrevPitch() { return prevPitch; }
    public float getTargetYaw() { return targetYaw; }
    public float getTargetPitch() { return targetPitch; }
    public float getRecoilProgress() { return recoilProgress; }
    public float getPrevRecoilProgress() { return prevRecoilProgress; }
    public MortarState getMortarState() { return state; }
    public boolean isLoaded() { return hasLoadedShell; }
    public float getShellLoadProgress() { return shellLoadProgress; }
    public float getPrevShellLoadProgress() { return prevShellLoadProgress; }

    // ─── NBT ─────────────────────────────────────────────────────────

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // Recoil progress and the prev values are not saved; this output is also the client sync
        // payload through getUpdateTag.
        super.saveAdditional(tag, registries);
        tag.putFloat("Yaw", yaw);
        tag.putFloat("Pitch", pitch);
        tag.putFloat("TargetYaw", targetYaw);
        tag.putFloat("TargetPitch", targetPitch);
        // The state is saved by ordinal, so reordering MortarState changes how existing saved data
        // is read.
        tag.putInt("State", state.ordinal());
        tag.putInt("StateTimer", stateTimer);
        tag.putBoolean("HasLoadedShell", hasLoadedShell);
        tag.putFloat("ShellLoadProgress", shellLoadProgress);
        if (operatorUUID != null) {
            tag.putUUID("OperatorUUID", operatorUUID);
        }
        tag.putInt("StoredShells", storedShells);
        tag.putInt("HP", hp);
    }

    /**
     * Missing numeric keys read as 0 and missing booleans as false, so an absent Pitch gives 0
     * until the target pitch is eased back in.
     */
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        yaw = tag.getFloat("Yaw");
        pitch = tag.getFloat("Pitch");
        targetYaw = tag.getFloat("TargetYaw");
        targetPitch = tag.getFloat("TargetPitch");
        // The prev values are reset to the loaded values so interpolation does not sweep from
        // stale angles after a load or sync.
        prevYaw = yaw;
        prevPitch = pitch;
        int stateOrd = tag.getInt("State");
        // An out-of-range ordinal leaves the current state unchanged instead of throwing.
        if (stateOrd >= 0 && stateOrd < MortarState.values().length) {
            state = MortarState.values()[stateOrd];
        }
        stateTimer = tag.getInt("StateTimer");
        hasLoadedShell = tag.getBoolean("HasLoadedShell");
        shellLoadProgress = tag.getFloat("ShellLoadProgress");
        prevShellLoadProgress = shellLoadProgress;
        if (tag.hasUUID("OperatorUUID")) {
            operatorUUID = tag.getUUID("OperatorUUID");
        } else {
            // A missing key means no operator (the tag omits it when null)
            operatorUUID = null;
        }
        storedShells = tag.getInt("StoredShells");
        if (tag.contains("HP")) {
            // HP is only replaced when the key is present; otherwise the field keeps its current
            // value, MAX_HP for a new entity.
            hp = Math.min(MAX_HP, tag.getInt("HP"));
        }
    }

    // ─── Sync ────────────────────────────────────────────────────────

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The whole saveAdditional output is used as the sync tag, so every saved field reaches
        // the client on each update.
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, registries);
        return tag;
    }

    /**
     * The packet is built from this block entity's update tag, so its contents match getUpdateTag.
     */
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * Runs only on the server: setChanged marks the chunk for saving, and sendBlockUpdated with
     * flag 3 sends the update packet to clients.
     */
    private void syncToClient() {
        if (level != null && !level.isClientSide) {
            setChanged();
            level.sendBlockUpdated(getBlockPos(), getBlockState(), getBlockState(), 3);
        }
    }

    // ─── Helpers ─────────────────────────────────────────────────────

    private static float lerpAngle(float current, float target, float speed) {
        // Wrapping diff into -180 to 180 takes the short way round; the result is not wrapped, so
        // angles can grow past ±180 over time.
        float diff = target - current;
        while (diff > 180) diff -= 360;
        while (diff < -180) diff += 360;
        return current + diff * speed;
    }

    /**
     * Java's % keeps the sign of the dividend, so -90 % 360 is -90, and adding 360 gives 270.
     */
    private static float normalizeAngle(float angle) {
        angle = angle % 360;
        if (angle < 0) angle += 360;
        return angle;
    }

    // ─── WeaponStation interface ──────────────────────────────────

    @Override public int getAmmo() { return storedShells + (hasLoadedShell ? 1 : 0); }
    /**
     * getAmmo adds the chambered shell, so it can report 17 against this maximum of 16.
     */
    @Override public int getMaxAmmo() { return MAX_STORED_SHELLS; }
    /**
     * Clamped to 0 to MAX_STORED_SHELLS, and a negative n removes shells; for example, 14 plus 5
     * gives 16.
     */
    @Override public void addAmmo(int n) { storedShells = Math.max(0, Math.min(MAX_STORED_SHELLS, storedShells + n)); syncToClient(); }
    @Override public Item getAmmoItem() { return ModItems.MORTAR_SHELL.get(); }

    public int getStoredShells() { return storedShells; }
    /**
     * Returns false and changes nothing when no shells are stored.
     */
    public boolean consumeStoredShell() {
        if (storedShells > 0) { storedShells--; syncToClient(); return true; }
        return false;
    }

    @Override public int getHP() { return hp; }
    @Override public int getMaxHP() { return MAX_HP; }

    @Override public int getOperatorCount() { return operatorUUID != null ? 1 : 0; }
    @Override public int getMaxOperators() { return 1; }

    @Override public int getWeaponTypeId() { return 7; }
    @Override public boolean isAutonomous() { return false; }
    @Override public boolean canBePlayerControlled() { return false; }
    @Override public boolean isAAAModeActive() { return false; }
    @Override public void setAAAModeActive(boolean on) {}
    @Override public BlockPos getStationBlockPos() { return worldPosition; }
    /**
     * Uses the same assignment path as sneak-use, with the weapon name passed in by the caller.
     */
    @Override public boolean tryAssignFollowingSoldier(Player player, String weaponName) {
        return WeaponOperatorHelper.tryAssignFollowingSoldier(level, player, worldPosition, weaponName, this::assignOperator);
    }
    @Override public UUID getOperatorUUID() { return operatorUUID; }
}
