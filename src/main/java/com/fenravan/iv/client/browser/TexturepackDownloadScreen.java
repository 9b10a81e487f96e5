package com.fenravan.iv.client.browser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In-game download + install screen for texturepacks.
 *
 * The screen:
 *
 * <ol>
 *   <li>Validates the download URL and downloads the pack zip off the
 *       render thread</li>
 *   <li>Shows a progress bar while bytes arrive</li>
 *   <li>Optionally verifies the SHA-256 of the downloaded archive</li>
 *   <li>On completion: removes ALL existing resourcepacks of the same
 *       series (any pack whose filename contains the series hint)</li>
 *   <li>Saves the new pack into the resourcepacks directory</li>
 *   <li>Shortly afterwards activates the new pack automatically</li>
 * </ol>
 *
 * Downloads have a 15-second connect timeout and do not follow redirects.
 */
public class TexturepackDownloadScreen extends Screen {

    private static final Logger LOGGER =
            LoggerFactory.getLogger(TexturepackDownloadScreen.class);

    // Palette
    private static final int COL_BG_TOP = 0xFF0D1117;
    private static final int COL_BG_BOTTOM = 0xFF0A1220;
    private static final int COL_PANEL_BG = 0xFF141824;
    private static final int COL_BORDER = 0xFF2A3744;
    private static final int COL_ACCENT = 0xFFFFD700;
    private static final int COL_ACCENT_DIM = 0xFFAA8800;
    private static final int COL_OK = 0xFF44FF88;
    private static final int COL_ERROR = 0xFFFF5555;
    private static final int COL_TEXT = 0xFFEEEEEE;
    private static final int COL_MUTED = 0xFF8899AA;
    private static final int COL_BAR_BG = 0xFF1A2030;
    private static final int COL_BAR_FILL = 0xFFFFD700;
    private static final int COL_BAR_GLOW = 0xFFFFAA00;

    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(java.time.Duration.ofSeconds(15))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();

    private final Screen parent;
    private final String packId;
    private final String packDisplayName;
    private final String series;
    private final String downloadUrl;
    /** Expected SHA-256 of the pack archive, 64-char lowercase hex.
     *  Empty string = no expected hash, install proceeds without
     *  verification. When non-empty, the downloaded archive is hashed
     *  BEFORE activation and refused on mismatch. */
    private final String expectedSha256;

    // Download state
    private enum Phase { DOWNLOADING, SUCCESS, ERROR }
    private volatile Phase phase = Phase.DOWNLOADING;
    private volatile long bytesDownloaded = 0L;
    private volatile long totalBytes = 0L;
    private volatile boolean cancelled = false;

    // Translatable status text. Background download threads set these;
    // render thread reads.
    private static final String TPK = "ui.intelligentvillagers.texturepack.download.";
    /**
     * Resolves the translation at once to a plain String, so the status fields hold finished text
     * and render does no lookup for them.
     */
    private static String tpd(String suffix) {
        return Component.translatable(TPK + suffix).getString();
    }
    private static String tpd(String suffix, Object arg) {
        return Component.translatable(TPK + suffix, arg).getString();
    }
    private volatile String statusText = tpd("status.preparing");
    private volatile String errorText = "";
    private volatile Path installedFilePath = null;

    public TexturepackDownloadScreen(Screen parent, String packId,
                                      String packDisplayName, String downloadUrl) {
        this(parent, packId, packDisplayName, downloadUrl, "");
    }

    public TexturepackDownloadScreen(Screen parent, String packId,
                                      String packDisplayName, String downloadUrl,
                                      String expectedSha256) {
        super(Component.translatable("ui.intelligentvillagers.texturepack.download.title"));
        this.parent = parent;
        this.packId = packId;
        // Falls back to the pack id when the display name is null or empty. The zip file name is
        // built from this value.
        this.packDisplayName = packDisplayName != null && !packDisplayName.isEmpty()
                ? packDisplayName : packId;
        // Series hint, e.g. "vrrw_overworld_v1.0" → "vrrw_overworld". That's
        // the prefix we'll match against existing files for the
        // series-replace behavior.
        this.series = seriesFromPackId(packId);
        this.downloadUrl = downloadUrl;
        // Anything that isn't 64 hex chars is treated as "no expected hash".
        // Stored in lowercase to match the computed digest.
        this.expectedSha256 = (expectedSha256 != null
                && expectedSha256.matches("[0-9a-fA-F]{64}"))
                ? expectedSha256.toLowerCase() : "";
    }

    private static String seriesFromPackId(String id) {
        // A null id gives an empty series, which the file sweep and the selection filter both
        // treat as matching nothing.
        if (id == null) return "";
        String s = id.toLowerCase();
        // Known series prefixes map directly, e.g. "vrrw_overworld_v1.0"
        // → "vrrw_overworld". Otherwise fall back to everything up to the
        // last underscore.
        if (s.startsWith("vrrw_overworld")) return "vrrw_overworld";
        if (s.startsWith("vrrw_vanilla")) return "vrrw_vanilla";
        if (s.startsWith("ai_reborn")) return "ai_reborn";
        // For example "foo_bar_v2" gives "foo_bar". An id with no underscore, or whose only
        // underscore is the first char, is kept whole.
        int i = s.lastIndexOf('_');
        return i > 0 ? s.substring(0, i) : s;
    }

    /** A filename matches a series when its contents (lowercased, with
     *  '-' and ' ' treated as '_') contain the series hint anywhere. For
     *  example "vrrw_overworld" also matches
     *  "vrrw_overworld_river_plus_v1.0".
     */
    private static boolean nameMatchesSeries(String fileName, String series) {
        if (fileName == null || series == null || series.isEmpty()) return false;
        // For example "VRRW-Overworld v2.zip" becomes "vrrw_overworld_v2.zip" and matches
        // "vrrw_overworld". The series itself is already lowercase.
        String n = fileName.toLowerCase().replace('-', '_').replace(' ', '_');
        return n.contains(series);
    }

    @Override
    protected void init() {
        super.init();
        // Kick off the download the first time the screen is shown.
        if (phase == Phase.DOWNLOADING && bytesDownloaded == 0L) {
            startDownload();
        }
    }

    private void startDownload() {
        statusText = tpd("status.connecting");
        // Runs on CompletableFuture's default async executor, not the render thread. Every outcome
        // is published through the volatile fields, which render reads on the next frame.
        CompletableFuture.runAsync(() -> {
            try {
                URI safeUri = com.fenravan.iv.client.server.VRRWRemoteTextureCache
                        .validateImageUriCheap(downloadUrl);
                // A null from the cheap check or false from the host check stops here, before any
                // request is sent.
                if (safeUri == null
                        || !com.fenravan.iv.client.server.VRRWRemoteTextureCache.validateHostAsync(safeUri)) {
                    fail("Download URL failed safety check");
                    return;
                }

                HttpRequest req = HttpRequest.newBuilder(safeUri)
                        .timeout(java.time.Duration.ofMinutes(10))
                        .GET()
                        .build();
                HttpResponse<InputStream> resp =
                        HTTP.send(req, HttpResponse.BodyHandlers.ofInputStream());
                // Redirects are never followed, so a 3xx response also ends here as a failure.
                if (resp.statusCode() < 200 || resp.statusCode() >= 300) {
                    fail("HTTP " + resp.statusCode() + " from download server");
                    return;
                }

                // Content-Length drives the progress bar; -1 when unknown.
                totalBytes = resp.headers().firstValueAsLong("content-length").orElse(-1L);
                Path resourcePacksDir = resolveResourcePacksDir();
                Files.createDirectories(resourcePacksDir);

                // Download to a temp file first, move to the final
                // destination ONLY after the download streams to completion.
                // This avoids leaving a partial/corrupt zip in resourcepacks/
                // if the user closes the game or the network drops mid-stream.
                Path tempFile = Files.createTempFile("vrrw_pack_", ".download");
                // Note: the temp lives in the OS temp dir, not resourcepacks/,
                // so a mid-download crash leaves no trace in the game's pack
                // list.
                statusText = tpd("status.downloading", packDisplayName);
                try (InputStream in = resp.body();
                     OutputStream out = Files.newOutputStream(tempFile)) {
                    byte[] buf = new byte[65536];
                    int read;
                    // read returns -1 at end of stream and, with a non-empty buffer, never 0, so
                    // the loop ends only at EOF or on Cancel. Cancel is checked between chunks, so
                    // one more 64 KiB chunk may be written after the flag is set.
                    while (!cancelled && (read = in.read(buf)) > 0) {
                        out.write(buf, 0, read);
                        bytesDownloaded += read;
                    }
                }

                // SHA-256 verification. Runs ONLY when an expected hash was
                // supplied. On mismatch, delete the temp file and refuse to
                // activate.
                if (!expectedSha256.isEmpty() && !cancelled) {
                    statusText = tpd("status.verifying", packDisplayName);
                    String actualSha = "";
                    try {
                        MessageDigest md = MessageDigest.getInstance("SHA-256");
                        try (InputStream din = Files.newInputStream(tempFile)) {
                            byte[] buf = new byte[65536];
                            int n;
                            while ((n = din.read(buf)) > 0) {
                                md.update(buf, 0, n);
                            }
                        }
                        StringBuilder hex = new StringBuilder(64);
                        for (byte b : md.digest()) {
                            // The & 0xff turns a negative byte into 0–255 before formatting, and
                            // single-digit results get a leading zero: byte 0x0a gives "a",
                            // written as "0a". The 32 digest bytes give the 64 chars compared
                            // below.
                            String h = Integer.toHexString(b & 0xff);
                            if (h.length() == 1) hex.append('0');
                            hex.append(h);
                        }
                        actualSha = hex.toString();
                    } catch (Exception hashErr) {
                        // Hashing failed (filesystem error or missing
                        // SHA-256 provider). actualSha stays empty, so this
                        // counts as a verification failure below.
                        LOGGER.warn("[Download] SHA-256 compute failed: {}", hashErr.getMessage());
                    }
                    if (!expectedSha256.equals(actualSha)) {
                        LOGGER.error("[Download] SHA-256 mismatch for {}: expected={} actual={}",
                                packDisplayName, expectedSha256, actualSha);
                        try { Files.deleteIfExists(tempFile); } catch (Exception ignored) {}
                        fail("Hash verification failed — pack may be tampered. Delete file refused activation.");
                        return;
                    }
                    // A non-empty expectedSha256 is always 64 chars here, so substring(0, 12)
                    // cannot go out of range.
                    LOGGER.info("[Download] SHA-256 verified for {} ({}...)",
                            packDisplayName, expectedSha256.substring(0, 12));
                }

                // A cancel during download or verification ends here. The temp file is removed and
                // phase stays DOWNLOADING, since the screen has already closed.
                if (cancelled) {
                    try { Files.deleteIfExists(tempFile); } catch (Exception ignored) {}
                    return;
                }
                // Install: remove old same-series packs, then move into place.
                statusText = tpd("status.removing", prettySeries(series));
                // Old packs are removed before the move, so a new file whose name also contains
                // the series hint is not caught by this sweep and deleted right after it lands. An
                // empty series matches nothing, so a null pack id removes no files.
                int removed = removeMatchingResourcePacks(resourcePacksDir, series);
                if (removed > 0) {
                    LOGGER.info("[Download] Removed {} old matching pack(s) for series '{}'",
                            removed, series);
                }

                // The file name comes from the display name, not the pack id: "My Pack: v2" gives
                // "My Pack_ v2.zip". The lookup in openResourcePackSelectionScreen searches pack
                // ids for this same name.
                String finalName = sanitizeFileName(packDisplayName) + ".zip";
                // REPLACE_EXISTING covers a same-named file that the series sweep left behind, for
                // example one whose name lacks the hint or whose delete failed.
                Path dest = resourcePacksDir.resolve(finalName);
                // ATOMIC_MOVE isn't supported across filesystems (temp dir vs
                // game dir). REPLACE_EXISTING on a plain move is enough.
                Files.move(tempFile, dest, StandardCopyOption.REPLACE_EXISTING);

                installedFilePath = dest;
                statusText = tpd("status.installed", finalName);
                phase = Phase.SUCCESS;
                LOGGER.info("[Download] Success: {} → {}", packDisplayName, dest);

                // Auto-activate the new pack 400ms after success so the user
                // sees the "installed!" state briefly. Executes on the render
                // thread via minecraft.execute.
                java.util.concurrent.CompletableFuture
                        .delayedExecutor(400, java.util.concurrent.TimeUnit.MILLISECONDS)
                        .execute(() -> net.minecraft.client.Minecraft.getInstance()
                                .execute(this::openResourcePackSelectionScreen));

            } catch (Exception e) {
                LOGGER.warn("[Download] Failed for {}: {}", packDisplayName, e.getMessage(), e);
                // An exception without a message falls back to its class name, so errorText never
                // becomes null.
                fail(e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
            }
        });
    }

    /**
     * errorText and statusText are written before phase, so render never shows the ERROR layout
     * with the previous texts. The success path likewise sets installedFilePath and statusText
     * before phase.
     */
    private void fail(String msg) {
        errorText = msg;
        statusText = tpd("status.failed");
        phase = Phase.ERROR;
    }

    /**
     * Falls back to the game directory's "resourcepacks" folder when the client lookup throws or
     * returns null.
     */
    private Path resolveResourcePacksDir() {
        try {
            Path p = Minecraft.getInstance().getResourcePackDirectory();
            if (p != null) return p;
        } catch (Throwable ignored) {}
        return Minecraft.getInstance().gameDirectory.toPath().resolve("resourcepacks");
    }

    /** One-pack-per-series enforcement — delete any existing pack whose
     *  filename mentions the series hint so the NEW version replaces the
     *  old one instead of two versions being active simultaneously.
     *
     *  <p>Matches are collected first and deleted after the directory
     *  listing stream has been closed.</p>
     */
    private static int removeMatchingResourcePacks(Path dir, String series) {
        // A missing directory means nothing to remove. Entries whose name cannot be read are
        // skipped, and the count includes only successful deletes.
        if (!Files.isDirectory(dir)) return 0;
        int removed = 0;
        java.util.List<Path> victims = new java.util.ArrayList<>();
        try (Stream<Path> stream = Files.list(dir)) {
            stream.forEach(p -> {
                try {
                    String name = p.getFileName().toString();
                    if (nameMatchesSeries(name, series)) victims.add(p);
                } catch (Exception ignored) {}
            });
        } catch (IOException e) {
            LOGGER.warn("[Download] Could not list resourcepacks dir: {}", e.getMessage());
            return 0;
        }
        for (Path victim : victims) {
            try {
                // Folder packs are matched too and removed with all their contents.
                if (Files.isDirectory(victim)) deleteRecursive(victim);
                else Files.deleteIfExists(victim);
                removed++;
                LOGGER.info("[Download] Removed old pack: {}", victim.getFileName());
            } catch (IOException e) {
                LOGGER.warn("[Download] Failed to remove {}: {}", victim.getFileName(), e.getMessage());
            }
        }
        return removed;
    }

    private static void deleteRecursive(Path p) throws IOException {
        // Children are deleted first so each directory is empty by the time deleteIfExists reaches
        // it; a non-empty directory cannot be deleted.
        if (Files.isDirectory(p)) {
            try (Stream<Path> children = Files.list(p)) {
                for (Path child : (Iterable<Path>) children::iterator) {
                    deleteRecursive(child);
                }
            }
        }
        Files.deleteIfExists(p);
    }

    private static String sanitizeFileName(String name) {
        // Replaces the characters Windows forbids in file names. trim runs after the replacement,
        // so surrounding spaces are dropped. Null or empty names get a fixed fallback.
        if (name == null || name.isEmpty()) return "vrrw_pack";
        return name.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
    }

    private static String prettySeries(String series) {
        switch (series) {
            case "vrrw_overworld": return "VRRW Overworld";
            case "vrrw_vanilla":   return "VRRW Vanilla";
            case "ai_reborn":      return "AI Reborn";
            default:               return series;
        }
    }

    // ── Rendering ──────────────────────────────────────────────────────────

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fillGradient(0, 0, this.width, this.height, COL_BG_TOP, COL_BG_BOTTOM);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderBackground(g, mouseX, mouseY, partialTick);
        Font font = this.font;
        int cx = this.width / 2;
        // Keeps a 20 px margin on each side in narrow windows: a width of 300 gives a 260 px
        // panel.
        int panelW = Math.min(420, this.width - 40);
        int panelH = 200;
        int panelX = cx - panelW / 2;
        int panelY = this.height / 2 - panelH / 2;

        // Panel + accent border (alpha pulses over time).
        long t = System.currentTimeMillis();
        // pulse runs from 0.5 to 1.0, so the border alpha swings between 127 and 255 about every
        // 2.1 s (2π / 0.003 per ms).
        float pulse = 0.75f + 0.25f * (float) Math.sin(t * 0.003);
        int borderCol = mixAlpha(COL_ACCENT, pulse);

        // Drop shadow, 3 px down and right, in half-alpha black. It is drawn before the panel so
        // only its edge shows.
        g.fill(panelX + 3, panelY + 3, panelX + panelW + 3, panelY + panelH + 3, 0x80000000);
        g.fill(panelX, panelY, panelX + panelW, panelY + panelH, COL_PANEL_BG);
        drawBorder(g, panelX, panelY, panelW, panelH, borderCol);
        g.fill(panelX + 1, panelY + 1, panelX + panelW - 1, panelY + 2, COL_BORDER);

        // Header
        int titleY = panelY + 14;
        String title = phase == Phase.SUCCESS
                ? tpd("phase.success")
                : phase == Phase.ERROR
                    ? tpd("phase.error")
                    : tpd("phase.downloading");
        int titleCol = phase == Phase.SUCCESS ? COL_OK
                : phase == Phase.ERROR ? COL_ERROR : COL_ACCENT;
        g.drawCenteredString(font, title, cx, titleY, titleCol);
        g.drawCenteredString(font, packDisplayName, cx, titleY + 12, COL_TEXT);
        g.drawCenteredString(font, tpd("series", prettySeries(series)),
                cx, titleY + 24, COL_MUTED);

        // Progress bar
        int barY = panelY + 80;
        int barX = panelX + 30;
        int barW = panelW - 60;
        int barH = 14;
        g.fill(barX, barY, barX + barW, barY + barH, COL_BAR_BG);
        drawBorder(g, barX, barY, barW, barH, COL_BORDER);
        // A Content-Length of 0 or -1 falls to the oscillating branch. min(1f) keeps the bar full
        // if more bytes arrive than the header announced.
        float fraction;
        if (phase == Phase.SUCCESS) {
            fraction = 1f;
        } else if (phase == Phase.ERROR) {
            fraction = 0f;
        } else if (totalBytes > 0) {
            fraction = Math.min(1f, (float) bytesDownloaded / (float) totalBytes);
        } else {
            // Indeterminate — oscillate between 10% and 50% so users see
            // SOMETHING happening.
            fraction = 0.3f + 0.2f * (float) Math.sin(t * 0.004);
        }
        // The fill sits inside the 1 px border, hence barW - 2. A 360 px bar at 25% fills 89 px.
        int fillW = Math.max(0, (int) ((barW - 2) * fraction));
        if (fillW > 0) {
            g.fill(barX + 1, barY + 1, barX + 1 + fillW, barY + barH - 1, COL_BAR_FILL);
            g.fill(barX + 1, barY + 1, barX + 1 + fillW, barY + 3, COL_BAR_GLOW);
        }

        // Progress text: "12.30 MB / 124.80 MB  (9%)"
        String sizeLine;
        if (phase == Phase.SUCCESS) {
            sizeLine = humanSize(bytesDownloaded) + " installed";
        } else if (phase == Phase.ERROR) {
            // Errors over 60 chars are cut to 57 plus an ellipsis so they fit the panel.
            sizeLine = errorText.length() > 60 ? errorText.substring(0, 57) + "…" : errorText;
        } else if (totalBytes > 0) {
            // Rounded, so a fraction of 0.096 shows as 10%.
            int pct = Math.round(fraction * 100);
            sizeLine = humanSize(bytesDownloaded) + " / " + humanSize(totalBytes)
                    + "  (" + pct + "%)";
        } else {
            sizeLine = humanSize(bytesDownloaded) + " downloaded";
        }
        g.drawCenteredString(font, sizeLine, cx, barY + barH + 6, COL_MUTED);

        // Status text (below bar)
        g.drawCenteredString(font, statusText, cx, barY + barH + 20, COL_TEXT);

        // Buttons: Activate + Close on success, Retry + Close on error,
        // Cancel while downloading.
        int btnY = panelY + panelH - 32;
        int btnH = 22;
        if (phase == Phase.SUCCESS) {
            int primaryW = 180;
            // Activate spans cx-140 to cx+40 and Close spans cx+50 to cx+130, so the pair sits
            // slightly left of centre.
            int primaryX = cx - primaryW / 2 - 50;
            boolean pHover = mouseX >= primaryX && mouseX < primaryX + primaryW
                    && mouseY >= btnY && mouseY < btnY + btnH;
            drawButton(g, primaryX, btnY, primaryW, btnH, pHover,
                    "Activate Texturepack", COL_ACCENT, 0xFF2A1A00);

            int closeW = 80;
            int closeX = primaryX + primaryW + 10;
            boolean cHover = mouseX >= closeX && mouseX < closeX + closeW
                    && mouseY >= btnY && mouseY < btnY + btnH;
            drawButton(g, closeX, btnY, closeW, btnH, cHover,
                    "Close", COL_BORDER, COL_TEXT);
        } else if (phase == Phase.ERROR) {
            int retryW = 100;
            int retryX = cx - retryW - 5;
            boolean rHover = mouseX >= retryX && mouseX < retryX + retryW
                    && mouseY >= btnY && mouseY < btnY + btnH;
            drawButton(g, retryX, btnY, retryW, btnH, rHover,
                    "Retry", COL_ACCENT, 0xFF2A1A00);

            int closeW = 100;
            int closeX = cx + 5;
            boolean cHover = mouseX >= closeX && mouseX < closeX + closeW
                    && mouseY >= btnY && mouseY < btnY + btnH;
            drawButton(g, closeX, btnY, closeW, btnH, cHover,
                    "Close", COL_BORDER, COL_TEXT);
        } else {
            // DOWNLOADING phase — Cancel only
            int cancelW = 100;
            int cancelX = cx - cancelW / 2;
            boolean hover = mouseX >= cancelX && mouseX < cancelX + cancelW
                    && mouseY >= btnY && mouseY < btnY + btnH;
            drawButton(g, cancelX, btnY, cancelW, btnH, hover,
                    "Cancel", COL_BORDER, COL_TEXT);
        }
    }

    private static void drawButton(GuiGraphics g, int x, int y, int w, int h,
                                    boolean hover, String text,
                                    int fillCol, int textCol) {
        int bg = hover ? brighten(fillCol, 20) : fillCol;
        g.fill(x, y, x + w, y + h, bg);
        drawBorder(g, x, y, w, h, hover ? 0xFFFFFFFF : 0x80FFFFFF);
        Font font = Minecraft.getInstance().font;
        // Centres the text vertically: a 22 px button with a 9 px line height gives an offset of
        // 6.
        g.drawCenteredString(font, text, x + w / 2, y + (h - font.lineHeight) / 2, textCol);
    }

    private static void drawBorder(GuiGraphics g, int x, int y, int w, int h, int col) {
        g.fill(x, y, x + w, y + 1, col);
        g.fill(x, y + h - 1, x + w, y + h, col);
        g.fill(x, y, x + 1, y + h, col);
        g.fill(x + w - 1, y, x + w, y + h, col);
    }

    /**
     * Scales only the alpha byte, clamped to 0–255, and keeps RGB. 0xFF at scale 0.5 gives 0x7F.
     */
    private static int mixAlpha(int argb, float scale) {
        int a = (argb >> 24) & 0xFF;
        int na = Math.min(255, Math.max(0, (int) (a * scale)));
        return (na << 24) | (argb & 0x00FFFFFF);
    }

    /**
     * Adds amt to each colour channel, clamping at 255, and keeps alpha. 0xFF2A3744 + 20 gives
     * 0xFF3E4B58.
     */
    private static int brighten(int argb, int amt) {
        int a = (argb >> 24) & 0xFF;
        int r = Math.min(255, ((argb >> 16) & 0xFF) + amt);
        int g = Math.min(255, ((argb >> 8) & 0xFF) + amt);
        int b = Math.min(255, (argb & 0xFF) + amt);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Binary units: 1536 gives "1.5 KB" and 5,242,880 gives "5.00 MB". String.format uses the
     * default locale, so the decimal mark may be a comma.
     */
    private static String humanSize(long bytes) {
        if (bytes < 1024L) return bytes + " B";
        if (bytes < 1024L * 1024L) return String.format("%.1f KB", bytes / 1024.0);
        if (bytes < 1024L * 1024L * 1024L) return String.format("%.2f MB", bytes / (1024.0 * 1024.0));
        return String.format("%.2f GB", bytes / (1024.0 * 1024.0 * 1024.0));
    }

    // ── Input ──────────────────────────────────────────────────────────────

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only left clicks are handled here.
        if (button != 0) return super.mouseClicked(mouseX, mouseY, button);
        // These layout numbers repeat the ones in render (panel at most 420 wide and 200 high,
        // buttons 22 high and 32 above the panel bottom). A change in one method must be made in
        // the other, or clicks will miss the drawn buttons.
        int cx = this.width / 2;
        int panelW = Math.min(420, this.width - 40);
        int panelH = 200;
        int panelY = this.height / 2 - panelH / 2;
        int panelX = cx - panelW / 2;
        int btnY = panelY + panelH - 32;
        int btnH = 22;

        if (phase == Phase.SUCCESS) {
            int primaryW = 180;
            int primaryX = cx - primaryW / 2 - 50;
            if (inside(mouseX, mouseY, primaryX, btnY, primaryW, btnH)) {
                openResourcePackSelectionScreen();
                return true;
            }
            int closeX = primaryX + primaryW + 10;
            if (inside(mouseX, mouseY, closeX, btnY, 80, btnH)) {
                onClose();
                return true;
            }
        } else if (phase == Phase.ERROR) {
            int retryW = 100;
            int retryX = cx - retryW - 5;
            if (inside(mouseX, mouseY, retryX, btnY, retryW, btnH)) {
                // The counters are reset before restarting so the bar begins again from zero.
                bytesDownloaded = 0;
                totalBytes = 0;
                errorText = "";
                phase = Phase.DOWNLOADING;
                startDownload();
                return true;
            }
            int closeX = cx + 5;
            if (inside(mouseX, mouseY, closeX, btnY, 100, btnH)) {
                onClose();
                return true;
            }
        } else {
            int cancelW = 100;
            int cancelX = cx - cancelW / 2;
            if (inside(mouseX, mouseY, cancelX, btnY, cancelW, btnH)) {
                // Sets the flag the download loop checks between chunks. The worker then skips
                // verification, deletes its temp file and exits without installing.
                cancelled = true;
                onClose();
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Auto-activate the newly-installed pack and return to the parent screen.
     *
     * <p>Uses {@link PackRepository#setSelected} and the options' resource
     * pack list directly instead of opening vanilla's pack selection screen.
     * Other selected packs of the same series are dropped from the selection.
     *
     * <p>ALWAYS closes the modal regardless of repository state so the
     * user is never stuck in the modal. On failure the user can use
     * Options → Resource Packs to activate the pack manually.
     */
    private void openResourcePackSelectionScreen() {
        try {
            Minecraft mc = Minecraft.getInstance();
            PackRepository repo = mc.getResourcePackRepository();
            // Re-scan from disk so the repository sees the newly-installed zip.
            repo.reload();

            // Build the new selection = existing selection PLUS the new pack
            // (which also drops anyone else of the same series).
            String seriesLower = series == null ? "" : series.toLowerCase();
            // With no installed path, nothing is added to the selection.
            String newPackZipName = installedFilePath != null
                    ? installedFilePath.getFileName().toString() : null;

            List<String> selected = new java.util.ArrayList<>();
            for (Pack p : repo.getSelectedPacks()) {
                String id = p.getId();
                String idLower = id.toLowerCase();
                // Remove older packs of the same series from the selection so
                // the one-pack-per-series rule holds globally.
                if (!seriesLower.isEmpty() && idLower.contains(seriesLower)) {
                    LOGGER.info("[Download] Removing old same-series pack from selection: {}", id);
                    continue;
                }
                // Skip the new pack here; it is added at the front below.
                if (newPackZipName != null && id.toLowerCase().contains(newPackZipName.toLowerCase())) {
                    continue;
                }
                selected.add(id);
            }

            // Find the newly-installed pack by matching the zip filename
            // (sanitized displayName + ".zip") as a substring of the pack id.
            String newPackId = null;
            // The first available pack whose id contains the zip file name wins; the match ignores
            // case.
            for (Pack p : repo.getAvailablePacks()) {
                String id = p.getId();
                if (newPackZipName != null
                        && id.toLowerCase().contains(newPackZipName.toLowerCase())) {
                    newPackId = id;
                    break;
                }
            }
            if (newPackId != null) {
                // Put it FIRST in the selection list.
                selected.add(0, newPackId);
                LOGGER.info("[Download] Auto-activating new pack: {}", newPackId);
            } else {
                LOGGER.warn("[Download] Could not find new pack '{}' in available packs — skip auto-activate",
                        newPackZipName);
            }

            // setSelected alone changes only the repository. updateResourcePacks copies the
            // selection into the options, and save writes the options to disk so the choice
            // persists.
            repo.setSelected(selected);
            mc.options.updateResourcePacks(repo);
            mc.options.save();

            LOGGER.info("[Download] Activated {} pack(s); reload triggered",
                    selected.size());
            // The resource reload is started by updateResourcePacks.
            onClose();  // Return to previous screen (whichever was open).
        } catch (Throwable t) {
            LOGGER.warn("[Download] Auto-activate failed: {}", t.getMessage(), t);
            // Fallback to normal close — user still sees the screen they entered from.
            onClose();
        }
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // 256 is GLFW's escape key. ESC is swallowed during a download, so it neither closes nor
        // cancels; only the Cancel button stops a download.
        if (keyCode == 256) { // ESC
            if (phase != Phase.DOWNLOADING) {
                onClose();
                return true;
            }
            // Don't close during download — prevents accidental cancel.
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // In singleplayer the game keeps running behind this screen.
        return false;
    }
}
