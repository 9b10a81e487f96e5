/*
 * Persists every player's build projects as one saved-data entry held by the overworld's data
 * storage, so get returns the same instance whichever level is passed in. Projects sit in a list
 * per player UUID. addProject and removeProject mark the data dirty so the next world save writes
 * it, but changes made inside a project or through the returned lists are not marked here. Saving
 * skips players with no projects, and loading drops and logs any project that fails to parse.
 */
package com.fenravan.iv.citizen.blueprint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server-level store of player-activated build projects, keyed by player UUID.
 * Lives on the overworld so every dimension shares the same data.
 */
public class PlayerBuildProjectStorage extends SavedData {

    private static final Logger LOGGER = LoggerFactory.getLogger(PlayerBuildProjectStorage.class);
    /**
     * The key under which the data is stored; load only reads data saved under this same name.
     */
    private static final String DATA_NAME = "iv_player_build_projects";

    private final Map<UUID, List<PlayerBuildProject>> projectsByPlayer = new HashMap<>();

    public static PlayerBuildProjectStorage get(ServerLevel level) {
        // computeIfAbsent builds the instance through load when saved data exists, or with the
        // no-argument constructor when it does not, and returns the same instance on later calls.
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(PlayerBuildProjectStorage::new, PlayerBuildProjectStorage::load),
                DATA_NAME
        );
    }

    public List<PlayerBuildProject> getProjects(UUID playerId) {
        // Looking up an unknown player inserts and returns an empty list without marking the data
        // dirty; save skips such empty lists.
        return projectsByPlayer.computeIfAbsent(playerId, k -> new ArrayList<>());
    }

    public PlayerBuildProject findById(UUID playerId, UUID projectId) {
        for (PlayerBuildProject p : getProjects(playerId)) {
            // A linear scan that returns null when the player has no project with that id.
            if (p.getId().equals(projectId)) return p;
        }
        return null;
    }

    public void addProject(UUID playerId, PlayerBuildProject project) {
        getProjects(playerId).add(project);
        setDirty();
        LOGGER.info("[PlayerBuilds] Player {} activated blueprint '{}' at {}", playerId, project.getBlueprintId(), project.getAnchor());
    }

    public boolean removeProject(UUID playerId, UUID projectId) {
        List<PlayerBuildProject> list = getProjects(playerId);
        // Removes every project with that id, so duplicates go too, and marks dirty only when
        // something was removed.
        boolean removed = list.removeIf(p -> p.getId().equals(projectId));
        if (removed) {
            setDirty();
            LOGGER.info("[PlayerBuilds] Player {} cancelled project {}", playerId, projectId);
        }
        return removed;
    }

    /**
     * Returns the backing map itself, including any empty lists created by getProjects.
     */
    public Map<UUID, List<PlayerBuildProject>> allPlayers() {
        return projectsByPlayer;
    }

    @NotNull
    @Override
    public CompoundTag save(@NotNull CompoundTag tag, HolderLookup.@NotNull Provider lookup) {
        ListTag playersList = new ListTag();
        for (Map.Entry<UUID, List<PlayerBuildProject>> e : projectsByPlayer.entrySet()) {
            if (e.getValue().isEmpty()) continue;
            CompoundTag playerTag = new CompoundTag();
            playerTag.putUUID("PlayerId", e.getKey());
            ListTag projectsList = new ListTag();
            for (PlayerBuildProject p : e.getValue()) {
                projectsList.add(p.save(lookup));
            }
            playerTag.put("Projects", projectsList);
            playersList.add(playerTag);
        }
        tag.put("Players", playersList);
        return tag;
    }

    public static PlayerBuildProjectStorage load(CompoundTag tag, HolderLookup.Provider lookup) {
        PlayerBuildProjectStorage storage = new PlayerBuildProjectStorage();
        ListTag playersList = tag.getList("Players", 10);
        for (int i = 0; i < playersList.size(); i++) {
            CompoundTag playerTag = playersList.getCompound(i);
            UUID playerId = playerTag.getUUID("PlayerId");
            ListTag projectsList = playerTag.getList("Projects", 10);
            List<PlayerBuildProject> projects = new ArrayList<>();
            for (int j = 0; j < projectsList.size(); j++) {
                // Each project is loaded on its own, so an exception costs only that one project
                // and the rest of the player's list still loads.
                try {
                    projects.add(PlayerBuildProject.load(projectsList.getCompound(j), lookup));
                } catch (Exception ex) {
                    LOGGER.warn("[PlayerBuilds] Failed to load project for {}: {}", playerId, ex.getMessage());
                }
            }
            // A player whose projects all failed to load, or who had none, gets no entry.
            if (!projects.isEmpty()) storage.projectsByPlayer.put(playerId, projects);
        }
        return storage;
    }
}
