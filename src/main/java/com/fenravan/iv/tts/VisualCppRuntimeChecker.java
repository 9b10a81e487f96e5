package com.fenravan.iv.tts;

import com.fenravan.iv.IntelligentVillagers;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

/**
 * Checks for Visual C++ Redistributable installation on Windows
 * Ensures msvcp140.dll, vcruntime140.dll, and related DLLs are available
 * Can download and install the redistributable if missing
 */
public class VisualCppRuntimeChecker {

    // Visual C++ Redistributable registry paths
    private static final String[] VC_REGISTRY_PATHS = {
        "HKLM\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\{1f0e3d16-8e2a-4d2d-8d8d-8d8d8d8d8d8d}",
        "HKLM\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\*"
    };

    // Download information
    private static final String VC_REDIST_DOWNLOAD_URL = "https://aka.ms/vs/17/release/vc_redist.x64.exe";
    private static final String VC_REDIST_FILENAME = "vc_redist.x64.exe";

    private static boolean isChecked = false;
    private static boolean isInstalled = false;

    /**
     * Check if Visual C++ Runtime is available on this Windows system
     *
     * @return true if VC++ runtime is available, false otherwise
     */
    public static synchronized boolean isVisualCppRuntimeAvailable() {
        // A negative result is cached as well. Only resetCheck() makes the next call search again.
        if (isChecked) {
            return isInstalled;
        }

        // Set before the search. checkVisualCppDlls catches its own exceptions, so one of the
        // branches below always records the result.
        isChecked = true;

        // Check if we're on Windows
        String osName = System.getProperty("os.name", "").toLowerCase();
        // Only Windows needs this runtime, so every other OS is recorded as available.
        if (!osName.contains("windows")) {
            IntelligentVillagers.LOGGER.info("[Visual C++ Runtime] Non-Windows OS detected, skipping VC++ check");
            isInstalled = true;
            return true;
        }

        IntelligentVillagers.LOGGER.info("[Visual C++ Runtime] Checking Visual C++ Redistributable installation...");

        // Check for required DLLs in system paths
        if (checkVisualCppDlls()) {
            IntelligentVillagers.LOGGER.info("[Visual C++ Runtime] ✓ Visual C++ Runtime is installed");
            isInstalled = true;
            return true;
        }

        // If not found, provide helpful error message with download link
        IntelligentVillagers.LOGGER.error("[Visual C++ Runtime] ✗ Visual C++ Redistributable NOT found");
        IntelligentVillagers.LOGGER.error("[Visual C++ Runtime] REQUIRED: Visual Studio 2022 x64 Redistributable");
        IntelligentVillagers.LOGGER.error("[Visual C++ Runtime] Download URL: {}", VC_REDIST_DOWNLOAD_URL);

        isInstalled = false;
        return false;
    }

    /**
     * Check for the Visual C++ Redistributable DLLs in the Windows system directories,
     * falling back to a Piper execution test if they are not all found
     */
    private static boolean checkVisualCppDlls() {
        try {
            // Get system paths
            String systemRoot = System.getenv("SystemRoot");
            if (systemRoot == null) {
                IntelligentVillagers.LOGGER.warn("[Visual C++ Runtime] Could not determine SystemRoot");
                // If we can't check DLLs, we'll fall back to actual execution test
                return tryExecutePiperTest();
            }

            // Paths to check for VC++ DLLs
            String[] requiredDlls = {
                "msvcp140.dll",      // Visual C++ standard library
                "vcruntime140.dll",  // Visual C++ Runtime
                "vcruntime140_1.dll" // Visual C++ Runtime (newer versions)
            };

            // A DLL found in either System32 or SysWOW64 counts. Once found, it is not looked for
            // in the later directory.
            Path[] searchPaths = {
                Paths.get(systemRoot, "System32"),
                Paths.get(systemRoot, "SysWOW64")
            };

            boolean[] foundDlls = new boolean[requiredDlls.length];

            // Check each path for the required DLLs
            for (Path searchPath : searchPaths) {
                if (Files.exists(searchPath)) {
                    for (int i = 0; i < requiredDlls.length; i++) {
                        if (!foundDlls[i]) {
                            Path dllPath = searchPath.resolve(requiredDlls[i]);
                            if (Files.exists(dllPath)) {
                                IntelligentVillagers.LOGGER.info("[Visual C++ Runtime] ✓ Found {} in {}",
                                    requiredDlls[i], searchPath.getFileName());
                                foundDlls[i] = true;
                            }
                        }
                    }
                }
            }

            // Check if all required DLLs were found
            boolean allFound = true;
            for (int i = 0; i < requiredDlls.length; i++) {
                if (!foundDlls[i]) {
                    IntelligentVillagers.LOGGER.error("[Visual C++ Runtime] ✗ Missing required DLL: {}",
                        requiredDlls[i]);
                    allFound = false;
                }
            }

            if (allFound) {
                IntelligentVillagers.LOGGER.info("[Visual C++ Runtime] ✓ All required DLLs found");
                return true;
            } else {
                IntelligentVillagers.LOGGER.warn("[Visual C++ Runtime] Not all required DLLs found in standard locations");
                // Fall back to execution test
                IntelligentVillagers.LOGGER.info("[Visual C++ Runtime] Attempting direct Piper execution as fallback test...");
                // Piper is started only when some DLL is missing, so a complete DLL set never runs
                // the binary.
                return tryExecutePiperTest();
            }

        } catch (Exception e) {
            IntelligentVillagers.LOGGER.error("[Visual C++ Runtime] Error checking system DLLs: {}", e.getMessage());
            // An exception here returns false without trying the Piper fallback.
            return false;
        }
    }

    /**
     * Try executing the Piper binary directly as final fallback test
     */
    private static boolean tryExecutePiperTest() {
        try {
            // Check if Piper binary is available
            Path piperPath = PiperBinaryManager.getPiperBinaryPath();
            // Before Piper is downloaded this yields false. Because the result is cached, the
            // runtime then counts as missing until resetCheck() is called.
            if (piperPath == null || !Files.exists(piperPath)) {
                IntelligentVillagers.LOGGER.debug("[Visual C++ Runtime] Piper binary not yet available for test");
                return false;
            }

            // Try to execute Piper with a simple version check
            IntelligentVillagers.LOGGER.debug("[Visual C++ Runtime] Testing Piper execution: {}", piperPath);

            ProcessBuilder pb = new ProcessBuilder(piperPath.toString(), "--version");
            Process process = pb.start();

            // Wait for completion with timeout
            boolean completed = process.waitFor(5, TimeUnit.SECONDS);
            int exitCode = process.exitValue();

            // Either exit code means the executable loaded and its runtime DLLs resolved, which is
            // all this test needs. The version output itself is never read.
            if (completed && (exitCode == 0 || exitCode == 1)) {
                // Exit codes 0 or 1 mean the binary could be started
                IntelligentVillagers.LOGGER.info("[Visual C++ Runtime] ✓ Piper test execution succeeded - Visual C++ Runtime is working");
                return true;
            } else if (exitCode == -1073741515 || exitCode == -1073741515) {
                // This exit code (0xC0000135) indicates a DLL not found error
                IntelligentVillagers.LOGGER.error("[Visual C++ Runtime] ✗ Piper failed with DLL_NOT_FOUND error");
                return false;
            } else {
                IntelligentVillagers.LOGGER.warn("[Visual C++ Runtime] Piper test returned exit code: {}", exitCode);
                return false;
            }

        } catch (Exception e) {
            IntelligentVillagers.LOGGER.debug("[Visual C++ Runtime] Fallback test failed: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Attempt to download and install Visual C++ Redistributable
     * Downloads the installer from Microsoft
     *
     * @return true if installation succeeded or runtime is already installed
     */
    public static boolean ensureVisualCppRuntimeInstalled() {
        // Repeated here so non-Windows systems return before touching the cached check state.
        String osName = System.getProperty("os.name", "").toLowerCase();
        if (!osName.contains("windows")) {
            return true; // Not Windows, no VC++ needed
        }

        // First check if already installed
        if (isVisualCppRuntimeAvailable()) {
            return true;
        }

        // If not available, attempt silent installation
        try {
            IntelligentVillagers.LOGGER.info("[Visual C++ Runtime] Attempting to download and install VC++ Redistributable...");

            // Create temp directory for download
            Path tempDir = Files.createTempDirectory("vc_runtime_");
            Path installerPath = tempDir.resolve(VC_REDIST_FILENAME);

            // Download installer
            IntelligentVillagers.LOGGER.info("[Visual C++ Runtime] Downloading from: {}", VC_REDIST_DOWNLOAD_URL);
            // Throws on any reply other than 200, and the catch below turns that into false.
            downloadFile(VC_REDIST_DOWNLOAD_URL, installerPath);

            if (!Files.exists(installerPath)) {
                IntelligentVillagers.LOGGER.error("[Visual C++ Runtime] Download failed - installer file not created");
                return false;
            }

            IntelligentVillagers.LOGGER.info("[Visual C++ Runtime] Installer downloaded, executing installation...");

            // Execute silent installation
            // /quiet - show no UI
            // /install - explicit install command
            ProcessBuilder pb = new ProcessBuilder(
                installerPath.toString(),
                "/quiet",
                "/install"
            );

            Process process = pb.start();
            boolean completed = process.waitFor(300, TimeUnit.SECONDS); // 5 minute timeout

            if (!completed) {
                // On timeout the installer is killed so it does not keep running unobserved.
                process.destroyForcibly();
                IntelligentVillagers.LOGGER.error("[Visual C++ Runtime] Installation timeout");
                return false;
            }

            int exitCode = process.exitValue();
            // Any non-zero exit counts as failure.
            if (exitCode != 0) {
                IntelligentVillagers.LOGGER.error("[Visual C++ Runtime] Installation failed with exit code: {}", exitCode);
                return false;
            }

            IntelligentVillagers.LOGGER.info("[Visual C++ Runtime] ✓ Installation completed successfully");
            // isChecked is already true from the availability call above, so later checks return
            // true without searching again.
            isInstalled = true;
            return true;

        } catch (Exception e) {
            IntelligentVillagers.LOGGER.error("[Visual C++ Runtime] Installation failed: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Download a file from URL to destination path
     */
    private static void downloadFile(String urlStr, Path destination) throws IOException {
        HttpURLConnection connection = null;
        try {
            URL url = URI.create(urlStr).toURL();
            connection = (HttpURLConnection) url.openConnection();
            // Each timeout is 30 s. The read timeout applies to each read, not to the whole
            // download.
            connection.setConnectTimeout(30000); // 30 second timeout
            connection.setReadTimeout(30000);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");

            // Only 200 is accepted. HttpURLConnection follows same-protocol redirects itself, so a
            // redirect only reaches this check when it crosses protocols.
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP Error: " + responseCode);
            }

            try (InputStream in = connection.getInputStream()) {
                Files.copy(in, destination, StandardCopyOption.REPLACE_EXISTING);
            }

        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Get download URL for manual installation
     */
    public static String getVisualCppDownloadUrl() {
        return VC_REDIST_DOWNLOAD_URL;
    }

    /**
     * Reset the check status
     */
    public static synchronized void resetCheck() {
        // Both flags are reset so the next availability call repeats the full search.
        isChecked = false;
        isInstalled = false;
    }
}
