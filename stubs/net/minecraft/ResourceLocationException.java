// Stand-in for Minecraft's ResourceLocationException: only what this mod calls; the game itself is not served here.
package net.minecraft;

public class ResourceLocationException extends RuntimeException {
    public ResourceLocationException(String message) {
        super(message);
    }
}
