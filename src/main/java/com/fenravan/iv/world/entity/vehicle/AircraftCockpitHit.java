/*
 * Tests whether a player's line of sight hits any of several boxes given in an aircraft's model
 * space. hitsCockpit builds an 8-block ray from the player's eyes, and worldToLocal moves both
 * ends into that space. The boxes are then tested with AABB.clip, and the first hit returns true.
 */
package com.fenravan.iv.world.entity.vehicle;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class AircraftCockpitHit {
    private AircraftCockpitHit() {
    }

    static boolean hitsCockpit(
            Player player,
            Entity aircraft,
            double yGroundOffset,
            double renderScale,
            double yawRenderOffsetDegrees,
            AABB... localZones) {
        // Null inputs or no zones count as a miss, not an error.
        if (player == null || aircraft == null || localZones == null || localZones.length == 0) {
            return false;
        }
        Vec3 eye = player.getEyePosition();
        Vec3 reach = eye.add(player.getLookAngle().scale(8.0D));
        Vec3 localEye = worldToLocal(aircraft, eye, yGroundOffset, renderScale, yawRenderOffsetDegrees);
        Vec3 localReach = worldToLocal(aircraft, reach, yGroundOffset, renderScale, yawRenderOffsetDegrees);
        for (AABB zone : localZones) {
            // Null zones in the array are skipped.
            if (zone != null && zone.clip(localEye, localReach).isPresent()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The steps run in order: translate to the aircraft origin and lift by yGroundOffset, undo the
     * yaw plus the render offset, undo the pitch in the X/Y plane, then divide by the render
     * scale. For example, with a scale of 1.80, a point 1.8 blocks ahead becomes 1 model unit.
     */
    private static Vec3 worldToLocal(Entity aircraft, Vec3 worldPos, double yGroundOffset, double renderScale, double yawRenderOffsetDegrees) {
        // A scale of zero or less is treated as 1, so the divisions below stay finite.
        double scale = renderScale <= 0.0D ? 1.0D : renderScale;
        double dx = worldPos.x - aircraft.getX();
        double dy = worldPos.y - aircraft.getY() - yGroundOffset;
        double dz = worldPos.z - aircraft.getZ();
        double yawRad = Math.toRadians(-aircraft.getYRot() + yawRenderOffsetDegrees);
        double yawCos = Math.cos(yawRad);
        double yawSin = Math.sin(yawRad);
        double localX = dx * yawCos + dz * yawSin;
        double localZ = -dx * yawSin + dz * yawCos;
        double localY = dy;
        // Pitch is undone after yaw, because the local X axis only lines up with the aircraft's
        // nose once the yaw has been removed.
        double pitchInv = Math.toRadians(-aircraft.getXRot());
        double piCos = Math.cos(pitchInv);
        double piSin = Math.sin(pitchInv);
        double newLocalX = localX * piCos + localY * piSin;
        double newLocalY = -localX * piSin + localY * piCos;
        return new Vec3(newLocalX / scale, newLocalY / scale, localZ / scale);
    }
}
