// Stand-in for Minecraft's CycleButton: only what this mod calls; the game itself is not served here.
package net.minecraft.client.gui.components;

import java.util.List;
import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractButton {
    private final List<T> values;
    private final List<Component> labels;
    private final OnValueChange<T> onValueChange;
    private int index;

    CycleButton(int x, int y, int width, int height, Component message, List<T> values, List<Component> labels, int index, OnValueChange<T> onValueChange) {
        super(x, y, width, height, message);
        this.values = values;
        this.labels = labels;
        this.index = index;
        this.onValueChange = onValueChange;
    }

    public static Builder<Boolean> booleanBuilder(Component on, Component off) {
        return new Builder<>(List.of(true, false), List.of(on, off));
    }

    @Override
    public void onPress() {
        // Always steps forward and leaves the message unchanged; the game steps backward while
        // Shift is held and rebuilds the shown label from the new value.
        index = (index + 1) % values.size();
        onValueChange.onValueChange(this, values.get(index));
    }

    public T getValue() { return values.get(index); }

    public void setValue(T value) {
        int i = values.indexOf(value);
        if (i >= 0) index = i;
    }

    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    public static class Builder<T> {
        private final List<T> values;
        private final List<Component> labels;
        private T initialValue;

        Builder(List<T> values, List<Component> labels) {
            this.values = values;
            this.labels = labels;
            this.initialValue = values.get(0);
        }

        public Builder<T> withInitialValue(T value) {
            this.initialValue = value;
            return this;
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component message, OnValueChange<T> onValueChange) {
            return new CycleButton<>(x, y, width, height, message, values, labels, Math.max(0, values.indexOf(initialValue)), onValueChange);
        }
    }
}
