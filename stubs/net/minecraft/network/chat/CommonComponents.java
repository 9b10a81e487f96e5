// Stand-in for Minecraft's CommonComponents: only what this mod calls; the game itself is not served here.
package net.minecraft.network.chat;

public final class CommonComponents {
    public static final Component EMPTY = Component.empty();
    public static final Component GUI_DONE = Component.translatable("gui.done");
    public static final Component GUI_CANCEL = Component.translatable("gui.cancel");
    public static final Component GUI_YES = Component.translatable("gui.yes");
    public static final Component GUI_NO = Component.translatable("gui.no");
    public static final Component GUI_BACK = Component.translatable("gui.back");
    public static final Component GUI_OK = Component.translatable("gui.ok");

    private CommonComponents() {}

    public static Component backLabel() { return GUI_BACK; }
}
