/*
 * Carries one vehicle's state from server to client. The payload holds its id, position and
 * velocity as doubles, rotation and angular velocity narrowed to floats, an optional driver UUID,
 * an engine flag, throttle and steering. The constructor flattens the JOML vectors into final
 * scalar fields, and STREAM_CODEC writes and reads those fields in one fixed order. The getters
 * build a new Vector3d on every call, so changing a returned vector never alters the packet.
 * Decoding goes back through the constructor, so the float fields make a float-double-float round
 * trip that does not change their values.
 */
package com.fenravan.iv.net.s2c.vehicle;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.joml.Vector3d;

public class VehicleStateS2C implements CustomPacketPayload {
   /**
    * The payload is identified on the wire by the id iv:vehicle_state_s2c, which must be
    * registered identically on both sides.
    */
   public static final Type<VehicleStateS2C> TYPE = new Type(ResourceLocation.fromNamespaceAndPath("iv", "vehicle_state_s2c"));
   private final UUID vehicleId;
   private final double posX;
   private final double posY;
   private final double posZ;
   private final double velX;
   private final double velY;
   private final double velZ;
   /**
    * Rotation and angular velocity are stored as floats, which takes 4 bytes per axis on the wire
    * instead of 8. Any precision beyond float is lost in the constructor.
    */
   private final float rotX;
   private final float rotY;
   private final float rotZ;
   private final float angVelX;
   private final float angVelY;
   private final float angVelZ;
   /**
    * Null means the vehicle has no driver. Only this field gets a presence flag in the encoding.
    */
   private final UUID driverUuid;
   private final boolean engineRunning;
   private final float throttle;
   private final float steering;

   /**
    * All four vectors must be non-null, because each one is dereferenced here. vehicleId must also
    * be non-null for encoding to work, since it is written without a presence flag.
    */
   public VehicleStateS2C(UUID vehicleId, Vector3d position, Vector3d velocity, Vector3d rotation, Vector3d angularVel, UUID driverUuid, boolean engineRunning, float throttle, float steering) {
      this.vehicleId = vehicleId;
      this.posX = position.x;
      this.posY = position.y;
      this.posZ = position.z;
      this.velX = velocity.x;
      this.velY = velocity.y;
      this.velZ = velocity.z;
      // This is a narrowing cast. For example, a double rotation of 0.1 becomes the nearest float,
      // about 0.100000001, and that float is what the client receives.
      this.rotX = (float)rotation.x;
      this.rotY = (float)rotation.y;
      this.rotZ = (float)rotation.z;
      this.angVelX = (float)angularVel.x;
      this.angVelY = (float)angularVel.y;
      this.angVelZ = (float)angularVel.z;
      this.driverUuid = driverUuid;
      this.engineRunning = engineRunning;
      this.throttle = throttle;
      this.steering = steering;
   }

   /**
    * Encode and decode must use the same field order. The layout is a 16-byte UUID, six 8-byte
    * doubles, six 4-byte floats, a boolean byte, an optional 16-byte UUID, another boolean byte
    * and two floats. That totals 16+48+24+1+1+8 = 98 bytes without a driver, or 114 with one.
    */
   public static final StreamCodec<FriendlyByteBuf, VehicleStateS2C> STREAM_CODEC = new StreamCodec<FriendlyByteBuf, VehicleStateS2C>() {
      public VehicleStateS2C decode(FriendlyByteBuf buf) {
         UUID vehicleId = buf.readUUID();
         double posX = buf.readDouble();
         double posY = buf.readDouble();
         double posZ = buf.readDouble();
         double velX = buf.readDouble();
         double velY = buf.readDouble();
         double velZ = buf.readDouble();
         float rotX = buf.readFloat();
         float rotY = buf.readFloat();
         float rotZ = buf.readFloat();
         float angVelX = buf.readFloat();
         float angVelY = buf.readFloat();
         float angVelZ = buf.readFloat();
         boolean hasDriver = buf.readBoolean();
         // The presence flag decides whether 16 more bytes are read. Reading a UUID
         // unconditionally would shift every field after it.
         UUID driverUuid = hasDriver ? buf.readUUID() : null;
         boolean engineRunning = buf.readBoolean();
         float throttle = buf.readFloat();
         float steering = buf.readFloat();
         // The floats widen to double for the Vector3d and are cast back to float in the
         // constructor, which loses nothing.
         return new VehicleStateS2C(vehicleId, new Vector3d(posX, posY, posZ), new Vector3d(velX, velY, velZ), new Vector3d(rotX, rotY, rotZ), new Vector3d(angVelX, angVelY, angVelZ), driverUuid, engineRunning, throttle, steering);
      }

      public void encode(FriendlyByteBuf buf, VehicleStateS2C packet) {
         buf.writeUUID(packet.vehicleId);
         buf.writeDouble(packet.posX);
         buf.writeDouble(packet.posY);
         buf.writeDouble(packet.posZ);
         buf.writeDouble(packet.velX);
         buf.writeDouble(packet.velY);
         buf.writeDouble(packet.velZ);
         buf.writeFloat(packet.rotX);
         buf.writeFloat(packet.rotY);
         buf.writeFloat(packet.rotZ);
         buf.writeFloat(packet.angVelX);
         buf.writeFloat(packet.angVelY);
         buf.writeFloat(packet.angVelZ);
         // The flag is written before the optional UUID so the decoder knows whether a UUID
         // follows.
         buf.writeBoolean(packet.driverUuid != null);
         if (packet.driverUuid != null) {
            buf.writeUUID(packet.driverUuid);
         }

         buf.writeBoolean(packet.engineRunning);
         buf.writeFloat(packet.throttle);
         buf.writeFloat(packet.steering);
      }
   };

   public Type<VehicleStateS2C> type() {
      return TYPE;
   }

   public UUID getVehicleId() {
      return this.vehicleId;
   }

   /**
    * A fresh vector is returned on each call, so two calls give distinct objects and changing one
    * does not affect the packet.
    */
   public Vector3d getPosition() {
      return new Vector3d(this.posX, this.posY, this.posZ);
   }

   public Vector3d getVelocity() {
      return new Vector3d(this.velX, this.velY, this.velZ);
   }

   public Vector3d getRotation() {
      return new Vector3d(this.rotX, this.rotY, this.rotZ);
   }

   public Vector3d getAngularVelocity() {
      return new Vector3d(this.angVelX, this.angVelY, this.angVelZ);
   }

   public UUID getDriverUuid() {
      return this.driverUuid;
   }

   public boolean isEngineRunning() {
      return this.engineRunning;
   }

   public float getThrottle() {
      return this.throttle;
   }

   public float getSteering() {
      return this.steering;
   }
}
