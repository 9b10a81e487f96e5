package com.fenravan.iv.net.handler;

import com.fenravan.iv.economy.ChunkOwnership;
import com.fenravan.iv.economy.VRealismSavedData;
import com.fenravan.iv.net.c2s.diplomacy.ConquerChunkC2S;
import com.fenravan.iv.util.MessageUtil;

import java.util.UUID;

import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Handler for conquering a chunk whose owner is at war with the sender.
 * SECURITY: Validates war state and chunk ownership before allowing conquest.
 */
public class ConquerChunkC2SHandler extends PacketHandlerBase<ConquerChunkC2S> {

    public static void handlePacket(ConquerChunkC2S msg, IPayloadContext ctx) {
        new ConquerChunkC2SHandler().handle(msg, ctx);
    }

    @Override
    protected String getHandlerName() {
        return "ConquerChunkC2S";
    }

    @Override
    protected boolean validate(ConquerChunkC2S msg) {
        // The owner is looked up again in every step and in execute; the pipeline shares no state
        // between its checks.
        return new com.fenravan.iv.validation.ValidationPipeline(player)
            .custom(() -> {
                ChunkPos chunkPos = new ChunkPos(msg.chunkX(), msg.chunkZ());
                UUID chunkOwner = ChunkOwnership.getChunkOwner(chunkPos);

                if (chunkOwner == null) {
                    MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.war.chunk_no_owner");
                    return false;
                }

                if (chunkOwner.equals(player.getUUID())) {
                    MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.war.chunk_already_owned");
                    return false;
                }

                return true;
            })
            .custom(() -> {
                // Check if player is at war with the chunk owner
                ChunkPos chunkPos = new ChunkPos(msg.chunkX(), msg.chunkZ());
                UUID chunkOwner = ChunkOwnership.getChunkOwner(chunkPos);
                // Runs only after the first check has ruled out a null or self-owned chunk.
                if (!com.fenravan.iv.diplomacy.DiplomacyManager.getWarManager().isAtWar(player.getUUID(), chunkOwner)) {
                    MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.war.not_at_war_with_owner");
                    return false;
                }
                return true;
            })
            .validate();
    }

    @Override
    protected void execute(ConquerChunkC2S msg) throws Exception {
        // Look up the current owner before transferring
        ChunkPos chunkPos = new ChunkPos(msg.chunkX(), msg.chunkZ());
        UUID chunkOwner = ChunkOwnership.getChunkOwner(chunkPos);

        // Transfer the chunk to the player
        ChunkOwnership.transferChunkOwnership(chunkPos, player.getUUID());
        ChunkOwnership.syncToAll(player.serverLevel());

        // Get names for messages
        String conquererName = com.fenravan.iv.diplomacy.DiplomacyManager.getPlayerName(player.getUUID());

        // Send conquest message to the conquerer
        MessageUtil.sendTranslatableSuccess(player, "message.intelligentvillagers.war.chunk_conquered", msg.chunkX(), msg.chunkZ());

        // Send notification to the previous owner (chunk owner)
        com.fenravan.iv.diplomacy.DiplomacyManager.getMessageManager().sendMessage(
            player.getUUID(),
            chunkOwner,
            "Chunk conquered",
            String.format("%s conquered your chunk (%d, %d)!", conquererName, msg.chunkX(), msg.chunkZ()),
            com.fenravan.iv.diplomacy.MessageManager.MessageType.WAR_DECLARATION
        );
        // This only marks the data dirty, unlike the other handlers that call saveAll, so writing
        // it waits for the next regular save.
        VRealismSavedData.get(player.serverLevel()).setDirty();
    }
}
