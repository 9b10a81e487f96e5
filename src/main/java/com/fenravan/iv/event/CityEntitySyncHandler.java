/*
 * Sends map-viewing players the positions and kinds of nearby workers and soldiers. Players are
 * marked as having the map open through setMapOpen. Each syncEntityPositions call for a level
 * picks one such player in that level in round-robin order. It asks that player's
 * ChunkBudgetIterator for up to 32 chunk keys and collects the live workers, then soldiers, in
 * those chunks into static arrays shared by all calls. It then sends trimmed copies in a single
 * packet. The shared arrays are overwritten by every call, so a call's data is copied into the
 * packet before the next call starts.
 */
package com.fenravan.iv.event;

import com.fenravan.iv.client.minimap.MapEntityTracker;
import com.fenravan.iv.net.s2c.map.CityEntityPositionSyncS2C;
import com.fenravan.iv.registry.SoldierRegistry;
import com.fenravan.iv.registry.WorkerRegistry;
import com.fenravan.iv.world.entity.AutoSorterEntity;
import com.fenravan.iv.world.entity.BankerEntity;
import com.fenravan.iv.world.entity.BaseSoldierEntity;
import com.fenravan.iv.world.entity.BaseWorkerEntity;
import com.fenravan.iv.world.entity.BuilderEntity;
import com.fenravan.iv.world.entity.CitizenEntity;
import com.fenravan.iv.world.entity.CrossbowmanEntity;
import com.fenravan.iv.world.entity.FarmerEntity;
import com.fenravan.iv.world.entity.FirefighterEntity;
import com.fenravan.iv.world.entity.LumberjackEntity;
import com.fenravan.iv.world.entity.MinerEntity;
import com.fenravan.iv.world.entity.PirateEntity;
import com.fenravan.iv.world.entity.PoliceOfficerEntity;
import com.fenravan.iv.world.entity.PostmanEntity;
import com.fenravan.iv.world.entity.RancherEntity;
import com.fenravan.iv.world.entity.ScholarEntity;
import com.fenravan.iv.world.entity.TailorEntity;
import com.fenravan.iv.world.entity.TransporterEntity;
import com.fenravan.iv.world.entity.WaterPurifierEntity;
import com.fenravan.iv.world.entity.court.JudgeEntity;
import com.fenravan.iv.world.entity.court.JuryEntity;
import com.fenravan.iv.world.entity.court.LawyerEntity;
import com.fenravan.iv.world.entity.court.ProsecutorEntity;
import com.fenravan.iv.world.entity.hero.HeroEntity;
import com.fenravan.iv.world.entity.medical.DoctorEntity;
import com.fenravan.iv.world.entity.medical.NurseEntity;
import com.fenravan.iv.world.entity.medical.ParamedicEntity;
import com.fenravan.iv.world.entity.medical.PharmacistEntity;
import com.fenravan.iv.world.entity.restaurant.ChefEntity;
import com.fenravan.iv.world.entity.restaurant.WaiterEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server-side handler that sends city entity positions to players
 * with the city map open. Uses chunk-based registry queries instead of a full entity scan.
 *
 * <p>Performance: Uses budget-based chunk scanning (32 chunks per sync) and
 * serves one map-open player per sync call, rotating through them.</p>
 *
 * <p>GC optimization: Reuses static arrays across calls to avoid allocation
 * pressure.</p>
 */
public class CityEntitySyncHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(CityEntitySyncHandler.class);

    // ═══════════════════════════════════════════════════════════════
    // Map-open player tracking (lightweight: only store UUIDs)
    // ═══════════════════════════════════════════════════════════════

    private static final Set<UUID> playersWithMapOpen =
        ConcurrentHashMap.newKeySet();

    /**
     * Opening keeps any existing iterator, so closing is what resets scan progress: closing drops
     * the iterator, and the next open starts a fresh one.
     */
    public static void setMapOpen(UUID playerId, boolean open) {
        if (open) {
            playersWithMapOpen.add(playerId);
            playerIterators.computeIfAbsent(playerId, ChunkBudgetIterator::new);
        } else {
            playersWithMapOpen.remove(playerId);
            playerIterators.remove(playerId);
        }
    }

    /**
     * Has the same effect as setMapOpen(playerId, false), clearing both the open flag and the scan
     * iterator.
     */
    public static void removePlayer(UUID playerId) {
        playersWithMapOpen.remove(playerId);
        playerIterators.remove(playerId);
    }

    public static boolean isMapOpen(UUID playerId) {
        return playersWithMapOpen.contains(playerId);
    }

    // ═══════════════════════════════════════════════════════════════
    // Entity sync
    // ═══════════════════════════════════════════════════════════════

    private static final int MAX_ENTITIES_PER_PACKET = 512;
    /**
     * Kept per level, so rotation in one level does not move the starting point in another.
     */
    private static final Map<ServerLevel, Integer> staggerOffsets = new WeakHashMap<>();

    // Per-player chunk-budget iterators for fair scan scheduling
    private static final Map<UUID, ChunkBudgetIterator> playerIterators =
        new ConcurrentHashMap<>();
    /**
     * The chunk batch buffer is sized from this budget, so nextBatch can hand out no more keys per
     * call than it holds.
     */
    private static final int CHUNKS_PER_SYNC_BUDGET = 32;

    // Reusable chunk batch buffer
    private static long[] chunkBatchBuffer = new long[CHUNKS_PER_SYNC_BUDGET];

    // Reusable position/type arrays — avoids per-sync allocation pressure
    private static double[] reusableX = new double[256];
    /**
     * The three arrays start at 256 entries and are grown together by ensureCapacity up to
     * MAX_ENTITIES_PER_PACKET (512), so an index valid for one is valid for all.
     */
    private static double[] reusableZ = new double[256];
    private static int[] reusableTypes = new int[256];

    /**
     * Serves at most one player per call: players in other levels or offline are skipped, and an
     * empty result sends nothing.
     */
    public static void syncEntityPositions(ServerLevel level) {
        if (playersWithMapOpen.isEmpty()) return;

        // Collect eligible players for this level — only those whose map is open
        List<ServerPlayer> mapPlayers = new ArrayList<>();
        // The open-map set holds players from every level, so only players who are online and
        // standing in this level qualify.
        for (var id : playersWithMapOpen) {
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
            if (p != null && p.level() == level) mapPlayers.add(p);
        }
        if (mapPlayers.isEmpty()) return;

        // Rotate through players
        int staggerOffset = staggerOffsets.getOrDefault(level, 0) % mapPlayers.size();
        // The stored offset is reduced modulo the current player count when read, so it stays
        // valid when players leave. With a stored 5 and 3 players, 5 % 3 = 2 picks the third
        // player, 3 is stored, and the next call reads 3 % 3 = 0.
        ServerPlayer targetPlayer = mapPlayers.get(staggerOffset);
        // The offset advances before gathering, so a player whose sync throws does not block the
        // rotation.
        staggerOffsets.put(level, staggerOffset + 1);

        try {
            int count = gatherCityEntities(level, targetPlayer);
            // Zero means no chunks were handed out or none held a live worker or soldier, and no
            // packet is sent. Otherwise the arrays are copied to exactly count entries, so the
            // packet holds its own data and not the reusable arrays the next call overwrites.
            if (count == 0) return;

            // Trim arrays to actual count for the packet
            PacketDistributor.sendToPlayer(targetPlayer,
                    new CityEntityPositionSyncS2C(
                            count,
                            Arrays.copyOf(reusableX, count),
                            Arrays.copyOf(reusableZ, count),
                            Arrays.copyOf(reusableTypes, count)));
        } catch (Exception e) {
            // Only the exception message is logged, without a stack trace.
            LOGGER.error("City entity sync error for player {}: {}", targetPlayer.getUUID(), e.getMessage());
        }
    }

    /**
     * Gathers city entity positions using budget-based chunk scanning,
     * from the next batch of chunks handed out by the player's iterator.
     */
    private static int gatherCityEntities(ServerLevel level, ServerPlayer player) {
        UUID playerId = player.getUUID();
        int count = 0;

        // Get or create per-player iterator
        ChunkBudgetIterator iterator = playerIterators.get(playerId);
        // Iterators are normally created in setMapOpen, so this creates one only for a player who
        // has none at this point.
        if (iterator == null) {
            iterator = new ChunkBudgetIterator(playerId);
            playerIterators.put(playerId, iterator);
        }

        // The level's game time is handed to nextBatch as the current tick.
        long currentTick = level.getGameTime();

        // Get next batch of chunks with budget
        int chunkCount = iterator.nextBatch(chunkBatchBuffer, CHUNKS_PER_SYNC_BUDGET, currentTick);
        // With no chunks in this batch nothing is gathered and no packet follows.
        if (chunkCount == 0) return 0;

        // Pass 1: Workers
        var workerReg = WorkerRegistry.getInstance();
        // Workers fill the arrays first and soldiers get only the room left. Once count reaches
        // 512, both loops stop, so in a crowded batch soldiers can be missing from the packet.
        for (int i = 0; i < chunkCount && count < MAX_ENTITIES_PER_PACKET; i++) {
            count = gatherWorkersFromChunk(level, workerReg, chunkBatchBuffer[i], count);
        }

        // Pass 2: Soldiers
        var soldierReg = SoldierRegistry.getInstance();
        for (int i = 0; i < chunkCount && count < MAX_ENTITIES_PER_PACKET; i++) {
            count = gatherSoldiersFromChunk(level, soldierReg, chunkBatchBuffer[i], count);
        }

        return count;
    }

    /**
     * Takes the running count as the next free index into the shared arrays and returns the new
     * count. It queries the registry for the single chunk decoded from the packed key, with a
     * radius argument of 0.
     */
    private static int gatherWorkersFromChunk(ServerLevel level,
                                               WorkerRegistry registry,
                                               long chunkLong, int count) {
        ChunkPos chunk = new ChunkPos(chunkLong);
        List<BaseWorkerEntity> workers =
            registry.getWorkersInChunkRadius(level, chunk, 0);

        for (var worker : workers) {
            if (count >= MAX_ENTITIES_PER_PACKET) break;
            // Removed or dead workers still returned by the registry are skipped and use no slot.
            if (worker.isRemoved() || !worker.isAlive()) continue;

            // Grows the arrays first when count has reached their current length.
            ensureCapacity(count);
            reusableX[count] = worker.getX();
            reusableZ[count] = worker.getZ();
            reusableTypes[count] = classifyWorkerOrdinal(worker);
            count++;
        }
        return count;
    }

    /**
     * Same scheme as gatherWorkersFromChunk, but reads from the soldier registry and classifies
     * with classifySoldierOrdinal.
     */
    private static int gatherSoldiersFromChunk(ServerLevel level,
                                                SoldierRegistry registry,
                                                long chunkLong, int count) {
        ChunkPos chunk = new ChunkPos(chunkLong);
        List<BaseSoldierEntity> soldiers =
            registry.getSoldiersInChunkRadius(level, chunk, 0);

        for (var soldier : soldiers) {
            if (count >= MAX_ENTITIES_PER_PACKET) break;
            // Removed or dead soldiers are skipped the same way.
            if (soldier.isRemoved() || !soldier.isAlive()) continue;

            ensureCapacity(count);
            reusableX[count] = soldier.getX();
            reusableZ[count] = soldier.getZ();
            reusableTypes[count] = classifySoldierOrdinal(soldier);
            count++;
        }
        return count;
    }

    /**
     * Doubles the arrays when the index reaches their length, capped at 512. For example, index
     * 256 with length 256 gives min(512, 512) = 512. Callers stop at count 512, so the index never
     * goes past 511 and one doubling from 256 is the most ever needed.
     */
    private static void ensureCapacity(int neededIndex) {
        if (neededIndex < reusableX.length) return;

        int newSize = Math.min(reusableX.length * 2, MAX_ENTITIES_PER_PACKET);
        reusableX = Arrays.copyOf(reusableX, newSize);
        reusableZ = Arrays.copyOf(reusableZ, newSize);
        reusableTypes = Arrays.copyOf(reusableTypes, newSize);
    }

    /**
     * Returns the ordinal of the first matching instanceof check, so the check order decides the
     * result for any type that matches several. The client reads this number as a
     * TrackedEntityType ordinal, so both sides need the same enum order.
     */
    private static int classifyWorkerOrdinal(BaseWorkerEntity entity) {
        if (entity instanceof CitizenEntity)
            return MapEntityTracker.TrackedEntityType.CITIZEN.ordinal();
        if (entity instanceof FarmerEntity)
            return MapEntityTracker.TrackedEntityType.FARMER.ordinal();
        if (entity instanceof MinerEntity)
            return MapEntityTracker.TrackedEntityType.MINER.ordinal();
        if (entity instanceof LumberjackEntity)
            return MapEntityTracker.TrackedEntityType.LUMBERJACK.ordinal();
        if (entity instanceof RancherEntity)
            return MapEntityTracker.TrackedEntityType.RANCHER.ordinal();
        if (entity instanceof BuilderEntity)
            return MapEntityTracker.TrackedEntityType.BUILDER.ordinal();
        if (entity instanceof TransporterEntity)
            return MapEntityTracker.TrackedEntityType.TRANSPORTER.ordinal();
        if (entity instanceof AutoSorterEntity)
            return MapEntityTracker.TrackedEntityType.AUTO_SORTER.ordinal();
        if (entity instanceof PostmanEntity)
            return MapEntityTracker.TrackedEntityType.POSTMAN.ordinal();
        if (entity instanceof WaterPurifierEntity)
            return MapEntityTracker.TrackedEntityType.WATER_PURIFIER.ordinal();
        if (entity instanceof PirateEntity)
            return MapEntityTracker.TrackedEntityType.PIRATE.ordinal();
        if (entity instanceof BankerEntity)
            return MapEntityTracker.TrackedEntityType.BANKER.ordinal();
        if (entity instanceof ScholarEntity)
            return MapEntityTracker.TrackedEntityType.SCHOLAR.ordinal();
        if (entity instanceof PoliceOfficerEntity)
            return MapEntityTracker.TrackedEntityType.POLICE_OFFICER.ordinal();
        if (entity instanceof FirefighterEntity)
            return MapEntityTracker.TrackedEntityType.FIREFIGHTER.ordinal();
        if (entity instanceof TailorEntity)
            return MapEntityTracker.TrackedEntityType.TAILOR.ordinal();
        // Medical professions
        if (entity instanceof DoctorEntity)
            return MapEntityTracker.TrackedEntityType.DOCTOR.ordinal();
        if (entity instanceof NurseEntity)
            return MapEntityTracker.TrackedEntityType.NURSE.ordinal();
        if (entity instanceof PharmacistEntity)
            return MapEntityTracker.TrackedEntityType.PHARMACIST.ordinal();
        if (entity instanceof ParamedicEntity)
            return MapEntityTracker.TrackedEntityType.PARAMEDIC.ordinal();
        // Restaurant professions
        if (entity instanceof ChefEntity)
            return MapEntityTracker.TrackedEntityType.CHEF.ordinal();
        if (entity instanceof WaiterEntity)
            return MapEntityTracker.TrackedEntityType.WAITER.ordinal();
        // Court professions
        if (entity instanceof JudgeEntity)
            return MapEntityTracker.TrackedEntityType.JUDGE.ordinal();
        if (entity instanceof LawyerEntity)
            return MapEntityTracker.TrackedEntityType.LAWYER.ordinal();
        if (entity instanceof ProsecutorEntity)
            return MapEntityTracker.TrackedEntityType.PROSECUTOR.ordinal();
        if (entity instanceof JuryEntity)
            return MapEntityTracker.TrackedEntityType.JURY.ordinal();
        // Hero
        if (entity instanceof HeroEntity)
            return MapEntityTracker.TrackedEntityType.HERO.ordinal();
        // Worker types not listed above are shown as plain citizens.
        return MapEntityTracker.TrackedEntityType.CITIZEN.ordinal();
    }

    /**
     * Crossbowmen get their own marker; every other soldier type is shown as SOLDIER.
     */
    private static int classifySoldierOrdinal(BaseSoldierEntity entity) {
        if (entity instanceof CrossbowmanEntity)
            return MapEntityTracker.TrackedEntityType.CROSSBOWMAN.ordinal();
        return MapEntityTracker.TrackedEntityType.SOLDIER.ordinal();
    }
}
