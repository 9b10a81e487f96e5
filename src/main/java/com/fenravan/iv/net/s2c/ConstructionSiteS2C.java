/*
 * Describes one construction site to the client: its dimension and id, an operation code, a sign
 * position and name, progress counters, a status, and up to 512 cells, each holding an optional
 * block state. The hand-written codec writes the fields in a fixed order, and the decoder reads
 * them back in that order. The decoder validates the ranges before it trusts the cell count. Block
 * states travel as numeric ids from Block.getId and are restored with Block.stateById.
 */
package com.fenravan.iv.net.s2c;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public record ConstructionSiteS2C(
        ResourceLocation dimension, UUID siteId, int operation, BlockPos sign,
        String name, boolean visible, int completed, int total, int percent, int status,
        List<Cell> cells) implements CustomPacketPayload {
    /**
     * RESET, UPDATE and REMOVE are the only operation codes decode accepts; any value above REMOVE
     * (2) is rejected.
     */
    public static final int RESET = 0, UPDATE = 1, REMOVE = 2, MAX_CELLS = 512;
    public static final Type<ConstructionSiteS2C> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "construction_site"));
    public static final StreamCodec<FriendlyByteBuf, ConstructionSiteS2C> STREAM_CODEC = StreamCodec.of((buf, value) -> {
        // The size check runs before any byte is written, so an oversized list leaves the buffer
        // untouched.
        if (value.cells.size() > MAX_CELLS) throw new IllegalArgumentException("Oversized site update");
        buf.writeResourceLocation(value.dimension); buf.writeUUID(value.siteId);
        buf.writeByte(value.operation); buf.writeBlockPos(value.sign); buf.writeUtf(value.name, 160);
        buf.writeBoolean(value.visible); buf.writeVarInt(value.completed); buf.writeVarInt(value.total);
        buf.writeVarInt(value.percent); buf.writeByte(value.status); buf.writeVarInt(value.cells.size());
        // A presence flag comes before each state, so a null state costs one byte and decode knows
        // whether an id follows.
        for (Cell cell : value.cells) { buf.writeBlockPos(cell.pos); buf.writeBoolean(cell.state != null);
            if (cell.state != null) buf.writeVarInt(Block.getId(cell.state)); }
    }, buf -> {
        var dimension = buf.readResourceLocation(); var id = buf.readUUID(); int operation = buf.readUnsignedByte();
        if (operation > REMOVE) throw new IllegalArgumentException("Invalid site operation");
        var sign = buf.readBlockPos(); var name = buf.readUtf(160); boolean visible = buf.readBoolean();
        int completed = buf.readVarInt(), total = buf.readVarInt(), percent = buf.readVarInt(), status = buf.readUnsignedByte();
        int size = buf.readVarInt();
        // These checks run before the list is allocated, so a huge size value cannot force a large
        // allocation. For example, completed 5 with total 3 fails because total < completed.
        if (size < 0 || size > MAX_CELLS || completed < 0 || total < completed || percent < 0 || percent > 100 || status > 3)
            throw new IllegalArgumentException("Invalid construction-site payload");
        List<Cell> cells = new ArrayList<>(size);
        for (int i = 0; i < size; i++) { var pos = buf.readBlockPos(); cells.add(new Cell(pos, buf.readBoolean() ? Block.stateById(buf.readVarInt()) : null)); }
        return new ConstructionSiteS2C(dimension, id, operation, sign, name, visible, completed, total,
                percent, status, List.copyOf(cells));
    });
    public Type<ConstructionSiteS2C> type() { return TYPE; }
    public record Cell(BlockPos pos, BlockState state) {}
}
