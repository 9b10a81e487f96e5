/*
 * Sends the client a bounded list of storage positions, each with a role code, for one dimension.
 * The record constructors and decode check the same limits: at most 128 markers and roles from -1
 * to 5. Invalid snapshots are refused when built, and malformed packets are refused when read.
 * encode and decode must keep one field order: dimension, count, then position and role per
 * marker.
 */
package com.fenravan.iv.net.s2c.storage;

import com.fenravan.iv.Constants;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record RentalStorageMarkersS2C(ResourceLocation dimension, List<StorageMarker> markers) implements CustomPacketPayload {
    public static final int MAX_MARKERS = 128;

    public record StorageMarker(BlockPos pos, int role) {
        public StorageMarker {
            pos = Objects.requireNonNull(pos, "pos").immutable();
            // The role must lie in -1..5, which also keeps it inside one signed byte on the wire.
            if (role < -1 || role > 5) throw new IllegalArgumentException("Invalid storage marker role");
        }
    }

    public RentalStorageMarkersS2C {
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(markers, "markers");
        if (markers.size() > MAX_MARKERS) throw new IllegalArgumentException("Rental storage marker snapshot exceeds bound");
        // An unmodifiable copy, so the payload cannot change after the bound check.
        markers = List.copyOf(markers);
    }

    public static final Type<RentalStorageMarkersS2C> TYPE = new Type<>(Constants.rl("rental_storage_markers"));
    public static final StreamCodec<RegistryFriendlyByteBuf, RentalStorageMarkersS2C> STREAM_CODEC =
            StreamCodec.of(RentalStorageMarkersS2C::encode, RentalStorageMarkersS2C::decode);

    private static void encode(RegistryFriendlyByteBuf buf, RentalStorageMarkersS2C value) {
        buf.writeResourceLocation(value.dimension());
        buf.writeVarInt(value.markers().size());
        for (var marker : value.markers()) {
            buf.writeBlockPos(marker.pos());
            // The role goes out as one byte: -1 is written as 0xFF, and readByte sign-extends it
            // back to -1.
            buf.writeByte(marker.role());
        }
    }

    private static RentalStorageMarkersS2C decode(RegistryFriendlyByteBuf buf) {
        var dimension = buf.readResourceLocation();
        int count = buf.readVarInt();
        // The count is checked before the list is allocated.
        if (count < 0 || count > MAX_MARKERS) throw new DecoderException("Invalid rental storage marker count: " + count);
        var markers = new ArrayList<StorageMarker>(count);
        for (int i = 0; i < count; i++) {
            var pos = buf.readBlockPos();
            int role = buf.readByte();
            // Checked again here so that a bad byte raises DecoderException instead of the
            // constructor's IllegalArgumentException.
            if (role < -1 || role > 5) throw new DecoderException("Invalid rental storage marker role: " + role);
            markers.add(new StorageMarker(pos, role));
        }
        return new RentalStorageMarkersS2C(dimension, markers);
    }

    @Override
    public Type<RentalStorageMarkersS2C> type() {
        return TYPE;
    }
}
