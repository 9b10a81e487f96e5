package com.fenravan.iv.world.level.block.entity.military;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.registry.ModItems;
import com.fenravan.iv.registry.SoldierRegistry;
import com.fenravan.iv.world.entity.BallistaBoltEntity;
import com.fenravan.iv.world.entity.BaseSoldierEntity;
import com.fenravan.iv.world.level.block.military.BallistaBlock;

import java.util.ArrayList;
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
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
 * Block Entity für die Ballista.
 *
 * Bedienung:
 * - Mindestens 1 Soldat mit Ballista-Bolzen im Inventar figuriert als Operator
 * - Spieler kann auch direkt einen eigenen Soldaten auf "Follow" auf die
 *   Ballista setzen
 *
 * Mechanik:
 * - Laden: 2 Sekunden, sobald der interne Puffer oder der Operator einen Bolzen hat
 * - Spannen: 2 Sekunden für die Spann-Animation
 * - Feuern: Automatisch wenn Ziel anvisiert und freie Sichtlinie besteht
 * - Verbrauch: Jeder abgefeuerte Bolzen verringert den internen Puffer, sonst das Operator-Inventar
 */
public class BallistaBlockEntity extends BlockEntity implements WeaponStation {

    /**
     * Ballista State Enum
     */
    public enum BallistaState {
        IDLE,       // Warten auf Bolzen und Ziel
        LOADING,    // Operator lädt Bolzen (2 Sekunden)
        DRAWING,    // Spannzug-Animation (2 Sekunden)
        READY,      // Bolzen geladen und gespannt, wartet auf Ziel
        FIRING      // Schuss wird abgefeuert
    }

    // ═══════════════════════════════════════════════════════════════════════════════
    // Konstanten und Felder
    // ═══════════════════════════════════════════════════════════════════════════════

    private static final Logger LOGGER = LoggerFactory.getLogger(BallistaBlockEntity.class);
    // === NBT Tag Keys ===
    private static final String TAG_OPERATOR_UUID = "OperatorUUID";
    private static final String TAG_TARGET_UUID = "TargetUUID";
    private static final String TAG_AMMO = "Ammo";
    private static final String TAG_YAW = "Yaw";
    private static final String TAG_PITCH = "Pitch";
    private static final String TAG_STATE = "BallistaState";
    private static final String TAG_DRAW_PROGRESS = "DrawProgress";
    private static final String TAG_RELOAD_PROGRESS = "ReloadProgress";
    private static final String TAG_AAA_MODE = "AAAMode";
    private static final String TAG_PLAYER_CTRL = "PlayerController";
    private static final String TAG_HP = "HP";
    /**
     * ── Waffen-Werte ──
     */
    public static final int MAX_HP = 80;
    private UUID playerControllerUUID;
    private boolean aaaModeActive = false;
    private int hp = MAX_HP;

    // === Targeting & Range ===
    /**
     * Maximale Zielentfernung (Blöcke)
     */
    public static final int MAX_RANGE = 24;
    // === Timing (in Ticks, 20 Ticks = 1 Sekunde) ===
    /**
     * Zeit zum Nachladen (4 Sekunden)
     */
    public static final int RELOAD_TIME_TICKS = 80;
    /**
     * Zeit zum Spannen (2 Sekunden)
     */
    public static final int DRAW_TIME_TICKS = 40;
    // === Munition ===
    /**
     * Schaden pro Bolzen
     */
    public static final float DAMAGE_PER_BOLT = 20.0f;
    // === Kapazitäten ===
    /**
     * Maximale Bolzen im internen Puffer
     */
    public static final int MAX_AMMO = 20;
    // === Operator und Ziel ===
    private UUID operatorUUID;
    private UUID targetUUID;
    // === Munition ===
    private int ammo = MAX_AMMO; // Interner Bolzen-Puffer (unabhängig vom Soldaten-Inventar)
    // === Zustand der Waffe ===
    private BallistaState ballistaState = BallistaState.IDLE;
    private float drawProgress = 0.0f; // 0-1, wie weit die Sehne gespannt ist
    private float reloadProgress = 0.0f; // 0-1, Ladefortschritt
    private int stateTimer = 0; // Timer für Zustände
    private float yaw = 0; // Horizontale Rotation
    private float pitch = 0; // Vertikale Rotation
    private float prevYaw = 0;
    private float prevPitch = 0;
    private float targetYaw = 0; // Ziel-Rotation
    private float targetPitch = 0;
    private boolean yawInitialized = false; // Flag ob yaw aus Facing initialisiert wurde
    private float prevDrawProgress = 0;
    private float prevReloadProgress = 0;
    private float armFlexion = 0; // 0=gestreckt, 1=voll gebeugt (armbrust-mechanik)
    private float prevArmFlexion = 0;
    private float winchRotation = 0; // Kurbel-Rotation (in Grad)
    private float prevWinchRotation = 0;
    private Entity cachedTarget = null; // Gecachtes Ziel
    private long cachedTargetTick = -1;

    public BallistaBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.BALLISTA.get(), pos, state);
    }

    // ═══════════════════════════════════════════════════════════════════════════════
    // Server-Tick (Hauptlogik)
    // ═══════════════════════════════════════════════════════════════════════════════

    public void serverTick(Level level, BlockPos pos, BlockState state) {
        // Only the server runs the state machine. Clients animate through clientTick and receive
        // state through getUpdateTag.
        if (level.isClientSide())
            return;

        // This runs once per block entity whose yaw was never stored. It seeds yaw, prevYaw and
        // targetYaw from FACING so the first rendered frame points the way the block faces instead
        // of swinging from 0. loadAdditional sets the flag whenever a saved Yaw tag exists, so a
        // reloaded ballista keeps its stored angle.
        if (!yawInitialized) {
            Direction facing = state.getValue(BallistaBlock.FACING);
            float facingYaw = facing.toYRot();
            yaw = facingYaw;
            prevYaw = facingYaw;
            targetYaw = facingYaw;
            yawInitialized = true;
            syncToClient();
        }

        // If no operator is found, nothing else runs this tick: no loading, aiming or firing. The
        // stored operator UUID is kept and the ballista only turns back toward FACING until the
        // operator is found again.
        BaseSoldierEntity operator = findOperator();
        if (operator == null) {
            // Kein Operator: zur Blockausrichtung zurückdrehen
            if (ballistaState != BallistaState.IDLE && ballistaState != BallistaState.READY)
                // Zustand bleibt erhalten
                ;
            Direction facing = state.getValue(BallistaBlock.FACING);
            targetYaw = facing.toYRot();
            updateRotation();
            return;
        }

        // Operator an der Ballista halten
        keepOperatorInPosition(operator);

        switch (ballistaState) {
            case IDLE -> {
                // Warte auf Bolzen im internen Puffer oder beim Operator
                // Prüfe ob der Puffer oder das Operator-Inventar Bolzen hat
                if (ammo > 0 || hasBallistaBolts(operator)) {
                    ballistaState = BallistaState.LOADING;
                    // LOADING is timed with DRAW_TIME_TICKS (40 ticks, 2 seconds), not
                    // RELOAD_TIME_TICKS. Changing either constant changes this phase only as far
                    // as it is referenced.
                    stateTimer = DRAW_TIME_TICKS;
                    syncToClient();
                }
            }

            case LOADING -> {
                stateTimer--;
                // Progress climbs one step per tick. With 40 ticks, timer 39 gives 0.025, timer 20
                // gives 0.5 and timer 0 gives 1.0.
                reloadProgress = 1.0f - (stateTimer / (float) DRAW_TIME_TICKS);
                if (stateTimer <= 0) {
                    reloadProgress = 1.0f;
                    ballistaState = BallistaState.DRAWING;
                    stateTimer = DRAW_TIME_TICKS;
                    syncToClient();
                }
            }

            case DRAWING -> {
                stateTimer--;
                drawProgress = 1.0f - (stateTimer / (float) DRAW_TIME_TICKS);
                // Winch-Rotation inkrementieren
                winchRotation += 15.0f;
                if (stateTimer <= 0) {
                    drawProgress = 1.0f;
                    ballistaState = BallistaState.READY;
                    // Spannsound
                    level.playSound(null, pos, SoundEvents.CROSSBOW_LOADING_END.value(), SoundSource.BLOCKS, 1.0f, 0.6f);
                    syncToClient();
                }
            }

            case READY -> {
                // Zielsuche
                Entity target = findTarget((ServerLevel) level);
                if (target != null) {
                    targetUUID = target.getUUID();
                    calculateAimDirection(target);
                    // Firing waits until the interpolated yaw is within 8 degrees of targetYaw.
                    // Since yaw closes 15 percent of the gap per tick, a 90 degree turn takes
                    // roughly a dozen ticks before the shot.
                    if (isAimedAt(target)) {
                        ballistaState = BallistaState.FIRING;
                        stateTimer = 5; // Kurze Feuer-Animation
                        // The state becomes FIRING even if fireAt returns early for lack of a
                        // bolt. One animation cycle then runs without a projectile.
                        fireAt(target, (ServerLevel) level);
                        syncToClient();
                    }
                } else {
                    targetUUID = null;
                    // Zurück zur Blockausrichtung
                    targetYaw = state.getValue(BallistaBlock.FACING).toYRot();
                }
            }

            case FIRING -> {
                stateTimer--;
                // Animation: Sehne schnellt vor (armFlexion 0.0 → 1.0)
                armFlexion = 1.0f - (stateTimer / 5.0f);
                if (stateTimer <= 0) {
                    // Nach Schuss Bewegungszustände zurücksetzen
                    drawProgress = 0.0f;
                    reloadProgress = 0.0f;
                    armFlexion = 0.0f;
                    // Returning to IDLE means the next shot again needs bolts in the internal
                    // buffer or the operator inventory and another 80 ticks of loading and drawing.
                    ballistaState = BallistaState.IDLE;
                    syncToClient();
                }
            }
        }

        // Rotation zum Ziel interpolieren
        updateRotation();

        // Sync für UI und Client-Rendering
        syncToClient();
    }

    // ═══════════════════════════════════════════════════════════════════════════════
    // Client-Tick (nur für Animation)
    // ═══════════════════════════════════════════════════════════════════════════════

    public void clientTick() {
        // The previous values are copied before changing anything, so the getters with partialTick
        // blend between the last and current client tick.
        prevYaw = yaw;
        prevPitch = pitch;
        prevDrawProgress = drawProgress;
        prevReloadProgress = reloadProgress;
        prevArmFlexion = armFlexion;
        prevWinchRotation = winchRotation;

        // Animation interpolieren
        yaw = lerpAngle(yaw, targetYaw, 0.1f);
        pitch = lerpAngle(pitch, targetPitch, 0.1f);

        // Winch-Rotation im Spann-Zustand drehen
        if (ballistaState == BallistaState.DRAWING) {
            winchRotation += 10.0f;
        }
    }

    // ═══════════════════════════════════════════════════════════════════════════════
    // Rotation und Zielsuche
    // ═══════════════════════════════════════════════════════════════════════════════

    /**
     * Winkel sanft interpolieren (Shortest Angular Path).
     */
    private float lerpAngle(float current, float target, float factor) {
        // The wrap keeps diff in [-180, 180] so the turn takes the short way round. For current
        // 350 and target 10, diff is -340, which wraps to 20. With factor 0.15 the result is 353,
        // and the angle is not normalised back into 0..360.
        float diff = target - current;
        while (diff > 180) diff -= 360;
        while (diff < -180) diff += 360;
        return current + diff * factor;
    }

    /**
     * Rotation auf Ziel interpolieren.
     */
    private void updateRotation() {
        // Unlike clientTick, the server writes prev values here too. This matters only for
        // server-side interpolation.
        prevYaw = yaw;
        prevPitch = pitch;
        // Sanfter Übergang zur Ziel-Rotation
        yaw = lerpAngle(yaw, targetYaw, 0.15f);
        pitch = lerpAngle(pitch, targetPitch, 0.15f);
    }

    /**
     * Sucht nach dem nächstgelegenen feindlichen Ziel.
     * Nutzt WeaponTargetingHelper für die Entity-Suche.
     *
     * @param level die Server-Level
     * @return das nächste Ziel oder null
     */
    @Nullable
    private Entity findTarget(ServerLevel level) {
        // Ziel-Cache: Nur alle 10 Ticks neu suchen
        long gameTick = level.getGameTime();
        // A live cached target is reused for 10 game ticks.
        if (gameTick - cachedTargetTick < 10 && cachedTarget != null && cachedTarget.isAlive()) {
            return cachedTarget;
        }
        // Within the same 10 tick window, a dead or null cached target is also returned as is. A
        // new search happens only after the window expires. The caller must tolerate a dead entity
        // or null here.
        if (gameTick - cachedTargetTick < 10) {
            return cachedTarget;
        }
        cachedTargetTick = gameTick;

        Vec3 ballistaPos = getBallistaPosition();

        // Zielsuche über Registries
        Entity closest = WeaponTargetingHelper.findClosestTargetFromRegistries(
                level, worldPosition, MAX_RANGE, 3, true);

        // Sichtlinie prüfen
        if (closest != null && !hasLineOfSight(level, ballistaPos, closest)) {
            closest = null;
        }

        cachedTarget = closest;
        return closest;
    }

    /**
     * Prüft ob eine Entity ein feindliches Monster ist.
     */
    private boolean isHostileMob(LivingEntity entity) {
        return entity instanceof Monster;
    }

    /**
     * Prüft ob eine freie Sichtlinie zum Ziel besteht (Raycast).
     */
    private boolean hasLineOfSight(ServerLevel level, Vec3 from, Entity target) {
        // The ray runs from the muzzle point to the target's eyes, the same point fireAt aims at.
        // Fluids are ignored, so water never blocks the shot.
        Vec3 to = target.getEyePosition();
        net.minecraft.world.level.ClipContext ctx = new net.minecraft.world.level.ClipContext(
                from, to,
                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE,
                net.minecraft.world.phys.shapes.CollisionContext.empty());
        BlockHitResult result = level.clip(ctx);

        // A hit still counts as clear when the block struck is the block containing the target's
        // eyes. Otherwise a target standing in a partial block would always read as hidden.
        return result.getType() == HitResult.Type.MISS ||
                result.getBlockPos().equals(BlockPos.containing(to));
    }

    /**
     * Prüft ob die Ballista das Ziel anvisiert (innerhalb Toleranz).
     *
     * @param target Zielentität
     * @return true wenn anvisiert
     */
    private boolean isAimedAt(Entity target) {
        // Only yaw is compared. Pitch never affects readiness. Example: yaw 350 and target 5 give
        // 345, minus 360 gives -15, absolute value 15, which is not aimed.
        float yawDiff = Math.abs(yaw - targetYaw);
        while (yawDiff > 180) yawDiff -= 360;
        yawDiff = Math.abs(yawDiff);
        return yawDiff < 8.0f;
    }

    // ═══════════════════════════════════════════════════════════════════════════════
    // Schuss-Mechanik
    // ═══════════════════════════════════════════════════════════════════════════════

    /**
     * Feuert einen Ballista-Bolzen auf das Ziel ab.
     * Nutzt Ammo-Puffer der BlockEntity mit Fallback auf Operator-Inventar.
     *
     * @param target Zielentität
     * @param level  Server-Level
     */
    private void fireAt(Entity target, ServerLevel level) {
        BaseSoldierEntity operator = findOperator();
        // fireAt looks up the operator itself and returns silently if none is found or no bolt can
        // be used.
        if (operator == null) return;

        // Ammo-Puffer verringern (mit Fallback auf Soldaten-Inventar)
        if (!consumeBallistaBolt(operator)) return;

        Vec3 spawnPos = getBallistaPosition();

        // Bolzen-Entity erstellen
        BallistaBoltEntity bolt = new BallistaBoltEntity(level, spawnPos.x, spawnPos.y, spawnPos.z);
        bolt.setOwner(operator);
        bolt.setDamage(DAMAGE_PER_BOLT);

        // Richtung zum Ziel
        Vec3 targetPos = target.getEyePosition();
        // The direction is not normalised. shoot scales it to speed 1.6, with inaccuracy 1.0.
        Vec3 direction = targetPos.subtract(spawnPos);

        // Bolzen abschießen
        bolt.shoot(direction.x, direction.y, direction.z, 1.6f, 1.0f);

        // Zur Welt hinzufügen
        level.addFreshEntity(bolt);

        // Schuss-Sound
        level.playSound(null, worldPosition, SoundEvents.CROSSBOW_SHOOT, SoundSource.BLOCKS, 2.0f, 0.3f);
        // Holz-Klemmen-Sound
        level.playSound(null, worldPosition, SoundEvents.BAMBOO_WOOD_BREAK, SoundSource.BLOCKS, 1.5f, 0.5f);

        LOGGER.debug("Ballista at {} fired bolt at {}", worldPosition, target.getName().getString());
    }

    // ═══════════════════════════════════════════════════════════════════════════════
    // Hilfsmethoden
    // ═══════════════════════════════════════════════════════════════════════════════

    /**
     * Prüft ob der Operator Bolzen im Inventar hat.
     *
     * @param operator der Operator
     * @return true wenn Bolzen vorhanden
     */
    private boolean hasBallistaBolts(BaseSoldierEntity operator) {
        if (operator == null) return false;
        for (int i = 0; i < operator.getInventory().getContainerSize(); i++) {
            ItemStack stack = operator.getInventory().getItem(i);
            if (!stack.isEmpty() && stack.getItem() == ModItems.BALLISTA_BOLT.get()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Verbraucht einen Bolzen: Zuerst aus dem internen Ammo-Puffer der BlockEntity,
     * dann Fallback auf das Soldaten-Inventar.
     *
     * @param operator der Operator (Fallback fuer Inventarsuche)
     * @return true wenn ein Bolzen verbraucht wurde
     */
    private boolean consumeBallistaBolt(BaseSoldierEntity operator) {
        // 1. Internen Puffer der BlockEntity verringern
        if (ammo > 0) {
            // The internal buffer is spent before any inventory item. At most one unit is taken,
            // from the buffer or the first matching slot.
            ammo--;
            setChanged();
            return true;
        }

        // 2. Fallback: Soldaten-Inventar nach Bolzen durchsuchen
        if (operator == null) return false;
        for (int i = 0; i < operator.getInventory().getContainerSize(); i++) {
            ItemStack stack = operator.getInventory().getItem(i);
            if (!stack.isEmpty() && stack.getItem() == ModItems.BALLISTA_BOLT.get()) {
                // Only the first matching stack is reduced by one. Only the operator's inventory
                // changes here, and setChanged is not called on this block entity.
                stack.shrink(1);
                return true;
            }
        }
        return false;
    }

    /**
     * Zaehlt alle Ballista-Bolzen im Operator-Inventar.
     *
     * @return Anzahl der Bolzen
     */
    public int countBallistaBolts() {
        // countBallistaBolts sums all matching stacks in the operator inventory. The internal
        // buffer is excluded, and it returns 0 without an operator.
        BaseSoldierEntity operator = findOperator();
        if (operator == null) return 0;

        int count = 0;
        for (int i = 0; i < operator.getInventory().getContainerSize(); i++) {
            ItemStack stack = operator.getInventory().getItem(i);
            if (!stack.isEmpty() && stack.getItem() == ModItems.BALLISTA_BOLT.get()) {
                count += stack.getCount();
            }
        }
        return count;
    }

    /**
     * Berechnet die Ziel-Rotation zum Anvisieren.
     *
     * @param target Zielentität
     */
    private void calculateAimDirection(Entity target) {
        Vec3 ballistaPos = getBallistaPosition();
        Vec3 targetPos = target.getEyePosition();

        // Normalisierte Richtung
        Vec3 direction = targetPos.subtract(ballistaPos).normalize();

        // Ziel-Yaw berechnen
        targetYaw = (float) Math.toDegrees(Math.atan2(-direction.x, direction.z));
    }

    /**
     * Gibt die Schussposition der Ballista in der Welt zurück.
     *
     * @return Weltposition des Ballista-Geschützes
     */
    private Vec3 getBallistaPosition() {
        // The point is the block centre, one block up. fireFromPlayer builds the same point
        // inline, so both must change together.
        return new Vec3(
                worldPosition.getX() + 0.5,
                worldPosition.getY() + 1.0, // Armmontierung-Höhe
                worldPosition.getZ() + 0.5);
    }

    // ═══════════════════════════════════════════════════════════════════════════════
    // Operator-Verwaltung
    // ═══════════════════════════════════════════════════════════════════════════════

    /**
     * Sucht den Operator in der Welt.
     * Nutzt WeaponOperatorHelper.
     *
     * @return Operator oder null
     */
    @Nullable
    private BaseSoldierEntity findOperator() {
        // The operator is found only on the server, within 16 blocks of the ballista, by UUID.
        // Clients always get null.
        if (operatorUUID == null || level == null)
            return null;
        if (level instanceof ServerLevel serverLevel) {
            return WeaponOperatorHelper.findOperator(level, operatorUUID, worldPosition, 16.0);
        }
        return null;
    }

    /**
     * Hält den Operator an der Ballista.
     * Nutzt WeaponOperatorHelper.keepOperatorInPosition().
     *
     * @param operator der Operator
     */
    private void keepOperatorInPosition(BaseSoldierEntity operator) {
        Direction facing = getBlockState().getValue(BallistaBlock.FACING);
        WeaponOperatorHelper.keepOperatorInPosition(operator, level, worldPosition, facing, 0.8, yaw);
    }

    /**
     * Weist einen Soldaten als Ballista-Operator zu.
     *
     * @param soldier der Soldat
     * @return true wenn erfolgreich
     */
    public boolean assignOperator(BaseSoldierEntity soldier) {
        // Only one operator is allowed. A second assignment fails until releaseOperator clears the
        // UUID.
        if (operatorUUID != null)
            return false;
        operatorUUID = soldier.getUUID();
        setChanged();
        syncToClient();
        LOGGER.info("Soldier {} assigned to Ballista at {}", soldier.getName().getString(), worldPosition);
        return true;
    }

    /**
     * Entfernt den Operator von dieser Ballista-Station.
     */
    @Override
    public void releaseOperator() {
        if (operatorUUID == null)
            return;

        BaseSoldierEntity operator = findOperator();
        if (operator != null) {
            Direction facing = getBlockState().getValue(BallistaBlock.FACING);
            // The soldier is placed two blocks behind the ballista along FACING. For a FACING of
            // north (stepZ -1), it goes to z + 0.5 + 2, at the block's own Y level.
            Vec3 releasePos = new Vec3(
                    worldPosition.getX() + 0.5 - facing.getStepX() * 2,
                    worldPosition.getY(),
                    worldPosition.getZ() + 0.5 - facing.getStepZ() * 2);
            operator.setPos(releasePos);
        }

        operatorUUID = null;
        setChanged();
        syncToClient();
        LOGGER.info("Operator released from Ballista at {}", worldPosition);
    }

    /**
     * Behandelt Spieler-Interaktion.
     * Nutzt WeaponOperatorHelper.handleUse().
     */
    public void onPlayerInteract(net.minecraft.world.entity.player.Player player) {
        WeaponOperatorHelper.handleUse(player, InteractionHand.MAIN_HAND, this, "Ballista");
    }

    /**
     * Sucht einen folgenden Soldaten und versucht ihn zuzuweisen.
     * Nutzt SoldierRegistry für die Suche.
     */
    private boolean tryAssignFollowingSoldierOrPlayer(net.minecraft.world.entity.player.Player player) {
        if (level == null || level.isClientSide())
            return false;

        // Suche über SoldierRegistry im Chunk-Radius
        net.minecraft.world.level.ChunkPos center = new net.minecraft.world.level.ChunkPos(player.blockPosition());
        java.util.List<BaseSoldierEntity> followingSoldiers = new ArrayList<>();

        // The search covers the player's chunk and its neighbours (radius 1). Soldiers must also
        // belong to the player, be following and be under 16 blocks away.
        for (BaseSoldierEntity soldier : SoldierRegistry.getInstance()
                .getSoldiersInChunkRadius((ServerLevel) level, center, 1)) {
            if (player.getUUID().equals(soldier.getOwnerUUID()) &&
                    soldier.isFollowing() &&
                    soldier.distanceTo(player) < 16) {
                followingSoldiers.add(soldier);
            }
        }

        if (!followingSoldiers.isEmpty()) {
            // One of the matching soldiers is picked at random, not the nearest.
            BaseSoldierEntity chosenSoldier = followingSoldiers.get(level.random.nextInt(followingSoldiers.size()));
            if (assignOperator(chosenSoldier)) {
                chosenSoldier.setRally(worldPosition);
                player.sendSystemMessage(Component.literal("§a" + chosenSoldier.getName().getString()
                        + " besetzt die Ballista!"));
                return true;
            }
        } else {
            player.sendSystemMessage(Component.literal(
                    "§eKein Soldat folgt dir! Schicke einen Soldaten auf Follow, um die Ballista zu besetzen."));
        }
        return false;
    }

    /**
     * Gibt den Namen des aktuellen Zustands für die UI zurück.
     */
    private String getStateDisplayName() {
        return switch (ballistaState) {
            case IDLE -> "Bereit zum Laden";
            case LOADING -> "Lädt Bolzen... (" + (int) (reloadProgress * 100) + "%)";
            case DRAWING -> "Spannt... (" + (int) (drawProgress * 100) + "%)";
            case READY -> "Feuerbereit!";
            case FIRING -> "Feuert!";
        };
    }

    /**
     * Füllt den internen Bolzen-Puffer auf (höchstens bis MAX_AMMO).
     *
     * @param amount Anzahl der Bolzen die aufgefuellt werden
     */
    public void refillAmmo(int amount) {
        // This only caps the upper end. A negative amount can lower ammo below zero, unlike
        // addAmmo.
        ammo = Math.min(MAX_AMMO, ammo + amount);
        setChanged();
        syncToClient();
    }

    /**
     * Interpolierter Yaw für smooth rendering.
     */
    public float getYaw(float partialTick) {
        return prevYaw + (yaw - prevYaw) * partialTick;
    }

    /**
     * Interpolierter Pitch für smooth rendering.
     */
    public float getPitch(float partialTick) {
        return prevPitch + (pitch - prevPitch) * partialTick;
    }

    /**
     * Interpolierter Spannfortschritt.
     */
    public float getDrawProgress(float partialTick) {
        return prevDrawProgress + (drawProgress - prevDrawProgress) * partialTick;
    }

    /**
     * Interpolierter Nachladefortschritt.
     */
    public float getReloadProgress(float partialTick) {
        return prevReloadProgress + (reloadProgress - prevReloadProgress) * partialTick;
    }

    /**
     * Interpolierte Arm-Flexion für Schuss-Animation.
     */
    public float getArmFlexion(float partialTick) {
        return prevArmFlexion + (armFlexion - prevArmFlexion) * partialTick;
    }

    /**
     * Interpolierte Winch-Rotation.
     */
    public float getWinchRotation(float partialTick) {
        return prevWinchRotation + (winchRotation - prevWinchRotation) * partialTick;
    }

    /**
     * Aktueller Zustand.
     */
    public BallistaState getBallistaState() {
        return ballistaState;
    }

    // ═══════════════════════════════════════════════════════════════════════════════
    // Getter für UI
    // ═══════════════════════════════════════════════════════════════════════════════

    /**
     * Hat einen Operator.
     */
    @Override
    public boolean hasOperator() {
        return operatorUUID != null;
    }

    /**
     * Aktueller Stand des Bolzen-Puffers.
     */
    @Override
    public int getAmmo() {
        return ammo;
    }

    public boolean isBoltLoaded() {
        // The loaded flag depends on state as well as progress, because loadAdditional can restore
        // reloadProgress 1.0 together with any state.
        return reloadProgress >= 1.0f && ballistaState != BallistaState.IDLE;
    }

    public boolean isDrawn() {
        return drawProgress >= 1.0f;
    }

    // ═══════════════════════════════════════════════════════════════════════════════
    // NBT-Serialisierung
    // ═══════════════════════════════════════════════════════════════════════════════

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (operatorUUID != null)
            tag.putUUID(TAG_OPERATOR_UUID, operatorUUID);
        if (targetUUID != null)
            tag.putUUID(TAG_TARGET_UUID, targetUUID);
        tag.putInt(TAG_AMMO, ammo);
        tag.putFloat(TAG_YAW, yaw);
        tag.putFloat(TAG_PITCH, pitch);
        // The state is stored by ordinal, so reordering or inserting enum constants changes the
        // meaning of saved worlds.
        tag.putInt(TAG_STATE, ballistaState.ordinal());
        tag.putFloat(TAG_DRAW_PROGRESS, drawProgress);
        tag.putFloat(TAG_RELOAD_PROGRESS, reloadProgress);
        tag.putBoolean(TAG_AAA_MODE, aaaModeActive);
        if (playerControllerUUID != null) {
            tag.putUUID(TAG_PLAYER_CTRL, playerControllerUUID);
        }
        tag.putInt(TAG_HP, hp);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        if (tag.hasUUID(TAG_OPERATOR_UUID))
            operatorUUID = tag.getUUID(TAG_OPERATOR_UUID);
        if (tag.hasUUID(TAG_TARGET_UUID))
            targetUUID = tag.getUUID(TAG_TARGET_UUID);
        // A missing tag (older saves) gives a full buffer; a stored 0 stays empty.
        ammo = tag.getInt(TAG_AMMO);
        // Fehlender Ammo-Wert ergibt vollen Puffer
        if (!tag.contains(TAG_AMMO)) ammo = MAX_AMMO;
        yaw = tag.getFloat(TAG_YAW);
        pitch = tag.getFloat(TAG_PITCH);
        // Target and previous angles are pinned to the loaded yaw so that nothing turns or jumps
        // right after loading.
        targetYaw = yaw;
        targetPitch = pitch;
        prevYaw = yaw;
        prevPitch = pitch;
        yawInitialized = tag.contains(TAG_YAW);
        int stateOrdinal = tag.getInt(TAG_STATE);
        // An out-of-range ordinal leaves the current state unchanged (IDLE for a new entity).
        if (stateOrdinal >= 0 && stateOrdinal < BallistaState.values().length) {
            ballistaState = BallistaState.values()[stateOrdinal];
        }
        drawProgress = tag.getFloat(TAG_DRAW_PROGRESS);
        reloadProgress = tag.getFloat(TAG_RELOAD_PROGRESS);
        prevDrawProgress = drawProgress;
        prevReloadProgress = reloadProgress;
        aaaModeActive = tag.getBoolean(TAG_AAA_MODE);
        if (tag.hasUUID(TAG_PLAYER_CTRL)) {
            playerControllerUUID = tag.getUUID(TAG_PLAYER_CTRL);
        }
        if (tag.contains(TAG_HP)) {
            // HP is capped at MAX_HP (80) but has no lower bound.
            hp = Math.min(MAX_HP, tag.getInt(TAG_HP));
        }
    }

    // ═══════════════════════════════════════════════════════════════════════════════
    // Client-Synchronisation
    // ═══════════════════════════════════════════════════════════════════════════════

    /**
     * Client-Synchronisation.
     */
    @Override
    @Nullable
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The client gets only what rendering and the UI need. Target, player controller, AAA mode
        // and HP are not sent.
        CompoundTag tag = super.getUpdateTag(registries);
        tag.putFloat(TAG_YAW, yaw);
        tag.putFloat(TAG_PITCH, pitch);
        tag.putInt(TAG_STATE, ballistaState.ordinal());
        tag.putFloat(TAG_DRAW_PROGRESS, drawProgress);
        tag.putFloat(TAG_RELOAD_PROGRESS, reloadProgress);
        tag.putInt(TAG_AMMO, ammo);
        if (operatorUUID != null)
            tag.putUUID(TAG_OPERATOR_UUID, operatorUUID);
        return tag;
    }

    private void syncToClient() {
        if (level != null && !level.isClientSide()) {
            // Flag 3 both notifies neighbours and sends the change to clients. serverTick calls
            // this every tick with an operator, so a packet goes out each tick.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    // ═══════════════════════════════════════════════════════════════════════════════
    // WeaponStation Interface-Implementierung
    // ═══════════════════════════════════════════════════════════════════════════════

    @Override
    public int getMaxAmmo() { return MAX_AMMO; }

    @Override
    public void addAmmo(int n) {
        // The result is clamped to 0..MAX_AMMO (20). Example: ammo 18 plus 5 gives 20, and ammo 2
        // minus 5 gives 0.
        ammo = Math.max(0, Math.min(MAX_AMMO, ammo + n));
        setChanged();
        syncToClient();
    }

    @Override
    public Item getAmmoItem() { return ModItems.BALLISTA_BOLT.get(); }

    @Override
    public int getHP() { return hp; }

    @Override
    public int getMaxHP() { return MAX_HP; }

    @Override
    public int getOperatorCount() {
        // A player controller and a soldier together still count as one, matching getMaxOperators.
        return (operatorUUID != null || playerControllerUUID != null) ? 1 : 0;
    }

    @Override
    public int getMaxOperators() { return 1; }

    @Override
    public int getWeaponTypeId() { return 1; }

    @Override
    public boolean isAutonomous() { return false; }

    @Override
    public boolean canBePlayerControlled() { return true; }

    @Override
    public boolean isAAAModeActive() { return aaaModeActive; }

    @Override
    public void setAAAModeActive(boolean on) {
        aaaModeActive = on;
        setChanged();
        syncToClient();
    }

    @Override
    public net.minecraft.core.BlockPos getStationBlockPos() { return worldPosition; }

    @Override
    public boolean tryAssignFollowingSoldier(net.minecraft.world.entity.player.Player player, String weaponName) {
        return WeaponOperatorHelper.tryAssignFollowingSoldier(level, player, worldPosition, weaponName, this::assignOperator);
    }

    @Override
    @Nullable
    public UUID getOperatorUUID() { return operatorUUID; }

    @Override
    @Nullable
    public UUID getPlayerController() { return playerControllerUUID; }

    @Override
    public void setPlayerController(@Nullable UUID playerUUID) {
        this.playerControllerUUID = playerUUID;
        setChanged();
        syncToClient();
    }

    @Override
    public void setAimYaw(float yaw) {
        // The player aim only sets the target. The actual yaw follows through updateRotation,
        // which runs on the server only while an operator exists.
        this.targetYaw = yaw;
    }

    @Override
    public void setAimPitch(float pitch) {
        // Ballista pitch ist fix (horizontal aim)
    }

    @Override
    public boolean fireFromPlayer(net.minecraft.world.entity.player.Player player) {
        if (level == null || level.isClientSide) return false;
        if (ammo <= 0) return false;
        // A player may fire only from IDLE or READY. Mid-load or draw states block the shot.
        if (ballistaState != BallistaState.IDLE && ballistaState != BallistaState.READY) return false;

        // Projektil erstellen
        Vec3 muzzle = new Vec3(worldPosition.getX() + 0.5, worldPosition.getY() + 1.0, worldPosition.getZ() + 0.5);
        Vec3 look = player.getLookAngle();
        BallistaBoltEntity bolt = new BallistaBoltEntity(level, muzzle.x, muzzle.y, muzzle.z);
        bolt.setOwner(player);
        // Player shots use only the internal buffer, the player's look vector, speed 2.5 and
        // inaccuracy 0.5. No damage is set here, unlike fireAt's DAMAGE_PER_BOLT.
        bolt.shoot(look.x, look.y, look.z, 2.5f, 0.5f);
        level.addFreshEntity(bolt);

        ammo--;
        // FIRING is set without resetting stateTimer. The FIRING branch in serverTick ends it once
        // the timer reaches zero, and that branch runs only while an operator is found, so
        // without an operator the state returns to IDLE directly.
        ballistaState = findOperator() != null ? BallistaState.FIRING : BallistaState.IDLE;
        drawProgress = 0.0f;

        level.playSound(null, worldPosition, SoundEvents.CROSSBOW_SHOOT, SoundSource.BLOCKS, 1.5f, 0.9f);
        setChanged();
        syncToClient();
        return true;
    }
}
