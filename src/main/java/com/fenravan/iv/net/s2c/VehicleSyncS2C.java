/*
 * Sends a vehicle's position, rotation, linear velocity and angular velocity from server to client
 * as a UUID followed by fourteen doubles. The constructor copies every component into primitive
 * fields, normalizing the rotation on a copy, so the packet does not hold the caller's vectors.
 * write emits the fields in a fixed order that read consumes identically; read then replaces any
 * non-finite group with a default before rebuilding the packet through the same constructor.
 * Getters hand out fresh vector and quaternion objects on each call.
 */
package com.fenravan.iv.net.s2c;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Vehicle sync packet.
 * Sends position, rotation, velocity and angular velocity.
 */
public class VehicleSyncS2C implements CustomPacketPayload {
    private static final Logger LOGGER = LoggerFactory.getLogger(VehicleSyncS2C.class);

    public static final ResourceLocation ID = ResourceLocation.parse("iv:vehicle_sync");
    public static final CustomPacketPayload.Type<VehicleSyncS2C> TYPE = new CustomPacketPayload.Type<>(ID);

    /**
     * The codec is typed on RegistryFriendlyByteBuf, a FriendlyByteBuf subclass, so read's cast
     * always succeeds.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, VehicleSyncS2C> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> write(packet, buf),
            buf -> read((FriendlyByteBuf) buf));

    private final UUID vehicleId;
    private final double posX, posY, posZ;
    private final double rotX, rotY, rotZ, rotW;
    private final double velX, velY, velZ;
    private final double angVelX, angVelY, angVelZ;

    public VehicleSyncS2C(UUID vehicleId, Vector3d position, Quaterniond rotation,
            Vector3d velocity, Vector3d angularVelocity) {
        this.vehicleId = vehicleId;

        this.posX = position.x;
        this.posY = position.y;
        this.posZ = position.z;

        // Normalizes a copy, leaving the caller's quaternion untouched; for example (0,0,0,2) is
        // stored as (0,0,0,1).
        Quaterniond normalizedRotation = new Quaterniond(rotation).normalize();
        this.rotX = normalizedRotation.x;
        this.rotY = normalizedRotation.y;
        this.rotZ = normalizedRotation.z;
        this.rotW = normalizedRotation.w;

        this.velX = velocity.x;
        this.velY = velocity.y;
        this.velZ = velocity.z;

        this.angVelX = angularVelocity.x;
        this.angVelY = angularVelocity.y;
        this.angVelZ = angularVelocity.z;
    }

    /**
     * Order is UUID, position, rotation x,y,z,w, velocity, angular velocity; read must match it
     * exactly.
     */
    public static void write(VehicleSyncS2C pkt, FriendlyByteBuf buf) {
        buf.writeUUID(pkt.vehicleId);

        // Write position
        buf.writeDouble(pkt.posX);
        buf.writeDouble(pkt.posY);
        buf.writeDouble(pkt.posZ);

        // Write rotation quaternion
        buf.writeDouble(pkt.rotX);
        buf.writeDouble(pkt.rotY);
        buf.writeDouble(pkt.rotZ);
        buf.writeDouble(pkt.rotW);

        // Write velocity
        buf.writeDouble(pkt.velX);
        buf.writeDouble(pkt.velY);
        buf.writeDouble(pkt.velZ);

        // Write angular velocity
        buf.writeDouble(pkt.angVelX);
        buf.writeDouble(pkt.angVelY);
        buf.writeDouble(pkt.angVelZ);
    }

    public static VehicleSyncS2C read(FriendlyByteBuf buf) {
        UUID vehicleId = buf.readUUID();

        double posX = buf.readDouble();
        double posY = buf.readDouble();
        double posZ = buf.readDouble();

        double rotX = buf.readDouble();
        double rotY = buf.readDouble();
        double rotZ = buf.readDouble();
        double rotW = buf.readDouble();

        double velX = buf.readDouble();
        double velY = buf.readDouble();
        double velZ = buf.readDouble();

        double angVelX = buf.readDouble();
        double angVelY = buf.readDouble();
        double angVelZ = buf.readDouble();

        // Each vector is checked as a group: if even one component is NaN or infinite, all three
        // are replaced, so a position of (NaN,70,5) becomes (0,64,0).
        if (!Double.isFinite(posX) || !Double.isFinite(posY) || !Double.isFinite(posZ)) {
            LOGGER.warn("NaN/Infinity in VehicleSyncS2C position for {}! Defaulting to (0,64,0).", vehicleId);
            posX = 0;
            posY = 64;
            posZ = 0;
        }
        // A non-finite component resets the whole rotation to the identity quaternion (0,0,0,1).
        if (!Double.isFinite(rotX) || !Double.isFinite(rotY) || !Double.isFinite(rotZ) || !Double.isFinite(rotW)) {
            LOGGER.warn("NaN/Infinity in VehicleSyncS2C rotation for {}! Defaulting to identity.", vehicleId);
            rotX = 0;
            rotY = 0;
            rotZ = 0;
            rotW = 1;
        }
        if (!Double.isFinite(velX) || !Double.isFinite(velY) || !Double.isFinite(velZ)) {
            LOGGER.warn("NaN/Infinity in VehicleSyncS2C velocity for {}! Defaulting to zero.", vehicleId);
            velX = 0;
            velY = 0;
            velZ = 0;
        }
        if (!Double.isFinite(angVelX) || !Double.isFinite(angVelY) || !Double.isFinite(angVelZ)) {
            LOGGER.warn("NaN/Infinity in VehicleSyncS2C angular velocity for {}! Defaulting to zero.", vehicleId);
            angVelX = 0;
            angVelY = 0;
            angVelZ = 0;
        }

        // Passing through the constructor normalizes the received rotation again before it is
        // stored.
        return new VehicleSyncS2C(
                vehicleId,
                new Vector3d(posX, posY, posZ),
                new Quaterniond(rotX, rotY, rotZ, rotW),
                new Vector3d(velX, velY, velZ),
                new Vector3d(angVelX, angVelY, angVelZ));
    }

    public UUID getVehicleId() {
        return vehicleId;
    }

    /**
     * A new vector per call, so callers may modify the result freely.
     */
    public Vector3d getPosition() {
        return new Vector3d(posX, posY, posZ);
    }

    public Quaterniond getRotation() {
        return new Quaterniond(rotX, rotY, rotZ, rotW);
    }

    public Vector3d getVelocity() {
        return new Vector3d(velX, velY, velZ);
    }

    public Vector3d getAngularVelocity() {
        return new Vector3d(angVelX, angVelY, angVelZ);
    }

    @Override
    public CustomPacketPayload.Type<VehicleSyncS2C> type() {
        return TYPE;
    }
}
