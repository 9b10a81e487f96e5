package com.fenravan.iv.client.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fenravan.iv.client.browser.SafeHttp;
import com.fenravan.iv.client.browser.WixGroupsApiService;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens a native OS file picker via LWJGL's TinyFileDialogs, reads the selected file,
 * and POSTs it to the Velo {@code /uploadPngImage} (images) or
 * {@code /uploadBugReportTextFile} (other files) endpoint to obtain a media URL.
 */
public final class WixMediaUploader {
    private static final Logger LOGGER = LoggerFactory.getLogger(WixMediaUploader.class);
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();

    /** Patterns used by {@link #sanitizeIfTextLog(String, byte[])} to strip secrets
     *  from text/log uploads before they leave the client. The leading key group is
     *  preserved so substitutions read naturally (e.g. {@code memberToken=[REDACTED]}). */
    private static final java.util.regex.Pattern[] REDACT_PATTERNS = new java.util.regex.Pattern[] {
            // Wix v3 session tokens (any context)
            java.util.regex.Pattern.compile("v3\\.[A-Za-z0-9_\\-]{20,}"),
            // OAuth bearer
            java.util.regex.Pattern.compile("(?i)(bearer\\s+)[A-Za-z0-9._\\-]+"),
            // Common JSON keys holding secrets, terminated by a quote
            java.util.regex.Pattern.compile("(?i)(\"(?:member[Tt]oken|session[Tt]oken|refresh[_Tt]oken|access[_Tt]oken|password|pwd|client[_Ss]ecret|api[_Kk]ey|auth[Tt]ok|admin[Ss]ecret|ticket[Ss]ecret)\"\\s*:\\s*\")[^\"]+(\")"),
            // sessionToken=… / memberToken=… in log lines
            java.util.regex.Pattern.compile("(?i)((?:memberToken|sessionToken|refresh_token|access_token|password|pwd|clientSecret|apiKey|authTok|adminSecret|ticketSecret)=)[^&\\s\"']+"),
            // Cookies
            java.util.regex.Pattern.compile("(?i)(wixSession|XSRF-TOKEN|wix-session-[a-z]+)=[^;\\s]+"),
            // Presigned URLs (S3, etc.)
            java.util.regex.Pattern.compile("(?i)([?&](?:X-Amz-Signature|signature|sig)=)[^&\\s\"']+"),
    };

    /** Files larger than this are passed through without sanitizing. */
    private static final int REDACT_MAX_BYTES = 8 * 1024 * 1024;

    /**
     * Returns the input array itself when nothing changes, so callers can compare lengths but not
     * identity to detect a rewrite. Null or empty input is returned as is.
     */
    private static byte[] sanitizeIfTextLog(String fileName, byte[] rawBytes) {
        if (rawBytes == null || rawBytes.length == 0) return rawBytes;
        // The size cap is checked before the extension, so any file over 8 MB (8 * 1024 * 1024 =
        // 8388608 bytes) skips redaction even if it is a .log.
        if (rawBytes.length > REDACT_MAX_BYTES) {
            LOGGER.warn("[MediaUpload] Sanitizer skipped — file too large ({} bytes)", rawBytes.length);
            return rawBytes;
        }
        String lower = fileName == null ? "" : fileName.toLowerCase(java.util.Locale.ROOT);
        // This extension list differs from guessMimeType: .out, .trace and .stacktrace upload as
        // text/plain but are never sanitized, while .yml, .yaml, .properties and .md are sanitized
        // but upload as application/octet-stream.
        boolean isText = lower.endsWith(".log") || lower.endsWith(".txt") || lower.endsWith(".json") || lower.endsWith(".yml") || lower.endsWith(".yaml") || lower.endsWith(".properties") || lower.endsWith(".md");
        if (!isText) return rawBytes;
        try {
            // Decoding as UTF-8 replaces malformed bytes, so a redacted non-UTF-8 file is
            // re-encoded with replacement characters; untouched files keep their original bytes
            // via the equality check below.
            String text = new String(rawBytes, StandardCharsets.UTF_8);
            String before = text;
            int totalRedactions = 0;
            // Patterns run in array order, each over the output of the previous one, so a later
            // pattern sees "[REDACTED]" in place of earlier matches.
            for (java.util.regex.Pattern p : REDACT_PATTERNS) {
                java.util.regex.Matcher m = p.matcher(text);
                StringBuilder sb = new StringBuilder(text.length());
                int last = 0;
                while (m.find()) {
                    sb.append(text, last, m.start());
                    int groupCount = m.groupCount();
                    // Groups are rebuilt by count: with two or more groups, group 1 is kept as the
                    // prefix, and a trailing quote is restored from group 3, or from group 2 only
                    // when it is a single quote character. For the cookie pattern this means its
                    // only group, the cookie name, is kept.
                    if (groupCount >= 2) {
                        sb.append(m.group(1)).append("[REDACTED]");
                        if (groupCount >= 3 && m.group(3) != null) sb.append(m.group(3));
                        else if (groupCount >= 2 && m.group(2) != null && (m.group(2).equals("\"") || m.group(2).equals("'"))) sb.append(m.group(2));
                    } else if (groupCount == 1) {
                        // Unreachable with the current patterns when a group exists, since the
                        // count check above already covers two or more; patterns with exactly one
                        // group keep that group as the prefix.
                        sb.append(m.group(1)).append("[REDACTED]");
                    } else {
                        // The v3 token pattern has no groups, so the whole match is replaced.
                        sb.append("[REDACTED]");
                    }
                    last = m.end();
                    totalRedactions++;
                }
                sb.append(text, last, text.length());
                text = sb.toString();
            }
            if (totalRedactions > 0) {
                LOGGER.info("[MediaUpload] Sanitizer redacted {} secret-pattern occurrence(s) in {}", totalRedactions, fileName);
            }
            // Compares text rather than totalRedactions, because a redaction can in principle
            // reproduce the same text.
            return before.equals(text) ? rawBytes : text.getBytes(StandardCharsets.UTF_8);
        } catch (Throwable t) {
            LOGGER.warn("[MediaUpload] Sanitizer failed on {}, uploading original: {}", fileName, t.getMessage());
            return rawBytes;
        }
    }

    /** 2 MB safety limit for PNG image uploads. */
    private static final long SAFE_IMAGE_MAX_BYTES = 2L * 1024L * 1024L;

    /** 2 MB safety limit for avatar uploads (PNG or JPG, profile portraits). */
    private static final long AVATAR_MAX_BYTES = 2L * 1024L * 1024L;

    private WixMediaUploader() {}

    /**
     * Pick a PNG via native file dialog and upload it.
     * Delegates to {@link #pickAndUploadPng(Consumer)}.
     *
     * @param callback called on the Render thread with the media URL, or {@code null} on failure/cancel
     */
    public static void pickAndUpload(Consumer<String> callback) {
        pickAndUploadPng(callback);
    }

    /**
     * Pick a PNG file (≤ 2 MB) via native file dialog and upload it.
     */
    public static void pickAndUploadPng(Consumer<String> callback) {
        pickAndUploadFile(
                new String[] {"*.png"},
                "PNG image (max 2 MB)",
                "Select PNG Image",
                SAFE_IMAGE_MAX_BYTES,
                callback);
    }

    /**
     * Pick an avatar image (PNG / JPG, ≤ 2 MB) via native file dialog and upload it.
     * JPG files are converted to PNG before upload.
     */
    public static void pickAndUploadAvatar(Consumer<String> callback) {
        pickAndUploadFile(
                new String[] {"*.png", "*.jpg", "*.jpeg"},
                "Avatar (PNG / JPG, max 2 MB)",
                "Select Avatar",
                AVATAR_MAX_BYTES,
                callback);
    }

    /**
     * Generic file-picker entry point with caller-specified file filters and a max-size safety cap.
     * Files exceeding {@code maxBytes} are rejected before reading.
     */
    public static void pickAndUploadFile(String[] filterGlobs,
                                         String filterDescription,
                                         String dialogTitle,
                                         long maxBytes,
                                         Consumer<String> callback) {
        // The fullscreen toggle must run on the Render thread, while the blocking native dialog
        // runs on a pool thread; the latch orders the two.
        Minecraft mc = Minecraft.getInstance();
        // Track whether fullscreen was active so we can toggle back after the dialog.
        final AtomicBoolean wasFullscreen = new AtomicBoolean(false);
        // Released once the Render thread has left fullscreen (or found it already windowed).
        // The dialog is then invoked off the Render thread.
        final java.util.concurrent.CountDownLatch toggledToWindowed = new java.util.concurrent.CountDownLatch(1);
        mc.execute(() -> {
            try {
                boolean fs = mc.getWindow().isFullscreen();
                wasFullscreen.set(fs);
                if (fs) {
                    try {
                        mc.getWindow().toggleFullScreen();
                    } catch (Throwable ignored) {}
                }
            } finally {
                // Counted down in finally so the waiting thread is released even if reading or
                // toggling the window throws.
                toggledToWindowed.countDown();
            }
        });

        CompletableFuture.supplyAsync(() -> {
            // Wait up to 2s for the Render thread to leave fullscreen so the
            // OS dialog opens in a normal window.
            try {
                // If the Render thread has not answered within 2 seconds, the dialog still opens,
                // possibly over a fullscreen window. wasFullscreen may then still read false, so
                // fullscreen is not restored.
                try { toggledToWindowed.await(2, java.util.concurrent.TimeUnit.SECONDS); }
                catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
            } catch (Throwable ignored) {}
            try (MemoryStack stack = MemoryStack.stackPush()) {
                // The filter strings and pointer buffer live on the LWJGL thread-local stack and
                // are valid only inside this try block, which covers the dialog call.
                PointerBuffer filters = stack.mallocPointer(filterGlobs.length);
                for (String glob : filterGlobs) {
                    filters.put(stack.UTF8(glob));
                }
                // flip resets the position to 0 so the native call reads all globs from the start.
                filters.flip();
                return TinyFileDialogs.tinyfd_openFileDialog(
                        dialogTitle, "", filters, filterDescription, false);
            } catch (Exception e) {
                LOGGER.warn("[MediaUpload] File dialog error: {}", e.getMessage());
                return null;
            } finally {
                // Restore fullscreen on the Render thread, after the dialog closes.
                if (wasFullscreen.get()) {
                    mc.execute(() -> {
                        try {
                            if (!mc.getWindow().isFullscreen()) {
                                mc.getWindow().toggleFullScreen();
                            }
                        } catch (Throwable ignored) {}
                    });
                }
            }
        }).thenCompose(filePath -> {
            if (filePath == null || filePath.isBlank()) {
                return CompletableFuture.completedFuture(null);
            }
            Path path = Path.of(filePath);
            // Safety limit — reject oversized files before reading bytes
            try {
                // Checked against the on-disk size before reading; the sanitizer and JPEG
                // conversion below may change the byte count afterwards, and that result is not
                // checked again.
                if (Files.size(path) > maxBytes) {
                    LOGGER.warn("[MediaUpload] File rejected: exceeds {} bytes", maxBytes);
                    return CompletableFuture.completedFuture(null);
                }
            } catch (IOException ioe) {
                LOGGER.warn("[MediaUpload] Size check failed: {}", ioe.getMessage());
                return CompletableFuture.completedFuture(null);
            }
            return uploadFile(path);
        }).thenAccept(mediaUrl -> Minecraft.getInstance().execute(() -> callback.accept(mediaUrl)));
    }

    private static CompletableFuture<String> uploadFile(Path filePath) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                String fileName = filePath.getFileName().toString();
                String mimeType = guessMimeType(fileName);

                byte[] fileBytes = Files.readAllBytes(filePath);

                // ── Sanitize text/log uploads client-side ────────────────────
                // If this looks like a log/text file, strip known-secret patterns
                // (sessionToken / memberToken / Bearer <jwt> / cookies / API keys)
                // BEFORE the bytes leave the player's machine. Binary files (PNG,
                // JPEG, etc.) are not touched.
                int preLen = fileBytes.length;
                // Sanitizing runs before the MIME-based branches; image extensions are not in the
                // sanitizer's text list, so image bytes pass through untouched.
                fileBytes = sanitizeIfTextLog(fileName, fileBytes);
                if (fileBytes.length != preLen) {
                    LOGGER.info("[MediaUpload] Sanitizer changed size: {} → {} bytes", preLen, fileBytes.length);
                }

                // ── JPEG → PNG conversion (client-side, AWT ImageIO) ──────────────────────
                // Only verified PNGs are uploaded as images, so JPEGs are re-encoded here.
                if ("image/jpeg".equals(mimeType)) {
                    byte[] pngBytes = convertJpegToPng(fileBytes);
                    if (pngBytes == null) {
                        LOGGER.warn("[MediaUpload] JPEG decode/convert failed for {}", fileName);
                        return null;
                    }
                    LOGGER.info("[MediaUpload] Converted JPEG → PNG: {} bytes → {} bytes", fileBytes.length, pngBytes.length);
                    fileBytes = pngBytes;
                    mimeType = "image/png";
                    fileName = replaceExtensionWithPng(fileName);
                }

                // Image uploads are PNG-only
                if (mimeType.startsWith("image/")) {
                    // The magic-byte check also rejects a .png whose content is not a PNG, and
                    // webp or gif, which have an image MIME type but are never converted.
                    if (!"image/png".equals(mimeType) || !looksLikePng(fileBytes)) {
                        LOGGER.warn("[MediaUpload] Image rejected: only verified PNG uploads are allowed ({}, {})", fileName, mimeType);
                        return null;
                    }
                    // Force filename extension to .png.
                    fileName = replaceExtensionWithPng(fileName);
                }

                LOGGER.info("[MediaUpload] Uploading {} ({} bytes, {})", fileName, fileBytes.length, mimeType);

                // Every non-image MIME type, including zip and gzip, goes to the text-file
                // endpoint.
                boolean isBugReportFile = !mimeType.startsWith("image/");
                String uploadEndpoint = isBugReportFile ? "/uploadBugReportTextFile" : "/uploadPngImage";

                JsonObject reqBody = new JsonObject();
                reqBody.addProperty("mimeType", mimeType);
                reqBody.addProperty("fileName", fileName);
                reqBody.addProperty("dataB64", Base64.getEncoder().encodeToString(fileBytes));

                // Attach the member id as memberToken if present
                String memberTok = WixGroupsApiService.getMemberId();
                if (memberTok != null && !memberTok.isEmpty()) {
                    reqBody.addProperty("memberToken", memberTok);
                }

                String veloBase = WixGroupsApiService.getBaseUrl();
                HttpResponse<String> uploadResp = SafeHttp.send(HTTP, HttpRequest.newBuilder(URI.create(veloBase + uploadEndpoint))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(reqBody.toString(), StandardCharsets.UTF_8))
                        .build());

                String uploadBody = uploadResp.body();
                LOGGER.info("[MediaUpload] Checked upload response status={} bytes={}", uploadResp.statusCode(), uploadBody == null ? 0 : uploadBody.length());
                // Any status outside 2xx, an empty body, or a body not starting with "{" is
                // treated as failure before JSON parsing.
                if (uploadResp.statusCode() < 200 || uploadResp.statusCode() >= 300 || uploadBody == null || uploadBody.isBlank() || !uploadBody.trim().startsWith("{")) {
                    LOGGER.warn("[MediaUpload] Checked upload failed with status {}", uploadResp.statusCode());
                    return null;
                }

                JsonObject uploadResult = JsonParser.parseString(uploadBody).getAsJsonObject();
                // A missing success field counts as failure.
                boolean ok = uploadResult.has("success") && uploadResult.get("success").getAsBoolean();
                if (!ok) {
                    LOGGER.warn("[MediaUpload] Checked upload rejected: {}",
                            uploadResult.has("error") ? uploadResult.get("error").getAsString() : "unknown");
                    return null;
                }

                // fileUrl takes precedence over url when both are present.
                String mediaUrl = uploadResult.has("fileUrl") ? uploadResult.get("fileUrl").getAsString() :
                        uploadResult.has("url") ? uploadResult.get("url").getAsString() : "";
                if (mediaUrl == null || mediaUrl.isBlank()) {
                    LOGGER.warn("[MediaUpload] Checked upload response had no media URL");
                    return null;
                }
                return mediaUrl;
            } catch (Exception e) {
                LOGGER.warn("[MediaUpload] Upload error: {}", e.getMessage());
                return null;
            }
        });
    }

    /** Maps a filename extension to a MIME type. */
    private static String guessMimeType(String fileName) {
        // Uses the default locale here, unlike the sanitizer's Locale.ROOT.
        String lower = fileName.toLowerCase();
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".webp")) return "image/webp";
        if (lower.endsWith(".gif")) return "image/gif";
        if (lower.endsWith(".txt") || lower.endsWith(".log") || lower.endsWith(".out") || lower.endsWith(".trace") || lower.endsWith(".stacktrace")) return "text/plain";
        if (lower.endsWith(".json")) return "application/json";
        if (lower.endsWith(".zip")) return "application/zip";
        if (lower.endsWith(".gz") || lower.endsWith(".tgz")) return "application/gzip";
        return "application/octet-stream";
    }

    private static boolean looksLikePng(byte[] data) {
        // Compares the fixed 8-byte PNG file signature; the first byte is masked because Java
        // bytes are signed.
        return data != null
                && data.length >= 8
                && (data[0] & 0xFF) == 0x89
                && data[1] == 'P'
                && data[2] == 'N'
                && data[3] == 'G'
                && data[4] == 0x0D
                && data[5] == 0x0A
                && data[6] == 0x1A
                && data[7] == 0x0A;
    }

    /**
     * Decodes a JPEG byte[] and re-encodes as PNG byte[].
     * Returns null on decode/encode failure.
     */
    private static byte[] convertJpegToPng(byte[] jpegBytes) {
        try {
            java.awt.image.BufferedImage src = javax.imageio.ImageIO.read(
                    new java.io.ByteArrayInputStream(jpegBytes));
            if (src == null) return null;
            // Re-render into ARGB to guarantee PNG-compatible color model.
            java.awt.image.BufferedImage argb = new java.awt.image.BufferedImage(
                    src.getWidth(), src.getHeight(),
                    java.awt.image.BufferedImage.TYPE_INT_ARGB);
            java.awt.Graphics2D g = argb.createGraphics();
            try {
                g.drawImage(src, 0, 0, null);
            } finally {
                g.dispose();
            }
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(
                    Math.max(8192, jpegBytes.length));
            // ImageIO.write returns false when no writer handles the image, which is treated like
            // a decode failure.
            if (!javax.imageio.ImageIO.write(argb, "png", out)) return null;
            return out.toByteArray();
        } catch (Exception e) {
            LOGGER.warn("[MediaUpload] JPEG→PNG conversion error: {}", e.getMessage());
            return null;
        }
    }

    /** Forces the filename extension to .png (used after JPEG→PNG conversion). */
    private static String replaceExtensionWithPng(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // dot > 0 leaves dotfile names such as ".jpg" whole, giving ".jpg.png"; a name without a
        // dot just gets ".png" appended.
        String base = dot > 0 ? fileName.substring(0, dot) : fileName;
        return base + ".png";
    }


}
