/*
 * Admin screen that switches a global title-screen widget between a YouTube mode and a Kick mode,
 * and shows the stored Kick channel. Each init first starts a one-time admin check. Until that
 * check passes, init builds only the back button and a disabled status button. Once access is
 * allowed, init loads the channel info. Each async callback (admin check, load, save) updates the
 * state fields and calls rebuild, which clears and recreates the widgets so their active flags
 * follow that state. render draws the current mode, the channel details and the status line from
 * the same fields.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.browser.TitleScreenFeaturesWidget;
import com.fenravan.iv.client.browser.ViewerBannerAdminScreen;
import com.fenravan.iv.client.browser.VrrwCommunityUi;
import com.fenravan.iv.client.browser.WixGroupsApiService;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Admin-Editor fuer das Titel-Screen-Widget: schaltet global zwischen
 * YouTube- und Kick-Modus um und zeigt den hinterlegten Kick-Kanal an.
 * Bedienbar erst nach erfolgreicher Admin-Pruefung.
 */
public class AdminKickWidgetScreen extends Screen {
    /**
     * Prefix shared by every translation key on this screen; K + "title" resolves to the key
     * iv.ui.admin_kick_widget.title.
     */
    private static final String K = "iv.ui.admin_kick_widget.";

    /**
     * ARGB text colours used by render; the status line uses COLOR_BAD when statusIsError is set
     * and COLOR_ACCENT otherwise.
     */
    private static final int COLOR_ACCENT = 0xFF53FC18;
    private static final int COLOR_MUTED  = 0xFF9AA8B5;
    private static final int COLOR_TEXT   = 0xFFD8E0E8;
    private static final int COLOR_BAD    = 0xFFFFB36B;

    private final Screen parent;

    /**
     * adminCheckBusy and adminChecked keep verifyAdminAccess to a single request across repeated
     * init calls, while adminAllowed gates both the widgets built in init and most of render.
     */
    private boolean adminCheckBusy = false;
    private boolean adminChecked = false;
    private boolean adminAllowed = false;
    /**
     * Starts true so the first init after the admin check passes triggers load; the load callback
     * sets it false before rebuilding, so later rebuilds do not fetch again.
     */
    private boolean loading = true;
    private boolean saving = false;
    /**
     * Holds either "YOUTUBE" or "KICK"; it decides which mode button is disabled and which label
     * render shows.
     */
    private String mode = "YOUTUBE";
    private String channelUrl = "";
    private String channelSlug = "";
    private String status = "";
    private boolean statusIsError = false;

    public AdminKickWidgetScreen(Screen parent) {
        super(Component.translatable(K + "title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        super.init();
        // Runs on every init, including rebuilds, but returns at once when a check is already
        // running or finished.
        verifyAdminAccess();

        addRenderableWidget(Button.builder(
                Component.translatable(K + "btn_back"),
                b -> this.onClose()
        ).bounds(8, 8, 80, 20).build());

        // Until the admin check has passed, only a disabled status button is shown
        if (!adminAllowed) {
            // Shows the checking text while the request is in flight and the denied text
            // otherwise; the return below skips all editing widgets and the load.
            Button locked = Button.builder(
                    Component.translatable(adminCheckBusy ? K + "checking" : K + "denied"),
                    b -> {}
            ).bounds(this.width / 2 - 100, Math.max(36, this.height / 2 - 12), 200, 24).build();
            locked.active = false;
            addRenderableWidget(locked);
            return;
        }

        int cx = this.width / 2;
        int top = 64;

        // Mode toggle buttons
        int btnW = Math.max(70, Math.min(150, (this.width - 24) / 2 - 4));
        // Button width is half the screen minus margins, clamped to 70..150: width 400 gives 376 /
        // 2 - 4 = 184, clamped to 150; width 200 gives 84; width 150 gives 59, raised to 70. The
        // two buttons sit 4 px either side of the centre.
        Button btnYT = Button.builder(
                Component.translatable(K + "mode_youtube"),
                b -> applyMode("YOUTUBE")
        ).bounds(cx - btnW - 4, top + 32, btnW, 22).build();

        Button btnKick = Button.builder(
                Component.translatable(K + "mode_kick"),
                b -> applyMode("KICK")
        ).bounds(cx + 4, top + 32, btnW, 22).build();

        // A mode button is clickable only when no save is running and its mode is not already in
        // effect, so the current mode's button is greyed out.
        btnYT.active = !saving && !"YOUTUBE".equals(mode);
        btnKick.active = !saving && !"KICK".equals(mode);
        addRenderableWidget(btnYT);
        addRenderableWidget(btnKick);

        // Placed 80 px above the bottom edge but never higher than y 122, which keeps it below the
        // mode buttons; it opens the banner admin screen with this screen as parent.
        addRenderableWidget(Button.builder(
                VrrwCommunityUi.c("banner_admin"),
                b -> this.minecraft.setScreen(new ViewerBannerAdminScreen(this))
        ).bounds(cx - btnW, Math.max(122, this.height - 80), btnW * 2, 20).build());

        // Footer: reload
        addRenderableWidget(Button.builder(
                Component.translatable(K + "btn_reload"),
                b -> load()
        ).bounds(cx - 60, this.height - 32, 120, 20).build());

        // Reached only after the admin check has passed, so the channel is fetched once access is
        // confirmed.
        if (loading) {
            load();
        }
    }

    private void verifyAdminAccess() {
        if (adminChecked || adminCheckBusy) return;
        adminCheckBusy = true;
        // The callback records the outcome and rebuilds; that swaps the locked button for the
        // editing widgets when isAdmin is true, or shows the denied text otherwise.
        WixGroupsApiService.checkAmIAdmin((isAdmin, err) -> {
            adminCheckBusy = false;
            adminChecked = true;
            adminAllowed = isAdmin;
            if (!isAdmin) {
                status = Component.translatable(K + "denied").getString();
                statusIsError = true;
            }
            this.rebuild();
        });
    }

    private void load() {
        loading = true;
        status = Component.translatable(K + "loading").getString();
        statusIsError = false;
        // When info is null, the previous mode and channel values stay and only the error status
        // is set; the literal "network" fills the error text's argument when no message is given.
        WixGroupsApiService.fetchKickChannel((info, error) -> {
            loading = false;
            if (info == null) {
                status = Component.translatable(K + "error",
                        error != null ? error : "network").getString();
                statusIsError = true;
                this.rebuild();
                return;
            }
            mode = info.isKickMode() ? "KICK" : "YOUTUBE";
            channelUrl = info.channelUrl();
            channelSlug = info.channelSlug();
            status = "";
            this.rebuild();
        });
    }

    private void applyMode(String wanted) {
        // Clicks are ignored while a save is pending; the rebuild right after setting saving
        // disables both mode buttons until the callback clears it.
        if (saving) return;
        saving = true;
        status = Component.translatable(K + "saving").getString();
        statusIsError = false;
        this.rebuild();

        WixGroupsApiService.adminSetTitleWidgetMode(wanted, (success, error) -> {
            saving = false;
            if (!success) {
                status = Component.translatable(K + "error",
                        error != null ? error : "network").getString();
                statusIsError = true;
                this.rebuild();
                return;
            }
            // mode changes only after the server reports success, so a failed save leaves the
            // previous mode displayed.
            mode = wanted;
            status = Component.translatable(K + "saved").getString();
            // forceModeRefresh is called on TitleScreenFeaturesWidget only after the server has
            // accepted the new mode.
            TitleScreenFeaturesWidget.forceModeRefresh();
            this.rebuild();
        });
    }

    private void rebuild() {
        // Dropping all widgets before rerunning init keeps repeated rebuilds from stacking
        // duplicate buttons.
        this.clearWidgets();
        super.init();
        this.init();
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);

        int cx = this.width / 2;
        g.drawCenteredString(this.font,
                Component.translatable(K + "title").getString(), cx, 24, COLOR_ACCENT);
        g.drawCenteredString(this.font,
                Component.translatable(K + "subtitle").getString(), cx, 40, COLOR_MUTED);

        // Users who are denied or not yet checked see only the title and subtitle.
        if (!adminAllowed) {
            return;
        }

        // Current mode label
        g.drawCenteredString(this.font,
                Component.translatable(K + "current", Component.translatable(
                        "KICK".equals(mode) ? K + "mode_kick" : K + "mode_youtube"
                ).getString()).getString(),
                cx, 74, COLOR_TEXT);

        // Channel info and status are only drawn on tall enough screens
        int infoY = 132;
        // On screens under 290 px tall the method stops here, so neither the channel block nor the
        // status line is drawn.
        if (this.height < 290) {
            return;
        }
        g.drawCenteredString(this.font,
                Component.translatable(K + "channel_label").getString(),
                cx, infoY, COLOR_MUTED);
        infoY += 12;
        // Falls back to the unknown-channel text when no slug was loaded.
        g.drawCenteredString(this.font,
                channelSlug.isBlank()
                        ? Component.translatable(K + "channel_unknown").getString()
                        : channelSlug,
                cx, infoY, COLOR_ACCENT);
        infoY += 12;
        // When the URL is blank, its line and 12 px step are skipped, so the hint moves up by one
        // line.
        if (!channelUrl.isBlank()) {
            g.drawCenteredString(this.font, channelUrl, cx, infoY, COLOR_MUTED);
            infoY += 12;
        }
        infoY += 6;
        g.drawCenteredString(this.font,
                Component.translatable(K + "channel_hint").getString(),
                cx, infoY, COLOR_MUTED);

        // Status line
        if (!status.isBlank()) {
            int color = statusIsError ? COLOR_BAD : COLOR_ACCENT;
            // Drawn 50 px above the bottom, between the banner button (80 to 60 px above) and the
            // reload button (32 px above).
            g.drawCenteredString(this.font, status, cx, this.height - 50, color);
        }
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one.
        this.minecraft.setScreen(parent);
    }
}
