/*
 * Keeps a per-level, saved record of mining shafts. Each ShaftProgress holds a shaft's start,
 * route direction, dig progress, stop block positions, miners, containers and Dixi Klo position.
 * The registry stores shafts by id and keeps two lookup maps in step with that store: start
 * position to id, and miner UUID to id. Because save writes only the shaft list, load rebuilds
 * both maps from the saved shafts. Every mutator looks a shaft up by id, does nothing for an
 * unknown id, and calls setDirty after a change so the level's data storage writes it out.
 */
package com.fenravan.iv.world.shaft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 竖井注册表 - 使用 SavedData 持久化存储
 * 记录每个竖井的进度、矿车位置、停靠块位置、分配的矿工等信息
 */
public class ShaftRegistry extends SavedData {
    /**
     * Key under which the level's data storage saves and finds this registry; changing it would
     * leave existing saved data unread.
     */
    private static final String DATA_NAME = "iv_shaft_registry";

    /**
     * Primary store from shaft id to progress; the two maps below are derived from it and are
     * never saved on their own.
     */
    private final ConcurrentHashMap<String, ShaftProgress> shafts = new ConcurrentHashMap<>();
    /**
     * Maps a start position, packed with BlockPos.asLong, to a shaft id, so one start block maps
     * to at most one shaft.
     */
    private final ConcurrentHashMap<Long, String> positionIndex = new ConcurrentHashMap<>();
    /**
     * Maps a miner UUID to the one shaft it is currently assigned to; assignMinerToShaft,
     * removeMinerFromShaft and removeShaft keep it in step with each shaft's assignedMiners list.
     */
    private final ConcurrentHashMap<UUID, String> minerAssignments = new ConcurrentHashMap<>();

    /**
     * 竖井进度信息
     */
    public static class ShaftProgress {
        public final String shaftId;
        public final BlockPos startPos;
        public int targetDepth;
        public int direction; // 0=E, 1=W, 2=S, 3=N - 竖井路线方向
        public BlockPos firstStopBlockPos; // 第一个停靠块位置
        public BlockPos lastStopBlockPos; // 最后一个停靠块位置
        public BlockPos currentEndPos; // 当前挖掘到的位置
        public int progressBlocks; // 当前进度（方块数）
        public int currentTunnelSection; // 当前水平隧道编号
        public final List<UUID> assignedMiners = new ArrayList<>();
        public UUID leadMiner = null; // 负责放置 stop block 的矿工 UUID
        public boolean stationCreated; // 水平站点是否已创建
        public boolean railsPlaced; // 轨道是否已敷设
        /**
         * -1 means no minecart is recorded; load restores -1 when the key is missing.
         */
        public int minecartEntityId = -1; // 矿车实体 ID
        /**
         * Positions are held as packed longs, so set membership compares coordinates by value.
         */
        public final Set<Long> containerPositions = new HashSet<>(); // 该竖井登记的容器位置
        public BlockPos dixiKloPos = null; // 该竖井登记的 Dixi Klo 位置
        public Direction palletSide = null; // 容器相对竖井口的侧方（LEFT/RIGHT）
        public long lastUpdated;
        public long createdAt;

        /**
         * Both startPos and currentEndPos get an immutable copy of the given start, so a fresh
         * shaft's end equals its start, which updateShaftProgress reads as an endpoint that is not
         * yet set.
         */
        public ShaftProgress(String shaftId, BlockPos startPos, int targetDepth, int direction) {
            this.shaftId = shaftId;
            this.startPos = startPos.immutable();
            this.targetDepth = targetDepth;
            this.direction = direction;
            this.currentEndPos = startPos.immutable();
            this.progressBlocks = 0;
            this.currentTunnelSection = 0;
            this.stationCreated = false;
            this.railsPlaced = false;
            this.createdAt = System.currentTimeMillis();
            this.lastUpdated = System.currentTimeMillis();
        }

        /**
         * 获取当前 lead miner（如果 lead miner 不在列表中，返回第一个矿工）
         */
        public UUID getLeadMiner() {
            // The stored lead counts only while it is still in assignedMiners; otherwise the first
            // assigned miner stands in without leadMiner being changed, and null comes back when
            // nobody is assigned.
            if (leadMiner != null && assignedMiners.contains(leadMiner)) {
                return leadMiner;
            }
            // 如果 lead miner 无效，返回第一个矿工
            return assignedMiners.isEmpty() ? null : assignedMiners.get(0);
        }

        /**
         * 判断当前矿工是否应该负责放置停靠块
         */
        public boolean shouldPlaceStopBlocks(UUID minerUUID) {
            // Returns false for a shaft with no miners, because lead is null then.
            UUID lead = getLeadMiner();
            return lead != null && lead.equals(minerUUID);
        }

        /**
         * 计算当前隧道编号（根据进度）
         */
        public int getTunnelSection() {
            // 默认每 8 格为一段
            return progressBlocks / 8;
        }

        /**
         * 判断是否需要放置停靠块（在每段隧道的末端）
         */
        public boolean isStopBlockPlacementPoint(int progressBlocks) {
            // 每 8 格放一组停靠块
            return progressBlocks > 0 && progressBlocks % 8 == 0;
        }

        /**
         * Writes each field under its own key; the nullable positions, leadMiner and palletSide
         * are omitted when null, and load treats a missing key as null.
         */
        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putString("shaftId", shaftId);
            tag.putLong("startPos", startPos.asLong());
            tag.putInt("targetDepth", targetDepth);
            tag.putInt("direction", direction);

            if (firstStopBlockPos != null) {
                tag.putLong("firstStopBlockPos", firstStopBlockPos.asLong());
            }
            if (lastStopBlockPos != null) {
                tag.putLong("lastStopBlockPos", lastStopBlockPos.asLong());
            }
            if (currentEndPos != null) {
                tag.putLong("currentEndPos", currentEndPos.asLong());
            }

            tag.putInt("progressBlocks", progressBlocks);
            tag.putInt("currentTunnelSection", currentTunnelSection);
            tag.putBoolean("stationCreated", stationCreated);
            tag.putBoolean("railsPlaced", railsPlaced);
            tag.putInt("minecartEntityId", minecartEntityId);
            tag.putLong("lastUpdated", lastUpdated);
            tag.putLong("createdAt", createdAt);

            if (leadMiner != null) {
                tag.putUUID("leadMiner", leadMiner);
            }

            ListTag minerList = new ListTag();
            for (UUID uuid : assignedMiners) {
                CompoundTag uuidTag = new CompoundTag();
                uuidTag.putUUID("uuid", uuid);
                minerList.add(uuidTag);
            }
            tag.put("assignedMiners", minerList);

            // 保存 containerPositions
            long[] containerArray = containerPositions.stream().mapToLong(Long::longValue).toArray();
            // Container positions go out as one long array of packed positions; its order follows
            // HashSet iteration, so it can differ between saves.
            tag.putLongArray("containerPositions", containerArray);

            if (dixiKloPos != null) {
                tag.putLong("dixiKloPos", dixiKloPos.asLong());
            }

            if (palletSide != null) {
                // palletSide is saved by the direction's name and read back with Direction.byName.
                tag.putString("palletSide", palletSide.getName());
            }

            return tag;
        }

        /**
         * Rebuilds a shaft through the constructor, so createdAt and lastUpdated first get the
         * current time and are then overwritten with the saved values; currentEndPos likewise
         * starts at startPos and is replaced only when saved.
         */
        public static ShaftProgress load(CompoundTag tag) {
            String shaftId = tag.getString("shaftId");
            BlockPos startPos = BlockPos.of(tag.getLong("startPos"));
            int targetDepth = tag.getInt("targetDepth");
            // floorMod keeps the direction in 0..3 even for negative saved values; for example, -1
            // becomes 3, which getShaftDirection maps to NORTH.
            int direction = Math.floorMod(tag.getInt("direction"), 4);

            ShaftProgress progress = new ShaftProgress(shaftId, startPos, targetDepth, direction);

            if (tag.contains("firstStopBlockPos")) {
                progress.firstStopBlockPos = BlockPos.of(tag.getLong("firstStopBlockPos"));
            }
            if (tag.contains("lastStopBlockPos")) {
                progress.lastStopBlockPos = BlockPos.of(tag.getLong("lastStopBlockPos"));
            }
            if (tag.contains("currentEndPos")) {
                progress.currentEndPos = BlockPos.of(tag.getLong("currentEndPos"));
            }

            // Negative saved progress is clamped to 0, and the tunnel section is recomputed from
            // progress rather than read back; for example, 20 blocks gives section 2.
            progress.progressBlocks = Math.max(0, tag.getInt("progressBlocks"));
            progress.currentTunnelSection = Math.max(0, progress.progressBlocks / 8);
            progress.stationCreated = tag.getBoolean("stationCreated");
            progress.railsPlaced = tag.getBoolean("railsPlaced");
            // A missing key means no minecart and is restored as -1 rather than getInt's default
            // of 0.
            progress.minecartEntityId = tag.contains("minecartEntityId") ? tag.getInt("minecartEntityId") : -1;
            progress.lastUpdated = tag.getLong("lastUpdated");
            progress.createdAt = tag.getLong("createdAt");

            if (tag.contains("leadMiner")) {
                progress.leadMiner = tag.getUUID("leadMiner");
            }

            // 9 is the NBT list type and 10 the compound type, so only a list of compounds is
            // read; any other shape leaves the miner list empty.
            if (tag.contains("assignedMiners", 9)) {
                ListTag minerList = tag.getList("assignedMiners", 10);
                for (int i = 0; i < minerList.size(); i++) {
                    progress.assignedMiners.add(minerList.getCompound(i).getUUID("uuid"));
                }
            }

            // 读取 containerPositions
            if (tag.contains("containerPositions")) {
                long[] containerArray = tag.getLongArray("containerPositions");
                for (long pos : containerArray) {
                    progress.containerPositions.add(pos);
                }
            }

            if (tag.contains("dixiKloPos")) {
                progress.dixiKloPos = BlockPos.of(tag.getLong("dixiKloPos"));
            }

            // 8 is the NBT string type; Direction.byName returns null for an unrecognised name,
            // which leaves palletSide unset.
            if (tag.contains("palletSide", 8)) {
                progress.palletSide = Direction.byName(tag.getString("palletSide"));
            }

            return progress;
        }
    }

    /**
     * Adds shafts one by one and rebuilds the position and miner indexes from each; if two saved
     * shafts list the same miner, the later one in the list wins in minerAssignments.
     */
    public static ShaftRegistry load(CompoundTag tag, HolderLookup.Provider provider) {
        ShaftRegistry registry = new ShaftRegistry();

        if (tag.contains("shafts", 9)) {
            ListTag shaftList = tag.getList("shafts", 10);
            for (int i = 0; i < shaftList.size(); i++) {
                ShaftProgress progress = ShaftProgress.load(shaftList.getCompound(i));
                registry.shafts.put(progress.shaftId, progress);
                registry.positionIndex.put(progress.startPos.asLong(), progress.shaftId);

                for (UUID miner : progress.assignedMiners) {
                    registry.minerAssignments.put(miner, progress.shaftId);
                }
            }
        }

        return registry;
    }

    /**
     * Returns the level's single registry, loading it through load the first time it is requested,
     * or creating an empty one with the no-arg constructor when nothing is saved.
     */
    public static ShaftRegistry get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
            new SavedData.Factory<>(ShaftRegistry::new, ShaftRegistry::load),
            DATA_NAME
        );
    }

    /**
     * Only the shaft list is written; the two index maps are rebuilt by load.
     */
    @Override
    public @NotNull CompoundTag save(@NotNull CompoundTag tag, HolderLookup.@NotNull Provider provider) {
        ListTag shaftList = new ListTag();
        for (ShaftProgress progress : shafts.values()) {
            shaftList.add(progress.save());
        }
        tag.put("shafts", shaftList);
        return tag;
    }

    // ========== 竖井注册和管理 ==========

    public String registerShaft(String shaftId, BlockPos startPos, int targetDepth, int direction) {
        // The start-position check runs first, so a request at an occupied start returns that
        // shaft's id even if shaftId differs, and the given depth and direction are ignored.
        String existingId = positionIndex.get(startPos.asLong());
        if (existingId != null) {
            return existingId;
        }

        // An existing id at a different start is returned as is, and the new start position is not
        // indexed for it.
        if (shafts.containsKey(shaftId)) {
            return shaftId;
        }

        ShaftProgress progress = new ShaftProgress(shaftId, startPos, targetDepth, direction);
        shafts.put(shaftId, progress);
        positionIndex.put(startPos.asLong(), shaftId);
        setDirty();
        return shaftId;
    }

    /**
     * 更新竖井进度和最后一次开采到的停靠块。
     * 任一字段传 null 表示"不修改该字段"。
     */
    public void updateShaftProgress(String shaftId, @Nullable BlockPos currentPos, @Nullable BlockPos stopBlockPos, int progressBlocks) {
        // Any of the arguments may leave fields unchanged: the end position and the stop block are
        // kept when null or when the reported progress is behind.
        ShaftProgress progress = shafts.get(shaftId);
        if (progress == null) return;

        // A shaft whose end still equals its start, as the constructor sets it, counts as not yet
        // located.
        boolean endpointUninitialized = progress.currentEndPos == null || progress.currentEndPos.equals(progress.startPos);

        // The end position only moves forward: it changes when progress grows, or when progress is
        // equal but the end is still at the start. Example: with 10 stored, a call with 8 keeps
        // the old end and a call with 12 replaces it.
        if (currentPos != null && (progressBlocks > progress.progressBlocks || (progressBlocks == progress.progressBlocks && endpointUninitialized))) {
            progress.currentEndPos = currentPos.immutable();
        }
        // Progress never decreases, and the section follows it; for example, max(10, 12) = 12
        // gives section 1.
        progress.progressBlocks = Math.max(progress.progressBlocks, progressBlocks);
        progress.currentTunnelSection = progress.getTunnelSection();
        progress.lastUpdated = System.currentTimeMillis();

        // The first stop block ever reported is always kept. Later ones are taken only when the
        // caller's progress falls in the section just computed from the possibly larger stored
        // progress. Example: with 20 stored (section 2), a call with 17 gives 17/8 = 2 and is
        // accepted, while a call with 15 gives 1 and is ignored.
        if (stopBlockPos != null) {
            if (progress.lastStopBlockPos == null) {
                progress.lastStopBlockPos = stopBlockPos.immutable();
            } else {
                int newSection = progressBlocks / 8;
                if (newSection >= progress.currentTunnelSection) {
                    progress.lastStopBlockPos = stopBlockPos.immutable();
                }
            }
        }

        setDirty();
    }

    /**
     * 显式设置第一个停靠块位置
     */
    public void setFirstStopBlock(String shaftId, @Nullable BlockPos pos) {
        // Overwrites the stored value unconditionally, unlike updateShaftProgress; passing null
        // clears it.
        ShaftProgress progress = shafts.get(shaftId);
        if (progress != null) {
            progress.firstStopBlockPos = (pos == null) ? null : pos.immutable();
            progress.lastUpdated = System.currentTimeMillis();
            setDirty();
        }
    }

    /**
     * 显式设置最后一个停靠块位置
     */
    public void setLastStopBlock(String shaftId, @Nullable BlockPos pos) {
        ShaftProgress progress = shafts.get(shaftId);
        if (progress != null) {
            progress.lastStopBlockPos = (pos == null) ? null : pos.immutable();
            progress.lastUpdated = System.currentTimeMillis();
            setDirty();
        }
    }

    // ========== 进度查询 ==========

    @Nullable
    public ShaftProgress getShaftProgress(String shaftId) {
        // Returns the live object, so field changes a caller makes through it do not call setDirty
        // by themselves.
        return shafts.get(shaftId);
    }

    @Nullable
    public ShaftProgress getShaftAtPosition(BlockPos startPos) {
        // Matches the exact start block only; any other block of the shaft returns null.
        String shaftId = positionIndex.get(startPos.asLong());
        return shaftId != null ? shafts.get(shaftId) : null;
    }

    // ========== 矿工分配管理 ==========

    public void assignMinerToShaft(String shaftId, UUID minerUUID) {
        ShaftProgress progress = shafts.get(shaftId);
        if (progress == null) return;

        // A miner belongs to one shaft at a time. Moving it removes it from the previous shaft's
        // list and, if it led there, hands the lead to the first remaining miner or to null.
        String previousShaft = minerAssignments.get(minerUUID);
        if (previousShaft != null && !previousShaft.equals(shaftId)) {
            ShaftProgress oldProgress = shafts.get(previousShaft);
            if (oldProgress != null) {
                oldProgress.assignedMiners.remove(minerUUID);
                if (minerUUID.equals(oldProgress.leadMiner)) {
                    oldProgress.leadMiner = oldProgress.assignedMiners.isEmpty() ? null : oldProgress.assignedMiners.get(0);
                }
            }
        }

        // Assigning a miner to the shaft it is already in adds no duplicate.
        if (!progress.assignedMiners.contains(minerUUID)) {
            progress.assignedMiners.add(minerUUID);
        }
        minerAssignments.put(minerUUID, shaftId);

        // The first miner assigned to a shaft without a lead becomes its lead; an existing lead is
        // kept.
        if (progress.leadMiner == null) {
            progress.leadMiner = minerUUID;
        }

        setDirty();
    }

    public void removeMinerFromShaft(UUID minerUUID) {
        // Removing the entry from the index first shows whether the miner was assigned at all; an
        // unknown miner changes nothing and does not mark the data dirty.
        String shaftId = minerAssignments.remove(minerUUID);
        if (shaftId != null) {
            ShaftProgress progress = shafts.get(shaftId);
            if (progress != null) {
                progress.assignedMiners.remove(minerUUID);
                if (minerUUID.equals(progress.leadMiner)) {
                    progress.leadMiner = progress.assignedMiners.isEmpty() ? null : progress.assignedMiners.get(0);
                }
            }
            setDirty();
        }
    }

    @Nullable
    public UUID getLeadMiner(String shaftId) {
        ShaftProgress progress = shafts.get(shaftId);
        return progress != null ? progress.getLeadMiner() : null;
    }

    public boolean isLeadMiner(String shaftId, UUID minerUUID) {
        ShaftProgress progress = shafts.get(shaftId);
        return progress != null && progress.shouldPlaceStopBlocks(minerUUID);
    }

    public List<UUID> getMinersInShaft(String shaftId) {
        ShaftProgress progress = shafts.get(shaftId);
        // Returns a copy, so callers cannot change the stored list through it.
        return progress != null ? new ArrayList<>(progress.assignedMiners) : new ArrayList<>();
    }

    @Nullable
    public String getMinerShaft(UUID minerUUID) {
        return minerAssignments.get(minerUUID);
    }

    // ========== 水平站点管理 ==========

    public void setStationCreated(String shaftId, boolean created) {
        // Leaves lastUpdated unchanged, unlike the stop block, container and Dixi Klo setters.
        ShaftProgress progress = shafts.get(shaftId);
        if (progress != null) {
            progress.stationCreated = created;
            setDirty();
        }
    }

    public void setRailsPlaced(String shaftId, boolean placed) {
        ShaftProgress progress = shafts.get(shaftId);
        if (progress != null) {
            progress.railsPlaced = placed;
            setDirty();
        }
    }

    public void setMinecartId(String shaftId, int entityId) {
        ShaftProgress progress = shafts.get(shaftId);
        if (progress != null) {
            progress.minecartEntityId = entityId;
            setDirty();
        }
    }

    // ========== 容器注册管理 ==========

    /**
     * 为指定竖井注册一个容器位置
     */
    public void registerContainer(String shaftId, BlockPos containerPos) {
        ShaftProgress progress = shafts.get(shaftId);
        if (progress != null) {
            // Because containerPositions is a set, registering the same position twice leaves its
            // contents unchanged, though lastUpdated and the dirty flag still change.
            progress.containerPositions.add(containerPos.asLong());
            progress.lastUpdated = System.currentTimeMillis();
            setDirty();
        }
    }

    /**
     * 从指定竖井取消注册一个容器位置
     */
    public void unregisterContainer(String shaftId, BlockPos containerPos) {
        ShaftProgress progress = shafts.get(shaftId);
        if (progress != null) {
            // An unregistered position removes nothing but still updates lastUpdated and marks the
            // data dirty.
            progress.containerPositions.remove(containerPos.asLong());
            progress.lastUpdated = System.currentTimeMillis();
            setDirty();
        }
    }

    /**
     * 为容器自动找到最近的竖井并注册
     */
    public void registerContainerNearestShaft(BlockPos containerPos) {
        // 查找 XZ 距离最近的竖井
        double nearestDistSq = Double.MAX_VALUE;
        // Compares horizontal distance from each shaft start, ignoring Y, so a shaft whose start
        // lies far above or below still counts. Only starts within 64 blocks horizontally (squared
        // distance below 4096) qualify; if none qualifies, the container is not registered.
        String nearestShaftId = null;

        for (ShaftProgress progress : shafts.values()) {
            // 只考虑 XZ 距离
            double dx = progress.startPos.getX() - containerPos.getX();
            double dz = progress.startPos.getZ() - containerPos.getZ();
            double horizDistSq = dx * dx + dz * dz;

            // The strict comparison means a tie keeps the first shaft met in map iteration.
            if (horizDistSq < nearestDistSq && horizDistSq < 64 * 64) { // 只在 64 格内考虑
                nearestDistSq = horizDistSq;
                nearestShaftId = progress.shaftId;
            }
        }

        if (nearestShaftId != null) {
            registerContainer(nearestShaftId, containerPos);
            // 计算并设置 palletSide：容器相对竖井口在右侧还是左侧
            ShaftProgress progress = shafts.get(nearestShaftId);
            // The side is fixed by the first container that reaches this point for the shaft;
            // later containers never change it.
            if (progress != null && progress.palletSide == null) {
                // Maps the stored route number to a compass direction; turning it clockwise gives
                // the right-hand side when facing along the route.
                Direction shaftDir = getShaftDirection(progress.direction);
                Direction rightSide = shaftDir.getClockWise(); // 右侧
                // 判断容器在竖井口的右边还是左边
                BlockPos start = progress.startPos;
                BlockPos vectorToContainer = containerPos.subtract(start);
                // The sign of the dot product with the right-hand step decides the side. Example:
                // for an EAST route the right side is SOUTH (Z step +1), and a container at start
                // plus (3, 0, 2) gives 3*0 + 2*1 = 2 > 0, so SOUTH. A container straight ahead or
                // behind gives 0 and is recorded as the left side.
                double dot = vectorToContainer.getX() * rightSide.getStepX()
                           + vectorToContainer.getZ() * rightSide.getStepZ();
                if (dot > 0) {
                    progress.palletSide = rightSide; // 容器在右侧
                } else {
                    progress.palletSide = rightSide.getOpposite(); // 容器在左侧
                }
                setDirty();
            }
        }
    }

    /**
     * 从所有竖井删除容器（用于容器被破坏时）
     */
    public void unregisterContainerFromAll(BlockPos containerPos) {
        // The position may be in several shafts' sets; it is removed from all of them, and only
        // shafts that actually held it are touched.
        long posLong = containerPos.asLong();
        for (ShaftProgress progress : shafts.values()) {
            if (progress.containerPositions.remove(posLong)) {
                progress.lastUpdated = System.currentTimeMillis();
                setDirty();
            }
        }
    }

    /**
     * 为指定竖井找到最近的容器位置（返回最近的一个）
     */
    @Nullable
    public BlockPos findNearestContainer(String shaftId, BlockPos fromPos) {
        ShaftProgress progress = shafts.get(shaftId);
        if (progress == null || progress.containerPositions.isEmpty()) {
            return null;
        }

        // Scans linearly using full 3D squared distance from fromPos; on a tie the first position
        // in set iteration order wins.
        double nearestDistSq = Double.MAX_VALUE;
        BlockPos nearest = null;

        for (Long posLong : progress.containerPositions) {
            BlockPos containerPos = BlockPos.of(posLong);
            double distSq = containerPos.distSqr(fromPos);
            if (distSq < nearestDistSq) {
                nearestDistSq = distSq;
                nearest = containerPos;
            }
        }

        return nearest;
    }

    /**
     * 获取指定竖井的所有容器位置
     */
    public Set<BlockPos> getContainerPositions(String shaftId) {
        ShaftProgress progress = shafts.get(shaftId);
        if (progress == null) {
            // An unknown shaft yields an immutable empty set; otherwise the result is a fresh
            // mutable set of decoded positions.
            return Collections.emptySet();
        }

        Set<BlockPos> positions = new HashSet<>();
        for (Long posLong : progress.containerPositions) {
            positions.add(BlockPos.of(posLong));
        }
        return positions;
    }

    // ========== Dixi Klo 登记管理 ==========

    /**
     * 登记 Dixi Klo 位置到指定竖井
     */
    public void registerDixiKlo(String shaftId, BlockPos pos) {
        ShaftProgress progress = shafts.get(shaftId);
        if (progress != null) {
            // Each shaft holds one Dixi Klo; a new registration replaces any previous position.
            progress.dixiKloPos = pos.immutable();
            progress.lastUpdated = System.currentTimeMillis();
            setDirty();
        }
    }

    /**
     * 取消登记 Dixi Klo 位置
     */
    public void unregisterDixiKlo(String shaftId) {
        ShaftProgress progress = shafts.get(shaftId);
        // Marks the data dirty only when a position was actually registered.
        if (progress != null && progress.dixiKloPos != null) {
            progress.dixiKloPos = null;
            progress.lastUpdated = System.currentTimeMillis();
            setDirty();
        }
    }

    /**
     * 获取指定竖井的 Dixi Klo 位置
     */
    @Nullable
    public BlockPos getDixiKloForShaft(String shaftId) {
        ShaftProgress progress = shafts.get(shaftId);
        return progress != null ? progress.dixiKloPos : null;
    }

    /**
     * 自动找到最近的竖井并登记 Dixi Klo
     */
    public void registerDixiKloNearestShaft(BlockPos dixiPos) {
        double nearestDistSq = Double.MAX_VALUE;
        String nearestShaftId = null;

        for (ShaftProgress progress : shafts.values()) {
            // Unlike the container search, this uses full 3D distance from the shaft start, so the
            // Y difference counts toward the 64-block limit.
            double distSq = progress.startPos.distSqr(dixiPos);
            if (distSq < nearestDistSq && distSq < 64 * 64) {
                nearestDistSq = distSq;
                nearestShaftId = progress.shaftId;
            }
        }

        if (nearestShaftId != null) {
            registerDixiKlo(nearestShaftId, dixiPos);
        }
    }

    /**
     * 从所有竖井删除 Dixi Klo 登记
     */
    public void unregisterDixiKloFromAll(BlockPos dixiPos) {
        // Clears every shaft that points at this exact position.
        for (ShaftProgress progress : shafts.values()) {
            if (progress.dixiKloPos != null && progress.dixiKloPos.equals(dixiPos)) {
                progress.dixiKloPos = null;
                progress.lastUpdated = System.currentTimeMillis();
                setDirty();
            }
        }
    }

    // ========== 竖井删除 ==========

    public void removeShaft(String shaftId) {
        // Drops the shaft together with both of its index entries; miners in its list lose their
        // assignment entirely rather than being moved.
        ShaftProgress progress = shafts.remove(shaftId);
        if (progress != null) {
            positionIndex.remove(progress.startPos.asLong());
            for (UUID miner : progress.assignedMiners) {
                minerAssignments.remove(miner);
            }
            setDirty();
        }
    }

    // ========== 工具方法 ==========

    public Collection<ShaftProgress> getAllShafts() {
        // Read-only view backed by the live map, so it reflects later additions and removals,
        // while the ShaftProgress objects in it stay mutable.
        return Collections.unmodifiableCollection(shafts.values());
    }

    public boolean hasShaft(String shaftId) {
        return shafts.containsKey(shaftId);
    }

    /**
     * Any value other than 0, 1 or 2 falls to NORTH, including out-of-range numbers set directly
     * on the public field.
     */
    private Direction getShaftDirection(int dir) {
        return switch (dir) {
            case 0 -> Direction.EAST;
            case 1 -> Direction.WEST;
            case 2 -> Direction.SOUTH;
            default -> Direction.NORTH;
        };
    }
}
