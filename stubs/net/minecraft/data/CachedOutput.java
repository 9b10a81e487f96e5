// Stand-in for Minecraft's CachedOutput: only what this mod calls; the game itself is not served here.
package net.minecraft.data;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public interface CachedOutput {
    CachedOutput NO_CACHE = (path, data) -> {
        Files.createDirectories(path.getParent());
        Files.write(path, data);
    };

    /**
     * Takes no hash, unlike Minecraft's, which also takes a HashCode.
     */
    void writeIfNeeded(Path path, byte[] data) throws IOException;
}
