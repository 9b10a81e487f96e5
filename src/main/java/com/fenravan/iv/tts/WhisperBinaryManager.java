/*
 * Makes sure a whisper-cli executable is available to the client. It first looks for the binary in
 * a cache folder under the game directory, then on PATH. On Windows, a missing binary triggers an
 * asynchronous download of a pinned release zip, a hash check, and extraction of its files flat
 * into that cache. Non-Windows platforms never download anything and rely only on PATH. Downloads
 * follow redirects by hand, so every hop must pass the https host allowlist before any request is
 * sent to it.
 */
package com.fenravan.iv.tts;

import com.fenravan.iv.client.util.BinaryHashVerifier;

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
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@OnlyIn(Dist.CLIENT)
public final class WhisperBinaryManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(WhisperBinaryManager.class);

    /** Pinned GitHub release. */
    public static final String WHISPER_VERSION = "v1.8.4";
    /** Windows x64 prebuilt. Other platforms: whisper-cli is expected on PATH. */
    private static final String WINDOWS_ZIP = "whisper-bin-x64.zip";

    /**
     * Automatic redirects are turned off so that downloadTrusted sees each 3xx response and can
     * vet the next host before following it. The connect timeout here is separate from the
     * per-request timeout passed into downloadTrusted.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.NEVER)
        .connectTimeout(Duration.ofSeconds(15))
        .build();

    private WhisperBinaryManager() {}

    /** Returns {@code <gameDir>/whisper_cache/}. */
    public static Path getCacheDir() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("whisper_cache");
    }

    /** Returns the full path to the whisper-cli binary (platform-appropriate). */
    public static Path getBinaryPath() {
        Path root = getCacheDir();
        // Any os.name containing "win" counts as Windows. installIfMissing and onPath use the same
        // substring test, so all three agree on the platform and the .exe suffix.
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.contains("win")) return root.resolve("whisper-cli.exe");
        return root.resolve("whisper-cli");
    }

    /**
     * If the cached file exists, only its executable flag decides the result; PATH is consulted
     * only when no cached file exists at all.
     */
    public static boolean isBinaryInstalled() {
        Path p = getBinaryPath();
        if (!Files.exists(p)) {
            // Also accept whisper-cli on PATH.
            return onPath("whisper-cli");
        }
        return Files.isExecutable(p);
    }

    /** Downloads + extracts the whisper.cpp release if not already installed. */
    public static CompletableFuture<Boolean> installIfMissing() {
        // When the binary is already present, this returns an already-completed future; otherwise
        // supplyAsync runs the work on the default common pool.
        if (isBinaryInstalled()) return CompletableFuture.completedFuture(true);
        return CompletableFuture.supplyAsync(() -> {
            try {
                String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
                Path cache = getCacheDir();
                Files.createDirectories(cache);

                // The cache directory is still created above even though nothing is downloaded on
                // this path.
                if (!os.contains("win")) {
                    LOGGER.info("[Whisper] non-Windows platform: expecting PATH-based whisper-cli");
                    return onPath("whisper-cli");
                }

                String url = "https://github.com/ggml-org/whisper.cpp/releases/download/"
                    + WHISPER_VERSION + "/" + WINDOWS_ZIP;
                LOGGER.info("[Whisper] downloading {} → {}", url, cache);
                // The temp zip is created inside the cache directory with a unique generated name,
                // so extraction and deletion work within one folder.
                Path zipPath = Files.createTempFile(cache, "whisper-", ".zip");
                DownloadResult resp = downloadTrusted(URI.create(url), zipPath, Duration.ofMinutes(5));
                // Any final non-200 status ends the install here and removes the temp zip. This
                // includes a redirect that had no Location header.
                if (resp.statusCode() != 200) {
                    LOGGER.warn("[Whisper] download failed HTTP {} (finalUri={})", resp.statusCode(), resp.finalUri());
                    Files.deleteIfExists(zipPath);
                    return false;
                }
                LOGGER.info("[Whisper] downloaded whisper.cpp from {}", resp.finalUri());

                // Hash-verify the zip before extracting.
                try {
                    // Extraction proceeds only when isSafeToInstall accepts the verifier's result.
                    // A rejection or any exception from the verifier deletes the zip and returns
                    // false, so unverified bytes are never unpacked.
                    BinaryHashVerifier.Result r = BinaryHashVerifier.verify(
                        "whisper-windows-v1.8.4", zipPath, cache);
                    if (!BinaryHashVerifier.isSafeToInstall(r)) {
                        LOGGER.error("[Whisper] REFUSING install — hash verify {}", r);
                        Files.deleteIfExists(zipPath);
                        return false;
                    }
                    LOGGER.info("[Whisper] hash-verified: {}", r);
                } catch (Exception e) {
                    LOGGER.warn("[Whisper] hash verify error, aborting install: {}", e.getMessage());
                    Files.deleteIfExists(zipPath);
                    return false;
                }

                unzipFlat(zipPath, cache);
                Files.deleteIfExists(zipPath);

                // Mark the binary executable for the owner.
                try { getBinaryPath().toFile().setExecutable(true, true); } catch (Throwable ignored) {}
                LOGGER.info("[Whisper] install complete: {}", getBinaryPath());
                return isBinaryInstalled();
            } catch (Exception e) {
                // Exceptions raised inside the task are logged and turned into false, so this code
                // path completes the future normally instead of exceptionally.
                LOGGER.warn("[Whisper] install failed: {}", e.getMessage());
                return false;
            }
        });
    }

    /**
     * Holds the status of the last response and the URI it came from, for logging by the caller.
     */
    private record DownloadResult(int statusCode, URI finalUri) {}

    /**
     * The host check runs before every request, so an untrusted initial URI throws before any
     * network traffic. The counter runs from 0 to 5, giving at most six requests. A sixth
     * consecutive redirect ends the loop with the IOException below. A 200 response streams its
     * body into target; any other non-redirect status is returned without writing anything.
     */
    private static DownloadResult downloadTrusted(URI initial, Path target, Duration timeout)
            throws IOException, InterruptedException {
        URI current = initial;
        for (int redirects = 0; redirects <= 5; redirects++) {
            if (!isTrustedWhisperBinaryUri(current)) {
                throw new IOException("untrusted whisper.cpp download host: " + current);
            }
            HttpRequest req = HttpRequest.newBuilder(current)
                .timeout(timeout)
                .header("User-Agent", "IntelligentVillagers-VRRW/1.0")
                .GET()
                .build();
            HttpResponse<InputStream> resp = HTTP.send(req, HttpResponse.BodyHandlers.ofInputStream());
            int status = resp.statusCode();
            // The try-with-resources closes the body on every branch, including redirects, before
            // the next hop is requested.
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
                LOGGER.info("[Whisper] trusted redirect {} -> {}", hostForLog(current), hostForLog(next));
                current = next;
            }
        }
        throw new IOException("too many redirects while downloading whisper.cpp");
    }

    /**
     * Statuses such as 300 or 304 are not listed here, so they come back to the caller as a
     * failure status.
     */
    private static boolean isRedirect(int status) {
        return status == 301 || status == 302 || status == 303 || status == 307 || status == 308;
    }

    private static boolean isTrustedWhisperBinaryUri(URI uri) {
        if (uri == null || !"https".equalsIgnoreCase(uri.getScheme())) return false;
        String host = uri.getHost();
        if (host == null) return false;
        host = host.toLowerCase(Locale.ROOT);
        return host.equals("github.com")
            || host.equals("release-assets.githubusercontent.com")
            || host.equals("objects.githubusercontent.com");
    }

    /**
     * A null URI or a URI with no host yields an empty string instead of null.
     */
    private static String hostForLog(URI uri) {
        String host = uri == null ? "" : uri.getHost();
        return host == null ? "" : host;
    }

    /**
     * Pattern.quote makes the separator (";" or ":") literal for split. On Windows, ".exe" is
     * appended to the name. Entries that cannot form a Path, or that throw during the checks, are
     * skipped.
     */
    private static boolean onPath(String name) {
        String pathEnv = System.getenv("PATH");
        if (pathEnv == null || pathEnv.isEmpty()) return false;
        String sep = System.getProperty("path.separator", ":");
        String ext = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win") ? ".exe" : "";
        for (String dir : pathEnv.split(Pattern.quote(sep))) {
            try {
                Path cand = Path.of(dir, name + ext);
                if (Files.exists(cand) && Files.isExecutable(cand)) return true;
            } catch (Throwable ignored) {}
        }
        return false;
    }

    /**
     * Directory structure is discarded and every file lands directly in dest under its last path
     * segment. For example, "Release/whisper-cli.exe" becomes dest/whisper-cli.exe. Later entries
     * with the same base name overwrite earlier ones.
     */
    private static void unzipFlat(Path zip, Path dest) throws IOException {
        Path destRoot = dest.toAbsolutePath().normalize();
        try (InputStream is = Files.newInputStream(zip);
             ZipInputStream zis = new ZipInputStream(is)) {
            ZipEntry e;
            while ((e = zis.getNextEntry()) != null) {
                if (e.isDirectory()) continue;
                String name = e.getName();
                // Both separators are checked, so entry names that use backslashes are flattened
                // too.
                int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
                if (slash >= 0) name = name.substring(slash + 1);
                if (name.isEmpty()) continue;
                Path out = dest.resolve(name).toAbsolutePath().normalize();
                // After flattening, a name like ".." still resolves outside dest once normalized;
                // this check skips it.
                if (!out.startsWith(destRoot)) {
                    LOGGER.warn("[Whisper] Rejecting zip-slip attempt: {}", e.getName());
                    continue;
                }
                // ZipInputStream reports end-of-stream at the entry boundary, so this copies only
                // the current entry's bytes.
                Files.copy(zis, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
