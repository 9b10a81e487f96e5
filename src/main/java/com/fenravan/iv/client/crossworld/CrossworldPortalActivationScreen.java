/*
 * Panel opened from a server packet that explains crossworld activation and offers at most one
 * next step chosen from the packet's flags. Without online mode, a button opens the online-mode
 * confirmation screen with this screen as its parent; with online mode active and crossworld not
 * yet enabled but allowed, a button sends the enable request. The status text starts as the
 * packet's message and is replaced locally when the request is sent, while the flags stay as the
 * packet gave them.
 */
package com.fenravan.iv.client.crossworld;

import com.fenravan.iv.client.onlinemode.OnlineModeConfirmScreenV36;
import com.fenravan.iv.net.c2s.crossworld.EnableCrossworldModeC2S;
import com.fenravan.iv.net.s2c.crossworld.OpenCrossworldActivationS2C;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.network.PacketDistributor;

/** Offers the online mode confirmation first, then enabling crossworld mode once online mode is active. */
public final class CrossworldPortalActivationScreen extends Screen {
    /**
     * Shared prefix for every translation key this screen uses.
     */
    private static final String K = "iv.crossworld.activation.";
    private final OpenCrossworldActivationS2C packet;
    private String status;

    public CrossworldPortalActivationScreen(OpenCrossworldActivationS2C packet) {
        super(Component.translatable(K + "title"));
        this.packet = packet;
        this.status = packet.message();
    }

    @Override
    protected void init() {
        int panelW = Math.min(520, width - 28);
        int x = (width - panelW) / 2;
        int y = height - 54;
        // Button width is a third of the inner panel clamped to 110..170 px; a 520 px panel gives
        // (520 - 20) / 3 = 166.
        int bw = Math.max(110, Math.min(170, (panelW - 20) / 3));
        // No action button appears when crossworld is already enabled or the packet disallows
        // enabling; only Back is added then.
        if (!packet.onlineActive()) {
            addRenderableWidget(Button.builder(Component.translatable(K + "btn.online_mode"),
                    b -> Minecraft.getInstance().setScreen(new OnlineModeConfirmScreenV36(this))).bounds(x + 10, y, bw, 20).build());
        } else if (!packet.crossworldEnabled() && packet.canEnable()) {
            addRenderableWidget(Button.builder(Component.translatable(K + "btn.enable"), b -> activate())
                    .bounds(x + 10, y, Math.min(190, panelW - 20), 20).build());
        }
        addRenderableWidget(Button.builder(Component.translatable(K + "btn.back"), b -> onClose())
                .bounds(x + panelW - bw - 10, y, bw, 20).build());
    }

    private void activate() {
        // Only the local status changes; the enable button stays because the packet flags are not
        // updated here.
        status = Component.translatable(K + "status.enabling").getString();
        PacketDistributor.sendToServer(new EnableCrossworldModeC2S(packet.sourcePos(), true));
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        int panelW = Math.min(560, width - 24);
        int panelH = Math.min(210, height - 74);
        int x = (width - panelW) / 2;
        int y = Math.max(18, (height - panelH) / 2 - 12);
        g.fill(x + 3, y + 3, x + panelW + 3, y + panelH + 3, 0x77000000);
        g.fill(x, y, x + panelW, y + panelH, 0xE0101420);
        // The top accent strip is green when online mode is active and orange otherwise.
        g.fill(x, y, x + panelW, y + 2, packet.onlineActive() ? 0xFF55CC88 : 0xFFFFAA33);
        g.drawCenteredString(font, title, width / 2, y + 10, 0xFFFFD070);
        List<Component> lines = List.of(
                Component.translatable(K + "line1"),
                Component.translatable(K + "line2"),
                Component.translatable(K + "line3"),
                Component.translatable(K + (packet.onlineActive() ? "online_active" : "online_inactive"))
        );
        int textX = x + 16;
        int textW = panelW - 32;
        int ty = y + 34;
        for (Component c : lines) {
            for (FormattedCharSequence seq : font.split(c, textW)) {
                g.drawString(font, seq, textX, ty, 0xFFE8E8E8, false);
                ty += font.lineHeight + 2;
            }
            // An extra 4 px separates paragraphs, on top of each wrapped line's spacing.
            ty += 4;
        }
        // Status is green when enabling is possible or already done, orange otherwise.
        int color = packet.canEnable() || packet.crossworldEnabled() ? 0xFF72E09A : 0xFFFFB05C;
        for (FormattedCharSequence seq : font.split(Component.literal(status), textW)) {
            // The status y is capped at 28 px above the panel bottom so it stays clear of the
            // button row.
            g.drawString(font, seq, textX, Math.min(ty + 8, y + panelH - 28), color, false);
            ty += font.lineHeight + 2;
        }
    }

    @Override public boolean shouldCloseOnEsc() { return true; }
    /**
     * Closing clears the screen entirely instead of returning to a previous one.
     */
    @Override public void onClose() { Minecraft.getInstance().setScreen(null); }
}
