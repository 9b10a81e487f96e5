// Stand-in for Minecraft's VoxelShape (a union of boxes): only what this mod calls; the game itself is not served here.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class VoxelShape {
    private final List<AABB> boxes;

    /**
     * Boxes are kept exactly as given, overlaps included, and toAabbs and forAllBoxes return them
     * in that order, whereas Minecraft rebuilds a shape's boxes from its voxel grid.
     */
    VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }

    public boolean isEmpty() { return boxes.isEmpty(); }

    public List<AABB> toAabbs() { return boxes; }

    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB b = boxes.get(0);
        for (AABB o : boxes) b = b.minmax(o);
        return b;
    }

    public double min(Direction.Axis axis) { return boxes.isEmpty() ? Double.POSITIVE_INFINITY : bounds().min(axis); }

    public double max(Direction.Axis axis) { return boxes.isEmpty() ? Double.NEGATIVE_INFINITY : bounds().max(axis); }

    public VoxelShape move(double x, double y, double z) {
        List<AABB> out = new ArrayList<>();
        for (AABB b : boxes) out.add(b.move(x, y, z));
        return new VoxelShape(out);
    }

    public void forAllBoxes(Shapes.DoubleLineConsumer consumer) {
        for (AABB b : boxes) consumer.consume(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ);
    }

    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        BlockHitResult best = null;
        double bestDist = Double.MAX_VALUE;
        for (AABB b : boxes) {
            AABB world = b.move(pos);
            Optional<Vec3> hit = world.clip(from, to);
            if (hit.isPresent() && hit.get().distanceToSqr(from) < bestDist) {
                bestDist = hit.get().distanceToSqr(from);
                best = new BlockHitResult(hit.get(), face(world, hit.get(), to.subtract(from)), pos, world.contains(from));
            }
        }
        return best;
    }

    private static Direction face(AABB b, Vec3 p, Vec3 d) {
        double e = 1.0E-7;
        if (d.x > 0 && Math.abs(p.x - b.minX) < e) return Direction.WEST;
        if (d.x < 0 && Math.abs(p.x - b.maxX) < e) return Direction.EAST;
        if (d.y > 0 && Math.abs(p.y - b.minY) < e) return Direction.DOWN;
        if (d.y < 0 && Math.abs(p.y - b.maxY) < e) return Direction.UP;
        if (d.z > 0 && Math.abs(p.z - b.minZ) < e) return Direction.NORTH;
        if (d.z < 0 && Math.abs(p.z - b.maxZ) < e) return Direction.SOUTH;
        return Direction.getNearest(-d.x, -d.y, -d.z);
    }
}
