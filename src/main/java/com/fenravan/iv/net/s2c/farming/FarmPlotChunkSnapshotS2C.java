/*
 * Snapshots the farm plot fragments in one chunk of one dimension, with a revision, for sending to
 * clients. The compact constructor checks the chunk range, revision and fragment count, copies the
 * list and checks each fragment against the chunk and its own plot. decode caps the fragment count
 * before allocating, maps ordinals back through values() and builds the record through that same
 * constructor, so received data passes the same checks as locally built data.
 */
package com.fenravan.iv.net.s2c.farming;

import com.fenravan.iv.Constants;
import com.fenravan.iv.world.farming.FarmAxis;
import com.fenravan.iv.world.farming.FarmPlotFragment;
import com.fenravan.iv.world.farming.FarmPlotState;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;

public record FarmPlotChunkSnapshotS2C(
        ResourceLocation dimension,
        int chunkX,
        int chunkZ,
        long revision,
        List<FarmPlotFragment> fragments
) implements CustomPacketPayload {
    public static final int MAX_FRAGMENTS = 32;
    private static final int MAX_CHUNK_COORDINATE = 1875000;
    public static final Type<FarmPlotChunkSnapshotS2C> TYPE =
            new Type<>(Constants.rl("farm_plot_chunk_snapshot"));
    public static final StreamCodec<RegistryFriendlyByteBuf, FarmPlotChunkSnapshotS2C> STREAM_CODEC =
            StreamCodec.of(FarmPlotChunkSnapshotS2C::encode, FarmPlotChunkSnapshotS2C::decode);

    public FarmPlotChunkSnapshotS2C {
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(fragments, "fragments");
        // Widening to long before Math.abs matters: Math.abs(Integer.MIN_VALUE) stays negative as
        // an int and would slip under the bound, while as a long it becomes 2147483648 and is
        // rejected.
        if (Math.abs((long) chunkX) > MAX_CHUNK_COORDINATE || Math.abs((long) chunkZ) > MAX_CHUNK_COORDINATE) {
            throw new IllegalArgumentException("Farm snapshot chunk is outside the playable world");
        }
        if (revision < 0L || fragments.size() > MAX_FRAGMENTS) {
            throw new IllegalArgumentException("Invalid farm snapshot revision or fragment count");
        }
        // List.copyOf yields an unmodifiable copy, so later changes to the caller's list do not
        // reach the payload, and it throws on null elements; the checks below run on the copy.
        fragments = List.copyOf(fragments);
        ChunkPos chunk = new ChunkPos(chunkX, chunkZ);
        for (FarmPlotFragment fragment : fragments) {
            validateFragment(chunk, fragment);
        }
    }

    private static void encode(
            RegistryFriendlyByteBuf buf,
            FarmPlotChunkSnapshotS2C value
    ) {
        buf.writeResourceLocation(value.dimension);
        buf.writeInt(value.chunkX);
        buf.writeInt(value.chunkZ);
        buf.writeVarLong(value.revision);
        buf.writeVarInt(value.fragments.size());
        for (FarmPlotFragment fragment : value.fragments) {
            buf.writeUUID(fragment.plotId());
            buf.writeUUID(fragment.owner());
            buf.writeVarLong(fragment.revision());
            // Enum values travel as one-byte ordinals, so decode depends on FarmPlotState and
            // FarmAxis keeping the same constant order on both sides.
            buf.writeByte(fragment.state().ordinal());
            buf.writeByte(fragment.axis().ordinal());
            buf.writeBlockPos(fragment.anchor());
            buf.writeVarInt(fragment.length());
            buf.writeInt(fragment.y());
            buf.writeInt(fragment.minX());
            buf.writeInt(fragment.maxX());
            buf.writeInt(fragment.minZ());
            buf.writeInt(fragment.maxZ());
            buf.writeInt(fragment.plotMinLongitudinal());
            buf.writeInt(fragment.plotMinTransverse());
        }
    }

    private static FarmPlotChunkSnapshotS2C decode(RegistryFriendlyByteBuf buf) {
        ResourceLocation dimension = buf.readResourceLocation();
        int chunkX = buf.readInt();
        int chunkZ = buf.readInt();
        long revision = buf.readVarLong();
        int count = buf.readVarInt();
        // A VarInt can decode to a negative number, hence the lower bound as well as the cap.
        if (count < 0 || count > MAX_FRAGMENTS) {
            throw new IllegalArgumentException("Farm snapshot exceeds fragment cap");
        }
        List<FarmPlotFragment> fragments = new ArrayList<>(count);
        FarmPlotState[] states = FarmPlotState.values();
        FarmAxis[] axes = FarmAxis.values();
        for (int index = 0; index < count; index++) {
            UUID plotId = buf.readUUID();
            UUID owner = buf.readUUID();
            long plotRevision = buf.readVarLong();
            int stateId = buf.readUnsignedByte();
            int axisId = buf.readUnsignedByte();
            // readUnsignedByte yields 0 to 255, so only the upper end needs checking before
            // indexing the values() arrays.
            if (stateId >= states.length || axisId >= axes.length) {
                throw new IllegalArgumentException("Unknown farm fragment enum value");
            }
            BlockPos anchor = buf.readBlockPos();
            // Java evaluates these arguments left to right, so the remaining reads take length, y,
            // the four bounds and the two plot minimums in the order encode wrote them.
            fragments.add(new FarmPlotFragment(
                    plotId,
                    owner,
                    plotRevision,
                    states[stateId],
                    axes[axisId],
                    anchor,
                    buf.readVarInt(),
                    buf.readInt(),
                    buf.readInt(),
                    buf.readInt(),
                    buf.readInt(),
                    buf.readInt(),
                    buf.readInt(),
                    buf.readInt()
            ));
        }
        return new FarmPlotChunkSnapshotS2C(dimension, chunkX, chunkZ, revision, fragments);
    }

    /**
     * Works in long arithmetic so sums near the int limits cannot wrap.
     */
    private static void validateFragment(ChunkPos chunk, FarmPlotFragment fragment) {
        Objects.requireNonNull(fragment, "fragment");
        // The plot spans length blocks along its axis and five across it; for example
        // plotMinLongitudinal 100 with length 10 gives a maximum of 109, and plotMinTransverse 40
        // gives a transverse maximum of 44.
        long plotMaxLongitudinal = (long) fragment.plotMinLongitudinal() + fragment.length() - 1L;
        long plotMaxTransverse = fragment.plotMinTransverse() + 5L - 1L;
        // For axis X the longitudinal direction is x and the transverse one z; any other axis
        // swaps them, so the fragment's box is compared with the plot in plot terms.
        long fragmentMinLongitudinal = fragment.axis() == FarmAxis.X ? fragment.minX() : fragment.minZ();
        long fragmentMaxLongitudinal = fragment.axis() == FarmAxis.X ? fragment.maxX() : fragment.maxZ();
        long fragmentMinTransverse = fragment.axis() == FarmAxis.X ? fragment.minZ() : fragment.minX();
        long fragmentMaxTransverse = fragment.axis() == FarmAxis.X ? fragment.maxZ() : fragment.maxX();
        // Reject fragments whose size, height or bounds fall outside the chunk or the plot.
        if (fragment.length() < 3 || fragment.length() > 32
                || fragment.y() < -2048 || fragment.y() > 2047
                || fragment.anchor().getY() != fragment.y()
                || fragment.axis().longitudinal(fragment.anchor()) != fragment.plotMinLongitudinal()
                || fragment.axis().transverse(fragment.anchor()) != fragment.plotMinTransverse()
                || fragment.minX() < chunk.getMinBlockX() || fragment.maxX() > chunk.getMaxBlockX()
                || fragment.minZ() < chunk.getMinBlockZ() || fragment.maxZ() > chunk.getMaxBlockZ()
                || fragmentMinLongitudinal < fragment.plotMinLongitudinal()
                || fragmentMaxLongitudinal > plotMaxLongitudinal
                || fragmentMinTransverse < fragment.plotMinTransverse()
                || fragmentMaxTransverse > plotMaxTransverse
                || fragment.area() > 256L) {
            // Thrown unless length is 3 to 32, y is -2048 to 2047, the anchor sits at y and at
            // both plot minimums, the box lies within the chunk's block columns and the plot, and
            // area() is at most 256.
            throw new IllegalArgumentException("Invalid farm fragment bounds");
        }
    }

    @Override
    public Type<FarmPlotChunkSnapshotS2C> type() {
        return TYPE;
    }
}
