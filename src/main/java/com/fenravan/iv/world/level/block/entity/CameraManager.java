/*
 * Keeps a server-wide, in-memory index of camera block entities per dimension, so callers can
 * fetch a camera by position or list one player's cameras. registerCamera and unregisterCamera
 * keep two static concurrent maps in step: one from position to entity, one from owner UUID to
 * positions. The lookup methods shown read only the position map, and clearDimension drops both
 * maps for a dimension together.
 */
package com.fenravan.iv.world.level.block.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * All state is static and shared by every level; entries stay until they are unregistered or their
 * dimension is cleared, and nothing is persisted.
 */
public class CameraManager {

    // Online kameraların cache'i (dimension key -> BlockPos -> CameraBlockEntity)
    private static final Map<ResourceKey<Level>, Map<BlockPos, CameraBlockEntity>> CAMERAS_BY_DIMENSION = new ConcurrentHashMap<>();

    // Oyuncu UUID'sine göre kameralar (dimension key -> owner UUID -> Set<BlockPos>)
    private static final Map<ResourceKey<Level>, Map<UUID, Set<BlockPos>>> CAMERAS_BY_OWNER = new ConcurrentHashMap<>();

    public static void registerCamera(ServerLevel level, BlockPos pos, CameraBlockEntity camera) {
        ResourceKey<Level> dim = level.dimension();
        // A second registration at the same position replaces the earlier entity.
        CAMERAS_BY_DIMENSION.computeIfAbsent(dim, k -> new ConcurrentHashMap<>()).put(pos, camera);

        UUID owner = camera.getOwnerUUID();
        // A camera with no owner goes only into the position map, so it never appears under any
        // player.
        if (owner != null) {
            CAMERAS_BY_OWNER.computeIfAbsent(dim, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(owner, k -> ConcurrentHashMap.newKeySet())
                .add(pos);
        }
    }

    public static void unregisterCamera(ServerLevel level, BlockPos pos) {
        ResourceKey<Level> dim = level.dimension();
        Map<BlockPos, CameraBlockEntity> dimCameras = CAMERAS_BY_DIMENSION.get(dim);
        if (dimCameras != null) {
            // remove returns the stored entity, which supplies the owner needed to find the
            // owner's set; an unknown position ends the method here.
            CameraBlockEntity camera = dimCameras.remove(pos);
            if (camera != null && camera.getOwnerUUID() != null) {
                Map<UUID, Set<BlockPos>> ownerMap = CAMERAS_BY_OWNER.get(dim);
                if (ownerMap != null) {
                    Set<BlockPos> ownerCameras = ownerMap.get(camera.getOwnerUUID());
                    if (ownerCameras != null) {
                        // An owner set left empty stays in the map.
                        ownerCameras.remove(pos);
                    }
                }
            }
        }
    }

    public static List<CameraInfo> getCamerasForPlayer(ServerLevel level, java.util.UUID playerUUID) {
        List<CameraInfo> result = new ArrayList<>();
        ResourceKey<Level> dim = level.dimension();

        Map<BlockPos, CameraBlockEntity> dimCameras = CAMERAS_BY_DIMENSION.get(dim);
        if (dimCameras == null) return result;

        // Scans every camera in the dimension and compares owners, so the cost grows with the
        // dimension's camera count; a null playerUUID matches nothing.
        for (Map.Entry<BlockPos, CameraBlockEntity> entry : dimCameras.entrySet()) {
            CameraBlockEntity camera = entry.getValue();
            if (camera.getOwnerUUID() != null && camera.getOwnerUUID().equals(playerUUID)) {
                // CameraInfo copies the name, yaw and pitch as they are at this call, so later
                // changes on the entity do not show in the returned list.
                result.add(new CameraInfo(
                    entry.getKey(),
                    camera.getCameraName(),
                    camera.getCameraYaw(),
                    camera.getCameraPitch()
                ));
            }
        }

        return result;
    }

    public static CameraBlockEntity getCamera(ServerLevel level, BlockPos pos) {
        Map<BlockPos, CameraBlockEntity> dimCameras = CAMERAS_BY_DIMENSION.get(level.dimension());
        // Null both when the dimension has no map and when nothing is registered at pos.
        return dimCameras != null ? dimCameras.get(pos) : null;
    }

    public static void clearDimension(ResourceKey<Level> dim) {
        CAMERAS_BY_DIMENSION.remove(dim);
        CAMERAS_BY_OWNER.remove(dim);
    }

    public record CameraInfo(BlockPos pos, String name, float yaw, float pitch) {}
}
