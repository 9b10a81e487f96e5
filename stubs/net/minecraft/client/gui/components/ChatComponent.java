// Stand-in for Minecraft's ChatComponent: only what this mod calls; the game itself is not served here.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

public class ChatComponent {
    private final List<Component> messages = new ArrayList<>();

    /**
     * Kept forever here; Minecraft trims old messages.
     */
    public void addMessage(Component message) { messages.add(message); }

    /** Every message shown, oldest first. */
    public List<Component> messages() { return messages; }
}
