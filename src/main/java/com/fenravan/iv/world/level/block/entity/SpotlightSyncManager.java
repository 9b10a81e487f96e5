package com.fenravan.iv.world.level.block.entity;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Server-level manager for multi-spotlight synchronized behavior.
 * Holds the positions of all spotlights in each sync group and drives
 * their animation directly.
 */
public class SpotlightSyncManager {
    
    // groupId -> list of spotlight positions in that group
    private static final Map<UUID, List<BlockPos>> syncGroups = new ConcurrentHashMap<>();
    
    /**
     * The same position can be added twice. unregister removes every copy of it.
     */
    public static void register(UUID groupId, BlockPos pos) {
        syncGroups.computeIfAbsent(groupId, k -> new ArrayList<>()).add(pos.immutable());
    }
    
    public static void unregister(UUID groupId, BlockPos pos) {
        if (groupId == null) return;
        List<BlockPos> members = syncGroups.get(groupId);
        if (members != null) {
            // An emptied group is dropped so tick() no longer iterates over it.
            members.removeIf(p -> p.equals(pos));
            if (members.isEmpty()) {
                syncGroups.remove(groupId);
            }
        }
    }
    
    public static List<BlockPos> getGroupMembers(UUID groupId) {
        // For an unknown id this returns an immutable empty list. For a known id it returns the
        // live member list.
        return syncGroups.getOrDefault(groupId, Collections.emptyList());
    }
    
    public static Set<UUID> getAllGroupIds() {
        return syncGroups.keySet();
    }
    
    /**
     * Drives all sync group animations directly.
     * Each spotlight in a group gets its sync state applied based on the group's preset.
     */
    public static void tick(ServerLevel level) {
        long gameTime = level.getGameTime();
        
        // Only update every other tick
        if (gameTime % 2 != 0) return;
        
        for (Map.Entry<UUID, List<BlockPos>> entry : syncGroups.entrySet()) {
            UUID groupId = entry.getKey();
            List<BlockPos> members = entry.getValue();
            if (members.isEmpty()) continue;
            
            // Skip groups with no loaded member near a living player
            boolean hasNearbyPlayer = false;
            for (BlockPos pos : members) {
                // The chunk coordinate is the block coordinate shifted right by 4. For example,
                // block x = 37 falls in chunk 2. Unloaded members are not checked for players.
                if (level.getChunkSource().hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) {
                    if (level.hasNearbyAlivePlayer(pos.getX(), pos.getY(), pos.getZ(), 64.0)) {
                        hasNearbyPlayer = true;
                        break;
                    }
                }
            }
            if (!hasNearbyPlayer) continue;
            
            // Determine preset from first member's BlockEntity (if loaded)
            String preset = "converge";
            // The whole group uses the preset of the first member. Members' own presets are
            // ignored.
            BlockPos firstPos = members.get(0);
            if (level.getBlockEntity(firstPos) instanceof SpotlightBlockEntity firstBe) {
                preset = firstBe.getSyncPreset();
            }
            
            tickGroup(level, groupId, members, preset, gameTime);
        }
    }
    
    private static void tickGroup(ServerLevel level, UUID groupId, List<BlockPos> members, String preset, long gameTime) {
        int count = members.size();
        if (count == 0) return;
        
        // Compute group center
        double centerX = 0, centerY = 0, centerZ = 0;
        // The center is the mean of the block centres. For example, two lights at x 0 and x 4 aim
        // at x 2.5.
        for (BlockPos pos : members) {
            centerX += pos.getX() + 0.5;
            centerY += pos.getY() + 0.5;
            centerZ += pos.getZ() + 0.5;
        }
        centerX /= count;
        centerY /= count;
        centerZ /= count;
        
        for (int i = 0; i < members.size(); i++) {
            BlockPos pos = members.get(i);
            if (level.getBlockEntity(pos) instanceof SpotlightBlockEntity be) {
                // Start from the spotlight's current state
                float yaw = be.getCurrentYaw();
                float pitch = be.getCurrentPitch();
                float r = be.getCurrentColorR();
                float g = be.getCurrentColorG();
                float b = be.getCurrentColorB();
                boolean lit = be.isCurrentlyLit();
                
                switch (preset) {
                    case "converge": {
                        // All spotlights point at the group's center
                        double dx = centerX - (pos.getX() + 0.5);
                        double dy = centerY - (pos.getY() + 0.5);
                        double dz = centerZ - (pos.getZ() + 0.5);
                        double hDist = Math.sqrt(dx * dx + dz * dz);
                        yaw = (float) Math.toDegrees(Math.atan2(dz, dx));
                        pitch = (float) Math.toDegrees(Math.atan2(-dy, hDist));
                        lit = true;
                        break;
                    }
                        
                    case "chase": {
                        // Only one spotlight is lit at a time, cycling through the group
                        int phase = (int) ((gameTime / Math.max(1, be.getRhythmSpeed())) % count);
                        lit = (phase == i);
                        break;
                    }
                        
                    case "alternate": {
                        // Even and odd indices alternate
                        int visibleGroup = (int) ((gameTime / Math.max(1, be.getRhythmSpeed())) % 2);
                        lit = (visibleGroup == (i % 2));
                        break;
                    }
                        
                    case "wave": {
                        // Color wave based on position in group
                        float hue = ((float) i / count + (gameTime % 200) / 200.0f) % 1.0f;
                        int rgb = Color.HSBtoRGB(hue, 0.9f, 1.0f);
                        r = ((rgb >> 16) & 0xFF) / 255.0f;
                        g = ((rgb >> 8) & 0xFF) / 255.0f;
                        b = (rgb & 0xFF) / 255.0f;
                        lit = true;
                        break;
                    }
                        
                    case "pulse": {
                        // All pulse together with phase offset by index
                        float phase = (float) Math.sin((gameTime * 0.1 + i * 0.5)) * 0.5f + 0.5f;
                        // This scales the spotlight's current colour. Since tick() recomputes that
                        // colour each tick, the dimming does not compound.
                        r *= phase; g *= phase; b *= phase;
                        lit = true;
                        break;
                    }
                        
                    case "circle": {
                        // Lights turn on one by one in a circle
                        int stepsPerLight = Math.max(1, be.getRhythmSpeed());
                        int activeIdx = (int) ((gameTime / stepsPerLight) % count);
                        lit = (activeIdx == i);
                        break;
                    }
                }
                
                // An unknown preset matches no case, so it just reapplies the current state and
                // only shifts prev into current.
                be.setSyncState(yaw, pitch, r, g, b, lit);
            }
        }
    }
    
    /**
     * Clear all sync groups.
     */
    public static void clearAll() {
        syncGroups.clear();
    }
}
