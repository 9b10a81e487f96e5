/*
 * One SavedData named "vrealism_data" in the overworld's storage bundles several static managers
 * into a single tag. These are currency via OnlineSafeCurrencyV39, chunk ownership, diplomacy and
 * its sub-managers, chunk leases, admin safe zones and dividend days. load pushes each present
 * section into its static manager and returns an instance with no fields of its own; save reads
 * every manager fresh each time. init runs the start-up order: reset all statics, wire city data,
 * load through get, fall back to region files for chunks, then start the town hall manager.
 */
package com.fenravan.iv.economy;

import com.fenravan.iv.admin.AdminSafeZoneManager;
import com.fenravan.iv.city.City;
import com.fenravan.iv.city.CityDataManager;
import com.fenravan.iv.city.CitySavedData;
import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.event.ResourceDistributionTickHandler;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;

import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VRealismSavedData extends SavedData {
    private static final Logger LOGGER = LoggerFactory.getLogger(VRealismSavedData.class);
    
    private static final String DATA_NAME = "vrealism_data";
    
    /**
     * Always uses the overworld's storage, whatever level is passed, so every dimension shares one
     * instance. The first call reads from disk through load, or creates an empty instance.
     */
    public static VRealismSavedData get(ServerLevel level) {
        DimensionDataStorage storage = level.getServer().overworld().getDataStorage();
        return storage.computeIfAbsent(
            new SavedData.Factory<>(VRealismSavedData::new, VRealismSavedData::load),
            DATA_NAME
        );
    }
    
    /**
     * Absent sections are skipped and leave those statics as they were, which is why init resets
     * them before calling get.
     */
    public static VRealismSavedData load(CompoundTag tag, HolderLookup.Provider provider) {
        LOGGER.info("[VRealismSavedData] load() called with tag keys: {}", tag.getAllKeys());
        VRealismSavedData data = new VRealismSavedData();
        
        if (tag.contains("currency")) {
            LOGGER.info("[VRealismSavedData] Loading currency data...");
            OnlineSafeCurrencyV39.load(tag.getCompound("currency"));
        } else {
            LOGGER.warn("[VRealismSavedData] No 'currency' tag found!");
        }
        
        if (tag.contains("chunks")) {
            LOGGER.info("[VRealismSavedData] Loading chunks data...");
            ChunkOwnership.load(tag.getCompound("chunks"));
        } else {
            LOGGER.warn("[VRealismSavedData] No 'chunks' tag found!");
        }
        
        if (tag.contains("diplomacy")) {
            DiplomacyManager.load(tag.getCompound("diplomacy"));
        }
        
        if (tag.contains("alliances")) {
            DiplomacyManager.getAllianceManager().load(tag.getCompound("alliances"));
        }
        
        if (tag.contains("wars")) {
            DiplomacyManager.getWarManager().load(tag.getCompound("wars"));
        }
        
        if (tag.contains("messages")) {
            DiplomacyManager.getMessageManager().load(tag.getCompound("messages"));
        }
        
        if (tag.contains("payments")) {
            DiplomacyManager.getPaymentManager().load(tag.getCompound("payments"));
        }
        
        if (tag.contains("soldierRequests")) {
            DiplomacyManager.getSoldierRequestManager().load(tag.getCompound("soldierRequests"));
        }
        
        if (tag.contains("chunkLeases")) {
            ChunkLeaseManager.load(tag.getCompound("chunkLeases"));
        }
        
        if (tag.contains("adminSafeZones")) {
            AdminSafeZoneManager.load(tag.getCompound("adminSafeZones"));
        }
        
        if (tag.contains("dividendDays")) {
            ResourceDistributionTickHandler.load(tag.getList("dividendDays", Tag.TAG_STRING));
        }
        
        return data;
    }
    
    /**
     * Writes every section on each save under the same keys load reads. Chunk leases are the
     * exception in shape: that manager fills a tag passed to it instead of returning one.
     */
    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        tag.put("currency", OnlineSafeCurrencyV39.save());
        tag.put("chunks", ChunkOwnership.save());
        tag.put("diplomacy", DiplomacyManager.save());
        tag.put("alliances", DiplomacyManager.getAllianceManager().save());
        tag.put("wars", DiplomacyManager.getWarManager().save());
        tag.put("messages", DiplomacyManager.getMessageManager().save());
        tag.put("payments", DiplomacyManager.getPaymentManager().save());
        tag.put("soldierRequests", DiplomacyManager.getSoldierRequestManager().save());
        CompoundTag leaseTag = new CompoundTag();
        ChunkLeaseManager.save(leaseTag);
        tag.put("chunkLeases", leaseTag);
        tag.put("adminSafeZones", AdminSafeZoneManager.save());
        tag.put("dividendDays", ResourceDistributionTickHandler.save());
        return tag;
    }
    
    /**
     * Keeps an instance-named entry point that simply flags the data for the next save.
     */
    public void markDirty() {
        // Alias for setDirty()
        this.setDirty();
    }
    
    public static void init(MinecraftServer server) {
        ServerLevel overworld = server.overworld();
        String worldName = server.getWorldData().getLevelName();
        
        LOGGER.info("[VRealism] Initializing for world: '{}'", worldName);
        
        // Always clear stale statics first — if any manager wasn't in the NBT,
        // old data would persist from prior worlds
        OnlineSafeCurrencyV39.reset();
        ChunkOwnership.reset();
        ChunkLeaseManager.reset();
        DiplomacyManager.reset();
        TownHallManager.clear();  // Reset TownHall data
        // Loading an empty tag is used as the reset for admin safe zones.
        AdminSafeZoneManager.load(new CompoundTag());  // Reset admin safe zones
        LOGGER.info("[VRealism] Reset complete - all static data cleared");
        
        // Initialize CityDataManager and CitySavedData
        CityDataManager cityManager = CityDataManager.getInstance(overworld);
        CitySavedData citySavedData = CitySavedData.get(overworld);
        // City owners and names are copied into DiplomacyManager right after its reset, so
        // diplomacy can resolve cities before the SavedData is loaded.
        cityManager.setSavedDataWrapper(citySavedData);
        
        // Reload city data into statics so diplomacy knows every city's owner and name
        for (City city : cityManager.getAllCities()) {
            DiplomacyManager.setPlayerCity(city.getOwnerId(), city.getCityId());
            DiplomacyManager.setCityName(city.getCityId(), city.getCityName());
        }
        
        // Load VRealism data via NeoForge
        get(overworld);
        
        // Fall back to region files only if SavedData held no chunk ownership
        if (ChunkOwnership.getAllOwnedChunks().isEmpty()) {
            ChunkOwnership.loadRegionFiles(overworld);
        } else {
            LOGGER.info("[VRealism] Legacy ChunkOwnership data was loaded from SavedData - region migration will occur on next save");
        }
        
        // Initialize TownHall manager
        TownHallManager.init(overworld);
        
        // The player count comes from OnlineSafeCurrencyV39's balances, the same source that the
        // currency section is loaded into.
        int playerCount = OnlineSafeCurrencyV39.getAllBalances().size();
        // Sums the size of each owner's chunk set to get the total number of owned chunks.
        int totalChunks = ChunkOwnership.getAllOwnedChunks().values().stream().mapToInt(Set::size).sum();
        int townHallCount = TownHallManager.getAllTownHalls().size();
        LOGGER.info("[VRealism] Loaded data for world '{}': {} players, {} total chunks owned, {} TownHalls", 
                   worldName, playerCount, totalChunks, townHallCount);
    }
    
    /**
     * Only flags the data dirty; the game writes it to disk at its next save of the data storage.
     */
    public static void saveAll(ServerLevel level) {
        VRealismSavedData data = get(level);
        data.setDirty();
    }
    
    /** Sends the current chunk ownership data to the player. */
    public void syncToPlayer(ServerPlayer player) {
        // Sends chunk ownership only; no currency data is included.
        ChunkOwnership.syncToPlayer(player);
    }
}
