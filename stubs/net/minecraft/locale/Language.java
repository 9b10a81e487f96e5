// Stand-in for Minecraft's Language: only what this mod calls; the game itself is not served here.
package net.minecraft.locale;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class Language {
    /**
     * Empty by default, so lookups return fallbacks, unlike Minecraft's default, loaded from
     * en_us.
     */
    private static volatile Language instance = new Language() {
        private final Map<String, String> entries = new ConcurrentHashMap<>();

        @Override
        public String getOrDefault(String key, String fallback) { return entries.getOrDefault(key, fallback); }

        @Override
        public boolean has(String key) { return entries.containsKey(key); }
    };

    public static Language getInstance() { return instance; }

    public static void inject(Language language) { instance = language; }

    public abstract String getOrDefault(String key, String fallback);

    public String getOrDefault(String key) { return getOrDefault(key, key); }

    public abstract boolean has(String key);
}
