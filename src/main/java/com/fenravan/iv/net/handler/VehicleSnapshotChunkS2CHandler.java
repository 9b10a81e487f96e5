/*
 * Reassembles a vehicle snapshot that the server sends in chunks, then hands the result to
 * VehicleSpawnS2CHandler.install. Each chunk is queued onto the main thread and passed to accept.
 * accept drops idle assemblies and starts or restarts the assembly for the vehicle id. It then
 * stores the chunk, and once every chunk and byte has arrived it joins, decodes and installs the
 * blocks. The assembly map and a running byte total are shared by accept, cancel and clear, and
 * are guarded by the class lock.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.net.s2c.VehicleSnapshotChunkS2C;
import com.fenravan.iv.net.s2c.VehicleSpawnS2C;
import com.fenravan.iv.world.vehicle.EngineType;
import com.fenravan.iv.world.vehicle.VehicleSnapshotBlockCodec;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VehicleSnapshotChunkS2CHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(VehicleSnapshotChunkS2CHandler.class);
    /**
     * 15 seconds; an assembly that receives no chunk for longer than this is discarded by expire.
     */
    private static final long TIMEOUT_NANOS = 15_000_000_000L;
    private static final Map<UUID, Assembly> ASSEMBLIES = new HashMap<>();
    /**
     * Sum of the declared totalBytes of every pending assembly, not of bytes actually received;
     * each removal path subtracts the same value that was added.
     */
    private static long bufferedBytes;

    private VehicleSnapshotChunkS2CHandler() {}

    public static void handle(VehicleSnapshotChunkS2C packet, IPayloadContext context) {
        context.enqueueWork(() -> accept(packet));
    }

    private static synchronized void accept(VehicleSnapshotChunkS2C packet) {
        long now = System.nanoTime();
        expire(now);
        Assembly assembly = ASSEMBLIES.get(packet.vehicleId());
        // A chunk whose header differs from the pending one, for example a newer revision,
        // discards the partial assembly and starts over from this chunk.
        if (assembly == null || !assembly.matches(packet)) {
            remove(packet.vehicleId());
            // Limit the number of pending assemblies and the total buffered bytes
            if (ASSEMBLIES.size() >= 16
                    || bufferedBytes + packet.totalBytes() > 6291488L) {
                // Example: with 5,000,000 bytes already pending, a new snapshot declaring
                // 2,000,000 bytes exceeds the budget and is dropped without being buffered.
                LOGGER.warn("Dropping vehicle snapshot {}: client assembly budget is full", packet.vehicleId());
                return;
            }
            assembly = new Assembly(packet, now);
            ASSEMBLIES.put(packet.vehicleId(), assembly);
            bufferedBytes += packet.totalBytes();
        }
        if (!assembly.add(packet)) return;
        // Removing before joining frees the slot and the byte budget even when join or decode
        // throws.
        remove(packet.vehicleId());
        try {
            byte[] encoded = assembly.join();
            Map<BlockPos, BlockState> blocks = VehicleSnapshotBlockCodec.decode(encoded, assembly.blockCount);
            VehicleSpawnS2C snapshot = new VehicleSpawnS2C(assembly.vehicleId, assembly.vehicleName, assembly.position,
                    assembly.rotation, blocks, assembly.engineType, assembly.localPivot);
            VehicleSpawnS2CHandler.install(snapshot);
        } catch (RuntimeException invalid) {
            // Malformed data from join or the codec is logged and the snapshot is abandoned; its
            // assembly is already gone.
            LOGGER.warn("Rejected complete vehicle snapshot {}: {}", assembly.vehicleId, invalid.getMessage());
        }
    }

    /**
     * Drops any pending assembly for the vehicle; a null id does nothing.
     */
    public static synchronized void cancel(UUID vehicleId) {
        if (vehicleId != null) remove(vehicleId);
    }

    /**
     * Discards all pending assemblies at once and resets the byte total to match.
     */
    public static synchronized void clear() {
        ASSEMBLIES.clear();
        bufferedBytes = 0L;
    }

    private static void expire(long now) {
        Iterator<Map.Entry<UUID, Assembly>> iterator = ASSEMBLIES.entrySet().iterator();
        while (iterator.hasNext()) {
            Assembly assembly = iterator.next().getValue();
            // Idle time counts from the last chunk received, because add refreshes updatedNanos.
            if (now - assembly.updatedNanos <= TIMEOUT_NANOS) continue;
            bufferedBytes -= assembly.totalBytes;
            iterator.remove();
        }
    }

    private static void remove(UUID vehicleId) {
        Assembly removed = ASSEMBLIES.remove(vehicleId);
        if (removed != null) bufferedBytes -= removed.totalBytes;
    }

    /**
     * Per-vehicle buffer holding the header copied from its first chunk and one slot per chunk
     * index.
     */
    private static final class Assembly {
        final UUID vehicleId;
        final long revision;
        final int totalChunks;
        final int totalBytes;
        final int blockCount;
        final String vehicleName;
        final Vector3d position;
        final Quaterniond rotation;
        final EngineType engineType;
        final Vector3d localPivot;
        final byte[][] chunks;
        int received;
        int receivedBytes;
        long updatedNanos;

        Assembly(VehicleSnapshotChunkS2C first, long now) {
            this.vehicleId = first.vehicleId();
            this.revision = first.revision();
            this.totalChunks = first.totalChunks();
            this.totalBytes = first.totalBytes();
            this.blockCount = first.blockCount();
            this.vehicleName = first.vehicleName();
            this.position = first.position();
            this.rotation = first.rotation();
            this.engineType = first.engineType();
            this.localPivot = first.localPivot();
            this.chunks = new byte[totalChunks][];
            this.updatedNanos = now;
        }

        /**
         * Every header field must agree; vectors and the quaternion compare by value through
         * equals.
         */
        boolean matches(VehicleSnapshotChunkS2C packet) {
            return revision == packet.revision()
                    && totalChunks == packet.totalChunks()
                    && totalBytes == packet.totalBytes()
                    && blockCount == packet.blockCount()
                    && vehicleName.equals(packet.vehicleName())
                    && position.equals(packet.position())
                    && rotation.equals(packet.rotation())
                    && engineType == packet.engineType()
                    && localPivot.equals(packet.localPivot());
        }

        /**
         * A repeated chunk index keeps the first data and is not counted again. Completion needs
         * both the chunk count and the byte total to match, for example three chunks of 4, 4 and 2
         * bytes for a totalBytes of 10.
         */
        boolean add(VehicleSnapshotChunkS2C packet) {
            updatedNanos = System.nanoTime();
            int index = packet.chunkIndex();
            if (chunks[index] == null) {
                byte[] bytes = packet.chunkData();
                chunks[index] = bytes;
                received++;
                receivedBytes += bytes.length;
            }
            return received == totalChunks && receivedBytes == totalBytes;
        }

        /**
         * Concatenates the chunks in index order and throws if any slot is empty or the bytes
         * overshoot or fall short of totalBytes.
         */
        byte[] join() {
            byte[] encoded = new byte[totalBytes];
            int offset = 0;
            for (byte[] chunk : chunks) {
                if (chunk == null || offset + chunk.length > encoded.length) {
                    throw new IllegalArgumentException("incomplete vehicle snapshot assembly");
                }
                System.arraycopy(chunk, 0, encoded, offset, chunk.length);
                offset += chunk.length;
            }
            if (offset != encoded.length) {
                throw new IllegalArgumentException("vehicle snapshot byte mismatch");
            }
            return encoded;
        }
    }
}
