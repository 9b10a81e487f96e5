package com.fenravan.iv.client.voice.call;

import com.fenravan.iv.client.util.BinaryHashVerifier;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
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

/**
 * Downloads the webrtc-java main jar and the native jar for this platform to a local cache dir
 * and builds a class loader over them.
 *
 * <p>Jars downloaded (Maven Central, dev/onvoid/webrtc/webrtc-java/0.10.0/):
 *
 * <ul>
 *   <li>webrtc-java-0.10.0.jar — java classes</li>
 *   <li>webrtc-java-0.10.0-&lt;classifier&gt;.jar — native libs for THIS OS/arch only</li>
 * </ul>
 */
@OnlyIn(Dist.CLIENT)
public final class WebRTCBinaryManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(WebRTCBinaryManager.class);

    public static final String WEBRTC_VERSION = "0.10.0";

    /**
     * Relative path, so the cache lives under the JVM's current working directory.
     */
    private static final Path CACHE_DIR = Path.of("voice_call_cache");

    private static final String MAVEN_BASE =
            "https://repo1.maven.org/maven2/dev/onvoid/webrtc/webrtc-java/" + WEBRTC_VERSION + "/";

    private static final String MAIN_JAR = "webrtc-java-" + WEBRTC_VERSION + ".jar";

    private static final HttpClient HTTP =
            HttpClient.newBuilder()
                    .followRedirects(HttpClient.Redirect.NEVER)
                    .connectTimeout(Duration.ofSeconds(15))
                    .build();

    /** Lazily initialized on the first successful load. */
    private static volatile ClassLoader webrtcLoader;

    private WebRTCBinaryManager() {}

    /** Returns true if current OS + architecture matches one of the supported combos. */
    public static boolean isPlatformSupported() {
        return platformClassifier() != null;
    }

    /**
     * Compute the classifier for this JVM's OS + arch. Returns null if not supported. Values
     * match webrtc-java's native-jar naming:
     *
     * <ul>
     *   <li>windows-x86_64</li>
     *   <li>linux-x86_64</li>
     *   <li>macos-x86_64</li>
     *   <li>macos-aarch64</li>
     * </ul>
     */
    public static String platformClassifier() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);

        // Both spellings of 64-bit ARM are checked because JVMs report the arch under either name.
        boolean isArm64 = arch.contains("aarch64") || arch.contains("arm64");
        // The x64 check also matches x86_64 and amd64; a 32-bit x86 JVM matches none of these and
        // gets no classifier.
        boolean isX64 = arch.contains("amd64") || arch.contains("x86_64") || arch.contains("x64");

        // Windows is tested before the others because "darwin" and similar names never contain
        // "win", while names containing "win" are taken as Windows.
        if (os.contains("win")) {
            return isX64 ? "windows-x86_64" : null;
        }
        if (os.contains("mac")) {
            return isArm64 ? "macos-aarch64" : (isX64 ? "macos-x86_64" : null);
        }
        // "nix" also matches other Unix names, but any of them on x86-64 resolves to the linux
        // native jar.
        if (os.contains("nux") || os.contains("nix")) {
            return isX64 ? "linux-x86_64" : null;
        }
        return null;
    }

    /** True if both the main jar and the classifier-matched native jar exist in the cache dir. */
    public static boolean isInstalled() {
        String classifier = platformClassifier();
        if (classifier == null) {
            return false;
        }
        Path main = CACHE_DIR.resolve(MAIN_JAR);
        Path nat = CACHE_DIR.resolve(nativeJarName(classifier));
        return Files.exists(main) && Files.exists(nat);
    }

    private static String nativeJarName(String classifier) {
        return "webrtc-java-" + WEBRTC_VERSION + "-" + classifier + ".jar";
    }

    /**
     * Ensure the main jar + native jar are present. If missing, downloads them from Maven Central
     * asynchronously.
     *
     * @return future of:
     *     <ul>
     *       <li>true = ready to load</li>
     *       <li>false = platform unsupported or download failed</li>
     *     </ul>
     */
    public static CompletableFuture<Boolean> installIfMissing() {
        if (!isPlatformSupported()) {
            LOGGER.warn(
                    "[WebRTCBinaryManager] platform {} / {} not supported by webrtc-java {}",
                    System.getProperty("os.name"),
                    System.getProperty("os.arch"),
                    WEBRTC_VERSION);
            return CompletableFuture.completedFuture(false);
        }
        if (isInstalled()) {
            LOGGER.debug("[WebRTCBinaryManager] already installed");
            return CompletableFuture.completedFuture(true);
        }
        return CompletableFuture.supplyAsync(
                () -> {
                    try {
                        Files.createDirectories(CACHE_DIR);
                        // Not null here because isPlatformSupported passed above; the platform
                        // properties are read again rather than passed in.
                        String classifier = platformClassifier();
                        // 1) Main jar (has all java classes)
                        if (!downloadIfMissing(MAIN_JAR)) {
                            return false;
                        }
                        // 2) Native jar for this platform
                        if (!downloadIfMissing(nativeJarName(classifier))) {
                            return false;
                        }
                        LOGGER.info(
                                "[WebRTCBinaryManager] install complete: main + native ({})",
                                classifier);
                        return true;
                    } catch (Exception e) {
                        LOGGER.error("[WebRTCBinaryManager] install failed: {}", e.getMessage());
                        return false;
                    }
                });
    }

    private static boolean downloadIfMissing(String jarName)
            throws IOException, InterruptedException {
        Path target = CACHE_DIR.resolve(jarName);
        // Presence alone counts as done; a file already at the target name is never re-downloaded
        // or re-verified.
        if (Files.exists(target)) {
            return true;
        }
        String url = MAVEN_BASE + jarName;
        LOGGER.info("[WebRTCBinaryManager] downloading {} → {}", url, target);
        HttpRequest req =
                HttpRequest.newBuilder(URI.create(url))
                        .timeout(Duration.ofMinutes(2))
                        .header("User-Agent", "IntelligentVillagers-VRRW/1.0")
                        .GET()
                        .build();
        HttpResponse<InputStream> resp =
                HTTP.send(req, HttpResponse.BodyHandlers.ofInputStream());
        // Only 200 is accepted; the unread body is not copied anywhere, so nothing is written for
        // error responses.
        if (resp.statusCode() != 200) {
            LOGGER.error("[WebRTCBinaryManager] HTTP {} for {}", resp.statusCode(), url);
            return false;
        }
        // Bytes go to a sibling .tmp file first so a failed or refused download never leaves a
        // file under the final name, which downloadIfMissing and isInstalled would treat as
        // installed.
        Path tmp = target.resolveSibling(jarName + ".tmp");
        try (InputStream in = resp.body()) {
            Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
        }
        // Verify the downloaded file's hash before installing; refuse install if it isn't safe.
        BinaryHashVerifier.Result hashResult =
                BinaryHashVerifier.verify("webrtc-maven-" + jarName, tmp, CACHE_DIR);
        // A refused hash leaves no jar behind, so the next installIfMissing call downloads it
        // again rather than reusing the rejected bytes.
        if (!BinaryHashVerifier.isSafeToInstall(hashResult)) {
            LOGGER.error(
                    "[WebRTCBinaryManager] REFUSING install of {} — hash verify {}",
                    jarName,
                    hashResult);
            try {
                java.nio.file.Files.deleteIfExists(tmp);
            } catch (Exception cleanup) {
                /* best-effort cleanup */
            }
            return false;
        }
        // ATOMIC_MOVE means the target either appears complete or not at all, so isInstalled,
        // which only checks existence, never sees a half-written jar; on a file system that cannot
        // move atomically this throws and the install reports false.
        Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        LOGGER.info(
                "[WebRTCBinaryManager] saved {} ({} bytes, hash-verify={})",
                jarName,
                Files.size(target),
                hashResult);
        return true;
    }

    /**
     * Build (or return cached) URLClassLoader pointed at the downloaded main + native jars, with
     * {@code WebRTCBinaryManager.class.getClassLoader()} as parent.
     *
     * <p>Returns {@code null} if the jars are not installed yet or the loader could not be built.
     */
    public static ClassLoader ensureLoaded() {
        // The field is volatile but the check and assignment are not locked, so two first callers
        // can each build a URLClassLoader; whichever assignment lands last is kept.
        if (webrtcLoader != null) {
            return webrtcLoader;
        }
        // A null return is not cached, so later calls retry once the jars are installed.
        if (!isInstalled()) {
            LOGGER.debug("[WebRTCBinaryManager] ensureLoaded: not installed");
            return null;
        }
        try {
            String classifier = platformClassifier();
            Path main = CACHE_DIR.resolve(MAIN_JAR);
            Path nat = CACHE_DIR.resolve(nativeJarName(classifier));
            URL[] urls = {main.toUri().toURL(), nat.toUri().toURL()};
            ClassLoader parent = WebRTCBinaryManager.class.getClassLoader();
            // The parent is this class's loader, so classes it already sees take precedence under
            // normal parent-first delegation.
            webrtcLoader = new URLClassLoader(urls, parent);
            LOGGER.info("[WebRTCBinaryManager] class loader built (main + {} native)", classifier);
            return webrtcLoader;
        } catch (Exception e) {
            LOGGER.error("[WebRTCBinaryManager] ensureLoaded failed: {}", e.getMessage());
            return null;
        }
    }
}
