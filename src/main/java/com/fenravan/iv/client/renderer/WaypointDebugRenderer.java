/*
 * Draws each nearby mob's current navigation path as coloured line segments in the world, but only
 * while a static on/off flag is set. toggle flips the flag and reports the new state in chat.
 * render is called with the camera position and reads the same flag; it returns at once while the
 * flag is off or no level or player is loaded. Segments are written to the lines buffer and
 * flushed at the end of each render call.
 */
package com.fenravan.iv.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Debug view of the paths mobs within 48 blocks are following: a line through the path's
 * waypoints, green up to the next node and yellow beyond it. Toggled from the debug key.
 */
public class WaypointDebugRenderer {
    private static final double RANGE = 48.0;
    /**
     * Shared by toggle and render; it starts false, so the view stays off until the first toggle.
     */
    private static boolean enabled;

    /**
     * The class has only static members and is never instantiated.
     */
    private WaypointDebugRenderer() {}

    public static void toggle() {
        enabled = !enabled;
        // The § codes are chat formatting codes; they colour the prefix, the "on" and the "off".
        Minecraft.getInstance().gui.getChat().addMessage(Component.literal("§6[Waypoint Debug] " + (enabled ? "§aon" : "§coff")));
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void render(PoseStack poseStack, MultiBufferSource.BufferSource buffers, Vec3 cam) {
        Minecraft mc = Minecraft.getInstance();
        if (!enabled || mc.level == null || mc.player == null) return;
        VertexConsumer lines = buffers.getBuffer(RenderType.lines());
        PoseStack.Pose pose = poseStack.last();
        // The search box is the player's block grown by 48 on every axis, so it is a cube, not a
        // sphere.
        for (Mob mob : mc.level.getEntitiesOfClass(Mob.class, new AABB(mc.player.blockPosition()).inflate(RANGE))) {
            Path path = mob.getNavigation().getPath();
            if (path == null) continue;
            // One segment is drawn per pair of consecutive nodes, so a path with 0 or 1 nodes
            // draws nothing.
            for (int i = 0; i + 1 < path.getNodeCount(); i++) {
                Node a = path.getNode(i), b = path.getNode(i + 1);
                // Segment i is green while its start index is below the next node index. With a
                // next index of 2, segments 0→1 and 1→2 are green, and 2→3 onward are yellow.
                int color = i < path.getNextNodeIndex() ? 0xFF40FF40 : 0xFFFFD040;
                // Node coordinates are whole block positions. Adding 0.5 centres the line on the
                // block and 0.1 lifts it off the floor; subtracting the camera makes the positions
                // camera-relative.
                float ax = (float) (a.x + 0.5 - cam.x), ay = (float) (a.y + 0.1 - cam.y), az = (float) (a.z + 0.5 - cam.z);
                float bx = (float) (b.x + 0.5 - cam.x), by = (float) (b.y + 0.1 - cam.y), bz = (float) (b.z + 0.5 - cam.z);
                float nx = bx - ax, ny = by - ay, nz = bz - az;
                float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
                // Two nodes at the same spot give a zero length; skipping them avoids dividing by
                // zero when the normal is made.
                if (len == 0) continue;
                // The lines render type takes the unit direction of the segment as each vertex's
                // normal.
                lines.addVertex(pose, ax, ay, az).setColor(color).setNormal(pose, nx / len, ny / len, nz / len);
                lines.addVertex(pose, bx, by, bz).setColor(color).setNormal(pose, nx / len, ny / len, nz / len);
            }
        }
        // Flushes the lines now, so they are drawn in this pass.
        buffers.endBatch(RenderType.lines());
    }
}
