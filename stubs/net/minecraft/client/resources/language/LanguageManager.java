// Stand-in for Minecraft's LanguageManager: only what this mod calls; the game itself is not served here.
package net.minecraft.client.resources.language;

public class LanguageManager {
    private String currentCode = "en_us";

    public String getSelected() { return currentCode; }

    public void setSelected(String code) { this.currentCode = code; }
}
