/*
 * Keeps a server-wide crime registry as saved world data attached to the overworld. It holds
 * criminal records and NPC arrest warrants keyed by entity UUID, player warrants, and unresolved
 * crimes with a queue in report order. It also keeps per-village statistics keyed by dimension and
 * position. `get` loads or creates the store, rewrites old statistics keys and, once per world,
 * folds in stores saved under other dimensions. The Entity overloads call observe to remember each
 * entity's session-local numeric ID, which the deprecated int overloads and save's
 * lastKnownEntityId depend on. Changes to persisted collections mark the store dirty so the game
 * writes it back through save.
 */
package com.fenravan.iv.crime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CrimeManager extends SavedData {
    private static final Logger LOGGER = LoggerFactory.getLogger(CrimeManager.class);
    private static final String DATA_NAME = "iv_crime_manager";

    /**
     * Criminal records keyed by entity UUID; having an entry here is all isCriminal checks.
     */
    private final Map<UUID, CriminalData> criminals = new HashMap<>();
    /**
     * Session-local numeric entity ID to UUID, filled only by observe; it is never saved or
     * loaded, so after a restart the deprecated int lookups find nothing until entities are
     * observed again.
     */
    private final Map<Integer, UUID> runtimeEntityIds = new HashMap<>();
    /**
     * Records from older saves that carried only a numeric entity ID; they are kept and written
     * back under legacyCriminals, but no query reads them.
     */
    private final Map<Integer, CriminalData> quarantinedLegacyCriminals = new HashMap<>();
    /**
     * Unresolved crimes by crime ID; load skips resolved ones and resolveCrime removes entries.
     */
    private final Map<UUID, CrimeData> activeCrimes = new HashMap<>();
    /**
     * Insertion order is report order, so getReportedCrimes and getNearestReportedCrime walk
     * oldest reports first; save and load drop IDs with no matching active crime.
     */
    private final LinkedHashSet<UUID> reportedCrimeIds = new LinkedHashSet<>();
    private final Set<UUID> arrestWarrants = new HashSet<>();
    private final Set<Integer> quarantinedLegacyWarrants = new HashSet<>();
    /**
     * One warrant per player UUID; issuing again replaces the previous one.
     */
    private final Map<UUID, PlayerWarrant> playerWarrants = new HashMap<>();

    /**
     * issuedAtMs is wall-clock milliseconds; issuerUuid may be null and is then left out of the
     * saved tag.
     */
    public record PlayerWarrant(UUID uuid, String playerName, String reason, long issuedAtMs, UUID issuerUuid) {}
    /**
     * Keys have the form dimension|x,y,z; older saves may hold keys without the '|' prefix, which
     * normalizeLegacyStatistics and the dimension merge rewrite.
     */
    private final Map<String, CrimeStatistics> crimeStats = new HashMap<>();
    /**
     * Persisted so the per-dimension merge runs once per world; absent in older saves, where it
     * reads as false.
     */
    private boolean dimensionsMerged = false;

	    public enum CrimeType {
	        THEFT("Theft", 10),
	        LOOTING("Looting", 15),
	        ASSAULT("Assault", 20),
	        VANDALISM("Vandalism", 5);

        private final String displayName;
        private final int severity;

        CrimeType(String displayName, int severity) {
            this.displayName = displayName;
            this.severity = severity;
        }

        public String getDisplayName() {
            return displayName;
        }

        public int getSeverity() {
            return severity;
        }
    }

	    /**
	     * Every section is optional, and a missing key leaves that collection empty. Active crimes
	     * must be read before the reported queue, because the queue keeps only IDs already present
	     * in activeCrimes.
	     */
	    public static CrimeManager load(CompoundTag tag, HolderLookup.Provider provider) {
	        CrimeManager manager = new CrimeManager();

	        if (tag.contains("criminals", Tag.TAG_LIST)) {
	            ListTag criminalsList = tag.getList("criminals", Tag.TAG_COMPOUND);
	            for (int i = 0; i < criminalsList.size(); i++) {
	                CompoundTag longTag = criminalsList.getCompound(i);
	                CriminalData data = CriminalData.fromNBT(longTag);
	                // Current entries carry entityUUID; entries with only a numeric entityId are
	                // quarantined, and entries with neither are dropped.
	                if (longTag.hasUUID("entityUUID")) {
	                    UUID entityUUID = longTag.getUUID("entityUUID");
	                    manager.criminals.put(entityUUID, data);
	                } else if (longTag.contains("entityId", Tag.TAG_INT)) {
	                    // Only a migration hint. Numeric IDs are session-local and must not anchor persistent state.
	                    manager.quarantinedLegacyCriminals.put(longTag.getInt("entityId"), data);
	                }
	            }
	        }

	        if (tag.contains("legacyCriminals", Tag.TAG_LIST)) {
	            ListTag legacyCriminals = tag.getList("legacyCriminals", Tag.TAG_COMPOUND);
	            for (int i = 0; i < legacyCriminals.size(); i++) {
	                CompoundTag longTag = legacyCriminals.getCompound(i);
	                if (longTag.contains("entityId", Tag.TAG_INT)) {
	                    // putIfAbsent keeps a record already quarantined from the criminals list
	                    // when both lists carry the same numeric ID.
	                    manager.quarantinedLegacyCriminals.putIfAbsent(longTag.getInt("entityId"), CriminalData.fromNBT(longTag));
	                }
	            }
	        }

	        if (tag.contains("npcWarrants", Tag.TAG_LIST)) {
	            ListTag warrantList = tag.getList("npcWarrants", Tag.TAG_COMPOUND);
	            for (int i = 0; i < warrantList.size(); i++) {
	                CompoundTag warrantTag = warrantList.getCompound(i);
	                if (warrantTag.hasUUID("uuid")) {
	                    manager.arrestWarrants.add(warrantTag.getUUID("uuid"));
	                }
	            }
	        }

	        // Older saves stored warrants as a numeric ID array; both this key and legacyWarrants
	        // end up in the quarantined set.
	        if (tag.contains("warrants", Tag.TAG_INT_ARRAY)) {
	            int[] warrants = tag.getIntArray("warrants");
	            for (int entityId : warrants) manager.quarantinedLegacyWarrants.add(entityId);
	        }

	        if (tag.contains("legacyWarrants", Tag.TAG_INT_ARRAY)) {
	            for (int entityId : tag.getIntArray("legacyWarrants")) manager.quarantinedLegacyWarrants.add(entityId);
	        }

	        if (tag.contains("activeCrimes", Tag.TAG_LIST)) {
	            ListTag crimesList = tag.getList("activeCrimes", Tag.TAG_COMPOUND);
	            for (int i = 0; i < crimesList.size(); i++) {
	                CrimeData crime = CrimeData.fromNBT(crimesList.getCompound(i));
	                // fromNBT returns null for malformed entries, and resolved crimes are not
	                // reloaded.
	                if (crime != null && !crime.isResolved()) {
	                    manager.activeCrimes.put(crime.getCrimeId(), crime);
	                }
	            }
	        }

	        if (tag.contains("reportedCrimeIds", Tag.TAG_LIST)) {
	            ListTag queueList = tag.getList("reportedCrimeIds", Tag.TAG_COMPOUND);
	            for (int i = 0; i < queueList.size(); i++) {
	                CompoundTag entry = queueList.getCompound(i);
	                if (entry.hasUUID("id")) {
	                    UUID id = entry.getUUID("id");
	                    if (manager.activeCrimes.containsKey(id)) {
	                        manager.reportedCrimeIds.add(id);
	                    }
	                }
	            }
	        }

	        // Migrate old saves that persisted active crimes but not a reported queue.
	        if (!manager.activeCrimes.isEmpty() && manager.reportedCrimeIds.isEmpty()) {
	            // The fallback queue follows HashMap key order, not the original report order.
	            manager.reportedCrimeIds.addAll(manager.activeCrimes.keySet());
	        }

	        // Player warrants
		        if (tag.contains("playerWarrants", Tag.TAG_LIST)) {
		            ListTag wl = tag.getList("playerWarrants", Tag.TAG_COMPOUND);
	            for (int i = 0; i < wl.size(); i++) {
	                CompoundTag wt = wl.getCompound(i);
	                // Any exception while reading one entry skips only that warrant; a missing
	                // name or reason reads as an empty string and a missing issuedAt as 0.
	                try {
	                    UUID uuid = wt.getUUID("uuid");
	                    String name = wt.getString("name");
	                    String reason = wt.getString("reason");
	                    long issuedAt = wt.getLong("issuedAt");
	                    UUID issuer = wt.hasUUID("issuer") ? wt.getUUID("issuer") : null;
	                    manager.playerWarrants.put(uuid, new PlayerWarrant(uuid, name, reason, issuedAt, issuer));
	                } catch (Exception ignored) {}
	            }
		        }

		        if (tag.contains("crimeStats", Tag.TAG_COMPOUND)) {
		            CompoundTag statsTag = tag.getCompound("crimeStats");
		            for (String key : statsTag.getAllKeys()) {
		                CrimeStatistics stats = CrimeStatistics.fromNBT(statsTag.getCompound(key));
		                manager.crimeStats.put(key, stats);
		            }
		        }

		        // A missing flag reads as false, so older saves run the dimension merge on their
		        // first get.
		        manager.dimensionsMerged = tag.getBoolean("dimensionsMerged");

		        return manager;
		    }

	    /**
	     * Whichever level is passed, the store always lives in the overworld's data storage. The
	     * normalize and merge steps run on every call but return early once there is nothing left
	     * to do.
	     */
	    public static CrimeManager get(ServerLevel level) {
	        CrimeManager manager = level.getServer().overworld().getDataStorage()
	                .computeIfAbsent(new SavedData.Factory<>(CrimeManager::new, CrimeManager::load), DATA_NAME);
	        // Normalizing first gives the overworld's own keys their prefix, so the merge's
	        // putIfAbsent compares like with like.
	        manager.normalizeLegacyStatistics(level.getServer().overworld().dimension().location());
	        manager.migrateLegacyDimensions(level.getServer());
	        return manager;
	    }

	    // One-time pass that folds crime data stored per dimension into the single overworld store.
	    private void migrateLegacyDimensions(MinecraftServer server) {
	        // A null server returns without setting the flag, so the merge is retried on a later
	        // call. Setting the flag before the loop, together with the setDirty at the end, keeps
	        // the merge from repeating.
	        if (dimensionsMerged || server == null) return;
	        dimensionsMerged = true;
	        ServerLevel overworld = server.overworld();
	        int adopted = 0;
	        for (CrimeData crime : activeCrimes.values()) {
	            // Crimes already in the overworld store that have no dimension are taken to be
	            // overworld crimes.
	            crime.assignLegacyDimension(overworld.dimension().location());
	        }
	        for (ServerLevel other : server.getAllLevels()) {
	            if (other == overworld) continue;
	            // get rather than computeIfAbsent, so levels with no stored file are skipped
	            // instead of getting an empty store created.
	            CrimeManager legacy = other.getDataStorage()
	                    .get(new SavedData.Factory<>(CrimeManager::new, CrimeManager::load), DATA_NAME);
	            if (legacy == null) continue;
	            for (Map.Entry<UUID, PlayerWarrant> e : legacy.playerWarrants.entrySet()) {
	                // putIfAbsent lets existing overworld entries win when the same key appears in
	                // both stores.
	                if (playerWarrants.putIfAbsent(e.getKey(), e.getValue()) == null) adopted++;
	            }
	            for (Map.Entry<UUID, CriminalData> e : legacy.criminals.entrySet()) {
	                if (criminals.putIfAbsent(e.getKey(), e.getValue()) == null) adopted++;
	            }
	            // NPC warrants are merged as a set union and are not counted in adopted;
	            // quarantined legacy data from other levels is not copied.
	            arrestWarrants.addAll(legacy.arrestWarrants);
	            for (CrimeData crime : legacy.activeCrimes.values()) {
	                // Each adopted crime without a dimension is stamped with the level it was
	                // saved under before it joins the shared map.
	                crime.assignLegacyDimension(other.dimension().location());
	                if (activeCrimes.putIfAbsent(crime.getCrimeId(), crime) == null) adopted++;
	            }
	            for (UUID id : legacy.reportedCrimeIds) {
	                // Only IDs whose crime is now present in the shared map join the queue, after
	                // the overworld's own queue entries.
	                if (activeCrimes.containsKey(id)) reportedCrimeIds.add(id);
	            }
	            for (Map.Entry<String, CrimeStatistics> e : legacy.crimeStats.entrySet()) {
	                // A legacy key such as 10,64,-5 from the nether becomes
	                // minecraft:the_nether|10,64,-5; keys that already contain '|' are kept.
	                String key = normalizeStatisticsKey(other.dimension().location(), e.getKey());
	                crimeStats.putIfAbsent(key, e.getValue());
	            }
	        }
	        // adopted counts player warrants, criminal records and crimes together, even though
	        // the message mentions only player warrants.
	        if (adopted > 0) {
	            LOGGER.info("Adopted {} player warrant(s) from per-dimension storage into the server-wide store", adopted);
	        }
	        // Marked dirty even when nothing was adopted, so the dimensionsMerged flag is written.
	        setDirty();
	    }

    @Override
	    public @NotNull CompoundTag save(@NotNull CompoundTag tag, HolderLookup.@NotNull Provider provider) {
	        ListTag criminalsList = new ListTag();
	        for (Map.Entry<UUID, CriminalData> entry : criminals.entrySet()) {
		            CompoundTag longTag = entry.getValue().toNBT();
		            longTag.putUUID("entityUUID", entry.getKey());
		            // findRuntimeId returns 0 for an entity not observed this session, so the hint
		            // is written only for known IDs; load does not read it back.
		            int runtimeId = findRuntimeId(entry.getKey());
		            if (runtimeId > 0) longTag.putInt("lastKnownEntityId", runtimeId);
		            criminalsList.add(longTag);
		        }
		        tag.put("criminals", criminalsList);

		        ListTag legacyCriminals = new ListTag();
		        for (Map.Entry<Integer, CriminalData> entry : quarantinedLegacyCriminals.entrySet()) {
		            CompoundTag longTag = entry.getValue().toNBT();
		            longTag.putInt("entityId", entry.getKey());
		            legacyCriminals.add(longTag);
		        }
		        tag.put("legacyCriminals", legacyCriminals);

	        ListTag warrants = new ListTag();
	        for (UUID entityUUID : arrestWarrants) {
	            CompoundTag warrantTag = new CompoundTag();
	            warrantTag.putUUID("uuid", entityUUID);
	            warrants.add(warrantTag);
	        }
	        tag.put("npcWarrants", warrants);

	        // Quarantined warrants from both old keys are saved under legacyWarrants only.
	        tag.putIntArray("legacyWarrants", quarantinedLegacyWarrants.stream().mapToInt(Integer::intValue).toArray());

	        ListTag activeCrimesList = new ListTag();
	        for (CrimeData crime : activeCrimes.values()) {
	            activeCrimesList.add(crime.toNBT());
	        }
	        tag.put("activeCrimes", activeCrimesList);

	        ListTag reportedCrimesList = new ListTag();
	        for (UUID crimeId : reportedCrimeIds) {
	            // Skips queue IDs whose crime was resolved, matching the filter load applies.
	            if (!activeCrimes.containsKey(crimeId)) continue;
	            CompoundTag entry = new CompoundTag();
	            entry.putUUID("id", crimeId);
	            reportedCrimesList.add(entry);
	        }
	        tag.put("reportedCrimeIds", reportedCrimesList);

	        // Player warrants
	        ListTag pwList = new ListTag();
	        for (PlayerWarrant pw : playerWarrants.values()) {
	            CompoundTag wt = new CompoundTag();
	            wt.putUUID("uuid", pw.uuid());
	            // Null name or reason is stored as an empty string, so after a reload these fields
	            // read as "" rather than null.
	            wt.putString("name", pw.playerName() == null ? "" : pw.playerName());
	            wt.putString("reason", pw.reason() == null ? "" : pw.reason());
	            wt.putLong("issuedAt", pw.issuedAtMs());
	            if (pw.issuerUuid() != null) wt.putUUID("issuer", pw.issuerUuid());
	            pwList.add(wt);
	        }
	        tag.put("playerWarrants", pwList);

		        CompoundTag statsTag = new CompoundTag();
		        for (Map.Entry<String, CrimeStatistics> entry : crimeStats.entrySet()) {
		            statsTag.put(entry.getKey(), entry.getValue().toNBT());
		        }
		        tag.put("crimeStats", statsTag);

		        tag.putBoolean("dimensionsMerged", dimensionsMerged);

		        return tag;
		    }

    /**
     * Per-entity tally of crimes by type, plus flags that other code sets and reads.
     */
    public static class CriminalData {
        private int totalCrimes = 0;
        private int theftCount = 0;
        private int lootingCount = 0;
        private int assaultCount = 0;
        private int vandalismCount = 0;
        private long lastCrimeTime = 0;
        private boolean currentlyCommittingCrime = false;
        private BlockPos lastCrimeLocation = null;
        private boolean processedAtStation = false;

        /**
         * Bumps the total and the matching per-type counter, and stamps lastCrimeTime with the
         * current wall-clock time.
         */
        public void addCrime(CrimeType type) {
            totalCrimes++;
            lastCrimeTime = System.currentTimeMillis();

            switch (type) {
                case THEFT -> theftCount++;
                case LOOTING -> lootingCount++;
                case ASSAULT -> assaultCount++;
                case VANDALISM -> vandalismCount++;
            }
        }

        public int getTotalCrimes() {
            return totalCrimes;
        }

        public int getTheftCount() {
            return theftCount;
        }

        /**
         * Weights are theft 1, looting 2, assault 3, vandalism 1; for example 2 thefts, 1 looting
         * and 1 assault give 2 + 2 + 3 = 7.
         */
        public int getThreatLevel() {
            return theftCount + (lootingCount * 2) + (assaultCount * 3) + vandalismCount;
        }

        public boolean isCurrentlyCommittingCrime() {
            return currentlyCommittingCrime;
        }

        public void setCurrentlyCommittingCrime(boolean committing) {
            this.currentlyCommittingCrime = committing;
        }

        public BlockPos getLastCrimeLocation() {
            return lastCrimeLocation;
        }

        public void setLastCrimeLocation(BlockPos location) {
            this.lastCrimeLocation = location;
        }

        public boolean isProcessedAtStation() {
            return processedAtStation;
        }

        public void setProcessedAtStation(boolean processed) {
            this.processedAtStation = processed;
        }

        public CompoundTag toNBT() {
            CompoundTag tag = new CompoundTag();
            tag.putInt("totalCrimes", totalCrimes);
            tag.putInt("theftCount", theftCount);
            tag.putInt("lootingCount", lootingCount);
            tag.putInt("assaultCount", assaultCount);
            tag.putInt("vandalismCount", vandalismCount);
            tag.putLong("lastCrimeTime", lastCrimeTime);
            tag.putBoolean("currentlyCommittingCrime", currentlyCommittingCrime);
            tag.putBoolean("processedAtStation", processedAtStation);
            // Written only when set; fromNBT leaves the location null when the key is absent.
            if (lastCrimeLocation != null) {
                tag.putLong("lastCrimeLocation", lastCrimeLocation.asLong());
            }
            return tag;
        }

        /**
         * Missing keys read as 0 or false, so a partial tag yields a record with zero counts.
         */
        public static CriminalData fromNBT(CompoundTag tag) {
            CriminalData data = new CriminalData();
            data.totalCrimes = tag.getInt("totalCrimes");
            data.theftCount = tag.getInt("theftCount");
            data.lootingCount = tag.getInt("lootingCount");
            data.assaultCount = tag.getInt("assaultCount");
            data.vandalismCount = tag.getInt("vandalismCount");
            data.lastCrimeTime = tag.getLong("lastCrimeTime");
            data.currentlyCommittingCrime = tag.getBoolean("currentlyCommittingCrime");
            data.processedAtStation = tag.getBoolean("processedAtStation");
            if (tag.contains("lastCrimeLocation")) {
                data.lastCrimeLocation = BlockPos.of(tag.getLong("lastCrimeLocation"));
            }
            return data;
        }
    }

	    /**
	     * One reported crime. The crime ID, type, location and criminal are fixed at creation; the
	     * dimension can be filled in later, and the resolved flags change on resolution.
	     */
	    public static class CrimeData {
	        private final UUID crimeId;
	        private final CrimeType type;
	        private final BlockPos location;
	        private final UUID criminalUUID;
	        /**
	         * Numeric entity ID at report time, valid only for that session; it is saved only when
	         * positive and reads as 0 when absent.
	         */
	        private final int lastKnownEntityId;
	        /**
	         * Left non-final so assignLegacyDimension can fill it in for crimes loaded from saves
	         * that had no dimension.
	         */
	        private ResourceLocation dimension;
	        private final long timestamp;
        private boolean resolved = false;
        private boolean criminalArrested = false;

        /**
         * New reports get a random crime ID; fromNBT uses the private constructor to keep the
         * stored one.
         */
        public CrimeData(CrimeType type, BlockPos location, UUID criminalUUID, int lastKnownEntityId, ResourceLocation dimension, long timestamp) {
            this(UUID.randomUUID(), type, location, criminalUUID, lastKnownEntityId, dimension, timestamp);
        }

        private CrimeData(UUID crimeId, CrimeType type, BlockPos location, UUID criminalUUID, int lastKnownEntityId, ResourceLocation dimension, long timestamp) {
            this.crimeId = crimeId;
            this.type = type;
            this.location = location;
            this.criminalUUID = criminalUUID;
            this.lastKnownEntityId = lastKnownEntityId;
            this.dimension = dimension;
            this.timestamp = timestamp;
        }

        public UUID getCrimeId() { return crimeId; }
	        public CrimeType getType() { return type; }
	        public BlockPos getLocation() { return location; }
	        public UUID getCriminalUUID() { return criminalUUID; }
	        public int getCriminalEntityId() { return lastKnownEntityId; }
	        public ResourceLocation getDimension() { return dimension; }
		        public long getTimestamp() { return timestamp; }
	        public boolean isResolved() { return resolved; }
	        public void setResolved(boolean resolved) { this.resolved = resolved; }
	        public boolean isCriminalArrested() { return criminalArrested; }
	        public void setCriminalArrested(boolean arrested) { this.criminalArrested = arrested; }

        public boolean isInDimension(ServerLevel level) {
            // A crime with no dimension matches no level, so getNearestReportedCrime never selects
            // it.
            return dimension != null && level != null && dimension.equals(level.dimension().location());
        }

        private void assignLegacyDimension(ResourceLocation dimension) {
            // Fills in only a missing dimension and never overwrites one that is already set.
            if (this.dimension == null) this.dimension = dimension;
        }

	        public CompoundTag toNBT() {
		            CompoundTag tag = new CompoundTag();
		            tag.putUUID("crimeId", crimeId);
		            tag.putString("type", type.name());
		            // Requires a non-null location; reportCrime rejects a null location before
		            // building a crime.
		            tag.putLong("location", location.asLong());
		            if (criminalUUID != null) tag.putUUID("criminalUUID", criminalUUID);
		            if (lastKnownEntityId > 0) tag.putInt("lastKnownEntityId", lastKnownEntityId);
		            if (dimension != null) tag.putString("dimension", dimension.toString());
		            tag.putLong("timestamp", timestamp);
		            tag.putBoolean("resolved", resolved);
		            tag.putBoolean("criminalArrested", criminalArrested);
		            return tag;
		        }

	        public static CrimeData fromNBT(CompoundTag tag) {
	            // Returns null when the crime ID or location is missing, the type name is not a
	            // CrimeType constant, or the dimension string fails to parse; load skips such
	            // entries.
	            if (tag == null || !tag.hasUUID("crimeId") || !tag.contains("location", Tag.TAG_LONG)) return null;
	            CrimeType type;
	            try { type = CrimeType.valueOf(tag.getString("type")); }
	            catch (IllegalArgumentException ignored) { return null; }
	            ResourceLocation dimension = null;
	            if (tag.contains("dimension", Tag.TAG_STRING)) {
	                try { dimension = ResourceLocation.parse(tag.getString("dimension")); }
	                catch (RuntimeException ignored) { return null; }
	            }
		            UUID criminalUUID = tag.hasUUID("criminalUUID") ? tag.getUUID("criminalUUID") : null;
		            CrimeData crime = new CrimeData(
		                tag.getUUID("crimeId"), type, BlockPos.of(tag.getLong("location")), criminalUUID,
		                tag.getInt("lastKnownEntityId"), dimension, tag.getLong("timestamp"));
		            crime.resolved = tag.getBoolean("resolved");
		            crime.criminalArrested = tag.getBoolean("criminalArrested");
		            return crime;
		        }
	    }

    /**
     * Per-village counters stored under a dimension|x,y,z key in crimeStats.
     */
    public static class CrimeStatistics {
        private int totalCrimes = 0;
	        private int totalArrests = 0;
	        private int theftsToday = 0;
	        private long lastResetDay = 0;

	        public void recordCrime(CrimeType type) {
	            totalCrimes++;
	            // Only THEFT counts toward theftsToday, and that counter is zeroed only by
	            // resetDaily.
	            if (type == CrimeType.THEFT) theftsToday++;
	        }

        public void recordArrest() {
            totalArrests++;
        }

	        public void resetDaily(long currentDay) {
	            // Clears theftsToday only when the caller passes a different day value than the
	            // last reset, so repeat calls on the same day keep the count.
	            if (currentDay != lastResetDay) {
	                theftsToday = 0;
	                lastResetDay = currentDay;
	            }
	        }

	        public int getTotalCrimes() { return totalCrimes; }
	        public int getTotalArrests() { return totalArrests; }
	        public int getTheftsToday() { return theftsToday; }

	        public double getArrestRate() {
            // For example 3 arrests over 12 crimes give 0.25; with zero crimes the rate is 0
            // rather than a division by zero.
            return totalCrimes > 0 ? (double) totalArrests / totalCrimes : 0;
        }

        public CompoundTag toNBT() {
            CompoundTag tag = new CompoundTag();
            tag.putInt("totalCrimes", totalCrimes);
	            tag.putInt("totalArrests", totalArrests);
	            tag.putInt("theftsToday", theftsToday);
	            tag.putLong("lastResetDay", lastResetDay);
	            return tag;
	        }

        public static CrimeStatistics fromNBT(CompoundTag tag) {
            CrimeStatistics stats = new CrimeStatistics();
	            stats.totalCrimes = tag.getInt("totalCrimes");
	            stats.totalArrests = tag.getInt("totalArrests");
	            stats.theftsToday = tag.getInt("theftsToday");
	            stats.lastResetDay = tag.getLong("lastResetDay");
	            return stats;
	        }
	    }

    public void markAsCriminal(Entity entity, CrimeType crimeType) {
        if (entity == null) return;
        // Records this entity's current numeric ID before the UUID-based work, so the deprecated
        // int lookups and save's ID hint can find it.
        observe(entity);
        markAsCriminal(entity.getUUID(), crimeType);
    }

	    public void markAsCriminal(UUID entityUUID, CrimeType crimeType) {
	        if (entityUUID == null || crimeType == null) return;
	        // The first crime for a UUID creates the record; later crimes add to the same one.
	        CriminalData data = criminals.computeIfAbsent(entityUUID, ignored -> new CriminalData());
        data.addCrime(crimeType);
        setDirty();
        LOGGER.info("Entity {} marked as criminal for: {}", entityUUID, crimeType.getDisplayName());
    }

    public boolean isCriminal(Entity entity) {
        if (entity == null) return false;
        observe(entity);
        return isCriminal(entity.getUUID());
    }

	    public boolean isCriminal(UUID entityUUID) {
	        return entityUUID != null && criminals.containsKey(entityUUID);
	    }

    public CriminalData getCriminalData(Entity entity) {
        if (entity == null) return null;
        observe(entity);
        return getCriminalData(entity.getUUID());
    }

	    public CriminalData getCriminalData(UUID entityUUID) {
	        return entityUUID != null ? criminals.get(entityUUID) : null;
	    }

    public void pardonCriminal(Entity entity) {
        if (entity == null) return;
        observe(entity);
        pardonCriminal(entity.getUUID());
    }

	    public void pardonCriminal(UUID entityUUID) {
	        if (entityUUID == null) return;
	        // Removes the criminal record and the NPC warrant; active crimes and player warrants
	        // for the UUID are left alone.
	        boolean changed = criminals.remove(entityUUID) != null;
	        changed |= arrestWarrants.remove(entityUUID);
	        if (changed) setDirty();
	        // Logged even when there was nothing to remove.
	        LOGGER.info("Entity {} has been pardoned", entityUUID);
	    }

    public CrimeData reportCrime(ServerLevel level, CrimeType type, BlockPos location, Entity criminal, BlockPos villageCenter) {
        // Returns null when a required argument is missing; villageCenter may be null, and then
        // only the statistics update is skipped.
        if (level == null || type == null || location == null || criminal == null) return null;
        observe(criminal);
	        UUID criminalUUID = criminal.getUUID();

	        CrimeData crime = new CrimeData(
	                type,
	                location,
	                criminalUUID,
                criminal.getId(),
                level.dimension().location(),
                System.currentTimeMillis()
	        );

        // Every report goes into both the active map and the report queue, so it shows up in both
        // queue readers.
        activeCrimes.put(crime.getCrimeId(), crime);
	        reportedCrimeIds.add(crime.getCrimeId());

	        if (villageCenter != null) {
	            String key = statisticsKey(level.dimension().location(), villageCenter);
	            crimeStats.computeIfAbsent(key, ignored -> new CrimeStatistics()).recordCrime(type);
	        }

        // Each report also issues an NPC arrest warrant for the criminal's UUID; a repeat warrant
        // is a no-op.
        issueArrestWarrant(criminalUUID);
	        setDirty();

        LOGGER.info("Crime reported: {} at {} in {} by entity {} ({})",
            type.getDisplayName(), location, level.dimension().location(), criminal.getId(), criminalUUID);

        return crime;
    }

	    public List<CrimeData> getReportedCrimes() {
	        // Returns a new list in report order, so callers may resolve crimes while walking it.
	        List<CrimeData> result = new ArrayList<>(reportedCrimeIds.size());
	        for (UUID id : reportedCrimeIds) {
	            CrimeData crime = activeCrimes.get(id);
	            if (crime != null && !crime.isResolved()) result.add(crime);
	        }
	        return result;
	    }

    public CrimeData getNearestReportedCrime(ServerLevel level, BlockPos police, double maxDistance) {
        if (level == null || police == null || maxDistance < 0) return null;
        CrimeData nearest = null;
        // Compares squared distances to avoid a square root. For example, maxDistance 16 gives a
        // limit of 256, and a crime 10 blocks away on both X and Z (200) is accepted.
        double best = maxDistance * maxDistance;

	        for (UUID id : reportedCrimeIds) {
	            CrimeData crime = activeCrimes.get(id);
	            if (crime == null || crime.isResolved() || !crime.isInDimension(level)) continue;
	            double d = crime.getLocation().distSqr(police);
	            // The strict comparison rejects a crime at exactly maxDistance, and on ties the
	            // earlier report is kept.
	            if (d < best) { best = d; nearest = crime; }
	        }
	        return nearest;
	    }

	    public void resolveCrime(UUID crimeId, boolean arrested) {
	        // The crime leaves both collections; the resolved and arrested flags set below are
	        // seen only through references callers already hold.
	        CrimeData crime = activeCrimes.remove(crimeId);
	        boolean changed = reportedCrimeIds.remove(crimeId);
	        if (crime != null) {
	            crime.setResolved(true);
	            crime.setCriminalArrested(arrested);
	            changed = true;
	        }
	        if (changed) setDirty();
	    }

	    public void resolveCrimesFor(UUID criminalUUID, boolean arrested) {
	        if (criminalUUID == null) return;
	        List<UUID> matches = new ArrayList<>();
	        // Matches are collected first because resolveCrime removes IDs from reportedCrimeIds,
	        // and removing during this loop would throw ConcurrentModificationException. Only
	        // crimes still in the queue are considered.
	        for (UUID id : reportedCrimeIds) {
	            CrimeData crime = activeCrimes.get(id);
	            if (crime != null && criminalUUID.equals(crime.getCriminalUUID())) {
	                matches.add(id);
	            }
	        }
	        for (UUID id : matches) resolveCrime(id, arrested);
	    }

    public void issueArrestWarrant(Entity entity) {
        if (entity == null) return;
        observe(entity);
        issueArrestWarrant(entity.getUUID());
    }

	    public void issueArrestWarrant(UUID entityUUID) {
	        // Set.add returns false for an existing warrant, so repeats neither mark the store
	        // dirty nor log.
	        if (entityUUID != null && arrestWarrants.add(entityUUID)) {
	            setDirty();
            LOGGER.info("Arrest warrant issued for entity {}", entityUUID);
        }
    }

    public boolean hasArrestWarrant(Entity entity) {
        if (entity == null) return false;
        observe(entity);
        return hasArrestWarrant(entity.getUUID());
    }

	    public boolean hasArrestWarrant(UUID entityUUID) {
	        return entityUUID != null && arrestWarrants.contains(entityUUID);
	    }

    public void clearArrestWarrant(Entity entity) {
        if (entity == null) return;
        observe(entity);
        clearArrestWarrant(entity.getUUID());
    }

	    public void clearArrestWarrant(UUID entityUUID) {
	        if (entityUUID != null && arrestWarrants.remove(entityUUID)) setDirty();
	    }

	    public Set<UUID> getArrestWarrantUUIDs() {
	        // Returns an immutable snapshot, so later warrant changes do not show through it.
	        return Set.copyOf(arrestWarrants);
	    }

	    /**
	     * @deprecated Runtime integer IDs are only valid during the current server session.
	     */
	    @Deprecated
	    public Set<Integer> getArrestWarrants() {
	        Set<Integer> result = new HashSet<>();
	        // Only IDs observed this session can be returned, so warrants for entities not yet
	        // seen are missing from the result.
	        for (Map.Entry<Integer, UUID> entry : runtimeEntityIds.entrySet()) {
	            if (arrestWarrants.contains(entry.getValue())) result.add(entry.getKey());
	        }
	        return result;
	    }

	    @Deprecated
	    public boolean isCriminal(int entityId) {
	        UUID uuid = runtimeEntityIds.get(entityId);
	        return uuid != null && isCriminal(uuid);
	    }

	    @Deprecated
	    public CriminalData getCriminalData(int entityId) {
	        UUID uuid = runtimeEntityIds.get(entityId);
	        return uuid != null ? getCriminalData(uuid) : null;
	    }

	    @Deprecated
	    public boolean hasArrestWarrant(int entityId) {
	        UUID uuid = runtimeEntityIds.get(entityId);
	        return uuid != null && hasArrestWarrant(uuid);
	    }

	    @Deprecated
	    public void clearArrestWarrant(int entityId) {
	        UUID uuid = runtimeEntityIds.get(entityId);
	        if (uuid != null) clearArrestWarrant(uuid);
	    }

	    @Deprecated
	    public void pardonCriminal(int entityId) {
	        UUID uuid = runtimeEntityIds.get(entityId);
	        if (uuid != null) pardonCriminal(uuid);
	    }

    // === Player warrants (UUID-based — persists across sessions) ===

	    public void issueArrestWarrantByUUID(UUID playerUuid, String playerName, String reason, UUID issuerUuid) {
        // There is no null check; an existing warrant for the same player is replaced with a fresh
        // timestamp.
        playerWarrants.put(playerUuid, new PlayerWarrant(playerUuid, playerName, reason, System.currentTimeMillis(), issuerUuid));
        setDirty();
        LOGGER.info("Player warrant issued for {} ({}): {}", playerName, playerUuid, reason);
    }

	    public boolean hasArrestWarrantByUUID(UUID playerUuid) {
        return playerWarrants.containsKey(playerUuid);
    }

	    public PlayerWarrant getPlayerWarrant(UUID playerUuid) {
        return playerWarrants.get(playerUuid);
    }

	    public boolean clearWarrantByUUID(UUID playerUuid) {
	        boolean removed = playerWarrants.remove(playerUuid) != null;
	        if (removed) setDirty();
	        return removed;
	    }

    public Collection<PlayerWarrant> getAllPlayerWarrants() {
        // A read-only view that reflects later issues and clears.
        return Collections.unmodifiableCollection(playerWarrants.values());
    }

    /**
     * Piecewise linear in reputation with bands that meet at their edges: 100 gives 0.005, 80
     * gives 0.01, 60 gives 0.03, 40 gives 0.05, 20 gives 0.15 and 0 gives 0.30. No clamping is
     * applied here.
     */
    public static double getCrimeProbability(double reputation) {
        double baseProbability;

        if (reputation >= 80) {
            baseProbability = 0.005 + (100 - reputation) * 0.00025;
        } else if (reputation >= 40) {
            baseProbability = 0.01 + (80 - reputation) * 0.001;
        } else if (reputation >= 20) {
            baseProbability = 0.05 + (40 - reputation) * 0.005;
        } else {
            baseProbability = 0.15 + (20 - reputation) * 0.0075;
        }

        return baseProbability;
    }

	    public static boolean shouldCommitCrime(double reputation, float hunger, boolean isNight) {
	        // For example, reputation 30 gives 0.05 + 10 × 0.005 = 0.1; hunger 30 doubles that to
	        // 0.2, and night raises it to 0.3.
	        double baseProbability = getCrimeProbability(reputation);

        if (hunger < 20) {
            baseProbability *= 3.0;
        } else if (hunger < 40) {
            baseProbability *= 2.0;
        } else if (hunger < 60) {
            baseProbability *= 1.5;
        }

        if (isNight) {
            baseProbability *= 1.5;
        }

        // Caps the chance at one half. For example, reputation 10, hunger 10 and night give 0.225
        // × 3 × 1.5 ≈ 1.01, which becomes 0.5.
        baseProbability = Math.min(0.5, baseProbability);

		        return Math.random() < baseProbability;
		    }

	    public CrimeStatistics getCrimeStatistics(ServerLevel level, BlockPos villageCenter) {
	        if (level == null || villageCenter == null) return new CrimeStatistics();
	        // A missing key yields a new object that is not stored, so recording on it changes
	        // nothing; use recordArrest or reportCrime to update stored stats.
	        return crimeStats.getOrDefault(statisticsKey(level.dimension().location(), villageCenter), new CrimeStatistics());
	    }

	    public void recordArrest(ServerLevel level, BlockPos villageCenter) {
	        if (level == null || villageCenter == null) return;
	        // Creates the village entry on first arrest, so a village can hold arrests before any
	        // crime.
	        crimeStats.computeIfAbsent(statisticsKey(level.dimension().location(), villageCenter), ignored -> new CrimeStatistics()).recordArrest();
	        setDirty();
	    }

	    private void observe(Entity entity) {
	        UUID uuid = entity.getUUID();
	        int runtimeId = entity.getId();
	        // Keeps at most one numeric ID per UUID by dropping older IDs mapped to the same
	        // entity; put then replaces whatever UUID an ID previously mapped to.
	        runtimeEntityIds.entrySet().removeIf(entry -> entry.getKey() != runtimeId && uuid.equals(entry.getValue()));
	        runtimeEntityIds.put(runtimeId, uuid);
	    }

	    private int findRuntimeId(UUID entityUUID) {
	        for (Map.Entry<Integer, UUID> entry : runtimeEntityIds.entrySet()) {
	            // A linear scan over the observed IDs; 0 serves as the not-found value.
	            if (entityUUID.equals(entry.getValue())) return entry.getKey();
	        }
	        return 0;
	    }

	    private static String posToString(BlockPos pos) {
	        return pos.getX() + "," + pos.getY() + "," + pos.getZ();
	    }

	    private static String statisticsKey(ResourceLocation dimension, BlockPos pos) {
	        // For example, dimension minecraft:overworld and position (100, 64, -20) give
	        // minecraft:overworld|100,64,-20.
	        return dimension + "|" + posToString(pos);
	    }

	    private static String normalizeStatisticsKey(ResourceLocation dimension, String key) {
	        return key != null && key.indexOf('|') >= 0 ? key : dimension + "|" + key;
	    }

	    private void normalizeLegacyStatistics(ResourceLocation defaultDimension) {
	        // Rewrites the map only when at least one key lacks the '|' prefix, so later calls
	        // from get return at once.
	        boolean needsMigration = crimeStats.keySet().stream().anyMatch(key -> key.indexOf('|') < 0);
	        if (!needsMigration) return;
	        Map<String, CrimeStatistics> normalized = new HashMap<>();
	        for (Map.Entry<String, CrimeStatistics> entry : crimeStats.entrySet()) {
	            // If a legacy key and an already prefixed key normalize to the same string, the
	            // entry HashMap iteration yields first is kept.
	            normalized.putIfAbsent(normalizeStatisticsKey(defaultDimension, entry.getKey()), entry.getValue());
	        }
	        crimeStats.clear();
	        crimeStats.putAll(normalized);
	        setDirty();
	    }
}
