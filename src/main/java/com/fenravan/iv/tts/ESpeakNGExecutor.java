package com.fenravan.iv.tts;

import com.fenravan.iv.IntelligentVillagers;
import com.fenravan.iv.config.VoiceChatConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

/**
 * Executes local eSpeak-NG as a fallback for when Piper CLI is unavailable
 * Uses command-line interface to synthesize speech with eSpeak-NG binary
 */
public class ESpeakNGExecutor {

    private static final String ESPEAK_BINARY_NAME = "espeak-ng.exe";
    
    // Detect dedicated server at class-load time; there, synthesis is disabled and
    // audio generation happens on each client.
    private static final boolean DEDICATED_SERVER_DISABLED;
    static {
        // Defaults to client. If reading the distribution fails this early, synthesis stays
        // enabled.
        boolean dedi = false;
        try {
            // Fixed once, when the class loads. Every public entry point checks this flag before
            // touching the file system or starting a process.
            dedi = FMLEnvironment.dist == Dist.DEDICATED_SERVER;
        } catch (Throwable ignored) {
            // FMLEnvironment not yet initialized — treat as client
        }
        DEDICATED_SERVER_DISABLED = dedi;
        if (dedi) {
            IntelligentVillagers.LOGGER.info("[eSpeak-NG] Dedicated server detected — server-side TTS disabled. Audio generation happens on each connected client.");
        }
    }

    /**
     * Get the espeak cache directory
     */
    public static Path getCacheDir() {
        Path gameDir = Paths.get(System.getProperty("user.dir"));
        return gameDir.resolve("espeak_cache");
    }
    
    /**
     * Get the eSpeak data directory (Piper's unified eSpeak dependency)
     */
    public static Path getEspeakDataDir() {
        Path gameDir = Paths.get(System.getProperty("user.dir"));
        return gameDir.resolve("piper_cache").resolve("espeak_data");
    }

    /**
     * Check if eSpeak-NG is available and executable
     */
    public static boolean isAvailable() {
        if (DEDICATED_SERVER_DISABLED) return false;
        Path binaryPath = getCacheDir().resolve(ESPEAK_BINARY_NAME);
        
        if (!Files.exists(binaryPath)) {
            IntelligentVillagers.LOGGER.debug("[eSpeak-NG] Binary not found at: {}", binaryPath);
            return false;
        }
        
        if (!Files.isExecutable(binaryPath)) {
            IntelligentVillagers.LOGGER.warn("[eSpeak-NG] Binary exists but is not executable: {}", binaryPath);
            return false;
        }
        
        // Try to execute eSpeak-NG to verify it works
        try {
            // A file can exist and pass the executable check without being a real program.
            // Checking the Windows executable header first avoids launching a placeholder and
            // reports it as "not installed" rather than as a failure.
            if (!WindowsExecutableHeader.isPortableExecutable(binaryPath)) {
                IntelligentVillagers.LOGGER.info(
                        "[eSpeak-NG] Optional fallback not installed: cached file is a placeholder or has no Windows executable header; Piper configuration is unchanged");
                return false;
            }

            ProcessBuilder pb = new ProcessBuilder(binaryPath.toString(), "--version");
            pb.redirectErrorStream(true);
            
            Process process = pb.start();
            // Bounded wait, so a hung binary cannot block the caller for more than about five
            // seconds. On timeout the process is killed before returning false.
            boolean finished = process.waitFor(5, TimeUnit.SECONDS);
            
            if (!finished) {
                process.destroyForcibly();
                IntelligentVillagers.LOGGER.warn("[eSpeak-NG] Version check timed out");
                return false;
            }
            
            int exitCode = process.exitValue();
            if (exitCode == 0) {
                IntelligentVillagers.LOGGER.info("[eSpeak-NG] ✓ eSpeak-NG is available and executable");
                return true;
            } else {
                IntelligentVillagers.LOGGER.warn("[eSpeak-NG] Version check failed with exit code: {}", exitCode);
                return false;
            }
        } catch (Exception e) {
            IntelligentVillagers.LOGGER.warn("[eSpeak-NG] Optional fallback is unusable: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Synthesize text to speech using eSpeak-NG
     * Returns the audio data with the 44-byte WAV header stripped
     * 
     * @param text The text to synthesize
     * @param voice The voice/language to use (e.g., "en_US", "de_DE")
     * @return CompletableFuture with PCM audio bytes, or null if failed
     */
    public static CompletableFuture<byte[]> synthesize(String text, String voice) {
        // Completes immediately with null and never starts a process on a dedicated server.
        // Callers must therefore handle a null result here as well as on failure.
        if (DEDICATED_SERVER_DISABLED) return CompletableFuture.completedFuture(null); // Audio is generated on the client
        // Runs on the common ForkJoin pool. Any exception inside is logged and turned into null,
        // so the future never completes exceptionally.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return synthesizeBlocking(text, voice);
            } catch (Exception e) {
                IntelligentVillagers.LOGGER.error("[eSpeak-NG] Synthesis failed: {}", e.getMessage(), e);
                return null;
            }
        });
    }

    /**
     * Blocking synthesis method
     */
    private static byte[] synthesizeBlocking(String text, String voice) throws IOException, InterruptedException {
        Path binaryPath = getCacheDir().resolve(ESPEAK_BINARY_NAME);
        
        if (!Files.exists(binaryPath)) {
            throw new IOException("eSpeak-NG binary not found at: " + binaryPath);
        }

        // Same header test as in isAvailable. Here a placeholder file is not an error: it returns
        // null rather than throwing, so callers see the same result as "no audio".
        if (!WindowsExecutableHeader.isPortableExecutable(binaryPath)) {
            IntelligentVillagers.LOGGER.debug("[eSpeak-NG] Skipping synthesis: no installed Windows executable");
            return null;
        }
        
        // Convert Piper voice format to eSpeak-NG language code
        // e.g., "en_US" -> "en" or "de_DE" -> "de"
        String espeakVoice = mapVoiceToESpeakLanguage(voice);
        
        IntelligentVillagers.LOGGER.info("[eSpeak-NG] Synthesizing text with voice: {} (mapped to: {})", voice, espeakVoice);
        IntelligentVillagers.LOGGER.debug("[eSpeak-NG] Text: {}", text);
        
        // Build eSpeak-NG command
        // espeak-ng -v <voice> -s <speed> -a <volume> -p <pitch> --stdout <text>
        List<String> command = new ArrayList<>();
        command.add(binaryPath.toString());
        command.add("-v");
        command.add(espeakVoice);
        
        // Speed: map the configured speed to eSpeak words per minute
        int configSpeed = VoiceChatConfig.TTS_SPEED.get();
        // Maps the configured speed onto 80 to 450 words per minute, assuming a 0 to 100 setting:
        // 0 gives 80, 50 gives 80 + 185 = 265, and 100 gives 450. The cast truncates, so 1 gives
        // 83 (80 + 3.7).
        int wordsPerMinute = 80 + (int)((configSpeed / 100.0) * 370);
        command.add("-s");
        command.add(String.valueOf(wordsPerMinute));
        
        // Volume: map the configured volume to eSpeak amplitude
        int configVolume = VoiceChatConfig.TTS_VOLUME.get();
        // Maps the configured volume onto an amplitude of 0 to 200, assuming a 0 to 100 setting:
        // 50 gives 100 and 100 gives 200. The cast truncates the fraction.
        int amplitude = (int)((configVolume / 100.0) * 200);
        command.add("-a");
        command.add(String.valueOf(amplitude));
        
        // Pitch
        command.add("-p");
        command.add("50");
        
        // Output to stdout
        command.add("--stdout");
        
        // Text to synthesize
        command.add(text);
        
        IntelligentVillagers.LOGGER.debug("[eSpeak-NG] Command: {}", String.join(" ", command));
        
        ProcessBuilder pb = new ProcessBuilder(command);
        // The working directory is the cache folder that holds the binary.
        pb.directory(getCacheDir().toFile());
        pb.redirectError(ProcessBuilder.Redirect.PIPE);
        
        Process process = pb.start();
        
        // Read WAV output from stdout
        ByteArrayOutputStream wavOutput = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int bytesRead;
        // Reads stdout to end of stream before waiting on the process, so the whole WAV is
        // buffered in memory first.
        while ((bytesRead = process.getInputStream().read(buffer)) != -1) {
            wavOutput.write(buffer, 0, bytesRead);
        }
        
        // Read error output for debugging
        ByteArrayOutputStream errorOutput = new ByteArrayOutputStream();
        while ((bytesRead = process.getErrorStream().read(buffer)) != -1) {
            errorOutput.write(buffer, 0, bytesRead);
        }
        
        // Wait for process to complete (30 second timeout)
        boolean finished = process.waitFor(30, TimeUnit.SECONDS);
        
        // The timeout applies only after both streams have reached end of stream.
        if (!finished) {
            process.destroyForcibly();
            throw new IOException("eSpeak-NG process timed out after 30 seconds");
        }
        
        int exitCode = process.exitValue();
        // A non-zero exit throws, even if some audio was written. The asynchronous wrapper turns
        // the exception into null.
        if (exitCode != 0) {
            String errorMsg = errorOutput.toString();
            IntelligentVillagers.LOGGER.error("[eSpeak-NG] Process exited with code: {}", exitCode);
            IntelligentVillagers.LOGGER.error("[eSpeak-NG] Error output: {}", errorMsg);
            throw new IOException("eSpeak-NG failed with exit code: " + exitCode);
        }
        
        byte[] wavData = wavOutput.toByteArray();
        // Empty output returns null, not an empty array, which matches the other failure paths of
        // this class.
        if (wavData.length == 0) {
            IntelligentVillagers.LOGGER.warn("[eSpeak-NG] No audio data generated");
            return null;
        }
        
        IntelligentVillagers.LOGGER.info("[eSpeak-NG] ✓ Generated {} bytes of WAV audio", wavData.length);
        
        // Convert WAV to raw PCM
        return extractPCMFromWAV(wavData);
    }

    /**
     * Map Piper voice format (e.g., "en_US", "de_DE") to eSpeak-NG language code
     */
    private static String mapVoiceToESpeakLanguage(String piperVoice) {
        // Null or empty input falls back to English.
        if (piperVoice == null || piperVoice.isEmpty()) {
            return "en"; // Default to English
        }
        
        // Extract language code from voice (e.g., "en_US" -> "en", "de_DE" -> "de")
        String[] parts = piperVoice.split("[_-]");
        if (parts.length > 0) {
            String lang = parts[0].toLowerCase();
            
            // Map common language codes
            switch (lang) {
                case "en": return "en";
                case "de": return "de";
                case "fr": return "fr";
                case "es": return "es";
                case "it": return "it";
                case "pt": return "pt";
                case "ru": return "ru";
                case "nl": return "nl";
                case "pl": return "pl";
                case "tr": return "tr";
                case "ja": return "ja";
                case "zh": return "zh";
                default: return lang; // Use as-is if unknown
            }
        }
        
        // Reached only in theory: split of a non-empty string always yields at least one element.
        return "en"; // Default to English
    }

    /**
     * Extract raw PCM audio data from WAV file
     * WAV format has a 44-byte header, followed by raw PCM data
     */
    private static byte[] extractPCMFromWAV(byte[] wavData) {
        // Assumes a fixed 44-byte header with no extra chunks. Input of 44 bytes or fewer is
        // returned unchanged, header included, rather than as an empty array.
        if (wavData.length <= 44) {
            IntelligentVillagers.LOGGER.warn("[eSpeak-NG] WAV data too small: {} bytes", wavData.length);
            return wavData; // Return as-is if too small
        }
        
        // Skip the 44-byte WAV header
        byte[] pcmData = new byte[wavData.length - 44];
        // Example: 10,044 bytes of WAV gives 10,000 bytes of PCM, copied from offset 44.
        System.arraycopy(wavData, 44, pcmData, 0, pcmData.length);
        
        IntelligentVillagers.LOGGER.debug("[eSpeak-NG] Extracted {} bytes of PCM from {} bytes of WAV", 
            pcmData.length, wavData.length);
        
        return pcmData;
    }
}
