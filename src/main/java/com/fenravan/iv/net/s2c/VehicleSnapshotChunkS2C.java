/*
 * Carries one chunk of a vehicle snapshot to the client: each packet holds the vehicle's UUID, a
 * revision, its index among the chunks, totals for the whole snapshot, the vehicle's name,
 * transform, engine type and pivot, plus its slice of the encoded block data. The constructor
 * checks that the totals agree with VehicleSnapshotLimits and that the slice has the length
 * expected for its index. read turns decode problems and those checks into a DecoderException, so
 * a malformed packet is rejected at decode time. Vectors and the quaternion are copied on the way
 * in and out.
 */
package com.fenravan.iv.net.s2c;

import com.fenravan.iv.world.vehicle.EngineType;
import com.fenravan.iv.world.vehicle.VehicleSnapshotLimits;

import io.netty.handler.codec.DecoderException;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class VehicleSnapshotChunkS2C implements CustomPacketPayload {
    public static final Type<VehicleSnapshotChunkS2C> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("iv", "vehicle_snapshot_chunk"));

    public static final StreamCodec<RegistryFriendlyByteBuf, VehicleSnapshotChunkS2C> STREAM_CODEC = StreamCodec.of(
            (buffer, packet) -> write(buffer, packet),
            buffer -> read(buffer)
    );

    /**
     * Upper bound on the name's length in chars, used both as a constructor check and as the
     * readUtf and writeUtf limit.
     */
    private static final int MAX_NAME_CHARS = 128;

    private final UUID vehicleId;
    private final long revision;
    private final int chunkIndex;
    private final int totalChunks;
    private final int totalBytes;
    private final int blockCount;
    private final String vehicleName;
    private final Vector3d position;
    private final Quaterniond rotation;
    private final EngineType engineType;
    private final Vector3d localPivot;
    private final byte[] chunkData;

    public VehicleSnapshotChunkS2C(
            UUID vehicleId,
            long revision,
            int chunkIndex,
            int totalChunks,
            int totalBytes,
            int blockCount,
            String vehicleName,
            Vector3d position,
            Quaterniond rotation,
            EngineType engineType,
            Vector3d localPivot,
            byte[] chunkData
    ) {
        this.vehicleId = vehicleId;
        this.revision = revision;
        this.chunkIndex = chunkIndex;
        this.totalChunks = totalChunks;
        this.totalBytes = totalBytes;
        this.blockCount = blockCount;
        // Null name and engine type are replaced with defaults before validate runs, so they never
        // fail validation.
        this.vehicleName = vehicleName == null ? "Vehicle" : vehicleName;
        // Copies keep later changes to the caller's vectors out of this packet; chunkData is
        // stored as given.
        this.position = new Vector3d(position);
        this.rotation = new Quaterniond(rotation);
        this.engineType = engineType == null ? EngineType.CAR : engineType;
        this.localPivot = new Vector3d(localPivot);
        this.chunkData = chunkData;
        // Runs on both sending and receiving sides, since read builds the packet through this
        // constructor.
        validate();
    }

    private void validate() {
        if (vehicleId == null) {
            throw new IllegalArgumentException("vehicleId is null");
        }
        // The totals must agree: totalBytes with what VehicleSnapshotLimits derives from
        // blockCount, totalChunks with what it derives from totalBytes, and totalChunks may not
        // exceed 13.
        int expectedBytes = VehicleSnapshotLimits.encodedBytesForBlocks(blockCount);
        int expectedChunks = VehicleSnapshotLimits.chunksForBytes(totalBytes);
        if (totalBytes != expectedBytes || totalChunks != expectedChunks || totalChunks > 13) {
            throw new IllegalArgumentException("invalid vehicle snapshot totals");
        }
        // The slice length must equal what VehicleSnapshotLimits expects for this chunkIndex
        // within totalBytes.
        int expectedChunkBytes = VehicleSnapshotLimits.expectedChunkBytes(totalBytes, chunkIndex);
        if (chunkData == null || chunkData.length != expectedChunkBytes) {
            throw new IllegalArgumentException("invalid vehicle snapshot chunk length");
        }
        if (vehicleName.length() > MAX_NAME_CHARS) {
            throw new IllegalArgumentException("vehicle name too long");
        }
        // NaN and infinite components in position, pivot or any of the four quaternion parts are
        // rejected.
        if (!finite(position) || !finite(localPivot)
                || !Double.isFinite(rotation.x) || !Double.isFinite(rotation.y)
                || !Double.isFinite(rotation.z) || !Double.isFinite(rotation.w)) {
            throw new IllegalArgumentException("non-finite vehicle snapshot transform");
        }
    }

    private static boolean finite(Vector3d value) {
        return Double.isFinite(value.x) && Double.isFinite(value.y) && Double.isFinite(value.z);
    }

    private static void write(RegistryFriendlyByteBuf buffer, VehicleSnapshotChunkS2C packet) {
        buffer.writeUUID(packet.vehicleId);
        buffer.writeLong(packet.revision);
        buffer.writeInt(packet.chunkIndex);
        buffer.writeInt(packet.totalChunks);
        buffer.writeInt(packet.totalBytes);
        buffer.writeInt(packet.blockCount);
        // Field order here is the wire format and read must follow it exactly; the chunk bytes go
        // last, behind their int length.
        buffer.writeUtf(packet.vehicleName, MAX_NAME_CHARS);
        writeVector(buffer, packet.position);
        buffer.writeDouble(packet.rotation.x);
        buffer.writeDouble(packet.rotation.y);
        buffer.writeDouble(packet.rotation.z);
        buffer.writeDouble(packet.rotation.w);
        // Engine type travels as its constant name, capped at 32 chars.
        buffer.writeUtf(packet.engineType.name(), 32);
        writeVector(buffer, packet.localPivot);
        buffer.writeInt(packet.chunkData.length);
        buffer.writeBytes(packet.chunkData);
    }

    private static VehicleSnapshotChunkS2C read(RegistryFriendlyByteBuf buffer) {
        try {
            UUID vehicleId = buffer.readUUID();
            long revision = buffer.readLong();
            int chunkIndex = buffer.readInt();
            int totalChunks = buffer.readInt();
            int totalBytes = buffer.readInt();
            int blockCount = buffer.readInt();
            String name = buffer.readUtf(MAX_NAME_CHARS);
            Vector3d position = readVector(buffer);
            // Quaterniond's constructor takes x, y, z, w, matching the order write uses.
            Quaterniond rotation = new Quaterniond(buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
            EngineType type;
            try {
                // An unknown engine name falls back to CAR instead of rejecting the packet.
                type = EngineType.valueOf(buffer.readUtf(32));
            } catch (IllegalArgumentException invalidType) {
                type = EngineType.CAR;
            }
            Vector3d pivot = readVector(buffer);
            int length = buffer.readInt();
            // The length is bounded before the array is allocated, so the allocation is at most
            // 65536 bytes; the constructor then checks the exact expected size.
            if (length < 0 || length > 65536) {
                throw new DecoderException("vehicle snapshot chunk length out of bounds: " + length);
            }
            byte[] bytes = new byte[length];
            buffer.readBytes(bytes);
            return new VehicleSnapshotChunkS2C(vehicleId, revision, chunkIndex, totalChunks, totalBytes, blockCount,
                    name, position, rotation, type, pivot, bytes);
        } catch (IllegalArgumentException | IndexOutOfBoundsException invalid) {
            throw new DecoderException("invalid vehicle snapshot chunk", invalid);
        }
    }

    private static void writeVector(RegistryFriendlyByteBuf buffer, Vector3d value) {
        buffer.writeDouble(value.x);
        buffer.writeDouble(value.y);
        buffer.writeDouble(value.z);
    }

    private static Vector3d readVector(RegistryFriendlyByteBuf buffer) {
        return new Vector3d(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    public UUID vehicleId() { return vehicleId; }
    public long revision() { return revision; }
    public int chunkIndex() { return chunkIndex; }
    public int totalChunks() { return totalChunks; }
    public int totalBytes() { return totalBytes; }
    public int blockCount() { return blockCount; }
    public String vehicleName() { return vehicleName; }
    /**
     * Vector and quaternion getters return copies, while chunkData returns the stored array
     * itself.
     */
    public Vector3d position() { return new Vector3d(position); }
    public Quaterniond rotation() { return new Quaterniond(rotation); }
    public EngineType engineType() { return engineType; }
    public Vector3d localPivot() { return new Vector3d(localPivot); }
    public byte[] chunkData() { return chunkData; }

    @Override
    public Type<VehicleSnapshotChunkS2C> type() {
        return TYPE;
    }
}
