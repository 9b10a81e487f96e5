/*
 * Runs timed chest raids on one game-tick clock that governs both a per-raider cooldown and a
 * fixed raid length. startRaid admits a raid only when the raider is off cooldown, at war with the
 * target according to DiplomacyManager and holding recon on it according to SpySystem, then
 * records the raid and its start tick. tick finishes every raid whose duration has passed through
 * completeRaid, which removes the raid and takes a quarter of each stack from chests around the
 * target, then gives the items to the raider if online or drops them at the target. save and load
 * round-trip raids and cooldowns through NBT, with loot kept only as a count.
 */
package com.fenravan.iv.diplomacy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

import org.jetbrains.annotations.Nullable;

public class ResourceRaidingSystem {
    /**
     * A raid stays here from startRaid until completeRaid or cancelRaid removes it; lastRaidTime
     * keeps each raider's last start tick and is never pruned.
     */
    private final Map<UUID, Raid> activeRaids;
    private final Map<UUID, Long> lastRaidTime;
    /**
     * Values are game ticks: at 20 ticks per second, 6000 is five minutes of cooldown and 2400 is
     * two minutes of raid.
     */
    private static final int RAID_COOLDOWN = 6000;
    private static final int RAID_DURATION = 2400;
    private static final int MAX_RAID_DISTANCE = 100;
    
    public ResourceRaidingSystem() {
        this.activeRaids = new HashMap<>();
        this.lastRaidTime = new HashMap<>();
    }
    
    @Nullable
    public UUID startRaid(UUID raiderUUID, UUID targetUUID, BlockPos targetPos, ServerLevel level) {
        long currentTime = level.getGameTime();
        if (isOnCooldown(raiderUUID, currentTime)) {
            return null;
        }
        // The checks run in the same order as in canStartRaid: cooldown, war, then recon for this
        // raider on this target.
        if (!DiplomacyManager.getWarManager().isAtWar(raiderUUID, targetUUID)) {
            return null;
        }
        
        // Check if raider has reconnaissance on target
        if (!SpySystem.hasReconnaissanceData(raiderUUID, targetUUID)) {
            return null;
        }
        
        UUID raidId = UUID.randomUUID();
        Raid raid = new Raid(raidId, raiderUUID, targetUUID, targetPos, currentTime);
        activeRaids.put(raidId, raid);
        // The cooldown runs from the raid's start, not its end: a raid started at tick 1000 blocks
        // that raider until tick 7000.
        lastRaidTime.put(raiderUUID, currentTime);
        
        return raidId;
    }
    
    /**
     * The same checks as startRaid without recording anything; currentTime must come from the
     * level's game time to match stored start ticks.
     */
    public boolean canStartRaid(UUID raiderUUID, UUID targetUUID, long currentTime) {
        if (isOnCooldown(raiderUUID, currentTime)) {
            return false;
        }
        if (!DiplomacyManager.getWarManager().isAtWar(raiderUUID, targetUUID)) {
            return false;
        }
        if (!SpySystem.hasReconnaissanceData(raiderUUID, targetUUID)) {
            return false;
        }
        return true;
    }

       /**
     * Get reconnaissance data for a target city to plan raids
     */
    @Nullable
    public SpySystem.ReconnaissanceData getReconData(UUID targetUUID) {
        // Looks up recon by target only, unlike the raider-and-target check used before a raid
        // starts.
        return SpySystem.getReconnaissanceData(targetUUID);
    }
    
    public List<ItemStack> completeRaid(UUID raidId, ServerLevel level) {
        // Removing first makes completion one-shot: a second call for the same id returns an empty
        // list. The loot and completed flag set below land on an object no longer in the map.
        Raid raid = activeRaids.remove(raidId);
        if (raid == null) {
            return Collections.emptyList();
        }
        
        List<ItemStack> loot = new ArrayList<>();
        BlockPos targetPos = raid.getTargetPos();
        
        // Loot nearby chests
        for (int x = -2; x <= 2; x++) {
            for (int y = -2; y <= 2; y++) {
                for (int z = -2; z <= 2; z++) {
                    BlockPos checkPos = targetPos.offset(x, y, z);
                    BlockEntity blockEntity = level.getBlockEntity(checkPos);
                    if (blockEntity instanceof ChestBlockEntity chest) {
                        // Takes a 0.25 share of every non-empty stack in each chest found.
                        loot.addAll(lootChest(chest, 0.25));
                    }
                }
            }
        }
        
        raid.setLoot(loot);
        raid.setCompleted(true);
        
        return loot;
    }
    
    public void cancelRaid(UUID raidId) {
        activeRaids.remove(raidId);
    }
    
    public void tick(ServerLevel level) {
        long currentTime = level.getGameTime();
        
        // Expired ids are collected first because completeRaid removes entries, and removing from
        // the HashMap while iterating its entries would throw ConcurrentModificationException.
        List<UUID> toRemove = new ArrayList<>();
        for (Map.Entry<UUID, Raid> entry : activeRaids.entrySet()) {
            Raid raid = entry.getValue();
            // A raid started at tick 1000 expires at tick 3400 or any later tick.
            if (currentTime - raid.getStartTime() >= RAID_DURATION) {
                toRemove.add(entry.getKey());
            }
        }
        
        for (UUID raidId : toRemove) {
            // Fetched before completeRaid removes it, so the raider id and target position stay
            // available for delivering loot.
            Raid raid = activeRaids.get(raidId);
            List<ItemStack> loot = completeRaid(raidId, level);
            // Only online players are found; for an offline raider this is null and every item is
            // dropped at the target's block coordinates.
            ServerPlayer raider = level.getServer().getPlayerList().getPlayer(raid.getRaiderUUID());
            for (ItemStack stack : loot) {
                if (raider != null) {
                    raider.getInventory().placeItemBackInInventory(stack);
                } else {
                    BlockPos pos = raid.getTargetPos();
                    Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), stack);
                }
            }
        }
    }
    
    public boolean isOnCooldown(UUID playerUUID, long currentTime) {
        Long lastRaid = lastRaidTime.get(playerUUID);
        if (lastRaid == null) {
            return false;
        }
        // With a last raid at tick 1000, tick 6999 gives 5999 elapsed and still on cooldown, while
        // tick 7000 is free.
        return currentTime - lastRaid < RAID_COOLDOWN;
    }
    
    public int getRemainingCooldown(UUID playerUUID, long currentTime) {
        Long lastRaid = lastRaidTime.get(playerUUID);
        if (lastRaid == null) {
            return 0;
        }
        long elapsed = currentTime - lastRaid;
        // Clamped at zero: with a last raid at 1000 and current tick 2000 this gives 5000, and far
        // later ticks give 0.
        return Math.max(0, (int) (RAID_COOLDOWN - elapsed));
    }
    
    @Nullable
    public Raid getRaid(UUID raidId) {
        return activeRaids.get(raidId);
    }
    
    public Collection<Raid> getAllRaids() {
        // Returns the live values view, so later changes to activeRaids show through it.
        return activeRaids.values();
    }
    
    public List<Raid> getRaidsByRaider(UUID raiderUUID) {
        List<Raid> result = new ArrayList<>();
        for (Raid raid : activeRaids.values()) {
            if (raid.getRaiderUUID().equals(raiderUUID)) {
                result.add(raid);
            }
        }
        return result;
    }
    
    /**
     * Each non-empty slot loses its count times percentage rounded down, but at least one item: 10
     * items give 2, 3 items give 1, and a single item is taken whole. The stack is shrunk in place
     * and written back, and setChanged marks the chest as modified.
     */
    private List<ItemStack> lootChest(ChestBlockEntity chest, double percentage) {
        List<ItemStack> loot = new ArrayList<>();
        
        for (int i = 0; i < chest.getContainerSize(); i++) {
            ItemStack stack = chest.getItem(i);
            if (!stack.isEmpty()) {
                int lootCount = Math.max(1, (int)(stack.getCount() * percentage));
                ItemStack lootStack = stack.copy();
                lootStack.setCount(lootCount);
                loot.add(lootStack);
                
                stack.shrink(lootCount);
                chest.setItem(i, stack);
            }
        }
        
        chest.setChanged();
        return loot;
    }
    
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        
        ListTag raidsList = new ListTag();
        for (Raid raid : activeRaids.values()) {
            raidsList.add(raid.save());
        }
        tag.put("Raids", raidsList);
        
        CompoundTag cooldownsTag = new CompoundTag();
        for (Map.Entry<UUID, Long> entry : lastRaidTime.entrySet()) {
            // Keys are UUID strings, which load parses back with UUID.fromString.
            cooldownsTag.putLong(entry.getKey().toString(), entry.getValue());
        }
        tag.put("Cooldowns", cooldownsTag);
        
        return tag;
    }
    
    public void load(CompoundTag tag) {
        // Both maps are cleared before reading, so state absent from the tag is lost rather than
        // merged.
        activeRaids.clear();
        lastRaidTime.clear();
        
        if (tag.contains("Raids")) {
            // Type 10 selects compound entries, matching the tags Raid.save produces.
            ListTag raidsList = tag.getList("Raids", 10);
            for (int i = 0; i < raidsList.size(); i++) {
                CompoundTag raidTag = raidsList.getCompound(i);
                // Loaded raids come back with empty loot lists, since only a loot count was saved;
                // the completed flag is restored.
                Raid raid = Raid.load(raidTag);
                activeRaids.put(raid.getId(), raid);
            }
        }
        
        if (tag.contains("Cooldowns")) {
            CompoundTag cooldownsTag = tag.getCompound("Cooldowns");
            for (String key : cooldownsTag.getAllKeys()) {
                // A malformed key throws IllegalArgumentException here, leaving the maps partly
                // filled after the clears above.
                UUID playerUUID = UUID.fromString(key);
                long time = cooldownsTag.getLong(key);
                lastRaidTime.put(playerUUID, time);
            }
        }
    }
    
    /**
     * Holds one raid's identity, target and start tick; loot and completed are set by completeRaid
     * after the raid has left the active map.
     */
    public static class Raid {
        private final UUID id;
        private final UUID raiderUUID;
        private final UUID targetUUID;
        private final BlockPos targetPos;
        private final long startTime;
        private List<ItemStack> loot;
        private boolean completed;
        
        public Raid(UUID id, UUID raiderUUID, UUID targetUUID, BlockPos targetPos, long startTime) {
            this.id = id;
            this.raiderUUID = raiderUUID;
            this.targetUUID = targetUUID;
            this.targetPos = targetPos;
            this.startTime = startTime;
            this.loot = new ArrayList<>();
            this.completed = false;
        }
        
        public UUID getId() {
            return id;
        }
        
        public UUID getRaiderUUID() {
            return raiderUUID;
        }
        
        public UUID getTargetUUID() {
            return targetUUID;
        }
        
        public BlockPos getTargetPos() {
            return targetPos;
        }
        
        public long getStartTime() {
            return startTime;
        }
        
        public List<ItemStack> getLoot() {
            return loot;
        }
        
        public boolean isCompleted() {
            return completed;
        }
        
        public void setLoot(List<ItemStack> loot) {
            this.loot = loot;
        }
        
        public void setCompleted(boolean completed) {
            this.completed = completed;
        }
        
        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("Id", id);
            tag.putUUID("Raider", raiderUUID);
            tag.putUUID("Target", targetUUID);
            // Coordinates are written as longs and cast back to int on load; the loot items
            // themselves are not saved, only their number.
            tag.putLong("TargetX", targetPos.getX());
            tag.putLong("TargetY", targetPos.getY());
            tag.putLong("TargetZ", targetPos.getZ());
            tag.putLong("StartTime", startTime);
            tag.putBoolean("Completed", completed);
            tag.putInt("LootCount", loot.size());
            return tag;
        }
        
        public static Raid load(CompoundTag tag) {
            UUID id = tag.getUUID("Id");
            UUID raider = tag.getUUID("Raider");
            UUID target = tag.getUUID("Target");
            BlockPos targetPos = new BlockPos(
                (int)tag.getLong("TargetX"),
                (int)tag.getLong("TargetY"),
                (int)tag.getLong("TargetZ")
            );
            long startTime = tag.getLong("StartTime");
            
            Raid raid = new Raid(id, raider, target, targetPos, startTime);
            raid.completed = tag.getBoolean("Completed");
            return raid;
        }
    }
    
    /**
     * Clears raids and cooldowns together, like load does before reading, leaving no raider on
     * cooldown.
     */
    public void reset() {
        activeRaids.clear();
        lastRaidTime.clear();
    }
}
