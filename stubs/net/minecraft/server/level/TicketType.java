// Stand-in for Minecraft's TicketType: only what this mod calls; the game itself is not served here.
package net.minecraft.server.level;

import java.util.Comparator;

public class TicketType<T> {
    private final String name;
    private final Comparator<? super T> comparator;
    private final long timeout;

    protected TicketType(String name, Comparator<? super T> comparator, long timeout) {
        this.name = name;
        this.comparator = comparator;
        this.timeout = timeout;
    }

    public static <T> TicketType<T> create(String name, Comparator<? super T> comparator) { return new TicketType<>(name, comparator, 0L); }

    public static <T> TicketType<T> create(String name, Comparator<? super T> comparator, int timeout) { return new TicketType<>(name, comparator, timeout); }

    public long timeout() { return timeout; }

    @Override
    public String toString() { return name; }
}
