// Stand-in for Minecraft's PackRepository: only what this mod calls; the game itself is not served here.
package net.minecraft.server.packs.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PackRepository {
    private final Map<String, Pack> available = new LinkedHashMap<>();
    private final List<Pack> selected = new ArrayList<>();

    /**
     * Empty here, so no pack ever becomes available; Minecraft's reload rescans its pack sources.
     */
    public void reload() {}

    public Collection<Pack> getAvailablePacks() { return available.values(); }

    public Collection<Pack> getSelectedPacks() { return selected; }

    public Collection<String> getSelectedIds() { return selected.stream().map(Pack::getId).toList(); }

    public void setSelected(Collection<String> ids) {
        selected.clear();
        for (String id : ids) {
            Pack p = available.get(id);
            if (p != null) selected.add(p);
        }
    }
}
