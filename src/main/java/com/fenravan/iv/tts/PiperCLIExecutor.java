/*
 * Turns text into speech by running the Piper command-line program as a child process and reading
 * back the WAV file it writes. synthesize checks and normalizes the text with preprocessText, gets
 * the binary and model paths from PiperBinaryManager, and builds the argument list from
 * VoiceChatConfig tuning values. It then pipes the text in as UTF-8 and reads a temporary output
 * file that is deleted afterwards. isAvailable is a separate probe that launches the binary with
 * --help and reports whether it starts and exits with code zero within five seconds. Each
 * synthesis call gets its own process and temp file, and the only shared field is the timeout
 * constant.
 */
package com.fenravan.iv.tts;

import com.fenravan.iv.IntelligentVillagers;
import com.fenravan.iv.config.VoiceChatConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Executes local Piper TTS via CLI subprocess
 */
public class PiperCLIExecutor {
    
    /**
     * Stored in milliseconds but divided by 1000 where it is used, so the wait is 30 whole
     * seconds; a value below 1000 would become a zero-second wait.
     */
    private static final long COMMAND_TIMEOUT_MS = 30000; // 30 seconds
    
    /**
     * Normalize whitespace and punctuation before the text is passed to Piper
     */
    private static String preprocessText(String text) {
        // Null or empty input is returned unchanged; synthesize rejects both before calling here,
        // so this guard only matters for other callers.
        if (text == null || text.isEmpty()) {
            return text;
        }
        
        // Trim whitespace
        String processed = text.trim();
        
        // Replace multiple spaces with single space
        processed = processed.replaceAll("\\s+", " ");
        
        // Add sentence ending punctuation if missing
        if (!processed.matches(".*[.!?]$")) {
            // A period is added before the comma and punctuation passes run, so those passes also
            // see the added character. Example: "hello  world,ok" becomes "hello world,ok" after
            // the whitespace pass, "hello world,ok." here, and "hello world, ok." after the comma
            // pass.
            processed += ".";
        }
        
        // Add a space after commas directly followed by text (",text" -> ", text")
        processed = processed.replaceAll(",([^\\s])", ", $1");
        
        // Collapse runs of punctuation
        processed = processed.replaceAll("\\.{2,}", "...");  // Keep ellipsis only
        // The backreference matches a mark followed by more of the same mark, so "Wow!!!" becomes
        // "Wow!"; it runs after the ellipsis pass and also matches the "..." that pass produces.
        processed = processed.replaceAll("([.!?])\\1+", "$1"); // Remove duplicate punctuation
        
        return processed;
    }

    /**
     * Synthesize text to speech using Piper CLI
     * @param text Text to convert to speech
     * @param voice Voice model name (model file name without ".onnx")
     * @return CompletableFuture with the generated WAV file bytes, or an empty array on failure
     */
    public static CompletableFuture<byte[]> synthesize(String text, String voice) {
        // supplyAsync with no executor runs the work on the common fork-join pool. Every failure
        // path in the body returns an empty array rather than null, so callers test the length to
        // detect failure.
        return CompletableFuture.supplyAsync(() -> {
            try {
                // VALIDATION #1: Text is null
                if (text == null) {
                    // The three checks are ordered so that trim() is only reached on non-null
                    // text, and each case logs separately, making the cause of an empty result
                    // visible.
                    IntelligentVillagers.LOGGER.error("[Piper CLI] ✗✗✗ CRITICAL: Text is NULL! Voice: {}", voice);
                    return new byte[0];
                }
                
                // VALIDATION #2: Text is empty string ""
                if (text.isEmpty()) {
                    IntelligentVillagers.LOGGER.error("[Piper CLI] ✗✗✗ CRITICAL: Text is empty string! Voice: {}", voice);
                    return new byte[0];
                }
                
                // VALIDATION #3: Text is only whitespace (spaces, tabs, newlines, etc)
                if (text.trim().isEmpty()) {
                    IntelligentVillagers.LOGGER.error("[Piper CLI] ✗✗✗ CRITICAL: Text is only whitespace ({} chars)! Voice: {}",
                        text.length(), voice);
                    return new byte[0];
                }
                
                // Only the processed text is sent to Piper; the raw text is still used later in
                // the timeout and failure logs.
                String processedText = preprocessText(text);
                
                IntelligentVillagers.LOGGER.info("[Piper CLI] ✓ Synthesizing {} chars with voice: {}",
                    processedText.length(), voice);
                
                Path piperBinary = PiperBinaryManager.getPiperBinaryPath();
                
                if (piperBinary == null || !Files.exists(piperBinary)) {
                    IntelligentVillagers.LOGGER.error("[Piper CLI] Piper binary not found");
                    return new byte[0];
                }
                
                Path modelsDir = PiperBinaryManager.getPiperModelsPath();
                // The voice name maps directly to file names, e.g. voice "abc" gives
                // models/abc.onnx and models/abc.onnx.json. Only the model file's existence is
                // checked; a missing config file shows up as a Piper failure.
                Path modelPath = modelsDir.resolve(voice + ".onnx");
                Path configPath = modelsDir.resolve(voice + ".onnx.json");
                
                if (!Files.exists(modelPath)) {
                    IntelligentVillagers.LOGGER.error("[Piper CLI] Model not found: {}", modelPath);
                    return new byte[0];
                }
            
            // The temp file is created outside the inner try so that its finally block can delete
            // it on every later path, including timeouts, non-zero exits and exceptions.
            Path outputFile = Files.createTempFile("piper_audio_", ".wav");
            
            try {
                // Tuning values are read from config on each call, so a config change applies to
                // the next synthesis without a restart.
                double noiseScale = VoiceChatConfig.PIPER_NOISE_SCALE.get();
                double lengthScale = VoiceChatConfig.PIPER_LENGTH_SCALE.get();
                double noiseW = VoiceChatConfig.PIPER_NOISE_W.get();
                double sentenceSilence = VoiceChatConfig.PIPER_SENTENCE_SILENCE.get();
                int speakerId = VoiceChatConfig.PIPER_SPEAKER_ID.get();
                
                List<String> command = new ArrayList<>();
                command.add(piperBinary.toString());
                command.add("-m");
                command.add(modelPath.toString());
                command.add("-c");
                command.add(configPath.toString());
                command.add("-f");
                // Piper writes its audio to this file with -f rather than to stdout, so stdout is
                // never read here.
                command.add(outputFile.toString());
                command.add("--noise_scale");
                command.add(String.valueOf(noiseScale));
                command.add("--length_scale");
                command.add(String.valueOf(lengthScale));
                command.add("--noise_w");
                command.add(String.valueOf(noiseW));
                command.add("--sentence_silence");
                command.add(String.valueOf(sentenceSilence));
                command.add("-s");
                command.add(String.valueOf(speakerId));
                
                ProcessBuilder pb = new ProcessBuilder(command);
                
                // Point Piper at the espeak_data folder next to the binary
                Path espeak_data = piperBinary.getParent().resolve("espeak_data");
                // The variable is set only when the folder exists; otherwise the process inherits
                // whatever environment the game has, and a warning is logged.
                if (Files.exists(espeak_data)) {
                    pb.environment().put("ESPEAK_DATA_PATH", espeak_data.toString());
                    IntelligentVillagers.LOGGER.debug("[Piper CLI] Set ESPEAK_DATA_PATH to: {}", espeak_data);
                } else {
                    IntelligentVillagers.LOGGER.warn("[Piper CLI] ⚠️ eSpeak data not found at: {} - Piper may fail!", espeak_data);
                    IntelligentVillagers.LOGGER.warn("[Piper CLI] Expected location: piper_cache/espeak_data");
                }
                
                // stderr is read back when the process fails
                pb.redirectError(ProcessBuilder.Redirect.PIPE);
                
                IntelligentVillagers.LOGGER.debug("[Piper CLI] Executing: {} -m {} (noise={}, length={}, noise_w={}, silence={})",
                    piperBinary.getFileName(), modelPath.getFileName(),
                    noiseScale, lengthScale, noiseW, sentenceSilence
                );
                
                Process process = pb.start();
                
                // Drain stderr while Piper runs so a full pipe cannot block it
                StringBuilder stderr = new StringBuilder();
                Thread stderrReader = new Thread(() -> {
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            stderr.append(line).append("\n");
                        }
                    } catch (IOException ignored) {
                    }
                }, "piper-stderr");
                // A daemon thread does not keep the JVM alive if Piper hangs and this reader stays
                // blocked.
                stderrReader.setDaemon(true);
                stderrReader.start();
                
                // Send text as UTF-8 on stdin
                try (OutputStream stdin = process.getOutputStream()) {
                    byte[] textBytes = processedText.getBytes(StandardCharsets.UTF_8);
                    stdin.write(textBytes);
                    stdin.flush();
                } catch (IOException e) {
                    IntelligentVillagers.LOGGER.error("[Piper CLI] Failed to send text to Piper stdin: {}", e.getMessage());
                    throw e;
                }
                
                boolean completed = process.waitFor(COMMAND_TIMEOUT_MS / 1000, TimeUnit.SECONDS);
                
                if (!completed) {
                    // The process is killed before returning so it does not keep running; the log
                    // shows at most the first 50 characters of the raw text.
                    process.destroyForcibly();
                    IntelligentVillagers.LOGGER.error("[Piper CLI] Synthesis timeout for text: {}", text.substring(0, Math.min(50, text.length())));
                    return new byte[0];
                }
                
                int exitCode = process.exitValue();
                if (exitCode != 0) {
                    // join waits for the reader thread to reach end of stream, so the stderr
                    // buffer is complete before it is split and logged. This happens only on a
                    // non-zero exit.
                    stderrReader.join();
                    // Output is split on newlines, and the empty piece left by the trailing
                    // newline the reader appends is skipped.
                    for (String line : stderr.toString().split("\n")) {
                        if (!line.isEmpty()) {
                            IntelligentVillagers.LOGGER.warn("[Piper CLI] STDERR: {}", line);
                        }
                    }
                    
                    // Identify common error codes and provide helpful messages
                    if (exitCode == -1073741515) { // 0xC0000135 - DLL not found
                        IntelligentVillagers.LOGGER.error("[Piper CLI] Process exited with code: {} (0xC0000135)", exitCode);
                        IntelligentVillagers.LOGGER.error("[Piper CLI] ERROR: This is typically 'DLL_NOT_FOUND' on Windows");
                        IntelligentVillagers.LOGGER.error("[Piper CLI] SOLUTION: Install Visual C++ Redistributable:");
                        IntelligentVillagers.LOGGER.error("[Piper CLI] https://aka.ms/vs/17/release/vc_redist.x64.exe");
                    } else if (exitCode == -1073740791) { // 0xC0000409 - STACK OVERFLOW
                        IntelligentVillagers.LOGGER.error("[Piper CLI] Process exited with code: {} (0xC0000409 - STACK OVERFLOW)", exitCode);
                        IntelligentVillagers.LOGGER.error("[Piper CLI] ERROR: Piper crashed with stack overflow");
                        IntelligentVillagers.LOGGER.error("[Piper CLI] POSSIBLE CAUSES:");
                        IntelligentVillagers.LOGGER.error("[Piper CLI]   - Text contains invalid characters or encoding issues");
                        IntelligentVillagers.LOGGER.error("[Piper CLI]   - Model file is corrupted");
                        IntelligentVillagers.LOGGER.error("[Piper CLI]   - eSpeak data path is incorrect");
                        IntelligentVillagers.LOGGER.error("[Piper CLI] STDERR: {}", stderr.toString());
                    } else if (exitCode == 127) { // Command not found
                        IntelligentVillagers.LOGGER.error("[Piper CLI] Process exited with code: {} (command not found)", exitCode);
                    } else if (exitCode == 2) { // Misuse of shell command
                        IntelligentVillagers.LOGGER.error("[Piper CLI] Process exited with code: {} (misuse of shell command)", exitCode);
                    } else {
                        // toHexString prints a negative code in two's complement, e.g. -1 is
                        // logged as "ffffffff".
                        IntelligentVillagers.LOGGER.error("[Piper CLI] Process exited with code: {} (hex: 0x{})", exitCode, Integer.toHexString(exitCode));
                    }
                    
                    // Logged detail is capped at 100 characters of the raw text, so long inputs do
                    // not flood the log.
                    IntelligentVillagers.LOGGER.error("[Piper CLI] Text: {}", text.substring(0, Math.min(100, text.length())));
                    IntelligentVillagers.LOGGER.error("[Piper CLI] Voice: {}", voice);
                    IntelligentVillagers.LOGGER.error("[Piper CLI] Model: {}", modelPath);
                    IntelligentVillagers.LOGGER.error("[Piper CLI] Config: {}", configPath);
                    
                    return new byte[0];
                }
                
                if (!Files.exists(outputFile)) {
                    IntelligentVillagers.LOGGER.error("[Piper CLI] Output file was not created");
                    return new byte[0];
                }
                
                // The whole file, WAV header included, is loaded into memory and returned.
                byte[] audioData = Files.readAllBytes(outputFile);
                IntelligentVillagers.LOGGER.info("[Piper CLI] ✓ Generated {} bytes of audio",
                    audioData.length);
                
                return audioData;
                
            } finally {
                try {
                    // Runs after the returns in the inner try. A failed delete is logged at debug
                    // level and does not change the result.
                    Files.deleteIfExists(outputFile);
                } catch (IOException ignored) {
                    IntelligentVillagers.LOGGER.debug("[Piper CLI] Could not delete temp file: {}", outputFile);
                }
            }
            
        } catch (Exception e) {
            IntelligentVillagers.LOGGER.error("[Piper CLI] Synthesis failed", e);
            return new byte[0];
        }
        });
    }
    
    /**
     * Check if the Piper binary exists and runs
     */
    public static boolean isAvailable() {
        // Uses the same binary lookup as synthesize, so a true result means that synthesize will
        // find the binary, though the model files are not checked here.
        Path piperBinary = PiperBinaryManager.getPiperBinaryPath();
        
        if (piperBinary == null || !Files.exists(piperBinary)) {
            IntelligentVillagers.LOGGER.warn("[Piper CLI] Piper binary not found");
            return false;
        }
        
        // Test if the binary can actually run (catches DLL issues on Windows)
        try {
            ProcessBuilder pb = new ProcessBuilder(piperBinary.toString(), "--help");
            Process process = pb.start();
            // A five-second cap keeps the probe short; a hung process is killed and counted as
            // unavailable.
            boolean completed = process.waitFor(5, TimeUnit.SECONDS);
            
            if (!completed) {
                process.destroyForcibly();
                IntelligentVillagers.LOGGER.warn("[Piper CLI] Piper --help check timed out");
                return false;
            }
            
            int exitCode = process.exitValue();
            if (exitCode != 0) {
                StringBuilder errorMsg = new StringBuilder();
                // stderr is read only after the process has exited and only when it failed; stdout
                // is never read by this probe.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        errorMsg.append(line).append(" ");
                    }
                }
                IntelligentVillagers.LOGGER.warn("[Piper CLI] Piper binary failed with exit code: {} - Error: {}", exitCode, errorMsg.toString().trim());
                
                // Check for DLL not found and similar launch errors
                if (exitCode == -1073741515 || exitCode == 127 || exitCode == 2) { // 0xC0000135, command not found, misuse
                    IntelligentVillagers.LOGGER.error("[Piper CLI] Binary execution failed - likely missing dependencies (Visual C++ Runtime)");
                    IntelligentVillagers.LOGGER.error("[Piper CLI] Please install Visual C++ Redistributable: https://aka.ms/vs/17/release/vc_redist.x64.exe");
                }
                return false;
            }
            
            IntelligentVillagers.LOGGER.info("[Piper CLI] ✓ Piper binary is available and executable");
            return true;
        } catch (Exception e) {
            // Launch failures such as a missing or non-executable file throw from start(), and are
            // reported here as unavailable instead of being thrown to the caller.
            IntelligentVillagers.LOGGER.error("[Piper CLI] Error checking Piper availability: {}", e.getMessage());
            return false;
        }
    }
}
