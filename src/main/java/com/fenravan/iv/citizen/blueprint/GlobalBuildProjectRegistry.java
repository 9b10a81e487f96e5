/*
 * Keeps build projects in memory, keyed first by dimension and then by project id, in one static
 * map of concurrent maps shared by all callers. register creates a dimension's inner map on first
 * use. getAll copies the values into a new list, so callers iterate a snapshot. Null arguments
 * make each method do nothing or return an empty list or null.
 */
package com.fenravan.iv.citizen.blueprint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Global registry of build projects, kept per dimension.
 */
public final class GlobalBuildProjectRegistry {
    private GlobalBuildProjectRegistry() {
    }

    private static final Map<ResourceKey<Level>, Map<UUID, BuildProject>> PROJECTS_BY_DIM = new ConcurrentHashMap<>();

    public static void register(ServerLevel level, BuildProject project) {
        if (level == null || project == null) return;
        // A second register with the same project id replaces the earlier entry.
        PROJECTS_BY_DIM.computeIfAbsent(level.dimension(), k -> new ConcurrentHashMap<>())
                .put(project.getProjectId(), project);
    }

    public static void remove(ServerLevel level, UUID projectId) {
        if (level == null || projectId == null) return;
        Map<UUID, BuildProject> map = PROJECTS_BY_DIM.get(level.dimension());
        if (map != null) {
            // The inner map stays in place even when it becomes empty; getAll treats an empty map
            // like a missing one.
            map.remove(projectId);
        }
    }

    public static Collection<BuildProject> getAll(ServerLevel level) {
        if (level == null) return List.of();
        Map<UUID, BuildProject> map = PROJECTS_BY_DIM.get(level.dimension());
        if (map == null || map.isEmpty()) return List.of();
        return new ArrayList<>(map.values());
    }

    public static BuildProject getById(ServerLevel level, UUID projectId) {
        if (level == null || projectId == null) return null;
        Map<UUID, BuildProject> map = PROJECTS_BY_DIM.get(level.dimension());
        if (map == null) return null;
        return map.get(projectId);
    }

    public static void clearAll() {
        PROJECTS_BY_DIM.clear();
    }
}
