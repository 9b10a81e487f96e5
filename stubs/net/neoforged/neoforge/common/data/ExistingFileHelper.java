// Stand-in for NeoForge's ExistingFileHelper: only what this mod calls; the game itself is not served here.
package net.neoforged.neoforge.common.data;

public class ExistingFileHelper {
}
