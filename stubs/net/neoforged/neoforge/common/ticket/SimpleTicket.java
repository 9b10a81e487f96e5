// Stand-in for NeoForge's SimpleTicket: only what this mod calls; the game itself is not served here.
package net.neoforged.neoforge.common.ticket;

public abstract class SimpleTicket<T> {
    private boolean valid;

    public abstract boolean matches(T toMatch);

    public boolean isValid() {
        return valid;
    }

    public void validate() {
        valid = true;
    }

    public void invalidate() {
        valid = false;
    }
}
