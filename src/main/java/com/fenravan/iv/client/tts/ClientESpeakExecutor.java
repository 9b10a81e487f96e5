package com.fenravan.iv.client.tts;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side eSpeak-NG execution with strict timeout.
 *
 * Requires eSpeak-NG to be installed on the client system.
 */
@OnlyIn(Dist.CLIENT)
public class ClientESpeakExecutor {

   private static final Logger LOGGER = LoggerFactory.getLogger(ClientESpeakExecutor.class);

   /** Command timeout in milliseconds (10 seconds) */
   private static final long COMMAND_TIMEOUT_MS = 10_000;

   /**
    * Tri-state cache: null means not yet probed; once set, the result is reused for the JVM's
    * lifetime, so installing eSpeak-NG later needs a restart.
    */
   private static Boolean espeakAvailable = null;

   /**
    * Check if eSpeak-NG is available on the client system.
    */
   public static boolean isAvailable() {
      if (espeakAvailable != null) {
         return espeakAvailable;
      }

      try {
         ProcessBuilder pb = new ProcessBuilder(getESpeakCommand(), "--version");
         pb.redirectErrorStream(true);
         Process p = pb.start();
         boolean completed = p.waitFor(5, TimeUnit.SECONDS);
         // A probe that has not finished within 5 seconds counts as unavailable; exitValue is read
         // only after completion, so it cannot throw here.
         espeakAvailable = completed && p.exitValue() == 0;
         if (espeakAvailable) {
            LOGGER.info("[ClientESpeak] eSpeak-NG available");
         }
      } catch (Exception e) {
         // Any start failure, such as the binary missing from PATH, marks eSpeak as unavailable
         // for good.
         espeakAvailable = false;
      }
      return espeakAvailable;
   }

   /**
    * Synthesize text to speech using eSpeak-NG.
    *
    * @param text The text to synthesize
    * @param voice The voice name (maps to eSpeak voice, e.g., "de", "en")
    * @return CompletableFuture with WAV audio bytes, or empty array on failure
    */
   public static CompletableFuture<byte[]> synthesize(String text, String voice) {
      return CompletableFuture.supplyAsync(() -> {
         try {
            // Blank input short-circuits before the availability probe, so empty text never spawns
            // a process.
            if (text == null || text.trim().isEmpty()) {
               return new byte[0];
            }

            if (!isAvailable()) {
               return new byte[0];
            }

            // Collapsing whitespace makes newlines and tabs into single spaces, so the whole text
            // is one command-line argument.
            String processedText = text.trim().replaceAll("\\s+", " ");
            LOGGER.debug("[ClientESpeak] Synthesizing: {}", processedText.length() > 50 ? processedText.substring(0, 50) + "..." : processedText);

            // Create temp file for WAV output
            Path outputFile = Files.createTempFile("espeak_client_", ".wav");

            try {
               // Keep text starting with '-' from being parsed as command-line options
               String spokenArgument = processedText.startsWith("-") ? " " + processedText : processedText;

               // Build eSpeak command
               List<String> command = new ArrayList<>();
               command.add(getESpeakCommand());
               command.add("-v");
               command.add(getESpeakVoice(voice));
               command.add("-w");
               command.add(outputFile.toString());
               command.add(spokenArgument);

               ProcessBuilder pb = new ProcessBuilder(command);
               pb.redirectErrorStream(true);

               Process process = pb.start();

               // Enforce timeout
               boolean completed = process.waitFor(COMMAND_TIMEOUT_MS, TimeUnit.MILLISECONDS);

               // On timeout the process is killed and the caller gets an empty array; the finally
               // block still deletes the temp file.
               if (!completed) {
                  process.destroyForcibly();
                  LOGGER.warn("[ClientESpeak] Timeout");
                  return new byte[0];
               }

               // exitValue is safe to call here because waitFor returned true.
               if (process.exitValue() != 0) {
                  LOGGER.warn("[ClientESpeak] Exit code: {}", process.exitValue());
                  return new byte[0];
               }

               // Read WAV file
               if (Files.exists(outputFile) && Files.size(outputFile) > 44) {
                  byte[] audioData = Files.readAllBytes(outputFile);
                  LOGGER.debug("[ClientESpeak] Generated {} bytes", audioData.length);
                  return audioData;
               }

               return new byte[0];

            } finally {
               try {
                  Files.deleteIfExists(outputFile);
               } catch (Exception e) {
                  // Ignore cleanup errors
               }
            }

         } catch (Exception e) {
            LOGGER.error("[ClientESpeak] Error: {}", e.getMessage());
            return new byte[0];
         }
      });
   }

   private static String getESpeakCommand() {
      // Only the executable name is given, so it must be found on PATH; any OS name containing
      // "win" selects the .exe name.
      return System.getProperty("os.name").toLowerCase().contains("win") ? "espeak-ng.exe" : "espeak-ng";
   }

   /**
    * Map Piper voice names to eSpeak-NG language codes.
    */
   private static String getESpeakVoice(String piperVoice) {
      // Null and every unrecognised voice both fall back to German.
      if (piperVoice == null) {
         return "de"; // default
      }

      String lower = piperVoice.toLowerCase();
      // Checks run in order and the first match wins; "english_german" maps to "de" because the
      // German check comes first.
      if (lower.startsWith("de_") || lower.contains("german")) {
         return "de";
      }
      if (lower.startsWith("en_") || lower.contains("english")) {
         return "en";
      }
      if (lower.startsWith("fr_") || lower.contains("french")) {
         return "fr";
      }
      if (lower.startsWith("es_") || lower.contains("spanish")) {
         return "es";
      }
      if (lower.startsWith("it_") || lower.contains("italian")) {
         return "it";
      }
      if (lower.startsWith("ru_") || lower.contains("russian")) {
         return "ru";
      }
      if (lower.startsWith("pl_") || lower.contains("polish")) {
         return "pl";
      }

      return "de"; // default fallback
   }
}
