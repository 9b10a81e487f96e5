package com.fenravan.iv.event;

import com.fenravan.iv.config.ModConfig;
import com.fenravan.iv.net.s2c.SyncVillageCentersS2C;
import com.fenravan.iv.world.structure.CountrySellerStructure;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.StructureTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles automatic generation of Country Seller Houses in villages.
 *
 * Periodically each player's loaded chunks are scanned in a moving window.
 * When a village chunk is found, a flood fill collects the connected
 * village chunks and a seller house is placed for the settlement. All
 * chunks of a handled settlement are recorded so it gets only one house.
 * A persisted village-center list enforces the minimum distance between
 * sellers; a settlement inside that radius of an existing seller keeps
 * no second house.
 */
@EventBusSubscriber(modid = "intelligentvillagers")
public class VillageStructureHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(VillageStructureHandler.class);

    // Check interval per player
    private static final int CHECK_INTERVAL = 200; // 10 seconds
    // Reduce check frequency when view distance is above 16 chunks
    private static final int CHECK_INTERVAL_HIGH_RD = 400; // 20 seconds for view distance > 16
    // Only check a limited number of chunks per pass to reduce CPU spikes
    private static final int MAX_CHUNKS_PER_CHECK = 20;

    // Track players and their ring scan progress
    private static final Map<UUID, Integer> playerCheckTimers = new HashMap<>();
    private static final Map<UUID, Integer> playerScanIndex = new HashMap<>();

    // Village expansion limit (safety)
    private static final int MAX_FLOOD_FILL = 50; // Max chunks to check per flood fill

    /**
     * Persistent data to track scanned chunks and villages with Country Sellers
     */
    public static class VillageSellersData extends SavedData {
        private static final String DATA_NAME = "iv_village_sellers";
        /** Scan-cache format version. Bump invalidates every cached village
         *  judgment so villages are re-examined by the new detection logic;
         *  the actual seller centers below are proper world records and are
         *  NEVER dropped by a bump. */
        private static final int SCAN_VERSION = 2;

        private final Set<Long> scannedChunks = new HashSet<>(); // Chunks we've checked
        private final Set<Long> villagesWithSeller = new HashSet<>(); // Chunks that are part of a village with a seller
        private final Set<BlockPos> villageCenters = new HashSet<>(); // House positions for the minimum-distance rule

        public static VillageSellersData get(ServerLevel level) {
            // Data is stored in the given level's own storage, so each dimension keeps its own
            // record.
            DimensionDataStorage storage = level.getDataStorage();
            return storage.computeIfAbsent(
                new SavedData.Factory<>(
                    VillageSellersData::new,
                    VillageSellersData::load
                ),
                DATA_NAME
            );
        }

        public static VillageSellersData load(CompoundTag tag, HolderLookup.Provider provider) {
            VillageSellersData data = new VillageSellersData();
            // A missing key reads as 0, so saves without a version also count as stale and lose
            // their scan cache.
            boolean staleScanCache = tag.getInt("scanVersion") != SCAN_VERSION;
            if (tag.contains("scannedChunks") && !staleScanCache) {
                for (long pos : tag.getLongArray("scannedChunks")) {
                    data.scannedChunks.add(pos);
                }
            } else if (staleScanCache && tag.contains("scannedChunks")) {
                // Cached judgments from an older detection algorithm: the
                // chunks get re-scanned once and the villages with them.
                LOGGER.info("[VillageStructureHandler] Dropping {} cached chunk scans from an older village test - villages will be re-examined once",
                        tag.getLongArray("scannedChunks").length);
            }
            if (tag.contains("villages")) {
                for (long pos : tag.getLongArray("villages")) {
                    data.villagesWithSeller.add(pos);
                }
            }
            // 9 is the NBT list type and 10 is the compound type. A list with another element type
            // yields nothing.
            if (tag.contains("villageCenters", 9)) {
                ListTag list = tag.getList("villageCenters", 10);
                for (int i = 0; i < list.size(); i++) {
                    CompoundTag cTag = list.getCompound(i);
                    data.villageCenters.add(new BlockPos(cTag.getInt("X"), cTag.getInt("Y"), cTag.getInt("Z")));
                }
            }
            return data;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
            tag.putInt("scanVersion", SCAN_VERSION);
            tag.putLongArray("scannedChunks", scannedChunks.stream().mapToLong(Long::longValue).toArray());
            tag.putLongArray("villages", villagesWithSeller.stream().mapToLong(Long::longValue).toArray());
            ListTag list = new ListTag();
            for (BlockPos pos : villageCenters) {
                CompoundTag cTag = new CompoundTag();
                cTag.putInt("X", pos.getX());
                cTag.putInt("Y", pos.getY());
                cTag.putInt("Z", pos.getZ());
                list.add(cTag);
            }
            tag.put("villageCenters", list);
            return tag;
        }

        public Set<BlockPos> getVillageCenters() { return villageCenters; }

        public void addVillageCenter(BlockPos pos) {
            villageCenters.add(pos);
            setDirty();
        }

        public boolean isChunkScanned(int chunkX, int chunkZ) {
            return scannedChunks.contains(chunkKey(chunkX, chunkZ));
        }

        public void markChunkScanned(int chunkX, int chunkZ) {
            scannedChunks.add(chunkKey(chunkX, chunkZ));
            setDirty();
        }

        public boolean hasVillage(long villageKey) {
            return villagesWithSeller.contains(villageKey);
        }

        public void markVillage(long villageKey) {
            villagesWithSeller.add(villageKey);
            setDirty();
        }

        private static long chunkKey(int x, int z) {
            // The high 32 bits hold X and the low 32 bits hold Z. Z is masked so a negative Z does
            // not sign-fill over X. Example: (1, -1) gives 0x00000001FFFFFFFF.
            return ((long) x << 32) | ((long) z & 0xFFFFFFFFL);
        }
    }

    /**
     * Check for villages when a player enters a new chunk area
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ServerLevel level = (ServerLevel) player.level();

        UUID playerId = player.getUUID();

        // Check timer - reduce frequency for high view distances to save CPU
        int timer = playerCheckTimers.getOrDefault(playerId, 0);
        // The timer counts down by one per player tick, so with 200 and 20 ticks per second a scan
        // runs about every 10 s. Entries are never removed when a player leaves.
        if (timer > 0) {
            playerCheckTimers.put(playerId, timer - 1);
            return;
        }

        // Use longer interval for high view distances (above 16) to reduce CPU load
        int viewDistance = level.getServer().getPlayerList().getViewDistance();
        int interval = (viewDistance > 16) ? CHECK_INTERVAL_HIGH_RD : CHECK_INTERVAL;
        playerCheckTimers.put(playerId, interval);

        VillageSellersData sellersData = VillageSellersData.get(level);

        // Get chunks around the player (use server view distance)
        int playerChunkX = player.blockPosition().getX() >> 4;
        int playerChunkZ = player.blockPosition().getZ() >> 4;

        // Only ALREADY LOADED chunks (getChunkNow) are examined, visited in
        // a ring window that resumes where the last placement stopped -
        // nothing is loaded or generated here.
        int diameter = viewDistance * 2 + 1;
        int totalChunks = diameter * diameter;
        // The modulo keeps a stored index valid after the view distance shrinks. Example: view 10
        // gives diameter 21 and 441 cells.
        int startIndex = playerScanIndex.getOrDefault(playerId, 0) % totalChunks;
        int chunksChecked = 0;

        // i = -1 is the player's own chunk. Only loaded and unscanned chunks count toward the
        // limit of 20, so a pass can cover the whole window when most chunks are skipped.
        for (int i = -1; i < totalChunks && chunksChecked < MAX_CHUNKS_PER_CHECK; i++) {
            int dx, dz;
            if (i < 0) {
                dx = 0;
                dz = 0; // always try the chunk the player is standing in first
            } else {
                int idx = (startIndex + i) % totalChunks;
                // idx runs row by row. Example: with view 10, idx 0 maps to dx = -10, dz = -10.
                dx = idx % diameter - viewDistance;
                dz = idx / diameter - viewDistance;
                if (dx == 0 && dz == 0) continue; // already tried as “current”
            }
            int chunkX = playerChunkX + dx;
            int chunkZ = playerChunkZ + dz;

            // Already decided - village-free and one seller per settlement
            // are both settled for good
            if (sellersData.isChunkScanned(chunkX, chunkZ)) continue;
            // Not loaded yet: do not count it, do not test it
            if (level.getChunkSource().getChunkNow(chunkX, chunkZ) == null) continue;

            chunksChecked++;

            Boolean isVillage = isVillageChunk(level, chunkX, chunkZ);
            // A null answer is not cached, but it still uses up one of the 20 slots for this pass.
            if (isVillage == null) {
                // Not resolvable right now - retried in a later pass,
                // nothing is cached
                continue;
            }
            if (!isVillage) {
                sellersData.markChunkScanned(chunkX, chunkZ);
                continue;
            }

            // Village chunk found - a successful placement ends this pass
            BlockPos placed = placeSellerForVillageAt(level, chunkX, chunkZ);
            if (placed != null) {
                // Resume the sweep after this chunk in the next pass
                playerScanIndex.put(playerId, (startIndex + Math.max(i, 0) + 1) % totalChunks);
                return; // one placement per pass
            }
        }
        // Full window swept: the next pass starts at the same window position
        playerScanIndex.put(playerId, (startIndex + totalChunks) % totalChunks);
    }

    /**
     * Resolve the whole village containing a village chunk and place at
     * most ONE building for the settlement: a connected village within the
     * minimum seller distance of an existing house keeps no second house.
     *
     * @return the house position this call placed, or null (no village,
     *         close enough to an existing house, or the placement
     *         does not hold up now and will be retried)
     */
    @Nullable
    public static BlockPos placeSellerForVillageAt(ServerLevel level, int chunkX, int chunkZ) {
        VillageSellersData sellersData = VillageSellersData.get(level);
        Set<Long> connectedVillage = floodFillVillage(level, chunkX, chunkZ, sellersData);
        // An empty result also happens when the start chunk already belongs to a village that has
        // a seller, or cannot be resolved yet.
        if (connectedVillage.isEmpty()) return null;

        // Distance is measured from the centre of the triggering chunk, not from the fill's
        // centre. So which chunk the scan reached first decides the result.
        int centerX = chunkX * 16 + 8;
        int centerZ = chunkZ * 16 + 8;
        int minDistance = ModConfig.COUNTRY_SELLER.minDistanceBetweenSellers.get();
        // The value is widened to long before it is squared, so large configured distances do not
        // overflow int.
        long minDistanceSq = (long) minDistance * minDistance;
        // One seller per settlement: anything within the minimum distance of
        // an existing house IS part of that house's settlement - no second
        // building.
        for (BlockPos existing : sellersData.getVillageCenters()) {
            long dx = existing.getX() - centerX;
            long dz = existing.getZ() - centerZ;
            if (dx * dx + dz * dz <= minDistanceSq) {
                for (Long l : connectedVillage) {
                    long chunkKey = l;
                    sellersData.markChunkScanned(getChunkX(chunkKey), getChunkZ(chunkKey));
                    sellersData.markVillage(chunkKey);
                }
                LOGGER.info("[VillageStructureHandler] Country Seller already stands at {} ({} blocks away) - no second house for this settlement",
                        existing, (long) Math.sqrt(dx * dx + dz * dz));
                return null;
            }
        }

        // Never judge or build from chunks that have not found their own
        // ground yet - the house would be placed into air.
        int centerY = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, centerX, centerZ);
        // The +1 margin also rejects columns whose surface is right at the bottom, which usually
        // means the chunk has no terrain yet.
        if (centerY <= level.getMinBuildHeight() + 1) {
            LOGGER.warn("[VillageStructureHandler] Chunk {},{} has no surface yet (y={}) - skipping Country Seller placement for now", chunkX, chunkZ, centerY);
            return null;
        }

        BlockPos housePos = findSuitablePosition(level, new BlockPos(centerX, centerY, centerZ));
        // canPlaceHouse is the acceptance gate for the chosen spot
        if (housePos != null && CountrySellerStructure.canPlaceHouse(level, housePos)) {
            if (!CountrySellerStructure.buildCountrySellerHouse(level, housePos)) {
                LOGGER.warn("[VillageStructureHandler] Country Seller build failed at {} - retrying later", housePos);
                return null; // not marked - retried later
            }
            // Only now the whole connected chunk set gets “seen”
            for (Long l : connectedVillage) {
                long chunkKey = l;
                sellersData.markChunkScanned(getChunkX(chunkKey), getChunkZ(chunkKey));
                sellersData.markVillage(chunkKey);
            }
            LOGGER.info("[VillageStructureHandler] Country Seller House placed at {} for village with {} chunks", housePos, connectedVillage.size());
            sellersData.addVillageCenter(housePos);

            // Broadcast the new position to all players
            SyncVillageCentersS2C syncPacket = new SyncVillageCentersS2C(sellersData.getVillageCenters());
            for (ServerPlayer p : level.getServer().getPlayerList().getPlayers()) {
                PacketDistributor.sendToPlayer(p, syncPacket);
            }
            return housePos;
        }

        // No placeable spot right now - neither the current spot nor the
        // connected chunks get marked, so every later encounter re-queries
        // under the current conditions.
        LOGGER.warn("[VillageStructureHandler] No placeable spot for the Country Seller near chunk {},{} (candidate {}) - retrying later", chunkX, chunkZ, housePos);
        return null;
    }

    /**
     * Where to put a player beside a Country Seller house: five blocks east
     * of the anchor, three north, on the MOTION_BLOCKING_NO_LEAVES surface.
     */
    public static BlockPos sellerDoorApproach(ServerLevel level, BlockPos houseAnchor) {
        int x = houseAnchor.getX() + 5;
        int z = houseAnchor.getZ() - 3;
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        return new BlockPos(x, y, z);
    }

    /**
     * Flood fill to find all chunks that are part of the village
     */
    private static Set<Long> floodFillVillage(ServerLevel level, int startX, int startZ, VillageSellersData sellersData) {
        Set<Long> villageChunks = new HashSet<>();
        Set<Long> toCheck = new HashSet<>();

        toCheck.add(chunkKey(startX, startZ));

        // The cap limits only accepted village chunks. Past 50 chunks the rest of the settlement
        // is never marked and can later trigger another house, unless it falls inside the minimum
        // distance.
        while (!toCheck.isEmpty() && villageChunks.size() < MAX_FLOOD_FILL) {
            // Pop a chunk from the set
            Long current = toCheck.iterator().next();
            toCheck.remove(current);

            if (villageChunks.contains(current)) continue;
            // Chunks already assigned to a village are skipped, so a fill started there returns
            // empty.
            if (sellersData.hasVillage(current)) continue; // Already assigned to a village with seller

            int cx = getChunkX(current);
            int cz = getChunkZ(current);

            Boolean isVillage = isVillageChunk(level, cx, cz);
            // Unloaded neighbours are dropped and never added again in this fill, so the
            // settlement may be cut short at the edge of loaded terrain.
            if (isVillage == null) {
                // Not resolvable yet - skipped
                continue;
            }
            if (isVillage) {
                villageChunks.add(current);

                // Check neighbors
                toCheck.add(chunkKey(cx + 1, cz));
                toCheck.add(chunkKey(cx - 1, cz));
                toCheck.add(chunkKey(cx, cz + 1));
                toCheck.add(chunkKey(cx, cz - 1));
            }
        }

        return villageChunks;
    }

    /**
     * Check if a chunk contains a village (structure start like "minecraft:village_plains")
     *
     * @return {@code true}/{@code false} = decided; {@code null} = not
     *         resolvable YET (chunk not loaded, or the lookup failed). The
     *         caller must NOT cache such an answer.
     */
    private static Boolean isVillageChunk(ServerLevel level, int chunkX, int chunkZ) {
        // Only consider chunks that are already in memory (generated + loaded).
        // Avoid calling getChunk(...) here, which would force generation/loading.
        LevelChunk chunk = level.getChunkSource().getChunkNow(chunkX, chunkZ);
        // getChunkNow never loads or generates a chunk, so this check stays cheap and has no side
        // effects.
        if (chunk == null) return null;

        try {
            // Any lookup failure is treated as "not resolvable yet".
            Registry<Structure> registry = level.registryAccess().registryOrThrow(Registries.STRUCTURE);

            // Filter structure starts by the village structure tag.
            return !level.structureManager().startsForStructure(
                    new ChunkPos(chunkX, chunkZ),
                    (structure) -> registry.wrapAsHolder(structure).is(StructureTags.VILLAGE)
            ).isEmpty();
        } catch (Throwable lookupFailed) {
            LOGGER.debug("[VillageStructureHandler] Village lookup failed at chunk {},{}: {}",
                    chunkX, chunkZ, lookupFailed.toString());
            return null;
        }
    }

    private static long chunkKey(int x, int z) {
        return ((long) x << 32) | ((long) z & 0xFFFFFFFFL);
    }

    private static int getChunkX(long key) {
        // Arithmetic shift restores a negative X. The int cast keeps the low bits as a signed Z.
        return (int) (key >> 32);
    }

    private static int getChunkZ(long key) {
        return (int) key;
    }

    private static BlockPos findSuitablePosition(ServerLevel level, BlockPos center) {
        // Try to find a flat spot near the center first
        for (int distance = 8; distance <= 20; distance += 4) {
            // Try 8 directions
            for (int angle = 0; angle < 8; angle++) {
                // The eight directions are 45 degrees apart. The int cast truncates toward zero,
                // so a diagonal at distance 8 gives offsets of (5, 5).
                double rad = angle * Math.PI / 4.0;
                int x = center.getX() + (int) (Math.cos(rad) * distance);
                int z = center.getZ() + (int) (Math.sin(rad) * distance);

                int y = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z);
                BlockPos groundPos = new BlockPos(x, y, z);

                // Check if the area is relatively flat
                if (isFlat(level, groundPos) && level.getBlockState(groundPos.below()).getFluidState().isEmpty()) {
                    return groundPos;
                }
            }
        }

        // Fallback to just offset from center
        int y = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, center.getX() + 12, center.getZ() + 12);
        return new BlockPos(center.getX() + 12, y, center.getZ() + 12);
    }

    private static boolean isFlat(ServerLevel level, BlockPos center) {
        int centerY = center.getY();
        // Sample an 11x11 area starting at the given corner, every second block
        for (int x = 0; x < 11; x += 2) {
            for (int z = 0; z < 11; z += 2) {
                int y = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, center.getX() + x, center.getZ() + z);
                if (Math.abs(y - centerY) > 2) { // Allow up to 2 blocks of height difference
                    return false;
                }
            }
        }
        return true;
    }
}
