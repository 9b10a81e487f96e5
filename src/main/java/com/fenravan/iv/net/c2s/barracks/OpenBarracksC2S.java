/*
 * Opens the barracks menu for a player who sends a position. First it checks a per-player rate
 * limit, then the reach distance, then looks up the BarracksBlockEntity there, and any of these
 * can end the request. During the openMenu call the position is held in a thread-local, so code
 * running within that call on the same thread can read it through getMenuBlockPos. The value is
 * removed in a finally block, even if opening throws.
 */
package com.fenravan.iv.net.c2s.barracks;

import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.util.PacketLogger;
import com.fenravan.iv.util.RateLimiter;
import com.fenravan.iv.util.ValidationUtil;
import com.fenravan.iv.world.level.block.entity.BarracksBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client -> Server: Open Barracks GUI
 *
 * Opens the Barracks management menu for a player.
 */
public record OpenBarracksC2S(BlockPos pos) implements CustomPacketPayload {

    // Thread-local storage for menu block position
    private static final ThreadLocal<BlockPos> MENU_BLOCK_POS = new ThreadLocal<>();

    public static final Type<OpenBarracksC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "open_barracks"));

    public static final StreamCodec<RegistryFriendlyByteBuf, OpenBarracksC2S> STREAM_CODEC =
            StreamCodec.of(
                    (buf, v) -> buf.writeBlockPos(v.pos()),
                    buf -> new OpenBarracksC2S(buf.readBlockPos())
            );

    @Override
    public Type<OpenBarracksC2S> type() { return TYPE; }

    public static void handle(OpenBarracksC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            var ctxPlayer = ctx.player();
            if (ctxPlayer instanceof ServerPlayer sp) {
                // Rate-limiting prüfen
                if (!RateLimiter.canOpenMenu(sp.getUUID())) {
                    // A rate-limited request is only logged. The player gets no message and no
                    // reach check is done.
                    PacketLogger.logRateLimitViolation("OpenBarracksC2S", sp);
                    return;
                }

                // Reichweiten-Prüfung
                if (!ValidationUtil.isInReachDistance(sp, msg.pos)) {
                    MessageUtil.sendError(sp, "Barracks zu weit entfernt!");
                    return;
                }

                PacketLogger.logPacketStart("OpenBarracksC2S", sp, msg.pos);

                // Hole Barracks BlockEntity
                BarracksBlockEntity barracks = ValidationUtil.getBlockEntity(
                        sp.serverLevel(), msg.pos, BarracksBlockEntity.class
                );

                if (barracks == null) {
                    MessageUtil.sendBlockNotFound(sp);
                    PacketLogger.logPacketError("OpenBarracksC2S", sp, "Barracks BlockEntity nicht gefunden");
                    return;
                }

                // Öffne das Menu mit Block-Position
                MENU_BLOCK_POS.set(msg.pos());

                try {
                    // Any code that runs during openMenu on this thread sees the sent position
                    // through getMenuBlockPos.
                    sp.openMenu(barracks);
                } finally {
                    // Removing the value leaves nothing behind on the thread, so later calls to
                    // getMenuBlockPos return null.
                    MENU_BLOCK_POS.remove();
                }

                MessageUtil.sendSuccess(sp, "Barracks Menu geöffnet!");
                PacketLogger.logPacketSuccess("OpenBarracksC2S", sp, "Menu geöffnet");
            }
        });
    }

    // Get the current Barracks position from menu context
    public static BlockPos getMenuBlockPos() {
        // Returns null unless called on the handling thread while openMenu is running.
        return MENU_BLOCK_POS.get();
    }
}
