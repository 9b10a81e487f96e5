package com.fenravan.iv.world.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/**
 * BlueprintItem - Captures a block area into a blueprint item stack
 */
public class BlueprintItem extends Item {

    public BlueprintItem(Properties properties) {
        super(properties);
    }

    /**
     * One stored block of a blueprint: block id and offset from the minimum corner.
     */
    public static class Entry {
        public ResourceLocation blockId;
        public int dx, dy, dz;
    }

    /**
     * Wrapper to the capture routine.
     */
    public static net.minecraft.world.item.ItemStack createFromArea(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos corner1, net.minecraft.core.BlockPos corner2) {
        return capture(level, corner1, corner2);
    }

    /**
     * Capture the world as a compact blueprint (CustomData + entries list) and return an item stack.
     */
    public static net.minecraft.world.item.ItemStack capture(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos corner1, net.minecraft.core.BlockPos corner2) {
        // Corners are sorted per axis so either corner order gives the same box, and every stored
        // offset is zero or more.
        int x1 = Math.min(corner1.getX(), corner2.getX());
        int y1 = Math.min(corner1.getY(), corner2.getY());
        int z1 = Math.min(corner1.getZ(), corner2.getZ());
        int x2 = Math.max(corner1.getX(), corner2.getX());
        int y2 = Math.max(corner1.getY(), corner2.getY());
        int z2 = Math.max(corner1.getZ(), corner2.getZ());

        net.minecraft.world.item.ItemStack stack = new net.minecraft.world.item.ItemStack(com.fenravan.iv.registry.ModItems.BLUEPRINT.get());
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();

        // All bounds are inclusive, so the block reads are (x2-x1+1)*(y2-y1+1)*(z2-z1+1), all done
        // in one call.
        for (int x = x1; x <= x2; x++) {
            for (int y = y1; y <= y2; y++) {
                for (int z = z1; z <= z2; z++) {
                    net.minecraft.core.BlockPos pos = new net.minecraft.core.BlockPos(x, y, z);
                    net.minecraft.world.level.block.state.BlockState st = level.getBlockState(pos);
                    // Air is not stored; only non-air blocks become entries.
                    if (st.isAir()) continue;
                    net.minecraft.nbt.CompoundTag entryTag = new net.minecraft.nbt.CompoundTag();
                    entryTag.putString("id", net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(st.getBlock()).toString());
                    // Offsets are relative to the minimum corner, so an entry at x1,y1,z1 has
                    // offsets 0,0,0.
                    entryTag.putInt("dx", x - x1); entryTag.putInt("dy", y - y1); entryTag.putInt("dz", z - z1);
                    list.add(entryTag);
                }
            }
        }

        // The absolute minimum corner is stored next to the relative entries.
        tag.putInt("sx", x1); tag.putInt("sy", y1); tag.putInt("sz", z1);
        tag.put("list", list);
        net.minecraft.world.item.component.CustomData cd = net.minecraft.world.item.component.CustomData.of(tag);
        stack.set(net.minecraft.core.component.DataComponents.CUSTOM_DATA, cd);
        return stack;
    }

    /**
     * Read the stored blueprint plan from an ItemStack and return a reconstructed list of Entry.
     */
    public static java.util.List<Entry> readPlan(net.minecraft.world.item.ItemStack stack) {
        // This returns null for a null stack, a stack with no custom data, a tag copy that throws,
        // or a root with neither a "plan" compound nor a root "list".
        if (stack == null) return null;
        net.minecraft.world.item.component.CustomData cd = stack.get(net.minecraft.core.component.DataComponents.CUSTOM_DATA);
        if (cd == null) return null;
        net.minecraft.nbt.CompoundTag root;
        try {
            root = cd.copyTag();
        } catch (Throwable t) {
            return null;
        }
        if (root == null || (!root.contains("plan") && !root.contains("list"))) return null;
        net.minecraft.nbt.CompoundTag tag = root.contains("plan") ? root.getCompound("plan") : root;
        // Type 10 is the NBT compound tag id, so entries of any other type are not returned. A
        // plan with no entries yields an empty list, not null.
        net.minecraft.nbt.ListTag list = tag.getList("list", 10);
        java.util.List<Entry> out = new java.util.ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            net.minecraft.nbt.CompoundTag entryTag = list.getCompound(i);
            Entry entry = new Entry();
            entry.blockId = net.minecraft.resources.ResourceLocation.parse(entryTag.getString("id"));
            entry.dx = entryTag.getInt("dx");
            entry.dy = entryTag.getInt("dy");
            entry.dz = entryTag.getInt("dz");
            out.add(entry);
        }
        return out;
    }
}
