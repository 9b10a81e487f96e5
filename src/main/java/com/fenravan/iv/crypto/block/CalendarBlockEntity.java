/*
 * Keeps a calendar's date, season and temperature snapshot on the server and sends it to clients
 * for rendering. CalendarBlock's server ticker calls tick, which every 20 game ticks refreshes the
 * private TimeSystem from the level, copies its fields into the display fields, reads the
 * temperature from SeasonManager and pushes a block update; on master blocks it also measures the
 * connected width and height. getUpdateTag reuses saveAdditional, so disk saves and client sync
 * share one tag layout, which loadAdditional reads back with fallbacks for zero or out-of-range
 * values.
 */
package com.fenravan.iv.crypto.block;

import com.fenravan.iv.crypto.time.SeasonManager;
import com.fenravan.iv.crypto.time.TimeSystem;
import com.fenravan.iv.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Kalender Block Entity
 *
 * Speichert und synchronisiert die aktuelle Zeit für den Client.
 */
public class CalendarBlockEntity extends BlockEntity {

    // Zeitsystem-Instanz für diese Blockkette
    private TimeSystem timeSystem = new TimeSystem();

    // Redstone-Status
    private boolean redstoneActive = false;

    // Letzte Aktualisierung
    private long lastUpdateTime = 0L;

    // Client-Sync Daten
    private int displayYear = 2026;
    /**
     * These starting values are what a fresh entity shows until the first 20-tick update or a tag
     * load replaces them.
     */
    private TimeSystem.Month displayMonth = TimeSystem.Month.JANUARY;
    private int displayDay = 1;
    private TimeSystem.Weekday displayWeekday = TimeSystem.Weekday.THURSDAY;
    private TimeSystem.Season displaySeason = TimeSystem.Season.WINTER;
    private float displayTemperature = 0.0f;
    
    // Verbundene Breite/Höhe (am Master berechnet)
    private int connectedWidth = 1;
    /**
     * Set by updateConnections to a count from 1 to 10; blocks that are not master keep 1 or their
     * last loaded value.
     */
    private int connectedHeight = 1;

    public CalendarBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.CALENDAR_BLOCK_ENTITY.get(), pos, blockState);
    }

    /**
     * Wird jeden Tick aufgerufen (nur Server).
     */
    public static void tick(Level level, BlockPos pos, BlockState state, CalendarBlockEntity blockEntity) {
        // CalendarBlock only hands out this ticker on the server, so this guard repeats that rule;
        // it also keeps the ServerLevel cast below from failing.
        if (level.isClientSide) return;
        
        // Nur alle 20 Ticks (1 Sekunde) updaten
        if (level.getGameTime() % 20 != 0) return;
        
        // Zeit-System aus Level holen und an Client senden
        blockEntity.updateTime((ServerLevel) level);
        
        // Aktualisiere connected width/height nur am Master-Block.
        if (state.getValue(CalendarBlock.MASTER)) {
            // updateConnections checks MASTER again itself, so this test only saves the call on
            // blocks that are not master.
            blockEntity.updateConnections();
        }
    }

    /**
     * Aktualisiert die Zeit vom Server-Level über das TimeSystem.
     */
    private void updateTime(ServerLevel level) {
        // Zeit vom TimeSystem aktualisieren
        timeSystem.updateFromLevel(level);
        
        // Aktuelle Zeit holen
        TimeSystem.GameTime time = timeSystem.getCurrentTime();
        
        // Für Client-Display kopieren
        this.displayYear = time.year;
        // Each display field is copied from the GameTime, so the client never needs a TimeSystem
        // of its own.
        this.displayMonth = time.month;
        this.displayDay = time.day;
        this.displayWeekday = time.weekday;
        this.displaySeason = time.season;
        
        // Temperatur vom SeasonManager holen
        SeasonManager seasonManager = SeasonManager.get(level);
        // SeasonManager is fetched from the level on each update, and its temperature is stored
        // alongside the date.
        this.displayTemperature = seasonManager.getCurrentTemperature();
        
        // Block-Update senden
        this.setChanged();
        // Passing the same state as old and new changes no block; it only makes the server send
        // getUpdatePacket so clients receive the new display fields.
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    /**
     * Wird aufgerufen wenn ein Spieler mit dem Kalender interagiert.
     */
    public void onPlayerInteract(Player player) {
        // CalendarBlock routes clicks to the master's entity; the date comes straight from
        // timeSystem while season and temperature come from the display fields, all refreshed
        // together by updateTime.
        if (level != null && !level.isClientSide) {
            // Zeige aktuelle Zeit im Chat
            TimeSystem.GameTime time = timeSystem.getCurrentTime();
            player.sendSystemMessage(Component.literal(
                "=== Kalender ===\n" +
                "Datum: " + time.toFormattedString() + "\n" +
                "Jahreszeit: " + displaySeason.germanName + "\n" +
                "Temperatur: " + String.format("%.1f", displayTemperature) + "°C"
            ));
        }
    }

    /**
     * Setzt den Redstone-Status.
     */
    public void setRedstoneActive(boolean active) {
        // Called by CalendarBlock.neighborChanged on the entity at the powered position; the value
        // is only stored, saved and exposed through isRedstoneActive.
        this.redstoneActive = active;
        this.setChanged();
    }

    /**
     * Getter für die aktuelle Zeit.
     */
    public TimeSystem.GameTime getCurrentTime() {
        return timeSystem.getCurrentTime();
    }

    /**
     * Getter für TimeSystem.
     */
    public TimeSystem getTimeSystem() {
        return timeSystem;
    }

    // === Client-Sync Getter ===

    public int getDisplayYear() {
        return displayYear;
    }

    public TimeSystem.Month getDisplayMonth() {
        return displayMonth;
    }

    public int getDisplayDay() {
        return displayDay;
    }

    public TimeSystem.Weekday getDisplayWeekday() {
        return displayWeekday;
    }

    public TimeSystem.Season getDisplaySeason() {
        return displaySeason;
    }

    public float getDisplayTemperature() {
        return displayTemperature;
    }
    
    public int getConnectedWidth() {
        return connectedWidth;
    }
    
    public int getConnectedHeight() {
        return connectedHeight;
    }
    
    /**
     * Aktualisiert die Anzahl der verbundenen Kalenderblöcke.
     */
    public void updateConnections() {
        if (level == null || level.isClientSide) return;
        
        BlockState state = getBlockState();
        // getValue below would throw if the current state lacked MASTER or FACING, so any
        // non-calendar state ends the method early.
        if (!(state.getBlock() instanceof CalendarBlock)) return;
        
        // Nur der Master-Block darf die Connections berechnen
        if (!state.getValue(CalendarBlock.MASTER)) return;
        
        // Finde alle verbundenen Kalender
        Direction facing = state.getValue(CalendarBlock.FACING);
        // This matches CalendarBlock's notion of right: for a block facing NORTH, right is WEST.
        Direction right = facing.getCounterClockWise();
        
        int width = 1;
        int height = 1;
        
        // Suche nach rechts
        BlockPos checkPos = worldPosition.relative(right);
        // Any same-facing calendar counts, master or not, unlike CalendarBlock.getConnectedWidth,
        // which stops at the next master; with 12 in a row the loop stops when width reaches 10.
        while (isCalendarWithFacing(checkPos, facing) && width < 10) {
            width++;
            checkPos = checkPos.relative(right);
        }
        // Suche nach unten
        checkPos = worldPosition.below();
        // Height is measured only down the master's own column, so rows below that are wider or
        // narrower than the top row do not change width.
        while (isCalendarWithFacing(checkPos, facing) && height < 10) {
            height++;
            checkPos = checkPos.below();
        }
        
        connectedWidth = width;
        connectedHeight = height;
        this.setChanged();
        
        // Sync to client
        if (level instanceof ServerLevel) {
            // Sends the new width and height to clients the same way updateTime sends the date.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }
    
    private boolean isCalendarWithFacing(BlockPos pos, Direction facing) {
        // Without a level no neighbour can be read, so the scans above count only the master
        // itself.
        if (level == null) return false;
        BlockState state = level.getBlockState(pos);
        return state.getBlock() instanceof CalendarBlock && state.getValue(CalendarBlock.FACING) == facing;
    }

    // === NBT Serialisierung ===

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        
        tag.putInt("Year", displayYear);
        // Month is stored by its number field but weekday and season by ordinal; loadAdditional
        // decodes each the same way, so reordering the Weekday or Season constants changes what
        // saved tags mean.
        tag.putByte("Month", (byte) displayMonth.number);
        tag.putInt("Day", displayDay);
        tag.putByte("Weekday", (byte) displayWeekday.ordinal());
        tag.putByte("Season", (byte) displaySeason.ordinal());
        tag.putFloat("Temperature", displayTemperature);
        tag.putBoolean("RedstoneActive", redstoneActive);
        tag.putLong("LastUpdateTime", lastUpdateTime);
        tag.putInt("ConnectedWidth", connectedWidth);
        tag.putInt("ConnectedHeight", connectedHeight);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        
        displayYear = tag.getInt("Year");
        // A missing key reads as 0, so an absent Year falls back to the same 2026 the field starts
        // with.
        if (displayYear == 0) displayYear = 2026;
        
        int monthNum = tag.getByte("Month");
        // A missing or zero Month byte maps to month number 1.
        displayMonth = TimeSystem.Month.fromNumber(monthNum > 0 ? monthNum : 1);
        
        displayDay = tag.getInt("Day");
        if (displayDay == 0) displayDay = 1;
        
        int weekdayOrd = tag.getByte("Weekday");
        // An out-of-range ordinal leaves the current value, THURSDAY for a fresh entity; the
        // season check below does the same with WINTER.
        if (weekdayOrd >= 0 && weekdayOrd < TimeSystem.Weekday.values().length) {
            displayWeekday = TimeSystem.Weekday.values()[weekdayOrd];
        }
        
        int seasonOrd = tag.getByte("Season");
        if (seasonOrd >= 0 && seasonOrd < TimeSystem.Season.values().length) {
            displaySeason = TimeSystem.Season.values()[seasonOrd];
        }
        
        displayTemperature = tag.getFloat("Temperature");
        redstoneActive = tag.getBoolean("RedstoneActive");
        lastUpdateTime = tag.getLong("LastUpdateTime");
        
        connectedWidth = tag.getInt("ConnectedWidth");
        connectedHeight = tag.getInt("ConnectedHeight");
        // Zero from a missing key, or a negative value, is treated as a single block.
        if (connectedWidth <= 0) connectedWidth = 1;
        if (connectedHeight <= 0) connectedHeight = 1;
    }

    // === Client-Sync Packets ===

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet is built from getUpdateTag, so the client receives every field saveAdditional
        // writes.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        // Reusing saveAdditional gives the client the same keys as the disk save, so the
        // client-side loadAdditional reads it unchanged.
        this.saveAdditional(tag, registries);
        return tag;
    }

    // === Getter ===

    public boolean isRedstoneActive() {
        return redstoneActive;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    // === Anzeige-Helfer ===

    /** Gibt die formatierte Zeit zurück. */
    public String getFormattedTime() {
        // These read timeSystem, which only updateTime on the server refreshes; loadAdditional
        // fills only the display fields, not timeSystem.
        return timeSystem.getCurrentTime().toFormattedString();
    }

    /** Gibt das kurze Datum zurück. */
    public String getFormattedDate() {
        return timeSystem.getCurrentTime().toShortString();
    }

}
