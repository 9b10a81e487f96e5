/*
 * Checks that the Windows native libraries MCEF needs are present and well-formed before JCEF
 * starts, then repairs or forces a redownload. resolveRuntimeDirectory works out the library root
 * and the platform subfolder and caches them in static fields; findInvalidStartupLibraries checks
 * each required DLL's PE header. bootstrap, prepareBeforeMcefDownloader and repairNow then either
 * copy d3dcompiler_47.dll from the Windows system folder or delete MCEF's checksum and archive so
 * MCEF downloads them again. MCEF and CefApp are reached only through reflection. Each outcome
 * goes into shared volatile fields that the getters read, and failures are recorded there instead
 * of being thrown.
 */
package com.fenravan.iv.client.browser;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Stream;

import net.neoforged.fml.ModList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validates MCEF's extracted Windows native runtime before the process calls into JCEF.
 * <p>
 * It restores the Windows compiler DLL locally when Windows provides a matching copy,
 * and handles every other missing or truncated CEF file by invalidating MCEF's download
 * cache so that MCEF downloads its official archive again.
 */
public final class McefNativeRepair {
    /** Diagnostic states of the native runtime check. */
    public enum State {
        /**
         * NOT_CHECKED is only the initial value; NOT_APPLICABLE means MCEF is absent or the OS is
         * not Windows; HEALTHY and REPAIRED come from markRuntimeHealthy; REDOWNLOAD_SCHEDULED
         * means the download markers were deleted.
         */
        NOT_CHECKED,
        NOT_APPLICABLE,
        HEALTHY,
        REPAIRED,
        FAILED,
        REDOWNLOAD_SCHEDULED
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(McefNativeRepair.class);

    private static final String MCEF_CLASS = "com.cinemamod.mcef.MCEF";
    private static final String CEF_APP_CLASS = "org.cef.CefApp";
    /**
     * The only library that may be restored from a local system copy; every other entry can be
     * fixed only by MCEF's own download.
     */
    private static final String D3D_COMPILER = "d3dcompiler_47.dll";
    /**
     * Scanned in this order, so invalid-library lists and status summaries list names in this
     * order. Every entry must pass isValidPeLibrary for the runtime to count as complete.
     */
    private static final List<String> WINDOWS_STARTUP_LIBRARIES = List.of(
            D3D_COMPILER,
            "libGLESv2.dll",
            "libEGL.dll",
            "chrome_elf.dll",
            "libcef.dll",
            "jcef.dll"
    );

    /** Smaller files are treated as truncated. */
    private static final long MINIMUM_DLL_SIZE = 64L * 1024L;
    /**
     * Compared against the machine field of the PE file header; expectedMachine picks one of these
     * two from os.arch.
     */
    private static final int PE_MACHINE_AMD64 = 0x8664;
    private static final int PE_MACHINE_ARM64 = 0xAA64;

    /**
     * Written inside synchronized methods and read without locking by the getters; volatile makes
     * each write visible to those readers.
     */
    private static volatile State state = State.NOT_CHECKED;
    private static volatile String status = "MCEF runtime has not been checked yet";
    /**
     * Holds the root cause after unwrap, not the reflective wrapper.
     */
    private static volatile Throwable lastFailure;
    /**
     * Refreshed by each resolveRuntimeDirectory call; the cache-invalidation paths read
     * lastLibraryRoot, so they need a resolve to have run first.
     */
    private static volatile Path lastLibraryRoot;
    private static volatile Path lastRuntimeDirectory;
    private static volatile Path lastTarget;
    /**
     * Always replaced with an immutable list, never mutated, so readers can use it without
     * copying.
     */
    private static volatile List<String> lastInvalidLibraries = List.of();

    /**
     * Only static members; the class is never instantiated.
     */
    private McefNativeRepair() {
    }

    /**
     * Checks the native runtime, repairs the compiler DLL if it is the only problem and
     * otherwise schedules an official redownload. Returns whether the runtime is usable.
     */
    public static synchronized boolean bootstrap() {
        // With nothing to preflight the caller may proceed, so this counts as usable.
        if (!isMcefInstalled()) {
            state = State.NOT_APPLICABLE;
            status = "MCEF is not installed";
            lastFailure = null;
            lastInvalidLibraries = List.of();
            return true;
        }

        // The preflight only handles the Windows runtime layout; other platforms continue
        // through MCEF's normal mechanism.
        if (!isWindows()) {
            state = State.NOT_APPLICABLE;
            status = "MCEF Windows native repair is not required on this platform";
            lastFailure = null;
            lastInvalidLibraries = List.of();
            return true;
        }

        // Returns null here only when the library root cannot be inferred, because Windows has
        // already been confirmed.
        Path runtimeDirectory = resolveRuntimeDirectory();
        if (runtimeDirectory == null) {
            state = State.FAILED;
            status = "Could not determine MCEF's native-library directory";
            return false;
        }

        // Each scan also overwrites lastInvalidLibraries with the names it found.
        List<String> invalid = findInvalidStartupLibraries(runtimeDirectory);
        if (invalid.isEmpty()) {
            // Passing the current REPAIRED flag keeps an earlier repair visible instead of
            // downgrading it to HEALTHY.
            markRuntimeHealthy(state == State.REPAIRED);
            return true;
        }

        // Only the Windows compiler DLL is restored from the system; every CEF-owned DLL
        // must come from MCEF's own archive.
        if (invalid.size() == 1
                && invalid.contains(D3D_COMPILER)
                && copyWindowsSystemCompiler(false)) {
            // Rescans after the copy so the runtime is declared healthy only when all six files
            // pass. For example, invalid = [d3dcompiler_47.dll], the copy succeeds, and the rescan
            // is empty, so the state becomes REPAIRED.
            invalid = findInvalidStartupLibraries(runtimeDirectory);
            if (invalid.isEmpty()) {
                markRuntimeHealthy(true);
                return true;
            }
        }

        // Reached when several files are bad, when a CEF-owned file is bad, or when the compiler
        // copy failed. The result stays false even when a redownload is scheduled, because this
        // process still has no usable runtime.
        scheduleOfficialRedownloadForIncompleteRuntime(
                invalid,
                "CEF startup preflight found an incomplete extracted runtime");
        return false;
    }

    /**
     * Runs before MCEF's downloader. If a checksum marker exists but the extracted runtime is
     * incomplete, the markers are removed so that MCEF downloads the archive again.
     */
    public static synchronized void prepareBeforeMcefDownloader() {
        if (!isWindows() || !isMcefInstalled()) {
            return;
        }

        // This call sets lastLibraryRoot as a side effect, so the next line must come after it.
        Path runtimeDirectory = resolveRuntimeDirectory();
        Path root = lastLibraryRoot;
        String platform = platformDirectoryName();
        if (runtimeDirectory == null || root == null || platform == null) {
            return;
        }

        // Without MCEF's checksum marker, MCEF will download anyway, so there is nothing to force.
        Path checksum = root.resolve(platform + ".tar.gz.sha256");
        if (!Files.exists(checksum)) {
            return;
        }

        List<String> invalid = findInvalidStartupLibraries(runtimeDirectory);
        if (invalid.isEmpty()) {
            // Records HEALTHY without looking at the earlier state, unlike bootstrap, which keeps
            // REPAIRED.
            markRuntimeHealthy(false);
            LOGGER.info("[MCEF-Repair] Full native startup preflight passed: {}", runtimeDirectory);
            return;
        }

        if (invalid.size() == 1
                && invalid.contains(D3D_COMPILER)
                && copyWindowsSystemCompiler(false)) {
            invalid = findInvalidStartupLibraries(runtimeDirectory);
            if (invalid.isEmpty()) {
                markRuntimeHealthy(true);
                return;
            }
        }

        // If deleting the markers fails, invalidateDownloadMarkers has already set FAILED and a
        // status, so only success is reported here.
        if (invalidateDownloadMarkers(root, platform)) {
            state = State.REDOWNLOAD_SCHEDULED;
            status = "Incomplete MCEF runtime detected (" + joinNames(invalid)
                    + "); official download forced";
            lastFailure = null;
            LOGGER.warn(
                    "[MCEF-Repair] Incomplete runtime detected before MCEF download: {}. Invalidated stale checksum in {}",
                    invalid,
                    root);
        }
    }

    /**
     * Repairs the runtime on request, always recopying the compiler DLL when it is invalid.
     */
    public static synchronized boolean repairNow() {
        // Unlike bootstrap, this returns false when MCEF is absent, because a manual repair has
        // nothing to act on.
        if (!isMcefInstalled()) {
            state = State.NOT_APPLICABLE;
            status = "MCEF is not installed";
            return false;
        }

        if (!isWindows()) {
            state = State.NOT_APPLICABLE;
            status = "MCEF Windows native repair is not required on this platform";
            return true;
        }

        Path runtimeDirectory = resolveRuntimeDirectory();
        if (runtimeDirectory == null) {
            state = State.FAILED;
            status = "Could not determine MCEF's native-library directory";
            return false;
        }

        List<String> invalid = findInvalidStartupLibraries(runtimeDirectory);
        boolean compilerRepaired = false;
        // The compiler is recopied even when other files are also invalid, whereas bootstrap
        // copies it only when it is the sole problem.
        if (invalid.contains(D3D_COMPILER)) {
            compilerRepaired = copyWindowsSystemCompiler(true);
            invalid = findInvalidStartupLibraries(runtimeDirectory);
        }

        if (invalid.isEmpty()) {
            // For example, only the compiler was bad and the forced copy worked, so
            // compilerRepaired is true and the state becomes REPAIRED.
            markRuntimeHealthy(compilerRepaired || state == State.REPAIRED);
            return true;
        }
        // Any file still invalid after the compiler step can only come back through MCEF's
        // archive.
        scheduleOfficialRedownloadForIncompleteRuntime(
                invalid,
                "Manual repair found CEF-owned files missing or corrupt");
        return false;
    }

    /**
     * Copies the system DLL to a temporary sibling, checks it, moves it over the target, and
     * checks the target again. The finally block removes whatever temporary file remains. With
     * force false, a target that already passes is kept and reported as success without touching
     * the state.
     */
    private static boolean copyWindowsSystemCompiler(boolean force) {
        Path target = resolveTarget();
        if (target == null) {
            state = State.FAILED;
            status = "Could not determine MCEF's native-library directory";
            return false;
        }

        // Keep an already valid target unless a copy is forced.
        if (!force && isValidPeLibrary(target, expectedMachine())) {
            return true;
        }

        Path source = findWindowsSystemCompiler();
        if (source == null) {
            state = State.FAILED;
            status = "Windows' " + D3D_COMPILER + " was not found or has the wrong architecture";
            LOGGER.error("[MCEF-Repair] {}. Target was {}", status, target);
            return false;
        }

        Path temporary = null;
        try {
            Files.createDirectories(target.getParent());
            // A sibling in the same folder keeps the move within one directory, and the random
            // UUID avoids clashing with a leftover temporary file.
            temporary = target.resolveSibling(target.getFileName() + ".ivtmp-" + UUID.randomUUID());
            Files.copy(source, temporary, StandardCopyOption.REPLACE_EXISTING);
            // Checks the copy before it can replace the target, so a bad copy never overwrites an
            // existing file.
            if (!isValidPeLibrary(temporary, expectedMachine())) {
                throw new IOException("Copied Windows DLL did not pass PE validation: " + temporary);
            }

            try {
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                // Falls back to a plain replacing move where the file system cannot move
                // atomically.
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
            }

            // Checks the final file as well, since the move itself may have left something other
            // than a valid DLL.
            if (!isValidPeLibrary(target, expectedMachine())) {
                throw new IOException("MCEF DLL disappeared or changed immediately after repair: " + target);
            }

            state = State.REPAIRED;
            status = "Restored " + D3D_COMPILER + " from the local Windows system copy";
            lastFailure = null;
            LOGGER.warn("[MCEF-Repair] Restored {} from {} to {}", D3D_COMPILER, source, target);
            return true;
        } catch (Throwable failure) {
            // recordFailure sets FAILED and lastFailure; the status is then replaced with a
            // message specific to the repair.
            recordFailure(failure);
            status = "Automatic MCEF repair failed: " + compactMessage(failure);
            LOGGER.error("[MCEF-Repair] Could not restore {} to {}", D3D_COMPILER, target, failure);
            return false;
        } finally {
            // After a successful move the temporary file no longer exists, so this only removes a
            // partial copy left by a failure; errors during deletion are ignored.
            if (temporary != null) {
                try {
                    Files.deleteIfExists(temporary);
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Removes MCEF's own checksum and extracted runtime, so the next launch is forced to
     * download and extract a clean copy. Refuses while MCEF is initialized.
     */
    public static synchronized boolean scheduleCleanRedownload() {
        // Also caches lastLibraryRoot, which the next line reads.
        Path runtimeDirectory = resolveRuntimeDirectory();
        Path root = lastLibraryRoot;
        String platform = platformDirectoryName();
        if (runtimeDirectory == null || root == null || platform == null) {
            state = State.FAILED;
            status = "Could not determine which MCEF cache must be refreshed";
            return false;
        }

        // Deleting the runtime is refused while MCEF reports itself initialized in this process.
        if (isMcefRuntimeInitialized()) {
            state = State.FAILED;
            status = "MCEF is currently running; close Minecraft before deleting its native runtime";
            return false;
        }

        // The runtime tree is deleted even when marker deletion failed; the false result then
        // leaves the status set by invalidateDownloadMarkers.
        boolean markersInvalidated = invalidateDownloadMarkers(root, platform);
        deleteTreeBestEffort(runtimeDirectory);

        if (!markersInvalidated) {
            return false;
        }

        // The note file is optional: a millisecond timestamp in its name with CREATE_NEW gives a
        // new file each time, and any failure is only logged at debug level.
        try {
            Files.createDirectories(root);
            Path marker = root.resolve(
                    "iv-mcef-redownload-" + Instant.now().toEpochMilli() + ".txt");
            Files.writeString(
                    marker,
                    "Intelligent Villagers detected an incomplete MCEF runtime. " +
                            "MCEF should redownload its official native archive on the next launch.\n",
                    StandardOpenOption.CREATE_NEW,
                    StandardOpenOption.WRITE);
        } catch (Throwable markerFailure) {
            LOGGER.debug("[MCEF-Repair] Could not write optional redownload marker", markerFailure);
        }

        state = State.REDOWNLOAD_SCHEDULED;
        status = "Clean MCEF download scheduled; restart Minecraft";
        LOGGER.warn("[MCEF-Repair] Invalidated MCEF runtime cache in {}", root);
        return true;
    }

    /**
     * Runs the preflight and then invokes MCEF's initialize() reflectively.
     */
    public static synchronized boolean tryInitializeMcefRuntime() {
        // Only the status changes here; state keeps whatever an earlier check set.
        if (!isMcefInstalled()) {
            status = "MCEF is not installed";
            return false;
        }

        // An already running MCEF skips the preflight and initialization entirely.
        if (isMcefRuntimeInitialized()) {
            markRuntimeHealthy(false);
            status = "MCEF is initialized";
            return true;
        }

        // bootstrap also returns true when MCEF is absent or the OS is not Windows, so in those
        // cases initialization is still attempted.
        if (!bootstrap()) {
            return false;
        }

        try {
            // Clears the listener's failed flag before the attempt, so a failure recorded earlier
            // by this class does not stay set during the new initialization.
            setMcefDownloadFailed(false);
            // Passing true runs MCEF's static initializers, which initialize() needs.
            Class<?> mcef = findClass(MCEF_CLASS, true);
            if (mcef == null) {
                status = "MCEF class disappeared before initialization";
                return false;
            }

            Method initialize = mcef.getMethod("initialize");
            Object result = initialize.invoke(null);
            // Initialization counts as successful when initialize() returns true or MCEF reports
            // itself initialized afterwards.
            boolean initialized = Boolean.TRUE.equals(result) || isMcefRuntimeInitialized();
            if (initialized) {
                markRuntimeHealthy(false);
                status = "MCEF repaired and initialized successfully";
                setMcefDownloadFailed(false);
                LOGGER.info("[MCEF-Repair] MCEF initialized successfully after repair");
                return true;
            }

            markStartupReturnedFalse();
            return false;
        } catch (Throwable failure) {
            // Reflective calls wrap thrown exceptions in InvocationTargetException; unwrapping
            // records the real cause.
            recordNativeStartupFailure(unwrap(failure));
            return false;
        }
    }

    /**
     * Calls CefApp.startup reflectively and records a false result or thrown failure
     * instead of propagating it.
     */
    public static boolean invokeCefStartupSafely(String[] cefSwitches) {
        // Not synchronized itself, but its failure paths go through the synchronized recorders,
        // which update the shared state.
        try {
            Class<?> cefApp = findClass(CEF_APP_CLASS, true);
            if (cefApp == null) {
                throw new ClassNotFoundException(CEF_APP_CLASS);
            }

            Method startup = cefApp.getMethod("startup", String[].class);
            // The cast makes the switch array a single argument; without it invoke would treat the
            // String[] as its own varargs array.
            boolean started = Boolean.TRUE.equals(startup.invoke(null, (Object) cefSwitches));
            if (!started) {
                markStartupReturnedFalse();
            }
            return started;
        } catch (Throwable failure) {
            recordNativeStartupFailure(unwrap(failure));
            return false;
        }
    }

    /**
     * Tries the loaded-mod list first, then the context class loader, then this class's loader.
     * Loading with initialize false checks that the class exists without running its static code,
     * and a ModList failure simply falls through to the class checks.
     */
    public static boolean isMcefInstalled() {
        try {
            if (ModList.get().isLoaded("mcef")) {
                return true;
            }
        } catch (Throwable ignored) {
        }

        ClassLoader context = Thread.currentThread().getContextClassLoader();
        if (context != null) {
            try {
                Class.forName(MCEF_CLASS, false, context);
                return true;
            } catch (Throwable ignored) {
            }
        }
        try {
            Class.forName(MCEF_CLASS, false, McefNativeRepair.class.getClassLoader());
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Any reflection failure, including a missing isInitialized method, counts as not initialized.
     */
    public static boolean isMcefRuntimeInitialized() {
        if (!isMcefInstalled()) {
            return false;
        }

        Class<?> mcef = findClass(MCEF_CLASS, false);
        if (mcef == null) {
            return false;
        }

        try {
            Object result = mcef.getMethod("isInitialized").invoke(null);
            return Boolean.TRUE.equals(result);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Reads the download listener's isDone flag; false whenever MCEF or the listener cannot be
     * reached.
     */
    public static boolean isMcefDownloadDone() {
        return readMcefDownloadFlag("isDone");
    }

    /**
     * Reads the download listener's isFailed flag; false whenever MCEF or the listener cannot be
     * reached.
     */
    public static boolean isMcefDownloadFailed() {
        return readMcefDownloadFlag("isFailed");
    }

    public static boolean hasKnownFailure() {
        return state == State.FAILED;
    }

    /**
     * Reads a no-argument boolean method on the listener's static INSTANCE; any missing class,
     * field or method gives false.
     */
    private static boolean readMcefDownloadFlag(String methodName) {
        if (!isMcefInstalled()) {
            return false;
        }

        try {
            Class<?> listenerClass = findClass("com.cinemamod.mcef.internal.MCEFDownloadListener", false);
            if (listenerClass == null) {
                return false;
            }
            Object instance = listenerClass.getField("INSTANCE").get(null);
            return Boolean.TRUE.equals(listenerClass.getMethod(methodName).invoke(instance));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * A more specific status already present is kept; only a blank status or the initial one is
     * replaced.
     */
    public static synchronized void markPreflightUnableToStart() {
        String existingStatus = status;
        state = State.FAILED;
        if (existingStatus == null || existingStatus.isBlank()
                || "MCEF runtime has not been checked yet".equals(existingStatus)) {
            status = "MCEF native preflight could not prepare CEF; use the repair screen";
        }
        setMcefDownloadFailed(true);
        LOGGER.error("[MCEF-Repair] {}", status);
    }

    /**
     * Also removes the download markers, so the next launch fetches the archive again, and sets
     * MCEF's failed flag.
     */
    public static synchronized void markStartupReturnedFalse() {
        state = State.FAILED;
        status = "CEF startup returned false; MCEF remains available in fallback mode";
        invalidateDownloadMarkersForNextLaunch();
        setMcefDownloadFailed(true);
        LOGGER.error("[MCEF-Repair] {}", status);
    }

    /**
     * Unlike recordFailure, this also removes the download markers and fills the invalid-library
     * summary from the failure message.
     */
    public static synchronized void recordNativeStartupFailure(Throwable failure) {
        Throwable root = unwrap(failure);
        lastFailure = root;
        lastInvalidLibraries = resolveFailureLibraryNames(root);
        invalidateDownloadMarkersForNextLaunch();
        state = State.FAILED;
        status = "MCEF native startup failed safely: " + compactMessage(root)
                + "; clean official download scheduled";
        setMcefDownloadFailed(true);
        LOGGER.error("[MCEF-Repair] Native startup was stopped without crashing Minecraft", root);
    }

    /**
     * Records the failure only and leaves the download cache alone.
     */
    public static synchronized void recordFailure(Throwable failure) {
        Throwable root = unwrap(failure);
        lastFailure = root;
        state = State.FAILED;
        status = "MCEF native startup failed: " + compactMessage(root);
        LOGGER.error("[MCEF-Repair] MCEF native startup failed", root);
    }

    /**
     * Failures are logged at debug level only, because this flag is a hint to MCEF and not
     * required for the repair.
     */
    private static void setMcefDownloadFailed(boolean failed) {
        if (!isMcefInstalled()) {
            return;
        }
        try {
            Class<?> listenerClass = findClass("com.cinemamod.mcef.internal.MCEFDownloadListener", false);
            if (listenerClass == null) {
                return;
            }
            Object instance = listenerClass.getField("INSTANCE").get(null);
            listenerClass.getMethod("setFailed", boolean.class).invoke(instance, failed);
        } catch (Throwable reflectionFailure) {
            LOGGER.debug("[MCEF-Repair] Could not update MCEF download failure state",
                    reflectionFailure);
        }
    }

    /**
     * Despite the name, this matches any of the six startup libraries. Up to 12 causes are checked
     * against the lowercased class name plus message. For example, an UnsatisfiedLinkError whose
     * message contains "libcef.dll" matches on the name, and any UnsatisfiedLinkError mentioning
     * "mcef" also matches.
     */
    public static boolean isD3dCompilerFailure(Throwable failure) {
        Throwable current = unwrap(failure);
        for (int i = 0; current != null && i < 12; i++, current = current.getCause()) {
            String text = (current.getClass().getName() + " " + String.valueOf(current.getMessage()))
                    .toLowerCase(Locale.ROOT);
            for (String library : WINDOWS_STARTUP_LIBRARIES) {
                if (text.contains(library.toLowerCase(Locale.ROOT))) {
                    return true;
                }
            }
            if (text.contains("unsatisfiedlinkerror") && text.contains("mcef")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reports false while MCEF runs or off Windows, and true after any recorded failure or
     * scheduled redownload.
     */
    public static boolean needsAttention() {
        if (!isWindows() || !isMcefInstalled()) {
            return false;
        }

        if (isMcefRuntimeInitialized()) {
            return false;
        }

        // The listener's failed flag may have been set by this class through
        // setMcefDownloadFailed.
        if (isMcefDownloadFailed() || state == State.FAILED
                || state == State.REDOWNLOAD_SCHEDULED) {
            return true;
        }

        // Before MCEF's download has finished a missing runtime is expected; only a
        // completed download whose runtime still fails the preflight needs intervention.
        if (!isMcefDownloadDone()) {
            return false;
        }

        // A completed download whose files still fail the scan needs attention; an unknown
        // directory does not.
        Path runtimeDirectory = resolveRuntimeDirectory();
        return runtimeDirectory != null && !findInvalidStartupLibraries(runtimeDirectory).isEmpty();
    }

    public static State getState() {
        return state;
    }

    public static String getStatus() {
        return status;
    }

    /**
     * Empty string when no failure is recorded, so callers never receive null.
     */
    public static String getLastFailureMessage() {
        Throwable failure = lastFailure;
        return failure == null ? "" : compactMessage(failure);
    }

    /**
     * Returns the platform runtime directory, not the compiler DLL path.
     */
    public static String getTargetPath() {
        Path runtimeDirectory = resolveRuntimeDirectory();
        return runtimeDirectory == null ? "<unknown>" : runtimeDirectory.toString();
    }

    public static String getInvalidLibrarySummary() {
        return joinNames(lastInvalidLibraries);
    }

    /**
     * Returns null when the root cannot be inferred.
     */
    public static Path getLibraryRoot() {
        // Refresh the lookup even if no preflight has run yet.
        resolveRuntimeDirectory();
        return lastLibraryRoot;
    }

    /**
     * Clears the failure and invalid list, so the getters stop reporting earlier problems.
     */
    private static void markRuntimeHealthy(boolean repaired) {
        state = repaired ? State.REPAIRED : State.HEALTHY;
        status = repaired
                ? "MCEF native runtime repaired and fully validated"
                : "MCEF native runtime is complete";
        lastFailure = null;
        lastInvalidLibraries = List.of();
    }

    /**
     * Without a directory, every library is reported invalid.
     */
    private static List<String> findInvalidStartupLibraries(Path runtimeDirectory) {
        if (runtimeDirectory == null) {
            lastInvalidLibraries = List.copyOf(WINDOWS_STARTUP_LIBRARIES);
            return lastInvalidLibraries;
        }
        // Computed once per scan, so all six files are checked against the same architecture.
        int machine = expectedMachine();
        List<String> invalid = new ArrayList<>();
        for (String library : WINDOWS_STARTUP_LIBRARIES) {
            if (!isValidPeLibrary(runtimeDirectory.resolve(library), machine)) {
                invalid.add(library);
            }
        }
        // The stored list is also what getInvalidLibrarySummary shows.
        lastInvalidLibraries = List.copyOf(invalid);
        return lastInvalidLibraries;
    }

    /**
     * Reads only the top throwable's message, unlike isD3dCompilerFailure, which walks the cause
     * chain. A null message becomes the text "null" and matches nothing, which gives an empty
     * list.
     */
    private static List<String> resolveFailureLibraryNames(Throwable failure) {
        String text = String.valueOf(failure == null ? "" : failure.getMessage())
                .toLowerCase(Locale.ROOT);
        List<String> matches = new ArrayList<>();
        for (String library : WINDOWS_STARTUP_LIBRARIES) {
            if (text.contains(library.toLowerCase(Locale.ROOT))) {
                matches.add(library);
            }
        }
        return matches.isEmpty() ? List.of() : List.copyOf(matches);
    }

    private static void scheduleOfficialRedownloadForIncompleteRuntime(
            List<String> invalid,
            String reason
    ) {
        // Uses the root cached by an earlier resolve; with no cached root this falls to FAILED
        // instead of resolving again.
        Path root = lastLibraryRoot;
        String platform = platformDirectoryName();
        if (root != null && platform != null && invalidateDownloadMarkers(root, platform)) {
            state = State.REDOWNLOAD_SCHEDULED;
            status = reason + ": " + joinNames(invalid)
                    + "; restart if MCEF already finished downloading";
            // The invalid list is stored only on success; on failure it stays as the last scan
            // left it.
            lastInvalidLibraries = List.copyOf(invalid);
            LOGGER.warn("[MCEF-Repair] {}. Missing/invalid: {}", reason, invalid);
        } else {
            state = State.FAILED;
            status = reason + ": " + joinNames(invalid) + "; cache invalidation failed";
        }
    }

    /**
     * Resolves on demand when nothing is cached yet, because the startup failure paths may run
     * before any preflight.
     */
    private static void invalidateDownloadMarkersForNextLaunch() {
        Path root = lastLibraryRoot;
        String platform = platformDirectoryName();
        if (root == null || platform == null) {
            resolveRuntimeDirectory();
            root = lastLibraryRoot;
            platform = platformDirectoryName();
        }
        if (root != null && platform != null) {
            invalidateDownloadMarkers(root, platform);
        }
    }

    /**
     * Deletes MCEF's checksum, its temporary file, and the archive for this platform; files that
     * are already missing are not an error. Creating the root first means a missing folder does
     * not count as a failure. Any failure sets FAILED with a specific status.
     */
    private static boolean invalidateDownloadMarkers(Path root, String platform) {
        try {
            Files.createDirectories(root);
            Files.deleteIfExists(root.resolve(platform + ".tar.gz.sha256"));
            Files.deleteIfExists(root.resolve(platform + ".tar.gz.sha256.temp"));
            Files.deleteIfExists(root.resolve(platform + ".tar.gz"));
            return true;
        } catch (Throwable failure) {
            recordFailure(failure);
            status = "Could not invalidate MCEF's stale download cache: "
                    + compactMessage(failure);
            return false;
        }
    }

    /**
     * Best effort: each path that cannot be deleted is logged at debug level and skipped, and the
     * walk continues.
     */
    private static void deleteTreeBestEffort(Path root) {
        if (root == null || !Files.exists(root)) {
            return;
        }

        try (Stream<Path> paths = Files.walk(root)) {
            // Sorting by path depth, deepest first, deletes children before their parent folders,
            // because a non-empty folder cannot be deleted.
            paths.sorted((a, b) -> Integer.compare(b.getNameCount(), a.getNameCount()))
                    .forEach(path -> {
                        try {
                            Files.deleteIfExists(path);
                        } catch (Throwable failure) {
                            LOGGER.debug("[MCEF-Repair] Could not delete stale runtime path {}",
                                    path, failure);
                        }
                    });
        } catch (Throwable failure) {
            LOGGER.debug("[MCEF-Repair] Could not enumerate stale runtime directory {}",
                    root, failure);
        }
    }

    /**
     * Returns the absolute, normalized path of d3dcompiler_47.dll inside the runtime directory, or
     * null when that directory is unknown.
     */
    private static Path resolveTarget() {
        Path runtimeDirectory = resolveRuntimeDirectory();
        if (runtimeDirectory == null) {
            return null;
        }
        lastTarget = runtimeDirectory.resolve(D3D_COMPILER).toAbsolutePath().normalize();
        return lastTarget;
    }

    /**
     * Off Windows or without a root, this returns null and the cached paths stay as they were.
     */
    private static Path resolveRuntimeDirectory() {
        String platform = platformDirectoryName();
        if (platform == null) {
            return null;
        }
        Path root = resolveLibraryRoot();
        if (root == null) {
            return null;
        }
        lastLibraryRoot = root;
        lastRuntimeDirectory = root.resolve(platform).toAbsolutePath().normalize();
        lastTarget = lastRuntimeDirectory.resolve(D3D_COMPILER).toAbsolutePath().normalize();
        return lastRuntimeDirectory;
    }

    /**
     * The mcef.libraries.path property is tried first; an unparseable value is logged and
     * inference continues. Next comes the development layout: if ../build exists or the working
     * folder is named run, the result is ../build/mcef-libraries. Otherwise the result is
     * mods/mcef-libraries under the working folder.
     */
    private static Path resolveLibraryRoot() {
        String configured = System.getProperty("mcef.libraries.path");
        if (configured != null && !configured.isBlank()) {
            try {
                return Path.of(configured).toAbsolutePath().normalize();
            } catch (Throwable failure) {
                LOGGER.warn("[MCEF-Repair] Invalid mcef.libraries.path: {}", configured, failure);
            }
        }

        try {
            Path workingDirectory = Path.of("").toAbsolutePath().normalize();
            Path developmentBuild = workingDirectory.resolve("../build").normalize();
            if (Files.isDirectory(developmentBuild)
                    || "run".equalsIgnoreCase(String.valueOf(workingDirectory.getFileName()))) {
                return developmentBuild.resolve("mcef-libraries").normalize();
            }
            return workingDirectory.resolve("mods").resolve("mcef-libraries").normalize();
        } catch (Throwable failure) {
            LOGGER.warn("[MCEF-Repair] Could not infer MCEF library path", failure);
            return null;
        }
    }

    /**
     * SystemRoot is preferred and WINDIR is the fallback. System32 is tried before Sysnative, the
     * alias 32-bit processes use to reach the native System32. Only a copy matching the expected
     * architecture is accepted.
     */
    private static Path findWindowsSystemCompiler() {
        String windowsRoot = System.getenv("SystemRoot");
        if (windowsRoot == null || windowsRoot.isBlank()) {
            windowsRoot = System.getenv("WINDIR");
        }
        if (windowsRoot == null || windowsRoot.isBlank()) {
            return null;
        }

        int machine = expectedMachine();
        Path root = Path.of(windowsRoot);
        Path[] candidates = {
                root.resolve("System32").resolve(D3D_COMPILER),
                root.resolve("Sysnative").resolve(D3D_COMPILER)
        };
        for (Path candidate : candidates) {
            if (isValidPeLibrary(candidate, machine)) {
                return candidate.toAbsolutePath().normalize();
            }
        }
        return null;
    }

    /**
     * The file must be at least 64 KiB and start with "MZ". The little-endian int at 0x3c gives
     * the PE header offset, where "PE\0\0" and a 2-byte machine code must follow. Any I/O error
     * counts as invalid.
     */
    private static boolean isValidPeLibrary(Path path, int requiredMachine) {
        try {
            if (path == null || !Files.isRegularFile(path)
                    || Files.size(path) < MINIMUM_DLL_SIZE) {
                return false;
            }

            try (SeekableByteChannel channel = Files.newByteChannel(
                    path, StandardOpenOption.READ)) {
                ByteBuffer dos = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
                if (!readFully(channel, dos)) {
                    return false;
                }
                dos.flip();
                if ((dos.get(0) & 0xff) != 'M' || (dos.get(1) & 0xff) != 'Z') {
                    return false;
                }

                int peOffset = dos.getInt(0x3c);
                // The offset must lie past the 64-byte DOS header and leave 6 readable bytes. For
                // example, a 100000-byte file allows offsets from 64 up to 99994.
                if (peOffset < 64 || peOffset > Files.size(path) - 6L) {
                    return false;
                }

                channel.position(peOffset);
                ByteBuffer pe = ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN);
                if (!readFully(channel, pe)) {
                    return false;
                }
                pe.flip();
                if ((pe.get(0) & 0xff) != 'P' || (pe.get(1) & 0xff) != 'E'
                        || pe.get(2) != 0 || pe.get(3) != 0) {
                    return false;
                }

                // Read as unsigned so that 0xAA64 compares equal to PE_MACHINE_ARM64 instead of
                // becoming a negative short.
                int machine = Short.toUnsignedInt(pe.getShort(4));
                return machine == requiredMachine;
            }
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Loops because one read may return fewer bytes than requested; end of file before the buffer
     * is full gives false.
     */
    private static boolean readFully(SeekableByteChannel channel, ByteBuffer buffer)
            throws IOException {
        while (buffer.hasRemaining()) {
            if (channel.read(buffer) < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Every architecture that is not ARM maps to AMD64, including values such as "x86".
     */
    private static int expectedMachine() {
        String architecture = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        return architecture.contains("aarch64") || architecture.contains("arm64")
                ? PE_MACHINE_ARM64
                : PE_MACHINE_AMD64;
    }

    /**
     * Gives the subfolder name and the archive prefix, for example windows_amd64.tar.gz.sha256
     * inside the library root.
     */
    private static String platformDirectoryName() {
        if (!isWindows()) {
            return null;
        }
        return expectedMachine() == PE_MACHINE_ARM64
                ? "windows_arm64"
                : "windows_amd64";
    }

    /**
     * Tries the context class loader first, then this class's loader; null when neither finds the
     * class.
     */
    private static Class<?> findClass(String className, boolean initialize) {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        if (context != null) {
            try {
                return Class.forName(className, initialize, context);
            } catch (Throwable ignored) {
            }
        }
        try {
            return Class.forName(className, initialize, McefNativeRepair.class.getClassLoader());
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
    }

    /**
     * Only chains of InvocationTargetException are unwrapped, at most 12 levels deep. A null input
     * becomes an IllegalStateException, so callers always receive a throwable.
     */
    private static Throwable unwrap(Throwable throwable) {
        Throwable current = throwable;
        for (int i = 0; current instanceof InvocationTargetException invocation
                && i < 12 && invocation.getCause() != null; i++) {
            current = invocation.getCause();
        }
        return current == null ? new IllegalStateException("Unknown MCEF failure") : current;
    }

    /**
     * Prefixes the simple class name and cuts the result at 240 characters; a 300-character
     * message comes back as 240 characters plus "...", 243 in all.
     */
    private static String compactMessage(Throwable failure) {
        Throwable root = unwrap(failure);
        String message = root.getMessage();
        if (message == null || message.isBlank()) {
            message = root.getClass().getSimpleName();
        } else {
            message = root.getClass().getSimpleName() + ": " + message;
        }
        return message.length() > 240 ? message.substring(0, 240) + "..." : message;
    }

    /**
     * An empty or null list gives a placeholder, so status texts never end in a blank list.
     */
    private static String joinNames(List<String> names) {
        return names == null || names.isEmpty()
                ? "unknown native file"
                : String.join(", ", names);
    }
}
