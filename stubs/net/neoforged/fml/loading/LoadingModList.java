// Stand-in for FML's LoadingModList: only what this mod calls; the game itself is not served here.
package net.neoforged.fml.loading;

import java.util.List;
import java.util.Map;

public class LoadingModList {
    private static LoadingModList instance;

    private LoadingModList() {
    }

    /**
     * Arguments are ignored; get() gives null until this runs.
     */
    public static LoadingModList of(List<?> modFiles, List<?> sortedList, List<?> issues, List<?> modLoadingIssues,
                                    Map<?, ?> modDependencies) {
        instance = new LoadingModList();
        return instance;
    }

    public static LoadingModList get() {
        return instance;
    }
}
