package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.energy.AimProjection;
import com.fenravan.iv.world.energy.CabinetDoor;
import com.fenravan.iv.world.energy.CabinetTerminals;
import com.fenravan.iv.world.energy.ElectricalGrid;
import com.fenravan.iv.world.energy.FuseRack;
import com.fenravan.iv.world.energy.IElectricalProtection;
import com.fenravan.iv.world.energy.TerminalInteraction;
import com.fenravan.iv.world.level.block.GridConnectionCabinetBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The grid-connection cabinet: a three-slot fuse rack behind a door, with an input and
 * an output terminal below it. Aiming and click hit-testing run in a front frame
 * rotated to the cabinet's facing, so it works for any orientation.
 */
public class GridConnectionCabinetBlockEntity extends BlockEntity implements IElectricalProtection {
    /**
     * Slot count; also the divisor when slot widths are derived from SLOT_LEFT..SLOT_RIGHT.
     */
    public static final int SLOTS = 3;

    // Fuse slots along the front face (front frame: x 0..1, y 0..2).
    public static final float SLOT_LEFT = 0.10f;
    public static final float SLOT_RIGHT = 0.90f;
    public static final float SLOT_BOTTOM = 0.92f;
    public static final float SLOT_TOP = 1.78f;

    // The two terminals below the rack (front frame y 0.02..0.30).
    // Input on the left of the row, output on the right. Terminal clicks are
    // checked before the door, so an open door never takes a terminal click.
    public static final float TERMINAL_WIDTH = 0.36f;
    public static final float TERMINAL_BOTTOM = 0.02f;
    public static final float TERMINAL_TOP = 0.30f;

    public static final float RAIL_LEFT = 0.16f;
    public static final float RAIL_RIGHT = 0.84f;
    public static final float RAIL_BOTTOM = 1.02f;
    public static final float RAIL_TOP = 1.52f;

    private final FuseRack rack = new FuseRack(SLOTS, true);
    private final CabinetDoor door = new CabinetDoor();

    /** Metered circuit view, synced from the grid snapshot. */
    private int generation;
    private int circuitDemand;
    private long stored;
    private long capacity;
    private int notifyCooldown = 0;

    // Depth of the aim planes in the front frame.
    private static final double RAIL_PLANE_Z = 0.6;
    private static final double TERMINAL_PLANE_Z = 0.26;

    public GridConnectionCabinetBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.GRID_CONNECTION_CABINET.get(), pos, state);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, GridConnectionCabinetBlockEntity be) {
        if (level.isClientSide) return;

        // Counts down every tick, before the 20-tick gate, so the 200-tick cooldown lasts 10
        // seconds.
        if (be.notifyCooldown > 0) be.notifyCooldown--;
        // Refreshes the grid snapshot once per second; a null snapshot reads as all zeros, and
        // sync runs only on change so untouched cabinets send no packets.
        if (level.getGameTime() % 20L != 0L) return;
        ElectricalGrid.Snapshot snapshot = ElectricalGrid.snapshot(level, pos);
        int g = snapshot == null ? 0 : snapshot.generation();
        int d = snapshot == null ? 0 : snapshot.circuitDemand();
        long s = snapshot == null ? 0L : snapshot.stored();
        long c = snapshot == null ? 0L : snapshot.capacity();
        if (g != be.generation || d != be.circuitDemand || s != be.stored || c != be.capacity) {
            be.generation = g;
            be.circuitDemand = d;
            be.stored = s;
            be.capacity = c;
            be.sync();
        }
    }

    // --- electrical protection -----------------------------------------------

    @Override
    public int getFuseRatingWatts() {
        return rack.ratingWatts();
    }

    @Override
    public void blowOneFuse(int throughWatts) {
        // Read before blowing so the message shows the rating that was exceeded.
        int rating = rack.ratingWatts();
        // When nothing could be blown, there is no sync, sound or message.
        if (!rack.blowWeakest()) return;
        sync();
        if (level == null) return;
        level.playSound(null, worldPosition, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 0.9f, 0.6f);
        announce(throughWatts, rating);
    }

    @Override
    public boolean isTripped() {
        // A rack that is empty or fully blown has a rating of zero and counts as tripped.
        return rack.ratingWatts() <= 0;
    }

    /** Warn nearby players that a fuse blew. Cooldown-gated. */
    private void announce(int throughWatts, int rating) {
        if (!(level instanceof ServerLevel serverLevel) || notifyCooldown > 0) return;
        notifyCooldown = 200;
        Component message = Component.translatable("message.intelligentvillagers.grid_cabinet.fuse_blown",
                worldPosition.getX(), worldPosition.getY(), worldPosition.getZ(), throughWatts, rating);
        for (ServerPlayer player : serverLevel.players()) {
            // Within 48 blocks
            if (player.blockPosition().distSqr(worldPosition) <= 2304.0) {
                player.displayClientMessage(message, false);
            }
        }
    }

    // --- front frame + hit geometry -------------------------------------------

    /**
     * World point &rarr; the front face frame: x 0..1 across the face, y upward from
     * the block's base, z along the depth of the block.
     */
    public Vec3 toFrontFrame(Vec3 world) {
        BlockState state = getBlockState();
        Direction facing = state.hasProperty(GridConnectionCabinetBlock.FACING)
                ? state.getValue(GridConnectionCabinetBlock.FACING) : Direction.NORTH;
        double wx = world.x - worldPosition.getX() - 0.5;
        double wy = world.y - worldPosition.getY();
        double wz = world.z - worldPosition.getZ() - 0.5;

        // Rotate the footprint by the facing, then mirror x.
        double a = Math.toRadians(facing.getOpposite().toYRot());
        double cos = Math.cos(a);
        double sin = Math.sin(a);
        double gx = wx * cos + wz * sin + 0.5;
        double gz = -wx * sin + wz * cos + 0.5;
        return new Vec3(1.0 - gx, wy, gz);
    }

    /**
     * The terminal under the fuse rack that the player targeted, or -1: 0 = input,
     * 1 = output.
     */
    public int getTerminalFromHit(Player player, BlockHitResult hit) {
        // Projects the eye-to-hit ray onto a depth plane, so aiming at a recessed part works even
        // when the hit landed on the outer shell.
        Vec3 front = AimProjection.onPlane(
                toFrontFrame(player.getEyePosition()),
                toFrontFrame(hit.getLocation()),
                TERMINAL_PLANE_Z);
        if (front.y < TERMINAL_BOTTOM || front.y > TERMINAL_TOP) return -1;
        if (front.x <= TERMINAL_WIDTH) return 0;
        // With a width of 0.36, x from 0.36 to 0.64 is a gap between terminals and returns -1.
        if (front.x >= 1.0 - TERMINAL_WIDTH) return 1;
        return -1;
    }

    /** The rack slot index the aim ray crosses on the rail plane, or -1. */
    public int getSlotFromHit(Player player, BlockHitResult hit) {
        Vec3 front = AimProjection.onPlane(
                toFrontFrame(player.getEyePosition()),
                toFrontFrame(hit.getLocation()),
                RAIL_PLANE_Z);
        if (front.y < SLOT_BOTTOM || front.y > SLOT_TOP) return -1;
        if (front.x < SLOT_LEFT || front.x > SLOT_RIGHT) return -1;
        // Each slot is 0.8/3 ≈ 0.267 wide; x = 0.90 computes to 3, so the clamp keeps the right
        // edge in slot 2.
        int slot = (int) ((front.x - SLOT_LEFT) / ((SLOT_RIGHT - SLOT_LEFT) / SLOTS));
        return Math.max(0, Math.min(SLOTS - 1, slot));
    }

    /**
     * Server-side click handling: terminal clicks go to the terminals; otherwise a
     * closed door opens first, and later clicks put or take fuses in the rack.
     * Any rack change invalidates the {@link ElectricalGrid}.
     */
    public boolean handleFuseInteraction(Player player, InteractionHand hand, BlockHitResult hit) {
        if (level == null || level.isClientSide) return false;

        int terminal = getTerminalFromHit(player, hit);
        // Terminals are tested before the door, so they work whether the door is open or closed.
        if (terminal >= 0) {
            CabinetTerminals.Terminals terminals = CabinetTerminals.of(level, worldPosition);
            if (terminals == null) return false;
            return TerminalInteraction.handle(level,
                    terminal == 0 ? terminals.input() : terminals.output(),
                    player, hand, terminal == 0);
        }

        // The first click on a closed door only opens it, even with a fuse in hand.
        if (!door.isOpen()) {
            door.set(true, level, worldPosition);
            sync();
            return true;
        }

        ItemStack held = player.getItemInHand(hand);
        // An empty hand goes past this check so it can take fuses or close the door.
        if (!held.isEmpty() && !rack.accepts(held)) {
            player.displayClientMessage(
                    Component.translatable("message.intelligentvillagers.fuse.wrong_type.grid_cabinet"),
                    true);
            return false;
        }

        // Aiming off the rack: an empty hand closes the door; a fuse in hand uses the next free slot.
        int slot = getSlotFromHit(player, hit);
        if (slot < 0) {
            if (held.isEmpty()) {
                door.set(false, level, worldPosition);
                sync();
                return true;
            }
            // When the rack is full, the click fails rather than replacing a fuse.
            slot = rack.firstInsertableSlot();
            if (slot < 0) return false;
        }
        boolean changed = rack.interact(slot, held, stack -> {
            // A fuse the inventory cannot hold is dropped at the player rather than lost.
            if (!player.addItem(stack)) player.drop(stack, false);
        });
        if (!changed) return false;

        sync();
        level.playSound(null, worldPosition, SoundEvents.LEVER_CLICK, SoundSource.BLOCKS,
                0.7f, held.isEmpty() ? 0.8f : 1.1f);
        // The grid caches the fuse rating, so every rack change forces a rebuild.
        ElectricalGrid.invalidate(level);
        return true;
    }

    // --- rendering / HUD state -------------------------------------------------

    public ItemStack getFuse(int slot) {
        return rack.get(slot);
    }

    public float getDoorSwing(float partialTick) {
        return door.swing(level, partialTick);
    }

    public boolean isDoorOpen() {
        return door.isOpen();
    }

    public boolean hasAnyFuse() {
        return rack.hasAny();
    }

    public int getGeneration() { return generation; }

    public int getCircuitDemand() { return circuitDemand; }

    public long getStoredEnergy() { return stored; }

    public long getEnergyCapacity() { return capacity; }

    /** Metered draw vs. the rack's rating, 0..1. */
    public float getLoadFactor() {
        int rating = rack.ratingWatts();
        // With no rating, any demand reads as full load, so a tripped cabinet under demand shows
        // 1.
        if (rating <= 0) return circuitDemand > 0 ? 1f : 0f;
        return Math.min(1f, circuitDemand / (float) rating);
    }

    // --- sync / persistence ------------------------------------------------------

    public NonNullList<ItemStack> getFuses() {
        return rack.getStacks();
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // The grid is rebuilt on both load and removal so it never keeps a cabinet that has gone
        // or misses a new one.
        ElectricalGrid.invalidate(level);
    }

    @Override
    public void setRemoved() {
        ElectricalGrid.invalidate(level);
        super.setRemoved();
    }

    private void sync() {
        setChanged();
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        rack.save(tag, provider);
        door.save(tag);
        tag.putInt("generation", generation);
        tag.putInt("circuitDemand", circuitDemand);
        tag.putLong("stored", stored);
        tag.putLong("capacity", capacity);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        rack.load(tag, provider);
        door.load(tag);
        generation = tag.getInt("generation");
        circuitDemand = tag.getInt("circuitDemand");
        stored = tag.getLong("stored");
        capacity = tag.getLong("capacity");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // Sends the full saved state, including fuses and door, so clients render the rack.
        saveAdditional(tag, registries);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
