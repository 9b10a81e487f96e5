/*
 * Runs a pick-and-place cycle on the server and mirrors its phase to the client, which uses it to
 * pose the arm. tick walks through AnimationPhase in declaration order, one phase per duration.
 * findWork starts a cycle when a non-empty chest cart and a pallet with space are both in reach,
 * grab takes one stack from the cart, and drop hands that stack to the pallet. Outside loading,
 * setPhase is the only place the phase changes, and each change saves and syncs the block. The
 * client only counts phaseTick up and derives every pose getter from phase, phaseTick and
 * targetPosition.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.util.Mth;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.vehicle.AbstractMinecartContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Robot arm of the robotic unload station. It takes one stack at a time out of a chest cart
 * standing beside it and sets it down on the nearest miner pallet. The phase and its tick are sent
 * to the client, which poses the arm from them.
 */
public class RoboticUnloadStationBlockEntity extends BlockEntity {
    /** How far the arm reaches for carts and pallets. */
    private static final int REACH = 4;

    public enum AnimationPhase {
        /**
         * tick advances by ordinal, so this order is the cycle order. One cycle from
         * MOVING_TO_SOURCE through RETURNING lasts 20+10+10+20+10+20 = 90 ticks. IDLE's 0 is never
         * waited on, because idle ticks return before the duration check.
         */
        IDLE(0), MOVING_TO_SOURCE(20), GRABBING(10), LIFTING(10), MOVING_TO_PALLET(20), DROPPING(10), RETURNING(20);

        /** Ticks the phase lasts. */
        final int duration;

        AnimationPhase(int duration) {
            this.duration = duration;
        }
    }

    private AnimationPhase phase = AnimationPhase.IDLE;
    /**
     * Ticks spent in the current phase. setPhase resets it to 0, and it is counted on both sides
     * so the client can animate between updates.
     */
    private int phaseTick;
    private ItemStack heldItem = ItemStack.EMPTY;
    /**
     * Point the base turns toward: the cart's position when work is found, the pallet's bottom
     * centre after grab, and null once idle.
     */
    @Nullable
    private Vec3 targetPosition;
    /**
     * Nearest pallet with space, chosen by findWork and kept through IDLE. It is not saved, so it
     * is null after a reload.
     */
    @Nullable
    private BlockPos palletPos;
    /**
     * Cart being unloaded. It is cleared on entering IDLE and is not saved.
     */
    @Nullable
    private AbstractMinecartContainer cart;

    public RoboticUnloadStationBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.ROBOTIC_UNLOAD_STATION.get(), pos, state);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, RoboticUnloadStationBlockEntity be) {
        // Runs before the client return, so the client's phaseTick advances too and progress()
        // moves smoothly between block updates.
        if (be.phase != AnimationPhase.IDLE) be.phaseTick++;
        if (level.isClientSide) return;
        if (be.phase == AnimationPhase.IDLE) {
            // A stack still held after a reload is set down first.
            if (!be.heldItem.isEmpty()) be.drop(level);
            // Looks for work twice a second.
            if (level.getGameTime() % 10 == 0) be.findWork(level);
            return;
        }
        // A phase ends on the tick phaseTick reaches its duration; for example, GRABBING ends
        // after 10 ticks.
        if (be.phaseTick < be.phase.duration) return;
        switch (be.phase) {
            case GRABBING -> be.grab();
            case DROPPING -> be.drop(level);
            default -> { }
        }
        // RETURNING wraps to IDLE; every other phase moves to the next ordinal, for example
        // GRABBING to LIFTING.
        be.setPhase(be.phase == AnimationPhase.RETURNING ? AnimationPhase.IDLE
                : AnimationPhase.values()[be.phase.ordinal() + 1]);
    }

    private void findWork(Level level) {
        // Carts whose box touches the block's box grown by REACH on every side, with empty carts
        // skipped.
        List<AbstractMinecartContainer> carts = level.getEntitiesOfClass(AbstractMinecartContainer.class,
                new AABB(worldPosition).inflate(REACH), c -> !c.isEmpty());
        if (carts.isEmpty()) return;
        // Reset only once a cart is found; with no cart, the previous pallet stays.
        palletPos = null;
        // Scans a 9 by 3 by 9 box, 243 positions, from one layer below to one layer above. The
        // strict < keeps the first of equally near pallets. immutable() is needed because
        // betweenClosed hands out one reused mutable position.
        for (BlockPos p : BlockPos.betweenClosed(worldPosition.offset(-REACH, -1, -REACH), worldPosition.offset(REACH, 1, REACH))) {
            if (level.getBlockEntity(p) instanceof MinerContainerBlockEntity container && container.hasSpace()
                    && (palletPos == null || p.distSqr(worldPosition) < palletPos.distSqr(worldPosition))) {
                palletPos = p.immutable();
            }
        }
        if (palletPos == null) return;
        // The first cart returned is used, not the nearest.
        cart = carts.get(0);
        targetPosition = cart.position();
        setPhase(AnimationPhase.MOVING_TO_SOURCE);
    }

    private void grab() {
        // If the cart is gone, nothing is taken and the target stays on the cart. DROPPING then
        // finds heldItem empty and does nothing.
        if (cart == null || !cart.isAlive()) return;
        // Takes the whole stack from the first non-empty slot only, so each cycle moves one stack.
        for (int i = 0; i < cart.getContainerSize(); i++) {
            if (!cart.getItem(i).isEmpty()) {
                heldItem = cart.removeItemNoUpdate(i);
                break;
            }
        }
        if (palletPos != null) targetPosition = Vec3.atBottomCenterOf(palletPos);
    }

    /**
     * Also reached from tick while idle, for example after a reload. palletPos and cart are then
     * null, so the whole stack is dropped above the block.
     */
    private void drop(Level level) {
        if (heldItem.isEmpty()) return;
        if (palletPos != null && level.getBlockEntity(palletPos) instanceof MinerContainerBlockEntity container) {
            container.addItemToInventory(heldItem);
        }
        // Whatever does not fit goes back into the cart, or onto the ground.
        if (!heldItem.isEmpty()) {
            // Only what is still in heldItem after the pallet goes back to the cart. A dead or
            // missing cart sends it to the ground instead.
            ItemStack rest = cart != null && cart.isAlive() ? addToCart(heldItem) : heldItem;
            if (!rest.isEmpty()) Containers.dropItemStack(level,
                    worldPosition.getX() + 0.5, worldPosition.getY() + 1, worldPosition.getZ() + 0.5, rest);
        }
        heldItem = ItemStack.EMPTY;
    }

    /**
     * Places the stack only into an empty slot and never merges it with partial stacks. Returns
     * EMPTY once placed, or the stack unchanged when no slot is free. cart must be non-null.
     */
    private ItemStack addToCart(ItemStack stack) {
        for (int i = 0; i < cart.getContainerSize() && !stack.isEmpty(); i++) {
            if (cart.getItem(i).isEmpty()) {
                cart.setItem(i, stack);
                return ItemStack.EMPTY;
            }
        }
        return stack;
    }

    /**
     * Entering IDLE clears target and cart but keeps palletPos. Flag 3 on sendBlockUpdated pushes
     * the new state to clients through getUpdatePacket.
     */
    private void setPhase(AnimationPhase next) {
        phase = next;
        phaseTick = 0;
        if (next == AnimationPhase.IDLE) {
            targetPosition = null;
            cart = null;
        }
        setChanged();
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    /** How far the current phase has run, 0 to 1. */
    private float progress() {
        // Example: MOVING_TO_SOURCE at tick 5 gives 5/20 = 0.25. IDLE's zero duration returns 0
        // without dividing.
        return phase.duration == 0 ? 0f : Mth.clamp(phaseTick / (float) phase.duration, 0f, 1f);
    }

    /** Arm turn toward the target, relative to the block, in degrees. */
    public float getBaseRotation() {
        if (targetPosition == null) return 0f;
        // atan2(dx, dz) in degrees, measured from the block's centre. A target due +Z gives 0; a
        // target 3 blocks toward +X gives atan2(3, 0) = 90.
        float toTarget = (float) Math.toDegrees(Math.atan2(targetPosition.x - (worldPosition.getX() + 0.5),
                targetPosition.z - (worldPosition.getZ() + 0.5)));
        return switch (phase) {
            // Swings from 0 out to the target while moving to the source, and from the target back
            // to 0 while returning. Every other phase points straight at the target.
            case MOVING_TO_SOURCE, RETURNING -> Mth.lerp(phase == AnimationPhase.RETURNING ? 1 - progress() : progress(), 0f, toTarget);
            default -> toTarget;
        };
    }

    /** The arm reaches down while it grabs or drops and is raised in between. */
    private float reach() {
        // Rises from 0 to 1 while moving to the source and falls from 1 to 0 while lifting or
        // returning. IDLE and MOVING_TO_PALLET hold 0.
        return switch (phase) {
            case GRABBING, DROPPING -> 1f;
            case MOVING_TO_SOURCE -> progress();
            case LIFTING, RETURNING -> 1f - progress();
            default -> 0f;
        };
    }

    public float getShoulderAngle() {
        // The joint angles are linear in reach; reach 0.5 gives shoulder -40, elbow 75 and wrist
        // -15.
        return -20f - 40f * reach();
    }

    public float getElbowAngle() {
        return 60f + 30f * reach();
    }

    public float getWristAngle() {
        return -30f * reach();
    }

    /** 1 open, 0 closed: open on the way to a stack, closed while holding it. */
    public float getGripperOpen() {
        // Closes over GRABBING, stays closed through LIFTING and MOVING_TO_PALLET, and opens over
        // DROPPING.
        return switch (phase) {
            case MOVING_TO_SOURCE, RETURNING, IDLE -> 1f;
            case GRABBING -> 1f - progress();
            case DROPPING -> progress();
            default -> 0f;
        };
    }

    public ItemStack getHeldItem() {
        return heldItem;
    }

    public AnimationPhase getPhase() {
        return phase;
    }

    @Nullable
    public Vec3 getSyncedTargetPosition() {
        return targetPosition;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // An empty stack is left out, and loadAdditional reads the missing key back as EMPTY.
        if (!heldItem.isEmpty()) tag.put("HeldItem", heldItem.save(registries));
        tag.putInt("Phase", phase.ordinal());
        tag.putInt("PhaseTick", phaseTick);
        // Without these keys, loadAdditional reads targetPosition back as null.
        if (targetPosition != null) {
            tag.putDouble("TargetX", targetPosition.x);
            tag.putDouble("TargetY", targetPosition.y);
            tag.putDouble("TargetZ", targetPosition.z);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        heldItem = tag.contains("HeldItem")
                ? ItemStack.parse(registries, tag.getCompound("HeldItem")).orElse(ItemStack.EMPTY) : ItemStack.EMPTY;
        // A saved arm stands idle again; the cart it served is not kept.
        phase = level == null ? AnimationPhase.IDLE
                : AnimationPhase.values()[Mth.clamp(tag.getInt("Phase"), 0, AnimationPhase.values().length - 1)];
        // The tick is read even when the phase was forced to IDLE; setPhase resets it when the
        // next cycle starts.
        phaseTick = tag.getInt("PhaseTick");
        targetPosition = tag.contains("TargetX")
                ? new Vec3(tag.getDouble("TargetX"), tag.getDouble("TargetY"), tag.getDouble("TargetZ")) : null;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // Client updates carry the same fields as the save, so the client, whose level is set,
        // takes phase and phaseTick from them.
        saveAdditional(tag, registries);
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
