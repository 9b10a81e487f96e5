// Stand-in for Minecraft's DimensionDataStorage: keeps each level's SavedData by name, read from and written to <name>.dat in its folder; the game itself is not served here.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Path dataFolder;
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(Path dataFolder, HolderLookup.Provider registries) {
        this.dataFolder = dataFolder;
        this.registries = registries;
    }

    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = get(factory, name);
        if (data == null) {
            data = factory.constructor().get();
            set(name, data);
        }
        return data;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        T data = (T) cache.get(name);
        Path file = dataFolder.resolve(name + ".dat");
        // Misses are not cached, so each later call checks the disk again, unlike Minecraft.
        if (data == null && Files.exists(file)) {
            try {
                data = factory.deserializer().apply(NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()).getCompound("data"), registries);
            } catch (IOException e) {
                // Throws on a read error; Minecraft logs it and treats the data as absent.
                throw new UncheckedIOException("Reading saved data " + file + " failed", e);
            }
            cache.put(name, data);
        }
        return data;
    }

    public void set(String name, SavedData data) { cache.put(name, data); }

    /** Writes every changed SavedData to its file. */
    public void save() {
        for (Map.Entry<String, SavedData> e : cache.entrySet()) {
            if (e.getValue() == null || !e.getValue().isDirty()) continue;
            CompoundTag tag = new CompoundTag();
            // Writes no DataVersion beside data, unlike Minecraft.
            tag.put("data", e.getValue().save(new CompoundTag(), registries));
            try {
                Files.createDirectories(dataFolder);
                NbtIo.writeCompressed(tag, dataFolder.resolve(e.getKey() + ".dat"));
            } catch (IOException ex) {
                throw new UncheckedIOException("Writing saved data " + e.getKey() + " failed", ex);
            }
            e.getValue().setDirty(false);
        }
    }
}
