package com.fenravan.iv.client.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side binary integrity check for auto-downloaded artifacts.
 *
 * <p>Callers download the file to a temp location, call {@link #verify}, and
 * install only when the returned {@link Result} is safe ({@link #isSafeToInstall}).
 */
public final class BinaryHashVerifier {

    private static final Logger LOGGER = LoggerFactory.getLogger(BinaryHashVerifier.class);

    /**
     * Pinned SHA-256 hashes bundled with the client.
     */
    private static final Map<String, String> PINNED_HASHES = new HashMap<>();
    static {
        // webrtc-java jar (core)
        PINNED_HASHES.put("webrtc-maven-webrtc-java-0.10.0.jar",
                "7e764ba5780e7278a4fb41e70584a305c8de2da09b05bb7388038bc20372e259");
        // webrtc-java windows native
        PINNED_HASHES.put("webrtc-maven-webrtc-java-0.10.0-windows-x86_64.jar",
                "5fed85584fac9c6519c25eb9a0cd4f0d31f358c5624bef270ae03e7e9e5310b8");
        // Whisper Windows bundle
        PINNED_HASHES.put("whisper-windows-v1.8.4",
                "74f973345cb52ef5ba3ec9e7e7af8e48cc8c71722d1528603b80588a11f82e3e");
        // Piper Windows bundle
        PINNED_HASHES.put("piper-windows-amd64-zip",
                "f3c58906402b24f3a96d92145f58acba6d86c9b5db896d207f78dc80811efcea");
    }

    // -----------------------------------------------------------------
    // Remote manifest: hash pins returned by the backend's /binaryHashes
    // endpoint. Entries in PINNED_HASHES take precedence; a hash in this map
    // is used only for keys with no bundled pin. Empty map = local pins only.
    // Refreshes are rate-limited once a manifest has been loaded.
    // -----------------------------------------------------------------
    private static final Map<String, String> REMOTE_PINS = new HashMap<>();
    /**
     * Starts at 0 so the first call is never rate-limited. It is set only after a manifest parses,
     * so failed fetches do not start the hour window.
     */
    private static volatile long lastRemoteFetchAt = 0L;
    /**
     * 60 * 60 * 1000 = 3,600,000 ms.
     */
    private static final long REMOTE_REFRESH_MS = 60L * 60L * 1000L; // 1 hour

    /**
     * Fetch the hash manifest from {@code {baseUrl}/binaryHashes} and replace
     * {@link #REMOTE_PINS} with it. Safe to call repeatedly: once pins are loaded,
     * at most one request per hour is made, and any failure is logged and keeps
     * the current pins.
     */
    public static void refreshFromBackend(String baseUrl) {
        if (baseUrl == null || baseUrl.isEmpty()) return;
        long now = System.currentTimeMillis();
        // The hour limit holds only while REMOTE_PINS is non-empty. With no remote pins, every
        // call fetches again.
        if (now - lastRemoteFetchAt < REMOTE_REFRESH_MS && !REMOTE_PINS.isEmpty()) return;
        try {
            // Redirects are refused, so the manifest comes only from baseUrl. A 3xx response then
            // fails the status check below.
            HttpClient http = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(10))
                    .followRedirects(HttpClient.Redirect.NEVER)
                    .build();
            HttpRequest req = HttpRequest.newBuilder(
                    URI.create(baseUrl + "/binaryHashes"))
                    .timeout(Duration.ofSeconds(15))
                    .header("Accept", "application/json")
                    .GET().build();
            HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());
            if (resp.statusCode() < 200 || resp.statusCode() >= 300) {
                LOGGER.warn("[BinaryHashVerifier] manifest fetch HTTP {}", resp.statusCode());
                return;
            }
            // Tiny hand JSON parse: extract the "hashes" object, then each
            // `"key": "sha"` pair.
            String body = resp.body();
            // A 200,000-character cap bounds the parse work. A larger or null body keeps the
            // current pins.
            if (body == null || body.length() > 200_000) {
                LOGGER.warn("[BinaryHashVerifier] manifest body unexpectedly large/null");
                return;
            }
            int startIdx = body.indexOf("\"hashes\"");
            if (startIdx < 0) return;
            // The slice ends at the first '}' after the opening brace, so entries must form a flat
            // object of string values.
            int braceOpen = body.indexOf('{', startIdx);
            int braceClose = body.indexOf('}', braceOpen);
            if (braceOpen < 0 || braceClose < 0) return;
            String hashesObj = body.substring(braceOpen + 1, braceClose);
            // Keys may use only letters, digits, '_', '.' and '-'. Values must be exactly 64
            // lowercase hex characters. Pairs that don't match are skipped without failing the
            // whole manifest.
            Pattern entryRx = Pattern.compile(
                    "\"([A-Za-z0-9_.\\-]+)\"\\s*:\\s*\"([0-9a-f]{64})\"");
            Matcher m = entryRx.matcher(hashesObj);
            Map<String, String> next = new HashMap<>();
            while (m.find()) {
                next.put(m.group(1), m.group(2).toLowerCase());
            }
            // Clear and refill under the lock lookupPin uses, so a lookup never sees a
            // half-replaced map. A present but empty "hashes" object clears every remote pin.
            synchronized (REMOTE_PINS) {
                REMOTE_PINS.clear();
                REMOTE_PINS.putAll(next);
            }
            lastRemoteFetchAt = now;
            LOGGER.info("[BinaryHashVerifier] manifest refreshed from backend ({} pins)", next.size());
        } catch (Exception e) {
            LOGGER.warn("[BinaryHashVerifier] refreshFromBackend failed: {}", e.getMessage());
        }
    }

    /** Returns the local pin where present, else the remote pin, else null. */
    private static String lookupPin(String key) {
        String local = PINNED_HASHES.get(key);
        // An empty local pin counts as absent and falls through to the remote map.
        if (local != null && !local.isEmpty()) return local;
        synchronized (REMOTE_PINS) {
            return REMOTE_PINS.get(key);
        }
    }

    private BinaryHashVerifier() {}

    public enum Result {
        PINNED_OK,
        PINNED_MISMATCH,
        TOFU_FIRST,
        /** No pin and first use not allowed - install refused. */
        TOFU_MISSING_PIN,
        TOFU_MATCH,
        TOFU_MISMATCH,
        HASH_FAIL
    }

    /**
     * Verify the SHA-256 of {@code tempFile} against {@code key}'s pinned hash.
     * Falls back to TOFU whenever no pin exists:
     * <ul>
     *   <li>unpinned, no {@code tofuDir} → accept {@link Result#TOFU_FIRST}
     *       if first use is allowed, else {@link Result#TOFU_MISSING_PIN};</li>
     *   <li>unpinned, no TOFU sidecar on disk + {@code tofuDir} supplied →
     *       persist {@code tofuDir/{key}.sha256} and return
     *       {@link Result#TOFU_FIRST} if first use is allowed, else
     *       {@link Result#TOFU_MISSING_PIN};</li>
     *   <li>unpinned with an existing TOFU sidecar → compare to stored;
     *       match → {@link Result#TOFU_MATCH}, else
     *       {@link Result#TOFU_MISMATCH}.</li>
     * </ul>
     * The temp file is deleted on a mismatch or a refused first use.
     * Only {@link Result#PINNED_OK} is safe to install.
     */
    public static Result verify(String key, Path tempFile, Path tofuDir) {
        String actual;
        try {
            // The hash is computed once, before any branch, so every comparison uses the same
            // value. A failure here returns HASH_FAIL and leaves the temp file in place.
            actual = sha256Hex(tempFile);
        } catch (IOException | NoSuchAlgorithmException e) {
            LOGGER.warn("[BinaryHashVerifier] hash-compute failed for {}: {}", tempFile, e.getMessage());
            return Result.HASH_FAIL;
        }

        String pinned = lookupPin(key);
        if (pinned != null && !pinned.isEmpty()) {
            // actual is always lowercase hex; ignoring case also accepts pins written in
            // uppercase.
            if (actual.equalsIgnoreCase(pinned)) {
                // Logs only the first 12 of the 64 hex characters.
                LOGGER.info("[BinaryHashVerifier] PINNED ok — {} ({}...)", key, actual.substring(0, 12));
                return Result.PINNED_OK;
            }
            LOGGER.error("[BinaryHashVerifier] PINNED MISMATCH — {} expected {} got {}", key, pinned, actual);
            tryDelete(tempFile);
            return Result.PINNED_MISMATCH;
        }

        // Unpinned. tofuDir=null means the caller cannot keep state.
        if (tofuDir == null) {
            if (!allowUnauthenticatedFirstUse()) {
                LOGGER.error("[BinaryHashVerifier] missing pin and no TOFU dir - refusing first-use install for {}", key);
                tryDelete(tempFile);
                return Result.TOFU_MISSING_PIN;
            }
            LOGGER.info("[BinaryHashVerifier] no pin + no TOFU dir — accepting {} ({}...)", key, actual.substring(0, 12));
            return Result.TOFU_FIRST;
        }

        // Path separators become '_', so the sidecar name is a single segment inside tofuDir. Keys
        // that differ only in replaced characters, such as "a/b" and "a_b", share one sidecar.
        Path tofuFile = tofuDir.resolve(sanitiseKeyForFilename(key) + ".sha256");
        try {
            if (!Files.exists(tofuFile)) {
                if (!allowUnauthenticatedFirstUse()) {
                    LOGGER.error("[BinaryHashVerifier] missing pin - refusing first-use install for {}. TOFU is off (-Div.binaryVerifier.allowTofuFirstUse=false); add a pin via /_functions/setBinaryHash or drop the property to allow first use.", key);
                    tryDelete(tempFile);
                    return Result.TOFU_MISSING_PIN;
                }
                Files.createDirectories(tofuDir);
                // The sidecar holds the 64-character hex digest. It is read back with trim(), so a
                // trailing newline added by hand still matches.
                Files.writeString(tofuFile, actual);
                LOGGER.info("[BinaryHashVerifier] TOFU first-use — saved hash for {} ({}...)", key, actual.substring(0, 12));
                return Result.TOFU_FIRST;
            }
            String stored = Files.readString(tofuFile).trim();
            if (stored.equalsIgnoreCase(actual)) {
                return Result.TOFU_MATCH;
            }
            LOGGER.error("[BinaryHashVerifier] TOFU MISMATCH — {} stored {} got {} (possible compromise)",
                    key, stored, actual);
            tryDelete(tempFile);
            return Result.TOFU_MISMATCH;
        } catch (IOException e) {
            LOGGER.warn("[BinaryHashVerifier] TOFU IO error ({}): {}", tofuFile, e.getMessage());
            return Result.HASH_FAIL;
        }
    }

    /**
     * Every TOFU result, including TOFU_MATCH, is refused here.
     */
    public static boolean isSafeToInstall(Result r) {
        return r == Result.PINNED_OK;
    }

    private static boolean allowUnauthenticatedFirstUse() {
        String flag = System.getProperty("iv.binaryVerifier.allowTofuFirstUse");
        // Unset, blank or "true" (any case) allows first use. Any other value, such as "false" or
        // "no", refuses it.
        return flag == null || flag.isBlank() || Boolean.parseBoolean(flag);
    }

    private static String sha256Hex(Path file) throws IOException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
        }
        byte[] d = md.digest();
        StringBuilder sb = new StringBuilder(d.length * 2);
        // b & 0xFF keeps negative bytes to two hex digits, so 32 digest bytes give 64 characters.
        for (byte b : d) sb.append(String.format("%02x", b & 0xFF));
        return sb.toString();
    }

    private static String sanitiseKeyForFilename(String key) {
        StringBuilder sb = new StringBuilder(key.length());
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            // isLetterOrDigit also keeps non-ASCII letters and digits.
            sb.append(Character.isLetterOrDigit(c) || c == '-' || c == '_' || c == '.' ? c : '_');
        }
        return sb.toString();
    }

    private static void tryDelete(Path p) {
        // A failed delete is ignored; the caller still gets the mismatch or refusal result.
        try { Files.deleteIfExists(p); } catch (IOException ignored) { /* best-effort */ }
    }
}
