/*
 * Keeps the state of a builders hut: a 27-slot inventory, an upgrade level that sets builder
 * capacity, material requests, the hut's own build projects and the UUIDs of assigned builders. On
 * a server level each local project is also registered in GlobalBuildProjectRegistry and attached
 * to ConstructionSiteManager, and lookups fall back to that registry when the local list has no
 * match. Completion hooks run before work is handed out, during cleanup and on load. onLoad
 * records the load time that sets the grace period for missing builders, and setRemoved detaches
 * the local projects again.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.IntelligentVillagers;
import com.fenravan.iv.citizen.blueprint.BuildProject;
import com.fenravan.iv.citizen.blueprint.GlobalBuildProjectRegistry;
import com.fenravan.iv.citizen.construction.ConstructionSiteManager;
import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.inventory.BuildersHutMenu;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Builders Hut block entity for construction system
 */
public class BuildersHutBlockEntity extends AbstractInventoryBlockEntity implements UpgradableBlockEntity {
    
    /**
     * Starts at 1, so a fresh hut allows 2 builders through getBuilderCapacity.
     */
    private int upgradeLevel = 1;
    /**
     * Cached builder count; every method that changes the UUID list recomputes it from the list
     * size.
     */
    private int assignedBuilders = 0;
    /**
     * Kept in insertion order, so the indices seen by callers of getActiveMaterials match
     * removeMaterialRequest until the list changes.
     */
    private List<MaterialRequest> activeMaterials = new ArrayList<>();
    /**
     * Projects owned by this hut; only these are written to NBT, while the global registry may
     * hold projects from other huts.
     */
    private List<BuildProject> activeProjects = new ArrayList<>();
    /**
     * Holds no duplicates through assignBuilderUUID, and its size is what hasCapacityForBuilder
     * compares against capacity.
     */
    private List<UUID> assignedBuilderUUIDs = new ArrayList<>(); // Track assigned builders by UUID
    /** Game time at which this hut was last loaded into a server level. */
    private long loadedGameTime = 0;
    
    public BuildersHutBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.BUILDERS_HUT.get(), pos, state);
    }
    
    @Override
    protected int getInventorySize() {
        return 27; // 3 rows of inventory
    }
    
    public int getUpgradeLevel() {
        return upgradeLevel;
    }
    
    public void setUpgradeLevel(int level) {
        // The value goes through clampUpgradeLevel before it is stored, then the hut is marked
        // dirty so the level is saved.
        this.upgradeLevel = clampUpgradeLevel(level);
        setChanged();
    }

    /**
     * Return the number of assigned builders (size of assigned UUID list).
     */
    public int getAssignedBuilders() {
        // Returns the cached counter, not the list size; the two agree after every UUID change and
        // after loading a tag that contains the UUID list.
        return assignedBuilders;
    }

    /**
     * @deprecated Use assignBuilderUUID(UUID) instead.
     * Only resyncs the builder count with the UUID list and logs a warning.
     */
    @Deprecated
    public void addAssignedBuilder(int builderId) {
        // The entity id is ignored; builders are tracked by UUID.
        assignedBuilders = assignedBuilderUUIDs.size();
        IntelligentVillagers.LOGGER.warn("BuildersHut.addAssignedBuilder(int) called with entityId={} - use assignBuilderUUID(UUID) instead!", builderId);
        setChanged();
    }

    /**
     * @deprecated Use removeBuilderUUID(UUID) instead.
     * Only resyncs the builder count with the UUID list and logs a warning.
     */
    @Deprecated
    public void removeAssignedBuilder(int builderId) {
        // The entity id is ignored; builders are tracked by UUID.
        assignedBuilders = assignedBuilderUUIDs.size();
        IntelligentVillagers.LOGGER.warn("BuildersHut.removeAssignedBuilder(int) called with entityId={} - use removeBuilderUUID(UUID) instead!", builderId);
        setChanged();
    }    /**
     * Get the maximum number of builders this hut can support.
     */
    public int getBuilderCapacity() {
        // Two builders per level, e.g. level 3 gives 6.
        return upgradeLevel * 2;
    }
    
    /**
     * Get active material requests
     */
    public List<MaterialRequest> getActiveMaterials() {
        // Returns a copy, so callers cannot change the hut's list without going through the add
        // and remove methods.
        return new ArrayList<>(activeMaterials);
    }
    
    /**
     * Add a material request
     */
    public void addMaterialRequest(String blockName, String priority, int quantity, int available, String buildingName) {
        // Each call appends a new entry, even if an identical request already exists.
        activeMaterials.add(new MaterialRequest(blockName, priority, quantity, available, buildingName));
        setChanged();
    }
    
    /**
     * Clear materials
     */
    public void clearMaterialRequests() {
        activeMaterials.clear();
        setChanged();
    }
    
    /**
     * Remove a specific material request
     */
    public void removeMaterialRequest(int index) {
        // An out-of-range index is ignored and the hut is not marked dirty.
        if (index >= 0 && index < activeMaterials.size()) {
            activeMaterials.remove(index);
            setChanged();
        }
    }
    
    /**
     * Get active build projects
     */
    public List<BuildProject> getActiveProjects() {
        // Local projects come first, then registry projects not already present by contains; on
        // the client only the local list is returned.
        List<BuildProject> out = new ArrayList<>(activeProjects);
        if (level instanceof ServerLevel serverLevel) {
            for (BuildProject p : GlobalBuildProjectRegistry.getAll(serverLevel)) {
                if (!out.contains(p)) {
                    out.add(p);
                }
            }
        }
        return out;
    }
    
    /**
     * Add a new build project
     */
    public void addProject(BuildProject project) {
        // The project joins the local list on both sides, but registration and site attachment
        // happen only on a server level.
        activeProjects.add(project);

        if (level instanceof ServerLevel serverLevel) {
            GlobalBuildProjectRegistry.register(serverLevel, project);
            ConstructionSiteManager.get(serverLevel).attachBuilder(serverLevel, project, this);
        }

        setChanged();
    }
    
    /**
     * Remove a build project
     */
    public void removeProject(UUID projectId) {
        // Looked up before removeIf runs, because afterwards the local copy is gone; this may also
        // return a project from the global registry.
        BuildProject removed = getProjectById(projectId);

        if (level instanceof ServerLevel serverLevel) {
            ConstructionSiteManager sites = ConstructionSiteManager.get(serverLevel);
            // Only a found, completed project is finished; an unfinished or unknown id is
            // cancelled.
            if (removed != null && removed.isCompleted()) {
                sites.finish(projectId);
            } else {
                sites.cancel(projectId);
            }
        }

        activeProjects.removeIf(p -> p.getProjectId().equals(projectId));

        if (level instanceof ServerLevel serverLevel) {
            GlobalBuildProjectRegistry.remove(serverLevel, projectId);
        }

        setChanged();
    }
    
    /**
     * Get a project by ID
     */
    public BuildProject getProjectById(UUID projectId) {
        // Searches the local list first, then the global registry on a server; returns null on the
        // client when nothing local matches.
        BuildProject local = activeProjects.stream()
            .filter(p -> p.getProjectId().equals(projectId))
            .findFirst()
            .orElse(null);

        if (local != null) {
            return local;
        }

        if (level instanceof ServerLevel serverLevel) {
            return GlobalBuildProjectRegistry.getById(serverLevel, projectId);
        }

        return null;
    }
    
    /**
     * Get next available project with unclaimed blocks
     */
    public BuildProject getNextAvailableProject() {
        if (level instanceof ServerLevel serverLevel) {
            // Runs pending completion hooks first, so completed projects are processed before a
            // new project is handed out.
            runPendingCompletionHooks(serverLevel);
        }

        // Returns the first active local project with unclaimed blocks in list order; only when
        // none exists does it look in the global registry.
        BuildProject local = activeProjects.stream()
            .filter(p -> p.isActive() && p.hasUnclaimedBlocks())
            .findFirst()
            .orElse(null);

        if (local != null) {
            return local;
        }

        if (level instanceof ServerLevel serverLevel) {
            // This fallback can return a project that belongs to another hut.
            for (BuildProject p : GlobalBuildProjectRegistry.getAll(serverLevel)) {
                if (p.isActive() && p.hasUnclaimedBlocks()) {
                    return p;
                }
            }
        }

        return null;
    }
    
    /**
     * Clean up completed or cancelled projects
     */
     public void cleanupCompletedProjects() {
          if (level instanceof ServerLevel serverLevel) {
               runPendingCompletionHooks(serverLevel);

               // IDs are collected before removeIf, because the removed projects are no longer
               // reachable afterwards to finish them and remove them from the registry.
               List<UUID> completedIds = activeProjects.stream()
                    .filter(BuildProject::isReadyForRemoval)
                    .map(BuildProject::getProjectId)
                    .toList();

               activeProjects.removeIf(BuildProject::isReadyForRemoval);

               for (UUID projectId : completedIds) {
                    ConstructionSiteManager.get(serverLevel).finish(projectId);
                    GlobalBuildProjectRegistry.remove(serverLevel, projectId);
               }
          } else {
               // On the client only the local list is pruned; the site manager and the registry
               // are left alone.
               activeProjects.removeIf(BuildProject::isReadyForRemoval);
          }

          setChanged();
     }
    
    /**
         * Get list of assigned builder UUIDs
     */
    public List<UUID> getAssignedBuilderUUIDs() {
        return new ArrayList<>(assignedBuilderUUIDs);
    }
    
    /**
     * Add a builder UUID to assigned list
     */
    public void assignBuilderUUID(UUID builderId) {
        // A UUID that is already assigned is ignored without marking the hut dirty.
        if (!assignedBuilderUUIDs.contains(builderId)) {
            assignedBuilderUUIDs.add(builderId);
            assignedBuilders = assignedBuilderUUIDs.size(); // Update count
            setChanged();
        }
    }
    
    /**
     * Remove a builder UUID from assigned list
     */
    public void removeBuilderUUID(UUID builderId) {
        // Removing an absent UUID still recomputes the count and marks the hut dirty.
        assignedBuilderUUIDs.remove(builderId);
        assignedBuilders = assignedBuilderUUIDs.size(); // Update count
        setChanged();
    }
    
    /**
     * Check if there's capacity for another builder
     */
    public boolean hasCapacityForBuilder() {
        // Uses the list size, not the cached counter, e.g. 6 UUIDs at level 3 gives false.
        return assignedBuilderUUIDs.size() < getBuilderCapacity();
    }
    
    /**
     * Validate all assigned builder UUIDs and remove dead/invalid ones.
     * Called when the GUI opens.
     */
    public void validateAndCleanupDeadBuilders() {
        if (level == null || level.isClientSide) {
            return;
        }
        
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        
        boolean changed = false;
        // An explicit iterator allows removal during the loop without a concurrent modification
        // error.
        Iterator<UUID> it = assignedBuilderUUIDs.iterator();
        
        while (it.hasNext()) {
            UUID uuid = it.next();
            // Returns null when the builder is not loaded in this level, which is why missing
            // builders get a grace period instead of being removed at once.
            Entity entity = serverLevel.getEntity(uuid);
            
            // If entity doesn't exist or not alive, remove from list
            if (entity == null) {
                // Grace period for chunk loading: missing builders are only removed
                // once 6000 ticks have passed since this hut was loaded
                long sinceLoad = serverLevel.getGameTime() - loadedGameTime;
                // Both checks must pass, so a missing builder is kept until 6000 ticks have passed
                // since load: loaded at tick 10000, a check at 15000 keeps it and a check at 16000
                // removes it.
                if (sinceLoad >= 2400 &&  // After 2 minutes since load
                    sinceLoad >= 6000) {   // After 5 minutes since load
                    it.remove();
                    changed = true;
                    
                    // Also remove from any build projects
                    for (BuildProject project : activeProjects) {
                        // Only local projects lose the builder; projects found only in the global
                        // registry are not touched.
                        project.removeBuilder(uuid);
                    }
                    
                    IntelligentVillagers.LOGGER.info("BuildersHut at {}: Removed dead builder UUID {} (not found after grace period)", 
                        getBlockPos(), uuid);
                }
            } else if (!entity.isAlive()) {
                // Entity exists but is dead
                it.remove();
                // A loaded but dead builder is removed at once, with no grace period.
                changed = true;
                
                // Also remove from projects
                for (BuildProject project : activeProjects) {
                    project.removeBuilder(uuid);
                }
                
                IntelligentVillagers.LOGGER.info("BuildersHut at {}: Removed dead builder UUID {} (entity not alive)", 
                    getBlockPos(), uuid);
            }
        }
        
        // The count and the dirty mark are updated only when something was removed.
        if (changed) {
            assignedBuilders = assignedBuilderUUIDs.size(); // Update count
            setChanged();
        }
    }

    /**
     * Runs completion hooks on each completed local project, then on registry projects not seen
     * yet; visited.add returns false for an id already handled, so a project present in both
     * places runs its hooks once. Returns true if any hook call reported a change, and then marks
     * the hut dirty.
     */
    private boolean runPendingCompletionHooks(ServerLevel serverLevel) {
        boolean changed = false;
        Set<UUID> visited = new HashSet<>();

        for (BuildProject project : activeProjects) {
            visited.add(project.getProjectId());
            if (project.isCompleted()) {
                changed |= project.runCompletionHooks(serverLevel);
            }
        }

        for (BuildProject project : GlobalBuildProjectRegistry.getAll(serverLevel)) {
            if (!visited.add(project.getProjectId())) {
                continue;
            }
            if (project.isCompleted()) {
                changed |= project.runCompletionHooks(serverLevel);
            }
        }

        if (changed) {
            setChanged();
        }

        return changed;
    }
    
    @Override
    public void onLoad() {
        // Records the load time for the builder grace period and re-registers each saved project
        // so that registry lookups and the site manager see them after loading.
        super.onLoad();
        if (level instanceof ServerLevel serverLevel) {
            loadedGameTime = serverLevel.getGameTime();
            for (BuildProject project : activeProjects) {
                GlobalBuildProjectRegistry.register(serverLevel, project);
                ConstructionSiteManager.get(serverLevel).attachBuilder(serverLevel, project, this);
            }

            // Runs hooks for projects that were already complete when loaded.
            runPendingCompletionHooks(serverLevel);
        }
    }

    @Override
    public void setRemoved() {
        // Detaches each local project from the site manager without finishing or cancelling it,
        // unlike removeProject; the projects stay in the global registry.
        if (level instanceof ServerLevel serverLevel) {
            ConstructionSiteManager sites = ConstructionSiteManager.get(serverLevel);
            for (BuildProject project : activeProjects) {
                sites.detach(project.getProjectId());
            }
        }

        super.setRemoved();
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.intelligentvillagers.builders_hut");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        // Validate and cleanup dead builders when GUI opens
        validateAndCleanupDeadBuilders();

        // One data slot that passes the upgrade level to the menu.
        SimpleContainerData data = new SimpleContainerData(1);
        data.set(0, upgradeLevel);
        return new BuildersHutMenu(id, inv, getBlockPos(), data);
    }

    @Override
    public void setChanged() {
        super.setChanged();
    }
    
    @Override
    protected void saveCustomData(CompoundTag tag, HolderLookup.Provider provider) {
        tag.putInt("upgradeLevel", upgradeLevel);
        // Saved for tags without a UUID list; loading recomputes it from the UUID list when that
        // list is present.
        tag.putInt("assignedBuilders", assignedBuilders);
        
        // Save materials
        ListTag materialsList = new ListTag();
        for (MaterialRequest req : activeMaterials) {
            CompoundTag matTag = new CompoundTag();
            matTag.putString("blockName", req.blockName);
            matTag.putString("priority", req.priority);
            matTag.putInt("quantity", req.quantity);
            matTag.putInt("available", req.available);
            matTag.putString("buildingName", req.buildingName);
            materialsList.add(matTag);
        }
        tag.put("activeMaterials", materialsList);
        
        // Save projects
        ListTag projectsList = new ListTag();
        for (BuildProject project : activeProjects) {
            // Each project writes its own tag, and BuildProject.load reads it back in the same
            // list order.
            projectsList.add(project.save());
        }
        tag.put("activeProjects", projectsList);

        // Save assigned builder UUIDs
        ListTag buildersList = new ListTag();
        for (UUID builderId : assignedBuilderUUIDs) {
            CompoundTag bt = new CompoundTag();
            // Each UUID is wrapped in a compound under "id", so the list can be read back as
            // compound entries.
            bt.putUUID("id", builderId);
            buildersList.add(bt);
        }
        tag.put("assignedBuilderUUIDs", buildersList);
    }
    
    @Override
    protected void loadCustomData(CompoundTag tag, HolderLookup.Provider provider) {
        if (tag.contains("upgradeLevel")) {
            upgradeLevel = tag.getInt("upgradeLevel");
        }
        if (tag.contains("assignedBuilders")) {
            assignedBuilders = tag.getInt("assignedBuilders");
        }
        
        // Load materials
        if (tag.contains("activeMaterials")) {
            // 10 is the NBT compound tag type, which matches how the entries were written.
            ListTag materialsList = tag.getList("activeMaterials", 10);
            // The list is cleared only when the key exists; a tag without it leaves the current
            // requests unchanged.
            activeMaterials.clear(); // Clear before loading
            for (int i = 0; i < materialsList.size(); i++) {
                CompoundTag matTag = materialsList.getCompound(i);
                activeMaterials.add(new MaterialRequest(
                    matTag.getString("blockName"),
                    matTag.getString("priority"),
                    matTag.getInt("quantity"),
                    matTag.getInt("available"),
                    matTag.getString("buildingName")
                ));
            }
        }
        
        // Load projects
        if (tag.contains("activeProjects")) {
            ListTag projectsList = tag.getList("activeProjects", 10);
            activeProjects.clear(); // Clear before loading
            for (int i = 0; i < projectsList.size(); i++) {
                BuildProject project = BuildProject.load(projectsList.getCompound(i));
                activeProjects.add(project);
            }
        }
        
        // Load assigned builder UUIDs
        if (tag.contains("assignedBuilderUUIDs")) {
            // Loading the UUID list also resets the cached count, overriding the saved
            // "assignedBuilders" value.
            ListTag buildersList = tag.getList("assignedBuilderUUIDs", 10);
            assignedBuilderUUIDs.clear(); // Clear before loading
            for (int i = 0; i < buildersList.size(); i++) {
                CompoundTag bt = buildersList.getCompound(i);
                assignedBuilderUUIDs.add(bt.getUUID("id"));
            }
            // Update assignedBuilders count to match UUID list
            assignedBuilders = assignedBuilderUUIDs.size();
        }
    }
    
    /**
     * Internal class to represent a material request
     */
    public static class MaterialRequest {
        /**
         * Mutable public fields, written and read by name in saveCustomData and loadCustomData.
         */
        public String blockName;
        public String priority;
        public int quantity;
        public int available;
        public String buildingName;
        
        public MaterialRequest(String blockName, String priority, int quantity, int available, String buildingName) {
            this.blockName = blockName;
            this.priority = priority;
            this.quantity = quantity;
            this.available = available;
            this.buildingName = buildingName;
        }
    }
}
