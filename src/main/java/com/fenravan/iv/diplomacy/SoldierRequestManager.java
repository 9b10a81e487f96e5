/*
 * Keeps pending soldier requests grouped by the UUID of the player they are addressed to. Each
 * request holds a random id, the requester, counts of melee, archer and crossbow soldiers, a
 * target position, a reason and a creation time. createRequest appends to the target's list, and
 * getRequests, getRequest and removeRequest read or prune those lists. save flattens every list
 * into one NBT list, which load regroups by each request's recipient.
 */
package com.fenravan.iv.diplomacy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * Soldier request manager for the diplomacy system.
 * 
 * Handles requests for military support between allies.
 */
public class SoldierRequestManager {
    
    // Active soldier requests: targetPlayerUUID -> List<SoldierRequest>
    private final Map<UUID, List<SoldierRequest>> requests = new HashMap<>();
    
    /**
     * Create a soldier request
     * 
     * @param from Requester UUID
     * @param to Target UUID
     * @param meleeCount Number of melee soldiers
     * @param archerCount Number of archer soldiers
     * @param crossbowCount Number of crossbowman soldiers
     * @param targetPos Target position
     * @param reason Reason for request
     */
    public void createRequest(UUID from, UUID to, int meleeCount, int archerCount, int crossbowCount, 
                              BlockPos targetPos, String reason) {
        SoldierRequest request = new SoldierRequest(from, to, meleeCount, archerCount, crossbowCount, 
                                                     targetPos, reason);
        // Requests are only ever appended, so several requests from the same requester to the same
        // target can coexist, each told apart by its own random id.
        requests.computeIfAbsent(to, k -> new ArrayList<>()).add(request);
    }
    
    /**
     * Get all requests for a target
     * 
     * @param playerUUID Target player UUID
     * @return List of soldier requests
     */
    public List<SoldierRequest> getRequests(UUID playerUUID) {
        // For an unknown player a fresh empty list is returned and not stored in the map, so
        // adding to it records nothing; for a known player the stored list itself is returned.
        return requests.getOrDefault(playerUUID, new ArrayList<>());
    }
    
    /**
     * Remove a specific request
     * 
     * @param playerUUID Target player UUID
     * @param requestId Request ID
     */
    public void removeRequest(UUID playerUUID, UUID requestId) {
        List<SoldierRequest> playerRequests = requests.get(playerUUID);
        if (playerRequests != null) {
            // Only the given target's list is searched, so a matching id filed under another
            // player is left alone; a list emptied this way stays in the map under its key.
            playerRequests.removeIf(r -> r.getId().equals(requestId));
        }
    }
    
    /**
     * Get a request by ID
     * 
     * @param requestId Request ID
     * @return The request or null
     */
    public SoldierRequest getRequest(UUID requestId) {
        // With no target UUID to narrow the search, every list is scanned in turn and the first
        // match wins; null means no list holds that id.
        for (List<SoldierRequest> requestList : requests.values()) {
            for (SoldierRequest request : requestList) {
                if (request.getId().equals(requestId)) {
                    return request;
                }
            }
        }
        return null;
    }
    
    /**
     * Save requests to NBT
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag requestsList = new ListTag();
        
        // Flattening drops the map keys; each request carries its own recipient, which load uses
        // to rebuild the grouping.
        for (Map.Entry<UUID, List<SoldierRequest>> entry : requests.entrySet()) {
            for (SoldierRequest request : entry.getValue()) {
                requestsList.add(request.save());
            }
        }
        
        tag.put("Requests", requestsList);
        return tag;
    }
    
    /**
     * Load requests from NBT
     */
    public void load(CompoundTag tag) {
        // Clearing first makes load replace all current requests rather than merge with them.
        requests.clear();
        
        // Type 10 is the NBT compound tag id, so only compound entries are read; a missing key
        // yields an empty list and leaves the manager empty.
        ListTag requestsList = tag.getList("Requests", 10);
        for (int i = 0; i < requestsList.size(); i++) {
            SoldierRequest request = SoldierRequest.load(requestsList.getCompound(i));
            requests.computeIfAbsent(request.getTo(), k -> new ArrayList<>()).add(request);
        }
    }
    
    /**
     * Represents a soldier request
     */
    public static class SoldierRequest {
        private final UUID id;
        private final UUID from;
        private final UUID to;
        private final int meleeCount;
        private final int archerCount;
        private final int crossbowCount;
        private final BlockPos targetPos;
        private final String reason;
        private final long timestamp;
        
        public SoldierRequest(UUID from, UUID to, int meleeCount, int archerCount, int crossbowCount,
                              BlockPos targetPos, String reason) {
            this.id = UUID.randomUUID();
            this.from = from;
            this.to = to;
            this.meleeCount = meleeCount;
            this.archerCount = archerCount;
            this.crossbowCount = crossbowCount;
            this.targetPos = targetPos;
            this.reason = reason;
            // This is wall-clock milliseconds, not game ticks; the private constructor below
            // carries a saved value over on load, so the time survives a restart.
            this.timestamp = System.currentTimeMillis();
        }
        
        /**
         * Used only by load, so a restored request keeps its saved id and timestamp instead of
         * getting new ones.
         */
        private SoldierRequest(UUID id, UUID from, UUID to, int meleeCount, int archerCount, int crossbowCount,
                               BlockPos targetPos, String reason, long timestamp) {
            this.id = id;
            this.from = from;
            this.to = to;
            this.meleeCount = meleeCount;
            this.archerCount = archerCount;
            this.crossbowCount = crossbowCount;
            this.targetPos = targetPos;
            this.reason = reason;
            this.timestamp = timestamp;
        }
        
        // Getters
        public UUID getId() { return id; }
        public UUID getFrom() { return from; }
        public UUID getTo() { return to; }
        public int getMeleeCount() { return meleeCount; }
        public int getArcherCount() { return archerCount; }
        public int getCrossbowCount() { return crossbowCount; }
        public BlockPos getTargetPos() { return targetPos; }
        public String getReason() { return reason; }
        public long getTimestamp() { return timestamp; }
        
        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("Id", id);
            tag.putUUID("From", from);
            tag.putUUID("To", to);
            tag.putInt("Melee", meleeCount);
            tag.putInt("Archer", archerCount);
            tag.putInt("Crossbow", crossbowCount);
            // Coordinates are widened to longs here and narrowed back with int casts in load, so
            // each value comes back unchanged.
            tag.putLong("PosX", targetPos.getX());
            tag.putLong("PosY", targetPos.getY());
            tag.putLong("PosZ", targetPos.getZ());
            tag.putString("Reason", reason);
            tag.putLong("Timestamp", timestamp);
            return tag;
        }
        
        public static SoldierRequest load(CompoundTag tag) {
            UUID id = tag.getUUID("Id");
            UUID from = tag.getUUID("From");
            UUID to = tag.getUUID("To");
            int melee = tag.getInt("Melee");
            int archer = tag.getInt("Archer");
            int crossbow = tag.getInt("Crossbow");
            BlockPos targetPos = new BlockPos(
                (int)tag.getLong("PosX"),
                (int)tag.getLong("PosY"),
                (int)tag.getLong("PosZ")
            );
            String reason = tag.getString("Reason");
            long timestamp = tag.getLong("Timestamp");
            
            return new SoldierRequest(id, from, to, melee, archer, crossbow, targetPos, reason, timestamp);
        }
    }
    
    /**
     * Reset soldier request manager
     */
    public void reset() {
        requests.clear();
    }
}
