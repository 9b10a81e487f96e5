// Stand-in for Minecraft's Vec3: only what this mod calls; the game itself is not served here.
package net.minecraft.world.phys;

import net.minecraft.core.Direction;
import net.minecraft.core.Position;
import net.minecraft.core.Vec3i;
import org.joml.Vector3f;

public class Vec3 implements Position {
    public static final Vec3 ZERO = new Vec3(0.0, 0.0, 0.0);
    public final double x;
    public final double y;
    public final double z;

    public Vec3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vec3(Vector3f v) { this(v.x(), v.y(), v.z()); }

    public static Vec3 atLowerCornerOf(Vec3i v) { return new Vec3(v.getX(), v.getY(), v.getZ()); }

    public static Vec3 atLowerCornerWithOffset(Vec3i v, double dx, double dy, double dz) {
        return new Vec3(v.getX() + dx, v.getY() + dy, v.getZ() + dz);
    }

    public static Vec3 atCenterOf(Vec3i v) { return atLowerCornerWithOffset(v, 0.5, 0.5, 0.5); }

    public static Vec3 atBottomCenterOf(Vec3i v) { return atLowerCornerWithOffset(v, 0.5, 0.0, 0.5); }

    public static Vec3 directionFromRotation(float xRot, float yRot) {
        // Uses exact Math trigonometry, so results can differ slightly from Minecraft's
        // table-based Mth.sin and Mth.cos.
        float cy = (float) Math.cos(-yRot * (Math.PI / 180.0) - Math.PI);
        float sy = (float) Math.sin(-yRot * (Math.PI / 180.0) - Math.PI);
        float cx = (float) -Math.cos(-xRot * (Math.PI / 180.0));
        float sx = (float) Math.sin(-xRot * (Math.PI / 180.0));
        return new Vec3(sy * cx, sx, cy * cx);
    }

    @Override public double x() { return x; }

    @Override public double y() { return y; }

    @Override public double z() { return z; }

    public Vec3 add(double dx, double dy, double dz) { return new Vec3(x + dx, y + dy, z + dz); }

    public Vec3 add(Vec3 v) { return add(v.x, v.y, v.z); }

    public Vec3 subtract(double dx, double dy, double dz) { return add(-dx, -dy, -dz); }

    public Vec3 subtract(Vec3 v) { return subtract(v.x, v.y, v.z); }

    public Vec3 scale(double f) { return new Vec3(x * f, y * f, z * f); }
    public Vec3 yRot(float angle) {
        // Exact Math.cos and Math.sin, where Minecraft uses its Mth lookup tables, so tiny
        // differences are possible.
        double c = Math.cos(angle), s = Math.sin(angle);
        return new Vec3(x * c + z * s, y, z * c - x * s);
    }

    public Vec3 multiply(double fx, double fy, double fz) { return new Vec3(x * fx, y * fy, z * fz); }

    public Vec3 multiply(Vec3 v) { return multiply(v.x, v.y, v.z); }

    public Vec3 reverse() { return scale(-1.0); }

    public Vec3 normalize() {
        double len = Math.sqrt(x * x + y * y + z * z);
        return len < 1.0E-5 ? ZERO : new Vec3(x / len, y / len, z / len);
    }

    public double dot(Vec3 v) { return x * v.x + y * v.y + z * v.z; }

    public Vec3 cross(Vec3 v) { return new Vec3(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x); }

    public double length() { return Math.sqrt(lengthSqr()); }

    public double lengthSqr() { return x * x + y * y + z * z; }

    public double horizontalDistance() { return Math.sqrt(x * x + z * z); }

    public double horizontalDistanceSqr() { return x * x + z * z; }

    public double distanceTo(Vec3 v) { return Math.sqrt(distanceToSqr(v)); }

    public double distanceToSqr(Vec3 v) { return distanceToSqr(v.x, v.y, v.z); }

    public double distanceToSqr(double px, double py, double pz) {
        double dx = px - x, dy = py - y, dz = pz - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public boolean closerThan(Position p, double d) { return distanceToSqr(p.x(), p.y(), p.z()) < d * d; }

    public Vec3 lerp(Vec3 to, double t) { return new Vec3(x + (to.x - x) * t, y + (to.y - y) * t, z + (to.z - z) * t); }

    public double get(Direction.Axis axis) { return axis == Direction.Axis.X ? x : axis == Direction.Axis.Y ? y : z; }

    public Vec3 with(Direction.Axis axis, double v) {
        return axis == Direction.Axis.X ? new Vec3(v, y, z) : axis == Direction.Axis.Y ? new Vec3(x, v, z) : new Vec3(x, y, v);
    }

    public Vec3 relative(Direction d, double len) {
        return add(d.getStepX() * len, d.getStepY() * len, d.getStepZ() * len);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Vec3 v && Double.compare(v.x, x) == 0 && Double.compare(v.y, y) == 0 && Double.compare(v.z, z) == 0;
    }

    @Override
    public int hashCode() { return java.util.Objects.hash(x, y, z); }

    @Override
    public String toString() { return "(" + x + ", " + y + ", " + z + ")"; }
}
