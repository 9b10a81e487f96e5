/*
 * Deletes one paragraph, chosen by its UUID string, from the law book owned by the requesting
 * player. Only players who pass OpenCityLawBookC2S.requireCityOwner proceed. After a successful
 * removal the manager is marked dirty and the updated book is sent back through
 * OpenCityLawBookC2S.sendBookToPlayer.
 */
package com.fenravan.iv.net.c2s.court;

import com.fenravan.iv.citycourt.CityLawBook;
import com.fenravan.iv.citycourt.CityLawBookManager;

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

/**
 * Delete a paragraph from the player's own City Law Book.
 */
public record DeleteCityLawParagraphC2S(String paragraphId) implements CustomPacketPayload {
    public static final Type<DeleteCityLawParagraphC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "delete_city_law_paragraph"));

    /**
     * A UUID string is 36 characters, so the 64-character cap fits every valid id.
     */
    public static final StreamCodec<ByteBuf, DeleteCityLawParagraphC2S> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(64), DeleteCityLawParagraphC2S::paragraphId,
            DeleteCityLawParagraphC2S::new);

    @Override public Type<DeleteCityLawParagraphC2S> type() { return TYPE; }

    public static void handle(DeleteCityLawParagraphC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            // Non-owners stop here, and any message to them is left to requireCityOwner.
            if (!OpenCityLawBookC2S.requireCityOwner(player)) return;

            UUID id;
            // A malformed or null id ends the request with no message to the player.
            try { id = UUID.fromString(msg.paragraphId()); }
            catch (IllegalArgumentException | NullPointerException e) { return; }

            CityLawBookManager mgr = CityLawBookManager.get(player.serverLevel());
            CityLawBook book = mgr.getBook(player.getUUID());
            // A player with no book and a paragraph id that matches nothing both receive the same
            // red not_found message, and in both cases nothing is marked dirty.
            if (book == null || !book.removeById(id)) {
                player.sendSystemMessage(Component.translatable("message.intelligentvillagers.citylawbook.not_found").withStyle(ChatFormatting.RED));
                return;
            }
            // This is reached only when removeById returned true, so the manager is marked dirty
            // only for real changes.
            mgr.setDirty();
            OpenCityLawBookC2S.sendBookToPlayer(player);
        });
    }
}
