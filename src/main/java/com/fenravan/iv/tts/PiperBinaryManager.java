/*
 * Keeps a Piper text-to-speech install in a piper_cache folder under the JVM working directory. It
 * accepts an existing piper.exe and its required DLLs when they pass size checks; otherwise it
 * downloads the release ZIP, saves it under temp, hash-verifies it with BinaryHashVerifier and
 * extracts it flat into the cache. eSpeak-NG entries are held back from that flat extraction and
 * pulled out by a second pass over the same saved ZIP into an espeak_data tree and an
 * espeak-ng.dll. The binary path, models path and an initialized flag are static fields written by
 * initializePiper and downloadAndInitializePiper, read by the lazy getters and partly cleared by
 * forceResetPiperCache, while isPiperAvailable and the eSpeak methods rebuild their paths from the
 * working directory instead.
 */
package com.fenravan.iv.tts;

import com.fenravan.iv.IntelligentVillagers;
import com.fenravan.iv.client.util.BinaryHashVerifier;

import java.io.File;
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
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Manages the Piper TTS binary module - handles initialization, download and caching
 */
public class PiperBinaryManager {
	/**
	 * Release tag spliced into PIPER_DOWNLOAD_URL; the key passed to BinaryHashVerifier for the
	 * ZIP is a fixed string that does not include this tag.
	 */
	private static final String PIPER_VERSION = "2023.11.14-2";
	private static final String PIPER_DOWNLOAD_URL = "https://github.com/rhasspy/piper/releases/download/" + PIPER_VERSION + "/piper_windows_amd64.zip";
	/**
	 * Read only by isPiperAvailable; initializePiper and downloadAndInitializePiper spell the same
	 * file name as a literal, so a rename must touch all three places.
	 */
	private static final String PIPER_BINARY_NAME = "piper.exe";
	/**
	 * Subfolder created by initializePiper; downloadAndInitializePiper resolves the same name from
	 * its own literal.
	 */
	private static final String PIPER_MODELS_DIR = "piper_models";
    /**
     * A binary counts as valid only when strictly larger than this, because every check rejects
     * with <=: a file of exactly 100,000 bytes is treated as corrupt and downloaded again.
     */
    private static final long MIN_PIPER_BINARY_BYTES = 100_000L;
	/**
	 * Each name must exist directly in the cache folder and meet its per-name minimum in
	 * validateAllDllsPresent, both before a cached install is accepted and after a download.
	 */
	private static final String[] REQUIRED_DLLS = {"onnxruntime.dll", "piper_phonemize.dll"};

	/**
	 * Shared by every static method here; set on each initializePiper or
	 * downloadAndInitializePiper call and set back to null only by forceResetPiperCache, which
	 * makes getPiperBinaryPath initialize again.
	 */
	private static Path piperBinaryPath;
	private static Path piperModelsPath;
	/**
	 * Becomes true only at the end of a successful initializePiper and false only in
	 * forceResetPiperCache; while true it enables the quick size-only check on later calls.
	 */
	private static boolean isInitialized = false;

	/**
	 * Initialize Piper binary and models with automatic caching
	 * Checks if binary exists and is valid, downloads if needed
	 * @return Path to the Piper binary, or null if initialization fails
	 */
	public static synchronized Path initializePiper() {
		// Every failure, including the IOException thrown when the download fails, lands in the
		// catch at the end and becomes a null return, so callers must test for null. The path
		// fields may already hold their new values by then.
		try {
			// Use game directory root consistently
			Path gameDir = Paths.get(System.getProperty("user.dir"));
			// Resolved against user.dir, so the cache sits wherever the JVM was started rather
			// than in a fixed place.
			Path modsDir = gameDir.resolve("piper_cache");
			Files.createDirectories(modsDir);

			// Set up paths
			piperBinaryPath = modsDir.resolve("piper.exe");
			// Both fields are reassigned on every call before any check runs, so the getters see
			// these paths even when a later step fails.
			piperModelsPath = modsDir.resolve(PIPER_MODELS_DIR);
			Files.createDirectories(piperModelsPath);

			IntelligentVillagers.LOGGER.info("[Piper Binary] Cache directory: {}", modsDir);
			IntelligentVillagers.LOGGER.info("[Piper Binary] Binary path: {}", piperBinaryPath);

			// If already initialized in this session, validate and return
			if (isInitialized && piperBinaryPath != null && Files.exists(piperBinaryPath)) {
				// Quick path for repeated calls after a success: only a non-zero size is required,
				// not the threshold or the DLLs. An empty file logs a warning and then falls
				// through to the full check below, where 0 is under the threshold, so the download
				// branch runs.
				long fileSize = Files.size(piperBinaryPath);
				if (fileSize > 0) {
					IntelligentVillagers.LOGGER.info("[Piper Binary] ✓ Using cached Piper at: {} ({} KB)",
						piperBinaryPath, fileSize / 1024);
					return piperBinaryPath;
				} else {
					IntelligentVillagers.LOGGER.warn("[Piper Binary] ⚠️ Cached binary is corrupted ({} bytes), will not re-download during gameplay", fileSize);
				}
			}

			// Check if binary exists and is valid
			boolean binaryExists = Files.exists(piperBinaryPath);
			IntelligentVillagers.LOGGER.info("[Piper Binary] Binary exists check: {}", binaryExists);

			if (binaryExists) {
				long fileSize = Files.size(piperBinaryPath);
				IntelligentVillagers.LOGGER.info("[Piper Binary] Binary size: {} KB", fileSize / 1024);

				// Evaluated before the size test so missing or short DLLs are logged even when the
				// binary itself is already too small.
				boolean dllsValid = validateAllDllsPresent(modsDir);

				// Both must pass: a 150,000-byte binary next to a 4,000,000-byte onnxruntime.dll
				// fails that DLL's 5,000,000-byte minimum, so the install is treated as broken and
				// fetched again.
				if (fileSize > MIN_PIPER_BINARY_BYTES && dllsValid) {
					IntelligentVillagers.LOGGER.info("[Piper Binary] ✓ Found cached Piper binary at: {} ({} KB)",
						piperBinaryPath, fileSize / 1024);
				} else {
					// Binary exists but is corrupted or DLLs missing - re-download
					if (fileSize <= MIN_PIPER_BINARY_BYTES) {
						IntelligentVillagers.LOGGER.warn("[Piper Binary] ⚠️ Binary exists but seems corrupted ({} KB), attempting re-download", fileSize / 1024);
					}
					if (!dllsValid) {
						IntelligentVillagers.LOGGER.warn("[Piper Binary] ⚠️ Required DLLs are missing, attempting re-download");
					}
					// Clearing the flag sends control into the download branch; only the binary is
					// deleted, and the DLLs left behind are overwritten during extraction because
					// it copies with REPLACE_EXISTING.
					binaryExists = false;
					// Delete the corrupted binary to start fresh
					try { Files.deleteIfExists(piperBinaryPath); } catch (Exception cleanupEx) {}
				}
			}

			if (!binaryExists) {
				// Attempt to download - Piper is required
				IntelligentVillagers.LOGGER.warn("[Piper Binary] ⚠️ Binary not found at: {}", piperBinaryPath);
				IntelligentVillagers.LOGGER.info("[Piper Binary] Attempting to download Piper binary...");
				try {
					downloadAndInitializePiper();
					// Re-checks with the same rules as the cached path, so an archive that
					// extracts but leaves a binary at or under the threshold, or a short DLL,
					// still counts as a failed download.
					if (!Files.exists(piperBinaryPath) || Files.size(piperBinaryPath) <= MIN_PIPER_BINARY_BYTES || !validateAllDllsPresent(modsDir)) {
						throw new IOException("Failed to download valid Piper binary or missing DLLs");
					}
					IntelligentVillagers.LOGGER.info("[Piper Binary] ✓ Successfully downloaded Piper binary and all required DLLs");
				} catch (Exception downloadEx) {
					IntelligentVillagers.LOGGER.error("[Piper Binary] ✗ Failed to download Piper: {}", downloadEx.getMessage());
					IntelligentVillagers.LOGGER.error("[Piper Binary] ✗ Please check your internet connection");
					// Wrapping keeps the download error as the cause; the outer catch logs it and
					// returns null, and isInitialized keeps its earlier value.
					throw new IOException("Piper binary not found and download failed", downloadEx);
				}
			}

			// Reached both for an accepted cached install and after a fresh download; this is the
			// only place isInitialized is set to true.
			IntelligentVillagers.LOGGER.info("[Piper Binary] ✓ Piper setup was already completed - models should be cached");
			isInitialized = true;
			IntelligentVillagers.LOGGER.info("[Piper Binary] ✓ Piper ready at: {}", piperBinaryPath);
			return piperBinaryPath;

		} catch (Exception e) {
			IntelligentVillagers.LOGGER.error("[Piper Binary] ✗ Failed to initialize Piper binary", e);
			return null;
		}
	}

	/**
	 * Force download and setup of Piper
	 */
	public static void downloadAndInitializePiper() throws IOException {
		// Ensure directories exist first - use game directory consistently
		Path gameDir = Paths.get(System.getProperty("user.dir"));
		// Rebuilds the same cache layout as initializePiper because this public method can be
		// called on its own and must set the shared path fields itself.
		Path modsDir = gameDir.resolve("piper_cache");
		Files.createDirectories(modsDir);

		// Set up paths
		piperBinaryPath = modsDir.resolve("piper.exe");
		piperModelsPath = modsDir.resolve("piper_models");

		// The models folder is created only after downloadPiperBinary returns; if the download
		// throws, the fields already point at the new paths while this step is skipped.
		IntelligentVillagers.LOGGER.info("[Piper Binary] Initiating download to: {}", piperBinaryPath);

		// Download Piper binary
		downloadPiperBinary(piperBinaryPath);

		// Ensure models directory exists
		Files.createDirectories(piperModelsPath);

		IntelligentVillagers.LOGGER.info("[Piper Binary] ✓ Setup complete - binary and models path ready");
	}


	/**
	 * Download Piper binary from GitHub releases and save to target path
	 */
	private static void downloadPiperBinary(Path destination) throws IOException {
		String downloadUrl = PIPER_DOWNLOAD_URL;

		IntelligentVillagers.LOGGER.info("[Piper Binary] ↓ Starting download from: {}", downloadUrl);
		IntelligentVillagers.LOGGER.info("[Piper Binary] ↓ Destination: {}", destination);

		// Declared outside the try so the finally block can disconnect it on every exit, including
		// the exceptions rethrown from the catch.
		HttpURLConnection connection = null;
		try {
			URL url = URI.create(downloadUrl).toURL();
			connection = (HttpURLConnection) url.openConnection();
			// Values are milliseconds: 15 seconds to connect, and 60 seconds as the longest wait
			// for each read rather than for the whole transfer.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(60000);
			connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36");

			// HttpURLConnection follows redirects within the same protocol by default, so this is
			// the code of the final response.
			int responseCode = connection.getResponseCode();
			IntelligentVillagers.LOGGER.info("[Piper Binary] HTTP Response: {}", responseCode);

			// Anything but 200 stops here, including 3xx responses that were not followed and 206.
			if (responseCode != 200) {
				String errorMsg = String.format("HTTP Error %d: %s", responseCode, connection.getResponseMessage());
				IntelligentVillagers.LOGGER.error("[Piper Binary] ✗ Download failed: {}", errorMsg);
				throw new IOException(errorMsg);
			}

			// getContentLengthLong returns -1 when the server sends no length, which also trips
			// the small-size warning; this check only warns and never stops the install.
			long fileSize = connection.getContentLengthLong();
			IntelligentVillagers.LOGGER.info("[Piper Binary] ↓ Remote file size: {} MB", fileSize / (1024 * 1024));

			if (fileSize < 10 * 1024 * 1024) { // Less than 10MB
				IntelligentVillagers.LOGGER.warn("[Piper Binary] ⚠️ File size is suspiciously small: {} MB (expected 10+ MB)", fileSize / (1024 * 1024));
			}

			try (InputStream in = connection.getInputStream();
				  ZipInputStream zis = new ZipInputStream(in)) {

				ZipEntry entry;
				boolean piperExeFound = false;
				int extractedFileCount = 0;
				int totalEntryCount = 0;

				// Use the cache directory from the destination path
				Path cacheDir = destination.getParent();

				// Save zip to temp for eSpeak-NG extraction later
				Path tempDir = cacheDir.resolve("temp");
				// The temp folder sits next to the destination binary;
				// extractEspeakFilesFromPiperZip later looks for the ZIP at
				// piper_cache/temp/piper_windows_amd64.zip under user.dir, so the destination's
				// parent and these names must match that path.
				Files.createDirectories(tempDir);
				Path zipPath = tempDir.resolve("piper_windows_amd64.zip");
				// The whole response body goes to disk before any entry is read, so verification
				// and extraction both work from this file. It is kept after install for the eSpeak
				// pass, and REPLACE_EXISTING overwrites a ZIP left by an earlier run.
				Files.copy(in, zipPath, StandardCopyOption.REPLACE_EXISTING);
				IntelligentVillagers.LOGGER.info("[Piper Binary] ✓ Saved Piper ZIP for eSpeak extraction: {}", zipPath);

				// Hash-verify the bundle BEFORE extracting anything.
				try {
					// Runs before any entry is extracted. A rejected result deletes the ZIP and
					// throws an IOException whose message contains hash verification failed; the
					// outer catch matches that text to choose its log advice, so the wording must
					// stay in step.
					BinaryHashVerifier.Result hashResult = BinaryHashVerifier.verify(
						"piper-windows-amd64-zip", zipPath, cacheDir);
					if (!BinaryHashVerifier.isSafeToInstall(hashResult)) {
						IntelligentVillagers.LOGGER.error("[Piper Binary] ✗ REFUSING install — hash verify {}", hashResult);
						try { Files.deleteIfExists(zipPath); } catch (Exception ignored) {}
						throw new IOException("Piper ZIP hash verification failed: " + hashResult);
					}
					IntelligentVillagers.LOGGER.info("[Piper Binary] ✓ Hash-verified: {}", hashResult);
				} catch (IOException hashIoErr) {
					// IOExceptions, including the one just thrown, pass through unchanged so their
					// message survives; other exceptions are wrapped with a verification error
					// message, which does not match that text and so gets the internet advice.
					throw hashIoErr;
				} catch (Exception hashErr) {
					IntelligentVillagers.LOGGER.error("[Piper Binary] ✗ Hash-verify error, aborting install: {}", hashErr.getMessage());
					try { Files.deleteIfExists(zipPath); } catch (Exception ignored) {}
					throw new IOException("Piper ZIP hash verification error: " + hashErr.getMessage(), hashErr);
				}

				// Now extract the zip
				try (ZipInputStream extractZis = new ZipInputStream(new java.io.FileInputStream(zipPath.toFile()))) {
					// A second reader over the saved file does the extraction; entry is the
					// variable declared above and is reused here.
					IntelligentVillagers.LOGGER.info("[Piper Binary] ↓ Extracting ALL files from ZIP archive...");
					IntelligentVillagers.LOGGER.info("[Piper Binary] ↓ Extraction directory: {}", cacheDir);
				while ((entry = extractZis.getNextEntry()) != null) {
					totalEntryCount++;
					String entryName = entry.getName();

					if (entry.isDirectory()) {
						IntelligentVillagers.LOGGER.debug("[Piper Binary] ↓ Skipping directory: {}", entryName);
						continue;
					}

					// Extract all non-eSpeak files flat into the cache directory, by file name only
					String fileName = entryName;
					// Entries are flattened to their last name segment, so piper/piper.exe lands
					// as piper.exe directly in the cache folder; a name ending in a separator
					// yields an empty file name and is skipped below.
					if (entryName.contains("/")) {
						fileName = entryName.substring(entryName.lastIndexOf("/") + 1);
					}
					if (entryName.contains("\\")) {
						fileName = entryName.substring(entryName.lastIndexOf("\\") + 1);
					}

					// Skip empty filenames
					if (fileName.isEmpty()) continue;

					// Skip eSpeak-related files - they'll be extracted and set up later
					if (entryName.contains("espeak-ng-data/") || entryName.contains("espeak-ng-data\\") ||
					    fileName.equals("espeak-ng.dll") || fileName.equals("libespeak-ng.dll") ||
					    fileName.startsWith("espeak")) {
						// These entries stay in the ZIP for extractEspeakFilesFromPiperZip, which
						// writes them into an espeak_data tree rather than flat.
						IntelligentVillagers.LOGGER.info("[Piper Binary] ⏭️ Skipping eSpeak-NG file (will be extracted later): {}", entryName);
						continue;
					}

					// Refuse zip entries whose canonical path escapes the
					// destination directory (zip-slip mitigation).
					Path cacheRoot = cacheDir.toAbsolutePath().normalize();
					// After flattening the name has no separators, but normalization still catches
					// special names: an entry named .. resolves to the parent of the cache folder,
					// fails startsWith and is skipped without being counted.
					Path extractPath = cacheDir.resolve(fileName).toAbsolutePath().normalize();
					if (!extractPath.startsWith(cacheRoot)) {
						IntelligentVillagers.LOGGER.warn("[Piper Binary] Rejecting zip-slip attempt: {}", entryName);
						continue;
					}
					// With flat names the parent is the cache folder itself, so this only matters
					// if that folder was removed in the meantime.
					Files.createDirectories(extractPath.getParent());

					IntelligentVillagers.LOGGER.info("[Piper Binary] ↓ Extracting: {} -> {}", entryName, extractPath.getFileName());
					// Copying from the ZipInputStream reads only the current entry's bytes and
					// leaves the stream open for getNextEntry. Two entries with the same last
					// segment overwrite each other, and the later one in the archive wins.
					Files.copy(extractZis, extractPath, StandardCopyOption.REPLACE_EXISTING);
					extractedFileCount++;

					// Make executables and libraries executable on Linux/Mac
					if (fileName.endsWith(".exe") || fileName.endsWith(".dll") || fileName.endsWith(".so")) {
						// makeExecutable only changes permissions when os.name names Linux or Mac,
						// so on Windows this does nothing.
						makeExecutable(extractPath);
					}

					// Special handling for piper.exe
					if (fileName.equals("piper.exe")) {
						// An empty piper.exe aborts the install mid-archive; files already
						// extracted stay in the cache, and the outer catch logs and rethrows.
						piperExeFound = true;
						long exeSize = Files.size(extractPath);
						IntelligentVillagers.LOGGER.info("[Piper Binary] ✓ Extracted piper.exe: {} KB", exeSize / 1024);

						if (exeSize == 0) {
							IntelligentVillagers.LOGGER.error("[Piper Binary] ✗ piper.exe is empty!");
							throw new IOException("Downloaded piper.exe is empty. Download was likely corrupted.");
						}
					}

					// Special handling for DLLs
					if (fileName.endsWith(".dll")) {
						// DLL sizes are only logged here; the minimums are enforced afterwards by
						// validateAllDllsPresent in initializePiper.
						long dllSize = Files.size(extractPath);
						IntelligentVillagers.LOGGER.info("[Piper Binary] ✓ Extracted DLL: {} ({} KB)", fileName, dllSize / 1024);
					}
				}

				IntelligentVillagers.LOGGER.info("[Piper Binary] ✓ Extraction complete!");
				IntelligentVillagers.LOGGER.info("[Piper Binary] ✓ Total entries processed: {}", totalEntryCount);
				IntelligentVillagers.LOGGER.info("[Piper Binary] ✓ Files extracted: {}", extractedFileCount);

				// The archive must contain an entry whose last segment is exactly piper.exe;
				// otherwise the install fails even though other files were written.
				if (!piperExeFound) {
					throw new IOException("piper.exe not found in downloaded archive. Processed " + totalEntryCount + " entries.");
				}

				// Check if eSpeak-NG files are already present to avoid redundant extraction
				Path cacheDirPath = destination.getParent();
				// The second pass is skipped only when both espeak-ng.dll and the espeak_data
				// folder already exist. A false result from it is only logged, so eSpeak problems
				// never fail the Piper download.
				Path espeakDllPath = cacheDirPath.resolve("espeak-ng.dll");
				Path espeakDataPath = cacheDirPath.resolve("espeak_data");

				if (Files.exists(espeakDllPath) && Files.exists(espeakDataPath)) {
					IntelligentVillagers.LOGGER.info("[Piper Binary] ✓ eSpeak-NG files already present.");
				} else {
					IntelligentVillagers.LOGGER.info("[Piper Binary] ℹ️ eSpeak-NG files not found, attempting immediate extraction.");
					if (extractEspeakFilesFromPiperZip()) {
						IntelligentVillagers.LOGGER.info("[Piper Binary] ✓ Successfully extracted eSpeak-NG files.");
					} else {
						IntelligentVillagers.LOGGER.warn("[Piper Binary] ⚠️ Failed to extract eSpeak-NG files during initial setup.");
					}
				}

				IntelligentVillagers.LOGGER.info("[Piper Binary] ℹ️ eSpeak-NG files will be extracted in the next setup step");
				}  // close try-with-resources over the temp zip's own reader
			}

			IntelligentVillagers.LOGGER.info("[Piper Binary] ✓✓✓ Download and extraction COMPLETE");

		} catch (IOException e) {
			// Only IOExceptions are logged here; runtime exceptions bypass this block, and the
			// finally still disconnects.
			IntelligentVillagers.LOGGER.error("[Piper Binary] ✗✗✗ Download failed: {}", e.getMessage());
			// String.valueOf turns a null message into the text null, so the contains check cannot
			// throw.
			if (String.valueOf(e.getMessage()).contains("hash verification failed")) {
				IntelligentVillagers.LOGGER.error("[Piper Binary] ✗✗✗ The download itself was fine - the file was rejected by the binary hash check. This is not an internet problem.");
				IntelligentVillagers.LOGGER.error("[Piper Binary] ✗✗✗ Update the mod so it carries the pin for this Piper release, publish one via /_functions/setBinaryHash, or start with -Div.binaryVerifier.allowTofuFirstUse=true to accept the first download unverified.");
			} else {
				IntelligentVillagers.LOGGER.error("[Piper Binary] ✗✗✗ Please check your internet connection or try again later");
			}
			throw e;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}


	/**
	 * Verify that at least one voice model exists during binary setup
	 */
	public static void verifyVoiceModels(Path modelsDir) throws Exception {
		// Use the voice model manager to check if any voice is installed
		int installed = PiperVoiceModelManager.getInstalledVoiceCount(modelsDir);
		// Counts come from PiperVoiceModelManager; zero installed throws a plain Exception, while
		// any positive count below the total only logs.
		int total = PiperVoiceModelManager.getTotalVoiceCount();

		IntelligentVillagers.LOGGER.info("[Piper Binary] Voice models: {}/{} installed", installed, total);

		if (installed <= 0) {
			IntelligentVillagers.LOGGER.error("[Piper Binary] No voice model installed - TTS cannot speak. Pick at least one voice in the AI setup.");
			throw new Exception("No Piper voice model installed");
		}

		// For example 2 installed out of 5 logs 3 further voices and returns normally.
		if (installed < total) {
			IntelligentVillagers.LOGGER.info("[Piper Binary] {} further voices available but not installed - add them on the voice selection screen if wanted", (total - installed));
		}
	}

	/**
	 * Make file executable on Linux/Mac
	 */
	private static void makeExecutable(Path path) {
		try {
			if (java.nio.file.Files.exists(path)) {
				// os.name is lower-cased before matching, so Mac OS X becomes mac os x and
				// matches; any other system, Windows included, leaves the file untouched.
				String osName = System.getProperty("os.name").toLowerCase();
				if (osName.contains("linux") || osName.contains("mac")) {
					// The second argument false grants execute permission to all users, not only
					// the owner; the boolean result is ignored, and a thrown exception only logs a
					// warning.
					path.toFile().setExecutable(true, false);
					IntelligentVillagers.LOGGER.debug("[Piper Binary] Made executable: {}", path.getFileName());
				}
			}
		} catch (Exception e) {
			IntelligentVillagers.LOGGER.warn("[Piper Binary] Could not set executable permissions: {}", e.getMessage());
		}
	}

	/**
	 * Extract ONLY the eSpeak-NG files from the saved Piper ZIP
	 * This can be called during the appropriate setup step
	 */
	public static boolean extractEspeakFilesFromPiperZip() {
		try {
			// Look for the saved Piper ZIP file
			Path gameDir = Paths.get(System.getProperty("user.dir"));
			// Paths come from user.dir rather than the static fields, so this works before
			// initializePiper, but it needs the ZIP that downloadPiperBinary keeps under temp.
			Path cacheDir = gameDir.resolve("piper_cache");
			Path zipPath = cacheDir.resolve("temp").resolve("piper_windows_amd64.zip");

			// Without the saved ZIP this returns false at once and downloads nothing.
			if (!Files.exists(zipPath)) {
				IntelligentVillagers.LOGGER.warn("[Piper Binary] ⚠️ Piper ZIP not found at: {}", zipPath);
				return false;
			}

			IntelligentVillagers.LOGGER.info("[Piper Binary] ↓ Extracting eSpeak-NG files from Piper ZIP...");
			int extractedCount = 0;

			try (ZipInputStream zis = new ZipInputStream(new java.io.FileInputStream(zipPath.toFile()))) {
				ZipEntry entry;
				while ((entry = zis.getNextEntry()) != null) {
					String entryName = entry.getName();

					if (entry.isDirectory()) continue;

					// Cache root used as the anchor for the canonical-path
					// checks below.
					Path cacheRoot = cacheDir.toAbsolutePath().normalize();

					// Only extract eSpeak-related files
					String fileName = entryName;
					// Same flattening as the main extraction; fileName only feeds the DLL and
					// espeak prefix tests, while folder entries keep part of their path below.
					if (entryName.contains("/")) {
						fileName = entryName.substring(entryName.lastIndexOf("/") + 1);
					}
					if (entryName.contains("\\")) {
						fileName = entryName.substring(entryName.lastIndexOf("\\") + 1);
					}

					// Selection is wider than the skip rule in downloadPiperBinary: any path
					// containing lang/ or voices/ is taken as well. An entry picked only because
					// its name starts with espeak, that is neither one of the two DLLs nor inside
					// these folders, matches no branch below and is skipped.
					boolean isEspeakFile = entryName.contains("espeak-ng-data/") || entryName.contains("espeak-ng-data\\") ||
					                     entryName.contains("lang/") || entryName.contains("lang\\") ||
					                     entryName.contains("voices/") || entryName.contains("voices\\") ||
					                     fileName.equals("espeak-ng.dll") || fileName.equals("libespeak-ng.dll") ||
					                     fileName.startsWith("espeak");

					if (!isEspeakFile) continue;

					Path extractPath;

					// Preserve directory structure for lang and voices
					if (entryName.contains("lang/") || entryName.contains("lang\\") ||
					    entryName.contains("voices/") || entryName.contains("voices\\")) {
						// Preserve directory structure starting from lang/ or voices/
						String relativePath;
						// Forward-slash forms are tested before backslash forms. Example:
						// piper/espeak-ng-data/lang/gmw/en contains lang/, so relativePath is
						// lang/gmw/en and the file lands at espeak_data/lang/gmw/en with the lang
						// prefix kept.
						if (entryName.contains("lang/")) {
							relativePath = entryName.substring(entryName.indexOf("lang/"));
						} else if (entryName.contains("voices/")) {
							relativePath = entryName.substring(entryName.indexOf("voices/"));
						} else if (entryName.contains("lang\\")) {
							relativePath = entryName.substring(entryName.indexOf("lang\\"));
						} else {
							relativePath = entryName.substring(entryName.indexOf("voices\\"));
						}
						extractPath = cacheDir.resolve("espeak_data").resolve(relativePath).toAbsolutePath().normalize();
						// The check anchors on the cache root, not on espeak_data, so only paths
						// that leave piper_cache altogether are rejected.
						if (!extractPath.startsWith(cacheRoot)) {
	                                IntelligentVillagers.LOGGER.warn("[Piper Binary] Rejected zip entry with traversal: {}", entryName);
	                                continue;
	                            }
	                            Files.createDirectories(extractPath.getParent());
	                            Files.copy(zis, extractPath, StandardCopyOption.REPLACE_EXISTING);
	                            IntelligentVillagers.LOGGER.info("[Piper Binary] ✓ Extracted: {} -> espeak_data/{}", entryName, relativePath);
	                            extractedCount++;
						} else if (entryName.contains("espeak-ng-data/") || entryName.contains("espeak-ng-data\\")) {
						// Special handling for espeak-ng-data - extract to espeak_data subfolder
						String relativePath;
						// Here the espeak-ng-data prefix is stripped: piper/espeak-ng-data/phontab
						// becomes phontab and lands at espeak_data/phontab, so both branches fill
						// the same espeak_data tree.
						if (entryName.contains("espeak-ng-data/")) {
							relativePath = entryName.substring(entryName.indexOf("espeak-ng-data/") + "espeak-ng-data/".length());
						} else {
							relativePath = entryName.substring(entryName.indexOf("espeak-ng-data\\") + "espeak-ng-data\\".length());
						}
						extractPath = cacheDir.resolve("espeak_data").resolve(relativePath).toAbsolutePath().normalize();
						if (!extractPath.startsWith(cacheRoot)) {
                            IntelligentVillagers.LOGGER.warn("[Piper Binary] Rejected zip entry with traversal: {}", entryName);
                            continue;
                        }
                        Files.createDirectories(extractPath.getParent());
                        Files.copy(zis, extractPath, StandardCopyOption.REPLACE_EXISTING);
                        IntelligentVillagers.LOGGER.info("[Piper Binary] ✓ Extracted: {} -> {}", entryName, extractPath);
                        extractedCount++;
					} else if (fileName.equals("libespeak-ng.dll")) {
						// Copy only the DLL (renamed) for Windows
						extractPath = cacheDir.resolve("espeak-ng.dll");
						// Both DLL names end up as espeak-ng.dll; the fixed target name needs no
						// traversal check, and if the archive holds both, the later entry wins.
						Files.copy(zis, extractPath, StandardCopyOption.REPLACE_EXISTING);
						IntelligentVillagers.LOGGER.info("[Piper Binary] ✓ Extracted: {} -> espeak-ng.dll (renamed)", entryName);
						makeExecutable(extractPath);
						extractedCount++;
					} else if (fileName.equals("espeak-ng.dll")) {
						// Copy only the DLL for Windows
						extractPath = cacheDir.resolve("espeak-ng.dll");
						Files.copy(zis, extractPath, StandardCopyOption.REPLACE_EXISTING);
						IntelligentVillagers.LOGGER.info("[Piper Binary] ✓ Extracted: {} -> {}", entryName, extractPath.getFileName());
						makeExecutable(extractPath);
						extractedCount++;
					}
				}
			}

			// The count covers data files and DLLs alike.
			IntelligentVillagers.LOGGER.info("[Piper Binary] ✓ eSpeak-NG extraction complete! Extracted {} files", extractedCount);

			// Verify the DLL is actually there
			Path espeakDll = cacheDir.resolve("espeak-ng.dll");

			// Success depends only on espeak-ng.dll existing, not on espeak_data or on this run
			// having copied it; a DLL left by an earlier run also gives true.
			if (!Files.exists(espeakDll)) {
				IntelligentVillagers.LOGGER.warn("[Piper Binary] ⚠️ espeak-ng.dll not found after extraction!");
				return false;
			}

			IntelligentVillagers.LOGGER.info("[Piper Binary] ✓ All eSpeak-NG files extracted successfully!");
			return true;

		} catch (Exception e) {
			// Any failure returns false; files extracted before it stay in place.
			IntelligentVillagers.LOGGER.error("[Piper Binary] ✗ Failed to extract eSpeak-NG files: {}", e.getMessage());
			return false;
		}
	}

	/**
	 * Download espeak-ng.dll from official sources
	 */
	private static void downloadEspeakNgDll(Path cacheDir) {
		// Tries the sources in order and returns at the first one that yields the DLL; each helper
		// catches its own errors and returns false, so a failing source moves the loop on to the
		// next.
		try {
			// Multiple sources for espeak-ng.dll
			String[] espeakUrls = {
				"https://github.com/espeak-ng/espeak-ng/releases/download/1.50/espeak-ng-20191129-b702b03-x64.msi",
				"https://github.com/espeak-ng/espeak-ng/releases/download/1.52.0/espeak-ng.msi",
				"https://github.com/espeak-ng/espeak-ng/releases/download/1.51/espeak-ng-X64.zip"
			};

			for (String espeakUrl : espeakUrls) {
				IntelligentVillagers.LOGGER.info("[Piper Binary] Trying to download eSpeak-NG from: {}", espeakUrl);

				if (espeakUrl.endsWith(".msi")) {
					// Handle MSI files
					if (downloadAndExtractMsi(espeakUrl, cacheDir)) {
						return;
					}
				} else if (espeakUrl.endsWith(".zip")) {
					// Handle ZIP files
					if (downloadAndExtractZip(espeakUrl, cacheDir)) {
						return;
					}
				}
			}

			// If all downloads fail, create an empty placeholder
			IntelligentVillagers.LOGGER.error("[Piper Binary] ✗ Failed to download espeak-ng.dll from all sources");
			// When every source fails a zero-byte espeak-ng.dll is written at the usual location,
			// and the catch below does the same after an exception.
			Path dllPath = cacheDir.resolve("espeak-ng.dll");
			Files.write(dllPath, new byte[0]);

		} catch (Exception e) {
			IntelligentVillagers.LOGGER.error("[Piper Binary] Failed to download espeak-ng.dll: {}", e.getMessage());
			// Create empty placeholder so we don't fail
			try {
				Path dllPath = cacheDir.resolve("espeak-ng.dll");
				Files.write(dllPath, new byte[0]);
			} catch (Exception ex) {
				// Ignore
			}
		}
	}

	/**
	 * Download and extract MSI file
	 */
	private static boolean downloadAndExtractMsi(String msiUrl, Path cacheDir) {
		try {
			// Redirects are never followed, so any 3xx answer comes back as a non-200 status and
			// this source counts as failed.
			java.net.http.HttpClient httpClient = java.net.http.HttpClient.newBuilder()
					.followRedirects(java.net.http.HttpClient.Redirect.NEVER)
					.connectTimeout(java.time.Duration.ofSeconds(15))
					.build();
			java.net.http.HttpRequest req = java.net.http.HttpRequest.newBuilder(java.net.URI.create(msiUrl))
					.timeout(java.time.Duration.ofMinutes(2))
					.header("User-Agent", "IntelligentVillagers-VRRW/1.0")
					.GET().build();
			Path tempMsi = cacheDir.resolve("temp_espeak.msi");
			// BodyHandlers.ofFile writes the body to the file whatever the status, which is why
			// the non-200 branch deletes it.
			java.net.http.HttpResponse<java.nio.file.Path> resp = httpClient.send(req,
					java.net.http.HttpResponse.BodyHandlers.ofFile(tempMsi));
			if (resp.statusCode() != 200) {
				IntelligentVillagers.LOGGER.warn("[Piper Binary] Failed to download MSI: HTTP {}", resp.statusCode());
				try { Files.deleteIfExists(tempMsi); } catch (Exception ignored) {}
				return false;
			}

			// Hash-verify the MSI before running msiexec (a malicious or
			// tampered MSI runs with full user privileges).
			try {
				// Verification runs before msiexec; a rejected result or any exception during it
				// deletes the MSI and returns false, so the caller moves on to its next source.
				BinaryHashVerifier.Result hashResult = BinaryHashVerifier.verify(
					"espeak-ng-msi-piper-path", tempMsi, cacheDir);
				if (!BinaryHashVerifier.isSafeToInstall(hashResult)) {
					IntelligentVillagers.LOGGER.error("[Piper Binary] REFUSING MSI install — hash verify {}", hashResult);
					try { Files.deleteIfExists(tempMsi); } catch (Exception ignored) {}
					return false;
				}
				IntelligentVillagers.LOGGER.info("[Piper Binary] MSI hash-verified: {}", hashResult);
			} catch (Exception hashErr) {
				IntelligentVillagers.LOGGER.error("[Piper Binary] Hash-verify error, aborting MSI install: {}", hashErr.getMessage());
				try { Files.deleteIfExists(tempMsi); } catch (Exception ignored) {}
				return false;
			}

			IntelligentVillagers.LOGGER.info("[Piper Binary] Downloaded MSI, extracting...");

			// Extract MSI using msiexec on Windows
			Path tempExtract = cacheDir.resolve("temp_extract");
			Files.createDirectories(tempExtract);

			// msiexec /a performs an administrative install, unpacking the package contents under
			// TARGETDIR without installing them, and /qn suppresses all UI; where msiexec does not
			// exist, start throws and the catch returns false.
			ProcessBuilder pb = new ProcessBuilder(
				"msiexec", "/a", tempMsi.toString(), "/qn", "TARGETDIR=" + tempExtract.toAbsolutePath()
			);
			Process process = pb.start();
			// Waits at most 30 seconds; on timeout the process is killed and false is returned.
			boolean finished = process.waitFor(30, java.util.concurrent.TimeUnit.SECONDS);

			if (!finished) {
				process.destroyForcibly();
				IntelligentVillagers.LOGGER.warn("[Piper Binary] MSI extraction timeout");
				return false;
			}

			if (process.exitValue() != 0) {
				IntelligentVillagers.LOGGER.warn("[Piper Binary] MSI extraction failed: exit code {}", process.exitValue());
				return false;
			}

			// Look for espeak-ng.dll in extracted files
			boolean dllFound = false;
			// The walk stream is closed by try-with-resources. Names are lower-cased first, so a
			// file named LibEspeak-NG.dll also matches.
			try (var paths = Files.walk(tempExtract)) {
				java.util.List<Path> dllFiles = paths
						.filter(Files::isRegularFile)
						.filter(p -> {
							String name = p.getFileName().toString().toLowerCase();
							return name.equals("espeak-ng.dll") || name.equals("libespeak-ng.dll");
						})
						.collect(java.util.stream.Collectors.toList());

				// Only the first match is copied, whichever of the two names it has, and it is
				// always saved as espeak-ng.dll in the cache folder.
				for (Path dllPath : dllFiles) {
	                    // Handle both file names - always save as espeak-ng.dll
	                    String fileName = dllPath.getFileName().toString();
	                    Path targetPath = cacheDir.resolve("espeak-ng.dll");

	                    Files.copy(dllPath, targetPath, StandardCopyOption.REPLACE_EXISTING);
	                    long size = Files.size(targetPath);

	                    if (fileName.equals("libespeak-ng.dll")) {
	                        IntelligentVillagers.LOGGER.info("[Piper Binary] ✓ Found libespeak-ng.dll, renamed to espeak-ng.dll ({} KB)", size / 1024);
	                    } else {
	                        IntelligentVillagers.LOGGER.info("[Piper Binary] ✓ Extracted espeak-ng.dll ({} KB)", size / 1024);
	                    }

	                    dllFound = true;
	                    break;
	                }

	                // Also look for espeak-ng-data folder
	                Path espeakDataSrc = tempExtract.resolve("ProgramFiles64Folder/eSpeak NG/espeak-ng-data");
	                // The data folder is copied to espeak-ng-data in the cache, a different name
	                // from the espeak_data folder that getEspeakDataPath returns.
	                if (!Files.exists(espeakDataSrc)) {
	                    espeakDataSrc = tempExtract.resolve("ProgramFiles64Folder").resolve("eSpeak NG").resolve("espeak-ng-data");
	                }
	                if (Files.exists(espeakDataSrc)) {
	                    Path espeakDataDst = cacheDir.resolve("espeak-ng-data");
	                    copyDirectory(espeakDataSrc, espeakDataDst);
	                    IntelligentVillagers.LOGGER.info("[Piper Binary] ✓ Also copied espeak-ng-data folder");
	                }
	            }

	            // Cleanup
            Files.deleteIfExists(tempMsi);
            deleteDirectory(tempExtract);

            // The result reports whether a DLL was found; copying the data folder does not affect
            // it.
            return dllFound;

        } catch (Exception e) {
            IntelligentVillagers.LOGGER.warn("[Piper Binary] MSI extraction failed: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Download and extract ZIP file
     */
    private static boolean downloadAndExtractZip(String zipUrl, Path cacheDir) {
        try {
            // Uses the same timeouts as downloadPiperBinary; the body is read entry by entry
            // straight from the connection and never saved, and any non-200 code returns false so
            // the caller tries its next source.
            URL url = URI.create(zipUrl).toURL();
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(60000);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");

            int responseCode = connection.getResponseCode();
            if (responseCode != 200) {
                IntelligentVillagers.LOGGER.warn("[Piper Binary] Failed to download ZIP: HTTP {}", responseCode);
                return false;
            }

            try (InputStream in = connection.getInputStream();
                 ZipInputStream zis = new ZipInputStream(in)) {

                ZipEntry entry;
                boolean dllFound = false;
	                boolean dataFound = false;

	                while ((entry = zis.getNextEntry()) != null) {
	                    String entryName = entry.getName();
	                    // new File(...).getName() splits on the platform separator, and the name
	                    // is lower-cased before comparing.
	                    String fileName = new File(entryName).getName().toLowerCase();

	                    // Handle both espeak-ng.dll and libespeak-ng.dll
	                    if ((fileName.equals("espeak-ng.dll") || fileName.equals("libespeak-ng.dll")) && !entry.isDirectory()) {
	                        // Always save as espeak-ng.dll
	                        Path dllPath = cacheDir.resolve("espeak-ng.dll");
	                        // Each matching entry overwrites the same espeak-ng.dll, so the last
	                        // one in the archive wins.
	                        Files.copy(zis, dllPath, StandardCopyOption.REPLACE_EXISTING);
	                        long size = Files.size(dllPath);

	                        if (fileName.equals("libespeak-ng.dll")) {
	                            IntelligentVillagers.LOGGER.info("[Piper Binary] ✓ Found libespeak-ng.dll, saved as espeak-ng.dll ({} KB)", size / 1024);
	                        } else {
	                            IntelligentVillagers.LOGGER.info("[Piper Binary] ✓ Extracted espeak-ng.dll ({} KB)", size / 1024);
	                        }

	                        dllFound = true;
	                    }

	                    // Also extract espeak-ng-data folder (preserve directory structure)
	                    if ((entryName.contains("espeak-ng-data/") || entryName.contains("espeak-ng-data\\")) && !entry.isDirectory()) {
	                        // The espeak-ng-data prefix is kept and backslashes become slashes
	                        // before resolving: pkg\espeak-ng-data\phontab becomes
	                        // espeak-ng-data/phontab under the cache folder.
	                        String relativePath = entryName;
	                        if (relativePath.contains("espeak-ng-data/")) {
	                            relativePath = relativePath.substring(relativePath.indexOf("espeak-ng-data/"));
	                        } else if (relativePath.contains("espeak-ng-data\\")) {
	                            relativePath = relativePath.substring(relativePath.indexOf("espeak-ng-data\\"));
	                        }

	                        Path cacheRoot = cacheDir.toAbsolutePath().normalize();
	                        Path extractPath = cacheDir.resolve(relativePath.replace('\\', '/')).toAbsolutePath().normalize();
	                        // Anchored on the cache root, so only entries whose normalized path
	                        // leaves piper_cache are skipped.
	                        if (!extractPath.startsWith(cacheRoot)) {
	                            IntelligentVillagers.LOGGER.warn("[Piper Binary] Rejected zip entry with traversal: {}", entryName);
	                            continue;
	                        }
	                        Files.createDirectories(extractPath.getParent());
	                        Files.copy(zis, extractPath, StandardCopyOption.REPLACE_EXISTING);
	                        dataFound = true;
	                    }
	                }

                // A data folder without the DLL still gives false.
                if (dllFound) {
                    if (dataFound) {
                        IntelligentVillagers.LOGGER.info("[Piper Binary] ✓ Also extracted espeak-ng-data folder");
                    }
                    return true;
                }

                return false;
            }

        } catch (Exception e) {
            IntelligentVillagers.LOGGER.warn("[Piper Binary] ZIP extraction failed: {}", e.getMessage());
            return false;
        }
    }

	/**
	 * Recursively copy directory
	 */
	private static void copyDirectory(Path source, Path target) throws IOException {
		// The walk visits source itself first, which maps onto target; directories are created
		// only as parents of copied files, so an empty subfolder is not reproduced. A failed file
		// copy only logs and the walk continues.
		Files.walk(source).forEach(sourcePath -> {
			try {
				Path targetPath = target.resolve(source.relativize(sourcePath));
				Files.createDirectories(targetPath.getParent());
				if (Files.isRegularFile(sourcePath)) {
					Files.copy(sourcePath, targetPath, StandardCopyOption.REPLACE_EXISTING);
				}
			} catch (IOException e) {
				IntelligentVillagers.LOGGER.warn("[Piper Binary] Failed to copy: {}", e.getMessage());
			}
		});
	}

	/**
	 * Recursively delete directory
	 */
	private static void deleteDirectory(Path directory) {
		try {
			if (Files.exists(directory)) {
				// Reverse path order puts children before their parents, so each folder is empty
				// by the time it is deleted; failures are ignored, so a locked file leaves part of
				// the tree behind.
				Files.walk(directory)
					.sorted(Comparator.reverseOrder())
					.forEach(path -> {
						try {
							Files.delete(path);
						} catch (IOException e) {
							// Ignore individual file delete errors
						}
					});
			}
		} catch (IOException e) {
			// Ignore
		}
	}

	/**
	 * Checks every name in REQUIRED_DLLS and keeps looping after a failure so all problems get
	 * logged. A missing file or one below its minimum makes the result false; piper_phonemize.dll
	 * at 250,000 bytes fails the 300,000 minimum. An error reading a size is logged but leaves the
	 * result unchanged, and names without a listed minimum pass at any size.
	 */
	private static boolean validateAllDllsPresent(Path cacheDir) {
		boolean allPresent = true;
		for (String dll : REQUIRED_DLLS) {
			Path dllPath = cacheDir.resolve(dll);
			if (!Files.exists(dllPath)) {
				IntelligentVillagers.LOGGER.warn("[Piper Binary] ⚠️ Missing required DLL: {}", dll);
				allPresent = false;
				// Special emphasis for espeak-ng.dll since it's critical
				if (dll.equals("espeak-ng.dll")) {
					IntelligentVillagers.LOGGER.error("[Piper Binary] ✗ CRITICAL: espeak-ng.dll is missing!");
					IntelligentVillagers.LOGGER.error("[Piper Binary] ✗ This DLL is required for phonemization!");
					IntelligentVillagers.LOGGER.error("[Piper Binary] ✗ Piper will fail with DLL_NOT_FOUND error!");
				}
			} else {
				try {
					long size = Files.size(dllPath);
					// Minimum plausible size per DLL
					long minSize = 0;
					if (dll.equals("onnxruntime.dll")) {
						minSize = 5_000_000L;
					} else if (dll.equals("espeak-ng.dll")) {
						minSize = 2_000_000L;
					} else if (dll.equals("piper_phonemize.dll")) {
						minSize = 300_000L;
					}

					if (size < minSize) {
						IntelligentVillagers.LOGGER.warn("[Piper Binary] ⚠️ DLL {} is too small: {} KB (expected > {} KB)",
							dll, size / 1024, minSize / 1024);
						allPresent = false;
					} else {
						IntelligentVillagers.LOGGER.debug("[Piper Binary] ✓ Found DLL: {} ({} KB)", dll, size / 1024);
					}
				} catch (Exception e) {
					IntelligentVillagers.LOGGER.error("[Piper Binary] Error checking DLL {}: {}", dll, e.getMessage());
				}
			}
		}
		return allPresent;
	}

	/**
	 * Get the Piper binary path (initializes if needed)
	 */
	public static Path getPiperBinaryPath() {
		// Initializes lazily only when the field is null; because initializePiper assigns the
		// field early, a failed initialization can still leave a non-null path that is returned
		// without further checks.
		if (piperBinaryPath == null) {
			initializePiper();
		}
		return piperBinaryPath;
	}

	/**
	 * Get the Piper models directory
	 */
	public static Path getPiperModelsPath() {
		// forceResetPiperCache does not clear this field, so after a reset this returns the old
		// path without initializing again.
		if (piperModelsPath == null) {
			initializePiper();
		}
		return piperModelsPath;
	}

	/**
	 * Get the eSpeak data directory path
	 */
	public static Path getEspeakDataPath() {
		try {
			Path gameDir = Paths.get(System.getProperty("user.dir"));
			Path cacheDir = gameDir.resolve("piper_cache");
			Path espeak_data = cacheDir.resolve("espeak_data");

			// Returns null rather than creating or extracting anything when espeak_data is
			// missing; the folder made by downloadAndExtractMsi or downloadAndExtractZip is named
			// espeak-ng-data and is not looked at here.
			if (!java.nio.file.Files.exists(espeak_data)) {
				return null;
			}

			return espeak_data;
		} catch (Exception e) {
			IntelligentVillagers.LOGGER.debug("[Piper Binary] Error getting eSpeak data path: {}", e.getMessage());
			return null;
		}
	}

	/**
	 * Check if Piper binary is available and valid
	 * ALSO VALIDATES DLLs - incomplete installs shouldn't be reported as available
	 */
	public static boolean isPiperAvailable() {
		try {
			// Works from the working directory and ignores the static fields and isInitialized,
			// applying the same size and DLL rules as the full check in initializePiper; it never
			// downloads.
			Path cacheDir = Paths.get(System.getProperty("user.dir")).resolve("piper_cache");
			Path binary = cacheDir.resolve(PIPER_BINARY_NAME);

			if (!java.nio.file.Files.exists(binary)) {
				return false;
			}

			// Check binary size - reject tiny/corrupted files
			long fileSize = java.nio.file.Files.size(binary);
			if (fileSize <= MIN_PIPER_BINARY_BYTES) {
				IntelligentVillagers.LOGGER.warn("[Piper Binary] ⚠️ Piper binary is too small ({} KB, expected > {} KB) - treating as not installed",
						fileSize / 1024, MIN_PIPER_BINARY_BYTES / 1024);
				return false;
			}

			// CRITICAL: Validate DLLs are present - binary exists doesn't mean installation is complete
			if (!validateAllDllsPresent(cacheDir)) {
				IntelligentVillagers.LOGGER.warn("[Piper Binary] ⚠️ Piper binary present but required DLLs are missing/short - treating as not installed");
				return false;
			}

			IntelligentVillagers.LOGGER.debug("[Piper Binary] ✓ Piper binary is available: {} KB", fileSize / 1024);
			return true;
		} catch (IOException e) {
			IntelligentVillagers.LOGGER.warn("[Piper Binary] Error checking Piper availability: {}", e.getMessage());
			return false;
		}
	}

	/**
	 * Force reset and clear the cached Piper binary
	 * Used to recover from corrupted installations
	 */
	public static synchronized void forceResetPiperCache() {
		try {
			// Delete corrupted binary if it exists
			if (piperBinaryPath != null && Files.exists(piperBinaryPath)) {
				// Only the binary is deleted; DLLs, models, the saved ZIP and eSpeak files stay.
				// When the field is null, as before any initialization, nothing is deleted even if
				// piper.exe is on disk.
				IntelligentVillagers.LOGGER.info("[Piper Binary] Cleaning up corrupted binary at: {}", piperBinaryPath);
				Files.deleteIfExists(piperBinaryPath);
			}

			// Reset initialized state
			isInitialized = false;
			// Clearing the binary path makes the next getPiperBinaryPath call run initializePiper,
			// which finds no binary and downloads again; the models path is left as it was.
			// Sharing the class lock with initializePiper keeps a reset from interleaving with
			// initialization.
			piperBinaryPath = null;

			IntelligentVillagers.LOGGER.info("[Piper Binary] ✓ Cache reset. Binary will be re-downloaded on next use.");
		} catch (Exception e) {
			IntelligentVillagers.LOGGER.error("[Piper Binary] Error during cache cleanup", e);
		}
	}

}
