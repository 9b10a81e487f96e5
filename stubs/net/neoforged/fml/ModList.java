// Stand-in for FML's ModList: only what this mod calls; the game itself is not served here.
package net.neoforged.fml;

import java.util.Set;

public class ModList {
    /**
     * A fixed set: isLoaded is false for any other mod id.
     */
    private static final ModList INSTANCE = new ModList(Set.of("minecraft", "neoforge", "intelligentvillagers"));

    private final Set<String> modIds;

    private ModList(Set<String> modIds) {
        this.modIds = modIds;
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return modIds.contains(modId);
    }
}
