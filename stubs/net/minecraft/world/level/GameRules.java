// Stand-in for Minecraft's GameRules (every rule keeps its default): only what this mod calls; the game itself is not served here.
package net.minecraft.world.level;

public class GameRules {
    public static final Key<BooleanValue> RULE_MOBGRIEFING = new Key<>("mobGriefing", true);

    /**
     * Always the rule's default, unlike Minecraft, which returns the world's current setting.
     */
    public boolean getBoolean(Key<BooleanValue> key) { return key.defaultValue; }

    public static final class Key<T> {
        private final String id;
        private final boolean defaultValue;

        Key(String id, boolean defaultValue) {
            this.id = id;
            this.defaultValue = defaultValue;
        }
    }

    public static class BooleanValue {
    }
}
