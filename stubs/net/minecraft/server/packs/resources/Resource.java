// Stand-in for Minecraft's Resource: only what this mod calls; the game itself is not served here.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

public class Resource {
    private final IoSupplier stream;

    public Resource(IoSupplier stream) { this.stream = stream; }

    public InputStream open() throws IOException { return stream.get(); }

    @FunctionalInterface
    public interface IoSupplier {
        InputStream get() throws IOException;
    }
}
