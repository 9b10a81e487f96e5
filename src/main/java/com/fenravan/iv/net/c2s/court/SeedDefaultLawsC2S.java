/*
 * Handles a client request with no data that fills the sender's alliance law book with the default
 * laws. The unit codec sends no bytes and always decodes to the same instance. On the server
 * thread the handler requires an alliance and edit permission, calls seedDefaults on the book,
 * marks diplomacy data dirty and resends the book to the player.
 */
package com.fenravan.iv.net.c2s.court;

import com.fenravan.iv.diplomacy.AllianceManager;
import com.fenravan.iv.diplomacy.DiplomacyManager;

import io.netty.buffer.ByteBuf;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Seeds the pre-configured default laws into the law book of the sender's alliance.
 *
 * <p>Only for players allowed to edit the law book.</p>
 */
public record SeedDefaultLawsC2S() implements CustomPacketPayload {

    public static final Type<SeedDefaultLawsC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "seed_default_laws")
    );

    public static final StreamCodec<ByteBuf, SeedDefaultLawsC2S> STREAM_CODEC =
            StreamCodec.unit(new SeedDefaultLawsC2S());

    @Override
    public Type<SeedDefaultLawsC2S> type() { return TYPE; }

    public static void handle(SeedDefaultLawsC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player sender = ctx.player();
            if (!(sender instanceof ServerPlayer player)) return;

            AllianceManager mgr = DiplomacyManager.getAllianceManager();
            AllianceManager.Alliance alliance = mgr.getAlliance(player.getUUID());
            // A sender outside any alliance is ignored without a message.
            if (alliance == null) return;

            // Same permission as editing the law book.
            if (!alliance.canEditLawBook(player.getUUID())) {
                player.sendSystemMessage(
                        Component.translatable("message.intelligentvillagers.lawbook.only_king")
                                .withStyle(ChatFormatting.RED));
                return;
            }

            // Unlike the city law book request, this handler does not check whether the book is
            // already empty first; what happens to existing paragraphs is up to seedDefaults.
            alliance.getLawBook().seedDefaults();
            DiplomacyManager.markDirty();

            // Reopen the book so the player sees the current laws.
            OpenLawBookC2S.sendBookToPlayer(player, alliance);
        });
    }
}
