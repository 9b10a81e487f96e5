/*
 * Handles client-to-server lease commands for chunks. One payload carries a command string, a
 * packed chunk position, a daily price, a duration in days and a target player UUID as text, and
 * the static handler dispatches on the command. The factory methods fill the fields a command
 * doesn't use with 0 or an empty string, so every packet has the same five-field shape. The
 * handler queues its work, requires a Town Hall of level 2 or more near the player, then checks
 * ownership, lease state and value ranges before calling ChunkLeaseManager and replying in chat.
 */
package com.fenravan.iv.net.c2s;

import com.fenravan.iv.economy.ChunkLeaseManager;
import com.fenravan.iv.economy.ChunkOwnership;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.world.level.block.entity.TownHallBlockEntity;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C2S packet for chunk lease management.
 *
 * Commands:
 *   "setAvailable" — owner marks owned chunk as available for lease (sets daily price)
 *   "removeAvailable" — owner removes chunk from available list
 *   "makeOffer" — non-owner makes offer on available chunk
 *   "acceptOffer" — owner accepts a pending lease offer (targetPlayerUUID = offerer's UUID)
 *   "rejectOffer" — owner rejects a pending lease offer
 *   "cancelLease" — owner or tenant cancels an active lease
 */
public record ChunkLeaseC2S(
        String command,
        long chunkPosLong,
        long dailyPrice,
        int durationDays,
        String targetPlayerUUID
) implements CustomPacketPayload {

    public static final Type<ChunkLeaseC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "chunk_lease"));

    /**
     * These are caps in characters for the command and UUID strings; readUtf rejects longer
     * strings, and a UUID's 36-character text fits under 64.
     */
    private static final int MAX_CMD_LEN = 32;
    private static final int MAX_UUID_LEN = 64;

    /**
     * Decode must read fields in exactly the order encode writes them: command, chunk long, price,
     * var-int duration, target UUID text; a mismatch would shift every later field.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ChunkLeaseC2S> STREAM_CODEC =
            new StreamCodec<RegistryFriendlyByteBuf, ChunkLeaseC2S>() {
                @Override
                public ChunkLeaseC2S decode(RegistryFriendlyByteBuf buf) {
                    return new ChunkLeaseC2S(
                            buf.readUtf(MAX_CMD_LEN),
                            buf.readLong(),
                            buf.readLong(),
                            buf.readVarInt(),
                            buf.readUtf(MAX_UUID_LEN)
                    );
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, ChunkLeaseC2S pkt) {
                    buf.writeUtf(pkt.command(), MAX_CMD_LEN);
                    buf.writeLong(pkt.chunkPosLong());
                    buf.writeLong(pkt.dailyPrice());
                    buf.writeVarInt(pkt.durationDays());
                    buf.writeUtf(pkt.targetPlayerUUID(), MAX_UUID_LEN);
                }
            };

    @Override
    public Type<ChunkLeaseC2S> type() {
        return TYPE;
    }

    // ── Convenience factory methods ──

    public static ChunkLeaseC2S setAvailable(long chunkLong, long dailyPrice) {
        // Duration and target are unused here, so they are zeroed or left empty, and the handler
        // ignores them for this command.
        return new ChunkLeaseC2S("setAvailable", chunkLong, dailyPrice, 0, "");
    }

    public static ChunkLeaseC2S removeAvailable(long chunkLong) {
        return new ChunkLeaseC2S("removeAvailable", chunkLong, 0, 0, "");
    }

    public static ChunkLeaseC2S makeOffer(long chunkLong, long dailyPrice, int durationDays) {
        return new ChunkLeaseC2S("makeOffer", chunkLong, dailyPrice, durationDays, "");
    }

    public static ChunkLeaseC2S acceptOffer(long chunkLong, String offeringPlayerUUID) {
        // The offering player's UUID travels as its string form and is parsed by the handler;
        // price and duration are unused.
        return new ChunkLeaseC2S("acceptOffer", chunkLong, 0, 0, offeringPlayerUUID);
    }

    public static ChunkLeaseC2S rejectOffer(long chunkLong, String offeringPlayerUUID) {
        return new ChunkLeaseC2S("rejectOffer", chunkLong, 0, 0, offeringPlayerUUID);
    }

    public static ChunkLeaseC2S cancelLease(long chunkLong) {
        return new ChunkLeaseC2S("cancelLease", chunkLong, 0, 0, "");
    }

    // ── Handler ──

    public static void handle(ChunkLeaseC2S payload, IPayloadContext context) {
        // Work is queued instead of run on the network thread, so world and manager state are
        // touched on the server thread.
        context.enqueueWork(() -> {
            Player player = context.player();
            // Only a server-side player passes, and the pattern also binds sp for the checks
            // below.
            if (!(player instanceof ServerPlayer sp)) return;

            // Lease management requires a nearby Town Hall at upgrade level 2 or higher
            TownHallBlockEntity th = TownHallBlockEntity.findNearestTownHall(sp.serverLevel(), sp.blockPosition(), 64);
            // A missing Town Hall and one below level 2 both end here with the same message,
            // before any command is looked at.
            if (th == null || th.getUpgradeLevel() < 2) {
                sp.sendSystemMessage(Component.translatable("message.intelligentvillagers.lease.townhall_required").withStyle(ChatFormatting.RED));
                return;
            }

            // The long is split back into chunk coordinates, with x from the low 32 bits and z
            // from the high 32; for chunk (1, 2) the long is 8589934593.
            ChunkPos chunk = new ChunkPos(payload.chunkPosLong());

            // Commands match by exact string, so an unknown command falls through every case and
            // does nothing.
            switch (payload.command()) {
                case "setAvailable" -> {
                    if (!ChunkOwnership.isChunkOwnedBy(chunk, sp.getUUID())) {
                        sp.sendSystemMessage(Component.translatable("message.intelligentvillagers.lease.not_your_chunk").withStyle(ChatFormatting.RED));
                        return;
                    }
                    if (ChunkLeaseManager.isLeased(payload.chunkPosLong())) {
                        sp.sendSystemMessage(Component.translatable("message.intelligentvillagers.lease.already_leased").withStyle(ChatFormatting.RED));
                        return;
                    }
                    // Accepted prices run from 1 to 10,000,000 inclusive; a price of 0 or below is
                    // refused.
                    if (payload.dailyPrice() <= 0 || payload.dailyPrice() > 10_000_000L) {
                        sp.sendSystemMessage(Component.translatable("message.intelligentvillagers.lease.invalid_data").withStyle(ChatFormatting.RED));
                        return;
                    }
                    ChunkLeaseManager.setAvailable(payload.chunkPosLong(), payload.dailyPrice());
                    sp.sendSystemMessage(Component.translatable("message.intelligentvillagers.lease.available",
                            OnlineSafeCurrencyV39.format(payload.dailyPrice())).withStyle(ChatFormatting.GREEN));
                }
                case "removeAvailable" -> {
                    // A non-owner is turned away without any message.
                    if (!ChunkOwnership.isChunkOwnedBy(chunk, sp.getUUID())) return;
                    // A price of 0 is passed to withdraw the listing, a value the setAvailable
                    // branch never forwards as a real price.
                    ChunkLeaseManager.setAvailable(payload.chunkPosLong(), 0);
                    sp.sendSystemMessage(Component.translatable("message.intelligentvillagers.lease.unavailable").withStyle(ChatFormatting.YELLOW));
                }
                case "makeOffer" -> {
                    // Checks run in this order: the chunk must be listed, must not be the sender's
                    // own, and the price and duration must be in range.
                    if (!ChunkLeaseManager.isAvailable(payload.chunkPosLong())) {
                        sp.sendSystemMessage(Component.translatable("message.intelligentvillagers.lease.not_available").withStyle(ChatFormatting.RED));
                        return;
                    }
                    // Cannot lease your own chunk
                    if (ChunkOwnership.isChunkOwnedBy(chunk, sp.getUUID())) {
                        sp.sendSystemMessage(Component.translatable("message.intelligentvillagers.lease.cannot_lease_own").withStyle(ChatFormatting.RED));
                        return;
                    }
                    if (payload.dailyPrice() <= 0 || payload.dailyPrice() > 10_000_000L) {
                        sp.sendSystemMessage(Component.translatable("message.intelligentvillagers.lease.invalid_data").withStyle(ChatFormatting.RED));
                        return;
                    }
                    // Durations run from 1 to 365 days; for example, 365 passes and 366 is
                    // refused.
                    if (payload.durationDays() <= 0 || payload.durationDays() > 365) {
                        sp.sendSystemMessage(Component.translatable("message.intelligentvillagers.lease.invalid_data").withStyle(ChatFormatting.RED));
                        return;
                    }
                    // The offer is recorded under the sender's UUID together with their profile
                    // name.
                    ChunkLeaseManager.makeOffer(payload.chunkPosLong(), sp.getUUID(), sp.getGameProfile().getName(),
                            payload.dailyPrice(), payload.durationDays());
                    sp.sendSystemMessage(Component.translatable("message.intelligentvillagers.lease.offer_sent",
                            OnlineSafeCurrencyV39.format(payload.dailyPrice()), payload.durationDays()).withStyle(ChatFormatting.GREEN));
                }
                case "acceptOffer" -> {
                    if (!ChunkOwnership.isChunkOwnedBy(chunk, sp.getUUID())) return;
                    // UUID.fromString throws on malformed text. That, or any failure inside
                    // acceptOffer, lands in the catch and reports accept_error, which is separate
                    // from the false result that reports accept_failed.
                    try {
                        UUID offeringUUID = UUID.fromString(payload.targetPlayerUUID());
                        // The current game time of the player's level is handed to acceptOffer
                        // with the offer.
                        long gameTime = sp.serverLevel().getGameTime();
                        if (ChunkLeaseManager.acceptOffer(payload.chunkPosLong(), offeringUUID, gameTime)) {
                            sp.sendSystemMessage(Component.translatable("message.intelligentvillagers.lease.offer_accepted").withStyle(ChatFormatting.GREEN));
                        } else {
                            sp.sendSystemMessage(Component.translatable("message.intelligentvillagers.lease.accept_failed").withStyle(ChatFormatting.RED));
                        }
                    } catch (Exception e) {
                        sp.sendSystemMessage(Component.translatable("message.intelligentvillagers.lease.accept_error").withStyle(ChatFormatting.RED));
                    }
                }
                case "rejectOffer" -> {
                    if (!ChunkOwnership.isChunkOwnedBy(chunk, sp.getUUID())) return;
                    // Any exception here, including one from a malformed UUID, is swallowed, so
                    // the owner then sees no reply at all.
                    try {
                        UUID offeringUUID = UUID.fromString(payload.targetPlayerUUID());
                        ChunkLeaseManager.rejectOffer(payload.chunkPosLong(), offeringUUID);
                        sp.sendSystemMessage(Component.translatable("message.intelligentvillagers.lease.offer_declined").withStyle(ChatFormatting.YELLOW));
                    } catch (Exception ignored) {}
                }
                case "cancelLease" -> {
                    // Owner or tenant can cancel
                    ChunkLeaseManager.LeaseEntry lease = ChunkLeaseManager.getLease(payload.chunkPosLong());
                    // Nothing happens when the chunk has no lease entry.
                    if (lease == null) return;
                    // Only the lease's owner or its tenant may end it; anyone else is ignored
                    // silently.
                    if (!lease.ownerUUID.equals(sp.getUUID()) && !lease.tenantUUID.equals(sp.getUUID())) return;
                    ChunkLeaseManager.cancelLease(payload.chunkPosLong());
                    sp.sendSystemMessage(Component.translatable("message.intelligentvillagers.lease.ended").withStyle(ChatFormatting.YELLOW));
                }
            }
        });
    }
}
