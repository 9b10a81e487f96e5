/*
 * Carries a client request to aim the aircraft linked to a military command terminal at one block
 * coordinate, and applies it on the server. The codec sends the terminal position, three target
 * ints and a UUID string. handle checks the player and the terminal, then either checks one
 * aircraft against the terminal's link list or walks the whole list. Each chosen aircraft goes
 * through setTargetForAircraft, and the player then gets a confirmation message.
 */
package com.fenravan.iv.net.c2s.military;

import com.fenravan.iv.world.entity.vehicle.BreezeInterceptorEntity;
import com.fenravan.iv.world.entity.vehicle.MothDragonEntity;
import com.fenravan.iv.world.entity.vehicle.PhantomBroodcarrierEntity;
import com.fenravan.iv.world.level.block.entity.military.MilitaryCommandTerminalBlockEntity;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public record MilitarySetTargetC2S(
        BlockPos pos,
        int targetX,
        int targetY,
        int targetZ,
        String aircraftUUID
) implements CustomPacketPayload {
    private static final Logger LOGGER = LoggerFactory.getLogger(MilitarySetTargetC2S.class);

    public static final Type<MilitarySetTargetC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "military_set_target")
    );

    /**
     * Fields go on the wire in component order: position, X, Y, Z, then the UUID string of at most
     * 512 characters. The decoder reads them back in that order and passes them to the canonical
     * constructor.
     */
    public static final StreamCodec<ByteBuf, MilitarySetTargetC2S> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, MilitarySetTargetC2S::pos,
            ByteBufCodecs.INT, MilitarySetTargetC2S::targetX,
            ByteBufCodecs.INT, MilitarySetTargetC2S::targetY,
            ByteBufCodecs.INT, MilitarySetTargetC2S::targetZ,
            ByteBufCodecs.stringUtf8(512), MilitarySetTargetC2S::aircraftUUID,
            MilitarySetTargetC2S::new
    );

    @Override
    public Type<MilitarySetTargetC2S> type() {
        return TYPE;
    }

    public static void handle(final MilitarySetTargetC2S msg, final IPayloadContext ctx) {
        // The work is queued onto the server thread, so the block entity and the aircraft are read
        // and changed from the game loop rather than the network thread.
        ctx.enqueueWork(() -> {
            Player player = ctx.player();
            if (!(player instanceof ServerPlayer sp)) return;
            // Drops the request unless the player is within interaction reach of the terminal
            // position, with 4.0 passed as the extra reach allowance.
            if (!sp.canInteractWithBlock(msg.pos(), 4.0)) return;
            ServerLevel level = sp.serverLevel();
            BlockEntity be = level.getBlockEntity(msg.pos());
            // If there is no block entity at the sent position, or it is some other kind, the
            // request ends silently.
            if (!(be instanceof MilitaryCommandTerminalBlockEntity terminal)) return;

            // An empty UUID string means every aircraft linked to the terminal. A non-empty string
            // must parse and be linked, or no aircraft is changed.
            if (!msg.aircraftUUID().isEmpty()) {
                // Set target for specific aircraft
                try {
                    UUID uuid = UUID.fromString(msg.aircraftUUID());
                    // The link check stops a client from steering an aircraft that is not in this
                    // terminal's list just by sending its UUID.
                    if (!isLinkedAircraft(terminal, uuid)) {
                        LOGGER.warn("Aircraft {} is not linked to terminal at {}", uuid, msg.pos());
                        return;
                    }
                    setTargetForAircraft(level, uuid, msg.targetX(), msg.targetY(), msg.targetZ());
                } catch (IllegalArgumentException e) {
                    // UUID.fromString throws on a malformed string. The failure is only logged
                    // here, and control then still reaches the confirmation message below.
                    LOGGER.warn("Invalid aircraft UUID: {}", msg.aircraftUUID());
                }
            } else {
                // Set target for all linked aircraft
                for (UUID uuid : terminal.getAircraftUUIDs()) {
                    setTargetForAircraft(level, uuid, msg.targetX(), msg.targetY(), msg.targetZ());
                }
            }

            // The action-bar message (overlay flag true) echoes the requested coordinates. It does
            // not depend on how many aircraft were actually retargeted.
            sp.displayClientMessage(Component.translatable(
                    "message.intelligentvillagers.military.target_set",
                    msg.targetX(), msg.targetY(), msg.targetZ()
            ).withStyle(ChatFormatting.YELLOW), true);
        });
    }

    /**
     * Scans the terminal's list in order. It returns true at the first equal entry, so a
     * duplicated entry does no harm, and it returns false for an empty list.
     */
    private static boolean isLinkedAircraft(MilitaryCommandTerminalBlockEntity terminal, UUID uuid) {
        for (UUID linked : terminal.getAircraftUUIDs()) {
            if (uuid.equals(linked)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks the UUID up in this level only. A null result, or an entity of any other type, fails
     * every instanceof test and is skipped. Each of the three vehicle types is matched by its own
     * branch.
     */
    private static void setTargetForAircraft(ServerLevel level, UUID uuid, int x, int y, int z) {
        Entity entity = level.getEntity(uuid);
        if (entity instanceof BreezeInterceptorEntity interceptor) {
            interceptor.lockTargetPosition(x, y, z);
        } else if (entity instanceof PhantomBroodcarrierEntity broodcarrier) {
            broodcarrier.lockTargetPosition(x, y, z);
        } else if (entity instanceof MothDragonEntity mothDragon) {
            mothDragon.lockTargetPosition(x, y, z);
        }
    }
}
