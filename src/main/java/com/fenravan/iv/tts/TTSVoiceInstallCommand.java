/*
 * Server-side handlers behind the TTS voice command, each reporting to one player through system
 * chat lines that use § formatting codes. All of them resolve the models directory from the binary
 * manager and rely on the voice model manager for the catalogue of voice ids, installed counts and
 * downloading. Status and listing only read the directory. Checking missing voices downloads what
 * is absent, while reinstall first deletes every catalogued model with its JSON file and then
 * downloads again, and errors from either are caught, shown to the player and logged.
 */
package com.fenravan.iv.tts;

import com.fenravan.iv.IntelligentVillagers;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Command handler for managing Piper TTS voice models
 */
public class TTSVoiceInstallCommand {
    
    /**
     * Show status of installed TTS voices
     */
    public static void showStatus(ServerPlayer player) {
        Path modelsPath = PiperBinaryManager.getPiperModelsPath();
        int installed = PiperVoiceModelManager.getInstalledVoiceCount(modelsPath);
        int total = PiperVoiceModelManager.getTotalVoiceCount();
        
        sendMessage(player, "§e=== TTS Voice Status ===");
        sendMessage(player, String.format("§fVoices installed: §a%d/%d", installed, total));
        sendMessage(player, String.format("§fLocation: §7%s", modelsPath));
        
        // Installed count is compared with the catalogue size; e.g. 20 of 24 installed prints "4
        // voices missing".
        if (installed == total) {
            sendMessage(player, "§a✓ All voices are installed!");
        } else {
            sendMessage(player, String.format("§c⚠ %d voices missing", total - installed));
            sendMessage(player, "§7Use /tts_voices reinstall to download missing voices");
        }
    }
    
    /**
     * Check for missing voices and download them
     */
    public static void checkMissing(ServerPlayer player) {
        sendMessage(player, "§e=== Checking voice models... ===");
        Path modelsPath = PiperBinaryManager.getPiperModelsPath();
        
        // Count before
        int before = PiperVoiceModelManager.getInstalledVoiceCount(modelsPath);
        
        try {
            // Ensure voices are installed (downloads if missing)
            PiperVoiceModelManager.ensureVoicesInstalled(modelsPath);
            
            // Count after
            int after = PiperVoiceModelManager.getInstalledVoiceCount(modelsPath);
            // Downloads are inferred from the count difference, e.g. 18 before and 24 after
            // reports 6; a difference of 0 is reported as everything already installed.
            int downloaded = after - before;
            
            if (downloaded == 0) {
                sendMessage(player, "§a✓ All voices were already installed!");
            } else {
                sendMessage(player, String.format("§a✓ Downloaded %d voice(s)!", downloaded));
            }
            
            sendMessage(player, String.format("§fTotal voices: §a%d/%d", after, PiperVoiceModelManager.getTotalVoiceCount()));
            
        } catch (Exception e) {
            // The player sees only the exception message; the full stack trace goes to the log.
            sendMessage(player, "§c✗ Error checking voices: " + e.getMessage());
            IntelligentVillagers.LOGGER.error("[TTS Command] Voice check failed", e);
        }
    }
    
    /**
     * Re-download all voices (force reinstall)
     */
    public static void reinstallAll(ServerPlayer player) {
        sendMessage(player, "§e=== Reinstalling all voices... ===");
        sendMessage(player, "§7This may take a while...");
        
        Path modelsPath = PiperBinaryManager.getPiperModelsPath();
        
        try {
            // Delete all existing voice files
            sendMessage(player, "§8Clearing existing voice models...");
            int deletedCount = 0;
            
            for (String voiceId : PiperVoiceModelManager.getAvailableVoices()) {
                Path onnxPath = modelsPath.resolve(voiceId + ".onnx");
                Path jsonPath = modelsPath.resolve(voiceId + ".json");
                
                // Only .onnx deletions are counted, so the figure is models removed rather than
                // files; the JSON file is deleted whether or not its model existed.
                if (Files.deleteIfExists(onnxPath)) deletedCount++;
                Files.deleteIfExists(jsonPath);
            }
            
            sendMessage(player, String.format("§8Deleted %d voice files", deletedCount));
            
            // Download all voices
            sendMessage(player, "§aDownloading voice models...");
            PiperVoiceModelManager.ensureVoicesInstalled(modelsPath);
            
            int total = PiperVoiceModelManager.getTotalVoiceCount();
            // Reports the catalogue size, not a fresh installed count, once ensureVoicesInstalled
            // returns without throwing.
            sendMessage(player, String.format("§a✓ Reinstalled %d voices successfully!", total));
            
        } catch (Exception e) {
            sendMessage(player, "§c✗ Reinstall failed: " + e.getMessage());
            IntelligentVillagers.LOGGER.error("[TTS Command] Reinstall failed", e);
        }
    }
    
    /**
     * List all available voices by language
     */
    public static void listVoices(ServerPlayer player) {
        sendMessage(player, "§e=== Available TTS Voices ===");
        
        Path modelsPath = PiperBinaryManager.getPiperModelsPath();
        // Parallel arrays: languages[i] is the voice-id prefix and languageNames[i] its heading,
        // so both must keep the same length and order; catalogue ids matching none of these
        // prefixes are not listed.
        String[] languages = {"de_DE", "en_GB", "en_US", "fr_FR", "es_ES", "es_MX", "it_IT", "ja_JP"};
        String[] languageNames = {"German", "English (GB)", "English (US)", "French", "Spanish (ES)", "Spanish (MX)", "Italian", "Japanese"};
        
        for (int i = 0; i < languages.length; i++) {
            sendMessage(player, "");
            sendMessage(player, "§b" + languageNames[i] + ":");
            
            for (String voiceId : PiperVoiceModelManager.getAvailableVoices()) {
                if (voiceId.startsWith(languages[i])) {
                    // A voice counts as installed when its .onnx file exists; the JSON file is not
                    // checked.
                    boolean installed = Files.exists(modelsPath.resolve(voiceId + ".onnx"));
                    String status = installed ? "§a✓" : "§c✗";
                    sendMessage(player, String.format("  %s §7%s", status, voiceId));
                }
            }
        }
    }
    
    /**
     * Helper method to send message to player
     */
    private static void sendMessage(ServerPlayer player, String message) {
        // The text is sent as a literal component, so the § codes are passed through for the
        // client to render as colours.
        player.sendSystemMessage(Component.literal(message));
    }
}
