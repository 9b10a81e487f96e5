/*
 * Lays out the live view in init() from the screen size: the player on the left, and in a side
 * column the chat above the schedule, with website and done buttons centred below. The player and
 * the chat panel are closed before each rebuild and again when the screen is removed. Done returns
 * to the parent screen.
 */
package com.fenravan.iv.client.browser;

import java.net.URI;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * Full-screen live view of a community stream: the player on the left, the stream chat on the
 * right and the stream schedule under the chat (expanded when the screen was opened for the
 * schedule).
 */
public class CommunityLiveViewerScreen extends Screen {
    private final Screen parent;
    private final String platform;
    private final boolean scheduleFirst;
    private CommunityPlayerWidget player;
    private CommunityChatPanel chat;

    public CommunityLiveViewerScreen(Screen parent, String platform) {
        this(parent, platform, false);
    }

    public CommunityLiveViewerScreen(Screen parent, String platform, boolean scheduleFirst) {
        super(Component.literal(CommunityPlayerLocalServer.normalizePlatform(platform)));
        this.parent = parent;
        this.platform = CommunityPlayerLocalServer.normalizePlatform(platform);
        this.scheduleFirst = scheduleFirst;
    }

    /** Opens the channel's chat on the platform's website in the system browser. */
    public static void openChannelChat(String platform) {
        String id = CommunityPlayerLocalServer.normalizePlatform(platform);
        String channel = CommunityPlayerState.channel(id);
        if (channel.isEmpty()) {
            VrrwCommunityUi.openWebsite(id);
            return;
        }
        // Any platform id other than TWITCH gets the Kick popout address.
        OptionalMcefBrowser.openExternal(URI.create("TWITCH".equals(id)
                ? "https://www.twitch.tv/popout/" + channel + "/chat"
                : "https://kick.com/popout/" + channel + "/chat"));
    }

    @Override
    protected void init() {
        // Minecraft calls init() again on every resize, so the previous player and chat are closed
        // before new ones are built.
        closeParts();
        int top = 24, bottom = height - 30;
        // The side column is a third of the width, clamped to 160..260; at width 600 it is 200,
        // which leaves the video 600 - 200 - 18 = 382.
        int side = Math.max(160, Math.min(260, width / 3));
        int videoW = width - side - 18;
        player = addRenderableWidget(new CommunityPlayerWidget(6, top, videoW, bottom - top, platform, null));
        // When the screen is opened for the schedule, the schedule takes two thirds of the column
        // height; otherwise it takes a third, but at least 60. The chat gets what is left, minus a
        // gap of 6.
        int scheduleH = scheduleFirst ? (bottom - top) * 2 / 3 : Math.max(60, (bottom - top) / 3);
        int chatH = bottom - top - scheduleH - 6;
        chat = addRenderableWidget(new CommunityChatPanel(width - side - 6, top, side, chatH, platform));
        addRenderableWidget(new CommunityScheduleWidget(this, width - side - 6, top + chatH + 6, side, scheduleH, platform, scheduleFirst));
        addRenderableWidget(Button.builder(VrrwCommunityUi.c("website"), b -> VrrwCommunityUi.openWebsite(platform))
                .bounds(width / 2 - 104, height - 24, 100, 20).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose())
                .bounds(width / 2 + 4, height - 24, 100, 20).build());
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        g.drawCenteredString(font, title, width / 2, 8, VrrwCommunityUi.accent(platform));
    }

    /**
     * The fields are set to null after closing, so a second call, such as removed() after an init,
     * does not close the same parts twice.
     */
    private void closeParts() {
        if (player != null) player.close();
        if (chat != null) chat.close();
        player = null;
        chat = null;
    }

    @Override
    public void removed() {
        closeParts();
        super.removed();
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
