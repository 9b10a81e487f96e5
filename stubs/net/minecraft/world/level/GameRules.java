// Stand-in for Minecraft's GameRules: only what this mod calls; the game itself is not served here.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

public class GameRules {
    public static final Key<BooleanValue> RULE_MOBGRIEFING = new Key<>("mobGriefing", true);
    private final Map<Key<?>, Boolean> values = new HashMap<>();

    public boolean getBoolean(Key<BooleanValue> key) { return values.getOrDefault(key, key.defaultValue); }

    public BooleanValue getRule(Key<BooleanValue> key) { return new BooleanValue(this, key); }

    public static final class Key<T> {
        private final String id;
        private final boolean defaultValue;

        Key(String id, boolean defaultValue) {
            this.id = id;
            this.defaultValue = defaultValue;
        }

        public String getId() { return id; }
    }

    public static class BooleanValue {
        private final GameRules rules;
        private final Key<BooleanValue> key;

        BooleanValue(GameRules rules, Key<BooleanValue> key) {
            this.rules = rules;
            this.key = key;
        }

        public boolean get() { return rules.getBoolean(key); }

        public void set(boolean value, net.minecraft.server.MinecraftServer server) { rules.values.put(key, value); }
    }
}
