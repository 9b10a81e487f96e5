package com.fenravan.iv.client.screen.groups;

import com.fenravan.iv.client.browser.GroupData;
import com.fenravan.iv.client.browser.MyGroupsApiService;
import com.fenravan.iv.client.browser.MyGroupsEntry;
import com.fenravan.iv.client.browser.TitleScreenGroupsWidget;
import com.fenravan.iv.client.browser.WixGroupsApiService;
import com.fenravan.iv.client.browser.WixOAuthService;
import com.fenravan.iv.client.server.VRRWRemoteTextureCache;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In-game wrapper for the Groups browser.
 *
 * Thin {@link Screen} wrapper that embeds the Groups browser UI directly
 * into the game.
 *
 * Layout (screen-local constants):
 *   MARGIN      = 20 px   → widget body rectangle x / y
 *   CLOSE_BTN_* = 60×20   → Done button top-right
 */
public class InGameGroupsScreen extends Screen {

    /**
     * Failures during open and close are logged but never stop the screen from opening or closing.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(InGameGroupsScreen.class);

    // Screen-local layout constants (NOT theme — these are the wrapper
    // frame contract, kept here so the inner TitleScreenGroupsWidget can
    // be sized to fill what the frame leaves behind).
    private static final int MARGIN      = 20;
    /**
     * Done button size; its height also centres the header text vertically.
     */
    private static final int CLOSE_BTN_W = 60;
    private static final int CLOSE_BTN_H = 20;

    private final Screen parent;
    /** Optional membership to open directly in the group view.
     *  {@code null} when no specific group was picked. */
    private final MyGroupsEntry initialMembership;
    /** Optional catalog entry to open directly; used when no
     *  {@code initialMembership} is given. */
    private final GroupData.GroupListEntry initialCatalogue;
    /** Session token from the source screen. If the login changes while
     *  the Groups screen is open, the wrapper is replaced instead of
     *  carrying the previous account's state. */
    private final String membershipSession;

    /** The actual browser widget. */
    private TitleScreenGroupsWidget groupsWidget;

    public InGameGroupsScreen(Screen parent) {
        // An empty session string with no initial group skips the session check in render.
        this(parent, null, "");
    }

    public InGameGroupsScreen(Screen parent, MyGroupsEntry membership, String expectedMember) {
        this(parent, membership, expectedMember, null);
    }

    public static InGameGroupsScreen forCatalog(Screen parent,
                                                GroupData.GroupListEntry group,
                                                String expectedMember) {
        return new InGameGroupsScreen(parent, null, expectedMember, group);
    }

    private InGameGroupsScreen(Screen parent, MyGroupsEntry membership,
                               String expectedMember,
                               GroupData.GroupListEntry catalogue) {
        super(Component.translatable("screen.intelligentvillagers.groups.title"));
        this.parent = parent;
        this.initialMembership = membership;
        this.initialCatalogue = catalogue;
        this.membershipSession = expectedMember == null ? "" : expectedMember;
    }

    @Override
    protected void init() {
        super.init();
        // Defensive cache reset: the static caches could still hold
        // rows from a previous session.
        primeCaches("open");
        // Try to re-establish a Wix Members session before the
        // widget's async callbacks fire.
        try { WixOAuthService.tryRestoreSession(); }
        catch (Exception e) { LOGGER.debug("[IngameGroups] OAuth session restore failed: {}", e.getMessage()); }
        try { WixGroupsApiService.tryAutoLoginAtStartup(); }
        catch (Exception e) { LOGGER.debug("[IngameGroups] Auto-login at open failed: {}", e.getMessage()); }

        // Top strip is reserved for this screen's Done button.
        int topStrip = 44;
        int wx = MARGIN;
        int wy = topStrip;
        // Never smaller than 80 px even on tiny windows.
        int ww = Math.max(80, width  - 2 * MARGIN);
        int wh = Math.max(80, height - topStrip - MARGIN);
        groupsWidget = new TitleScreenGroupsWidget(wx, wy, ww, wh);
        addRenderableWidget(groupsWidget);
        if (initialMembership != null) {
            // Forward the member context so the widget can route
            // straight into the group view.
            groupsWidget.openVerifiedMembership(initialMembership, membershipSession);
        } else if (initialCatalogue != null) {
            groupsWidget.openCatalogEntry(initialCatalogue, membershipSession);
        }

        // Close button — top-right strip.
        int closeX = width - MARGIN - CLOSE_BTN_W;
        int closeY = MARGIN;
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose())
                .bounds(closeX, closeY, CLOSE_BTN_W, CLOSE_BTN_H)
                .build());
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // If the current member session no longer matches the one captured at open, the screen is
        // replaced with a fresh one and this frame draws nothing.
        if ((initialMembership != null || initialCatalogue != null)
                && !membershipSession.equals(MyGroupsApiService.currentMemberSession())) {
            Minecraft.getInstance().setScreen(initialMembership != null
                    ? new MyGroupsScreen(parent, true)
                    : new InGameGroupsScreen(parent));
            return;
        }
        renderBackground(g, mouseX, mouseY, partialTick);

        // Semi-transparent overlay
        g.fill(0, 0, width, height, 0xC0000000);

        // Header
        g.drawString(this.font, this.title, MARGIN, MARGIN + (CLOSE_BTN_H - 9) / 2, 0xFFE0E6FF, false);

        super.render(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void removed() {
        if (groupsWidget != null) {
            // Close errors are swallowed so the caches are still cleared and super.removed() still
            // runs.
            try { groupsWidget.closeBrowser(); }
            catch (Exception e) { LOGGER.debug("[IngameGroups] closeBrowser on widget failed: {}", e.getMessage()); }
        }
        primeCaches("close");
        super.removed();
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Clears the static groups cache, the remote texture cache and the
     * widget's retry counter so a new open doesn't serve stale rows.
     */
    private static void primeCaches(String reason) {
        // Each clear is guarded on its own so one failure does not skip the others.
        try { WixGroupsApiService.clearGroupsCache(); }
        catch (Exception e) { LOGGER.warn("[IngameGroups] clearGroupsCache ({}) failed", reason, e); }
        try { VRRWRemoteTextureCache.clearCache(); }
        catch (Exception e) { LOGGER.warn("[IngameGroups] clearCache ({}) failed", reason, e); }
        try { TitleScreenGroupsWidget.resetRetryCount(); }
        catch (Exception e) { LOGGER.warn("[IngameGroups] resetRetryCount ({}) failed", reason, e); }
        LOGGER.info("[IngameGroups] Caches reset on {}", reason);
    }
}
