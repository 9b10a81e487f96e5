/*
 * Tracks one building job on top of a BuildBlueprint: the blueprint owns the block list, build
 * order and which cells are done, while this class adds which builder holds which cell, the
 * lifecycle status and persistence. Builders call claimNextBlock to reserve a cell and then
 * markBlockCompleted or returnBlock; world scans and single-cell observations can also mark cells
 * done or reopen them. When no block remains, updateCompletion sets COMPLETED and runs the
 * onComplete callback. The blueprint's completion hooks run later through runCompletionHooks,
 * after which the project is ready for removal, and save and load carry this state through NBT.
 */
package com.fenravan.iv.citizen.blueprint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A blueprint queued at a Builder's Hut for builders to construct. The blueprint keeps the block
 * order and completion; the project adds the builders working on it, which block each builder has
 * claimed, its status and the completion hooks that run once when the last block is placed.
 */
public class BuildProject {
    private static final Logger LOGGER = LoggerFactory.getLogger(BuildProject.class);

    /**
     * PENDING and IN_PROGRESS count as active; assigning the first builder moves PENDING on, and
     * the last block done moves the project to COMPLETED.
     */
    public enum ProjectStatus { PENDING, IN_PROGRESS, COMPLETED, CANCELLED }

    private final UUID projectId;
    private final String blueprintName;
    private final String blueprintId;
    private final int blueprintLevel;
    private final BlockPos buildLocation;
    private final UUID ownerUUID;
    private final String ownerName;
    private final BuildBlueprint blueprint;
    /**
     * Keeps insertion order and ignores duplicates; saved in this order.
     */
    private final Set<UUID> assignedBuilders = new LinkedHashSet<>();
    /**
     * Maps a cell to the builder holding it, one builder per cell. It is not saved, so a loaded
     * project starts with every cell unclaimed.
     */
    private final Map<BlockPos, UUID> claims = new HashMap<>();
    private ProjectStatus status = ProjectStatus.PENDING;
    /**
     * Not saved; a loaded project has no callback until one is set again.
     */
    private Runnable onComplete;
    /**
     * Saved, so hooks that already ran are not run again after a reload.
     */
    private boolean completionHooksRun;
    private boolean rescanRequested;
    /**
     * Long.MIN_VALUE means never scanned; the due check tests for it before subtracting, which
     * would otherwise overflow.
     */
    private long lastScanTick = Long.MIN_VALUE;

    public BuildProject(String blueprintName, BlockPos buildLocation, List<BuildBlockEntry> blocks, String blueprintId,
                        int blueprintLevel, UUID ownerUUID, String ownerName) {
        // New projects get a random id; load uses the private constructor to keep the saved one.
        this(UUID.randomUUID(), blueprintName, buildLocation, blocks, blueprintId, blueprintLevel, ownerUUID, ownerName);
    }

    private BuildProject(UUID projectId, String blueprintName, BlockPos buildLocation, List<BuildBlockEntry> blocks,
                         String blueprintId, int blueprintLevel, UUID ownerUUID, String ownerName) {
        this.projectId = projectId;
        this.blueprintName = blueprintName;
        this.blueprintId = blueprintId;
        // Levels below 1, including the 0 read from a missing tag, become 1.
        this.blueprintLevel = Math.max(1, blueprintLevel);
        this.buildLocation = buildLocation.immutable();
        this.ownerUUID = ownerUUID;
        // A null owner name is kept as an empty string so save can always write it.
        this.ownerName = ownerName == null ? "" : ownerName;
        this.blueprint = new BuildBlueprint(blueprintId, this.buildLocation, blueprintName);
        this.blueprint.addBlocksFromDesign(blocks);
    }

    // ==================== IDENTITY AND STATUS ====================

    public UUID getProjectId() { return projectId; }
    public String getBlueprintName() { return blueprintName; }
    public BlockPos getBuildLocation() { return buildLocation; }
    public UUID getOwnerUUID() { return ownerUUID; }
    public ProjectStatus getStatus() { return status; }

    public boolean isActive() {
        return status == ProjectStatus.PENDING || status == ProjectStatus.IN_PROGRESS;
    }

    public boolean isCompleted() {
        return status == ProjectStatus.COMPLETED;
    }

    /** Cancelled, or completed with its completion hooks done. */
    public boolean isReadyForRemoval() {
        // A completed project is not removable until runCompletionHooks has run, so its hooks
        // still get their turn.
        return status == ProjectStatus.CANCELLED || (status == ProjectStatus.COMPLETED && completionHooksRun);
    }

    public void setOnComplete(Runnable onComplete) {
        this.onComplete = onComplete;
    }

    /** Runs the blueprint's completion hooks once the project is complete; true if they ran now. */
    public boolean runCompletionHooks(ServerLevel level) {
        if (!isCompleted() || completionHooksRun) return false;
        // The flag is set before the call, so the hooks are not run a second time even if the call
        // throws.
        completionHooksRun = true;
        BlueprintCompletionHooks.run(level, blueprintId, blueprintLevel, blueprint, ownerUUID, ownerName);
        return true;
    }

    // ==================== BUILDERS AND CLAIMS ====================

    public Set<UUID> getAssignedBuilders() { return new LinkedHashSet<>(assignedBuilders); }
    public int getAssignedBuilderCount() { return assignedBuilders.size(); }

    public void assignBuilder(UUID builder) {
        assignedBuilders.add(builder);
        // Only a pending project moves on; assigning a builder to a completed project leaves its
        // status as it is.
        if (status == ProjectStatus.PENDING) status = ProjectStatus.IN_PROGRESS;
    }

    /** Takes the builder off the project and hands its claimed blocks back. */
    public void removeBuilder(UUID builder) {
        assignedBuilders.remove(builder);
        // Releases every claim held by this builder through the map's value view.
        claims.values().removeIf(builder::equals);
    }

    public boolean hasUnclaimedBlocks() {
        for (BuildBlockEntry entry : blueprint.getBlocksInExecutionOrder()) {
            if (!claims.containsKey(entry.getPosition())) return true;
        }
        return false;
    }

    /** The next block in build order that no other builder holds, now claimed by {@code builder}. */
    public BuildBlockEntry claimNextBlock(UUID builder) {
        // An inactive project hands out nothing. The first block in build order that is free or
        // already held by this builder is returned, so asking again returns the builder's own
        // claim when it comes first; if a free block comes before it, that one is claimed as well
        // and the builder then holds both.
        if (!isActive()) return null;
        for (BuildBlockEntry entry : blueprint.getBlocksInExecutionOrder()) {
            UUID holder = claims.get(entry.getPosition());
            if (holder == null || holder.equals(builder)) {
                claims.put(entry.getPosition(), builder);
                return entry;
            }
        }
        return null;
    }

    /** Hands a claimed block back; it is offered again after the other ready blocks. */
    public void returnBlock(BuildBlockEntry entry) {
        if (entry == null) return;
        claims.remove(entry.getPosition());
        blueprint.deferBlock(entry.getPosition());
    }

    public void markBlockCompleted(BlockPos pos) {
        // The claim is dropped before completion is checked, and completion may run onComplete
        // within this call.
        claims.remove(pos);
        blueprint.markBlockCompleted(pos);
        updateCompletion();
    }

    // ==================== PROGRESS ====================

    public BuildBlockEntry getNextBlock() { return blueprint.getNextBlock(); }
    public int getTotalBlockCount() { return blueprint.getTotalBlocks(); }
    public int getCompletedBlockCount() { return blueprint.getCompletedBlocks(); }
    /**
     * Derived from the blueprint's totals rather than stored.
     */
    public int getRemainingBlockCount() { return getTotalBlockCount() - getCompletedBlockCount(); }
    public float getProgress() { return blueprint.getProgress(); }
    public List<BuildBlockEntry> getConstructionBlocks() { return blueprint.getAllBlocks(); }

    /** Height of the next block to build, or -1 when nothing is left. */
    public int getCurrentLayer() {
        BuildBlockEntry next = blueprint.getNextBlock();
        return next == null ? -1 : next.getPosition().getY();
    }

    /** Percent of the current layer's blocks that are built. */
    public int getLayerProgress() {
        // Example: 7 of 9 blocks on the layer built gives 700 / 9 = 77 with integer division; a
        // layer with no blocks reports 100.
        int y = getCurrentLayer();
        int total = 0;
        int done = 0;
        for (BuildBlockEntry entry : blueprint.getAllBlocks()) {
            if (entry.getPosition().getY() != y) continue;
            total++;
            if (blueprint.isBlockCompleted(entry.getPosition())) done++;
        }
        return total == 0 ? 100 : done * 100 / total;
    }

    public boolean hasRemainingBlocksAtY(int y) {
        for (BuildBlockEntry entry : blueprint.getRemainingBlocks()) {
            if (entry.getPosition().getY() == y) return true;
        }
        return false;
    }

    /** A builder can stand on layer {@code y} once at least half of the floor below it is built solid. */
    public boolean isLayerWalkable(int y) {
        int floor = 0;
        int built = 0;
        for (BuildBlockEntry entry : blueprint.getAllBlocks()) {
            // Only non-air cells one layer below count as floor; floor cells that are not solid
            // count towards the total but never as built.
            if (entry.getPosition().getY() != y - 1 || entry.getBlockState().isAir()) continue;
            floor++;
            if (blueprint.isBlockCompleted(entry.getPosition()) && entry.getBlockState().isSolid()) built++;
        }
        // Example: a floor of 9 with 5 built solid gives 10 ≥ 9, walkable, while 4 built gives 8 <
        // 9, not walkable. With no blueprint floor below, the layer is never walkable.
        return floor > 0 && built * 2 >= floor;
    }

    /** Items still needed for the blocks not yet built, by item id. */
    public Map<String, Integer> getRequiredMaterials() {
        Map<String, Integer> materials = new HashMap<>();
        for (BuildBlockEntry entry : blueprint.getRemainingBlocks()) {
            var item = entry.getBlockState().getBlock().asItem();
            // Blocks without an item form are skipped.
            if (item == Items.AIR) continue;
            // Each remaining cell adds one under the item's registry id; three unbuilt oak plank
            // cells give "minecraft:oak_planks" → 3.
            materials.merge(BuiltInRegistries.ITEM.getKey(item).toString(), 1, Integer::sum);
        }
        return materials;
    }

    // ==================== BLUEPRINT GEOMETRY ====================

    public boolean isPartOfBlueprint(BlockPos pos) { return blueprint.contains(pos); }
    public boolean requiresTopSideWork(BlockPos pos) { return blueprint.requiresTopSideWork(pos); }
    public Optional<BuildBlueprint.TopSideWorkLayer> getTopSideWorkLayer(BlockPos pos) { return blueprint.getTopSideWorkLayer(pos); }
    public Optional<BuildBlueprint.TopSideWorkLayer> getExteriorAccessLayer(BlockPos pos) { return blueprint.getExteriorAccessLayer(pos); }

    /** Whether {@code worldState} is what the blueprint wants at {@code pos}. */
    public boolean isBlueprintStateSatisfied(BlockPos pos, BlockState worldState) {
        BuildBlockEntry entry = blueprint.getBlocks().get(pos);
        // Cells outside the blueprint are never satisfied; for the others the comparison is left
        // to BlueprintStateMatcher.
        return entry != null && BlueprintStateMatcher.matches(entry.getBlockState(), worldState);
    }

    // ==================== WORLD SYNC ====================

    public void setConstructionObserver(Consumer<BlockPos> observer) {
        blueprint.setConstructionObserver(observer);
    }

    /** Follows what is seen in the world at one cell: built there counts as done, gone reopens it. */
    public boolean syncConstructionCell(BlockPos pos, boolean observedBuilt) {
        // Returns true only when the cell's recorded state changed; cells outside the blueprint or
        // already in agreement are left alone.
        if (!blueprint.contains(pos)) return false;
        boolean done = blueprint.isBlockCompleted(pos);
        if (observedBuilt == done) return false;
        if (observedBuilt) {
            // Goes through markBlockCompleted, so the claim is dropped and completion is checked.
            markBlockCompleted(pos);
        } else {
            blueprint.reopenBlock(pos);
            // A completed project goes back in progress only while its hooks have not run; once
            // they ran it stays COMPLETED even though the cell is open again.
            if (status == ProjectStatus.COMPLETED && !completionHooksRun) status = ProjectStatus.IN_PROGRESS;
        }
        return true;
    }

    public void forceRescan() {
        // Makes the next scanAndSyncProgressIfDue scan whatever the interval.
        rescanRequested = true;
    }

    /** Marks every loaded cell that already holds its blueprint block as done. */
    public void scanAndSyncProgress(Level level) {
        // The flag and scan time are updated even when nothing new is found, so the interval
        // restarts from this scan.
        rescanRequested = false;
        lastScanTick = level.getGameTime();
        List<BlockPos> built = new ArrayList<>();
        // Only cells not yet done and in loaded chunks are checked; matches are collected and
        // marked together after the loop rather than while the remaining list is read.
        for (BuildBlockEntry entry : blueprint.getRemainingBlocks()) {
            BlockPos pos = entry.getPosition();
            if (level.isLoaded(pos) && BlueprintStateMatcher.matches(entry.getBlockState(), level.getBlockState(pos))) {
                built.add(pos);
            }
        }
        if (built.isEmpty()) return;
        // Claims on cells found built are released, since no builder needs to place them.
        claims.keySet().removeAll(built);
        blueprint.markBlocksCompleted(built);
        LOGGER.debug("Project {} found {} blocks already built", projectId, built.size());
        // Finding the last blocks here completes the project and runs onComplete.
        updateCompletion();
    }

    public void scanAndSyncProgressIfDue(Level level, long intervalTicks) {
        // The first call always scans, later ones every intervalTicks; with an interval of 100 and
        // a last scan at 1000, the next scan comes from game time 1100.
        if (rescanRequested || lastScanTick == Long.MIN_VALUE || level.getGameTime() - lastScanTick >= intervalTicks) {
            scanAndSyncProgress(level);
        }
    }

    private void updateCompletion() {
        // A project already COMPLETED or CANCELLED is not completed again, so onComplete does not
        // repeat while it stays in that status.
        if (status == ProjectStatus.CANCELLED || status == ProjectStatus.COMPLETED) return;
        // An empty blueprint with 0 blocks never completes here.
        if (getTotalBlockCount() > 0 && getRemainingBlockCount() <= 0) {
            status = ProjectStatus.COMPLETED;
            // All claims are cleared, since nothing is left to build.
            claims.clear();
            LOGGER.info("Build project {} ({}) completed", projectId, blueprintName);
            // The callback runs synchronously after the status is set, so it already sees the
            // project as completed.
            if (onComplete != null) onComplete.run();
        }
    }

    // ==================== SAVE / LOAD ====================

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("ProjectId", projectId);
        tag.putString("Name", blueprintName);
        // A null id is written as empty and reads back as an empty string, not null.
        tag.putString("BlueprintId", blueprintId == null ? "" : blueprintId);
        tag.putInt("Level", blueprintLevel);
        tag.put("Location", NbtUtils.writeBlockPos(buildLocation));
        // The owner is left out when absent, and load then reads it back as null.
        if (ownerUUID != null) tag.putUUID("Owner", ownerUUID);
        tag.putString("OwnerName", ownerName);
        tag.putString("Status", status.name());
        tag.putBoolean("HooksRun", completionHooksRun);
        ListTag blocks = new ListTag();
        // Each block is written with its done flag; claims, the callback and the scan state are
        // not written.
        for (BuildBlockEntry entry : blueprint.getAllBlocks()) {
            CompoundTag b = new CompoundTag();
            b.put("Pos", NbtUtils.writeBlockPos(entry.getPosition()));
            b.put("State", NbtUtils.writeBlockState(entry.getBlockState()));
            b.putInt("Priority", entry.getPriority());
            b.putString("Category", entry.getCategory().name());
            b.putBoolean("Done", blueprint.isBlockCompleted(entry.getPosition()));
            blocks.add(b);
        }
        tag.put("Blocks", blocks);
        ListTag builders = new ListTag();
        for (UUID builder : assignedBuilders) {
            CompoundTag b = new CompoundTag();
            b.putUUID("Id", builder);
            builders.add(b);
        }
        tag.put("Builders", builders);
        return tag;
    }

    public static BuildProject load(CompoundTag tag) {
        List<BuildBlockEntry> entries = new ArrayList<>();
        List<BlockPos> done = new ArrayList<>();
        // 10 is the NBT type id of compound tags, so only compound entries are read.
        ListTag blocks = tag.getList("Blocks", 10);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag b = blocks.getCompound(i);
            BlockPos pos = NbtUtils.readBlockPos(b, "Pos").orElse(null);
            // Entries whose position cannot be read are dropped.
            if (pos == null) continue;
            BlockState state = NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), b.getCompound("State"));
            // An unknown or missing category falls back to SOLID.
            BuildBlockEntry.BlockCategory category = BuildBlockEntry.BlockCategory.SOLID;
            for (BuildBlockEntry.BlockCategory known : BuildBlockEntry.BlockCategory.values()) {
                if (known.name().equals(b.getString("Category"))) category = known;
            }
            entries.add(new BuildBlockEntry(pos, state, b.getInt("Priority"), category));
            if (b.getBoolean("Done")) done.add(pos);
        }
        // A missing location becomes BlockPos.ZERO.
        BlockPos location = NbtUtils.readBlockPos(tag, "Location").orElse(BlockPos.ZERO);
        // A missing id gets a fresh random one.
        UUID id = tag.hasUUID("ProjectId") ? tag.getUUID("ProjectId") : UUID.randomUUID();
        BuildProject project = new BuildProject(id, tag.getString("Name"), location, entries,
                tag.getString("BlueprintId"), tag.getInt("Level"), tag.hasUUID("Owner") ? tag.getUUID("Owner") : null,
                tag.getString("OwnerName"));
        // Done cells are marked on the blueprint directly rather than through markBlockCompleted,
        // so loading neither re-checks completion nor runs onComplete; the status comes from the
        // tag instead.
        project.blueprint.markBlocksCompleted(done);
        ListTag builders = tag.getList("Builders", 10);
        // Builders go straight into the set, so assignBuilder's status change does not apply; the
        // status is set from the tag below.
        for (int i = 0; i < builders.size(); i++) project.assignedBuilders.add(builders.getCompound(i).getUUID("Id"));
        for (ProjectStatus known : ProjectStatus.values()) {
            // A missing or unknown status leaves the default PENDING.
            if (known.name().equals(tag.getString("Status"))) project.status = known;
        }
        project.completionHooksRun = tag.getBoolean("HooksRun");
        return project;
    }
}
