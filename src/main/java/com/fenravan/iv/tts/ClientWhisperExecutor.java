/*
 * Turns WAV bytes into text by running the installed Whisper executable with the default model on
 * a temporary copy of the audio, then reading back the text file it writes. The work runs on one
 * background thread and returns a future. Every failure path completes that future with an empty
 * string instead of throwing: missing install, too-short audio, timeout, non-zero exit, missing
 * output or an exception. Temporary files are deleted whatever the outcome.
 */
package com.fenravan.iv.tts;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-only speech-to-text using the local Whisper binary and model.
 */
@OnlyIn(Dist.CLIENT)
public final class ClientWhisperExecutor {

    private static final Logger LOGGER = LoggerFactory.getLogger(ClientWhisperExecutor.class);

    /**
     * Upper bound on how long one run of the executable may take before it is killed.
     */
    private static final int TRANSCRIBE_TIMEOUT_SEC = 45;

    /**
     * With a single thread, concurrent transcribe calls queue and run one at a time. The daemon
     * flag keeps this thread from holding the JVM open at shutdown.
     */
    private static final ExecutorService TRANSCRIBE_EXECUTOR = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "iv-whisper-transcribe");
        thread.setDaemon(true);
        return thread;
    });

    private ClientWhisperExecutor() {
    }

    /** True if the Whisper binary and the default model are installed. */
    public static boolean isAvailable() {
        try {
            // Any Throwable from the install checks is reported as unavailable rather than
            // escaping to the caller.
            return WhisperBinaryManager.isBinaryInstalled() && WhisperModelManager.hasDefaultModel();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Transcribes WAV audio; completes with an empty string on any failure.
     *
     * @param languageCode short language hint ({@code en}, {@code de}, …) or empty for auto.
     */
    public static CompletableFuture<String> transcribe(byte[] wav, String languageCode) {
        if (!isAvailable()) {
            return CompletableFuture.completedFuture("");
        }
        // 44 bytes is the size of a WAV header
        if (wav == null || wav.length < 44) {
            return CompletableFuture.completedFuture("");
        }

        // The hint is validated on the calling thread, so the task only ever sees "" or a clean
        // 2-3 letter code.
        String effectiveLanguage = validatedLanguageHint(languageCode);

        return CompletableFuture.supplyAsync(() -> {
            Path tmpWav = null;
            Path tmpTxt = null;
            try {
                Path cacheDir = WhisperBinaryManager.getCacheDir();
                Files.createDirectories(cacheDir);
                // The WAV goes into the cache directory with a generated unique name, so queued
                // runs never share a file.
                tmpWav = Files.createTempFile(cacheDir, "iv-stt-", ".wav");
                Files.write(tmpWav, wav);

                String wavPath = tmpWav.toAbsolutePath().toString();
                // Cuts the ".wav" suffix: ".../iv-stt-42.wav" becomes ".../iv-stt-42". That base
                // is passed with -of, and the code expects the transcript at that base plus
                // ".txt".
                String outputBase = wavPath.substring(0, wavPath.length() - ".wav".length());
                tmpTxt = Path.of(outputBase + ".txt");

                List<String> argv = new ArrayList<>();
                argv.add(WhisperBinaryManager.getBinaryPath().toAbsolutePath().toString());
                argv.add("-m");
                argv.add(WhisperModelManager.getDefaultModelPath().toAbsolutePath().toString());
                argv.add("-f");
                argv.add(wavPath);
                argv.add("-nt");
                argv.add("-sns");
                argv.add("-np");
                argv.add("-otxt");
                argv.add("-of");
                argv.add(outputBase);

                // With no hint, no language flag is passed, leaving the choice to the executable.
                if (!effectiveLanguage.isEmpty()) {
                    argv.add("-l");
                    argv.add(effectiveLanguage);
                }

                LOGGER.info("[Whisper] starting local transcription (language={}, wavBytes={})",
                        effectiveLanguage.isEmpty() ? "auto" : effectiveLanguage, wav.length);

                ProcessBuilder pb = new ProcessBuilder(argv);
                // Both streams are discarded so the process never stalls on a full, unread output
                // pipe.
                pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
                pb.redirectError(ProcessBuilder.Redirect.DISCARD);
                pb.directory(cacheDir.toFile());

                Process p = pb.start();
                // Returns false when the 45 s run out while the process is still running.
                boolean finished = p.waitFor(TRANSCRIBE_TIMEOUT_SEC, TimeUnit.SECONDS);
                if (!finished) {
                    p.destroyForcibly();
                    // The short wait lets the killed process exit before the finally block deletes
                    // its files.
                    p.waitFor(2, TimeUnit.SECONDS);
                    LOGGER.warn("[Whisper] transcription timeout after {} s", TRANSCRIBE_TIMEOUT_SEC);
                    return "";
                }

                // Safe to read here because the process is known to have finished.
                if (p.exitValue() != 0) {
                    LOGGER.warn("[Whisper] non-zero exit ({})", p.exitValue());
                    return "";
                }

                if (!Files.exists(tmpTxt)) {
                    LOGGER.warn("[Whisper] process completed without transcript file");
                    return "";
                }

                String text = Files.readString(tmpTxt, StandardCharsets.UTF_8).trim();
                LOGGER.info("[Whisper] transcribed {} chars locally", text.length());
                return text;
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt();
                LOGGER.warn("[Whisper] transcription interrupted");
                return "";
            } catch (Exception e) {
                LOGGER.warn("[Whisper] transcribe failed: {}", e.getMessage());
                return "";
            } finally {
                // Cleanup runs on every path. Deletion errors are ignored so they cannot replace
                // the returned result.
                if (tmpTxt != null) {
                    try {
                        Files.deleteIfExists(tmpTxt);
                    } catch (IOException ignored) {
                    }
                }
                if (tmpWav != null) {
                    try {
                        Files.deleteIfExists(tmpWav);
                    } catch (IOException ignored) {
                    }
                }
            }
        }, TRANSCRIBE_EXECUTOR);
    }

    /** Empty = auto-detect; otherwise a 2-3 letter lowercase language code. */
    private static String validatedLanguageHint(String languageCode) {
        // Normalises the hint: " DE " gives "de". "en-US" has length 5 and "d3" has a non-letter,
        // so both fall back to "" (auto).
        if (languageCode == null) {
            return "";
        }
        String normalized = languageCode.trim().toLowerCase(Locale.ROOT);
        if (normalized.length() < 2 || normalized.length() > 3) {
            return "";
        }
        for (int i = 0; i < normalized.length(); i++) {
            char character = normalized.charAt(i);
            if (character < 'a' || character > 'z') {
                return "";
            }
        }
        return normalized;
    }
}
