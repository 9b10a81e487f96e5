/*
 * Shows a full-screen rewards locker. It first checks a chain of account gates, then fetches
 * offers, draws them as a scrollable card grid and polls the backend for completion of the last
 * clicked offer, at most once per 30 seconds while the screen renders. init either sets a
 * BlockReason, which makes render draw a message with close, accept or back buttons, or calls
 * startOfferLoad, which registers a session before fetchOffersNow fills the offer list on the
 * client thread. Clicking a card opens its link either externally or in an in-game MCEF browser
 * tab, depending on a static toggle shared by all instances. Browser tabs are reached only through
 * reflection: tryInvoke forwards mouse, keyboard, resize and close calls, and render draws each
 * browser's texture into a scissored quad. The render methods write the screen-space hit
 * rectangles that mouseClicked reads, so clicks depend on at least one frame having been drawn.
 */
package com.fenravan.iv.client.browser;

import com.fenravan.iv.client.legal.LegalTextCache;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pooled Rewards Locker (OGAds offers).
 *
 * Loads OGAds offers, shows them in a grid, and polls for completion
 * of the clicked offer.
 */
public class FileLockerScreen extends Screen implements McefHookManager.IBrowserOwner {
    private static final Logger LOGGER = LoggerFactory.getLogger(FileLockerScreen.class);

    // Helper: translate a key and return the resolved string.
    private static String tr(String key, Object... args) {
        // Resolves the key at call time through Component.translatable, so the result follows the
        // language active at that moment; a key with no translation comes back as the key text
        // itself.
        return Component.translatable(key, args).getString();
    }

    // Layout
    private static final int TAB_BAR_H = 22;
    /**
     * Outer margin in GUI pixels, shared by the tab bar, the close button, the offer grid, the
     * scrollbar and the browser area, so changing it moves all of them together.
     */
    private static final int PAD = 6;
    /**
     * Side length of the square close button, used both by the render methods and by
     * mouseClicked's hit test, and as the reserve at the right of the tab bar.
     */
    private static final int CLOSE_BTN_SIZE = 14;

    // Number of offers requested per fetch.
    private static final int MAX_OFFERS = 20;

    /** Why the rewards locker is blocked from showing the offer list. */
    private enum BlockReason { NONE, NOT_LOGGED_IN, LOADING_AGE, NOT_18PLUS, NOT_OPTED_IN, NOT_TRACKING_CONSENT, LOADING_CONSENT }
    /**
     * Current gate outcome, where NONE means the offer view is shown. init sets it, and the async
     * callbacks in init and mouseClicked overwrite it when a fetch or consent post finishes;
     * render and mouseClicked branch on it on every frame and click.
     */
    private BlockReason blockReason = BlockReason.NONE;
    // Clickable button rect for the "reject / back" path in the block screen.
    private int blockBackX1, blockBackY1, blockBackX2, blockBackY2;
    // Clickable button rect for the primary "Accept and load" action in the consent block.
    private int consentAcceptX1, consentAcceptY1, consentAcceptX2, consentAcceptY2;
    /**
     * True while the consent post started by the Accept button is pending. It greys the button,
     * swaps its label to the wait text and makes mouseClicked ignore further accept clicks, so
     * only one request runs at a time.
     */
    private boolean consentRequestInFlight = false;

    /**
     * Screen restored by onClose; setScreen with a null parent returns straight to the game.
     */
    private final Screen parent;
    /**
     * Drawn as the header on both the block view and the offers tab, and also given to the Screen
     * constructor as a literal component.
     */
    private final String lockerTitle;

    /**
     * Empty until fetchOffersNow replaces it with a points-sorted list on the client thread;
     * hoveredOffer indexes into it, so it is only ever swapped on that thread.
     */
    private List<OGAdsOffer> offers = Collections.emptyList();
    /**
     * Starts true so the offers tab shows the loading text until the first fetch result or a
     * session failure arrives.
     */
    private boolean loading = true;
    /**
     * When non-null, the offers tab draws this red text in place of the grid; each new fetch
     * clears it.
     */
    private String errorMessage;
    /**
     * Recomputed by renderOffersTab each frame the grid is drawn and read by the next
     * mouseClicked, so a click selects the card that was under the cursor in the last frame.
     */
    private int hoveredOffer = -1; // index into offers, -1 = none

    // ── Offer tracking session ──
    private String sessionId;
    /**
     * Last offer the player clicked; while it is set and no completion has been seen, render
     * starts the completion polling.
     */
    private OGAdsOffer clickedOffer;
    /**
     * Set once the backend reports completion; it stops further polling and switches the offers
     * subtitle to the completed message.
     */
    private boolean offerCompleted;
    /**
     * Wall-clock milliseconds of the last poll start. Because it starts at 0, the first poll fires
     * on the first frame after a click.
     */
    private long lastPollTick;
    /**
     * Prevents overlapping polls: it is set before checkCompletion and cleared in its callback on
     * the client thread.
     */
    private boolean polling;

    // Scrolling
    private int scrollOffset;

    /**
     * Static, so the chosen mode survives closing and reopening the screen. True sends offer links
     * to the external opener, false to a new MCEF tab.
     */
    private static boolean openOffersExternally = true;
    /**
     * Hit rectangle of the open-mode toggle, written each frame by renderOfferOpenModeToggle and
     * tested in mouseClicked.
     */
    private int openModeX1, openModeY1, openModeX2, openModeY2;
    /**
     * Transient status line under the offers subtitle. showOpenModeNotice sets it together with
     * its expiry time.
     */
    private String openModeNotice = "";
    /**
     * The notice is drawn, and shifts the grid down, only while the current time is before this
     * value.
     */
    private long openModeNoticeUntilMs;

    // CEF browser tabs
    private final List<BrowserTab> browserTabs = new ArrayList<>();
    /**
     * Index into browserTabs of the tab shown in browser view, or -1 for none; getActiveBrowserTab
     * range-checks it before each use.
     */
    private int activeBrowserTab = -1;
    /**
     * Set by a click inside the browser area. While set, key, char and release events go to the
     * active browser instead of the screen. Clicking outside the area, picking the Offers tab or
     * switching to external mode clears it.
     */
    private boolean browserFocused;
    /**
     * Physical modifier keys tracked by updateModState. normMods treats right Alt held with left
     * Ctrl as AltGr and strips the Ctrl and Alt flags from those keys.
     */
    private boolean leftCtrlDown;
    private boolean rightCtrlDown;
    private boolean rightAltDown;
    /**
     * Collects every texture id that renderBrowserTexture binds; it is shared by all instances and
     * emptied in onClose.
     */
    private static final Set<Integer> configuredTextures = new HashSet<>();

    /**
     * Selects what the content area under the tab bar draws: the offer grid or the active browser.
     */
    private enum ViewTab { OFFERS, BROWSER }
    private ViewTab activeView = ViewTab.OFFERS;

    /**
     * One in-game browser tab. The browser is an MCEF object held as Object and reached only
     * through reflection. The address and title callbacks update url and title. lastW and lastH
     * cache the last size sent, so resizes are only forwarded on a change, and the initial -1
     * makes the first comparison always differ.
     */
    private static final class BrowserTab {
        final Object browser;
        String url;
        String title;
        int lastW = -1, lastH = -1;
        BrowserTab(Object b, String url, String title) { this.browser = b; this.url = url; this.title = title; }
    }

    /**
     * Takes the screen to return to on close and the title shown as the locker header.
     */
    public FileLockerScreen(Screen parent, String title) {
        super(Component.literal(title));
        this.parent = parent;
        this.lockerTitle = title;
    }

    /**
     * Overload whose third argument is discarded; it delegates to the two-argument constructor.
     */
    public FileLockerScreen(Screen parent, String title, String ignoredPackId) {
        this(parent, title);
    }

    /**
     * Minecraft calls init on first open and again on every window resize, so the whole gate
     * chain, and the offer fetch when it passes, also runs on each resize.
     */
    @Override
    protected void init() {
        super.init();
        // Gates: logged in, age flags loaded, 18+, opted in to rewards, tracking consent.
        Boolean loggedIn = WixGroupsApiService.isLoggedIn();
        // A null login state counts as logged out.
        if (loggedIn == null || !loggedIn) {
            blockReason = BlockReason.NOT_LOGGED_IN;
            return;
        }
        // If the age flags haven't loaded yet, trigger a refresh and
        // show a loading block until it completes.
        if (!WixGroupsApiService.areCachedAgeFlagsLoaded()) {
            // The refresh callback re-runs init only on success. On failure the loading block
            // stays until the player closes the screen.
            blockReason = BlockReason.LOADING_AGE;
            WixGroupsApiService.refreshAgeFlagsFromBackend(ok -> {
                if (Boolean.TRUE.equals(ok)) init();
            });
            return;
        }
        // The age check and the opt-in check read cached flags only, which the branch above
        // guarantees are loaded.
        if (!WixGroupsApiService.getCachedIs18Plus()) {
            blockReason = BlockReason.NOT_18PLUS;
            return;
        }
        if (!WixGroupsApiService.getCachedWantsRewards()) {
            blockReason = BlockReason.NOT_OPTED_IN;
            return;
        }
        // OGAds per-service tracking consent.
        Boolean trackConsent = WixGroupsApiService.getCachedHasOgAdsConsent();
        // Three states: null means not fetched yet and takes the async path below, false shows the
        // consent prompt, and true goes straight to loading offers.
        if (trackConsent == null) {
            // Not yet fetched: kick off async fetch and show a loading block.
            blockReason = BlockReason.LOADING_CONSENT;
            // A fetched true lifts the block and loads offers. A false or null result shows the
            // consent prompt with its Accept button.
            WixGroupsApiService.fetchOgAdsConsent(hasConsent -> {
                if (Boolean.TRUE.equals(hasConsent)) {
                    blockReason = BlockReason.NONE;
                    startOfferLoad();
                } else {
                    blockReason = BlockReason.NOT_TRACKING_CONSENT;
                }
            });
            return;
        }
        if (!trackConsent) {
            blockReason = BlockReason.NOT_TRACKING_CONSENT;
            return;
        }
        // Every gate has passed, so the block is cleared before loading starts.
        blockReason = BlockReason.NONE;
        startOfferLoad();
    }

    /**
     * Starts the OGAds offer fetch. Registers a session first; offers are
     * fetched with the canonical session id from the register response,
     * not the locally generated one.
     */
    private void startOfferLoad() {
        // A session is created only once per screen instance. Later calls, such as after init
        // re-runs on resize or after consent is accepted, reuse it and skip registration.
        if (sessionId == null) {
            // A local id is stored first so sessionId is non-null while registration is pending;
            // the backend's id replaces it on success.
            sessionId = OGAdsService.generateSessionId();
            // Register the session with the backend and receive the canonical id.
            WixGroupsApiService.registerOGAdsSession(canonicalAffSub4 -> {
                // A null or empty reply means registration failed. The screen then shows a
                // connection error and does not fetch offers with the local id.
                if (canonicalAffSub4 != null && !canonicalAffSub4.isEmpty()) {
                    sessionId = canonicalAffSub4;
                    OGAdsService.setSessionId(canonicalAffSub4);
                    LOGGER.info("[Locker] Canonical session received: {}", canonicalAffSub4);
                    fetchOffersNow();
                } else {
                    LOGGER.warn("[Locker] Session registration failed; offer fetch aborted");
                    loading = false;
                    errorMessage = "Connection issue. Try again in a moment.";
                }
            });
        } else {
            // Reuse an existing session.
            fetchOffersNow();
        }
        // Also fetch the current VRRW Points balance
        WixGroupsApiService.fetchVrrwPoints(pts -> { });
        // Marks the offers tab as loading and clears any earlier error while the async calls above
        // run.
        loading = true;
        errorMessage = null;
        // Forces every open browser tab to send its size again, because the screen dimensions may
        // have changed when init re-ran.
        resizeAllBrowsers(true);
    }

    /**
     * Fetches up to MAX_OFFERS offers for the current sessionId. The result is applied through
     * Minecraft.execute, because render and mouseClicked read the list on the client thread.
     */
    private void fetchOffersNow() {
        loading = true;
        errorMessage = null;
        OGAdsService.fetchOffers(MAX_OFFERS, sessionId).thenAccept(result -> {
            Minecraft.getInstance().execute(() -> {
                // Sort by points descending — highest reward at top-left.
                offers = result.stream()
                    .sorted((a, b) -> Integer.compare(b.points(), a.points()))
                    .toList();
                // Loading ends whether or not any offers came back.
                loading = false;
                if (offers.isEmpty()) {
                    // An empty result is reported as this error text, so the grid and its hover
                    // tracking never run on an empty list.
                    errorMessage = "No offers available for your region. Try again later.";
                }
            });
        });
    }

    @Override
    public void onClose() {
        // Each tab's browser is unregistered from McefHookManager and then closed through
        // reflection before the list is cleared.
        for (BrowserTab bt : browserTabs) { McefHookManager.unregister(bt.browser); tryInvoke(bt.browser, "close"); }
        browserTabs.clear();
        // The shared texture set is emptied because the browsers that owned those textures are now
        // closed.
        configuredTextures.clear();
        // Opening the parent replaces this screen; a null parent returns to the game.
        Minecraft.getInstance().setScreen(parent);
    }

    // ─── Rendering ────────────────────────────────────────────────────────

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Full-screen dark background
        g.fill(0, 0, this.width, this.height, 0xF10A0C10);

        // While any gate blocks, render draws only the header, close button, message and action
        // buttons and returns early, so neither the completion polling nor the tab bar runs.
        Font font = Minecraft.getInstance().font;
        if (blockReason != BlockReason.NONE) {
            // Header
            g.drawCenteredString(font, lockerTitle, this.width / 2, 10, 0xFFBFD9FF);
            // Close button (always present)
            int bcbx = this.width - CLOSE_BTN_SIZE - PAD;
            // Same close rectangle as the tab-bar close button, so mouseClicked tests one set of
            // coordinates in both states.
            int bcby = 4;
            g.fill(bcbx, bcby, bcbx + CLOSE_BTN_SIZE, bcby + CLOSE_BTN_SIZE, 0xFF662222);
            g.drawCenteredString(font, "\u00D7", bcbx + CLOSE_BTN_SIZE / 2, bcby + (CLOSE_BTN_SIZE - font.lineHeight) / 2, 0xFFFFFFFF);
            // Block message (localized)
            int cx = this.width / 2;
            // The message block starts 40 px above the vertical centre. Body lines are spaced
            // lineHeight + 4 apart, so with a 9-px font body1 sits at cy + 17, body2 at cy + 34
            // and body4 at cy + 60.
            int cy = this.height / 2 - 40;
            String lang = com.fenravan.iv.client.legal.LegalTextCache.detectLanguage();
            boolean de = "de".equals(lang);
            // body3 and body4 default to empty, so only the consent case draws four body lines;
            // empty lines are skipped when drawing.
            String title, body1, body2, body3 = "", body4 = "";
            // NOT_OPTED_IN is handled by the default branch; NONE never reaches this switch
            // because of the enclosing check.
            switch (blockReason) {
                case NOT_LOGGED_IN -> {
                    title = tr("ui.intelligentvillagers.rewards_locker.not_logged_in.title");
                    body1 = tr("ui.intelligentvillagers.rewards_locker.not_logged_in.body1");
                    body2 = tr("ui.intelligentvillagers.rewards_locker.not_logged_in.body2");
                }
                case LOADING_AGE -> {
                    title = tr("ui.intelligentvillagers.rewards_locker.loading_age.title");
                    body1 = tr("ui.intelligentvillagers.rewards_locker.loading_age.body1");
                    body2 = "";
                }
                case NOT_18PLUS -> {
                    title = tr("ui.intelligentvillagers.rewards_locker.not_18plus.title");
                    body1 = tr("ui.intelligentvillagers.rewards_locker.not_18plus.body1");
                    body2 = tr("ui.intelligentvillagers.rewards_locker.not_18plus.body2");
                }
                case NOT_TRACKING_CONSENT -> {
                    // "Accept and load" is the primary action and posts the
                    // consent to the backend in one step.
                    title = tr("ui.intelligentvillagers.rewards_locker.tracking_consent.title");
                    body1 = tr("ui.intelligentvillagers.rewards_locker.tracking_consent.body1");
                    body2 = tr("ui.intelligentvillagers.rewards_locker.tracking_consent.body2");
                    body3 = tr("ui.intelligentvillagers.rewards_locker.tracking_consent.body3");
                    body4 = tr("ui.intelligentvillagers.rewards_locker.tracking_consent.body4");
                }
                case LOADING_CONSENT -> {
                    title = tr("ui.intelligentvillagers.rewards_locker.loading_consent.title");
                    body1 = tr("ui.intelligentvillagers.rewards_locker.loading_consent.body1");
                    body2 = "";
                }
                default -> {
                    title = tr("ui.intelligentvillagers.rewards_locker.not_opted_in.title");
                    body1 = tr("ui.intelligentvillagers.rewards_locker.not_opted_in.body1");
                    body2 = tr("ui.intelligentvillagers.rewards_locker.not_opted_in.body2");
                }
            }
            // The title is drawn in gold above the grey body lines; body1 is drawn even when the
            // translation is short.
            g.drawCenteredString(font, title, cx, cy, 0xFFFFD878);
            g.drawCenteredString(font, body1, cx, cy + font.lineHeight + 8, 0xFFCCCCCC);
            if (!body2.isEmpty()) g.drawCenteredString(font, body2, cx, cy + (font.lineHeight + 4) * 2 + 8, 0xFFCCCCCC);
            if (!body3.isEmpty()) g.drawCenteredString(font, body3, cx, cy + (font.lineHeight + 4) * 3 + 8, 0xFFCCCCCC);
            if (!body4.isEmpty()) g.drawCenteredString(font, body4, cx, cy + (font.lineHeight + 4) * 4 + 8, 0xFFCCCCCC);
            // Optional primary action button for the consent-needed path.
            int buttonsY = cy + 78 + (blockReason == BlockReason.NOT_TRACKING_CONSENT ? 20 : 0);
            // In the consent case the buttons start 20 px lower to clear body3 and body4. With a
            // 9-px font body4 ends near cy + 69 and the accept button starts at cy + 98.
            if (blockReason == BlockReason.NOT_TRACKING_CONSENT) {
                String acceptLbl = consentRequestInFlight
                    ? tr("ui.intelligentvillagers.rewards_locker.button.wait")
                    : tr("ui.intelligentvillagers.rewards_locker.button.accept_load");
                // The button is the label width plus 28 px, centred on cx, and 20 px tall.
                int aw = font.width(acceptLbl) + 28;
                int ax = cx - aw / 2, ay = buttonsY;
                // No hover highlight while a request is pending, matching the grey in-flight
                // background.
                boolean accHover = !consentRequestInFlight && mouseX >= ax && mouseX < ax + aw && mouseY >= ay && mouseY < ay + 20;
                int accBg = consentRequestInFlight ? 0xFF2A2A2A : (accHover ? 0xFF3CA24D : 0xFF1E6E3A);
                g.fill(ax, ay, ax + aw, ay + 20, accBg);
                g.drawCenteredString(font, acceptLbl, cx, ay + (20 - font.lineHeight) / 2, 0xFFFFFFFF);
                // Hit rectangle for mouseClicked. It is written only when this branch draws, so
                // the accept test there is also limited to the consent state.
                consentAcceptX1 = ax; consentAcceptY1 = ay; consentAcceptX2 = ax + aw; consentAcceptY2 = ay + 20;
                // The back or reject button goes 6 px below the accept button.
                buttonsY = ay + 26;
            }
            // Back to Profile button (or reject/back for the consent path).
            String backLbl = blockReason == BlockReason.NOT_TRACKING_CONSENT
                ? tr("ui.intelligentvillagers.rewards_locker.button.reject_back")
                : tr("ui.intelligentvillagers.rewards_locker.button.back_profile");
            // The back button is sized from its label plus 24 px, and its rectangle is rewritten
            // every frame, so mouseClicked tests the button as last drawn. Both labels lead to
            // onClose.
            int bw = font.width(backLbl) + 24;
            int bx = cx - bw / 2, by = buttonsY;
            boolean hover = mouseX >= bx && mouseX < bx + bw && mouseY >= by && mouseY < by + 20;
            g.fill(bx, by, bx + bw, by + 20, hover ? 0xFF3060C0 : 0xFF1E3A6E);
            g.drawCenteredString(font, backLbl, cx, by + (20 - font.lineHeight) / 2, 0xFFFFFFFF);
            blockBackX1 = bx; blockBackY1 = by; blockBackX2 = bx + bw; blockBackY2 = by + 20;
            return;
        }

        // If an offer was clicked, periodically poll for completion
        if (clickedOffer != null && !offerCompleted && !polling) {
            // Polling starts only after an offer click, stops once completion is seen and never
            // overlaps. The first check runs on the next frame, then at most once per 30000 ms,
            // and only while the offer view is rendering.
            long now = System.currentTimeMillis();
            if (now - lastPollTick > 30000) { // Poll every 30s
                lastPollTick = now;
                polling = true;
                // The result is applied on the client thread. polling is cleared whatever the
                // outcome, so the next 30-second window can poll again after a false result.
                OGAdsService.checkCompletion(sessionId).thenAccept(completed -> {
                    Minecraft.getInstance().execute(() -> {
                        polling = false;
                        if (completed) {
                            offerCompleted = true;
                            // After completion the points balance is fetched again so the balance
                            // line can pick up the cached update.
                            LOGGER.info("[OGAds] Offer completion detected for session {}", sessionId);
                            // Refresh Points balance
                            WixGroupsApiService.fetchVrrwPoints(pts ->
                                LOGGER.info("[OGAds] New points balance: {}", pts));
                        }
                    });
                });
            }
        }

        // Tab bar
        renderTabBar(g, font, mouseX, mouseY);

        // Content area
        if (activeView == ViewTab.OFFERS) {
            // The content below the tab bar depends on the active view; both views share the tab
            // bar drawn above.
            renderOffersTab(g, font, mouseX, mouseY);
        } else {
            renderBrowserTab(g, font, mouseX, mouseY, partialTick);
        }

        // Render the widgets directly instead of calling super.render, so the
        // vanilla background dim is not drawn over our own background.
        for (Renderable widget : this.renderables) {
            widget.render(g, mouseX, mouseY, partialTick);
        }
    }

    /**
     * Draws the tab strip with the geometry that mouseClicked assumes: the Offers tab is 90 px
     * wide at PAD, browser tabs are 110 px wide with 3-px gaps, and the open-mode toggle and
     * global close button sit at the right.
     */
    private void renderTabBar(GuiGraphics g, Font font, int mx, int my) {
        g.fill(0, 0, this.width, TAB_BAR_H, 0xEE12161B);
        g.fill(0, TAB_BAR_H - 1, this.width, TAB_BAR_H, 0xFF1E2A36);

        int tx = PAD;
        int tabW = 90;
        int tabGap = 3;

        // Offers tab
        boolean offActive = activeView == ViewTab.OFFERS;
        // The active tab gets a lighter body and a 2-px accent line along its top edge.
        g.fill(tx, 2, tx + tabW, TAB_BAR_H - 2, offActive ? 0xFF1F2833 : 0xCC13181E);
        if (offActive) g.fill(tx, 2, tx + tabW, 4, 0xFF4DA3FF);
        g.drawString(font, Component.translatable("ui.intelligentvillagers.offerwall.tab.offers"), tx + 6, 7, offActive ? 0xFFF4FAFF : 0xFFB8C6D4, false);
        tx += tabW + tabGap;

        // Browser tabs
        for (int i = 0; i < browserTabs.size(); i++) {
            BrowserTab bt = browserTabs.get(i);
            boolean btActive = activeView == ViewTab.BROWSER && activeBrowserTab == i;
            int btW = 110;

            // Skip tabs that don't fit (reserve space for the open-mode toggle + close btn)
            if (tx + btW > this.width - CLOSE_BTN_SIZE - 144) {
                // Once a tab would cross width − CLOSE_BTN_SIZE − 144, the remaining count is
                // drawn as "+N" and drawing stops. For example, at width 480 the limit is 322:
                // after the Offers tab (tx 99) two browser tabs fit (ending at 209 and 322), and
                // the third shows "+1".
                int hidden = browserTabs.size() - i;
                g.drawString(font, "+" + hidden, tx + 4, 7, 0xFF6B7B8D, false);
                break;
            }

            g.fill(tx, 2, tx + btW, TAB_BAR_H - 2, btActive ? 0xFF1F2833 : 0xCC13181E);
            if (btActive) g.fill(tx, 2, tx + btW, 4, 0xFF4DA3FF);

            // Titles longer than 12 characters are cut to their first 9 plus "...", so labels
            // never exceed 12 characters.
            String label = bt.title.length() > 12 ? bt.title.substring(0, 9) + "..." : bt.title;
            g.drawString(font, label, tx + 6, 7, btActive ? 0xFFF4FAFF : 0xFFB8C6D4, false);

            // Close button
            int cxtx = tx + btW - 12;
            // The per-tab "x" occupies the last 12 px of the tab. It only highlights here;
            // mouseClicked closes the tab on any click in that strip.
            boolean cxHov = mx >= cxtx && mx < cxtx + 10 && my >= 4 && my < 16;
            g.drawString(font, "x", cxtx + 1, 5, cxHov ? 0xFFFF4444 : 0xFF555555, false);

            tx += btW + tabGap;
        }

        // The toggle is drawn after the tabs and records its own hit rectangle for mouseClicked.
        renderOfferOpenModeToggle(g, font, mx, my);

        // Close button (global close)
        int cbx = this.width - CLOSE_BTN_SIZE - PAD;
        // The global close button uses the same rectangle as in the block view and turns red on
        // hover.
        int cby = 4;
        boolean closeHovered = mx >= cbx && mx < cbx + CLOSE_BTN_SIZE && my >= cby && my < cby + CLOSE_BTN_SIZE;
        g.fill(cbx, cby, cbx + CLOSE_BTN_SIZE, cby + CLOSE_BTN_SIZE, closeHovered ? 0xFFCC3333 : 0xFF2A2A2A);
        g.drawString(font, "x", cbx + (CLOSE_BTN_SIZE - font.width("x")) / 2,
            cby + (CLOSE_BTN_SIZE - font.lineHeight) / 2,
            closeHovered ? 0xFFFFFFFF : 0xFF888888, false);
    }

    /**
     * The label reflects the static mode. In MCEF mode with MCEF not installed it shows the
     * missing-MCEF variant.
     */
    private void renderOfferOpenModeToggle(GuiGraphics g, Font font, int mx, int my) {
        String label = openOffersExternally ? "Offer: Extern" : "Offer: MCEF";
        if (!openOffersExternally && !OptionalMcefBrowser.isInstalled()) label = "Offer: MCEF fehlt";
        // Width is the label width plus 14 px, at least 104, but capped at the larger of 92 and a
        // third of the screen. At width 240 the cap is 92, even if the label needs 110.
        int w = Math.min(Math.max(104, font.width(label) + 14), Math.max(92, this.width / 3));
        // Right-aligned just left of the close button with a 6-px gap, and clamped to x ≥ 100 so
        // it stays right of the Offers tab, which ends at 96.
        int x = Math.max(100, this.width - CLOSE_BTN_SIZE - PAD * 2 - w - 6);
        int y = 3;
        int h = TAB_BAR_H - 6;
        boolean hover = mx >= x && mx < x + w && my >= y && my < y + h;
        // Colours distinguish the modes: blue-grey for external and green for MCEF, each a shade
        // lighter on hover.
        int bg = openOffersExternally ? 0xFF263142 : 0xFF1E4C35;
        if (hover) bg = openOffersExternally ? 0xFF33445D : 0xFF2B6B4A;
        g.fill(x, y, x + w, y + h, bg);
        g.fill(x, y, x + w, y + 2, openOffersExternally ? 0xFF6B7B8D : 0xFF54D17A);
        drawRect(g, x, y, x + w, y + h, openOffersExternally ? 0xFF41516A : 0xFF54D17A);
        // The label is cut with "..." if the capped width cannot hold it.
        String draw = trimToWidth(font, label, w - 10);
        g.drawCenteredString(font, draw, x + w / 2, y + (h - font.lineHeight) / 2, 0xFFF4FAFF);
        // These bounds are what mouseClicked tests for the toggle.
        openModeX1 = x;
        openModeY1 = y;
        openModeX2 = x + w;
        openModeY2 = y + h;
    }

    /**
     * Draws the header, balance, subtitle and optional notice, then the grid below them.
     * contentTop moves down one line while a notice is active, so the grid never overlaps it.
     */
    private void renderOffersTab(GuiGraphics g, Font font, int mx, int my) {
        int top = TAB_BAR_H + 4;

        // Header
        g.drawCenteredString(font, lockerTitle, this.width / 2, top, 0xFFFFD700);
        int sepY = top + font.lineHeight + 2;
        g.fill(PAD + 10, sepY, this.width - PAD - 10, sepY + 1, 0xFF2A3744);

        // Current balance + earned indicator
        int currentPointsBalance = WixGroupsApiService.getCachedPoints();
        // The balance is a cached value; the points fetches started in startOfferLoad and after
        // completion refresh it asynchronously.
        String balanceText = "⭐ Your balance: " + currentPointsBalance + " VRRW Points";
        g.drawCenteredString(font, balanceText, this.width / 2, sepY + 3, 0xFFFFD700);

        // The subtitle switches to the green completed message once polling has seen completion.
        String subtitle = offerCompleted
            ? "✔ Offer completed! Points have been credited."
            : "Complete an offer below to earn VRRW Points!";
        int subColor = offerCompleted ? 0xFF44FF44 : 0xFF8899AA;
        g.drawCenteredString(font, subtitle, this.width / 2, sepY + 3 + font.lineHeight + 2, subColor);
        // The notice shows only while it is non-empty and not yet expired; once it expires it also
        // stops pushing the grid down.
        boolean noticeActive = !openModeNotice.isEmpty() && System.currentTimeMillis() < openModeNoticeUntilMs;
        int noticeY = sepY + 3 + (font.lineHeight + 2) * 2 + 2;
        if (noticeActive) {
            g.drawCenteredString(font, trimToWidth(font, openModeNotice, this.width - 24), this.width / 2, noticeY, 0xFFBFD9FF);
        }

        // With a 9-px font and no notice, contentTop = sepY + 3 + 22 + 6 = sepY + 31; an active
        // notice adds 11.
        int contentTop = sepY + 3 + (font.lineHeight + 2) * (noticeActive ? 3 : 2) + 6;

        // Loading and error states replace the grid and return early, which leaves hoveredOffer
        // untouched.
        if (loading) {
            g.drawCenteredString(font, Component.translatable("ui.intelligentvillagers.offerwall.loading_offers"), this.width / 2, this.height / 2, 0xFF6B7B8D);
            return;
        }

        if (errorMessage != null) {
            g.drawCenteredString(font, errorMessage, this.width / 2, this.height / 2, 0xFFFF4444);
            return;
        }

        // Offer grid
        OfferLayout ol = computeOfferLayout(contentTop);

        // Reset before the loop, so a frame with the cursor over no visible card leaves no stale
        // hover for mouseClicked.
        hoveredOffer = -1;
        // The visible band ends 4 px above the screen bottom.
        int visibleBottom = this.height - 4;

        // Clamp scroll so it never goes past content.
        int rows = (int) Math.ceil((double) offers.size() / ol.cols);
        // Scroll range in pixels is rows × (cardH + gap) minus the visible band. For example, 20
        // offers in 2 columns with cardH 82 and gap 6 give 10 × 88 = 880, so a 300-px band can
        // scroll up to 580.
        int totalH = rows * (ol.cardH + ol.gap);
        int visibleH = visibleBottom - ol.offY;
        int maxScroll = Math.max(0, totalH - visibleH);
        // Clamping happens here, because mouseScrolled only enforces the lower bound and does not
        // know the final grid height.
        if (scrollOffset < 0) scrollOffset = 0;
        if (scrollOffset > maxScroll) scrollOffset = maxScroll;

        // Scissor-clip the grid to the visible band so scrolled cards don't
        // paint over the header / balance / tab-bar rows above.
        // GL scissor uses physical pixels, so convert with the GUI scale.
        com.mojang.blaze3d.platform.Window win = Minecraft.getInstance().getWindow();
        double gs = win.getGuiScale();
        // The GL scissor origin is bottom-left in physical pixels, so y = screen height −
        // visibleBottom × scale. With scale 2, visibleBottom 236 and a 480-px window, the box
        // starts at y 8 and extends upward over the band.
        int scScrY = (int)(win.getScreenHeight() - visibleBottom * gs);
        RenderSystem.enableScissor(0, scScrY, (int)(this.width * gs), (int)((visibleBottom - ol.offY) * gs));
        for (int i = 0; i < offers.size(); i++) {
            // Cards fill row by row, left to right, and each row is shifted up by scrollOffset.
            int col = i % ol.cols;
            int row = i / ol.cols;
            int cx = ol.offX + col * (ol.cardW + ol.gap);
            int cy = ol.offY + row * (ol.cardH + ol.gap) - scrollOffset;
            // Cull cards fully outside the visible band.
            if (cy + ol.cardH < ol.offY) continue;
            // Cards are visited in index order with rows moving downward, so the first card that
            // starts below the band ends the loop.
            if (cy > visibleBottom) break;
            // Hover only counts when the cursor is within the visible band.
            boolean hovered = mx >= cx && mx < cx + ol.cardW && my >= cy && my < cy + ol.cardH
                && my >= ol.offY && my < visibleBottom;
            // The last hovered card in the loop wins, though cards never overlap.
            if (hovered) hoveredOffer = i;
            renderOfferCard(g, font, offers.get(i), cx, cy, ol.cardW, ol.cardH, hovered);
        }
        // The scissor is turned off before the scrollbar so it is not clipped.
        RenderSystem.disableScissor();

        // Scrollbar on the right edge if anything's off-screen.
        if (maxScroll > 0) {
            int barX = this.width - PAD;
            int barY = ol.offY;
            int barH = visibleBottom - ol.offY;
            g.fill(barX, barY, barX + 3, barY + barH, 0xFF1A2030);
            // Thumb height is proportional to the visible fraction, with a minimum of 16 px. Its
            // top moves linearly from barY to barY + barH − thumbH as scrollOffset goes from 0 to
            // maxScroll.
            int thumbH = Math.max(16, barH * visibleH / totalH);
            int thumbY = barY + (scrollOffset * (barH - thumbH)) / Math.max(1, maxScroll);
            g.fill(barX, thumbY, barX + 3, thumbY + thumbH, 0xFF4DA3FF);
        }
    }

    /**
     * Paints one card: shadow, body, a frame in the offer's colour, an optional custom-text
     * ribbon, a points badge, a name scaled to fit, a description shrunk to fit and an open
     * button. The whole card is the click target; the button is only drawn.
     */
    private void renderOfferCard(GuiGraphics g, Font font, OGAdsOffer offer, int x, int y, int w, int h, boolean hovered) {
        // Drop shadow, card body and frame.
        g.fill(x + 2, y + 2, x + w + 2, y + h + 2, 0x40000000);
        g.fill(x, y, x + w, y + h, hovered ? 0xFF1A2535 : 0xFF131B24);

        // Hover or an explicit frame colour or style adds a second inner frame line, giving a 2-px
        // border.
        int bc = offerFrameColor(offer, hovered);
        drawRect(g, x, y, x + w, y + h, bc);
        if (hovered || !safe(offer.frameColor()).isEmpty() || !safe(offer.frameStyle()).isEmpty()) {
            drawRect(g, x + 1, y + 1, x + w - 1, y + h - 1, withAlpha(bc, 0xCC));
        }
        g.fill(x, y, x + w, y + 2, bc);
        // The faint band under the top edge is tinted with the frame colour and gets stronger on
        // hover.
        g.fill(x + 1, y + 2, x + w - 1, y + 10, withAlpha(bc, hovered ? 0x28 : 0x18));

        int pad = 6;
        int innerX = x + pad;
        int innerW = w - pad * 2;
        // The button is one text line plus 4 px tall and sits 4 px above the card bottom; the text
        // areas end 4 px above the button.
        int btnH = font.lineHeight + 4;
        int btnY = y + h - btnH - 4;
        String customRaw = safe(offer.customText());
        boolean hasCustom = !customRaw.isEmpty();

        // Points badge in the top-right corner.
        String pointsText = "+" + offer.points() + " \u2b50";
        // The badge is anchored 4 px in from the top-right corner. Its vertical position depends
        // on whether a ribbon is drawn.
        int pointsW = font.width(pointsText) + 8;
        int pointsBadgeX = x + w - pointsW - 4;
        int pointsBadgeY;
        int textTop = y + 6;

        if (hasCustom) {
            int ribbonY = y + 5;
            // Ribbon height is a quarter of the card, at least one line plus 8 and at most 30.
            // With cardH 92 that is 23.
            int ribbonH = Math.min(30, Math.max(font.lineHeight + 8, h / 4));
            int ribbonX = innerX;
            int ribbonW = innerW;
            // The badge is vertically centred inside the ribbon, at least 1 px below its top.
            pointsBadgeY = ribbonY + Math.max(1, (ribbonH - font.lineHeight - 3) / 2);
            g.fill(ribbonX - 2, ribbonY - 2, ribbonX + ribbonW + 2, ribbonY + ribbonH + 2, 0x66000000);
            g.fill(ribbonX, ribbonY, ribbonX + ribbonW, ribbonY + ribbonH, 0xFF101722);
            g.fill(ribbonX, ribbonY, ribbonX + ribbonW, ribbonY + 1, bc);
            g.fill(ribbonX, ribbonY + ribbonH - 1, ribbonX + ribbonW, ribbonY + ribbonH, bc);
            g.fill(ribbonX, ribbonY, ribbonX + 3, ribbonY + ribbonH, bc);
            g.fill(ribbonX + ribbonW - 3, ribbonY, ribbonX + ribbonW, ribbonY + ribbonH, withAlpha(bc, 0x88));
            g.fill(ribbonX + 3, ribbonY + 2, ribbonX + ribbonW - 3, ribbonY + 4, withAlpha(bc, 0x38));

            // The custom text is first cut with "..." to the space left of the badge. It is scaled
            // down only if the result is still wider, for example when only "..." remains, and
            // never below 0.62.
            int customMaxW = Math.max(20, pointsBadgeX - ribbonX - 8);
            String custom = trimToWidth(font, customRaw, customMaxW);
            float customScale = Math.min(1.0f, customMaxW / (float) Math.max(1, font.width(custom)));
            customScale = Math.max(0.62f, customScale);
            int customY = ribbonY + Math.max(2, (ribbonH - Math.round(font.lineHeight * customScale)) / 2);
            drawScaled(g, font, custom, ribbonX + 6, customY, 0xFFF8FCFF, customScale);
            // Name and description start 5 px below the ribbon instead of at the card top.
            textTop = ribbonY + ribbonH + 5;
        } else {
            // Without a ribbon the badge sits at the card's top margin and shares the first line
            // with the name.
            pointsBadgeY = y + 4;
        }

        g.fill(pointsBadgeX, pointsBadgeY, pointsBadgeX + pointsW, pointsBadgeY + font.lineHeight + 3, 0xFF2A1E00);
        drawRect(g, pointsBadgeX, pointsBadgeY, pointsBadgeX + pointsW, pointsBadgeY + font.lineHeight + 3, 0xFFFFC247);
        g.drawString(font, pointsText, pointsBadgeX + 4, pointsBadgeY + 2, 0xFFFFD700, false);

        int textBottom = btnY - 4;
        String name = offer.nameShort();
        // The name gets the full inner width under a ribbon, otherwise only the space left of the
        // badge. It is scaled down to fit but never below half size.
        int nameAvailW = hasCustom ? innerW : pointsBadgeX - innerX - 4;
        float nameScale = Math.min(1.0f, nameAvailW / (float) Math.max(1, font.width(name)));
        nameScale = Math.max(0.5f, nameScale);
        drawScaled(g, font, name, innerX, textTop, 0xFFE0E0E0, nameScale);
        // Vertical space used by the scaled name plus a 2-px gap before the description.
        int nameH = Math.round(font.lineHeight * nameScale) + 2;
        int descTop = textTop + nameH + 2;

        // Description — auto-shrinks to fit available area, never overflows.
        String desc = offer.adcopy().isEmpty() ? offer.description() : offer.adcopy();
        // The ad copy is used when present, otherwise the description. Nothing is drawn if the
        // space is gone or the text is empty.
        int descAvailH = textBottom - descTop;
        if (descAvailH > 0 && !desc.isEmpty()) {
            // Start at scale 1.0, shrink until it fits or hits min 0.45.
            float s = 1.0f;
            // The wrap width is divided by the scale so that each line, once drawn scaled by s,
            // still fits innerW. For example, innerW 140 at s 0.7 wraps at 200 unscaled pixels.
            List<FormattedCharSequence> lines = font.split(Component.literal(desc), Math.round(innerW / s));
            int totalH = lines.size() * Math.round(font.lineHeight * s + 1);
            // Each step lowers the scale by 0.05 and re-wraps. The loop stops once the lines fit
            // or the scale reaches its floor near 0.45.
            while (totalH > descAvailH && s > 0.45f) {
                s -= 0.05f;
                lines = font.split(Component.literal(desc), Math.round(innerW / s));
                totalH = lines.size() * Math.round(font.lineHeight * s + 1);
            }
            int step = Math.round(font.lineHeight * s + 1);
            int cy = descTop;
            for (FormattedCharSequence line : lines) {
                // Lines that would cross textBottom are dropped, so at minimum scale the text is
                // cut off rather than reaching the button.
                if (cy + step > textBottom) break;
                g.pose().pushPose();
                g.pose().translate(innerX, cy, 0);
                g.pose().scale(s, s, 1f);
                g.drawString(font, line, 0, 0, 0xFF999999, false);
                g.pose().popPose();
                cy += step;
            }
        }

        // The button is at most 80 px wide and centred horizontally in the card.
        int btnW = Math.min(innerW, 80);
        int btnX = x + (w - btnW) / 2;
        g.fill(btnX, btnY, btnX + btnW, btnY + btnH, hovered ? withAlpha(bc, 0xF0) : 0xFF2A3744);
        drawRect(g, btnX, btnY, btnX + btnW, btnY + btnH, hovered ? 0xFFFFFFFF : bc);
        g.drawCenteredString(font, Component.translatable("ui.intelligentvillagers.offerwall.btn.open_offer"), btnX + btnW / 2, btnY + 2, 0xFFFFFFFF);

        // A faint blue wash over the whole card marks hover, on top of everything else.
        if (hovered) {
            g.fill(x + 1, y + 2, x + w - 1, y + h - 1, 0x0A4DA3FF);
        }
    }

    /**
     * Maps null to an empty string and trims, so callers can use isEmpty() for absent or blank
     * fields.
     */
    private static String safe(String text) {
        return text == null ? "" : text.trim();
    }

    /**
     * An explicit hex colour wins over a named style. Unknown or blank styles use the fallback,
     * which brightens on hover.
     */
    private static int offerFrameColor(OGAdsOffer offer, boolean hovered) {
        int fallback = hovered ? 0xFF4DA3FF : 0xFF1E2A36;
        String hex = safe(offer.frameColor());
        if (!hex.isEmpty()) return parseOfferColor(hex, fallback);
        // Style names are matched without regard to case, using the root locale.
        return switch (safe(offer.frameStyle()).toLowerCase(Locale.ROOT)) {
            case "gold" -> 0xFFFFC247;
            case "green" -> 0xFF4FD18B;
            case "red" -> 0xFFFF6464;
            case "violet" -> 0xFFB687FF;
            case "silver" -> 0xFFC8D0DD;
            case "dark" -> hovered ? 0xFF6E7B8D : 0xFF364052;
            case "blue" -> 0xFF4DA3FF;
            default -> fallback;
        };
    }

    /**
     * Accepts six hex digits with an optional leading "#" and forces full alpha, so "#4FD18B"
     * becomes 0xFF4FD18B. Any other length, or text that does not parse, returns the fallback.
     */
    private static int parseOfferColor(String hex, int fallback) {
        String s = safe(hex);
        if (s.startsWith("#")) s = s.substring(1);
        if (s.length() != 6) return fallback;
        try {
            return 0xFF000000 | Integer.parseInt(s, 16);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Replaces the top byte with the given alpha and keeps the RGB bits; withAlpha(0xFF4DA3FF,
     * 0x28) gives 0x284DA3FF.
     */
    private static int withAlpha(int argb, int alpha) {
        return ((alpha & 0xFF) << 24) | (argb & 0x00FFFFFF);
    }

    // ─── Browser Rendering ────────────────────────────────────────────────

    private void renderBrowserTab(GuiGraphics g, Font font, int mx, int my, float pt) {
        // Re-apply CEF size every frame; resizeSingleBrowser only forwards
        // when the size actually changed.
        resizeAllBrowsers(false);

        // The browser area spans the screen minus PAD on each side, from 6 px below the tab bar to
        // 12 px above the bottom margin, leaving room for the URL line. These numbers match
        // browserX, browserY, browserW and browserH, which input mapping and resizing use.
        BrowserTab bt = getActiveBrowserTab();
        int bx = PAD, by = TAB_BAR_H + 6;
        int bw = this.width - PAD * 2, bh = this.height - by - PAD - 12;

        // Browser content
        g.fill(bx, by, bx + bw, by + bh, 0xFF0B0E12);
        if (bt != null) {
            // A null or non-positive texture id means the renderer is not ready, so loading text
            // is shown instead.
            Integer tid = getBrowserTextureId(bt.browser);
            if (tid != null && tid > 0) {
                renderBrowserTexture(g, tid, bx, by, bw, bh);
            } else {
                g.drawCenteredString(font, Component.translatable("ui.intelligentvillagers.offerwall.loading"), this.width / 2, this.height / 2, 0xFF6B7B8D);
            }
            // URLs longer than 100 characters are cut to 97 plus "...".
            String url = bt.url.length() > 100 ? bt.url.substring(0, 97) + "..." : bt.url;
            g.drawString(font, url, PAD, this.height - PAD - 6, 0xFF6B7B8D, false);
        }
    }

    private BrowserTab getActiveBrowserTab() {
        return activeBrowserTab >= 0 && activeBrowserTab < browserTabs.size() ? browserTabs.get(activeBrowserTab) : null;
    }

    // ─── Input ────────────────────────────────────────────────────────────

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Block-message buttons always take priority (close + back-to-profile).
        if (blockReason != BlockReason.NONE) {
            // While blocked, every button press is consumed. Close, accept and back are tested
            // against rectangles from the last render, and anything else is swallowed.
            int cbx = this.width - CLOSE_BTN_SIZE - PAD;
            int cby = 4;
            if (mx >= cbx && mx < cbx + CLOSE_BTN_SIZE && my >= cby && my < cby + CLOSE_BTN_SIZE) { this.onClose(); return true; }
            // Primary "Accept and load" button (consent-needed path only).
            if (blockReason == BlockReason.NOT_TRACKING_CONSENT && !consentRequestInFlight
                && mx >= consentAcceptX1 && mx < consentAcceptX2 && my >= consentAcceptY1 && my < consentAcceptY2) {
                // The flag is set before the request so a second click during the round trip is
                // ignored.
                consentRequestInFlight = true;
                String lang = com.fenravan.iv.client.legal.LegalTextCache.detectLanguage();
                // The consent is posted with the detected UI language. On success the block is
                // lifted and offers load; on failure the prompt stays and the button becomes
                // clickable again.
                WixGroupsApiService.postAcceptOgAdsTracking(lang, (ok, err) -> {
                    consentRequestInFlight = false;
                    if (Boolean.TRUE.equals(ok)) {
                        LOGGER.info("[Locker] OGAds tracking consent accepted, loading offer wall");
                        blockReason = BlockReason.NONE;
                        startOfferLoad();
                    } else {
                        LOGGER.warn("[Locker] OGAds tracking consent accept failed: {}", err);
                    }
                });
                return true;
            }
            // Both back and reject close the screen.
            if (mx >= blockBackX1 && mx < blockBackX2 && my >= blockBackY1 && my < blockBackY2) { this.onClose(); return true; }
            // Eat all other clicks while blocked (no fallback to super).
            return true;
        }

        // Only the left button reaches the screen's own hit tests below.
        if (button != 0) return super.mouseClicked(mx, my, button);

        // Close button
        int cbx = this.width - CLOSE_BTN_SIZE - PAD;
        int cby = 4;
        // The close test comes first, so it wins over the toggle and the tabs.
        if (mx >= cbx && mx < cbx + CLOSE_BTN_SIZE && my >= cby && my < cby + CLOSE_BTN_SIZE) { this.onClose(); return true; }

        // Offer open mode toggle
        if (mx >= openModeX1 && mx < openModeX2 && my >= openModeY1 && my < openModeY2) {
            // The toggle is tested before the tab bar, so its area never counts as a tab click.
            toggleOfferOpenMode();
            return true;
        }

        // Tab bar
        if (my >= 2 && my < TAB_BAR_H - 2) {
            // Repeats renderTabBar's geometry (90-px Offers tab, 110-px browser tabs, 3-px gaps)
            // to find which tab was hit.
            int tx = PAD, tabW = 90, tabGap = 3;
            // Offers tab
            if (mx >= tx && mx < tx + tabW) {
                activeView = ViewTab.OFFERS;
                browserFocused = false;
                return true;
            }
            tx += tabW + tabGap;
            // Browser tabs
            for (int i = 0; i < browserTabs.size(); i++) {
                int btW = 110;
                // The rightmost 12 px of a tab close it; any other part selects it and switches to
                // browser view.
                if (mx >= tx && mx < tx + btW) {
                    // Close button
                    if (mx >= tx + btW - 12) { closeBrowserTabAt(i); return true; }
                    activeBrowserTab = i;
                    activeView = ViewTab.BROWSER;
                    return true;
                }
                tx += btW + tabGap;
            }
        }

        // Offer grid click
        if (activeView == ViewTab.OFFERS) {
            // Uses the hover index from the last frame. Clicks on empty grid space, or while
            // loading or showing an error, fall through to default handling.
            if (hoveredOffer >= 0 && hoveredOffer < offers.size()) {
                OGAdsOffer offer = offers.get(hoveredOffer);
                // Mark this offer as clicked so the status poller picks it up.
                this.clickedOffer = offer;
                LOGGER.info("[OGAds] Offer clicked: {} ({})", offer.offerid(), offer.nameShort());
                openOffer(offer);
                return true;
            }
            return super.mouseClicked(mx, my, button);
        }

        // Browser content click — forward to CEF
        BrowserTab abt = getActiveBrowserTab();
        // A click inside the browser area focuses it for keyboard input and is forwarded as
        // physical-pixel coordinates measured from the area's top-left corner.
        if (activeView == ViewTab.BROWSER && abt != null && isInsideBrowser(mx, my)) {
            browserFocused = true;
            setBrowserFocus(abt.browser, true);
            int cefX = scaledX(mx);
            int cefY = scaledY(my);
            // MC: 0=LEFT, 1=RIGHT, 2=MIDDLE.  cef java: 0=LEFT, 1=MIDDLE, 2=RIGHT → swap 1/2
            int cefButton = button == 1 ? 2 : (button == 2 ? 1 : 0);
            // The press is logged only when its position changes or 1.5 s have passed since the
            // last log, so repeated clicks on one spot do not flood the log.
            long nowMs = System.currentTimeMillis();
            if (cefX != lastClickCefX || cefY != lastClickCefY
                || nowMs - lastClickLogMs > 1500) {
                LOGGER.info("[Locker] mousePress browser_id={} gui=({},{}) cef=({},{}) button={}",
                    McefHookManager.getBrowserId(abt.browser), (int)mx, (int)my, cefX, cefY, cefButton);
                lastClickCefX = cefX;
                lastClickCefY = cefY;
                lastClickLogMs = nowMs;
            }
            // The press is sent through reflection; a browser without a matching method ignores
            // it.
            tryInvoke(abt.browser, "sendMousePress", cefX, cefY, cefButton);
            return true;
        }

        // Click outside browser: unfocus
        browserFocused = false;
        // A click outside the browser area drops keyboard focus before the default handling.
        return super.mouseClicked(mx, my, button);
    }

    // Browser click diagnostic state.
    private int lastClickCefX = Integer.MIN_VALUE, lastClickCefY = Integer.MIN_VALUE;
    /**
     * Together with lastClickCefX and lastClickCefY, which start at Integer.MIN_VALUE so the first
     * click is always logged, this limits how often mouseClicked logs presses.
     */
    private long lastClickLogMs;

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        BrowserTab abt = getActiveBrowserTab();
        // Releases go to the browser whenever it holds focus, even outside the area, so a drag
        // that ends outside still releases. Buttons use the same 1/2 swap as presses.
        if (activeView == ViewTab.BROWSER && abt != null && browserFocused) {
            tryInvoke(abt.browser, "sendMouseRelease", scaledX(mx), scaledY(my), button == 1 ? 2 : (button == 2 ? 1 : 0));
            return true;
        }
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public void mouseMoved(double mx, double my) {
        BrowserTab abt = getActiveBrowserTab();
        // Moves are forwarded while the browser is focused or while the cursor is over its area.
        if (activeView == ViewTab.BROWSER && abt != null && (browserFocused || isInsideBrowser(mx, my))) {
            tryInvoke(abt.browser, "sendMouseMove", scaledX(mx), scaledY(my));
        }
        // The default handling also runs, so the screen's own hover logic still sees every move.
        super.mouseMoved(mx, my);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Browser-tab scroll → forward to CEF.
        BrowserTab abt = getActiveBrowserTab();
        if (activeView == ViewTab.BROWSER && abt != null && isInsideBrowser(mx, my)) {
            // sendMouseWheel may declare its delta as double or as int
            // depending on the MCEF build; try the double overload first and
            // fall back to the int version.
            if (!tryInvoke(abt.browser, "sendMouseWheel",
                    scaledX(mx), scaledY(my), sy, 0)) {
                // The int fallback rounds the wheel delta, so a half step is rounded to the
                // nearest whole value.
                tryInvoke(abt.browser, "sendMouseWheel",
                    scaledX(mx), scaledY(my), (int) Math.round(sy), 0);
            }
            return true;
        }
        // Offers-tab scroll: one card row per wheel step; render clamps the upper bound.
        if (activeView == ViewTab.OFFERS) {
            // One wheel step moves one card row plus gap, with the layout computed using TAB_BAR_H
            // as content top. A positive sy (wheel up) lowers the offset; with cardH 82 and gap 6,
            // each notch moves 88 px.
            OfferLayout ol = computeOfferLayout(TAB_BAR_H);
            scrollOffset -= (int) Math.round(sy * (ol.cardH + ol.gap));
            if (scrollOffset < 0) scrollOffset = 0;
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // Modifier tracking runs before forwarding, so normMods sees the state of the key being
        // pressed.
        updateModState(key, true);
        BrowserTab abt = getActiveBrowserTab();
        if (activeView == ViewTab.BROWSER && abt != null && browserFocused) {
            // Ctrl and Alt are stripped when AltGr is detected, then the remaining bits are mapped
            // to CEF flags.
            int m = glfwToCefMods(normMods(key, mods));
            // Logs only the modifier state of key presses while the browser is focused; the key
            // itself is not logged.
            LOGGER.debug("[Locker] keyPressed glfwMods={} cefMods={} ({}{}{}{})",
                mods, m,
                (m&2)!=0?"SHIFT+":"", (m&4)!=0?"CTRL+":"", (m&8)!=0?"ALT+":"", (m&0x80)!=0?"CMD+":"");
            // Send the raw press, plus a typed character for editing keys
            // that produce no charTyped event.
            tryInvoke(abt.browser, "sendKeyPress", key, (long) scan, m);
            // Backspace sends 0x08, Delete sends 0x7F, both Enter keys send a newline and Tab
            // sends a tab character.
            if (key == GLFW.GLFW_KEY_BACKSPACE) {
                tryInvoke(abt.browser, "sendKeyTyped", '\b', m);
            } else if (key == GLFW.GLFW_KEY_DELETE) {
                tryInvoke(abt.browser, "sendKeyTyped", '\u007F', m);
            } else if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
                tryInvoke(abt.browser, "sendKeyTyped", '\n', m);
            } else if (key == GLFW.GLFW_KEY_TAB) {
                tryInvoke(abt.browser, "sendKeyTyped", '\t', m);
            }
            // Returning true keeps the screen's default key handling, such as Escape closing the
            // screen, from also acting while the browser has focus.
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public boolean keyReleased(int key, int scan, int mods) {
        BrowserTab abt = getActiveBrowserTab();
        if (activeView == ViewTab.BROWSER && abt != null && browserFocused) {
            // The release is forwarded before the modifier state is updated, so normMods still
            // treats a releasing Ctrl or Alt as held.
            tryInvoke(abt.browser, "sendKeyRelease", key, (long) scan, glfwToCefMods(normMods(key, mods)));
            updateModState(key, false);
            return true;
        }
        // Modifier state is updated even when the browser is not focused, so AltGr detection stays
        // accurate across focus changes.
        updateModState(key, false);
        return super.keyReleased(key, scan, mods);
    }

    @Override
    public boolean charTyped(char c, int mods) {
        BrowserTab abt = getActiveBrowserTab();
        // A NUL character is never forwarded. Outside browser focus, typed characters are not
        // passed to the default handling and are reported as unhandled.
        if (activeView == ViewTab.BROWSER && abt != null && browserFocused && c != '\0') {
            tryInvoke(abt.browser, "sendKeyTyped", c, glfwToCefMods(normMods(0, mods)));
            return true;
        }
        return false;
    }

    // Translate GLFW modifier bitmask to CEF's EVENTFLAG_* bitmask.
    private static int glfwToCefMods(int g) {
        // Builds the flags bit by bit; for example, GLFW Ctrl+Shift (3) becomes CEF 2 | 4 = 6.
        int c = 0;
        if ((g & 1) != 0) c |= 2;     // GLFW SHIFT      → CEF EVENTFLAG_SHIFT_DOWN
        if ((g & 2) != 0) c |= 4;     // GLFW CONTROL    → CEF EVENTFLAG_CONTROL_DOWN
        if ((g & 4) != 0) c |= 8;     // GLFW ALT        → CEF EVENTFLAG_ALT_DOWN
        if ((g & 8) != 0) c |= 0x80;  // GLFW SUPER      → CEF EVENTFLAG_COMMAND_DOWN
        if ((g & 16) != 0) c |= 1;    // GLFW CAPS_LOCK  → CEF EVENTFLAG_CAPS_LOCK_ON
        if ((g & 32) != 0) c |= 0x100; // GLFW NUM_LOCK   → CEF EVENTFLAG_NUM_LOCK_ON
        return c;
    }

    /**
     * Only left Ctrl, right Ctrl and right Alt are tracked; other keys leave the state unchanged.
     */
    private void updateModState(int key, boolean down) {
        if (key == GLFW.GLFW_KEY_LEFT_CONTROL) leftCtrlDown = down;
        if (key == GLFW.GLFW_KEY_RIGHT_CONTROL) rightCtrlDown = down;
        if (key == GLFW.GLFW_KEY_RIGHT_ALT) rightAltDown = down;
    }

    // ─── Browser Events ───────────────────────────────────────────────────

    @Override public void handleAddressChange(int id, String url) { BrowserTab bt = findBrowserTab(id); if (bt != null) bt.url = url; }
    /**
     * The address and title callbacks look up the tab by browser id; events for browsers not held
     * by this screen are ignored.
     */
    @Override public void handleTitleChange(int id, String t) { BrowserTab bt = findBrowserTab(id); if (bt != null) bt.title = t; }
    /**
     * Loading state is not shown anywhere in this screen.
     */
    @Override public void handleLoadingStateChange(int id, boolean l) { }
    @Override public void handlePopupRequest(int id, String url) {
        // Fallback popup path: open the requested URL in a new tab.
        if (url == null || url.isBlank()) return;
        LOGGER.warn("[Locker] Fallback popup path — CEF should have delivered this via onAfterCreated. url={}",
            url.length() > 120 ? url.substring(0, 120) + "..." : url);
        // Tab creation is deferred to the client thread, where render reads browserTabs.
        Minecraft.getInstance().execute(() -> openNewBrowserTab(url, "Offer"));
    }
    /**
     * Returning false lets every navigation proceed.
     */
    @Override public boolean handleBeforeBrowse(int id, String url) {
        // Never cancels navigation.
        return false;
    }
    /**
     * Wraps a popup browser created by CEF into a new tab in this screen.
     */
    @Override public void handlePopupCreated(int browserId, Object cefBrowser) {
        // A null browser is ignored. Wrapping runs on the client thread, and any failure there is
        // logged instead of thrown.
        if (cefBrowser == null) return;
        Minecraft.getInstance().execute(() -> {
            try {
                // Read the browser's current URL if available.
                String initialUrl = "about:blank";
                try {
                    Method getUrl = cefBrowser.getClass().getMethod("getURL");
                    Object u = getUrl.invoke(cefBrowser);
                    // If reflection fails or returns no usable string, the tab starts with
                    // about:blank as its URL.
                    if (u instanceof String s && !s.isBlank()) initialUrl = s;
                } catch (Exception ignored) {}

                BrowserTab bt = new BrowserTab(cefBrowser, initialUrl, "Offer");
                browserTabs.add(bt);
                // The new popup tab becomes active and the view switches to it right away.
                activeBrowserTab = browserTabs.size() - 1;
                // The popup gets the current browser-area size at once, so it does not render at
                // its own default size.
                resizeSingleBrowser(bt, true);
                activeView = ViewTab.BROWSER;
                LOGGER.info("[Locker] Popup browser wrapped into tab, id={} url={}",
                    browserId, initialUrl.length() > 120 ? initialUrl.substring(0, 120) + "..." : initialUrl);
            } catch (Exception e) {
                LOGGER.error("[Locker] handlePopupCreated failed", e);
            }
        });
    }

    /**
     * Switching to external returns the view to the offer grid and drops browser focus. Switching
     * to MCEF only reports whether the runtime can be used; nothing is opened.
     */
    private void toggleOfferOpenMode() {
        openOffersExternally = !openOffersExternally;
        if (openOffersExternally) {
            activeView = ViewTab.OFFERS;
            browserFocused = false;
            showOpenModeNotice("Offers open externally. Tracking session stays active in this screen.");
            LOGGER.info("[Locker] Offer open mode set to external browser");
        } else if (OptionalMcefBrowser.isRuntimeUsable()) {
            showOpenModeNotice("Offers open in-game with MCEF. Popups stay in locker tabs.");
            LOGGER.info("[Locker] Offer open mode set to in-game MCEF");
        } else {
            showOpenModeNotice("MCEF is not installed/usable. Offer clicks will fall back to external browser.");
            LOGGER.warn("[Locker] Offer open mode set to MCEF, but runtime is not usable");
        }
    }

    /**
     * Checks run in order: a missing link first, then the static mode. External mode runs the URI
     * check before launching; MCEF mode falls back to the external launch when the runtime cannot
     * be used, and otherwise opens a new tab.
     */
    private void openOffer(OGAdsOffer offer) {
        if (offer == null || offer.link() == null || offer.link().isBlank()) {
            showOpenModeNotice("Offer link missing. Refresh offers and try again.");
            return;
        }
        if (openOffersExternally) {
            try {
                // URI.create throws on malformed links, which lands in the catch and shows the
                // could-not-open notice.
                URI uri = URI.create(offer.link());
                // Links rejected by OptionalMcefBrowser's URI check are not opened, and a notice
                // says so.
                if (!OptionalMcefBrowser.isSafeExternalUri(uri)) {
                    showOpenModeNotice("Offer URL blocked by safety filter.");
                    LOGGER.warn("[OGAds] Refused external offer URL with blocked scheme: offerId={} url={}",
                        offer.offerid(), offer.link());
                    return;
                }
                OptionalMcefBrowser.openExternalAndMinimize(uri);
                showOpenModeNotice("Opened externally. Keep this screen open or return later for reward polling.");
                LOGGER.info("[OGAds] Offer opened externally: offerId={} host={} session={}",
                    offer.offerid(), safeHost(offer.link()), sessionId);
            } catch (Exception e) {
                showOpenModeNotice("Could not open external browser. Switch to MCEF or refresh.");
                LOGGER.warn("[OGAds] Failed to open offer externally: {}", e.getMessage());
            }
            return;
        }
        if (!OptionalMcefBrowser.isRuntimeUsable()) {
            // In the fallback the notice is set before trying. A link that fails the URI check or
            // cannot be parsed is skipped without a further notice.
            showOpenModeNotice("MCEF unavailable; opened in external browser instead.");
            try {
                URI uri = URI.create(offer.link());
                if (OptionalMcefBrowser.isSafeExternalUri(uri)) OptionalMcefBrowser.openExternalAndMinimize(uri);
            } catch (Exception ignored) {}
            LOGGER.warn("[OGAds] MCEF unavailable, fell back to external browser for offerId={}", offer.offerid());
            return;
        }
        LOGGER.info("[OGAds] Offer opened in MCEF: offerId={} host={} session={}",
            offer.offerid(), safeHost(offer.link()), sessionId);
        // The offer's short name becomes the tab title.
        openNewBrowserTab(offer.link(), offer.nameShort());
    }

    private void showOpenModeNotice(String text) {
        openModeNotice = text == null ? "" : text;
        // Notices stay visible for 6000 ms from the last call; a new notice replaces the old one
        // and restarts the timer.
        openModeNoticeUntilMs = System.currentTimeMillis() + 6000L;
    }

    private void openNewBrowserTab(String url, String title) {
        // Allowlist the scheme before ever handing the URL to CEF.
        if (url == null || (!url.startsWith("http://") && !url.startsWith("https://"))) {
            LOGGER.warn("[Locker] rejected offer URL with disallowed scheme: {}", url);
            return;
        }
        try {
            // Install the popup hooks
            McefHookManager.installIfNeeded();
            // Create via reflection
            Class<?> m = Class.forName("com.cinemamod.mcef.MCEF");
            // MCEF is looked up by class name, so this class needs no compile-time link to it;
            // createBrowser is called statically with the URL and false.
            Method create = m.getMethod("createBrowser", String.class, boolean.class);
            Object b = create.invoke(null, url, false);
            BrowserTab bt = new BrowserTab(b, url, title);
            browserTabs.add(bt);
            activeBrowserTab = browserTabs.size() - 1;
            // Registers this screen as the owner of the new browser with McefHookManager, which
            // routes the address, title and popup callbacks back here.
            McefHookManager.register(b, this);
            // Load the URL explicitly
            tryInvoke(b, "loadURL", url);
            activeView = ViewTab.BROWSER;
            // The first resize is forced; the deferred resizes below then send it a few more
            // times.
            resizeSingleBrowser(bt, true);
            LOGGER.info("[Locker] openNewBrowserTab: url={} initialSize={}x{}",
                url.length() > 120 ? url.substring(0, 120) + "..." : url, bt.lastW, bt.lastH);
            // Re-apply the size on the next few frames.
            scheduleDeferredRepaint(bt, 3);
        } catch (Exception e) {
            // Any failure during creation is logged, and the URL is handed to the external opener
            // instead, with that opener's errors ignored.
            LOGGER.error("MCEF browser creation failed", e);
            try { com.fenravan.iv.client.browser.OptionalMcefBrowser.openExternal(URI.create(url)); } catch (Exception ignored) {}
        }
    }

    /** Re-applies the browser size on the next frames, {@code remaining} times.
     *  No-op after remaining hits zero or once the tab is closed. */
    private void scheduleDeferredRepaint(BrowserTab bt, int remaining) {
        // Each step is handed to Minecraft.execute and schedules the next with remaining − 1,
        // until it reaches zero. The chain stops early if the tab was removed.
        if (remaining <= 0 || bt == null) return;
        Minecraft.getInstance().execute(() -> {
            if (!browserTabs.contains(bt)) return;
            try {
                resizeSingleBrowser(bt, true);
                LOGGER.debug("[Locker] deferred repaint tick, remaining={}", remaining - 1);
            } catch (Exception ignored) { }
            scheduleDeferredRepaint(bt, remaining - 1);
        });
    }

    /**
     * Out-of-range indexes are ignored. After removal the active index keeps its value unless it
     * falls off the end, in which case it moves to the last tab. Closing the last tab returns to
     * the offers view.
     */
    private void closeBrowserTabAt(int index) {
        if (index < 0 || index >= browserTabs.size()) return;
        BrowserTab bt = browserTabs.remove(index);
        McefHookManager.unregister(bt.browser);
        tryInvoke(bt.browser, "close");
        if (browserTabs.isEmpty()) { activeBrowserTab = -1; activeView = ViewTab.OFFERS; }
        else activeBrowserTab = Math.min(activeBrowserTab, browserTabs.size() - 1);
    }

    private BrowserTab findBrowserTab(int id) {
        // Linear search by browser id; the first match wins.
        for (BrowserTab bt : browserTabs) if (McefHookManager.getBrowserId(bt.browser) == id) return bt;
        return null;
    }

    /**
     * Chooses 1, 2 or 3 columns from screen width and GUI scale, and sizes cards so MAX_OFFERS
     * would fill the available height, with a minimum for each mode. For example, width 700 at
     * scale 2 is compact: 2 columns, gap 6, cardW (688 − 6) / 2 = 341 and 10 rows.
     */
    private OfferLayout computeOfferLayout(int contentTop) {
        double gs = Minecraft.getInstance().getWindow().getGuiScale();
        // A non-positive scale is treated as 2.
        if (gs <= 0) gs = 2;
        boolean tiny = this.width <= 560 || gs >= 4;
        boolean compact = this.width <= 760 || gs >= 3;
        int gap = tiny ? 4 : (compact ? 6 : 8);
        int cols = tiny ? 1 : (compact ? 2 : 3);
        int innerW = this.width - PAD * 2;
        int cardW = (innerW - gap * (cols - 1)) / cols;
        int maxRows = (int) Math.ceil((double) MAX_OFFERS / cols);
        int availH = this.height - contentTop - PAD;
        // With availH 400 in compact mode, (400 − 6 × 9) / 10 = 34, so the 82-px minimum applies
        // and the grid becomes scrollable.
        int cardH = Math.max(tiny ? 72 : (compact ? 82 : 92), (availH - gap * (maxRows - 1)) / maxRows);
        return new OfferLayout(PAD, contentTop, gap, cols, cardW, cardH);
    }

    /**
     * Browser rectangle in GUI pixels; renderBrowserTab draws with the same numbers, and input
     * mapping and resizing rely on them matching.
     */
    private int browserX() { return PAD; }
    private int browserY() { return TAB_BAR_H + 6; }
    private int browserW() { return this.width - PAD * 2; }
    private int browserH() { return this.height - browserY() - PAD - 12; }
    private boolean isInsideBrowser(double mx, double my) {
        return mx >= browserX() && mx < browserX() + browserW()
            && my >= browserY() && my < browserY() + browserH();
    }

    /**
     * Converts a GUI x to a physical-pixel x measured from the browser's left edge. With a 1920-px
     * window scaled to 960 GUI pixels, GUI x 106 maps to (106 − 6) × 2 = 200.
     */
    private int scaledX(double x) { Window w = Minecraft.getInstance().getWindow(); return (int)Math.round((x - browserX()) * ((double)w.getWidth() / w.getGuiScaledWidth())); }
    private int scaledY(double y) { Window w = Minecraft.getInstance().getWindow(); return (int)Math.round((y - browserY()) * ((double)w.getHeight() / w.getGuiScaledHeight())); }

    private void resizeAllBrowsers(boolean force) { for (BrowserTab bt : browserTabs) resizeSingleBrowser(bt, force); }
    private void resizeSingleBrowser(BrowserTab bt, boolean force) {
        Window w = Minecraft.getInstance().getWindow();
        // Browser area size in physical pixels.
        int bw = (int)Math.round(browserW() * (w.getWidth() / (double) w.getGuiScaledWidth()));
        int bh = (int)Math.round(browserH() * (w.getHeight() / (double) w.getGuiScaledHeight()));
        // Without force, an unchanged size is not sent again.
        if (!force && bw == bt.lastW && bh == bt.lastH) return;
        boolean ok = tryInvoke(bt.browser, "resize", bw, bh);
        LOGGER.debug("[Locker] resize browser_id={} {}x{} (force={} ok={})",
            McefHookManager.getBrowserId(bt.browser), bw, bh, force, ok);
        // The cached size is stored whether or not the reflective call succeeded.
        bt.lastW = bw; bt.lastH = bh;
    }
    private void setBrowserFocus(Object b, boolean f) { tryInvoke(b, "setFocus", f); }
    /**
     * Reaches getRenderer().getTextureID() through reflection. Any exception, including a
     * non-Integer result, yields null.
     */
    private Integer getBrowserTextureId(Object b) {
        try {
            Object r = b.getClass().getMethod("getRenderer").invoke(b);
            return (Integer) r.getClass().getMethod("getTextureID").invoke(r);
        } catch (Exception e) { return null; }
    }
    private void renderBrowserTexture(GuiGraphics g, int tid, int x, int y, int w, int h) {
        // Clip to the browser area.
        enableBrowserScissor(x, y, w, h);
        // The shader colour is reset to opaque white so the texture is drawn untinted.
        RenderSystem.setShaderColor(1, 1, 1, 1);
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.setShaderTexture(0, tid);
        // Bind the target texture so the glTexParameteri calls below affect it.
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, tid);
        configuredTextures.add(tid);
        // Both minification and magnification use nearest-neighbour sampling on the browser
        // texture.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        Tesselator t = Tesselator.getInstance();
        BufferBuilder b = t.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        // Quad covering the browser area; the top edge samples v=0.
        Matrix4f matrix = g.pose().last().pose();
        // The quad runs from bottom-left to top-left, mapping the whole texture from v = 0 at the
        // top edge to v = 1 at the bottom edge.
        b.addVertex(matrix, x, y + h, 0f).setUv(0f, 1f);
        b.addVertex(matrix, x + w, y + h, 0f).setUv(1f, 1f);
        b.addVertex(matrix, x + w, y, 0f).setUv(1f, 0f);
        b.addVertex(matrix, x, y, 0f).setUv(0f, 0f);
        // Draws the built buffer, then unbinds texture unit 0 and clears the scissor so later GUI
        // drawing is unaffected.
        BufferUploader.drawWithShader(b.buildOrThrow());
        RenderSystem.setShaderTexture(0, 0);
        RenderSystem.disableScissor();
    }
    private void enableBrowserScissor(int x, int y, int w, int h) {
        com.mojang.blaze3d.platform.Window window = Minecraft.getInstance().getWindow();
        // GL scissor works in physical framebuffer pixels with a bottom-left origin.
        double sx = (double)window.getWidth() / window.getGuiScaledWidth();
        double sy = (double)window.getHeight() / window.getGuiScaledHeight();
        RenderSystem.enableScissor((int)Math.round(x * sx), (int)Math.round(window.getHeight() - (y + h) * sy),
            Math.max(1, (int)Math.round(w * sx)), Math.max(1, (int)Math.round(h * sy)));
    }
    /**
     * Clears the Ctrl (2) and Alt (4) bits when AltGr is held (right Alt plus left Ctrl) or when
     * both bits are set, so those combinations reach the browser without Ctrl or Alt. For example,
     * mods 7 becomes 1.
     */
    private int normMods(int key, int mods) {
        int r = mods;
        if ((rightAltDown && leftCtrlDown) || ((mods & 4) != 0 && (mods & 2) != 0)) { r &= ~2; r &= ~4; }
        return r;
    }
    /**
     * Picks the first public method, in getMethods order, with a matching name and argument count,
     * ignoring parameter types, and invokes it. Any exception, including an argument type mismatch
     * or a null target, returns false. That is why mouseScrolled retries sendMouseWheel with an
     * int.
     */
    private boolean tryInvoke(Object target, String name, Object... args) {
        try {
            for (Method m : target.getClass().getMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) { m.setAccessible(true); m.invoke(target, args); return true; }
            }
            return false;
        } catch (Exception e) { return false; }
    }

    /**
     * Scales around the given top-left corner, so the text grows or shrinks toward the right and
     * downward.
     */
    private void drawScaled(GuiGraphics g, Font font, String text, int x, int y, int color, float scale) {
        g.pose().pushPose();
        g.pose().translate(x, y, 0f);
        g.pose().scale(scale, scale, 1f);
        g.drawString(font, text, 0, 0, color, false);
        g.pose().popPose();
    }

    /**
     * Draws a 1-px outline just inside the rectangle spanning x1 to x2 and y1 to y2, using four
     * fills.
     */
    private static void drawRect(GuiGraphics g, int x1, int y1, int x2, int y2, int color) {
        g.fill(x1, y1, x2, y1 + 1, color);
        g.fill(x1, y2 - 1, x2, y2, color);
        g.fill(x1, y1, x1 + 1, y2, color);
        g.fill(x2 - 1, y1, x2, y2, color);
    }

    /**
     * Lowercased host for log lines; it is empty for unparsable URLs or URLs without a host.
     */
    private static String safeHost(String url) {
        try {
            String h = java.net.URI.create(url).getHost();
            return h == null ? "" : h.toLowerCase(java.util.Locale.ROOT);
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Returns the text unchanged if it fits. Otherwise characters are dropped from the end until
     * the text plus "..." fits; if nothing fits, just "..." is returned.
     */
    private static String trimToWidth(Font font, String text, int maxWidth) {
        if (text == null) return "";
        if (font.width(text) <= maxWidth) return text;
        String suffix = "...";
        // The loop measures the string once for each dropped character, so its cost grows with the
        // text length.
        int end = text.length();
        while (end > 0 && font.width(text.substring(0, end) + suffix) > maxWidth) end--;
        return end <= 0 ? suffix : text.substring(0, end) + suffix;
    }

    /**
     * Grid origin (offX, offY), gap, column count and card size in GUI pixels, as produced by
     * computeOfferLayout.
     */
    private record OfferLayout(int offX, int offY, int gap, int cols, int cardW, int cardH) {}
}
