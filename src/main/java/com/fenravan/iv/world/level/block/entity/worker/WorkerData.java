package com.fenravan.iv.world.level.block.entity.worker;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

/**
 * One worker in a {@link WorkerRegistry}: who it is, where it was last known to be, and when it
 * was last seen alive (wall-clock milliseconds, for the registry's grace period).
 */
public class WorkerData {
    public final UUID uuid;
    public final String name;
    public final String workerType;
    /**
     * Must not be null when saving, since save packs it with asLong.
     */
    public BlockPos position;
    public long lastSeen;

    public WorkerData(UUID uuid, String name, BlockPos position, String workerType) {
        this.uuid = uuid;
        this.name = name;
        this.position = position;
        this.workerType = workerType;
        this.lastSeen = System.currentTimeMillis();
    }

    /**
     * Moving also counts as being seen.
     */
    public void updatePosition(BlockPos position) {
        this.position = position;
        updateLastSeen();
    }

    public void updateLastSeen() {
        this.lastSeen = System.currentTimeMillis();
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("UUID", uuid);
        tag.putString("Name", name);
        tag.putString("Type", workerType);
        // Packed into one long with asLong; lastSeen is not saved.
        tag.putLong("Pos", position.asLong());
        return tag;
    }

    /** Reads a saved worker; it counts as seen now, so the grace period starts again after a load. */
    public static WorkerData load(CompoundTag tag) {
        return new WorkerData(tag.getUUID("UUID"), tag.getString("Name"), BlockPos.of(tag.getLong("Pos")), tag.getString("Type"));
    }
}
