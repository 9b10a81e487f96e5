package com.fenravan.iv.client.tts;

import com.fenravan.iv.config.VoiceChatConfig;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side Piper TTS execution.
 *
 * - Uses piper binary from piper_cache/ (or fallback locations)
 * - Uses .onnx voice models from piper_cache/piper_models/
 *
 * Config values read from VoiceChatConfig:
 * - PIPER_NOISE_SCALE
 * - PIPER_LENGTH_SCALE
 * - PIPER_NOISE_W
 * - PIPER_SENTENCE_SILENCE
 * - PIPER_SPEAKER_ID
 */
@OnlyIn(Dist.CLIENT)
public class ClientPiperExecutor {

   private static final Logger LOGGER = LoggerFactory.getLogger(ClientPiperExecutor.class);

   /** Timeout for Piper speech synthesis. */
   private static final long COMMAND_TIMEOUT_MS = 30_000;

   /** Upper bound for text passed to Piper; longer text is truncated. */
   private static final int MAX_SPEECH_CHARS = 600;

   /** Numbers the TTS worker threads. */
   private static final AtomicInteger WORKER_NUMBER = new AtomicInteger();

   /**
    * A single worker runs TTS jobs in FIFO order; the bounded queue rejects
    * requests once it is full.
    */
   private static final ThreadPoolExecutor PIPER_EXECUTOR = new ThreadPoolExecutor(
      1, 1, 30L, TimeUnit.SECONDS,
      new ArrayBlockingQueue<>(8),
      runnable -> {
         Thread thread = new Thread(runnable, "iv-piper-" + WORKER_NUMBER.incrementAndGet());
         thread.setDaemon(true);
         return thread;
      },
      new ThreadPoolExecutor.AbortPolicy()
   );

   // Cached paths (initialized on first use)
   private static Path cachedPiperPath = null;
   private static Path cachedModelsPath = null;
   private static Path cachedEspeakDataPath = null;
   
   /**
    * Get the models path for listing available voices.
    */
   public static Path getModelsPath() {
      if (cachedModelsPath == null) {
         init();
      }
      return cachedModelsPath;
   }

   /**
    * Initialize paths - called lazily on first access.
    */
   public static void init() {
      try {
         Path gameDir = Paths.get(System.getProperty("user.dir"));
         Path piperCache = gameDir.resolve("piper_cache");

         Path piperExe = piperCache.resolve(isWindows() ? "piper.exe" : "piper");
         if (Files.exists(piperExe)) {
            cachedPiperPath = piperExe;
            cachedModelsPath = piperCache.resolve("piper_models");
            cachedEspeakDataPath = piperCache.resolve("espeak_data");
            LOGGER.info("[ClientPiper] Found Piper at: {}", piperExe);
            LOGGER.info("[ClientPiper] Models path: {}", cachedModelsPath);
            LOGGER.info("[ClientPiper] eSpeak data: {}", cachedEspeakDataPath);
            return;
         }

         Path configDir = Path.of(System.getProperty("user.home"), ".config", "piper");
         Path localDir = Path.of(".", "piper");

         for (Path baseDir : List.of(configDir, localDir)) {
            Path exe = baseDir.resolve(isWindows() ? "piper.exe" : "piper");
            if (Files.exists(exe)) {
               cachedPiperPath = exe;
               cachedModelsPath = baseDir.resolve("piper_models");
               if (!Files.exists(cachedModelsPath)) {
                  cachedModelsPath = baseDir.resolve("models");
               }
               cachedEspeakDataPath = baseDir.resolve("espeak_data");
               LOGGER.info("[ClientPiper] Found Piper at fallback: {}", exe);
               return;
            }
         }

         LOGGER.warn("[ClientPiper] Piper not found in piper_cache/ or fallback locations");
      } catch (Exception e) {
         LOGGER.warn("[ClientPiper] Failed to initialize: {}", e.getMessage());
      }
   }

   /**
    * Check if Piper is available.
    */
   public static boolean isAvailable() {
      if (cachedPiperPath == null) {
         init();
      }

      if (cachedPiperPath == null) {
         return false;
      }
      boolean exists = Files.exists(cachedPiperPath);
      if (!exists) {
         LOGGER.debug("[ClientPiper] Binary not found at: {}", cachedPiperPath);
      }
      return exists;
   }

   /**
    * Synthesize text to speech using Piper TTS.
    *
    * @param text The text to synthesize
    * @param voice The voice name
    * @return CompletableFuture with WAV audio bytes, or empty array on failure
    */
   public static CompletableFuture<byte[]> synthesize(String text, String voice) {
      try {
         return CompletableFuture.supplyAsync(() -> {
            try {
                if (text == null || text.trim().isEmpty()) {
                   return new byte[0];
                }

                if (!isAvailable()) {
                   LOGGER.warn("[ClientPiper] Piper not available locally");
                   return new byte[0];
                }

                // Preprocess text for better Piper output
                String processedText = preprocessText(text);
                if (processedText.length() > MAX_SPEECH_CHARS) {
                   int end = MAX_SPEECH_CHARS;
                   if (Character.isHighSurrogate(processedText.charAt(end - 1))) {
                      end--;
                   }
                   processedText = processedText.substring(0, end) + ".";
                }
                LOGGER.info("[ClientPiper] Synthesizing {} chars with voice: {}",
                        processedText.length(), voice);

                // Find the voice model file
                Path modelPath = findModel(voice);
                if (modelPath == null) {
                   LOGGER.warn("[ClientPiper] Model not found: {} (searched in {})",
                           voice, cachedModelsPath);
                   return new byte[0];
                }

                // Check if JSON config exists
                Path configPath = cachedModelsPath.resolve(voice + ".onnx.json");
                if (!Files.exists(configPath)) {
                   configPath = cachedModelsPath.resolve(voice + ".json");
                }

                // Create temp file for WAV output
                Path outputFile = Files.createTempFile("piper_client_", ".wav");

                try {
                   // Get Piper TTS-specific config values
                   double noiseScale = VoiceChatConfig.PIPER_NOISE_SCALE.get();
                   double lengthScale = VoiceChatConfig.PIPER_LENGTH_SCALE.get();
                   double noiseW = VoiceChatConfig.PIPER_NOISE_W.get();
                   double sentenceSilence = VoiceChatConfig.PIPER_SENTENCE_SILENCE.get();
                   int speakerId = VoiceChatConfig.PIPER_SPEAKER_ID.get();

                   // Build Piper command
                   List<String> command = new ArrayList<>();
                   command.add(cachedPiperPath.toString());
                   command.add("-m");
                   command.add(modelPath.toString());

                   // JSON config if available
                   if (Files.exists(configPath)) {
                      command.add("-c");
                      command.add(configPath.toString());
                   }

                   command.add("-f");
                   command.add(outputFile.toString());

                   // Use configured values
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

                   // Set ESPEAK_DATA_PATH if available
                   if (cachedEspeakDataPath != null && Files.exists(cachedEspeakDataPath)) {
                      pb.environment().put("ESPEAK_DATA_PATH", cachedEspeakDataPath.toString());
                      LOGGER.debug("[ClientPiper] Set ESPEAK_DATA_PATH to: {}", cachedEspeakDataPath);
                   } else {
                      LOGGER.warn("[ClientPiper] eSpeak data not found at: {}", cachedEspeakDataPath);
                   }

                   // Discard process output
                   pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
                   pb.redirectError(ProcessBuilder.Redirect.DISCARD);

                   LOGGER.debug("[ClientPiper] Executing: {} -m {}", cachedPiperPath.getFileName(), modelPath.getFileName());
                   Process process = pb.start();

                   // Pass text via stdin
                   try (OutputStream stdin = process.getOutputStream()) {
                      stdin.write(processedText.getBytes(StandardCharsets.UTF_8));
                      stdin.flush();
                   }

                   // Enforce timeout
                   boolean completed = process.waitFor(COMMAND_TIMEOUT_MS, TimeUnit.MILLISECONDS);

                   if (!completed) {
                      process.destroyForcibly();
                      try {
                         process.waitFor(2, TimeUnit.SECONDS);
                      } catch (InterruptedException e) {
                         Thread.currentThread().interrupt();
                      }
                      LOGGER.error("[ClientPiper] Timeout after {}ms", COMMAND_TIMEOUT_MS);
                      return new byte[0];
                   }

                   if (process.exitValue() != 0) {
                      LOGGER.error("[ClientPiper] Exit code: {}", process.exitValue());
                      return new byte[0];
                   }

                   // Read WAV file (standard WAV header is 44 bytes)
                   if (Files.exists(outputFile) && Files.size(outputFile) > 44) {
                      byte[] audioData = Files.readAllBytes(outputFile);
                      LOGGER.info("[ClientPiper] Generated {} bytes audio", audioData.length);
                      return audioData;
                   }

                   return new byte[0];

                } finally {
                   // Cleanup temp file
                   try {
                      Files.deleteIfExists(outputFile);
                   } catch (Exception e) {
                      // Ignore cleanup errors
                   }
                }

            } catch (Exception e) {
                LOGGER.error("[ClientPiper] Synthesis error: {}", e.getMessage(), e);
                return new byte[0];
            }
         }, PIPER_EXECUTOR);
      } catch (RejectedExecutionException busy) {
         LOGGER.warn("[ClientPiper] Speech queue full; dropping excess synthesis request");
         return CompletableFuture.completedFuture(new byte[0]);
      }
   }

   /**
    * Find the voice model file (.onnx) in the models directory.
    * Supports alphanumeric names with underscores, hyphens, and dots.
    */
   private static Path findModel(String voice) {
      if (cachedModelsPath == null || voice == null) {
         LOGGER.warn("[ClientPiper] Cannot find model - modelsPath={}, voice={}", cachedModelsPath, voice);
         return null;
      }
      if (voice.indexOf('/') >= 0 || voice.indexOf('\\') >= 0 || voice.indexOf("..") >= 0 || voice.indexOf('\u0000') >= 0
            || !voice.matches("[A-Za-z0-9_.\\-]{1,64}")) {
         LOGGER.warn("[ClientPiper] Rejected voice name with unsafe characters");
         return null;
      }

      if (!Files.exists(cachedModelsPath)) {
         LOGGER.warn("[ClientPiper] Models directory does not exist: {}", cachedModelsPath);
      }

      // Try with .onnx extension
      Path modelPath = cachedModelsPath.resolve(voice + ".onnx");
      if (Files.exists(modelPath)) {
         LOGGER.debug("[ClientPiper] Found model: {}", modelPath);
         return modelPath;
      }

      // Try without extension (user might have included it)
      modelPath = cachedModelsPath.resolve(voice);
      if (Files.exists(modelPath)) {
         LOGGER.debug("[ClientPiper] Found model (no ext): {}", modelPath);
         return modelPath;
      }

      // Try common patterns
      String[] patterns = {
         voice,
         voice + ".onnx",
         voice.replace("-", "_"),
         voice.replace("-", "_") + ".onnx"
      };

      for (String pattern : patterns) {
         modelPath = cachedModelsPath.resolve(pattern);
         if (Files.exists(modelPath)) {
            LOGGER.debug("[ClientPiper] Found model (pattern {}): {}", pattern, modelPath);
            return modelPath;
         }
      }

      LOGGER.warn("[ClientPiper] Model '{}' not found in {}", voice, cachedModelsPath);
      return null;
   }

   /**
    * Preprocess text for better Piper TTS output.
    * - Ensures proper sentence endings
    * - Normalizes whitespace
    * - Handles common punctuation issues
    */
   private static String preprocessText(String text) {
       if (text == null || text.isEmpty()) {
           return text;
       }
       
       String processed = text.trim();
       
       // Remove excessive whitespace
       processed = processed.replaceAll("\\s+", " ");
       
       // Ensure text ends with punctuation for better sentence detection
       if (!processed.matches(".*[.!?]$")) {
           processed = processed + ".";
       }
       
       // Fix common issues: comma without space after
       processed = processed.replaceAll(",([^\\s])", ", $1");
       
       // Fix multiple periods
       processed = processed.replaceAll("\\.{2,}", "...");
       
       // Collapse repeated sentence punctuation
       processed = processed.replaceAll("([.!?])\\1+", "$1");
       
       return processed;
   }

   private static boolean isWindows() {
      return System.getProperty("os.name").toLowerCase().contains("win");
   }

   private static boolean isCommandAvailable(String command) {
      try {
         ProcessBuilder pb = new ProcessBuilder(isWindows() ? "where" : "which", command);
         Process p = pb.start();
         return p.waitFor(5, TimeUnit.SECONDS) && p.exitValue() == 0;
      } catch (Exception e) {
         return false;
      }
   }
}
