/*
 * Keeps a saved, server-wide index of portal anchors keyed by block position, plus a second index
 * from city id to the positions of that city's anchors. The registry always lives in the
 * overworld's data storage, so every dimension shares one instance. register ties an anchor to the
 * city id found at a position, while registerRelayArrival makes an anchor for a city id derived
 * from the position. Every insert goes through put, which first clears any anchor at that position
 * so both maps stay in step. Callers mark the data dirty after changes so save writes the list
 * out.
 */
package com.fenravan.iv.globalmarket.crossworld;

import com.fenravan.iv.city.City;
import com.fenravan.iv.city.CityDataManager;
import com.fenravan.iv.economy.ChunkOwnership;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

import org.jetbrains.annotations.Nullable;

public final class CrossworldPortalRegistry extends SavedData {
    private static final String DATA_NAME = "vrrw_crossworld_portals";

    private final Map<BlockPos, PortalAnchor> byPos = new HashMap<>();
    /**
     * Each position listed under a city is a key in byPos whose anchor has that city id. Lists
     * that become empty are removed, so a present list is never empty after unregister.
     */
    private final Map<UUID, List<BlockPos>> byCity = new HashMap<>();

    public static CrossworldPortalRegistry get(ServerLevel level) {
        DimensionDataStorage storage = level.getServer().overworld().getDataStorage();
        return storage.computeIfAbsent(new SavedData.Factory<>(
                CrossworldPortalRegistry::new,
                CrossworldPortalRegistry::load
        ), DATA_NAME);
    }

    public static CrossworldPortalRegistry load(CompoundTag tag, HolderLookup.Provider provider) {
        CrossworldPortalRegistry registry = new CrossworldPortalRegistry();
        if (tag.contains("portals", Tag.TAG_LIST)) {
            ListTag list = tag.getList("portals", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag row = list.getCompound(i);
                // Rows without cityId are dropped because byCity needs a key. Missing strings read
                // back as empty and a missing timestamp as 0.
                if (!row.hasUUID("cityId")) continue;
                BlockPos pos = BlockPos.of(row.getLong("pos"));
                UUID cityId = row.getUUID("cityId");
                UUID owner = row.hasUUID("ownerUuid") ? row.getUUID("ownerUuid") : new UUID(0L, 0L);
                String cityName = row.getString("cityName");
                String anchorId = row.getString("anchorId");
                registry.put(new PortalAnchor(pos, cityId, owner, cityName, anchorId, row.getLong("registeredAtMs")));
            }
        }
        return registry;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag list = new ListTag();
        // HashMap iteration order decides the saved row order, and therefore the order of each
        // city's list after load, which is what firstPortalForCity picks from.
        for (PortalAnchor anchor : byPos.values()) {
            CompoundTag row = new CompoundTag();
            row.putLong("pos", anchor.pos().asLong());
            row.putUUID("cityId", anchor.cityId());
            row.putUUID("ownerUuid", anchor.ownerUuid());
            row.putString("cityName", anchor.cityName());
            row.putString("anchorId", anchor.anchorId());
            row.putLong("registeredAtMs", anchor.registeredAtMs());
            list.add(row);
        }
        tag.put("portals", list);
        return tag;
    }

    @Nullable
    public PortalAnchor register(ServerLevel level, BlockPos pos, UUID fallbackOwner) {
        UUID cityId = ChunkOwnership.getCityIdAt(pos);
        // Positions with no city id store nothing, and the caller gets null.
        if (cityId == null) return null;
        City city = CityDataManager.getInstance(level).getCity(cityId);
        // If the city record is not loaded, the caller's fallback owner is used and the name falls
        // back to the id string.
        UUID owner = city != null ? city.getOwnerId() : fallbackOwner;
        if (owner == null) owner = new UUID(0L, 0L);
        String cityName = city != null ? city.getCityName() : cityId.toString();

        PortalAnchor anchor = new PortalAnchor(
                pos.immutable(),
                cityId,
                owner,
                cityName,
                anchorId(level, pos, cityId),
                System.currentTimeMillis()
        );
        put(anchor);
        setDirty();
        return anchor;
    }

    public PortalAnchor registerRelayArrival(ServerLevel level, BlockPos pos, UUID ownerUuid, String label) {
        UUID owner = ownerUuid != null ? ownerUuid : new UUID(0L, 0L);
        String cityName = label != null && !label.isBlank() ? label : "Crossworld Arrival";
        // Both ids are built from the level and packed position, so repeated calls for the same
        // spot give the same anchorId and relayCityId.
        String anchorId = anchorId(level, pos, UUID.nameUUIDFromBytes(("relay-anchor:" + pos.asLong()).getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        UUID relayCityId = UUID.nameUUIDFromBytes(("relay-city:" + anchorId).getBytes(java.nio.charset.StandardCharsets.UTF_8));

        // Any anchor already at this position is returned unchanged, even a city anchor, and the
        // owner and label passed in are ignored.
        PortalAnchor existing = byPos.get(pos);
        if (existing != null) return existing;

        PortalAnchor anchor = new PortalAnchor(
                pos.immutable(),
                relayCityId,
                owner,
                cityName,
                anchorId,
                System.currentTimeMillis()
        );
        put(anchor);
        setDirty();
        return anchor;
    }

    public void unregister(BlockPos pos) {
        // Also called from put, so replacing an anchor removes its position from the old city's
        // list. Nothing is marked dirty when the position was not registered.
        PortalAnchor old = byPos.remove(pos);
        if (old == null) return;
        List<BlockPos> list = byCity.get(old.cityId());
        if (list != null) {
            list.remove(pos);
            if (list.isEmpty()) {
                byCity.remove(old.cityId());
            }
        }
        setDirty();
    }

    public boolean hasPortalForCity(@Nullable UUID cityId) {
        if (cityId == null) return false;
        List<BlockPos> list = byCity.get(cityId);
        return list != null && !list.isEmpty();
    }

    public boolean hasPortalAt(BlockPos pos) {
        return byPos.containsKey(pos);
    }

    @Nullable
    public PortalAnchor get(BlockPos pos) {
        return pos == null ? null : byPos.get(pos);
    }

    @Nullable
    public PortalAnchor firstPortalForCity(@Nullable UUID cityId) {
        if (cityId == null) return null;
        List<BlockPos> list = byCity.get(cityId);
        if (list == null || list.isEmpty()) return null;
        // Returns the earliest anchor still in the list: insertion order while running, saved row
        // order after a load.
        return byPos.get(list.get(0));
    }

    private void put(PortalAnchor anchor) {
        // Without this, re-registering a position would leave a duplicate in its city list, or a
        // stale entry under a different city.
        unregister(anchor.pos());
        byPos.put(anchor.pos(), anchor);
        byCity.computeIfAbsent(anchor.cityId(), k -> new ArrayList<>()).add(anchor.pos());
    }

    private static String anchorId(ServerLevel level, BlockPos pos, UUID cityId) {
        // For example, a dimension id "minecraft:the_nether" becomes "minecraft_the_nether", and
        // position (10, 64, -5) yields "portal_minecraft_the_nether_<cityId>_10_64_-5".
        String dim = level.dimension().location().toString().replace(':', '_').replace('/', '_');
        return "portal_" + dim + "_" + cityId + "_" + pos.getX() + "_" + pos.getY() + "_" + pos.getZ();
    }

    @Nullable
    public static UUID cityIdAt(BlockPos pos) {
        return ChunkOwnership.getCityIdAt(pos);
    }

    public static boolean isInOwnedCity(ServerLevel level, BlockPos pos) {
        UUID cityId = cityIdAt(pos);
        // True only when the position maps to a city id and that city also has a record in
        // CityDataManager.
        return cityId != null && CityDataManager.getInstance(level).getCity(cityId) != null;
    }

    /**
     * For relay arrivals, cityId is the derived relay id, so it need not match any city known to
     * CityDataManager.
     */
    public record PortalAnchor(
            BlockPos pos,
            UUID cityId,
            UUID ownerUuid,
            String cityName,
            String anchorId,
            long registeredAtMs
    ) {
    }
}
