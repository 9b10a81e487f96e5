/*
 * Sets the enabled flag on the sender's alliance law book from a client request holding one
 * boolean. On the server thread the handler requires that the sender is in an alliance and may
 * edit its law book; otherwise it stops, with a red message only in the permission case. It stores
 * the flag, marks diplomacy data dirty and resends the book through OpenLawBookC2S.
 */
package com.fenravan.iv.net.c2s.court;

import com.fenravan.iv.diplomacy.AllianceManager;
import com.fenravan.iv.diplomacy.DiplomacyManager;

import io.netty.buffer.ByteBuf;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Toggles the "enabled" flag on the alliance's law book.
 */
public record ToggleLawBookEnabledC2S(boolean enabled) implements CustomPacketPayload {

    public static final Type<ToggleLawBookEnabledC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath(
                    "intelligentvillagers", "toggle_law_book_enabled"));

    public static final StreamCodec<ByteBuf, ToggleLawBookEnabledC2S> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.BOOL, ToggleLawBookEnabledC2S::enabled,
                    ToggleLawBookEnabledC2S::new
            );

    @Override
    public Type<ToggleLawBookEnabledC2S> type() { return TYPE; }

    public static void handle(ToggleLawBookEnabledC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player sender = ctx.player();
            if (!(sender instanceof ServerPlayer player)) return;
            AllianceManager mgr = DiplomacyManager.getAllianceManager();
            AllianceManager.Alliance alliance = mgr.getAlliance(player.getUUID());
            // A sender outside any alliance is ignored without a message.
            if (alliance == null) return;
            // This uses the same permission as editing paragraphs, so anyone who may edit may also
            // switch the book on or off.
            if (!alliance.canEditLawBook(player.getUUID())) {
                player.sendSystemMessage(
                        Component.translatable("message.intelligentvillagers.lawbook.only_king")
                                .withStyle(ChatFormatting.RED));
                return;
            }
            // The flag is set to the sent value rather than flipped, so repeated identical
            // requests leave the same state.
            alliance.getLawBook().setEnabled(msg.enabled);
            // markDirty comes before resending so the stored change and the view the player
            // receives agree.
            DiplomacyManager.markDirty();
            OpenLawBookC2S.sendBookToPlayer(player, alliance);
        });
    }
}
