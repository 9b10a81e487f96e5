package com.fenravan.iv.world.level.block.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;

/**
 * Name, job and workplace of one resident of a villagers' home, as the home saves and lists it.
 */
public class CitizenInfo {
    private final UUID uuid;
    private String name;
    private String job = "";
    private BlockPos workplace;

    public CitizenInfo(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public UUID getUuid() { return uuid; }
    public void setName(String name) { this.name = name; }
    /**
     * A null job is kept as an empty string, so getDisplayString and save never meet a null job.
     */
    public void setJob(String job) { this.job = job == null ? "" : job; }
    public BlockPos getWorkplace() { return workplace; }
    public void setWorkplace(BlockPos workplace) { this.workplace = workplace; }

    /**
     * "Name (Job)", or just the name while the resident has no job.
     */
    public String getDisplayString() {
        return job.isEmpty() ? name : name + " (" + job + ")";
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("uuid", uuid);
        // A null name is saved as an empty string.
        tag.putString("name", name == null ? "" : name);
        tag.putString("job", job);
        // No workplace writes no key; load then finds nothing and leaves the workplace null.
        if (workplace != null) tag.put("workplace", NbtUtils.writeBlockPos(workplace));
        return tag;
    }

    public static CitizenInfo load(CompoundTag tag) {
        CitizenInfo info = new CitizenInfo(tag.getUUID("uuid"), tag.getString("name"));
        info.setJob(tag.getString("job"));
        NbtUtils.readBlockPos(tag, "workplace").ifPresent(info::setWorkplace);
        return info;
    }
}
