/*
 * Keeps the record of which player owns each chunk and which city each chunk belongs to, sells
 * chunks for in-game currency, and stores this data as one file per region. Purchases, transfers
 * and city assignments update three in-memory maps (owner to chunks, chunk to owner, chunk to
 * city) and a region index, and mark the affected 32x32-chunk regions dirty; flushDirtyRegions
 * later writes or deletes one compressed NBT file per dirty region. On startup, load(CompoundTag)
 * must run first: it clears all state and either finds the regionMode marker or migrates an older
 * embedded format and queues its regions, and loadRegionFiles then merges the region files on top.
 * The sync methods send snapshots of the maps to clients, and updateFromServerSync replaces the
 * maps with such a snapshot on the receiving side without queueing any writes.
 */
package com.fenravan.iv.economy;

import com.fenravan.iv.city.CityRelationshipSystem;
import com.fenravan.iv.config.VoiceChatConfig;
import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.net.s2c.SyncChunkOwnershipS2C;
import com.fenravan.iv.net.s2c.diplomacy.ReputationSyncS2C;
import com.fenravan.iv.net.s2c.voicechat.NPCTextToSpeakS2C;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servergebundene Chunk-Eigentumsverwaltung.
 *
 *  - Preis: 100.000 $ pro Chunk
 *  - Erstkauf: exakt 25 Chunks = 750.000 $
 *  - Speicherung in Region-Dateien, alte NBT-Formate werden beim Laden migriert
 */
public class ChunkOwnership {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(ChunkOwnership.class);
    
    /**
     * Price of one chunk when no bundle or first-purchase price applies; calculatePrice multiplies
     * it by the chunk count.
     */
    public static final long BASE_CHUNK_PRICE = 100_000L;
    /**
     * Flat price for a first-time buyer taking exactly 25 chunks, instead of the 2,500,000 that
     * calculatePrice would give for 25 chunks.
     */
    public static final long FIRST_TIME_TOTAL_PRICE = 750_000L;
    
    // ============= Chunk-Ownership (in-memory runtime state) =============
    
    private static final Map<UUID, Set<Long>> ownedChunks = new HashMap<>();
    /**
     * Reverse of ownedChunks, keyed by ChunkPos.toLong(); purchase and transfer update both maps
     * together so that isChunkOwned (this map) and isChunkOwnedBy (ownedChunks) agree.
     */
    private static final Map<Long, UUID> chunkToOwner = new HashMap<>();
    /**
     * City assignment per chunk key, kept apart from ownership; a chunk can appear here and in
     * chunkToOwner, and both go into the same region file entry.
     */
    private static final Map<Long, UUID> chunkToCityId = new HashMap<>();
    
    // ============= Region-Sharded-Storage =============
    // Welt ist in 32x32-Chunk-Regionen aufgeteilt (REGION_SHIFT=5).
    // Jede "dirty" Region wird beim naechsten Flush in eine eigene .dat-Datei
    // geschrieben, statt jedes Mal alle Chunks ins NBT zu schreiben.
    private static final int REGION_SHIFT = 5;           // 32x32 Chunks pro Region
    /**
     * Subdirectory under the world's data folder that holds the r.{rx}.{rz}.dat files.
     */
    private static final String REGION_DIR = "iv_chunkownership";
    /** Dirty-Regionen die beim naechsten Flush geschrieben werden muessen. */
    private static final Set<Long> dirtyRegions = ConcurrentHashMap.newKeySet();

    // Index: Region-Key -> Chunk-Keys dieser Region
    private static final Map<Long, Set<Long>> regionToChunks = new HashMap<>();
    /**
     * Set to true once loadRegionFiles has run, even when there is no region directory, and set
     * back to false by load and reset.
     */
    private static boolean regionsLoaded = false;
    
    /**
     * Packs region x into the low 32 bits and region z into the high 32 bits, masking each so that
     * negative coordinates don't spill sign bits into the other half; flushDirtyRegions unpacks
     * keys with the same layout.
     */
    private static long regionKey(int rx, int rz) {
        return ((long) rx & 0xFFFFFFFFL) | (((long) rz & 0xFFFFFFFFL) << 32);
    }
    
    /** Berechnet region-key direkt aus chunk-key. */
    private static long regionKeyForChunk(long chunkKey) {
        // Unpacks the chunk key in the same layout ChunkPos.toLong() uses (x low, z high); the
        // arithmetic shift by 5 then rounds toward negative infinity, so chunk (-1, 33) lands in
        // region (-1, 1) and chunk (31, 0) in region (0, 0).
        int cx = (int) (chunkKey & 0xFFFFFFFFL);
        int cz = (int) ((chunkKey >>> 32) & 0xFFFFFFFFL);
        return regionKey(cx >> REGION_SHIFT, cz >> REGION_SHIFT);
    }
    
    /**
     * Queues the chunk's region for the next flush; this only records the region key, and the file
     * contents are rebuilt from the maps at flush time.
     */
    private static void markRegionDirty(long chunkKey) {
        dirtyRegions.add(regionKeyForChunk(chunkKey));
    }
    
    /**
     * Adds the chunk to its region's set in the index, which flushDirtyRegions uses to list the
     * chunks to write; callers must call this for every chunk they put into chunkToOwner or
     * chunkToCityId, or the chunk would be left out of its region file.
     */
    private static void indexChunk(long chunkKey) {
        regionToChunks.computeIfAbsent(regionKeyForChunk(chunkKey), k -> new HashSet<>()).add(chunkKey);
    }
    
    /** Baut den Region-Index aus den Ownership- und Stadt-Maps neu auf. */
    private static void rebuildRegionIndex() {
        // Rebuilds from both maps, because a chunk with only a city assignment and no owner must
        // still be written to its region file.
        regionToChunks.clear();
        for (long chunkKey : chunkToOwner.keySet()) {
            indexChunk(chunkKey);
        }
        for (long chunkKey : chunkToCityId.keySet()) {
            indexChunk(chunkKey);
        }
    }
    
    /**
     * Outcome of writing one region: WRITTEN and DELETED remove the region from the dirty set,
     * while FAILED leaves it queued so that a later flush tries again.
     */
    private enum RegionWriteStatus { WRITTEN, DELETED, FAILED }
    
    /**
     * Builds <world>/data/iv_chunkownership/r.{rx}.{rz}.dat; for example region (-1, 1) maps to
     * r.-1.1.dat.
     */
    private static java.nio.file.Path regionFilePath(ServerLevel level, int rx, int rz) {
        return level.getServer().getWorldPath(LevelResource.ROOT)
            .resolve("data").resolve(REGION_DIR)
            .resolve("r." + rx + "." + rz + ".dat");
    }
    
    /** Markiert VRealismSavedData als dirty, damit beim naechsten Speichern geschrieben wird. */
    private static void markDirty() {
        // Without a running server (for example on a client) there is no saved-data object to
        // flag, so the call does nothing.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        VRealismSavedData.get(server.overworld()).setDirty();
    }
    
    /** Liest die aktuell konfigurierte Sprache aus der TTS-Voice (de/en) */
    private static String getLanguage() {
        // Any voice whose lowercase name starts with "en_" selects English; null, empty, any other
        // prefix, or an exception while reading the config all fall back to German.
        try {
            String ttsVoice = VoiceChatConfig.DEFAULT_CITIZEN_VOICE.get();
            if (ttsVoice == null || ttsVoice.isEmpty()) return "de";
            String voiceLower = ttsVoice.toLowerCase();
            if (voiceLower.startsWith("en_")) return "en";
            return "de";
        } catch (Exception e) {
            return "de";
        }
    }
    
    /** Sends a purchase confirmation to the client for speech synthesis */
    private static void speakPurchaseConfirmation(ServerPlayer player, int chunkCount, boolean isFirstTime) {
        // Picks one of four texts, by language and by whether this was the first purchase, with
        // the chunk count filled in.
        String lang = getLanguage();
        String ttsText;
        if (isFirstTime) {
            ttsText = "en".equals(lang)
                ? java.lang.String.format("Congratulations! Your empire has been founded with %d chunks! May your realm prosper!", chunkCount)
                : java.lang.String.format("Herzlichen Gl\u00fcckwunsch! Dein Reich wurde mit %d Chunks gegr\u00fcndet! M\u00f6ge dein Imperium florieren!", chunkCount);
        } else {
            ttsText = "en".equals(lang)
                ? java.lang.String.format("Done! %d chunks are now yours. Your empire grows!", chunkCount)
                : java.lang.String.format("Erledigt! %d Chunks geh\u00f6ren jetzt dir. Dein Reich w\u00e4chst!", chunkCount);
        }
        synthesizeSpeechForPlayer(player, ttsText);
    }
    
    /** Sends text to player's client for local TTS synthesis */
    private static void synthesizeSpeechForPlayer(ServerPlayer player, String text) {
        if (text == null || text.trim().isEmpty()) return;
        String voice = VoiceChatConfig.DEFAULT_CITIZEN_VOICE.get();
        // The packet carries -1 as its id, the player's own position, the trimmed text, the
        // configured voice and "CountrySeller" as the speaker label, and goes only to this player.
        NPCTextToSpeakS2C packet = new NPCTextToSpeakS2C(-1, player.blockPosition(), text.trim(), voice, "CountrySeller");
        PacketDistributor.sendToPlayer(player, packet);
        LOGGER.debug("[ChunkOwnership TTS] Sent text to client for local synthesis: {}", text.length() + " chars");
    }
    
    // ============= Purchase-Methoden =============
    
    public static boolean purchaseChunks(ServerPlayer player, List<ChunkPos> chunkPositions) {
        // Checks every position before charging anything, so a single already-owned chunk rejects
        // the whole purchase and no money moves; an empty list returns false without any message.
        UUID playerId = player.getUUID();
        if (chunkPositions.isEmpty()) return false;
        for (ChunkPos chunkPos : chunkPositions) {
            if (isChunkOwned(chunkPos)) {
                player.displayClientMessage(Component.translatable("message.intelligentvillagers.chunk.already_owned")
                    .withStyle(ChatFormatting.RED), false);
                return false;
            }
        }
        // The first-purchase price applies only when the list holds exactly 25 chunks; a
        // first-time buyer taking any other number pays calculatePrice but still gets the "empire
        // founded" message and speech.
        boolean isFirstTime = OnlineSafeCurrencyV39.isFirstTimeCountrySeller(playerId);
        long totalPrice;
        if (isFirstTime && chunkPositions.size() == 25) {
            totalPrice = FIRST_TIME_TOTAL_PRICE;
        } else {
            totalPrice = calculatePrice(chunkPositions.size());
        }
        // The balance check comes first so that the player gets a message naming the price; if
        // removeBalance still fails, the method returns false without a message and without
        // changing ownership.
        if (!OnlineSafeCurrencyV39.hasBalance(player, totalPrice)) {
            player.displayClientMessage(Component.translatable("message.intelligentvillagers.chunk.not_enough_balance",
                OnlineSafeCurrencyV39.format(totalPrice)).withStyle(ChatFormatting.RED), false);
            return false;
        }
        if (OnlineSafeCurrencyV39.removeBalance(player, totalPrice)) {
            // Ownership is written only after the money has been removed; each chunk goes into
            // both maps, the region index and the dirty set, and the saved data is flagged once
            // after the loop.
            Set<Long> chunks = ownedChunks.computeIfAbsent(playerId, k -> new HashSet<>());
            for (ChunkPos chunkPos : chunkPositions) {
                long chunkLong = chunkPos.toLong();
                chunks.add(chunkLong);
                chunkToOwner.put(chunkLong, playerId);
                indexChunk(chunkLong);
                markRegionDirty(chunkLong);
            }
            markDirty();
            LOGGER.info("Player {} purchased {} chunks, total owned: {}", playerId, chunkPositions.size(), chunks.size());
            if (isFirstTime) {
                player.displayClientMessage(Component.translatable("message.intelligentvillagers.chunk.empire_founded",
                    chunkPositions.size(), OnlineSafeCurrencyV39.format(totalPrice)).withStyle(ChatFormatting.GOLD), false);
            } else {
                player.displayClientMessage(Component.translatable("message.intelligentvillagers.chunk.purchased",
                    chunkPositions.size(), OnlineSafeCurrencyV39.format(totalPrice)).withStyle(ChatFormatting.GREEN), false);
            }
            // Pushes the new balance to the client after the ownership change, then sends the
            // spoken confirmation.
            OnlineSafeCurrencyV39.sendBalanceUpdate(player);
            speakPurchaseConfirmation(player, chunkPositions.size(), isFirstTime);
            return true;
        }
        return false;
    }
    
    private static long calculatePrice(int chunkAmount) {
        // Bundle discounts for fixed amounts: 5 chunks cost 475,000, 10 cost 910,000 and 50 cost
        // 4,200,000; any other amount, such as 7, costs amount times 100,000, here 700,000.
        return switch (chunkAmount) {
            case 5  -> 5 * BASE_CHUNK_PRICE - 25_000L;
            case 10 -> 10 * BASE_CHUNK_PRICE - 90_000L;
            case 50 -> 50 * BASE_CHUNK_PRICE - 800_000L;
            default -> chunkAmount * BASE_CHUNK_PRICE;
        };
    }
    
    public static boolean purchaseChunk(ServerPlayer player, ChunkPos chunkPos) {
        // Single-chunk purchase via the list path, so it follows the same checks and, for one
        // chunk, the default price of 100,000.
        return purchaseChunks(player, List.of(chunkPos));
    }
    
    public static boolean isChunkOwned(ChunkPos chunkPos) {
        // Looks only at the owner map; a chunk that has a city assignment but no owner counts as
        // unowned.
        return chunkToOwner.containsKey(chunkPos.toLong());
    }
    
    /**
     * Overwrites any earlier city for the chunk and does not require the chunk to have an owner.
     */
    public static void setCityId(ChunkPos pos, UUID cityId) {
        long chunkLong = pos.toLong();
        chunkToCityId.put(chunkLong, cityId);
        indexChunk(chunkLong);
        markRegionDirty(chunkLong);
        markDirty();
    }
    
    public static @Nullable UUID getCityId(ChunkPos pos) {
        return chunkToCityId.get(pos.toLong());
    }
    
    public static @Nullable UUID getCityIdAt(BlockPos pos) {
        return getConnectedCityId(new ChunkPos(pos));
    }
    
    /**
     * Returns null for unowned chunks; otherwise returns the chunk's own city, or else searches
     * breadth-first through 4-connected chunks of the same owner and returns the first city
     * assignment it reaches. For example, if an owner holds (0,0), (1,0) and (2,0) and only (2,0)
     * has a city, asking for (0,0) walks two steps east and returns that city.
     */
    public static @Nullable UUID getConnectedCityId(ChunkPos startChunk) {
        UUID owner = getChunkOwner(startChunk);
        if (owner == null) return null;
        UUID directId = getCityId(startChunk);
        if (directId != null) return directId;
        Set<Long> visited = new HashSet<>();
        Queue<Long> queue = new LinkedList<>();
        queue.add(startChunk.toLong());
        visited.add(startChunk.toLong());
        while (!queue.isEmpty()) {
            long currentLong = queue.poll();
            ChunkPos current = new ChunkPos(currentLong);
            UUID id = chunkToCityId.get(currentLong);
            if (id != null) return id;
            long[] neighbors = {
                ChunkPos.asLong(current.x + 1, current.z),
                ChunkPos.asLong(current.x - 1, current.z),
                ChunkPos.asLong(current.x, current.z + 1),
                ChunkPos.asLong(current.x, current.z - 1)
            };
            for (long neighbor : neighbors) {
                // Only neighbours owned by the same player are followed, so the search never
                // crosses into another owner's land or through unowned gaps.
                if (!visited.contains(neighbor) && owner.equals(chunkToOwner.get(neighbor))) {
                    visited.add(neighbor);
                    queue.add(neighbor);
                }
            }
            // Caps the search once more than 1000 chunks have been visited; a large territory with
            // its city farther away than that yields null.
            if (visited.size() > 1000) break;
        }
        return null;
    }
    
    public static boolean isChunkOwnedBy(ChunkPos chunkPos, UUID playerId) {
        // Looks only at the per-player set, so a player with no entry at all is treated the same
        // as one owning nothing.
        Set<Long> chunks = ownedChunks.get(playerId);
        return chunks != null && chunks.contains(chunkPos.toLong());
    }
    
    public static boolean isChunkOwnedBy(ChunkPos chunkPos, ServerPlayer player) {
        return isChunkOwnedBy(chunkPos, player.getUUID());
    }
    
    @Nullable
    public static UUID getChunkOwner(ChunkPos chunkPos) {
        return chunkToOwner.get(chunkPos.toLong());
    }
    
    @Nullable
    public static UUID getChunkOwner(long chunkLong) {
        return chunkToOwner.get(chunkLong);
    }
    
    public static void transferChunkOwnership(ChunkPos chunkPos, UUID newOwner) {
        // Moves one chunk to newOwner whether or not it was owned before, and takes no payment;
        // the old and new entries are in the same region, so marking one region dirty covers the
        // change.
        long chunkLong = chunkPos.toLong();
        UUID oldOwner = chunkToOwner.get(chunkLong);
        if (oldOwner != null) {
            Set<Long> oldChunks = ownedChunks.get(oldOwner);
            // The old owner's set may become empty but stays in ownedChunks, so that owner still
            // appears in the sync and reputation loops.
            if (oldChunks != null) oldChunks.remove(chunkLong);
        }
        Set<Long> chunks = ownedChunks.computeIfAbsent(newOwner, k -> new HashSet<>());
        chunks.add(chunkLong);
        chunkToOwner.put(chunkLong, newOwner);
        indexChunk(chunkLong);
        markRegionDirty(chunkLong);
        markDirty();
    }
    
    public static Set<ChunkPos> getOwnedChunks(UUID playerId) {
        Set<Long> chunks = ownedChunks.get(playerId);
        // An unknown player gets an immutable empty set; otherwise a fresh set of ChunkPos, so
        // changes to the result don't affect the stored data.
        if (chunks == null) return Collections.emptySet();
        Set<ChunkPos> result = new HashSet<>();
        for (long chunkLong : chunks) {
            result.add(new ChunkPos(chunkLong));
        }
        return result;
    }
    
    public static Set<ChunkPos> getOwnedChunks(ServerPlayer player) {
        return getOwnedChunks(player.getUUID());
    }
    
    public static Collection<Long> getPlayerChunks(UUID playerId) {
        Set<Long> chunks = ownedChunks.get(playerId);
        // Returns a copy of the raw chunk keys, or an immutable empty set for a player with no
        // entry.
        return chunks != null ? new HashSet<>(chunks) : Collections.emptySet();
    }
    
    public static Collection<Long> getPlayerChunks(ServerPlayer player) {
        return getPlayerChunks(player.getUUID());
    }
    
    public static boolean canBuildAt(ServerPlayer player, BlockPos pos) {
        // Building is allowed only in chunks the player owns personally; city assignment and
        // diplomacy are not considered here.
        ChunkPos chunkPos = new ChunkPos(pos);
        return isChunkOwnedBy(chunkPos, player);
    }
    
    public static boolean areChunksConnected(Set<ChunkPos> chunks) {
        // An empty set counts as not connected and a single chunk as connected; otherwise a
        // breadth-first search from an arbitrary member must reach every member through
        // 4-neighbours inside the set.
        if (chunks.isEmpty()) return false;
        if (chunks.size() == 1) return true;
        Set<ChunkPos> visited = new HashSet<>();
        Queue<ChunkPos> queue = new LinkedList<>();
        ChunkPos start = chunks.stream().findFirst().orElse(null);
        if (start == null) return false;
        queue.add(start);
        visited.add(start);
        while (!queue.isEmpty()) {
            ChunkPos current = queue.poll();
            ChunkPos[] neighbors = {
                new ChunkPos(current.x + 1, current.z),
                new ChunkPos(current.x - 1, current.z),
                new ChunkPos(current.x, current.z + 1),
                new ChunkPos(current.x, current.z - 1)
            };
            for (ChunkPos neighbor : neighbors) {
                if (chunks.contains(neighbor) && !visited.contains(neighbor)) {
                    visited.add(neighbor);
                    queue.add(neighbor);
                }
            }
        }
        // For example, {(0,0), (1,0), (3,0)} reaches only 2 of its 3 chunks because (2,0) is
        // missing, so the result is false; diagonal contact alone does not connect two chunks.
        return visited.size() == chunks.size();
    }
    
    public static boolean arePlayerChunksConnected(UUID playerId) {
        // Converts the stored keys to ChunkPos first, because areChunksConnected looks up
        // neighbours as ChunkPos objects.
        Set<ChunkPos> chunks = getOwnedChunks(playerId);
        return areChunksConnected(chunks);
    }
    
    public static int getChunkCount(UUID playerId) {
        Set<Long> chunks = ownedChunks.get(playerId);
        return chunks != null ? chunks.size() : 0;
    }
    
    public static CompoundTag save() {
        // Das NBT enthaelt nur einen Marker-Tag. Die eigentlichen
        // Ownership-Daten liegen in separaten .dat-Dateien (r.{x}.{z}.dat),
        // geschrieben via flushDirtyRegions(level).
        CompoundTag tag = new CompoundTag();
        // load() checks only regionMode; version and the dirty-region count are written but not
        // read back there.
        tag.putBoolean("regionMode", true);
        tag.putInt("version", 3);
        tag.putInt("dirtyRegionCount", dirtyRegions.size());
        return tag;
    }
    
    /**
     * Schreibt alle dirty Regionen in ihre jeweiligen .dat-Dateien.
     *
     *   1. Verzeichnis: <world>/data/iv_chunkownership/
     *   2. Pro Region eine .dat-Datei: r.{rx}.{rz}.dat (32x32 Chunks).
     *   3. Tag: { "k": long[], "om": long[], "ol": long[], "cm": long[], "cl": long[] }
     *      - k:  chunk keys
     *      - om/ol: owner UUID most-/least-significant 64 bits
     *      - cm/cl: city-id UUID most-/least-significant 64 bits (0 wenn keine stadt)
     */
    public static void flushDirtyRegions(ServerLevel level) {
        // Integer.MAX_VALUE as the limit means every region currently in the dirty set is flushed.
        flushDirtyRegions(level, Integer.MAX_VALUE);
    }
    
    /** Wie flushDirtyRegions(level), schreibt aber hoechstens maxRegions Regionen; der Rest bleibt dirty. */
    public static void flushDirtyRegions(ServerLevel level, int maxRegions) {
        // The limit lets a caller spread the writes over several calls; regions beyond it simply
        // stay dirty for the next call.
        if (level == null || dirtyRegions.isEmpty() || maxRegions <= 0) return;
        Set<Long> toFlush = new HashSet<>();
        int copied = 0;
        // Copies the keys first, because the loop below removes finished regions from dirtyRegions
        // and must not do that while iterating over the same set.
        for (Long key : dirtyRegions) {
            toFlush.add(key);
            if (++copied >= maxRegions) break;
        }
        int written = 0, deleted = 0, failed = 0;
        for (long rkey : toFlush) {
            // Unpacks the region coordinates in the same layout that regionKey packs them.
            int rx = (int) (rkey & 0xFFFFFFFFL);
            int rz = (int) ((rkey >>> 32) & 0xFFFFFFFFL);
            Set<Long> indexedChunks = regionToChunks.get(rkey);
            java.util.List<Long> chunkKeys;
            // A region with no indexed chunks is passed on as an empty list, which makes
            // writeRegionFile delete its file.
            if (indexedChunks != null && !indexedChunks.isEmpty()) {
                chunkKeys = new java.util.ArrayList<>(indexedChunks);
            } else {
                // Keine Chunks in dieser Region => Datei wird geloescht
                chunkKeys = java.util.Collections.emptyList();
            }
            // A FAILED region stays in dirtyRegions and is retried on the next flush, while the
            // other two outcomes remove it.
            RegionWriteStatus status = writeRegionFile(level, rx, rz, chunkKeys);
            switch (status) {
                case WRITTEN -> { dirtyRegions.remove(rkey); written++; }
                case DELETED -> { dirtyRegions.remove(rkey); deleted++; }
                case FAILED  -> { failed++; }
            }
        }
        LOGGER.info("[ChunkOwnership] Flushed {} dirty region(s) ({} written, {} deleted, {} failed)",
            toFlush.size(), written, deleted, failed);
    }
    
    /**
     * Schreibt alle Chunks einer Region in eine einzelne .dat-Datei.
     * Wenn chunkKeys leer ist, wird lediglich die Datei geloescht (leere Region).
     */
    private static RegionWriteStatus writeRegionFile(ServerLevel level, int rx, int rz, java.util.List<Long> chunkKeys) {
        java.nio.file.Path file = regionFilePath(level, rx, rz);
        try {
            // The directory is created even for a delete, so that a first flush works on a fresh
            // world.
            java.nio.file.Files.createDirectories(file.getParent());
            if (chunkKeys == null || chunkKeys.isEmpty()) {
                // Leere Region => Datei loeschen
                java.nio.file.Files.deleteIfExists(file);
                return RegionWriteStatus.DELETED;
            }
            int n = chunkKeys.size();
            // Five parallel arrays of equal length: entry i holds the chunk key plus the owner and
            // city UUID halves for that chunk, with 0 in both halves where the chunk has no owner
            // or no city.
            long[] keys = new long[n], omsb = new long[n], olsb = new long[n], cmsb = new long[n], clsb = new long[n];
            for (int i = 0; i < n; i++) {
                long key = chunkKeys.get(i);
                keys[i] = key;
                UUID owner = chunkToOwner.get(key);
                if (owner != null) { omsb[i] = owner.getMostSignificantBits(); olsb[i] = owner.getLeastSignificantBits(); }
                UUID city = chunkToCityId.get(key);
                if (city != null) { cmsb[i] = city.getMostSignificantBits(); clsb[i] = city.getLeastSignificantBits(); }
            }
            net.minecraft.nbt.CompoundTag t = new net.minecraft.nbt.CompoundTag();
            t.putLongArray("k", keys);
            t.putLongArray("om", omsb);
            t.putLongArray("ol", olsb);
            t.putLongArray("cm", cmsb);
            t.putLongArray("cl", clsb);
            // Writes the whole region as one compressed NBT file, replacing its previous contents,
            // so the file always mirrors the current maps for that region's indexed chunks.
            net.minecraft.nbt.NbtIo.writeCompressed(t, file);
            return RegionWriteStatus.WRITTEN;
        } catch (java.io.IOException e) {
            LOGGER.warn("[ChunkOwnership] Failed to write region r.{}.{}.dat: {}", rx, rz, e.getMessage());
            return RegionWriteStatus.FAILED;
        }
    }
    
    /**
     * Laedt alle Region-Dateien der Welt in die Speicher-Tabellen.
     */
    public static void loadRegionFiles(ServerLevel level) {
        // Merges into the existing maps without clearing them, so it is meant to run right after
        // load(CompoundTag), which has already cleared the state or filled it with migrated data.
        java.nio.file.Path dir = level.getServer().getWorldPath(LevelResource.ROOT)
            .resolve("data").resolve(REGION_DIR);
        // Loading merges into the existing maps without clearing them first. The owner and city
        // maps are expected to be empty or to hold migrated legacy data from load(CompoundTag).
        // The region index is rebuilt from those maps, and readRegionFile adds to it.
        rebuildRegionIndex();
        // With no region directory, loading counts as done, and regions queued for migration
        // stay dirty.
        if (!java.nio.file.Files.exists(dir)) { regionsLoaded = true; return; }
        int filesRead = 0;
        // Reads every .dat file in the folder and ignores the region numbers in the names, because
        // each file stores its own full chunk keys.
        try (java.util.stream.Stream<java.nio.file.Path> stream = java.nio.file.Files.list(dir)) {
            for (Iterator<java.nio.file.Path> iter = stream.iterator(); iter.hasNext();) {
                java.nio.file.Path file = iter.next();
                if (!file.getFileName().toString().endsWith(".dat")) continue;
                if (readRegionFile(file)) filesRead++;
            }
        } catch (java.io.IOException e) {
            // A failed scan still marks loading as done below, keeping whatever files were read
            // before the error.
            LOGGER.warn("[ChunkOwnership] Failed to scan region dir: {}", e.getMessage());
        }
        regionsLoaded = true;
        // Everything just read matches disk, so nothing new is marked dirty. Legacy regions that
        // load() queued for migration stay in the queue.
        LOGGER.info("[ChunkOwnership] Loaded {} region file(s) - {} chunks, {} owners",
            filesRead, chunkToOwner.size(), ownedChunks.size());
    }
    
    /** Liest eine einzelne Region-Datei und merged sie in die Hauptmaps. */
    private static boolean readRegionFile(java.nio.file.Path file) {
        try {
            // Reading is capped at 64 MiB of NBT data per file through the accounter.
            net.minecraft.nbt.CompoundTag t = net.minecraft.nbt.NbtIo.readCompressed(
                file, net.minecraft.nbt.NbtAccounter.create(64L * 1024 * 1024));
            long[] keys = t.getLongArray("k"), omsb = t.getLongArray("om"), olsb = t.getLongArray("ol");
            long[] cmsb = t.getLongArray("cm"), clsb = t.getLongArray("cl");
            int n = keys.length;
            for (int i = 0; i < n; i++) {
                long chunkKey = keys[i];
                // An index past the end of the owner or city arrays, or a value of zero in both
                // halves, is read as "none", which matches the zeros writeRegionFile stores for a
                // missing owner or city.
                boolean hasOwner = i < omsb.length && i < olsb.length && (omsb[i] != 0 || olsb[i] != 0);
                boolean hasCity = i < cmsb.length && i < clsb.length && (cmsb[i] != 0 || clsb[i] != 0);
                if (hasOwner) {
                    UUID owner = new UUID(omsb[i], olsb[i]);
                    chunkToOwner.put(chunkKey, owner);
                    ownedChunks.computeIfAbsent(owner, k -> new HashSet<>()).add(chunkKey);
                }
                if (hasCity) chunkToCityId.put(chunkKey, new UUID(cmsb[i], clsb[i]));
                // Only chunks with an owner or a city go into the region index, so entries with
                // neither are left out of the next write of that region.
                if (hasOwner || hasCity) indexChunk(chunkKey);
            }
            return true;
        } catch (java.io.IOException e) {
            // An unreadable file is logged and skipped, and is not counted; the other files still
            // load.
            LOGGER.warn("[ChunkOwnership] Failed to read region {}: {}", file.getFileName(), e.getMessage());
            return false;
        }
    }
    
    /** Altes packed-Format (long[] pro Besitzer + gepackte Stadt-Zuordnungen). */
    @Deprecated
    private static CompoundTag saveLegacyPacked() {
        // Produces the older packed layout that load() reads in its ownersPacked and
        // chunkCitiesPacked branches: one long array of chunk keys per owner UUID string, plus
        // three parallel arrays for the city assignments.
        CompoundTag tag = new CompoundTag();
        CompoundTag ownersPacked = new CompoundTag();
        for (Map.Entry<UUID, Set<Long>> entry : ownedChunks.entrySet()) {
            Set<Long> chunks = entry.getValue();
            // Owners with no chunks are left out, since an empty array would carry no data.
            if (chunks == null || chunks.isEmpty()) continue;
            long[] arr = new long[chunks.size()];
            int i = 0;
            for (long ck : chunks) arr[i++] = ck;
            ownersPacked.putLongArray(entry.getKey().toString(), arr);
        }
        tag.put("ownersPacked", ownersPacked);
        if (!chunkToCityId.isEmpty()) {
            int n = chunkToCityId.size();
            long[] keys = new long[n];
            long[] msb = new long[n];
            long[] lsb = new long[n];
            int idx = 0;
            for (Map.Entry<Long, UUID> en : chunkToCityId.entrySet()) {
                keys[idx] = en.getKey();
                msb[idx] = en.getValue().getMostSignificantBits();
                lsb[idx] = en.getValue().getLeastSignificantBits();
                idx++;
            }
            CompoundTag citiesPacked = new CompoundTag();
            citiesPacked.putLongArray("keys", keys);
            citiesPacked.putLongArray("msb", msb);
            citiesPacked.putLongArray("lsb", lsb);
            tag.put("chunkCitiesPacked", citiesPacked);
        }
        return tag;
    }

    public static void load(CompoundTag tag) {
        // Clears all state first, so a repeated load never merges with data from an earlier world.
        ownedChunks.clear(); chunkToOwner.clear(); chunkToCityId.clear();
        regionToChunks.clear(); dirtyRegions.clear(); regionsLoaded = false;

        //   Das NBT enthaelt nur einen Marker-Tag (regionMode=true). Die
        //   eigentlichen Ownership-Daten liegen in .dat-Dateien (siehe
        //   loadRegionFiles + flushDirtyRegions). Bei alten Formaten
        //   uebernimmt die Legacy-Migration die Daten und queued
        //   Dirty-Regionen fuer Write.
        if (tag.getBoolean("regionMode")) {
            LOGGER.info("[ChunkOwnership] regionMode marker detected - actual data loads from region files");
            return;
        }

        // Legacy-Migration pfade
        boolean loadedPacked = false; boolean needsMigration = false;

        // Type 10 is the NBT compound tag; the packed branch takes priority over the two
        // list-based formats.
        if (tag.contains("ownersPacked", 10)) {
            CompoundTag ownersPacked = tag.getCompound("ownersPacked");
            for (String key : ownersPacked.getAllKeys()) {
                try {
                    UUID playerId = UUID.fromString(key);
                    long[] arr = ownersPacked.getLongArray(key);
                    // Entries whose keys don't parse as UUIDs throw and are skipped by the empty
                    // catch, as are empty arrays, so one bad entry doesn't stop the rest.
                    if (arr.length == 0) continue;
                    Set<Long> chunks = new HashSet<>(arr.length);
                    for (long ck : arr) { chunks.add(ck); chunkToOwner.put(ck, playerId); indexChunk(ck); }
                    ownedChunks.put(playerId, chunks);
                } catch (Exception ignored) {}
            }
            loadedPacked = true;
            needsMigration = true;
        } else if (tag.contains("owners")) {
            // Format with an "owners" compound that maps each UUID string to a list of compounds,
            // each holding a "pos" chunk key.
            CompoundTag ownersTag = tag.getCompound("owners");
            for (String key : ownersTag.getAllKeys()) {
                try {
                    UUID playerId = UUID.fromString(key);
                    Set<Long> chunks = new HashSet<>();
                    net.minecraft.nbt.ListTag chunkList = ownersTag.getList(key, 10);
                    for (int i = 0; i < chunkList.size(); i++) {
                        long chunkLong = chunkList.getCompound(i).getLong("pos");
                        chunks.add(chunkLong); chunkToOwner.put(chunkLong, playerId); indexChunk(chunkLong);
                    }
                    ownedChunks.put(playerId, chunks);
                    needsMigration = true;
                } catch (Exception ignored) {}
            }
        } else {
            // Oldest format: UUID keys directly at the top level; the two city keys are skipped,
            // and any other key that is not a UUID fails to parse and is ignored.
            for (String key : tag.getAllKeys()) {
                if (key.equals("chunkCities") || key.equals("chunkCitiesPacked")) continue;
                try {
                    UUID playerId = UUID.fromString(key);
                    Set<Long> chunks = new HashSet<>();
                    net.minecraft.nbt.ListTag chunkList = tag.getList(key, 10);
                    for (int i = 0; i < chunkList.size(); i++) {
                        long chunkLong = chunkList.getCompound(i).getLong("pos");
                        chunks.add(chunkLong); chunkToOwner.put(chunkLong, playerId); indexChunk(chunkLong);
                    }
                    ownedChunks.put(playerId, chunks);
                    needsMigration = true;
                } catch (Exception ignored) {}
            }
        }

        if (tag.contains("chunkCitiesPacked", 10)) {
            CompoundTag citiesPacked = tag.getCompound("chunkCitiesPacked");
            long[] keys = citiesPacked.getLongArray("keys");
            long[] msb = citiesPacked.getLongArray("msb");
            long[] lsb = citiesPacked.getLongArray("lsb");
            // Uses the shortest of the three arrays, so arrays of unequal length never cause an
            // out-of-bounds read.
            int n = Math.min(keys.length, Math.min(msb.length, lsb.length));
            for (int i = 0; i < n; i++) { chunkToCityId.put(keys[i], new UUID(msb[i], lsb[i])); indexChunk(keys[i]); }
        } else if (tag.contains("chunkCities", 10)) {
            CompoundTag citiesTag = tag.getCompound("chunkCities");
            for (String key : citiesTag.getAllKeys()) {
                // In this format the chunk key is stored as a decimal string key; keys that don't
                // parse are skipped.
                try { long chunkKey = Long.parseLong(key); chunkToCityId.put(chunkKey, citiesTag.getUUID(key)); indexChunk(chunkKey); } catch (Exception ignored) {}
            }
        }

        if (loadedPacked) LOGGER.info("ChunkOwnership loaded (packed): {} owners, {} chunks, {} city-mappings", ownedChunks.size(), chunkToOwner.size(), chunkToCityId.size());
        else if (!ownedChunks.isEmpty()) LOGGER.info("ChunkOwnership loaded (legacy format, will migrate to region files): {} owners, {} chunks", ownedChunks.size(), chunkToOwner.size());

        // Legacy-Daten in die Dirty-Queue stellen, damit der naechste Flush
        // sie in Region-Dateien schreibt.
        if (needsMigration) {
            // Queues every region that holds a migrated owner or city chunk, so that the next
            // flush writes region files for them; loadRegionFiles keeps these entries queued.
            for (long ck : chunkToOwner.keySet()) dirtyRegions.add(regionKeyForChunk(ck));
            for (long ck : chunkToCityId.keySet()) dirtyRegions.add(regionKeyForChunk(ck));
            LOGGER.info("[ChunkOwnership] Migration: {} region(s) queued for write on next save", dirtyRegions.size());
        }
    }

    /**
     * Same clearing as the start of load(), without reading any data.
     */
    public static void reset() {
        ownedChunks.clear();
        chunkToOwner.clear();
        chunkToCityId.clear();
        regionToChunks.clear();
        dirtyRegions.clear();
        regionsLoaded = false;
    }
    
    public static Map<UUID, Set<ChunkPos>> getAllOwnedChunks() {
        // Builds fresh ChunkPos sets per owner, so callers can't change the stored key sets
        // through the result.
        Map<UUID, Set<ChunkPos>> result = new HashMap<>();
        for (Map.Entry<UUID, Set<Long>> entry : ownedChunks.entrySet()) {
            Set<ChunkPos> chunks = new HashSet<>();
            for (long chunkLong : entry.getValue()) chunks.add(new ChunkPos(chunkLong));
            result.put(entry.getKey(), chunks);
        }
        return result;
    }
    
    public static void syncToPlayer(ServerPlayer player) {
        // Copies the owner sets and the city map into new collections before building the packet.
        Map<UUID, List<Long>> data = new HashMap<>();
        for (Map.Entry<UUID, Set<Long>> entry : ownedChunks.entrySet()) {
            data.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
        Map<Long, UUID> cities = new HashMap<>(chunkToCityId);
        PacketDistributor.sendToPlayer(player, new SyncChunkOwnershipS2C(data, cities));
    }

    public static void syncReputationToPlayer(ServerPlayer player) {
        UUID playerUUID = player.getUUID();
        Map<UUID, int[]> reputationData = new HashMap<>();
        // Iterates over a copy of the owner key set, and skips the receiving player.
        Set<UUID> allOwners = new HashSet<>(ownedChunks.keySet());
        for (UUID ownerUUID : allOwners) {
            if (ownerUUID.equals(playerUUID)) continue;
            boolean isAlly = DiplomacyManager.isAlly(playerUUID, ownerUUID);
            boolean isEnemy = DiplomacyManager.isAtWar(playerUUID, ownerUUID);
            int reputation;
            // Alliance is checked before war, so an owner who counts as both gets 75; a nonzero
            // city reputation then replaces this value.
            if (isAlly) reputation = 75;
            else if (isEnemy) reputation = -75;
            else reputation = 0;
            try {
                int cityReputation = CityRelationshipSystem.getInstance().getReputation(playerUUID, ownerUUID);
                if (cityReputation != 0) reputation = cityReputation;
            } catch (Exception ignored) {}
            // Each entry is {reputation, 1 if allied else 0, 1 if at war else 0}; the packet is
            // sent only when at least one other owner exists.
            reputationData.put(ownerUUID, new int[]{reputation, isAlly ? 1 : 0, isEnemy ? 1 : 0});
        }
        if (!reputationData.isEmpty()) {
            PacketDistributor.sendToPlayer(player, new ReputationSyncS2C(reputationData));
        }
    }
    
    public static void syncAllToPlayer(ServerPlayer player) {
        syncToPlayer(player);
        syncReputationToPlayer(player);
    }
    
    public static void syncToAll(net.minecraft.server.level.ServerLevel level) {
        if (level == null || level.getServer() == null) return;
        // The snapshot is built once and the same maps go into the packet for every online player.
        Map<UUID, List<Long>> data = new HashMap<>();
        for (Map.Entry<UUID, Set<Long>> entry : ownedChunks.entrySet()) {
            data.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
        Map<Long, UUID> cities = new HashMap<>(chunkToCityId);
        for (ServerPlayer p : level.getServer().getPlayerList().getPlayers()) {
            PacketDistributor.sendToPlayer(p, new SyncChunkOwnershipS2C(data, cities));
        }
    }
    
    public static void updateFromServerSync(Map<UUID, Set<ChunkPos>> clientOwnedChunks, Map<Long, UUID> clientChunkCities) {
        // Replaces the local maps with the snapshot instead of merging into them; dirtyRegions is
        // not touched and nothing is marked dirty, so this mirror is never queued for writing.
        ownedChunks.clear(); chunkToOwner.clear(); chunkToCityId.clear(); regionToChunks.clear();
        for (Map.Entry<UUID, Set<ChunkPos>> entry : clientOwnedChunks.entrySet()) {
            UUID playerId = entry.getKey();
            Set<ChunkPos> chunks = entry.getValue();
            Set<Long> chunkLongs = new HashSet<>();
            for (ChunkPos chunkPos : chunks) {
                long chunkLong = chunkPos.toLong();
                chunkLongs.add(chunkLong);
                chunkToOwner.put(chunkLong, playerId);
                indexChunk(chunkLong);
            }
            ownedChunks.put(playerId, chunkLongs);
        }
        chunkToCityId.putAll(clientChunkCities);
        // City-only chunks are indexed too, so the local region index covers every key in both
        // maps, as it does on the writing side.
        for (Long chunkKey : clientChunkCities.keySet()) indexChunk(chunkKey);
        LOGGER.debug("[ChunkOwnership] Synced {} players, {} chunks, {} city-chunks from server", clientOwnedChunks.size(), chunkToOwner.size(), chunkToCityId.size());
    }
}
