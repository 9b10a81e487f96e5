/*
 * Removes a paragraph from the law book of the alliance the sender belongs to, after checking
 * canEditLawBook for that player. Players outside any alliance are ignored silently, while players
 * without edit rights get a red message. After the removal attempt the alliance data is marked
 * dirty through DiplomacyManager and the book is sent back to the player.
 */
package com.fenravan.iv.net.c2s.court;

import com.fenravan.iv.diplomacy.AllianceManager;
import com.fenravan.iv.diplomacy.DiplomacyManager;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

// King: remove a paragraph from the alliance law book
public record DeleteLawParagraphC2S(String paragraphId) implements CustomPacketPayload {
    public static final Type<DeleteLawParagraphC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "delete_law_paragraph"));

    /**
     * This id field allows 512 characters, far more than the 64 used by the city law book variant;
     * anything that is not a UUID is rejected later in handle.
     */
    public static final StreamCodec<ByteBuf, DeleteLawParagraphC2S> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(512), DeleteLawParagraphC2S::paragraphId,
            DeleteLawParagraphC2S::new);

    @Override public Type<DeleteLawParagraphC2S> type() { return TYPE; }

    public static void handle(DeleteLawParagraphC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            AllianceManager mgr = DiplomacyManager.getAllianceManager();
            AllianceManager.Alliance alliance = mgr.getAlliance(player.getUUID());
            // A sender with no alliance gets no reply at all.
            if (alliance == null) return;
            if (!alliance.canEditLawBook(player.getUUID())) {
                player.sendSystemMessage(Component.translatable("message.intelligentvillagers.lawbook.only_king").withStyle(ChatFormatting.RED));
                return;
            }
            UUID id;
            // Only IllegalArgumentException is caught here, so malformed ids end the request
            // without any message.
            try { id = UUID.fromString(msg.paragraphId()); } catch (IllegalArgumentException e) { return; }
            // The boolean from removeById is not checked. As a result, markDirty and the resend
            // below run even when no paragraph matched the id.
            alliance.getLawBook().removeById(id);
            DiplomacyManager.markDirty();
            // The book is sent back whether or not it changed, so the client view is refreshed
            // after every permitted request.
            OpenLawBookC2S.sendBookToPlayer(player, alliance);
        });
    }
}
