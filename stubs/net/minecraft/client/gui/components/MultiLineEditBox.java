// Stand-in for Minecraft's MultiLineEditBox: only what this mod calls; the game itself is not served here.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class MultiLineEditBox extends AbstractWidget {
    private String value = "";
    private int characterLimit = Integer.MAX_VALUE;
    private Consumer<String> valueListener = s -> {};

    /**
     * The placeholder is dropped here; the game draws it while the box is empty.
     */
    public MultiLineEditBox(Font font, int x, int y, int width, int height, Component placeholder, Component message) {
        super(x, y, width, height, message);
    }

    public void setValue(String text) {
        this.value = text.length() > characterLimit ? text.substring(0, characterLimit) : text;
        valueListener.accept(this.value);
    }

    public String getValue() { return value; }

    public void setCharacterLimit(int limit) {
        this.characterLimit = limit;
        if (value.length() > limit) setValue(value);
    }

    public void setValueListener(Consumer<String> listener) { this.valueListener = listener; }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!isFocused() || !visible || value.length() >= characterLimit) return false;
        setValue(value + codePoint);
        return true;
    }
}
