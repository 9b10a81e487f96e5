package com.fenravan.iv.client.browser;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Full-screen affiliate disclosure shown before an affiliate link opens: a
 * headline banner, the partner's name, the link, the disclosure paragraph and
 * exactly two buttons.
 */
public final class AffiliateDisclosureScreen extends Screen {

    /**
     * Screen to show again when either button is pressed or the screen is closed; it is never
     * null-checked before use.
     */
    private final Screen parent;
    private final String url;
    private final String partnerName;

    public AffiliateDisclosureScreen(Screen parent, String url, String partnerName) {
        super(Component.translatable("iv.affiliate.title"));
        this.parent = parent;
        this.url = url;
        this.partnerName = partnerName;
    }

    @Override
    protected void init() {
        super.init();
        int cx = this.width / 2;
        int btnW = 160, btnH = 20, gap = 12;
        int totalW = btnW * 2 + gap;
        // The button row sits 70 px below the vertical centre, beneath the wrapped disclosure
        // text; if the body text gets long, the lines can run into it.
        int rowY = this.height / 2 + 70;

        // [ continue ] on the left - open the link externally and minimize the
        // game, then return to the parent screen
        addRenderableWidget(Button.builder(Component.translatable("iv.affiliate.continue"), b -> {
            // Any failure to open the link is swallowed, so pressing continue always returns to
            // the parent, even when no browser opened.
            try {
                OptionalMcefBrowser.openExternalAndMinimize(java.net.URI.create(url));
            } catch (Throwable ignored) {}
            if (net.minecraft.client.Minecraft.getInstance() != null) {
                net.minecraft.client.Minecraft.getInstance().setScreen(parent);
            }
        }).bounds(cx - totalW / 2, rowY, btnW, btnH).build());

        // [ cancel ] on the right
        addRenderableWidget(Button.builder(Component.translatable("iv.affiliate.cancel"), b -> onClose())
                .bounds(cx - totalW / 2 + btnW + gap, rowY, btnW, btnH).build());
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Near-opaque fill over the whole screen; it takes over from renderBackground, which is
        // left empty so the backdrop is not drawn twice.
        g.fill(0, 0, this.width, this.height, 0xE0101624);
        int cx = this.width / 2;

        // colored banner behind the headline
        int bannerY = 30, bannerH = 36;
        // The banner is capped at 560 px and keeps a 20 px margin on each side. On a 400 px wide
        // screen it is 360 px wide.
        int bannerW = Math.min(560, this.width - 40);
        int bannerX = cx - bannerW / 2;
        g.fill(bannerX, bannerY, bannerX + bannerW, bannerY + bannerH, 0xFF3A2410);
        g.fill(bannerX, bannerY, bannerX + 4, bannerY + bannerH, 0xFFE0A04A);
        g.drawCenteredString(font, Component.translatable("iv.affiliate.banner"), cx, bannerY + 6, 0xFFFFE0A8);
        g.drawCenteredString(font, Component.translatable("iv.affiliate.banner_sub"), cx, bannerY + 20, 0xFFFFCC88);

        int bodyY = bannerY + bannerH + 24;
        g.drawCenteredString(font, Component.translatable("iv.affiliate.partner_label", partnerName), cx, bodyY, 0xFFE6E8F0);
        g.drawCenteredString(font, Component.literal(url), cx, bodyY + 16, 0xFF8A94B0);

        // full disclosure, word-wrapped
        int bodyW = Math.min(560, this.width - 40);
        int bodyX = cx - bodyW / 2;
        // Text is wrapped to the same width as the banner so the paragraph lines up with it.
        List<FormattedCharSequence> lines = font.split(Component.translatable("iv.affiliate.body"), bodyW);
        int ly = bodyY + 40;
        for (FormattedCharSequence line : lines) {
            g.drawString(font, line, bodyX, ly, 0xFFE6E8F0, false);
            ly += font.lineHeight + 2;
        }

        // Called last, so the buttons draw on top of the fills and text above.
        super.render(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Intentionally empty: the solid fill in render() above is the whole background.
    }

    @Override public void onClose() {
        // Cancel just returns to the screen the affiliate link was opened from.
        if (net.minecraft.client.Minecraft.getInstance() != null) {
            net.minecraft.client.Minecraft.getInstance().setScreen(parent);
        }
    }
    /**
     * Returning false keeps the game running behind the disclosure in single-player.
     */
    @Override public boolean isPauseScreen() { return false; }
}
