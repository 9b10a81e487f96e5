/*
 * Runs a crane through a fixed cycle of phases that swing an arm angle and raise or lower a hook
 * height toward target values. The static tick eases both values toward their targets and counts
 * down a cooldown. On the server only, once the cooldown reaches zero, it advances whichever phase
 * is waiting for the arm or hook to arrive. GRABBING and DROPPING never advance by themselves:
 * other code polls isReadyToGrab or isReadyToDrop and then calls grabItem or dropItem. Each method
 * that changes the phase calls syncToClient, and the update tag reuses saveAdditional, so clients
 * receive the whole state and animate it locally.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.level.block.PrimitiveUnloadCraneBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * tick runs on both sides, so clients interpolate the synced targets themselves, while phase
 * changes and job methods act on the server's state.
 */
public class PrimitiveUnloadCraneBlockEntity extends BlockEntity {

    // Rotation der Kran-Arme in Grad
    private float armRotation = 0f;
    /**
     * Degrees relative to the block's facing, produced by calculateRotationToPos in -180..180; 0
     * is the rest position that RETURNING and resetToIdle aim for.
     */
    private float targetArmRotation = 0f;

    // Hoehe des Seils/Hakens (in Bloecken)
    private float hookHeight = 3f;
    /**
     * Runs between HOOK_MIN_HEIGHT at the cart and HOOK_MAX_HEIGHT when travelling; the pallet
     * uses 0.8.
     */
    private float targetHookHeight = 3f;

    // Animation Timer
    private int animationTick = 0;

    // Aktuelle Phase des Crane-Durchlaufs
    private CranePhase phase = CranePhase.IDLE;

    // Item das aktuell gehalten wird
    private ItemStack heldItem = ItemStack.EMPTY;

    // Quell- und Ziel-Positionen
    private BlockPos targetCartPos = null;
    /**
     * Null until startUnloading; the pallet position is read when LIFTING_FROM_CART ends to aim
     * the arm, the cart position only when the job starts.
     */
    private BlockPos targetPalletPos = null;

    // Delay zwischen Phasen
    private int phaseCooldown = 0;

    /**
     * updatePhaseTransitions has no case for IDLE, GRABBING or DROPPING, so the crane stays in
     * those until startUnloading, grabItem or dropItem is called.
     */
    public enum CranePhase {
        IDLE,                   // Warte auf Einsatz
        ROTATING_TO_CART,       // Rotiere zum Handcart
        LOWERING_TO_CART,       // Senke Haken ab
        GRABBING,               // Greife Items
        LIFTING_FROM_CART,      // Hebe Items hoch
        ROTATING_TO_PALLET,     // Rotiere zur Palette
        LOWERING_TO_PALLET,     // Senke Haken ab
        DROPPING,               // Items ablegen
        LIFTING_FROM_PALLET,    // Haken hoch
        RETURNING               // Zurueck zur Ausgangsposition
    }

    // Konstanten fuer Animation
    private static final float HOOK_MAX_HEIGHT = 3.0f;
    private static final float HOOK_MIN_HEIGHT = 0.3f;
    /**
     * Easing step: with 90° left, the first tick moves 7.2°, the next 6.62°, and so on, until the
     * gap drops to 0.5° or less and the angle snaps to the target.
     */
    private static final float ARM_ROTATION_SPEED = 0.08f; // Anteil der Restdifferenz pro Tick
    /**
     * From 3.0 down to 0.3 the first step is 2.7 × 0.12 = 0.324 blocks; the hook snaps once within
     * 0.05.
     */
    private static final float HOOK_SPEED = 0.12f; // Anteil der Restdifferenz pro Tick

    public PrimitiveUnloadCraneBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.PRIMITIVE_UNLOAD_CRANE.get(), pos, state);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, PrimitiveUnloadCraneBlockEntity be) {
        be.animationTick++;

        // Rotation animieren
        float rotDiff = be.targetArmRotation - be.armRotation;
        while (rotDiff > 180f) rotDiff -= 360f;
        while (rotDiff < -180f) rotDiff += 360f;

        // rotDiff was wrapped into -180..180 above, so the arm takes the short way: from -170
        // toward 170 the gap is -20, not 340, and the arm passes through 180. The snap then writes
        // the exact target back.
        if (Math.abs(rotDiff) > 0.5f) {
            be.armRotation += rotDiff * ARM_ROTATION_SPEED;
        } else {
            be.armRotation = be.targetArmRotation;
        }

        // Haken-Hoehe animieren
        float heightDiff = be.targetHookHeight - be.hookHeight;
        // Height needs no wrapping; the snap below makes hookHeight equal the target exactly,
        // which the phase checks rely on.
        if (Math.abs(heightDiff) > 0.05f) {
            be.hookHeight += heightDiff * HOOK_SPEED;
        } else {
            be.hookHeight = be.targetHookHeight;
        }

        // Cooldown herunterzaehlen
        if (be.phaseCooldown > 0) {
            be.phaseCooldown--;
        }

        // Phase-Uebergaenge pruefen
        if (!level.isClientSide && be.phaseCooldown <= 0) {
            // The cooldown holds back transitions even after arrival, which gives the short pauses
            // between phases.
            be.updatePhaseTransitions();
        }
    }

    /**
     * The arrival tolerances (2° and 0.1 blocks) are wider than the snap thresholds in tick, so a
     * phase can move on while the easing still has a small remainder left.
     */
    private void updatePhaseTransitions() {
        boolean armAtTarget = Math.abs(armRotation - targetArmRotation) < 2f;
        boolean hookAtTarget = Math.abs(hookHeight - targetHookHeight) < 0.1f;

        switch (phase) {
            case ROTATING_TO_CART:
                if (armAtTarget) {
                    phase = CranePhase.LOWERING_TO_CART;
                    // Each transition sets the next target in the same step that the phase
                    // changes, so the following tick starts moving toward it.
                    targetHookHeight = HOOK_MIN_HEIGHT;
                    phaseCooldown = 5; // Kurze Pause vor dem Runterfahren
                    syncToClient();
                }
                break;

            case LOWERING_TO_CART:
                if (hookAtTarget) {
                    // Nothing moves in GRABBING: the 20-tick cooldown keeps isReadyToGrab false,
                    // and only grabItem leaves this phase.
                    phase = CranePhase.GRABBING;
                    // Vor dem Greifen kurze Wartezeit
                    phaseCooldown = 20; // 1 Sekunde
                    syncToClient();
                }
                break;

            case LIFTING_FROM_CART:
                if (hookAtTarget) {
                    phase = CranePhase.ROTATING_TO_PALLET;
                    // Ziel fuer Rotation setzen
                    if (targetPalletPos != null) {
                        // If no pallet position is set, the target stays at the cart angle, so
                        // armAtTarget is true right away and the crane lowers at the cart's angle.
                        targetArmRotation = calculateRotationToPos(targetPalletPos);
                    }
                    phaseCooldown = 5;
                    syncToClient();
                }
                break;

            case ROTATING_TO_PALLET:
                if (armAtTarget) {
                    phase = CranePhase.LOWERING_TO_PALLET;
                    // Stops higher than at the cart, so HOOK_MIN_HEIGHT is not reused here.
                    targetHookHeight = 0.8f; // Etwas hoeher fuer Palette
                    phaseCooldown = 5;
                    syncToClient();
                }
                break;

            case LOWERING_TO_PALLET:
                if (hookAtTarget) {
                    phase = CranePhase.DROPPING;
                    phaseCooldown = 20; // 1 Sekunde fuer Ablegen
                    syncToClient();
                }
                break;

            case LIFTING_FROM_PALLET:
                if (hookAtTarget) {
                    phase = CranePhase.RETURNING;
                    // Only the angle is reset here; the hook is already at HOOK_MAX_HEIGHT from
                    // dropItem.
                    targetArmRotation = 0f;
                    phaseCooldown = 5;
                    syncToClient();
                }
                break;

            case RETURNING:
                // Both checks are needed because RETURNING is the only phase that ends on the arm
                // and the hook together.
                if (armAtTarget && hookAtTarget) {
                    phase = CranePhase.IDLE;
                    syncToClient();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Berechnet den Rotationswinkel zur Zielposition
     */
    private float calculateRotationToPos(BlockPos targetPos) {
        // Offsets are taken between block centres; the +0.5 terms cancel, so dx and dz are whole
        // block differences.
        double dx = (targetPos.getX() + 0.5) - (worldPosition.getX() + 0.5);
        double dz = (targetPos.getZ() + 0.5) - (worldPosition.getZ() + 0.5);

        // Blockausrichtung beruecksichtigen
        Direction facing = getBlockState().getValue(PrimitiveUnloadCraneBlock.FACING);

        // Basis-Rotation basierend auf Richtung
        double facingAngle = switch (facing) {
            case NORTH -> 0;
            case EAST -> -90;
            case SOUTH -> 180;
            case WEST -> 90;
            default -> 0;
        };

        // Winkel zur Zielposition berechnen
        double angleRad = Math.atan2(dx, dz);
        // atan2(dx, dz) measures from +Z toward +X: a target one block east gives dx 1, dz 0, so
        // 90°. Facing NORTH leaves 90°, facing EAST gives 90 - (-90) = 180°, and facing WEST gives
        // 0°.
        float angleDeg = (float) Math.toDegrees(angleRad) - (float) facingAngle;

        // Auf -180 bis 180 normalisieren
        while (angleDeg > 180) angleDeg -= 360;
        while (angleDeg < -180) angleDeg += 360;

        return angleDeg;
    }

    /**
     * Startet den Entladeprozess
     */
    public void startUnloading(BlockPos cartPos, BlockPos palletPos) {
        // A call while busy is ignored without any signal, so callers can check isIdle first.
        if (phase != CranePhase.IDLE) return;

        this.targetCartPos = cartPos;
        this.targetPalletPos = palletPos;
        this.phase = CranePhase.ROTATING_TO_CART;

        // Rotation zum Handcart berechnen
        this.targetArmRotation = calculateRotationToPos(cartPos);
        // The hook is raised first so it swings at full height before LOWERING_TO_CART.
        this.targetHookHeight = HOOK_MAX_HEIGHT;
        this.phaseCooldown = 5;

        syncToClient();
    }

    /**
     * Prueft ob der Kran bereit zum Greifen ist
     */
    public boolean isReadyToGrab() {
        // The cooldown check keeps a caller from grabbing during the one-second pause that follows
        // arrival.
        return phase == CranePhase.GRABBING && phaseCooldown <= 0;
    }

    /**
     * Uebernimmt das Item und hebt den Haken an
     */
    public void grabItem(ItemStack item) {
        // Stores a copy of the stack. This method does not check the phase, so calling it outside
        // GRABBING still jumps to LIFTING_FROM_CART.
        this.heldItem = item.copy();
        this.phase = CranePhase.LIFTING_FROM_CART;
        this.targetHookHeight = HOOK_MAX_HEIGHT;
        this.phaseCooldown = 5;

        syncToClient();
    }

    /**
     * Prueft ob der Kran bereit zum Ablegen ist
     */
    public boolean isReadyToDrop() {
        return phase == CranePhase.DROPPING && phaseCooldown <= 0;
    }

    /**
     * Legt das Item ab
     */
    public void dropItem() {
        ItemStack dropped = heldItem;
        heldItem = ItemStack.EMPTY;
        // The held stack is cleared and nothing is returned, so code that needs the stack must
        // read getHeldItem before calling. Like grabItem, this does not check the phase.
        this.phase = CranePhase.LIFTING_FROM_PALLET;
        this.targetHookHeight = HOOK_MAX_HEIGHT;
        this.phaseCooldown = 5;

        syncToClient();
    }

    /**
     * Prueft ob der Kran bereit fuer neuen Job ist
     */
    public boolean isIdle() {
        return phase == CranePhase.IDLE;
    }

    /**
     * Holt die aktuelle Phase
     */
    public CranePhase getPhase() {
        return phase;
    }

    /**
     * Setzt den Kran zurueck
     */
    public void resetToIdle() {
        // Only the targets are reset; the current angle and height ease back through tick, and
        // phaseCooldown keeps its value.
        this.phase = CranePhase.IDLE;
        this.heldItem = ItemStack.EMPTY;
        this.targetArmRotation = 0f;
        this.targetHookHeight = HOOK_MAX_HEIGHT;
        this.targetCartPos = null;
        this.targetPalletPos = null;

        syncToClient();
    }

    // Getter
    public float getArmRotation() {
        return armRotation;
    }

    public float getTargetArmRotation() {
        return targetArmRotation;
    }

    public float getHookHeight() {
        return hookHeight;
    }

    public float getTargetHookHeight() {
        return targetHookHeight;
    }

    public ItemStack getHeldItem() {
        return heldItem;
    }

    public int getAnimationTick() {
        return animationTick;
    }

    public BlockPos getTargetCartPos() {
        return targetCartPos;
    }

    public BlockPos getTargetPalletPos() {
        return targetPalletPos;
    }

    // Sync zum Client
    private void syncToClient() {
        // Client copies skip this. Flag 3 both notifies neighbours and sends the change to
        // clients, which triggers getUpdatePacket.
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
            setChanged();
        }
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet carries getUpdateTag, so clients receive every saved field.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        // The client update uses the full save data, so any field added to saveAdditional is also
        // synced.
        saveAdditional(tag, registries);
        return tag;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putFloat("armRotation", armRotation);
        tag.putFloat("targetArmRotation", targetArmRotation);
        tag.putFloat("hookHeight", hookHeight);
        tag.putFloat("targetHookHeight", targetHookHeight);
        tag.putInt("animationTick", animationTick);
        tag.putInt("phaseCooldown", phaseCooldown);
        tag.putString("phase", phase.name());

        // An empty hand writes no key; loadAdditional reads a missing key as EMPTY.
        if (!heldItem.isEmpty()) {
            tag.put("heldItem", heldItem.save(registries));
        }

        if (targetCartPos != null) {
            tag.putInt("cartX", targetCartPos.getX());
            tag.putInt("cartY", targetCartPos.getY());
            tag.putInt("cartZ", targetCartPos.getZ());
        }

        if (targetPalletPos != null) {
            tag.putInt("palletX", targetPalletPos.getX());
            tag.putInt("palletY", targetPalletPos.getY());
            tag.putInt("palletZ", targetPalletPos.getZ());
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // Missing keys read as 0, so a tag without these entries yields hookHeight 0 rather than
        // HOOK_MAX_HEIGHT.
        super.loadAdditional(tag, registries);
        armRotation = tag.getFloat("armRotation");
        targetArmRotation = tag.getFloat("targetArmRotation");
        hookHeight = tag.getFloat("hookHeight");
        targetHookHeight = tag.getFloat("targetHookHeight");
        animationTick = tag.getInt("animationTick");
        phaseCooldown = tag.getInt("phaseCooldown");

        try {
            // A missing or unknown phase name makes valueOf throw, and the crane falls back to
            // IDLE.
            phase = CranePhase.valueOf(tag.getString("phase"));
        } catch (Exception e) {
            phase = CranePhase.IDLE;
        }

        if (tag.contains("heldItem")) {
            heldItem = ItemStack.parse(registries, tag.getCompound("heldItem")).orElse(ItemStack.EMPTY);
        } else {
            heldItem = ItemStack.EMPTY;
        }

        // Only the X key is checked; when it is present, Y and Z are read as well, since save
        // writes all three together.
        if (tag.contains("cartX")) {
            targetCartPos = new BlockPos(tag.getInt("cartX"), tag.getInt("cartY"), tag.getInt("cartZ"));
        }

        if (tag.contains("palletX")) {
            targetPalletPos = new BlockPos(tag.getInt("palletX"), tag.getInt("palletY"), tag.getInt("palletZ"));
        }
    }
}
