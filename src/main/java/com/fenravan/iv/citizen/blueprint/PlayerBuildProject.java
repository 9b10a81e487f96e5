/*
 * Tracks one player's activation of a blueprint at an anchor as a map of positions still to place,
 * with their expected block states, plus a set of positions already done. A position leaves
 * remaining and enters placed when markPlaced is called for it, or when a reconcile pass finds the
 * world already holds a matching state; nothing here moves a position back. Progress and
 * completion are derived from the sizes of the two collections. save and load round-trip both
 * collections through NBT, together with the id, level, anchor and preview flag.
 */
package com.fenravan.iv.citizen.blueprint;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * One in-progress player-driven blueprint activation: which blueprint, its
 * anchor block, and what's left to place. Blocks move from {@code remaining} to
 * {@code placed} once they are marked placed or found correct in the world.
 */
public class PlayerBuildProject {
    private final UUID id;
    private final String blueprintId;
    private final int blueprintLevel;
    private final BlockPos anchor;
    /**
     * Positions are taken exactly as the blueprint entries give them; nothing here offsets them by
     * the anchor.
     */
    private final Map<BlockPos, BlockState> remaining;
    private final Set<BlockPos> placed;
    // Preview toggle: when false the preview is hidden but `remaining` is untouched.
    private boolean previewVisible;

    public PlayerBuildProject(UUID id, String blueprintId, BlockPos anchor, Map<BlockPos, BlockState> remaining) {
        this(id, blueprintId, 1, anchor, remaining);
    }

    public PlayerBuildProject(UUID id, String blueprintId, int blueprintLevel, BlockPos anchor, Map<BlockPos, BlockState> remaining) {
        this.id = id;
        // The id is normalized on every construction, including the one made by load.
        this.blueprintId = BlueprintRegistry.normalizeId(blueprintId);
        // Levels below 1 are clamped, so 0 or -3 become level 1.
        this.blueprintLevel = Math.max(1, blueprintLevel);
        this.anchor = anchor;
        // Copied into a private HashMap, so later changes to the caller's map don't reach the
        // project.
        this.remaining = new HashMap<>(remaining);
        this.placed = new HashSet<>();
        this.previewVisible = true;
    }

    /** Builds the initial {@code remaining} map from a blueprint. */
    public static PlayerBuildProject fromBlueprint(UUID id, String blueprintId, BlockPos anchor, BuildBlueprint bp) {
        return fromBlueprint(id, blueprintId, 1, anchor, bp);
    }

    public static PlayerBuildProject fromBlueprint(UUID id, String blueprintId, int blueprintLevel, BlockPos anchor, BuildBlueprint bp) {
        Map<BlockPos, BlockState> remaining = new HashMap<>();
        // If a blueprint lists the same position twice, only the later state is kept.
        for (BuildBlockEntry entry : bp.getAllBlocks()) {
            remaining.put(entry.getPosition(), entry.getBlockState());
        }
        return new PlayerBuildProject(id, blueprintId, blueprintLevel, anchor, remaining);
    }

    public UUID getId() { return id; }
    public String getBlueprintId() { return blueprintId; }
    public int getBlueprintLevel() { return blueprintLevel; }
    public BlockPos getAnchor() { return anchor; }
    /**
     * These getters return the live collections, and changes made through them bypass markPlaced's
     * bookkeeping.
     */
    public Map<BlockPos, BlockState> getRemaining() { return remaining; }
    public Set<BlockPos> getPlaced() { return placed; }
    public boolean isPreviewVisible() { return previewVisible; }
    public void setPreviewVisible(boolean visible) { this.previewVisible = visible; }
    public boolean togglePreview() { previewVisible = !previewVisible; return previewVisible; }

    /** The state expected at {@code pos}, or null if that position isn't still pending. */
    public BlockState getExpectedAt(BlockPos pos) {
        return remaining.get(pos);
    }

    /** Marks one block done. Returns whether it was actually pending. */
    public boolean markPlaced(BlockPos pos) {
        // The removal doubles as the pending check, so a second call for the same position, or a
        // call for a position outside the blueprint, returns false and leaves placed untouched.
        if (remaining.remove(pos) != null) {
            placed.add(pos);
            return true;
        }
        return false;
    }

    /** Moves already-correct remaining cells into {@code placed}. */
    public int reconcileWithWorld(Level level) {
        if (level == null || remaining.isEmpty()) return 0;
        int changed = 0;
        // The explicit iterator allows entries to be removed while scanning; removing through the
        // map itself inside the loop would break the HashMap iteration.
        Iterator<Map.Entry<BlockPos, BlockState>> it = remaining.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<BlockPos, BlockState> entry = it.next();
            // Each pending position costs one world state lookup, and whether a state counts as
            // matching is decided by BlueprintStateMatcher.
            if (BlueprintStateMatcher.matches(entry.getValue(), level.getBlockState(entry.getKey()))) {
                placed.add(entry.getKey());
                it.remove();
                changed++;
            }
        }
        return changed;
    }

    /** Moves already-correct remaining cells near {@code center} to placed. */
    public int reconcileAround(Level level, BlockPos center, int radius) {
        if (level == null || center == null || remaining.isEmpty()) return 0;
        // A negative radius is treated as 0, which checks only the center position.
        int safeRadius = Math.max(0, radius);
        int changed = 0;
        Iterator<Map.Entry<BlockPos, BlockState>> it = remaining.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<BlockPos, BlockState> entry = it.next();
            BlockPos pos = entry.getKey();
            // The bounds form a cube, not a sphere: radius 2 around (10, 64, 10) covers x, y and z
            // from 8 to 12 inclusive, which is 125 positions. The cheap distance test runs before
            // the world lookup.
            if (Math.abs(pos.getX() - center.getX()) <= safeRadius
                    && Math.abs(pos.getY() - center.getY()) <= safeRadius
                    && Math.abs(pos.getZ() - center.getZ()) <= safeRadius
                    && BlueprintStateMatcher.matches(entry.getValue(), level.getBlockState(pos))) {
                placed.add(pos);
                it.remove();
                changed++;
            }
        }
        return changed;
    }

    public int getTotalBlocks() { return remaining.size() + placed.size(); }
    public int getCompletedBlocks() { return placed.size(); }
    /**
     * A project with nothing remaining and nothing placed is not complete.
     */
    public boolean isComplete() { return remaining.isEmpty() && !placed.isEmpty(); }
    public float getProgress() {
        int total = getTotalBlocks();
        // Example: 30 placed and 90 remaining gives 30 / 120 = 0.25; with no blocks at all it
        // returns 0 rather than dividing by zero.
        return total == 0 ? 0f : (float) placed.size() / total;
    }

    public CompoundTag save(HolderLookup.Provider lookup) {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("Id", id);
        tag.putString("BlueprintId", blueprintId);
        tag.putInt("BlueprintLevel", blueprintLevel);
        tag.putInt("AnchorX", anchor.getX());
        tag.putInt("AnchorY", anchor.getY());
        tag.putInt("AnchorZ", anchor.getZ());
        tag.putBoolean("PreviewVisible", previewVisible);

        // Each pending entry stores its coordinates as flat ints plus the full block state, while
        // placed entries below store coordinates only.
        ListTag remainingList = new ListTag();
        for (Map.Entry<BlockPos, BlockState> e : remaining.entrySet()) {
            CompoundTag entry = new CompoundTag();
            entry.putInt("X", e.getKey().getX());
            entry.putInt("Y", e.getKey().getY());
            entry.putInt("Z", e.getKey().getZ());
            entry.put("State", NbtUtils.writeBlockState(e.getValue()));
            remainingList.add(entry);
        }
        tag.put("Remaining", remainingList);

        ListTag placedList = new ListTag();
        for (BlockPos p : placed) {
            CompoundTag pt = new CompoundTag();
            pt.putInt("X", p.getX());
            pt.putInt("Y", p.getY());
            pt.putInt("Z", p.getZ());
            placedList.add(pt);
        }
        tag.put("Placed", placedList);
        return tag;
    }

    public static PlayerBuildProject load(CompoundTag tag, HolderLookup.Provider lookup) {
        UUID id = tag.getUUID("Id");
        String blueprintId = tag.getString("BlueprintId");
        // A tag without the level key loads as level 1.
        int blueprintLevel = tag.contains("BlueprintLevel") ? tag.getInt("BlueprintLevel") : 1;
        BlockPos anchor = new BlockPos(tag.getInt("AnchorX"), tag.getInt("AnchorY"), tag.getInt("AnchorZ"));

        Map<BlockPos, BlockState> remaining = new HashMap<>();
        // Type 10 is the NBT compound tag id, so only compound entries are read from the list.
        ListTag remainingList = tag.getList("Remaining", 10);
        // Saved block states are resolved against the block registry taken from the lookup.
        HolderLookup.RegistryLookup<Block> registryLookup = lookup.lookupOrThrow(Registries.BLOCK);
        for (int i = 0; i < remainingList.size(); i++) {
            CompoundTag entry = remainingList.getCompound(i);
            BlockPos p = new BlockPos(entry.getInt("X"), entry.getInt("Y"), entry.getInt("Z"));
            BlockState state = NbtUtils.readBlockState(registryLookup, entry.getCompound("State"));
            remaining.put(p, state);
        }

        PlayerBuildProject proj = new PlayerBuildProject(id, blueprintId, blueprintLevel, anchor, remaining);
        // The flag is set after construction because the constructor always starts visible; a tag
        // without the key loads as hidden.
        proj.previewVisible = tag.getBoolean("PreviewVisible");

        ListTag placedList = tag.getList("Placed", 10);
        for (int i = 0; i < placedList.size(); i++) {
            CompoundTag pt = placedList.getCompound(i);
            // Placed positions are added directly, without the markPlaced check against remaining.
            proj.placed.add(new BlockPos(pt.getInt("X"), pt.getInt("Y"), pt.getInt("Z")));
        }
        return proj;
    }
}
