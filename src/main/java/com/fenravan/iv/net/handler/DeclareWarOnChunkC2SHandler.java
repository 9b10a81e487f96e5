/*
 * Starts a war declaration against whoever owns the chunk at msg.chunkX() and msg.chunkZ().
 * Validation needs the chunk to have an owner other than the sender, and that owner must be
 * neither already at war nor allied with the sender. Execution records the declaration with
 * createWarDeclaration on the war manager. The ConfirmWarDeclarationC2S handler later calls
 * confirmWarDeclaration or rejectWarDeclaration on that same manager. The owner receives a
 * diplomatic message plus a chat notice if online, and the saved data is written.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.economy.ChunkOwnership;
import com.fenravan.iv.economy.VRealismSavedData;
import com.fenravan.iv.net.c2s.diplomacy.DeclareWarOnChunkC2S;
import com.fenravan.iv.util.MessageUtil;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Handler for declaring war on chunk owner.
 * SECURITY: Validates the target chunk owner is valid, not already at war and not allied.
 */
public class DeclareWarOnChunkC2SHandler extends PacketHandlerBase<DeclareWarOnChunkC2S> {

    public static void handlePacket(DeclareWarOnChunkC2S msg, IPayloadContext ctx) {
        new DeclareWarOnChunkC2SHandler().handle(msg, ctx);
    }

    @Override
    protected String getHandlerName() {
        return "DeclareWarOnChunkC2S";
    }

    @Override
    protected boolean validate(DeclareWarOnChunkC2S msg) {
        return new com.fenravan.iv.validation.ValidationPipeline(player)
            .custom(() -> {
                // Chunk coordinates come straight from the packet; the owner is looked up on the
                // server side.
                ChunkPos chunkPos = new ChunkPos(msg.chunkX(), msg.chunkZ());
                UUID chunkOwner = ChunkOwnership.getChunkOwner(chunkPos);
                // Unowned chunks have no one to declare war on, so they are rejected here.
                if (chunkOwner == null) {
                    MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.war.chunk_no_owner");
                    return false;
                }
                if (chunkOwner.equals(player.getUUID())) {
                    MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.war.cannot_self");
                    return false;
                }
                return true;
            })
            .custom(() -> {
                // Check if already at war with the chunk owner
                ChunkPos chunkPos = new ChunkPos(msg.chunkX(), msg.chunkZ());
                // The owner is looked up again here because this check runs as a separate lambda
                // from the first one.
                UUID chunkOwner = ChunkOwnership.getChunkOwner(chunkPos);
                // An existing war blocks a second declaration against the same owner.
                if (com.fenravan.iv.diplomacy.DiplomacyManager.getWarManager().isAtWar(player.getUUID(), chunkOwner)) {
                    MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.war.already_at_war");
                    return false;
                }
                // Check if allied with the chunk owner
                if (com.fenravan.iv.diplomacy.DiplomacyManager.getAllianceManager().areAllied(player.getUUID(), chunkOwner)) {
                    MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.war.cannot_ally");
                    return false;
                }
                return true;
            })
            .validate();
    }

    @Override
    protected void execute(DeclareWarOnChunkC2S msg) throws Exception {
        // Get the chunk owner to declare war on
        ChunkPos chunkPos = new ChunkPos(msg.chunkX(), msg.chunkZ());
        // The owner is read from ChunkOwnership again when execution starts, not carried over from
        // validation.
        UUID chunkOwner = ChunkOwnership.getChunkOwner(chunkPos);

        // Only a declaration is recorded here, not an active war, and the sender is told it was
        // sent rather than that war began.
        com.fenravan.iv.diplomacy.DiplomacyManager.getWarManager().createWarDeclaration(player.getUUID(), chunkOwner);

        // Get names for messages
        String ownerName = com.fenravan.iv.diplomacy.DiplomacyManager.getPlayerName(chunkOwner);

        // Send confirmation message to the declarer
        MessageUtil.sendTranslatableInfo(player, "message.intelligentvillagers.war.declaration_sent", ownerName);

        // Send war declaration message to the chunk owner
        com.fenravan.iv.diplomacy.DiplomacyManager.getMessageManager().sendMessage(
            player.getUUID(),
            chunkOwner,
            "War Declaration",
            player.getName().getString() + " has declared war on you!",
            com.fenravan.iv.diplomacy.MessageManager.MessageType.WAR_DECLARATION
        );
        // The declaration and the queued message are saved before the online notice below is sent.
        ServerLevel level = player.serverLevel();
        VRealismSavedData.saveAll(level);

        // Try to send notification to chunk owner if they're online
        UUID targetOwner = ChunkOwnership.getChunkOwner(chunkPos);
        // The chat notice reaches the owner only if the player list returns them, meaning they are
        // online; otherwise they get only the diplomatic message.
        ServerPlayer targetPlayer = player.getServer().getPlayerList().getPlayer(targetOwner);
        if (targetPlayer != null) {
            targetPlayer.displayClientMessage(
                net.minecraft.network.chat.Component.translatable(
                    "message.intelligentvillagers.war.declaration_received", player.getName().getString()), false);
        }
    }
}
