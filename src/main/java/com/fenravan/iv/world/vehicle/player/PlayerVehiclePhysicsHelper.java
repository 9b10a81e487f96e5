package com.fenravan.iv.world.vehicle.player;

import com.fenravan.iv.world.vehicle.transform.VehicleTransform;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Helper for converting between world space and vehicle space.
 */
public class PlayerVehiclePhysicsHelper {
    /**
     * Gravity points along -Y in meters per second squared.
     */
    private static final org.joml.Vector3d WORLD_GRAVITY = new org.joml.Vector3d(0, -9.81, 0);
    /**
     * This is the feet-to-eye offset, added along the vehicle's local Y axis.
     */
    private static final double EYE_HEIGHT = 1.62;
    
    /**
     * Get gravity in vehicle's rotating reference frame.
     */
    public static Vector3d getTransformedGravity(VehicleTransform vehicleTransform) {
        // A copy of WORLD_GRAVITY is transformed into the vehicle frame and returned.
        // A new vector is returned so callers cannot modify the shared constant.
        return vehicleTransform.transformWorldToShip(new Vector3d(WORLD_GRAVITY));
    }
    
    /**
     * Convert player eye position from vehicle coordinates to world coordinates.
     */
    public static Vector3d getPlayerEyePosition(VehicleTransform vehicleTransform, PlayerVehicleData playerVehicleData) {
        // Get player feet position in vehicle coordinates
        Vector3d feetInVehicleSpace = playerVehicleData.getPositionInVehicleDirect();
        
        // Add eye height in vehicle space
        org.joml.Vector3d eyeInVehicleSpace = new org.joml.Vector3d(
            feetInVehicleSpace.x,
            feetInVehicleSpace.y + EYE_HEIGHT,
            feetInVehicleSpace.z
        );
        
        // Transform to world space
        return vehicleTransform.positionShipToWorld(eyeInVehicleSpace);
    }
    
    /**
     * Get player feet position in world space.
     */
    public static Vector3d getPlayerFeetPosition(VehicleTransform vehicleTransform, PlayerVehicleData playerVehicleData) {
        // Get player feet position in vehicle coordinates
        Vector3d feetInVehicleSpace = playerVehicleData.getPositionInVehicleDirect();
        
        // Transform to world space
        return vehicleTransform.positionShipToWorld(feetInVehicleSpace);
    }
    
    /**
     * Calculate player velocity accounting for vehicle rotation.
     */
    public static Vector3d getPlayerVelocity(VehicleTransform vehicleTransform, PlayerVehicleData playerVehicleData, 
            Vector3dc playerLocalVelocity) {
        // Vehicle world velocity
        Vector3d vehicleLinearVel = new Vector3d(vehicleTransform.getVelocity());
        
        // Rotational velocity around vehicle center at player position
        Vector3d playerPosInVehicle = vehicleTransform.transformShipToWorld(playerVehicleData.getPositionInVehicleDirect());
        // The cross product treats the ship-space position, rotated into world space like the
        // angular velocity, as r measured from the vehicle origin.
        Vector3d angularVelocity = vehicleTransform.getAngularVelocity();
        
        // v = ω × r (cross product)
        Vector3d rotationalVelocity = new Vector3d(
            angularVelocity.y * playerPosInVehicle.z - angularVelocity.z * playerPosInVehicle.y,
            angularVelocity.z * playerPosInVehicle.x - angularVelocity.x * playerPosInVehicle.z,
            angularVelocity.x * playerPosInVehicle.y - angularVelocity.y * playerPosInVehicle.x
        );
        
        // Add player's local velocity transformed to world space
        Vector3d playerLocalVelTransformed = vehicleTransform.transformShipToWorld(new Vector3d(playerLocalVelocity));
        
        // Total velocity in world space
        return vehicleLinearVel.add(rotationalVelocity).add(playerLocalVelTransformed);
    }
    
    /**
     * Calculate player acceleration accounting for vehicle rotation.
     */
    public static Vector3d getPlayerAcceleration(VehicleTransform vehicleTransform, PlayerVehicleData playerVehicleData, 
            Vector3dc vehicleAcceleration) {
        // Rotated into world space, where the angular velocity and the vehicle acceleration live
        Vector3d playerPosInVehicle = vehicleTransform.transformShipToWorld(playerVehicleData.getPositionInVehicleDirect());
        Vector3d angularVelocity = vehicleTransform.getAngularVelocity();
        // With α fixed at zero, tangentialAccel below is always the zero vector.
        Vector3d angularAccel = new org.joml.Vector3d(); // Angular acceleration is taken as zero
        
        // Centripetal acceleration: a = ω × (ω × r)
        Vector3d omegaCrossR = new Vector3d(
            angularVelocity.y * playerPosInVehicle.z - angularVelocity.z * playerPosInVehicle.y,
            angularVelocity.z * playerPosInVehicle.x - angularVelocity.x * playerPosInVehicle.z,
            angularVelocity.x * playerPosInVehicle.y - angularVelocity.y * playerPosInVehicle.x
        );
        
        // This is ω × (ω × r). For example, ω = (0, 1, 0) and r = (2, 0, 0) give ω×r = (0, 0, -2)
        // and a = (-2, 0, 0), which points toward the axis.
        Vector3d centripetalAccel = new Vector3d(
            angularVelocity.y * omegaCrossR.z - angularVelocity.z * omegaCrossR.y,
            angularVelocity.z * omegaCrossR.x - angularVelocity.x * omegaCrossR.z,
            angularVelocity.x * omegaCrossR.y - angularVelocity.y * omegaCrossR.x
        );
        
        // Tangential acceleration: a = α × r
        Vector3d tangentialAccel = new Vector3d(
            angularAccel.y * playerPosInVehicle.z - angularAccel.z * playerPosInVehicle.y,
            angularAccel.z * playerPosInVehicle.x - angularAccel.x * playerPosInVehicle.z,
            angularAccel.x * playerPosInVehicle.y - angularAccel.y * playerPosInVehicle.x
        );
        
        // The vehicle acceleration is copied so the caller's vector is not modified.
        return new Vector3d(vehicleAcceleration).add(centripetalAccel).add(tangentialAccel);
    }
    
    /**
     * Convert player view direction from the vehicle frame to world space.
     */
    public static Vector3d getPlayerViewVector(VehicleTransform vehicleTransform, float yaw, float pitch) {
        // Calculate view direction in vehicle space
        float cosYaw = (float)Math.cos(-yaw);
        // The yaw is negated and passed to Math.cos and Math.sin as is, so yaw and pitch must be
        // in radians.
        float sinYaw = (float)Math.sin(-yaw);
        float cosPitch = (float)Math.cos(pitch);
        // A positive pitch gives a negative Y component. For example, pitch = π/2 yields (0, -1,
        // 0).
        float sinPitch = (float)Math.sin(pitch);
        
        // View vector in vehicle space
        org.joml.Vector3d viewInVehicleSpace = new org.joml.Vector3d(
            sinYaw * cosPitch,
            -sinPitch,
            cosYaw * cosPitch
        );
        
        // Transform to world space
        return vehicleTransform.transformShipToWorld(viewInVehicleSpace);
    }
}
