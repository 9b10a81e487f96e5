/*
 * Downloads a Windows installer into the system temp directory, checks its Authenticode signature
 * through PowerShell, then runs it, reporting progress to one static listener. downloadAndInstall
 * runs the steps in order: the download (progress 0 to 80), a SHA-256 digest that is only logged,
 * then the signature check, which must pass before anything is executed. After that it runs the
 * installer process with a five-minute wait. Success ends with onComplete and any exception with
 * onFailed plus a wrapped rethrow, and the temp file is deleted either way. All state is static,
 * and the whole sequence blocks the calling thread.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.IntelligentVillagers;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Ollama Download and Auto-Install Manager
 * Downloads Ollama installer from official website and runs installation automatically
 */
public class OllamaDownloadManager {

    /**
     * Used by both the HEAD size probe and the real download.
     */
    private static final String OLLAMA_INSTALLER_URL = "https://ollama.com/download/OllamaSetup.exe";
    private static final String OLLAMA_DOWNLOAD_URL = "https://ollama.com/download/windows";
    private static final String INSTALLER_FILE_NAME = "OllamaSetup.exe";
    /**
     * Applies only to waiting for the installer process; the signature check has its own 30-second
     * limit.
     */
    private static final long TIMEOUT_SECONDS = 300; // 5 minutes for installation

    // Listener for download progress
    private static volatile DownloadListener downloadListener = null;

    /**
     * Add a download progress listener
     */
    public static void setDownloadListener(DownloadListener listener) {
        // Only one listener is held, and setting a new one replaces the old. Because the field is
        // volatile, a listener set on one thread is visible to a download running on another.
        downloadListener = listener;
    }

    /**
     * Remove the download listener
     */
    public static void removeDownloadListener() {
        downloadListener = null;
    }

    /**
     * Downloads the Ollama installer and runs it automatically
     */
    public static void downloadAndInstall() throws Exception {
        // Declared outside the try so the finally block can still delete the file when the
        // download throws.
        Path installerPath = null;

        try {
            String tempDir = System.getProperty("java.io.tmpdir");
            // A fixed name in the temp directory, so each run writes over the same file.
            installerPath = Paths.get(tempDir, INSTALLER_FILE_NAME);

            IntelligentVillagers.LOGGER.info("[Ollama Download] ========================================");
            IntelligentVillagers.LOGGER.info("[Ollama Download] Starting automatic Ollama installation...");
            IntelligentVillagers.LOGGER.info("[Ollama Download] ========================================");

            notifyStatus("Ollama wird heruntergeladen...");
            notifyProgress(0.0f);

            // Step 1: Download the installer from the official website (80%).
            downloadOllamaInstaller(installerPath);

            // Step 2: SHA-256 compute (logged only) + Authenticode signature check.
            // The signature is verified BEFORE running the installer; if it fails, nothing is run.
            try {
                // A digest failure is logged and ignored; only the signature check below can stop
                // the install.
                String sha = computeSha256(installerPath);
                IntelligentVillagers.LOGGER.info("[Ollama Download] SHA-256: {}", sha);
            } catch (Exception shaErr) {
                IntelligentVillagers.LOGGER.warn("[Ollama Download] SHA-256 compute failed: {}", shaErr.getMessage());
            }

            notifyStatus("Pruefe Signatur...");
            notifyProgress(78.0f);

            // Any failed result ends here with a SecurityException, which the outer catch wraps
            // and reports. That covers a non-Windows system, a missing file, a timeout, a
            // non-valid status or a signer without Ollama in its subject.
            SignatureCheckResult sigCheck = verifyAuthenticodeSignature(installerPath);
            if (!sigCheck.valid) {
                // Clean up the unverified file immediately
                try { Files.deleteIfExists(installerPath); } catch (Exception ignore) {}
                // reason is set on every failed result built below, so this fallback only guards
                // against a null.
                String reason = (sigCheck.reason != null) ? sigCheck.reason : "unknown";
                IntelligentVillagers.LOGGER.error("[Ollama Download] Signature check FAILED: {}", reason);
                throw new SecurityException("Ollama installer signature invalid: " + reason
                        + ". Installation aborted for your safety. Install manually from https://ollama.com/download");
            }
            IntelligentVillagers.LOGGER.info("[Ollama Download] Authenticode signature OK, signer: {}",
                    sigCheck.signerSubject);

            notifyStatus("Installer wird gestartet...");
            notifyProgress(80.0f);

            // Step 3: Run the installer.
            runOllamaInstaller(installerPath);

            notifyStatus("Aufräumen...");
            notifyProgress(95.0f);

            IntelligentVillagers.LOGGER.info("[Ollama Download] ✓ Ollama installation completed successfully!");
            IntelligentVillagers.LOGGER.info("[Ollama Download] ========================================");

            // Progress jumps from 80 to 95 and then 100; nothing is reported while the installer
            // runs.
            notifyProgress(100.0f);
            notifyComplete();

        } catch (Exception e) {
            IntelligentVillagers.LOGGER.error("[Ollama Download] ✗ Installation failed: " + e.getMessage());
            notifyFailed(e.getMessage());
            // The cause is kept, so the caller gets both the prefixed message and the original
            // exception.
            throw new Exception("Ollama installation failed: " + e.getMessage(), e);
        } finally {
            // Remove the downloaded installer
            if (installerPath != null) {
                try {
                    // Runs after success and failure alike; a deletion error is swallowed so it
                    // cannot replace the real outcome.
                    Files.deleteIfExists(installerPath);
                } catch (Exception ignore) {}
            }
        }
    }

    private static void notifyProgress(float progress) {
        // Each notifier does nothing while no listener is set.
        if (downloadListener != null) downloadListener.onProgressChanged(progress);
    }

    private static void notifyStatus(String status) {
        if (downloadListener != null) downloadListener.onStatusChanged(status);
    }

    private static void notifyComplete() {
        if (downloadListener != null) downloadListener.onComplete();
    }

    private static void notifyFailed(String error) {
        if (downloadListener != null) downloadListener.onFailed(error);
    }

    /**
     * Get the file size from the server without downloading
     */
    private static long getRemoteFileSize() throws IOException {
        // Returns -1 when the status is not 200, and the caller then downloads without percentage
        // updates.
        HttpURLConnection connection = null;
        try {
            URL url = URI.create(OLLAMA_INSTALLER_URL).toURL();
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36");
            connection.setInstanceFollowRedirects(true);

            // getResponseCode reports the response after any redirect HttpURLConnection followed.
            int responseCode = connection.getResponseCode();
            if (responseCode != 200) {
                return -1L;
            }

            // This can also be -1 when the server sends no Content-Length; the caller treats any
            // value of 0 or less as an unknown size.
            return connection.getContentLengthLong();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Downloads the Ollama installer from the official website with progress reporting
     */
    private static void downloadOllamaInstaller(Path destination) throws IOException {
        IntelligentVillagers.LOGGER.info("[Ollama Download] Downloading from: {}", OLLAMA_INSTALLER_URL);

        // Try to get file size first
        long fileSize = getRemoteFileSize();
        if (fileSize > 0) {
            // Example: 104857600 bytes is over 1 MiB and logs "100.0 MB", while 512000 bytes logs
            // "500.0 KB".
            String sizeStr = fileSize > 1024 * 1024
                ? String.format("%.1f MB", fileSize / (1024.0 * 1024.0))
                : String.format("%.1f KB", fileSize / 1024.0);
            IntelligentVillagers.LOGGER.info("[Ollama Download] File size: {}", sizeStr);
        }

        notifyStatus("Ollama wird heruntergeladen...");

        HttpURLConnection connection = null;
        try {
            URL url = URI.create(OLLAMA_INSTALLER_URL).toURL();
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36");
            connection.setInstanceFollowRedirects(true);

            int responseCode = connection.getResponseCode();
            // Besides 200, the codes 301, 302 and 303 are let through to the read below. Any other
            // code stops the download with an IOException carrying the status line.
            if (responseCode != 200 && responseCode != 301 && responseCode != 302 && responseCode != 303) {
                String errorMsg = String.format("HTTP Error %d: %s", responseCode, connection.getResponseMessage());
                IntelligentVillagers.LOGGER.error("[Ollama Download] Download failed: {}", errorMsg);
                throw new IOException(errorMsg);
            }

            try (InputStream in = connection.getInputStream();
                 FileOutputStream fos = new FileOutputStream(destination.toFile())) {

                byte[] buffer = new byte[8192];
                long totalRead = 0;
                int bytesRead;
                // Starting at 0 means the 0% mark is never reported, and each later multiple of 5
                // is reported at most once.
                int lastReportedPercent = 0;

                while ((bytesRead = in.read(buffer)) != -1) {
                    fos.write(buffer, 0, bytesRead);
                    totalRead += bytesRead;

                    if (fileSize > 0) {
                        // percentComplete decides when to report, and progress scales the same
                        // ratio into the 0 to 80 band. Example: 40 MB of 100 MB gives
                        // percentComplete 40 and progress 32.0.
                        int percentComplete = (int) ((totalRead * 100.0f) / fileSize);
                        float progress = (totalRead * 80.0f) / fileSize; // Max 80% for download

                        // Truncation makes many reads share one percentComplete value; this test
                        // reports only on the first read that reaches each multiple of 5. A read
                        // that jumps past a multiple skips it.
                        if (percentComplete % 5 == 0 && percentComplete != lastReportedPercent) {
                            // The cap holds progress at 80 if more bytes arrive than the
                            // advertised size.
                            notifyProgress(Math.min(80.0f, progress));
                            notifyStatus(String.format("Ollama wird heruntergeladen: %.0f MB / %.0f MB (%.0f%%)",
                                totalRead / (1024.0f * 1024.0f),
                                fileSize / (1024.0f * 1024.0f),
                                (totalRead * 100.0f / fileSize)));
                            lastReportedPercent = percentComplete;
                        }
                    }
                }

                IntelligentVillagers.LOGGER.info("[Ollama Download] ✓ Download complete!");
                notifyStatus("Download abgeschlossen. Installer wird ausgeführt...");
            }
        } catch (IOException e) {
            IntelligentVillagers.LOGGER.error("[Ollama Download] Download failed: {}", e.getMessage());
            throw e;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Runs the Ollama installer and waits for completion
     */
    private static void runOllamaInstaller(Path installerPath) throws Exception {
        IntelligentVillagers.LOGGER.info("[Ollama Download] Starting installer: {}", installerPath);

        try {
            if (!Files.exists(installerPath)) {
                throw new FileNotFoundException("Installer not found at: " + installerPath);
            }

            // Start the installer process
            ProcessBuilder pb = new ProcessBuilder(installerPath.toString());
            // Merging stderr into stdout leaves a single stream to read for the log below.
            pb.redirectErrorStream(true);

            Process process = pb.start();

            // Wait for installation to complete (with timeout)
            boolean finished = process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS);

            if (!finished) {
                process.destroy();
                throw new TimeoutException("Installer took too long (> 5 minutes)");
            }

            int exitCode = process.exitValue();
            // A non-zero exit is only logged along with the installer's output, so
            // downloadAndInstall still goes on to report completion.
            if (exitCode != 0) {
                // Capture any error output
                StringBuilder errorOutput = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()))) {

                    String line;
                    while ((line = reader.readLine()) != null) {
                        errorOutput.append(line).append("\n");
                    }
                }

                IntelligentVillagers.LOGGER.warn("[Ollama Download] Installer output: {}", errorOutput.toString());
                IntelligentVillagers.LOGGER.warn("[Ollama Download] ⚠️ Installer exited with code: {}", exitCode);
                // Don't throw exception - installer might still have succeeded
            } else {
                IntelligentVillagers.LOGGER.info("[Ollama Download] ✓ Installer completed successfully!");
            }

        } catch (Exception e) {
            IntelligentVillagers.LOGGER.error("[Ollama Download] Failed to run installer: {}", e.getMessage());
            // downloadAndInstall wraps this exception again, so the final message carries both
            // prefixes.
            throw new Exception("Failed to run Ollama installer: " + e.getMessage(), e);
        }
    }

    // ============================================================
    // Security: SHA256 audit + Authenticode signature verification
    // ============================================================

    /** Result of an Authenticode signature check.
     *  - valid: true only when Get-AuthenticodeSignature status=Valid AND signer is Ollama.
     *  - signerSubject: full Subject string from the signer cert (may be empty on failure).
     *  - reason: human-readable reason when valid=false (null otherwise). */
    private static final class SignatureCheckResult {
        final boolean valid;
        final String signerSubject;
        final String reason;
        /**
         * valid is true only on the last return in verifyAuthenticodeSignature; every other path
         * sets it false with a reason.
         */
        SignatureCheckResult(boolean valid, String signerSubject, String reason) {
            this.valid = valid;
            this.signerSubject = signerSubject;
            this.reason = reason;
        }
    }

    /**
     * Verify the Authenticode signature of the downloaded installer via PowerShell.
     *
     * Trust policy:
     *   1) Get-AuthenticodeSignature.Status == Valid.
     *   2) SignerCertificate.Subject contains "Ollama" (case-insensitive).
     *
     * Any failure here aborts the installer launch.
     * The file path is passed via single-quoted -LiteralPath so spaces and globs are safe.
     */
    private static SignatureCheckResult verifyAuthenticodeSignature(Path exePath) {
        // Any os.name containing "win" counts as Windows; a missing property becomes "" and fails
        // the check.
        String os = System.getProperty("os.name", "").toLowerCase();
        if (!os.contains("win")) {
            // Auto-install is Windows-only; refuse on other OSes instead of silently passing.
            return new SignatureCheckResult(false, "", "auto-install is Windows-only");
        }
        if (!Files.exists(exePath)) {
            return new SignatureCheckResult(false, "", "file not found");
        }

        try {
            // Escape single quotes in the path for PowerShell single-quoted string literal.
            String quoted = exePath.toString().replace("'", "''");
            // Produces one line "Status|Subject" so we can parse reliably.
            String cmd = "$s = Get-AuthenticodeSignature -LiteralPath '" + quoted + "'; "
                       + "\"$($s.Status)|$($s.SignerCertificate.Subject)\"";

            ProcessBuilder pb = new ProcessBuilder(
                "powershell.exe",
                "-NoProfile", "-NonInteractive",
                "-Command", cmd
            );
            // PowerShell error text is merged into the output, so it can end up as the parsed
            // status and appear in the failure reason.
            pb.redirectErrorStream(true);
            Process p = pb.start();

            StringBuilder out = new StringBuilder();
            // Output is read to end of stream before waitFor is called, so the 30-second limit
            // only starts once PowerShell has closed its output.
            try (BufferedReader rd = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String line;
                while ((line = rd.readLine()) != null) out.append(line).append('\n');
            }
            boolean finished = p.waitFor(30, TimeUnit.SECONDS);
            if (!finished) {
                // The forcible kill is used here, unlike the installer's plain destroy.
                p.destroyForcibly();
                return new SignatureCheckResult(false, "", "PowerShell signature check timed out");
            }

            String raw = out.toString().trim();
            int pipe = raw.indexOf('|');
            // Example: "Valid|CN=X" gives status "Valid" and subject "CN=X". Output with no pipe,
            // or with a pipe as its first character, is taken whole as the status, with an empty
            // subject.
            String status = (pipe > 0) ? raw.substring(0, pipe).trim() : raw.trim();
            String subject = (pipe > 0) ? raw.substring(pipe + 1).trim() : "";

            // The comparison ignores case; any other status, such as NotSigned or HashMismatch,
            // rejects the file and keeps the subject for the log.
            if (!"Valid".equalsIgnoreCase(status)) {
                return new SignatureCheckResult(false, subject, "Authenticode status=" + status);
            }

            // Signer subject must reference Ollama (case-insensitive substring match).
            String subLower = subject.toLowerCase();
            // A substring test on the lowercased subject, so any subject containing "ollama" in
            // any case passes.
            if (!subLower.contains("ollama")) {
                return new SignatureCheckResult(false, subject,
                    "signer is not Ollama (subject: " + subject + ")");
            }

            return new SignatureCheckResult(true, subject, null);

        } catch (Exception e) {
            // Any exception, such as powershell.exe failing to start or an interrupt during
            // waitFor, becomes a failed result rather than being thrown.
            return new SignatureCheckResult(false, "", "signature check error: " + e.getMessage());
        }
    }

    /**
     * Compute SHA-256 of the file for logging. Not used as a hard gate — the Authenticode
     * check is the trust anchor.
     */
    private static String computeSha256(Path file) throws Exception {
        // Reads the file in 64 KB chunks, so it never has to fit in memory.
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
        }
        byte[] dig = md.digest();
        StringBuilder sb = new StringBuilder(dig.length * 2);
        // Each byte is masked to 0–255 and printed as two lowercase hex digits, so the 32-byte
        // digest becomes 64 characters.
        for (byte b : dig) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    /**
     * Checks if Ollama is already installed
     */
    public static boolean isOllamaInstalled() {
        try {
            // Runs the where command through cmd, which exits with 0 only when it finds a match on
            // PATH; this needs Windows, and any failure to start returns false.
            ProcessBuilder pb = new ProcessBuilder("cmd", "/c", "where ollama");
            Process process = pb.start();
            // waitFor has no timeout here; an interrupt lands in the catch and also gives false.
            int exitCode = process.waitFor();
            return exitCode == 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Interface for download progress listeners
     */
    public interface DownloadListener {
        /**
         * Receives values from 0 to 100 in this order: the download maps onto 0 to 80, then 78,
         * 80, 95 and 100 follow. Every callback runs on the thread that called downloadAndInstall.
         */
        void onProgressChanged(float progress);
        void onStatusChanged(String status);
        void onComplete();
        void onFailed(String error);
    }
}
