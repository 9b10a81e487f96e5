// Stand-in for FML's FMLLoader: only what this mod calls; the game itself is not served here.
package net.neoforged.fml.loading;

public class FMLLoader {
    private static final VersionInfo VERSION_INFO = new VersionInfo("21.1.0", "1.21.1", "");

    public static VersionInfo versionInfo() {
        return VERSION_INFO;
    }
}
