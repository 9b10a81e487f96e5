/*
 * Keeps a fixed table of Piper voice IDs, each mapped to its remote folder, and makes sure the
 * matching model and config files exist in a local directory, downloading any that are missing
 * over HTTP. Both ensure methods follow the same path: hasVoiceModel finds the gaps,
 * downloadVoiceModel builds two URLs per voice, and downloadFile streams each one to disk with
 * progress logging. One static callback, set through setProgressCallback, receives start and
 * percent events from every download. A voice counts as installed only when both its .onnx and
 * .onnx.json files are present, and the count method uses the same test.
 */
package com.fenravan.iv.tts;

import com.fenravan.iv.IntelligentVillagers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Automatically downloads and installs Piper TTS voice models
 * 100% LOCAL - No network required after download
 */
public class PiperVoiceModelManager {
    
    // HuggingFace voice repository structure
    private static final String HF_BASE_URL = "https://huggingface.co/rhasspy/piper-voices/resolve/main";
    
    // ===== COMPLETE PIPER VOICE MODELS FROM HUGGINGFACE =====
    // Path format: {lang_code}/{locale}/{speaker}/{quality}/
    private static final Map<String, VoiceInfo> VOICE_MODELS = new HashMap<>();
    
    static {
        // German (de)
        VOICE_MODELS.put("de_DE-thorsten-medium", new VoiceInfo("de/de_DE/thorsten/medium", "de_DE-thorsten-medium.onnx"));
        // Each key is also the file name stem, both on disk and in the URL; the first VoiceInfo
        // argument is the remote folder placed between the base URL and that name.
        VOICE_MODELS.put("de_DE-thorsten-high", new VoiceInfo("de/de_DE/thorsten/high", "de_DE-thorsten-high.onnx"));
        VOICE_MODELS.put("de_DE-thorsten-low", new VoiceInfo("de/de_DE/thorsten/low", "de_DE-thorsten-low.onnx"));
        VOICE_MODELS.put("de_DE-eva_k-x_low", new VoiceInfo("de/de_DE/eva_k/x_low", "de_DE-eva_k-x_low.onnx"));
        VOICE_MODELS.put("de_DE-kerstin-x_low", new VoiceInfo("de/de_DE/kerstin/x_low", "de_DE-kerstin-x_low.onnx"));
        
        // English (en)
        VOICE_MODELS.put("en_GB-alan-medium", new VoiceInfo("en/en_GB/alan/medium", "en_GB-alan-medium.onnx"));
        VOICE_MODELS.put("en_GB-alan-low", new VoiceInfo("en/en_GB/alan/low", "en_GB-alan-low.onnx"));
        VOICE_MODELS.put("en_US-lessac-medium", new VoiceInfo("en/en_US/lessac/medium", "en_US-lessac-medium.onnx"));
        VOICE_MODELS.put("en_US-lessac-low", new VoiceInfo("en/en_US/lessac/low", "en_US-lessac-low.onnx"));
        VOICE_MODELS.put("en_US-hfc_female-medium", new VoiceInfo("en/en_US/hfc_female/medium", "en_US-hfc_female-medium.onnx"));
        VOICE_MODELS.put("en_US-ryan-high", new VoiceInfo("en/en_US/ryan/high", "en_US-ryan-high.onnx"));
        
        // French (fr)
        VOICE_MODELS.put("fr_FR-siwis-medium", new VoiceInfo("fr/fr_FR/siwis/medium", "fr_FR-siwis-medium.onnx"));
        VOICE_MODELS.put("fr_FR-tom-medium", new VoiceInfo("fr/fr_FR/tom/medium", "fr_FR-tom-medium.onnx"));
        VOICE_MODELS.put("fr_FR-gilles-low", new VoiceInfo("fr/fr_FR/gilles/low", "fr_FR-gilles-low.onnx"));
        
        // Spanish (es)
        VOICE_MODELS.put("es_ES-carrie-medium", new VoiceInfo("es/es_ES/carrie/medium", "es_ES-carrie-medium.onnx"));
        VOICE_MODELS.put("es_MX-mariposa-medium", new VoiceInfo("es/es_MX/mariposa/medium", "es_MX-mariposa-medium.onnx"));
        VOICE_MODELS.put("es_ES-carlos-medium", new VoiceInfo("es/es_ES/carlos/medium", "es_ES-carlos-medium.onnx"));
        
        // Italian (it)
        VOICE_MODELS.put("it_IT-judy-medium", new VoiceInfo("it/it_IT/judy/medium", "it_IT-judy-medium.onnx"));
        VOICE_MODELS.put("it_IT-carlo-medium", new VoiceInfo("it/it_IT/carlo/medium", "it_IT-carlo-medium.onnx"));
        
        // Portuguese (pt)
        VOICE_MODELS.put("pt_BR-faber-medium", new VoiceInfo("pt/pt_BR/faber/medium", "pt_BR-faber-medium.onnx"));
        // This ID holds a non-ASCII character, and it is used unchanged in the local file names
        // and in the request URL built from it.
        VOICE_MODELS.put("pt_PT-tug\u00e3o-medium", new VoiceInfo("pt/pt_PT/tug\u00e3o/medium", "pt_PT-tug\u00e3o-medium.onnx"));
        VOICE_MODELS.put("pt_BR-mariana-x_low", new VoiceInfo("pt/pt_BR/mariana/x_low", "pt_BR-mariana-x_low.onnx"));
        
        // Dutch (nl)
        VOICE_MODELS.put("nl_NL-mls-medium", new VoiceInfo("nl/nl_NL/mls/medium", "nl_NL-mls-medium.onnx"));
        VOICE_MODELS.put("nl_NL-betty-medium", new VoiceInfo("nl/nl_NL/betty/medium", "nl_NL-betty-medium.onnx"));
        
        // Polish (pl)
        VOICE_MODELS.put("pl_PL-darkman-medium", new VoiceInfo("pl/pl_PL/darkman/medium", "pl_PL-darkman-medium.onnx"));
        VOICE_MODELS.put("pl_PL-malgorzata-medium", new VoiceInfo("pl/pl_PL/malgorzata/medium", "pl_PL-malgorzata-medium.onnx"));
        
        // Russian (ru)
        VOICE_MODELS.put("ru_RU-irina-medium", new VoiceInfo("ru/ru_RU/irina/medium", "ru_RU-irina-medium.onnx"));
        VOICE_MODELS.put("ru_RU-dmitri-medium", new VoiceInfo("ru/ru_RU/dmitri/medium", "ru_RU-dmitri-medium.onnx"));
        
        // Chinese (zh)
        VOICE_MODELS.put("zh_CN-huayan-medium", new VoiceInfo("zh/zh_CN/huayan/medium", "zh_CN-huayan-medium.onnx"));
        
        // Japanese (ja)
        VOICE_MODELS.put("ja_JP-kokoro-medium", new VoiceInfo("ja/ja_JP/kokoro/medium", "ja_JP-kokoro-medium.onnx"));
        
        // Korean (ko)
        VOICE_MODELS.put("ko_KR-kss-medium", new VoiceInfo("ko/ko_KR/kss/medium", "ko_KR-kss-medium.onnx"));
        
        // Vietnamese (vi)
        VOICE_MODELS.put("vi_VN-25hours-single-low", new VoiceInfo("vi/vi_VN/25hours-single/low", "vi_VN-25hours-single-low.onnx"));
        
        // Turkish (tr)
        VOICE_MODELS.put("tr_TR-koral-medium", new VoiceInfo("tr/tr_TR/koral/medium", "tr_TR-koral-medium.onnx"));
        
        // Greek (el)
        VOICE_MODELS.put("el_GR-interceptor-low", new VoiceInfo("el/el_GR/interceptor/low", "el_GR-interceptor-low.onnx"));
        
        // Ukrainian (uk)
        VOICE_MODELS.put("uk_UA-lada-x_low", new VoiceInfo("uk/uk_UA/lada/x_low", "uk_UA-lada-x_low.onnx"));
        
        // Finnish (fi)
        VOICE_MODELS.put("fi_FI-harri-low", new VoiceInfo("fi/fi_FI/harri/low", "fi_FI-harri-low.onnx"));
    }
    
    /**
     * Listener used by downloadFile. onFileStarted gets the Content-Length, which is -1 when the
     * server sends none. onFileProgress gets a whole percentage passed as a float, and only on the
     * 5% steps chosen in downloadFile.
     */
    public interface DownloadProgressCallback {
        void onFileStarted(String fileName, long fileSize);
        void onFileProgress(String fileName, float progress);
    }
    
    /**
     * Shared by all downloads and read on the downloading thread; volatile so a callback set from
     * another thread is seen. Null means no events are sent.
     */
    private static volatile DownloadProgressCallback progressCallback = null;
    
    /**
     * Ensures all voice models are installed
     * Downloads only the voices that are missing
     */
    public static void ensureVoicesInstalled(Path modelsDir) throws Exception {
        IntelligentVillagers.LOGGER.info("[Voice Models] Checking voice model installation...");
        
        // Check which voices are missing
        List<String> missingVoices = new ArrayList<>();
        // Iterates the HashMap key set, so voices are checked and downloaded in hash order, not in
        // the order they were added above.
        for (String voiceId : VOICE_MODELS.keySet()) {
            if (!hasVoiceModel(voiceId, modelsDir)) {
                missingVoices.add(voiceId);
            }
        }
        
        if (missingVoices.isEmpty()) {
            IntelligentVillagers.LOGGER.info("[Voice Models] \u2713 All {} voices are installed!", VOICE_MODELS.size());
            return;
        }
        
        IntelligentVillagers.LOGGER.warn("[Voice Models] \u26a0 {} voices missing, downloading...", missingVoices.size());
        
        List<String> failedDownloads = new ArrayList<>();
        int downloadedCount = 0;
        
        // Failures are collected per voice instead of thrown, so one bad download does not stop
        // the rest, and the method returns normally even if every download fails.
        for (String voiceId : missingVoices) {
            try {
                downloadVoiceModel(voiceId, modelsDir);
                downloadedCount++;
                // Counts only successes against the number missing. With 4 missing and the second
                // one failing, the log shows 1/4 (25%), 2/4 (50%) and 3/4 (75%), and it never
                // reaches 100.
                float progressPercent = (downloadedCount * 100.0f / missingVoices.size());
                IntelligentVillagers.LOGGER.info("[Voice Models] Progress: {}/{} ({}%)", 
                    downloadedCount, missingVoices.size(), String.format("%.0f", progressPercent));
            } catch (Exception e) {
                IntelligentVillagers.LOGGER.error("[Voice Models] Failed to download {}: {}", voiceId, e.getMessage());
                failedDownloads.add(voiceId);
            }
        }
        
        if (!failedDownloads.isEmpty()) {
            IntelligentVillagers.LOGGER.warn("[Voice Models] \u26a0 Failed to download {} voices: {}", failedDownloads.size(), failedDownloads);
            // The table size minus the failures counts voices that were already present plus those
            // just downloaded, since only missing ones were attempted.
            IntelligentVillagers.LOGGER.warn("[Voice Models] \u26a0 Piper will work with {} available voices", VOICE_MODELS.size() - failedDownloads.size());
        } else {
            IntelligentVillagers.LOGGER.info("[Voice Models] \u2713 Voice installation complete! All {} voices ready!", VOICE_MODELS.size());
        }
    }
    
    /**
     * Download ONLY selected voice models
     * Skips already downloaded voices - INSTANT if present!
     * 
     * @param modelsDir Directory to store voice models
     * @param voiceIds List of voice IDs to check/download
     */
    public static void ensureSelectedVoicesInstalled(Path modelsDir, List<String> voiceIds) throws Exception {
        IntelligentVillagers.LOGGER.info("[Voice Models] Checking SELECTED voice models ({} total)...", voiceIds.size());
        
        // Check which selected voices are missing
        List<String> missingVoices = new ArrayList<>();
        // Duplicate IDs are each checked, so a missing voice listed twice is downloaded twice, and
        // the second pass overwrites the first. An ID absent from the table is warned about only
        // when its files are not already on disk.
        for (String voiceId : voiceIds) {
            if (!hasVoiceModel(voiceId, modelsDir)) {
                if (VOICE_MODELS.containsKey(voiceId)) {
                    missingVoices.add(voiceId);
                } else {
                    IntelligentVillagers.LOGGER.warn("[Voice Models] Unknown voice ID: {}", voiceId);
                }
            }
        }
        
        // An empty voiceIds list also ends here after logging that everything is installed; a null
        // list fails earlier with a NullPointerException from size().
        if (missingVoices.isEmpty()) {
            IntelligentVillagers.LOGGER.info("[Voice Models] \u2713 All selected voices are installed!");
            return;
        }
        
        IntelligentVillagers.LOGGER.info("[Voice Models] \u26a0 {} selected voices missing, downloading...", missingVoices.size());
        
        List<String> failedDownloads = new ArrayList<>();
        int downloadedCount = 0;
        
        for (String voiceId : missingVoices) {
            try {
                downloadVoiceModel(voiceId, modelsDir);
                downloadedCount++;
                float progressPercent = (downloadedCount * 100.0f / missingVoices.size());
                IntelligentVillagers.LOGGER.info("[Voice Models] Progress: {}/{} ({}%)", 
                    downloadedCount, missingVoices.size(), String.format("%.0f", progressPercent));
            } catch (Exception e) {
                IntelligentVillagers.LOGGER.error("[Voice Models] Failed to download {}: {}", voiceId, e.getMessage());
                failedDownloads.add(voiceId);
            }
        }
        
        if (!failedDownloads.isEmpty()) {
            IntelligentVillagers.LOGGER.warn("[Voice Models] \u26a0 Failed to download {} voices: {}", failedDownloads.size(), failedDownloads);
            // missingVoices minus failures is the number fetched in this call, reported against
            // the full requested list, which includes entries that were already present.
            IntelligentVillagers.LOGGER.warn("[Voice Models] \u26a0 Downloaded {} of {} selected voices", 
                missingVoices.size() - failedDownloads.size(), voiceIds.size());
        } else {
            IntelligentVillagers.LOGGER.info("[Voice Models] \u2713 Selected voices complete! {} voices ready!", voiceIds.size());
        }
    }
    
    /**
     * Existence is the only test; file sizes and contents are not read.
     */
    private static boolean hasVoiceModel(String voiceId, Path modelsDir) {
        // Check both .onnx and .onnx.json files
        Path onnxPath = modelsDir.resolve(voiceId + ".onnx");
        Path jsonPath = modelsDir.resolve(voiceId + ".onnx.json");
        // Both files must exist. If the model arrived but the config download failed, the voice
        // stays missing and the next ensure call fetches both again.
        boolean exists = Files.exists(onnxPath) && Files.exists(jsonPath);
        
        if (!exists) {
            IntelligentVillagers.LOGGER.debug("[Voice Models] Missing: {} (need {} and {})", 
                voiceId, onnxPath.getFileName(), jsonPath.getFileName());
        }
        
        return exists;
    }
    
    /**
     * Replaces any earlier listener, and passing null switches events off. downloadFile reads the
     * field at each event, so downloads already running pick up the change from their next event
     * on.
     */
    public static void setProgressCallback(DownloadProgressCallback callback) {
        progressCallback = callback;
    }
    
    /**
     * Get remote file size via HTTP HEAD request
     */
    private static long getRemoteFileSize(String urlString) throws IOException {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            // A HEAD request carries only headers, with 10-second connect and read limits. Any
            // status other than 200 becomes an IOException, and the returned length is -1 when the
            // server gives none.
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36");
            
            int responseCode = connection.getResponseCode();
            if (responseCode != 200) {
                throw new IOException("HTTP " + responseCode);
            }
            
            return connection.getContentLengthLong();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
    
    private static void downloadVoiceModel(String voiceId, Path modelsDir) throws IOException {
        VoiceInfo info = VOICE_MODELS.get(voiceId);
        // Rejects IDs that are not in the table before any network access or file creation.
        if (info == null) {
            throw new IOException("Unknown voice: " + voiceId);
        }
        
        IntelligentVillagers.LOGGER.info("[Voice Models] Downloading {}...", voiceId);
        
        // Build .onnx model and .onnx.json config URLs
        String onnxUrl = HF_BASE_URL + "/" + info.path + "/" + voiceId + ".onnx";
        // Each URL is base + remote folder + voice ID + extension. For example, the
        // thorsten-medium entry yields .../de/de_DE/thorsten/medium/de_DE-thorsten-medium.onnx,
        // and the same path with .onnx.json.
        String jsonUrl = HF_BASE_URL + "/" + info.path + "/" + voiceId + ".onnx.json";
        
        IntelligentVillagers.LOGGER.debug("[Voice Models] URL: {}", onnxUrl);
        IntelligentVillagers.LOGGER.debug("[Voice Models] URL: {}", jsonUrl);
        
        try {
            // The model is fetched first, then the config. If the config fails, the model file
            // already written stays in place, and the exception is logged here and rethrown to the
            // caller's per-voice handling.
            downloadFile(onnxUrl, modelsDir.resolve(voiceId + ".onnx"));
            downloadFile(jsonUrl, modelsDir.resolve(voiceId + ".onnx.json"));
            IntelligentVillagers.LOGGER.info("[Voice Models] \u2713 Downloaded: {}", voiceId);
        } catch (IOException e) {
            IntelligentVillagers.LOGGER.error("[Voice Models] \u2717 Download failed for {}: {}", voiceId, e.getMessage());
            throw e;
        }
    }
    
    private static void downloadFile(String urlString, Path destination) throws IOException {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000); // 10s connect timeout
            connection.setReadTimeout(30000); // 30s read timeout per chunk
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36");
            
            int responseCode = connection.getResponseCode();
            // A non-200 status throws before the destination file is opened, so a failed status
            // never creates or truncates a local file.
            if (responseCode != 200) {
                throw new IOException("HTTP " + responseCode + ": " + connection.getResponseMessage());
            }
            
            // Content-Length, or -1 when the server omits it. A value of -1 disables the percent
            // reporting below, and the debug line then shows 0 MB.
            long fileSize = connection.getContentLengthLong();
            String filename = destination.getFileName().toString();
            
            // Notify download start
            IntelligentVillagers.LOGGER.debug("[Voice Models] Downloading {} ({} MB)...", 
                filename, fileSize / (1024 * 1024));
            
            if (progressCallback != null) {
                progressCallback.onFileStarted(filename, fileSize);
            }
            
            // Creates the models directory on first use, so callers need not create it first.
            Files.createDirectories(destination.getParent());
            
            // FileOutputStream truncates any existing file, so a retry overwrites a partial
            // earlier download; an interrupted copy deletes the partial file.
            try (InputStream in = connection.getInputStream();
                 FileOutputStream out = new FileOutputStream(destination.toFile())) {
                
                byte[] buffer = new byte[8192];
                int bytesRead;
                long downloadedBytes = 0;
                int lastReportedPercent = 0;
                
                // Reads until end of stream. A read may fill less than the 8192-byte buffer, so
                // only bytesRead bytes are written.
                while ((bytesRead = in.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                    downloadedBytes += bytesRead;
                    
                    // Report progress every 5% to avoid spam
                    if (fileSize > 0) {
                        // Long arithmetic keeps downloadedBytes * 100 from overflowing on large
                        // files. A percentage is reported only when it changes and lands on a
                        // multiple of 5 (100 included), and 0% is never reported, so steps can be
                        // skipped. A 20000-byte file read in full 8192-byte chunks gives 40%, then
                        // 81% (not reported), then 100%.
                        int percent = (int)((downloadedBytes * 100) / fileSize);
                        if (percent != lastReportedPercent && (percent % 5 == 0 || percent == 100)) {
                            IntelligentVillagers.LOGGER.debug("[Voice Models] {} - {}% ({}/{})", 
                                filename, percent, downloadedBytes / (1024 * 1024), fileSize / (1024 * 1024));
                            
                            if (progressCallback != null) {
                                progressCallback.onFileProgress(filename, percent);
                            }
                            lastReportedPercent = percent;
                        }
                    }
                }
            } catch (IOException e) {
                // By the time this runs, the try-with-resources streams are already closed, so the
                // partial file can be removed before the original exception is rethrown.
                Files.deleteIfExists(destination);
                throw e;
            }
            
            IntelligentVillagers.LOGGER.debug("[Voice Models] \u2713 Saved: {}", filename);
            
        } finally {
            if (connection != null) {
                // Runs on every exit, including the non-200 path and the copy-failure path.
                connection.disconnect();
            }
        }
    }
    
    private static class VoiceInfo {
        String path; // e.g. "de/de_DE/thorsten/medium"
        String filename; // e.g. "de_DE-thorsten-medium.onnx"
        
        VoiceInfo(String path, String filename) {
            this.path = path;
            this.filename = filename;
        }
    }
    
    /**
     * Get list of all available Piper voices
     */
    public static Set<String> getAvailableVoices() {
        // Returns the map's key set view in hash order; it lists the table, not what is installed.
        return VOICE_MODELS.keySet();
    }
    
    /**
     * Get count of installed voices
     */
    public static int getInstalledVoiceCount(Path modelsDir) {
        // Uses the same both-files test as the ensure methods, so a voice with only its model on
        // disk is not counted.
        int count = 0;
        for (String voiceId : VOICE_MODELS.keySet()) {
            if (hasVoiceModel(voiceId, modelsDir)) {
                count++;
            }
        }
        return count;
    }
    
    /**
     * Get total number of available voices
     */
    public static int getTotalVoiceCount() {
        // Size of the built-in table, whatever is on disk; together with getInstalledVoiceCount it
        // gives an installed-of-total figure.
        return VOICE_MODELS.size();
    }
}
