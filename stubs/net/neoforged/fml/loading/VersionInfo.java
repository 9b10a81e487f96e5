// Stand-in for FML's VersionInfo: only what this mod calls; the game itself is not served here.
package net.neoforged.fml.loading;

public record VersionInfo(String neoForgeVersion, String mcVersion, String neoFormVersion) {
}
