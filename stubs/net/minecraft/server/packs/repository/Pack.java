// Stand-in for Minecraft's Pack: only what this mod calls; the game itself is not served here.
package net.minecraft.server.packs.repository;

import net.minecraft.network.chat.Component;

public class Pack {
    private final String id;
    private final Component title;
    private final PackSource packSource;

    public Pack(String id, Component title, PackSource packSource) {
        this.id = id;
        this.title = title;
        this.packSource = packSource;
    }

    public String getId() { return id; }

    public Component getTitle() { return title; }

    public PackSource getPackSource() { return packSource; }
}
