/*
 * Keeps a per-level record of handcuffed players, keyed by player UUID, and stores it in that
 * level's saved data so it survives restarts. handcuffPlayer records the arrest and applies
 * slowness, weakness and zero jump strength to the target. releasePlayer undoes those effects only
 * when a record existed. pushPlayer and canPushPlayer read the same record so that only the
 * recorded arrester can shove the prisoner. Each change calls setDirty so that save writes every
 * HandcuffData as one compound in a list, and load rebuilds the map from that list.
 */
package com.fenravan.iv.prison;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

/**
 * Manages handcuffed players
 */
public class HandcuffedPlayerManager extends SavedData {
    private static final String DATA_NAME = "iv_handcuffed_players";
    /**
     * Holds at most one record per player, so handcuffing someone who is already cuffed replaces
     * the earlier record because put overwrites by UUID.
     */
    private final Map<UUID, HandcuffData> handcuffedPlayers = new HashMap<>();
    
    /**
     * Unchanging snapshot of one arrest; targetPrisonId and targetCellPos may be null, and
     * cellNumber above zero means a cell was assigned.
     */
    public static class HandcuffData {
        public final UUID playerId;
        public final UUID arresterId;
        public final String arresterName;
        public final long arrestTime;
        public final UUID targetPrisonId;
        public final BlockPos targetCellPos;
        public final int cellNumber;
        
        public HandcuffData(UUID playerId, UUID arresterId, String arresterName, long arrestTime, 
                          UUID targetPrisonId, BlockPos targetCellPos, int cellNumber) {
            this.playerId = playerId;
            this.arresterId = arresterId;
            this.arresterName = arresterName;
            this.arrestTime = arrestTime;
            this.targetPrisonId = targetPrisonId;
            this.targetCellPos = targetCellPos;
            this.cellNumber = cellNumber;
        }
        
        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("PlayerId", playerId);
            tag.putUUID("ArresterId", arresterId);
            tag.putString("ArresterName", arresterName);
            tag.putLong("ArrestTime", arrestTime);
            // Null optional fields are left out of the tag, and load checks for their keys so it
            // can restore null instead of a default value.
            if (targetPrisonId != null) tag.putUUID("TargetPrisonId", targetPrisonId);
            // The cell position is written as three ints, but load tests only CellX, so these keys
            // must always be written together.
            if (targetCellPos != null) {
                tag.putInt("CellX", targetCellPos.getX());
                tag.putInt("CellY", targetCellPos.getY());
                tag.putInt("CellZ", targetCellPos.getZ());
            }
            tag.putInt("CellNumber", cellNumber);
            return tag;
        }
        
        public static HandcuffData load(CompoundTag tag) {
            UUID playerId = tag.getUUID("PlayerId");
            UUID arresterId = tag.getUUID("ArresterId");
            String arresterName = tag.getString("ArresterName");
            long arrestTime = tag.getLong("ArrestTime");
            UUID targetPrisonId = tag.contains("TargetPrisonId") ? tag.getUUID("TargetPrisonId") : null;
            BlockPos targetCellPos = tag.contains("CellX") ? 
                new BlockPos(tag.getInt("CellX"), tag.getInt("CellY"), tag.getInt("CellZ")) : null;
            // A missing CellNumber reads back as 0, which is the same value that handcuffPlayer
            // treats as no cell assigned.
            int cellNumber = tag.getInt("CellNumber");
            
            return new HandcuffData(playerId, arresterId, arresterName, arrestTime, 
                                  targetPrisonId, targetCellPos, cellNumber);
        }
    }
    
    /**
     * Loads the instance from this level's data storage, or creates an empty one on first use.
     * Each level keeps its own copy, so a lookup on one level does not see players cuffed through
     * another.
     */
    public static HandcuffedPlayerManager get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
            new SavedData.Factory<>(HandcuffedPlayerManager::new, HandcuffedPlayerManager::load),
            DATA_NAME
        );
    }
    
    public void handcuffPlayer(ServerPlayer target, ServerPlayer arrester, UUID prisonId, BlockPos cellPos, int cellNumber) {
        UUID targetId = target.getUUID();
        // arrestTime is wall-clock milliseconds, not game ticks.
        HandcuffData data = new HandcuffData(targetId, arrester.getUUID(), arrester.getName().getString(),
                                           System.currentTimeMillis(), prisonId, cellPos, cellNumber);
        handcuffedPlayers.put(targetId, data);
        
        // Apply handcuff effects to player
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, Integer.MAX_VALUE, 3, false, false));
        target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, Integer.MAX_VALUE, 4, false, false));
        // No jump strength, so the player cannot jump
        AttributeInstance jumpStrength = target.getAttribute(Attributes.JUMP_STRENGTH);
        // getAttribute returns null when the entity lacks the attribute, and in that case the jump
        // change is skipped.
        if (jumpStrength != null) jumpStrength.setBaseValue(0.0);
        
        // Notify both players
        target.sendSystemMessage(Component.translatable("prison.handcuffed", arrester.getName().getString()));
        arrester.sendSystemMessage(Component.translatable("prison.handcuffed_target", target.getName().getString()));
        
        // If there's a cell assigned, notify about it
        if (cellNumber > 0) {
            target.sendSystemMessage(Component.translatable("prison.assigned_cell", cellNumber));
            arrester.sendSystemMessage(Component.translatable("prison.escort_to_cell", cellNumber));
        }
        
        // Without this call the new record would not be written and could be lost on restart.
        setDirty();
    }
    
    public void releasePlayer(ServerPlayer player) {
        UUID playerId = player.getUUID();
        // The result of the removal decides everything: a player with no record gets no effects
        // removed and no message.
        if (handcuffedPlayers.remove(playerId) != null) {
            // Remove handcuff effects
            player.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
            player.removeEffect(MobEffects.WEAKNESS);
            // Jump boost is cleared as well, whatever its source.
            player.removeEffect(MobEffects.JUMP);
            AttributeInstance jumpStrength = player.getAttribute(Attributes.JUMP_STRENGTH);
            // Resets the base value to the attribute's registered default, not to the value it had
            // before handcuffing.
            if (jumpStrength != null) jumpStrength.setBaseValue(jumpStrength.getAttribute().value().getDefaultValue());

            player.sendSystemMessage(Component.translatable("prison.released_handcuffs"));
            setDirty();
        }
    }
    
    public boolean isHandcuffed(UUID playerId) {
        return handcuffedPlayers.containsKey(playerId);
    }
    
    public HandcuffData getHandcuffData(UUID playerId) {
        return handcuffedPlayers.get(playerId);
    }
    
    /**
     * Returns silently if the target is not cuffed; a pusher who is not the recorded arrester gets
     * a message instead of moving the target.
     */
    public void pushPlayer(ServerPlayer pusher, ServerPlayer target) {
        if (!isHandcuffed(target.getUUID())) {
            return;
        }
        
        HandcuffData data = handcuffedPlayers.get(target.getUUID());
        // Only allow the arrester to push them
        if (data != null && data.arresterId.equals(pusher.getUUID())) {
            // Push them in the direction the arrester is looking
            Vec3 pushDirection = pusher.getLookAngle().normalize().scale(0.8);
            
            // Apply the push
            target.push(pushDirection.x, 0.1, pushDirection.z);
            target.hurtMarked = true; // Force velocity sync
        } else {
            pusher.sendSystemMessage(Component.translatable("prison.not_your_prisoner"));
        }
    }
    
    /**
     * Runs the same checks as pushPlayer but has no side effects and sends no messages.
     */
    public boolean canPushPlayer(ServerPlayer pusher, ServerPlayer target) {
        if (!isHandcuffed(target.getUUID())) {
            return false;
        }
        
        HandcuffData data = handcuffedPlayers.get(target.getUUID());
        return data != null && data.arresterId.equals(pusher.getUUID());
    }
    
    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (HandcuffData data : handcuffedPlayers.values()) {
            list.add(data.save());
        }
        tag.put("HandcuffedPlayers", list);
        return tag;
    }
    
    /**
     * Entries are keyed by their stored PlayerId, so if the list holds duplicate ids, the last one
     * read wins.
     */
    public static HandcuffedPlayerManager load(CompoundTag tag, HolderLookup.Provider registries) {
        HandcuffedPlayerManager manager = new HandcuffedPlayerManager();
        ListTag list = tag.getList("HandcuffedPlayers", Tag.TAG_COMPOUND);
        
        for (int i = 0; i < list.size(); i++) {
            HandcuffData data = HandcuffData.load(list.getCompound(i));
            manager.handcuffedPlayers.put(data.playerId, data);
        }
        
        return manager;
    }
}
