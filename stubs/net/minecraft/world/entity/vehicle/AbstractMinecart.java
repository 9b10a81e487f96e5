// Stand-in for Minecraft's AbstractMinecart: only what this mod calls; the game itself is not served here.
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public abstract class AbstractMinecart extends VehicleEntity {
    protected AbstractMinecart(EntityType<?> type, Level level) { super(type, level); }
    protected AbstractMinecart(EntityType<?> type, Level level, double x, double y, double z) {
        this(type, level);
        setPos(x, y, z);
        xo = x;
        yo = y;
        zo = z;
    }

    public Type getMinecartType() { return Type.RIDEABLE; }
    public BlockState getDisplayBlockState() { return getDefaultDisplayBlockState(); }
    public BlockState getDefaultDisplayBlockState() { return Blocks.AIR.defaultBlockState(); }
    public int getDefaultDisplayOffset() { return 6; }

    public enum Type { RIDEABLE, CHEST, FURNACE, TNT, SPAWNER, HOPPER, COMMAND_BLOCK }
}
