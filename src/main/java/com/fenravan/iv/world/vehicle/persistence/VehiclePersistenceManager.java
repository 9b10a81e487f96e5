/*
 * Stores each vehicle of one server level as its own NBT file under a per-dimension directory, and
 * reads those files back. Saving and loading run only on the server thread and only for the level
 * given to the constructor. Loading scans the per-dimension directory first and then the legacy
 * root folder, skipping any id already seen or marked by a ".retired" file; a legacy file that
 * loads is rewritten into the per-dimension directory and the original is kept. Retiring writes a
 * copy of the current snapshot under "retired" and then the marker, and from then on the marker
 * blocks both saving and loading of that id.
 */
package com.fenravan.iv.world.vehicle.persistence;

import com.fenravan.iv.world.vehicle.VehicleRegistry;
import com.fenravan.iv.world.vehicle.data.VehicleData;
import com.fenravan.iv.world.vehicle.data.VehicleObjectServer;
import com.fenravan.iv.world.vehicle.world.ServerVehicleWorld;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persists each vehicle as its own atomic snapshot. Accepted writes replace only
 * that vehicle. A vehicle becomes inactive only through a durable sidecar file,
 * written after its snapshot has been copied to a recovery location.
 */
public final class VehiclePersistenceManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(VehiclePersistenceManager.class);
    /**
     * Upper bound on ".nbt" files accepted from one directory; one file more makes the whole
     * listing fail rather than load a partial set.
     */
    private static final int MAX_SAVED_VEHICLES = 10_000;
    /**
     * 64 MiB cap, applied by the NBT accounter when reading and to the encoded bytes before
     * writing.
     */
    private static final long MAX_NBT_BYTES = 64L * 1024L * 1024L;

    private final ServerLevel serverLevel;

    public VehiclePersistenceManager(ServerLevel serverLevel) {
        this.serverLevel = serverLevel;
    }

    private String dimension() { return serverLevel.dimension().location().toString(); }
    /**
     * Root "vehicledata" folder, used both as the base for the per-dimension directory and as the
     * legacy location scanned on load.
     */
    private Path legacyDirectory() {
        return serverLevel.getServer().getWorldPath(LevelResource.ROOT).resolve("vehicledata");
    }
    /**
     * Every per-id path below resolves from this directory, so an id's snapshot, marker and
     * recovery copy always sit together under it.
     */
    private Path getVehicleDataDir() { return VehiclePersistenceFiles.dimensionDirectory(legacyDirectory(), dimension()); }
    private Path vehicleFile(UUID id) { return getVehicleDataDir().resolve(id + ".nbt"); }
    private Path retiredFile(UUID id) { return getVehicleDataDir().resolve(id + ".retired"); }
    /**
     * Recovery copies live in a "retired" subfolder, which the non-recursive directory listing in
     * listSnapshots never enters.
     */
    private Path recoveryFile(UUID id) { return getVehicleDataDir().resolve("retired").resolve(id + ".nbt"); }

    /** Writes a snapshot of every vehicle in this level; failures are logged per vehicle. */
    public void saveAllVehicles(ServerLevel level) {
        // Reference comparison: paths and dimension strings come from the bound level, so a
        // different level would write into the wrong folder.
        if (level != serverLevel) throw new IllegalArgumentException("Vehicle save level mismatch");
        requireServerThread();
        ServerVehicleWorld world = VehicleRegistry.getInstance().getServerWorld(level.dimension());
        if (world == null) return;
        int saved = 0;
        for (VehicleObjectServer vehicle : world.getAllVehicles()) {
            // A failing vehicle is logged and skipped so the rest still save; saved counts only
            // writes that completed.
            try { saveVehicle(vehicle); saved++; }
            catch (RuntimeException e) { LOGGER.error("Failed to save vehicle {}", vehicle.getVehicleId(), e); }
        }
        LOGGER.debug("Saved {} vehicle snapshots in {}", saved, dimension());
    }

    /**
     * Recovers every valid vehicle without deleting any source. Malformed or
     * partial files remain untouched.
     */
    public Collection<VehicleObjectServer> loadAllVehicles(ServerLevel level) {
        if (level != serverLevel) throw new IllegalArgumentException("Vehicle load level mismatch");
        requireServerThread();
        List<VehicleObjectServer> loaded = new ArrayList<>();
        Set<UUID> seen = new HashSet<>();
        try {
            // Per-dimension files are scanned before legacy ones so that, through the shared seen
            // set, they take precedence for the same id.
            for (Path file : listSnapshots(getVehicleDataDir())) loadCandidate(file, false, seen, loaded);
            for (Path file : listSnapshots(legacyDirectory())) loadCandidate(file, true, seen, loaded);
        } catch (IOException e) {
            LOGGER.error("Could not enumerate vehicle snapshots for {}", dimension(), e);
        }
        return loaded;
    }

    private static List<Path> listSnapshots(Path directory) throws IOException {
        if (!Files.isDirectory(directory)) return List.of();
        try (Stream<Path> files = Files.list(directory)) {
            // Taking one element past the limit lets the size check detect an overflow without
            // listing the whole directory.
            List<Path> result = files.filter(p -> Files.isRegularFile(p) && p.getFileName().toString().endsWith(".nbt"))
                    .limit(MAX_SAVED_VEHICLES + 1L).toList();
            if (result.size() > MAX_SAVED_VEHICLES) throw new IOException("Vehicle snapshot count exceeds safe limit");
            return result;
        }
    }

    private void loadCandidate(Path file, boolean legacy, Set<UUID> seen, List<VehicleObjectServer> loaded) {
        try {
            // A filename that is not a UUID throws IllegalArgumentException here, which the catch
            // below logs.
            UUID id = fileId(file);
            // The id is marked seen even if its file later fails to load, so a broken
            // per-dimension file also hides a legacy file with that id.
            if (!seen.add(id) || Files.exists(retiredFile(id))) return;
            if (legacy && Files.exists(vehicleFile(id))) return;
            VehicleObjectServer vehicle = loadVehicleFromFile(file);
            // Null means retired, an empty read, or a file stamped for another dimension.
            if (vehicle == null) return;
            if (legacy) {
                // If this import save throws, the vehicle is not added, but the legacy file
                // remains for the next load.
                saveVehicle(vehicle);
                LOGGER.warn("Imported legacy vehicle {} into {}; original file retained at {}",
                        id, dimension(), file);
            }
            loaded.add(vehicle);
        } catch (RuntimeException | IOException e) {
            LOGGER.error("Vehicle snapshot was retained but not loaded: {}", file, e);
        }
    }

    /**
     * Replaces only this vehicle's file; throws IllegalArgumentException for a null or
     * foreign-level vehicle, IllegalStateException once retired, and UncheckedIOException when the
     * write fails.
     */
    public void saveVehicle(VehicleObjectServer vehicle) {
        requireServerThread();
        if (vehicle == null || vehicle.getServerLevel() != serverLevel) {
            throw new IllegalArgumentException("Vehicle save dimension mismatch");
        }
        UUID id = vehicle.getVehicleId();
        // Because of this check, a periodic saveAllVehicles cannot revive a retired vehicle; it
        // only logs the exception.
        if (Files.exists(retiredFile(id))) throw new IllegalStateException("Refusing to save a retired vehicle: " + id);
        try { VehiclePersistenceFiles.writeAtomically(vehicleFile(id), encode(snapshot(vehicle))); }
        catch (IOException e) { throw new UncheckedIOException("Vehicle snapshot was not replaced: " + id, e); }
    }

    /**
     * Builds the tag, rejects it unless its serialized block count matches the live data and is
     * nonzero, then stamps dimension and storage version 2.
     */
    private CompoundTag snapshot(VehicleObjectServer vehicle) {
        CompoundTag tag = VehicleNBTSerializer.vehicleDataToNBT(vehicle.getData());
        // For example, 40 live blocks but a tag count of 39 throws, so the existing file on disk
        // is left as it was.
        if (tag.getCompound("blockStructure").getInt("blockCount") != vehicle.getData().getBlockCount()
                || vehicle.getData().getBlockCount() == 0) {
            throw new IllegalStateException("Refusing an incomplete vehicle snapshot: " + vehicle.getVehicleId());
        }
        tag.putString("dimension", dimension());
        tag.putInt("vehicleStorageVersion", 2);
        return tag;
    }

    private VehicleObjectServer loadVehicleFromFile(Path file) throws IOException {
        UUID id = fileId(file);
        if (Files.exists(retiredFile(id))) return null;
        CompoundTag tag;
        try (var in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
            tag = NbtIo.read(in, NbtAccounter.create(MAX_NBT_BYTES));
        }
        // A foreign-dimension file quietly yields null, while an id mismatch or an empty block
        // structure below is an IOException that callers log or rethrow.
        if (tag == null || !VehiclePersistenceFiles.belongsToDimension(tag.getString("dimension"), dimension())) return null;
        // The tag's "id" must equal the filename UUID, so a copied or renamed file cannot load
        // under another identity.
        if (!id.toString().equals(tag.getString("id"))) throw new IOException("Vehicle filename/identity mismatch");
        VehicleData data = VehicleNBTSerializer.nbtToVehicleData(tag);
        if (data == null || data.getBlockCount() == 0) throw new IOException("Incomplete vehicle snapshot");
        // Item registries are bound to this level and the driver is cleared before the server
        // object is built and onLoad runs.
        data.bindItemRegistries(serverLevel.registryAccess());
        data.setDriverUUID(null);
        VehicleObjectServer vehicle = new VehicleObjectServer(data, serverLevel);
        vehicle.onLoad();
        return vehicle;
    }

    /**
     * Returns null when retired or when neither location has a file; the per-dimension file wins,
     * and a legacy file that loads is saved into the per-dimension directory before returning.
     */
    public VehicleObjectServer loadVehicle(UUID id) {
        requireServerThread();
        try {
            if (Files.exists(retiredFile(id))) return null;
            Path own = vehicleFile(id);
            if (Files.isRegularFile(own)) return loadVehicleFromFile(own);
            Path legacy = legacyDirectory().resolve(id + ".nbt");
            if (!Files.isRegularFile(legacy)) return null;
            VehicleObjectServer vehicle = loadVehicleFromFile(legacy);
            if (vehicle != null) saveVehicle(vehicle);
            return vehicle;
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot load vehicle " + id, e);
        }
    }

    /** Retires a vehicle without destroying its snapshot. */
    public void deleteVehicle(UUID id) {
        requireServerThread();
        // The snapshot comes from the live registered vehicle, so an id not loaded here, or loaded
        // in another level, cannot be retired.
        VehicleObjectServer vehicle = VehicleRegistry.getInstance().getServerVehicle(id);
        if (vehicle == null || vehicle.getServerLevel() != serverLevel) {
            throw new IllegalArgumentException("Cannot retire a vehicle without its current owned snapshot");
        }
        // Write the recovery snapshot before the retirement marker.
        try {
            // If this write fails, no marker exists and the vehicle stays active; the main ".nbt"
            // file is never removed, only skipped on later loads once the marker exists.
            VehiclePersistenceFiles.writeAtomically(recoveryFile(id), encode(snapshot(vehicle)));
            // The marker records id, dimension and the relative recovery path; this class itself
            // checks only whether the file exists.
            VehiclePersistenceFiles.writeAtomically(retiredFile(id),
                    ("retired " + id + "\n" + dimension() + "\nrecovery=retired/" + id + ".nbt\n")
                    .getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException("Could not durably retire vehicle " + id, e);
        }
        LOGGER.info("Retired vehicle {}; current recovery snapshot retained at {}", id, recoveryFile(id));
    }

    private void requireServerThread() {
        if (!serverLevel.getServer().isSameThread()) {
            throw new IllegalStateException("Vehicle snapshot requires server thread");
        }
    }
    /**
     * Drops the last four characters, the ".nbt" suffix; every caller passes a path ending in
     * ".nbt".
     */
    private static UUID fileId(Path file) {
        String name = file.getFileName().toString(); return UUID.fromString(name.substring(0, name.length() - 4));
    }
    private static byte[] encode(CompoundTag tag) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (DataOutputStream output = new DataOutputStream(buffer)) { NbtIo.write(tag, output); }
        // Checked after encoding, so an oversized snapshot throws before any file is touched.
        if (buffer.size() > MAX_NBT_BYTES) throw new IOException("Vehicle snapshot exceeds safe NBT size");
        return buffer.toByteArray();
    }
}
