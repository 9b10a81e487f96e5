/*
 * Tracks which players are held in police custody or city prison, in a map keyed by player UUID
 * that PlayerDetentionData owns, and enforces that detention through game events. Players enter
 * detention through detainAtPoliceStation, which reserves a physical cell at a station, or through
 * completeIntake once a prison cell reservation is committed; transferToPrison and imprisonPlayer
 * only forward requests to CustodyTransferService. Release has two phases: releasePlayer first
 * flags the record releasePending and clears cell and court state, then removes the record once
 * the online player has left the cell. Login, respawn and dimension-change events call restore to
 * re-apply game mode and position, while block, interaction and tick handlers restrict prisoners
 * and release expired sentences. Changes to stored records here are followed by markChanged.
 */
package com.fenravan.iv.event;

import com.fenravan.iv.prison.CellGeometry;
import com.fenravan.iv.prison.PlayerDetentionData;
import com.fenravan.iv.prison.PrisonCellManager;
import com.fenravan.iv.prison.PrisonGeometry;
import com.fenravan.iv.world.entity.BaseSoldierEntity;
import com.fenravan.iv.world.level.block.CellDoorBlock;
import com.fenravan.iv.world.level.block.entity.PoliceStationBlockEntity;
import com.fenravan.iv.world.level.block.entity.PrisonBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Handles player detention: police custody at a station and imprisonment in city prison cells.
 * Detainees stay until their detention time expires.
 */
@EventBusSubscriber(modid = "intelligentvillagers")
public class PlayerPrisonHandler {

    /** Obergrenze für Polizeigewahrsam in Ticks (zehn Ingame-Tage). */
    public static final long MAX_POLICE_CUSTODY_TICKS = 240000L;
    /**
     * Kind of detention. It selects the game mode (ADVENTURE for custody, SURVIVAL for prison),
     * which players the break, place and left-click handlers block, and which facility block
     * entity a legacy record is matched against.
     */
    public enum DetentionType { POLICE_CUSTODY, CITY_PRISON }

    /**
     * Single shared map from player UUID to detention record. Every read and write in this class
     * goes through it, and callers get the live record objects, so a field change on a returned
     * record needs markChanged afterwards.
     */
    private static Map<UUID, PrisonData> store() {
        return PlayerDetentionData.store();
    }

    /**
     * Flags the shared detention store as changed; called here after each put, remove or field
     * update of a stored record.
     */
    private static void markChanged() { PlayerDetentionData.markChanged(); }

    /** Kanonischer Gefangenendatensatz, dimensionssicher und rückwärtskompatibel. */
    public static class PrisonData {
        public final UUID caseId;
        /**
         * Absolute game time of the facility's dimension at which detention ends; it is compared
         * against that level's getGameTime, not a per-player counter.
         */
        public long sentenceEndTime;
        /**
         * Position of the station or prison controller block, kept immutable because callers may
         * pass the mutable positions that betweenClosed hands out.
         */
        public final BlockPos facilityPos;
        /**
         * Standing spot inside the cell that the player is teleported to; may be null for custody
         * when no cell could be found.
         */
        public final BlockPos cellPos;
        /**
         * Null only for legacy records; restore tries to resolve it, and checkAndReleasePlayers
         * handles null-dimension records only on the overworld.
         */
        public ResourceKey<Level> dimension;
        public DetentionType type;
        /**
         * Set by the first phase of releasePlayer; all the status queries treat a pending record
         * as no longer detained even though it is still stored.
         */
        public boolean releasePending;
        /**
         * Safe point chosen during release; it stays null when no safe point could be found.
         */
        public BlockPos releasePos;
        /**
         * Game mode restored on release; it is carried over whenever a record is replaced, so the
         * mode from before the first detention survives.
         */
        public GameType previousGameType;

        /**
         * Starts previousGameType at SURVIVAL; the creating methods overwrite it with the player's
         * real mode or the value from an earlier record.
         */
        public PrisonData(UUID caseId, long sentenceEndTime, BlockPos facilityPos,
                          BlockPos cellPos, DetentionType type, ResourceKey<Level> dimension) {
            this.caseId = caseId;
            this.sentenceEndTime = sentenceEndTime;
            this.facilityPos = facilityPos == null ? null : facilityPos.immutable();
            this.cellPos = cellPos == null ? null : cellPos.immutable();
            this.type = type; this.dimension = dimension;
            this.previousGameType = GameType.SURVIVAL;
        }
        /** Für Aufrufer ohne Dimension. */
        @Deprecated
        public PrisonData(UUID caseId, long sentenceEndTime, BlockPos facilityPos,
                          BlockPos cellPos, DetentionType type) {
            this(caseId, sentenceEndTime, facilityPos, cellPos, type, null);
        }
        /**
         * False when either the level or the stored dimension is null, so a legacy record without
         * a dimension never matches any level.
         */
        public boolean isInDimension(ServerLevel level) {
            return level != null && dimension != null && dimension.equals(level.dimension());
        }
        /**
         * Needs both the facility position and the dimension to match; a null position never
         * matches.
         */
        public boolean isAt(ServerLevel level, BlockPos pos) {
            return pos != null && pos.equals(facilityPos) && isInDimension(level);
        }
    }

    // ======================== POLICE STATION ========================

    /**
     * Registriert eine Festnahme in Polizeigewahrsam und reserviert, falls möglich,
     * eine baulich gültige Zelle der Station.
     */
    public static void detainAtPoliceStation(ServerPlayer player, UUID caseId, BlockPos stationPos,
                                              BlockPos cellPos, int daysInCustody) {
        // A record that is still active blocks any new detention, whatever its case id; only a
        // missing record or one already pending release is replaced.
        PrisonData current = store().get(player.getUUID());
        if (current != null && !current.releasePending) {
            if (!java.util.Objects.equals(current.caseId, caseId)) return;
            return;
        }
        // Days are clamped to at least one and the result to the custody maximum: 3 days give
        // 72000 ticks, 0 or negative days give 24000, and 15 days give 360000, which is capped to
        // 240000.
        long ticks = Math.min(Math.max(1L, daysInCustody) * 24000L, MAX_POLICE_CUSTODY_TICKS);
        long end = com.fenravan.iv.prison.CustodyRules.endTime(player.serverLevel().getGameTime(), ticks);
        // A cell is reserved before the record is stored, so the stored cellPos is the reserved
        // cell when there is one.
        BlockPos physicalCell = reservePoliceCell(player, stationPos, caseId, end);
        // A cell found by the caller is used when the station has none to reserve.
        if (physicalCell == null) physicalCell = cellPos;
        PrisonData data = new PrisonData(caseId, end, stationPos, physicalCell,
                DetentionType.POLICE_CUSTODY, player.serverLevel().dimension());
        // Taking the mode from the replaced record keeps the pre-detention mode; otherwise
        // re-detaining a player still in ADVENTURE would record ADVENTURE as the mode to restore.
        data.previousGameType = current != null ? current.previousGameType : player.gameMode.getGameModeForPlayer();
        store().put(player.getUUID(), data);
        markChanged();
        // Custody uses ADVENTURE, which blocks ordinary block breaking and placing without relying
        // on the city-prison-only event checks.
        player.setGameMode(GameType.ADVENTURE);
        if (physicalCell != null) {
            // Dismounts first so the player alone is moved into the cell; when no cell exists the
            // player stays where they are.
            player.stopRiding();
            // Adds 0.5 to x and z to stand in the block centre, keeps the yaw and levels the
            // pitch.
            player.teleportTo(player.serverLevel(), physicalCell.getX() + 0.5,
                    physicalCell.getY(), physicalCell.getZ() + 0.5, player.getYRot(), 0);
        }
        player.sendSystemMessage(Component.literal(physicalCell == null
                ? "Gewahrsam registriert; keine baulich gültige freie Zelle. Die Aufnahme bleibt vor Ort, ohne unsicheren Teleport."
                : "Gewahrsam: geprüfte Zelle zugewiesen."));
    }

    /**
     * Finds or registers this station as a facility in PrisonCellManager, scans nearby cell doors,
     * registers unknown valid doors as new cells and reserves the first free one for this case
     * until the given end time. It returns that cell's position or null. It loads no chunks:
     * unloaded stations and unloaded scan positions are skipped.
     */
    private static BlockPos reservePoliceCell(ServerPlayer player, BlockPos station, UUID caseId, long end) {
        ServerLevel level = player.serverLevel();
        if (station == null || !com.fenravan.iv.prison.PrisonGeometry.loaded(level, station)) return null;
        if (!(level.getBlockEntity(station) instanceof PoliceStationBlockEntity)) return null;
        PrisonCellManager m = PrisonCellManager.get(level);
        PrisonCellManager.PrisonData p = m.getPrisonAt(level, station);
        // A station not yet known to the manager is registered on the spot so its cells can be
        // numbered and reserved.
        if (p == null) p = m.getPrison(m.registerPrison(level, station, false, null, 0));
        // The intake and release points are recomputed on each call as a safe spot within 3 blocks
        // of the station, and release reuses the intake point.
        p.intakePos = com.fenravan.iv.prison.PrisonGeometry.safeNear(level, station, 3);
        p.releasePos = p.intakePos;
        // New cells are numbered after the highest existing number, so keys {1, 2, 5} give 6 and
        // an empty map gives 1.
        int next = p.cells.keySet().stream().mapToInt(Integer::intValue).max().orElse(0) + 1;
        // Scans a 37 by 7 by 37 box: 18 blocks each way horizontally, 2 below and 4 above the
        // station.
        for (BlockPos scan : BlockPos.betweenClosed(station.offset(-18,-2,-18), station.offset(18,4,18))) {
            if (!com.fenravan.iv.prison.PrisonGeometry.loaded(level, scan)) continue;
            BlockState s = level.getBlockState(scan);
            // Only the lower half of each cell door counts, so a two-block door is looked at once.
            if (!(s.getBlock() instanceof com.fenravan.iv.world.level.block.CellDoorBlock)
                    || s.getValue(com.fenravan.iv.world.level.block.CellDoorBlock.HALF) != net.minecraft.world.level.block.state.properties.DoubleBlockHalf.LOWER) continue;
            var r = com.fenravan.iv.prison.PrisonGeometry.inspect(level, scan);
            // Doors whose cell geometry fails inspection are never registered or reserved.
            if (!r.valid()) continue;
            // Doors already registered to another facility in this dimension are skipped.
            boolean foreign = false;
            // A door that a different facility in the same dimension has registered as its cell is
            // left to that facility.
            for (PrisonCellManager.PrisonData other : m.allPrisons()) {
                if (other.prisonId.equals(p.prisonId) || !other.dimension.equals(level.dimension())) continue;
                for (PrisonCellManager.CellData c : other.cells.values()) if (c.doorPos.equals(scan)) foreign = true;
            }
            if (foreign) continue;
            BlockPos door = scan.immutable();
            PrisonCellManager.CellData found = p.cells.values().stream()
                    .filter(c -> c.doorPos.equals(door)).findFirst().orElse(null);
            // An unregistered valid door becomes a new cell whose standing spot comes from the
            // inspected stand position.
            if (found == null) {
                int n = next++;
                m.registerCell(p.prisonId, n, com.fenravan.iv.prison.PrisonGeometry.block(r.stand()), door);
                found = p.cells.get(n);
            }
            // Occupied cells are skipped and the scan moves on to the next door.
            if (found == null || found.isOccupied()) continue;
            // The flag is set because inspect has just confirmed this cell's structure.
            found.structurallyValid = true;
            // Commit runs only when the reservation succeeds; if either step fails the scan moves
            // on to the next door, and on success the door is set through PrisonFacilityService
            // before returning.
            if (m.reserve(p.prisonId, found.cellNumber, player.getUUID(), player.getName().getString(), caseId, level)
                    && m.commitReservation(p.prisonId, found.cellNumber, player.getUUID(), caseId, end, level)) {
                com.fenravan.iv.prison.PrisonFacilityService.setDoor(level, door, false, true);
                return found.cellPos;
            }
        }
        return null;
    }

    // ======================== CITY PRISON ========================

    /** Overload that reuses the current case id, or a new one if none is stored. */
    public static void transferToPrison(ServerPlayer player, BlockPos prisonPos,
                                          BlockPos cellPos, long sentenceEndTime) {
        // With no stored record a fresh random case id is used.
        PrisonData current = store().get(player.getUUID());
        UUID caseId = current == null ? UUID.randomUUID() : current.caseId;
        transferToPrison(player, caseId, prisonPos, cellPos, sentenceEndTime);
    }

    public static void transferToPrison(ServerPlayer player, UUID caseId, BlockPos prisonPos,
                                          BlockPos cellPos, long sentenceEndTime) {
        // Only forwards a request to CustodyTransferService and stores no record itself; the
        // player is told when the request is not accepted.
        if (!com.fenravan.iv.prison.CustodyTransferService.requestExisting(
                player.serverLevel(), player.getUUID(), caseId, sentenceEndTime, prisonPos))
            player.sendSystemMessage(Component.literal("Haftaufnahme nicht bestätigt: Fall, Zuständigkeit oder freie Zelle prüfen."));
    }

    /**
     * Requests the transfer of a player for a given court case into a specific prison.
     */
    public static void imprisonPlayer(ServerLevel level, UUID playerId, UUID caseId,
                                       long sentenceEndTime, BlockPos prisonPos, BlockPos cellPos) {
        // Forwards the request for a possibly offline player; cellPos is not passed on and the
        // request result is discarded.
        if (level == null || playerId == null) return;
        com.fenravan.iv.prison.CustodyTransferService.requestExisting(level, playerId, caseId, sentenceEndTime, prisonPos);
    }

    /** Kompatibilitäts-API; nutzt die Overworld. */
    @Deprecated
    public static void imprisonPlayer(UUID playerId, UUID caseId, long sentenceEndTime,
                                       BlockPos prisonPos, BlockPos cellPos) {
        // Resolves the level as the overworld of the running server; with no server nothing
        // happens.
        MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
        if (s != null) imprisonPlayer(s.overworld(), playerId, caseId, sentenceEndTime, prisonPos, cellPos);
    }

    // ======================== RELEASE ========================

    /** Gibt den Spieler frei — auch für Offline-Spieler sicher. */
    public static void releasePlayer(UUID playerId) {
        // Phase one runs once per record: it picks a release point, frees the cell, tells the
        // prison controller to forget the intake and completes the prison part of the court
        // sentence. Phase two needs the player online: it restores the game mode, teleports to a
        // safe release point and removes the record. When the player is offline the record stays
        // pending, and restore or the tick check calls this again, skipping phase one.
        PrisonData d = store().get(playerId);
        if (d == null) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        // With a null or unknown dimension no facility work is done, but the record is still
        // flagged and can still be removed.
        ServerLevel facility = d.dimension == null ? null : server.getLevel(d.dimension);
        ServerPlayer p = server.getPlayerList().getPlayer(playerId);

        if (!d.releasePending) {
            d.releasePending = true;
            if (facility != null) {
                PrisonCellManager pcm = PrisonCellManager.get(facility);
                var prison = pcm.getPrisonForPrisoner(playerId);
                // Order of preference: the prison's release point if safe, then its intake point
                // if safe, otherwise null, after which a safe spot within 4 blocks of the facility
                // is tried.
                if (prison != null)
                    d.releasePos = com.fenravan.iv.prison.PrisonGeometry.safe(facility, prison.releasePos)
                        ? prison.releasePos : (com.fenravan.iv.prison.PrisonGeometry.safe(facility, prison.intakePos) ? prison.intakePos : null);
                if (d.releasePos == null && d.facilityPos != null)
                    d.releasePos = com.fenravan.iv.prison.PrisonGeometry.safeNear(facility, d.facilityPos, 4);
                pcm.releasePrisoner(playerId, facility);
                // The controller is only touched when its chunk is loaded and it really is a
                // prison block entity.
                if (d.facilityPos != null && com.fenravan.iv.prison.PrisonGeometry.loaded(facility, d.facilityPos)
                        && facility.getBlockEntity(d.facilityPos) instanceof com.fenravan.iv.world.level.block.entity.PrisonBlockEntity be)
                    be.forgetIntake(playerId);
                if (d.caseId != null) {
                    var c = com.fenravan.iv.court.CourtManager.get(facility).getCase(d.caseId);
                    // Only a case with a sentence has its prison component completed, stamped with
                    // the facility's current game time.
                    if (c != null && c.hasSentence()) {
                        c.getSentence().completePrisonComponent(facility.getGameTime());
                        com.fenravan.iv.court.CourtManager.get(facility).setDirty();
                    }
                }
            }
            markChanged();
        }
        // Offline players stop here; their record stays stored with releasePending set.
        if (p == null) return;
        // Runs only when no safe release point is stored and the facility chunk is loaded.
        if (facility != null && !com.fenravan.iv.prison.PrisonGeometry.safe(facility, d.releasePos)
                && d.facilityPos != null && com.fenravan.iv.prison.PrisonGeometry.loaded(facility, d.facilityPos)) {
            // Kein sicherer Entlassungspunkt gespeichert: beim Prison-Controller die
            // Anlage neu vermessen, sonst einen sicheren Punkt nahe der Anlage suchen.
            if (facility.getBlockEntity(d.facilityPos) instanceof com.fenravan.iv.world.level.block.entity.PrisonBlockEntity be) {
                PrisonCellManager.PrisonData survey = com.fenravan.iv.prison.PrisonFacilityService.survey(facility, be, true);
                d.releasePos = com.fenravan.iv.prison.PrisonGeometry.safe(facility, survey.releasePos)
                        ? survey.releasePos : survey.intakePos;
            } else {
                d.releasePos = com.fenravan.iv.prison.PrisonGeometry.safeNear(facility, d.facilityPos, 4);
            }
            markChanged();
        }
        // Falls back to SURVIVAL when no previous mode was stored.
        p.setGameMode(d.previousGameType != null ? d.previousGameType : GameType.SURVIVAL);
        boolean moved = false;
        if (facility != null && com.fenravan.iv.prison.PrisonGeometry.safe(facility, d.releasePos)) {
            p.stopRiding();
            p.teleportTo(facility, d.releasePos.getX() + 0.5, d.releasePos.getY(), d.releasePos.getZ() + 0.5,
                    p.getYRot(), 0);
            moved = true;
        }
        // The record is kept only when the player could not be teleported, has a stored cell and
        // stands closer than 8 blocks to it; a player still in the cell stays pending and is
        // retried on later calls. A player 10 blocks away or teleported is released at once.
        if (moved || d.cellPos == null || !p.blockPosition().closerThan(d.cellPos, 8.0)) {
            store().remove(playerId);
            markChanged();
            p.sendSystemMessage(Component.translatable("prison.sentence_complete"));
            com.fenravan.iv.prison.CustodyTransferService.announceRelease(
                    p.serverLevel(), playerId, true, p.getName().getString(), p.blockPosition());
        }
    }

    /**
     * Schließt die physische Haftaufnahme ab. Erfordert, dass Anlage, Zelle und Fall
     * mit der festgeschriebenen Zellenreservierung übereinstimmen.
     */
    public static void completeIntake(net.minecraft.server.level.ServerPlayer player, UUID caseId,
                                       BlockPos facility, BlockPos cell, long end) {
        // Accepts admission only when the player's reserved cell, the facility, the case and a
        // safe cell position all match the committed reservation; otherwise it throws and stores
        // nothing. On success it replaces any record with a CITY_PRISON record and sets SURVIVAL.
        PrisonCellManager pcm = PrisonCellManager.get(player.serverLevel());
        var reservation = pcm.getCellForPrisoner(player.getUUID());
        var prison = pcm.getPrisonForPrisoner(player.getUUID());
        if (reservation == null || prison == null || !cell.equals(reservation.cellPos)
                || !facility.equals(prison.prisonPos) || !caseId.equals(reservation.reservationCase)
                || !com.fenravan.iv.prison.PrisonGeometry.safe(player.serverLevel(), cell))
            throw new IllegalStateException("Physical admission requires the committed cell");
        PrisonData prev = store().get(player.getUUID());
        PrisonData d = new PrisonData(caseId, end, facility, cell,
                DetentionType.CITY_PRISON, player.serverLevel().dimension());
        // Keeps the mode from before the earlier detention, as in detainAtPoliceStation.
        d.previousGameType = prev != null ? prev.previousGameType : player.gameMode.getGameModeForPlayer();
        store().put(player.getUUID(), d);
        markChanged();
        player.setGameMode(GameType.SURVIVAL);
    }

    // ======================== QUERIES ========================

    public static boolean isImprisoned(UUID playerId) {
        // Pending records count as released, so a player awaiting teleport-out is no longer
        // imprisoned here.
        PrisonData d = store().get(playerId);
        return d != null && !d.releasePending;
    }

    public static boolean isInPoliceCustody(UUID playerId) {
        PrisonData d = store().get(playerId);
        return d != null && !d.releasePending && d.type == DetentionType.POLICE_CUSTODY;
    }

    public static boolean isInCityPrison(UUID playerId) {
        PrisonData d = store().get(playerId);
        return d != null && !d.releasePending && d.type == DetentionType.CITY_PRISON;
    }

    public static PrisonData getPrisonData(UUID playerId) {
        return store().get(playerId);
    }

    /**
     * Only lengthens a sentence: an earlier or equal end time changes nothing yet still returns
     * true, and false means there is no active record. The cell reservation is extended through
     * the overworld's PrisonCellManager.
     */
    public static boolean extendExistingSentence(UUID playerId, long sentenceEndTime) {
        PrisonData data = store().get(playerId);
        if (data == null || data.releasePending) return false;
        if (sentenceEndTime > data.sentenceEndTime) {
            data.sentenceEndTime = sentenceEndTime;
            MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
            if (s != null) com.fenravan.iv.prison.PrisonCellManager.get(s.overworld())
                    .extendReservation(playerId, sentenceEndTime);
            markChanged();
        }
        return true;
    }

    /**
     * A record whose dimension is null or not a loaded server level counts as still serving, so
     * the time check applies only when the facility level resolves.
     */
    public static boolean isPlayerServingSentence(ServerLevel level, UUID playerId) {
        PrisonData d = store().get(playerId);
        if (d == null || d.releasePending) return false;
        ServerLevel facility = d.dimension == null ? null : level.getServer().getLevel(d.dimension);
        return facility == null || facility.getGameTime() < d.sentenceEndTime;
    }

    /**
     * Measures against the facility's clock when it resolves, otherwise against the caller's
     * level, and clamps at zero.
     */
    public static long getRemainingTicks(ServerLevel level, UUID playerId) {
        PrisonData d = store().get(playerId);
        if (d == null || d.releasePending) return 0;
        ServerLevel facility = d.dimension == null ? null : level.getServer().getLevel(d.dimension);
        return Math.max(0, d.sentenceEndTime - (facility != null ? facility : level).getGameTime());
    }

    public static String getFormattedRemainingTime(ServerLevel level, UUID playerId) {
        long ticks = getRemainingTicks(level, playerId);
        // With 24000 ticks per day and 1000 per hour, 50000 ticks give 2 days and a 2000-tick
        // remainder, shown as "2d 2h"; 900 ticks give "0h".
        long days = ticks / 24000L;
        long hours = (ticks % 24000L) / 1000L;
        if (days > 0) return days + "d " + hours + "h";
        return hours + "h";
    }

    public static List<UUID> getPlayersInPoliceCustody() {
        List<UUID> result = new ArrayList<>();
        for (var e : store().entrySet())
            if (!e.getValue().releasePending && e.getValue().type == DetentionType.POLICE_CUSTODY)
                result.add(e.getKey());
        return result;
    }

    public static List<UUID> getDetaineesAt(ServerLevel level, BlockPos facilityPos) {
        List<UUID> result = new ArrayList<>();
        if (level == null || facilityPos == null) return result;
        // Matches both facility position and dimension, so records without a dimension are never
        // listed.
        for (var e : store().entrySet())
            if (!e.getValue().releasePending && e.getValue().isAt(level, facilityPos))
                result.add(e.getKey());
        return result;
    }

    @Deprecated
    public static List<UUID> getDetaineesAt(BlockPos facilityPos) {
        // Uses the overworld; with no server the result is an empty list.
        MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
        return s == null ? new ArrayList<>() : getDetaineesAt(s.overworld(), facilityPos);
    }

    public static List<UUID> getPlayersInCityPrison() {
        List<UUID> result = new ArrayList<>();
        for (var e : store().entrySet())
            if (!e.getValue().releasePending && e.getValue().type == DetentionType.CITY_PRISON)
                result.add(e.getKey());
        return result;
    }

    // ======================== ARREST API ========================

    /**
     * Arrests a player by a police officer (guard) and puts them into police custody
     * for three days at the arrest position.
     */
    public static void arrestPlayer(net.minecraft.server.level.ServerPlayer player,
                                     net.minecraft.server.level.ServerLevel level,
                                     String officerName) {
        // The player's own position is passed as the station, so unless a police station block
        // entity stands there no cell is reserved and the standing spot of the first valid cell
        // door nearby is used instead. The arrest message is sent even when an active record makes
        // detention return early.
        BlockPos cellPos = findNearestCellDoor(level, player.blockPosition());
        detainAtPoliceStation(player, UUID.randomUUID(), player.blockPosition(), cellPos, 3);
        player.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                "§c[Polizei] Du wurdest von " + officerName + " festgenommen!"));
    }

    /**
     * Direct booking path into a police station. Returns the reserved cell position,
     * or null if the player is in another level or no cell at this station was assigned.
     */
    public static BlockPos bookIntoStation(net.minecraft.server.level.ServerPlayer player,
                                           net.minecraft.server.level.ServerLevel level,
                                           BlockPos stationPos,
                                           java.util.UUID caseId,
                                           int days) {
        // Compares level instances; a player in another level gets null without any detention.
        if (player.serverLevel() != level) return null;
        detainAtPoliceStation(player, caseId != null ? caseId : java.util.UUID.randomUUID(),
                stationPos, null, days);
        PrisonData data = getPrisonData(player.getUUID());
        // Returns the cell only when the stored record belongs to this station in this level, and
        // that cell may be null.
        return data != null && data.isAt(level, stationPos) ? data.cellPos : null;
    }

    /**
     * Returns the standing position of the first structurally valid cell door
     * found around the given position, or null if there is none.
     */
    private static BlockPos findNearestCellDoor(net.minecraft.server.level.ServerLevel level,
                                                BlockPos center) {
        // Scans 16 blocks each way horizontally, 2 below and 4 above, and returns the first valid
        // door in the box's scan order, not the closest by distance.
        for (BlockPos p : BlockPos.betweenClosed(center.offset(-16, -2, -16), center.offset(16, 4, 16))) {
            if (!PrisonGeometry.loaded(level, p)) continue;
            BlockState s = level.getBlockState(p);
            if (!(s.getBlock() instanceof CellDoorBlock) || s.getValue(CellDoorBlock.HALF) != DoubleBlockHalf.LOWER) continue;
            CellGeometry.Result r = PrisonGeometry.inspect(level, p);
            if (r.valid()) return PrisonGeometry.block(r.stand());
        }
        return null;
    }

    // ======================== EVENTS ========================

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Re-applies detention on login so a player who logged out in custody is put back or
        // released.
        if (event.getEntity() instanceof ServerPlayer p) restore(p);
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // Respawning would otherwise leave a prisoner at their spawn point outside the cell.
        if (event.getEntity() instanceof ServerPlayer p) restore(p);
    }

    @SubscribeEvent
    public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Pulls a prisoner who changed dimension back to the cell's level.
        if (event.getEntity() instanceof ServerPlayer p) restore(p);
    }

    /**
     * Finishes pending releases, fills in missing dimensions, releases expired sentences after
     * applying any pending verdict, and otherwise restores the detention game mode and moves the
     * player back into a safe cell.
     */
    private static void restore(ServerPlayer player) {
        PrisonData d = store().get(player.getUUID());
        if (d == null) return;
        if (d.releasePending) {
            releasePlayer(player.getUUID());
            return;
        }

        // The dimension is written back even when it stays null, so that lookup is attempted again
        // on the next restore.
        if (d.dimension == null) {
            // Alte Datensätze ohne Dimension: nur eine eindeutig gefundene Anlage
            // übernehmen. Bei Mehrdeutigkeit bleibt die Dimension leer.
            d.dimension = resolveLegacyFacilityDimension(player, d);
            markChanged();
        }
        ServerLevel facility = d.dimension == null ? null : player.getServer().getLevel(d.dimension);
        // An expired custody may turn into a queued prison transfer before release.
        if (facility != null && facility.getGameTime() >= d.sentenceEndTime) {
            enforcePendingVerdictOnExpiry(facility, player.getUUID());
            releasePlayer(player.getUUID());
            return;
        }

        player.setGameMode(d.type == DetentionType.POLICE_CUSTODY ? GameType.ADVENTURE : GameType.SURVIVAL);
        if (facility != null && com.fenravan.iv.prison.PrisonGeometry.safe(facility, d.cellPos)) {
            // Teleports only from another level or from more than 2 blocks away, since distSqr
            // above 4 means beyond 2 blocks.
            if (player.serverLevel() != facility || player.blockPosition().distSqr(d.cellPos) > 4) {
                player.stopRiding();
                player.teleportTo(facility, d.cellPos.getX() + 0.5, d.cellPos.getY(),
                        d.cellPos.getZ() + 0.5, player.getYRot(), 0);
            }
        } else {
            // An unsafe or unloaded cell is never a teleport target; the player stays put and is
            // told.
            player.sendSystemMessage(Component.literal("Die gespeicherte Zelle ist nicht geladen oder nicht sicher. Kein Teleport in Tür, Bett oder Wand."));
        }
    }

    /**
     * Returns a dimension only when exactly one level has the expected facility block entity at
     * the stored position in an already loaded chunk; none or several give null.
     */
    private static ResourceKey<Level> resolveLegacyFacilityDimension(ServerPlayer player, PrisonData d) {
        if (player == null || d == null || d.facilityPos == null) return null;
        ResourceKey<Level> match = null;
        for (ServerLevel candidate : player.getServer().getAllLevels()) {
            // Nur bereits geladene Chunks lesen; es werden keine Chunks geladen.
            BlockPos pos = d.facilityPos;
            // Shifting by 4 turns block coordinates into chunk coordinates; getChunkNow returns
            // null for a chunk that is not loaded instead of loading it.
            if (candidate.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null) continue;
            var be = candidate.getBlockEntity(pos);
            boolean expectedFacility = d.type == DetentionType.POLICE_CUSTODY
                    ? be instanceof PoliceStationBlockEntity
                    : be instanceof PrisonBlockEntity;
            if (!expectedFacility) continue;
            // A second match makes the answer ambiguous, so null is returned.
            if (match != null) return null;
            match = candidate.dimension();
        }
        return match;
    }

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (event.getLevel().isClientSide()) return;
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Only city prisoners are blocked here; custody relies on ADVENTURE mode.
        if (isInCityPrison(player.getUUID()) && isPlayerServingSentence(level, player.getUUID())) {
            event.setCanceled(true);
            player.displayClientMessage(Component.translatable("prison.cannot_break_blocks"), true);
            alertGuards(level, player, "prison.escape_attempt");
        }
    }

    private static void alertGuards(ServerLevel level, ServerPlayer prisoner, String msgKey) {
        // Looks for guarding soldiers in the prisoner's block box grown by 20 in every direction;
        // with none in range nothing happens.
        java.util.List<com.fenravan.iv.world.entity.BaseSoldierEntity> guards =
            level.getEntitiesOfClass(com.fenravan.iv.world.entity.BaseSoldierEntity.class,
                new net.minecraft.world.phys.AABB(prisoner.blockPosition()).inflate(20.0), BaseSoldierEntity::isGuarding);
        // Only the first guarding soldier in range reacts.
        for (var guard : guards) {
            // 100 ticks are 5 seconds of slowness with amplifier 4 (level V) and of weakness with
            // amplifier 2 (level III), plus 2 seconds of blindness.
            prisoner.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 100, 4));
            prisoner.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 2));
            prisoner.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 40, 0));
            // Chooses the German or English line from the speech system's language setting.
            com.fenravan.iv.tts.CitizenSpeechSystem.speakToPlayer(guard, guard.getSoldierName(),
                    com.fenravan.iv.tts.CitizenSpeechSystem.isGerman() ?
                            "Ausbruchsversuch! Zurück in die Zelle!" : "Escape attempt! Back to your cell!", prisoner);
            PrisonData d = getPrisonData(prisoner.getUUID());
            if (d != null && d.cellPos != null) {
                ServerLevel facility = d.dimension != null ? prisoner.getServer().getLevel(d.dimension) : null;
                // The prisoner is returned to the cell only when its level resolves and the
                // position is safe.
                if (facility != null && com.fenravan.iv.prison.PrisonGeometry.safe(facility, d.cellPos)) {
                    prisoner.teleportTo(facility, d.cellPos.getX() + 0.5,
                            d.cellPos.getY(), d.cellPos.getZ() + 0.5, prisoner.getYRot(), prisoner.getXRot());
                }
            }
            break;
        }
    }

    @SubscribeEvent
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (event.getLevel().isClientSide()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;

        // Same condition as breaking: only city prisoners whose sentence is still running.
        if (isInCityPrison(player.getUUID()) && isPlayerServingSentence(level, player.getUUID())) {
            event.setCanceled(true);
            player.displayClientMessage(Component.translatable("prison.cannot_place_blocks"), true);
        }
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.getLevel().isClientSide()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;

        // Applies to custody and prison alike, since only the serving-sentence check is made.
        if (!isPlayerServingSentence(level, player.getUUID())) return;

        BlockPos pos = event.getPos();
        BlockState state = level.getBlockState(pos);
        Block block = state.getBlock();

        PrisonData detention = getPrisonData(player.getUUID());
        // A block counts as the player's own only when the player's assigned cell, re-inspected
        // from its door, is valid and contains the clicked position, and the record is in this
        // level; every other click is cancelled without a message.
        PrisonCellManager.CellData assigned = PrisonCellManager.get(level).getCellForPrisoner(player.getUUID());
        boolean own = false;
        if (detention != null && detention.isInDimension(level) && assigned != null) {
            var inspected = com.fenravan.iv.prison.PrisonGeometry.inspect(level, assigned.doorPos);
            own = inspected.valid() && inspected.interior().contains(com.fenravan.iv.prison.PrisonGeometry.pos(pos));
        }
        if (!own) {
            event.setCanceled(true);
            return;
        }
        // Inside their own cell players may still use beds, toilet, sink, chairs, chests and
        // barrels.
        if (block instanceof BedBlock) return;
        if (block == com.fenravan.iv.registry.ModBlocks.TOILET.get()) return;
        if (block == com.fenravan.iv.registry.ModBlocks.SINK.get()) return;
        if (block == com.fenravan.iv.registry.ModBlocks.CHAIR.get() ||
                block == com.fenravan.iv.registry.ModBlocks.OFFICE_CHAIR.get() ||
                block == com.fenravan.iv.registry.ModBlocks.RESTAURANT_CHAIR.get()) return;
        if (block instanceof ChestBlock || block instanceof BarrelBlock) return;

        // Doors, including cell doors, stay shut even inside the player's own cell.
        if (block instanceof DoorBlock || block == com.fenravan.iv.registry.ModBlocks.CELL_DOOR.get()) {
            event.setCanceled(true);
            player.displayClientMessage(Component.translatable("prison.cannot_open_doors"), true);
            return;
        }

        event.setCanceled(true);
        player.displayClientMessage(Component.translatable("prison.cannot_interact"), true);
    }

    @SubscribeEvent
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (event.getLevel().isClientSide()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Cancelling the left click stops city prisoners from even starting to mine.
        if (isInCityPrison(player.getUUID()) && isPlayerServingSentence(level, player.getUUID())) {
            event.setCanceled(true);
        }
    }

    // Called from server tick to check if any imprisoned player's sentence is over
    public static void checkAndReleasePlayers(ServerLevel level) {
        // Releases every record whose sentence has ended by this level's clock. Pending releases
        // are retried on each call, whatever their dimension; records without a dimension are
        // checked only on the overworld. The entries are copied first because releasePlayer
        // removes entries from the store.
        long currentTime = level.getGameTime();
        List<UUID> toRelease = new ArrayList<>();
        for (var entry : new ArrayList<>(store().entrySet())) {
            if (entry.getValue().releasePending) { releasePlayer(entry.getKey()); continue; }
            ResourceKey<Level> dimension = entry.getValue().dimension;
            if (dimension != null && !dimension.equals(level.dimension())) continue;
            if (dimension == null && !Level.OVERWORLD.equals(level.dimension())) continue;
            if (currentTime >= entry.getValue().sentenceEndTime) {
                toRelease.add(entry.getKey());
            }
        }
        for (UUID id : toRelease) {
            // A pending owner-confirmation verdict is applied before the release.
            if (!enforcePendingVerdictOnExpiry(level, id)) releasePlayer(id);
        }
    }

    /**
     * Wenn eine Polizeihaftzeit abgelaufen ist und der Fall noch auf die Bestätigung
     * des Stadtbesitzers wartet, wird die vorgesehene Haftzeit übernommen und bei
     * mehr als null Tagen eine Überstellung eingereiht.
     */
    private static boolean enforcePendingVerdictOnExpiry(ServerLevel level, UUID playerId) {
        // Acts only on police custody records with a case whose court case is waiting for the city
        // owner's confirmation.
        PrisonData data = store().get(playerId);
        if (data == null || data.type != DetentionType.POLICE_CUSTODY || data.caseId == null) return false;
        var manager = com.fenravan.iv.citycourt.CityCourtManager.get(level);
        var courtCase = manager.getCase(data.caseId);
        if (courtCase == null || !courtCase.isAwaitingOwnerConfirmation()) return false;
        int days = courtCase.getPendingPrisonDays();
        // The case is resolved with the pending number of prison days.
        courtCase.resolveOwnerConfirmation(days);
        manager.setDirty();
        if (days > 0) {
            // The custody facility is preferred; without one the court's position is used.
            BlockPos facility = data.facilityPos != null ? data.facilityPos
                    : BlockPos.of(courtCase.getCourtPos());
            // The prison time is passed in ticks, so 4 days become 96000.
            com.fenravan.iv.prison.CustodyTransferService.enqueue(level, courtCase.getCaseId(), playerId,
                    true, courtCase.getDefendantName(), facility, null, courtCase.getCityOwnerUUID(),
                    null, days * 24000L, courtCase.getCrimeDescription(), 300);
        }
        return false;
    }
}
