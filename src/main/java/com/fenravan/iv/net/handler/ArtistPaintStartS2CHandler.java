/*
 * Runs on the client when the server asks an artist entity owned by the local player to paint a
 * portrait, and ends by sending the server an ArtistPaintAssignC2S. handle queues its work on the
 * client thread and runs shouldReject first. A non-empty library id then goes to
 * handleFromLibrary, which picks an image through resolveLibrarySelector; otherwise the prompt
 * goes to ImageGenClient asynchronously. Both paths register a pending-upload callback under a
 * fresh random upload id before sending any chunk, and that callback sends the assign packet on
 * the client thread. Images needing more than four chunks skip the upload and send the assign
 * packet at once with an empty hash.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.client.data.PortraitImageLibrary;
import com.fenravan.iv.client.screen.ImageGenClient;
import com.fenravan.iv.net.c2s.ArtistPaintAssignC2S;
import com.fenravan.iv.net.c2s.UploadPortraitImageC2S;
import com.fenravan.iv.net.s2c.ArtistPaintStartS2C;
import com.fenravan.iv.world.entity.ArtistEntity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side handler for {@link ArtistPaintStartS2C}.
 *
 * <ol>
 *   <li>Check that the artist entity is loaded, owned by the local player and in range</li>
 *   <li>Either reuse an image from the local library or call
 *       {@link ImageGenClient#text2image(String)} with the prompt</li>
 *   <li>Chunk-upload the image bytes to the server as
 *       {@link UploadPortraitImageC2S}</li>
 *   <li>Send an {@link ArtistPaintAssignC2S} with the artist, the portrait
 *       position and the resulting image hash</li>
 * </ol>
 */
@OnlyIn(Dist.CLIENT)
public final class ArtistPaintStartS2CHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(ArtistPaintStartS2CHandler.class);

    /**
     * Holds only static methods, so it is never instantiated.
     */
    private ArtistPaintStartS2CHandler() {}

    /** Refuses the request when the artist entity isn't loaded, isn't owned
     *  by the local player, or is more than 64 blocks away. */
    private static boolean shouldReject(Minecraft mc, int artistEntityId) {
        try {
            // With no world or no player, nothing can be checked, so the request is refused.
            if (mc.level == null || mc.player == null) return true;
            Entity entity = mc.level.getEntity(artistEntityId);
            if (!(entity instanceof ArtistEntity artist)) return true;
            if (!artist.isOwnedBy(mc.player)) return true;
            double distSqr = mc.player.distanceToSqr(artist);
            // Squared distances are compared to avoid a square root: 64 squared is 4096, so a
            // player 70 blocks away gives 4900 and is refused.
            double MAX_DIST_SQR = 64.0 * 64.0;
            if (distSqr > MAX_DIST_SQR) {
                return true;
            }
            return false;
        } catch (Throwable t) {
            return true;
        }
    }

    /** Library-select path: reuse an existing PortraitImage instead of generating one. */
    private static void handleFromLibrary(Minecraft mc, int artistId, BlockPos portraitPos, String selector) {
        // When no active library image matches, the player is told and nothing is sent to the
        // server, so no assign packet follows.
        PortraitImageLibrary.PortraitImage entry = resolveLibrarySelector(selector);
        if (entry == null) {
            if (mc.player != null) {
                mc.player.sendSystemMessage(Component.literal(
                        "\u00A7c\u2717 \u00A7fIch konnte \u00A7e" + selector + "\u00A7c nicht in deiner Sammlung finden. "
                      + "\u00A77Öffne \u00A7fProfil \u2192 Bild-Studio\u00A77, aktiviere ein Bild für die \u00A7fServer-Bibliothek\u00A77 und versuche es nochmal."));
            }
            return;
        }
        // Bytes are fetched by the entry's local id; a null or empty result means there is nothing
        // to upload.
        byte[] bytes = PortraitImageLibrary.getInstance().getImageData(entry.id);
        if (bytes == null || bytes.length == 0) {
            if (mc.player != null) {
                mc.player.sendSystemMessage(Component.literal(
                        "\u00A7c\u2717 \u00A7fDie Bilddaten zu \u00A7e" + selector + "\u00A7c sind beschädigt. \u00A77Bitte im Bild-Studio neu generieren."
                ));
            }
            return;
        }
        // A null id becomes "" so the assign packet never carries null.
        String localId = entry.id == null ? "" : entry.id;
        if (mc.player != null) {
            mc.player.sendSystemMessage(Component.literal(
                    "\u00A7e\u23F3 \u00A77Der Künstler übernimmt \u00A7f" + truncate(entry.name, 60) + "\u00A77\u2026"));
        }
        // A new random UUID per request keys the pending callback, so separate paint requests
        // can't pick up each other's hashes.
        final String uploadId = UUID.randomUUID().toString();
        final byte[] finalBytes = bytes;
        // The callback moves onto the client thread, caches the bytes under the server's hash only
        // when one came back, and sends the assign packet in both cases, with "" as the hash if
        // none came back.
        PortraitImageLibrary.getInstance().registerPendingUpload(uploadId, hashFromServer -> {
            Minecraft.getInstance().execute(() -> {
                String finalHash = hashFromServer == null ? "" : hashFromServer;
                if (!finalHash.isEmpty()) {
                    PortraitImageLibrary.getInstance().storeSharedImage(finalHash, finalBytes);
                }
                PacketDistributor.sendToServer(new ArtistPaintAssignC2S(artistId, portraitPos, localId, finalHash),
                        new CustomPacketPayload[0]);
            });
        });
        // 524288 bytes is 512 KiB per chunk.
        int chunkSize = 524288;
        // Ceiling division with a floor of 1: 1,200,000 bytes gives (1,200,000 + 524,287) /
        // 524,288 = 3 chunks.
        int totalChunks = Math.max(1, (bytes.length + chunkSize - 1) / chunkSize);
        // More than four chunks means over 2,097,152 bytes; the pending upload is marked failed
        // and the assign packet goes out directly with an empty hash.
        if (totalChunks > 4) {
            LOGGER.warn("[ArtistPaint-lib] image too large ({} bytes) — local-only fallback", bytes.length);
            PortraitImageLibrary.getInstance().failPendingUpload(uploadId);
            PacketDistributor.sendToServer(new ArtistPaintAssignC2S(artistId, portraitPos, localId, ""),
                    new CustomPacketPayload[0]);
            return;
        }
        for (int i = 0; i < totalChunks; i++) {
            int from = i * chunkSize;
            // Only the last chunk can be short: for 1,200,000 bytes, chunk index 2 runs from
            // 1,048,576 to 1,200,000, which is 151,424 bytes.
            int to = Math.min(from + chunkSize, bytes.length);
            byte[] chunk = new byte[to - from];
            System.arraycopy(bytes, from, chunk, 0, chunk.length);
            // Only the last index is flagged as final, which marks the end of the upload for this
            // upload id.
            boolean isFinal = (i == totalChunks - 1);
            PacketDistributor.sendToServer(new UploadPortraitImageC2S(uploadId, i, totalChunks, chunk, isFinal),
                    new CustomPacketPayload[0]);
        }
    }

    /**
     * Searches only the server-active images and takes the first hit in this order: exact id, then
     * a 1-based list position, then a case-insensitive substring of name plus description. With
     * three active images, the selector "2" returns the second one unless some image has the id
     * "2". Null, blank or an empty active list gives null.
     */
    private static PortraitImageLibrary.PortraitImage resolveLibrarySelector(String selector) {
        if (selector == null) return null;
        String s = selector.trim();
        if (s.isEmpty()) return null;
        PortraitImageLibrary lib = PortraitImageLibrary.getInstance();
        List<PortraitImageLibrary.PortraitImage> active = lib.getServerActiveImages();
        if (active.isEmpty()) return null;
        for (PortraitImageLibrary.PortraitImage img : active) {
            if (img.id != null && img.id.equals(s)) return img;
        }
        try {
            int idx = Integer.parseInt(s);
            if (idx >= 1 && idx <= active.size()) return active.get(idx - 1);
        } catch (NumberFormatException ignored) {}
        // Locale.ROOT keeps the lowercasing the same whatever the default locale is.
        String needle = s.toLowerCase(Locale.ROOT);
        for (PortraitImageLibrary.PortraitImage img : active) {
            // Name and description are joined with a space, so a needle can match text that
            // crosses from the end of one into the start of the other.
            String haystack = ((img.name == null ? "" : img.name) + " "
                             + (img.description == null ? "" : img.description))
                    .toLowerCase(Locale.ROOT);
            if (haystack.contains(needle)) return img;
        }
        return null;
    }

    /**
     * Cuts to n characters and appends an ellipsis, so a 75-character name with n = 60 becomes 61
     * characters; null gives "".
     */
    private static String truncate(String s, int n) {
        if (s == null) return "";
        return s.length() <= n ? s : s.substring(0, n) + "\u2026";
    }

    public static void handle(ArtistPaintStartS2C msg, IPayloadContext ctx) {
        // enqueueWork runs the body on the client thread, where the level and player may be
        // touched.
        ctx.enqueueWork(() -> {
            final Minecraft mc = Minecraft.getInstance();
            if (mc.player == null) return;

            final int artistId = msg.artistEntityId();
            final BlockPos portraitPos = msg.portraitPos();
            // Null prompt and library id are turned into "" so the checks below only need isEmpty.
            final String prompt = msg.prompt() == null ? "" : msg.prompt();
            final String libraryId = msg.libraryImageId() == null ? "" : msg.libraryImageId();

            // The ownership and range check runs before both the library and the generation paths.
            if (shouldReject(mc, artistId)) {
                LOGGER.warn("[ArtistPaint] rejecting untrusted paint-start for artist={}", artistId);
                return;
            }

            // A library image was selected: reuse its stored bytes
            // instead of generating a new image.
            if (!libraryId.isEmpty()) {
                // A library selection takes priority; the prompt is ignored in that case.
                handleFromLibrary(mc, artistId, portraitPos, libraryId);
                return;
            }

            if (prompt.isEmpty()) {
                LOGGER.warn("[ArtistPaint] received empty prompt — ignoring");
                return;
            }

            mc.player.sendSystemMessage(Component.literal(
                "\u00A7e\u23F3 \u00A77Der Künstler bereitet dein Gemälde vor\u2026 \u00A78(FLUX Schnell, ~20–40 s)"
            ));
            LOGGER.info("[ArtistPaint] client-gen started for artist={} pos={} promptLen={}",
                        artistId, portraitPos, prompt.length());

            // The image-gen call runs asynchronously, so the render thread isn't blocked.
            ImageGenClient.text2image(prompt).thenAccept(imageBytes -> {
                // The future may complete on another thread, so the result is handed back to the
                // client thread before the player or library is touched.
                Minecraft.getInstance().execute(() -> {
                    // The player may have left the world during the 20–40 s generation.
                    if (mc.player == null) return;

                    if (imageBytes == null || imageBytes.length == 0) {
                        mc.player.sendSystemMessage(Component.literal(
                            "\u00A7c\u2717 Bildgenerierung fehlgeschlagen. Der Künstler versucht es später erneut."
                        ));
                        LOGGER.warn("[ArtistPaint] empty bytes from ImageGenClient — paint aborted");
                        return;
                    }

                    // Register the image in the local PortraitImageLibrary so it
                    // shows up in the player's browser too.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    // The name uses the current local time at second resolution, so two images
                    // made in the same second get the same name.
                    String name = "Artist " + sdf.format(new Date());
                    String description = "Prompt: " + prompt;
                    String savedId = PortraitImageLibrary.getInstance().saveImage(imageBytes, name, description);
                    // A null id from saveImage becomes "" for the assign packet.
                    final String finalLocalId = savedId == null ? "" : savedId;

                    // Once the upload completes with a hash, send
                    // ArtistPaintAssignC2S with that hash.
                    final String uploadId = UUID.randomUUID().toString();
                    // Registered before any chunk goes out. A null or empty hash means the upload
                    // failed: the player is told, and the assign packet is still sent with "", so
                    // the server learns of the paint either way.
                    PortraitImageLibrary.getInstance().registerPendingUpload(uploadId, imageHash -> {
                        Minecraft uploadMc = Minecraft.getInstance();
                        uploadMc.execute(() -> {
                            if (imageHash == null || imageHash.isEmpty()) {
                                if (uploadMc.player != null) {
                                    uploadMc.player.sendSystemMessage(Component.literal(
                                        "\u00A7c\u2717 Upload fehlgeschlagen — das Gemälde bleibt nur bei dir lokal."));
                                }
                                LOGGER.warn("[ArtistPaint] upload returned empty hash — local-only fallback");
                                // Still send the assign packet, without a shared image.
                                PacketDistributor.sendToServer(new ArtistPaintAssignC2S(
                                    artistId, portraitPos, finalLocalId, ""), new CustomPacketPayload[0]);
                                return;
                            }

                            // Store the image bytes under the returned hash.
                            PortraitImageLibrary.getInstance().storeSharedImage(imageHash, imageBytes);

                            PacketDistributor.sendToServer(new ArtistPaintAssignC2S(
                                artistId, portraitPos, finalLocalId, imageHash), new CustomPacketPayload[0]);
                            // Only the first 12 characters are logged; Math.min avoids an
                            // exception for shorter hashes.
                            LOGGER.info("[ArtistPaint] uploaded + assigned: hash={}… for artist {}",
                                        imageHash.substring(0, Math.min(12, imageHash.length())), artistId);
                        });
                    });

                    // Split the bytes into chunks and send them.
                    int chunkSize = 524288;
                    // Same chunking as the library path: at most 4 chunks of 512 KiB.
                    int totalChunks = Math.max(1, (imageBytes.length + chunkSize - 1) / chunkSize);
                    // Unlike the library path, this path also tells the player that the image is
                    // too large to share.
                    if (totalChunks > 4) {
                        LOGGER.warn("[ArtistPaint] image too large for upload ({} bytes) — aborting", imageBytes.length);
                        PortraitImageLibrary.getInstance().failPendingUpload(uploadId);
                        if (mc.player != null) {
                            mc.player.sendSystemMessage(Component.literal(
                                "\u00A7c\u2717 Das Bild ist zu groß zum Teilen — der Künstler versucht es kleiner."));
                        }
                        // Tell the server the paint-assign happened with no
                        // shared image (fallback flow).
                        PacketDistributor.sendToServer(new ArtistPaintAssignC2S(
                            artistId, portraitPos, finalLocalId, ""), new CustomPacketPayload[0]);
                        return;
                    }
                    for (int i = 0; i < totalChunks; i++) {
                        int from = i * chunkSize;
                        int to = Math.min(from + chunkSize, imageBytes.length);
                        byte[] chunk = new byte[to - from];
                        System.arraycopy(imageBytes, from, chunk, 0, chunk.length);
                        boolean isFinal = (i == totalChunks - 1);
                        PacketDistributor.sendToServer(new UploadPortraitImageC2S(uploadId, i, totalChunks, chunk, isFinal),
                                new CustomPacketPayload[0]);
                    }
                    // Logged after every chunk has been handed to sendToServer.
                    LOGGER.info("[ArtistPaint] uploading {} bytes in {} chunk(s)",
                                imageBytes.length, totalChunks);
                });
            }).exceptionally(err -> {
                // Catches a failed text2image future or an exception thrown by the thenAccept
                // lambda itself; exceptions inside the runnable scheduled with execute are not
                // routed here.
                LOGGER.warn("[ArtistPaint] text2image threw: {}", err.getMessage());
                Minecraft.getInstance().execute(() -> {
                    Minecraft m = Minecraft.getInstance();
                    if (m.player != null) {
                        m.player.sendSystemMessage(Component.literal(
                            "\u00A7c\u2717 Der Künstler konnte das Bild nicht fertigstellen."));
                    }
                });
                // The stage carries no value, so null completes it normally.
                return null;
            });
        });
    }
}
