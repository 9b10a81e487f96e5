// Stand-in for Minecraft's CommandSource: only what this mod calls; the game itself is not served here.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

public interface CommandSource {
    CommandSource NULL = new CommandSource() {
        @Override
        public void sendSystemMessage(Component message) {}

        @Override
        public boolean acceptsSuccess() { return false; }

        @Override
        public boolean acceptsFailure() { return false; }
    };

    void sendSystemMessage(Component message);

    boolean acceptsSuccess();

    boolean acceptsFailure();
}
