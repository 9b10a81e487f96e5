/*
 * Finishes a portrait commission once the client reports the chosen image. On the server thread it
 * looks up the artist by entity id and requires it to be alive and owned by the sender. It also
 * requires the sender to be within 8 blocks of the portrait block's centre, and the portrait to be
 * marked as being painted by this artist's UUID string. It then normalises the image id and hash,
 * writes them into the portrait, completes the paint progress, clears the portrait's painter and
 * the artist's job, and notifies the player. Each rejection logs at info level and returns.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.net.c2s.ArtistPaintAssignC2S;
import com.fenravan.iv.world.entity.ArtistEntity;
import com.fenravan.iv.world.level.block.entity.PortraitBlockEntity;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives the chosen image from the client and finalizes the artist's assignment.
 *
 * Server-side validation:
 *  - The artist entity must still be alive and OWNED by the sending player
 *  - The player must still be within range of the portrait block
 *  - The portrait block's "being painted by" field must match this artist
 */
public final class ArtistPaintAssignC2SHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(ArtistPaintAssignC2SHandler.class);
    /**
     * A squared distance, so 64.0 means 8 blocks. For example, a player offset by (6, 0, 6) gives
     * 36 + 0 + 36 = 72 and is rejected.
     */
    private static final double MAX_DISTANCE_SQR = 64.0;

    private ArtistPaintAssignC2SHandler() {}

    public static void handle(ArtistPaintAssignC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;

            Entity entity = player.level().getEntity(msg.artistEntityId());
            if (!(entity instanceof ArtistEntity artist) || !artist.isAlive()) {
                LOGGER.info("[ArtistPaint] assign dropped — artist entity {} not found",
                    msg.artistEntityId());
                return;
            }
            if (!artist.isOwnedBy(player)) {
                LOGGER.info("[ArtistPaint] assign dropped — {} is not the owner of {}",
                    player.getName().getString(), artist.getArtistName());
                return;
            }

            // Each offset is measured to the block centre, which is why 0.5 is added to every
            // block coordinate.
            double dx = player.getX() - (msg.portraitPos().getX() + 0.5);
            double dy = player.getY() - (msg.portraitPos().getY() + 0.5);
            double dz = player.getZ() - (msg.portraitPos().getZ() + 0.5);
            if (dx * dx + dy * dy + dz * dz > MAX_DISTANCE_SQR) {
                LOGGER.info("[ArtistPaint] assign dropped — player too far from portrait");
                // When the player is too far, a job this artist holds on the portrait is
                // abandoned: the painter mark is cleared, progress is set to 1.0 and the artist's
                // job is cleared. isLoaded is tested first, so the block entity lookup runs only
                // on a loaded position.
                if (player.level().isLoaded(msg.portraitPos())
                        && player.level().getBlockEntity(msg.portraitPos()) instanceof PortraitBlockEntity farPortrait
                        && artist.getStringUUID().equals(farPortrait.getBeingPaintedBy())) {
                    farPortrait.setBeingPaintedBy("");
                    farPortrait.setPaintProgress(1.0F);
                    artist.clearJob();
                    player.sendSystemMessage(Component.literal(
                        "§e[" + artist.getArtistName() + "] §7Du warst zu weit vom Porträt entfernt, das Gemälde wurde verworfen."));
                }
                return;
            }

            Level level = player.level();
            BlockEntity be = level.getBlockEntity(msg.portraitPos());
            if (!(be instanceof PortraitBlockEntity portrait)) {
                LOGGER.info("[ArtistPaint] assign dropped — no portrait at {}", msg.portraitPos());
                return;
            }
            String expectedPainter = artist.getStringUUID();
            // The portrait's painter must equal this artist's UUID string. Another artist's job,
            // or an already cleared empty mark, rejects the assignment.
            if (!expectedPainter.equals(portrait.getBeingPaintedBy())) {
                LOGGER.info(
                    "[ArtistPaint] assign dropped — portrait at {} not being painted by this artist ({} != {})",
                    msg.portraitPos(), portrait.getBeingPaintedBy(), expectedPainter);
                return;
            }

            // A null hash becomes empty, and an empty hash is accepted. A non-empty hash must be
            // exactly 64 characters from 0-9 and a-f, so any uppercase letter or a 63-character
            // value fails.
            String hash = msg.imageHash() == null ? "" : msg.imageHash();
            if (!hash.isEmpty() && !hash.matches("^[0-9a-f]{64}$")) {
                LOGGER.info("[ArtistPaint] assign dropped — malformed imageHash");
                return;
            }
            String imageId = msg.imageId() == null ? "" : msg.imageId();
            // Over-long ids are truncated, not rejected. A 200-character id keeps only its first
            // 128 characters.
            if (imageId.length() > 128) {
                imageId = imageId.substring(0, 128);
            }

            // The image, the full progress and the cleared painter mark are all set on the
            // portrait before the artist's job state is touched.
            portrait.setSelectedImage(imageId, hash);
            portrait.setPaintProgress(1.0f);
            portrait.setBeingPaintedBy("");
            // The hash is copied to the artist before clearJob runs.
            artist.setJobImageHash(hash);
            artist.clearJob();

            artist.sendChat(player, "§aFertig! §fDas Porträt hängt jetzt für dich bereit.");
            player.sendSystemMessage(Component.literal(
                "§e[" + artist.getArtistName() + "] §7hat das Gemälde vollendet."));

            // At most the first eight characters of the hash are logged, or <empty> when no hash
            // was given.
            LOGGER.info("[ArtistPaint] {} finished painting for {} (hash {}…)",
                artist.getArtistName(), player.getName().getString(),
                hash.isEmpty() ? "<empty>" : hash.substring(0, Math.min(8, hash.length())));
        });
    }
}
