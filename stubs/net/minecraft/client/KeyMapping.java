// Stand-in for Minecraft's KeyMapping: only what this mod calls; the game itself is not served here.
package net.minecraft.client;

import java.util.HashMap;
import java.util.Map;
import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.network.chat.Component;

public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new HashMap<>();
    private final String name;
    private final InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.key = type.getOrCreate(keyCode);
        ALL.put(name, this);
    }

    /** The mapping of that name, or null. */
    public static KeyMapping byName(String name) { return ALL.get(name); }

    public String getName() { return name; }

    public InputConstants.Key getKey() { return key; }

    public boolean isDown() { return isDown; }

    public void setDown(boolean down) {
        // A click is counted on each change from released to pressed, unlike the game, whose
        // setDown only sets the state while clicks are counted elsewhere.
        if (down && !this.isDown) clickCount++;
        this.isDown = down;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public Component getTranslatedKeyMessage() { return key.getDisplayName(); }
}
