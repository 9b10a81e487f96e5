// Stand-in for FML's FMLPaths: only what this mod calls; the game itself is not served here.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        // Resolved from the working directory, not the game directory FML is launched with.
        return Path.of("").toAbsolutePath().resolve(relative);
    }
}
