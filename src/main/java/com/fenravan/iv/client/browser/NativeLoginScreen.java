/*
 * Draws and drives the mod's account screen: a login or registration form when no session exists,
 * and a profile column with a polls panel once either the OAuth service or the groups API service
 * reports a login. On each frame, render picks the view and records clickable rectangles into
 * hit-box maps. mouseClicked then tests clicks against the rectangles from the last frame drawn,
 * so a layout change takes effect one frame later. Typed keys edit the string field chosen by
 * focusField, and doEmailLogin checks those fields before calling register or login. Network
 * results arrive through callbacks that only overwrite cached fields, and the next render reads
 * them.
 */
package com.fenravan.iv.client.browser;

import com.fenravan.iv.client.legal.LegalDocument;
import com.fenravan.iv.client.legal.LegalTextCache;
import com.fenravan.iv.client.legal.LegalTextScreen;
import com.fenravan.iv.client.screen.AdminDashboardScreen;
import com.fenravan.iv.client.screen.BugReportScreen;
import com.fenravan.iv.client.screen.CreatorApplicationScreen;
import com.fenravan.iv.client.screen.CreatorPanelScreen;
import com.fenravan.iv.client.screen.DeleteAccountScreen;
import com.fenravan.iv.client.screen.FeatureDetailScreen;
import com.fenravan.iv.client.screen.FeatureHistoryListScreen;
import com.fenravan.iv.client.screen.FeatureRequestSubmitScreen;
import com.fenravan.iv.client.screen.PinEntryScreen;
import com.fenravan.iv.client.screen.PrivateMessagingScreen;
import com.fenravan.iv.client.screen.ProfileImageStudioScreen;
import com.fenravan.iv.client.screen.ProfileVisibilityScreen;
import com.fenravan.iv.client.screen.ServerManagerScreen;
import com.fenravan.iv.client.screen.UnbanApplicationScreen;
import com.fenravan.iv.client.screen.UnifiedAISetupScreen;
import com.fenravan.iv.client.screen.VoiceSettingsScreen;
import com.fenravan.iv.client.server.VRRWRemoteTextureCache;
import com.fenravan.iv.client.ui.VrrwButton;
import com.fenravan.iv.config.CloudFallbackConfig;
import com.fenravan.iv.config.WixLoginConfig;
import com.fenravan.iv.tts.ClientWhisperExecutor;
import com.fenravan.iv.tts.PiperBinaryManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.net.URI;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All UI state lives in instance fields. init reads the remembered email and starts the server
 * fetches each time it runs, which includes the clearWidgets-then-init pairs used after logout,
 * PIN changes and unlocking.
 */
public class NativeLoginScreen extends Screen {

    private static final Logger LOGGER = LoggerFactory.getLogger(NativeLoginScreen.class);

    /** Resolves a translation key to a plain string. */
    private static String tr(String key, Object... args) {
        // The key is resolved at once with getString, so callers get text in the current language
        // at call time. Since the render methods call this every frame, a language switch shows up
        // on the next frame.
        return Component.translatable(key, args).getString();
    }

    private static final ResourceLocation BADGE_COPPER = ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "textures/gui/badges/badge_copper.png");
    private static final ResourceLocation BADGE_SILVER = ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "textures/gui/badges/badge_silver.png");
    private static final ResourceLocation BADGE_GOLD = ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "textures/gui/badges/badge_gold.png");

    /**
     * Screen restored by the back button and by the Escape key.
     */
    private final Screen parent;
    /**
     * One line of feedback shared by both views. The login view colours it green when it contains
     * "success" or "Waiting" and orange otherwise; the profile view always draws it in orange
     * below the card grid.
     */
    private String statusText = "";
    private boolean showEmailForm = false;

    private String email = "";
    private String password = "";
    /**
     * Selects which text input receives keys: 0 is none, 1 email, 2 password, 4 day, 5 month and 6
     * year. The value 3 is never assigned here, and the Tab cycle jumps straight from 2 to 4.
     */
    private int focusField = 0;
    private boolean isRegisterMode = false;
    /**
     * Starts true when the config says the email is remembered, and is passed to setEmailOnly when
     * a submit gets past validation.
     */
    private boolean rememberMe = false;
    private boolean joinCommunityOpt = false;

    // Confirm-disable state — the first click on "remove PIN" only arms it;
    // a second click within 5s confirms.
    private long pinRemoveArmedAt = 0L;
    /**
     * Length of the window after the first click on "remove PIN" during which a second click
     * confirms. render applies the same test to show the armed label and red colours. Example: if
     * the button is armed at time t, a click at t+4000 ms removes the PIN, while a click at t+6000
     * ms arms it again instead.
     */
    private static final long PIN_REMOVE_ARMED_MS = 5_000L;

    // Birth date fields (DD / MM / YYYY); registration requires age 16+.
    private String birthDay = "";
    private String birthMonth = "";
    private String birthYear = "";
    /**
     * Holds -1 while the birth fields do not form a valid date. It is set during the login render
     * and then read by the submit-button check in the same frame, so canSubmit always sees the age
     * for the current input.
     */
    private int liveAgeYears = -1; // cached live value for render coloring

    // Welcome-PIN dialog — shows once right after a fresh registration.
    private boolean showPinWelcomeDialog = false;
    /**
     * Button rectangles of the welcome-PIN dialog. They are recomputed on every dialog render and
     * reused by mouseClicked. The dialog flag is only set in render, right before the first dialog
     * draw, so real values exist before any click can reach them.
     */
    private int pinDialogYesY = -1;
    private int pinDialogLaterY = -1;
    private int pinDialogBtnH = 22;
    private int pinDialogBtnX1 = -1;
    private int pinDialogBtnX2 = -1;
    private int pinDialogBtnW = 160;
    /**
     * Toggled by the consent checkbox. doEmailLogin refuses a register submit while it is false,
     * and the submit button stays dimmed.
     */
    private boolean legalConsentChecked = false;
    /**
     * Rectangles of the consent links as x1, y1, x2, y2, keyed privacy, terms and cookies. The map
     * is cleared and refilled on each register-mode render, and on a click the key is passed
     * straight to LegalTextScreen.open. The linked map keeps the drawing order when it is
     * searched.
     */
    private final Map<String, int[]> legalLinkHitBoxes = new LinkedHashMap<>();
    /**
     * Y of the consent checkbox from the latest register-mode render. It stays -1 until such a
     * render has happened, and while it is -1 clicks on the consent area are ignored.
     */
    private int lastConsentCheckboxY = -1;
    /**
     * Y of the submit button from the latest login render. The click handler prefers it over its
     * own layout sum, because render inserts warning and feedback lines that move the button down.
     */
    private int lastSubmitButtonY = -1;
    /**
     * Line y of the last consent fragment drawn. drawConsentFragment writes it, and the next
     * fragment is placed on that line, which carries wrapping forward from one fragment to the
     * next.
     */
    private int lastFragmentY = -1;

    /**
     * Trims the input and requires exactly one '@' that is neither first nor last. The local part
     * may hold only letters, digits and . _ - +. The domain needs at least three characters and a
     * last dot that is neither its first nor its last character, followed by two or more ASCII
     * letters. Domain characters before that last dot are not checked. The shortest shape that
     * passes is one character, '@', one character, '.', then two letters.
     */
    private static boolean isValidEmailFormat(String e) {
        if (e == null) return false;
        String s = e.trim();
        if (s.length() < 5) return false;
        int at = s.indexOf('@');
        // This one test rejects a missing '@' (index -1), a leading '@' (index 0), a second '@',
        // and an '@' in the last position.
        if (at <= 0 || at != s.lastIndexOf('@') || at == s.length() - 1) return false;
        String local = s.substring(0, at);
        String domain = s.substring(at + 1);
        if (local.isEmpty() || domain.length() < 3) return false;
        int dot = domain.lastIndexOf('.');
        if (dot <= 0 || dot == domain.length() - 1) return false;
        String tld = domain.substring(dot + 1);
        if (tld.length() < 2) return false;
        for (int i = 0; i < tld.length(); i++) {
            char c = tld.charAt(i);
            boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
            if (!ok) return false;
        }
        for (int i = 0; i < local.length(); i++) {
            char c = local.charAt(i);
            boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                || (c >= '0' && c <= '9')
                || c == '.' || c == '_' || c == '-' || c == '+';
            if (!ok) return false;
        }
        return true;
    }

    /**
     * Returns the number of completed years from the given day, month and year strings to today.
     * It returns -1 for any null, blank, non-numeric, out-of-range or non-existent date, and for
     * any age outside 0..150. The year is limited to 1900..2100 before a LocalDate is built.
     */
    private static int computeClientAge(String d, String m, String y) {
        if (d == null || m == null || y == null) return -1;
        if (d.isEmpty() || m.isEmpty() || y.isEmpty()) return -1;
        int day, mon, year;
        try {
            day = Integer.parseInt(d.trim());
            mon = Integer.parseInt(m.trim());
            year = Integer.parseInt(y.trim());
        } catch (NumberFormatException nf) { return -1; }
        if (year < 1900 || year > 2100) return -1;
        if (mon < 1 || mon > 12) return -1;
        if (day < 1 || day > 31) return -1;
        LocalDate today = LocalDate.now();
        LocalDate dob;
        try {
            // LocalDate.of rejects combinations such as day 31 in month 2, which pass the separate
            // range checks above.
            dob = LocalDate.of(year, mon, day);
        } catch (DateTimeException dte) {
            return -1; // e.g. 31.02.1990
        }
        // The age is the year difference, less one when today's month and day fall before the
        // birth month and day. Example: with birth month 6, day 20 and today month 6, day 10, the
        // result is one below the plain difference. From day 20 on, the birthday counts as
        // reached.
        int age = today.getYear() - year;
        boolean beforeBirthday = today.getMonthValue() < mon
            || (today.getMonthValue() == mon && today.getDayOfMonth() < day);
        if (beforeBirthday) age--;
        // A birth year later than the current year gives a negative age, so a future date is
        // reported as -1 like any other invalid date.
        if (age < 0 || age > 150) return -1;
        return age;
    }

    /**
     * computeClientAge serves as the validity gate, so the three parseInt calls below only see
     * strings it has already parsed. Example: day "7" and month "3" become "-03-07" after the
     * zero-padded four-digit year.
     */
    private String formatBirthDateIso() {
        // Build "YYYY-MM-DD" for the backend; empty when the date is invalid.
        if (computeClientAge(birthDay, birthMonth, birthYear) < 0) return "";
        int d = Integer.parseInt(birthDay.trim());
        int m = Integer.parseInt(birthMonth.trim());
        int y = Integer.parseInt(birthYear.trim());
        return String.format("%04d-%02d-%02d", y, m, d);
    }

    /**
     * Clickable rectangles as x1, y1, x2, y2, keyed by action name and shared by both views. The
     * profile render clears and refills the map every frame. The login render only overwrites its
     * own keys (bdDay, bdMonth, bdYear, cbRemember, cbCommunity). hitBox and handleLoginClick read
     * from it.
     */
    private final Map<String, int[]> profileHitBoxes = new HashMap<>();
    /**
     * Filled by the unread-count callback. The messages card shows the count in brackets and
     * displays "99+" for anything above 99.
     */
    private int unreadDmCount = 0;

    /**
     * Creator-application status text from the server. An empty string means there is no
     * application, which selects the "become creator" variant of the card.
     */
    private String cachedCreatorAppStatus = "";

    /**
     * Both flags are filled by asynchronous callbacks started in init. Until those callbacks run,
     * the creator card shows its default state and the admin card is not offered.
     */
    private boolean cachedCreatorIsApproved = false;
    private boolean cachedAmIAdmin = false;

    /**
     * Polls-panel data. Each list starts empty and is replaced only by a non-null fetch result, so
     * a failed fetch keeps the previous contents on screen.
     */
    private List<GroupData.BoostApplicationView> pollsBoostApps = Collections.emptyList();
    private List<GroupData.FeatureRequestView> pollsFeatures = Collections.emptyList();
    private List<GroupData.FeatureArchiveEntry> pollsArchive = Collections.emptyList();
    private int pollsArchiveScrollY = 0;
    /**
     * Keeps loadPollsPanelData from starting a second fetch chain while one is running. While it
     * is set, drawPollsPanel shows loading text in place of the content.
     */
    private boolean pollsLoading = false;
    private boolean pollsInitialLoaded = false;
    private String pollsStatus = "";
    /**
     * Pixel offset of the left polls column. mouseScrolled only keeps it at zero or above;
     * drawPollsPanel clamps the upper end against the estimated content height.
     */
    private int pollsScrollY = 0;

    /**
     * Scroll state of the profile column. The maximum is computed at the end of each profile
     * render from the height actually laid out, so it applies from the next frame on.
     */
    private int profileScrollY = 0;
    private int profileMaxScrollY = 0;

    /**
     * Polls rectangles stored as x, y, width, height, a different layout from profileHitBoxes.
     * Keys carry a prefix plus the record id, such as "boostUp:" followed by an application id.
     * The map is cleared at the start of every polls-panel draw.
     */
    private final Map<String, int[]> pollsHitBoxes = new HashMap<>();

    /**
     * Starts at 0, so the first logged-in profile render fetches the unread count right away.
     */
    private long lastUnreadPoll = 0;
    /**
     * Stays null until fetchMyBanStatus answers. The ban card is drawn only when this is non-null
     * and reports a ban.
     */
    private GroupData.BanStatus cachedBanStatus;

    public NativeLoginScreen(Screen parent) {
        super(Component.translatable("ui.intelligentvillagers.login.title"));
        this.parent = parent;
    }

    /**
     * Runs when the screen opens and again on every clearWidgets/init pair in this class, so all
     * the fetches below repeat each time. The order is: schedule the PIN check, restore the
     * remember-me state, start the logged-in fetches, preload the legal texts, then add the back
     * button.
     */
    @Override
    protected void init() {
        // Session-level PIN lock. If the session is flagged locked, send the
        // player to PinEntryScreen once the current screen switch is done.
        if (WixLoginConfig.isSessionLocked() && WixLoginConfig.hasSessionPin()) {
            // Deferred with execute so that setScreen runs after the current screen change has
            // finished. The callback re-runs init whatever the outcome, and if the session is
            // still flagged as locked, that init schedules the unlock screen again.
            Minecraft.getInstance().execute(() -> {
                Minecraft.getInstance().setScreen(
                    new PinEntryScreen(this,
                        PinEntryScreen.Mode.UNLOCK,
                        success -> { this.clearWidgets(); this.init(); }));
            });
        }
        // Only the email is restored; the password field always starts empty, even with
        // remember-me on.
        if (WixLoginConfig.isRememberMe()) {
            email = WixLoginConfig.getEmail();
            password = "";
            rememberMe = true;
        }
        // Every fetch below writes its result into a cached field. render reads those fields every
        // frame, so no explicit redraw is needed when the answers arrive.
        if (isLoggedIn()) {
            // Fetch the member's tier so the profile card can show it.
            WixGroupsApiService.fetchMemberTier(() -> {
                // Re-render will pick up the cached tier via getCachedMemberTier().
            });
            loadPollsPanelData();
            // Creator state is resolved in two steps. An existing creator profile means approved.
            // Otherwise the application, if any, supplies the status text, and no application
            // leaves the text empty.
            WixGroupsApiService.fetchMyCreatorProfile((profile, err) -> {
                if (profile != null) {
                    cachedCreatorIsApproved = true;
                    cachedCreatorAppStatus = "approved";
                } else {
                    WixGroupsApiService.fetchMyCreatorApplication((app, err2) -> {
                        cachedCreatorIsApproved = false;
                        cachedCreatorAppStatus = (app != null && app.status() != null) ? app.status() : "";
                    });
                }
            });
            WixGroupsApiService.checkAmIAdmin((isAdmin, err) -> {
                cachedAmIAdmin = isAdmin;
            });
            WixGroupsApiService.fetchMyBanStatus((bs, err) -> {
                cachedBanStatus = bs;
            });
        }
        // Pre-load legal texts so the consent texts are ready when a new
        // player opens the register tab.
        try {
            // The on-disk cache for the detected language is read first, and the server is asked
            // only when that data is not fresh. Registration later depends on hasData for the same
            // language, so this preload is what usually makes register possible.
            String lang = LegalTextCache.detectLanguage();
            LegalTextCache.get().loadFromDisk(lang);
            if (!LegalTextCache.get().isFresh(lang)) {
                LegalTextCache.get().fetchFromServer(lang, null);
            }
        } catch (Exception ignored) { /* cache failures must never abort login screen init */ }

        // The back button sits 26 px above the bottom edge. The profile scissor and the scroll
        // limit both stop short of it, so it is never clipped or scrolled.
        addRenderableWidget(new VrrwButton(width / 2 - 50, height - 26, 100, 20,
                Component.translatable("ui.intelligentvillagers.login.btn.back"),
                b -> minecraft.setScreen(parent), 0xFF6FE7FF));
    }

    /**
     * True when either login path holds a session. The groups flag is boxed and compared with
     * TRUE, so a null result counts as logged out.
     */
    private boolean isLoggedIn() {
        return WixOAuthService.isAuthenticated() || Boolean.TRUE.equals(WixGroupsApiService.isLoggedIn());
    }

    /**
     * Prefers the OAuth user name when that session exists and the name is non-empty, and
     * otherwise falls back to the groups service name.
     */
    private String getDisplayName() {
        if (WixOAuthService.isAuthenticated() && !WixOAuthService.getUserName().isEmpty()) {
            return WixOAuthService.getUserName();
        }
        return WixGroupsApiService.getUserName();
    }

    /**
     * Uses the same fallback order as getDisplayName, applied to the avatar URL.
     */
    private String getDisplayAvatar() {
        if (WixOAuthService.isAuthenticated() && !WixOAuthService.getAvatarUrl().isEmpty()) {
            return WixOAuthService.getAvatarUrl();
        }
        return WixGroupsApiService.getAvatarUrl();
    }

    /**
     * Paints the opaque background, then the view for the current login state, then the widgets,
     * then the modal dialog, so each later layer covers the earlier ones. The hit-box maps are
     * rebuilt here, so click handling always uses the geometry of the last frame drawn.
     */
    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, width, height, 0xFF0B0F14);

        if (isLoggedIn()) {
            renderProfileView(g, mouseX, mouseY);
            drawPollsPanel(g, mouseX, mouseY);
        } else {
            renderLoginView(g, mouseX, mouseY);
        }
        for (Renderable widget : this.renderables) {
            widget.render(g, mouseX, mouseY, partialTick);
        }
        // Poll for the one-shot "just registered" signal.
        if (!showPinWelcomeDialog && isLoggedIn()
                && !WixGroupsApiService.hasSessionPin()
                && WixGroupsApiService.pollJustRegistered()) {
            // pollJustRegistered is the last operand of the test, so it is asked only when the
            // dialog is closed, a session exists and no session PIN is set.
            showPinWelcomeDialog = true;
        }
        // PIN-welcome modal on top of everything when open. We render it last
        // so it overlays the buttons/fields and dims the rest of the screen.
        if (showPinWelcomeDialog) {
            renderPinWelcomeDialog(g, mouseX, mouseY);
        }
    }

    /**
     * Draws the modal centred over a translucent black layer, at most 440 px wide and 170 px tall,
     * and stores the button rectangles for mouseClicked. Example: a width of 400 gives a 360 px
     * box and buttons min(180, 330/2) = 165 px wide. They sit 170 px left of and 5 px right of the
     * box centre, leaving a 10 px gap between them.
     */
    private void renderPinWelcomeDialog(GuiGraphics g, int mouseX, int mouseY) {
        Font font = minecraft.font;
        String lang = LegalTextCache.detectLanguage();
        boolean de = "de".equals(lang);
        // Dim background
        g.fill(0, 0, width, height, 0xC0000000);
        int boxW = Math.min(440, width - 40);
        int boxH = 170;
        int boxX = (width - boxW) / 2;
        int boxY = (height - boxH) / 2;
        g.fill(boxX, boxY, boxX + boxW, boxY + boxH, 0xFF141C28);
        g.fill(boxX, boxY, boxX + boxW, boxY + 2, 0xFF4DA3FF);
        String title = tr("ui.intelligentvillagers.login.pin_welcome.title");
        g.drawCenteredString(font, title, boxX + boxW / 2, boxY + 14, 0xFFFFFFFF);
        // The empty third entry draws a blank spacer line; every entry moves down by 11 px.
        String[] lines = new String[] {
            tr("ui.intelligentvillagers.login.pin_welcome.line1"),
            tr("ui.intelligentvillagers.login.pin_welcome.line2"),
            "",
            tr("ui.intelligentvillagers.login.pin_welcome.line4"),
            tr("ui.intelligentvillagers.login.pin_welcome.line5"),
            tr("ui.intelligentvillagers.login.pin_welcome.line6")
        };
        int ly = boxY + 32;
        for (String line : lines) {
            g.drawCenteredString(font, line, boxX + boxW / 2, ly, 0xFFAEB8D4);
            ly += 11;
        }
        // Two buttons: Yes / Later
        pinDialogBtnW = Math.min(180, (boxW - 30) / 2);
        int btnGap = 10;
        pinDialogBtnX1 = boxX + boxW / 2 - pinDialogBtnW - btnGap / 2;
        pinDialogBtnX2 = boxX + boxW / 2 + btnGap / 2;
        // Both buttons share one row whose bottom edge is 10 px above the bottom of the box.
        pinDialogYesY = pinDialogLaterY = boxY + boxH - pinDialogBtnH - 10;
        // Yes
        boolean yesHover = mouseX >= pinDialogBtnX1 && mouseX < pinDialogBtnX1 + pinDialogBtnW
            && mouseY >= pinDialogYesY && mouseY < pinDialogYesY + pinDialogBtnH;
        g.fill(pinDialogBtnX1, pinDialogYesY, pinDialogBtnX1 + pinDialogBtnW, pinDialogYesY + pinDialogBtnH,
            yesHover ? 0xFF2E6E4E : 0xFF1E5E3E);
        g.drawCenteredString(font, tr("ui.intelligentvillagers.login.pin_welcome.yes"),
            pinDialogBtnX1 + pinDialogBtnW / 2, pinDialogYesY + (pinDialogBtnH - font.lineHeight) / 2, 0xFFFFFFFF);
        // Later
        boolean laterHover = mouseX >= pinDialogBtnX2 && mouseX < pinDialogBtnX2 + pinDialogBtnW
            && mouseY >= pinDialogLaterY && mouseY < pinDialogLaterY + pinDialogBtnH;
        g.fill(pinDialogBtnX2, pinDialogLaterY, pinDialogBtnX2 + pinDialogBtnW, pinDialogLaterY + pinDialogBtnH,
            laterHover ? 0xFF3A4556 : 0xFF2A3344);
        g.drawCenteredString(font, tr("ui.intelligentvillagers.login.pin_welcome.later"),
            pinDialogBtnX2 + pinDialogBtnW / 2, pinDialogLaterY + (pinDialogBtnH - font.lineHeight) / 2, 0xFFAECCFF);
    }

    /**
     * Lays out the logged-in column from top to bottom: header, the avatar/name/tier row, a
     * three-button row, the PIN row, the legal row, then a two-column grid of action cards. The
     * running y is kept in infoY. Every y is shifted by the scroll offset, and each clickable part
     * is stored in profileHitBoxes with its on-screen coordinates.
     */
    private void renderProfileView(GuiGraphics g, int mouseX, int mouseY) {
        Font font = minecraft.font;
        profileHitBoxes.clear();

        // Profile column bounds — the column starts past the polls panel
        // plus a 16 px gap.
        int cx = profileColumnCenterX();
        int profileCardW = profileColumnMaxCardW();
        int colLeftX = cx - profileCardW / 2;

        // ── Adaptive sizing ─────────────────────────────────────────────
        // Shrink cards, gaps and buttons when the window is short or the
        // profile column is narrow.
        boolean compact = (height < 560) || (profileCardW < 320);
        boolean tiny    = (height < 380) || (profileCardW < 240);
        int cardH   = tiny ? 22 : (compact ? 30 : 44);
        int cardGap = tiny ? 1  : (compact ? 2  : 4);
        int rowGap  = tiny ? 2  : (compact ? 4  : 8);
        int btnH    = tiny ? 13 : (compact ? 16 : 20);

        // Clamp the profile scroll offset before any drawing.
        profileScrollY = Math.max(0, Math.min(profileScrollY, profileMaxScrollY));
        int scrollOff = profileScrollY;

        // Clip the scrolled profile content between the top strip and the
        // back button.
        g.enableScissor(0, 22, width, height - 26);

        int titleH = tiny ? 10 : 12;
        g.drawCenteredString(font, Component.translatable("ui.intelligentvillagers.login.account_header"),
            cx, (tiny ? 4 : 6) - scrollOff, 0xFFFFD700);

        // ── Avatar + tier + identity row ────────────────────────────────
        int headerTop = (tiny ? 16 : (compact ? 20 : 26)) - scrollOff;
        int avatarSize = tiny ? 22 : (compact ? 30 : 40);
        int avatarX = colLeftX;
        int avatarY = headerTop;
        g.fill(avatarX, avatarY, avatarX + avatarSize, avatarY + avatarSize, 0xFF4DA3FF);
        String userName = getDisplayName();
        // The initial letter is drawn first. When the remote avatar texture is ready it is blitted
        // over the same square; until then the letter stays visible.
        String initials = userName.isEmpty() ? "?" : userName.substring(0, 1).toUpperCase();
        g.drawCenteredString(font, initials, avatarX + avatarSize / 2,
            avatarY + (avatarSize - font.lineHeight) / 2, 0xFFFFFFFF);

        String avatarUrl = getDisplayAvatar();
        if (!avatarUrl.isEmpty()) {
            ResourceLocation tex = VRRWRemoteTextureCache.get(avatarUrl);
            // A null texture means the image is not cached yet. request is called on each frame
            // until get returns a texture, with an empty callback, since the next render picks the
            // texture up.
            if (tex == null) {
                VRRWRemoteTextureCache.request(avatarUrl, rl -> {});
            } else {
                RenderSystem.enableBlend();
                g.blit(tex, avatarX, avatarY, 0.0F, 0.0F, avatarSize, avatarSize, avatarSize, avatarSize);
                RenderSystem.disableBlend();
            }
        }

        int textX = avatarX + avatarSize + (tiny ? 4 : 6);
        // The text width is floored at 40 px so that truncate always gets a positive width, even
        // in very narrow columns.
        int textW = Math.max(40, profileCardW - avatarSize - (tiny ? 4 : 6));
        int nameY = avatarY + (tiny ? 1 : (compact ? 2 : 4));
        // The logged-in name belongs with the profile row, not with the title.
        String nameDisplay = userName.isEmpty() ? "Logged In" : userName;
        g.drawString(font, truncate(font, nameDisplay, textW), textX, nameY, 0xFFEEEEEE, false);

        // Tier line below the name.
        String tier = WixGroupsApiService.getCachedMemberTier();
        int tierColor;
        String tierLabel;
        // A tier such as "silver" becomes "VRRW Silver" in silver colour. An unknown tier keeps
        // its capitalised label in white, and a missing or blank tier draws an empty grey line.
        if (tier != null && !tier.isBlank()) {
            tierColor = switch (tier) {
                case "gold" -> 0xFFFFD700;
                case "silver" -> 0xFFC0C0C0;
                case "copper" -> 0xFFB87333;
                default -> 0xFFFFFFFF;
            };
            tierLabel = "VRRW " + Character.toUpperCase(tier.charAt(0)) + tier.substring(1);
        } else {
            tierColor = 0xFF6B7B8D;
            tierLabel = "";
        }
        int statsY = nameY + font.lineHeight + (tiny ? 0 : 2);
        String statsLine = tierLabel;
        g.drawString(font, truncate(font, statsLine, textW), textX, statsY, tierColor, false);

        // ── Logout / Manage / VRRW row ──────────────────────────────────
        // Placed below whichever is taller: the avatar or the name + tier
        // lines.
        int infoY = Math.max(avatarY + avatarSize, statsY + font.lineHeight) + rowGap;
        infoY += rowGap;
        int gap = 3;
        // Three equal slots with two 3 px gaps between them. Example: a 300 px card gives (300 -
        // 6) / 3 = 98 px slots; integer division can leave up to 2 px unused at the right.
        int slotW = (profileCardW - 2 * gap) / 3;

        int rowX = colLeftX;
        boolean logoutHover = mouseX >= rowX && mouseX < rowX + slotW
            && mouseY >= infoY && mouseY < infoY + btnH;
        g.fill(rowX, infoY, rowX + slotW, infoY + btnH,
            logoutHover ? 0xFF8B2E2E : 0xFF6E1E1E);
        g.drawCenteredString(font, truncate(font, "Logout", slotW - 6),
            rowX + slotW / 2, infoY + (btnH - font.lineHeight) / 2, 0xFFFFFFFF);
        profileHitBoxes.put("logout", new int[]{rowX, infoY, rowX + slotW, infoY + btnH});

        int mgrX = rowX + slotW + gap;
        boolean mgrHover = mouseX >= mgrX && mouseX < mgrX + slotW
            && mouseY >= infoY && mouseY < infoY + btnH;
        g.fill(mgrX, infoY, mgrX + slotW, infoY + btnH,
            mgrHover ? 0xFF1E6E3A : 0xFF164E2A);
        g.drawCenteredString(font, truncate(font, tiny ? "Servers" : "My Servers", slotW - 6),
            mgrX + slotW / 2, infoY + (btnH - font.lineHeight) / 2, 0xFF44FF88);
        profileHitBoxes.put("manage", new int[]{mgrX, infoY, mgrX + slotW, infoY + btnH});

        int webX = mgrX + slotW + gap;
        boolean webHover = mouseX >= webX && mouseX < webX + slotW
            && mouseY >= infoY && mouseY < infoY + btnH;
        g.fill(webX, infoY, webX + slotW, infoY + btnH,
            webHover ? 0xFF2A3744 : 0xFF1A2030);
        g.drawCenteredString(font, truncate(font, tiny ? "Website" : "VRRW Website", slotW - 6),
            webX + slotW / 2, infoY + (btnH - font.lineHeight) / 2, 0xFF4DA3FF);
        profileHitBoxes.put("website", new int[]{webX, infoY, webX + slotW, infoY + btnH});
        infoY += btnH + cardGap;

        // ── PIN row: full-width "enable" without a PIN, lock + remove with one ──
        boolean hasPin = WixGroupsApiService.hasSessionPin();
        int gap1 = 3;
        // Without a session PIN the row holds one full-width enable button. With a PIN it splits
        // into lock and remove halves. Only the keys of the buttons actually drawn are put into
        // the map, since it was cleared at the top, so stale PIN keys cannot be hit.
        if (!hasPin) {
            int pinY = infoY;
            boolean pinHover = mouseX >= colLeftX && mouseX < colLeftX + profileCardW
                && mouseY >= pinY && mouseY < pinY + btnH;
            g.fill(colLeftX, pinY, colLeftX + profileCardW, pinY + btnH,
                pinHover ? 0xFF2E4E6E : 0xFF1E3A52);
            String label = tr("ui.intelligentvillagers.login.pin.enable");
            g.drawCenteredString(font, truncate(font, label, profileCardW - 6),
                colLeftX + profileCardW / 2,
                pinY + (btnH - font.lineHeight) / 2, 0xFFAACCFF);
            profileHitBoxes.put("pinEnable", new int[]{colLeftX, pinY, colLeftX + profileCardW, pinY + btnH});
            infoY += btnH + cardGap;
        } else {
            int slotW1 = (profileCardW - gap1) / 2;
            int pinY = infoY;
            boolean lockHover = mouseX >= colLeftX && mouseX < colLeftX + slotW1
                && mouseY >= pinY && mouseY < pinY + btnH;
            g.fill(colLeftX, pinY, colLeftX + slotW1, pinY + btnH,
                lockHover ? 0xFF4E6E8E : 0xFF2E4E6E);
            String lockLabel = tr("ui.intelligentvillagers.login.pin.lock_now");
            g.drawCenteredString(font, truncate(font, lockLabel, slotW1 - 6),
                colLeftX + slotW1 / 2,
                pinY + (btnH - font.lineHeight) / 2, 0xFFFFFFFF);
            profileHitBoxes.put("pinLock", new int[]{colLeftX, pinY, colLeftX + slotW1, pinY + btnH});

            int discX = colLeftX + slotW1 + gap1;
            boolean discHover = mouseX >= discX && mouseX < discX + slotW1
                && mouseY >= pinY && mouseY < pinY + btnH;
            long nowMs = System.currentTimeMillis();
            // Uses the same 5 s window as the click handler, so the label and colours return to
            // normal on their own once the window has passed.
            boolean armed = pinRemoveArmedAt > 0 && (nowMs - pinRemoveArmedAt) <= PIN_REMOVE_ARMED_MS;
            int discBg = armed
                ? (discHover ? 0xFFB03838 : 0xFF8B2E2E)
                : (discHover ? 0xFF6E4E2E : 0xFF4E3E1E);
            g.fill(discX, pinY, discX + slotW1, pinY + btnH, discBg);
            String discLabel = armed
                ? tr("ui.intelligentvillagers.login.pin.confirm_remove")
                : tr("ui.intelligentvillagers.login.pin.remove");
            int discFg = armed ? 0xFFFFFFFF : 0xFFFFCC66;
            g.drawCenteredString(font, truncate(font, discLabel, slotW1 - 6),
                discX + slotW1 / 2,
                pinY + (btnH - font.lineHeight) / 2, discFg);
            profileHitBoxes.put("pinDisable", new int[]{discX, pinY, discX + slotW1, pinY + btnH});
            infoY += btnH + cardGap;
        }

        // ── Legal strip: three equal buttons ───────────────────────────
        int gap2 = 3;
        // Three equal slots that open the in-client text for privacy, terms and cookies. Each
        // label comes from the cached document title when one exists.
        int slotW1 = (profileCardW - 2 * gap2) / 3;
        int rowX1 = colLeftX;
        drawLegalButton(g, font, rowX1, infoY, slotW1, btnH, legalLabel("privacy"), "privacy", mouseX, mouseY);
        drawLegalButton(g, font, rowX1 + (slotW1 + gap2), infoY, slotW1, btnH, legalLabel("terms"), "terms", mouseX, mouseY);
        drawLegalButton(g, font, rowX1 + 2 * (slotW1 + gap2), infoY, slotW1, btnH, legalLabel("cookies"), "cookies", mouseX, mouseY);
        infoY += btnH + rowGap;

        // ── Action cards ────────────────────────────────────────────────
        // Two-column grid; cards fill left to right, top to bottom.
        int gridTopY = infoY;
        int colW = (profileCardW - cardGap) / 2;
        int cardIdx = 0;

        // Cards need a groups session with a non-empty member id. A session held only through
        // OAuth shows no cards, and the grid collapses to zero rows.
        if (Boolean.TRUE.equals(WixGroupsApiService.isLoggedIn()) && !WixGroupsApiService.getMemberId().isEmpty()) {
            // Ban / Unban card — only rendered when the backend reports the
            // member as currently banned. Appears as the first card so it's
            // prominent, with a red accent.
            if (cachedBanStatus != null && cachedBanStatus.isBanned()) {
                int row = cardIdx / 2, col = cardIdx % 2;
                int cX = colLeftX + col * (colW + cardGap);
                int cY = gridTopY + row * (cardH + cardGap);
                String title = tr("ui.intelligentvillagers.login.card.banned_title",
                    cachedBanStatus.warningCount(), cachedBanStatus.warningThreshold());
                // With an open unban request the CTA shows "pending" instead
                // of "appeal".
                String cta = cachedBanStatus.openUnbanRequestText() != null
                    ? tr("ui.intelligentvillagers.login.card.pending")
                    : tr("ui.intelligentvillagers.login.card.appeal");
                drawCompactCard(g, font, cX, cY, colW, cardH,
                    title, 0xFFFF5555, 0xFF1A0A0A,
                    cta, 0xFF803030, "banUnban", mouseX, mouseY);
                cardIdx++;
            }

            {
                int row = cardIdx / 2, col = cardIdx % 2;
                int cX = colLeftX + col * (colW + cardGap);
                int cY = gridTopY + row * (cardH + cardGap);
                drawCompactCard(g, font, cX, cY, colW, cardH,
                    tr("ui.intelligentvillagers.login.card.alliance_profile"), 0xFF8CB8FF, 0xFF12151E,
                    tr("ui.intelligentvillagers.login.card.visibility"), 0xFF325E9E, "groupsVisibility", mouseX, mouseY);
                cardIdx++;
            }
            {
                int row = cardIdx / 2, col = cardIdx % 2;
                int cX = colLeftX + col * (colW + cardGap);
                int cY = gridTopY + row * (cardH + cardGap);
                String mTitle = tr("ui.intelligentvillagers.login.card.messages");
                // Counts above 99 are shown as "99+", which keeps the title short enough for the
                // truncation in drawCompactCard.
                if (unreadDmCount > 0) mTitle += " (" + (unreadDmCount > 99 ? "99+" : unreadDmCount) + ")";
                drawCompactCard(g, font, cX, cY, colW, cardH,
                    mTitle, 0xFFD4AF37, 0xFF12151E,
                    tr("ui.intelligentvillagers.login.card.inbox"), 0xFFB08E27, "dmInbox", mouseX, mouseY);
                cardIdx++;
            }
            {
                int row = cardIdx / 2, col = cardIdx % 2;
                int cX = colLeftX + col * (colW + cardGap);
                int cY = gridTopY + row * (cardH + cardGap);
                drawCompactCard(g, font, cX, cY, colW, cardH,
                    tr("ui.intelligentvillagers.login.card.suggest_feature"), 0xFFB07AFF, 0xFF12151E,
                    tr("ui.intelligentvillagers.login.card.submit"), 0xFF6E44B8, "featureSubmit", mouseX, mouseY);
                cardIdx++;
            }
            {
                int row = cardIdx / 2, col = cardIdx % 2;
                int cX = colLeftX + col * (colW + cardGap);
                int cY = gridTopY + row * (cardH + cardGap);
                drawCompactCard(g, font, cX, cY, colW, cardH,
                    tr("ui.intelligentvillagers.login.card.report_bug"), 0xFFE04A4A, 0xFF12151E,
                    tr("ui.intelligentvillagers.login.card.report"), 0xFFA02E2E, "bugReport", mouseX, mouseY);
                cardIdx++;
            }
            {
                int row = cardIdx / 2, col = cardIdx % 2;
                int cX = colLeftX + col * (colW + cardGap);
                int cY = gridTopY + row * (cardH + cardGap);
                drawCompactCard(g, font, cX, cY, colW, cardH,
                    tr("ui.intelligentvillagers.login.card.image_studio"), 0xFFE87DCE, 0xFF1A1020,
                    tr("ui.intelligentvillagers.login.card.open"), 0xFFA8499E, "imageStudio", mouseX, mouseY);
                cardIdx++;
            }
            {
                int row = cardIdx / 2, col = cardIdx % 2;
                int cX = colLeftX + col * (colW + cardGap);
                int cY = gridTopY + row * (cardH + cardGap);
                drawCompactCard(g, font, cX, cY, colW, cardH,
                    tr("ui.intelligentvillagers.login.card.texturepacks"), 0xFF43A047, 0xFF101A12,
                    tr("ui.intelligentvillagers.login.card.open"), 0xFF2E7D32, "texturepacks", mouseX, mouseY);
                cardIdx++;
            }
            {
                int row = cardIdx / 2, col = cardIdx % 2;
                int cX = colLeftX + col * (colW + cardGap);
                int cY = gridTopY + row * (cardH + cardGap);
                drawCompactCard(g, font, cX, cY, colW, cardH,
                    tr("ui.intelligentvillagers.login.card.audio_devices"), 0xFF5EC8F2, 0xFF12151E,
                    tr("ui.intelligentvillagers.login.card.choose"), 0xFF1F6F94, "audioDevices", mouseX, mouseY);
                cardIdx++;
            }
            // AI setup card — title and colors reflect whether local
            // (Whisper/Piper) and/or cloud AI is available.
            {
                int row = cardIdx / 2, col = cardIdx % 2;
                int cX = colLeftX + col * (colW + cardGap);
                int cY = gridTopY + row * (cardH + cardGap);
                // anyLocal asks ClientWhisperExecutor and PiperBinaryManager and swallows any
                // Throwable. A failure there therefore reads as "no local AI" rather than breaking
                // the frame.
                boolean anyCloud = CloudFallbackConfig.isAnyEnabled();
                boolean anyLocal = false;
                try {
                    anyLocal = ClientWhisperExecutor.isAvailable()
                            || PiperBinaryManager.isPiperAvailable();
                } catch (Throwable ignored) {}
                String aiTitle;
                int aiAccent, aiCtaBg;
                String aiCta;
                // The four combinations choose the title and colours. Local availability takes the
                // green scheme whether or not cloud is on, and only the case with nothing
                // available offers "setup" instead of "manage".
                if (anyLocal && anyCloud) {
                    aiTitle = tr("ui.intelligentvillagers.login.card.ai_local_cloud");
                    aiAccent = 0xFF2ECC71; aiCtaBg = 0xFF1F8A4C;
                    aiCta = tr("ui.intelligentvillagers.login.card.manage");
                } else if (anyLocal) {
                    aiTitle = tr("ui.intelligentvillagers.login.card.ai_local");
                    aiAccent = 0xFF2ECC71; aiCtaBg = 0xFF1F8A4C;
                    aiCta = tr("ui.intelligentvillagers.login.card.manage");
                } else if (anyCloud) {
                    aiTitle = tr("ui.intelligentvillagers.login.card.ai_cloud");
                    aiAccent = 0xFF5EC8F2; aiCtaBg = 0xFF1F6F94;
                    aiCta = tr("ui.intelligentvillagers.login.card.manage");
                } else {
                    aiTitle = tr("ui.intelligentvillagers.login.card.ai_off");
                    aiAccent = 0xFF7890A8; aiCtaBg = 0xFF3F556B;
                    aiCta = tr("ui.intelligentvillagers.login.card.setup");
                }
                drawCompactCard(g, font, cX, cY, colW, cardH,
                    aiTitle, aiAccent, 0xFF12151E,
                    aiCta, aiCtaBg, "aiSetup", mouseX, mouseY);
                cardIdx++;
            }
            // Admin OR Creator card (mutually exclusive, occupies one slot).
            {
                int row = cardIdx / 2, col = cardIdx % 2;
                int cX = colLeftX + col * (colW + cardGap);
                int cY = gridTopY + row * (cardH + cardGap);
                // Admins get the admin card in this slot. Everyone else gets a creator card whose
                // state comes from the cached creator fields: approved, an application with its
                // status text, or no application at all.
                if (cachedAmIAdmin) {
                    drawCompactCard(g, font, cX, cY, colW, cardH,
                        tr("ui.intelligentvillagers.login.card.admin"), 0xFFFFD700, 0xFF0E1822,
                        tr("ui.intelligentvillagers.login.card.open"), 0xFFB8961C, "adminDashboard", mouseX, mouseY);
                } else {
                    String cTitle;
                    String cCta;
                    int cAccent;
                    int cBg;
                    int cCtaBg;
                    if (cachedCreatorIsApproved) {
                        cAccent = 0xFF2ECC71;
                        cBg = 0xFF0E2218;
                        cCtaBg = 0xFF1F8A4C;
                        cTitle = tr("ui.intelligentvillagers.login.card.creator_editor");
                        cCta = tr("ui.intelligentvillagers.login.card.open");
                    } else if (!cachedCreatorAppStatus.isEmpty()) {
                        cAccent = 0xFFFFCC66;
                        cBg = 0xFF12151E;
                        cCtaBg = 0xFFB89428;
                        cTitle = tr("ui.intelligentvillagers.login.card.creator_application", cachedCreatorAppStatus);
                        cCta = tr("ui.intelligentvillagers.login.card.details");
                    } else {
                        cAccent = 0xFFE74C3C;
                        cBg = 0xFF12151E;
                        cCtaBg = 0xFFB02D2D;
                        cTitle = tr("ui.intelligentvillagers.login.card.become_creator");
                        cCta = tr("ui.intelligentvillagers.login.card.apply");
                    }
                    drawCompactCard(g, font, cX, cY, colW, cardH,
                        cTitle, cAccent, cBg,
                        cCta, cCtaBg, "creatorCard", mouseX, mouseY);
                }
                cardIdx++;
            }
            // Delete-account card — always visible so the user has a way to
            // remove their own account from the client.
            {
                int row = cardIdx / 2, col = cardIdx % 2;
                int cX = colLeftX + col * (colW + cardGap);
                int cY = gridTopY + row * (cardH + cardGap);
                drawCompactCard(g, font, cX, cY, colW, cardH,
                    tr("ui.intelligentvillagers.login.card.delete_account"), 0xFFE24B4B, 0xFF220E0E,
                    tr("ui.intelligentvillagers.login.card.delete"), 0xFF8B2E2E, "deleteAccount", mouseX, mouseY);
                cardIdx++;
            }
            // Refresh the unread-message count at most every 20 s.
            long now = System.currentTimeMillis();
            if (now - lastUnreadPoll > 20000) {
                lastUnreadPoll = now;
                WixGroupsApiService.fetchUnreadMessagesCount(count -> unreadDmCount = count);
            }
        }

        // Advance past the grid
        int gridRows = (cardIdx + 1) / 2;
        infoY = gridTopY + gridRows * cardH + Math.max(0, gridRows - 1) * cardGap + rowGap;
        // The status text sits 4 px below the grid. The lines after it add the scroll offset back
        // to get the content end in unscrolled space, plus a 20 px margin, and set the maximum
        // scroll so that end reaches height - 28. Example: content ending at 700 in a 500 px
        // window gives a maximum of 700 - 472 = 228.
        if (!statusText.isEmpty()) {
            g.drawCenteredString(font, truncate(font, statusText, profileCardW),
                cx, infoY + 4, 0xFFFF8844);
        }

        // Final lastY — this is where the next element would have been
        // drawn in content-space; scrollOff reversed gives screen-space.
        int lastContentY = infoY + scrollOff + 20;
        // Visible bottom of the profile area.
        int visibleBottom = height - 28;
        // Cap so we never scroll past the point where the last row sits
        // at the visible bottom.
        profileMaxScrollY = Math.max(0, lastContentY - visibleBottom);

        // Pairs with the enableScissor above. The polls panel is drawn after this method returns,
        // so it is not clipped by the profile scissor.
        g.disableScissor();
    }

    private static int slotw2(int w) { return w; }

    /** Clip string to maxPx, adding an ellipsis. Safe for null / empty. */
    private static String truncate(Font font, String text, int maxPx) {
        // Returns the input unchanged, null included, when there is no width or no text, and
        // returns the full text when it fits. Otherwise it searches prefix lengths using an
        // upward-rounded midpoint, which stops the loop from stalling when hi = lo + 1. Example:
        // maxPx 50 with a 6 px ellipsis leaves 44 px, so the result is the longest prefix no wider
        // than 44 px followed by the ellipsis.
        if (maxPx <= 0 || text == null || text.isEmpty()) return text;
        if (font.width(text) <= maxPx) return text;
        String el = "\u2026";
        int elPx = font.width(el);
        int room = Math.max(0, maxPx - elPx);
        // Binary search for the longest prefix that fits.
        int lo = 0, hi = text.length();
        while (lo < hi) {
            int mid = (lo + hi + 1) / 2;
            if (font.width(text.substring(0, mid)) <= room) lo = mid;
            else hi = mid - 1;
        }
        return text.substring(0, lo) + el;
    }

    /**
     * Compact horizontal card — left accent bar + title + CTA pill.
     */
    private void drawCompactCard(GuiGraphics g, Font font,
                                 int cardX, int cardY, int cardW, int cardH,
                                 String title, int accentColor, int cardBg,
                                 String cta, int ctaBg, String ctaKey,
                                 int mouseX, int mouseY) {
        // Fills the card, draws a 3 px accent bar, a right-aligned action pill and a left title
        // that yields space to the pill. Only the pill, not the whole card, is registered under
        // ctaKey. Example: cardW 150 with a 30 px label gives a pill width of min(max(40, 50), 44)
        // = 44.
        g.fill(cardX, cardY, cardX + cardW, cardY + cardH, cardBg);
        g.fill(cardX, cardY, cardX + 3, cardY + cardH, accentColor);

        // CTA pill — sized to fit the label, but capped at a third of the
        // card (at least 40 px) so the title keeps room.
        int ctaH = Math.max(10, cardH - 4);
        int ctaW = Math.min(Math.max(40, cardW / 3), font.width(cta) + 14);
        int ctaX = cardX + cardW - ctaW - 3;
        int ctaY = cardY + (cardH - ctaH) / 2;
        boolean hover = mouseX >= ctaX && mouseX < ctaX + ctaW
                     && mouseY >= ctaY && mouseY < ctaY + ctaH;
        g.fill(ctaX, ctaY, ctaX + ctaW, ctaY + ctaH,
            hover ? (ctaBg | 0x00303030) : ctaBg);
        g.drawCenteredString(font, truncate(font, cta, ctaW - 6),
            ctaX + ctaW / 2, ctaY + (ctaH - font.lineHeight) / 2, 0xFFFFFFFF);

        // Title — left-aligned, truncated if it can't fit alongside the CTA.
        int titleX = cardX + 6;
        // The title width is floored at 20 px, and truncate then fits the title into whatever is
        // left of the pill.
        int titleMaxW = Math.max(20, ctaX - titleX - 4);
        int titleY = cardY + (cardH - font.lineHeight) / 2;
        g.drawString(font, truncate(font, title, titleMaxW), titleX, titleY, accentColor, false);

        profileHitBoxes.put(ctaKey, new int[]{ctaX, ctaY, ctaX + ctaW, ctaY + ctaH});
    }

    private void drawLegalButton(GuiGraphics g, Font font, int x, int y, int w, int h, String label, String docType, int mouseX, int mouseY) {
        boolean hover = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        // Neutral dark grey with a light top edge and dark bottom edge.
        int bg = hover ? 0xFF2B3240 : 0xFF15181F;
        g.fill(x, y, x + w, y + h, bg);
        g.fill(x, y, x + w, y + 1, 0x40FFFFFF);
        g.fill(x, y + h - 1, x + w, y + h, 0x40000000);
        // Fit label
        String drawLabel = label;
        // Each pass cuts two characters and appends an ellipsis, a net loss of one character. It
        // stops once the label fits within w - 6 or is down to four characters.
        while (font.width(drawLabel) > w - 6 && drawLabel.length() > 4) {
            drawLabel = drawLabel.substring(0, drawLabel.length() - 2) + "\u2026";
        }
        g.drawCenteredString(font, drawLabel, x + w / 2, y + (h - font.lineHeight) / 2, 0xFFBEDCFF);
        // The key is "legal_" plus the document type, matched by the three legal_ checks in
        // handleProfileClick.
        profileHitBoxes.put("legal_" + docType, new int[]{x, y, x + w, y + h});
    }

    // ══════════ helpers for the Register-tab privacy consent callout ══════════

    /**
     * Renders a text fragment starting at (x, y). If it doesn't fit within
     * wrapMaxWidth (measured from wrapLeftX) it wraps to the next line
     * starting at wrapOriginX. Link fragments are underlined and their
     * bounds recorded in legalLinkHitBoxes under linkKey. The line used is
     * stored in lastFragmentY. Returns the new x after the fragment.
     */
    private int drawConsentFragment(GuiGraphics g, Font font, String text, int x, int y,
                                    int wrapOriginX, int wrapMaxWidth, int wrapLeftX,
                                    int color, String linkKey) {
        // Empty text only records the current line. A fragment wraps as a whole, with no word
        // splitting, when its right end measured from wrapLeftX would exceed wrapMaxWidth. It
        // wraps only when x is already past wrapOriginX, so a fragment at the start of a line is
        // drawn there even if it is too wide.
        if (text == null || text.isEmpty()) { lastFragmentY = y; return x; }
        int widthPx = font.width(text);
        // Example: with wrapLeftX at the form edge and wrapMaxWidth 226, a 60 px fragment starting
        // 200 px right of that edge would end at 260. That is above 226, so it moves down one line
        // height plus 1 px and starts again at wrapOriginX.
        if (x + widthPx - wrapLeftX > wrapMaxWidth && x > wrapOriginX) {
            // Wrap to the next line's left edge
            y += font.lineHeight + 1;
            x = wrapOriginX;
        }
        g.drawString(font, text, x, y, color, false);
        if (linkKey != null) {
            // underline for link fragments
            g.fill(x, y + font.lineHeight - 1, x + widthPx, y + font.lineHeight, color);
            legalLinkHitBoxes.put(linkKey, new int[]{x, y, x + widthPx, y + font.lineHeight});
        }
        lastFragmentY = y;
        return x + widthPx;
    }

    /** Button label for a legal document: cached title, else a short fallback. */
    private String legalLabel(String docType) {
        // Falls back to short built-in labels only when no document is cached or its title is
        // empty. Any docType other than terms and cookies gets the privacy label.
        String lang = LegalTextCache.detectLanguage();
        LegalDocument doc =
            LegalTextCache.get().getDocument(lang, docType);
        if (doc != null && !doc.title().isEmpty()) return doc.title();
        boolean de = "de".equals(lang);
        return switch (docType) {
            case "terms" -> de ? "Nutzungsbed." : "Terms";
            case "cookies" -> de ? "Cookies" : "Cookies";
            default -> de ? "Datenschutz" : "Privacy";
        };
    }

    /**
     * Stacks the form downward from y 70: browser button, hint, divider, mode toggle, email,
     * password, register-only birth date, remember-me, register-only community and consent blocks,
     * then submit and status. Warning lines push everything below them down, which is why the
     * submit y is stored for the click handler.
     */
    private void renderLoginView(GuiGraphics g, int mouseX, int mouseY) {
        Font font = minecraft.font;
        int cx = width / 2;

        // Brand title and tagline.
        g.drawCenteredString(font, Component.translatable("ui.intelligentvillagers.login.brand"), cx, 30, 0xFFFFD700);
        g.drawCenteredString(font, Component.translatable("ui.intelligentvillagers.login.tagline"), cx, 46, 0xFF6B7B8D);

        // Browser login block
        int btnW = 220;
        int btnH = 22;
        int btnX = cx - btnW / 2;
        // The fixed y 70 and the 220 x 22 button size are repeated in handleLoginClick, which
        // tests the same rectangle.
        int y = 70;

        boolean browserHover = mouseX >= btnX && mouseX < btnX + btnW && mouseY >= y && mouseY < y + btnH;
        g.fill(btnX, y, btnX + btnW, y + btnH, browserHover ? 0xFF3060C0 : 0xFF1E3A6E);
        g.drawCenteredString(font, Component.translatable("ui.intelligentvillagers.login.btn.browser"), cx, y + (btnH - font.lineHeight) / 2, 0xFFFFFFFF);
        y += btnH + 4;

        g.drawCenteredString(font, Component.translatable("ui.intelligentvillagers.login.btn.browser_hint"), cx, y, 0xFF555555);
        y += font.lineHeight + 8;

        // Divider between the OAuth and email blocks.
        g.drawCenteredString(font, Component.translatable("ui.intelligentvillagers.login.divider"), cx, y, 0xFF444444);
        y += font.lineHeight + 6;
        int fieldW = Math.min(240, width - 60);
        int fieldH = 16;
        int fieldX = cx - fieldW / 2;

        String modeToggle = Component.translatable(isRegisterMode
                ? "ui.intelligentvillagers.login.toggle.to_login"
                : "ui.intelligentvillagers.login.toggle.to_register").getString();
        g.drawCenteredString(font, modeToggle, cx, y, 0xFF4DA3FF);
        y += font.lineHeight + 6;

        // ── Email ───────────────────────────────────────────────────────
        // The border goes red when the field has content but isn't a
        // well-formed email yet, and a red warning line appears below it.
        boolean emailInvalid = !email.isEmpty() && !isValidEmailFormat(email);
        g.drawString(font, Component.translatable("ui.intelligentvillagers.login.field.email"), fieldX, y,
                emailInvalid ? 0xFFFF6666 : 0xFF8899AA, false);
        y += font.lineHeight + 2;
        g.fill(fieldX, y, fieldX + fieldW, y + fieldH, emailInvalid ? 0xFF3A1414
                : (focusField == 1 ? 0xFF2A3744 : 0xFF1A2030));
        if (emailInvalid) {
            g.fill(fieldX, y, fieldX + fieldW, y + 1, 0xFFFF4444);
            g.fill(fieldX, y + fieldH - 1, fieldX + fieldW, y + fieldH, 0xFFFF4444);
            g.fill(fieldX, y, fieldX + 1, y + fieldH, 0xFFFF4444);
            g.fill(fieldX + fieldW - 1, y, fieldX + fieldW, y + fieldH, 0xFFFF4444);
        } else {
            g.fill(fieldX, y + fieldH - 1, fieldX + fieldW, y + fieldH,
                focusField == 1 ? 0xFF4DA3FF : 0xFF2A3744);
        }
        String displayEmail = email.isEmpty()
                ? Component.translatable("ui.intelligentvillagers.login.field.email_hint").getString()
                : email;
        g.drawString(font, displayEmail, fieldX + 4, y + (fieldH - font.lineHeight) / 2,
                email.isEmpty() ? 0xFF555555 : (emailInvalid ? 0xFFFFAAAA : 0xFFCCCCCC), false);
        y += fieldH + 2;
        if (emailInvalid) {
            g.drawString(font, Component.translatable("ui.intelligentvillagers.login.field.email_invalid"),
                    fieldX, y, 0xFFFF6666, false);
            y += font.lineHeight + 2;
        }
        y += 4;

        // ── Password ────────────────────────────────────────────────────
        // Under 8 characters shows a red border + red warning.
        boolean pwInvalid = !password.isEmpty() && password.length() < 8;
        g.drawString(font, Component.translatable("ui.intelligentvillagers.login.field.password"), fieldX, y,
                pwInvalid ? 0xFFFF6666 : 0xFF8899AA, false);
        y += font.lineHeight + 2;
        g.fill(fieldX, y, fieldX + fieldW, y + fieldH, pwInvalid ? 0xFF3A1414
                : (focusField == 2 ? 0xFF2A3744 : 0xFF1A2030));
        if (pwInvalid) {
            g.fill(fieldX, y, fieldX + fieldW, y + 1, 0xFFFF4444);
            g.fill(fieldX, y + fieldH - 1, fieldX + fieldW, y + fieldH, 0xFFFF4444);
            g.fill(fieldX, y, fieldX + 1, y + fieldH, 0xFFFF4444);
            g.fill(fieldX + fieldW - 1, y, fieldX + fieldW, y + fieldH, 0xFFFF4444);
        } else {
            g.fill(fieldX, y + fieldH - 1, fieldX + fieldW, y + fieldH,
                focusField == 2 ? 0xFF4DA3FF : 0xFF2A3744);
        }
        // Masked with one bullet per character, so the mask shows the length of the password.
        String displayPw = password.isEmpty()
                ? Component.translatable("ui.intelligentvillagers.login.field.password_hint").getString()
                : "•".repeat(password.length());
        g.drawString(font, displayPw, fieldX + 4, y + (fieldH - font.lineHeight) / 2,
                password.isEmpty() ? 0xFF555555 : (pwInvalid ? 0xFFFFAAAA : 0xFFCCCCCC), false);
        y += fieldH + 2;
        if (pwInvalid) {
            g.drawString(font, Component.translatable("ui.intelligentvillagers.login.field.password_short"),
                    fieldX, y, 0xFFFF6666, false);
            y += font.lineHeight + 2;
        }
        y += 4;

        // ── Birth date (Register-only) — single row of 3 narrow fields
        // DD | MM | YYYY. Under 16 = red, 16–17 = amber, 18+ = green.
        if (isRegisterMode) {
            String langBd = LegalTextCache.detectLanguage();
            boolean deBd = "de".equals(langBd);
            g.drawString(font, tr("ui.intelligentvillagers.login.field.birthdate"), fieldX, y, 0xFF8899AA, false);
            y += font.lineHeight + 2;

            // Recomputed every frame from the three strings. An all-blank date is neutral and
            // draws no error, while any partial or impossible entry gives -1 and draws red.
            liveAgeYears = computeClientAge(birthDay, birthMonth, birthYear);
            boolean bdIncomplete = (birthDay.isEmpty() && birthMonth.isEmpty() && birthYear.isEmpty());
            boolean bdValid = liveAgeYears >= 16;
            boolean bdInvalid = !bdIncomplete && !bdValid;
            boolean bd16to17 = liveAgeYears >= 16 && liveAgeYears < 18;
            boolean bd18plus = liveAgeYears >= 18;

            // Example: fieldW 240 gives three 77 px fields at offsets 0, 81 and 162 from the left
            // edge of the form.
            int bdFieldW = (fieldW - 8) / 3; // 3 fields + 2 gaps of 4 px
            int bdX1 = fieldX;
            int bdX2 = fieldX + bdFieldW + 4;
            int bdX3 = fieldX + 2 * (bdFieldW + 4);

            int bdBorderCol = bdInvalid ? 0xFFE24B4B
                : bd18plus ? 0xFF3CA24D
                : bd16to17 ? 0xFFD4A227
                : 0xFF2A3744;
            int bdBg = bdInvalid ? 0xFF3A1414 : 0xFF1A2030;

            // Field 1 — DD
            g.fill(bdX1, y, bdX1 + bdFieldW, y + fieldH, focusField == 4 ? 0xFF2A3744 : bdBg);
            g.fill(bdX1, y + fieldH - 1, bdX1 + bdFieldW, y + fieldH,
                focusField == 4 ? 0xFF4DA3FF : bdBorderCol);
            String dayHint = tr("ui.intelligentvillagers.login.field.birth_day_hint");
            String s = birthDay.isEmpty() ? dayHint : birthDay;
            g.drawString(font, s, bdX1 + 4, y + (fieldH - font.lineHeight) / 2,
                birthDay.isEmpty() ? 0xFF555555 : 0xFFCCCCCC, false);

            // Field 2 — MM
            g.fill(bdX2, y, bdX2 + bdFieldW, y + fieldH, focusField == 5 ? 0xFF2A3744 : bdBg);
            g.fill(bdX2, y + fieldH - 1, bdX2 + bdFieldW, y + fieldH,
                focusField == 5 ? 0xFF4DA3FF : bdBorderCol);
            String s2 = birthMonth.isEmpty() ? "MM" : birthMonth;
            g.drawString(font, s2, bdX2 + 4, y + (fieldH - font.lineHeight) / 2,
                birthMonth.isEmpty() ? 0xFF555555 : 0xFFCCCCCC, false);

            // Field 3 — YYYY
            g.fill(bdX3, y, bdX3 + bdFieldW, y + fieldH, focusField == 6 ? 0xFF2A3744 : bdBg);
            g.fill(bdX3, y + fieldH - 1, bdX3 + bdFieldW, y + fieldH,
                focusField == 6 ? 0xFF4DA3FF : bdBorderCol);
            String yearHint = tr("ui.intelligentvillagers.login.field.birth_year_hint");
            String s3 = birthYear.isEmpty() ? yearHint : birthYear;
            g.drawString(font, s3, bdX3 + 4, y + (fieldH - font.lineHeight) / 2,
                birthYear.isEmpty() ? 0xFF555555 : 0xFFCCCCCC, false);

            // Register hit areas so clicks focus the correct field
            profileHitBoxes.put("bdDay", new int[]{bdX1, y, bdX1 + bdFieldW, y + fieldH});
            // These rectangles are read back by handleLoginClick on the next click. They stay in
            // the map after leaving register mode, so that handler checks isRegisterMode before
            // using them.
            profileHitBoxes.put("bdMonth", new int[]{bdX2, y, bdX2 + bdFieldW, y + fieldH});
            profileHitBoxes.put("bdYear", new int[]{bdX3, y, bdX3 + bdFieldW, y + fieldH});
            y += fieldH + 3;

            // Age feedback line — red for under-16 or invalid, amber for 16-17,
            // green for 18+, empty while the fields are still blank.
            String feedback = "";
            int feedbackCol = 0xFF666666;
            // An age of 0..15 is a real date under 16 and gets the specific message; -1 for a bad
            // date falls through to the generic invalid message. While all three fields are blank,
            // no feedback line is drawn and no space is taken.
            if (bdInvalid && liveAgeYears >= 0 && liveAgeYears < 16) {
                feedback = tr("ui.intelligentvillagers.login.field.birth_16_required");
                feedbackCol = 0xFFE24B4B;
            } else if (bdInvalid) {
                feedback = tr("ui.intelligentvillagers.login.field.birth_invalid");
                feedbackCol = 0xFFE24B4B;
            } else if (bd16to17) {
                feedback = tr("ui.intelligentvillagers.login.field.birth_16_confirmed");
                feedbackCol = 0xFFD4A227;
            } else if (bd18plus) {
                feedback = tr("ui.intelligentvillagers.login.field.birth_18_confirmed");
                feedbackCol = 0xFF3CA24D;
            }
            if (!feedback.isEmpty()) {
                g.drawString(font, feedback, fieldX, y, feedbackCol, false);
                y += font.lineHeight + 2;
            }
            y += 4;
        }

        // Remember Me checkbox
        int cbSize = 10;
        // The hit box spans the checkbox, a 4 px gap, the width measured from this fixed English
        // text and a further 4 px. It does not use the translated label drawn beside it.
        int rememberLabelW = font.width("Remember me (AES-256 encrypted)");
        g.fill(fieldX, y, fieldX + cbSize, y + cbSize, rememberMe ? 0xFF4DA3FF : 0xFF1A2030);
        if (rememberMe) g.drawString(font, "\u2713", fieldX + 1, y + 1, 0xFFFFFFFF, false);
        g.drawString(font, Component.translatable("ui.intelligentvillagers.login.cb.remember"), fieldX + cbSize + 4, y + 1, 0xFF8899AA, false);
        profileHitBoxes.put("cbRemember", new int[]{fieldX, y, fieldX + cbSize + 4 + rememberLabelW + 4, y + cbSize});
        y += cbSize + 6;

        // Join Community opt-in (registration only), followed by its
        // bullet lines and the legal consent callout.
        if (isRegisterMode) {
            int communityLabelW = font.width("Join VRRW Community");
            g.fill(fieldX, y, fieldX + cbSize, y + cbSize, joinCommunityOpt ? 0xFF3CB371 : 0xFF1A2030);
            if (joinCommunityOpt) g.drawString(font, "\u2713", fieldX + 1, y + 1, 0xFFFFFFFF, false);
            g.drawString(font, Component.translatable("ui.intelligentvillagers.login.cb.community"), fieldX + cbSize + 4, y + 1, 0xFFFFD700, false);
            profileHitBoxes.put("cbCommunity", new int[]{fieldX, y, fieldX + cbSize + 4 + communityLabelW + 4, y + cbSize});
            y += cbSize + 2;
            g.drawString(font, Component.translatable("ui.intelligentvillagers.login.cb.community_bullet1"), fieldX + cbSize + 4, y, 0xFF88AA88, false);
            y += font.lineHeight;
            g.drawString(font, Component.translatable("ui.intelligentvillagers.login.cb.community_bullet2"), fieldX + cbSize + 4, y, 0xFF88AA88, false);
            y += font.lineHeight + 1;
            g.drawString(font, Component.translatable("ui.intelligentvillagers.login.cb.community_bullet3"), fieldX + cbSize + 4, y, 0xFF666666, false);
            y += font.lineHeight + 1;
            g.drawString(font, Component.translatable("ui.intelligentvillagers.login.cb.community_bullet4"), fieldX + cbSize + 4, y, 0xFF555555, false);
            y += font.lineHeight + 6;

            // ── Privacy consent callout (blocking, Register-only) ──────
            // Required to register. The link fragments open the in-client
            // legal text screen. The text wraps and is aligned to the form's
            // left edge, next to the checkbox.
            legalLinkHitBoxes.clear();
            // The checkbox y is recorded before drawing, and the link map was just cleared, so
            // only links laid out in this frame can be clicked.
            lastConsentCheckboxY = y;
            int lcbSize = 10;
            g.fill(fieldX, y, fieldX + lcbSize, y + lcbSize,
                legalConsentChecked ? 0xFF4DA3FF : 0xFF1A2030);
            if (legalConsentChecked) g.drawString(font, "\u2713", fieldX + 1, y + 1, 0xFFFFFFFF, false);

            String lcbLang = LegalTextCache.detectLanguage();
            String prefix = tr("ui.intelligentvillagers.login.legal_consent.prefix");
            String linkPrivacy = tr("ui.intelligentvillagers.login.legal_consent.privacy");
            String midAnd1 = tr("ui.intelligentvillagers.login.legal_consent.mid_terms");
            String linkTerms = tr("ui.intelligentvillagers.login.legal_consent.terms");
            String midAnd2 = tr("ui.intelligentvillagers.login.legal_consent.mid_cookies");
            String linkCookies = tr("ui.intelligentvillagers.login.legal_consent.cookies");
            String suffix = tr("ui.intelligentvillagers.login.legal_consent.suffix");

            // Text starts to the right of the checkbox, and wrapped lines return to that same x.
            // Every fragment after the first starts on lastFragmentY, so a wrap carries over to
            // the fragments that follow.
            int textX = fieldX + lcbSize + 4;
            int textAvailable = fieldW - (lcbSize + 4);
            int curX = textX;
            int curY = y;
            curX = drawConsentFragment(g, font, prefix, curX, curY, textX, textAvailable, fieldX, 0xFFDDDDDD, null);
            int privacyStartX = curX;
            curX = drawConsentFragment(g, font, linkPrivacy, curX, lastFragmentY, textX, textAvailable, fieldX, 0xFF5DA9FF, "privacy");
            curX = drawConsentFragment(g, font, midAnd1, curX, lastFragmentY, textX, textAvailable, fieldX, 0xFFDDDDDD, null);
            curX = drawConsentFragment(g, font, linkTerms, curX, lastFragmentY, textX, textAvailable, fieldX, 0xFF5DA9FF, "terms");
            curX = drawConsentFragment(g, font, midAnd2, curX, lastFragmentY, textX, textAvailable, fieldX, 0xFFDDDDDD, null);
            curX = drawConsentFragment(g, font, linkCookies, curX, lastFragmentY, textX, textAvailable, fieldX, 0xFF5DA9FF, "cookies");
            curX = drawConsentFragment(g, font, suffix, curX, lastFragmentY, textX, textAvailable, fieldX, 0xFFDDDDDD, null);
            // Advance y past the last line we drew (suffix line).
            y = lastFragmentY + font.lineHeight + 6;
        }

        // ── Primary action button ──────────────────────────────────────
        // Directly below the last field / checkbox. Drawn dimmed until the
        // email and password are valid; in Register mode the consent box
        // must be ticked and the age must be 16+. The position is kept for
        // the click handler.
        int submitW = 140;
        int submitX = cx - submitW / 2;
        // Stored before drawing, so handleLoginClick tests exactly the rectangle drawn in this
        // frame.
        lastSubmitButtonY = y;
        // Only controls the look of the button. Clicks on a dimmed button still reach
        // doEmailLogin, which repeats the checks and reports the first one that fails.
        boolean canSubmit = isValidEmailFormat(email) && password.length() >= 8
                && (!isRegisterMode || legalConsentChecked)
                && (!isRegisterMode || liveAgeYears >= 16);
        boolean submitHover = canSubmit && mouseX >= submitX && mouseX < submitX + submitW
                && mouseY >= y && mouseY < y + btnH;
        int submitBg = canSubmit
            ? (submitHover ? 0xFF3060C0 : 0xFF1E3A6E)
            : 0xFF2A2A2A;
        int submitFg = canSubmit ? 0xFFFFFFFF : 0xFF666666;
        g.fill(submitX, y, submitX + submitW, y + btnH, submitBg);
        String btnLabel = isRegisterMode ? "Register" : "Log In";
        g.drawCenteredString(font, btnLabel, cx, y + (btnH - font.lineHeight) / 2, submitFg);
        y += btnH + 8;

        if (!statusText.isEmpty()) {
            // Text containing "success" or "Waiting" is drawn green and everything else orange, so
            // translated status messages are shown in orange.
            int col = statusText.contains("success") || statusText.contains("Waiting") ? 0xFF44FF44 : 0xFFFF8844;
            g.drawCenteredString(font, statusText, cx, y, col);
        }
    }

    /**
     * Clicks are routed in this order: the modal dialog, then widgets such as the back button,
     * then the profile or login handler depending on the session.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Welcome-PIN dialog is modal — absorbs routing so the underlying
        // login/profile layout never sees a click while it's open.
        if (showPinWelcomeDialog && button == 0) {
            boolean inYes = mouseX >= pinDialogBtnX1 && mouseX < pinDialogBtnX1 + pinDialogBtnW
                && mouseY >= pinDialogYesY && mouseY < pinDialogYesY + pinDialogBtnH;
            boolean inLater = mouseX >= pinDialogBtnX2 && mouseX < pinDialogBtnX2 + pinDialogBtnW
                && mouseY >= pinDialogLaterY && mouseY < pinDialogLaterY + pinDialogBtnH;
            if (inYes) {
                showPinWelcomeDialog = false;
                minecraft.setScreen(new PinEntryScreen(this, PinEntryScreen.Mode.SET_NEW, success -> {
                    if (success) statusText = "PIN aktiviert — Du kannst jetzt die Sitzung sperren.";
                }));
                return true;
            }
            if (inLater) {
                showPinWelcomeDialog = false;
                statusText = "PIN kannst du jederzeit im Profil einrichten.";
                return true;
            }
            return true; // swallow clicks outside buttons
        }
        if (super.mouseClicked(mouseX, mouseY, button)) return true;
        if (isLoggedIn()) {
            return handleProfileClick(mouseX, mouseY);
        }
        return handleLoginClick(mouseX, mouseY);
    }

    /**
     * Recomputes the upper part of the form layout arithmetically and uses the rectangles stored
     * by render for the birth fields, checkboxes, consent links and submit button. Each branch
     * returns on its first hit; a click on nothing clears focus and returns false so other
     * handlers can see it.
     */
    private boolean handleLoginClick(double mouseX, double mouseY) {
        Font font = minecraft.font;
        int cx = width / 2;
        // Row layout mirrors renderLoginView: browser button, hint line,
        // divider, mode toggle, email field, password field, birth date,
        // checkboxes, submit button. Keep this in lock-step with the render
        // pass above.
        int btnW = 220;
        int btnH = 22;
        int btnX = cx - btnW / 2;
        int y = 70;
        if (mouseX >= btnX && mouseX < btnX + btnW && mouseY >= y && mouseY < y + btnH) {
            statusText = "Waiting for browser login...";
            WixOAuthService.startLoginFlow((success, error) -> {
                if (success) {
                    statusText = "Login successful!";
                    LOGGER.info("[Login] OAuth login successful: {}", WixOAuthService.getUserName());
                } else {
                    statusText = error != null ? error : "Login failed";
                }
            });
            return true;
        }
        // Same sum as in render: button height, a 4 px gap, then the hint line plus 8 px.
        y += btnH + 4 + (font.lineHeight + 8); // browser btn + hint
        y += font.lineHeight + 6; // divider

        int fieldW = Math.min(240, width - 60);
        int fieldH = 16;
        int fieldX = cx - fieldW / 2;

        // The toggle hit area is centred and sized from these English strings, not from the
        // translated text drawn by render.
        String modeToggle = isRegisterMode ? "Already a member? Log In" : "New here? Register";
        int modeW = font.width(modeToggle);
        if (mouseX >= cx - modeW / 2 && mouseX < cx + modeW / 2 && mouseY >= y && mouseY < y + font.lineHeight) {
            isRegisterMode = !isRegisterMode;
            return true;
        }
        y += font.lineHeight + 6;

        y += font.lineHeight + 2; // email label
        if (mouseX >= fieldX && mouseX < fieldX + fieldW && mouseY >= y && mouseY < y + fieldH) {
            focusField = 1;
            return true;
        }
        // fieldH + 6 equals render's advance of 2 + 4 when no warning line follows the field.
        y += fieldH + 6;

        y += font.lineHeight + 2; // password label
        if (mouseX >= fieldX && mouseX < fieldX + fieldW && mouseY >= y && mouseY < y + fieldH) {
            focusField = 2;
            return true;
        }
        y += fieldH + 6;

        if (isRegisterMode) {
            // Three sub-fields: DD / MM / YYYY
            var bdDay = profileHitBoxes.get("bdDay");
            var bdMonth = profileHitBoxes.get("bdMonth");
            var bdYear = profileHitBoxes.get("bdYear");
            if (bdDay != null && mouseX >= bdDay[0] && mouseX < bdDay[2] && mouseY >= bdDay[1] && mouseY < bdDay[3]) {
                focusField = 4; return true;
            }
            if (bdMonth != null && mouseX >= bdMonth[0] && mouseX < bdMonth[2] && mouseY >= bdMonth[1] && mouseY < bdMonth[3]) {
                focusField = 5; return true;
            }
            if (bdYear != null && mouseX >= bdYear[0] && mouseX < bdYear[2] && mouseY >= bdYear[1] && mouseY < bdYear[3]) {
                focusField = 6; return true;
            }
        }

        int cbSize = 10;
        // Remember-me
        var cbRemember = profileHitBoxes.get("cbRemember");
        if (cbRemember != null && mouseX >= cbRemember[0] && mouseX < cbRemember[2] && mouseY >= cbRemember[1] && mouseY < cbRemember[3]) {
            rememberMe = !rememberMe;
            return true;
        }
        y += cbSize + 6;

        if (isRegisterMode) {
            // Join Community
            var cbCommunity = profileHitBoxes.get("cbCommunity");
            if (cbCommunity != null && mouseX >= cbCommunity[0] && mouseX < cbCommunity[2] && mouseY >= cbCommunity[1] && mouseY < cbCommunity[3]) {
                joinCommunityOpt = !joinCommunityOpt;
                return true;
            }
            // ── Consent checkbox area ────────────────────────────────────
            // Skip the community checkbox and its bullet lines; the consent
            // checkbox and links use positions recorded during render.
            y += cbSize + 2 + 4 * font.lineHeight + 7;
            y += 6; // gap before submit
            // The checkbox hit area is 8 px wider than the box itself. The links open the legal
            // screen with the document key they were recorded under.
            if (lastConsentCheckboxY >= 0) {
                int lcbSize = 10;
                // Click on the checkbox box
                if (mouseX >= fieldX && mouseX < fieldX + lcbSize + 8
                    && mouseY >= lastConsentCheckboxY && mouseY < lastConsentCheckboxY + lcbSize) {
                    legalConsentChecked = !legalConsentChecked;
                    return true;
                }
                // Click on one of the privacy / terms / cookies links
                for (var entry : legalLinkHitBoxes.entrySet()) {
                    int[] box = entry.getValue();
                    if (mouseX >= box[0] && mouseX < box[2] && mouseY >= box[1] && mouseY < box[3]) {
                        LegalTextScreen.open(this, entry.getKey());
                        return true;
                    }
                }
            }
        }

        int submitW = 140, submitX = cx - submitW / 2;
        // Falls back to the arithmetic y only before any login render has stored a position.
        int effectiveSubmitY = lastSubmitButtonY >= 0 ? lastSubmitButtonY : y;
        if (mouseX >= submitX && mouseX < submitX + submitW && mouseY >= effectiveSubmitY && mouseY < effectiveSubmitY + btnH) {
            doEmailLogin();
            return true;
        }

        focusField = 0;
        return false;
    }

    /**
     * Checks run in this order: email present, email format, password length, then in register
     * mode consent, birth date (valid, then 16 or over) and cached legal texts. The first failure
     * sets statusText, moves focus where that applies and returns before any network call.
     */
    private void doEmailLogin() {
        if (email.isEmpty()) {
            statusText = tr("ui.intelligentvillagers.login.status.email_required");
            focusField = 1;
            return;
        }
        if (!isValidEmailFormat(email)) {
            statusText = "Bitte eine gültige E-Mail-Adresse eingeben";
            focusField = 1;
            return;
        }
        if (password.length() < 8) {
            statusText = tr("ui.intelligentvillagers.login.status.password_short");
            focusField = 2;
            return;
        }
        if (isRegisterMode && !legalConsentChecked) {
            String langCheck = LegalTextCache.detectLanguage();
            statusText = tr("ui.intelligentvillagers.login.status.legal_required");
            return;
        }
        // Birth-date gate — blocks registration with an invalid date or
        // an age under 16.
        if (isRegisterMode) {
            int age = computeClientAge(birthDay, birthMonth, birthYear);
            String langAge = LegalTextCache.detectLanguage();
            if (age < 0) {
                statusText = tr("ui.intelligentvillagers.login.status.birthdate_required");
                return;
            }
            if (age < 16) {
                statusText = tr("ui.intelligentvillagers.login.status.age_16_required");
                return;
            }
            liveAgeYears = age;
        }
        // Registration needs the legal texts loaded for the current language.
        if (isRegisterMode) {
            String lang = LegalTextCache.detectLanguage();
            if (!LegalTextCache.get().hasData(lang)) {
                statusText = tr("ui.intelligentvillagers.login.status.legal_unavailable");
                return;
            }
        }
        WixLoginConfig.setEmailOnly(email, rememberMe);
        statusText = isRegisterMode
                ? tr("ui.intelligentvillagers.login.status.registering")
                : tr("ui.intelligentvillagers.login.status.logging_in");

        if (isRegisterMode) {
            // Form values are captured in final locals before the async call, so later edits
            // cannot change what the callback uses. The recorded legal version is the one cached
            // at submit time.
            final boolean wantsCommunity = joinCommunityOpt;
            final String birthDateIso = formatBirthDateIso();
            final String acceptedLang = LegalTextCache.detectLanguage();
            final int acceptedVersion = LegalTextCache.get().getGlobalVersion(acceptedLang);
            // Community consent is reset here; joining happens only through
            // joinCommunityWithConsent() below.
            WixLoginConfig.setCommunityConsent(false);
            WixGroupsApiService.register(email, password, birthDateIso,
                    wantsCommunity, acceptedLang, (success, error) -> {
                if (success) {
                    statusText = tr("ui.intelligentvillagers.login.status.registration_success");
                    // Record acceptance of the legal version shown at signup.
                    if (acceptedVersion > 0) {
                        WixGroupsApiService.postAcceptLegal(acceptedVersion, acceptedLang, ok -> {
                            if (!ok) LOGGER.warn("[Login] postAcceptLegal failed (non-fatal)");
                        });
                    }
                    // Community opt-in from the checkbox above.
                    if (wantsCommunity) {
                        // The status is overwritten twice here: first with the joining message,
                        // then with the community result when its callback runs.
                        statusText = tr("ui.intelligentvillagers.login.status.joining_community");
                        WixGroupsApiService.joinCommunityWithConsent(communityOk -> {
                            statusText = communityOk
                                    ? tr("ui.intelligentvillagers.login.status.community_welcome")
                                    : tr("ui.intelligentvillagers.login.status.community_pending");
                        });
                    }
                } else {
                    statusText = error != null
                            ? error : tr("ui.intelligentvillagers.login.status.registration_failed");
                }
            });
        } else {
            // The password field is cleared before the request, so a failed login means retyping
            // it. Only the local copy is handed to the service.
            String pwSnapshot = password;
            password = "";
            WixGroupsApiService.login(email, pwSnapshot, (success, error) -> {
                statusText = success ? tr("ui.intelligentvillagers.login.status.login_success")
                        : (error != null ? error : tr("ui.intelligentvillagers.login.status.login_failed"));
            });
            pwSnapshot = null;
        }
    }

    /**
     * Half-open test on x1, y1, x2, y2. Keys that are absent, such as buttons not drawn this
     * frame, never match.
     */
    private boolean hitBox(String key, double mouseX, double mouseY) {
        int[] box = profileHitBoxes.get(key);
        if (box == null) return false;
        return mouseX >= box[0] && mouseX < box[2] && mouseY >= box[1] && mouseY < box[3];
    }

    /**
     * The polls panel is tested first, then the profile keys in a fixed order; the first match
     * acts and returns true.
     */
    private boolean handleProfileClick(double mouseX, double mouseY) {
        // Polls panel gets first pick of any click.
        if (handlePollsClick(mouseX, mouseY)) return true;

        // Logs out of both services, resets the form state, drops stale rectangles and re-runs
        // init, so the next render shows the login view.
        if (hitBox("logout", mouseX, mouseY)) {
            WixOAuthService.logout();
            WixGroupsApiService.logout();
            statusText = "Logged out";
            showEmailForm = false;
            focusField = 0;
            isRegisterMode = false;
            profileHitBoxes.clear();
            clearWidgets();
            init();
            return true;
        }

        if (hitBox("manage", mouseX, mouseY)) {
            minecraft.setScreen(new ServerManagerScreen(this));
            return true;
        }

        // PIN actions
        if (hitBox("pinEnable", mouseX, mouseY)) {
            minecraft.setScreen(new PinEntryScreen(this, PinEntryScreen.Mode.SET_NEW, success -> {
                if (success) statusText = "PIN aktiviert — Du kannst jetzt die Sitzung sperren.";
            }));
            return true;
        }
        // Locks the session, rebuilds the screen, then opens the unlock screen. Only a successful
        // unlock rebuilds the screen again.
        if (hitBox("pinLock", mouseX, mouseY)) {
            WixGroupsApiService.lockSession();
            statusText = "Sitzung gesperrt. PIN eingeben zum Entsperren.";
            showEmailForm = false;
            profileHitBoxes.clear();
            clearWidgets();
            init();
            minecraft.setScreen(new PinEntryScreen(this, PinEntryScreen.Mode.UNLOCK, success -> {
                if (success) { statusText = "Entsperrt."; clearWidgets(); init(); }
            }));
            return true;
        }
        // The first click only records the time. A second click within 5000 ms clears the PIN and
        // resets the timer to 0, and any later click starts a new window.
        if (hitBox("pinDisable", mouseX, mouseY)) {
            long now = System.currentTimeMillis();
            if (pinRemoveArmedAt > 0 && (now - pinRemoveArmedAt) <= PIN_REMOVE_ARMED_MS) {
                boolean ok = WixLoginConfig.clearSessionPinWhileLoggedIn(
                    WixGroupsApiService.isLoggedIn());
                pinRemoveArmedAt = 0;
                statusText = ok ? "PIN-Schutz entfernt." : "PIN-Entfernen fehlgeschlagen.";
                clearWidgets();
                init();
            } else {
                pinRemoveArmedAt = now;
                statusText = "Erneut klicken zum Bestätigen (5s).";
            }
            return true;
        }

        // Opens the project website through OptionalMcefBrowser.openExternalAndMinimize instead of
        // opening an in-game screen.
        if (hitBox("website", mouseX, mouseY)) {
            OptionalMcefBrowser.openExternalAndMinimize(URI.create("https://www.villagehub.example"));
            return true;
        }

        // Legal reference links — open the shared LegalTextScreen for
        // the respective document.
        if (hitBox("legal_privacy", mouseX, mouseY)) {
            LegalTextScreen.open(this, "privacy");
            return true;
        }
        if (hitBox("legal_terms", mouseX, mouseY)) {
            LegalTextScreen.open(this, "terms");
            return true;
        }
        if (hitBox("legal_cookies", mouseX, mouseY)) {
            LegalTextScreen.open(this, "cookies");
            return true;
        }

        if (hitBox("banUnban", mouseX, mouseY)) {
            minecraft.setScreen(new UnbanApplicationScreen(this));
            return true;
        }
        if (hitBox("groupsVisibility", mouseX, mouseY)) {
            minecraft.setScreen(new ProfileVisibilityScreen(this, null));
            return true;
        }
        if (hitBox("dmInbox", mouseX, mouseY)) {
            minecraft.setScreen(new PrivateMessagingScreen(this, null));
            return true;
        }
        if (hitBox("featureSubmit", mouseX, mouseY)) {
            minecraft.setScreen(new FeatureRequestSubmitScreen(this));
            return true;
        }
        if (hitBox("bugReport", mouseX, mouseY)) {
            minecraft.setScreen(new BugReportScreen(this));
            return true;
        }
        if (hitBox("deleteAccount", mouseX, mouseY)) {
            minecraft.setScreen(new DeleteAccountScreen(this));
            return true;
        }
        if (hitBox("imageStudio", mouseX, mouseY)) {
            minecraft.setScreen(new ProfileImageStudioScreen(this));
            return true;
        }
        if (hitBox("audioDevices", mouseX, mouseY)) {
            minecraft.setScreen(new VoiceSettingsScreen(this));
            return true;
        }
        if (hitBox("aiSetup", mouseX, mouseY)) {
            minecraft.setScreen(new UnifiedAISetupScreen(this));
            return true;
        }
        if (hitBox("creatorCard", mouseX, mouseY)) {
            if (cachedCreatorIsApproved) {
                minecraft.setScreen(new CreatorPanelScreen(this));
            } else {
                minecraft.setScreen(new CreatorApplicationScreen(this));
            }
            return true;
        }
        // Both the cached flag and the key are tested; the key is only registered while the admin
        // card is drawn.
        if (cachedAmIAdmin && hitBox("adminDashboard", mouseX, mouseY)) {
            minecraft.setScreen(new AdminDashboardScreen(this));
            return true;
        }
        if (hitBox("texturepacks", mouseX, mouseY)) {
            minecraft.setScreen(new TexturepackLibraryScreen(this));
            return true;
        }

        return false;
    }

    /**
     * Key codes are GLFW values: 256 Escape, 259 Backspace, 258 Tab, 257 Enter. Escape returns to
     * the parent in both views. The other keys only apply while logged out with a field focused.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256) { minecraft.setScreen(parent); return true; }

        if (focusField > 0 && !isLoggedIn()) {
            if (keyCode == 259) {
                if (focusField == 1 && !email.isEmpty()) email = email.substring(0, email.length() - 1);
                if (focusField == 2 && !password.isEmpty()) password = password.substring(0, password.length() - 1);
                if (focusField == 4 && !birthDay.isEmpty()) birthDay = birthDay.substring(0, birthDay.length() - 1);
                if (focusField == 5 && !birthMonth.isEmpty()) birthMonth = birthMonth.substring(0, birthMonth.length() - 1);
                if (focusField == 6 && !birthYear.isEmpty()) birthYear = birthYear.substring(0, birthYear.length() - 1);
                return true;
            }
            // In register mode Tab cycles 1→2→4→5→6→1. Otherwise it switches from email to
            // password and sends any other focus back to email.
            if (keyCode == 258) {
                if (isRegisterMode) {
                    if (focusField == 1) focusField = 2;
                    else if (focusField == 2) focusField = 4;
                    else if (focusField == 4) focusField = 5;
                    else if (focusField == 5) focusField = 6;
                    else focusField = 1;
                } else {
                    focusField = focusField == 1 ? 2 : 1;
                }
                return true;
            }
            if (keyCode == 257) {
                doEmailLogin();
                return true;
            }
        }

        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Email and password accept any non-control character. Birth fields accept only ASCII digits,
     * up to 2, 2 and 4 characters. Any printable key is consumed while a field is focused, even
     * when it was rejected.
     */
    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (focusField > 0 && !isLoggedIn() && !Character.isISOControl(codePoint)) {
            if (focusField == 1) email += codePoint;
            if (focusField == 2) password += codePoint;
            if (focusField == 4 && codePoint >= '0' && codePoint <= '9' && birthDay.length() < 2) birthDay += codePoint;
            if (focusField == 5 && codePoint >= '0' && codePoint <= '9' && birthMonth.length() < 2) birthMonth += codePoint;
            if (focusField == 6 && codePoint >= '0' && codePoint <= '9' && birthYear.length() < 4) birthYear += codePoint;
            return true;
        }
        return super.charTyped(codePoint, modifiers);
    }


    // ════════════════ Votes / Features / Archive Panel ═════════════════
    // Logged-in-only panel with server polls, feature ideas and the
    // feature archive.

    private void loadPollsPanelData() {
        // Fetches boost applications, then feature requests sorted by "top", then the archive,
        // each inside the previous callback so the three never overlap. pollsLoading is cleared
        // only in the innermost callback. The status shows an error when either of the first two
        // fetches returned one, and the empty message when all three lists are empty.
        if (pollsLoading) return;
        pollsLoading = true;
        pollsInitialLoaded = true;
        pollsStatus = Component.translatable("ui.intelligentvillagers.login.polls.loading").getString();
        WixGroupsApiService.fetchOpenBoostApplications((apps, err1) -> {
            if (apps != null) pollsBoostApps = apps;
            WixGroupsApiService.fetchOpenFeatureRequests("top", (feats, err2) -> {
                if (feats != null) pollsFeatures = feats;
                WixGroupsApiService.fetchFeatureArchive((arch, err3) -> {
                    if (arch != null) pollsArchive = arch;
                    pollsLoading = false;
                    if (err1 == null && err2 == null) {
                        pollsStatus = (pollsBoostApps.isEmpty() && pollsFeatures.isEmpty() && pollsArchive.isEmpty())
                            ? Component.translatable("ui.intelligentvillagers.login.polls.empty_open").getString()
                            : "";
                    } else {
                        pollsStatus = Component.translatable("ui.intelligentvillagers.login.polls.load_error").getString();
                    }
                });
            });
        });
    }

    /**
     * Each scroll step moves 30 px per unit of dy; dy = -1 scrolls down by 30. The left polls
     * column takes scroll for x in 8..8+leftW, and the archive column only in two-column mode;
     * everything else scrolls the profile column.
     */
    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        if (isLoggedIn()) {
            // The polls columns eat scroll when the cursor is over them;
            // everything else scrolls the profile column.
            int totalW = pollsPanelTotalWidth();
            int leftW = pollsLeftColWidth();
            int rightStartX = 8 + leftW + 8;
            if (totalW > 0 && mx >= 8 && mx <= 8 + leftW) {
                pollsScrollY -= (int) (dy * 30);
                if (pollsScrollY < 0) pollsScrollY = 0;
                return true;
            }
            if (pollsShowTwoCols() && mx >= rightStartX && mx <= 8 + totalW) {
                pollsArchiveScrollY -= (int) (dy * 30);
                if (pollsArchiveScrollY < 0) pollsArchiveScrollY = 0;
                return true;
            }
            profileScrollY -= (int) (dy * 30);
            profileScrollY = Math.max(0, Math.min(profileScrollY, profileMaxScrollY));
            return true;
        }
        return super.mouseScrolled(mx, my, dx, dy);
    }

    // ════════════════ Polls-panel adaptive width ════════════════
    //
    // The panel width steps down with the window: 548 or 448 px (two
    // columns: active votes + archive), 280 px, or a single column of at
    // least 180 px. The profile column always starts 16 px past the panel.

    /** Total panel width, excluding the 8-px left margin. Returns 0
     *  when the window is too narrow to fit a polls panel + 220-px
     *  profile column at all — caller should skip drawing in that
     *  case rather than squeeze into the same column. */
    private int pollsPanelTotalWidth() {
        // Leaves at least 220 px for the profile plus 30 px of margins, then picks the largest
        // step that fits. Examples: width 800 gives 550, so 548; width 700 gives 450, so 448;
        // width 600 gives 350, so 280; width 450 gives 200; width 420 gives 170, so 0 and no
        // panel.
        final int minProfileZone = 220;
        int maxPollsW = width - minProfileZone - 30; // 8 left + 16 gap + 6 right
        if (maxPollsW < 180) return 0;
        int twoColFull = 540 + 8; // 548
        int twoColSmall = 440 + 8; // 448
        if (maxPollsW >= twoColFull) return twoColFull;
        if (maxPollsW >= twoColSmall) return twoColSmall;
        if (maxPollsW >= 280) return 280;
        return Math.max(180, maxPollsW);
    }

    /** True when the polls panel shows active votes and the archive as two
     *  side-by-side columns. */
    private boolean pollsShowTwoCols() {
        // More than 280 means the panel is 448 or 548 wide, the only widths that carry an archive
        // column.
        return pollsPanelTotalWidth() > 280;
    }

    /** Width of the left portion of the polls panel that holds boost
     *  applications + feature requests.  In two-column mode this is
     *  half of the panel minus the gap; in single-column mode it equals
     *  the full panel width. */
    private int pollsLeftColWidth() {
        // Example: 548 gives (548 - 8) / 2 = 270 and 448 gives 220. Widths of 280 or less return
        // the whole width.
        int total = pollsPanelTotalWidth();
        return total > 280 ? (total - 8) / 2 : total;
    }

    /** Where the polls panel ends in X — used to position the profile
     *  column so it never sits under the polls panel. */
    private int pollsPanelEndX() {
        int total = pollsPanelTotalWidth();
        return total > 0 ? 8 + total : 0;
    }

    /** Profile column center X. Pushes the column past the polls panel
     *  + 16-px gap when the panel is on screen, otherwise starts 20 px
     *  from the left edge. */
    private int profileColumnCenterX() {
        // Example: width 800 puts the panel end at 556, so the zone runs from 572 to max(772, 780)
        // = 780 and the centre is 676.
        int pollsEnd = pollsPanelEndX();
        int zoneStart = (pollsEnd > 0) ? (pollsEnd + 16) : 20;
        int zoneEnd = Math.max(zoneStart + 200, width - 20);
        return (zoneStart + zoneEnd) / 2;
    }

    /** Available width for the profile column, in pixels, between 220
     *  and 400. */
    private int profileColumnMaxCardW() {
        // Example: width 800 gives a 208 px zone. 208 - 8 = 200 is raised to the 220 minimum, so
        // the cards stretch 6 px past each side of the zone.
        int pollsEnd = pollsPanelEndX();
        int zoneStart = (pollsEnd > 0) ? (pollsEnd + 16) : 20;
        int zoneEnd = Math.max(zoneStart + 200, width - 20);
        int zoneW = zoneEnd - zoneStart;
        // Reserve a small inset so content doesn't kiss the edges.
        return Math.min(400, Math.max(220, zoneW - 8));
    }

    /**
     * Draws nothing when logged out, when no width fits or when the panel would be under 120 px
     * tall. Otherwise it draws the left column, plus the archive column in two-column mode. While
     * loading, only headers and loading text are shown, and the hit-box map stays empty.
     */
    private void drawPollsPanel(GuiGraphics g, int mouseX, int mouseY) {
        if (!isLoggedIn()) return;
        pollsHitBoxes.clear();
        int totalW = pollsPanelTotalWidth();
        if (totalW <= 0) {
            // Window too narrow to fit a polls panel next to the profile
            // column. Skip the panel entirely.
            return;
        }
        int leftW = pollsLeftColWidth();
        int panelX = 8;
        int panelY = 50;
        int panelH = height - 80;
        if (panelH < 120) return;

        boolean twoCol = pollsShowTwoCols();
        int rightX = panelX + leftW + 8;
        int rightW = totalW - leftW - 8;

        // Left shadow + background (always)
        g.fill(panelX + 2, panelY + 2, panelX + leftW + 2, panelY + panelH + 2, 0x80000000);
        g.fill(panelX, panelY, panelX + leftW, panelY + panelH, 0xFF12151E);
        g.fill(panelX, panelY, panelX + leftW, panelY + 3, 0xFF5090FF);
        g.fill(panelX, panelY + panelH - 1, panelX + leftW, panelY + panelH, 0xFF08101C);

        Font font = minecraft.font;
        g.drawString(font, Component.translatable("ui.intelligentvillagers.login.votes.header"), panelX + 10, panelY + 8, 0xFFFFFFFF, false);
        String subLabel = pollsBoostApps.size() + " Server  ·  " + pollsFeatures.size() + " Features";
        g.drawString(font, subLabel, panelX + leftW - font.width(subLabel) - 10, panelY + 9, 0xFF8A94B0, false);

        // Right shadow + background (only in two-column mode)
        if (twoCol) {
            g.fill(rightX + 2, panelY + 2, rightX + rightW + 2, panelY + panelH + 2, 0x80000000);
            g.fill(rightX, panelY, rightX + rightW, panelY + panelH, 0xFF12151E);
            g.fill(rightX, panelY, rightX + rightW, panelY + 3, 0xFFB07AFF);
            g.fill(rightX, panelY + panelH - 1, rightX + rightW, panelY + panelH, 0xFF08101C);

            g.drawString(font, Component.translatable("ui.intelligentvillagers.login.votes.history_header"),
                rightX + 10, panelY + 8, 0xFFFFFFFF, false);
            String archSub = pollsArchive.size() + " Einträge";
            g.drawString(font, archSub, rightX + rightW - font.width(archSub) - 10, panelY + 9, 0xFF8A94B0, false);
        }

        if (pollsLoading) {
            g.drawCenteredString(font, Component.translatable("ui.intelligentvillagers.login.votes.loading"),
                panelX + leftW / 2, panelY + 34, 0xFFBBBBBB);
            if (twoCol) {
                g.drawCenteredString(font, Component.translatable("ui.intelligentvillagers.login.votes.loading"),
                    rightX + rightW / 2, panelY + 34, 0xFFBBBBBB);
            }
            return;
        }

        // Clamp both scroll offsets to the estimated content heights.
        int contentAreaH = panelH - 38;
        // Each offset may go at most 20 px past the content end. Example: three boost apps and two
        // features estimate 218 + 128 = 346 px. With panelH 400 the content area is 362, so the
        // maximum is max(0, 346 - 362 + 20) = 4.
        int activeContentH = estimateActiveVotesHeight();
        int archiveContentH = estimateArchiveHeight();
        pollsScrollY = Math.max(0, Math.min(pollsScrollY, Math.max(0, activeContentH - contentAreaH + 20)));
        pollsArchiveScrollY = Math.max(0, Math.min(pollsArchiveScrollY, Math.max(0, archiveContentH - contentAreaH + 20)));

        // Left column: Server Polls + Feature Ideas (active votes) — scissored to left column.
        // In single-column mode it also draws the feature-history button.
        g.enableScissor(panelX, 74, panelX + leftW, panelY + panelH - 2);
        // The scissor starts at y 74, below the column header, so scrolled cards slide under that
        // header line.
        drawActiveVotesColumn(g, panelX, panelY, leftW, panelH, mouseX, mouseY);
        g.disableScissor();

        // Right column (only when window is wide enough): Archive list + filter button
        if (twoCol) {
            g.enableScissor(rightX, 74, rightX + rightW, panelY + panelH - 2);
            drawArchiveColumn(g, rightX, panelY, rightW, panelH, mouseX, mouseY);
            g.disableScissor();
        }
    }

    /**
     * Strides match the drawing below: section header 14, each boost card 62 + 4 and each feature
     * card 50 + 4, plus 6 after a section.
     */
    private int estimateActiveVotesHeight() {
        int h = 0;
        if (!pollsBoostApps.isEmpty()) h += 14 + pollsBoostApps.size() * 66 + 6;
        if (!pollsFeatures.isEmpty()) h += 14 + pollsFeatures.size() * 54 + 6;
        return h;
    }

    private int estimateArchiveHeight() {
        return pollsArchive.size() * 50;
    }

    /**
     * When both lists are empty, it shows the status or the fallback text plus two hint lines.
     * Otherwise it draws the server-poll and feature sections from the scrolled y, skipping cards
     * entirely outside contentTop..contentBottom.
     */
    private void drawActiveVotesColumn(GuiGraphics g, int panelX, int panelY, int panelW, int panelH, int mouseX, int mouseY) {
        Font font = minecraft.font;
        boolean twoCol = pollsPanelTotalWidth() > 280;
        if (pollsBoostApps.isEmpty() && pollsFeatures.isEmpty()) {
            g.drawCenteredString(font, pollsStatus.isEmpty()
                ? Component.translatable("ui.intelligentvillagers.login.polls.empty_fallback").getString()
                : pollsStatus, panelX + panelW / 2, panelY + 40, 0xFF8A94B0);
            g.drawCenteredString(font, Component.translatable("ui.intelligentvillagers.login.votes.empty_line1"),
                panelX + panelW / 2, panelY + 54, 0xFF6B7B8D);
            g.drawCenteredString(font, Component.translatable("ui.intelligentvillagers.login.votes.empty_line2"),
                panelX + panelW / 2, panelY + 64, 0xFF6B7B8D);
            // Single-column mode: the archive column is hidden, so put the
            // feature-history button at the bottom of this panel.
            if (!twoCol) drawNarrowHistoryFooter(g, panelX, panelY, panelW, panelH, mouseX, mouseY);
            return;
        }

        int contentTop = panelY + 28;
        // In single-column mode 30 px at the bottom are kept for the history footer button.
        int contentBottom = panelY + panelH - (twoCol ? 10 : 30);
        int y = contentTop - pollsScrollY;

        // ── Server Polls ──
        if (!pollsBoostApps.isEmpty()) {
            if (y >= contentTop - 12 && y <= contentBottom) {
                g.drawString(font, Component.translatable("ui.intelligentvillagers.login.votes.section.server_polls"),
                    panelX + 10, y, 0xFFFFCC66, false);
            }
            y += 14;
            for (GroupData.BoostApplicationView app : pollsBoostApps) {
                int cardH = 62;
                // Cards partly inside the range are still drawn and registered; the scissor set by
                // the caller trims what overlaps the edge.
                if (y + cardH >= contentTop && y <= contentBottom) {
                    drawBoostCard(g, panelX + 6, y, panelW - 12, cardH, app, mouseX, mouseY);
                }
                y += cardH + 4;
            }
            y += 6;
        }

        // ── Feature Ideas ──
        if (!pollsFeatures.isEmpty()) {
            if (y >= contentTop - 12 && y <= contentBottom) {
                g.drawString(font, Component.translatable("ui.intelligentvillagers.login.votes.section.feature_ideas"),
                    panelX + 10, y, 0xFFB07AFF, false);
            }
            y += 14;
            for (GroupData.FeatureRequestView f : pollsFeatures) {
                int cardH = 50;
                if (y + cardH >= contentTop && y <= contentBottom) {
                    drawFeatureCard(g, panelX + 6, y, panelW - 12, cardH, f, mouseX, mouseY);
                }
                y += cardH + 4;
            }
        }

        // Single-column mode: archive isn't rendered, so put the "→ Feature-Historie"
        // button here at the bottom of the polls panel instead.
        if (!twoCol) drawNarrowHistoryFooter(g, panelX, panelY, panelW, panelH, mouseX, mouseY);
    }

    /**
     * Full-width feature-history button at the bottom of the polls panel
     * in single-column mode, with the polls status line above it.
     */
    private void drawNarrowHistoryFooter(GuiGraphics g, int panelX, int panelY, int panelW, int panelH, int mouseX, int mouseY) {
        // Same footer geometry as the archive column and the same "featureHistory" key. Only one
        // of the two runs per frame, depending on twoCol. The box is stored as x, y, width,
        // height.
        Font font = minecraft.font;
        int footerBtnW = panelW - 20;
        int footerBtnH = 20;
        int footerBtnX = panelX + 10;
        int footerBtnY = panelY + panelH - footerBtnH - 6;
        boolean fHov = mouseX >= footerBtnX && mouseX <= footerBtnX + footerBtnW
            && mouseY >= footerBtnY && mouseY <= footerBtnY + footerBtnH;
        g.fill(footerBtnX, footerBtnY, footerBtnX + footerBtnW, footerBtnY + footerBtnH,
            fHov ? 0xFF3F2A5F : 0xFF1F1830);
        g.fill(footerBtnX, footerBtnY, footerBtnX + footerBtnW, footerBtnY + 1, 0xFFB07AFF);
        String lbl = "📜 Feature-Historie";
        g.drawString(font, lbl, footerBtnX + (footerBtnW - font.width(lbl)) / 2, footerBtnY + 6, 0xFFFFFFFF, false);
        // Hit box as x, y, width, height.
        pollsHitBoxes.put("featureHistory", new int[]{footerBtnX, footerBtnY, footerBtnW, footerBtnH});

        // Status line (if any) sits above the button.
        if (!pollsStatus.isEmpty()) {
            g.drawCenteredString(font, pollsStatus, panelX + panelW / 2, footerBtnY - 10, 0xFFFFCC66);
        }
    }

    /**
     * Lists archive cards from the scrolled y, or four hint lines when the archive is empty. The
     * footer button that opens the full history list is always drawn below.
     */
    private void drawArchiveColumn(GuiGraphics g, int panelX, int panelY, int panelW, int panelH, int mouseX, int mouseY) {
        Font font = minecraft.font;
        int contentTop = panelY + 28;
        int contentBottom = panelY + panelH - 30;

        if (pollsArchive.isEmpty()) {
            g.drawCenteredString(font, Component.translatable("ui.intelligentvillagers.login.history.empty_line1"),
                panelX + panelW / 2, panelY + 44, 0xFF8A94B0);
            g.drawCenteredString(font, Component.translatable("ui.intelligentvillagers.login.history.empty_line2"),
                panelX + panelW / 2, panelY + 58, 0xFF6B7B8D);
            g.drawCenteredString(font, Component.translatable("ui.intelligentvillagers.login.history.empty_line3"),
                panelX + panelW / 2, panelY + 68, 0xFF6B7B8D);
            g.drawCenteredString(font, Component.translatable("ui.intelligentvillagers.login.history.empty_line4"),
                panelX + panelW / 2, panelY + 78, 0xFF6B7B8D);
        } else {
            int y = contentTop - pollsArchiveScrollY;
            for (GroupData.FeatureArchiveEntry e : pollsArchive) {
                int cardH = 42;
                if (y + cardH >= contentTop && y <= contentBottom) {
                    drawArchiveCard(g, panelX + 6, y, panelW - 12, cardH, e, mouseX, mouseY);
                }
                y += cardH + 4;
            }
        }

        // Footer button: opens FeatureHistoryListScreen
        int footerBtnW = panelW - 20;
        int footerBtnH = 20;
        int footerBtnX = panelX + 10;
        int footerBtnY = panelY + panelH - footerBtnH - 6;
        boolean fHov = mouseX >= footerBtnX && mouseX <= footerBtnX + footerBtnW
            && mouseY >= footerBtnY && mouseY <= footerBtnY + footerBtnH;
        g.fill(footerBtnX, footerBtnY, footerBtnX + footerBtnW, footerBtnY + footerBtnH,
            fHov ? 0xFF3F2A5F : 0xFF1F1830);
        g.fill(footerBtnX, footerBtnY, footerBtnX + footerBtnW, footerBtnY + 1, 0xFFB07AFF);
        String lbl = "Alle ansehen + Filter →";
        g.drawString(font, lbl, footerBtnX + (footerBtnW - font.width(lbl)) / 2, footerBtnY + 6, 0xFFFFFFFF, false);
        pollsHitBoxes.put("featureHistory", new int[]{footerBtnX, footerBtnY, footerBtnW, footerBtnH});
    }

    /**
     * Draws a card with a status-coloured bar and pill, a clipped title, category and counts, and
     * the first 10 characters of the completion date, or of the submit date when there is no
     * completion date. The whole card is registered under "archive:" plus the request id and opens
     * the detail screen.
     */
    private void drawArchiveCard(GuiGraphics g, int x, int y, int w, int h, GroupData.FeatureArchiveEntry e, int mouseX, int mouseY) {
        Font font = minecraft.font;
        boolean hov = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        int bg = hov ? 0xFF1A2842 : 0xFF1A2433;
        g.fill(x, y, x + w, y + h, bg);

        int accent = archiveStatusColor(e.status());
        g.fill(x, y, x + 3, y + h, accent);

        // Status pill
        String pill = archiveStatusLabel(e.status());
        int pw = font.width(pill) + 8;
        g.fill(x + w - pw - 4, y + 4, x + w - 4, y + 14, accent);
        g.drawString(font, pill, x + w - pw, y + 6, 0xFF000000, false);

        // Title
        String title = e.title() == null ? "(ohne Titel)" : e.title();
        int titleMaxW = w - pw - 20;
        if (font.width(title) > titleMaxW) title = font.plainSubstrByWidth(title, titleMaxW);
        g.drawString(font, title, x + 8, y + 6, 0xFFFFFFFF, false);

        // Category + vote count
        String sub = (e.category() == null ? "" : e.category())
            + "  ·  ▲ " + e.voteCountUp()
            + (e.revoteCount() > 0 ? "  ·  ⟳×" + e.revoteCount() : "");
        g.drawString(font, sub, x + 8, y + 18, 0xFF8A94B0, false);

        // Date (completed_at preferred, fallback submitted_at)
        String date = (e.completedAt() != null && !e.completedAt().isEmpty()) ? e.completedAt() : e.submittedAt();
        // Dates shorter than 10 characters are left out rather than cut.
        if (date != null && date.length() >= 10) {
            g.drawString(font, date.substring(0, 10), x + 8, y + 30, 0xFF6B7B8D, false);
        }

        pollsHitBoxes.put("archive:" + e.requestId(), new int[]{x, y, w, h});
    }

    /**
     * Maps the known status strings to colours; null and unknown values share the grey.
     */
    private static int archiveStatusColor(String status) {
        if (status == null) return 0xFF8A94B0;
        return switch (status) {
            case "completed" -> 0xFF2ECC71;
            case "in_progress" -> 0xFFF39C12;
            case "planned" -> 0xFF5090FF;
            case "declined" -> 0xFFE74C3C;
            case "duplicate" -> 0xFFB07AFF;
            case "reviewing" -> 0xFF9B59B6;
            default -> 0xFF8A94B0;
        };
    }

    /**
     * Maps the known status strings to short labels; unknown values are shown upper-cased, and
     * null shows "?".
     */
    private static String archiveStatusLabel(String status) {
        if (status == null) return "?";
        return switch (status) {
            case "completed" -> "FERTIG";
            case "in_progress" -> "BAUT";
            case "planned" -> "PLAN";
            case "declined" -> "ABGL.";
            case "duplicate" -> "DUPL.";
            case "reviewing" -> "PRÜFG";
            default -> status.toUpperCase();
        };
    }

    /**
     * Draws the server name, author and a shortened concept, plus yes/no buttons showing their
     * counts. The user's own vote colours its button regardless of hover. Each button is
     * registered under "boostUp:" or "boostDown:" plus the application id.
     */
    private void drawBoostCard(GuiGraphics g, int x, int y, int w, int h, GroupData.BoostApplicationView app, int mouseX, int mouseY) {
        Font font = minecraft.font;
        g.fill(x, y, x + w, y + h, 0xFF1A2433);
        g.fill(x, y, x + w, y + 2, 0xFF5090FF);

        String name = app.serverName() == null ? "?" : app.serverName();
        if (font.width(name) > w - 16) name = font.plainSubstrByWidth(name, w - 16);
        g.drawString(font, name, x + 6, y + 6, 0xFFFFFFFF, false);
        String by = "von " + (app.memberName() == null ? "?" : app.memberName());
        g.drawString(font, by, x + 6, y + 18, 0xFF8A94B0, false);

        String concept = app.serverConcept() == null ? "" : app.serverConcept().replaceAll("\\s+", " ");
        // Whitespace is collapsed first, then text longer than 44 characters is cut to 43 plus an
        // ellipsis.
        if (concept.length() > 44) concept = concept.substring(0, 43) + "…";
        g.drawString(font, concept, x + 6, y + 30, 0xFFAEB8D4, false);

        int btnH = 18;
        int btnY = y + h - btnH - 4;
        int btnW = 56;
        int upX = x + 6;
        int downX = upX + btnW + 4;

        String myVote = app.myVote() == null ? "" : app.myVote();
        boolean hovUp = mouseX >= upX && mouseX <= upX + btnW && mouseY >= btnY && mouseY <= btnY + btnH;
        boolean hovDown = mouseX >= downX && mouseX <= downX + btnW && mouseY >= btnY && mouseY <= btnY + btnH;

        int upBg = "up".equals(myVote) ? 0xFF2E8B57 : (hovUp ? 0xFF2A4078 : 0xFF1F2B3F);
        int downBg = "down".equals(myVote) ? 0xFFB04A4A : (hovDown ? 0xFF402A2A : 0xFF2B1F1F);
        g.fill(upX, btnY, upX + btnW, btnY + btnH, upBg);
        g.fill(downX, btnY, downX + btnW, btnY + btnH, downBg);

        String upLabel = "✓ JA  " + app.voteCountUp();
        String downLabel = "✗ NEIN  " + app.voteCountDown();
        g.drawString(font, upLabel, upX + (btnW - font.width(upLabel)) / 2, btnY + 5, 0xFFFFFFFF, false);
        g.drawString(font, downLabel, downX + (btnW - font.width(downLabel)) / 2, btnY + 5, 0xFFFFFFFF, false);

        pollsHitBoxes.put("boostUp:" + app.applicationId(), new int[]{upX, btnY, btnW, btnH});
        pollsHitBoxes.put("boostDown:" + app.applicationId(), new int[]{downX, btnY, btnW, btnH});
    }

    /**
     * Draws the title, category/status, a shortened description and a vote button at the right.
     * The button is keyed "feature:" and the rest of the card "featureDetail:" plus the request
     * id.
     */
    private void drawFeatureCard(GuiGraphics g, int x, int y, int w, int h, GroupData.FeatureRequestView f, int mouseX, int mouseY) {
        Font font = minecraft.font;
        g.fill(x, y, x + w, y + h, 0xFF1A2433);
        g.fill(x, y, x + w, y + 2, 0xFFB07AFF);

        String title = f.title() == null ? "?" : f.title();
        if (font.width(title) > w - 70) title = font.plainSubstrByWidth(title, w - 70);
        g.drawString(font, title, x + 6, y + 6, 0xFFFFFFFF, false);

        String meta = f.category() + "  ·  " + f.status();
        g.drawString(font, meta, x + 6, y + 20, 0xFF8A94B0, false);

        String desc = f.description() == null ? "" : f.description().replaceAll("\\s+", " ");
        if (desc.length() > 40) desc = desc.substring(0, 39) + "…";
        g.drawString(font, desc, x + 6, y + 32, 0xFFAEB8D4, false);

        int voteW = 54, voteH = 22;
        int voteX = x + w - voteW - 6;
        int voteY = y + 14;
        boolean hov = mouseX >= voteX && mouseX <= voteX + voteW && mouseY >= voteY && mouseY <= voteY + voteH;
        int bg = f.myVoted() ? 0xFF2E8B57 : (hov ? 0xFF2A4078 : 0xFF1F2B3F);
        g.fill(voteX, voteY, voteX + voteW, voteY + voteH, bg);
        String label = (f.myVoted() ? "✓ " : "▲ ") + f.voteCountUp();
        g.drawString(font, label, voteX + (voteW - font.width(label)) / 2, voteY + 7, 0xFFFFFFFF, false);

        // The detail box ends at x + w - voteW - 10 and the vote box starts at x + w - voteW - 6,
        // leaving a 4 px gap, so one click cannot fall in both boxes.
        pollsHitBoxes.put("feature:" + f.requestId(), new int[]{voteX, voteY, voteW, voteH});
        // Also make the card body clickable for the detail screen
        pollsHitBoxes.put("featureDetail:" + f.requestId(), new int[]{x, y, w - voteW - 10, h});
    }

    /**
     * Tests each stored box as x, y, width, height with inclusive edges and acts on the first
     * match by key prefix; any match returns true. Archive and feature-detail keys both open
     * FeatureDetailScreen with the extracted id.
     */
    private boolean handlePollsClick(double mouseX, double mouseY) {
        for (var e : pollsHitBoxes.entrySet()) {
            int[] box = e.getValue();
            if (mouseX >= box[0] && mouseX <= box[0] + box[2]
                && mouseY >= box[1] && mouseY <= box[1] + box[3]) {
                String key = e.getKey();
                if (key.startsWith("boostUp:"))     castBoostVote(key.substring("boostUp:".length()), "up");
                else if (key.startsWith("boostDown:")) castBoostVote(key.substring("boostDown:".length()), "down");
                else if (key.startsWith("featureDetail:")) {
                    String id = key.substring("featureDetail:".length());
                    minecraft.setScreen(new FeatureDetailScreen(this, id, false));
                }
                else if (key.startsWith("archive:")) {
                    String id = key.substring("archive:".length());
                    minecraft.setScreen(new FeatureDetailScreen(this, id, false));
                }
                else if (key.startsWith("feature:"))     castFeatureVote(key.substring("feature:".length()));
                else if ("featureHistory".equals(key)) minecraft.setScreen(new FeatureHistoryListScreen(this));
                return true;
            }
        }
        return false;
    }

    /**
     * Shows a sending message, then an error message or "saved". After a success it reloads the
     * panel so the counts and highlighted vote come from the server; that reload is skipped when a
     * fetch chain is still running.
     */
    private void castBoostVote(String applicationId, String direction) {
        pollsStatus = Component.translatable("ui.intelligentvillagers.login.polls.sending_vote").getString();
        WixGroupsApiService.submitBoostVote(applicationId, direction, (ok, up, down, err) -> {
            if (!ok) {
                String errMsg = err == null
                    ? Component.translatable("ui.intelligentvillagers.login.polls.vote_error_unknown").getString()
                    : err;
                pollsStatus = Component.translatable(
                    "ui.intelligentvillagers.login.polls.vote_error", errMsg).getString();
                return;
            }
            pollsStatus = Component.translatable("ui.intelligentvillagers.login.polls.vote_saved").getString();
            loadPollsPanelData();
        });
    }

    /**
     * A cooldown error is recognised by the substring "vote_cooldown_active" and gets its own
     * message. On success, the voted flag chooses between "counted" and "removed", because the
     * same call toggles the vote, and the panel reloads.
     */
    private void castFeatureVote(String requestId) {
        pollsStatus = Component.translatable("ui.intelligentvillagers.login.polls.sending_vote").getString();
        WixGroupsApiService.submitFeatureVote(requestId, (ok, voted, newCount, err) -> {
            if (!ok) {
                if (err != null && err.contains("vote_cooldown_active")) {
                    pollsStatus = Component.translatable(
                        "ui.intelligentvillagers.login.polls.cooldown_feature").getString();
                } else {
                    String errMsg = err == null
                        ? Component.translatable("ui.intelligentvillagers.login.polls.vote_error_unknown").getString()
                        : err;
                    pollsStatus = Component.translatable(
                        "ui.intelligentvillagers.login.polls.vote_error", errMsg).getString();
                }
                return;
            }
            pollsStatus = voted
                ? Component.translatable("ui.intelligentvillagers.login.polls.vote_counted_cooldown").getString()
                : Component.translatable("ui.intelligentvillagers.login.polls.vote_removed").getString();
            loadPollsPanelData();
        });
    }
}
