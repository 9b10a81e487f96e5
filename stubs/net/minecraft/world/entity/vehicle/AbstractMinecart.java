// Stand-in for Minecraft's AbstractMinecart: only what this mod calls; the game itself is not served here.
package net.minecraft.world.entity.vehicle;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.PoweredRailBlock;
import net.minecraft.world.level.block.RailBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractMinecart extends VehicleEntity {
    /** The fastest a cart runs on a rail, in blocks a tick. */
    private static final double MAX_RAIL_SPEED = 0.4;
    /** The part of its speed a rolling cart keeps from one tick to the next. */
    private static final double ROLLING_SLOWDOWN = 0.98;

    protected AbstractMinecart(EntityType<?> type, Level level) { super(type, level); }
    protected AbstractMinecart(EntityType<?> type, Level level, double x, double y, double z) {
        this(type, level);
        setPos(x, y, z);
        xo = x;
        yo = y;
        zo = z;
    }

    /**
     * On a rail (in the cart's block or the one below it) the cart sits on the track and runs along it by its motion,
     * turned along the rail, at most MAX_RAIL_SPEED a tick; it turns with the track and keeps its facing when it rolls
     * backwards. Off the rails it stays where it is.
     */
    @Override
    public void tick() {
        super.tick();
        BlockPos rail = blockPosition();
        RailShape shape = railShape(level().getBlockState(rail));
        if (shape == null) shape = railShape(level().getBlockState(rail = rail.below()));
        // Off the rails the cart stays put in this stub, while the game's carts fall and slide
        // there.
        if (shape == null) return;
        double[] ends = railEnds(shape);
        double ax = rail.getX() + 0.5 + ends[0], ay = rail.getY() + ends[1], az = rail.getZ() + 0.5 + ends[2];
        double ux = ends[3] - ends[0], uy = ends[4] - ends[1], uz = ends[5] - ends[2], length = Math.sqrt(ux * ux + uz * uz);
        ux /= length;
        uz /= length;
        // The cart is put on the track, then moves along it the way its motion points.
        double along = Mth.clamp((getX() - ax) * ux + (getZ() - az) * uz, 0.0, length);
        Vec3 motion = getDeltaMovement();
        double sign = motion.x * ux + motion.z * uz < 0.0 ? -1.0 : 1.0;
        double speed = Math.min(MAX_RAIL_SPEED, motion.horizontalDistance());
        double moved = along + sign * speed;
        setPos(ax + ux * moved, ay + uy * Mth.clamp(moved / length, 0.0, 1.0), az + uz * moved);
        setDeltaMovement(sign * ux * speed * ROLLING_SLOWDOWN, 0.0, sign * uz * speed * ROLLING_SLOWDOWN);
        if (speed > 1.0E-4) {
            float heading = (float) Math.toDegrees(Math.atan2(-sign * ux, sign * uz));
            setYRot(Math.abs(Mth.degreesDifference(getYRot(), heading)) > 90.0F ? Mth.wrapDegrees(heading + 180.0F) : heading);
        }
    }

    /**
     * Only these two rail classes count here, and powered rails neither push nor brake. The game
     * also runs carts on detector rails and powers them on powered rails.
     */
    private static RailShape railShape(BlockState state) {
        if (state.getBlock() instanceof RailBlock) return state.getValue(RailBlock.SHAPE);
        return state.getBlock() instanceof PoweredRailBlock ? state.getValue(PoweredRailBlock.SHAPE) : null;
    }

    /** The rail's two ends (x, y, z each), from the bottom centre of its block: a straight, sloped or curved piece of track. */
    private static double[] railEnds(RailShape shape) {
        return switch (shape) {
            case NORTH_SOUTH -> new double[] {0, 0, -0.5, 0, 0, 0.5};
            case EAST_WEST -> new double[] {-0.5, 0, 0, 0.5, 0, 0};
            case ASCENDING_EAST -> new double[] {-0.5, 0, 0, 0.5, 1, 0};
            case ASCENDING_WEST -> new double[] {0.5, 0, 0, -0.5, 1, 0};
            case ASCENDING_NORTH -> new double[] {0, 0, 0.5, 0, 1, -0.5};
            case ASCENDING_SOUTH -> new double[] {0, 0, -0.5, 0, 1, 0.5};
            case SOUTH_EAST -> new double[] {0, 0, 0.5, 0.5, 0, 0};
            case SOUTH_WEST -> new double[] {0, 0, 0.5, -0.5, 0, 0};
            case NORTH_WEST -> new double[] {0, 0, -0.5, -0.5, 0, 0};
            case NORTH_EAST -> new double[] {0, 0, -0.5, 0.5, 0, 0};
        };
    }

    public Type getMinecartType() { return Type.RIDEABLE; }
    public BlockState getDisplayBlockState() { return getDefaultDisplayBlockState(); }
    public BlockState getDefaultDisplayBlockState() { return Blocks.AIR.defaultBlockState(); }
    public int getDefaultDisplayOffset() { return 6; }

    public enum Type { RIDEABLE, CHEST, FURNACE, TNT, SPAWNER, HOPPER, COMMAND_BLOCK }
}
