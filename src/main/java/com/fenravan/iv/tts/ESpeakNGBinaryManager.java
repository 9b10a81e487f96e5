/*
 * Installs the eSpeak-NG native library and its espeak-ng-data phoneme files into two local
 * folders: the directory from ESpeakNGExecutor.getCacheDir() and piper_cache under the working
 * directory. needsDownload decides whether any work is needed. downloadAndInstall first streams
 * the Piper Windows ZIP and copies only the eSpeak-NG entries into both folders. If that fails for
 * any reason, it downloads the eSpeak-NG MSI installer, hash-checks it and leaves a README for
 * manual setup, then re-runs needsDownload and throws when no DLL is present. Further helpers
 * unpack an MSI with msiexec, copy a DLL and its data into piper_cache, and extract a whole ZIP
 * with path checks.
 */
package com.fenravan.iv.tts;

import com.fenravan.iv.IntelligentVillagers;
import com.fenravan.iv.client.util.BinaryHashVerifier;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Utility class to handle downloading and extracting eSpeak-NG binaries.
 * Downloads directly from GitHub releases.
 * Also extracts DLLs needed by Piper TTS.
 */
public class ESpeakNGBinaryManager {
    
    /**
     * Release tag of the Piper package; the tag is part of the ZIP URL below, so changing it
     * changes which archive the extractor scans.
     */
    private static final String PIPER_VERSION = "2023.11.14-2";
    private static final String PIPER_ZIP_URL = "https://github.com/rhasspy/piper/releases/download/" + PIPER_VERSION + "/piper_windows_amd64.zip";
    
    // GitHub releases for eSpeak-NG
    private static final String ESPEAK_VERSION = "1.52.0";
    /**
     * The same version string builds both this MSI fallback URL and the release page returned by
     * getDownloadUrl.
     */
    private static final String ESPEAK_MSI_URL = "https://github.com/espeak-ng/espeak-ng/releases/download/" + ESPEAK_VERSION + "/espeak-ng.msi";
    
    /**
     * Check if eSpeak-NG binary needs to be downloaded
     */
    public static boolean needsDownload() {
        // The DLL counts as installed if it exists in either folder, so a copy in just one of them
        // is enough to skip the download. Only the file espeak-ng.dll is checked, not the
        // espeak-ng-data folder.
        Path cacheDir = ESpeakNGExecutor.getCacheDir();
        Path dllPath = cacheDir.resolve("espeak-ng.dll");
        // piper_cache is resolved against the user.dir system property, so its location moves with
        // the process working directory.
        Path piperDllPath = java.nio.file.Paths.get(System.getProperty("user.dir"), "piper_cache", "espeak-ng.dll");
        return !Files.exists(dllPath) && !Files.exists(piperDllPath);
    }
    
    /**
     * Download and extract eSpeak-NG binaries from Piper package
     * Extracts espeak-ng.dll and the espeak-ng-data folder to both espeak_cache and piper_cache directories
     */
    public static void downloadAndInstall() throws IOException {
        // Both target folders are created up front because the ZIP extractor writes into both and
        // the MSI fallback writes into the cache directory.
        Path cacheDir = ESpeakNGExecutor.getCacheDir();
        
        if (!Files.exists(cacheDir)) {
            Files.createDirectories(cacheDir);
            IntelligentVillagers.LOGGER.info("[eSpeak-NG] Created cache directory: {}", cacheDir);
        }
        
        // Also ensure piper_cache directory exists
        Path piperCacheDir = java.nio.file.Paths.get(System.getProperty("user.dir"), "piper_cache");
        if (!Files.exists(piperCacheDir)) {
            Files.createDirectories(piperCacheDir);
            IntelligentVillagers.LOGGER.info("[eSpeak-NG] Created piper_cache directory: {}", piperCacheDir);
        }
        
        IntelligentVillagers.LOGGER.info("[eSpeak-NG] Downloading eSpeak-NG from Piper package...");
        
        // Any exception from the ZIP path switches to the MSI fallback rather than failing here,
        // including an HTTP error or an archive without the DLL.
        try {
            // Download Piper ZIP and extract eSpeak-NG components
            downloadAndExtractEspeakFromPiperZip(cacheDir, piperCacheDir);
            
        } catch (Exception e) {
            IntelligentVillagers.LOGGER.warn("[eSpeak-NG] Piper ZIP extraction failed, trying MSI method: {}", e.getMessage());
            // Fallback: try to download the MSI installer
            downloadAlternativePortable(cacheDir);
        }
        
        // The fallback only saves an installer and a README. This check therefore passes only if
        // the ZIP path wrote a DLL, or one was already in either folder; otherwise the caller gets
        // an IOException.
        if (needsDownload()) {
            throw new IOException("eSpeak-NG components are not installed; see espeak_cache/README.txt for manual setup. Piper is unchanged.");
        }

        IntelligentVillagers.LOGGER.info("[eSpeak-NG] ✓ eSpeak-NG phoneme components installed successfully");
    }
    
    /**
     * Download Piper ZIP and extract eSpeak-NG components
     */
    private static void downloadAndExtractEspeakFromPiperZip(Path espeakDir, Path piperCacheDir) throws IOException {
        // Streams the Piper ZIP once and writes every espeak-ng-data file and the eSpeak-NG DLL
        // into both folders. It throws IOException on an HTTP failure or when no DLL entry is
        // found, and downloadAndInstall then falls back.
        IntelligentVillagers.LOGGER.info("[eSpeak-NG] Downloading Piper package to extract eSpeak-NG components...");
        
        URL url = URI.create(PIPER_ZIP_URL).toURL();
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        // Connect and read timeouts of 30000 ms each bound how long a stalled server can block the
        // calling thread.
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        connection.setInstanceFollowRedirects(true);
        
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36");
        
        // Redirects are followed first, so this compares the final response; any status other than
        // 200 aborts this path with an IOException.
        int responseCode = connection.getResponseCode();
        if (responseCode != HttpURLConnection.HTTP_OK) {
            throw new IOException("Failed to download Piper ZIP for eSpeak extraction: HTTP " + responseCode);
        }
        
        // The size is used only for logging. For example, 22,000,000 bytes is above 1,048,576 and
        // prints as 21.0 MB, while 500,000 bytes prints as 488.3 KB.
        long fileSizeBytes = connection.getContentLengthLong();
        String fileSizeStr = fileSizeBytes > 1024 * 1024 
            ? String.format("%.1f MB", fileSizeBytes / (1024.0 * 1024))
            : String.format("%.1f KB", fileSizeBytes / 1024.0);
        
        IntelligentVillagers.LOGGER.info("[eSpeak-NG] Piper ZIP size: {}", fileSizeStr);
        IntelligentVillagers.LOGGER.info("[eSpeak-NG] Download started, extracting eSpeak-NG components...");
        
        // The archive is read straight from the HTTP stream, so only matching entries ever reach
        // disk; both streams are closed by try-with-resources.
        try (InputStream in = connection.getInputStream();
             ZipInputStream zis = new ZipInputStream(in)) {
            
            ZipEntry entry;
            boolean espeakDllFound = false;
            boolean espeakDataFound = false;
            int extractedFiles = 0;
            
            // Entries arrive in archive order. Each non-directory entry is either written out or
            // skipped, and a skipped entry is passed over by the next getNextEntry call.
            while ((entry = zis.getNextEntry()) != null) {
                // Directory entries carry no data; their folders are created with the files
                if (entry.isDirectory()) {
                    continue;
                }

                // Only entry names containing espeak are considered, and this test is case
                // sensitive.
                String entryName = entry.getName();
                
                // Look for eSpeak-NG files:
                // - libespeak-ng.dll or espeak-ng.dll (native library)
                // - espeak-ng-data/ (phoneme data)
                if (entryName.contains("espeak") || entryName.contains("libespeak")) {
                    // Extract preserving the espeak-ng-data folder structure
                    // Use the part of the path starting at "espeak-ng-data/" or "espeak-ng-data\"
                    if (entryName.contains("espeak-ng-data/") || entryName.contains("espeak-ng-data\\")) {
                        // Everything before the first espeak-ng-data segment is dropped, so
                        // piper/espeak-ng-data/phontab becomes espeak-ng-data/phontab in each
                        // target folder. Backslashes are then turned into forward slashes before
                        // resolving.
                        String relativePath = entryName;
                        if (relativePath.contains("espeak-ng-data/")) {
                            relativePath = relativePath.substring(relativePath.indexOf("espeak-ng-data/"));
                        } else if (relativePath.contains("espeak-ng-data\\")) {
                            relativePath = relativePath.substring(relativePath.indexOf("espeak-ng-data\\"));
                        }

                        // Resolved paths are normalized and must stay under their normalized
                        // roots. A name like espeak-ng-data/../../x normalizes outside the folder
                        // and is rejected without anything being written.
                        Path espeakRoot = espeakDir.toAbsolutePath().normalize();
                        Path piperRoot = piperCacheDir.toAbsolutePath().normalize();
                        Path espeakPath = espeakDir.resolve(relativePath.replace('\\', '/')).toAbsolutePath().normalize();
                        Path piperPath = piperCacheDir.resolve(relativePath.replace('\\', '/')).toAbsolutePath().normalize();
                        if (espeakPath.startsWith(espeakRoot) && piperPath.startsWith(piperRoot)) {
                            // Create directories
                            Files.createDirectories(espeakPath.getParent());
                            Files.createDirectories(piperPath.getParent());

                            // Extract file
                            Files.copy(zis, espeakPath, StandardCopyOption.REPLACE_EXISTING);
                            // An entry's bytes can be read from the ZIP stream only once, so the
                            // entry is written to the cache folder first and that file is then
                            // copied into piper_cache.
                            Files.copy(Files.newInputStream(espeakPath), piperPath, StandardCopyOption.REPLACE_EXISTING);
                            extractedFiles++;
                            espeakDataFound = true;

                            // A progress line is logged after every tenth extracted file, counting
                            // DLLs and data files together.
                            if (extractedFiles % 10 == 0) {
                                IntelligentVillagers.LOGGER.info("[eSpeak-NG] ✓ Extrahiert: {} Dateien...", extractedFiles);
                            }
                        } else {
                            IntelligentVillagers.LOGGER.warn("[eSpeak-NG] Rejecting zip-slip attempt: {}", entryName);
                        }
                    }
                    // Extract DLL files (only the eSpeak-NG file, not others from Piper)
                    else {
                        // Extract filename from path
                        String fileName = entryName;
                        // The base name is taken after the last slash and, if a backslash is
                        // present, after the last backslash; for example piper/libespeak-ng.dll
                        // yields libespeak-ng.dll.
                        if (entryName.contains("/")) {
                            fileName = entryName.substring(entryName.lastIndexOf("/") + 1);
                        }
                        if (entryName.contains("\\")) {
                            fileName = entryName.substring(entryName.lastIndexOf("\\") + 1);
                        }
                        
                        // Only extract eSpeak DLL files (libespeak-ng.dll or espeak-ng.dll)
                        if (fileName.equals("libespeak-ng.dll") || fileName.equals("espeak-ng.dll")) {
                            // Any other entry outside espeak-ng-data whose name contains espeak is
                            // skipped. If the archive holds both DLL names, the later entry
                            // overwrites the earlier one in both folders.
                            IntelligentVillagers.LOGGER.info("[eSpeak-NG] ✓ Gefunden eSpeak DLL: {}", fileName);
                            
                            // Always save as espeak-ng.dll (expected name, lowercase)
                            Path espeakDllPath = espeakDir.resolve("espeak-ng.dll");
                            Files.copy(zis, espeakDllPath, StandardCopyOption.REPLACE_EXISTING);
                            
                            // Also copy to piper_cache
                            Path piperDllPath = piperCacheDir.resolve("espeak-ng.dll");
                            Files.copy(Files.newInputStream(espeakDllPath), piperDllPath, StandardCopyOption.REPLACE_EXISTING);
                            
                            espeakDllFound = true;
                            extractedFiles++;
                            IntelligentVillagers.LOGGER.info("[eSpeak-NG] ✓ Extrahiert espeak-ng.dll zu beiden Verzeichnissen");
                            if (fileName.equals("libespeak-ng.dll")) {
                                IntelligentVillagers.LOGGER.info("[eSpeak-NG] ✓ Auto-umbenennung: libespeak-ng.dll → espeak-ng.dll");
                            }
                        }
                    }
                }
            }
            
            IntelligentVillagers.LOGGER.info("[eSpeak-NG] ✓ Extraktion abgeschlossen: {} Dateien extrahiert", extractedFiles);
            
            // A missing DLL makes this path fail so the caller falls back, while missing data only
            // logs a warning. Files already written stay in place either way.
            if (!espeakDllFound) {
                throw new IOException("espeak-ng.dll nicht im Piper-Paket gefunden");
            }
            
            if (!espeakDataFound) {
                IntelligentVillagers.LOGGER.warn("[eSpeak-NG] ⚠️ espeak-ng-data Verzeichnis nicht gefunden, Sprachqualität kann begrenzt sein");
            }
        }
    }
    
    /**
     * Alternative download method: fetches the eSpeak-NG MSI installer for manual installation
     */
    private static void downloadAlternativePortable(Path cacheDir) throws IOException {
        // Downloads into the cache folder and, unless writing the file itself fails, ends by
        // writing README.txt there. It writes the installer README when the MSI downloads and the
        // hash check does not refuse it, and the manual-setup README otherwise. It never installs
        // a DLL itself.
        IntelligentVillagers.LOGGER.info("[eSpeak-NG] Using alternative download method...");
        
        try {
            // Download the MSI installer
            Path msiPath = cacheDir.resolve("espeak-ng-x64.msi");
            
            IntelligentVillagers.LOGGER.info("[eSpeak-NG] Downloading MSI installer for manual installation...");
            URL msiUrl = URI.create(ESPEAK_MSI_URL).toURL();
            
            HttpURLConnection msiConnection = (HttpURLConnection) msiUrl.openConnection();
            msiConnection.setRequestMethod("GET");
            msiConnection.setConnectTimeout(30000);
            msiConnection.setReadTimeout(30000);
            msiConnection.setInstanceFollowRedirects(true);
            msiConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36");
            
            int msiResponse = msiConnection.getResponseCode();
            if (msiResponse == HttpURLConnection.HTTP_OK) {
                try (InputStream is = msiConnection.getInputStream()) {
                    Files.copy(is, msiPath, StandardCopyOption.REPLACE_EXISTING);
                }

                // Hash-verify the MSI installer.
                try {
                    // BinaryHashVerifier checks the saved file under the key
                    // espeak-ng-windows-msi. When isSafeToInstall rejects the result, the file is
                    // deleted and an IOException is thrown.
                    BinaryHashVerifier.Result r =
                        BinaryHashVerifier.verify(
                            "espeak-ng-windows-msi", msiPath, cacheDir);
                    if (!BinaryHashVerifier.isSafeToInstall(r)) {
                        IntelligentVillagers.LOGGER.error("[eSpeak-NG] REFUSING — hash verify {}", r);
                        Files.deleteIfExists(msiPath);
                        throw new IOException("eSpeak MSI hash verification failed: " + r);
                    }
                    IntelligentVillagers.LOGGER.info("[eSpeak-NG] hash-verified: {}", r);
                } catch (java.io.IOException ioe) {
                    // IOExceptions, including the refusal above, go on to the outer catch, which
                    // logs them and writes the manual-setup README. Any other exception from the
                    // verifier is only logged, and the installer is kept.
                    throw ioe;
                } catch (Exception e) {
                    IntelligentVillagers.LOGGER.warn("[eSpeak-NG] hash verify error: {}", e.getMessage());
                }
                
                // The size is logged in whole megabytes by integer division, so a file under 1 MiB
                // reports 0.
                long fileSize = Files.size(msiPath);
                IntelligentVillagers.LOGGER.info("[eSpeak-NG] Downloaded MSI installer ({} MB)", fileSize / (1024 * 1024));
                
                // Create a README for manual installation
                Path readmePath = cacheDir.resolve("README.txt");
                String readme = "eSpeak-NG TTS Installation\n" +
                    "==========================\n\n" +
                    "The MSI installer has been downloaded: espeak-ng-x64.msi\n\n" +
                    "For full eSpeak-NG support:\n" +
                    "1. Run the MSI installer in this directory\n" +
                    "2. Install to the default location\n" +
                    "3. Copy espeak-ng.exe and espeak-ng-data folder here\n\n" +
                    "Note: Piper TTS is the primary TTS engine and should work without eSpeak-NG.\n" +
                    "eSpeak-NG is only a fallback option.\n";
                // Files.write with no options creates or truncates the file, so an older
                // README.txt is replaced; the text is plain ASCII, so the platform charset does
                // not matter.
                Files.write(readmePath, readme.getBytes());
                
                IntelligentVillagers.LOGGER.info("[eSpeak-NG] MSI installer saved for manual installation if needed");
                IntelligentVillagers.LOGGER.info("[eSpeak-NG] Piper TTS will be used as primary TTS engine");
                return;
            }
        } catch (Exception e) {
            // Network errors, non-200 responses that throw, and the hash refusal all land here.
            // Execution then continues to the manual-setup README below.
            IntelligentVillagers.LOGGER.warn("[eSpeak-NG] Failed to download MSI: {}", e.getMessage());
        }
        
        // Write a README with manual setup instructions
        Path readmePath = cacheDir.resolve("README.txt");
        // The cache path is inserted in its Path.toString form, so the README names the exact
        // folder the user must copy files into.
        String readme = "eSpeak-NG TTS Fallback\n" +
            "======================\n\n" +
            "eSpeak-NG could not be automatically downloaded.\n\n" +
            "To enable eSpeak-NG as a TTS fallback:\n\n" +
            "1. Download eSpeak-NG 1.49.2 from: https://github.com/espeak-ng/espeak-ng/releases/tag/1.49.2\n" +
            "2. Download: espeak-ng-x64.msi\n" +
            "3. Install and copy espeak-ng.exe to: " + cacheDir + "\n" +
            "4. Also copy the espeak-ng-data folder to this directory\n\n" +
            "Note: Piper TTS should work without eSpeak-NG.\n";
        Files.write(readmePath, readme.getBytes());
        
        IntelligentVillagers.LOGGER.info("[eSpeak-NG] Manual setup instructions saved; optional CLI remains uninstalled");
        IntelligentVillagers.LOGGER.info("[eSpeak-NG] Piper TTS will be used as primary engine");
    }
    
    /**
     * Extract files from MSI package using msiexec
     */
    private static void extractFromMSI(Path msiPath, Path cacheDir) throws IOException {
        // msiexec /a performs an administrative install, which unpacks the package tree under
        // TARGETDIR, and /qn suppresses its UI. The call blocks in waitFor until msiexec exits,
        // and any nonzero exit code becomes an IOException.
        try {
            // Use msiexec to extract the MSI contents
            ProcessBuilder pb = new ProcessBuilder(
                "msiexec",
                "/a", msiPath.toString(),
                "/qn",
                "TARGETDIR=" + cacheDir.toAbsolutePath().toString()
            );
            Process process = pb.start();
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                throw new IOException("MSI extraction failed with exit code: " + exitCode);
            }

            IntelligentVillagers.LOGGER.info("[eSpeak-NG] Successfully extracted MSI contents");
            
            // Move files out of the extracted location
            Path extractedDir = cacheDir.resolve("ProgramFiles64Folder").resolve("eSpeak NG");
            if (Files.exists(extractedDir)) {
                // Move all files from extracted location
                try (Stream<Path> pathStream = Files.walk(extractedDir)) {
                    pathStream
                         .filter(Files::isRegularFile)
                         .forEach(source -> {
                             try {
                                 Path target = cacheDir.resolve(extractedDir.relativize(source));
                                 Files.createDirectories(target.getParent());
                                 Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
                                 String fileName = source.getFileName().toString();
                                 if (fileName.equalsIgnoreCase("libespeak-ng.dll") || fileName.equalsIgnoreCase("espeak-ng.dll")) {
                                     copyDllToPiperCache(target, fileName);
                                 }
                             } catch (IOException e) {
                                 // A failed move is logged and the walk continues with the next
                                 // file, so one bad file does not stop the rest.
                                 IntelligentVillagers.LOGGER.warn("[eSpeak-NG] Failed to move file: {}", e.getMessage());
                             }
                         });
                }
                
                // Clean up extracted directory
                try (Stream<Path> pathStream = Files.walk(cacheDir.resolve("ProgramFiles64Folder"))) {
                    // Reverse path order visits children before their parents, so each directory
                    // is already empty when it is deleted; delete failures are ignored.
                    pathStream
                         .sorted(Comparator.reverseOrder())
                         .forEach(path -> {
                             try {
                                 Files.delete(path);
                             } catch (IOException e) {
                                 // Ignore cleanup errors
                             }
                         });
                }
            }
            
            // Clean up MSI file
            Files.deleteIfExists(msiPath);
            
        } catch (InterruptedException e) {
            // The interrupt flag is restored before wrapping, so callers further up the stack can
            // still see that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new IOException("MSI extraction was interrupted", e);
        }
    }
    
    /**
     * Copy espeak-ng.dll to piper_cache directory for Piper TTS
     * Handles both libespeak-ng.dll and espeak-ng.dll naming
     */
    private static void copyDllToPiperCache(Path sourceDll, String originalName) {
        // Failures are logged, not thrown, so a caller moving many files keeps going. The DLL is
        // always written under the name espeak-ng.dll, whatever its source name.
        try {
            Path piperCache = java.nio.file.Paths.get(System.getProperty("user.dir"), "piper_cache");
            if (!Files.exists(piperCache)) {
                Files.createDirectories(piperCache);
            }
            
            // Always save as espeak-ng.dll (expected name, lowercase)
            Path targetDll = piperCache.resolve("espeak-ng.dll");
            Files.copy(sourceDll, targetDll, StandardCopyOption.REPLACE_EXISTING);
            if (originalName.equalsIgnoreCase("libespeak-ng.dll")) {
                IntelligentVillagers.LOGGER.info("[eSpeak-NG] ✓ Copied libespeak-ng.dll to Piper cache as espeak-ng.dll");
            } else {
                IntelligentVillagers.LOGGER.info("[eSpeak-NG] ✓ Copied espeak-ng.dll to Piper cache");
            }
            
            // Also copy data directory if it exists near the DLL
            Path sourceData = sourceDll.getParent().resolve("espeak-ng-data");
            // The data folder is looked up beside the DLL's own location and is copied only when
            // it exists there.
            if (Files.exists(sourceData)) {
                Path targetData = piperCache.resolve("espeak-ng-data");
                copyDirectory(sourceData, targetData);
                IntelligentVillagers.LOGGER.info("[eSpeak-NG] ✓ Also copied espeak-ng-data to Piper cache");
            }
            
        } catch (IOException e) {
            IntelligentVillagers.LOGGER.warn("[eSpeak-NG] Could not copy DLL to Piper cache: {}", e.getMessage());
        }
    }
    
    /**
     * Copy directory recursively
     */
    private static void copyDirectory(Path source, Path target) throws IOException {
        // Files.walk yields the source folder itself first, which maps to target itself.
        // Subfolders are created only as parents of the files beneath them, so a folder with no
        // files inside is not created. Only regular files are copied, overwriting existing ones,
        // and a failure on one file is swallowed so the others still copy.
        Files.walk(source).forEach(sourcePath -> {
            try {
                Path targetPath = target.resolve(source.relativize(sourcePath));
                Files.createDirectories(targetPath.getParent());
                if (Files.isRegularFile(sourcePath)) {
                    Files.copy(sourcePath, targetPath, StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (IOException e) {
                // Ignore individual file copy failures
            }
        });
    }
    
    /**
     * Extract ZIP archive contents to target directory
     */
    private static void extractZipArchive(InputStream inputStream, Path cacheDir) throws IOException {
        // Every non-directory entry is extracted, not just eSpeak-NG files, and closing the
        // ZipInputStream also closes the supplied input stream.
        try (ZipInputStream zis = new ZipInputStream(inputStream)) {
            ZipEntry entry;
            int extractedCount = 0;
            Path cacheRoot = cacheDir.toAbsolutePath().normalize();

            while ((entry = zis.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }

                String entryName = entry.getName();

                // The normalized target must start with the normalized cache root; otherwise the
                // entry is logged and skipped without writing anything.
                Path extractPath = cacheDir.resolve(entryName).toAbsolutePath().normalize();
                if (!extractPath.startsWith(cacheRoot)) {
                    IntelligentVillagers.LOGGER.warn("[eSpeak-NG] Rejected zip entry with traversal: {}", entryName);
                    zis.closeEntry();
                    continue;
                }
                Files.createDirectories(extractPath.getParent());
                Files.copy(zis, extractPath, StandardCopyOption.REPLACE_EXISTING);
                extractedCount++;

                // Make binaries executable and log them
                if (entryName.endsWith(".exe") || entryName.endsWith(".dll")) {
                    // The suffix test is case sensitive, so a name ending in .DLL is neither
                    // marked executable nor logged.
                    makeExecutable(extractPath);
                    IntelligentVillagers.LOGGER.info("[eSpeak-NG] Extracted: {} ({} bytes)", 
                        entryName, Files.size(extractPath));
                }

                // Each entry is closed after copying so the next getNextEntry starts cleanly at
                // the following entry.
                zis.closeEntry();
            }

            IntelligentVillagers.LOGGER.info("[eSpeak-NG] Extracted {} files from ZIP archive", extractedCount);
        }
    }
    
    /**
     * Make a file executable on Unix-like systems
     */
    private static void makeExecutable(Path path) {
        try {
            // When os.name contains win, nothing changes. Elsewhere setExecutable(true, false)
            // grants execute permission to every user, not only the owner, and any exception is
            // logged instead of propagating.
            if (!System.getProperty("os.name").toLowerCase().contains("win")) {
                path.toFile().setExecutable(true, false);
            }
        } catch (Exception e) {
            IntelligentVillagers.LOGGER.warn("[eSpeak-NG] Could not set executable permission: {}", e.getMessage());
        }
    }
    
    /**
     * Get the direct download URL for eSpeak-NG
     */
    public static String getDownloadUrl() {
        // GitHub releases page - users can manually download
        return "https://github.com/espeak-ng/espeak-ng/releases/tag/" + ESPEAK_VERSION;
    }
}
