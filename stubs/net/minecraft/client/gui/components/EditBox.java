// Stand-in for Minecraft's EditBox: only what this mod calls; the game itself is not served here.
package net.minecraft.client.gui.components;

import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private boolean editable = true;
    private Predicate<String> filter = s -> true;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public void setValue(String text) {
        if (!filter.test(text)) return;
        this.value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        this.cursorPos = this.value.length();
        if (responder != null) responder.accept(this.value);
    }

    public String getValue() { return value; }

    public void insertText(String text) {
        String next = value.substring(0, cursorPos) + text + value.substring(cursorPos);
        // Rejects the whole insertion when the result would pass maxLength, where the game cuts
        // the inserted text to the room left.
        if (next.length() > maxLength || !filter.test(next)) return;
        int pos = cursorPos + text.length();
        setValue(next);
        cursorPos = pos;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!isFocused() || !editable || !visible) return false;
        insertText(Character.toString(codePoint));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!isFocused() || !editable || !visible) return false;
        // Only backspace is handled; the game also handles delete, arrows, Home, End and
        // shortcuts.
        if (keyCode == 259 && cursorPos > 0) {
            int pos = cursorPos - 1;
            setValue(value.substring(0, pos) + value.substring(cursorPos));
            cursorPos = pos;
            return true;
        }
        return false;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) setValue(value.substring(0, maxLength));
    }

    public void setFilter(Predicate<String> filter) { this.filter = filter; }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    /**
     * Ignored here; the game applies the formatter when drawing text.
     */
    public void setFormatter(BiFunction<String, Integer, FormattedCharSequence> formatter) {}

    public void setHint(Component hint) {}

    public void setTextColor(int color) {}

    public void setBordered(boolean bordered) {}

    public void setCanLoseFocus(boolean canLoseFocus) {}

    public void setEditable(boolean editable) { this.editable = editable; }

    public void setVisible(boolean visible) { this.visible = visible; }

    public boolean isVisible() { return visible; }

    public void setCursorPosition(int pos) { this.cursorPos = Math.max(0, Math.min(value.length(), pos)); }

    public void setHighlightPos(int pos) {}

}
