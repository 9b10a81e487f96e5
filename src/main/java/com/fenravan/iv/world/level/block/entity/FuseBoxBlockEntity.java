/*
 * Holds up to six fuse items, a cabinet door and an upgrade level, and serves the electrical grid
 * as a protection element that reports a combined fuse rating and can be told to blow a fuse.
 * Every 20 server ticks, tick copies the grid snapshot for this position into five display fields
 * and syncs only when a value changed. Player clicks go through handleFuseInteraction, which
 * projects the eye ray into the block's front frame and checks terminals first, then the door,
 * then slots. Player fuse changes and upgrades invalidate the grid so it picks up the new rating,
 * and the saved NBT also serves as the client update tag.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.registry.ModItems;
import com.fenravan.iv.world.energy.AimProjection;
import com.fenravan.iv.world.energy.CabinetDoor;
import com.fenravan.iv.world.energy.CabinetTerminals;
import com.fenravan.iv.world.energy.ElectricalGrid;
import com.fenravan.iv.world.energy.IElectricalProtection;
import com.fenravan.iv.world.energy.TerminalInteraction;
import com.fenravan.iv.world.item.FuseItem;
import com.fenravan.iv.world.level.block.FuseBoxBlock;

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
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Sicherungsverteiler — ein Schaltschrank mit Tür ({@link CabinetDoor}) und
 * Klemmen, der im Energie-Layer als {@link IElectricalProtection} dient.
 *
 * <p>Bis zu sechs Steckplätze, angewählt über {@link AimProjection}.
 * Links Eingang, rechts Ausgang.
 *
 * <p>Die Gesamtbelastbarkeit ist die Summe der Sicherungsnennwerte; bei Überlast
 * brennt die schwächste Sicherung durch und bleibt als durchgebrannte
 * Sicherung im Kasten zurück.
 */
public class FuseBoxBlockEntity extends BlockEntity implements IElectricalProtection, UpgradableBlockEntity {

    /** Maximale Rack-Kapazität. Aktiv sind nur {@link #getSlotCount()}. */
    public static final int MAX_SLOTS = 6;

    /**
     * Grenzen des Steckplatzbereichs auf der Frontplatte. Die Breite eines
     * Slots ergibt sich aus der Anzahl aktiver Slots.
     */
    public static final double SLOT_LEFT = 0.14;
    /**
     * All slot bounds are fractions of the block in the frame built by frontFrame, so the
     * 0.72-wide strip is split evenly among active slots; with 6 active slots each is 0.12 wide.
     */
    public static final double SLOT_RIGHT = 0.86;
    public static final double SLOT_BOTTOM = 0.24;
    public static final double SLOT_TOP = 0.50;

    /**
     * Terminals: eine Klemmenleiste unter dem Steckplatzbereich — Eingang
     * links, Ausgang rechts, jeweils {@link #TERMINAL_WIDTH} breit.
     */
    public static final double TERMINAL_WIDTH = 0.34;
    /**
     * The terminal strip (y 0.02 to 0.21) sits below the slot strip (from 0.24); input covers x 0
     * to 0.34, output 0.66 to 1, and the gap between them selects nothing.
     */
    public static final double TERMINAL_BOTTOM = 0.02;
    public static final double TERMINAL_TOP = 0.21;

    /**
     * Always sized MAX_SLOTS; slots at or above getSlotCount keep and save their items, but
     * rating, blowing, insertion and hasAnyFuse ignore them.
     */
    private final NonNullList<ItemStack> fuses = NonNullList.withSize(MAX_SLOTS, ItemStack.EMPTY);
    private final CabinetDoor door = new CabinetDoor();
    /**
     * Slot count is derived from this as 1 plus the clamped level, capped at MAX_SLOTS.
     */
    private int upgradeLevel = 1;

    /**
     * The grid balance is mirrored here for display only: tick writes it, NBT carries it to
     * clients, and the getters and getLoadFactor read it.
     */
    private int generation;
    private int demand;
    private int circuitDemand;
    private long stored;
    private long capacity;

    public FuseBoxBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.FUSE_BOX.get(), pos, state);
    }

    /**
     * Spiegelt die Bilanz des Netzes für die Anzeige. Das Grid bleibt der
     * Eigentümer der Bilanz; synchronisiert wird nur, wenn sich etwas
     * geändert hat.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, FuseBoxBlockEntity be) {
        // Only the server polls the grid; clients receive the values through the update packet
        // that sync triggers.
        if (level.isClientSide) {
            return;
        }
        if (level.getGameTime() % 20L != 0L) return; // nur alle 20 Ticks
        // When no snapshot is returned, all five values become zero, so the display shows an empty
        // balance instead of stale figures.
        ElectricalGrid.Snapshot snapshot = ElectricalGrid.snapshot(level, pos);
        int g = snapshot == null ? 0 : snapshot.generation();
        int d = snapshot == null ? 0 : snapshot.demand();
        int cd = snapshot == null ? 0 : snapshot.circuitDemand();
        long s = snapshot == null ? 0L : snapshot.stored();
        long c = snapshot == null ? 0L : snapshot.capacity();
        // The change check matters because every sync sends a block update to clients.
        if (g != be.generation || d != be.demand || cd != be.circuitDemand
                || s != be.stored || c != be.capacity) {
            be.generation = g;
            be.demand = d;
            be.circuitDemand = cd;
            be.stored = s;
            be.capacity = c;
            be.sync();
        }
    }

    // --- Sicherungen ---------------------------------------------------------

    /** Summe der Nennwerte aller eingesetzten, nicht durchgebrannten Sicherungen. */
    @Override
    public int getFuseRatingWatts() {
        // Example: active fuses rated 500 and 1000 give 1500; a fuse left in an inactive slot adds
        // nothing.
        int total = 0;
        for (int i = 0; i < getSlotCount(); i++) {
            if (fuses.get(i).getItem() instanceof FuseItem fuse) {
                total += fuse.getRatingWatts();
            }
        }
        return total;
    }

    /** Die schwächste Sicherung brennt durch — als Blowout-Item zurück in den Kasten. */
    @Override
    public void blowOneFuse(int throughWatts) {
        // The strict less-than keeps the leftmost of equally rated fuses, so ratings 800, 500, 500
        // blow slot 1.
        int weakest = -1;
        int weakestRating = Integer.MAX_VALUE;
        for (int i = 0; i < getSlotCount(); i++) {
            if (fuses.get(i).getItem() instanceof FuseItem fuse
                    && fuse.getRatingWatts() < weakestRating) {
                weakestRating = fuse.getRatingWatts();
                weakest = i;
            }
        }
        // With no fuse in any active slot there is nothing to blow, and no sound or message is
        // produced.
        if (weakest < 0) {
            return;
        }
        // The slot is refilled with a blown-fuse item rather than emptied, so a player has to
        // remove or replace it through handleFuseInteraction.
        fuses.set(weakest, new ItemStack(ModItems.BLOWN_FUSE.get()));
        sync();
        // A null player in playSound lets every nearby player hear it; the message arguments are
        // position, the load that blew it and the fuse rating.
        if (level != null && !level.isClientSide) {
            level.playSound(null, worldPosition, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 0.7F, 1.6F);
            announce("message.intelligentvillagers.fusebox.fuse_blown", throughWatts, weakestRating);
        }
    }

    /** Chat-Meldung an alle Spieler im Umkreis von 32 Blöcken. */
    private void announce(String key, int throughWatts, int rating) {
        // Only a server level has a player list, so calls on the client do nothing.
        if (!(level instanceof ServerLevel sl)) {
            return;
        }
        Component message = Component.translatable(key,
                worldPosition.getX(), worldPosition.getY(), worldPosition.getZ(), throughWatts, rating);
        for (ServerPlayer player : sl.players()) {
            // distSqr returns squared distance, so 1024 is 32 squared; the distance is measured
            // from the player's block position.
            if (player.blockPosition().distSqr(worldPosition) <= 1024.0) {
                player.displayClientMessage(message, false);
            }
        }
    }

    /** Erster Steckplatz ohne Sicherung — bestückt wird von links. */
    private int firstInsertableSlot() {
        // Returns the first active slot without a FuseItem, which may be empty or hold another
        // item such as a blown fuse; -1 when every active slot holds a fuse.
        for (int i = 0; i < getSlotCount(); i++) {
            if (!(fuses.get(i).getItem() instanceof FuseItem)) {
                return i;
            }
        }
        return -1;
    }

    // --- Slots / Tür ---------------------------------------------------------

    public int getSlotCount() {
        // Example: a clamped level of 3 gives 4 slots, and any clamped level of 5 or more gives 6.
        return Math.min(MAX_SLOTS, 1 + clampUpgradeLevel(upgradeLevel));
    }

    public ItemStack getFuse(int slot) {
        // Any index below MAX_SLOTS is accepted, so items in inactive slots are still returned;
        // other indices give EMPTY.
        return slot >= 0 && slot < MAX_SLOTS ? fuses.get(slot) : ItemStack.EMPTY;
    }

    /** Ob in einem aktiven Steckplatz irgendein Item steckt. */
    public boolean hasAnyFuse() {
        // Any item counts here, including non-fuse items such as a blown fuse, unlike
        // getFuseRatingWatts.
        for (int i = 0; i < getSlotCount(); i++) {
            if (!fuses.get(i).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** Slot-Index aus dem Blickstrahl des Spielers, sonst -1. */
    public int getSlotFromHit(Player player, BlockHitResult hit) {
        Direction facing = getBlockState().getValue(FuseBoxBlock.FACING);
        BlockPos pos = hit.getBlockPos();
        // Eye and hit point are both put into the front frame, so the same x/y bounds apply for
        // every facing; AimProjection.onPlane yields the aimed point for the depth FRONT_PLANE_Z.
        Vec3 loc = AimProjection.onPlane(
                frontFrame(player.getEyePosition(), pos, facing),
                frontFrame(hit.getLocation(), pos, facing),
                FRONT_PLANE_Z);
        // Points outside the slot rectangle return -1, which handleFuseInteraction treats as a
        // miss.
        if (loc.y < SLOT_BOTTOM || loc.y > SLOT_TOP
                || loc.x < SLOT_LEFT || loc.x > SLOT_RIGHT) {
            return -1;
        }
        int slots = getSlotCount();
        // Example: with 4 slots the span is 0.72 / 4 = 0.18, so x = 0.50 gives (0.50 - 0.14) /
        // 0.18 = 2, slot 2.
        double span = (SLOT_RIGHT - SLOT_LEFT) / slots;
        int slot = (int) ((loc.x - SLOT_LEFT) / span);
        // The clamp covers x exactly at SLOT_RIGHT, where the division gives slots instead of
        // slots - 1.
        return Math.max(0, Math.min(slots - 1, slot));
    }

    /** Front-plane local coordinates (origin = block corner). */
    private static final double FRONT_PLANE_Z = 0.86;
    /** Tiefere Ebene, auf der die Klemmen liegen. */
    private static final double TERMINAL_PLANE_Z = 0.66;

    /** Rotates a world position by facing into the block's front-facing local frame. */
    private static Vec3 frontFrame(Vec3 world, BlockPos pos, Direction facing) {
        // Subtracting the block origin puts points on the block into the range 0 to 1.
        double lx = world.x - pos.getX();
        double ly = world.y - pos.getY();
        double lz = world.z - pos.getZ();
        // NORTH and any other facing keep the local coordinates; SOUTH mirrors x and z, EAST and
        // WEST swap the axes. Example: facing SOUTH, local (0.2, y, 0.9) becomes (0.8, y, 0.1).
        return switch (facing) {
            case SOUTH -> new Vec3(1 - lx, ly, 1 - lz);
            case EAST -> new Vec3(lz, ly, 1 - lx);
            case WEST -> new Vec3(1 - lz, ly, lx);
            default -> new Vec3(lx, ly, lz);
        };
    }

    /** -1, 0 (Eingang, links) oder 1 (Ausgang, rechts) — nur die Klemmenleiste. */
    public int getTerminalFromHit(Player player, BlockHitResult hit) {
        // Same projection as getSlotFromHit, but onto the deeper TERMINAL_PLANE_Z.
        Direction facing = getBlockState().getValue(FuseBoxBlock.FACING);
        BlockPos pos = hit.getBlockPos();
        Vec3 loc = AimProjection.onPlane(
                frontFrame(player.getEyePosition(), pos, facing),
                frontFrame(hit.getLocation(), pos, facing),
                TERMINAL_PLANE_Z);
        if (loc.y < TERMINAL_BOTTOM || loc.y > TERMINAL_TOP) {
            return -1;
        }
        // Example: x = 0.2 gives input 0, x = 0.8 gives output 1, and x = 0.5 lies in the gap and
        // gives -1.
        if (loc.x <= TERMINAL_WIDTH) {
            return 0;
        }
        if (loc.x >= 1.0 - TERMINAL_WIDTH) {
            return 1;
        }
        return -1;
    }

    /**
     * Klemmen werden zuerst geprüft; sonst öffnet ein Klick die geschlossene
     * Tür, und bei offener Tür werden Sicherungen entnommen oder eingesetzt.
     */
    public boolean handleFuseInteraction(Player player, InteractionHand hand,
            BlockHitResult hit) {
        // The client returns false; the server decides the outcome and syncs the result.
        if (level == null || level.isClientSide) {
            return false;
        }
        // Terminals are checked before the door state, so they work whether the door is open or
        // closed.
        int terminal = getTerminalFromHit(player, hit);
        if (terminal >= 0) {
            CabinetTerminals.Terminals terminals = CabinetTerminals.of(level, worldPosition);
            if (terminals == null) {
                return false;
            }
            // The last argument is true for the input terminal and false for the output terminal.
            return TerminalInteraction.handle(level,
                    terminal == 0 ? terminals.input() : terminals.output(),
                    player, hand, terminal == 0);
        }
        // With the door closed, a click anywhere off the terminals only opens the door and
        // consumes the click; nothing is inserted or removed.
        if (!door.isOpen()) {
            door.set(true, level, worldPosition);
            sync();
            return true;
        }
        ItemStack held = player.getItemInHand(hand);
        int slot = getSlotFromHit(player, hit);
        if (slot < 0) {
            // An empty-hand click outside the slot area is the only way to close the door.
            if (held.isEmpty()) {
                door.set(false, level, worldPosition);
                sync();
                return true;
            }
            // Kein Slot getroffen: mit Item in der Hand den ersten freien Steckplatz nehmen.
            slot = firstInsertableSlot();
            if (slot < 0) {
                return false;
            }
        }

        ItemStack present = fuses.get(slot);
        if (held.isEmpty()) {
            if (present.isEmpty()) {
                return false;
            }
            // A copy is handed over before the slot is cleared, and give drops it at the player
            // when the inventory is full.
            give(player, present.copy());
            fuses.set(slot, ItemStack.EMPTY);
            finishInteraction(0.9F);
            return true;
        }
        if (held.getItem() instanceof FuseItem fuse) {
            // Main fuses are refused with a message shown in the action bar, since the true flag
            // selects the overlay.
            if (fuse.isMainFuse()) {
                // Fuse wrong type — state the rule instead of a silent miss
                player.displayClientMessage(Component.translatable(
                        "message.intelligentvillagers.fuse.wrong_type.fuse_box"), true);
                return false;
            }
            if (present.getItem() instanceof FuseItem) {
                return false; // slot already holds a fuse
            }
            if (!present.isEmpty()) {
                give(player, present.copy()); // e.g. a blown fuse
            }
            // split(1) takes one item out of the held stack for the slot and leaves the rest in
            // the hand. Held items that are not fuses fall through to false below.
            fuses.set(slot, held.split(1));
            finishInteraction(1.3F);
            return true;
        }
        return false;
    }

    private void give(Player player, ItemStack stack) {
        // When the inventory cannot take the stack, it is dropped as an item entity instead, so
        // nothing is lost.
        if (!player.addItem(stack)) {
            player.drop(stack, false);
        }
    }

    /** Jede Interaktion lässt das Netz neu berechnen. */
    private void finishInteraction(float pitch) {
        // Invalidating the grid makes it recompute with the changed fuse rating; a blown fuse in
        // blowOneFuse only syncs.
        sync();
        if (level != null) {
            level.playSound(null, worldPosition, SoundEvents.LEVER_CLICK, SoundSource.BLOCKS, 0.6F, pitch);
            ElectricalGrid.invalidate(level);
        }
    }

    public float getDoorSwing(float partialTick) { return door.swing(level, partialTick); }
    public boolean isDoorOpen() { return door.isOpen(); }

    /** Server-synchronisierte Bilanz des Netzes. */
    public int getGeneration() { return generation; }
    public int getDemand() { return demand; }
    public int getCircuitDemand() { return circuitDemand; }
    public long getStoredEnergy() { return stored; }
    public long getEnergyCapacity() { return capacity; }

    /** Belegung der eigenen Sicherungen, 0..1. */
    public float getLoadFactor() {
        // Without an active fuse, any demand reads as full load and no demand as zero. Example:
        // demand 750 on a 1000 rating gives 0.75, and 1500 is capped at 1.
        int rating = getFuseRatingWatts();
        if (rating <= 0) {
            return circuitDemand > 0 ? 1F : 0F;
        }
        return Math.min(1F, circuitDemand / (float) rating);
    }

    // --- Upgrades ------------------------------------------------------------

    @Override
    public int getUpgradeLevel() {
        return upgradeLevel;
    }

    @Override
    public void setUpgradeLevel(int level) {
        // The grid is invalidated because the slot count, and with it the rating, can change;
        // fuses in slots that become inactive stay in the list.
        this.upgradeLevel = clampUpgradeLevel(level);
        setChanged();
        sync();
        ElectricalGrid.invalidate(this.level);
    }

    @Override
    public void onLoad() {
        // Invalidating on load and before removal makes the grid recompute with or without this
        // box.
        super.onLoad();
        ElectricalGrid.invalidate(level);
    }

    @Override
    public void setRemoved() {
        ElectricalGrid.invalidate(level);
        super.setRemoved();
    }

    public NonNullList<ItemStack> getFuses() {
        return fuses;
    }

    private void sync() {
        // setChanged marks the entity for saving; sendBlockUpdated sends the getUpdatePacket data
        // to clients.
        setChanged();
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // The true flag writes the item list even when it is empty, so a client update always
        // carries the slot contents.
        ContainerHelper.saveAllItems(tag, fuses, true, registries);
        tag.putInt("upgradeLevel", upgradeLevel);
        door.save(tag);
        tag.putInt("generation", generation);
        tag.putInt("demand", demand);
        tag.putInt("circuitDemand", circuitDemand);
        tag.putLong("stored", stored);
        tag.putLong("capacity", capacity);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // clear resets every slot to EMPTY, which is needed because loadAllItems only fills slots
        // listed in the tag; without it, a removed fuse would stay on the client.
        fuses.clear();
        ContainerHelper.loadAllItems(tag, fuses, registries);
        // A missing key keeps the current level, 1 by default.
        if (tag.contains("upgradeLevel")) upgradeLevel = clampUpgradeLevel(tag.getInt("upgradeLevel"));
        door.load(tag);
        generation = tag.getInt("generation");
        demand = tag.getInt("demand");
        circuitDemand = tag.getInt("circuitDemand");
        stored = tag.getLong("stored");
        capacity = tag.getLong("capacity");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // The full save is reused as the update tag, so clients get the fuses, door state, upgrade
        // level and grid balance.
        saveAdditional(tag, registries);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
