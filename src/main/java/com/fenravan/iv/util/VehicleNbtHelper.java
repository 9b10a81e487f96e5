package com.fenravan.iv.util;

import net.minecraft.nbt.CompoundTag;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * NBT helper for quaternion and vector3d serialization
 * using flat prefixed keys in a single CompoundTag.
 */
public class VehicleNbtHelper {

    // Prefix constants for different data types
    public static final String POS_PREFIX = "pos";
    public static final String ROT_PREFIX = "rot";
    public static final String VEL_PREFIX = "vel";
    public static final String ANG_VEL_PREFIX = "angVel";

    /**
     * Store quaternion in clean format: prefix_x, prefix_y, prefix_z, prefix_w
     */
    public static void putQuaternion(CompoundTag tag, String prefix, Quaterniond quat) {
        // Each component is a separate flat key, such as rot_x and rot_w, so prefixes must not
        // collide within one tag.
        tag.putDouble(prefix + "_x", quat.x);
        tag.putDouble(prefix + "_y", quat.y);
        tag.putDouble(prefix + "_z", quat.z);
        tag.putDouble(prefix + "_w", quat.w);
    }

    /**
     * Load quaternion from clean format
     */
    public static Quaterniond getQuaternion(CompoundTag tag, String prefix) {
        if (!hasQuaternion(tag, prefix)) {
            // Missing or partial data yields the identity quaternion rather than a half-read
            // rotation.
            return new Quaterniond();
        }

        return new Quaterniond(
            tag.getDouble(prefix + "_x"),
            tag.getDouble(prefix + "_y"),
            tag.getDouble(prefix + "_z"),
            tag.getDouble(prefix + "_w")
        );
    }

    /**
     * Check if quaternion data exists
     */
    public static boolean hasQuaternion(CompoundTag tag, String prefix) {
        // All four keys must exist; a tag holding only rot_x counts as having no quaternion.
        return tag.contains(prefix + "_x") &&
               tag.contains(prefix + "_y") &&
               tag.contains(prefix + "_z") &&
               tag.contains(prefix + "_w");
    }

    /**
     * Store Vector3d in clean format: prefix_x, prefix_y, prefix_z
     */
    public static void putVector3d(CompoundTag tag, String prefix, Vector3d vec) {
        tag.putDouble(prefix + "_x", vec.x);
        tag.putDouble(prefix + "_y", vec.y);
        tag.putDouble(prefix + "_z", vec.z);
    }

    /**
     * Load Vector3d from clean format
     */
    public static Vector3d getVector3d(CompoundTag tag, String prefix) {
        if (!hasVector3d(tag, prefix)) {
            // Missing or partial data yields the zero vector.
            return new Vector3d();
        }

        return new Vector3d(
            tag.getDouble(prefix + "_x"),
            tag.getDouble(prefix + "_y"),
            tag.getDouble(prefix + "_z")
        );
    }

    /**
     * Check if Vector3d data exists
     */
    public static boolean hasVector3d(CompoundTag tag, String prefix) {
        return tag.contains(prefix + "_x") &&
               tag.contains(prefix + "_y") &&
               tag.contains(prefix + "_z");
    }

    /**
     * Store complete vehicle transform data
     */
    public static void putVehicleTransform(CompoundTag tag, Vector3d position, Quaterniond rotation,
                                         Vector3d velocity, Vector3d angularVelocity) {
        putVector3d(tag, POS_PREFIX, position);
        // Each prefix gives its own keys, so position and velocity share one tag without clashing,
        // as pos_x beside vel_x.
        putQuaternion(tag, ROT_PREFIX, rotation);
        putVector3d(tag, VEL_PREFIX, velocity);
        putVector3d(tag, ANG_VEL_PREFIX, angularVelocity);
    }

    /**
     * Holder for complete vehicle transform data
     */
    public static class VehicleTransformData {
        public Vector3d position = new Vector3d();
        public Quaterniond rotation = new Quaterniond();
        public Vector3d velocity = new Vector3d();
        public Vector3d angularVelocity = new Vector3d();
    }

    /**
     * Load complete vehicle transform data
     */
    public static VehicleTransformData getVehicleTransform(CompoundTag tag) {
        VehicleTransformData data = new VehicleTransformData();

        // Each part falls back to its own default independently, so a tag missing only angular
        // velocity still restores the rest.
        data.position = getVector3d(tag, POS_PREFIX);
        data.rotation = getQuaternion(tag, ROT_PREFIX);
        data.velocity = getVector3d(tag, VEL_PREFIX);
        data.angularVelocity = getVector3d(tag, ANG_VEL_PREFIX);

        return data;
    }
}
