// Stand-in for NeoForge's LanguageProvider: only what this mod calls; the game itself is not served here.
package net.neoforged.neoforge.common.data;

import java.util.Map;
import java.util.TreeMap;

import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;

public abstract class LanguageProvider implements DataProvider {
    private final Map<String, String> data = new TreeMap<>();
    /**
     * Arguments are ignored here, and no language file is written.
     */
    public LanguageProvider(PackOutput output, String modid, String locale) {
    }

    protected abstract void addTranslations();

    public void add(String key, String value) {
        if (data.put(key, value) != null) {
            throw new IllegalStateException("Duplicate translation key " + key);
        }
    }

    @Override
    public String getName() {
        return "Languages";
    }
}
