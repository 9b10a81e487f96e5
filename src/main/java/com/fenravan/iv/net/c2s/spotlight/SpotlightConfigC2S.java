/*
 * Carries a spotlight's full visual settings from the client and applies them on the server
 * thread. The wire format is a fixed field order with two length-prefixed arrays, a color list and
 * a rhythm byte pattern. Decoding rejects either length outside its cap, which stops the whole
 * packet. The handler runs only for a server player, in a loaded chunk, near the block and with a
 * spotlight block entity present. It copies every setting into the block entity, then marks it
 * changed and sends a block update.
 */
package com.fenravan.iv.net.c2s.spotlight;

import com.fenravan.iv.world.level.block.entity.SpotlightBlockEntity;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SpotlightConfigC2S(
    BlockPos pos,
    int[] colorList,
    int colorSpeed,
    boolean gradientMode,
    byte[] rhythmPattern,
    int rhythmSpeed,
    float coneAngle,
    float coneLength,
    float opacity,
    int movementMode,
    float rotationSpeed,
    float sweepSpeed
) implements CustomPacketPayload {

    public static final Type<SpotlightConfigC2S> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "spotlight_config")
    );

    public static final StreamCodec<FriendlyByteBuf, SpotlightConfigC2S> STREAM_CODEC = StreamCodec.of(
        (buf, msg) -> write(buf, msg),
        SpotlightConfigC2S::read
    );

    /**
     * Decoding caps on the array lengths. write does not enforce them, so senders must keep at
     * most 64 colors and 256 pattern bytes or the server rejects the packet.
     */
    private static final int MAX_COLORS = 64;
    private static final int MAX_PATTERN_BYTES = 256;

    private static SpotlightConfigC2S read(FriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        
        int colorCount = buf.readVarInt();
        // The count is checked before the array is allocated, so a bad length cannot create a huge
        // array. Example: a count of 65 throws here, and no colors are read.
        if (colorCount < 0 || colorCount > MAX_COLORS) {
            throw new DecoderException("SpotlightConfigC2S.colorCount out of range: " + colorCount);
        }
        int[] colors = new int[colorCount];
        for (int i = 0; i < colorCount; i++) {
            // Each color is a fixed four-byte int, not a var-int like the counts and speeds.
            colors[i] = buf.readInt();
        }
        
        int colorSpeed = buf.readVarInt();
        boolean gradient = buf.readBoolean();
        
        int patternLen = buf.readVarInt();
        // A pattern length of 0 is allowed and yields an empty array; readBytes then reads
        // nothing.
        if (patternLen < 0 || patternLen > MAX_PATTERN_BYTES) {
            throw new DecoderException("SpotlightConfigC2S.patternLen out of range: " + patternLen);
        }
        byte[] pattern = new byte[patternLen];
        buf.readBytes(pattern);
        
        int rhythmSpeed = buf.readVarInt();
        float coneAngle = buf.readFloat();
        float coneLength = buf.readFloat();
        float opacity = buf.readFloat();
        int movementMode = buf.readVarInt();
        float rotationSpeed = buf.readFloat();
        float sweepSpeed = buf.readFloat();
        
        return new SpotlightConfigC2S(
            pos, colors, colorSpeed, gradient, pattern, rhythmSpeed,
            coneAngle, coneLength, opacity, movementMode, rotationSpeed, sweepSpeed
        );
    }

    /**
     * Every field must follow the same order read uses: position, then the color count and colors,
     * speed, gradient flag, then the pattern length and bytes, followed by the remaining scalars.
     */
    private static void write(FriendlyByteBuf buf, SpotlightConfigC2S msg) {
        buf.writeBlockPos(msg.pos);
        
        buf.writeVarInt(msg.colorList.length);
        for (int c : msg.colorList) buf.writeInt(c);
        
        buf.writeVarInt(msg.colorSpeed);
        buf.writeBoolean(msg.gradientMode);
        
        buf.writeVarInt(msg.rhythmPattern.length);
        buf.writeBytes(msg.rhythmPattern);
        
        buf.writeVarInt(msg.rhythmSpeed);
        buf.writeFloat(msg.coneAngle);
        buf.writeFloat(msg.coneLength);
        buf.writeFloat(msg.opacity);
        buf.writeVarInt(msg.movementMode);
        buf.writeFloat(msg.rotationSpeed);
        buf.writeFloat(msg.sweepSpeed);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SpotlightConfigC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            // The loaded-chunk check comes before any block lookup, so a far-away position is
            // dropped without touching the world.
            if (!sp.level().isLoaded(msg.pos)) return;
            // The player must be able to interact with the spotlight, with a margin of 4.0, or the
            // request is ignored.
            if (!sp.canInteractWithBlock(msg.pos, 4.0)) return;
            
            var be = sp.level().getBlockEntity(msg.pos);
            if (!(be instanceof SpotlightBlockEntity spotlight)) return;
            
            // Apply config to spotlight
            List<Integer> colors = new ArrayList<>();
            // The setter takes a List<Integer>, so the primitive array is boxed element by
            // element. An empty array gives an empty list.
            for (int c : msg.colorList) colors.add(c);
            spotlight.setColorList(colors);
            
            spotlight.setColorSpeed(msg.colorSpeed);
            spotlight.setGradientMode(msg.gradientMode);
            // The received byte array is passed to the setter as the same array object.
            spotlight.setRhythmPattern(msg.rhythmPattern);
            spotlight.setRhythmSpeed(msg.rhythmSpeed);
            spotlight.setConeAngle(msg.coneAngle);
            spotlight.setConeLength(msg.coneLength);
            spotlight.setOpacity(msg.opacity);
            spotlight.setMovementMode(msg.movementMode);
            spotlight.setRotationSpeed(msg.rotationSpeed);
            spotlight.setSweepSpeed(msg.sweepSpeed);
            
            // Mark for sync
            spotlight.setChanged();
            // The same block state is passed as both old and new state, because only block entity
            // data changed and the update carries it to clients.
            sp.level().sendBlockUpdated(msg.pos, spotlight.getBlockState(), spotlight.getBlockState(), 3);
        });
    }
}
