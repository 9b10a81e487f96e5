// Stand-in for Minecraft's OptionInstance: only what this mod calls; the game itself is not served here.
package net.minecraft.client;

public final class OptionInstance<T> {
    private T value;

    public OptionInstance(T value) {
        this.value = value;
    }

    public T get() { return value; }

    /**
     * No validation or change callback here.
     */
    public void set(T value) { this.value = value; }
}
