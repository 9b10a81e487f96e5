/*
 * Fetches resource pack zips from a pack site according to a subscription tier and copies the
 * packs a caller picks into the game's resourcepacks folder. A caller first gets a tier from
 * checkSubscriptionStatus, then passes it to downloadResourcePacks. That method lists each tier
 * folder's page, downloads every linked zip into a temp directory, merges them into one archive
 * and writes out the nested .zip entries. The resulting files go to installResourcePacks, and
 * cleanupTempFiles then deletes the temp directory. Progress reaches callers through callbacks,
 * and a few static fields hold state shared by every call on this class.
 */
package com.fenravan.iv.client.subscription;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import net.minecraft.client.Minecraft;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages subscription-based downloads from the pack site
 */
public class SubscriptionDownloadManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(SubscriptionDownloadManager.class);
    
    private static final String LOGIN_PAGE_URL = "https://www.packsite.example/";
    private static final String FILE_SHARE_URL = "https://www.packsite.example/file-share";
    
    /**
     * name holds the lowercase tier word, and level orders the tiers. downloadResourcePacks
     * compares levels so that a tier also receives every lower tier's folders.
     */
    public enum SubscriptionTier {
        COPPER("copper", 1),
        SILVER("silver", 2), 
        GOLD("gold", 3);
        
        private final String name;
        private final int level;
        
        SubscriptionTier(String name, int level) {
            this.name = name;
            this.level = level;
        }
        
        public String getName() { return name; }
        public int getLevel() { return level; }
    }
    
    public interface SubscriptionCheckCallback {
        void onSuccess(SubscriptionTier tier);
        void onFailure(String message);
    }
    
    /**
     * onProgress receives a fraction from 0 to 1 with a status text. downloadResourcePacks calls
     * onComplete once on success, or onError just before it fails its future.
     */
    public interface DownloadCallback {
        void onProgress(float progress, String status);
        void onComplete(List<File> downloadedFiles);
        void onError(String error);
    }
    
    public interface FileSelectionCallback {
        void onFilesSelected(List<File> selectedFiles);
        void onCancelled();
    }
    
    /**
     * Only downloadFile writes this, as the fraction of the file currently being read, and only
     * when the server reports a positive content length.
     */
    private static float downloadProgress = 0.0f;
    private static String currentDownloadStatus = "";
    /**
     * Set true for the span of a downloadResourcePacks run and cleared in its finally block, on
     * success and on failure alike.
     */
    private static boolean isDownloading = false;
    private static final Queue<DownloadItem> downloadQueue = new ConcurrentLinkedQueue<>();
    /**
     * Downloads, the merged archive and the extracted packs all live under this directory in the
     * system temp folder, and cleanupTempFiles removes it as a whole.
     */
    private static final Path TEMP_DOWNLOAD_PATH = Paths.get(System.getProperty("java.io.tmpdir"), "packsite_downloads");
    
    /**
     * Checks the subscription tier using the session cookie
     */
    public static CompletableFuture<SubscriptionTier> checkSubscriptionStatus(String sessionCookie) {
        // supplyAsync without an executor runs this on the common ForkJoin pool. Any failure
        // completes the future exceptionally with the RuntimeException thrown below.
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Request the login page with the session cookie to check subscription
                URL url = URI.create(LOGIN_PAGE_URL).toURL();
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                // The cookie string is sent unchanged, so the caller must pass it already in
                // Cookie header form, such as name=value.
                conn.setRequestProperty("Cookie", sessionCookie);
                conn.setRequestProperty("User-Agent", "Mozilla/5.0");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                
                int responseCode = conn.getResponseCode();
                // Only status 200 is accepted; any other code goes through the catch below and
                // fails the future.
                if (responseCode != 200) {
                    throw new IOException("Failed to fetch subscription status: HTTP " + responseCode);
                }
                
                // Read response and parse subscription tier
                String content = IOUtils.toString(conn.getInputStream(), StandardCharsets.UTF_8);
                
                // Check for subscription indicators in the page
                String contentLower = content.toLowerCase();
                // Tiers are tested from highest to lowest, and each tier word needs one of
                // subscription, plan or member anywhere on the page, not next to it. Example: a
                // page mentioning a silver member and a gold badge returns GOLD.
                if (contentLower.contains("gold") && (contentLower.contains("subscription") || contentLower.contains("plan") || contentLower.contains("member"))) {
                    LOGGER.info("Gold subscription detected");
                    return SubscriptionTier.GOLD;
                } else if (contentLower.contains("silver") && (contentLower.contains("subscription") || contentLower.contains("plan") || contentLower.contains("member"))) {
                    LOGGER.info("Silver subscription detected");
                    return SubscriptionTier.SILVER;
                } else if (contentLower.contains("copper") && (contentLower.contains("subscription") || contentLower.contains("plan") || contentLower.contains("member"))) {
                    LOGGER.info("Copper subscription detected");
                    return SubscriptionTier.COPPER;
                }
                
                // Default to copper if no specific tier is found
                LOGGER.warn("No subscription tier found, defaulting to copper");
                // A page with no matching pair still succeeds with COPPER instead of failing the
                // future.
                return SubscriptionTier.COPPER;
                
            } catch (Exception e) {
                LOGGER.error("Error checking subscription status", e);
                // Only the message is carried into the new exception, so the full stack trace
                // appears just in the log line above.
                throw new RuntimeException("Failed to check subscription: " + e.getMessage());
            }
        });
    }
    
    /**
     * Downloads resource packs based on subscription tier
     */
    public static CompletableFuture<List<File>> downloadResourcePacks(SubscriptionTier tier, DownloadCallback callback) {
        return CompletableFuture.supplyAsync(() -> {
            List<File> downloadedFiles = new ArrayList<>();
            isDownloading = true;
            
            try {
                // Create download directory
                Files.createDirectories(TEMP_DOWNLOAD_PATH);
                
                // Determine which folders to download based on tier
                List<String> foldersToDownload = new ArrayList<>();
                // Copper is always included, and higher tiers append folders in ascending order:
                // SILVER gives copper then silver, and GOLD gives all three.
                foldersToDownload.add("copper");
                
                if (tier.getLevel() >= SubscriptionTier.SILVER.getLevel()) {
                    foldersToDownload.add("silver");
                }
                if (tier.getLevel() >= SubscriptionTier.GOLD.getLevel()) {
                    foldersToDownload.add("gold");
                }
                
                // Download each folder
                int totalFolders = foldersToDownload.size();
                for (int i = 0; i < totalFolders; i++) {
                    String folder = foldersToDownload.get(i);
                    // Each folder owns an equal slice of the 0 to 1 range; with three folders,
                    // index 1 starts at 1/3.
                    float baseProgress = (float) i / totalFolders;
                    
                    callback.onProgress(baseProgress, "Downloading " + folder + " package...");
                    
                    List<File> folderFiles = downloadFolder(folder, new DownloadCallback() {
                        @Override
                        public void onProgress(float progress, String status) {
                            // Scales the folder's own progress into its slice: with three folders,
                            // progress 0.5 in folder index 1 gives 0.333 + 0.5/3 = 0.5.
                            float totalProgress = baseProgress + (progress / totalFolders);
                            callback.onProgress(totalProgress, status);
                        }
                        
                        @Override
                        public void onComplete(List<File> files) {}
                        
                        @Override
                        public void onError(String error) {}
                    });
                    
                    // Files are gathered in folder order, copper first. This order decides which
                    // copy mergeZipFiles keeps when two archives hold the same entry name.
                    downloadedFiles.addAll(folderFiles);
                }
                
                // Merge downloaded zips
                callback.onProgress(0.95f, "Merging resource packs...");
                // mergeZipFiles keeps the first occurrence of each entry name, so for duplicate
                // names the lowest tier's archive wins.
                File mergedZip = mergeZipFiles(downloadedFiles);
                
                // Extract and prepare for selection
                callback.onProgress(0.98f, "Extracting resource packs...");
                // Only the nested .zip entries of the merged archive become results; every other
                // entry is dropped here.
                List<File> extractedPacks = extractZipFile(mergedZip);
                
                callback.onProgress(1.0f, "Download complete!");
                callback.onComplete(extractedPacks);
                
                return extractedPacks;
                
            } catch (Exception e) {
                LOGGER.error("Error downloading resource packs", e);
                // The callback learns of the failure before the future completes exceptionally, so
                // a caller using both sees the error through each.
                callback.onError("Download failed: " + e.getMessage());
                throw new RuntimeException(e);
            } finally {
                isDownloading = false;
            }
        });
    }
    
    /**
     * Downloads all zip files from a specific folder
     */
    private static List<File> downloadFolder(String folderName, DownloadCallback progressCallback) throws Exception {
        List<File> downloadedFiles = new ArrayList<>();
        
        // The folder page URL is the share URL plus the folder name; for example, copper gives
        // FILE_SHARE_URL + "/copper".
        String folderUrl = FILE_SHARE_URL + "/" + folderName;
        URL url = URI.create(folderUrl).toURL();
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setRequestProperty("User-Agent", "Mozilla/5.0");
        
        int responseCode = conn.getResponseCode();
        // Any status other than 200 throws, which aborts downloadResourcePacks for all remaining
        // folders.
        if (responseCode == 200) {
            // Parse the folder contents
            String content = IOUtils.toString(conn.getInputStream(), StandardCharsets.UTF_8);
            
            // Extract zip file links
            List<String> zipLinks = parseZipLinks(content, folderName);
            
            int totalFiles = zipLinks.size();
            for (int i = 0; i < totalFiles; i++) {
                String zipLink = zipLinks.get(i);
                // Progress is the share of files already started, so it is 0 for the first file
                // and stays below 1 inside this loop. An empty folder reports no progress at all.
                float progress = (float) i / totalFiles;
                
                // The local name is the text after the last slash, so links sharing that last
                // segment map to the same temp file.
                String fileName = zipLink.substring(zipLink.lastIndexOf('/') + 1);
                progressCallback.onProgress(progress, "Downloading: " + fileName);
                
                File downloadedFile = downloadFile(zipLink, fileName);
                downloadedFiles.add(downloadedFile);
            }
        } else {
            throw new IOException("Failed to fetch folder contents: HTTP " + responseCode);
        }
        
        return downloadedFiles;
    }
    
    /**
     * Parses HTML content to extract zip file download links
     */
    private static List<String> parseZipLinks(String htmlContent, String folderName) {
        List<String> links = new ArrayList<>();
        
        // Matches only double-quoted href values ending in lowercase .zip; single-quoted values
        // and .ZIP endings are not picked up.
        String pattern = "href=\"([^\"]*\\.zip)\"";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(htmlContent);
        
        while (m.find()) {
            String link = m.group(1);
            // Convert relative URLs to absolute
            if (!link.startsWith("http")) {
                link = FILE_SHARE_URL + "/" + folderName + "/" + link;
            }
            links.add(link);
        }
        
        // Also look for data-download attributes
        pattern = "data-download=\"([^\"]*\\.zip)\"";
        p = Pattern.compile(pattern);
        m = p.matcher(htmlContent);
        
        while (m.find()) {
            String link = m.group(1);
            if (!link.startsWith("http")) {
                link = FILE_SHARE_URL + "/" + folderName + "/" + link;
            }
            links.add(link);
        }
        
        return links;
    }
    
    /**
     * Downloads a single file from URL
     */
    private static File downloadFile(String fileUrl, String fileName) throws Exception {
        URL url = URI.create(fileUrl).toURL();
        // The name is checked against the temp directory before any request is made, so a name
        // that resolves outside it throws IOException.
        File outputFile = resolveInside(TEMP_DOWNLOAD_PATH.toFile(), fileName);
        
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setRequestProperty("User-Agent", "Mozilla/5.0");
        
        // HttpURLConnection.getInputStream throws for error statuses, so one failed file aborts
        // the whole run.
        try (InputStream in = conn.getInputStream();
             FileOutputStream out = new FileOutputStream(outputFile)) {
            
            byte[] buffer = new byte[8192];
            int bytesRead;
            long totalBytesRead = 0;
            // getContentLength returns -1 when the length is unknown, and in that case
            // downloadProgress is left unchanged.
            long contentLength = conn.getContentLength();
            
            while ((bytesRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
                totalBytesRead += bytesRead;
                
                if (contentLength > 0) {
                    downloadProgress = (float) totalBytesRead / contentLength;
                }
            }
        }
        
        return outputFile;
    }
    
    /**
     * Merges multiple zip files into a single zip
     */
    private static File mergeZipFiles(List<File> zipFiles) throws Exception {
        // The name is fixed, so each run overwrites the previous merged archive.
        File mergedFile = new File(TEMP_DOWNLOAD_PATH.toFile(), "merged_resource_packs.zip");
        
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(mergedFile))) {
            // Tracks entry names across all input zips; later entries with an already-seen name
            // are skipped along with their data.
            Set<String> addedEntries = new HashSet<>();
            
            for (File zipFile : zipFiles) {
                try (ZipFile zf = new ZipFile(zipFile)) {
                    Enumeration<? extends ZipEntry> entries = zf.entries();
                    
                    while (entries.hasMoreElements()) {
                        ZipEntry entry = entries.nextElement();
                        String entryName = entry.getName();
                        
                        // Skip if already added (avoid duplicates)
                        if (addedEntries.contains(entryName)) {
                            continue;
                        }
                        
                        addedEntries.add(entryName);
                        // The new entry copies only the name, so the source entry's time, comment
                        // and compression method are not carried over. The stream writes it with
                        // its default deflate compression.
                        zos.putNextEntry(new ZipEntry(entryName));
                        
                        // Directory entries are written with no data; only file entries get their
                        // bytes copied.
                        if (!entry.isDirectory()) {
                            try (InputStream is = zf.getInputStream(entry)) {
                                IOUtils.copy(is, zos);
                            }
                        }
                        
                        zos.closeEntry();
                    }
                }
            }
        }
        
        return mergedFile;
    }
    
    /**
     * Extracts zip file and returns list of extracted resource pack files
     */
    private static List<File> extractZipFile(File zipFile) throws Exception {
        List<File> extractedFiles = new ArrayList<>();
        File extractDir = new File(TEMP_DOWNLOAD_PATH.toFile(), "extracted");
        extractDir.mkdirs();
        
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                // Only entries whose names end in .zip are written out, and any folder path in the
                // name is kept under the extract directory.
                if (entry.getName().endsWith(".zip")) {
                    // A name that resolves outside the extract directory, such as ../x.zip, throws
                    // and aborts the whole extraction.
                    File outputFile = resolveInside(extractDir, entry.getName());
                    outputFile.getParentFile().mkdirs();
                    
                    try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                        // ZipInputStream signals end of stream at the boundary of each entry, so
                        // this copies only the current entry's bytes.
                        IOUtils.copy(zis, fos);
                    }
                    
                    extractedFiles.add(outputFile);
                }
                zis.closeEntry();
            }
        }
        
        return extractedFiles;
    }
    
    /**
     * Resolves a name against a directory, requiring the result to stay within it
     */
    private static File resolveInside(File baseDir, String name) throws IOException {
        // Canonical paths resolve .. and symbolic links before the comparison. Adding the
        // separator stops a sibling such as extracted2 from passing the prefix check for
        // extracted.
        File target = new File(baseDir, name);
        String basePath = baseDir.getCanonicalPath() + File.separator;
        if (!target.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Entry is outside of the target directory: " + name);
        }
        return target;
    }
    
    /**
     * Installs selected resource packs to Minecraft's resourcepacks folder
     */
    public static void installResourcePacks(List<File> selectedPacks) throws Exception {
        // Needs a live Minecraft client instance; gameDirectory is the game's root folder, under
        // which resourcepacks is created if absent.
        Minecraft mc = Minecraft.getInstance();
        File resourcePacksFolder = new File(mc.gameDirectory, "resourcepacks");
        
        if (!resourcePacksFolder.exists()) {
            resourcePacksFolder.mkdirs();
        }
        
        for (File pack : selectedPacks) {
            // Only the file name is kept, so packs with the same name from different subfolders
            // overwrite each other, and the last one copied wins.
            File destFile = new File(resourcePacksFolder, pack.getName());
            // A failed copy throws at once, leaving earlier packs installed and the later ones not
            // copied.
            FileUtils.copyFile(pack, destFile);
            LOGGER.info("Installed resource pack: " + pack.getName());
        }
    }
    
    /**
     * Cleans up temporary download files
     */
    public static void cleanupTempFiles() {
        try {
            // Removes downloads, the merged archive and the extracted packs together, so
            // installResourcePacks must run before this. Errors are logged and not rethrown.
            if (Files.exists(TEMP_DOWNLOAD_PATH)) {
                FileUtils.deleteDirectory(TEMP_DOWNLOAD_PATH.toFile());
                LOGGER.info("Cleaned up temporary download files");
            }
        } catch (Exception e) {
            LOGGER.warn("Failed to clean up temp files", e);
        }
    }
    
    public static float getDownloadProgress() {
        return downloadProgress;
    }
    
    public static String getCurrentDownloadStatus() {
        return currentDownloadStatus;
    }
    
    public static boolean isDownloading() {
        return isDownloading;
    }
    
    /**
     * Represents a download queue item
     */
    private static class DownloadItem {
        public final String url;
        public final String fileName;
        public final long size;
        
        public DownloadItem(String url, String fileName, long size) {
            this.url = url;
            this.fileName = fileName;
            this.size = size;
        }
    }
}
