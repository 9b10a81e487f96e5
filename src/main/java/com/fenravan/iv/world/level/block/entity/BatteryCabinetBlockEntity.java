package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.energy.AimProjection;
import com.fenravan.iv.world.energy.CabinetDoor;
import com.fenravan.iv.world.energy.CabinetTerminals;
import com.fenravan.iv.world.energy.ElectricalGrid;
import com.fenravan.iv.world.energy.FuseRack;
import com.fenravan.iv.world.energy.IElectricalProtection;
import com.fenravan.iv.world.energy.IElectricalStorage;
import com.fenravan.iv.world.energy.TerminalInteraction;
import com.fenravan.iv.world.item.BatteryCellItem;
import com.fenravan.iv.world.level.block.BatteryCabinetBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The master block entity of a battery storage cabinet: stores energy in its
 * installed battery cells, guards it with a two-slot fuse rack, and has an
 * access door in front of the cell slots.
 */
public class BatteryCabinetBlockEntity extends BlockEntity implements IElectricalStorage, IElectricalProtection {

    /** Cell grid layout. */
    public static final int COLUMNS = 4;
    public static final int ROWS = 4;
    /** Battery cell slots. */
    public static final int SLOTS = 16;
    /** Stored-energy units in one kilowatt·hour. */
    private static final double UNITS_PER_KWH = 7.2E07;

    private final NonNullList<ItemStack> cells = NonNullList.withSize(SLOTS, ItemStack.EMPTY);

    /** Stored energy — never negative, never above the cells' capacity. */
    private long stored = 0L;
    /** Total capacity of all cells installed. */
    private long capacity = 0L;
    /** Combined charge/discharge rate of the installed cells, in watts. */
    private int transferWatts = 0;

    /** Last integer charge percentage synced to clients; a change schedules a block update. */
    private int syncedPercent = -1;

    /** Last charge (positive) or discharge (negative) amount, and the game tick it happened. */
    private int flowWatts = 0;
    private long flowTick = Long.MIN_VALUE;

    public BatteryCabinetBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.BATTERY_CABINET.get(), pos, state);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, BatteryCabinetBlockEntity be) {
        if (level.isClientSide) {
            return;
        }
        // The cabinet asks the grid each tick, so an installation of providers and storage alone
        // settles too.
        ElectricalGrid.snapshot(level, pos);
        int percent = be.getChargePercent();
        if (percent != be.syncedPercent) {
            be.syncedPercent = percent;
            be.setChanged();
            level.sendBlockUpdated(pos, state, state, 3);
        }
    }

    // --- IElectricalStorage ------------------------------------------------

    @Override
    public long getStoredEnergy() {
        return stored;
    }

    @Override
    public long getEnergyCapacity() {
        return capacity;
    }

    @Override
    public int getMaxTransferWatts() {
        return transferWatts;
    }

    @Override
    public int chargeWatts(int watts) {
        // Clamped by the request, the cabinet's rate and the free room, worked in long so capacity
        // - stored cannot overflow before the cast; the result fits an int because it never
        // exceeds watts. A negative request gives 0 and stores nothing.
        int accepted = (int) Math.min(Math.min((long) watts, transferWatts), capacity - stored);
        if (accepted <= 0) {
            return 0;
        }
        stored += accepted;
        noteFlow(accepted);
        return accepted;
    }

    @Override
    public int dischargeWatts(int watts) {
        // Same clamp as charging, bounded by what is stored, so stored never goes below zero.
        int given = (int) Math.min(Math.min((long) watts, transferWatts), stored);
        if (given <= 0) {
            return 0;
        }
        stored -= given;
        noteFlow(-given);
        return given;
    }

    private void noteFlow(int watts) {
        // Only the latest single flow is kept; a charge and a discharge in the same tick leave the
        // later one.
        flowWatts = watts;
        // Without a level the tick stays at Long.MIN_VALUE, which getFlowWatts never counts as
        // recent.
        flowTick = level == null ? Long.MIN_VALUE : level.getGameTime();
    }

    // --- Electrical protection ---------------------------------------------
    // Shared rack plumbing lives in FuseRack; the cells above are this
    // cabinet's own payload and have nothing to do with the fuses.

    /** Fuse slots in the rack. */
    public static final int FUSE_SLOTS = 2;

    private final FuseRack rack = new FuseRack(FUSE_SLOTS, true);

    @Override
    public int getFuseRatingWatts() {
        return rack.ratingWatts();
    }

    /** Blows the weakest installed fuse. */
    @Override
    public void blowOneFuse(int throughWatts) {
        // Nothing happens, not even a sync or sound, when the rack had no fuse left to blow.
        if (!rack.blowWeakest()) {
            return;
        }
        syncState();
        if (level != null && !level.isClientSide) {
            level.playSound(null, worldPosition, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 0.9F, 0.7F);
        }
    }

    @Override
    public boolean isProtectionActive() {
        return rack.hasAny();
    }

    /** True once no fuse rating remains. */
    @Override
    public boolean isTripped() {
        // A rack with no fuses installed counts as tripped too, since its rating is then 0.
        return rack.ratingWatts() <= 0;
    }

    /** One slot's stack, read-only: {@link #getCell}'s sibling for the fuse pair. */
    public ItemStack getFuse(int slot) {
        return rack.get(slot);
    }

    public NonNullList<ItemStack> getFuseStacks() {
        return rack.getStacks();
    }

    // --- Access panel ------------------------------------------------------
    // Shared swing animation lives in CabinetDoor.

    private final CabinetDoor door = new CabinetDoor();

    /** Swing progress for rendering. */
    public float getDoorSwing(float partialTick) {
        return door.swing(level, partialTick);
    }

    public boolean isDoorOpen() {
        return door.isOpen();
    }

    private void recalculate() {
        long newCapacity = 0L;
        int newTransfer = 0;
        for (ItemStack cell : cells) {
            if (cell.getItem() instanceof BatteryCellItem battery) {
                newCapacity += battery.getCapacity();
                newTransfer += battery.getTransferWatts();
            }
        }
        capacity = newCapacity;
        transferWatts = newTransfer;
        // A shrinking capacity (removed batteries) can't leave more charge than it holds.
        stored = Math.min(stored, capacity);
    }

    /** Battery in a slot (0–15), or {@link ItemStack#EMPTY}. */
    public ItemStack getCell(int slot) {
        return slot >= 0 && slot < SLOTS ? cells.get(slot) : ItemStack.EMPTY;
    }

    public NonNullList<ItemStack> getCells() {
        return cells;
    }

    /** Number of occupied cell slots. */
    public int getInstalledCells() {
        int count = 0;
        for (ItemStack cell : cells) {
            if (!cell.isEmpty()) {
                count++;
            }
        }
        return count;
    }

    // --- Interaction — wiring, fuses, and the access panel -----------------
    // One handler splits the front face: the terminals first, then the fuse
    // rack, then the door and the cell slots behind it.

    /** Master-local-front-frame bounds of the cell field. */
    public static final float FIELD_LEFT = 0.12F;
    public static final float FIELD_RIGHT = 1.88F;
    public static final float FIELD_BOTTOM = 0.32F;
    public static final float FIELD_TOP = 1.60F;

    /** Master-local-front-frame band of the fuse field on the panel. */
    public static final float FUSE_LEFT = 1.06F;

    public static final float FUSE_RIGHT = 1.92F;
    public static final float FUSE_BOTTOM = 1.64F;
    public static final float FUSE_TOP = 1.88F;

    /** Master-local-front-frame rail along the top of the panel. */
    public static final float RAIL_LEFT = 1.14F;
    public static final float RAIL_RIGHT = 1.86F;
    public static final float RAIL_BOTTOM = 1.68F;
    public static final float RAIL_TOP = 1.86F;

    /** Terminal strips at the bottom corners of the front: terminal 0 at the left edge, terminal 1 at the right. */
    public static final float TERMINAL_WIDTH = 0.42F;
    public static final float TERMINAL_BOTTOM = 0.02F;
    public static final float TERMINAL_TOP = 0.28F;
    /** Width of the cabinet's front in the front frame. */
    public static final float WIDTH = 2.0F;

    /** Master-local-front-frame screen band. */
    public static final float SCREEN_LEFT = 0.08F;

    public static final float SCREEN_RIGHT = 0.98F;
    public static final float SCREEN_BOTTOM = 1.64F;
    public static final float SCREEN_TOP = 1.90F;

    /** Depths (front frame) of the planes the player's aim is projected onto, per target. */
    private static final double MODULE_PLANE_Z = 0.17;

    private static final double FUSE_PLANE_Z = 0.15;
    private static final double TERMINAL_PLANE_Z = 0.1;

    /** Converts a world point into the master's front frame (x across the face, y up from the base). */
    public Vec3 toFrontFrame(Vec3 world) {
        BlockState state = getBlockState();
        Direction facing = state.hasProperty(BatteryCabinetBlock.FACING)
                ? state.getValue(BatteryCabinetBlock.FACING)
                : Direction.NORTH;
        BlockPos master = getBlockPos();
        double wx = world.x - master.getX() - 0.5;
        double wy = world.y - master.getY();
        double wz = world.z - master.getZ() - 0.5;
        // Rotates by the opposite of the facing, so the cabinet's front always maps to the same
        // local frame; a state without FACING is treated as facing north.
        double yaw = Math.toRadians(facing.getOpposite().toYRot());
        double cos = Math.cos(yaw);
        double sin = Math.sin(yaw);
        double gx = wx * cos + wz * sin + 0.5;
        double gz = -wx * sin + wz * cos + 0.5;
        // X is mirrored so it runs left to right as seen by a player standing in front, which the
        // field, fuse and terminal bounds assume.
        return new Vec3(1.0 - gx, wy, gz);
    }

    private Vec3 aim(Player player, BlockHitResult hit, double planeZ) {
        // The aim is projected from the eye through the hit point onto a plane at the target's own
        // depth, so parts recessed at different depths are picked by where the player looks, not
        // by the outer surface hit.
        return AimProjection.onPlane(toFrontFrame(player.getEyePosition()), toFrontFrame(hit.getLocation()), planeZ);
    }

    /** Which fuse the click targets (0 = left slot, 1 = right slot), or {@code -1} for a miss. */
    public int getFuseSlotFromHit(Player player, BlockHitResult hit) {
        Vec3 front = aim(player, hit, FUSE_PLANE_Z);
        if (front.y < FUSE_BOTTOM || front.y > FUSE_TOP) {
            return -1;
        }
        if (front.x < FUSE_LEFT || front.x > FUSE_RIGHT) {
            return -1;
        }
        // The band is split evenly: it spans 0.86 wide, so each slot is 0.43; x = 1.50 gives (1.50
        // - 1.06) / 0.43 = 1.02, slot 1. The clamp catches x exactly at FUSE_RIGHT, which would
        // give 2.
        int slot = (int) ((front.x - FUSE_LEFT) / ((FUSE_RIGHT - FUSE_LEFT) / FUSE_SLOTS));
        return Math.max(0, Math.min(FUSE_SLOTS - 1, slot));
    }

    /** Which cell slot the click targets (0–15, top row first), or {@code -1} for a miss. */
    public int getSlotFromHit(Player player, BlockHitResult hit) {
        Vec3 front = aim(player, hit, MODULE_PLANE_Z);
        if (front.y < FIELD_BOTTOM || front.y > FIELD_TOP
                || front.x < FIELD_LEFT || front.x > FIELD_RIGHT) {
            return -1;
        }
        // Each column is (1.88 - 0.12) / 4 = 0.44 wide; the clamps below catch a point exactly on
        // the right or top edge.
        int column = (int) ((front.x - FIELD_LEFT) / ((FIELD_RIGHT - FIELD_LEFT) / 4.0F));
        int row = (int) ((front.y - FIELD_BOTTOM) / ((FIELD_TOP - FIELD_BOTTOM) / 4.0F));
        column = Math.max(0, Math.min(3, column));
        row = Math.max(0, Math.min(3, row));
        // Rows are counted up from the bottom but slots run top row first, so row 3 (top) maps to
        // slots 0 to 3.
        return (3 - row) * 4 + column;
    }

    /** Which terminal strip the click targets (0 = input, 1 = output), or {@code -1} for a miss. */
    public int getTerminalFromHit(Player player, BlockHitResult hit) {
        Vec3 front = aim(player, hit, TERMINAL_PLANE_Z);
        if (front.y < TERMINAL_BOTTOM || front.y > TERMINAL_TOP) {
            return -1;
        }
        // The strips are 0.42 wide at each corner of the 2.0-wide front; the middle band between
        // them is a miss.
        if (front.x <= TERMINAL_WIDTH) {
            return 0;
        }
        if (front.x >= WIDTH - TERMINAL_WIDTH) {
            return 1;
        }
        return -1;
    }

    private int firstFreeCell() {
        for (int i = 0; i < SLOTS; i++) {
            if (cells.get(i).isEmpty()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A use on the block. Terminals first, then the fuse field, then the door:
     * closed → open, open with an empty hand outside the cell field → closed,
     * open on a cell slot → install, swap or take out a cell.
     */
    public boolean handleCellInteraction(Player player, InteractionHand hand, BlockHitResult hit) {
        // Only the server changes inventory or state; the client always reports the use as not
        // handled.
        if (level == null || level.isClientSide) {
            return false;
        }
        ItemStack held = player.getItemInHand(hand);

        int terminal = getTerminalFromHit(player, hit);
        if (terminal >= 0) {
            var terminals = CabinetTerminals.of(level, worldPosition);
            // Without a terminal pair the click is consumed as failed and does not fall through to
            // the fuses or door.
            if (terminals == null) {
                return false;
            }
            return TerminalInteraction.handle(level,
                    terminal == 0 ? terminals.input() : terminals.output(), player, hand, terminal == 0);
        }

        // A fuse in hand is handled before the door, so it can be fitted whether the door is open
        // or not; missing the fuse band falls back to the first slot that can take it.
        if (rack.accepts(held)) {
            int fuseSlot = getFuseSlotFromHit(player, hit);
            if (fuseSlot < 0) {
                fuseSlot = rack.firstInsertableSlot();
            }
            if (fuseSlot < 0) {
                return false;
            }
            boolean changed = rack.interact(fuseSlot, held, stack -> give(player, stack));
            if (changed) {
                finishInteraction(1.1F);
            }
            return changed;
        }

        int fuseSlot = getFuseSlotFromHit(player, hit);
        if (fuseSlot >= 0) {
            // Only an empty hand may work a fuse slot directly; anything else in hand just shows
            // the wrong-type message.
            if (!held.isEmpty()) {
                player.displayClientMessage(Component.translatable("message.intelligentvillagers.fuse.wrong_type.grid_cabinet"), true);
                return false;
            }
            boolean changed = rack.interact(fuseSlot, held, stack -> give(player, stack));
            if (changed) {
                finishInteraction(0.8F);
            }
            return changed;
        }

        // The first use on a closed door only opens it, even with a cell in hand.
        if (!door.isOpen()) {
            door.set(true, level, worldPosition);
            syncState();
            return true;
        }

        int slot = getSlotFromHit(player, hit);
        if (slot < 0) {
            if (held.isEmpty()) {
                door.set(false, level, worldPosition);
                syncState();
                return true;
            }
            if (!(held.getItem() instanceof BatteryCellItem)) {
                return false;
            }
            // With a cell in hand, a click outside the field fills the first free slot.
            slot = firstFreeCell();
            if (slot < 0) {
                return false;
            }
        }

        ItemStack present = cells.get(slot);
        if (held.isEmpty()) {
            if (present.isEmpty()) {
                return false;
            }
            // The copy goes to the player before the slot is cleared, so the slot's own stack is
            // never handed out.
            give(player, present.copy());
            cells.set(slot, ItemStack.EMPTY);
            finishInteraction(0.9F);
            return true;
        }

        if (!(held.getItem() instanceof BatteryCellItem)) {
            return false;
        }
        if (!present.isEmpty()) {
            give(player, present.copy());
        }
        // Only one cell is taken from the held stack; an existing cell was already returned to the
        // player above.
        cells.set(slot, held.split(1));
        finishInteraction(1.3F);
        return true;
    }

    private void give(Player player, ItemStack stack) {
        if (!player.addItem(stack)) {
            player.drop(stack, false);
        }
    }

    private void syncState() {
        setChanged();
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    private void finishInteraction(float pitch) {
        // Capacity and rate are rebuilt before the grid is invalidated, so the grid sees the new
        // cell set.
        recalculate();
        setChanged();
        if (level != null) {
            level.playSound(null, worldPosition, SoundEvents.LEVER_CLICK, SoundSource.BLOCKS, 0.6F, pitch);
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
            ElectricalGrid.invalidate(level);
        }
    }

    // --- Readouts ----------------------------------------------------------

    /** Whole-percent charge. */
    public int getChargePercent() {
        // No cells means 0%; the long product keeps stored * 100 from overflowing for any
        // realistic capacity.
        return capacity <= 0 ? 0 : (int) (stored * 100L / capacity);
    }

    /** Stored charge in kilowatt·hours. */
    public double getStoredKWh() {
        return stored / UNITS_PER_KWH;
    }

    /** Capacity in kilowatt·hours. */
    public double getCapacityKWh() {
        return capacity / UNITS_PER_KWH;
    }

    /** The last flow if it happened within the past two ticks, otherwise 0. */
    public int getFlowWatts() {
        if (level == null) {
            return 0;
        }
        // A flow counts as current for the two ticks after it was noted, so a display stays steady
        // between grid updates.
        return level.getGameTime() - flowTick <= 2L ? flowWatts : 0;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        recalculate();
        ElectricalGrid.invalidate(level);
    }

    @Override
    public void setRemoved() {
        ElectricalGrid.invalidate(level);
        super.setRemoved();
    }

    // --- Persistence -------------------------------------------------------

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        ContainerHelper.saveAllItems(tag, cells, true, provider);
        CompoundTag fuseTag = new CompoundTag();
        rack.save(fuseTag, provider);
        tag.put("fuses", fuseTag);
        door.save(tag);
        tag.putLong("stored", stored);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        cells.clear();
        ContainerHelper.loadAllItems(tag, cells, provider);
        rack.load(tag.getCompound("fuses"), provider);
        door.load(tag);
        recalculate();
        // Capacity is rebuilt from the loaded cells first, so a saved charge above what those
        // cells can hold is cut down.
        stored = Math.min(tag.getLong("stored"), capacity);
        // Set to the loaded percent so the first tick after loading does not send a redundant
        // update.
        syncedPercent = getChargePercent();
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider provider) {
        CompoundTag tag = super.getUpdateTag(provider);
        // The client gets the full saved state, cells included, which the renderer and readouts
        // rely on.
        saveAdditional(tag, provider);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
