/*
 * Downloads Whisper ggml model files from Hugging Face into a "models" folder inside the binary
 * manager's cache directory, asynchronously and only when needed. A model counts as present only
 * when its file exists and is larger than 10,485,760 bytes (10 × 1024 × 1024). The fast path, the
 * post-download check and the final check all use that same strict threshold. Each download is
 * written to a uniquely named .part file and moved onto the target only after passing the checks.
 * Redirects are vetted hop by hop against a Hugging Face host allowlist, in the same way as the
 * binary manager.
 */
package com.fenravan.iv.tts;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Downloads a Whisper model (ggml format) on demand. */
@OnlyIn(Dist.CLIENT)
public final class WhisperModelManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(WhisperModelManager.class);

    /**
     * Used whenever installIfMissing receives a null or blank size, and by the default-model path
     * and check.
     */
    public static final String DEFAULT_MODEL = "base";

    private static final String HF_BASE =
        "https://huggingface.co/ggerganov/whisper.cpp/resolve/main/";

    private static final HttpClient HTTP = HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.NEVER)
        .connectTimeout(Duration.ofSeconds(15))
        .build();

    private WhisperModelManager() {}

    public static Path getModelDir() {
        return WhisperBinaryManager.getCacheDir().resolve("models");
    }

    public static Path getDefaultModelPath() {
        return getModelDir().resolve("ggml-" + DEFAULT_MODEL + ".bin");
    }

    /**
     * size is inserted verbatim: "base" gives models/ggml-base.bin.
     */
    public static Path getModelPath(String size) {
        return getModelDir().resolve("ggml-" + size + ".bin");
    }

    /**
     * A truncated or undersized file counts as absent, and any I/O error while checking also
     * yields false.
     */
    public static boolean hasDefaultModel() {
        Path p = getDefaultModelPath();
        try { return Files.exists(p) && Files.size(p) > 10_485_760L; }
        catch (Exception e) { return false; }
    }

    /** Downloads the model if missing. Returns true on success. */
    public static CompletableFuture<Boolean> installIfMissing(String size) {
        // The normalized value is copied into a final local so the lambda below can capture it.
        if (size == null || size.isBlank()) size = DEFAULT_MODEL;
        final String modelSize = size;
        Path target = getModelPath(modelSize);
        try {
            // An exception while checking the existing file is swallowed, and execution falls
            // through to a fresh download.
            if (Files.exists(target) && Files.size(target) > 10_485_760L) {
                return CompletableFuture.completedFuture(true);
            }
        } catch (Exception ignored) {}

        return CompletableFuture.supplyAsync(() -> {
            Path partial = null;
            try {
                Files.createDirectories(getModelDir());
                String url = HF_BASE + "ggml-" + modelSize + ".bin";
                LOGGER.info("[Whisper] downloading model ggml-{} from {}", modelSize, url);
                // The .part file sits in the same directory as the target, so the target path
                // never holds a half-written download.
                partial = Files.createTempFile(getModelDir(), "ggml-" + modelSize + "-", ".bin.part");
                DownloadResult resp = downloadTrusted(URI.create(url), partial, Duration.ofMinutes(30));
                // Besides the partial file, any existing file at target is removed, so an
                // undersized earlier copy does not remain.
                if (resp.statusCode() != 200) {
                    LOGGER.warn("[Whisper] model download HTTP {} — removing partial file", resp.statusCode());
                    Files.deleteIfExists(partial);
                    Files.deleteIfExists(target);
                    return false;
                }
                long bytes = Files.size(partial);
                // A body of exactly 10,485,760 bytes is rejected, matching the strict ">" used by
                // hasModel.
                if (bytes <= 10_485_760L) {
                    LOGGER.warn("[Whisper] model download too small ({} bytes, finalUri={}) - removing partial file",
                        bytes, resp.finalUri());
                    Files.deleteIfExists(partial);
                    Files.deleteIfExists(target);
                    return false;
                }
                // REPLACE_EXISTING lets an undersized leftover at target be overwritten by the
                // verified download.
                Files.move(partial, target, StandardCopyOption.REPLACE_EXISTING);
                LOGGER.info("[Whisper] model ggml-{} installed at {} ({} bytes)",
                    modelSize, target, Files.size(target));
                // The result comes from re-reading the moved file, not from the download status
                // alone.
                return hasModel(modelSize);
            } catch (Exception e) {
                LOGGER.warn("[Whisper] model install failed: {}", e.getMessage());
                // Only the .part file is cleaned up here. Errors while deleting it are ignored, so
                // the future still completes with false.
                if (partial != null) {
                    try { Files.deleteIfExists(partial); } catch (IOException ignored) {}
                }
                return false;
            }
        });
    }

    private static boolean hasModel(String size) {
        Path p = getModelPath(size);
        try { return Files.exists(p) && Files.size(p) > 10_485_760L; }
        catch (Exception e) { return false; }
    }

    private record DownloadResult(int statusCode, URI finalUri) {}

    private static DownloadResult downloadTrusted(URI initial, Path target, Duration timeout)
            throws IOException, InterruptedException {
        URI current = initial;
        // The counter runs from 0 to 6, allowing up to seven requests, which is one more hop than
        // the binary manager allows.
        for (int redirects = 0; redirects <= 6; redirects++) {
            if (!isTrustedWhisperModelUri(current)) {
                throw new IOException("untrusted Whisper model download host: " + current);
            }
            HttpRequest req = HttpRequest.newBuilder(current)
                .timeout(timeout)
                .header("User-Agent", "IntelligentVillagers-VRRW/1.0")
                .GET()
                .build();
            HttpResponse<InputStream> resp = HTTP.send(req, HttpResponse.BodyHandlers.ofInputStream());
            int status = resp.statusCode();
            try (InputStream body = resp.body()) {
                if (status == 200) {
                    Files.copy(body, target, StandardCopyOption.REPLACE_EXISTING);
                    return new DownloadResult(status, current);
                }
                if (!isRedirect(status)) {
                    return new DownloadResult(status, current);
                }
                String location = resp.headers().firstValue("Location").orElse("");
                if (location.isBlank()) {
                    return new DownloadResult(status, current);
                }
                URI next = current.resolve(location);
                LOGGER.info("[Whisper] trusted model redirect {} -> {}", hostForLog(current), hostForLog(next));
                current = next;
            }
        }
        throw new IOException("too many redirects while downloading Whisper model");
    }

    private static boolean isRedirect(int status) {
        return status == 301 || status == 302 || status == 303 || status == 307 || status == 308;
    }

    /**
     * The scheme must be https. Accepted hosts are huggingface.co and any subdomain of it (for
     * example cdn-lfs.huggingface.co), plus any host ending in ".hf.co"; anything else throws in
     * downloadTrusted.
     */
    private static boolean isTrustedWhisperModelUri(URI uri) {
        if (uri == null || !"https".equalsIgnoreCase(uri.getScheme())) return false;
        String host = uri.getHost();
        if (host == null) return false;
        host = host.toLowerCase(Locale.ROOT);
        return host.equals("huggingface.co")
            || host.endsWith(".huggingface.co")
            || host.equals("cdn-lfs.huggingface.co")
            || host.equals("cas-bridge.xethub.hf.co")
            || host.endsWith(".hf.co");
    }

    private static String hostForLog(URI uri) {
        String host = uri == null ? "" : uri.getHost();
        return host == null ? "" : host;
    }
}
